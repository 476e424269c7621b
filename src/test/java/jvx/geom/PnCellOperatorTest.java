/*
 * Tests of PnCellOperator, a cellular automaton on the quads of a closed torus where each cell has
 * eight neighbours reached across both seams. setUp builds a fresh 33 by 17 torus and resets the
 * operator, so every test starts with no live cell. The tests check the neighbour table, two
 * generations of a blinker beside a still block, toggling cells by picks, and the display
 * registration done by setGeometry.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import jv.geom.PgElementSet;
import jv.project.PvPickEvent;
import jv.viewer.PvDisplay;

public class PnCellOperatorTest {

	private PgElementSet m_torus;
	private PnCellOperator m_cell;

	/** Cell at grid position (u,v) of the closed 33x17 torus, 32 x 16 cells. */
	private static int cell(int u, int v) {
		// Adding 32 and 16 before the remainder wraps an index of -1 to the last column or row,
		// e.g. cell(-1, 0) = 31 * 16 + 0 = 496.
		return ((u + 32) % 32) * 16 + (v + 16) % 16;
	}

	@Before
	public void setUp() {
		m_torus = new PgElementSet(3);
		m_torus.computeTorus(33, 17, 2, 1);
		// Closing joins the seam vertices, so getNeighbour has no negative entries, as checked
		// below.
		m_torus.close();
		m_cell = new PnCellOperator();
		m_cell.setGeometry(m_torus);
		m_cell.reset();
	}

	@Test
	public void neighboursReachAcrossBothSeams() {
		int[] nb = m_cell.m_cellNeighbour[cell(0, 0)].clone();
		Arrays.sort(nb);
		int[] expected = {cell(31, 15), cell(31, 0), cell(31, 1), cell(0, 15), cell(0, 1),
			cell(1, 15), cell(1, 0), cell(1, 1)};
		Arrays.sort(expected);
		assertTrue(Arrays.equals(expected, nb));
		for (int e = 0; e < m_torus.getNumElements(); e++)
			for (int k = 0; k < 4; k++)
				assertTrue(m_torus.getNeighbour(e).m_data[k] >= 0);
	}

	@Test
	public void blinkerOscillatesAndBlockStays() {
		m_cell.setAlive(cell(5, 5), true);
		m_cell.setAlive(cell(5, 6), true);
		m_cell.setAlive(cell(5, 7), true);
		int[] block = {cell(20, 3), cell(20, 4), cell(21, 3), cell(21, 4)};
		for (int c : block)
			m_cell.setAlive(c, true);
		// After one generation the vertical blinker at u = 5 lies along v = 6, and the block keeps
		// its four cells: 3 + 4 = 7 alive.
		m_cell.evaluate();
		assertEquals(7, m_cell.getNumAlive());
		assertTrue(m_cell.m_bAlive[cell(4, 6)] && m_cell.m_bAlive[cell(5, 6)] && m_cell.m_bAlive[cell(6, 6)]);
		assertFalse(m_cell.m_bAlive[cell(5, 5)]);
		for (int c : block)
			assertTrue(m_cell.m_bAlive[c]);
		// A second generation turns the blinker back to its first position.
		m_cell.evaluate();
		assertTrue(m_cell.m_bAlive[cell(5, 5)] && m_cell.m_bAlive[cell(5, 7)]);
		assertFalse(m_cell.m_bAlive[cell(4, 6)]);
	}

	@Test
	public void pickTogglesOnlyCellsOfItsGeometry() {
		m_cell.pickInitial(new PvPickEvent(m_torus, 7, null, null));
		assertTrue(m_cell.m_bAlive[7]);
		assertEquals(m_torus.getElementColor(7), m_cell.m_aliveColor);
		// A pick on another geometry must not toggle the cell of the same index.
		m_cell.pickInitial(new PvPickEvent(new PgElementSet(3), 8, null, null));
		assertFalse(m_cell.m_bAlive[8]);
		// Picking cell 7 again kills it and leaves no live cell; reset must also leave none.
		m_cell.pickInitial(new PvPickEvent(m_torus, 7, null, null));
		assertEquals(0, m_cell.getNumAlive());
		m_cell.reset();
		assertEquals(0, m_cell.getNumAlive());
	}

	@Test
	public void setGeometryListensToPicksInItsDisplays() {
		PvDisplay disp = new PvDisplay();
		disp.addGeometry(m_torus);
		PnCellOperator cell = new PnCellOperator();
		cell.setGeometry(m_torus);
		assertTrue(cell.m_pickDisplay.contains(disp));
	}
}
