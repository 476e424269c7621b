package jvx.geom;

import java.awt.Dimension;
import java.awt.Label;
import java.awt.Panel;

import jv.object.PsConfig;
import jv.object.PsDialog;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Panel of the construction blocks: the block height and the number of blocks.
 */
public class PwBlocks_IP extends PjWorkshop_IP {

	protected PwBlocks m_pwBlocks;
	/** Panel holding the height slider. */
	protected Panel m_sliderPanel;
	/** Number of blocks. */
	protected Label m_lBlocks;

	/** Create the panel. */
	public PwBlocks_IP() {
		super();
		if (getClass() == PwBlocks_IP.class)
			init();
	}

	/** Build the panel. */
	public void init() {
		super.init();
		setTitle(PsConfig.getMessage(51043));
		m_sliderPanel = new Panel();
		add(m_sliderPanel);
		m_lBlocks = new Label("Blocks: 0");
		add(m_lBlocks);
	}

	/** Set the workshop and show its height slider. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_pwBlocks = (PwBlocks)parent;
		m_sliderPanel.removeAll();
		m_sliderPanel.add(m_pwBlocks.m_height.getInfoPanel());
		m_sliderPanel.validate();
	}

	/** Show the number of blocks. */
	public boolean update(Object event) {
		if (event == m_pwBlocks && m_pwBlocks != null) {
			m_lBlocks.setText("Blocks: " + m_pwBlocks.getNumBlocks());
			return true;
		}
		return super.update(event);
	}

	/** OK, Reset and Close. */
	protected int getDialogButtons() {
		return super.getDialogButtons() | PsDialog.BUTTON_RESET;
	}

	/** Get the recommended dialog size. */
	public Dimension getDialogSize() {
		return new Dimension(380, 240);
	}

	/** Explain the blocks. */
	public String getNotice() {
		return "Click an element in the display to put a block on it, click a block to stack "
			+ "another. Reset removes all blocks.";
	}
}
