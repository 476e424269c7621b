package jvx.geom;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Random;

import jv.object.PsConfig;
import jv.project.PvDisplayIf;
import jv.project.PvPickEvent;

/**
 * Minesweeper on the elements of a surface. A cell is an element, its neighbours are the elements
 * sharing a vertex with it. A pick on a covered cell uncovers it: a mine ends the game, otherwise
 * the cell shows the number of neighbouring mines by its colour, and a cell without neighbouring
 * mines uncovers its neighbours in turn. Uncovering every safe cell wins. A pick while a key is
 * held in the display marks or unmarks the picked cell as suspected mine.
 */
public class PnMinesweeper extends PnCellOperator implements KeyListener {

	/** Game state: playing. */
	public static final int PLAYING = 0;
	/** Game state: a mine was uncovered. */
	public static final int LOST = 1;
	/** Game state: all safe cells are uncovered. */
	public static final int WON = 2;

	/** Colours of uncovered cells by the number of neighbouring mines, the last for all higher. */
	public static final Color[] COUNT_COLOR = {
		Color.white, new Color(170, 230, 170), new Color(240, 240, 110), new Color(250, 190, 90),
		new Color(250, 130, 90), new Color(230, 80, 160), new Color(170, 80, 220)};
	/** Colour of covered cells. */
	protected Color m_coveredColor = new Color(150, 150, 150);
	/** Colour of marked cells. */
	protected Color m_markedColor = new Color(60, 100, 255);
	/** Colour of shown mines. */
	protected Color m_mineColor = Color.black;

	/** Share of cells holding a mine. */
	protected double m_mineShare = 0.15;
	/** Mines of the cells. */
	protected boolean[] m_bMine;
	/** Uncovered cells. */
	protected boolean[] m_bOpen;
	/** Cells marked as suspected mines. */
	protected boolean[] m_bMarked;
	/** Number of mines. */
	protected int m_numMines;
	/** Game state. */
	protected int m_state;
	/** Flag whether a key is held in the display. */
	protected boolean m_bKeyDown;
	/** Random generator placing the mines. */
	protected Random m_random = new Random();

	/** Create a game. */
	public PnMinesweeper() {
		super();
		setName(PsConfig.getMessage(51012));
		if (getClass() == PnMinesweeper.class)
			init();
	}

	/** Start a new game: mines on a random share of the cells, all cells covered. */
	public void init() {
		super.init();
		if (m_elementSet == null)
			return;
		int num = getNumCells();
		m_bMine = new boolean[num];
		m_bOpen = new boolean[num];
		m_bMarked = new boolean[num];
		m_numMines = Math.max(1, Math.min(num - 1, (int)Math.round(m_mineShare * num)));
		for (int placed = 0; placed < m_numMines; ) {
			int c = m_random.nextInt(num);
			if (!m_bMine[c]) {
				m_bMine[c] = true;
				placed++;
			}
		}
		m_state = PLAYING;
		colorCells();
	}

	/** Get the game state, PLAYING, LOST or WON. */
	public int getState() {
		return m_state;
	}

	/** Get the number of mines less the number of marked cells. */
	public int getNumMinesLeft() {
		int marked = 0;
		for (int i = 0; m_bMarked != null && i < m_bMarked.length; i++)
			if (m_bMarked[i])
				marked++;
		return m_numMines - marked;
	}

	/** Get the number of mines among the neighbours of a cell. */
	public int getNumNeighbourMines(int cell) {
		int num = 0;
		for (int i = 0; i < m_cellNeighbour[cell].length; i++)
			if (m_bMine[m_cellNeighbour[cell][i]])
				num++;
		return num;
	}

	/**
	 * Uncover a covered, unmarked cell while playing; a cell without neighbouring mines uncovers
	 * its neighbours in turn. Returns false if nothing was uncovered.
	 */
	public boolean uncover(int cell) {
		if (m_state != PLAYING || m_bOpen[cell] || m_bMarked[cell])
			return false;
		if (m_bMine[cell]) {
			m_bOpen[cell] = true;
			m_state = LOST;
		} else {
			int[] stack = new int[getNumCells()];
			int top = 0;
			m_bOpen[cell] = true;
			stack[top++] = cell;
			while (top > 0) {
				int c = stack[--top];
				if (getNumNeighbourMines(c) != 0)
					continue;
				for (int i = 0; i < m_cellNeighbour[c].length; i++) {
					int n = m_cellNeighbour[c][i];
					if (!m_bOpen[n] && !m_bMarked[n]) {
						m_bOpen[n] = true;
						stack[top++] = n;
					}
				}
			}
			int open = 0;
			for (int i = 0; i < m_bOpen.length; i++)
				if (m_bOpen[i])
					open++;
			if (open == getNumCells() - m_numMines)
				m_state = WON;
		}
		colorCells();
		return true;
	}

	/** Mark or unmark a covered cell as suspected mine while playing. */
	public boolean toggleMark(int cell) {
		if (m_state != PLAYING || m_bOpen[cell])
			return false;
		m_bMarked[cell] = !m_bMarked[cell];
		colorCells();
		return true;
	}

	/** Colour covered, marked and uncovered cells; after the end of a game all mines show. */
	protected void colorCells() {
		if (m_elementSet == null || m_bMine == null)
			return;
		m_elementSet.assureElementColors();
		for (int c = 0; c < m_bMine.length; c++) {
			Color color;
			if (m_bMine[c] && (m_bOpen[c] || m_state != PLAYING))
				color = m_mineColor;
			else if (m_bOpen[c])
				color = COUNT_COLOR[Math.min(getNumNeighbourMines(c), COUNT_COLOR.length - 1)];
			else if (m_bMarked[c])
				color = m_markedColor;
			else
				color = m_coveredColor;
			m_elementSet.setElementColor(c, color);
		}
	}

	/** Uncover the picked cell, or mark it while a key is held. */
	public void pickInitial(PvPickEvent event) {
		if (event.getGeometry() != m_elementSet || event.getElementInd() < 0
			|| event.getElementInd() >= getNumCells())
			return;
		int cell = event.getElementInd();
		if (m_bKeyDown ? toggleMark(cell) : uncover(cell))
			update(this);
	}

	/** Note that a key is held. */
	public void keyPressed(KeyEvent event) {
		m_bKeyDown = true;
	}

	/** Note that no key is held. */
	public void keyReleased(KeyEvent event) {
		m_bKeyDown = false;
	}

	/** Set the display whose keys mark cells, in place of the previous one. */
	public void setDisplay(PvDisplayIf display) {
		if (m_display != null)
			m_display.removeKeyListener(this);
		super.setDisplay(display);
		if (display != null)
			display.addKeyListener(this);
	}

	/** Stop taking the display's keys, then close. */
	public void close() {
		setDisplay(null);
		super.close();
	}

	/** Typed keys have no effect. */
	public void keyTyped(KeyEvent event) {
	}
}
