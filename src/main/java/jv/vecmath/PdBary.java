package jv.vecmath;

import jv.object.PsDebug;

/**
 * Barycentric coordinates of a point with respect to the vertices of a simplex, e.g. a
 * triangle. The coordinates of a valid point sum to 1.
 */
public class PdBary extends PdVector {

	/** Barycentre (1/3, 1/3, 1/3) of a triangle; shared, do not modify. */
	public static final PdBary TRIANGLE_MID = new PdBary(1. / 3., 1. / 3., 1. / 3.);

	/** Create barycentric coordinates with n entries, all zero. */
	public PdBary(int n) {
		super(n);
	}

	/** Create the barycentric coordinates (a, b, c) of a triangle, taken as given. */
	public PdBary(double a, double b, double c) {
		super(a, b, c);
	}

	/** Rescale the entries so that they sum to 1; false with a warning if their sum is zero. */
	public boolean validate() {
		double sum = 0.;
		for (int i = 0; i < m_data.length; i++)
			sum += m_data[i];
		if (sum == 0.) {
			PsDebug.warning("barycentric coordinates sum to zero: " + toShortString());
			return false;
		}
		if (sum != 1.) {
			for (int i = 0; i < m_data.length; i++)
				m_data[i] /= sum;
		}
		return true;
	}

	/** Entries only, e.g. "(0.2, 0.3, 0.5)". */
	public String toShortString() {
		StringBuffer buf = new StringBuffer("(");
		for (int i = 0; i < m_data.length; i++) {
			if (i > 0)
				buf.append(", ");
			buf.append(m_data[i]);
		}
		buf.append(')');
		return buf.toString();
	}

	/** out := b0*p0 + b1*p1 + b2*p2 in any dimension; a null out is allocated, else resized to the points; returns out. */
	public static PdVector getVertex(PdVector out, PdBary b, PdVector p0, PdVector p1, PdVector p2) {
		return combine("getVertex", out, b, p0, p1, p2);
	}

	/** out := d0*p0 + d1*p1 + d2*p2 for the first three entries of d, used also by PdBaryDir. */
	static PdVector combine(String meth, PdVector out, PdVector d, PdVector p0, PdVector p1, PdVector p2) {
		if (d == null) {
			PsDebug.warning(meth + ": coordinates are null");
			return out;
		}
		if (d.m_data.length < 3) {
			PsDebug.warning(meth + ": coordinates have size " + d.m_data.length + ", need 3");
			return out;
		}
		if (!sameSize(meth, p0, p1) || !sameSize(meth, p0, p2))
			return out;
		int dim = p0.m_data.length;
		if (out == null)
			out = new PdVector(dim);
		else
			out.setSize(dim);
		double a = d.m_data[0], b = d.m_data[1], c = d.m_data[2];
		for (int i = 0; i < dim; i++)
			out.m_data[i] = a * p0.m_data[i] + b * p1.m_data[i] + c * p2.m_data[i];
		return out;
	}
}
