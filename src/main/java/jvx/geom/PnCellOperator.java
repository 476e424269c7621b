package jvx.geom;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Vector;

import jv.geom.PgElementSet;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;
import jv.project.PvPickEvent;
import jv.project.PvPickListenerIf;
import jvx.project.PjWorkshop;

/**
 * Cell operator: Conway's game of life on the elements of a surface. A cell is an element, its
 * neighbours are the elements sharing a vertex with it. A cell is born with three live neighbours
 * and survives with two or three. A pick in a display toggles the picked cell.
 */
public class PnCellOperator extends PjWorkshop implements PvPickListenerIf, Runnable {

	/** Element set whose elements are the cells. */
	protected PgElementSet m_elementSet;
	/** Live state of each cell. */
	protected boolean[] m_bAlive;
	/** Cells sharing a vertex with each cell. */
	protected int[][] m_cellNeighbour;
	/** Colour of live cells. */
	protected Color m_aliveColor = new Color(220, 30, 30);
	/** Colour of dead cells. */
	protected Color m_deadColor = new Color(235, 235, 200);
	/** Delay between generations while running, in milliseconds. */
	protected int m_delay = 200;
	/** Displays at which picks were requested. */
	protected Vector m_pickDisplay = new Vector();
	/** Thread stepping generations while running. */
	protected transient Thread m_thread;

	/** Create a cell operator. */
	public PnCellOperator() {
		super(PsConfig.getMessage(51011));
		if (getClass() == PnCellOperator.class)
			init();
	}

	/** Clear all cells. */
	public void init() {
		super.init();
		if (m_elementSet == null)
			return;
		m_bAlive = new boolean[m_elementSet.getNumElements()];
		colorCells();
	}

	/** Set the element set whose elements are the cells; other geometries are refused. */
	public void setGeometry(PgGeometry geom) {
		if (!(geom instanceof PgElementSet)) {
			PsDebug.warning("cell operator needs an element set");
			return;
		}
		super.setGeometry(geom);
		m_elementSet = (PgElementSet)geom;
		makeCellNeighbours();
		m_bAlive = new boolean[m_elementSet.getNumElements()];
		m_elementSet.showElementColors(true);
		colorCells();
		requestPick();
	}

	/** Compute for each element the elements sharing a vertex with it. */
	protected void makeCellNeighbours() {
		int numEl = m_elementSet.getNumElements();
		int numVert = m_elementSet.getNumVertices();
		Vector[] star = new Vector[numVert];
		for (int e = 0; e < numEl; e++) {
			int[] el = m_elementSet.getElement(e).m_data;
			for (int k = 0; k < el.length; k++) {
				if (star[el[k]] == null)
					star[el[k]] = new Vector();
				star[el[k]].addElement(Integer.valueOf(e));
			}
		}
		m_cellNeighbour = new int[numEl][];
		for (int e = 0; e < numEl; e++) {
			java.util.LinkedHashSet nb = new java.util.LinkedHashSet();
			int[] el = m_elementSet.getElement(e).m_data;
			for (int k = 0; k < el.length; k++)
				nb.addAll(star[el[k]]);
			nb.remove(Integer.valueOf(e));
			m_cellNeighbour[e] = new int[nb.size()];
			int i = 0;
			for (Object o : nb)
				m_cellNeighbour[e][i++] = ((Integer)o).intValue();
		}
	}

	/** Get the number of cells. */
	public int getNumCells() {
		return m_bAlive == null ? 0 : m_bAlive.length;
	}

	/** Get the number of live cells. */
	public int getNumAlive() {
		int num = 0;
		for (int i = 0; i < getNumCells(); i++)
			if (m_bAlive[i])
				num++;
		return num;
	}

	/** Set the state of a cell. */
	public void setAlive(int cell, boolean flag) {
		m_bAlive[cell] = flag;
		m_elementSet.setElementColor(cell, flag ? m_aliveColor : m_deadColor);
	}

	/** Apply the rule once to all cells at the same time and colour them. */
	public synchronized void evaluate() {
		if (m_elementSet == null)
			return;
		int num = getNumCells();
		boolean[] next = new boolean[num];
		for (int c = 0; c < num; c++) {
			int alive = 0;
			for (int i = 0; i < m_cellNeighbour[c].length; i++)
				if (m_bAlive[m_cellNeighbour[c][i]])
					alive++;
			next[c] = alive == 3 || (alive == 2 && m_bAlive[c]);
		}
		m_bAlive = next;
		colorCells();
		update(this);
	}

	/** Colour each cell by its state. */
	protected void colorCells() {
		if (m_elementSet == null || m_bAlive == null)
			return;
		m_elementSet.assureElementColors();
		for (int c = 0; c < m_bAlive.length; c++)
			m_elementSet.setElementColor(c, m_bAlive[c] ? m_aliveColor : m_deadColor);
	}

	/**
	 * Set the five cells of a glider at a cell of a quadrilateral mesh. The glider's x-direction
	 * crosses neighbour slot orientation (0..3) of the cell, its y-direction the next slot; the
	 * walk follows the neighbour slots from cell to cell.
	 */
	public void markGlider(int cell, int orientation) {
		if (m_elementSet == null || m_elementSet.getNeighbours() == null)
			return;
		if (m_elementSet.getElement(cell).getSize() != 4) {
			PsDebug.warning("glider needs quadrilateral cells");
			return;
		}
		int[][] glider = {{0, 1}, {1, 0}, {-1, -1}, {0, -1}, {1, -1}};
		for (int i = 0; i < glider.length; i++) {
			int c = walk(cell, orientation % 4, glider[i][0], glider[i][1]);
			if (c >= 0)
				setAlive(c, true);
		}
	}

	/**
	 * Walk dx cells in x-direction and then dy cells in y-direction from a cell whose x-direction
	 * is the given neighbour slot. Returns -1 at the boundary.
	 */
	protected int walk(int cell, int xSlot, int dx, int dy) {
		int[] state = {cell, xSlot};
		for (int i = 0; i < Math.abs(dx); i++)
			if (!step(state, dx > 0 ? 0 : 2))
				return -1;
		for (int i = 0; i < Math.abs(dy); i++)
			if (!step(state, dy > 0 ? 1 : 3))
				return -1;
		return state[0];
	}

	/**
	 * Move state = {cell, xSlot} across the slot at offset d from the x-slot, and turn the frame so
	 * that it points the same way in the new cell.
	 */
	private boolean step(int[] state, int d) {
		int cell = state[0];
		int s = (state[1] + d) % 4;
		int nb = m_elementSet.getNeighbour(cell).m_data[s];
		if (nb < 0)
			return false;
		int[] el = m_elementSet.getElement(cell).m_data;
		int a = el[(s + 1) % 4], b = el[(s + 2) % 4];
		int[] nel = m_elementSet.getElement(nb).m_data;
		for (int t = 0; t < 4; t++) {
			int na = nel[(t + 1) % 4], nbv = nel[(t + 2) % 4];
			if ((na == a && nbv == b) || (na == b && nbv == a)) {
				// Slot t leads back, so slot t+2 continues in direction d.
				state[0] = nb;
				state[1] = ((t + 2 - d) % 4 + 4) % 4;
				return true;
			}
		}
		return false;
	}

	/** Toggle the picked cell of this operator's element set. */
	public void pickInitial(PvPickEvent event) {
		if (event.getGeometry() != m_elementSet || event.getElementInd() < 0
			|| event.getElementInd() >= getNumCells())
			return;
		int cell = event.getElementInd();
		setAlive(cell, !m_bAlive[cell]);
		update(this);
	}

	/** Receive picks from the displays of the element set and the workshop's display. */
	public void requestPick() {
		if (m_elementSet == null)
			return;
		for (Enumeration en = m_elementSet.getDisplays(); en.hasMoreElements(); )
			addPickDisplay((PvDisplayIf)en.nextElement());
		if (m_display != null)
			addPickDisplay(m_display);
	}

	private void addPickDisplay(PvDisplayIf disp) {
		disp.addPickListener(this);
		if (!m_pickDisplay.contains(disp))
			m_pickDisplay.addElement(disp);
	}

	/** Stop receiving picks. */
	public void releasePick() {
		for (int i = 0; i < m_pickDisplay.size(); i++)
			((PvDisplayIf)m_pickDisplay.elementAt(i)).removePickListener(this);
		m_pickDisplay.removeAllElements();
	}

	/** Check whether generations are stepped in the background. */
	public boolean isRunning() {
		return m_thread != null;
	}

	/** Start stepping generations in the background. */
	public synchronized void start() {
		if (m_thread != null || m_elementSet == null)
			return;
		m_thread = new Thread(this, "cell operator");
		m_thread.setDaemon(true);
		m_thread.start();
		update(this);
	}

	/** Stop stepping generations. */
	public synchronized void stop() {
		if (m_thread == null)
			return;
		m_thread = null;
		update(this);
	}

	/** Step generations until stopped. */
	public void run() {
		Thread me = Thread.currentThread();
		while (m_thread == me) {
			evaluate();
			try {
				Thread.sleep(m_delay);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Stop running and picking, then close. */
	public void close() {
		stop();
		releasePick();
		super.close();
	}
}
