package vgp.game.life;

import jv.geom.PgElementSet;
import jv.project.PjProject;

import jvx.geom.PnCellOperator;

public class PjLife extends PjProject {

	protected PgElementSet m_geom;
	protected PnCellOperator m_cell;
	
    /**
     * Prepare for termination of this project.
     */
    public void stop() {
		// Releases the pick that start requested, before the superclass shuts down.
		m_cell.releasePick();
		super.stop();
    }
		
	public PjLife() {
		super("PjLife");
		m_geom = new PgElementSet(3);
		m_cell = new PnCellOperator();
		// init runs only when the exact class is PjLife, so a subclass can call init itself once
		// its own fields exist.
		if (getClass() == PjLife.class)
			init();
	}
	/**
	 * Activate this project.
	 */
	public void start() {
		addGeometry(m_geom);
		selectGeometry(m_geom);
		m_cell.requestPick();
		m_geom.update(m_geom);
		super.start();
	}

	public void init() {
		super.init(); 
		m_geom.setName("Torus");
		m_geom.computeTorus(33, 17, 2, 1);
		m_geom.close();
		
		// The operator gets the closed torus before reset and the glider marks, which act on this
		// geometry.
		m_cell.setGeometry(m_geom);
		m_cell.reset();
		m_cell.markGlider( 0,  0);
		m_cell.markGlider(120, 0);
		m_cell.markGlider(240, 0);
		m_cell.markGlider(360, 0);
		m_cell.evaluate();
	}

}
