/*
 * Tests the writers by saving a unit square from Meshes.grid(1) to a temporary folder, in the
 * format chosen by the file extension. Some formats are read back through PgLoader.load. For the
 * others the text is checked for headers, counts and index lists. save asserts that saveGeometry
 * succeeds. text reads the saved file as UTF-8, and count counts occurrences of a literal
 * substring. Display options and images are written through saveDisplay and PsImageWriter.
 */
package jv.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jv.geom.PgElementSet;
import jv.number.PuString;
import jv.project.PgGeometry;
import jv.project.PgGeometryIf;
import jvx.numeric.Meshes;

/** Writers of PgLoader and PsImageWriter on a square of two triangles. */
public class PgLoaderSaveTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/** Save the square in the format of the file name and return the file's path. */
	private String save(String name) throws Exception {
		PgElementSet g = Meshes.grid(1);
		g.setName("square");
		String file = new File(m_folder.getRoot(), name).getPath();
		assertTrue(new PgLoader().saveGeometry(new PgGeometryIf[] {g}, file));
		return file;
	}

	private String text(String name) throws Exception {
		return new String(Files.readAllBytes(new File(save(name)).toPath()), "UTF-8");
	}

	private static int count(String s, String part) {
		// A limit of -1 keeps trailing empty strings, so an occurrence at the very end is counted;
		// Pattern.quote makes characters such as [ literal.
		return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void readsBackWhatItWrites() throws Exception {
		for (String name : new String[] {"a.obj", "a.off", "a.jvx", "a.jvx.zip"}) {
			PgGeometry[] g = PgLoader.load(save(name));
			PgElementSet es = (PgElementSet)g[0];
			assertEquals(name, 4, es.getNumVertices());
			assertEquals(name, 2, es.getNumElements());
			assertEquals(name, 1., es.getVertex(3).m_data[1], 0.);
			assertEquals(name, 3, es.getElement(1).m_data[1]);
		}
		// The flag is static, so finally resets it to keep other tests writing full doubles; with
		// it set, 1/3 is written as the float 0.33333334.
		PuString.m_bConvertDoubleToFloat = true;
		try {
			PgElementSet g = Meshes.grid(3);
			File f = new File(m_folder.getRoot(), "f.obj");
			new PgLoader().saveGeometry(new PgGeometryIf[] {g}, f.getPath());
			assertTrue(new String(Files.readAllBytes(f.toPath())).contains("v 0.33333334 "));
		} finally {
			PuString.m_bConvertDoubleToFloat = false;
		}
	}

	@Test
	public void writesHeadersAndCounts() throws Exception {
		assertTrue(text("a.byu").startsWith("1 4 2 6\n1 2\n"));
		String fe = text("a.fe");
		assertTrue(fe.contains("\nvertices\n") && fe.contains("\n4 1.0 1.0 0.0\n") && fe.contains("\n5 ") && fe.endsWith("faces\n1 1 2 3\n2 -3 4 5\n"));
		String mgs = text("a.mgs");
		assertTrue(mgs.startsWith("Graphics3D[{") && count(mgs, "Polygon[") == 2);
		String mpl = text("a.mpl");
		assertTrue(mpl.startsWith("PLOT3D(POLYGONS(") && count(mpl, "[[") == 2);
		String obj = text("a.obj");
		// OBJ indices start at 1, so the face lines differ by one from the 0-based indices of the
		// jvx form below.
		assertTrue(obj.startsWith("o square\n") && count(obj, "\nv ") == 4 && obj.endsWith("f 1 4 2\n"));
		// An OFF header gives the counts of vertices, faces and edges: 4, 2 and 5 for the square.
		assertTrue(text("a.off").startsWith("OFF\n4 2 5\n"));
		String stl = text("a.stl");
		assertTrue(stl.startsWith("solid square\n  facet normal 0.0 0.0 1.0") && count(stl, "facet normal") == 2);
		String wrl = text("a.wrl");
		assertTrue(wrl.startsWith("#VRML V2.0 utf8\n") && wrl.contains("0 2 3 -1,") && count(wrl, "-1,") == 2);
		String jvx = text("a.jvx");
		// The jvx form uses 0-based indices, as in the face 0 2 3.
		assertTrue(jvx.startsWith("<?xml") && jvx.contains("<points num=\"4\">") && jvx.contains("<f>0 2 3</f>"));
		String html = text("a.html");
		assertTrue(html.startsWith("<!DOCTYPE html>") && html.contains("4 vertices, 2 elements"));
		File jvd = m_folder.newFile("a.jvd");
		PvDisplayOption opt = new PvDisplayOption();
		opt.setName("scene");
		assertTrue(new PgLoader().saveDisplay(new PvDisplayOption[] {opt}, jvd.getPath()));
		assertTrue(new String(Files.readAllBytes(jvd.toPath())).contains("<jvd>\n\t<display name=\"scene\""));
		// A new TYPE_INT_RGB image is all zeros, hence black: the EPS bounding box is 0 0 4 3, and
		// the PS pixel data ends in zero hex digits before showpage.
		BufferedImage img = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		File eps = m_folder.newFile("a.eps"), ps = m_folder.newFile("a.ps");
		assertTrue(PsImageWriter.write(img, PsImageWriter.EPS, eps.getPath()) && PsImageWriter.write(img, PsImageWriter.PS, ps.getPath()));
		assertTrue(new String(Files.readAllBytes(eps.toPath())).contains("EPSF-3.0\n%%Creator: Geometry Viewer 1.0\n%%BoundingBox: 0 0 4 3\n"));
		assertTrue(new String(Files.readAllBytes(ps.toPath())).contains("000000000000000000000000\ngrestore\nshowpage\n"));
	}
}
