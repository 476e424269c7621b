package jvx.geom;

import java.util.ArrayList;
import java.util.HashMap;

import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.geom.PgVectorField;
import jv.number.PdColor;
import jv.object.PsDebug;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * Longest edge bisection of Rivara: each marked triangle is bisected at the midpoint of its
 * longest edge. To keep the triangulation conforming, the longest edge propagation path of the
 * triangle is followed to an edge which is longest in both its triangles, or on the boundary, and
 * that edge is bisected first, until the marked triangle itself is bisected.
 * <p>
 * A bisected triangle (a,b,c) with refinement edge (b,c) and midpoint m keeps its index as
 * (a,b,m) and the new triangle (m,c,a) is appended, so that the new vertex is its vertex 0 and
 * its neighbour 1 is its sibling. New elements and vertices are appended after the old ones; new
 * elements take the tags, colours and normals of the old element they come from.
 */
public class PwRivaraBisection {

	/** Vertex indices of the triangles during refinement. */
	private ArrayList m_elem;
	/** Neighbour indices of the triangles during refinement. */
	private ArrayList m_neigh;
	/** Index of the old element each triangle comes from. */
	private ArrayList m_origin;
	/** Texture coordinates of the corners of each triangle, or null. */
	private ArrayList m_tex;
	/** Vertices, old and new. */
	private ArrayList m_vertex;
	/** End points of the edge of each new vertex. */
	private ArrayList m_vertexParents;
	/** Map from an edge key to the midpoint which bisected it. */
	private HashMap m_midpoint;
	/** Flag per old element whether it was bisected. */
	private boolean[] m_bisected;
	/** Number of old vertices. */
	private int m_nV;

	/** Create a bisection tool. */
	public PwRivaraBisection() {
	}

	/**
	 * Bisect each of the given triangles at least once, and as many others as needed to keep the
	 * element set conforming. Neighbours, boundaries and attributes are updated in place.
	 */
	public void rivaraRefinement(PgElementSet geom, int[] markedElements) {
		if (geom == null || markedElements == null) {
			PsDebug.warning("missing geometry or marked elements");
			return;
		}
		if (geom.getDimOfElements() != 3) {
			PsDebug.warning("Rivara bisection needs triangles");
			return;
		}
		if (!geom.checkNeighbour(false))
			geom.makeNeighbour();
		int nT = geom.getNumElements();
		m_nV = geom.getNumVertices();
		m_elem = new ArrayList();
		m_neigh = new ArrayList();
		m_origin = new ArrayList();
		m_tex = new ArrayList();
		m_vertex = new ArrayList();
		m_vertexParents = new ArrayList();
		m_midpoint = new HashMap();
		m_bisected = new boolean[nT];
		boolean bTex = geom.hasElementTextures();
		for (int i = 0; i < nT; i++) {
			m_elem.add(geom.getElement(i).m_data.clone());
			m_neigh.add(geom.getNeighbour(i).m_data.clone());
			m_origin.add(Integer.valueOf(i));
			m_tex.add(bTex && geom.getElementTexture(i) != null ? PdVector.copyNew(geom.getElementTexture(i)) : null);
		}
		for (int i = 0; i < m_nV; i++)
			m_vertex.add(geom.getVertex(i));
		for (int i = 0; i < markedElements.length; i++) {
			int t = markedElements[i];
			if (t < 0 || t >= nT) {
				PsDebug.warning("marked element out of range: " + t);
				continue;
			}
			while (!m_bisected[t])
				bisectLepp(t);
		}
		writeBack(geom, nT);
	}

	/** Follow the longest edge propagation path from a triangle and bisect its terminal edge. */
	private void bisectLepp(int t) {
		int cur = t;
		for (;;) {
			int k = longestSlot(cur);
			int nb = neigh(cur)[k];
			if (nb < 0) {
				bisect(cur, k, -1, -1);
				return;
			}
			int kn = slotOf(nb, elem(cur)[(k + 1) % 3], elem(cur)[(k + 2) % 3]);
			if (longestSlot(nb) == kn) {
				bisect(cur, k, nb, kn);
				return;
			}
			cur = nb;
		}
	}

	private int[] elem(int e) {
		return (int[])m_elem.get(e);
	}

	private int[] neigh(int e) {
		return (int[])m_neigh.get(e);
	}

	private PdVector vertex(int v) {
		return (PdVector)m_vertex.get(v);
	}

	/** Slot of the longest edge; equal lengths are ordered by the vertex indices, so that the order is strict. */
	private int longestSlot(int e) {
		int[] v = elem(e);
		int best = 0;
		double bestLen = -1.;
		long bestKey = -1;
		for (int k = 0; k < 3; k++) {
			int a = v[(k + 1) % 3], b = v[(k + 2) % 3];
			double len = PdVector.sqrDist(vertex(a), vertex(b));
			long key = edgeKey(a, b);
			if (len > bestLen * (1. + 1.e-12) || (len >= bestLen * (1. - 1.e-12) && key > bestKey)) {
				best = k;
				bestLen = len;
				bestKey = key;
			}
		}
		return best;
	}

	private long edgeKey(int a, int b) {
		return (long)Math.min(a, b) * Integer.MAX_VALUE + Math.max(a, b);
	}

	/** Slot of a triangle whose edge joins the vertices a and b, or -1. */
	private int slotOf(int e, int a, int b) {
		int[] v = elem(e);
		for (int k = 0; k < 3; k++) {
			int p = v[(k + 1) % 3], q = v[(k + 2) % 3];
			if ((p == a && q == b) || (p == b && q == a))
				return k;
		}
		return -1;
	}

	/** Bisect the edge k of triangle e, and the same edge, slot kf, of its neighbour f if f is not -1. */
	private void bisect(int e, int k, int f, int kf) {
		int b = elem(e)[(k + 1) % 3], c = elem(e)[(k + 2) % 3];
		int m = m_vertex.size();
		m_vertex.add(PdVector.blendNew(.5, vertex(b), .5, vertex(c)));
		m_vertexParents.add(new int[] {b, c});
		m_midpoint.put(Long.valueOf(edgeKey(b, c)), Integer.valueOf(m));
		int[] ce = split(e, k, m);
		if (f < 0)
			return;
		int fb = elem(f)[(kf + 1) % 3];
		int[] cf = split(f, kf, m);
		// ce and cf hold the children containing b and c of each triangle; join the halves of the edge.
		int bf = fb == b ? cf[0] : cf[1];
		int cfc = bf == cf[0] ? cf[1] : cf[0];
		setNeighbourAcross(ce[0], b, m, bf);
		setNeighbourAcross(bf, b, m, ce[0]);
		setNeighbourAcross(ce[1], c, m, cfc);
		setNeighbourAcross(cfc, c, m, ce[1]);
	}

	/**
	 * Split triangle e at the new vertex m on its edge k: e keeps (a,b,m), the appended triangle
	 * is (m,c,a). Returns {e, new}, the children containing b and c. The halves of the split edge
	 * are left on the boundary; the caller joins them to the other side.
	 */
	private int[] split(int e, int k, int m) {
		int[] v = elem(e), n = neigh(e);
		int a = v[k], b = v[(k + 1) % 3], c = v[(k + 2) % 3];
		int nbAB = n[(k + 2) % 3], nbCA = n[(k + 1) % 3];
		int y = m_elem.size();
		m_elem.add(new int[] {m, c, a});
		m_neigh.add(new int[] {nbCA, e, -1});
		m_origin.add(m_origin.get(e));
		PdVector[] t = (PdVector[])m_tex.get(e);
		if (t != null) {
			PdVector ta = t[k], tb = t[(k + 1) % 3], tc = t[(k + 2) % 3];
			PdVector tm = PdVector.blendNew(.5, tb, .5, tc);
			m_tex.add(new PdVector[] {(PdVector)tm.clone(), (PdVector)tc.clone(), (PdVector)ta.clone()});
			m_tex.set(e, new PdVector[] {ta, tb, tm});
		} else
			m_tex.add(null);
		m_elem.set(e, new int[] {a, b, m});
		m_neigh.set(e, new int[] {-1, y, nbAB});
		if (nbCA >= 0)
			setNeighbourAcross(nbCA, c, a, y);
		if (e < m_bisected.length)
			m_bisected[e] = true;
		return new int[] {e, y};
	}

	private void setNeighbourAcross(int e, int a, int b, int nb) {
		int s = slotOf(e, a, b);
		if (s >= 0)
			neigh(e)[s] = nb;
	}

	/** Write the triangles, neighbours, vertices, attributes and boundaries into the element set. */
	private void writeBack(PgElementSet geom, int nT) {
		int num = m_elem.size(), numV = m_vertex.size();
		geom.setNumVertices(numV);
		for (int i = m_nV; i < numV; i++) {
			geom.setVertex(i, vertex(i));
			int[] p = (int[])m_vertexParents.get(i - m_nV);
			if (geom.hasVertexTextures())
				geom.getVertexTexture(i).blend(.5, geom.getVertexTexture(p[0]), .5, geom.getVertexTexture(p[1]));
			if (geom.hasVertexNormals()) {
				geom.getVertexNormal(i).blend(.5, geom.getVertexNormal(p[0]), .5, geom.getVertexNormal(p[1]));
				geom.getVertexNormal(i).normalize();
			}
			if (geom.hasVertexColors())
				geom.setVertexColor(i, PdColor.blend(.5, geom.getVertexColor(p[0]), .5, geom.getVertexColor(p[1])));
		}
		for (int f = 0; f < geom.getNumVectorFields(); f++) {
			PgVectorField vf = geom.getVectorField(f);
			if (vf.getBasedOn() == 0 && vf.getNumVectors() == m_nV) {
				vf.setNumVectors(numV);
				for (int i = m_nV; i < numV; i++) {
					int[] p = (int[])m_vertexParents.get(i - m_nV);
					vf.getVector(i).blend(.5, vf.getVector(p[0]), .5, vf.getVector(p[1]));
				}
			} else if (vf.getBasedOn() == 1 && vf.getNumVectors() == nT) {
				vf.setNumVectors(num);
				for (int i = nT; i < num; i++)
					vf.getVector(i).copy(vf.getVector(((Integer)m_origin.get(i)).intValue()));
			}
		}
		geom.setNumElements(num);
		PiVector[] elem = geom.getElements();
		PiVector[] neigh = geom.getNeighbours();
		boolean bTex = geom.hasElementTextures();
		for (int i = 0; i < num; i++) {
			int orig = ((Integer)m_origin.get(i)).intValue();
			if (i >= nT) {
				elem[i] = (PiVector)elem[orig].clone();
				if (geom.hasElementColors())
					geom.setElementColor(i, geom.getElementColor(orig));
				if (geom.hasElementBackColors())
					geom.setElementBackColor(i, geom.getElementBackColor(orig));
				if (geom.hasElementNormals())
					geom.setElementNormal(i, geom.getElementNormal(orig));
			}
			System.arraycopy(elem(i), 0, elem[i].m_data, 0, 3);
			neigh[i] = new PiVector(3);
			System.arraycopy(neigh(i), 0, neigh[i].m_data, 0, 3);
			if (bTex && m_tex.get(i) != null)
				geom.setElementTexture(i, (PdVector[])m_tex.get(i));
		}
		PgBndPolygon[] bnd = geom.getBoundaries();
		for (int i = 0; i < bnd.length; i++) {
			int n = bnd[i].getNumVertices();
			int[] old = bnd[i].getVertexInd().m_data.clone();
			ArrayList ind = new ArrayList();
			for (int j = 0; j < n; j++) {
				ind.add(Integer.valueOf(old[j]));
				if (j < n - 1)
					insertMidpoints(ind, old[j], old[j + 1]);
			}
			bnd[i].setNumVertices(ind.size());
			for (int j = 0; j < ind.size(); j++)
				bnd[i].getVertexInd().m_data[j] = ((Integer)ind.get(j)).intValue();
			bnd[i].assignVertices();
			bnd[i].makeElementInd();
		}
	}

	/** Append the midpoints which bisected the edge (a,b), in order from a to b, without b. */
	private void insertMidpoints(ArrayList ind, int a, int b) {
		Integer m = (Integer)m_midpoint.get(Long.valueOf(edgeKey(a, b)));
		if (m == null)
			return;
		insertMidpoints(ind, a, m.intValue());
		ind.add(m);
		insertMidpoints(ind, m.intValue(), b);
	}
}
