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

	@Test
	public void clickUncoversKeyMarksNewGameCovers() {
		PvViewer viewer = new PvViewer(new PaMinesweeper(), null);
		PjMinesweeper game = new PjMinesweeper();
		viewer.addProject(game);
		viewer.selectProject(game);
		viewer.start();
		PnMinesweeper ms = game.m_ms;
		Component disp = (Component)viewer.getDisplay();
		assertTrue(Arrays.asList(disp.getKeyListeners()).contains(ms));
		assertEquals(242, ms.getNumCells());

		int safe = 0;
		while (ms.isMine(safe) || ms.getNumNeighbourMines(safe) != 0)
			safe++;
		ms.pickInitial(new PvPickEvent(game.m_geom, safe, null, null));
		assertTrue(ms.isOpen(safe));
		assertTrue(ms.isOpen(ms.getCellNeighbours(safe)[0]));

		int covered = 0;
		while (ms.isOpen(covered))
			covered++;
		ms.keyPressed(null);
		ms.pickInitial(new PvPickEvent(game.m_geom, covered, null, null));
		ms.keyReleased(null);
		assertTrue(ms.isMarked(covered));
		assertFalse(ms.isOpen(covered));
		ms.keyPressed(null);
		assertFalse(ms.isMarked(covered));

		ms.reset();
		for (int c = 0; c < ms.getNumCells(); c++)
			assertFalse(ms.isOpen(c));
		viewer.destroy();
		assertFalse(Arrays.asList(disp.getKeyListeners()).contains(ms));
	}
}
