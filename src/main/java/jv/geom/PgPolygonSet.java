package jv.geom;

import java.awt.Color;
import java.util.Vector;

import jv.project.PgGeometry;
import jv.project.PvGeometryIf;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * Set of polygons, each a list of vertex indices. A polygon is closed if its last index repeats
 * its first.
 */
public class PgPolygonSet extends PgPointSet {

	/** Number of polygons. */
	protected int m_numPolygons;
	/** Polygons, at least m_numPolygons of them. */
	protected PiVector[] m_polygon = new PiVector[0];
	/** Polygon colours, or null. */
	protected Color[] m_polygonColor;
	/** Flag whether polygon colours are shown. */
	protected boolean m_bShowPolygonColors;
	/** Colour of all polygons. */
	protected Color m_globalPolygonColor = Color.black;

	/** Create an empty polygon set in dimension 3. */
	public PgPolygonSet() {
		this(3);
	}

	/** Create an empty polygon set. */
	public PgPolygonSet(int dim) {
		super(dim);
	}

	/** Get the number of polygons. */
	public int getNumPolygons() {
		return m_numPolygons;
	}

	/** Set the number of polygons, keeping existing ones; new polygons are empty. */
	public void setNumPolygons(int num) {
		PiVector[] poly = new PiVector[num];
		for (int i = 0; i < num; i++)
			poly[i] = i < m_polygon.length && m_polygon[i] != null ? m_polygon[i] : new PiVector(0);
		m_polygon = poly;
		if (m_polygonColor != null) {
			Color[] color = new Color[num];
			for (int i = 0; i < num; i++)
				color[i] = i < m_polygonColor.length ? m_polygonColor[i] : m_globalPolygonColor;
			m_polygonColor = color;
		}
		m_numPolygons = num;
	}

	/** Get the polygons, the live storage. */
	public PiVector[] getPolygons() {
		return m_polygon;
	}

	/** Get a polygon, the live storage. */
	public PiVector getPolygon(int ind) {
		return m_polygon[ind];
	}

	/** Copy the indices of a vector into a polygon. */
	public void setPolygon(int ind, PiVector polygon) {
		m_polygon[ind] = new PiVector(polygon.getSize());
		System.arraycopy(polygon.m_data, 0, m_polygon[ind].m_data, 0, polygon.getSize());
	}

	/** Set a polygon to the segment from vertex a to vertex b. */
	public void setPolygon(int ind, int a, int b) {
		m_polygon[ind] = new PiVector(a, b);
	}

	/** Append a copy of a polygon and return its index. */
	public int addPolygon(PiVector polygon) {
		setNumPolygons(m_numPolygons + 1);
		setPolygon(m_numPolygons - 1, polygon);
		return m_numPolygons - 1;
	}

	/** Remove polygons tagged 2 (deleted). */
	public void removeMarkedPolygons() {
		int num = 0;
		for (int i = 0; i < m_numPolygons; i++) {
			if (m_polygon[i].hasTag(2))
				continue;
			m_polygon[num] = m_polygon[i];
			if (m_polygonColor != null)
				m_polygonColor[num] = m_polygonColor[i];
			num++;
		}
		setNumPolygons(num);
	}

	/** Renumber the vertex indices of the polygons after vertex removals. */
	protected void renumberVertices(int[] newInd) {
		for (int i = 0; i < m_numPolygons; i++) {
			int[] p = m_polygon[i].m_data;
			for (int k = 0; k < p.length; k++)
				p[k] = p[k] < 0 || p[k] >= newInd.length ? -1 : newInd[p[k]];
		}
	}

	/** Check whether a polygon is closed, its last index repeating its first. */
	public boolean isClosed(int ind) {
		PiVector p = m_polygon[ind];
		return p.getSize() > 2 && p.m_data[0] == p.m_data[p.getSize() - 1];
	}

	/** Check whether polygon colours exist. */
	public boolean hasPolygonColors() {
		return m_polygonColor != null;
	}

	/** Allocate polygon colours if missing, in the global polygon colour. */
	public void assurePolygonColors() {
		if (m_polygonColor != null && m_polygonColor.length >= m_numPolygons)
			return;
		Color[] color = new Color[m_numPolygons];
		for (int i = 0; i < m_numPolygons; i++)
			color[i] = m_polygonColor != null && i < m_polygonColor.length ? m_polygonColor[i] : m_globalPolygonColor;
		m_polygonColor = color;
	}

	/** Get the colour of a polygon. */
	public Color getPolygonColor(int ind) {
		return m_polygonColor[ind];
	}

	/** Set the colour of a polygon. */
	public void setPolygonColor(int ind, Color color) {
		m_polygonColor[ind] = color;
	}

	/** Show polygon colours instead of the global polygon colour. */
	public void showPolygonColors(boolean flag) {
		m_bShowPolygonColors = flag;
	}

	/** Set the colour of all polygons. */
	public void setGlobalPolygonColor(Color color) {
		m_globalPolygonColor = color;
	}

	/**
	 * Triangulate the closed polygons: each is projected onto its best fitting plane and cut into
	 * triangles by ear clipping. Returns the triangles as vertex index triples.
	 */
	public PiVector[] triangulate() {
		Vector tri = new Vector();
		for (int i = 0; i < m_numPolygons; i++) {
			PiVector p = m_polygon[i];
			int n = p.getSize() - (isClosed(i) ? 1 : 0);
			if (n < 3)
				continue;
			int[] ind = new int[n];
			System.arraycopy(p.m_data, 0, ind, 0, n);
			triangulatePolygon(ind, tri);
		}
		PiVector[] res = new PiVector[tri.size()];
		tri.copyInto(res);
		return res;
	}

	/** Ear clipping of one polygon given by vertex indices. */
	private void triangulatePolygon(int[] ind, Vector tri) {
		int n = ind.length;
		// Newell normal and an orthonormal frame of the polygon's plane.
		double[] nrm = new double[3];
		for (int i = 0; i < n; i++) {
			double[] a = coords(ind[i]), b = coords(ind[(i + 1) % n]);
			nrm[0] += (a[1] - b[1]) * (a[2] + b[2]);
			nrm[1] += (a[2] - b[2]) * (a[0] + b[0]);
			nrm[2] += (a[0] - b[0]) * (a[1] + b[1]);
		}
		int drop = Math.abs(nrm[0]) > Math.abs(nrm[1]) ? (Math.abs(nrm[0]) > Math.abs(nrm[2]) ? 0 : 2)
			: (Math.abs(nrm[1]) > Math.abs(nrm[2]) ? 1 : 2);
		int ax = (drop + 1) % 3, ay = (drop + 2) % 3;
		double sign = nrm[drop] >= 0 ? 1. : -1.;
		double[][] q = new double[n][];
		for (int i = 0; i < n; i++) {
			double[] c = coords(ind[i]);
			q[i] = new double[] {c[ax], sign * c[ay]};
		}
		Vector rest = new Vector();
		for (int i = 0; i < n; i++)
			rest.addElement(Integer.valueOf(i));
		int guard = 0;
		while (rest.size() > 3 && guard++ < n * n) {
			int m = rest.size();
			boolean cut = false;
			for (int k = 0; k < m && !cut; k++) {
				int a = ((Integer)rest.elementAt((k + m - 1) % m)).intValue();
				int b = ((Integer)rest.elementAt(k)).intValue();
				int c = ((Integer)rest.elementAt((k + 1) % m)).intValue();
				if (cross(q[a], q[b], q[c]) <= 0.)
					continue;
				boolean inside = false;
				for (int j = 0; j < m && !inside; j++) {
					int d = ((Integer)rest.elementAt(j)).intValue();
					if (d != a && d != b && d != c && cross(q[a], q[b], q[d]) >= 0.
						&& cross(q[b], q[c], q[d]) >= 0. && cross(q[c], q[a], q[d]) >= 0.)
						inside = true;
				}
				if (inside)
					continue;
				tri.addElement(new PiVector(ind[a], ind[b], ind[c]));
				rest.removeElementAt(k);
				cut = true;
			}
			if (!cut) {
				// No convex ear, as in a degenerate polygon: cut at the first vertex.
				int a = ((Integer)rest.elementAt(m - 1)).intValue();
				int b = ((Integer)rest.elementAt(0)).intValue();
				int c = ((Integer)rest.elementAt(1)).intValue();
				tri.addElement(new PiVector(ind[a], ind[b], ind[c]));
				rest.removeElementAt(0);
			}
		}
		if (rest.size() == 3)
			tri.addElement(new PiVector(ind[((Integer)rest.elementAt(0)).intValue()],
				ind[((Integer)rest.elementAt(1)).intValue()], ind[((Integer)rest.elementAt(2)).intValue()]));
	}

	private double[] coords(int v) {
		double[] c = new double[3];
		for (int k = 0; k < 3 && k < m_vertex[v].getSize(); k++)
			c[k] = m_vertex[v].m_data[k];
		return c;
	}

	private static double cross(double[] a, double[] b, double[] c) {
		return (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
	}

	/** Draw the polygons and the vertices if they are shown. */
	public void paint(PvGeometryIf display) {
		for (int i = 0; i < m_numPolygons; i++) {
			PiVector p = m_polygon[i];
			if (p.getSize() < 2)
				continue;
			PdVector[] pts = new PdVector[p.getSize()];
			for (int k = 0; k < pts.length; k++)
				pts[k] = m_vertex[p.m_data[k]];
			Color c = m_bShowPolygonColors && m_polygonColor != null ? m_polygonColor[i] : m_globalPolygonColor;
			display.drawPolyline(pts, c, false);
		}
		super.paint(display);
	}

	/** Copy another polygon set into this one. */
	public void copy(PgGeometry geom) {
		super.copy(geom);
		if (!(geom instanceof PgPolygonSet) || geom == this)
			return;
		PgPolygonSet ps = (PgPolygonSet)geom;
		m_polygon = copyIntVectors(ps.m_polygon);
		m_numPolygons = ps.m_numPolygons;
		m_polygonColor = ps.m_polygonColor == null ? null : (Color[])ps.m_polygonColor.clone();
		m_bShowPolygonColors = ps.m_bShowPolygonColors;
		m_globalPolygonColor = ps.m_globalPolygonColor;
	}

	/** Deep copy of the polygon set. */
	public Object clone() {
		PgPolygonSet ps = (PgPolygonSet)super.clone();
		if (ps != null) {
			ps.m_polygon = copyIntVectors(m_polygon);
			ps.m_polygonColor = m_polygonColor == null ? null : (Color[])m_polygonColor.clone();
		}
		return ps;
	}
}
