package vgp.minimal.weier;

import jv.geom.PgElementSet;
import jv.number.PuComplex;
import jv.object.PsDebug;
import jv.project.PjProject;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuReflect;

/**
 * Minimal surface from the Weierstrass data of a descriptor, whose parent this project is. Each
 * part samples its (u,v) domain on the descriptor's grid, every grid edge subdivided into
 * "Integration discr" steps, and integrates the descriptor's integrands fun() with Simpson's rule
 * from the start values along the first row and then up each column. A vertex is the real part
 * of e^(i*conjugation)*integral, so the Conjugation angle (degrees) runs through the associate
 * family. A part that the reflection table maps onto an earlier part is that part mirrored at one
 * of its boundaries; the parts are then glued along the boundaries of the connection table. The
 * boundaries of a part are numbered 0: v = vMin, 1: u = uMax, 2: v = vMax, 3: u = uMin.
 */
public class PjWeierstrass extends PjProject {

	/** Reflection type: mirror in the plane which meets the surface orthogonally along the boundary. */
	public static final int REFLECT_PLANE = 0;
	/** Reflection type: half turn about the straight line through the ends of the boundary. */
	public static final int REFLECT_LINE = 1;
	/** Number of boundaries of a part. */
	public static final int NUM_BND = 4;

	/** Descriptor of the surface. */
	protected PgWeierstrassDescr m_descr;
	/** Element set of each part. */
	protected PgElementSet[] m_part = new PgElementSet[0];
	/** Vertices along u and along v of each part. */
	protected int[] m_numU, m_numV;
	/** Reflection table: per part the source part, its boundary and the type, source -1 if none. */
	protected PiVector[] m_refl;
	/** Connection table: per part and boundary the glued part and its boundary, -1 if none. */
	protected PiVector[][] m_conn;

	/** Create the project with Enneper's surface. */
	public PjWeierstrass() {
		super("Weierstrass");
		m_descr = new PgWeierstrass_Enneper();
		m_descr.setParent(this);
		if (getClass() == PjWeierstrass.class)
			init();
	}

	/** Compute the surface. */
	public void init() {
		super.init();
		compute();
	}

	/** Show the parts and fit the display. */
	public void start() {
		for (int i = 0; i < m_part.length; i++)
			addGeometry(m_part[i]);
		selectGeometry(m_part[0]);
		super.start();
		fitDisplays();
	}

	/** Recompute when the descriptor, its integration discretisation or conjugation angle changes. */
	public boolean update(Object event) {
		if (event == m_descr || event == m_descr.m_intDiscr || event == m_descr.m_conjugation) {
			int num = m_part.length;
			compute();
			if (m_part.length != num)
				fitDisplays();
			return super.update(this);
		}
		return super.update(event);
	}

	/** Compute the tables and all parts, and redraw them. */
	public void compute() {
		int numParts = m_descr.getNumParts(null) + m_descr.m_numUserReflections;
		m_refl = m_descr.getReflections(null, numParts);
		m_descr.returnUserReflections();
		m_conn = new PiVector[numParts][NUM_BND];
		for (int p = 0; p < numParts; p++)
			for (int b = 0; b < NUM_BND; b++)
				m_conn[p][b] = new PiVector(-1, -1);
		m_descr.getConnections(null, m_conn, numParts);
		setNumParts(numParts);

		double angle = Math.toRadians(m_descr.m_conjugation.getValue());
		int discr = Math.max(1, m_descr.m_intDiscr.getValue());
		boolean[] done = new boolean[numParts];
		for (int p = 0; p < numParts; p++) {
			if (m_refl[p].m_data[0] < 0 || m_refl[p].m_data[0] >= numParts) {
				integrate(p, discr, angle);
				glue(p, done);
				done[p] = true;
			}
		}
		// Mirrored parts follow their sources, which may be mirrored parts themselves.
		for (boolean progress = true; progress; ) {
			progress = false;
			for (int p = 0; p < numParts; p++) {
				int src = m_refl[p].m_data[0];
				if (done[p] || !done[src])
					continue;
				reflect(p, src, m_refl[p].m_data[1], m_refl[p].m_data[2]);
				glue(p, done);
				done[p] = progress = true;
			}
		}
		for (int p = 0; p < numParts; p++) {
			if (!done[p]) {
				PsDebug.warning("reflections of part " + p + " form a cycle, part is integrated");
				integrate(p, discr, angle);
			}
			m_part[p].update(m_part[p]);
		}
	}

	/** Make as many element sets as parts, adding new ones to the project. */
	private void setNumParts(int num) {
		for (int i = num; i < m_part.length; i++)
			removeGeometry(m_part[i]);
		PgElementSet[] part = new PgElementSet[num];
		for (int i = 0; i < num; i++) {
			if (i < m_part.length)
				part[i] = m_part[i];
			else {
				part[i] = new PgElementSet(3);
				part[i].setName(m_descr.getName() + " " + i);
				if (m_display != null)
					addGeometry(part[i]);
			}
		}
		m_part = part;
		m_numU = java.util.Arrays.copyOf(m_numU == null ? new int[0] : m_numU, num);
		m_numV = java.util.Arrays.copyOf(m_numV == null ? new int[0] : m_numV, num);
	}

	/** Integrate part p on its refined grid and fill its element set with quadrilaterals. */
	private void integrate(int p, int discr, double angle) {
		int nu = (Math.max(2, m_descr.getNumULines(null, p)) - 1) * discr + 1;
		int nv = (Math.max(2, m_descr.getNumVLines(null, p)) - 1) * discr + 1;
		double u0 = m_descr.getUMin(null, p), u1 = m_descr.getUMax(null, p);
		double v0 = m_descr.getVMin(null, p), v1 = m_descr.getVMax(null, p);
		PuComplex[] start = m_descr.getFStart(null, p);
		PuComplex[][] val = new PuComplex[nu * nv][];
		val[0] = new PuComplex[start.length];
		for (int c = 0; c < start.length; c++)
			val[0][c] = new PuComplex(start[c]);
		for (int i = 0; i < nu; i++) {
			double u = u0 + (u1 - u0) * i / (nu - 1);
			if (i > 0)
				val[i * nv] = step(p, val[(i - 1) * nv], u0 + (u1 - u0) * (i - 1) / (nu - 1), v0, u, v0);
			for (int j = 1; j < nv; j++)
				val[i * nv + j] = step(p, val[i * nv + j - 1], u, v0 + (v1 - v0) * (j - 1) / (nv - 1),
					u, v0 + (v1 - v0) * j / (nv - 1));
		}
		PgElementSet geom = m_part[p];
		geom.setNumVertices(nu * nv);
		double cr = Math.cos(angle), ci = Math.sin(angle);
		for (int k = 0; k < nu * nv; k++) {
			PdVector vertex = geom.getVertex(k);
			for (int c = 0; c < 3; c++)
				vertex.m_data[c] = c < val[k].length ? cr * val[k][c].re - ci * val[k][c].im : 0.;
		}
		geom.setDimOfElements(4);
		geom.setNumElements(0);
		geom.setNumElements((nu - 1) * (nv - 1));
		for (int i = 0; i < nu - 1; i++) {
			for (int j = 0; j < nv - 1; j++) {
				int[] el = geom.getElement(i * (nv - 1) + j).m_data;
				el[0] = i * nv + j;
				el[1] = (i + 1) * nv + j;
				el[2] = (i + 1) * nv + j + 1;
				el[3] = i * nv + j + 1;
			}
		}
		m_numU[p] = nu;
		m_numV[p] = nv;
	}

	/** Integral at (ub,vb), from the integral val at (ua,va) plus Simpson's rule along the segment. */
	private PuComplex[] step(int p, PuComplex[] val, double ua, double va, double ub, double vb) {
		PuComplex za = m_descr.transform(null, p, new PuComplex(ua, va));
		PuComplex zm = m_descr.transform(null, p, new PuComplex((ua + ub) / 2., (va + vb) / 2.));
		PuComplex zb = m_descr.transform(null, p, new PuComplex(ub, vb));
		PuComplex[] fa = m_descr.fun(null, p, za), fm = m_descr.fun(null, p, zm), fb = m_descr.fun(null, p, zb);
		PuComplex dz = PuComplex.sub(zb, za).mult(1. / 6.);
		PuComplex[] res = new PuComplex[val.length];
		for (int c = 0; c < val.length; c++)
			res[c] = PuComplex.add(val[c], PuComplex.mult(PuComplex.add(fa[c], fb[c]).add(PuComplex.mult(fm[c], 4.)), dz));
		return res;
	}

	/** Grid indices of the vertices on boundary bnd of part p, in the order of increasing u or v. */
	private int[] bndIndices(int p, int bnd) {
		int nu = m_numU[p], nv = m_numV[p];
		int[] ind = new int[bnd % 2 == 0 ? nu : nv];
		for (int k = 0; k < ind.length; k++) {
			switch (bnd) {
			case 0: ind[k] = k * nv; break;
			case 1: ind[k] = (nu - 1) * nv + k; break;
			case 2: ind[k] = k * nv + nv - 1; break;
			default: ind[k] = k;
			}
		}
		return ind;
	}

	/** Make part p the mirror image of part src at its boundary bnd, with reversed orientation. */
	private void reflect(int p, int src, int bnd, int type) {
		PgElementSet from = m_part[src], geom = m_part[p];
		m_numU[p] = m_numU[src];
		m_numV[p] = m_numV[src];
		int[] ind = bndIndices(src, bnd);
		int num = from.getNumVertices();
		geom.setNumVertices(num);
		if (type == REFLECT_LINE) {
			PdVector a = from.getVertex(ind[0]);
			PdMatrix turn = PuReflect.rotateLine(a, PdVector.subNew(from.getVertex(ind[ind.length - 1]), a), Math.PI);
			for (int k = 0; k < num; k++)
				geom.getVertex(k).leftMultAffin(turn, from.getVertex(k), true);
		} else {
			if (type != REFLECT_PLANE)
				PsDebug.warning("unknown reflection type " + type + ", mirror in plane");
			// The plane meets the surface orthogonally, so the grid edges leaving the boundary
			// point along its normal; the plane passes through the centre of the boundary.
			int inward = bnd == 0 ? 1 : (bnd == 1 ? -m_numV[src] : (bnd == 2 ? -1 : m_numV[src]));
			PdVector normal = new PdVector(3), centre = new PdVector(3);
			for (int k = 0; k < ind.length; k++) {
				normal.add(PdVector.subNew(from.getVertex(ind[k] + inward), from.getVertex(ind[k])));
				centre.add(from.getVertex(ind[k]));
			}
			normal.normalize();
			centre.multScalar(1. / ind.length);
			for (int k = 0; k < num; k++) {
				PdVector x = from.getVertex(k);
				geom.getVertex(k).blendBase(x, -2. * PdVector.subNew(x, centre).dot(normal), normal);
			}
		}
		geom.setDimOfElements(from.getDimOfElements());
		geom.setNumElements(0);
		geom.setNumElements(from.getNumElements());
		for (int e = 0; e < from.getNumElements(); e++) {
			int[] el = from.getElement(e).m_data;
			PiVector rev = new PiVector(el.length);
			for (int k = 0; k < el.length; k++)
				rev.m_data[k] = el[(el.length - k) % el.length];
			geom.setElement(e, rev);
		}
	}

	/**
	 * Glue part p to the finished parts, and to itself, along the connection table: the vertices of
	 * a connected boundary of p take the positions of the other boundary, in the closer order.
	 */
	private void glue(int p, boolean[] done) {
		for (int b = 0; b < NUM_BND; b++) {
			int q = m_conn[p][b].m_data[0], c = m_conn[p][b].m_data[1];
			if (q < 0 || q >= m_part.length || (q == p ? c >= b : !done[q]))
				continue;
			int[] to = bndIndices(p, b), from = bndIndices(q, c % NUM_BND);
			if (to.length != from.length) {
				PsDebug.warning("boundary " + b + " of part " + p + " and boundary " + c + " of part " + q
					+ " have different numbers of vertices");
				continue;
			}
			int n = to.length - 1;
			PgElementSet geom = m_part[p], other = m_part[q];
			boolean reverse = PdVector.dist(geom.getVertex(to[0]), other.getVertex(from[0]))
				+ PdVector.dist(geom.getVertex(to[n]), other.getVertex(from[n]))
				> PdVector.dist(geom.getVertex(to[0]), other.getVertex(from[n]))
				+ PdVector.dist(geom.getVertex(to[n]), other.getVertex(from[0]));
			for (int k = 0; k <= n; k++)
				geom.getVertex(to[k]).copy(other.getVertex(from[reverse ? n - k : k]));
		}
	}
}
