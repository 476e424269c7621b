package jvx.geom;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.event.ActionEvent;

import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Panel of a PwIntegralLines: number, length and step of the lines, and a button computing them.
 */
public class PwIntegralLines_IP extends PjWorkshop_IP {

	/** Workshop of the panel. */
	protected PwIntegralLines	m_pwLines;
	/** Button computing the lines. */
	protected Button			m_bCompute;

	/** Create the panel. */
	public PwIntegralLines_IP() {
		super();
		m_bCompute = new Button("Compute");
		m_bCompute.addActionListener(this);
		if (getClass() == PwIntegralLines_IP.class)
			init();
	}

	/** Show the sliders of the workshop and the compute button. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_pwLines = (PwIntegralLines)parent;
		setTitle(m_pwLines.getName());
		add(m_pwLines.m_numLines.assureInspector("Info", "_IP"));
		add(m_pwLines.m_length.assureInspector("Info", "_IP"));
		add(m_pwLines.m_step.assureInspector("Info", "_IP"));
		Panel p = new Panel();
		p.add(m_bCompute);
		add(p);
		validate();
	}

	/** The compute button computes the lines; other events go to the base panel. */
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == m_bCompute && m_pwLines != null)
			m_pwLines.computeLines();
		else
			super.actionPerformed(event);
	}

	/** Get the notice of the panel. */
	public String getNotice() {
		return "Integral lines of the selected vector field, started at points spread over the surface.";
	}

	/** Get the size of a dialog showing the panel. */
	public Dimension getDialogSize() {
		return new Dimension(400, 300);
	}
}
