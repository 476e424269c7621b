package jv.geom;

import java.awt.Color;

import jv.project.PvGeometryIf;
import jv.vecmath.PdVector;

/**
 * Open polygon through its vertices in the order of their indices.
 */
public class PgPolygon extends PgPointSet {

	/** Colour of the polygon. */
	protected Color m_globalPolygonColor = new Color(0, 0, 230);

	/** Create an empty polygon. */
	public PgPolygon(int dim) {
		super(dim);
		m_bShowVertices = false;
	}

	/** Get the length, the sum of the distances of consecutive vertices. */
	public double getLength() {
		double len = 0.;
		for (int i = 1; i < m_numVertices; i++)
			len += PdVector.dist(m_vertex[i - 1], m_vertex[i]);
		return len;
	}

	/** Draw the polygon and, if shown, its vertices. */
	public void paint(PvGeometryIf display) {
		if (m_numVertices > 1) {
			PdVector[] pts = new PdVector[m_numVertices];
			System.arraycopy(m_vertex, 0, pts, 0, m_numVertices);
			display.drawPolyline(pts, m_globalPolygonColor, false);
		}
		super.paint(display);
	}
}
