package jvx.geom;

import java.awt.Color;
import java.util.HashMap;

import jv.geom.PgElementSet;
import jv.geom.PgVectorField;
import jv.object.PsDebug;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * Static discrete curvatures of element sets.
 */
public final class PwCurvature {

	private PwCurvature() {}

	/**
	 * Compute the Gauss curvature of each vertex as angle defect, without division by an area:
	 * 2*pi minus the sum of the element angles at an inner vertex, pi minus that sum at a
	 * boundary vertex, 0 at a vertex in no element. out is sized to the number of vertices.
	 */
	public static void getGaussCurvature(PgElementSet geom, PdVector out) {
		if (geom == null || out == null) {
			PsDebug.warning("geometry or output vector is null");
			return;
		}
		int nov = geom.getNumVertices();
		int noe = geom.getNumElements();
		if (out.getSize() != nov)
			out.setSize(nov);
		PdVector[] vert = geom.getVertices();
		PiVector[] elem = geom.getElements();
		double[] angle = new double[nov];
		boolean[] used = new boolean[nov];
		// Edges met once are boundary edges; the map counts each undirected edge.
		HashMap count = new HashMap();
		for (int e = 0; e < noe; e++) {
			int[] el = elem[e].m_data;
			int n = el.length;
			for (int k = 0; k < n; k++) {
				angle[el[k]] += angle(vert[el[k]], vert[el[(k + 1) % n]], vert[el[(k + n - 1) % n]]);
				used[el[k]] = true;
				int a = el[k], b = el[(k + 1) % n];
				Long key = Long.valueOf((long)Math.min(a, b) * (nov + 1) + Math.max(a, b));
				Integer c = (Integer)count.get(key);
				count.put(key, Integer.valueOf(c == null ? 1 : c.intValue() + 1));
			}
		}
		boolean[] bnd = new boolean[nov];
		for (java.util.Iterator it = count.entrySet().iterator(); it.hasNext(); ) {
			java.util.Map.Entry entry = (java.util.Map.Entry)it.next();
			if (((Integer)entry.getValue()).intValue() == 1) {
				long key = ((Long)entry.getKey()).longValue();
				bnd[(int)(key / (nov + 1))] = true;
				bnd[(int)(key % (nov + 1))] = true;
			}
		}
		for (int i = 0; i < nov; i++)
			out.m_data[i] = used[i] ? (bnd[i] ? Math.PI : 2. * Math.PI) - angle[i] : 0.;
	}

	/**
	 * Colour the vertices by their discrete Gauss curvature, the angle defect, and each element by
	 * the mean of its vertices: from blue (most negative) over green (zero) to red (most positive),
	 * scaled by the largest absolute value.
	 */
	public static void makeColorFromGaussCurvature(PgElementSet geom) {
		if (geom == null) {
			PsDebug.warning("missing element set");
			return;
		}
		PdVector k = new PdVector(geom.getNumVertices());
		getGaussCurvature(geom, k);
		double max = k.maxAbs();
		if (max > 0.)
			k.multScalar(1. / max);
		geom.assureVertexColors();
		for (int i = 0; i < k.getSize(); i++)
			geom.setVertexColor(i, curvatureColor(k.m_data[i]));
		geom.assureElementColors();
		for (int e = 0; e < geom.getNumElements(); e++) {
			int[] el = geom.getElement(e).m_data;
			double sum = 0.;
			for (int j = 0; j < el.length; j++)
				sum += k.m_data[el[j]];
			geom.setElementColor(e, curvatureColor(el.length > 0 ? sum / el.length : 0.));
		}
	}

	/** Colour of a curvature value in [-1,1]: hue from blue over green to red. */
	private static Color curvatureColor(double t) {
		return Color.getHSBColor((float)((1. - Math.max(-1., Math.min(1., t))) / 3.), 1.f, 1.f);
	}

	/**
	 * Make the vertex normals the discrete mean curvature normals H*N: the gradient of the surface
	 * area at the vertex divided by twice the vertex area, the sum of the element areas shared
	 * equally by their vertices. A polygon counts as the fan of triangles from its centre of
	 * gravity. On a sphere of radius r they point outward and have length 1/r. False if the
	 * vertices have fewer than three coordinates, there are no elements, or a used vertex has no
	 * area.
	 */
	public static boolean getMeanCurvature(PgElementSet geom) {
		if (geom == null || geom.getDimOfVertices() < 3 || geom.getNumElements() == 0) {
			PsDebug.warning("mean curvature needs elements with vertices in dimension 3");
			return false;
		}
		int nov = geom.getNumVertices();
		PdVector[] grad = new PdVector[nov];
		for (int i = 0; i < nov; i++)
			grad[i] = new PdVector(3);
		double[] area = new double[nov];
		boolean[] used = new boolean[nov];
		PdVector[] vert = getVertices3(geom);
		for (int e = 0; e < geom.getNumElements(); e++) {
			int[] el = geom.getElement(e).m_data;
			int n = el.length;
			PdVector c = new PdVector(3);
			for (int j = 0; j < n; j++)
				for (int d = 0; d < 3; d++)
					c.m_data[d] += vert[el[j]].m_data[d] / n;
			PdVector gc = new PdVector(3);
			double elArea = 0.;
			for (int j = 0; j < n; j++) {
				PdVector a = vert[el[j]], b = vert[el[(j + 1) % n]];
				PdVector nrm = PdVector.crossNew(PdVector.subNew(b, a), PdVector.subNew(c, a));
				double len = nrm.length();
				if (len == 0.)
					continue;
				elArea += len / 2.;
				for (int d = 0; d < 3; d++)
					nrm.m_data[d] /= len;
				// Gradient of a triangle's area at a corner: half the unit normal crossed with the
				// opposite edge, run from the next to the previous corner.
				grad[el[j]].blendBase(grad[el[j]], .5, PdVector.crossNew(nrm, PdVector.subNew(c, b)));
				grad[el[(j + 1) % n]].blendBase(grad[el[(j + 1) % n]], .5, PdVector.crossNew(nrm, PdVector.subNew(a, c)));
				gc.blendBase(gc, .5, PdVector.crossNew(nrm, PdVector.subNew(b, a)));
			}
			for (int j = 0; j < n; j++) {
				grad[el[j]].blendBase(grad[el[j]], 1. / n, gc);
				area[el[j]] += elArea / n;
				used[el[j]] = true;
			}
		}
		geom.assureVertexNormals();
		for (int i = 0; i < nov; i++) {
			PdVector nrm = geom.getVertexNormal(i);
			nrm.setConstant(0.);
			if (!used[i])
				continue;
			if (area[i] == 0.) {
				PsDebug.warning("vertex " + i + " has no area");
				return false;
			}
			for (int d = 0; d < 3; d++)
				nrm.m_data[d] = grad[i].m_data[d] / (2. * area[i]);
		}
		return true;
	}

	/**
	 * Compute the principal curvature directions at each vertex with at least three neighbours:
	 * the normal curvatures 2(x_j-x_i).N/|x_j-x_i|^2 towards the neighbours x_j are fitted by a
	 * quadratic form in the tangent plane, whose eigenvectors are the directions. Returns the
	 * vertex based fields of the directions of largest and smallest curvature, scaled to half the
	 * mean length of the edges at the vertex, and adds them to the set if requested.
	 */
	public static PgVectorField[] getPrincipalCurvatures(PgElementSet geom, boolean bAddFields) {
		if (geom == null || geom.getDimOfVertices() < 3) {
			PsDebug.warning("principal curvatures need vertices in dimension 3");
			return null;
		}
		int nov = geom.getNumVertices();
		PgElementSet copy = (PgElementSet)geom.clone();
		copy.makeVertexNormals();
		java.util.Set[] nb = new java.util.Set[nov];
		for (int i = 0; i < nov; i++)
			nb[i] = new java.util.TreeSet();
		for (int e = 0; e < geom.getNumElements(); e++) {
			int[] el = geom.getElement(e).m_data;
			for (int j = 0; j < el.length; j++) {
				int a = el[j], b = el[(j + 1) % el.length];
				if (a != b) {
					nb[a].add(Integer.valueOf(b));
					nb[b].add(Integer.valueOf(a));
				}
			}
		}
		PgVectorField[] field = new PgVectorField[2];
		String[] name = {"Maximal Curvature Direction", "Minimal Curvature Direction"};
		for (int f = 0; f < 2; f++) {
			field[f] = new PgVectorField(geom.getDimOfVertices());
			field[f].setName(name[f]);
			field[f].setGeometry(geom);
		}
		PdVector[] vert = getVertices3(geom);
		for (int i = 0; i < nov; i++) {
			PdVector n = new PdVector(3);
			System.arraycopy(copy.getVertexNormal(i).m_data, 0, n.m_data, 0, 3);
			if (nb[i].size() < 3 || n.sqrLength() == 0.) {
				PsDebug.message("no principal curvature at vertex " + i, false);
				continue;
			}
			// Tangent frame (u, w) at the vertex.
			PdVector u = PdVector.crossNew(n, Math.abs(n.m_data[0]) < .9 ? new PdVector(1., 0., 0.) : new PdVector(0., 1., 0.));
			u.multScalar(1. / u.length());
			PdVector w = PdVector.crossNew(n, u);
			// Least squares of k = a cos^2 + 2b cos sin + c sin^2 by the normal equations.
			double[][] m = new double[3][4];
			double edge = 0.;
			for (java.util.Iterator it = nb[i].iterator(); it.hasNext(); ) {
				PdVector t = PdVector.subNew(vert[((Integer)it.next()).intValue()], vert[i]);
				double len2 = t.sqrLength();
				if (len2 == 0.)
					continue;
				edge += Math.sqrt(len2);
				double k = 2. * PdVector.dot(t, n) / len2, x = PdVector.dot(t, u), y = PdVector.dot(t, w), r2 = x * x + y * y;
				if (r2 == 0.)
					continue;
				double[] row = {x * x / r2, 2. * x * y / r2, y * y / r2};
				for (int p = 0; p < 3; p++) {
					for (int q = 0; q < 3; q++)
						m[p][q] += row[p] * row[q];
					m[p][3] += row[p] * k;
				}
			}
			double[] abc = solve3(m);
			if (abc == null) {
				PsDebug.message("no principal curvature at vertex " + i, false);
				continue;
			}
			// Eigenvector angle of the form [[a,b],[b,c]]; phi belongs to the larger eigenvalue.
			double phi = .5 * Math.atan2(2. * abc[1], abc[0] - abc[2]);
			double len = .5 * edge / nb[i].size();
			for (int f = 0; f < 2; f++) {
				double ang = phi + f * Math.PI / 2.;
				PdVector v = field[f].getVector(i);
				for (int d = 0; d < 3; d++)
					v.m_data[d] = len * (Math.cos(ang) * u.m_data[d] + Math.sin(ang) * w.m_data[d]);
			}
		}
		if (bAddFields)
			for (int f = 0; f < 2; f++)
				geom.addVectorField(field[f]);
		return field;
	}

	/** Solve a 3x3 system given as augmented matrix by Gauss elimination with pivoting; null if singular. */
	private static double[] solve3(double[][] m) {
		for (int c = 0; c < 3; c++) {
			int p = c;
			for (int r = c + 1; r < 3; r++)
				if (Math.abs(m[r][c]) > Math.abs(m[p][c]))
					p = r;
			if (Math.abs(m[p][c]) < 1.e-12)
				return null;
			double[] tmp = m[c];
			m[c] = m[p];
			m[p] = tmp;
			for (int r = 0; r < 3; r++) {
				if (r == c)
					continue;
				double f = m[r][c] / m[c][c];
				for (int k = c; k < 4; k++)
					m[r][k] -= f * m[c][k];
			}
		}
		return new double[] {m[0][3] / m[0][0], m[1][3] / m[1][1], m[2][3] / m[2][2]};
	}

	/** New vectors of the first three coordinates of the vertices. */
	private static PdVector[] getVertices3(PgElementSet geom) {
		PdVector[] vert = new PdVector[geom.getNumVertices()];
		for (int i = 0; i < vert.length; i++)
			vert[i] = new PdVector(geom.getVertex(i).m_data[0], geom.getVertex(i).m_data[1], geom.getVertex(i).m_data[2]);
		return vert;
	}

	/** Angle at p between the edges to a and b, in any dimension; 0 if an edge vanishes. */
	private static double angle(PdVector p, PdVector a, PdVector b) {
		double uu = 0., ww = 0., uw = 0.;
		for (int i = 0; i < p.m_data.length; i++) {
			double u = a.m_data[i] - p.m_data[i], w = b.m_data[i] - p.m_data[i];
			uu += u * u;
			ww += w * w;
			uw += u * w;
		}
		if (uu == 0. || ww == 0.)
			return 0.;
		return Math.atan2(Math.sqrt(Math.max(uu * ww - uw * uw, 0.)), uw);
	}
}
