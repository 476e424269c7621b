package jv.vecmath;

import jv.object.PsDebug;

/**
 * Static geometric helpers on vectors of any dimension.
 */
public final class PuVectorGeom {

	/** Value of the cotangent used for a zero angle of a degenerate triangle. */
	private static final double CTG_MAX = 1.e10;

	private PuVectorGeom() {}

	/** Fill ctg[i] with the cotangent of the interior angle at the i-th of a, b, c (any dimension); false if degenerate. */
	public static boolean ctg(double[] ctg, PdVector a, PdVector b, PdVector c) {
		if (ctg == null || ctg.length < 3) {
			PsDebug.warning("array for cotangents must have length 3");
			return false;
		}
		if (!PdVector.sameSize("ctg", a, b) || !PdVector.sameSize("ctg", a, c))
			return false;
		boolean ok = true;
		PdVector[] p = {a, b, c};
		for (int k = 0; k < 3; k++) {
			double[] x = p[k].m_data;
			double[] y = p[(k + 1) % 3].m_data;
			double[] z = p[(k + 2) % 3].m_data;
			double uu = 0., vv = 0., uv = 0.;
			for (int i = 0; i < x.length; i++) {
				double u = y[i] - x[i];
				double v = z[i] - x[i];
				uu += u * u;
				vv += v * v;
				uv += u * v;
			}
			// cot = cos/sin = (u.v)/|u x v|, with |u x v|^2 = |u|^2 |v|^2 - (u.v)^2.
			double cross = Math.sqrt(Math.max(uu * vv - uv * uv, 0.));
			if (cross > 0.) {
				ctg[k] = uv / cross;
			} else {
				// Zero area: angle 0 gives +CTG_MAX, 180 degrees -CTG_MAX, an undefined angle 0.
				ok = false;
				ctg[k] = (uv > 0.) ? CTG_MAX : ((uv < 0.) ? -CTG_MAX : 0.);
			}
		}
		return ok;
	}
}
