package jv.anim;

/**
 * Interface of objects driven by an animation: on each time step the animation calls setTime.
 */
public interface PsTimeListenerIf {
	/** Show the state at the time of the event; false if that failed. */
	boolean setTime(PsTimeEvent event);

	/** Get the animation driving this object, or null. */
	PsAnimation getAnimation();

	/** Set the animation driving this object. */
	void setAnimation(PsAnimation anim);

	/** Get the name of this object. */
	String getName();
}
