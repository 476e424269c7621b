package jv.loader;

import java.awt.Dimension;

import jv.object.PsObject;
import jv.project.PgGeometryIf;
import jv.project.PvDisplayIf;
import jv.rsrc.PsAuthorInfo;

/**
 * Options of a display as saved with a scene: its name, authors, size and the names of its
 * geometries with their visibility and which one is selected.
 */
public class PvDisplayOption extends PsObject {

	/** Authors of the scene, or null. */
	protected PsAuthorInfo m_authorInfo;
	/** Size of the display in pixels. */
	protected Dimension m_size = new Dimension();
	/** Names of the geometries of the display. */
	protected String[] m_geomName = new String[0];
	/** Visibility of each geometry. */
	protected boolean[] m_bVisible = new boolean[0];
	/** Index of the selected geometry, -1 if none. */
	protected int m_selected = -1;

	/** Create options of no display. */
	public PvDisplayOption() {
		super();
		if (getClass() == PvDisplayOption.class)
			init();
	}

	/** Take the options of a display: its scene title as name, its size and geometries. */
	public void setOptions(PvDisplayIf display) {
		setName(display.getSceneTitle());
		m_size = new Dimension(display.getSize());
		PgGeometryIf[] geom = display.getGeometries();
		m_geomName = new String[geom.length];
		m_bVisible = new boolean[geom.length];
		m_selected = -1;
		for (int i = 0; i < geom.length; i++) {
			m_geomName[i] = geom[i].getName();
			m_bVisible[i] = geom[i].isVisible();
			if (geom[i] == display.getSelectedGeometry())
				m_selected = i;
		}
	}

	/** Get the authors, or null. */
	public PsAuthorInfo getAuthorInfo() {
		return m_authorInfo;
	}

	/** Set the authors. */
	public void setAuthorInfo(PsAuthorInfo info) {
		m_authorInfo = info;
	}

	/** Get the size of the display. */
	public Dimension getSize() {
		return m_size;
	}

	/** Get the names of the geometries. */
	public String[] getGeometryNames() {
		return m_geomName;
	}

	/** Check whether a geometry was visible. */
	public boolean isVisible(int ind) {
		return m_bVisible[ind];
	}

	/** Get the index of the selected geometry, -1 if none. */
	public int getSelected() {
		return m_selected;
	}
}
