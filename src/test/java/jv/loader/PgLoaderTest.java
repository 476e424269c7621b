/*
 * Tests reading OBJ and OFF files through PjImportModel.load, which returns false on failure, so
 * the helper returns null. Each file holds the same square of four vertices, as two triangles or
 * as one quad. assertSquare checks the name taken from the file name without its extension, the
 * counts, two coordinates and the last index of the first and last element.
 */
package jv.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jv.geom.PgElementSet;

/** Reading the supported formats through PjImportModel. */
public class PgLoaderTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/** Load a file of the given name and content, null if the load fails. */
	private PgElementSet load(String name, String content) throws Exception {
		File f = m_folder.newFile(name);
		try (FileWriter w = new FileWriter(f)) {
			w.write(content);
		}
		PjImportModel model = new PjImportModel();
		return model.load(f.getPath()) ? (PgElementSet)model.getGeometry(0) : null;
	}

	/** A square of two triangles, (0,0,0) (1,0,0) (1,1,0) and (0,0,0) (1,1,0) (0,1,1), or a quad. */
	private static void assertSquare(PgElementSet g, String name, int numElements) {
		assertEquals(name, g.getName());
		assertEquals(4, g.getNumVertices());
		assertEquals(numElements, g.getNumElements());
		assertEquals(1., g.getVertex(2).m_data[1], 0.);
		assertEquals(1., g.getVertex(3).m_data[2], 0.);
		assertEquals(2, g.getElement(0).m_data[2]);
		assertEquals(3, g.getElement(numElements - 1).m_data[numElements == 1 ? 3 : 2]);
	}

	@Test
	public void readsObj() throws Exception {
		String v = "# square\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 1\nvn 0 0 1\n";
		// OBJ indices start at 1, the slash forms take the vertex before the first slash, and -1
		// is the last vertex, so the second face is 0 2 3.
		assertSquare(load("a.obj", v + "g square\nf 1 2 3\nf 1/1/1 3//1 -1\n"), "a", 2);
		assertSquare(load("b.OBJ", v + "f 1 2 3 4\n"), "b", 1);
		// With a face that repeats a vertex and one of only two vertices, the whole load fails.
		assertNull(load("c.obj", v + "f 1 2 3\nf 1 3 4 4\nf 1 2\n"));
	}

	@Test
	public void readsOff() throws Exception {
		String v = "0 0 0\n1 0 0\n1 1 0 \n\n0 1 1 # last\n";
		// Trailing spaces, blank lines, comments and colour values after a face are all ignored.
		assertSquare(load("a.off", "OFF\n# square\n4 2 5\n" + v + "3 0 1 2\n3 0 2 3 255 0 0\n"), "a", 2);
		assertSquare(load("b.off", "COFF 4 1 4\n" + v + "4 0 1 2 3\n"), "b", 1);
		// Another extension is read by content.
		assertSquare(load("d.bd", "# square\nOFF\n4 1 4\n" + v + "4 0 1 2 3\n"), "d", 1);
		// Index 4 is out of range for four vertices, so the load fails.
		assertNull(load("c.off", "OFF\n4 1 0\n" + v + "3 0 1 4\n"));
	}

	@Test
	public void rejectsUnknownFormat() throws Exception {
		assertFalse(new PjImportModel().load("models/hill.stl"));
		// The case of the extension is ignored, and a name without a dot is not supported.
		assertTrue(PgLoader.isSupported("x.Off") && !PgLoader.isSupported("obj"));
	}
}
