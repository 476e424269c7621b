package jvx.geom;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;

import jv.object.PsConfig;
import jv.object.PsUpdateIf;
import jvx.project.PjWorkshop_IP;

/**
 * Info panel of the minesweeper: mines left, the state of the game, a New Game button and the
 * colours of the neighbouring mine counts.
 */
public class PnMinesweeper_IP extends PjWorkshop_IP {

	protected PnMinesweeper m_ms;
	protected Label m_lMines;
	protected Label m_lState;
	protected Button m_bNewGame;

	/** Create the panel. */
	public PnMinesweeper_IP() {
		super();
		if (getClass() == PnMinesweeper_IP.class)
			init();
	}

	/** Build the controls. */
	public void init() {
		super.init();
		setTitle(PsConfig.getMessage(51012));
		m_lMines = new Label();
		add(m_lMines);
		m_lState = new Label();
		add(m_lState);
		Panel legend = new Panel(new FlowLayout(FlowLayout.LEFT, 2, 2));
		for (int i = 0; i < PnMinesweeper.COUNT_COLOR.length; i++) {
			Label l = new Label(i + (i == PnMinesweeper.COUNT_COLOR.length - 1 ? "+" : ""), Label.CENTER);
			l.setBackground(PnMinesweeper.COUNT_COLOR[i]);
			legend.add(l);
		}
		add(legend);
		Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
		m_bNewGame = new Button("New Game");
		m_bNewGame.addActionListener(this);
		buttons.add(m_bNewGame);
		add(buttons);
	}

	/** Set the game. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_ms = (PnMinesweeper)parent;
		update(m_ms);
	}

	/** Show mines left and the state of the game. */
	public boolean update(Object event) {
		if (event == m_ms && m_ms != null) {
			m_lMines.setText("Mines left: " + m_ms.getNumMinesLeft());
			int state = m_ms.getState();
			m_lState.setText(state == PnMinesweeper.WON ? "You won!"
				: state == PnMinesweeper.LOST ? "Boom - game lost." : "Playing");
			return true;
		}
		return super.update(event);
	}

	/** Start a new game; dialog buttons go to the superclass. */
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == m_bNewGame) {
			m_ms.reset();
			m_ms.update(m_ms);
		} else
			super.actionPerformed(event);
	}

	/** Explain the game. */
	public String getNotice() {
		return "Click a covered cell to uncover it. Its colour tells the number of mines in the cells "
			+ "around it. Hold a key while clicking to mark or unmark a cell as suspected mine.";
	}
}
