/*
 * Checks the integrators that follow vector fields over a mesh, and the straightest walks on it.
 * Start points come from Meshes.locate, and the integrators write their lines into a
 * PgPolygonOnElementSet. Each test compares the line's length and end with closed-form values: a
 * straight line for a constant field, a circle for the rotation, an unfolded straight line over a
 * fold, and a stop at the boundary. One test checks eval on polygons of two points and of one
 * point.
 */
package jvx.numeric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.geom.PgPolygon;
import jv.geom.PgVectorField;
import jv.vecmath.PdBary;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.geom.PgPolygonOnElementSet;
import jvx.geom.PwBary;

public class PnGeodesicRKTest {

	@Test
	public void elementFieldGivesStraightLine() {
		PgElementSet g = Meshes.grid(8);
		PgVectorField vf = new PgVectorField(3);
		vf.setBasedOn(1);
		vf.setGeometry(g);
		for (int e = 0; e < g.getNumElements(); e++)
			vf.getVector(e).set(0.6, 0.3, 0.);
		// The field (.6,.3) has speed √.45 ≈ .6708, so 6 steps of .1 give length ≈ .4025 and end
		// at (.2,.3) + .6·(.6,.3) = (.56,.48).
		PnElementRK rk = new PnElementRK(g);
		rk.setVectorField(vf);
		PdBary start = new PdBary(3);
		int elem = Meshes.locate(g, 0.2, 0.3, start);
		PgPolygonOnElementSet out = new PgPolygonOnElementSet(g);
		rk.solve(out, elem, start, 0.1, 6);
		PgPolygon poly = out.getPolygon();
		double speed = Math.sqrt(0.45);
		assertEquals(6 * 0.1 * speed, poly.getLength(), 1.e-9);
		// Crossings of element edges add points to the 7 step points.
		assertTrue(poly.getNumVertices() > 7);
		for (int i = 0; i < poly.getNumVertices(); i++) {
			double[] p = poly.getVertex(i).m_data;
			// Every point lies on the line through (.2,.3) along (.6,.3), so the cross product
			// vanishes.
			assertEquals(0., (p[0] - 0.2) * 0.3 - (p[1] - 0.3) * 0.6, 1.e-10);
		}
		double[] end = poly.getVertex(poly.getNumVertices() - 1).m_data;
		assertEquals(0.2 + 0.36, end[0], 1.e-9);
		assertEquals(0.3 + 0.18, end[1], 1.e-9);
	}

	@Test
	public void evalFillsEmptyVectorsAndEndsAOnePointPolygonAtItsPoint() {
		PgElementSet g = Meshes.grid(2);
		PgPolygonOnElementSet p = new PgPolygonOnElementSet(g);
		p.setNumVertices(2);
		p.setVertex(0, 0, new PdBary(1., 0., 0.));
		p.setVertex(1, 0, new PdBary(0., 1., 0.));
		PdVector x = new PdVector(0), y = new PdVector(0), z = new PdVector(0);
		PiVector e = new PiVector(0);
		// With sample spacing 10, the two points in element 0 give just two samples, and the y
		// weights carry the second barycentric coordinate.
		p.eval(x, y, z, e, 10.);
		assertEquals(2, e.getSize());
		assertEquals(1., y.m_data[1], 0.);
		// One point: the last sample is that point, in its element.
		p.setNumVertices(1);
		p.setVertex(0, 5, new PdBary(.2, .3, .5));
		// A one-point polygon in element 5 must still give two samples, the last in element 5 with
		// weights (.2,.3,.5).
		p.eval(x, y, z, e, .1);
		assertEquals(2, e.getSize());
		assertEquals(5, e.m_data[1]);
		assertEquals(.3, y.m_data[1], 0.);
		assertEquals(.5, z.m_data[1], 0.);
	}

	@Test
	public void vertexFieldRotationStaysOnCircle() {
		PgElementSet g = Meshes.grid(8);
		PgVectorField vf = new PgVectorField(3);
		vf.setGeometry(g);
		for (int i = 0; i < g.getNumVertices(); i++) {
			double[] p = g.getVertex(i).m_data;
			vf.getVector(i).set(0.5 - p[1], p[0] - 0.5, 0.);
		}
		PnVertexRK rk = new PnVertexRK(g);
		rk.setVectorField(vf);
		PdBary start = new PdBary(3);
		// The start (.8,.5) lies .3 from the rotation's center.
		int elem = Meshes.locate(g, 0.8, 0.5, start);
		PgPolygonOnElementSet out = new PgPolygonOnElementSet(g);
		int steps = 20;
		double h = 0.1;
		rk.solve(out, elem, start, h, steps);
		PgPolygon poly = out.getPolygon();
		for (int i = 0; i < poly.getNumVertices(); i++) {
			double[] p = poly.getVertex(i).m_data;
			// Points between steps lie on chords.
			assertEquals(0.3, Math.hypot(p[0] - 0.5, p[1] - 0.5), 0.3 * (1. - Math.cos(h / 2.)) + 1.e-6);
		}
		double[] end = poly.getVertex(poly.getNumVertices() - 1).m_data;
		// At unit angular speed, 20 steps of .1 turn 2 radians, so the end is ≈ (.375, .773).
		assertEquals(0.5 + 0.3 * Math.cos(steps * h), end[0], 1.e-6);
		assertEquals(0.5 + 0.3 * Math.sin(steps * h), end[1], 1.e-6);
	}

	@Test
	public void straightestWalkThroughVertexAndOverFold() {
		// On the flat grid the line from (0.2,0.4) in direction (1,2) meets the vertices (1/4,1/2)
		// and (3/8,3/4).
		PgElementSet g = Meshes.grid(8);
		PdBary start = new PdBary(3);
		int elem = Meshes.locate(g, 0.2, 0.4, start);
		PdBaryDir dir = new PdBaryDir(3);
		PwBary.projectOntoElement(g, elem, new PdVector(1., 2., 0.), dir);
		PgPolygonOnElementSet walk = new PgPolygonOnElementSet(g);
		PgPolygon poly = new PgPolygon(3);
		// The direction (1,2) has length √5, so the parameter .5/√5 ≈ .2236 gives distance .5 and
		// ends at ≈ (.424, .847).
		double len = 0.5 / Math.sqrt(5.);
		assertTrue(walk.exp(elem, start, dir, len, poly) != null);
		assertEquals(0.5, poly.getLength(), 1.e-9);
		double[] end = poly.getVertex(poly.getNumVertices() - 1).m_data;
		assertEquals(0.2 + len, end[0], 1.e-9);
		assertEquals(0.4 + 2. * len, end[1], 1.e-9);

		// Fold the grid along x = 1/2: a geodesic crossing it is straight in the unfolded faces.
		for (int i = 0; i < g.getNumVertices(); i++) {
			double[] p = g.getVertex(i).m_data;
			// Setting z = .5|x - .5| folds the grid along x = 1/2; left of the fold the direction
			// (1,.5,-.5) follows the slope.
			p[2] = 0.5 * Math.abs(p[0] - 0.5);
		}
		elem = Meshes.locate(g, 0.2, 0.3, start);
		PwBary.projectOntoElement(g, elem, new PdVector(1., 0.5, -0.5), dir);
		// The direction is divided by its norm in the element, so the walk covers length .6.
		assertTrue(walk.exp(elem, start, dir, 0.6 / PwBary.norm(g, elem, dir, true), poly) != null);
		assertEquals(0.6, poly.getLength(), 1.e-9);
		// Unrolled, a unit of x spans a = √1.25; the path runs along (a,.5) of length u = √1.5, so
		// x gains .6/u ≈ .49 to end at ≈ .69, past the fold, and y gains .6·.5/u ≈ .245.
		double a = Math.sqrt(1.25), u = Math.hypot(a, 0.5);
		end = poly.getVertex(poly.getNumVertices() - 1).m_data;
		assertEquals(0.2 + 0.6 * a / u / a, end[0], 1.e-9);
		assertEquals(0.3 + 0.6 * 0.5 / u, end[1], 1.e-9);
		assertEquals(0.5 * Math.abs(end[0] - 0.5), end[2], 1.e-9);
		assertTrue(end[0] > 0.5);
	}

	@Test
	public void walkStopsAtTheBoundaryInBothOrders() {
		PgElementSet g = Meshes.grid(4);
		PgVectorField vf = new PgVectorField(3);
		vf.setBasedOn(1);
		vf.setGeometry(g);
		for (int e = 0; e < g.getNumElements(); e++)
			vf.getVector(e).set(1., 0.3, 0.);
		for (int order = 0; order < 2; order++) {
			PnElementRK rk = new PnElementRK(g);
			rk.setVectorField(vf);
			rk.setFirstOrder(order == 0);
			PdBary start = new PdBary(3);
			PgPolygonOnElementSet out = new PgPolygonOnElementSet(g);
			rk.prepareSolve(out, Meshes.locate(g, 0.8, 0.5, start), start, 0.1);
			// Two steps reach x = 1; the third makes no way and fails.
			int steps = 0;
			// Capped at 10 steps; it must stop after two, with x at .9 and then 1.
			while (steps < 10 && rk.nextStep())
				steps++;
			assertEquals("order " + order, 2, steps);
			// The failed third step reports length 0 and adds no vertex, leaving the start and two
			// steps.
			assertEquals(0., rk.getStepLength(), 0.);
			assertEquals(3, out.getNumVertices());
			assertEquals(1., out.getPolygon().getVertex(2).m_data[0], 1.e-12);
		}
	}
}
