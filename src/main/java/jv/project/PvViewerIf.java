package jv.project;

/**
 * Interface of the viewer which holds the displays and projects.
 */
public interface PvViewerIf {
	/** Get the main display. */
	PvDisplayIf getDisplay();
	/** Create a further display, in a frame of its own with the given title if inFrame. */
	PvDisplayIf newDisplay(String title, boolean inFrame);
	/** Remove a display created by newDisplay and close its frame. */
	void removeDisplay(PvDisplayIf display);
}
