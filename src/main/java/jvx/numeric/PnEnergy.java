package jvx.numeric;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.vecmath.PdVector;

/**
 * Energy of a surface over a parameter domain with the same elements, as a function of the
 * surface vertices. The argument of eval and evalGradient holds m_dim values per vertex, vertex
 * after vertex. If zero gradient at the boundary is set, constrainGradient keeps the boundary
 * vertices of the domain fixed.
 */
public abstract class PnEnergy extends PnFunction {

	/** Parameter domain. */
	protected PgElementSet m_domain;
	/** Surface whose vertices are the argument. */
	protected PgElementSet m_surface;
	/** Dimension of the surface vertices. */
	protected int m_dim;
	/** Gradient store of m_dim values per vertex, used if no gradient vector is given. */
	protected PdVector m_store;
	/** Flag whether the gradient is zero at the boundary vertices. */
	protected boolean m_zeroGradient;
	/** Flag per vertex whether it lies on the boundary of the domain. */
	protected boolean[] m_bBoundary;

	/**
	 * Set the domain and the surface, which may be the same object; a null domain means the
	 * surface. Sizes the gradient store and finds the boundary vertices. False with a warning if
	 * the surface is missing or the vertex counts differ.
	 */
	public boolean setSurface(PgElementSet domain, PgElementSet surface) {
		if (surface == null) {
			PsDebug.warning("surface is null");
			return false;
		}
		if (domain == null)
			domain = surface;
		if (domain.getNumVertices() != surface.getNumVertices()) {
			PsDebug.warning("domain and surface have different numbers of vertices");
			return false;
		}
		m_domain = domain;
		m_surface = surface;
		m_dim = surface.getDimOfVertices();
		int nov = surface.getNumVertices();
		if (m_store == null)
			m_store = new PdVector(m_dim * nov);
		else
			m_store.setSize(m_dim * nov);
		// The vertices of edges with no neighbour, tagged 14 by markBoundary.
		domain.makeNeighbour();
		domain.markBoundary();
		m_bBoundary = new boolean[nov];
		for (int i = 0; i < nov; i++)
			m_bBoundary[i] = domain.getVertex(i).hasTag(14);
		return true;
	}

	/** Recompute what the energy derives from domain and surface, e.g. after the domain moved. */
	public abstract void initSurface(PgElementSet domain, PgElementSet surface);

	/** Set whether the gradient is zero at the boundary vertices, which then stay fixed. */
	public void setZeroGradientAtBounds(boolean flag) {
		m_zeroGradient = flag;
	}

	/** Apply the constraints to the gradient g at x in place and return g. */
	public PdVector constrainGradient(PdVector x, PdVector g) {
		if (g == null || !m_zeroGradient || m_bBoundary == null)
			return g;
		for (int i = 0; i < m_bBoundary.length; i++)
			if (m_bBoundary[i])
				for (int j = 0; j < m_dim && m_dim * i + j < g.getSize(); j++)
					g.m_data[m_dim * i + j] = 0.;
		return g;
	}
}
