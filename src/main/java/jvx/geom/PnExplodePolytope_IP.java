package jvx.geom;

import java.awt.Dimension;

import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Info panel of the polytope explosion: the slider of the distance.
 */
public class PnExplodePolytope_IP extends PjWorkshop_IP {

	protected PnExplodePolytope m_explode;
	/** Panel holding the slider. */
	protected PsPanel m_pSlider;

	/** Create the panel. */
	public PnExplodePolytope_IP() {
		super();
		if (getClass() == PnExplodePolytope_IP.class)
			init();
	}

	/** Build the panel. */
	public void init() {
		super.init();
		setTitle(PsConfig.getMessage(51022));
		m_pSlider = new PsPanel();
		add(m_pSlider);
	}

	/** Show the distance slider of the workshop. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_explode = (PnExplodePolytope)parent;
		m_pSlider.removeAll();
		m_pSlider.add(m_explode.m_distance.getInfoPanel());
		validate();
	}

	/** Explain the slider. */
	public String getNotice() {
		return "Each element moves outward along its normal by the distance. "
			+ "OK keeps the exploded polytope, Close restores it.";
	}

	/** Get the recommended dialog size. */
	public Dimension getDialogSize() {
		return new Dimension(360, 220);
	}
}
