/*
 * Plays Minesweeper inside a viewer. Starting the viewer registers PnMinesweeper as the display's
 * key listener. Picks uncover cells, a pick while a key is held marks a mine instead, reset covers
 * every cell, and destroying the viewer removes the listener. A cell counts as open when its
 * element colour is one of COUNT_COLOR.
 */
package vgp.game.mines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.Arrays;

import org.junit.Test;

import jv.project.PvPickEvent;
import jv.viewer.PvViewer;
import jvx.geom.PnMinesweeper;

public class PjMinesweeperTest {

	/** An uncovered safe cell shows the colour of its count of neighbouring mines. */
	private static boolean isOpen(PjMinesweeper game, int cell) {
		// This relies on covered and marked cells being painted in colours outside COUNT_COLOR.
		return Arrays.asList(PnMinesweeper.COUNT_COLOR).contains(game.m_geom.getElementColor(cell));
	}

	@Test
	public void clickUncoversKeyMarksNewGameCovers() {
		PvViewer viewer = new PvViewer(new PaMinesweeper(), null);
		PjMinesweeper game = new PjMinesweeper();
		viewer.addProject(game);
		viewer.selectProject(game);
		viewer.start();
		PnMinesweeper ms = game.m_ms;
		Component disp = (Component)viewer.getDisplay();
		// The game must be the display's only key listener.
		assertEquals(Arrays.asList(ms), Arrays.asList(disp.getKeyListeners()));
		assertEquals(242, ms.getNumCells());

		// Finds the first cell with no neighbouring mines; the search assumes the board has one.
		int zero = 0;
		while (ms.getNumNeighbourMines(zero) != 0)
			zero++;
		// A cell beside a cell without neighbouring mines is safe.
		int safe = game.m_geom.getNeighbour(zero).m_data[0];
		ms.pickInitial(new PvPickEvent(game.m_geom, safe, null, null));
		assertTrue(isOpen(game, safe));

		int covered = 0;
		while (isOpen(game, covered))
			covered++;
		int left = ms.getNumMinesLeft();
		// With a key held down the pick marks the cell: the mines-left count drops by one and the
		// cell stays covered.
		ms.keyPressed(null);
		ms.pickInitial(new PvPickEvent(game.m_geom, covered, null, null));
		ms.keyReleased(null);
		assertEquals(left - 1, ms.getNumMinesLeft());
		assertFalse(isOpen(game, covered));

		ms.reset();
		for (int c = 0; c < ms.getNumCells(); c++)
			assertFalse(isOpen(game, c));
		viewer.destroy();
		assertFalse(Arrays.asList(disp.getKeyListeners()).contains(ms));
	}
}
