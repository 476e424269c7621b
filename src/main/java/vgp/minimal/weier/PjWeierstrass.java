package vgp.minimal.weier;

import jv.geom.PgElementSet;
import jv.number.PuComplex;
import jv.object.PsDebug;
import jv.project.PjProject;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * Minimal surface from the Weierstrass data of a descriptor, whose parent this project is. Each
 * part samples its (u,v) domain on the descriptor's grid, every grid edge subdivided into
 * "Integration discr" steps, and integrates the descriptor's integrands fun() with Simpson's rule
 * from the start values along the first row and then up each column. A vertex is the real part
 * of e^(i*conjugation)*integral, so the Conjugation angle (degrees) runs through the associate
 * family. A part that the reflection table maps onto another part continues that part across one
 * of its boundaries by Schwarz reflection: the boundary is a planar curve or a straight line of
 * the surface at conjugation 0, whose symmetry A gives the integral A*conj(integral) + const,
 * so the continued surface stays minimal through the whole associate family. The parts are glued
 * along the boundaries of the connection table. The boundaries of a part are numbered
 * 0: v = vMin, 1: u = uMax, 2: v = vMax, 3: u = uMin.
 */
public class PjWeierstrass extends PjProject {

	/** Reflection type: the boundary lies in a plane meeting the surface orthogonally, a mirror. */
	public static final int REFLECT_PLANE = 0;
	/** Reflection type: the boundary is a straight line, a half turn about it. */
	public static final int REFLECT_LINE = 1;
	/** Number of boundaries of a part. */
	public static final int NUM_BND = 4;

	/** Descriptor of the surface. */
	protected PgWeierstrassDescr m_descr;
	/** Element set of each part. */
	protected PgElementSet[] m_part = new PgElementSet[0];
	/** Integral, three complex coordinates per vertex, of each part. */
	protected PuComplex[][][] m_phi = new PuComplex[0][][];
	/** Vertices along u and along v of each part. */
	protected int[] m_numU = new int[0], m_numV = new int[0];
	/** Flag per part whether it is oriented against the (u,v) domain. */
	protected boolean[] m_flip = new boolean[0];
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

		int discr = Math.max(1, m_descr.m_intDiscr.getValue());
		boolean[] done = new boolean[numParts];
		for (int p = 0; p < numParts; p++) {
			if (m_refl[p].m_data[0] < 0 || m_refl[p].m_data[0] >= numParts) {
				integrate(p, discr);
				glue(p, done);
				done[p] = true;
			}
		}
		// Reflected parts follow their sources, which may be reflected parts themselves.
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
		double angle = Math.toRadians(m_descr.m_conjugation.getValue());
		for (int p = 0; p < numParts; p++) {
			if (!done[p]) {
				PsDebug.warning("reflections of part " + p + " form a cycle, part is integrated");
				integrate(p, discr);
			}
			makeGeometry(p, angle);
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
		m_phi = new PuComplex[num][][];
		m_numU = new int[num];
		m_numV = new int[num];
		m_flip = new boolean[num];
	}

	/** Integrate part p on its grid, each grid edge subdivided into discr steps. */
	private void integrate(int p, int discr) {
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
		m_phi[p] = val;
		m_numU[p] = nu;
		m_numV[p] = nv;
		m_flip[p] = false;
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

	/** Real part of the integral of part p at vertex k, the surface at conjugation 0. */
	private PdVector real(int p, int k) {
		PuComplex[] phi = m_phi[p][k];
		return new PdVector(phi[0].re, phi[1].re, phi[2].re);
	}

	/**
	 * Continue part src across its boundary bnd into part p. The symmetry of the boundary at
	 * conjugation 0 has the linear part A, a mirror I-2nn^T at the plane of the boundary, whose
	 * normal n is the part of the grid edges leaving the boundary orthogonal to it, or a half turn 2dd^T-I about the line with direction d through
	 * the ends of the boundary. The integral of p is A*conj(phi)+c, equal to phi on the boundary.
	 */
	private void reflect(int p, int src, int bnd, int type) {
		int nv = m_numV[src];
		int[] ind = bndIndices(src, bnd);
		PdVector dir = new PdVector(3);
		double sign;
		if (type == REFLECT_LINE) {
			dir.sub(real(src, ind[ind.length - 1]), real(src, ind[0]));
			sign = -1.;
		} else {
			if (type != REFLECT_PLANE)
				PsDebug.warning("unknown reflection type " + type + ", mirror in plane");
			int inward = bnd == 0 ? 1 : (bnd == 1 ? -nv : (bnd == 2 ? -1 : nv));
			for (int k = 0; k < ind.length; k++)
				dir.add(PdVector.subNew(real(src, ind[k] + inward), real(src, ind[k])));
			// The normal is orthogonal to the chords of the boundary, which span its plane.
			PdVector p0 = real(src, ind[0]), e1 = PdVector.subNew(real(src, ind[ind.length - 1]), p0);
			double len = e1.length();
			if (e1.normalize()) {
				PdVector e2 = new PdVector(3);
				for (int k = 1; k < ind.length - 1; k++) {
					PdVector chord = PdVector.subNew(real(src, ind[k]), p0);
					chord.blendBase(chord, -chord.dot(e1), e1);
					if (chord.length() > e2.length())
						e2 = chord;
				}
				dir.blendBase(dir, -dir.dot(e1), e1);
				if (e2.length() > 1.e-6 * len && e2.normalize())
					dir.blendBase(dir, -dir.dot(e2), e2);
			}
			sign = 1.;
		}
		if (!dir.normalize())
			PsDebug.warning("boundary " + bnd + " of part " + src + " has no direction");
		double[][] a = new double[3][3];
		for (int r = 0; r < 3; r++)
			for (int s = 0; s < 3; s++)
				a[r][s] = sign * ((r == s ? 1. : 0.) - 2. * dir.m_data[r] * dir.m_data[s]);
		PuComplex[] b = m_phi[src][ind[0]], ab = symmetric(a, b);
		PuComplex[][] phi = new PuComplex[m_phi[src].length][];
		for (int k = 0; k < phi.length; k++) {
			phi[k] = symmetric(a, m_phi[src][k]);
			for (int c = 0; c < 3; c++)
				phi[k][c].add(b[c]).sub(ab[c]);
		}
		m_phi[p] = phi;
		m_numU[p] = m_numU[src];
		m_numV[p] = nv;
		m_flip[p] = !m_flip[src];
	}

	/** New vector A*conj(phi) of a real 3x3 matrix A and a complex 3-vector phi. */
	private static PuComplex[] symmetric(double[][] a, PuComplex[] phi) {
		PuComplex[] res = new PuComplex[3];
		for (int r = 0; r < 3; r++) {
			res[r] = new PuComplex();
			for (int s = 0; s < 3 && s < phi.length; s++) {
				res[r].re += a[r][s] * phi[s].re;
				res[r].im -= a[r][s] * phi[s].im;
			}
		}
		return res;
	}

	/**
	 * Glue part p to the finished parts, and to itself, along the connection table: the integral on
	 * a connected boundary of p takes the values of the other boundary, in the closer order.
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
			boolean reverse = PdVector.dist(real(p, to[0]), real(q, from[0])) + PdVector.dist(real(p, to[n]), real(q, from[n]))
				> PdVector.dist(real(p, to[0]), real(q, from[n])) + PdVector.dist(real(p, to[n]), real(q, from[0]));
			for (int k = 0; k <= n; k++) {
				PuComplex[] other = m_phi[q][from[reverse ? n - k : k]], phi = new PuComplex[other.length];
				for (int i = 0; i < other.length; i++)
					phi[i] = new PuComplex(other[i]);
				m_phi[p][to[k]] = phi;
			}
		}
	}

	/** Fill the element set of part p: vertices Re(e^(i*angle)*integral), quadrilaterals of the grid. */
	private void makeGeometry(int p, double angle) {
		int nu = m_numU[p], nv = m_numV[p];
		PgElementSet geom = m_part[p];
		geom.setNumVertices(nu * nv);
		double cr = Math.cos(angle), ci = Math.sin(angle);
		for (int k = 0; k < nu * nv; k++) {
			PuComplex[] phi = m_phi[p][k];
			double[] vertex = geom.getVertex(k).m_data;
			for (int c = 0; c < 3; c++)
				vertex[c] = c < phi.length ? cr * phi[c].re - ci * phi[c].im : 0.;
		}
		geom.setDimOfElements(4);
		geom.setNumElements(0);
		geom.setNumElements((nu - 1) * (nv - 1));
		for (int i = 0; i < nu - 1; i++) {
			for (int j = 0; j < nv - 1; j++) {
				int[] el = geom.getElement(i * (nv - 1) + j).m_data;
				el[0] = i * nv + j;
				el[m_flip[p] ? 3 : 1] = (i + 1) * nv + j;
				el[2] = (i + 1) * nv + j + 1;
				el[m_flip[p] ? 1 : 3] = i * nv + j + 1;
			}
		}
	}
}
