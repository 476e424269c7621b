package jv.anim;

import java.util.EventObject;

/**
 * Event of an animation carrying its new time.
 */
public class PsTimeEvent extends EventObject {

	/** Time of the event. */
	protected double m_time;

	/** Create an event of the given animation at the given time. */
	public PsTimeEvent(Object source, double time) {
		super(source);
		m_time = time;
	}

	/** Get the time of the event. */
	public double getTime() {
		return m_time;
	}
}
