/*
 * Tests PwNoise on a 4 by 4 grid of 25 vertices. With the boundary kept, only inner vertices move,
 * and each moves by a bounded amount; cancel then puts every vertex back. With tangential noise
 * off, each vertex moves exactly eps times the length of its noise vector.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PdVector;
import jvx.numeric.Meshes;

public class PwNoiseTest {

	@Test
	public void noiseKeepsTheBoundaryAndCancelRestores() {
		PgElementSet g = Meshes.grid(4);
		PdVector[] orig = PdVector.copyNew(g.getVertices());
		PwNoise ws = new PwNoise();
		ws.setGeometry(g);
		ws.setEnabledKeepBoundary(true);
		ws.m_eps.setValue(0.1);
		// Setting the value alone does nothing; update on m_eps applies the noise.
		ws.update(ws.m_eps);
		int moved = 0;
		for (int v = 0; v < g.getNumVertices(); v++) {
			double d = PdVector.dist(orig[v], g.getVertex(v));
			if (Meshes.isBoundary(4, v))
				assertEquals(0., d, 0.);
			else if (d > 0.)
				moved++;
			// 0.1 * sqrt(3) is the length of a three-dimensional offset whose coordinates are each
			// at most 0.1.
			assertTrue(d <= 0.1 * Math.sqrt(3.) + 1.e-12);
		}
		// 9 is the 3 by 3 block of inner vertices of the 5 by 5 grid.
		assertEquals(9, moved);
		ws.cancel();
		for (int v = 0; v < g.getNumVertices(); v++)
			assertEquals(0., PdVector.dist(orig[v], g.getVertex(v)), 0.);
	}

	@Test
	public void singleDirectionWithoutVertexNormalsUsesTheWholeNoise() {
		PgElementSet g = Meshes.grid(4);
		PdVector[] orig = PdVector.copyNew(g.getVertices());
		PwNoise ws = new PwNoise();
		ws.setGeometry(g);
		ws.setEnabledNoiseTangential(false);
		ws.m_eps.setValue(0.1);
		ws.update(ws.m_eps);
		for (int v = 0; v < g.getNumVertices(); v++)
			assertEquals(0.1 * ws.m_noise[v].length(), PdVector.dist(orig[v], g.getVertex(v)), 1.e-12);
	}
}
