package jvx.geom;

import java.util.PriorityQueue;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * Geodesics on element sets.
 */
public class PwGeodesic {

	/**
	 * Compute for each vertex its distance from the nearest start vertex along the edges of the
	 * elements, by Dijkstra's algorithm. Unreachable vertices get Double.MAX_VALUE.
	 * @return the distances, one entry per vertex, or null for missing input.
	 */
	public static PdVector getDijkstraDistance(PgElementSet geom, PiVector startNodes) {
		if (geom == null || startNodes == null) {
			PsDebug.warning("missing geometry or start vertices");
			return null;
		}
		int nv = geom.getNumVertices();
		// Adjacency lists from the element edges; an edge met twice is listed twice, harmlessly.
		int[] deg = new int[nv];
		PiVector[] elem = geom.getElements();
		int ne = geom.getNumElements();
		for (int e = 0; e < ne; e++)
			for (int k = 0; k < elem[e].getSize(); k++) {
				deg[elem[e].m_data[k]]++;
				deg[elem[e].m_data[(k + 1) % elem[e].getSize()]]++;
			}
		int[][] adj = new int[nv][];
		for (int i = 0; i < nv; i++)
			adj[i] = new int[deg[i]];
		int[] fill = new int[nv];
		for (int e = 0; e < ne; e++) {
			int size = elem[e].getSize();
			for (int k = 0; k < size; k++) {
				int a = elem[e].m_data[k], b = elem[e].m_data[(k + 1) % size];
				adj[a][fill[a]++] = b;
				adj[b][fill[b]++] = a;
			}
		}
		PdVector dist = new PdVector(nv);
		dist.setConstant(Double.MAX_VALUE);
		PriorityQueue queue = new PriorityQueue((x, y) -> Double.compare(((double[])x)[0], ((double[])y)[0]));
		for (int i = 0; i < startNodes.getSize(); i++) {
			int s = startNodes.m_data[i];
			if (s < 0 || s >= nv) {
				PsDebug.warning("start vertex out of range: " + s);
				continue;
			}
			dist.m_data[s] = 0.;
			queue.add(new double[] {0., s});
		}
		PdVector[] vertex = geom.getVertices();
		while (!queue.isEmpty()) {
			double[] top = (double[])queue.poll();
			int v = (int)top[1];
			if (top[0] > dist.m_data[v])
				continue;
			for (int j = 0; j < adj[v].length; j++) {
				int w = adj[v][j];
				double d = top[0] + PdVector.dist(vertex[v], vertex[w]);
				if (d < dist.m_data[w]) {
					dist.m_data[w] = d;
					queue.add(new double[] {d, w});
				}
			}
		}
		return dist;
	}
}
