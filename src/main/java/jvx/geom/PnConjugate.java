package jvx.geom;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuMath;
import jv.vecmath.PuVectorGeom;

/**
 * Discrete conjugate of a discrete harmonic map, and the forms of a triangulated element set.
 * A conforming set shares its corner vertices. A non-conforming set has one vertex per edge, at
 * its midpoint: element e holds the midpoints (m0, m1, m2), where mk lies on the edge opposite
 * corner k, and neighbour k of e is the element sharing mk. A full set has vertices of its own
 * per element, vertex 3e+k being corner k of element e.
 * <p>
 * The conjugate F* of a map F on a domain D is linear on each triangle with grad F* = J grad F,
 * where J turns by 90 degrees in the triangle of D. It is continuous at edge midpoints only, a
 * non-conforming set, and closes up around an interior vertex exactly if F is discrete harmonic
 * there with the cotangent weights of D. Elements must be consistently oriented.
 */
public class PnConjugate {

	/**
	 * Conjugate of a surface over a domain of the same triangles (the surface itself if null) as
	 * a non-conforming set, centred at the surface; filled into dual, or a new set if dual is null.
	 */
	public static PgElementSet conjugate(PgElementSet dual, PgElementSet surface, PgElementSet domain) {
		dual = assure(dual, surface);
		int[][] idx = midpoints(surface, domain);
		if (idx == null)
			return dual;
		PdVector[] mid = integrate(surface, domain, idx);
		PiVector[] elem = new PiVector[idx.length];
		for (int e = 0; e < idx.length; e++)
			elem[e] = new PiVector(idx[e][0], idx[e][1], idx[e][2]);
		setMesh(dual, mid, elem, neighbours(idx, mid.length), false);
		center(dual, surface);
		return dual;
	}

	/**
	 * Conjugate of a surface over a domain (the surface itself if null) as full set, each
	 * triangle with corners of its own, centred at the surface; filled into dual or a new set.
	 */
	public static PgElementSet conjugateToFull(PgElementSet dual, PgElementSet surface, PgElementSet domain) {
		dual = assure(dual, surface);
		int[][] idx = midpoints(surface, domain);
		if (idx == null)
			return dual;
		PdVector[] mid = integrate(surface, domain, idx);
		PdVector[][] corner = new PdVector[idx.length][3];
		for (int e = 0; e < idx.length; e++)
			for (int k = 0; k < 3; k++)
				corner[e][k] = cornerOf(mid[idx[e][(k + 1) % 3]], mid[idx[e][(k + 2) % 3]], mid[idx[e][k]]);
		setFull(dual, corner, neighbours(idx, mid.length));
		center(dual, surface);
		return dual;
	}

	/**
	 * Turn a non-conforming set into a conforming one: the corners of the triangles that meet at a
	 * vertex become one vertex at their mean. A conforming set stays as it is.
	 */
	public static void makeConforming(PgElementSet geom) {
		if (geom == null || geom.isConforming())
			return;
		PdVector[][] corner = corners(geom);
		int ne = corner.length;
		int[][] idx = new int[ne][];
		for (int e = 0; e < ne; e++)
			idx[e] = geom.getElement(e).m_data;
		// Union of the corners (e,k) as 3e+k: two triangles sharing the midpoint of an edge share
		// its ends, in reverse order if they are oriented alike; the nearer pairing decides.
		int[] root = new int[3 * ne];
		for (int i = 0; i < root.length; i++)
			root[i] = i;
		PiVector[] nb = neighbours(idx, count(idx));
		for (int e = 0; e < ne; e++) {
			for (int k = 0; k < 3; k++) {
				int f = nb[e].m_data[k];
				if (f < e)
					continue;
				int l = 0;
				while (l < 2 && idx[f][l] != idx[e][k])
					l++;
				int a1 = (k + 1) % 3, a2 = (k + 2) % 3, b1 = (l + 1) % 3, b2 = (l + 2) % 3;
				double reverse = PdVector.sqrDist(corner[e][a1], corner[f][b2]) + PdVector.sqrDist(corner[e][a2], corner[f][b1]);
				double same = PdVector.sqrDist(corner[e][a1], corner[f][b1]) + PdVector.sqrDist(corner[e][a2], corner[f][b2]);
				if (same < reverse) {
					int t = b1;
					b1 = b2;
					b2 = t;
				}
				PuMath.union(root, 3 * e + a1, 3 * f + b2);
				PuMath.union(root, 3 * e + a2, 3 * f + b1);
			}
		}
		int[] newInd = new int[3 * ne];
		java.util.Arrays.fill(newInd, -1);
		int num = 0;
		for (int i = 0; i < root.length; i++)
			if (PuMath.find(root, i) == i)
				newInd[i] = num++;
		PdVector[] vertex = new PdVector[num];
		int[] count = new int[num];
		PiVector[] elem = new PiVector[ne];
		for (int e = 0; e < ne; e++) {
			elem[e] = new PiVector(3);
			for (int k = 0; k < 3; k++) {
				int v = newInd[PuMath.find(root, 3 * e + k)];
				elem[e].m_data[k] = v;
				if (vertex[v] == null)
					vertex[v] = new PdVector(geom.getDimOfVertices());
				vertex[v].add(corner[e][k]);
				count[v]++;
			}
		}
		for (int v = 0; v < num; v++)
			vertex[v].multScalar(1. / count[v]);
		setMesh(geom, vertex, elem, null, true);
		geom.makeNeighbour();
	}

	/**
	 * Turn a conforming set into a non-conforming one, with a vertex at the midpoint of each edge.
	 * Elements with more than three vertices are triangulated first. A non-conforming set stays.
	 */
	public static void makeNonConforming(PgElementSet geom) {
		if (geom == null || !geom.isConforming())
			return;
		int[][] idx = midpoints(geom, null);
		if (idx == null)
			return;
		int num = count(idx);
		PdVector[] mid = new PdVector[num];
		PiVector[] elem = new PiVector[idx.length];
		for (int e = 0; e < idx.length; e++) {
			int[] v = geom.getElement(e).m_data;
			for (int k = 0; k < 3; k++)
				if (mid[idx[e][k]] == null)
					mid[idx[e][k]] = PdVector.blendNew(.5, geom.getVertex(v[(k + 1) % 3]), .5, geom.getVertex(v[(k + 2) % 3]));
			elem[e] = new PiVector(idx[e][0], idx[e][1], idx[e][2]);
		}
		setMesh(geom, mid, elem, neighbours(idx, num), false);
	}

	/**
	 * Give each triangle corners of its own: those of a conforming set, or for a non-conforming
	 * set the corners of the triangles whose edge midpoints it holds.
	 */
	public static void makeConformingToFull(PgElementSet geom) {
		if (geom == null || !triangles(geom))
			return;
		PdVector[][] corner = corners(geom);
		int[][] idx = midpoints(geom, null);
		setFull(geom, corner, neighbours(idx, count(idx)));
	}

	/** Use the given set, or a new one named after the surface. */
	private static PgElementSet assure(PgElementSet dual, PgElementSet surface) {
		if (dual != null)
			return dual;
		dual = new PgElementSet(surface == null ? 3 : surface.getDimOfVertices());
		dual.setName("Conjugate of " + (surface == null ? "" : surface.getName()));
		return dual;
	}

	/** Triangulate a conforming set if needed and make its neighbours; false if it is empty. */
	private static boolean triangles(PgElementSet geom) {
		if (geom.getNumElements() == 0) {
			PsDebug.warning("element set has no elements");
			return false;
		}
		if (!geom.isConforming())
			return true;
		if (!PgElementSet.triangulate(geom))
			return false;
		geom.makeNeighbour();
		return true;
	}

	/**
	 * Index of the midpoint of each edge (e,k) opposite corner k of element e: the vertex of a
	 * non-conforming set, else edges numbered in order of appearance. Null if surface and domain
	 * do not fit.
	 */
	private static int[][] midpoints(PgElementSet surface, PgElementSet domain) {
		if (surface == null || !triangles(surface) || (domain != null && !triangles(domain)))
			return null;
		int ne = surface.getNumElements();
		if (domain != null && domain.getNumElements() != ne) {
			PsDebug.warning("domain and surface differ in their number of elements");
			return null;
		}
		int[][] idx = new int[ne][3];
		if (!surface.isConforming()) {
			for (int e = 0; e < ne; e++)
				System.arraycopy(surface.getElement(e).m_data, 0, idx[e], 0, 3);
			return idx;
		}
		int num = 0;
		for (int e = 0; e < ne; e++) {
			for (int k = 0; k < 3; k++) {
				int f = surface.getNeighbour(e).m_data[k];
				int l = f >= 0 && f < e ? surface.getOppVertexLocInd(e, k) : -1;
				idx[e][k] = l >= 0 ? idx[f][l] : num++;
			}
		}
		return idx;
	}

	/** Number of midpoints: one more than the largest index. */
	private static int count(int[][] idx) {
		int num = 0;
		for (int e = 0; e < idx.length; e++)
			for (int k = 0; k < 3; k++)
				num = Math.max(num, idx[e][k] + 1);
		return num;
	}

	/** Neighbour k of each element: the other element sharing midpoint k, or -1. */
	private static PiVector[] neighbours(int[][] idx, int num) {
		int[] first = new int[num];
		java.util.Arrays.fill(first, -1);
		PiVector[] nb = new PiVector[idx.length];
		for (int e = 0; e < idx.length; e++) {
			nb[e] = new PiVector(-1, -1, -1);
			for (int k = 0; k < 3; k++) {
				int f = first[idx[e][k]];
				if (f < 0) {
					first[idx[e][k]] = e;
					continue;
				}
				nb[e].m_data[k] = f;
				for (int l = 0; l < 3; l++)
					if (idx[f][l] == idx[e][k] && nb[f].m_data[l] < 0)
						nb[f].m_data[l] = e;
			}
		}
		return nb;
	}

	/** Corners of each triangle: its vertices, or for a non-conforming set those from its midpoints. */
	private static PdVector[][] corners(PgElementSet geom) {
		int ne = geom.getNumElements();
		PdVector[][] corner = new PdVector[ne][3];
		for (int e = 0; e < ne; e++) {
			int[] v = geom.getElement(e).m_data;
			for (int k = 0; k < 3; k++) {
				if (geom.isConforming())
					corner[e][k] = (PdVector)geom.getVertex(v[k]).clone();
				else
					corner[e][k] = cornerOf(geom.getVertex(v[(k + 1) % 3]), geom.getVertex(v[(k + 2) % 3]), geom.getVertex(v[k]));
			}
		}
		return corner;
	}

	/** Corner a + b - c of a triangle whose edge midpoints next to it are a and b, c opposite. */
	private static PdVector cornerOf(PdVector a, PdVector b, PdVector c) {
		PdVector p = PdVector.blendNew(1., a, 1., b);
		p.sub(c);
		return p;
	}

	/**
	 * Values of the conjugate at the midpoints. On a triangle with corner values F and cotangents c
	 * of the domain's angles, F*(m[k+1]) - F*(m[k]) = D[k+2]/2 with
	 * D[k] = (c[k+1]+c[k+2]) F[k] - c[k+2] F[k+1] - c[k+1] F[k+2]. The values spread from triangle
	 * to triangle over shared midpoints, starting at 0 in each connected part.
	 */
	private static PdVector[] integrate(PgElementSet surface, PgElementSet domain, int[][] idx) {
		PdVector[][] f = corners(surface);
		PdVector[][] d = domain == null ? f : corners(domain);
		int ne = idx.length, dim = surface.getDimOfVertices(), num = count(idx);
		PiVector[] nb = neighbours(idx, num);
		PdVector[] mid = new PdVector[num];
		boolean[] done = new boolean[ne];
		int[] queue = new int[ne];
		double[] c = new double[3];
		for (int start = 0; start < ne; start++) {
			if (done[start])
				continue;
			mid[idx[start][0]] = new PdVector(dim);
			done[start] = true;
			int head = 0, tail = 0;
			queue[tail++] = start;
			while (head < tail) {
				int e = queue[head++];
				PuVectorGeom.ctg(c, d[e][0], d[e][1], d[e][2]);
				PdVector[] diff = new PdVector[3];
				for (int k = 0; k < 3; k++) {
					int k1 = (k + 1) % 3, k2 = (k + 2) % 3;
					diff[k] = PdVector.blendNew((c[k1] + c[k2]) / 2., f[e][k], -c[k2] / 2., f[e][k1]);
					diff[k].blend(1., diff[k], -c[k1] / 2., f[e][k2]);
				}
				int k = 0;
				while (mid[idx[e][k]] == null)
					k++;
				PdVector p = (PdVector)mid[idx[e][k]].clone();
				for (int j = 1; j < 3; j++) {
					int s = (k + j) % 3;
					p.add(diff[(s + 1) % 3]);
					if (mid[idx[e][s]] == null)
						mid[idx[e][s]] = (PdVector)p.clone();
				}
				for (int s = 0; s < 3; s++) {
					int g = nb[e].m_data[s];
					if (g >= 0 && !done[g]) {
						done[g] = true;
						queue[tail++] = g;
					}
				}
			}
		}
		for (int i = 0; i < num; i++)
			if (mid[i] == null)
				mid[i] = new PdVector(dim);
		return mid;
	}

	/** Store a full set: vertex 3e+k is corner k of element e. */
	private static void setFull(PgElementSet geom, PdVector[][] corner, PiVector[] nb) {
		PdVector[] vertex = new PdVector[3 * corner.length];
		PiVector[] elem = new PiVector[corner.length];
		for (int e = 0; e < corner.length; e++) {
			for (int k = 0; k < 3; k++)
				vertex[3 * e + k] = corner[e][k];
			elem[e] = new PiVector(3 * e, 3 * e + 1, 3 * e + 2);
		}
		setMesh(geom, vertex, elem, nb, true);
	}

	/** Replace vertices, elements and neighbours of a set and mark it conforming or not. */
	private static void setMesh(PgElementSet geom, PdVector[] vertex, PiVector[] elem, PiVector[] nb, boolean conforming) {
		geom.setNumVertices(0);
		geom.setNumVertices(vertex.length);
		for (int i = 0; i < vertex.length; i++)
			geom.setVertex(i, vertex[i]);
		geom.setNumElements(elem.length);
		for (int e = 0; e < elem.length; e++)
			geom.setElement(e, elem[e]);
		geom.setNeighbours(nb);
		geom.removeBoundaries();
		geom.setConforming(conforming);
	}

	/** Move a set so that its bounding box has the centre of that of another set. */
	private static void center(PgElementSet geom, PgElementSet other) {
		PdVector[] b = other.getBounds();
		if (b != null)
			geom.setCenterOfBndBox(PdVector.blendNew(.5, b[0], .5, b[1]));
	}
}
