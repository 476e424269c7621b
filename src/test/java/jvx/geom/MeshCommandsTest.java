package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;

import org.junit.Test;

import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsDialog;
import jv.project.PvDisplayIf;
import jv.vecmath.PdVector;
import jv.viewer.PvViewer;
import jvx.numeric.Meshes;
import jvx.project.PjWorkshop_Dialog;

/** The small commands of the element set menu, each by the calls of its case. */
public class MeshCommandsTest {

	/** Centre of element e. */
	private static PdVector center(PgElementSet g, int e) {
		int[] el = g.getElement(e).m_data;
		PdVector c = new PdVector(3);
		for (int j = 0; j < el.length; j++)
			c.add(g.getVertex(el[j]));
		c.multScalar(1. / el.length);
		return c;
	}

	/** Apply a method of the element set menu of g, shown in the display of a viewer; the display. */
	private static PvDisplayIf apply(PgElementSet g, int method) {
		PvViewer viewer = new PvViewer(null, null);
		viewer.getDisplay().addGeometry(g);
		PgElementSet_Menu menu = new PgElementSet_Menu();
		menu.setViewer(viewer);
		menu.init(g);
		assertTrue(menu.applyMethod(menu.m_elementSetMethod[method]));
		return viewer.getDisplay();
	}

	@Test
	public void thickEdgesAddATubeToTheDisplaysOfTheSet() {
		PgElementSet g = Solids.cube();
		PvDisplayIf display = apply(g, PgElementSet_Menu.MTHD_THICK_EDGES);
		PgTube tube = (PgTube)display.getSelectedGeometry();
		assertTrue(display.containsGeometry(tube));
		assertEquals(12 * 6, tube.getNumElements());
		// Every tube vertex lies at the thickness 0.1 * sqrt(3) / sqrt(6) from the line of its edge.
		jv.geom.PgElementEdge[] edge = g.getEdgeList();
		for (int i = 0; i < tube.getNumVertices(); i++) {
			PdVector a = g.getVertex(edge[i / 12].getEdgeInd(0)), b = g.getVertex(edge[i / 12].getEdgeInd(1));
			PdVector ap = PdVector.subNew(tube.getVertex(i), a);
			assertEquals(0.1 * Math.sqrt(3.) / Math.sqrt(6.), PdVector.crossNew(ap, PdVector.subNew(b, a)).length(), 1.e-12);
		}
	}

	@Test
	public void explodeElementSetRunsItsAnimation() throws InterruptedException {
		PgElementSet g = Solids.cube();
		PwExplode explode = new PwExplode();
		explode.setGeometry(g);
		explode.setDisplay(null);
		explode.reset();
		PjWorkshop_Dialog dialog = new PjWorkshop_Dialog(false);
		dialog.setParent(explode);
		dialog.update(explode);
		// At time 0 the faces are apart but in place.
		assertEquals(24, g.getNumVertices());
		assertEquals(.5, center(g, 1).m_data[0], 1.e-12);
		// As the shooter game drives it: without gravity, the face centres fly along the normals.
		explode.setGravity(0);
		explode.setRotationSpeed(0.5);
		explode.setSpeed(0.1);
		explode.runOnce(false);
		explode.reset();
		explode.getAnimation().setRepeat(0);
		explode.getAnimation().start();
		assertTrue(explode.getAnimation().isRunning());
		// The time changes before the faces move: wait for the faces, stop, let the step end.
		for (int i = 0; i < 100 && center(g, 1).m_data[0] == .5; i++)
			Thread.sleep(20);
		explode.getAnimation().stop();
		Thread.sleep(100);
		assertTrue(center(g, 1).m_data[0] > .5 && Math.abs(center(g, 1).m_data[1]) < 1.e-9);
		explode.getAnimation().setTime(10.);
		assertEquals(1.5, center(g, 1).m_data[0], 1.e-9);
		explode.cancel();
		assertFalse(explode.getAnimation().isRunning());
		assertEquals(8, g.getNumVertices());
		dialog.dispose();
	}


	@Test
	public void explodePolytopeMovesTheFacesByTheSliderDistance() {
		PgElementSet g = Solids.cube();
		PjWorkshop_Dialog dialog = PnExplodePolytope.getDialog(g);
		PnExplodePolytope_IP ip = (PnExplodePolytope_IP)Meshes.find(dialog, PnExplodePolytope_IP.class);
		ip.m_explode.m_distance.setValue(0.25);
		ip.m_explode.m_distance.update(ip.m_explode.m_distance);
		for (int e = 0; e < 6; e++)
			assertEquals(.75, center(g, e).length(), 1.e-12);
		assertEquals(24, g.getNumVertices());
		dialog.dispose();
	}

	@Test
	public void removeDegenerateElementsFromTheMenu() {
		PgElementSet g = Meshes.grid(2);
		g.getElement(0).m_data = new int[] {0, 3, 3};
		apply(g, PgElementSet_Menu.MTHD_REMOVE_DEGENERATE_ELEMENTS);
		assertEquals(7, g.getNumElements());
	}

	@Test
	public void localExtremaOfABumpAndAPit() {
		PgElementSet g = Meshes.grid(4);
		// Heights -+((x-.45)^2 + 2(y-.55)^2): the one extremum is the centre vertex 12, a maximum
		// in yellow, then a minimum in dark red.
		Color[] color = {new Color(233, 236, 0), new Color(96, 0, 0)};
		for (int k = 0; k < 2; k++) {
			for (int v = 0; v < g.getNumVertices(); v++) {
				double[] p = g.getVertex(v).m_data;
				p[2] = (k == 0 ? -1. : 1.) * ((p[0] - .45) * (p[0] - .45) + 2. * (p[1] - .55) * (p[1] - .55));
			}
			PgPointSet extrema = (PgPointSet)apply(g, PgElementSet_Menu.MTHD_COMPUTE_LOCAL_EXTREMA).getGeometries()[1];
			assertEquals(1, extrema.getNumVertices());
			assertEquals(0., PdVector.dist(g.getVertex(12), extrema.getVertex(0)), 0.);
			assertEquals(color[k], extrema.getVertexColor(0));
		}
	}

	@Test
	public void makeBoundaryDialogOkBuildsTheBoundaryPolygons() {
		// A grid with its middle cell cut out: the outer square and the square hole.
		PgElementSet g = Meshes.grid(3);
		g.setTagElement(8, 2);
		g.setTagElement(9, 2);
		g.removeMarkedElements();
		apply(g, PgElementSet_Menu.MTHD_MAKE_BOUNDARY);
		Window[] w = Window.getWindows();
		PjWorkshop_Dialog dialog = (PjWorkshop_Dialog)w[w.length - 1];
		assertFalse(g.hasBoundary());
		dialog.actionPerformed(new ActionEvent(dialog, PsDialog.BUTTON_OK, "OK"));
		assertFalse(dialog.isDisplayable());
		// Split at the corners: 4 outer sides of 3 edges, 4 hole sides of 1 edge, each a straight
		// line along an axis. The corner marks are gone.
		PgBndPolygon[] bnd = g.getBoundaries();
		assertEquals(8, bnd.length);
		int edges = 0;
		for (int i = 0; i < 8; i++) {
			edges += bnd[i].getNumVertices() - 1;
			assertTrue(bnd[i].getBndConstraint().hasShape(4));
			assertEquals(1., bnd[i].getBndConstraint().m_dir.maxAbs(), 1.e-12);
		}
		assertEquals(12 + 4, edges);
		for (int v = 0; v < g.getNumVertices(); v++)
			assertFalse(g.hasTagVertex(v, 1));
	}

	@Test
	public void fixBoundaryKeepsTheBoundaryUnderNoise() {
		PgElementSet g = Meshes.grid(4);
		apply(g, PgElementSet_Menu.MTHD_FIX_BOUNDARY);
		PdVector[] orig = PdVector.copyNew(g.getVertices());
		PwNoise noise = new PwNoise();
		noise.setGeometry(g);
		noise.m_eps.setValue(0.1);
		noise.update(noise.m_eps);
		for (int v = 0; v < g.getNumVertices(); v++)
			assertEquals(Meshes.isBoundary(4, v), PdVector.dist(orig[v], g.getVertex(v)) == 0.);
	}
}
