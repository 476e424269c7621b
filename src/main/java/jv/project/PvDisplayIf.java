package jv.project;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.KeyListener;

/**
 * Interface of a display showing geometries.
 */
public interface PvDisplayIf {
	/** Major mode in which a mouse click picks an element. */
	int MODE_INITIAL_PICK = 6;

	/** Add a geometry to the display. */
	void addGeometry(PgGeometryIf geom);
	/** Remove a geometry from the display. */
	void removeGeometry(PgGeometryIf geom);
	/** Check whether the display shows a geometry. */
	boolean containsGeometry(PgGeometryIf geom);
	/** Get the geometries of the display. */
	PgGeometryIf[] getGeometries();
	/** Get the visible geometries of the display. */
	PgGeometryIf[] getVisibleGeometries();
	/** Make a geometry the selected one. */
	void selectGeometry(PgGeometryIf geom);
	/** Get the selected geometry, or null. */
	PgGeometryIf getSelectedGeometry();
	/** Get the title of the scene, or null. */
	String getSceneTitle();
	/** Set the title of the scene. */
	void setSceneTitle(String title);
	/** Get the size of the display in pixels. */
	Dimension getSize();
	/** Fit the view to the geometries. */
	void fit();
	/** Redraw the display. */
	boolean update(Object event);
	/** Switch depth cueing, the fading of far parts, on or off. */
	void showDepthcue(boolean flag);
	/** Set the interaction mode. */
	void setMajorMode(int mode);
	/** Register an object receiving picks. */
	void addPickListener(PvPickListenerIf listener);
	/** Unregister an object receiving picks. */
	void removePickListener(PvPickListenerIf listener);
	/** Register a listener of key events in the display. */
	void addKeyListener(KeyListener listener);
	/** Unregister a listener of key events. */
	void removeKeyListener(KeyListener listener);
	/** Get the frame holding the display, or null. */
	Frame getFrame();
}
