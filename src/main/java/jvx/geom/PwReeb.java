package jvx.geom;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;

import jv.geom.PgElementSet;
import jv.geom.PgPolygonSet;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuMath;

import jvx.project.PjWorkshop;

/**
 * Reeb graph of the height function, the last vertex coordinate, on an element set: its nodes
 * are the critical vertices, its arcs the components of the level sets between them. The
 * function is linear on the triangles of each element's fan, and equal heights are ordered by
 * vertex index. A vertex is regular if the vertices of its link below it, and those above it,
 * form one nonempty connected part each; all other vertices are critical.
 * <p>
 * Between two consecutive critical heights the preimage of the open interval falls into
 * components, the pieces of arcs, found from the triangles it meets, joined across the edges it
 * meets. At a critical height the pieces that do not reach the critical vertex continue into
 * the pieces below them. The graph is shown as a polygon set from node to node through the
 * centres of its pieces.
 */
public class PwReeb extends PjWorkshop {

	/** Surface whose height function is analysed. */
	protected PgElementSet m_elemSet;
	/** Reeb graph: the nodes first, one polygon per arc. */
	protected PgPolygonSet m_graph;
	/** Critical vertices of the surface, in increasing height. */
	protected PiVector m_critical = new PiVector(0);
	/** Number of arcs. */
	protected int m_numArcs;

	/** Create the workshop. */
	public PwReeb() {
		super(PsConfig.getMessage(51041));
		m_graph = new PgPolygonSet(3);
		m_graph.setName(PsConfig.getMessage(51041));
		m_graph.setGlobalPolygonColor(Color.red);
		if (getClass() == PwReeb.class)
			init();
	}

	/** Show the graph in the display. */
	public void setDisplay(PvDisplayIf display) {
		if (m_display != null)
			m_display.removeGeometry(m_graph);
		super.setDisplay(display);
		if (display != null)
			display.addGeometry(m_graph);
	}

	/** Set the surface and compute its Reeb graph. */
	public void setGeometry(PgGeometry geom) {
		if (!(geom instanceof PgElementSet)) {
			PsDebug.warning("geometry is no element set");
			return;
		}
		super.setGeometry(geom);
		m_elemSet = (PgElementSet)geom;
		computeReebGraph();
	}

	/** Recompute the graph when the workshop changes. */
	public boolean update(Object event) {
		if (event == this)
			computeReebGraph();
		return super.update(event);
	}

	/** Compute the critical vertices and the arcs into the graph. */
	public void computeReebGraph() {
		if (m_elemSet == null)
			return;
		int nov = m_elemSet.getNumVertices();
		int dim = m_elemSet.getDimOfVertices();
		PdVector[] vertex = m_elemSet.getVertices();
		// Triangles of the element fans.
		int not = 0;
		for (int e = 0; e < m_elemSet.getNumElements(); e++)
			not += Math.max(m_elemSet.getElement(e).getSize() - 2, 0);
		int[][] tri = new int[not][];
		not = 0;
		for (int e = 0; e < m_elemSet.getNumElements(); e++) {
			int[] el = m_elemSet.getElement(e).m_data;
			for (int k = 1; k + 1 < el.length; k++)
				tri[not++] = new int[] {el[0], el[k], el[k + 1]};
		}
		// Rank of each vertex in the order of height, equal heights by index.
		Integer[] order = new Integer[nov];
		for (int i = 0; i < nov; i++)
			order[i] = Integer.valueOf(i);
		Arrays.sort(order, new java.util.Comparator() {
			public int compare(Object a, Object b) {
				int ia = ((Integer)a).intValue(), ib = ((Integer)b).intValue();
				int c = Double.compare(vertex[ia].m_data[dim - 1], vertex[ib].m_data[dim - 1]);
				return c != 0 ? c : Integer.compare(ia, ib);
			}
		});
		int[] rank = new int[nov];
		for (int i = 0; i < nov; i++)
			rank[order[i].intValue()] = i;
		// Link edges of each vertex.
		PiVector[] link = new PiVector[nov];
		for (int i = 0; i < nov; i++)
			link[i] = new PiVector(0);
		for (int t = 0; t < not; t++) {
			for (int k = 0; k < 3; k++) {
				link[tri[t][k]].addEntry(tri[t][(k + 1) % 3]);
				link[tri[t][k]].addEntry(tri[t][(k + 2) % 3]);
			}
		}
		// Ranks of the critical vertices in increasing order.
		int numCrit = 0;
		int[] critRank = new int[nov];
		for (int r = 0; r < nov; r++) {
			int v = order[r].intValue();
			if (link[v].getSize() > 0 && !isRegular(v, link[v], rank))
				critRank[numCrit++] = r;
		}
		m_critical.setSize(numCrit);
		for (int c = 0; c < numCrit; c++)
			m_critical.m_data[c] = order[critRank[c]].intValue();
		// Triangles on each side of each edge.
		HashMap edgeTri = new HashMap();
		for (int t = 0; t < not; t++) {
			for (int k = 0; k < 3; k++) {
				Long key = edgeKey(tri[t][k], tri[t][(k + 1) % 3], nov);
				PiVector list = (PiVector)edgeTri.get(key);
				if (list == null)
					edgeTri.put(key, list = new PiVector(0));
				list.addEntry(t);
			}
		}
		// Pieces of arcs: for each slab between consecutive critical ranks the component of
		// each triangle meeting it, numbered over all slabs.
		int[][] piece = new int[Math.max(numCrit - 1, 0)][];
		int numPieces = 0;
		int[] root = new int[not];
		for (int s = 0; s + 1 < numCrit; s++) {
			int lo = critRank[s], hi = critRank[s + 1];
			for (int t = 0; t < not; t++)
				root[t] = t;
			for (java.util.Iterator it = edgeTri.entrySet().iterator(); it.hasNext(); ) {
				java.util.Map.Entry entry = (java.util.Map.Entry)it.next();
				long key = ((Long)entry.getKey()).longValue();
				int ra = rank[(int)(key / (nov + 1))], rb = rank[(int)(key % (nov + 1))];
				if (Math.min(ra, rb) >= hi || Math.max(ra, rb) <= lo)
					continue;
				PiVector list = (PiVector)entry.getValue();
				for (int j = 1; j < list.getSize(); j++)
					PuMath.union(root, list.m_data[0], list.m_data[j]);
			}
			piece[s] = new int[not];
			Arrays.fill(piece[s], -1);
			int[] number = new int[not];
			Arrays.fill(number, -1);
			for (int t = 0; t < not; t++) {
				int min = Math.min(rank[tri[t][0]], Math.min(rank[tri[t][1]], rank[tri[t][2]]));
				int max = Math.max(rank[tri[t][0]], Math.max(rank[tri[t][1]], rank[tri[t][2]]));
				if (min >= hi || max <= lo)
					continue;
				int r = PuMath.find(root, t);
				if (number[r] < 0)
					number[r] = numPieces++;
				piece[s][t] = number[r];
			}
		}
		// Position of each piece: the centre of its triangles. Ends of each piece: the critical
		// vertex it reaches below and above, else -1.
		double[][] centre = new double[numPieces][dim];
		int[] count = new int[numPieces];
		int[] bottom = new int[numPieces], top = new int[numPieces];
		Arrays.fill(bottom, -1);
		Arrays.fill(top, -1);
		for (int s = 0; s + 1 < numCrit; s++) {
			for (int t = 0; t < not; t++) {
				int p = piece[s][t];
				if (p < 0)
					continue;
				count[p]++;
				for (int k = 0; k < 3; k++) {
					for (int d = 0; d < dim; d++)
						centre[p][d] += vertex[tri[t][k]].m_data[d] / 3.;
					if (rank[tri[t][k]] == critRank[s])
						bottom[p] = s;
					if (rank[tri[t][k]] == critRank[s + 1])
						top[p] = s + 1;
				}
			}
		}
		// A piece not reaching the critical vertex below continues the piece below it, with which
		// it shares the triangles across the critical height.
		int[] arc = new int[numPieces];
		for (int p = 0; p < numPieces; p++)
			arc[p] = p;
		for (int s = 1; s + 1 < numCrit; s++)
			for (int t = 0; t < not; t++)
				if (piece[s][t] >= 0 && piece[s - 1][t] >= 0 && bottom[piece[s][t]] < 0)
					PuMath.union(arc, piece[s][t], piece[s - 1][t]);
		// Arcs through the centres of their pieces, from bottom to top.
		PiVector[] arcPoly = new PiVector[numPieces];
		m_numArcs = 0;
		for (int p = 0; p < numPieces; p++) {
			int a = PuMath.find(arc, p);
			if (arcPoly[a] == null) {
				arcPoly[a] = new PiVector(0);
				m_numArcs++;
			}
			if (bottom[p] >= 0)
				arcPoly[a].addEntry(bottom[p]);
		}
		m_graph.setDimOfVertices(dim);
		m_graph.setNumVertices(numCrit + numPieces);
		m_graph.setNumPolygons(0);
		for (int c = 0; c < numCrit; c++)
			m_graph.setVertex(c, vertex[m_critical.m_data[c]]);
		for (int p = 0; p < numPieces; p++) {
			PdVector pos = m_graph.getVertex(numCrit + p);
			for (int d = 0; d < dim; d++)
				pos.m_data[d] = centre[p][d] / count[p];
		}
		// Pieces are numbered slab by slab, so each arc meets its pieces from bottom to top.
		for (int p = 0; p < numPieces; p++)
			arcPoly[PuMath.find(arc, p)].addEntry(numCrit + p);
		for (int p = 0; p < numPieces; p++) {
			if (top[p] >= 0)
				arcPoly[PuMath.find(arc, p)].addEntry(top[p]);
		}
		for (int p = 0; p < numPieces; p++)
			if (arcPoly[p] != null)
				m_graph.addPolygon(arcPoly[p]);
		m_graph.update(m_graph);
	}

	/**
	 * Whether a vertex is regular: its link vertices below it, and those above it, each form one
	 * nonempty part connected by link edges. The link is given as pairs of vertices.
	 */
	private static boolean isRegular(int v, PiVector link, int[] rank) {
		int size = link.getSize();
		// Classes of the places in the link; places of the same vertex are one class.
		int[] root = new int[size];
		for (int i = 0; i < size; i++) {
			root[i] = i;
			for (int j = 0; j < i; j++)
				if (link.m_data[j] == link.m_data[i])
					PuMath.union(root, i, j);
		}
		for (int i = 0; i + 1 < size; i += 2) {
			int a = link.m_data[i], b = link.m_data[i + 1];
			if ((rank[a] < rank[v]) == (rank[b] < rank[v]))
				PuMath.union(root, i, i + 1);
		}
		int lower = 0, upper = 0;
		for (int i = 0; i < size; i++) {
			if (PuMath.find(root, i) != i)
				continue;
			if (rank[link.m_data[i]] < rank[v])
				lower++;
			else
				upper++;
		}
		return lower == 1 && upper == 1;
	}

	private static Long edgeKey(int a, int b, int nov) {
		return Long.valueOf((long)Math.min(a, b) * (nov + 1) + Math.max(a, b));
	}

	/** Remove the graph from the display. */
	public void close() {
		if (m_display != null)
			m_display.removeGeometry(m_graph);
		m_elemSet = null;
		super.close();
	}
}
