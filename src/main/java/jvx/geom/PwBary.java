package jvx.geom;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.vecmath.PdBary;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * Static geometry of barycentric points and directions on the triangles of an element set.
 * <p>
 * A direction d (entries sum to 0) on triangle e is the vector d0*p0 + d1*p1 + d2*p2 of its
 * vertices. Angles in a triangle are positive from vertex 1 towards vertex 2 as seen from vertex 0.
 * About a vertex, angles run through its star (see PgVertexStar); in a closed star they are
 * measured as a part of the full turn 2*pi, so that an angle of pi halves the total vertex angle
 * (the straightest continuation), in an open star they are plain angles.
 * <p>
 * The metric is read from the current vertices at every call, so the flag recalc, asking to
 * refresh a stored metric after the vertices moved, needs no action.
 */
public final class PwBary {

	/** Threshold for zero lengths and components. */
	private static final double EPS = 1.e-10;
	/** Distance of barycentric coordinates from a corner that counts as lying on it. */
	private static final double VERTEX_EPS = 1.e-8;

	private PwBary() {}

	/**
	 * Fill q with the corners of a triangle in an isometric planar frame: (q0,q1) = (0,0),
	 * (q2,q3) on the positive x-axis, (q4,q5) above it. With e1, e2 (the frame axes in space)
	 * if axes is not null. False with a warning if the triangle is degenerate.
	 */
	private static boolean frame(PgElementSet geom, int elem, double[] q, double[][] axes) {
		PiVector el = geom.getElement(elem);
		if (el.getSize() < 3) {
			PsDebug.warning("element " + elem + " is no triangle");
			return false;
		}
		PdVector[] v = geom.getVertices();
		double[] p0 = v[el.m_data[0]].m_data, p1 = v[el.m_data[1]].m_data, p2 = v[el.m_data[2]].m_data;
		int dim = p0.length;
		double uu = 0., uw = 0., ww = 0.;
		for (int i = 0; i < dim; i++) {
			double u = p1[i] - p0[i], w = p2[i] - p0[i];
			uu += u * u;
			uw += u * w;
			ww += w * w;
		}
		double a = Math.sqrt(uu);
		if (a < EPS) {
			PsDebug.warning("element " + elem + " is degenerate");
			return false;
		}
		double b = uw / a;
		double c = Math.sqrt(Math.max(ww - b * b, 0.));
		if (c < EPS * a) {
			PsDebug.warning("element " + elem + " is degenerate");
			return false;
		}
		q[0] = 0.; q[1] = 0.;
		q[2] = a;  q[3] = 0.;
		q[4] = b;  q[5] = c;
		if (axes != null) {
			axes[0] = new double[dim];
			axes[1] = new double[dim];
			for (int i = 0; i < dim; i++) {
				axes[0][i] = (p1[i] - p0[i]) / a;
				axes[1][i] = (p2[i] - p0[i] - b * axes[0][i]) / c;
			}
		}
		return true;
	}

	/** Planar coordinates (x,y) of a barycentric direction in a frame from frame(). */
	private static double[] toPlane(double[] q, PdBaryDir d) {
		double[] x = d.m_data;
		return new double[] {x[0] * q[0] + x[1] * q[2] + x[2] * q[4], x[0] * q[1] + x[1] * q[3] + x[2] * q[5]};
	}

	/** Write the barycentric direction of the planar vector (x,y) into out. */
	private static void fromPlane(double[] q, double x, double y, PdBaryDir out) {
		if (out.getSize() != 3)
			out.setSize(3);
		double d2 = y / q[5];
		double d1 = (x - q[4] * d2) / q[2];
		out.m_data[0] = -d1 - d2;
		out.m_data[1] = d1;
		out.m_data[2] = d2;
	}

	/** Check a direction for three entries, with a warning if it has not. */
	private static boolean isDir(PdBaryDir d) {
		if (d == null || d.getSize() < 3) {
			PsDebug.warning("barycentric direction is null or too short");
			return false;
		}
		return true;
	}

	/**
	 * Project a vector of the ambient space onto the plane of triangle elem and write it as
	 * barycentric direction into out. out is zero if the triangle is degenerate.
	 */
	public static void projectOntoElement(PgElementSet geom, int elem, PdVector vec, PdBaryDir out) {
		double[] q = new double[6];
		double[][] axes = new double[2][];
		if (vec == null || out == null) {
			PsDebug.warning("vector or direction is null");
			return;
		}
		if (!frame(geom, elem, q, axes)) {
			out.setSize(3);
			out.setConstant(0.);
			return;
		}
		double x = 0., y = 0.;
		int dim = Math.min(vec.getSize(), axes[0].length);
		for (int i = 0; i < dim; i++) {
			x += vec.m_data[i] * axes[0][i];
			y += vec.m_data[i] * axes[1][i];
		}
		fromPlane(q, x, y, out);
	}

	/** Get the local index k if the point is the corner k of its triangle, else -1. */
	public static int liesOnVertex(PdBary bary) {
		if (bary == null || bary.getSize() < 3)
			return -1;
		double[] b = bary.m_data;
		for (int k = 0; k < 3; k++)
			if (Math.abs(b[k] - 1.) < VERTEX_EPS && Math.abs(b[(k + 1) % 3]) < VERTEX_EPS
				&& Math.abs(b[(k + 2) % 3]) < VERTEX_EPS)
				return k;
		return -1;
	}

	/** Check whether a direction starting at corner k points into the triangle, edges included. */
	public static boolean showsIntoElement(PdBaryDir dir, int k) {
		if (dir == null || dir.getSize() < 3 || k < 0 || k > 2)
			return false;
		double[] d = dir.m_data;
		return d[k] < -EPS && d[(k + 1) % 3] >= -EPS && d[(k + 2) % 3] >= -EPS;
	}

	/** Get the length of a direction on triangle elem, 0 if the triangle is degenerate. */
	public static double norm(PgElementSet geom, int elem, PdBaryDir dir, boolean recalc) {
		double[] q = new double[6];
		if (!isDir(dir) || !frame(geom, elem, q, null))
			return 0.;
		double[] x = toPlane(q, dir);
		return Math.sqrt(x[0] * x[0] + x[1] * x[1]);
	}

	/** Get the scalar product of two directions on triangle elem, 0 if it is degenerate. */
	public static double scalar(PgElementSet geom, int elem, PdBaryDir a, PdBaryDir b, boolean recalc) {
		double[] q = new double[6];
		if (!isDir(a) || !isDir(b) || !frame(geom, elem, q, null))
			return 0.;
		double[] x = toPlane(q, a), y = toPlane(q, b);
		return x[0] * y[0] + x[1] * y[1];
	}

	/** Get the signed angle in (-pi, pi] from direction a to direction b on triangle elem, 0 if one is zero. */
	public static double getOrientedAngle(PgElementSet geom, int elem, PdBaryDir a, PdBaryDir b, boolean recalc) {
		double[] q = new double[6];
		if (!isDir(a) || !isDir(b) || !frame(geom, elem, q, null))
			return 0.;
		double[] x = toPlane(q, a), y = toPlane(q, b);
		if (x[0] * x[0] + x[1] * x[1] < EPS * EPS || y[0] * y[0] + y[1] * y[1] < EPS * EPS)
			return 0.;
		return Math.atan2(x[0] * y[1] - x[1] * y[0], x[0] * y[0] + x[1] * y[1]);
	}

	/** out := direction in turned by angle (radians) in triangle elem, same length; in may be out. */
	public static void rotateInElement(PgElementSet geom, int elem, PdBaryDir in, double angle, PdBaryDir out, boolean recalc) {
		double[] q = new double[6];
		if (!isDir(in) || out == null || !frame(geom, elem, q, null))
			return;
		double[] x = toPlane(q, in);
		double c = Math.cos(angle), s = Math.sin(angle);
		fromPlane(q, c * x[0] - s * x[1], s * x[0] + c * x[1], out);
	}

	/** Interior angle at corner k of triangle elem. */
	private static double cornerAngle(double[] q, int k) {
		int k1 = (k + 1) % 3, k2 = (k + 2) % 3;
		double ux = q[2 * k1] - q[2 * k], uy = q[2 * k1 + 1] - q[2 * k + 1];
		double wx = q[2 * k2] - q[2 * k], wy = q[2 * k2 + 1] - q[2 * k + 1];
		return Math.atan2(ux * wy - uy * wx, ux * wx + uy * wy);
	}

	/** Angle of direction d from the edge of corner k to corner k+1, in (-pi, pi]. */
	private static double angleFromEdge(double[] q, int k, PdBaryDir d) {
		int k1 = (k + 1) % 3;
		double ux = q[2 * k1] - q[2 * k], uy = q[2 * k1 + 1] - q[2 * k + 1];
		double[] x = toPlane(q, d);
		return Math.atan2(ux * x[1] - uy * x[0], ux * x[0] + uy * x[1]);
	}

	/** out := direction of length len at angle psi from the edge of corner k to corner k+1. */
	private static void dirAtAngle(double[] q, int k, double psi, double len, PdBaryDir out) {
		int k1 = (k + 1) % 3;
		double ux = q[2 * k1] - q[2 * k], uy = q[2 * k1 + 1] - q[2 * k + 1];
		double l = Math.sqrt(ux * ux + uy * uy);
		ux /= l;
		uy /= l;
		double c = Math.cos(psi), s = Math.sin(psi);
		fromPlane(q, len * (c * ux - s * uy), len * (s * ux + c * uy), out);
	}

	/**
	 * Fill out with the angle at the centre vertex in each element of a star and return the total
	 * angle. Degenerate elements count 0.
	 */
	public static double getVertexAngles(PgVertexStar star, PgElementSet geom, PdVector out) {
		int n = star.getSize();
		if (out.getSize() != n)
			out.setSize(n);
		double[] q = new double[6];
		double total = 0.;
		for (int i = 0; i < n; i++) {
			int e = star.getElement().m_data[i];
			out.m_data[i] = frame(geom, e, q, null) ? cornerAngle(q, star.getVertexLocInd().m_data[i]) : 0.;
			total += out.m_data[i];
		}
		return total;
	}

	/** Position of element elem in a star, -1 if it is not in the star. */
	private static int indexInStar(PgVertexStar star, int elem) {
		PiVector el = star.getElement();
		for (int i = 0; i < el.getSize(); i++)
			if (el.m_data[i] == elem)
				return i;
		return -1;
	}

	/**
	 * Turn direction in about the corner locVertex of triangle elem by angle through the star of
	 * that vertex (in a closed star as part of the full turn 2*pi). Writes the turned direction,
	 * of the same length, into out (which may be in) in the frame of the element it points into,
	 * sets bary to the vertex in that element and returns the element. Returns -1 and leaves out
	 * alone if the turn leaves an open star or the arguments are bad.
	 */
	public static int rotateAtVertex(PgElementSet geom, int elem, int locVertex, PdBaryDir in,
		PdBaryDir out, PdBary bary, double angle) {
		if (!isDir(in) || out == null || locVertex < 0 || locVertex > 2) {
			PsDebug.warning("bad direction or local vertex " + locVertex);
			return -1;
		}
		PgVertexStar star = new PgVertexStar();
		if (!star.makeVertexStar(geom, geom.getElement(elem).m_data[locVertex], elem))
			return -1;
		return turn(geom, star, elem, locVertex, in, out, bary, angle, true);
	}

	/**
	 * Turn in about the star centre; normalized scales angle by the total angle over 2*pi in a
	 * closed star. See rotateAtVertex.
	 */
	private static int turn(PgElementSet geom, PgVertexStar star, int elem, int locVertex,
		PdBaryDir in, PdBaryDir out, PdBary bary, double angle, boolean normalized) {
		int s = indexInStar(star, elem);
		if (s < 0)
			return -1;
		double[] q = new double[6];
		if (!frame(geom, elem, q, null))
			return -1;
		double[] x = toPlane(q, in);
		double len = Math.sqrt(x[0] * x[0] + x[1] * x[1]);
		double phi = angleFromEdge(q, locVertex, in);
		int n = star.getSize();
		PdVector ang = new PdVector(n);
		double total = getVertexAngles(star, geom, ang);
		double start = 0.;
		for (int i = 0; i < s; i++)
			start += ang.m_data[i];
		double t = start + phi + (normalized && star.isClosed() ? angle * total / (2. * Math.PI) : angle);
		if (star.isClosed()) {
			t %= total;
			if (t < 0.)
				t += total;
		} else if (t < -EPS || t > total + EPS) {
			return -1;
		}
		int i = 0;
		double a = 0.;
		while (i < n - 1 && t > a + ang.m_data[i]) {
			a += ang.m_data[i];
			i++;
		}
		int e = star.getElement().m_data[i];
		int k = star.getVertexLocInd().m_data[i];
		if (!frame(geom, e, q, null))
			return -1;
		dirAtAngle(q, k, t - a, len, out);
		if (bary != null) {
			bary.setSize(3);
			bary.setConstant(0.);
			bary.m_data[k] = 1.;
		}
		return e;
	}

	/**
	 * Make a direction at a corner point into one that points into its element: if bary is the
	 * corner of elem and dir points out of elem, dir is carried through the star of the vertex, with
	 * the same angle and length, into the element it points into, and bary becomes that corner of
	 * it. Returns the element the direction enters, elem if nothing was changed, or -1 if the
	 * direction leaves the surface at a boundary vertex.
	 */
	public static int createVectorAtVertexThatShowsIntoElement(PgElementSet geom, int elem, PdBary bary, PdBaryDir dir) {
		int k = liesOnVertex(bary);
		if (k < 0 || dir == null || dir.getSize() != 3 || showsIntoElement(dir, k))
			return elem;
		PgVertexStar star = new PgVertexStar();
		if (!star.makeVertexStar(geom, geom.getElement(elem).m_data[k], elem))
			return -1;
		return turn(geom, star, elem, k, dir, dir, bary, 0., false);
	}

	/**
	 * Representations of a direction, given at corner loc of triangle elem, in every element of
	 * the vertex star, keeping its length and its geodesic polar angle: angles about a closed
	 * star are scaled so that the total vertex angle becomes 2*pi. Fills outElem and outLoc with
	 * the element and local corner of each result.
	 */
	public static PdBaryDir[] getGeodRepresentation(PgElementSet geom, int elem, PdBaryDir vec,
		int loc, PiVector outElem, PiVector outLoc) {
		return represent(geom, elem, vec, loc, outElem, outLoc, 0);
	}

	/**
	 * Representations of a direction, given at corner loc of triangle elem, in every element of
	 * the vertex star by unfolding the elements between (the shorter way in a closed star), so
	 * the angle to each crossed edge is kept. See getGeodRepresentation.
	 */
	public static PdBaryDir[] getTransRepresentation(PgElementSet geom, int elem, PdBaryDir vec,
		int loc, PiVector outElem, PiVector outLoc) {
		return represent(geom, elem, vec, loc, outElem, outLoc, 1);
	}

	/**
	 * Representations of a direction, given at corner loc of triangle elem, in every element of
	 * the vertex star by projecting its vector in space onto each element plane. See
	 * getGeodRepresentation.
	 */
	public static PdBaryDir[] getProjRepresentation(PgElementSet geom, int elem, PdBaryDir vec,
		int loc, PiVector outElem, PiVector outLoc) {
		return represent(geom, elem, vec, loc, outElem, outLoc, 2);
	}

	/** Representations in the star: mode 0 geodesic polar angle, 1 unfolding, 2 projection. */
	private static PdBaryDir[] represent(PgElementSet geom, int elem, PdBaryDir vec, int loc,
		PiVector outElem, PiVector outLoc, int mode) {
		if (!isDir(vec) || outElem == null || outLoc == null || loc < 0 || loc > 2) {
			PsDebug.warning("bad direction, output vectors or local vertex " + loc);
			return new PdBaryDir[0];
		}
		PgVertexStar star = new PgVertexStar();
		if (!star.makeVertexStar(geom, geom.getElement(elem).m_data[loc], elem))
			return new PdBaryDir[0];
		int n = star.getSize();
		outElem.copy(star.getElement());
		outLoc.copy(star.getVertexLocInd());
		PdBaryDir[] res = new PdBaryDir[n];
		int s = indexInStar(star, elem);
		double[] q = new double[6];
		double[][] axes = new double[2][];
		if (s < 0 || !frame(geom, elem, q, axes)) {
			for (int i = 0; i < n; i++)
				res[i] = new PdBaryDir(3);
			return res;
		}
		double[] x = toPlane(q, vec);
		double len = Math.sqrt(x[0] * x[0] + x[1] * x[1]);
		double phi = angleFromEdge(q, loc, vec);
		PdVector space = new PdVector(axes[0].length);
		for (int j = 0; j < space.getSize(); j++)
			space.m_data[j] = x[0] * axes[0][j] + x[1] * axes[1][j];
		PdVector ang = new PdVector(n);
		double total = getVertexAngles(star, geom, ang);
		double[] start = new double[n];
		for (int i = 1; i < n; i++)
			start[i] = start[i - 1] + ang.m_data[i - 1];
		for (int i = 0; i < n; i++) {
			res[i] = new PdBaryDir(3);
			int e = outElem.m_data[i];
			if (mode == 2) {
				projectOntoElement(geom, e, space, res[i]);
				continue;
			}
			if (!frame(geom, e, q, null))
				continue;
			double psi;
			if (mode == 0 && star.isClosed() && total > EPS) {
				// Angle differences about the vertex are scaled so that the total angle is 2*pi.
				psi = phi - (start[i] - start[s]) * 2. * Math.PI / total;
			} else {
				double diff = start[i] - start[s];
				if (star.isClosed() && diff > total / 2.)
					diff -= total;
				else if (star.isClosed() && diff < -total / 2.)
					diff += total;
				psi = phi - diff;
			}
			dirAtAngle(q, outLoc.m_data[i], psi, len, res[i]);
		}
		return res;
	}
}
