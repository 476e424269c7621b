/*
 * Runs Conway's Game of Life on a torus of 32 x 16 cells and reads the state back from element
 * colours: alive collects the cells painted ALIVE. One test steps generations with evaluate and
 * checks that each glider moves by one cell. The other starts the background run, stops it, and
 * checks that the pattern changed and then stays fixed.
 */
package vgp.game.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import jv.viewer.PvViewer;

public class PjLifeTest {

	/** Colour of a live cell. */
	private static final Color ALIVE = new Color(220, 30, 30);

	/** Live cells, shown in their colour; the torus has 32 x 16 cells, cell = u*16+v. */
	private static Set<Integer> alive(PjLife life) {
		// Cell index c is read as element c of m_geom.
		Set<Integer> s = new HashSet<Integer>();
		for (int c = 0; c < life.m_cell.getNumCells(); c++)
			if (ALIVE.equals(life.m_geom.getElementColor(c)))
				s.add(Integer.valueOf(c));
		return s;
	}

	@Test
	public void glidersTravelDiagonallyAsConwaysRuleSays() {
		PvViewer viewer = new PvViewer(new PaLife(), null);
		PjLife life = new PjLife();
		viewer.addProject(life);
		viewer.selectProject(life);
		viewer.start();

		// 512 = 32 * 16. There are as many vertices as elements, as on a closed torus grid.
		assertEquals(512, life.m_geom.getNumElements());
		assertEquals(512, life.m_geom.getNumVertices());
		Set<Integer> start = alive(life);
		assertEquals(20, start.size());
		for (int i = 0; i < 4; i++)
			life.m_cell.evaluate();
		// After four generations every glider has moved one cell along u and back one along v.
		Set<Integer> expected = new HashSet<Integer>();
		for (Integer c : start) {
			// Example: c = 40 gives u = 2, v = 8, expected (3 * 16) + 7 = 55. The modulo wraps u =
			// 31 to 0 and v = 0 to 15.
			int u = c.intValue() / 16, v = c.intValue() % 16;
			expected.add(Integer.valueOf(((u + 1) % 32) * 16 + (v + 15) % 16));
		}
		assertEquals(expected, alive(life));
		// After 64 generations in all, the number of live cells is still the starting 20.
		for (int i = 0; i < 60; i++)
			life.m_cell.evaluate();
		assertEquals(20, life.m_cell.getNumAlive());
		viewer.destroy();
	}

	@Test
	public void runStepsUntilStopped() throws Exception {
		PjLife life = new PjLife();
		Set<Integer> before = alive(life);
		life.m_cell.start();
		assertTrue(life.m_cell.isRunning());
		// 700 ms gives the runner time for at least one step, which the inequality below requires.
		Thread.sleep(700);
		life.m_cell.stop();
		assertTrue(!life.m_cell.isRunning());
		Set<Integer> after = alive(life);
		assertTrue(!before.equals(after));
		// After stop, another 400 ms must bring no change.
		Thread.sleep(400);
		assertEquals(after, alive(life));
	}
}
