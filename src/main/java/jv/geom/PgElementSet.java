package jv.geom;

import java.awt.Color;
import java.util.HashMap;

import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.project.PvGeometryIf;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * Surface given by elements, polygons of vertex indices. Neighbour slot k of an element lies across
 * its edge (v[k+1], v[k+2]), indices taken modulo the element size, and is -1 on the boundary.
 */
public class PgElementSet extends PgPointSet {

	/** Number of elements. */
	protected int m_numElements;
	/** Elements, at least m_numElements of them. */
	protected PiVector[] m_element = new PiVector[0];
	/** Neighbour table, null until made. */
	protected PiVector[] m_neighbour;
	/** Common number of vertices of the elements, -1 if they differ. */
	protected int m_dimOfElements = 3;
	/** Element colours, or null. */
	protected Color[] m_elementColor;

	/** Flag whether elements are shown. */
	protected boolean m_bShowElements = true;
	/** Flag whether edges are shown. */
	protected boolean m_bShowEdges = true;
	/** Flag whether element colours are shown. */
	protected boolean m_bShowElementColors;
	/** Flag whether boundary edges are shown. */
	protected boolean m_bShowBoundaries = true;
	/** Colour of all elements. */
	protected Color m_globalElementColor = new Color(160, 200, 255);
	/** Colour of all edges. */
	protected Color m_globalEdgeColor = Color.black;
	/** Colour of boundary edges. */
	protected Color m_globalBndColor = new Color(255, 120, 0);

	/** Create an empty element set. */
	public PgElementSet(int dim) {
		super(dim);
		m_bShowVertices = false;
	}

	/** Get the number of elements. */
	public int getNumElements() {
		return m_numElements;
	}

	/** Set the number of elements, keeping existing ones and resizing the neighbour table and colours. */
	public void setNumElements(int num) {
		m_element = resize(m_element, num, m_dimOfElements > 0 ? m_dimOfElements : 3, 0);
		if (m_neighbour != null)
			m_neighbour = resize(m_neighbour, num, m_dimOfElements > 0 ? m_dimOfElements : 3, -1);
		if (m_elementColor != null) {
			Color[] color = new Color[num];
			for (int i = 0; i < num; i++)
				color[i] = i < m_elementColor.length && m_elementColor[i] != null ? m_elementColor[i] : m_globalElementColor;
			m_elementColor = color;
		}
		m_numElements = num;
	}

	private static PiVector[] resize(PiVector[] old, int num, int size, int fill) {
		PiVector[] res = new PiVector[num];
		for (int i = 0; i < num; i++) {
			if (i < old.length && old[i] != null)
				res[i] = old[i];
			else {
				res[i] = new PiVector(size);
				for (int j = 0; j < size; j++)
					res[i].m_data[j] = fill;
			}
		}
		return res;
	}

	/** Get the element array, the live storage. */
	public PiVector[] getElements() {
		return m_element;
	}

	/** Get an element, the live storage. */
	public PiVector getElement(int ind) {
		return m_element[ind];
	}

	/** Get the common number of vertices of the elements, -1 if they differ. */
	public int getDimOfElements() {
		return m_dimOfElements;
	}

	/** Get the neighbour table, null if it was never made. */
	public PiVector[] getNeighbours() {
		return m_neighbour;
	}

	/** Get the neighbours of an element. */
	public PiVector getNeighbour(int ind) {
		return m_neighbour[ind];
	}

	/**
	 * Make the neighbour table from the edges that elements share. An edge shared by more than two
	 * elements pairs them in the order found.
	 */
	public boolean makeNeighbour() {
		m_neighbour = new PiVector[m_numElements];
		HashMap open = new HashMap();
		for (int e = 0; e < m_numElements; e++) {
			int[] v = m_element[e].m_data;
			int size = v.length;
			m_neighbour[e] = new PiVector(size);
			for (int k = 0; k < size; k++) {
				m_neighbour[e].m_data[k] = -1;
				int a = v[(k + 1) % size], b = v[(k + 2) % size];
				Long key = Long.valueOf((long)Math.min(a, b) * (m_numVertices + 1) + Math.max(a, b));
				int[] other = (int[])open.remove(key);
				if (other == null) {
					open.put(key, new int[] {e, k});
				} else {
					m_neighbour[e].m_data[k] = other[0];
					m_neighbour[other[0]].m_data[other[1]] = e;
				}
			}
		}
		return true;
	}

	/**
	 * Compute a torus in the xy-plane around the z-axis with radii R and r: a grid of m times n
	 * vertices whose first and last rows and columns coincide, and (m-1)(n-1) quadrilaterals.
	 */
	public void computeTorus(int m, int n, double R, double r) {
		if (m < 2 || n < 2 || m_dim < 3) {
			PsDebug.warning("torus needs at least 2x2 vertices in dimension 3");
			return;
		}
		setNumVertices(0);
		setNumVertices(m * n);
		for (int i = 0; i < m; i++) {
			double u = 2. * Math.PI * i / (m - 1);
			for (int j = 0; j < n; j++) {
				double v = 2. * Math.PI * j / (n - 1);
				double[] p = m_vertex[i * n + j].m_data;
				p[0] = (R + r * Math.cos(v)) * Math.cos(u);
				p[1] = (R + r * Math.cos(v)) * Math.sin(u);
				p[2] = r * Math.sin(v);
			}
		}
		m_element = new PiVector[0];
		m_neighbour = null;
		m_elementColor = null;
		m_dimOfElements = 4;
		setNumElements((m - 1) * (n - 1));
		for (int i = 0; i < m - 1; i++) {
			for (int j = 0; j < n - 1; j++) {
				int[] el = m_element[i * (n - 1) + j].m_data;
				el[0] = i * n + j;
				el[1] = (i + 1) * n + j;
				el[2] = (i + 1) * n + j + 1;
				el[3] = i * n + j + 1;
			}
		}
		makeNeighbour();
	}

	/**
	 * Close the surface: identify vertices with equal coordinates, such as the seams of a
	 * parametrised surface, drop the duplicates and make the neighbour table.
	 */
	public void close() {
		int n = m_numVertices;
		double size = 0.;
		for (int i = 0; i < n; i++)
			for (int k = 0; k < m_dim; k++)
				size = Math.max(size, Math.abs(m_vertex[i].m_data[k]));
		double tol = 1.e-9 * Math.max(size, 1.);
		Integer[] order = new Integer[n];
		for (int i = 0; i < n; i++)
			order[i] = Integer.valueOf(i);
		java.util.Arrays.sort(order, (a, b) -> Double.compare(m_vertex[a].m_data[0], m_vertex[b].m_data[0]));
		// rep[i] is the smallest index of the vertices equal to vertex i.
		int[] rep = new int[n];
		for (int i = 0; i < n; i++)
			rep[i] = i;
		for (int s = 0; s < n; s++) {
			int a = order[s].intValue();
			for (int t = s + 1; t < n; t++) {
				int b = order[t].intValue();
				if (m_vertex[b].m_data[0] - m_vertex[a].m_data[0] > tol)
					break;
				if (PdVector.dist(m_vertex[a], m_vertex[b]) <= tol) {
					int ra = root(rep, a), rb = root(rep, b);
					rep[Math.max(ra, rb)] = Math.min(ra, rb);
				}
			}
		}
		int[] newInd = new int[n];
		int num = 0;
		for (int i = 0; i < n; i++) {
			int r = root(rep, i);
			if (r == i) {
				newInd[i] = num;
				m_vertex[num++] = m_vertex[i];
			} else
				newInd[i] = newInd[r];
		}
		for (int e = 0; e < m_numElements; e++) {
			int[] el = m_element[e].m_data;
			for (int k = 0; k < el.length; k++)
				el[k] = newInd[el[k]];
		}
		setNumVertices(num);
		makeNeighbour();
	}

	private static int root(int[] rep, int i) {
		while (rep[i] != i)
			i = rep[i];
		return i;
	}

	/** Allocate element colours if missing, in the global element colour. */
	public void assureElementColors() {
		if (m_elementColor != null && m_elementColor.length >= m_numElements)
			return;
		Color[] color = new Color[m_numElements];
		for (int i = 0; i < m_numElements; i++)
			color[i] = m_elementColor != null && i < m_elementColor.length ? m_elementColor[i] : m_globalElementColor;
		m_elementColor = color;
	}

	/** Check whether element colours exist. */
	public boolean hasElementColors() {
		return m_elementColor != null;
	}

	/** Get the colour of an element. */
	public Color getElementColor(int ind) {
		return m_elementColor[ind];
	}

	/** Set the colour of an element. */
	public void setElementColor(int ind, Color color) {
		m_elementColor[ind] = color;
	}

	/** Show element colours instead of the global element colour. */
	public void showElementColors(boolean flag) {
		m_bShowElementColors = flag;
	}

	/** Show or hide the elements. */
	public void showElements(boolean flag) {
		m_bShowElements = flag;
	}

	/** Show or hide the edges. */
	public void showEdges(boolean flag) {
		m_bShowEdges = flag;
	}

	/** Show or hide the boundary edges. */
	public void showBoundaries(boolean flag) {
		m_bShowBoundaries = flag;
	}

	/** Set the colour of all elements. */
	public void setGlobalElementColor(Color color) {
		m_globalElementColor = color;
	}

	/** Set the colour of all edges. */
	public void setGlobalEdgeColor(Color color) {
		m_globalEdgeColor = color;
	}

	/** Draw elements, edges, boundary edges and vertices as they are shown. */
	public void paint(PvGeometryIf display) {
		Color edge = m_bShowEdges ? m_globalEdgeColor : null;
		for (int e = 0; e < m_numElements; e++) {
			int[] el = m_element[e].m_data;
			PdVector[] pts = new PdVector[el.length];
			for (int k = 0; k < el.length; k++)
				pts[k] = m_vertex[el[k]];
			if (m_bShowElements) {
				Color c = m_bShowElementColors && m_elementColor != null ? m_elementColor[e] : m_globalElementColor;
				display.fillPolygon(pts, e, c, edge);
			} else if (edge != null)
				display.drawPolyline(pts, edge, true);
			if (m_bShowBoundaries && m_neighbour != null && e < m_neighbour.length) {
				for (int k = 0; k < el.length; k++)
					if (m_neighbour[e].m_data[k] == -1)
						display.drawPolyline(new PdVector[] {pts[(k + 1) % el.length], pts[(k + 2) % el.length]},
							m_globalBndColor, false);
			}
		}
		super.paint(display);
	}

	/** Copy another element set into this one. */
	public void copy(PgGeometry geom) {
		super.copy(geom);
		if (!(geom instanceof PgElementSet) || geom == this)
			return;
		PgElementSet es = (PgElementSet)geom;
		m_element = copyIntVectors(es.m_element);
		m_neighbour = copyIntVectors(es.m_neighbour);
		m_numElements = es.m_numElements;
		m_dimOfElements = es.m_dimOfElements;
		m_elementColor = es.m_elementColor == null ? null : (Color[])es.m_elementColor.clone();
		m_bShowElements = es.m_bShowElements;
		m_bShowEdges = es.m_bShowEdges;
		m_bShowElementColors = es.m_bShowElementColors;
		m_bShowBoundaries = es.m_bShowBoundaries;
		m_globalElementColor = es.m_globalElementColor;
		m_globalEdgeColor = es.m_globalEdgeColor;
	}

	/** Deep copy of the element set. */
	public Object clone() {
		PgElementSet es = (PgElementSet)super.clone();
		if (es != null) {
			es.m_element = copyIntVectors(m_element);
			es.m_neighbour = copyIntVectors(m_neighbour);
			es.m_elementColor = m_elementColor == null ? null : (Color[])m_elementColor.clone();
		}
		return es;
	}

	private static PiVector[] copyIntVectors(PiVector[] src) {
		if (src == null)
			return null;
		PiVector[] dst = new PiVector[src.length];
		for (int i = 0; i < src.length; i++)
			dst[i] = src[i] == null ? null : (PiVector)src[i].clone();
		return dst;
	}
}
