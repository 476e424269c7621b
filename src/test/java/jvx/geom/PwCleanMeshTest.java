/*
 * Tests of mesh cleaning. PwCleanMesh joins vertices within an absolute eps through its info
 * panel, and PwBoundary builds boundary polygons. Static PwCleanMesh methods fill holes,
 * orientate, merge equal elements, make vertices manifold and split into components, and the
 * Method menu removes degenerate elements. The helper mesh builds small planar triangle sets with
 * a neighbour table, and consistent checks orientation through that table.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.vecmath.PiVector;
import jvx.numeric.Meshes;

public class PwCleanMeshTest {

	/** Element set of the given vertices (x,y pairs) and triangles. */
	private static PgElementSet mesh(double[] xy, int[][] tri) {
		PgElementSet g = new PgElementSet(3);
		g.setNumVertices(xy.length / 2);
		for (int i = 0; i < xy.length / 2; i++)
			g.getVertex(i).set(xy[2 * i], xy[2 * i + 1], 0.);
		g.setNumElements(tri.length);
		for (int e = 0; e < tri.length; e++)
			g.getElement(e).m_data = tri[e].clone();
		// The neighbour table is filled here, since consistent and the cleaning methods read it.
		g.makeNeighbour();
		return g;
	}

	/** Whether every shared edge is run in opposite directions by its two elements. */
	private static boolean consistent(PgElementSet g) {
		for (int e = 0; e < g.getNumElements(); e++) {
			int[] el = g.getElement(e).m_data;
			for (int k = 0; k < el.length; k++) {
				// Neighbour k lies across the edge running from vertex k+1 to vertex k+2 of the
				// element.
				int nb = g.getNeighbour(e).m_data[k];
				// A boundary edge has no neighbour and is stored as a negative index.
				if (nb < 0)
					continue;
				// A correctly oriented neighbour runs this edge from b to a, so finding a directly
				// followed by b means both run it the same way. For example, (0,1,2) and (3,1,2)
				// both hold 1 followed by 2, which gives false.
				int a = el[(k + 1) % el.length], b = el[(k + 2) % el.length];
				int[] n = g.getElement(nb).m_data;
				for (int j = 0; j < n.length; j++)
					if (n[j] == a && n[(j + 1) % n.length] == b)
						return false;
			}
		}
		return true;
	}

	@Test
	public void identifyMergesExactlyTheClustersWithinEps() {
		// Two triangles with a seam of doubled vertices 3~1 and 4~2; vertex 5 lies just outside eps.
		PgElementSet g = mesh(new double[] {0, 0, 1, 0, 0, 1, 1.005, 0.004, 0.003, 1.002, 1.02, 1.02},
			new int[][] {{0, 1, 2}, {3, 5, 4}});
		PwCleanMesh ws = new PwCleanMesh();
		ws.setGeometry(g);
		PwCleanMesh_IP ip = (PwCleanMesh_IP)ws.getInfoPanel();
		// The checkbox state alone is not enough; the item event makes the panel switch to
		// absolute eps.
		ip.m_cAbsolute.setState(true);
		ip.itemStateChanged(new java.awt.event.ItemEvent(ip.m_cAbsolute, 0, ip.m_cAbsolute, 1));
		ip.m_eps.setValue(0.01);
		// Updating eps makes the panel tag each vertex that has a partner within 0.01.
		ip.m_eps.update(ip.m_eps);
		// Vertex 3 is about 0.0064 from vertex 1 and vertex 4 about 0.0036 from vertex 2, so
		// vertices 1 to 4 carry tag 1, while 0 and 5 do not.
		for (int v = 0; v < 6; v++)
			assertEquals(v != 0 && v != 5, g.hasTagVertex(v, 1));
		ip.actionPerformed(new java.awt.event.ActionEvent(ip.m_bIdentify, 1001, "Identify"));
		// Six vertices less two merged duplicates leaves four. Vertex 5 moves down to index 3, so
		// triangle (3,5,4) becomes (1,3,2).
		assertEquals(4, g.getNumVertices());
		int[] second = g.getElement(1).m_data;
		assertEquals(1, second[0]);
		assertEquals(2, second[2]);
		assertEquals(3, second[1]);
		// Tags are cleared once the vertices are merged.
		assertFalse(g.hasTagVertex(1, 1));
		// The neighbour table joins the triangles along the merged seam.
		assertEquals(1, g.getNeighbour(0).m_data[0]);
	}

	@Test
	public void boundariesOfGridTorusAndFilledHoles() {
		PgElementSet grid = Meshes.grid(3);
		PwBoundary.makeBoundary(grid);
		assertEquals(1, grid.getNumBoundaries());
		PgBndPolygon bnd = grid.getBoundaries()[0];
		// The 3 by 3 grid has 12 boundary edges, and the loop repeats its first vertex at the end,
		// giving 13 entries.
		assertEquals(13, bnd.getNumVertices());
		assertEquals(bnd.getVertexInd().m_data[0], bnd.getVertexInd().m_data[12]);
		assertTrue(bnd.makeElementInd());

		PgElementSet torus = new PgElementSet(3);
		torus.computeTorus(7, 5, 2, 1);
		torus.close();
		PwBoundary.makeBoundary(torus);
		assertFalse(torus.hasBoundary());

		// Remove the middle cell: an outer and an inner boundary loop, both filled by closeHoles.
		grid.setTagElement(8, 2);
		grid.setTagElement(9, 2);
		grid.removeMarkedElements();
		PwBoundary.makeBoundary(grid);
		assertEquals(2, grid.getNumBoundaries());
		PwCleanMesh.closeHoles(grid);
		// Filling must leave a valid neighbour table and no boundary, with the new triangles
		// oriented like their surroundings.
		assertTrue(grid.checkNeighbour(false));
		PwBoundary.makeBoundary(grid);
		assertEquals(0, grid.getNumBoundaries());
		assertTrue(consistent(grid));
	}

	@Test
	public void orientateSplitIdentifyEqualAndMakeManifold() {
		PgElementSet g = Meshes.grid(2);
		PiVector el = g.getElement(3);
		int t = el.m_data[1];
		el.m_data[1] = el.m_data[2];
		el.m_data[2] = t;
		// Swapping two indices reverses element 3 against its neighbours; the table is then
		// rebuilt for the changed element.
		g.makeNeighbour();
		assertFalse(consistent(g));
		PwCleanMesh.orientate(g);
		assertTrue(consistent(g));
		assertTrue(g.checkNeighbour(false));

		// Two triangles meeting in vertex 2 only, and a copy of the first one reversed.
		PgElementSet bowtie = mesh(new double[] {0, 0, 1, 0, 1, 1, 2, 1, 2, 2},
			new int[][] {{0, 1, 2}, {2, 3, 4}, {2, 1, 0}});
		// The reversed copy (2,1,0) counts as equal to (0,1,2), so only one of them stays.
		PwCleanMesh.identifyEqualElements(bowtie);
		assertEquals(2, bowtie.getNumElements());
		PwCleanMesh.makeManifold(bowtie);
		// Vertex 2 joins two triangles that share nothing else, so it is duplicated, and 5
		// vertices become 6.
		assertEquals(6, bowtie.getNumVertices());
		PgElementSet[] comp = PwCleanMesh.splitIntoComponents(bowtie);
		assertEquals(2, comp.length);
		// Each component keeps only the three vertices of its own triangle.
		assertEquals(3, comp[0].getNumVertices());
		assertEquals(3, comp[1].getNumVertices());
		assertEquals(1, comp[1].getNumElements());
	}

	@Test
	public void removeDegenerateElementsDropsAnEdgeOfZeroLength() {
		// Triangle 1 runs from vertex 1 to vertex 3 at the same position.
		PgElementSet g = mesh(new double[] {0, 0, 1, 0, 0, 1, 1, 0}, new int[][] {{0, 1, 2}, {1, 3, 2}});
		PgElementSet_Menu menu = new PgElementSet_Menu();
		menu.init(g);
		assertTrue(menu.applyMethod(menu.m_elementSetMethod[PgElementSet_Menu.MTHD_REMOVE_DEGENERATE_ELEMENTS]));
		// Only triangle 0 remains, still ending in vertex 2.
		assertEquals(1, g.getNumElements());
		assertEquals(2, g.getElement(0).m_data[2]);
	}
}
