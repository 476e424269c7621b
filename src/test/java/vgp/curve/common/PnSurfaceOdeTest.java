package vgp.curve.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.geom.PgPolygon;
import jv.vecmath.PdVector;
import vgp.surface.common.PgSurface_HyperbolicParaboloid;
import vgp.surface.common.PgSurface_Torus;

public class PnSurfaceOdeTest {

	/** Solve from y0 and return the curve. */
	static PgPolygon solve(PnSurfaceOde ode, double[] y0, double length) {
		ode.setInitialData(0., y0, 0.01, length);
		PgPolygon poly = new PgPolygon(3);
		ode.solve(poly);
		return poly;
	}

	@Test
	public void geodesicOnTorusOuterEquatorStaysOnIt() {
		PnGeodesicOde ode = new PnGeodesicOde();
		ode.setSurface(new PgSurface_Torus());
		// A slightly tilted start would leave the equator; this one runs along it, past a full turn.
		PgPolygon poly = solve(ode, new double[] {0., 0., 1., 0.}, 7.);
		assertEquals(701, poly.getNumVertices());
		for (int i = 0; i < poly.getNumVertices(); i++) {
			PdVector p = poly.getVertex(i);
			assertEquals(0., p.m_data[2], 1.e-9);
			assertEquals(3., Math.hypot(p.m_data[0], p.m_data[1]), 1.e-9);
		}
		// The parameter speed is kept: u reaches 6.99, more than a full turn of 2 pi.
		assertEquals(3. * Math.sin(6.99), poly.getVertex(699).m_data[1], 1.e-9);
	}

	@Test
	public void asymptoticAndPrincipalLinesFollowTheirDirections() {
		// On z = uv the asymptotic lines are the straight lines v = const and u = const.
		PnAsymptOde asympt = new PnAsymptOde();
		asympt.setSurface(new PgSurface_HyperbolicParaboloid());
		PgPolygon line = solve(asympt, new double[] {0.3, 0.2, 1., 0.2}, 0.5);
		assertTrue(line.getNumVertices() > 40);
		PdVector a = line.getVertex(0), b = line.getVertex(line.getNumVertices() - 1);
		for (int i = 1; i < line.getNumVertices(); i++) {
			PdVector p = line.getVertex(i);
			PdVector d1 = PdVector.subNew(p, a), d2 = PdVector.subNew(b, a);
			PdVector c = new PdVector(3);
			c.cross(d1, d2);
			assertEquals(0., c.length(), 1.e-9);
		}
		// On the torus the principal curvature lines are the parameter circles.
		PnPrincipalCurvatureOde principal = new PnPrincipalCurvatureOde();
		principal.setSurface(new PgSurface_Torus());
		PgPolygon circle = solve(principal, new double[] {0., 1., 1., 0.1}, 3.);
		for (int i = 0; i < circle.getNumVertices(); i++)
			assertEquals(Math.sin(1.), circle.getVertex(i).m_data[2], 1.e-9);
	}

	@Test
	public void asymptoticDirectionNearestAcrossZeroAngle() {
		// On z = uv the asymptotic directions are the angles 0, pi/2, pi and 3pi/2. A tangent just
		// below the u-axis (angle near 2pi) is nearest to angle 0, not to 3pi/2.
		PnAsymptOde asympt = new PnAsymptOde();
		asympt.setSurface(new PgSurface_HyperbolicParaboloid());
		double[] dir = new double[2];
		asympt.nearestAsymptDir(new double[] {0.3, 0.2, 1., -0.2}, dir);
		assertEquals(1., dir[0], 1.e-12);
		assertEquals(0., dir[1], 1.e-12);
	}
}
