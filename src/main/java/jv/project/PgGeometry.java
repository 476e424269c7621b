package jv.project;

import java.util.Enumeration;
import java.util.Vector;

import jv.object.PsObject;
import jv.rsrc.PsAuthorInfo;
import jv.rsrc.PsGeometryInfo;

/**
 * Base class of geometries: the dimension of the vertex space, visibility and the displays
 * showing the geometry. An update of the geometry redraws these displays.
 */
public abstract class PgGeometry extends PsObject implements PgGeometryIf {

	/** Dimension of the vertex space. */
	protected int m_dim;
	/** Flag whether the geometry is shown. */
	protected boolean m_bVisible = true;
	/** Displays showing this geometry. */
	protected transient Vector m_display;
	/** Title, or null. */
	protected String m_title;
	/** Authors, or null. */
	protected PsAuthorInfo m_authorInfo;
	/** Description, or null. */
	protected PsGeometryInfo m_geometryInfo;

	/** Create a geometry in a vertex space of the given dimension. */
	public PgGeometry(int dim) {
		m_dim = dim;
	}

	/** Get the dimension of the vertex space. */
	public int getDimOfVertices() {
		return m_dim;
	}

	/** Get the title, or null. */
	public String getTitle() {
		return m_title;
	}

	/** Set the title. */
	public void setTitle(String title) {
		m_title = title;
	}

	/** Get the authors, or null. */
	public PsAuthorInfo getAuthorInfo() {
		return m_authorInfo;
	}

	/** Set the authors. */
	public void setAuthorInfo(PsAuthorInfo info) {
		m_authorInfo = info;
	}

	/** Get the description, or null. */
	public PsGeometryInfo getGeometryInfo() {
		return m_geometryInfo;
	}

	/** Set the description. */
	public void setGeometryInfo(PsGeometryInfo info) {
		m_geometryInfo = info;
	}

	/** Check whether the geometry is shown. */
	public boolean isVisible() {
		return m_bVisible;
	}

	/** Show or hide the geometry. */
	public void setVisible(boolean flag) {
		m_bVisible = flag;
	}

	/** Flag whether the name is shown in the display. */
	protected boolean m_bShowName;

	/** Show or hide the name of the geometry in the display. */
	public void showName(boolean flag) {
		m_bShowName = flag;
	}

	/** Register a display which shows this geometry. */
	public void addDisplay(PvDisplayIf display) {
		if (m_display == null)
			m_display = new Vector();
		if (!m_display.contains(display))
			m_display.addElement(display);
	}

	/** Unregister a display. */
	public void removeDisplay(PvDisplayIf display) {
		if (m_display != null)
			m_display.removeElement(display);
	}

	/** Check whether a display shows this geometry. */
	public boolean hasDisplay(PvDisplayIf display) {
		return m_display != null && m_display.contains(display);
	}

	/** Get the diameter of the bounding box; a geometry without points has diameter 0. */
	public double getDiameter() {
		return 0.;
	}

	/** Get the displays showing this geometry. */
	public Enumeration getDisplays() {
		return (m_display == null ? new Vector() : m_display).elements();
	}

	/** Get a list of the displays showing this geometry, a copy. */
	public Vector getDisplayList() {
		return m_display == null ? new Vector() : (Vector)m_display.clone();
	}

	/** Handle an update; a change of this geometry also redraws its displays. */
	public boolean update(Object event) {
		boolean res = super.update(event);
		if ((event == this || event == null) && m_display != null) {
			Object[] disp = m_display.toArray();
			for (int i = 0; i < disp.length; i++)
				((PvDisplayIf)disp[i]).update(this);
		}
		return res;
	}

	/** Draw the geometry; the base class has no primitives. */
	public void paint(PvGeometryIf display) {
	}

	/** Copy the data of another geometry into this one. */
	public void copy(PgGeometry geom) {
		m_dim = geom.m_dim;
		m_bVisible = geom.m_bVisible;
	}

	/** Copy the geometry; the copy is in no display. */
	public Object clone() {
		PgGeometry geom = (PgGeometry)super.clone();
		if (geom != null)
			geom.m_display = null;
		return geom;
	}
}
