/*
 * Drives the File > Export panel over a viewer that shows a one-cell grid named "square", which
 * open() builds. Each test fills the panel's fields, ticks checkboxes by index in m_cCheck and
 * fires OK, then reads back what was written into a temporary folder or checks the panel's state.
 * One test builds the author and description panels as well, to see their text inside the written
 * .jvx file. Another opens the dialog through the viewer to test what happens with a width that
 * does not parse, and what the Close command does.
 */
package jvx.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jv.geom.PgElementSet;
import jv.loader.PgLoader;
import jv.rsrc.PsAuthorInfo;
import jv.rsrc.PsGeometryInfo;
import jv.rsrc.PsGeometryInfo_IP;
import jv.viewer.PvViewer;
import jvx.numeric.Meshes;
import jvx.project.PjWorkshop_Dialog;

/** File > Export...: the export dialog's panel writes the chosen files of the viewer's scene. */
public class PsExportInfoTest {

	/**
	 * A fresh folder is made for each test and deleted afterwards, so the exports never collide.
	 */
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/** The export info of a viewer showing a square of two triangles, and its panel. */
	private PsExportInfo_IP open() {
		PvViewer viewer = new PvViewer(null, null);
		// grid(1) has four vertices and two triangles, the counts checked in every file read back.
		PgElementSet g = Meshes.grid(1);
		g.setName("square");
		viewer.getDisplay().addGeometry(g);
		viewer.getDisplay().selectGeometry(g);
		PsExportInfo info = new PsExportInfo();
		info.setViewer(viewer);
		PsExportInfo_IP ip = (PsExportInfo_IP)info.getInfoPanel();
		// Loads the info's current state into the panel before the tests change its fields.
		ip.update(info);
		return ip;
	}

	/** The text field at a position in the panel. */
	private static TextField field(Container c, int[] pos) {
		// Depth-first search through nested containers; pos is an array so that one countdown is
		// shared across the recursion, and index 1 finds the second text field in that order.
		for (Component comp : c.getComponents()) {
			if (comp instanceof TextField && pos[0]-- == 0)
				return (TextField)comp;
			if (comp instanceof Container) {
				TextField f = field((Container)comp, pos);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	@Test
	public void exportsChosenFormatsWithAuthorAndDescription() throws Exception {
		PsExportInfo_IP ip = open();
		PsAuthorInfo author = new PsAuthorInfo();
		Container authorPanel = (Container)author.getInfoPanel();
		// The second text field of the author panel is the one written as the last name, as the
		// .jvx check below shows.
		field(authorPanel, new int[] {1}).setText("Lovelace");
		((ActionListener)authorPanel).actionPerformed(new ActionEvent(authorPanel, 4, "OK"));
		ip.m_exportInfo.setAuthorInfo(author);
		PsGeometryInfo desc = new PsGeometryInfo();
		desc.setDetailTextOnly(true);
		PsGeometryInfo_IP descPanel = (PsGeometryInfo_IP)desc.getInfoPanel();
		((java.awt.TextArea)descPanel.getComponent(2)).setText("two triangles");
		// Commits the text area so that the description is stored in the geometry info.
		descPanel.accept();
		ip.m_exportInfo.setGeometryInfo(desc);

		// The base path has no extension; each format appends its own, such as ".obj" or
		// "_scrn.gif".
		String base = new File(m_folder.getRoot(), "sq").getPath();
		ip.m_tModelName.setText(base);
		// Five checkboxes are ticked, matching the five files read back below.
		for (int i : new int[] {2, 6, 7, 11, 12})
			ip.m_cCheck[i].setState(true);
		ip.m_tWidth.setText("32");
		ip.m_tHeight.setText("24");
		// Action id 4 with command "OK" makes the panel write every ticked format.
		ip.actionPerformed(new ActionEvent(ip, 4, "OK"));

		for (String ext : new String[] {".jvx", ".obj", ".off"}) {
			// Each mesh file read back must hold the square's 4 vertices and 2 elements.
			PgElementSet g = (PgElementSet)PgLoader.load(base + ext)[0];
			assertEquals(4, g.getNumVertices());
			assertEquals(2, g.getNumElements());
		}
		String jvx = new String(Files.readAllBytes(new File(base + ".jvx").toPath()), "UTF-8");
		assertTrue(jvx.contains("<lastname>Lovelace</lastname>") && jvx.contains("<detail>two triangles</detail>"));
		// The image size comes from the width and height fields, 32 by 24.
		BufferedImage gif = ImageIO.read(new File(base + "_scrn.gif"));
		assertEquals(32, gif.getWidth());
		assertEquals(24, gif.getHeight());
		// A binary PPM starts with "P6", then width, height and the maximum sample value, each
		// followed by a newline.
		assertTrue(new String(Files.readAllBytes(new File(base + "_scrn.ppm").toPath()), "ISO-8859-1").startsWith("P6\n32 24\n255\n"));
	}

	@Test
	public void resetsAfterDisplaySizeIsTicked() {
		PsExportInfo_IP ip = open();
		ip.m_cConfig.setState(true);
		// Ticking "display size" sets the image type to -1.
		ip.itemStateChanged(new ItemEvent(ip.m_cConfig, ItemEvent.ITEM_STATE_CHANGED, ip.m_cConfig, ItemEvent.SELECTED));
		assertEquals(-1, ip.m_exportInfo.getImageType());
		// Reset must then set the file suffix to "_user".
		ip.actionPerformed(new ActionEvent(ip.m_bReset, ActionEvent.ACTION_PERFORMED, "Reset"));
		assertEquals("_user", ip.m_tSuffix.getText());
	}

	@Test
	public void sceneTitleIsKeptWithDisplaySize() {
		PsExportInfo_IP ip = open();
		ip.m_cConfig.setState(true);
		ip.itemStateChanged(new ItemEvent(ip.m_cConfig, ItemEvent.ITEM_STATE_CHANGED, ip.m_cConfig, ItemEvent.SELECTED));
		// The scene title is typed while display size is ticked, then exported with one format.
		ip.m_tSceneTitle.setText("Unit square");
		ip.m_tModelName.setText(new File(m_folder.getRoot(), "sq").getPath());
		ip.m_cCheck[2].setState(true);
		ip.actionPerformed(new ActionEvent(ip, 4, "OK"));
		// Turning the display configuration on must show the typed title in the viewer's display.
		ip.m_exportInfo.setEnabledConfigDisplay(true);
		assertEquals("Unit square", ip.m_exportInfo.getViewer().getDisplay().getSceneTitle());
	}

	@Test
	public void badWidthKeepsTheDialogOpenCloseClosesIt() {
		PvViewer viewer = new PvViewer(null, null);
		viewer.getDisplay().addGeometry(Meshes.grid(1));
		viewer.showExport();
		Window[] w = Window.getWindows();
		// showExport opens the export dialog, taken here as the newest window; its panel is its
		// second component.
		PjWorkshop_Dialog dialog = (PjWorkshop_Dialog)w[w.length - 1];
		PsExportInfo_IP ip = (PsExportInfo_IP)dialog.getComponent(1);
		String base = new File(m_folder.getRoot(), "sq").getPath();
		ip.m_tModelName.setText(base);
		ip.m_cCheck[7].setState(true);
		// The width "abc" does not parse, so OK must keep the dialog open, leave the model name
		// unchanged and write no .obj file.
		ip.m_tWidth.setText("abc");
		dialog.actionPerformed(new ActionEvent(dialog, 4, "OK"));
		assertTrue(dialog.isDisplayable());
		assertEquals(base, ip.m_tModelName.getText());
		assertFalse(new File(base + ".obj").exists());
		// Action id 16 with command "Close" must dispose the dialog.
		dialog.actionPerformed(new ActionEvent(dialog, 16, "Close"));
		assertFalse(dialog.isDisplayable());
	}
}
