package jv.vecmath;

/**
 * Tangent direction in barycentric coordinates of a simplex, e.g. a triangle. The entries of a
 * direction sum to 0, and the Euclidean vector is the same combination of the vertices.
 */
public class PdBaryDir extends PdVector {

	/** Edge directions of a triangle: TRIANGLE_EDGE[j] = e(j+2) - e(j+1), from vertex j+1 to j+2 (mod 3); do not modify. */
	public static final PdBaryDir[] TRIANGLE_EDGE = {
		edge(0), edge(1), edge(2)
	};

	/** Create a direction with n entries, all zero. */
	public PdBaryDir(int n) {
		super(n);
	}

	/** New direction of the same class with copied entries, null if d is null. */
	public static PdBaryDir copyNew(PdBaryDir d) {
		if (d == null)
			return null;
		return (PdBaryDir) d.clone();
	}

	/** out := d0*p0 + d1*p1 + d2*p2 in any dimension; a null out is allocated, else resized to the points; returns out. */
	public static PdVector getVector(PdVector out, PdBaryDir d, PdVector p0, PdVector p1, PdVector p2) {
		return PdBary.combine("getVector", out, d, p0, p1, p2);
	}

	/** Direction from vertex j+1 to vertex j+2 of a triangle. */
	private static PdBaryDir edge(int j) {
		PdBaryDir d = new PdBaryDir(3);
		d.m_data[(j + 1) % 3] = -1.;
		d.m_data[(j + 2) % 3] = 1.;
		return d;
	}
}
