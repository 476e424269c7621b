package jv.geom;

import java.awt.Color;

import jv.project.PvGeometryIf;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * Boundary polygon of an element set: the indices of its vertices in the element set, the element
 * owning each edge, coordinates of the vertices and an optional constraint. A closed boundary
 * repeats its first index at the end.
 */
public class PgBndPolygon extends PgPointSet {

	/** Indices of the vertices in the element set; the capacity may exceed the count. */
	protected PiVector m_vertexInd = new PiVector(0);
	/** Entry j is the element owning the edge from vertex j to j+1. */
	protected PiVector m_elementInd = new PiVector(0);
	/** Element set bounded by this polygon. */
	protected PgElementSet m_elementSet;
	/** Constraint, or null. */
	protected PgBndConstraint m_bndConstraint;

	/** Create an empty boundary polygon. */
	public PgBndPolygon(int dim) {
		super(dim);
		m_globalVertexColor = new Color(255, 120, 0);
	}

	/** Set the number of vertices, keeping the existing indices. */
	public void setNumVertices(int num) {
		super.setNumVertices(num);
		if (m_vertexInd.getSize() < num)
			m_vertexInd.setSize(num);
	}

	/** Get the vertex indices, the live storage. */
	public PiVector getVertexInd() {
		return m_vertexInd;
	}

	/** Get the owning elements of the edges. */
	public PiVector getElementInd() {
		return m_elementInd;
	}

	/** Set the element set bounded by this polygon. */
	public void setElementSet(PgElementSet elementSet) {
		m_elementSet = elementSet;
	}


	/** Set the constraint. */
	public void setBndConstraint(PgBndConstraint constraint) {
		m_bndConstraint = constraint;
	}

	/** Get the constraint, or null. */
	public PgBndConstraint getBndConstraint() {
		return m_bndConstraint;
	}

	/** Copy the coordinates of the indexed vertices of the element set into this polygon. */
	public void assignVertices() {
		if (m_elementSet == null)
			return;
		for (int j = 0; j < m_numVertices; j++)
			m_vertex[j].copy(m_elementSet.getVertex(m_vertexInd.m_data[j]));
	}

	/**
	 * Find for each edge the element having it as boundary edge, that is a neighbour slot -1
	 * across the edge in either direction. False if an edge has no such element.
	 */
	public boolean makeElementInd() {
		if (m_elementSet == null || m_elementSet.getNeighbours() == null)
			return false;
		m_elementInd = new PiVector(m_numVertices);
		boolean ok = true;
		for (int j = 0; j < m_numVertices; j++) {
			m_elementInd.m_data[j] = -1;
			if (j == m_numVertices - 1)
				break;
			int a = m_vertexInd.m_data[j], b = m_vertexInd.m_data[j + 1];
			m_elementInd.m_data[j] = findElement(a, b);
			if (m_elementInd.m_data[j] < 0)
				ok = false;
		}
		return ok;
	}

	private int findElement(int a, int b) {
		for (int e = 0; e < m_elementSet.getNumElements(); e++) {
			int[] el = m_elementSet.getElement(e).m_data;
			int[] nb = m_elementSet.getNeighbour(e).m_data;
			for (int k = 0; k < el.length; k++) {
				int p = el[(k + 1) % el.length], q = el[(k + 2) % el.length];
				if (nb[k] < 0 && ((p == a && q == b) || (p == b && q == a)))
					return e;
			}
		}
		return -1;
	}

	/** Draw the polygon along the element set's vertices. */
	public void paint(PvGeometryIf display) {
		if (m_elementSet == null || m_numVertices < 2)
			return;
		PdVector[] pts = new PdVector[m_numVertices];
		for (int j = 0; j < m_numVertices; j++)
			pts[j] = m_elementSet.getVertex(m_vertexInd.m_data[j]);
		display.drawPolyline(pts, m_globalVertexColor, false);
	}

	/** Deep copy of the polygon. */
	public Object clone() {
		PgBndPolygon bnd = (PgBndPolygon)super.clone();
		if (bnd != null) {
			bnd.m_vertexInd = (PiVector)m_vertexInd.clone();
			bnd.m_elementInd = (PiVector)m_elementInd.clone();
		}
		return bnd;
	}
}
