package jvx.geom;

import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;

import jv.object.PsConfig;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Info panel of the topology workshop: Euler characteristic, genus, boundaries, components and
 * orientability of the mesh.
 */
public class PwTopology_IP extends PjWorkshop_IP {

	protected PwTopology m_topology;
	/** Values shown, in the order of the labels. */
	protected Label[] m_value;

	/** Create the panel. */
	public PwTopology_IP() {
		super();
		setTitle(PsConfig.getMessage(51039));
		if (getClass() == PwTopology_IP.class)
			init();
	}

	/** Lay out the labels. */
	public void init() {
		super.init();
		Panel pnl = new Panel(new GridLayout(5, 2));
		m_value = new Label[5];
		for (int i = 0; i < 5; i++) {
			pnl.add(new Label(PsConfig.getMessage(54874 + i)));
			m_value[i] = new Label();
			pnl.add(m_value[i]);
		}
		add(pnl);
	}

	/** Set the workshop. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_topology = (PwTopology)parent;
	}

	/** Show the numbers of the workshop. */
	public boolean update(Object event) {
		if (event == m_topology) {
			m_value[0].setText(String.valueOf(m_topology.m_euler));
			m_value[1].setText(String.valueOf(m_topology.m_genus));
			m_value[2].setText(String.valueOf(m_topology.m_numBoundaries));
			m_value[3].setText(String.valueOf(m_topology.m_numComponents));
			m_value[4].setText(PsConfig.getMessage(m_topology.m_bOrientable ? 54879 : 54880));
			return true;
		}
		return super.update(event);
	}
}
