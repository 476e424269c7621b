package jvx.geom;

import java.awt.Dimension;
import java.awt.Panel;

import jv.object.PsConfig;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Panel of the smoothing workshop: the slider of the number of steps.
 */
public class PwSmooth_IP extends PjWorkshop_IP {

	protected PwSmooth m_pwSmooth;
	/** Panel holding the slider of the workshop. */
	protected Panel m_sliderPanel;

	/** Create the panel. */
	public PwSmooth_IP() {
		super();
		if (getClass() == PwSmooth_IP.class)
			init();
	}

	/** Build the panel. */
	public void init() {
		super.init();
		setTitle(PsConfig.getMessage(51048));
		m_sliderPanel = new Panel();
		add(m_sliderPanel);
	}

	/** Set the workshop and show its slider. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_pwSmooth = (PwSmooth)parent;
		m_sliderPanel.removeAll();
		m_sliderPanel.add(m_pwSmooth.m_numSteps.getInfoPanel());
		m_sliderPanel.validate();
	}

	/** Get the recommended dialog size. */
	public Dimension getDialogSize() {
		return new Dimension(380, 220);
	}

	/** Explain the smoothing. */
	public String getNotice() {
		return "Laplacian smoothing: each step moves every inner vertex half way to the average of "
			+ "its neighbours; boundary vertices stay. OK keeps the result, Close restores the surface.";
	}
}
