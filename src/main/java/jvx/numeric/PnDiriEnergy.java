package jvx.numeric;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.vecmath.PdVector;

/**
 * Dirichlet energy of a map from a triangulated domain: with the conforming linear stiffness
 * matrix S of the domain (PnStiffDiriConforming, so that u S u = 1/2 of the integral of |grad u|^2)
 * the energy of x is the sum over the m_dim components of x S x, and its gradient is 2 S x.
 */
public class PnDiriEnergy extends PnEnergy {

	/** Stiffness matrix of the domain. */
	protected PnStiffDiriConforming m_stiffMatrix;
	/** Number of vertices. */
	protected int m_nop;
	/** Number of inner vertices. */
	protected int m_noiv;
	/** Index of each vertex among the inner vertices, -1 for a boundary vertex. */
	protected int[] m_invIndex;
	/** Scratch product S x. */
	protected PdVector m_sx = new PdVector();

	/** Create the energy; a domain and surface are set by setSurface. */
	public PnDiriEnergy() {
		if (getClass() == PnDiriEnergy.class)
			init();
	}

	/**
	 * Set the domain and the surface and build the stiffness matrix of the domain. False with a
	 * warning if the domain is not triangulated.
	 */
	public boolean setSurface(PgElementSet domain, PgElementSet surface) {
		if (!super.setSurface(domain, surface))
			return false;
		if (m_domain.getDimOfElements() != 3) {
			PsDebug.warning("domain " + m_domain.getName() + " is not triangulated");
			return false;
		}
		m_nop = m_domain.getNumVertices();
		m_invIndex = new int[m_nop];
		m_noiv = 0;
		for (int i = 0; i < m_nop; i++)
			m_invIndex[i] = m_bBoundary[i] ? -1 : m_noiv++;
		if (m_stiffMatrix == null || m_stiffMatrix.m_nop != m_nop || m_stiffMatrix.m_noe != m_domain.getNumElements())
			m_stiffMatrix = new PnStiffDiriConforming(m_domain);
		else
			m_stiffMatrix.init(m_domain);
		return true;
	}

	/** Rebuild the stiffness matrix from the current vertices of the domain. */
	public void initSurface(PgElementSet domain, PgElementSet surface) {
		if (m_stiffMatrix == null) {
			PsDebug.warning("missing stiffness matrix, call setSurface before");
			return;
		}
		m_stiffMatrix.init(m_domain);
	}

	/** Dirichlet energy, the sum over the components of x S x. */
	public double eval(PdVector x) {
		if (m_stiffMatrix == null) {
			PsDebug.warning("missing stiffness matrix, call setSurface before");
			return 0.;
		}
		if (PnSparseMatrix.leftMult(m_stiffMatrix, x, m_sx, m_dim) == null)
			return 0.;
		double sum = 0.;
		int size = m_nop * m_dim;
		for (int i = 0; i < size; i++)
			sum += x.m_data[i] * m_sx.m_data[i];
		return sum;
	}

	/** Gradient 2 S x into g, or into the internal store if g is null, with the constraints applied. */
	public PdVector evalGradient(PdVector x, PdVector g) {
		if (m_stiffMatrix == null) {
			PsDebug.warning("missing stiffness matrix, call setSurface before");
			return g;
		}
		if (g == null)
			g = m_store;
		if (PnSparseMatrix.leftMult(m_stiffMatrix, x, g, m_dim) == null)
			return g;
		int size = m_nop * m_dim;
		for (int i = 0; i < size; i++)
			g.m_data[i] *= 2.;
		return constrainGradient(x, g);
	}
}
