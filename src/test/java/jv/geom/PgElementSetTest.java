/*
 * Tests that removing marked elements and then unused vertices renumbers elements, neighbour
 * links, element colours and vertex colours consistently on a grid of 3x3 vertices.
 */
package jv.geom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Color;

import org.junit.Test;

import jvx.numeric.Meshes;

public class PgElementSetTest {

	@Test
	public void removalsRenumberElementsNeighboursAndVertexData() {
		// Grid of 3x3 vertices, triangles 0..7; drop the two triangles of the first cell.
		PgElementSet g = Meshes.grid(2);
		g.assureVertexColors();
		g.setVertexColor(8, Color.red);
		g.assureElementColors();
		g.setElementColor(7, Color.blue);
		int[] last = g.getElement(7).m_data.clone();
		g.setTagElement(0, 2);
		g.setTagElement(1, 2);
		g.removeMarkedElements();
		assertEquals(6, g.getNumElements());
		assertEquals(Color.blue, g.getElementColor(5));
		for (int e = 0; e < 6; e++)
			for (int k = 0; k < 3; k++) {
				// Neighbour links must stay symmetric: if nb is a neighbour of e, then e is a
				// neighbour of nb; negative entries are skipped.
				int nb = g.getNeighbour(e).m_data[k];
				if (nb >= 0)
					assertEquals(e, g.getNeighbour(nb).m_data[slot(g, nb, e)]);
			}
		g.removeUnusedVertices();
		// Vertex 0 was used by the removed triangles only.
		assertEquals(8, g.getNumVertices());
		assertEquals(Color.red, g.getVertexColor(7));
		int[] now = g.getElement(5).m_data;
		// With vertex 0 gone every later index drops by one, so the former last triangle keeps its
		// corners, each index minus 1.
		assertArrayEquals(new int[] {last[0] - 1, last[1] - 1, last[2] - 1}, now);
	}

	/**
	 * Slot of element e that holds nb, or -1 if none does.
	 */
	private static int slot(PgElementSet g, int e, int nb) {
		for (int k = 0; k < 3; k++)
			if (g.getNeighbour(e).m_data[k] == nb)
				return k;
		return -1;
	}
}
