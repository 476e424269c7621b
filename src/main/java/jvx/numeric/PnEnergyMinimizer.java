package jvx.numeric;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.vecmath.PdVector;

/**
 * Minimises an energy over the vertices of a surface by conjugate gradients in a thread of its
 * own. minimize() runs a number of loops, each a conjugate gradient minimisation from the current
 * vertices, which are written back and announced by update(surface). If updating the domain is
 * enabled, the domain takes the new vertices after each loop (unless it is the surface itself)
 * and the energy is initialised anew on it. When the run ends, by itself or by stop(), the
 * minimizer calls update(this), which reaches its parent.
 */
public class PnEnergyMinimizer extends PsObject implements Runnable {

	/** Parameter domain. */
	protected PgElementSet m_domain;
	/** Surface whose vertices are minimised. */
	protected PgElementSet m_surface;
	/** Energy to minimise. */
	protected PnEnergy m_energy;
	/** Conjugate gradient minimiser. */
	protected PnConjugateGradient m_cg = new PnConjugateGradient();
	/** Number of loops of one run. */
	protected int m_numLoops = 1;
	/** Flag whether the domain takes the new vertices after each loop. */
	protected boolean m_bUpdateDomain = true;
	/** Relative tolerance of the function value in a loop. */
	protected double m_tolerance = 1.e-10;
	/** Flag whether no run is active or the active one is asked to stop. */
	protected volatile boolean m_bStopped = true;
	/** Thread of the active run, or null. */
	protected transient Thread m_thread;

	/** Create a minimizer. */
	public PnEnergyMinimizer() {
		if (getClass() == PnEnergyMinimizer.class)
			init();
	}

	/** Set the domain and the surface; an energy set later is set up on them. */
	public void setSurface(PgElementSet domain, PgElementSet surface) {
		m_domain = domain;
		m_surface = surface;
	}

	/** Set the energy and set it up on the domain and surface; false if the energy refuses them. */
	public boolean setEnergy(PnEnergy energy) {
		m_energy = energy;
		return energy == null || m_surface == null || energy.setSurface(m_domain, m_surface);
	}

	/** Get the energy. */
	public PnEnergy getEnergy() {
		return m_energy;
	}

	/** Enable or disable updating the domain with the new vertices after each loop. */
	public void enableUpdateDomain(boolean flag) {
		m_bUpdateDomain = flag;
	}

	/** Set the number of loops of one run. */
	public void setNumLoops(int num) {
		if (num < 1) {
			PsDebug.warning("number of loops must be positive, not " + num);
			return;
		}
		m_numLoops = num;
	}

	/** Start a run in a thread of its own, unless one is active. */
	public synchronized void minimize() {
		if (m_energy == null || m_surface == null) {
			PsDebug.warning("missing energy or surface");
			return;
		}
		if (m_thread != null && m_thread.isAlive())
			return;
		m_bStopped = false;
		m_thread = new Thread(this, getName());
		m_thread.setDaemon(true);
		m_thread.start();
	}

	/** Ask the active run to stop after the current line search. */
	public void stop() {
		m_bStopped = true;
		m_cg.m_bStopped = true;
	}

	/** Check whether no run is active or the active one was asked to stop. */
	public boolean isStopped() {
		return m_bStopped;
	}

	/** Body of a run: the loops of minimisation, then update(this). */
	public void run() {
		try {
			int dim = m_surface.getDimOfVertices();
			int nov = m_surface.getNumVertices();
			PdVector x = new PdVector(dim * nov);
			for (int loop = 0; loop < m_numLoops && !m_bStopped; loop++) {
				PdVector[] vert = m_surface.getVertices();
				for (int i = 0; i < nov; i++)
					System.arraycopy(vert[i].m_data, 0, x.m_data, dim * i, dim);
				m_cg.dfrprmn(x, m_tolerance, m_energy);
				for (int i = 0; i < nov; i++)
					System.arraycopy(x.m_data, dim * i, vert[i].m_data, 0, dim);
				m_surface.update(m_surface);
				if (m_bUpdateDomain && m_domain != null) {
					if (m_domain != m_surface && m_domain.getDimOfVertices() == dim) {
						PdVector[] dv = m_domain.getVertices();
						for (int i = 0; i < nov; i++)
							dv[i].copy(vert[i]);
					}
					m_energy.initSurface(m_domain, m_surface);
					if (m_domain != m_surface)
						m_domain.update(m_domain);
				}
			}
		} finally {
			m_bStopped = true;
			m_thread = null;
		}
		update(this);
	}
}
