package jvx.geom;

import java.awt.Dimension;

import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Panel of a PwSingleIntegralLine: the length and step of the line started by a pick.
 */
public class PwSingleIntegralLine_IP extends PjWorkshop_IP {

	/** Workshop of the panel. */
	protected PwSingleIntegralLine	m_pwLine;

	/** Create the panel. */
	public PwSingleIntegralLine_IP() {
		super();
		if (getClass() == PwSingleIntegralLine_IP.class)
			init();
	}

	/** Show the sliders of the workshop. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_pwLine = (PwSingleIntegralLine)parent;
		setTitle(m_pwLine.getName());
		add(m_pwLine.m_length.assureInspector("Info", "_IP"));
		add(m_pwLine.m_step.assureInspector("Info", "_IP"));
		validate();
	}

	/** Get the notice of the panel. */
	public String getNotice() {
		return "Click on the surface to start an integral line of the selected vector field there.";
	}

	/** Get the size of a dialog showing the panel. */
	public Dimension getDialogSize() {
		return new Dimension(400, 300);
	}
}
