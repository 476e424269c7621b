/*
 * Tests of PnMinesweeper on a closed 23 by 12 torus of 22 by 11 quads. setUp resets the game, and
 * placeMines then replaces its mines, so each test sees a known layout and mine count. The tests
 * cover counting among the eight wrapped neighbours, the flood of a zero region up to the numbered
 * cells, losing and winning. They also start the game from the element-set menu: there, clicks
 * made while a key is held act as marks, and key listening stops once the game's dialog is closed.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;

import org.junit.Before;
import org.junit.Test;

import jv.geom.PgElementSet;
import jv.project.PvPickEvent;
import jv.viewer.PvViewer;
import jvx.project.PjWorkshop_Dialog;

public class PnMinesweeperTest {

	private PgElementSet m_torus;
	private PnMinesweeper m_ms;

	/** Cell at grid position (u,v) of the closed 23x12 torus, 22 x 11 cells. */
	private static int cell(int u, int v) {
		// Wraps like the grid index, so cell(-1, v) is cell(21, v) and cell(u, 11) is cell(u, 0).
		return ((u + 22) % 22) * 11 + (v + 11) % 11;
	}

	@Before
	public void setUp() {
		m_torus = new PgElementSet(3);
		m_torus.computeTorus(23, 12, 2, 1);
		m_torus.close();
		m_ms = new PnMinesweeper();
		m_ms.setGeometry(m_torus);
		m_ms.reset();
	}

	/** Place mines exactly at the given cells. */
	private void placeMines(int... cells) {
		java.util.Arrays.fill(m_ms.m_bMine, false);
		for (int c : cells)
			m_ms.m_bMine[c] = true;
		// The count has to match the array, since the mines left and the win are judged from it.
		m_ms.m_numMines = cells.length;
	}

	@Test
	public void countsMinesAmongTheEightCellsAround() {
		placeMines(cell(0, 0), cell(1, 1), cell(21, 10), cell(5, 5));
		// cell(0,1) touches cell(0,0) and cell(1,1). cell(0,10) touches cell(0,0) across the v
		// seam and cell(21,10) across both seams. cell(0,0) sees cell(1,1) and cell(21,10) but not
		// its own mine, again 2.
		assertEquals(2, m_ms.getNumNeighbourMines(cell(0, 1)));
		assertEquals(2, m_ms.getNumNeighbourMines(cell(0, 10)));
		assertEquals(2, m_ms.getNumNeighbourMines(cell(0, 0)));
		assertEquals(0, m_ms.getNumNeighbourMines(cell(10, 5)));
	}

	@Test
	public void zeroRegionUncoversUpToTheNumberedCells() {
		// A ring of mines around u = 10 separates the cells u = 9..11 from the rest.
		int[] mines = new int[22];
		for (int v = 0; v < 11; v++) {
			mines[2 * v] = cell(7, v);
			mines[2 * v + 1] = cell(13, v);
		}
		placeMines(mines);
		// Uncovering a safe cell reports true here; below, a marked cell and a finished game
		// report false.
		assertTrue(m_ms.uncover(cell(10, 3)));
		for (int v = 0; v < 11; v++) {
			assertTrue(m_ms.m_bOpen[cell(9, v)] && m_ms.m_bOpen[cell(10, v)] && m_ms.m_bOpen[cell(11, v)]);
			// Columns 8 and 12 touch mines, so they open as numbered cells and stop the flood.
			// Column 14 can only be reached past the mined column 13, so it stays closed.
			assertTrue(m_ms.m_bOpen[cell(8, v)] && m_ms.m_bOpen[cell(12, v)]);
			assertFalse(m_ms.m_bOpen[cell(7, v)] || m_ms.m_bOpen[cell(14, v)]);
		}
		// Safe cells beyond the ring are still closed, so the game goes on.
		assertEquals(PnMinesweeper.PLAYING, m_ms.getState());
	}

	@Test
	public void mineEndsTheGameAndShowsAllMines() {
		placeMines(cell(3, 3), cell(15, 8));
		m_ms.toggleMark(cell(4, 4));
		// Two mines less one mark leaves 1, even though the marked cell holds no mine.
		assertEquals(1, m_ms.getNumMinesLeft());
		assertFalse(m_ms.uncover(cell(4, 4)));
		// Opening a mine reports true but ends the game, and every other mine is shown in
		// m_mineColor.
		assertTrue(m_ms.uncover(cell(3, 3)));
		assertEquals(PnMinesweeper.LOST, m_ms.getState());
		assertEquals(m_ms.m_mineColor, m_torus.getElementColor(cell(15, 8)));
		assertFalse(m_ms.uncover(cell(0, 0)));
	}

	@Test
	public void uncoveringEverySafeCellWins() {
		placeMines(cell(3, 3));
		m_ms.uncover(cell(3, 4));
		assertEquals(PnMinesweeper.PLAYING, m_ms.getState());
		// cell(3,4) touches the mine and opens alone. cell(15,8) has no mine around it, so its
		// flood opens every remaining safe cell, which wins.
		m_ms.uncover(cell(15, 8));
		assertEquals(PnMinesweeper.WON, m_ms.getState());
		assertFalse(m_ms.m_bOpen[cell(3, 3)]);
	}

	@Test
	public void gameFromTheMenuMarksWhileAKeyIsHeld() {
		PvViewer viewer = new PvViewer(null, null);
		viewer.getDisplay().addGeometry(m_torus);
		PgElementSet_Menu menu = new PgElementSet_Menu();
		menu.setViewer(viewer);
		menu.init(m_torus);
		assertTrue(menu.applyMethod(menu.m_elementSetMethod[PgElementSet_Menu.MTHD_MINESWEEPER]));
		Component disp = (Component)viewer.getDisplay();
		KeyListener[] keys = disp.getKeyListeners();
		// The game the menu started must be the display's only key listener.
		assertEquals(1, keys.length);
		PnMinesweeper game = (PnMinesweeper)keys[0];
		int left = game.getNumMinesLeft();
		// Each held-key click marks its own cell only.
		for (int i = 4; i < 6; i++) {
			game.keyPressed(null);
			game.pickInitial(new PvPickEvent(m_torus, cell(i, 4), null, null));
			game.keyReleased(null);
		}
		// Marking two cells lowers the mines left by two without opening them.
		assertEquals(left - 2, game.getNumMinesLeft());
		assertFalse(game.m_bOpen[cell(4, 4)]);
		// Closing the game's dialog ends its key listening.
		Window[] w = Window.getWindows();
		// The game's dialog is taken to be the newest window.
		PjWorkshop_Dialog dialog = (PjWorkshop_Dialog)w[w.length - 1];
		dialog.actionPerformed(new ActionEvent(dialog, 16, "Close"));
		assertEquals(0, disp.getKeyListeners().length);
	}
}
