package jvx.geom;

import jv.geom.PgElementSet;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;

import jvx.numeric.PnEnergy;
import jvx.numeric.PnEnergyMinimizer;
import jvx.project.PjWorkshop;

/**
 * Minimises an energy of a surface with its boundary fixed, e.g. the Dirichlet energy, which
 * gives a discrete minimal surface: each loop of the minimizer moves the inner vertices to the
 * minimum of the energy over the current surface, which then becomes the domain of the next
 * loop. A run of the chosen number of loops may be stopped.
 */
public class PjEnergy extends PjWorkshop {

	/** Surface whose inner vertices are moved. */
	protected PgElementSet m_surface;
	/** Energy to minimise. */
	protected PnEnergy m_energy;
	/** Minimizer running the loops in a thread of its own. */
	protected PnEnergyMinimizer m_minimizer;
	/** Number of loops of one run. */
	protected PuInteger m_numLoops;
	/** Flag whether a run is active. */
	protected volatile boolean m_bRunning;

	/** Create the workshop. */
	public PjEnergy() {
		super(PsConfig.getMessage(51028));
		m_minimizer = new PnEnergyMinimizer();
		m_minimizer.setName(PsConfig.getMessage(51028));
		m_minimizer.setParent(this);
		m_numLoops = new PuInteger(PsConfig.getMessage(54881), this);
		if (getClass() == PjEnergy.class)
			init();
	}

	/** Set the default number of loops. */
	public void init() {
		super.init();
		m_numLoops.setDefBounds(1, 100, 1, 10);
		m_numLoops.setDefValue(10);
		m_numLoops.init();
	}

	/** Set the surface, which is its own domain. */
	public void setGeometry(PgGeometry geom) {
		if (!(geom instanceof PgElementSet)) {
			PsDebug.warning("geometry is no element set");
			return;
		}
		super.setGeometry(geom);
		m_surface = (PgElementSet)geom;
		m_minimizer.setSurface(m_surface, m_surface);
	}

	/**
	 * Set the energy; its gradient vanishes at the boundary, which stays fixed. An energy that
	 * refuses the surface, as the Dirichlet energy one not triangulated, is not kept: no run starts.
	 */
	public void setEnergy(PnEnergy energy) {
		energy.setZeroGradientAtBounds(true);
		m_energy = m_minimizer.setEnergy(energy) ? energy : null;
	}

	/** Stop a run and set the energy up anew on the current surface. */
	public void reset() {
		stop();
		super.reset();
		if (m_energy != null && m_surface != null)
			m_minimizer.setEnergy(m_energy);
	}

	/** Start a run of the chosen number of loops. */
	public void minimize() {
		if (m_energy == null || m_surface == null) {
			PsDebug.warning("missing energy or surface");
			return;
		}
		if (m_bRunning)
			return;
		m_bRunning = true;
		m_minimizer.setNumLoops(m_numLoops.getValue());
		m_minimizer.minimize();
	}

	/** Ask an active run to stop. */
	public void stop() {
		m_minimizer.stop();
	}

	/** The end of a run refreshes the workshop. */
	public boolean update(Object event) {
		if (event == m_minimizer) {
			m_bRunning = false;
			return super.update(this);
		} else if (event == m_numLoops)
			return true;
		return super.update(event);
	}

	/** Stop a run and wait for its end before the surface is restored. */
	public void cancel() {
		stop();
		for (int i = 0; i < 500 && m_bRunning; i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		super.cancel();
	}

	/** Stop a run and drop the surface. */
	public void close() {
		stop();
		m_surface = null;
		super.close();
	}
}
