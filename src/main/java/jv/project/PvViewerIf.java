package jv.project;

/**
 * Interface of the viewer which holds the displays and projects.
 */
public interface PvViewerIf {
	/** Get the main display. */
	PvDisplayIf getDisplay();
}
