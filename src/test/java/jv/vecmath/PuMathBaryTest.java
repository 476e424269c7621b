/*
 * Tests PuMath.heapsort and the barycentric helpers of PwBary on the square pyramid from
 * pyramid(). heapsort must fill idx with a permutation that orders the keys ascending, leaving the
 * keys unchanged. A vector is converted to a barycentric direction of a face and back. It is then
 * rotated within the face and around the apex, whose face angles sum to less than 2 pi.
 */
package jv.vecmath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

import jv.geom.PgElementSet;
import jvx.geom.PgVertexStar;
import jvx.geom.PwBary;

public class PuMathBaryTest {

	@Test
	public void heapsortOrdersIndicesAndKeepsKeys() {
		Random rnd = new Random(7);
		double[] key = new double[50];
		// Fifty integer keys from -10 to 9 must contain duplicates, so the order check uses <=.
		for (int i = 0; i < key.length; i++)
			key[i] = rnd.nextInt(20) - 10.;
		double[] copy = key.clone();
		int[] idx = new int[key.length];
		PuMath.heapsort(key.length, key, idx);
		boolean[] seen = new boolean[key.length];
		for (int i = 0; i < idx.length; i++) {
			assertTrue(!seen[idx[i]]);
			seen[idx[i]] = true;
			if (i > 0)
				assertTrue(key[idx[i - 1]] <= key[idx[i]]);
		}
		assertTrue(java.util.Arrays.equals(copy, key));
	}

	/** Square pyramid: apex 0 over the square of vertices 1..4, four positively oriented faces. */
	private static PgElementSet pyramid() {
		PgElementSet g = new PgElementSet(3);
		g.setNumVertices(5);
		g.getVertex(0).set(0., 0., 0.8);
		for (int k = 0; k < 4; k++)
			g.getVertex(k + 1).set(Math.cos(k * Math.PI / 2.), Math.sin(k * Math.PI / 2.), 0.);
		g.setNumElements(4);
		for (int k = 0; k < 4; k++)
			g.getElement(k).m_data = new int[] {0, k + 1, (k + 1) % 4 + 1};
		g.makeNeighbour();
		return g;
	}

	@Test
	public void barycentricConversions() {
		PgElementSet g = pyramid();
		PdVector[] v = g.getVertices();
		// A tangent vector of face 0 comes back from its projection; its normal part is dropped.
		PdVector t = new PdVector(3);
		t.blend(0.7, PdVector.subNew(v[1], v[0]), -0.4, PdVector.subNew(v[2], v[0]));
		PdVector n = PdVector.crossNew(PdVector.subNew(v[1], v[0]), PdVector.subNew(v[2], v[0]));
		PdVector tn = PdVector.blendNew(1., t, 3., n);
		PdBaryDir d = new PdBaryDir(3);
		PwBary.projectOntoElement(g, 0, tn, d);
		// A barycentric direction is a difference of barycentric points, so its entries sum to
		// zero.
		assertEquals(0., d.m_data[0] + d.m_data[1] + d.m_data[2], 1.e-12);
		assertEquals(0., PdVector.dist(t, PdBaryDir.getVector(null, d, v[0], v[1], v[2])), 1.e-12);
		assertEquals(t.length(), PwBary.norm(g, 0, d, true), 1.e-12);
		PdBaryDir r = new PdBaryDir(3);
		PwBary.rotateInElement(g, 0, d, 1.1, r, false);
		assertEquals(t.length(), PwBary.norm(g, 0, r, false), 1.e-12);
		// A rotation by 1.1 keeps the length, so the scalar product is |t|^2 cos(1.1).
		assertEquals(1.1, PwBary.getOrientedAngle(g, 0, d, r, false), 1.e-12);
		assertEquals(t.length() * t.length() * Math.cos(1.1), PwBary.scalar(g, 0, d, r, false), 1.e-12);

		assertEquals(0, PwBary.liesOnVertex(new PdBary(1., 0., 0.)));
		assertEquals(-1, PwBary.liesOnVertex(new PdBary(0.2, 0.5, 0.3)));
		assertTrue(PwBary.showsIntoElement(PdBaryDir.TRIANGLE_EDGE[1], 2));
		assertTrue(!PwBary.showsIntoElement(PdBaryDir.TRIANGLE_EDGE[1], 0));

		// About the apex of the cone a turn by pi halves the total angle: from the edge to
		// vertex 1 it reaches the edge to vertex 3.
		PgVertexStar star = new PgVertexStar();
		star.makeVertexStar(g, 0, -1);
		assertTrue(star.isClosed());
		assertEquals(4, star.getSize());
		double total = PwBary.getVertexAngles(star, g, new PdVector());
		// Each apex angle is about 1.17 (cos = 0.64/1.64), so the total is about 4.69, well below
		// 2 pi.
		assertTrue(total < 2. * Math.PI - 0.1);
		PdBaryDir e1 = new PdBaryDir(3);
		// In face 0 = (0,1,2) the direction (-1,1,0) is v[1]-v[0], the edge from the apex to
		// vertex 1.
		e1.set(-1., 1., 0.);
		PdBary pos = new PdBary(3);
		int e = PwBary.rotateAtVertex(g, 0, 0, e1, r, pos, Math.PI);
		PiVector el = g.getElement(e);
		PdVector w = PdBaryDir.getVector(null, r, v[el.m_data[0]], v[el.m_data[1]], v[el.m_data[2]]);
		assertEquals(0., PdVector.dist(w, PdVector.subNew(v[3], v[0])), 1.e-12);
		// The returned position is the apex itself, at its local index within the face that was
		// reached.
		assertEquals(1., pos.m_data[star.getVertexLocInd().m_data[0]], 0.);
	}
}
