package jv.project;

/**
 * Interface of objects which receive picks from a display.
 */
public interface PvPickListenerIf {
	/** Handle a pick in a display. */
	void pickInitial(PvPickEvent event);
}
