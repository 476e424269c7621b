package jvx.geom;

import jv.geom.PgElementEdge;
import jv.geom.PgElementSet;
import jv.geom.PgPolygonSet;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.vecmath.PiVector;
import jv.vecmath.PuMath;

import jvx.project.PjWorkshop;

/**
 * Topology of an element set: Euler characteristic, genus, number of boundary curves and of
 * components, and orientability. The genus of an orientable mesh is (2c-b-chi)/2, that of a
 * non-orientable mesh the number 2c-b-chi of its cross-caps, with c components and b
 * boundary curves.
 */
public class PwTopology extends PjWorkshop {

	/** Mesh whose topology is shown. */
	protected PgElementSet m_elemSet;
	/** Euler characteristic V-E+F. */
	protected int m_euler;
	/** Genus. */
	protected int m_genus;
	/** Number of boundary curves. */
	protected int m_numBoundaries;
	/** Number of connected components. */
	protected int m_numComponents;
	/** Flag whether the mesh can be oriented consistently. */
	protected boolean m_bOrientable;

	/** Create the workshop. */
	public PwTopology() {
		super(PsConfig.getMessage(51039));
		if (getClass() == PwTopology.class)
			init();
	}

	/** Set the mesh and compute its topology. */
	public void setGeometry(PgGeometry geom) {
		if (!(geom instanceof PgElementSet)) {
			PsDebug.warning("geometry is no element set");
			return;
		}
		super.setGeometry(geom);
		m_elemSet = (PgElementSet)geom;
		computeTopology();
	}

	/** Recompute the topology when the workshop changes. */
	public boolean update(Object event) {
		if (event == this)
			computeTopology();
		return super.update(event);
	}

	/** Compute the topological numbers of the mesh. */
	public void computeTopology() {
		if (m_elemSet == null)
			return;
		int nov = m_elemSet.getNumVertices();
		int noe = m_elemSet.getNumElements();
		PgElementEdge[] edge = m_elemSet.getEdgeList();
		// Vertices and components are counted over the vertices that elements use.
		int[] root = new int[nov];
		boolean[] used = new boolean[nov];
		for (int i = 0; i < nov; i++)
			root[i] = i;
		for (int e = 0; e < noe; e++) {
			int[] el = m_elemSet.getElement(e).m_data;
			for (int k = 0; k < el.length; k++) {
				used[el[k]] = true;
				PuMath.union(root, el[k], el[(k + 1) % el.length]);
			}
		}
		int numVert = 0;
		m_numComponents = 0;
		for (int i = 0; i < nov; i++) {
			if (used[i])
				numVert++;
			if (used[i] && PuMath.find(root, i) == i)
				m_numComponents++;
		}
		m_euler = numVert - edge.length + noe;
		// Boundary curves are the components of the graph of edges lying in one element only.
		for (int i = 0; i < nov; i++)
			root[i] = i;
		boolean[] onBnd = new boolean[nov];
		for (int i = 0; i < edge.length; i++) {
			if (edge[i].getSize() != 1)
				continue;
			onBnd[edge[i].getEdgeInd(0)] = onBnd[edge[i].getEdgeInd(1)] = true;
			PuMath.union(root, edge[i].getEdgeInd(0), edge[i].getEdgeInd(1));
		}
		m_numBoundaries = 0;
		for (int i = 0; i < nov; i++)
			if (onBnd[i] && PuMath.find(root, i) == i)
				m_numBoundaries++;
		m_bOrientable = isOrientable(edge, noe);
		int g = 2 * m_numComponents - m_numBoundaries - m_euler;
		m_genus = m_bOrientable ? g / 2 : g;
	}

	/**
	 * Try to orient the elements consistently, component after component: two elements sharing an
	 * edge must run through it in opposite directions. Edges of more than two elements are
	 * ignored.
	 */
	private boolean isOrientable(PgElementEdge[] edge, int noe) {
		// Elements adjacent across each edge of two elements, with the flag whether the two run
		// through the edge in the same direction.
		PiVector[] adj = new PiVector[noe];
		for (int e = 0; e < noe; e++)
			adj[e] = new PiVector(0);
		for (int i = 0; i < edge.length; i++) {
			if (edge[i].getSize() != 2)
				continue;
			int e0 = edge[i].getElements()[0], e1 = edge[i].getElements()[1];
			boolean same = startsEdge(edge[i], 0) == startsEdge(edge[i], 1);
			adj[e0].addEntry(2 * e1 + (same ? 1 : 0));
			adj[e1].addEntry(2 * e0 + (same ? 1 : 0));
		}
		// flip[e]: 0 unvisited, 1 kept, 2 flipped.
		int[] flip = new int[noe];
		int[] queue = new int[noe];
		for (int s = 0; s < noe; s++) {
			if (flip[s] != 0)
				continue;
			flip[s] = 1;
			int front = 0, back = 0;
			queue[back++] = s;
			while (front < back) {
				int e = queue[front++];
				for (int k = 0; k < adj[e].getSize(); k++) {
					int nb = adj[e].m_data[k] / 2;
					boolean same = adj[e].m_data[k] % 2 == 1;
					int want = same ? 3 - flip[e] : flip[e];
					if (flip[nb] == 0) {
						flip[nb] = want;
						queue[back++] = nb;
					} else if (flip[nb] != want)
						return false;
				}
			}
		}
		return true;
	}

	/** Whether the j-th element of an edge runs through it from its vertex 0 to its vertex 1. */
	private boolean startsEdge(PgElementEdge edge, int j) {
		int[] el = m_elemSet.getElement(edge.getElements()[j]).m_data;
		return el[(edge.getNeighbourLocInd(j) + 1) % el.length] == edge.getEdgeInd(0);
	}

	/**
	 * Cut the mesh along its marked edges, the inner edges whose two vertices are marked (tag 1): the
	 * elements on the two sides of a cut no longer share its vertices.
	 */
	public static void splitAlongMarkedEdges(PgElementSet geom) {
		PgPolygonSet cut = new PgPolygonSet(geom.getDimOfVertices());
		cut.setNumVertices(geom.getNumVertices());
		PgElementEdge[] edge = geom.getEdgeList();
		for (int i = 0; i < edge.length; i++) {
			int a = edge[i].getEdgeInd(0), b = edge[i].getEdgeInd(1);
			if (edge[i].getSize() > 1 && geom.hasTagVertex(a, 1) && geom.hasTagVertex(b, 1))
				cut.addPolygon(new PiVector(a, b));
		}
		if (cut.getNumPolygons() == 0) {
			PsDebug.warning("no marked edges");
			return;
		}
		for (int i = 0; i < geom.getNumVertices(); i++)
			cut.setVertex(i, geom.getVertex(i));
		// Chains of marked edges are cut as one polygon each.
		PwCleanMesh.joinPolygons(cut);
		geom.markBoundary();
		PwCleanMesh.cutAlongPolygonSet(geom, cut);
		geom.update(geom);
	}
}
