package jv.project;

import jv.rsrc.PsAuthorInfo;
import jv.rsrc.PsGeometryInfo;

/**
 * Interface of geometries which a display shows.
 */
public interface PgGeometryIf {
	/** Get the name. */
	String getName();
	/** Get the title, or null. */
	String getTitle();
	/** Set the title. */
	void setTitle(String title);
	/** Get the authors, or null. */
	PsAuthorInfo getAuthorInfo();
	/** Set the authors. */
	void setAuthorInfo(PsAuthorInfo info);
	/** Get the description, or null. */
	PsGeometryInfo getGeometryInfo();
	/** Set the description. */
	void setGeometryInfo(PsGeometryInfo info);
	/** Handle an update; update(this) signals a change of the geometry. */
	boolean update(Object event);
	/** Draw the geometry into the given display. */
	void paint(PvGeometryIf display);
	/** Check whether the geometry is shown. */
	boolean isVisible();
	/** Register a display which shows this geometry. */
	void addDisplay(PvDisplayIf display);
	/** Unregister a display. */
	void removeDisplay(PvDisplayIf display);
}
