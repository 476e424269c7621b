package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.geom.PgElementSet;
import jvx.numeric.Meshes;

public class PwTopologyTest {

	/** Topology numbers of a mesh: Euler characteristic, genus, boundaries, components. */
	private static int[] topology(PgElementSet g) {
		PwTopology ws = new PwTopology();
		ws.setGeometry(g);
		assertTrue(ws.m_bOrientable);
		return new int[] {ws.m_euler, ws.m_genus, ws.m_numBoundaries, ws.m_numComponents};
	}

	@Test
	public void topologyOfSphereTorusAndDisc() {
		PgElementSet octahedron = new PgElementSet(3);
		octahedron.setNumVertices(6);
		for (int i = 0; i < 3; i++) {
			octahedron.getVertex(2 * i).m_data[i] = 1.;
			octahedron.getVertex(2 * i + 1).m_data[i] = -1.;
		}
		octahedron.setNumElements(8);
		for (int e = 0; e < 8; e++) {
			int x = (e & 1), y = 2 + (e >> 1 & 1), z = 4 + (e >> 2 & 1);
			// Each octant's triangle, turned so that all run counter-clockwise seen from outside.
			octahedron.getElement(e).m_data = (x + y + z) % 2 == 0 ? new int[] {x, y, z} : new int[] {x, z, y};
		}
		octahedron.makeNeighbour();
		assertArrayEquals(new int[] {2, 0, 0, 1}, topology(octahedron));
		PgElementSet torus = new PgElementSet(3);
		torus.computeTorus(9, 7, 2., 1.);
		torus.close();
		assertArrayEquals(new int[] {0, 1, 0, 1}, topology(torus));
		assertArrayEquals(new int[] {1, 0, 1, 1}, topology(Meshes.grid(3)));
	}

	private static void assertArrayEquals(int[] expected, int[] actual) {
		org.junit.Assert.assertArrayEquals(expected, actual);
	}

	@Test
	public void splitAlongMarkedEdgesCutsTheGridInTwo() {
		int n = 4;
		PgElementSet g = Meshes.grid(n);
		// The edges of the line x = 1/2 from boundary to boundary.
		for (int j = 0; j <= n; j++)
			g.setTagVertex(2 * (n + 1) + j, 1);
		PwTopology.splitAlongMarkedEdges(g);
		assertEquals(30, g.getNumVertices());
		assertArrayEquals(new int[] {2, 0, 2, 2}, topology(g));
		// Boundary edges are no cuts: with every boundary vertex marked, only the two corner
		// diagonals joining boundary vertices are cut, each cutting off a triangle.
		g = Meshes.grid(n);
		for (int v = 0; v < g.getNumVertices(); v++)
			if (Meshes.isBoundary(n, v))
				g.setTagVertex(v, 1);
		PwTopology.splitAlongMarkedEdges(g);
		assertArrayEquals(new int[] {3, 0, 3, 3}, topology(g));
	}
}
