/*
 * Builds planar grids that carry one vector field and drives the vector-field workshops on them.
 * The field is either the constant (2,3,0) per element or the rotation about (.5,.5) per vertex.
 * The Hodge tests run the split on its background minimizer through split() and check the three
 * parts it returns against the field. The designer tests press the info panel's buttons and watch
 * the list of centers and the field's vectors change. The integral-line tests start at one
 * barycentric point of element 171 and compare the line with the circle that the rotation traces.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import org.junit.After;
import org.junit.Test;

import jv.geom.PgElementSet;
import jv.geom.PgPolygon;
import jv.geom.PgVectorField;
import jv.project.PvPickEvent;
import jv.vecmath.PdBary;
import jv.vecmath.PdVector;
import jv.viewer.PvViewer;
import jvx.numeric.Meshes;
import jvx.numeric.PnHodgeU;

/** Hodge split, the field designer and integral lines, with their rules. */
public class PwVectorFieldsTest {

	/**
	 * Disposes every window still open after each test, so dialogs and frames from one test do not
	 * live on into the next.
	 */
	@After
	public void closeWindows() {
		for (Window w : Window.getWindows())
			w.dispose();
	}

	/** Grid with one field: per element the constant (2,3,0), or per vertex the rotation about (.5,.5). */
	private static PgElementSet gridWithField(int n, boolean rotation) {
		PgElementSet g = Meshes.grid(n);
		PgVectorField vf = new PgVectorField(3);
		// Basis 0 is used for the per-vertex rotation and 1 for the per-element constant, so
		// getNumVectors counts vertices or elements to match.
		vf.setBasedOn(rotation ? 0 : 1);
		vf.setGeometry(g);
		for (int i = 0; i < vf.getNumVectors(); i++) {
			// The vertex position is read only for the rotation, where i is a vertex index; at
			// (x,y) the vector is (.5-y, x-.5), e.g. (0,.5) at (1,.5), which is perpendicular to
			// the radius with unit angular speed.
			double[] x = rotation ? g.getVertex(i).m_data : null;
			vf.getVector(i).set(rotation ? .5 - x[1] : 2., rotation ? x[0] - .5 : 3., 0.);
		}
		// It is the grid's first field, so the tests reach it as getVectorField(0) and expect the
		// workshop to report index 0.
		g.addVectorField(vf);
		return g;
	}

	/** Run the Hodge split of the grid's field as its panel sets it up; w zero at the boundary if asked. */
	private static PwHodge split(PgElementSet g, boolean zeroW) throws InterruptedException {
		PwHodge hodge = new PwHodge();
		hodge.setViewer(new PvViewer(null, null));
		hodge.setGeometry(g);
		// The panel is built only for its effect on the workshop's setup; the returned panel is
		// not used.
		hodge.getInfoPanel();
		if (zeroW)
			hodge.setZeroBoundsW(true);
		// The split runs on its own thread, so this polls every 50 ms for at most 600 rounds (30
		// s); if it is still running after that, the test reads whatever the parts hold.
		hodge.minimize();
		for (int i = 0; i < 600 && hodge.isMinimizing(); i++)
			Thread.sleep(50);
		return hodge;
	}

	@Test
	public void hodgeSplitShowsThePartsThatSumToTheField() throws InterruptedException {
		// grid(4) has 32 elements, each with the vector (2,3,0).
		PgElementSet g = gridWithField(4, false);
		PwHodge hodge = split(g, false);
		assertEquals(0, hodge.getVectorFieldIndex());
		PgVectorField[] part = {hodge.getRotationFree(), hodge.getDivergenceFree(), hodge.getHarmonic()};
		PdVector sum = new PdVector(3);
		// For every element, the rotation-free, divergence-free and harmonic parts must add back
		// to the original vector within 1e-12.
		for (int e = 0; e < g.getNumElements(); e++) {
			sum.setConstant(0.);
			for (int i = 0; i < 3; i++)
				sum.add(part[i].getVector(e));
			assertEquals(0., PdVector.dist(sum, g.getVectorField(0).getVector(e)), 1.e-12);
		}
		for (int i = 0; i < 3; i++) {
			assertTrue(hodge.getVisibleComponent(i));
			assertTrue(hodge.getDisplayVisibility(i));
		}
		// The constant field is the gradient of 2x+3y, so its rotation-free part at element 0 must
		// be well above zero; |(2,3,0)| = √13 ≈ 3.61.
		assertTrue(hodge.getRotationFree().getVector(0).length() > 1.);
		hodge.close();
	}

	@Test
	public void gradientFieldHasNoCoGradientPart() throws InterruptedException {
		// With w zero at the boundary, a pure gradient field must leave nothing in the co-gradient
		// part, within 1e-9 at every element.
		PwHodge hodge = split(gridWithField(4, false), true);
		PgVectorField coGrad = hodge.getDivergenceFree();
		for (int e = 0; e < coGrad.getNumVectors(); e++)
			assertEquals(0., coGrad.getVector(e).length(), 1.e-9);
		hodge.close();
	}

	@Test
	public void hodgeEnergyGradientFitsItsValueWithTwoValuesPerVertex() {
		PgElementSet g = gridWithField(3, false);
		// grid(3) has 16 vertices, so the energy takes 32 unknowns, two per vertex.
		int n = g.getNumVertices();
		PgElementSet u = new PgElementSet(2);
		u.setNumVertices(n);
		PnHodgeU energy = new PnHodgeU();
		energy.setVectorField(g.getVectorField(0));
		energy.setSurface(g, u);
		PdVector x = new PdVector(2 * n);
		for (int i = 0; i < 2 * n; i++)
			x.m_data[i] = Math.sin(i);
		PdVector grad = energy.evalGradient(x, new PdVector(2 * n));
		// The energy is quadratic, so central differences are exact.
		for (int i = 0; i < 2 * n; i++) {
			// Moving one entry by +.5 and by -.5 gives a total step of 1, so the difference of the
			// two energies is itself the derivative and needs no division.
			PdVector p = (PdVector)x.clone(), m = (PdVector)x.clone();
			p.m_data[i] += .5;
			m.m_data[i] -= .5;
			assertEquals("entry " + i, energy.eval(p) - energy.eval(m), grad.m_data[i], 1.e-10);
		}
	}

	@Test
	public void vectorFieldWorkshopAddsSelectsAndRemovesCentersOfEachType() {
		PgElementSet g = Meshes.grid(6);
		PgPointSet_Menu menu = new PgPointSet_Menu();
		menu.init(g);
		// The menu method adds a vector field to the grid, and the workshop edits that field as
		// the selected one.
		assertTrue(menu.applyMethod(menu.m_pointSetMethod[PgPointSet_Menu.MTHD_VECTOR_FIELD]));
		assertEquals(1, g.getNumVectorFields());
		PwVectorField ws = new PwVectorField();
		ws.setGeometry(g);
		PwVectorField_IP ip = (PwVectorField_IP)ws.getInfoPanel();
		PdVector[] vec = g.getSelectedVectorField().getVectors();
		// Adds one center of each type 0..TYPE_MAX in turn; each new center takes the next index,
		// becomes the selected one, and must move the field's vectors by more than 1e-6 in total.
		for (int type = 0; type <= PwVectorField.TYPE_MAX; type++) {
			PdVector[] before = PdVector.copyNew(vec);
			ip.m_lTypes.select(type);
			ip.actionPerformed(new ActionEvent(ip.m_bAddSing, 0, ""));
			assertEquals(type + 1, ws.getNumCenters());
			assertEquals(type, ws.getSelectedCenter());
			assertEquals(type, ws.getCenterType(type));
			double change = 0.;
			for (int i = 0; i < vec.length; i++)
				change += PdVector.dist(before[i], vec[i]);
			assertTrue("type " + type, change > 1.e-6);
		}
		// Six centers exist here, so removing center 2 leaves five, and the former center 3 moves
		// down to index 2.
		ws.selectCenter(2);
		ip.actionPerformed(new ActionEvent(ip.m_bRemoveSing, 0, ""));
		assertEquals(5, ws.getNumCenters());
		assertEquals(3, ws.getCenterType(2));
		// Clearing removes every center and leaves every vector exactly zero.
		ip.actionPerformed(new ActionEvent(ip.m_bClearSing, 0, ""));
		assertEquals(0, ws.getNumCenters());
		for (int i = 0; i < vec.length; i++)
			assertEquals(0., vec[i].length(), 0.);
	}

	@Test
	public void factorOfOneOverZkKeepsItsFraction() {
		PwVectorField ws = new PwVectorField();
		ws.setGeometry(Meshes.grid(4));
		PwVectorField_IP ip = (PwVectorField_IP)ws.getInfoPanel();
		// A center of type 5 is added before the factor is set, then the panel update runs; .3
		// must come back unrounded.
		ip.m_lTypes.select(5);
		ip.actionPerformed(new ActionEvent(ip.m_bAddSing, 0, ""));
		ws.m_1_zkFact.setValue(.3);
		ws.m_1_zkFact.update(ws.m_1_zkFact);
		assertEquals(.3, ws.m_1_zkFact.getValue(), 0.);
	}

	@Test
	public void integralLinesDialogDrawsOneLineOnPickAndManyOnCompute() {
		PgElementSet g = gridWithField(10, true);
		PwSingleIntegralLine single = new PwSingleIntegralLine();
		PwIntegralLines many = new PwIntegralLines();
		single.setGeometry(g);
		many.setGeometry(g);
		PvViewer viewer = new PvViewer(null, null);
		single.setDisplay(viewer.getDisplay());
		many.setDisplay(viewer.getDisplay());
		PwVectorFieldVis_Dialog dialog = new PwVectorFieldVis_Dialog(single, many);
		PdBary bary = new PdBary(3);
		bary.set(.8, .1, .1);
		// Element 171 is the second triangle of cell (8,5) in grid(10), with vertices (.8,.5),
		// (.9,.6) and (.8,.6); the barycentric weights (.8,.1,.1) give the point (.81,.52), which
		// is also passed as the pick position.
		single.pickInitial(new PvPickEvent(g, 171, bary, new PdVector(.81, .52, 0.)));
		assertTrue(single.m_line.getNumVertices() > 10);
		assertTrue(viewer.getDisplay().containsGeometry(single.m_line));
		// Computing all lines gives one polygon per line, 50 in all.
		assertEquals(50, many.computeLines().getNumPolygons());
		// Closing the dialog must detach both workshops from the grid and take the lines off the
		// display.
		dialog.windowClosing(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
		assertNull(single.getGeometry());
		assertNull(many.getGeometry());
		assertTrue(!viewer.getDisplay().containsGeometry(many.m_lines));
	}

	@Test
	public void integralLineOfRotationOnPlaneCloses() {
		PgElementSet g = gridWithField(10, true);
		PdBary bary = new PdBary(3);
		bary.set(.8, .1, .1);
		// The rotation turns one radian per unit time, so integrating for 2π in 400 steps of
		// 2π/400 should go once around the circle.
		PgPolygon line = PwSingleIntegralLine.integrate(g, 171, bary, 2. * Math.PI, 2. * Math.PI / 400., false);
		PdVector start = line.getVertex(0), end = line.getVertex(line.getNumVertices() - 1);
		assertEquals(.81, start.m_data[0], 1.e-12);
		double far = 0.;
		for (int i = 0; i < line.getNumVertices(); i++)
			far = Math.max(far, PdVector.dist(start, line.getVertex(i)));
		// The start (.81,.52) lies ≈ .3106 from (.5,.5), so the farthest point, opposite on the
		// circle, is ≈ .621 away.
		assertEquals(.62, far, .01);
		// After a full turn the end must lie within .01 of the start.
		assertEquals(0., PdVector.dist(start, end), .01);
	}
}
