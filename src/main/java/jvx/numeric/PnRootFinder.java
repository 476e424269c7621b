package jvx.numeric;

import jv.function.PuFunction;
import jv.object.PsDebug;

/**
 * Static search of the points where a function takes a given value.
 */
public final class PnRootFinder {

	/** Maximal number of iterations of findValue. */
	private static final int ITMAX = 100;

	private PnRootFinder() {}

	/**
	 * Find the point on the segment from a to b where the first component of f takes the value
	 * level, by regula falsi with the Illinois modification. f - level must change sign on the
	 * segment; otherwise the end point with the value nearer to level is returned with a warning.
	 */
	public static double[] findValue(PuFunction f, double[] a, double[] b, double level) {
		if (f == null || a == null || b == null || a.length != b.length) {
			PsDebug.warning("missing function or end points of different length");
			return a == null ? null : (double[])a.clone();
		}
		int n = a.length;
		double[] x = new double[n];
		double fa = f.eval(0, a) - level;
		double fb = f.eval(0, b) - level;
		if (fa == 0.)
			return (double[])a.clone();
		if (fb == 0.)
			return (double[])b.clone();
		if (fa * fb > 0. || Double.isNaN(fa) || Double.isNaN(fb)) {
			PsDebug.warning("value " + level + " is not enclosed on the segment");
			return (double[])(Math.abs(fa) <= Math.abs(fb) ? a : b).clone();
		}
		// Parameters s in [0,1] of the points a + s (b - a) enclosing the root.
		double s0 = 0., s1 = 1., s = 0.;
		int side = 0;
		for (int it = 0; it < ITMAX; it++) {
			s = (s0 * fb - s1 * fa) / (fb - fa);
			for (int i = 0; i < n; i++)
				x[i] = a[i] + s * (b[i] - a[i]);
			double fs = f.eval(0, x) - level;
			if (fs == 0. || Math.abs(s1 - s0) < 1.e-14)
				return x;
			if (fs * fb > 0.) {
				s1 = s;
				fb = fs;
				if (side == -1)
					fa *= 0.5;
				side = -1;
			} else {
				s0 = s;
				fa = fs;
				if (side == 1)
					fb *= 0.5;
				side = 1;
			}
			if (Math.abs(s1 - s0) < 1.e-14)
				break;
		}
		return x;
	}
}
