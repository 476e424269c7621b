/*
 * Checks the sparse stiffness and mass matrices on grid meshes against exact values. quad(a,x,y)
 * gives y·(Ax), which turns each matrix into a bilinear form. The cotangent, conformal and
 * anisotropic matrices are tested on the flat grid and on bent(), a sheared and folded copy with
 * the same elements. The spring and mass matrices are checked on explicit entries, areas and
 * inverse solves. The last test uses a hand-built matrix whose rows have no diagonal slot.
 */
package jvx.numeric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

public class PnStiffMatrixTest {

	/** Vector of one coordinate, or of ones for c < 0, over the vertices. */
	private static PdVector coord(PgElementSet g, int c) {
		// A negative c gives the all-ones vector, used to test that constants lie in a matrix's
		// kernel.
		PdVector v = new PdVector(g.getNumVertices());
		for (int i = 0; i < v.getSize(); i++)
			v.m_data[i] = c < 0 ? 1. : g.getVertex(i).m_data[c];
		return v;
	}

	private static double quad(PnSparseMatrix a, PdVector x, PdVector y) {
		return PdVector.dot(y, PnSparseMatrix.leftMult(a, x, null));
	}

	/** Grid(4) bent along x = 1/2 and sheared, a non-planar surface with the same elements. */
	private static PgElementSet bent() {
		PgElementSet s = Meshes.grid(4);
		for (int i = 0; i < s.getNumVertices(); i++) {
			double[] p = s.getVertex(i).m_data;
			// Folds along x = 1/2 first, then shears x by .3y, so the z values follow the
			// unsheared x.
			p[2] = 0.4 * Math.abs(p[0] - .5);
			p[0] += 0.3 * p[1];
		}
		return s;
	}

	@Test
	public void cotangentMatricesMatchTheDirichletIntegral() {
		PgElementSet g = Meshes.grid(4);
		PnStiffDiriConforming s = new PnStiffDiriConforming(g);
		PdVector one = coord(g, -1), x = coord(g, 0), y = coord(g, 1);
		PdVector u = new PdVector(g.getNumVertices());
		// u = 2x - y has |grad u|² = 5 over the unit square, so u·S·u = 2.5.
		u.blend(2., x, -1., y);
		// u S u = 1/2 integral of |grad u|^2 = 1/2 * 5 for u = 2x - y on the unit square.
		assertEquals(2.5, quad(s, u, u), 1.e-12);
		// Row sums vanish, so constants are in the kernel.
		assertEquals(0., PnSparseMatrix.leftMult(s, one, null).maxAbs(), 1.e-12);
		PdVector r = new PdVector(g.getNumVertices());
		for (int i = 0; i < r.getSize(); i++)
			r.m_data[i] = Math.sin(3. * i);

		PgElementSet surf = bent();
		PnStiffConformal c = new PnStiffConformal(g, surf);
		PnStiffDiriConforming ss = new PnStiffDiriConforming(surf);
		// As a bilinear form, the conformal matrix equals the flat stiffness minus the bent
		// surface's stiffness.
		assertEquals(quad(s, r, u) - quad(ss, r, u), quad(c, r, u), 1.e-12);
		assertTrue(Math.abs(quad(c, r, r)) > 1.e-3);

		PnStiffAniso an = new PnStiffAniso(g);
		assertEquals(0., PnSparseMatrix.leftMult(an, one, null).maxAbs(), 1.e-12);
		// On the flat grid the anisotropic matrix sends both constants and the x coordinate to
		// zero.
		assertEquals(0., PnSparseMatrix.leftMult(an, x, null).maxAbs(), 1.e-12);
		PnStiffAniso bentAn = new PnStiffAniso(surf);
		double full = PnSparseMatrix.leftMult(bentAn, coord(surf, 2), null).maxAbs();
		assertTrue(full > 1.e-3);
		// With feature detection at 1e-3 and a fresh init, its action on the bent z coordinate
		// must drop below a tenth of the unfiltered one.
		bentAn.setFeatureDetect(1.e-3);
		bentAn.init(surf);
		assertTrue(PnSparseMatrix.leftMult(bentAn, coord(surf, 2), null).maxAbs() < 0.1 * full);
	}

	@Test
	public void springAndMassMatrices() {
		PgElementSet g = Meshes.grid(3);
		PnStiffSpring sp = new PnStiffSpring(g);
		// Vertex 5 = (1/3,1/3) is inner with 6 edges; the corner 0 has 3, one a diagonal.
		assertEquals(6., sp.m_stiff[5].m_data[sp.getIndex(5, 5)], 0.);
		assertEquals(3., sp.m_stiff[0].m_data[sp.getIndex(0, 0)], 0.);
		assertEquals(-1., sp.m_stiff[5].m_data[sp.getIndex(5, 6)], 0.);
		assertEquals(0., PnSparseMatrix.leftMult(sp, coord(g, -1), null).maxAbs(), 0.);

		PgElementSet surf = bent();
		double area = 0.;
		for (int e = 0; e < surf.getNumElements(); e++)
			area += surf.getAreaOfElement(e);
		PdVector one = coord(surf, -1);
		PnMassMatrix m = new PnMassMatrix(surf);
		PnMassMatrix lumped = new PnMassMatrix(surf, true);
		// Both forms give the surface area on the ones vector, but they differ on the x
		// coordinate.
		assertEquals(area, quad(m, one, one), 1.e-12);
		assertEquals(area, quad(lumped, one, one), 1.e-12);
		PdVector x = coord(surf, 0);
		assertTrue(Math.abs(quad(m, x, x) - quad(lumped, x, x)) > 1.e-4);

		PdVector[] vec = new PdVector[surf.getNumVertices()];
		for (int i = 0; i < vec.length; i++)
			vec[i] = new PdVector(Math.cos(i), i % 3);
		// The inverse solve is checked by multiplying the consistent matrix back onto each
		// component and recovering the input within 1e-8.
		PdVector[] sol = m.multInvMassMatrix(PdVector.copyNew(vec));
		for (int c = 0; c < 2; c++) {
			PdVector y = new PdVector(vec.length);
			for (int i = 0; i < vec.length; i++)
				y.m_data[i] = sol[i].m_data[c];
			PdVector my = PnSparseMatrix.leftMult(m, y, null);
			for (int i = 0; i < vec.length; i++)
				assertEquals(vec[i].m_data[c], my.m_data[i], 1.e-8);
		}
		// Switched to lumped, the consistent matrix divides by the lumped diagonal as well.
		m.useLumpedMass(true);
		sol = m.multInvMassMatrix(PdVector.copyNew(vec));
		PdVector[] lumpedSol = lumped.multInvMassMatrix(PdVector.copyNew(vec));
		for (int i = 0; i < vec.length; i++)
			assertEquals(0., PdVector.dist(lumpedSol[i], sol[i]), 1.e-12);
		// The lumped matrix keeps its off-diagonal slots free, and prints.
		assertTrue(lumped.toString().contains("]"));
	}

	@Test
	public void missingDiagonalCountsAsZeroInTheDiagonalSolve() {
		// Row 0 holds only column 1, row 1 column 0 and a free slot.
		PnSparseMatrix a = new PnSparseMatrix();
		// Two rows: row 0 has one slot at column 1, and row 1 has column 0 plus a free slot marked
		// -1, so neither row stores a diagonal.
		a.m_nop = 2;
		a.m_snoe = new PiVector(1, 2);
		a.m_sindx = new PiVector[] {new PiVector(1), new PiVector(0, -1)};
		a.m_sindx[0].m_data[0] = 1;
		a.m_stiff = new PdVector[] {new PdVector(4.), new PdVector(4., 0.)};
		// With right-hand side (8,8), a missing diagonal must give 0 in both rows.
		PdVector out = PnSparseMatrix.diagonalSolve(a, new PdVector(2), new PdVector(8., 8.), 1);
		assertEquals(0., out.m_data[0], 0.);
		assertEquals(0., out.m_data[1], 0.);
	}
}
