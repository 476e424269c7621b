package jv.vecmath;

import jv.object.PsDebug;

/**
 * Static helpers for arrays of primitive data.
 */
public final class PuData {

	private PuData() {}

	/** Array of length n keeping the leading entries of a, new entries set to fill; a itself if its length is n. */
	public static boolean[] realloc(boolean[] a, int n, boolean fill) {
		if (n < 0) {
			PsDebug.warning("negative length " + n);
			return a;
		}
		if (a != null && a.length == n)
			return a;
		boolean[] res = new boolean[n];
		int old = (a == null) ? 0 : Math.min(n, a.length);
		if (old > 0)
			System.arraycopy(a, 0, res, 0, old);
		for (int i = old; i < n; i++)
			res[i] = fill;
		return res;
	}
}
