/*
 * Tests PjSurface, which shows a surface from PgSurfaceDescr classes chosen by name. The tests
 * start the project in a viewer, load every named descriptor, glue periodic grids, take texture
 * from uv coordinates and scroll panels that are too tall. contains and hasLabel search the AWT
 * component tree to confirm what the panels show.
 */
package vgp.surface.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.ScrollPane;

import org.junit.Test;

import jv.number.PuDouble;
import jv.object.PsMainFrame;
import jv.project.PvGeometryIf;
import jv.vecmath.PdVector;
import jv.viewer.PvViewer;
import jvx.geom.PgElementSet_Menu;
import jvx.geom.PwTexture;

public class PjSurfaceTest {

	static boolean contains(java.awt.Container c, Component comp) {
		// Walks up from comp's parent until c is reached or the chain ends; comp itself is never
		// compared with c.
		return comp.getParent() != null && (comp.getParent() == c || contains(c, comp.getParent()));
	}

	static boolean hasLabel(java.awt.Container c, String text) {
		// Depth-first search through nested containers for a Label whose text equals the given
		// string.
		for (Component comp : c.getComponents())
			if (comp instanceof java.awt.Label && text.equals(((java.awt.Label)comp).getText())
				|| comp instanceof java.awt.Container && hasLabel((java.awt.Container)comp, text))
				return true;
		return false;
	}

	@Test
	public void startShowsKuenAndASliderRecomputesIt() {
		PvViewer viewer = new PvViewer(new PaSurface(), null);
		PjSurface project = new PjSurface();
		viewer.addProject(project);
		viewer.selectProject(project);
		// The panel is fetched before start; start fills the same container.
		java.awt.Container panel = (java.awt.Container)viewer.getPanel(10);
		viewer.start();

		PgSurface geom = project.m_geom;
		assertSame(geom, project.getSelectedGeometry());
		assertEquals("Kuen", geom.getName());
		// 61 u-lines by 31 v-lines of vertices form 60 x 30 quads.
		assertEquals(61 * 31, geom.getNumVertices());
		assertEquals(60 * 30, geom.getNumElements());
		PgSurfaceDescr descr = geom.getDescr();
		// The panel holds the descriptor's panel with the radius slider and the domain sliders.
		assertTrue(contains(panel, descr.getInfoPanel()));
		PuDouble radius = (PuDouble)descr.getParameter("Radius");
		assertTrue(contains(panel, radius.getInfoPanel()));
		assertTrue(hasLabel(panel, "u Min") && hasLabel(panel, "v Lines"));

		double x = geom.getVertex(100).m_data[0];
		radius.setValue(2.);
		radius.update(radius);
		// Doubling the radius must double x at vertex 100, so coordinates scale in proportion to
		// the radius from a starting value of 1.
		assertEquals(2. * x, geom.getVertex(100).m_data[0], 1.e-12);
		viewer.destroy();
	}

	@Test
	public void eachDescriptorIsShownByName() {
		PjSurface project = new PjSurface();
		for (String name : PgSurfaceDescrTest.NAMES) {
			// Each successful load replaces m_geom with the named surface.
			assertTrue(name, project.loadSurfaces(name, null, null));
			PgSurface geom = project.m_geom;
			assertEquals(PjSurface.BASE_SURFACE_NAME + name, geom.getDescr().getClass().getName());
			assertTrue(name, geom.getNumElements() > 0);
			for (int i = 0; i < geom.getNumVertices(); i++)
				for (double c : geom.getVertex(i).m_data)
					assertTrue(name + " " + i, !Double.isNaN(c) && !Double.isInfinite(c));
			// Each element spans its own grid cell, also at a glued seam.
			PgSurfaceDescr d = geom.getDescr();
			int nv = d.getNumVLines();
			double du = (d.getUMax() - d.getUMin()) / (d.getNumULines() - 1);
			double dv = (d.getVMax() - d.getVMin()) / (nv - 1);
			PdVector p = new PdVector(geom.getDimOfVertices());
			for (int e = 0; e < geom.getNumElements(); e++) {
				// Elements run row by row with nv-1 cells per row, and corner 2 is the far grid
				// corner (i, j). With nv = 31, element 65 gives i = 3, j = 6. Evaluating the
				// descriptor there must reproduce that vertex, even where a seam shares vertices.
				int i = e / (nv - 1) + 1, j = e % (nv - 1) + 1;
				d.eval(p, d.getUMin() + i * du, d.getVMin() + j * dv);
				PgSurfaceDescrTest.assertClose(name + " " + e, p, geom.getVertex(geom.getElement(e).m_data[2]), 1.e-9);
			}
		}
		// Periodic directions are glued: the torus is closed and has 16 x 16 vertices.
		assertTrue(project.loadSurfaces("Torus;Torus", "VN", "r,,b"));
		PgSurface torus = project.m_geom;
		// 256 = 16 * 16: both directions are glued, so no seam row is duplicated.
		assertEquals(256, torus.getNumVertices());
		for (int e = 0; e < torus.getNumElements(); e++)
			for (int n : torus.getNeighbour(e).m_data)
				assertTrue(n >= 0);
		// A slider of the first surface moves the same parameter of the second one.
		PuDouble ir = (PuDouble)torus.getDescr().getParameter("Inner Radius");
		ir.setValue(3.);
		ir.update(ir);
		// Both surfaces must show vertex 0 at x = 4 after the first surface's slider moves.
		assertEquals(4., torus.getVertex(0).m_data[0], 1.e-12);
		PgSurface second = (PgSurface)project.m_sceneVec.elementAt(1);
		assertEquals(4., second.getVertex(0).m_data[0], 1.e-12);
	}

	@Test
	public void textureFromUVRunsOnAcrossTheSeamOverAnElementTexture() {
		PjSurface project = new PjSurface();
		for (String name : PgSurfaceDescrTest.NAMES) {
			assertTrue(project.loadSurfaces(name, null, null));
			PgSurface geom = project.m_geom;
			// A Dijkstra texture is applied first, so the uv method must replace an existing
			// element texture.
			PwTexture.makeDijkstraTexture(geom);
			PgElementSet_Menu menu = new PgElementSet_Menu();
			menu.init(geom);
			assertTrue(menu.applyMethod(menu.m_elementSetMethod[PgElementSet_Menu.MTHD_TEXTURE_FROM_UV]));
			final PdVector[][] drawn = new PdVector[geom.getNumElements()][];
			// A stub PvGeometryIf records the texture coordinates passed for each element and
			// ignores all other drawing.
			geom.paint(new PvGeometryIf() {
				public void fillTexturedPolygon(PdVector[] v, int e, PdVector[] tex, Image img, Color edge) {
					drawn[e] = tex;
				}
				public void fillPolygon(PdVector[] v, int e, Color c, Color edge) {}
				public void drawPolyline(PdVector[] v, Color c, boolean closed) {}
				public void drawPoint(PdVector v, Color c) {}
				public void drawLabel(PdVector v, String label, Color c) {}
			});
			// Each element shows its own cell of the grid, the last one up to the corner (1,1).
			for (PdVector[] tex : drawn)
				for (int k = 0; k < 2; k++)
					assertEquals(name, tex[0].m_data[k], tex[2].m_data[k], .25);
			// The last element's corner 2 reaches the texture corner (1,1).
			assertEquals(name, 1., drawn[drawn.length - 1][2].m_data[0], 1.e-12);
			assertEquals(name, 1., drawn[drawn.length - 1][2].m_data[1], 1.e-12);
		}
	}

	@Test
	public void panelsTallerThanTheScreenScroll() {
		PaSurface applet = new PaSurface();
		PsMainFrame frame = new PsMainFrame(applet, new String[] {"Surface=Torus;CatenoidHelicoid"});
		applet.run();
		// Component 1 of the applet is its east panel, which must be a ScrollPane.
		Component east = applet.getComponent(1);
		assertTrue(east instanceof ScrollPane && hasLabel((ScrollPane)east, "Associate Family"));
		// showPanel(13) opens a separate control frame, the newest entry in Frame.getFrames().
		applet.m_viewer.showPanel(13);
		Frame[] f = Frame.getFrames();
		Frame control = f[f.length - 1];
		assertTrue(control.getComponent(0) instanceof ScrollPane);
		assertTrue(hasLabel(control, "Associate Family"));
		// The control frame is no taller than the screen; the scroll pane gives access to the
		// rest.
		assertTrue(control.getHeight() <= control.getToolkit().getScreenSize().height);
		applet.destroy();
		frame.dispose();
	}
}
