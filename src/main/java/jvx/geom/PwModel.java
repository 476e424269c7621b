package jvx.geom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jv.geom.PgElementSet;
import jv.number.PuDouble;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
 * Workshop modeling each element of an element set: shrink, truncate, stellate, truncate and
 * fill, punch or extrude, by the amount of the parameter. The result is always computed from the
 * saved geometry, which Save in the panel replaces by the current result.
 *
 * @see jvx.geom.PwModel_IP
 */
public class PwModel extends PjWorkshop {

	/** Modeling types. */
	protected static final int SHRINK = 0, TRUNCATE = 1, STELLATE = 2, TRUNCATE_FILL = 3, PUNCH = 4, EXTRUDE = 5;

	/** The modeled element set, the same as the workshop's geometry. */
	protected PgElementSet m_geom;
	/** Amount of the modeling, between 0 and 1. */
	protected PuDouble m_parameter;
	/** Current modeling type. */
	protected int m_type;
	/** Flag whether the modeling is applied. */
	protected boolean m_bModeling;

	/** Create the workshop. */
	public PwModel() {
		super(PsConfig.getMessage(54121));
		m_parameter = new PuDouble("Parameter", this);
		if (getClass() == PwModel.class)
			init();
	}

	/** Set the defaults: shrink by 0.2, modeling on. */
	public void init() {
		super.init();
		m_type = SHRINK;
		m_bModeling = true;
		m_parameter.setDefBounds(0., 1., 0.01, 0.1);
		m_parameter.setDefValue(0.2);
		m_parameter.init();
	}

	/** Set the element set; a copy is kept as the base of the modeling. */
	public void setGeometry(PgGeometry geom) {
		if (!(geom instanceof PgElementSet)) {
			PsDebug.warning("geometry is not an element set");
			return;
		}
		super.setGeometry(geom);
		m_geom = (PgElementSet)geom;
		if (m_geomSave == null)
			m_geomSave = (PgGeometry)geom.clone();
	}

	/** Reset the parameters and show the modeled saved geometry. */
	public void reset() {
		super.reset();
		compute();
		update(this);
	}

	/** Get the modeling type: 0 shrink, 1 truncate, 2 stellate, 3 truncate and fill, 4 punch, 5 extrude. */
	public int getModelingType() {
		return m_type;
	}

	/** Set the modeling type. */
	public void setModelingType(int type) {
		if (type < SHRINK || type > EXTRUDE) {
			PsDebug.warning("unknown modeling type = " + type);
			return;
		}
		m_type = type;
	}

	/** Check whether the modeling is applied. */
	public boolean isEnabledModeling() {
		return m_bModeling;
	}

	/** Apply the modeling, or show the saved geometry unchanged. */
	public void setEnabledModeling(boolean bModeling) {
		m_bModeling = bModeling;
	}

	/** Recompute when the parameter moves. */
	public boolean update(Object event) {
		if (event == m_parameter) {
			compute();
			return super.update(null);
		}
		return super.update(event);
	}

	/** Compute the geometry from the saved geometry by the modeling type and parameter. */
	public void compute() {
		if (m_geom == null || m_geomSave == null)
			return;
		PgElementSet src = (PgElementSet)m_geomSave;
		if (!m_bModeling) {
			m_geom.copy(src);
			return;
		}
		m_geom.copy(model(src, m_type, m_parameter.getValue()));
	}

	/** Centre of gravity of the vertices of an element. */
	private static double[] center(PgElementSet geom, int[] el, int dim) {
		double[] c = new double[dim];
		for (int j = 0; j < el.length; j++)
			for (int d = 0; d < dim; d++)
				c[d] += geom.getVertex(el[j]).m_data[d] / el.length;
		return c;
	}

	/** Unit normal of an element in the first three coordinates times the square root of its area. */
	private static double[] scaledNormal(PgElementSet geom, int[] el, int dim) {
		double[] n = new double[dim];
		if (dim < 3)
			return n;
		for (int k = 0; k < el.length; k++) {
			double[] a = geom.getVertex(el[k]).m_data, b = geom.getVertex(el[(k + 1) % el.length]).m_data;
			n[0] += (a[1] - b[1]) * (a[2] + b[2]);
			n[1] += (a[2] - b[2]) * (a[0] + b[0]);
			n[2] += (a[0] - b[0]) * (a[1] + b[1]);
		}
		double len = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
		if (len > 0.)
			for (int d = 0; d < 3; d++)
				n[d] *= Math.sqrt(len / 2.) / len;
		return n;
	}

	/** Point p + s*(q - p). */
	private static double[] blend(double[] p, double s, double[] q) {
		double[] r = new double[p.length];
		for (int d = 0; d < p.length; d++)
			r[d] = p[d] + s * (q[d] - p[d]);
		return r;
	}

	/** Point p + s*v. */
	private static double[] shift(double[] p, double s, double[] v) {
		double[] r = new double[p.length];
		for (int d = 0; d < p.length; d++)
			r[d] = p[d] + s * v[d];
		return r;
	}

	/**
	 * Model an element set. Shrink moves each element, with vertices of its own, towards its
	 * centre by the parameter. Truncate cuts each corner at the parameter times half the edge
	 * length; Truncate and Fill closes the cut corners by a polygon at each vertex. Stellate puts a
	 * pyramid of height parameter times the square root of the area on each element. Punch cuts a
	 * hole, the element shrunk by 1 - parameter, into each element. Extrude lifts each element by
	 * parameter times the square root of its area and joins it to its old edges by quadrilaterals.
	 */
	protected static PgElementSet model(PgElementSet src, int type, double t) {
		int dim = src.getDimOfVertices();
		int noe = src.getNumElements();
		List vert = new ArrayList();
		List elem = new ArrayList();
		// Vertices kept as they are by stellate, punch and extrude.
		if (type == STELLATE || type == PUNCH || type == EXTRUDE)
			for (int i = 0; i < src.getNumVertices(); i++)
				vert.add(src.getVertex(i).m_data.clone());
		// Truncation points: index of the point on edge (a,b) near a, by key a*nov+b.
		HashMap cut = new HashMap();
		int nov = src.getNumVertices();
		for (int e = 0; e < noe; e++) {
			int[] el = src.getElement(e).m_data;
			int n = el.length;
			double[] c = center(src, el, dim);
			switch (type) {
			case SHRINK: {
				int[] ne = new int[n];
				for (int j = 0; j < n; j++) {
					ne[j] = vert.size();
					vert.add(blend(src.getVertex(el[j]).m_data, t, c));
				}
				elem.add(ne);
				break;
			}
			case TRUNCATE:
			case TRUNCATE_FILL: {
				int[] ne = new int[2 * n];
				for (int j = 0; j < n; j++) {
					int a = el[j], b = el[(j + 1) % n];
					ne[2 * j] = cutPoint(src, a, b, t, cut, vert, nov);
					ne[2 * j + 1] = cutPoint(src, b, a, t, cut, vert, nov);
				}
				elem.add(ne);
				break;
			}
			case STELLATE: {
				int apex = vert.size();
				vert.add(shift(c, t, scaledNormal(src, el, dim)));
				for (int j = 0; j < n; j++)
					elem.add(new int[] {el[j], el[(j + 1) % n], apex});
				break;
			}
			case PUNCH: {
				int first = vert.size();
				for (int j = 0; j < n; j++)
					vert.add(blend(src.getVertex(el[j]).m_data, 1. - t, c));
				for (int j = 0; j < n; j++)
					elem.add(new int[] {el[j], el[(j + 1) % n], first + (j + 1) % n, first + j});
				break;
			}
			case EXTRUDE: {
				double[] h = scaledNormal(src, el, dim);
				int first = vert.size();
				int[] cap = new int[n];
				for (int j = 0; j < n; j++) {
					cap[j] = first + j;
					vert.add(shift(src.getVertex(el[j]).m_data, t, h));
				}
				elem.add(cap);
				for (int j = 0; j < n; j++)
					elem.add(new int[] {el[j], el[(j + 1) % n], first + (j + 1) % n, first + j});
				break;
			}
			default:
			}
		}
		if (type == TRUNCATE_FILL)
			fillCorners(src, cut, nov, elem);
		return makeSet(dim, vert, elem);
	}

	/** Index of the cut point on edge (a,b) near a, made on first use. */
	private static int cutPoint(PgElementSet src, int a, int b, double t, HashMap cut, List vert, int nov) {
		Long key = Long.valueOf((long)a * nov + b);
		Integer ind = (Integer)cut.get(key);
		if (ind == null) {
			ind = Integer.valueOf(vert.size());
			vert.add(blend(src.getVertex(a).m_data, .5 * t, src.getVertex(b).m_data));
			cut.put(key, ind);
		}
		return ind.intValue();
	}

	/**
	 * Add at each vertex of a truncated set the polygon of its cut points, ordered around the
	 * vertex against the elements. Around a boundary vertex the polygon is open: it starts at the
	 * boundary, and gets no element when it has fewer than three points.
	 */
	private static void fillCorners(PgElementSet src, HashMap cut, int nov, List elem) {
		// next.get(a*nov+b) = c where an element runs c -> a -> b: around a, the cut point towards b
		// is followed by the one towards c.
		HashMap next = new HashMap();
		HashMap[] after = new HashMap[nov];
		for (int e = 0; e < src.getNumElements(); e++) {
			int[] el = src.getElement(e).m_data;
			int n = el.length;
			for (int j = 0; j < n; j++) {
				int a = el[j], b = el[(j + 1) % n], c = el[(j + n - 1) % n];
				next.put(Long.valueOf((long)a * nov + b), Integer.valueOf(c));
				if (after[a] == null)
					after[a] = new HashMap();
				after[a].put(Integer.valueOf(b), Integer.valueOf(c));
			}
		}
		for (int a = 0; a < nov; a++) {
			if (after[a] == null)
				continue;
			// Start at a point which follows no other, if there is one: the boundary of an open fan.
			Integer b0 = (Integer)after[a].keySet().iterator().next();
			for (java.util.Iterator it = after[a].keySet().iterator(); it.hasNext(); ) {
				Integer b = (Integer)it.next();
				if (!after[a].containsValue(b))
					b0 = b;
			}
			List ring = new ArrayList();
			int b = b0.intValue();
			do {
				Integer p = (Integer)cut.get(Long.valueOf((long)a * nov + b));
				if (p == null || ring.contains(p))
					break;
				ring.add(p);
				Integer c = (Integer)next.get(Long.valueOf((long)a * nov + b));
				if (c == null)
					break;
				b = c.intValue();
			} while (b != b0.intValue());
			if (ring.size() < 3)
				continue;
			int[] ne = new int[ring.size()];
			for (int k = 0; k < ne.length; k++)
				ne[k] = ((Integer)ring.get(k)).intValue();
			elem.add(ne);
		}
	}

	/** Element set of the given vertex coordinates and elements, with its neighbour table. */
	private static PgElementSet makeSet(int dim, List vert, List elem) {
		PgElementSet res = new PgElementSet(dim);
		res.setNumVertices(vert.size());
		for (int i = 0; i < vert.size(); i++)
			System.arraycopy((double[])vert.get(i), 0, res.getVertex(i).m_data, 0, dim);
		res.setNumElements(elem.size());
		for (int e = 0; e < elem.size(); e++) {
			PiVector el = new PiVector();
			el.m_data = (int[])elem.get(e);
			res.setElement(e, el);
		}
		res.assureDimOfElements();
		res.makeNeighbour();
		return res;
	}

	/**
	 * Replace an element set by its dual: a vertex at the centre of each element, and for each
	 * inner vertex an element joining the centres of the elements around it in their order.
	 * Boundary vertices get no element.
	 */
	public static void dual(PgElementSet geom) {
		if (geom == null) {
			PsDebug.warning("missing element set");
			return;
		}
		int dim = geom.getDimOfVertices();
		int noe = geom.getNumElements();
		geom.makeNeighbour();
		List vert = new ArrayList();
		for (int e = 0; e < noe; e++)
			vert.add(center(geom, geom.getElement(e).m_data, dim));
		List elem = new ArrayList();
		boolean[] done = new boolean[geom.getNumVertices()];
		for (int e = 0; e < noe; e++) {
			int[] el = geom.getElement(e).m_data;
			for (int j = 0; j < el.length; j++) {
				int v = el[j];
				if (done[v])
					continue;
				done[v] = true;
				// Walk around v: from an element to its neighbour across the edge (u,v) before v.
				List ring = new ArrayList();
				int cur = e, loc = j;
				while (ring.size() <= noe) {
					ring.add(Integer.valueOf(cur));
					int[] ce = geom.getElement(cur).m_data;
					int n = ce.length;
					int nb = geom.getNeighbour(cur).m_data[(loc + n - 2) % n];
					if (nb < 0) {
						ring = null;
						break;
					}
					if (nb == e)
						break;
					cur = nb;
					loc = indexOf(geom.getElement(nb).m_data, v);
					if (loc < 0) {
						ring = null;
						break;
					}
				}
				if (ring == null || ring.size() < 3 || ring.size() > noe)
					continue;
				int[] ne = new int[ring.size()];
				for (int k = 0; k < ne.length; k++)
					ne[k] = ((Integer)ring.get(k)).intValue();
				elem.add(ne);
			}
		}
		geom.copy(makeSet(dim, vert, elem));
	}

	private static int indexOf(int[] a, int v) {
		for (int k = 0; k < a.length; k++)
			if (a[k] == v)
				return k;
		return -1;
	}
}
