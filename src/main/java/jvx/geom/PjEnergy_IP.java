package jvx.geom;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;

import jv.object.PsConfig;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Info panel of the energy minimisation: number of loops, area of the surface, and buttons to
 * start and stop a run.
 */
public class PjEnergy_IP extends PjWorkshop_IP {

	protected PjEnergy m_energy;
	private Panel m_sliderPanel;
	private Label m_area;
	private Button m_bMinimize;
	private Button m_bStop;

	/** Create the panel. */
	public PjEnergy_IP() {
		super();
		setTitle(PsConfig.getMessage(51028));
		if (getClass() == PjEnergy_IP.class)
			init();
	}

	/** Lay out the slider place, the area and the buttons. */
	public void init() {
		super.init();
		m_sliderPanel = new Panel(new java.awt.GridLayout(1, 1));
		add(m_sliderPanel);
		Panel pnl = new Panel(new BorderLayout());
		pnl.add(new Label(PsConfig.getMessage(54882)), BorderLayout.WEST);
		// As wide as the longest text of a float area when the dialog is packed.
		m_area = new Label("0.00000000E-00");
		pnl.add(m_area, BorderLayout.CENTER);
		add(pnl);
		Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
		m_bMinimize = new Button(PsConfig.getMessage(51028));
		m_bMinimize.addActionListener(this);
		buttons.add(m_bMinimize);
		m_bStop = new Button(PsConfig.getMessage(54883));
		m_bStop.addActionListener(this);
		buttons.add(m_bStop);
		add(buttons);
	}

	/** Set the workshop and show its slider. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_energy = (PjEnergy)parent;
		m_sliderPanel.removeAll();
		m_sliderPanel.add(m_energy.m_numLoops.getInfoPanel());
		m_sliderPanel.validate();
	}

	/** Show the area of the surface. */
	public boolean update(Object event) {
		if (event == m_energy) {
			double area = 0.;
			if (m_energy.m_surface != null)
				for (int e = 0; e < m_energy.m_surface.getNumElements(); e++)
					area += m_energy.m_surface.getAreaOfElement(e);
			m_area.setText(String.valueOf((float)area));
			return true;
		}
		return super.update(event);
	}

	/** Start or stop a run; pass the dialog buttons on. */
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == m_bMinimize)
			m_energy.minimize();
		else if (event.getSource() == m_bStop)
			m_energy.stop();
		else
			super.actionPerformed(event);
	}
}
