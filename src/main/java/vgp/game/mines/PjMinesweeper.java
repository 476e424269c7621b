package vgp.game.mines;

import jv.geom.PgElementSet;
import jv.project.PjProject;
import jv.project.PvDisplayIf;

import jvx.geom.PnMinesweeper;

public class PjMinesweeper extends PjProject {

	protected PgElementSet m_geom;

	protected PnMinesweeper m_ms;

    /**
     * Prepare for termination of this project.
     */
    public void stop() {
		// Undoes what start registers, the key listener and the pick, before the superclass stops.
		getDisplay().removeKeyListener(m_ms);
		m_ms.releasePick();
		super.stop();
    }

	public PjMinesweeper() {
		super("PjMinesweeper");
		m_geom = new PgElementSet(3);
		m_ms= new PnMinesweeper();

		// init runs only for this exact class, so subclasses control when their own init runs.
		if (getClass() == PjMinesweeper.class)
			init();
	}

	/**
	 * Activate this project.
	 */
	public void start() {
		addGeometry(m_geom);
		selectGeometry(m_geom);
		// The major mode and pick are set only after the superclass start.
		super.start();
		getDisplay().setMajorMode(PvDisplayIf.MODE_INITIAL_PICK);
		m_ms.requestPick();
		// The game receives the display it draws into, and takes its keys, only after picking is
		// requested.
		m_ms.setDisplay(getDisplay());
	}

	public void init() {
		super.init();
		m_geom.computeTorus(23, 12, 2, 1);
		m_geom.setName("Torus");
		m_geom.close();
		// The torus is closed and its boundaries are shown before the game takes the geometry and
		// resets.
		m_geom.showBoundaries(true);

		m_ms.setGeometry(m_geom);
		m_ms.reset();
	}

}
