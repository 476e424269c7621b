package jv.vecmath;

import jv.object.PsDebug;

/**
 * Static mathematical helpers: hyperbolic functions, sign transfer, index sorting and the
 * union-find of indices, where root[i] == i marks the root of a class.
 */
public final class PuMath {

	private PuMath() {}

	/** Hyperbolic cosine. */
	public static double cosh(double x) {
		return Math.cosh(x);
	}

	/** Hyperbolic sine. */
	public static double sinh(double x) {
		return Math.sinh(x);
	}

	/** Inverse hyperbolic sine, log(x + sqrt(x*x+1)), odd in x. */
	public static double asinh(double x) {
		double ax = Math.abs(x);
		double r = Math.log(ax + Math.sqrt(ax * ax + 1.));
		return x < 0. ? -r : r;
	}

	/** |a| with the sign of b (b = 0 counts as positive), as Fortran SIGN. */
	public static double sign(double a, double b) {
		return b >= 0. ? Math.abs(a) : -Math.abs(a);
	}

	/** Fill index[0..n-1] with the permutation sorting key ascending (key[index[0]] is smallest); key is unchanged. */
	public static void heapsort(int n, double[] key, int[] index) {
		if (key == null || index == null) {
			PsDebug.warning("key or index array is null");
			return;
		}
		if (n < 0 || n > key.length || n > index.length) {
			PsDebug.warning("number " + n + " exceeds key length " + key.length
					+ " or index length " + index.length);
			return;
		}
		for (int i = 0; i < n; i++)
			index[i] = i;
		// Build a max-heap of indices, then move the largest to the end repeatedly.
		for (int i = n / 2 - 1; i >= 0; i--)
			siftDown(key, index, i, n);
		for (int end = n - 1; end > 0; end--) {
			int tmp = index[0];
			index[0] = index[end];
			index[end] = tmp;
			siftDown(key, index, 0, end);
		}
	}

	/** Root of the class of index i, halving the path on the way. */
	public static int find(int[] root, int i) {
		while (root[i] != i)
			i = root[i] = root[root[i]];
		return i;
	}

	/** Join the classes of indices a and b; the root of b becomes the root of both. */
	public static void union(int[] root, int a, int b) {
		root[find(root, a)] = find(root, b);
	}

	/** Restore the max-heap property of index[0..size-1] below position i. */
	private static void siftDown(double[] key, int[] index, int i, int size) {
		int top = index[i];
		double topKey = key[top];
		while (true) {
			int child = 2 * i + 1;
			if (child >= size)
				break;
			if (child + 1 < size && key[index[child + 1]] > key[index[child]])
				child++;
			if (key[index[child]] <= topKey)
				break;
			index[i] = index[child];
			i = child;
		}
		index[i] = top;
	}
}
