/*
 * Tests PsAnimation with a listener that records each time it is given, first for a single pass
 * and then repeating until stop. waitWhileRunning polls at most 100 times, every 50 ms, so an
 * animation that never ends fails the assertions after about five seconds instead of hanging the
 * test.
 */
package jv.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class PsAnimationTest {

	/** Listener recording the times it is given. */
	private static class Recorder implements PsTimeListenerIf {
		final Vector m_times = new Vector();
		PsAnimation m_anim;
		public boolean setTime(PsTimeEvent event) {
			m_times.addElement(Double.valueOf(event.getTime()));
			return true;
		}
		public PsAnimation getAnimation() { return m_anim; }
		public void setAnimation(PsAnimation anim) { m_anim = anim; }
		public String getName() { return "recorder"; }
	}

	private static void waitWhileRunning(PsAnimation anim) throws InterruptedException {
		for (int i = 0; i < 100 && anim.isRunning(); i++)
			Thread.sleep(50);
	}

	@Test
	public void stepsListenersThroughIntervalAndStops() throws InterruptedException {
		PsAnimation anim = new PsAnimation();
		Recorder rec = new Recorder();
		anim.addTimeListener(rec);
		// From 0 to 1 in steps of 0.25 the listener gets 0.25, 0.5, 0.75 and 1.0, four calls, with
		// the start time 0 not among them.
		anim.setTimeInterval(0., 1., 0.25, 0.5);
		anim.setRepeat(0);
		anim.start();
		waitWhileRunning(anim);
		assertFalse(anim.isRunning());
		assertEquals("[0.25, 0.5, 0.75, 1.0]", rec.m_times.toString());
		assertEquals(1., anim.getTime(), 0.);

		// Repeating without end until stop(): times increase within each pass, then no more calls.
		rec.m_times.clear();
		anim.setTimeInterval(0., 100., 1., 10.);
		anim.setTime(0.);
		rec.m_times.clear();
		anim.setRepeat(-1);
		anim.start();
		for (int i = 0; i < 100 && rec.m_times.size() < 3; i++)
			Thread.sleep(20);
		anim.stop();
		assertFalse(anim.isRunning());
		// Two waits of 300 ms after stop: a count that does not change between them shows that no
		// step is delivered after stop.
		Thread.sleep(300);
		int n = rec.m_times.size();
		assertTrue(n >= 3);
		for (int i = 1; i < n; i++)
			assertTrue((Double)rec.m_times.elementAt(i) > (Double)rec.m_times.elementAt(i - 1));
		Thread.sleep(300);
		assertEquals(n, rec.m_times.size());
	}
}
