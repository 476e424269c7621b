/*
 * Checks the elliptic billiard computed by PjEllipse. The helper computed sets the semi-axes a and
 * b, the first direction in degrees and the number of steps, then calls compute. compute fills
 * m_poly with the path points, m_focus with the two foci and m_unrolled with the unrolled path.
 * The tests check that each bounce point lies on x²/a²+y²/b²=1 with equal angles about the normal,
 * the focus-to-focus property, and that unrolling keeps the path straight and its length
 * unchanged. The first test also runs the project inside a PvViewer and switches its views.
 */
package vgp.discrete.ellipse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.project.PvDisplayIf;
import jv.vecmath.PdVector;
import jv.viewer.PvViewer;

public class PjEllipseTest {

	/**
	 * The values are set without calling update, so nothing recomputes until compute is called
	 * explicitly.
	 */
	private static PjEllipse computed(double a, double b, double dir, int steps) {
		PjEllipse e = new PjEllipse();
		e.m_a.setValue(a);
		e.m_b.setValue(b);
		e.m_firstDir.setValue(dir);
		e.m_steps.setValue(steps);
		e.compute();
		return e;
	}

	@Test
	public void startShowsBilliardViewsSwitchAndSliderRecomputes() {
		PvViewer viewer = new PvViewer(new PaEllipse(), null);
		PjEllipse e = new PjEllipse();
		viewer.addProject(e);
		viewer.selectProject(e);
		viewer.start();
		PvDisplayIf disp = e.getDisplay();
		assertTrue(disp.containsGeometry(e.m_ellipse) && disp.containsGeometry(e.m_focus) && disp.containsGeometry(e.m_poly));
		assertEquals(22, e.m_poly.getNumVertices());
		e.showSurface();
		assertTrue(disp.containsGeometry(e.m_rotated) && disp.containsGeometry(e.m_rolled));
		assertFalse(disp.containsGeometry(e.m_poly));
		// The unrolled view replaces the others and shows a single geometry.
		e.showUnrolled();
		assertEquals(1, disp.getGeometries().length);
		// A slider change recomputes; Auto Fit off survives a reset.
		e.setAutoFit(false);
		// update with the parameter itself as source triggers the recompute. With a = 3 the first
		// ellipse vertex lies at x = 3, and bounce point 1 must satisfy x²/9 + y² = 1.
		e.m_a.setValue(3.);
		e.m_a.update(e.m_a);
		assertEquals(3., e.m_ellipse.getVertex(0).getEntry(0), 1.e-12);
		PdVector p = e.m_poly.getVertex(1);
		assertEquals(1., p.getEntry(0) * p.getEntry(0) / 9. + p.getEntry(1) * p.getEntry(1), 1.e-12);
		// init resets the project but must leave Auto Fit as the user set it.
		e.init();
		assertFalse(e.m_bAutoFit);
		viewer.destroy();
	}

	@Test
	public void reflectionsOnEllipseWithEqualAngles() {
		PjEllipse e = computed(2.5, 1.5, 70., 50);
		// With 50 steps, vertex k+1 reaches 51, so each bounce point k has a point before and
		// after it.
		for (int k = 1; k <= 50; k++) {
			PdVector p = e.m_poly.getVertex(k);
			double x = p.getEntry(0), y = p.getEntry(1);
			// 6.25 = 2.5² and 2.25 = 1.5².
			assertEquals(1., x * x / 6.25 + y * y / 2.25, 1.e-9);
			// (x/a², y/b²) is half the gradient of x²/a²+y²/b², so it is normal to the ellipse at
			// p. Reflection means the incoming and outgoing segments make equal angles with it.
			PdVector n = new PdVector(x / 6.25, y / 2.25, 0.);
			PdVector in = PdVector.subNew(e.m_poly.getVertex(k - 1), p);
			PdVector out = PdVector.subNew(e.m_poly.getVertex(k + 1), p);
			assertEquals(PdVector.angle(in, n), PdVector.angle(out, n), 1.e-7);
		}
	}

	@Test
	public void pathThroughOneFocusPassesTheOther() {
		// From (0,-1) the direction 30 degrees aims at the focus (sqrt 3, 0) of a=2, b=1.
		PjEllipse e = computed(2., 1., 30., 1);
		PdVector f0 = e.m_focus.getVertex(0), f1 = e.m_focus.getVertex(1);
		assertEquals(0., distToLine(f1, e.m_poly.getVertex(0), e.m_poly.getVertex(1)), 1.e-12);
		assertEquals(0., distToLine(f0, e.m_poly.getVertex(1), e.m_poly.getVertex(2)), 1.e-12);
	}

	@Test
	public void unrolledPathIsStraightWithSameLength() {
		PjEllipse e = computed(2., 1.2, 40., 30);
		// Thirty steps give unrolled vertices 0 to 31, so q0 and qn are the two ends.
		PdVector q0 = e.m_unrolled.getVertex(0), qn = e.m_unrolled.getVertex(31);
		for (int k = 1; k < 31; k++)
			assertEquals(0., distToLine(e.m_unrolled.getVertex(k), q0, qn), 1.e-9);
		// A straight unrolled path has an end-to-end distance equal to the billiard path's length.
		assertEquals(e.m_poly.getLength(), PdVector.dist(q0, qn), 1.e-9);
		assertEquals(e.m_poly.getLength(), e.m_unrolled.getLength(), 1.e-9);
	}

	/**
	 * Distance from p to the line through a and b is |d × (p-a)| / |d|, a parallelogram area over
	 * its base. For a=(0,0,0), b=(2,0,0), p=(1,3,0) the cross product has length 6, giving 6/2 =
	 * 3.
	 */
	private static double distToLine(PdVector p, PdVector a, PdVector b) {
		PdVector d = PdVector.subNew(b, a);
		return PdVector.crossNew(d, PdVector.subNew(p, a)).length() / d.length();
	}
}
