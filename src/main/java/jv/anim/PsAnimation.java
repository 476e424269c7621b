package jv.anim;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import jv.object.PsDebug;
import jv.object.PsObject;
import jv.object.PsPanel;

/**
 * Animation running a time through an interval. Each change of the time calls setTime(event) on
 * every time listener and update(this), which refreshes the animation panels. start() steps the
 * time on a thread of its own; at the end of the interval the animation starts again at the
 * beginning as often as setRepeat allows, and then stops.
 */
public class PsAnimation extends PsObject {

	/** Pause between two time steps in milliseconds. */
	protected static final long FRAME_DELAY = 60;

	/** Objects receiving setTime on each change of the time. */
	protected Vector m_listener = new Vector();
	/** Beginning of the time interval. */
	protected double m_minTime;
	/** End of the time interval. */
	protected double m_maxTime;
	/** Time advanced by one step of the running animation, and the small step of the time slider. */
	protected double m_step;
	/** Large step of the time slider. */
	protected double m_pageStep;
	/** Current time. */
	protected volatile double m_time;
	/** Number of restarts at the beginning after reaching the end; negative means without end. */
	protected int m_repeat;
	/** Flag whether the animation runs. */
	protected volatile boolean m_bRunning;
	/** Thread stepping the time, or null. */
	protected transient Thread m_thread;
	/** Window with an animation panel, created by getAnimationPanel(). */
	protected transient Frame m_frame;

	/** Create an animation over the interval 0 to 100 in steps of 1, repeating without end. */
	public PsAnimation() {
		super();
		if (getClass() == PsAnimation.class)
			init();
	}

	/** Stop the animation and reset interval, steps, time and repetition. */
	public void init() {
		super.init();
		stop();
		m_minTime = 0.;
		m_maxTime = 100.;
		m_step = 1.;
		m_pageStep = 10.;
		m_time = 0.;
		m_repeat = -1;
	}

	/** Check whether an object is registered as time listener. */
	public boolean hasTimeListener(PsTimeListenerIf listener) {
		return m_listener.contains(listener);
	}

	/** Register an object receiving setTime on each change of the time, and tell it its animation. */
	public void addTimeListener(PsTimeListenerIf listener) {
		if (listener == null) {
			PsDebug.warning("missing listener");
			return;
		}
		if (!m_listener.contains(listener))
			m_listener.addElement(listener);
		if (listener.getAnimation() != this)
			listener.setAnimation(this);
	}

	/**
	 * Set the time interval, the time step of the running animation (also the small step of the
	 * time slider) and the large step of the time slider. The time is moved into the interval.
	 */
	public void setTimeInterval(double min, double max, double step, double pageStep) {
		if (!(min <= max) || !(step > 0.) || pageStep < 0.) {
			PsDebug.warning("bad time interval: " + min + ", " + max + ", " + step + ", " + pageStep);
			return;
		}
		m_minTime = min;
		m_maxTime = max;
		m_step = step;
		m_pageStep = pageStep;
		m_time = Math.max(min, Math.min(max, m_time));
		update(this);
	}

	/** Get the beginning of the time interval. */
	public double getMinTime() {
		return m_minTime;
	}

	/** Get the end of the time interval. */
	public double getMaxTime() {
		return m_maxTime;
	}

	/** Get the current time. */
	public double getTime() {
		return m_time;
	}

	/** Set the time, moved into the interval, and send it to the time listeners and panels. */
	public void setTime(double time) {
		if (Double.isNaN(time)) {
			PsDebug.warning("bad time = " + time);
			return;
		}
		m_time = Math.max(m_minTime, Math.min(m_maxTime, time));
		Object[] list = m_listener.toArray();
		for (int i = 0; i < list.length; i++) {
			PsTimeListenerIf listener = (PsTimeListenerIf)list[i];
			if (!listener.setTime(new PsTimeEvent(this, m_time)))
				PsDebug.warning("time " + m_time + " failed in " + listener.getName());
		}
		update(this);
	}

	/** Set how often the animation starts again at the beginning after the end; negative: always. */
	public void setRepeat(int repeat) {
		m_repeat = repeat;
	}

	/** Check whether the animation runs. */
	public boolean isRunning() {
		return m_bRunning;
	}

	/** Start stepping the time on a thread of its own; at the end it starts at the beginning. */
	public synchronized void start() {
		if (m_bRunning)
			return;
		m_bRunning = true;
		final int repeat = m_repeat;
		m_thread = new Thread(new Runnable() {
			public void run() {
				runSteps(repeat);
			}
		}, "Animation " + getName());
		m_thread.setDaemon(true);
		m_thread.start();
		update(this);
	}

	/** Stop the animation; the time keeps its value. */
	public synchronized void stop() {
		boolean wasRunning = m_bRunning;
		m_bRunning = false;
		Thread thread = m_thread;
		m_thread = null;
		if (thread != null && thread != Thread.currentThread())
			thread.interrupt();
		if (wasRunning)
			update(this);
	}

	/** Step the time until stopped or until the end is reached with no repetition left. */
	private void runSteps(int repeat) {
		Thread me = Thread.currentThread();
		if (m_time >= m_maxTime && m_thread == me)
			setTime(m_minTime);
		while (m_thread == me && m_bRunning) {
			try {
				Thread.sleep(FRAME_DELAY);
			} catch (InterruptedException e) {
				break;
			}
			if (m_thread != me || !m_bRunning)
				break;
			double time = m_time + m_step;
			if (time > m_maxTime + 1.e-9 * m_step) {
				if (m_time < m_maxTime)
					time = m_maxTime;
				else if (repeat == 0)
					break;
				else {
					if (repeat > 0)
						repeat--;
					time = m_minTime;
				}
			}
			setTime(time);
		}
		synchronized (this) {
			if (m_thread == me) {
				m_thread = null;
				m_bRunning = false;
				update(this);
			}
		}
	}

	/** Get a window showing an animation panel of its own; the caller makes it visible. */
	public Frame getAnimationPanel() {
		if (m_frame == null) {
			m_frame = new Frame(getName());
			PsPanel panel = newInspector("_IP");
			if (panel != null)
				m_frame.add(panel, BorderLayout.CENTER);
			m_frame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					m_frame.setVisible(false);
				}
			});
			m_frame.pack();
			Dimension size = m_frame.getSize();
			m_frame.setSize(Math.max(size.width, 320), size.height);
		} else
			m_frame.setTitle(getName());
		return m_frame;
	}
}
