package jvx.geom;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;

import jv.object.PsConfig;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Panel of the parameter lines workshop: the density slider and a button refining the mesh.
 */
public class PwParameterLines_IP extends PjWorkshop_IP {

	protected PwParameterLines m_pwLines;
	/** Panel holding the density slider. */
	protected Panel m_sliderPanel;
	/** Button refining the mesh by the density. */
	protected Button m_bRefine;

	/** Create the panel. */
	public PwParameterLines_IP() {
		super();
		if (getClass() == PwParameterLines_IP.class)
			init();
	}

	/** Build the panel. */
	public void init() {
		super.init();
		setTitle(PsConfig.getMessage(51081));
		m_sliderPanel = new Panel();
		add(m_sliderPanel);
		Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
		m_bRefine = new Button("Refine");
		m_bRefine.addActionListener(this);
		buttons.add(m_bRefine);
		add(buttons);
	}

	/** Set the workshop and show its density slider. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_pwLines = (PwParameterLines)parent;
		m_sliderPanel.removeAll();
		m_sliderPanel.add(m_pwLines.m_density.getInfoPanel());
		m_sliderPanel.validate();
	}

	/** Refine on the button, dialog buttons go to the superclass. */
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == m_bRefine)
			m_pwLines.refine();
		else
			super.actionPerformed(event);
	}

	/** Get the recommended dialog size. */
	public Dimension getDialogSize() {
		return new Dimension(380, 240);
	}

	/** Explain the parameter lines. */
	public String getNotice() {
		return "The parameter lines of the quadrilaterals are shown in red. Refine divides each "
			+ "quadrilateral into density times density quadrilaterals. Close restores the surface.";
	}
}
