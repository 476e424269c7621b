/*
 * Solves the cotangent Laplace system of grid(6) with the boundary fixed to a linear function f,
 * using PnBiconjugateGradient. Since f is linear, its discrete harmonic extension is f itself, so
 * every solve can be checked vertex by vertex against f. fixedBoundarySystem builds a fresh matrix
 * and right-hand side for each solve. The tests cover each convergence test with and without
 * preconditioning, a degenerate call, and a second solve with two interleaved values per vertex on
 * the same solver.
 */
package jvx.numeric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PdVector;

public class PnBiconjugateGradientTest {

	/**
	 * grid(6) has 49 vertices, 24 of them on the boundary.
	 */
	private static final int N = 6;

	/** Linear function whose discrete harmonic extension is itself. */
	private static double f(PdVector p) {
		return 1. + p.m_data[0] + 2. * p.m_data[1];
	}

	/**
	 * Cotangent Laplacian of grid(N) with the boundary values f fixed: identity rows on the
	 * boundary, whose columns move to the right-hand side of the inner rows, so A stays symmetric.
	 */
	private static PnSparseMatrix fixedBoundarySystem(PgElementSet g, PdVector b) {
		PnStiffDiriConforming a = new PnStiffDiriConforming(g);
		b.setSize(g.getNumVertices());
		for (int i = 0; i < g.getNumVertices(); i++) {
			// Walks the stored slots of row i: m_snoe holds the slot count, m_sindx the column of
			// each slot and m_stiff its value; a negative column marks a free slot.
			for (int s = 0; s < a.m_snoe.m_data[i]; s++) {
				int c = a.m_sindx[i].m_data[s];
				// Only inner rows with a boundary column are changed here, by moving that known
				// term to the right-hand side and zeroing the slot.
				if (c < 0 || !Meshes.isBoundary(N, c) || Meshes.isBoundary(N, i))
					continue;
				b.m_data[i] -= a.m_stiff[i].m_data[s] * f(g.getVertex(c));
				a.m_stiff[i].m_data[s] = 0.;
			}
			if (!Meshes.isBoundary(N, i))
				continue;
			// A boundary row becomes the identity with right-hand side f, so the solution is
			// pinned there.
			a.m_stiff[i].setConstant(0.);
			a.m_stiff[i].m_data[a.getIndex(i, i)] = 1.;
			b.m_data[i] = f(g.getVertex(i));
		}
		return a;
	}

	@Test
	public void everyConvergenceTestStopsAtTheSolution() {
		PgElementSet g = Meshes.grid(N);
		// Convergence tests 1 to 4, each with and without preconditioning, give 8 solves.
		for (int itol = 1; itol <= 4; itol++) {
			for (int pre = 0; pre < 2; pre++) {
				PdVector b = new PdVector();
				PnSparseMatrix a = fixedBoundarySystem(g, b);
				PnBiconjugateGradient bcg = new PnBiconjugateGradient();
				bcg.setConvergenceTest(itol);
				bcg.usePreconditioning(pre == 1);
				bcg.setTolerance(1.e-11);
				PdVector x = new PdVector(g.getNumVertices());
				double err = bcg.linbcg(a, x, b);
				// The returned error must lie in [0, 1e-11], the tolerance set above.
				assertTrue("itol " + itol, err >= 0. && err <= 1.e-11);
				for (int i = 0; i < g.getNumVertices(); i++)
					assertEquals("itol " + itol, f(g.getVertex(i)), x.m_data[i], 1.e-8);
			}
		}
		PnBiconjugateGradient bcg = new PnBiconjugateGradient();
		PdVector x = new PdVector(3);
		x.setConstant(5.);
		// With a 3-entry x of 5s against the 49-vertex spring matrix and a zero right-hand side,
		// the solver must return 0 and set x to all zeros.
		assertEquals(0., bcg.linbcg(new PnStiffSpring(g), x, new PdVector(g.getNumVertices())), 0.);
		assertEquals(0., x.maxAbs(), 0.);
	}

	@Test
	public void solvesAgainAfterTheDimensionGrows() {
		PgElementSet g = Meshes.grid(N);
		PdVector b = new PdVector();
		PnSparseMatrix a = fixedBoundarySystem(g, b);
		PnBiconjugateGradient bcg = new PnBiconjugateGradient();
		// A first solve at dimension 1 comes before the same solver is reused at dimension 2.
		bcg.linbcg(a, new PdVector(g.getNumVertices()), b);
		// Two values per vertex, the boundary values f and 2f, with the same matrix.
		int n = g.getNumVertices();
		PdVector b2 = new PdVector(2 * n), x2 = new PdVector(2 * n);
		for (int i = 0; i < n; i++) {
			// Entry 2i carries b_i and entry 2i+1 carries 2b_i, so the two interleaved solutions
			// must be f and 2f.
			b2.m_data[2 * i] = b.m_data[i];
			b2.m_data[2 * i + 1] = 2. * b.m_data[i];
		}
		bcg.setDimension(2);
		assertTrue(bcg.linbcg(a, x2, b2) <= 1.e-10);
		for (int i = 0; i < n; i++) {
			assertEquals(f(g.getVertex(i)), x2.m_data[2 * i], 1.e-8);
			assertEquals(2. * f(g.getVertex(i)), x2.m_data[2 * i + 1], 1.e-8);
		}
	}
}
