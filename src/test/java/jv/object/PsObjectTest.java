/*
 * Tests how PsObject finds info panels through superclasses and how update propagates to panels,
 * listeners and the parent.
 */
package jv.object;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.number.PuDouble;
import jv.number.PuDouble_IP;

public class PsObjectTest {

	/** A number class without a panel class of its own. */
	public static class Number extends PuDouble {
		public Number() {
			super("n", null);
		}
	}

	@Test
	public void inspectorIsFoundThroughSuperclasses() {
		Number n = new Number();
		PsPanel panel = n.getInfoPanel();
		assertTrue(panel instanceof PuDouble_IP);
		// getInfoPanel keeps and returns the same panel, while newInspector builds a fresh one; a
		// plain PsObject has no panel class and gets null.
		assertSame(panel, n.getInfoPanel());
		assertSame(n, panel.getFather());
		assertNotSame(panel, n.newInspector("_IP"));
		assertNull(new PsObject().getInfoPanel());
	}

	@Test
	public void updateReachesPanelsListenersAndParentOnceWithoutLoops() {
		final int[] count = new int[3];
		final PsObject child = new PsObject();
		PsObject parent = new PsObject() {
			public boolean update(Object event) {
				count[0]++;
				// Calls back into the child while the child propagates.
				return child.update(child);
			}
		};
		child.setParent(parent);
		child.addUpdateListener(new PsUpdateIf() {
			public boolean update(Object event) {
				count[1]++;
				return true;
			}
		});
		child.addInspector("Info", new PsPanel() {
			public boolean update(Object event) {
				count[2]++;
				return true;
			}
		});
		// The parent calls child.update(child) again during propagation, yet each counter rises
		// only once, so the reentrant call does not propagate a second time.
		child.update(child);
		assertArrayEquals(new int[] {1, 1, 1}, count);
		// A null event also reaches all three, once each.
		child.update(null);
		assertArrayEquals(new int[] {2, 2, 2}, count);
		// An event that is the parent itself reaches none of them.
		child.update(parent);
		assertArrayEquals(new int[] {2, 2, 2}, count);
	}
}
