package jvx.numeric;

import java.awt.Component;
import java.awt.Container;

import jv.geom.PgElementSet;
import jv.vecmath.PdBary;

/** Small meshes for the tests. */
public final class Meshes {

	private Meshes() {}

	/** The first component of a class in a container, or null: a workshop's panel in its dialog. */
	public static Component find(Container c, Class type) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component k = c.getComponent(i);
			if (type.isInstance(k))
				return k;
			if (k instanceof Container && find((Container)k, type) != null)
				return find((Container)k, type);
		}
		return null;
	}

	/** Grid of (n+1)^2 vertices on [0,1]^2 with z = 0, each cell split into two positively oriented triangles. */
	public static PgElementSet grid(int n) {
		PgElementSet g = new PgElementSet(3);
		g.setNumVertices((n + 1) * (n + 1));
		for (int i = 0; i <= n; i++)
			for (int j = 0; j <= n; j++)
				g.getVertex(i * (n + 1) + j).set((double)i / n, (double)j / n, 0.);
		g.setNumElements(2 * n * n);
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				int a = i * (n + 1) + j, b = a + n + 1, c = b + 1, d = a + 1, e = 2 * (i * n + j);
				g.getElement(e).m_data = new int[] {a, b, c};
				g.getElement(e + 1).m_data = new int[] {a, c, d};
			}
		}
		g.makeNeighbour();
		return g;
	}

	/** Index of a vertex on the boundary of grid(n). */
	public static boolean isBoundary(int n, int v) {
		int i = v / (n + 1), j = v % (n + 1);
		return i == 0 || j == 0 || i == n || j == n;
	}

	/** Element of a planar mesh containing (x,y), its barycentric coordinates into bary. */
	static int locate(PgElementSet g, double x, double y, PdBary bary) {
		for (int e = 0; e < g.getNumElements(); e++) {
			int[] el = g.getElement(e).m_data;
			double[] a = g.getVertex(el[0]).m_data, b = g.getVertex(el[1]).m_data, c = g.getVertex(el[2]).m_data;
			double det = (b[0] - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (b[1] - a[1]);
			double l1 = ((x - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (y - a[1])) / det;
			double l2 = ((b[0] - a[0]) * (y - a[1]) - (x - a[0]) * (b[1] - a[1])) / det;
			if (l1 >= -1e-12 && l2 >= -1e-12 && l1 + l2 <= 1 + 1e-12) {
				bary.set(1 - l1 - l2, l1, l2);
				return e;
			}
		}
		return -1;
	}
}
