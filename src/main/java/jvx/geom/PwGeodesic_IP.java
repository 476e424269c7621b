package jvx.geom;

import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;

import jv.object.PsConfig;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Info panel of the shortest geodesic: the picked vertices and the length of the path.
 */
public class PwGeodesic_IP extends PjWorkshop_IP {

	protected PwGeodesic m_geodesic;
	/** Start vertex. */
	protected Label m_start;
	/** End vertex. */
	protected Label m_end;
	/** Length of the path. */
	protected Label m_length;

	/** Create the panel. */
	public PwGeodesic_IP() {
		super();
		setTitle(PsConfig.getMessage(51020));
		if (getClass() == PwGeodesic_IP.class)
			init();
	}

	/** Lay out the labels. */
	public void init() {
		super.init();
		Panel pnl = new Panel(new GridLayout(3, 2));
		m_start = new Label();
		m_end = new Label();
		m_length = new Label();
		pnl.add(new Label(PsConfig.getMessage(54871)));
		pnl.add(m_start);
		pnl.add(new Label(PsConfig.getMessage(54872)));
		pnl.add(m_end);
		pnl.add(new Label(PsConfig.getMessage(54873)));
		pnl.add(m_length);
		add(pnl);
	}

	/** Set the workshop. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_geodesic = (PwGeodesic)parent;
	}

	/** Get the info text. */
	public String getNotice() {
		return PsConfig.getMessage(58871);
	}

	/** Show the picked vertices and the length. */
	public boolean update(Object event) {
		if (event == m_geodesic) {
			m_start.setText(m_geodesic.m_start < 0 ? "-" : String.valueOf(m_geodesic.m_start));
			m_end.setText(m_geodesic.m_end < 0 ? "-" : String.valueOf(m_geodesic.m_end));
			m_length.setText(m_geodesic.m_length < 0. ? "-" : String.valueOf((float)m_geodesic.m_length));
			return true;
		}
		return super.update(event);
	}
}
