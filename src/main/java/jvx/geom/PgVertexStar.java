package jvx.geom;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.vecmath.PiVector;

/**
 * Star of a vertex in an element set: the elements containing the vertex in the order of a
 * positive turn about it, i.e. in element k the turn goes from the edge to vertex k+1 towards the
 * edge to vertex k-1 (k+2 in a triangle). The elements must be consistently oriented.
 * <p>
 * An open star, of a boundary vertex, starts at the element after the boundary. Its link, the
 * ring of vertices joined to the centre, then has one vertex more than the star has elements.
 */
public class PgVertexStar {

	/** Index of the centre vertex, -1 if no star was made. */
	protected int m_vertex = -1;
	/** Elements of the star in turning order. */
	protected PiVector m_element = new PiVector();
	/** Local index of the centre vertex in each element of the star. */
	protected PiVector m_locInd = new PiVector();
	/** Link vertices, entry i is shared by star elements i-1 and i. */
	protected PiVector m_link = new PiVector();
	/** Flag whether the star closes around the vertex. */
	protected boolean m_bClosed;

	/** Create an empty star. */
	public PgVertexStar() {
	}

	/**
	 * Make the star of a vertex. elem is an element containing the vertex, or -1 to search one;
	 * a closed star starts at it. Makes the neighbour table of the geometry if missing. False
	 * with a warning if the vertex lies in no element.
	 */
	public boolean makeVertexStar(PgElementSet geom, int vertex, int elem) {
		m_vertex = vertex;
		m_bClosed = false;
		m_element.setSize(0);
		m_locInd.setSize(0);
		m_link.setSize(0);
		if (geom == null) {
			PsDebug.warning("element set is null");
			return false;
		}
		int noe = geom.getNumElements();
		if (elem < 0 || elem >= noe || locIndex(geom, elem, vertex) < 0) {
			elem = -1;
			for (int e = 0; e < noe && elem < 0; e++)
				if (locIndex(geom, e, vertex) >= 0)
					elem = e;
			if (elem < 0) {
				PsDebug.warning("vertex " + vertex + " lies in no element");
				return false;
			}
		}
		if (geom.getNeighbours() == null)
			geom.makeNeighbour();
		PiVector[] nb = geom.getNeighbours();
		// Turn backwards to the boundary, across the edge (v_k, v_k+1), to find the first element.
		int start = elem;
		m_bClosed = true;
		for (int count = 0; count <= noe; count++) {
			int k = locIndex(geom, start, vertex);
			int n = geom.getElement(start).getSize();
			int prev = nb[start].m_data[(k - 1 + n) % n];
			if (prev < 0) {
				m_bClosed = false;
				break;
			}
			if (prev == elem || locIndex(geom, prev, vertex) < 0)
				break;
			start = prev;
		}
		if (m_bClosed)
			start = elem;
		// Turn forwards across the edge (v_k, v_k-1) collecting the elements.
		int cur = start;
		for (int count = 0; count < noe; count++) {
			int k = locIndex(geom, cur, vertex);
			PiVector el = geom.getElement(cur);
			int n = el.getSize();
			m_element.addEntry(cur);
			m_locInd.addEntry(k);
			m_link.addEntry(el.m_data[(k + 1) % n]);
			int next = nb[cur].m_data[(k - 2 + 2 * n) % n];
			if (next < 0 || next == start) {
				if (next < 0) {
					m_bClosed = false;
					m_link.addEntry(el.m_data[(k - 1 + n) % n]);
				}
				break;
			}
			if (locIndex(geom, next, vertex) < 0) {
				PsDebug.warning("neighbour " + next + " of element " + cur + " misses vertex " + vertex);
				m_bClosed = false;
				break;
			}
			cur = next;
		}
		return true;
	}

	/** Local index of a vertex in an element, -1 if it is not a vertex of the element. */
	private static int locIndex(PgElementSet geom, int elem, int vertex) {
		int[] el = geom.getElement(elem).m_data;
		for (int k = 0; k < el.length; k++)
			if (el[k] == vertex)
				return k;
		return -1;
	}

	/** Get the number of elements of the star. */
	public int getSize() {
		return m_element.getSize();
	}

	/** Get the elements of the star in turning order. */
	public PiVector getElement() {
		return m_element;
	}

	/** Get the local index of the centre vertex in each element of the star. */
	public PiVector getVertexLocInd() {
		return m_locInd;
	}

	/** Get the link vertices; entry i is shared by star elements i-1 and i, an open star has one more. */
	public PiVector getLink() {
		return m_link;
	}

	/** Check whether the star closes around its vertex. */
	public boolean isClosed() {
		return m_bClosed;
	}
}
