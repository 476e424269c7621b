package jvx.vector;

import java.awt.GridLayout;
import java.awt.Panel;

import jv.object.PsConfig;
import jv.object.PsUpdateIf;

/**
 * Info panel of the isolines: the expression of the field and the number of levels.
 */
public class PwIsoline_IP extends PwScalarField_IP {

	private Panel m_sliderPanel;

	/** Create the panel. */
	public PwIsoline_IP() {
		super();
		setTitle(PsConfig.getMessage(51087));
		if (getClass() == PwIsoline_IP.class)
			init();
	}

	/** Lay out the expression field and the place of the slider. */
	public void init() {
		super.init();
		m_sliderPanel = new Panel(new GridLayout(1, 1));
		add(m_sliderPanel);
	}

	/** Set the workshop and show its slider. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_sliderPanel.removeAll();
		m_sliderPanel.add(((PwIsoline)parent).m_numLevels.getInfoPanel());
		m_sliderPanel.validate();
	}
}
