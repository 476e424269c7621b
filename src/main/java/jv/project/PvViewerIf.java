package jv.project;

import java.awt.Frame;

/**
 * Interface of the viewer which holds the displays and projects.
 */
public interface PvViewerIf {
	/** Get the main display. */
	PvDisplayIf getDisplay();
	/** Show a panel in a window of its own; 13 is the control window of the current project. */
	void showPanel(int id);
	/** Get the frame of an application, null in a browser. */
	Frame getFrame();
	/** Write the display's picture at the display's size into a file; type 52 GIF, 54 PPM, 57 EPS, 58 PS. */
	void export(int type, String fileName);
	/** Write the display's picture at the given size into a file; type 52 GIF, 54 PPM, 57 EPS, 58 PS. */
	void export(int type, String fileName, int width, int height);
	/** Create a further display, in a frame of its own with the given title if inFrame. */
	PvDisplayIf newDisplay(String title, boolean inFrame);
	/** Remove a display created by newDisplay and close its frame. */
	void removeDisplay(PvDisplayIf display);
}
