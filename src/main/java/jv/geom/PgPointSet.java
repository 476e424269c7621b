package jv.geom;

import java.awt.Color;

import jv.project.PgGeometry;
import jv.project.PvGeometryIf;
import jv.vecmath.PdVector;

/**
 * Set of points in a vertex space of given dimension.
 */
public class PgPointSet extends PgGeometry {

	/** Number of vertices. */
	protected int m_numVertices;
	/** Vertices, at least m_numVertices of them. */
	protected PdVector[] m_vertex = new PdVector[0];
	/** Flag whether vertices are shown. */
	protected boolean m_bShowVertices = true;
	/** Colour of all vertices. */
	protected Color m_globalVertexColor = new Color(200, 0, 0);

	/** Create an empty point set. */
	public PgPointSet(int dim) {
		super(dim);
	}

	/** Get the number of vertices. */
	public int getNumVertices() {
		return m_numVertices;
	}

	/** Set the number of vertices, keeping existing ones; new vertices are zero. */
	public void setNumVertices(int num) {
		if (num > m_vertex.length) {
			PdVector[] vertex = new PdVector[num];
			System.arraycopy(m_vertex, 0, vertex, 0, m_vertex.length);
			m_vertex = vertex;
		}
		for (int i = 0; i < num; i++)
			if (m_vertex[i] == null)
				m_vertex[i] = new PdVector(m_dim);
		for (int i = num; i < m_vertex.length; i++)
			m_vertex[i] = null;
		m_numVertices = num;
	}

	/** Get the vertex array, the live storage. */
	public PdVector[] getVertices() {
		return m_vertex;
	}

	/** Get a vertex, the live storage. */
	public PdVector getVertex(int ind) {
		return m_vertex[ind];
	}

	/** Copy the coordinates and name of a vector into a vertex. */
	public void setVertex(int ind, PdVector vertex) {
		m_vertex[ind].copy(vertex);
		m_vertex[ind].setName(vertex.getName());
	}

	/** Show or hide the vertices. */
	public void showVertices(boolean flag) {
		m_bShowVertices = flag;
	}

	/** Check whether vertices are shown. */
	public boolean isShowingVertices() {
		return m_bShowVertices;
	}

	/** Set the colour of all vertices. */
	public void setGlobalVertexColor(Color color) {
		m_globalVertexColor = color;
	}

	/** Draw the vertices if they are shown. */
	public void paint(PvGeometryIf display) {
		if (!m_bShowVertices)
			return;
		for (int i = 0; i < m_numVertices; i++)
			display.drawPoint(m_vertex[i], m_globalVertexColor);
	}

	/** Copy another point set into this one. */
	public void copy(PgGeometry geom) {
		super.copy(geom);
		if (!(geom instanceof PgPointSet))
			return;
		PgPointSet ps = (PgPointSet)geom;
		if (ps == this)
			return;
		m_vertex = copyVectors(ps.m_vertex);
		m_numVertices = ps.m_numVertices;
		m_bShowVertices = ps.m_bShowVertices;
		m_globalVertexColor = ps.m_globalVertexColor;
	}

	/** Deep copy of the point set. */
	public Object clone() {
		PgPointSet ps = (PgPointSet)super.clone();
		if (ps != null)
			ps.m_vertex = copyVectors(m_vertex);
		return ps;
	}

	/** Copy an array of vectors entry by entry. */
	static PdVector[] copyVectors(PdVector[] src) {
		if (src == null)
			return null;
		PdVector[] dst = new PdVector[src.length];
		for (int i = 0; i < src.length; i++)
			dst[i] = src[i] == null ? null : (PdVector)src[i].clone();
		return dst;
	}
}
