package jvx.geom;

import java.awt.Dimension;

import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Info panel of the explosion: sliders of speed, rotation speed and gravity, and the panel of
 * the animation to play, stop and move the time.
 */
public class PwExplode_IP extends PjWorkshop_IP {

	protected PwExplode m_explode;
	/** Panel holding the sliders and the animation panel of the workshop. */
	protected PsPanel m_pControls;

	/** Create the panel. */
	public PwExplode_IP() {
		super();
		if (getClass() == PwExplode_IP.class)
			init();
	}

	/** Build the panel. */
	public void init() {
		super.init();
		setTitle(PsConfig.getMessage(51023));
		m_pControls = new PsPanel();
		add(m_pControls);
	}

	/** Show the sliders and the animation of the explosion. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_explode = (PwExplode)parent;
		m_pControls.removeAll();
		m_pControls.add(m_explode.m_speed.getInfoPanel());
		m_pControls.add(m_explode.m_rotation.getInfoPanel());
		m_pControls.add(m_explode.m_gravity.getInfoPanel());
		m_pControls.add(m_explode.getAnimation().getInfoPanel());
		validate();
	}

	/** Explain the explosion. */
	public String getNotice() {
		return "The elements fly apart along their normals with the speed, turn with the rotation "
			+ "speed and fall with the gravity. Play runs the explosion, the time slider shows any "
			+ "moment of it. OK keeps the exploded surface, Close restores it.";
	}

	/** Get the recommended dialog size. */
	public Dimension getDialogSize() {
		return new Dimension(400, 420);
	}
}
