package jvx.geom;

import java.util.PriorityQueue;

import jv.geom.PgElementSet;
import jv.geom.PgPolygon;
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
 * Shortest path along the edges of an element set between two picked vertices. The first pick
 * in the display sets the start vertex, the second the end vertex; the path is shown as a
 * polygon and its length in the info panel.
 */
public class PwGeodesic extends PjWorkshop implements PvPickListenerIf {

	/** Surface on which paths are computed. */
	protected PgElementSet m_elemSet;
	/** Start vertex, or -1. */
	protected int m_start = -1;
	/** End vertex, or -1. */
	protected int m_end = -1;
	/** Shortest path from start to end. */
	protected PgPolygon m_path;
	/** Length of the path, or -1 if start and end are not joined. */
	protected double m_length = -1.;

	/** Create the workshop. */
	public PwGeodesic() {
		super(PsConfig.getMessage(51020));
		m_path = new PgPolygon(3);
		m_path.setName(PsConfig.getMessage(51020));
		if (getClass() == PwGeodesic.class)
			init();
	}

	/** Clear the picked vertices and the path. */
	public void init() {
		super.init();
		m_start = -1;
		m_end = -1;
		m_length = -1.;
		m_path.setNumVertices(0);
	}

	/** Show the path in the display and receive its picks. */
	public void setDisplay(PvDisplayIf display) {
		if (m_display != null) {
			m_display.removeGeometry(m_path);
			m_display.removePickListener(this);
		}
		super.setDisplay(display);
		if (display == null)
			return;
		display.addGeometry(m_path);
		display.addPickListener(this);
	}

	/** Set the element set on which paths are computed. */
	public void setGeometry(PgGeometry geom) {
		if (!(geom instanceof PgElementSet)) {
			PsDebug.warning("geometry is no element set");
			return;
		}
		super.setGeometry(geom);
		m_elemSet = (PgElementSet)geom;
		m_path.setDimOfVertices(m_elemSet.getDimOfVertices());
		init();
	}

	/** Take the vertex of the picked element nearest to the pick as start, then as end vertex. */
	public void pickInitial(PvPickEvent event) {
		if (m_elemSet == null || event.getGeometry() != m_elemSet || event.getElementInd() < 0)
			return;
		int[] el = m_elemSet.getElement(event.getElementInd()).m_data;
		int vertex = el[0];
		for (int k = 1; k < el.length; k++)
			if (PdVector.dist(m_elemSet.getVertex(el[k]), event.getVertex())
				< PdVector.dist(m_elemSet.getVertex(vertex), event.getVertex()))
				vertex = el[k];
		if (m_start < 0 || m_end >= 0) {
			init();
			m_start = vertex;
		} else
			m_end = vertex;
		update(this);
	}

	/** Recompute the path when the workshop changes. */
	public boolean update(Object event) {
		if (event == this)
			computePath();
		return super.update(event);
	}

	/** Compute the shortest path from start to end into the polygon, with its length. */
	protected void computePath() {
		m_path.setNumVertices(0);
		m_length = -1.;
		if (m_elemSet == null || m_start < 0 || m_end < 0)
			return;
		PiVector startNodes = new PiVector(1);
		startNodes.m_data[0] = m_start;
		int[] pred = new int[m_elemSet.getNumVertices()];
		PdVector dist = dijkstra(m_elemSet, startNodes, pred);
		if (Double.isInfinite(dist.m_data[m_end])) {
			PsDebug.warning("vertices " + m_start + " and " + m_end + " are not joined by edges");
			return;
		}
		m_length = dist.m_data[m_end];
		int num = 1;
		for (int v = m_end; v != m_start; v = pred[v])
			num++;
		m_path.setNumVertices(num);
		for (int v = m_end; num > 0; v = pred[v])
			m_path.setVertex(--num, m_elemSet.getVertex(v));
		m_path.update(m_path);
	}

	/**
	 * Distance of each vertex from the nearest of the start nodes along the edges of the
	 * elements, infinite for vertices that no edge path reaches.
	 */
	public static PdVector getDijkstraDistance(PgElementSet geom, PiVector startNodes) {
		return dijkstra(geom, startNodes, new int[geom.getNumVertices()]);
	}

	/** Dijkstra's algorithm on the edge graph; pred receives each vertex's predecessor, -1 at a start. */
	private static PdVector dijkstra(PgElementSet geom, PiVector startNodes, int[] pred) {
		int nov = geom.getNumVertices();
		// Neighbours of each vertex along the element edges.
		PiVector[] adj = new PiVector[nov];
		for (int i = 0; i < nov; i++)
			adj[i] = new PiVector(0);
		for (int e = 0; e < geom.getNumElements(); e++) {
			int[] el = geom.getElement(e).m_data;
			for (int k = 0; k < el.length; k++) {
				adj[el[k]].addEntry(el[(k + 1) % el.length]);
				adj[el[(k + 1) % el.length]].addEntry(el[k]);
			}
		}
		PdVector dist = new PdVector(nov);
		dist.setConstant(Double.POSITIVE_INFINITY);
		java.util.Arrays.fill(pred, -1);
		PriorityQueue queue = new PriorityQueue();
		for (int i = 0; i < startNodes.getSize(); i++) {
			dist.m_data[startNodes.m_data[i]] = 0.;
			queue.add(new Node(startNodes.m_data[i], 0.));
		}
		PdVector[] vertex = geom.getVertices();
		while (!queue.isEmpty()) {
			Node node = (Node)queue.poll();
			if (node.m_dist > dist.m_data[node.m_vertex])
				continue;
			int[] nb = adj[node.m_vertex].m_data;
			for (int k = 0; k < nb.length; k++) {
				double d = node.m_dist + PdVector.dist(vertex[node.m_vertex], vertex[nb[k]]);
				if (d < dist.m_data[nb[k]]) {
					dist.m_data[nb[k]] = d;
					pred[nb[k]] = node.m_vertex;
					queue.add(new Node(nb[k], d));
				}
			}
		}
		return dist;
	}

	/** Vertex in the queue of Dijkstra's algorithm with its tentative distance. */
	private static final class Node implements Comparable {
		final int m_vertex;
		final double m_dist;
		Node(int vertex, double dist) {
			m_vertex = vertex;
			m_dist = dist;
		}
		public int compareTo(Object o) {
			return Double.compare(m_dist, ((Node)o).m_dist);
		}
	}

	/** Remove the path from the display and stop receiving picks. */
	public void close() {
		if (m_display != null) {
			m_display.removeGeometry(m_path);
			m_display.removePickListener(this);
		}
		m_elemSet = null;
		super.close();
	}
}
