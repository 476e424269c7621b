package jv.project;

/**
 * Interface of workshops, which edit a geometry and are ended by ok or cancel.
 */
public interface PjWorkshopIf {
	/** End the workshop keeping the changes. */
	void ok();
	/** End the workshop restoring the geometry. */
	void cancel();
	/** Reset the workshop. */
	void reset();
	/** Close the workshop. */
	void close();
}
