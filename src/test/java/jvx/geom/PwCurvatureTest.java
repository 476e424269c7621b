/*
 * Tests of PwCurvature. The discrete Gauss curvature as angle defect must sum as Gauss-Bonnet
 * demands over closed and bounded meshes. Coloring by that curvature must separate the outer and
 * inner parts of a torus. Mean curvature vectors are written as vertex normals and checked on a
 * sphere. Principal directions on a torus come out as two vector fields.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.geom.PgVectorField;
import jv.vecmath.PdVector;
import jvx.numeric.Meshes;

public class PwCurvatureTest {

	private static double defectSum(PgElementSet g) {
		PdVector k = new PdVector(g.getNumVertices());
		// getGaussCurvature fills k with one value per vertex; defectSum adds them all.
		PwCurvature.getGaussCurvature(g, k);
		double s = 0.;
		for (int i = 0; i < k.getSize(); i++)
			s += k.m_data[i];
		return s;
	}

	@Test
	public void angleDefectSumsToTwoPiTimesEulerCharacteristic() {
		// Sphere and cube have Euler characteristic 2, giving 4π. The torus has 0. The grid is a
		// disk of characteristic 1, giving 2π.
		assertEquals(4. * Math.PI, defectSum(Solids.sphere(6, 1.)), 1.e-9);
		assertEquals(4. * Math.PI, defectSum(Solids.cube()), 1.e-9);
		assertEquals(0., defectSum(Solids.torus()), 1.e-9);
		assertEquals(2. * Math.PI, defectSum(Meshes.grid(3)), 1.e-9);
	}

	@Test
	public void colorFromGaussCurvatureMarksOuterAndInnerTorus() {
		PgElementSet g = Solids.torus();
		PwCurvature.makeColorFromGaussCurvature(g);
		g.showElementColors(true);
		g.showVertexColors(true);
		// Vertex 0 lies on the outer equator (positive curvature), vertex 8 on the inner one.
		assertEquals(0., Math.abs(g.getVertex(8).m_data[0]) - 1., 1.e-9);
		float[] out = java.awt.Color.RGBtoHSB(g.getVertexColor(0).getRed(), g.getVertexColor(0).getGreen(), g.getVertexColor(0).getBlue(), null);
		float[] in = java.awt.Color.RGBtoHSB(g.getVertexColor(8).getRed(), g.getVertexColor(8).getGreen(), g.getVertexColor(8).getBlue(), null);
		// Hue below .3 on the outer equator and above .4 on the inner one, so the two curvature
		// signs get clearly different hues.
		assertTrue(out[0] < .3f && in[0] > .4f);
		assertNotEquals(g.getElementColor(0), g.getElementColor(7));
	}

	@Test
	public void meanCurvatureNormalsOfASpherePointOutwardWithLengthOneOverR() {
		PgElementSet g = Solids.sphere(16, 2.);
		// Returns true for the sphere and false for an empty element set below.
		assertTrue(PwCurvature.getMeanCurvature(g));
		g.showVertexNormals(true);
		g.resetBoundaryNormals();
		for (int i = 0; i < g.getNumVertices(); i++) {
			PdVector n = g.getVertexNormal(i);
			// Away from the fans of thin triangles at the poles the length is 1/r.
			if (Math.abs(g.getVertex(i).m_data[2]) < 1.7)
				assertEquals(.5, n.length(), .007);
			// Dividing the dot product by |n| times the radius 2 gives the cosine between the
			// normal and the position, which must be 1, so every vector points straight outward.
			assertEquals(1., PdVector.dot(n, g.getVertex(i)) / (n.length() * 2.), 1.e-3);
		}
		assertFalse(PwCurvature.getMeanCurvature(new PgElementSet(3)));
	}

	@Test
	public void principalDirectionsOfTheTorusFollowMeridianAndParallel() {
		PgElementSet g = Solids.torus();
		PwCurvature.getPrincipalCurvatures(g, true);
		g.update(g);
		assertEquals(2, g.getNumVectorFields());
		for (int i = 0; i < g.getNumVertices(); i++) {
			PdVector a = g.getVectorField(0).getVector(i), b = g.getVectorField(1).getVector(i);
			// The two principal directions must be orthogonal at each vertex.
			assertEquals(0., PdVector.dot(a, b), 1.e-12);
			// One direction is the parallel, horizontal and tangent to the circle about the z-axis.
			PdVector p = g.getVertex(i);
			// For the parallel direction both the z part and the radial part a·(x,y) vanish, so h
			// is 0; taking the minimum allows either field to hold it.
			double ha = Math.abs(a.m_data[2]) + Math.abs(a.m_data[0] * p.m_data[0] + a.m_data[1] * p.m_data[1]);
			double hb = Math.abs(b.m_data[2]) + Math.abs(b.m_data[0] * p.m_data[0] + b.m_data[1] * p.m_data[1]);
			// The tolerance scales with the vector length, since the fields need not be unit
			// vectors.
			assertEquals(0., Math.min(ha, hb), 1.e-6 * a.length());
		}
	}
}
