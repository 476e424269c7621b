package jv.project;

import jv.vecmath.PdBary;
import jv.vecmath.PdVector;

/**
 * Pick in a display: the geometry and element hit, the barycentric coordinates of the hit within
 * the element (or the triangle of the element's fan which was hit) and the picked point.
 */
public class PvPickEvent {

	private final PgGeometryIf m_geom;
	private final int m_elementInd;
	private final PdBary m_bary;
	private final PdVector m_vertex;

	/** Create a pick event. */
	public PvPickEvent(PgGeometryIf geom, int elementInd, PdBary bary, PdVector vertex) {
		m_geom = geom;
		m_elementInd = elementInd;
		m_bary = bary;
		m_vertex = vertex;
	}

	/** Get the picked geometry. */
	public PgGeometryIf getGeometry() {
		return m_geom;
	}

	/** Get the index of the picked element, negative if none was hit. */
	public int getElementInd() {
		return m_elementInd;
	}

	/** Get the barycentric coordinates of the pick in the element. */
	public PdBary getBary() {
		return m_bary;
	}

	/** Get the picked point. */
	public PdVector getVertex() {
		return m_vertex;
	}
}
