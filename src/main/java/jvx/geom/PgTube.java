package jvx.geom;

import java.awt.Color;

import jv.geom.PgElementEdge;
import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.vecmath.PdVector;

/**
 * Tubes around the edges of an element set: each edge becomes a prism of quadrilaterals, of
 * radius the thickness, around the segment between its two vertices.
 */
public class PgTube extends PgElementSet {

	/** Number of quadrilaterals around a tube. */
	protected static final int NUM_SIDES = 6;

	/** Radius of the tubes. */
	protected double m_thickness = 0.02;
	/** Element set whose edges get tubes, or null. */
	protected PgElementSet m_elementSet;

	/** Create an empty tube geometry in a vertex space of the given dimension, at least 3. */
	public PgTube(int dim) {
		super(dim);
		setGlobalElementColor(new Color(230, 150, 40));
		showEdges(false);
	}

	/** Set the radius of the tubes and rebuild them. */
	public void setThickness(double thickness) {
		if (!(thickness > 0.)) {
			PsDebug.warning("thickness must be positive, not " + thickness);
			return;
		}
		m_thickness = thickness;
		if (m_elementSet != null)
			computeTubes();
	}

	/** Set the element set whose edges get tubes and build them. */
	public void setElementSet(PgElementSet geom) {
		if (geom == null) {
			PsDebug.warning("missing element set");
			return;
		}
		m_elementSet = geom;
		computeTubes();
	}

	/** Build a tube around each edge of the element set; edges of length zero get none. */
	protected void computeTubes() {
		if (m_dim < 3 || m_elementSet.getDimOfVertices() < 3) {
			PsDebug.warning("tubes need vertices in dimension 3");
			return;
		}
		PgElementEdge[] edge = m_elementSet.getEdgeList();
		PdVector[] vert = m_elementSet.getVertices();
		setNumVertices(0);
		setNumElements(0);
		setDimOfElements(4);
		int num = 0;
		double[][] ring = new double[NUM_SIDES][3];
		setNumVertices(2 * NUM_SIDES * edge.length);
		setNumElements(NUM_SIDES * edge.length);
		for (int k = 0; k < edge.length; k++) {
			double[] a = vert[edge[k].getEdgeInd(0)].m_data, b = vert[edge[k].getEdgeInd(1)].m_data;
			PdVector dv = new PdVector(b[0] - a[0], b[1] - a[1], b[2] - a[2]);
			double[] d = dv.m_data;
			double len = dv.length();
			if (len == 0.)
				continue;
			// Two unit vectors u, w perpendicular to the edge and to each other.
			int ax = Math.abs(d[0]) <= Math.abs(d[1]) && Math.abs(d[0]) <= Math.abs(d[2]) ? 0 : (Math.abs(d[1]) <= Math.abs(d[2]) ? 1 : 2);
			PdVector e = new PdVector(3);
			e.m_data[ax] = 1.;
			PdVector uv = PdVector.crossNew(dv, e);
			double ul = uv.length();
			double[] u = uv.m_data, w;
			for (int c = 0; c < 3; c++)
				u[c] /= ul;
			w = PdVector.crossNew(dv, uv).m_data;
			for (int c = 0; c < 3; c++)
				w[c] /= len;
			for (int s = 0; s < NUM_SIDES; s++) {
				double ang = 2. * Math.PI * s / NUM_SIDES;
				for (int c = 0; c < 3; c++)
					ring[s][c] = m_thickness * (Math.cos(ang) * u[c] + Math.sin(ang) * w[c]);
			}
			int first = 2 * NUM_SIDES * num;
			for (int s = 0; s < NUM_SIDES; s++) {
				double[] p = m_vertex[first + s].m_data, q = m_vertex[first + NUM_SIDES + s].m_data;
				for (int c = 0; c < 3; c++) {
					p[c] = a[c] + ring[s][c];
					q[c] = b[c] + ring[s][c];
				}
				int[] el = m_element[NUM_SIDES * num + s].m_data;
				el[0] = first + s;
				el[1] = first + (s + 1) % NUM_SIDES;
				el[2] = first + NUM_SIDES + (s + 1) % NUM_SIDES;
				el[3] = first + NUM_SIDES + s;
			}
			num++;
		}
		setNumVertices(2 * NUM_SIDES * num);
		setNumElements(NUM_SIDES * num);
		makeNeighbour();
	}
}
