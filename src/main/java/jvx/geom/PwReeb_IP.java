package jvx.geom;

import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;

import jv.object.PsConfig;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Info panel of the Reeb graph: the numbers of its nodes, the critical vertices, and of its arcs.
 */
public class PwReeb_IP extends PjWorkshop_IP {

	protected PwReeb m_reeb;
	/** Number of nodes. */
	protected Label m_numNodes;
	/** Number of arcs. */
	protected Label m_numArcs;

	/** Create the panel. */
	public PwReeb_IP() {
		super();
		setTitle(PsConfig.getMessage(51041));
		if (getClass() == PwReeb_IP.class)
			init();
	}

	/** Lay out the labels. */
	public void init() {
		super.init();
		Panel pnl = new Panel(new GridLayout(2, 2));
		m_numNodes = new Label();
		m_numArcs = new Label();
		pnl.add(new Label(PsConfig.getMessage(54884)));
		pnl.add(m_numNodes);
		pnl.add(new Label(PsConfig.getMessage(54885)));
		pnl.add(m_numArcs);
		add(pnl);
	}

	/** Set the workshop. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_reeb = (PwReeb)parent;
	}

	/** Show the numbers of the graph. */
	public boolean update(Object event) {
		if (event == m_reeb) {
			m_numNodes.setText(String.valueOf(m_reeb.m_critical.getSize()));
			m_numArcs.setText(String.valueOf(m_reeb.m_numArcs));
			return true;
		}
		return super.update(event);
	}
}
