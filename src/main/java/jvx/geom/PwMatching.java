package jvx.geom;

import java.awt.Color;

import jv.geom.PgElementSet;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
 * Matching of triangles: neighbouring triangles are paired, a maximal matching, and each pair is
 * joined across its common edge to a quadrilateral. Triangles without partner stay.
 */
public class PwMatching extends PjWorkshop {

	/** Element set whose triangles are matched. */
	protected PgElementSet m_elementSet;
	/** Partner of each element in the matching, -1 if none. */
	protected int[] m_partner;
	/** Number of pairs in the matching. */
	protected int m_numPairs;

	/** Create the workshop. */
	public PwMatching() {
		super(PsConfig.getMessage(51085));
		if (getClass() == PwMatching.class)
			init();
	}

	/** Compute a matching of the triangles of the element set. */
	public void init() {
		super.init();
		if (m_elementSet != null)
			computeMatching();
	}

	/** Set the element set whose triangles are matched. */
	public void setGeometry(PgGeometry geom) {
		if (!(geom instanceof PgElementSet)) {
			PsDebug.warning("matching needs an element set");
			return;
		}
		super.setGeometry(geom);
		m_elementSet = (PgElementSet)geom;
	}

	/** Get the number of pairs of the matching. */
	public int getNumPairs() {
		return m_numPairs;
	}

	/** Get the number of triangles of the element set. */
	public int getNumTriangles() {
		int num = 0;
		for (int e = 0; e < m_elementSet.getNumElements(); e++)
			if (m_elementSet.getElement(e).getSize() == 3)
				num++;
		return num;
	}

	/** Unmatched triangle neighbours of a triangle. */
	private int numFree(int e) {
		int num = 0;
		int[] nb = m_elementSet.getNeighbour(e).m_data;
		for (int k = 0; k < nb.length; k++)
			if (isFree(nb[k]))
				num++;
		return num;
	}

	private boolean isFree(int e) {
		return e >= 0 && m_partner[e] == -1 && m_elementSet.getElement(e).getSize() == 3;
	}

	/**
	 * Pair triangles across common edges until no two unpaired triangles are neighbours: a
	 * triangle with the fewest unpaired neighbours takes its neighbour with the fewest.
	 */
	public void computeMatching() {
		int numEl = m_elementSet.getNumElements();
		m_elementSet.makeNeighbour();
		m_partner = new int[numEl];
		java.util.Arrays.fill(m_partner, -1);
		m_numPairs = 0;
		// Triangles in buckets by their number of unpaired triangle neighbours, checked lazily.
		java.util.PriorityQueue queue = new java.util.PriorityQueue();
		for (int e = 0; e < numEl; e++)
			if (isFree(e) && numFree(e) > 0)
				queue.add(Long.valueOf((long)numFree(e) * numEl + e));
		while (!queue.isEmpty()) {
			long key = ((Long)queue.poll()).longValue();
			int e = (int)(key % numEl);
			int deg = (int)(key / numEl);
			if (!isFree(e))
				continue;
			int free = numFree(e);
			if (free == 0)
				continue;
			if (free != deg) {
				queue.add(Long.valueOf((long)free * numEl + e));
				continue;
			}
			int[] nb = m_elementSet.getNeighbour(e).m_data;
			int best = -1;
			for (int k = 0; k < nb.length; k++)
				if (isFree(nb[k]) && (best < 0 || numFree(nb[k]) < numFree(best)))
					best = nb[k];
			m_partner[e] = best;
			m_partner[best] = e;
			m_numPairs++;
			int[][] touched = {m_elementSet.getNeighbour(e).m_data, m_elementSet.getNeighbour(best).m_data};
			for (int t = 0; t < 2; t++)
				for (int k = 0; k < touched[t].length; k++)
					if (isFree(touched[t][k]))
						queue.add(Long.valueOf((long)numFree(touched[t][k]) * numEl + touched[t][k]));
		}
	}

	/**
	 * Join each pair of the matching to a quadrilateral with the orientation of its first
	 * triangle, keeping the unmatched elements, and compute a new matching.
	 */
	public void match() {
		if (m_partner == null)
			computeMatching();
		int numEl = m_elementSet.getNumElements();
		PiVector[] elem = new PiVector[numEl - m_numPairs];
		Color[] color = m_elementSet.hasElementColors() ? new Color[elem.length] : null;
		int num = 0;
		for (int e = 0; e < numEl; e++) {
			int p = m_partner[e];
			if (p >= 0 && p < e)
				continue;
			int[] el = m_elementSet.getElement(e).m_data;
			if (p < 0)
				elem[num] = (PiVector)m_elementSet.getElement(e).clone();
			else {
				int k = 0;
				while (m_elementSet.getNeighbour(e).m_data[k] != p)
					k++;
				int a = el[k], b = el[(k + 1) % 3], c = el[(k + 2) % 3];
				int[] pl = m_elementSet.getElement(p).m_data;
				int d = pl[0] + pl[1] + pl[2] - b - c;
				elem[num] = new PiVector(4);
				elem[num].m_data[0] = a;
				elem[num].m_data[1] = b;
				elem[num].m_data[2] = d;
				elem[num].m_data[3] = c;
			}
			if (color != null)
				color[num] = m_elementSet.getElementColor(e);
			num++;
		}
		boolean bNormals = m_elementSet.hasElementNormals();
		m_elementSet.setNumElements(0);
		m_elementSet.setNumElements(num);
		for (int e = 0; e < num; e++) {
			m_elementSet.setElement(e, elem[e]);
			if (color != null)
				m_elementSet.setElementColor(e, color[e]);
		}
		m_elementSet.assureDimOfElements();
		if (bNormals)
			m_elementSet.makeElementNormals();
		computeMatching();
	}
}
