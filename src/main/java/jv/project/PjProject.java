package jv.project;

import java.util.Vector;

import jv.object.PsObject;
import jv.object.PsUpdateIf;

/**
 * Project: a set of geometries shown in the viewer's display, started when it is selected in a
 * running viewer and stopped when it is left. It receives picks in the display.
 */
public class PjProject extends PsObject implements PvPickListenerIf {

	/** Viewer holding the project. */
	protected PvViewerIf m_viewer;
	/** Display of the project. */
	protected PvDisplayIf m_display;
	/** Geometries of the project. */
	protected Vector m_geometry = new Vector();
	/** Selected geometry. */
	protected PgGeometryIf m_selGeometry;

	/** Create a project with the given name. */
	public PjProject(String name) {
		super();
		setName(name);
	}

	/** Set the viewer, whose display becomes the project's display. */
	public void setViewer(PvViewerIf viewer) {
		m_viewer = viewer;
		m_display = viewer != null ? viewer.getDisplay() : null;
	}

	/** Get the display, null before the project is added to a viewer. */
	public PvDisplayIf getDisplay() {
		return m_display;
	}

	/** Activate the project: show its geometries in the display. */
	public void start() {
		if (m_display == null)
			return;
		for (int i = 0; i < m_geometry.size(); i++)
			m_display.addGeometry((PgGeometryIf)m_geometry.elementAt(i));
		if (m_selGeometry != null)
			m_display.selectGeometry(m_selGeometry);
		m_display.update(this);
	}

	/** Deactivate the project. */
	public void stop() {
	}

	/** Add a geometry, shown in the display if the project has one. */
	public void addGeometry(PgGeometryIf geom) {
		if (geom == null)
			return;
		if (!m_geometry.contains(geom))
			m_geometry.addElement(geom);
		if (m_display != null)
			m_display.addGeometry(geom);
	}

	/** Make a geometry the selected one. */
	public void selectGeometry(PgGeometryIf geom) {
		m_selGeometry = geom;
		if (m_display != null && geom != null)
			m_display.selectGeometry(geom);
		if (m_viewer instanceof PsUpdateIf)
			((PsUpdateIf)m_viewer).update(this);
	}

	/** Get the selected geometry. */
	public PgGeometryIf getSelectedGeometry() {
		return m_selGeometry;
	}

	/** Remove a geometry from the project and its display. */
	public void removeGeometry(PgGeometryIf geom) {
		m_geometry.removeElement(geom);
		if (m_selGeometry == geom)
			m_selGeometry = null;
		if (m_display != null)
			m_display.removeGeometry(geom);
	}

	/** Remove all geometries. */
	public void removeGeometries() {
		Object[] list = m_geometry.toArray();
		for (int i = 0; i < list.length; i++)
			removeGeometry((PgGeometryIf)list[i]);
	}

	/** Fit the display to the geometries. */
	public void fitDisplays() {
		if (m_display != null)
			m_display.fit();
	}

	/** Handle a pick in the display; subclasses react to it. */
	public void pickInitial(PvPickEvent event) {
	}
}
