package jv.project;

/**
 * Interface of geometries which a display shows.
 */
public interface PgGeometryIf {
	/** Get the name. */
	String getName();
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
