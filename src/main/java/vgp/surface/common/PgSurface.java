package vgp.surface.common;

import jv.object.PsDebug;
import jv.object.PsPanel;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.surface.PgParmSurface;

/**
 * Surface sampled from a descriptor on the grid of its domain: one vertex per grid point, one
 * quadrilateral per grid cell, the ends of periodic directions glued where they meet. The surface
 * is the parent of its descriptor and is computed again when the descriptor changes, and then
 * announces its own change by update(this).
 */
public class PgSurface extends PgParmSurface {

	/** Descriptor of the surface, or null. */
	protected PgSurfaceDescr m_descr;

	/** Create an empty surface in a vertex space of the given dimension. */
	public PgSurface(int dim) {
		super(dim);
		if (getClass() == PgSurface.class)
			init();
	}

	/** Remove vertices and elements. */
	public void init() {
		super.init();
		setNumElements(0);
		setNumVertices(0);
		m_vertexUV = null;
	}

	/** Set the descriptor, which gets this surface as parent; the surface takes its name. */
	public void setDescr(PgSurfaceDescr descr) {
		if (m_descr != null && m_descr != descr)
			m_descr.setParent(null);
		m_descr = descr;
		if (descr != null) {
			descr.setParent(this);
			setName(descr.getName());
		}
	}

	/** Get the descriptor. */
	public PgSurfaceDescr getDescr() {
		return m_descr;
	}

	/** Get the panel of the descriptor's controls, its domain and parameters; null without a descriptor. */
	public PsPanel getControlPanel() {
		return m_descr != null ? m_descr.getInfoPanel() : null;
	}

	/**
	 * Sample the descriptor on its grid of uLines x vLines points. In a periodic direction whose
	 * last line meets the first one point by point its vertices are shared, and the period is
	 * kept. Vertex normals come from the derivatives of the descriptor if the vertices are
	 * 3-dimensional.
	 */
	public boolean computeSurface() {
		if (m_descr == null) {
			PsDebug.warning("missing surface descriptor");
			return false;
		}
		int nu = m_descr.getNumULines(), nv = m_descr.getNumVLines();
		double uMin = m_descr.getUMin(), vMin = m_descr.getVMin();
		double du = (m_descr.getUMax() - uMin) / (nu - 1), dv = (m_descr.getVMax() - vMin) / (nv - 1);
		int mu = m_descr.isUPeriodic() && nu > 2
			&& meets(true, uMin, m_descr.getUMax(), vMin, dv, nv) ? nu - 1 : nu;
		int mv = m_descr.isVPeriodic() && nv > 2
			&& meets(false, vMin, m_descr.getVMax(), uMin, du, nu) ? nv - 1 : nv;
		setNumVertices(mu * mv);
		m_vertexUV = new PdVector[mu * mv];
		m_period[0] = mu < nu ? mu * du : 0.;
		m_period[1] = mv < nv ? mv * dv : 0.;
		boolean bNormals = m_dim == 3;
		if (bNormals)
			assureVertexNormals();
		for (int i = 0; i < mu; i++) {
			for (int j = 0; j < mv; j++) {
				int k = i * mv + j;
				double u = uMin + i * du, v = vMin + j * dv;
				m_descr.eval(m_vertex[k], u, v);
				m_vertexUV[k] = new PdVector(2);
				m_vertexUV[k].set(u, v);
				if (bNormals)
					m_descr.normal(m_vertexNormal[k], u, v);
			}
		}
		m_element = new PiVector[0];
		m_neighbour = null;
		m_dimOfElements = 4;
		setNumElements((nu - 1) * (nv - 1));
		for (int i = 0; i < nu - 1; i++) {
			for (int j = 0; j < nv - 1; j++) {
				int[] el = m_element[i * (nv - 1) + j].m_data;
				el[0] = (i % mu) * mv + j % mv;
				el[1] = ((i + 1) % mu) * mv + j % mv;
				el[2] = ((i + 1) % mu) * mv + (j + 1) % mv;
				el[3] = (i % mu) * mv + (j + 1) % mv;
			}
		}
		makeNeighbour();
		return true;
	}

	/** Whether f(a1,t) is f(a0,t) at the n values t of the grid, or f(t,a1) is f(t,a0) if not bU. */
	private boolean meets(boolean bU, double a0, double a1, double tMin, double dt, int n) {
		PdVector p = new PdVector(m_dim), q = new PdVector(m_dim);
		for (int j = 0; j < n; j++) {
			double t = tMin + j * dt;
			m_descr.eval(p, bU ? a0 : t, bU ? t : a0);
			m_descr.eval(q, bU ? a1 : t, bU ? t : a1);
			if (PdVector.dist(p, q) > 1.e-9 * (1. + p.length()))
				return false;
		}
		return true;
	}

	/** A change of the descriptor computes the surface again and announces update(this). */
	public boolean update(Object event) {
		if (event != null && event == m_descr) {
			computeSurface();
			return super.update(this);
		}
		return super.update(event);
	}
}
