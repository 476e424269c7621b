/*
 * Builds the project panel from the game's own info panel. setParent takes the parent as a
 * PjMinesweeper, moves any title label, then adds a notice and the game panel.
 */
package vgp.game.mines;

import java.awt.Label;
import java.awt.Panel;

import jv.object.PsUpdateIf;
import jv.project.PjProject_IP;

import jvx.project.PjWorkshop_Dialog;
import jvx.project.PjWorkshop_IP;

public class PjMinesweeper_IP extends PjProject_IP {

	protected PjMinesweeper m_pjMine;
	protected PjWorkshop_IP m_ip;
	protected Panel m_noticePanel;
	protected boolean m_initialized = false;

	public PjMinesweeper_IP() {

		if (getClass() == PjMinesweeper_IP.class)
			init();
	}

	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		// Any other parent type throws ClassCastException.
		m_pjMine = (PjMinesweeper)parent;
		// get the project GUI and remove its title
		m_ip = (PjWorkshop_IP)m_pjMine.m_ms.getInfoPanel();
		m_ip.removeTitle();
		Label title = m_ip.getTitle();
		if (title != null) {
			m_ip.removeTitle();
			add(title);
		}
		// add notice and GUI to this interface panel
		add(PjWorkshop_Dialog.createNotice(m_ip.getNotice()));
		add(m_ip);
		validate();
	}

}
