/*
 * Tests five surface workshops on small meshes built in place: smoothing, parameter lines, stacked
 * blocks, matching of triangle pairs and unfolding. Each test checks counts or geometry after the
 * workshop runs, and several also check that reset or animation time zero brings back the start.
 * Grids come from Meshes.grid, tori from computeTorus, and a strip and a cube are built by hand.
 * Unfolding is checked by comparing edge lengths per element with a clone taken before.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.project.PvPickEvent;
import jv.vecmath.PdVector;
import jvx.numeric.Meshes;

/** Smoothing, parameter lines, construction blocks, triangle matching and unfolding. */
public class PwSurfaceMethodsTest {

	/** Sum over inner vertices of the squared distance to the average of their neighbours. */
	private static double laplacianNorm(PgElementSet g, int n) {
		// Vertex (i, j) has index i * (n + 1) + j. Only inner rows and columns, 1 to n - 1, are
		// summed, so every neighbour index stays in range.
		double sum = 0.;
		for (int i = 1; i < n; i++)
			for (int j = 1; j < n; j++) {
				PdVector avg = new PdVector(3);
				// The six neighbours are up, down, left, right and the diagonal pair (i-1, j-1)
				// and (i+1, j+1). For n = 4, vertex (1, 1) = 6 has neighbours 1, 11, 5, 7, 0 and
				// 12.
				int[] nb = {(i - 1) * (n + 1) + j, (i + 1) * (n + 1) + j, i * (n + 1) + j - 1, i * (n + 1) + j + 1,
					(i - 1) * (n + 1) + j - 1, (i + 1) * (n + 1) + j + 1};
				for (int v : nb)
					avg.add(g.getVertex(v));
				avg.multScalar(1. / nb.length);
				sum += PdVector.sqrDist(avg, g.getVertex(i * (n + 1) + j));
			}
		return sum;
	}

	@Test
	public void smoothingKeepsTheBoundaryAndLowersTheLaplacian() {
		PgElementSet g = Meshes.grid(4);
		for (int v = 0; v < g.getNumVertices(); v++)
			g.getVertex(v).m_data[2] = Meshes.isBoundary(4, v) ? 0.3 * (v % 2) : 0.2 * ((v * 7) % 3);
		PdVector[] orig = PdVector.copyNew(g.getVertices());
		double before = laplacianNorm(g, 4);
		PwSmooth smoother = new PwSmooth();
		smoother.setGeometry(g);
		smoother.m_numSteps.setValue(5);
		// The step count takes effect only when update is called with that parameter.
		smoother.update(smoother.m_numSteps);
		for (int v = 0; v < g.getNumVertices(); v++)
			if (Meshes.isBoundary(4, v))
				assertEquals(0., PdVector.dist(orig[v], g.getVertex(v)), 0.);
		// Five steps must cut the sum to below a fifth of its start.
		assertTrue(laplacianNorm(g, 4) < 0.2 * before);
	}

	@Test
	public void parameterLinesOfATorusAndTheirRefinement() {
		PgElementSet torus = new PgElementSet(3);
		torus.computeTorus(9, 5, 2, 1);
		torus.close();
		PwParameterLines lines = new PwParameterLines();
		lines.setGeometry(torus);
		lines.reset();
		// Refining with density 2 must double both line families, 8 + 4 to 16 + 8. The expected
		// 128 elements is 16 * 8.
		assertEquals(8 + 4, lines.m_lines.getNumPolygons());
		lines.m_density.setValue(2);
		lines.refine();
		assertEquals(128, torus.getNumElements());
		assertEquals(16 + 8, lines.m_lines.getNumPolygons());
	}

	@Test
	public void blocksStackOnPickedElementsAndResetClears() {
		PgElementSet g = Meshes.grid(2);
		PwBlocks blocks = new PwBlocks();
		blocks.setGeometry(g);
		blocks.reset();
		double h = blocks.m_height.getValue();
		// Element 3 is picked twice, so two blocks stack on it. Each pick adds three elements, 8 +
		// 2 * 3 = 14, and the picked element ends at height 2h.
		blocks.pickInitial(new PvPickEvent(g, 3, null, null));
		blocks.pickInitial(new PvPickEvent(g, 3, null, null));
		assertEquals(8 + 2 * 3, g.getNumElements());
		int[] top = g.getElement(3).m_data;
		for (int k = 0; k < 3; k++)
			assertEquals(2. * h, g.getVertex(top[k]).m_data[2], 1.e-12);
		assertTrue(g.checkNeighbour(false));
		// Reset must restore the plain 2 by 2 grid of 9 vertices and 8 triangles.
		blocks.reset();
		assertEquals(8, g.getNumElements());
		assertEquals(9, g.getNumVertices());
	}

	@Test
	public void matchedStripOfTrianglesBecomesQuads() {
		// Even vertices lie on y = 0 and odd vertices on y = 1, forming four unit squares. Each
		// square is split along its diagonal from 2i to 2i + 3 into two triangles that turn
		// counter-clockwise seen from +z.
		PgElementSet strip = new PgElementSet(3);
		strip.setNumVertices(10);
		for (int i = 0; i < 5; i++) {
			strip.getVertex(2 * i).set(i, 0., 0.);
			strip.getVertex(2 * i + 1).set(i, 1., 0.);
		}
		strip.setNumElements(8);
		for (int i = 0; i < 4; i++) {
			strip.getElement(2 * i).m_data = new int[] {2 * i, 2 * i + 2, 2 * i + 3};
			strip.getElement(2 * i + 1).m_data = new int[] {2 * i, 2 * i + 3, 2 * i + 1};
		}
		PwMatching matcher = new PwMatching();
		matcher.setGeometry(strip);
		matcher.reset();
		// The expected 4 pairs are the two triangles of each square, which share that diagonal.
		assertEquals(4, matcher.getNumPairs());
		matcher.match();
		assertEquals(4, strip.getNumElements());
		assertEquals(4, strip.getDimOfElements());
		strip.makeElementNormals();
		for (int e = 0; e < 4; e++) {
			// Each merged quad must be a full unit square facing +z.
			assertEquals(1., strip.getAreaOfElement(e), 1.e-12);
			assertEquals(1., strip.getElementNormal(e).m_data[2], 1.e-12);
		}
	}

	/** Cube [0,1]^3 with outward oriented quadrilaterals. */
	private static PgElementSet cube() {
		PgElementSet c = new PgElementSet(3);
		c.setNumVertices(8);
		for (int v = 0; v < 8; v++)
			c.getVertex(v).set(v & 1, (v >> 1) & 1, (v >> 2) & 1);
		int[][] f = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};
		c.setDimOfElements(4);
		c.setNumElements(6);
		for (int e = 0; e < 6; e++)
			c.getElement(e).m_data = f[e];
		// Element neighbours are built from the face lists here, since they are not set by the
		// code above.
		c.makeNeighbour();
		return c;
	}

	/** Check that each element has the edge lengths it has in the original. */
	private static void assertEdgeLengths(PgElementSet orig, PgElementSet g) {
		for (int e = 0; e < g.getNumElements(); e++) {
			int[] a = orig.getElement(e).m_data, b = g.getElement(e).m_data;
			// Edge k runs from corner k to corner k + 1, wrapping around. This assumes both meshes
			// keep the same element order and corner order.
			for (int k = 0; k < a.length; k++)
				assertEquals(PdVector.dist(orig.getVertex(a[k]), orig.getVertex(a[(k + 1) % a.length])),
					PdVector.dist(g.getVertex(b[k]), g.getVertex(b[(k + 1) % b.length])), 1.e-9);
		}
	}

	@Test
	public void unfoldingACubeGivesOneNetAndRefoldReturnsIt() {
		PgElementSet cube = cube();
		PgElementSet orig = (PgElementSet)cube.clone();
		PwUnfold unfold = new PwUnfold();
		unfold.setGeometry(cube);
		// At the end of the animation the cube lies flat as a net. A net of six squares joined by
		// five edges has 24 - 5 = 19 edges and, by Euler, 19 - 5 = 14 corners.
		unfold.m_anim.setTime(unfold.m_anim.getMaxTime());
		assertEquals(1, unfold.m_numOfParts);
		assertEquals(14, cube.getNumVertices());
		for (int v = 0; v < cube.getNumVertices(); v++)
			assertEquals(cube.getVertex(0).m_data[2], cube.getVertex(v).m_data[2], 1.e-12);
		assertEdgeLengths(orig, cube);
		// Going back to the start time must restore the 8 cube vertices to their exact places.
		unfold.m_anim.setTime(unfold.m_anim.getMinTime());
		assertEquals(8, cube.getNumVertices());
		for (int v = 0; v < 8; v++)
			assertEquals(0., PdVector.dist(orig.getVertex(v), cube.getVertex(v)), 1.e-12);
	}

	@Test
	public void unfoldedTorusKeepsEdgeLengthsAroundAFixedElement() {
		PgElementSet torus = new PgElementSet(3);
		torus.computeTorus(17, 9, 2, 1);
		torus.close();
		PgElementSet orig = (PgElementSet)torus.clone();
		PwUnfold unfold = new PwUnfold();
		unfold.setGeometry(torus);
		unfold.setEnabledFixingElement(true);
		unfold.m_fixedElement = 5;
		// timestep is called directly with the end time rather than going through the animation's
		// setTime.
		unfold.timestep(unfold.m_anim.getMaxTime());
		assertTrue(unfold.m_numOfParts >= 1 && unfold.m_isUnfold);
		assertEdgeLengths(orig, torus);
		int[] a = orig.getElement(5).m_data, b = torus.getElement(5).m_data;
		// The fixed element 5 must not move at all, corner by corner.
		for (int k = 0; k < 4; k++)
			assertEquals(0., PdVector.dist(orig.getVertex(a[k]), torus.getVertex(b[k])), 1.e-12);
	}
}
