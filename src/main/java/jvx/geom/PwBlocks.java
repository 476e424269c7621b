package jvx.geom;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Vector;

import jv.geom.PgElementSet;
import jv.number.PuDouble;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;
import jv.project.PvPickEvent;
import jv.project.PvPickListenerIf;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
 * Construction blocks: a pick on an element of the surface puts a block on it, the element
 * extruded outward along its normal by the block height. The top of the block takes the place of
 * the element, so a pick on a block stacks another one. Reset removes all blocks.
 */
public class PwBlocks extends PjWorkshop implements PvPickListenerIf {

	/** Element set the blocks are built on. */
	protected PgElementSet m_elementSet;
	/** Element set as it was given, without blocks. */
	protected PgElementSet m_original;
	/** Height of a block. */
	protected PuDouble m_height;
	/** Number of blocks built. */
	protected int m_numBlocks;
	/** Displays at which picks were requested. */
	protected Vector m_pickDisplay = new Vector();

	/** Create the workshop. */
	public PwBlocks() {
		super(PsConfig.getMessage(51043));
		m_height = new PuDouble("Block Height", this);
		if (getClass() == PwBlocks.class)
			init();
	}

	/** Remove all blocks and set the block height to the mean edge length. */
	public void init() {
		super.init();
		m_numBlocks = 0;
		double len = 1.;
		if (m_elementSet != null) {
			m_elementSet.copy(m_original);
			len = meanEdgeLength(m_elementSet);
		}
		m_height.setDefBounds(0., 4. * len, len / 100., len / 10.);
		m_height.setDefValue(len);
		m_height.init();
	}

	/** Set the element set to build on and receive picks from its displays. */
	public void setGeometry(PgGeometry geom) {
		if (!(geom instanceof PgElementSet)) {
			PsDebug.warning("construction blocks need an element set");
			return;
		}
		super.setGeometry(geom);
		m_elementSet = (PgElementSet)geom;
		m_original = (PgElementSet)m_elementSet.clone();
		requestPick();
	}

	/** Get the number of blocks built since the last reset. */
	public int getNumBlocks() {
		return m_numBlocks;
	}

	/** Mean length of the element edges. */
	private static double meanEdgeLength(PgElementSet geom) {
		double sum = 0.;
		int num = 0;
		for (int e = 0; e < geom.getNumElements(); e++) {
			int[] el = geom.getElement(e).m_data;
			for (int k = 0; k < el.length; k++, num++)
				sum += PdVector.dist(geom.getVertex(el[k]), geom.getVertex(el[(k + 1) % el.length]));
		}
		return num > 0 && sum > 0. ? sum / num : 1.;
	}

	/**
	 * Put a block on an element: its vertices are moved out along its normal by the block height
	 * to a new top, which replaces the element, and a side quadrilateral joins each edge to the top.
	 */
	public void addBlock(int ind) {
		int[] el = m_elementSet.getElement(ind).m_data.clone();
		int n = el.length;
		int dim = m_elementSet.getDimOfVertices();
		if (dim < 3) {
			PsDebug.warning("blocks need vertices in dimension 3");
			return;
		}
		// Newell normal of the element.
		double[] nrm = new double[3];
		for (int k = 0; k < n; k++) {
			double[] a = m_elementSet.getVertex(el[k]).m_data, b = m_elementSet.getVertex(el[(k + 1) % n]).m_data;
			nrm[0] += (a[1] - b[1]) * (a[2] + b[2]);
			nrm[1] += (a[2] - b[2]) * (a[0] + b[0]);
			nrm[2] += (a[0] - b[0]) * (a[1] + b[1]);
		}
		double len = Math.sqrt(nrm[0] * nrm[0] + nrm[1] * nrm[1] + nrm[2] * nrm[2]);
		if (len == 0.) {
			PsDebug.warning("element " + ind + " has no normal");
			return;
		}
		double h = m_height.getValue() / len;
		int[] top = new int[n];
		for (int k = 0; k < n; k++) {
			PdVector p = (PdVector)m_elementSet.getVertex(el[k]).clone();
			for (int d = 0; d < 3; d++)
				p.m_data[d] += h * nrm[d];
			top[k] = m_elementSet.addVertex(p);
		}
		Color color = m_elementSet.hasElementColors() ? m_elementSet.getElementColor(ind) : null;
		m_elementSet.setElement(ind, vector(top));
		int numEl = m_elementSet.getNumElements();
		m_elementSet.setNumElements(numEl + n);
		for (int k = 0; k < n; k++) {
			int k1 = (k + 1) % n;
			m_elementSet.setElement(numEl + k, vector(new int[] {el[k], el[k1], top[k1], top[k]}));
			if (color != null)
				m_elementSet.setElementColor(numEl + k, color);
		}
		m_elementSet.assureDimOfElements();
		if (m_elementSet.getNeighbours() != null)
			m_elementSet.makeNeighbour();
		if (m_elementSet.hasElementNormals())
			m_elementSet.makeElementNormals();
		if (m_elementSet.hasVertexNormals())
			m_elementSet.makeVertexNormals();
		m_numBlocks++;
	}

	private static PiVector vector(int[] ind) {
		PiVector v = new PiVector(ind.length);
		System.arraycopy(ind, 0, v.m_data, 0, ind.length);
		return v;
	}

	/** Put a block on the picked element of the element set. */
	public void pickInitial(PvPickEvent event) {
		if (m_elementSet == null || event.getGeometry() != m_elementSet || event.getElementInd() < 0
			|| event.getElementInd() >= m_elementSet.getNumElements())
			return;
		addBlock(event.getElementInd());
		update(this);
	}

	/** Receive picks from the displays of the element set and the workshop's display. */
	public void requestPick() {
		Vector disp = new Vector();
		for (Enumeration en = m_elementSet.getDisplays(); en.hasMoreElements(); )
			disp.addElement(en.nextElement());
		if (m_display != null)
			disp.addElement(m_display);
		for (int i = 0; i < disp.size(); i++) {
			PvDisplayIf d = (PvDisplayIf)disp.elementAt(i);
			d.addPickListener(this);
			if (!m_pickDisplay.contains(d))
				m_pickDisplay.addElement(d);
		}
	}

	/** Stop receiving picks. */
	public void releasePick() {
		for (int i = 0; i < m_pickDisplay.size(); i++)
			((PvDisplayIf)m_pickDisplay.elementAt(i)).removePickListener(this);
		m_pickDisplay.removeAllElements();
	}

	/** Stop picking, then close. */
	public void close() {
		releasePick();
		super.close();
		m_elementSet = null;
	}
}
