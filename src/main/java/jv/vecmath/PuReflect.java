package jv.vecmath;

import jv.object.PsDebug;

/**
 * Static constructors of affine motions as homogeneous matrices, to be applied with
 * PdVector.leftMultAffin.
 */
public final class PuReflect {

	private PuReflect() {}

	/** 4x4 matrix [R t; 0 1] of the rotation by angle (radians, right-handed) about the line point + s*dir in 3-space. */
	public static PdMatrix rotateLine(PdVector point, PdVector dir, double angle) {
		// Bad input gives the identity with a warning.
		PdMatrix mat = new PdMatrix(4);
		for (int i = 0; i < 4; i++)
			mat.m_data[i][i] = 1.;
		if (point == null || dir == null) {
			PsDebug.warning("point or direction is null");
			return mat;
		}
		if (point.getSize() != 3 || dir.getSize() != 3) {
			PsDebug.warning("point and direction must have size 3, have " + point.getSize()
					+ " and " + dir.getSize());
			return mat;
		}
		double len = dir.length();
		if (len == 0.) {
			PsDebug.warning("direction of rotation axis is zero");
			return mat;
		}
		double x = dir.m_data[0] / len, y = dir.m_data[1] / len, z = dir.m_data[2] / len;
		double c = Math.cos(angle), s = Math.sin(angle), cc = 1. - c;
		// Rodrigues formula R = c I + s [n]x + (1-c) n n^T.
		double[][] r = mat.m_data;
		r[0][0] = c + x * x * cc;     r[0][1] = x * y * cc - z * s; r[0][2] = x * z * cc + y * s;
		r[1][0] = y * x * cc + z * s; r[1][1] = c + y * y * cc;     r[1][2] = y * z * cc - x * s;
		r[2][0] = z * x * cc - y * s; r[2][1] = z * y * cc + x * s; r[2][2] = c + z * z * cc;
		// Translation t = p - R p keeps the points of the line fixed.
		double[] p = point.m_data;
		for (int i = 0; i < 3; i++)
			r[i][3] = p[i] - (r[i][0] * p[0] + r[i][1] * p[1] + r[i][2] * p[2]);
		return mat;
	}
}
