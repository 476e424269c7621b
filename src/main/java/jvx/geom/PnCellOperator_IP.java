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
 * Info panel of the cell operator: one step, run and stop, clear, and the number of live cells.
 */
public class PnCellOperator_IP extends PjWorkshop_IP {

	protected PnCellOperator m_cell;
	protected Button m_bStep;
	protected Button m_bRun;
	protected Button m_bClear;
	protected Label m_lAlive;

	/** Create the panel. */
	public PnCellOperator_IP() {
		super();
		if (getClass() == PnCellOperator_IP.class)
			init();
	}

	/** Build the controls. */
	public void init() {
		super.init();
		setTitle(PsConfig.getMessage(51011));
		Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
		m_bStep = new Button("Step");
		m_bRun = new Button("Run");
		m_bClear = new Button("Clear");
		m_bStep.addActionListener(this);
		m_bRun.addActionListener(this);
		m_bClear.addActionListener(this);
		buttons.add(m_bStep);
		buttons.add(m_bRun);
		buttons.add(m_bClear);
		add(buttons);
		m_lAlive = new Label("Live cells: 0");
		add(m_lAlive);
	}

	/** Set the cell operator. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_cell = (PnCellOperator)parent;
		update(m_cell);
	}

	/** Show the number of live cells and whether the operator runs. */
	public boolean update(Object event) {
		if (event == m_cell && m_cell != null) {
			m_lAlive.setText("Live cells: " + m_cell.getNumAlive());
			m_bRun.setLabel(m_cell.isRunning() ? "Stop" : "Run");
			return true;
		}
		return super.update(event);
	}

	/** Handle the buttons; dialog buttons go to the superclass. */
	public void actionPerformed(ActionEvent event) {
		Object src = event.getSource();
		if (src == m_bStep)
			m_cell.evaluate();
		else if (src == m_bRun) {
			if (m_cell.isRunning())
				m_cell.stop();
			else
				m_cell.start();
		} else if (src == m_bClear) {
			m_cell.reset();
			m_cell.update(m_cell);
		} else
			super.actionPerformed(event);
	}

	/** Explain the game. */
	public String getNotice() {
		return "Game of life on the elements of a surface: a cell is born with three live neighbours "
			+ "and survives with two or three. Click a cell in the display to toggle it.";
	}
}
