package jv.vecmath;

import jv.object.PsDebug;

/**
 * Vector of doubles of arbitrary size. The entries are public in m_data, and
 * m_data.length always equals getSize(). Instance methods of the form this := f(a, b)
 * accept this as one of the arguments.
 */
public class PdVector extends P_Vector {

	/** Entries of the vector, its length is the size of the vector. */
	public double[] m_data;

	/** Create a vector of size 0. */
	public PdVector() {
		m_data = new double[0];
	}

	/** Create a vector of size n with all entries zero. */
	public PdVector(int n) {
		if (n < 0) {
			PsDebug.warning("negative size " + n + ", using 0");
			n = 0;
		}
		m_data = new double[n];
	}

	/** Create a vector with the single entry x. */
	public PdVector(double x) {
		m_data = new double[] {x};
	}

	/** Create the 2-vector (x, y). */
	public PdVector(double x, double y) {
		m_data = new double[] {x, y};
	}

	/** Create the 3-vector (x, y, z). */
	public PdVector(double x, double y, double z) {
		m_data = new double[] {x, y, z};
	}

	/** Create a vector holding a copy of the array a (size 0 if a is null). */
	public PdVector(double[] a) {
		m_data = (a == null) ? new double[0] : a.clone();
	}

	/** Get the number of entries. */
	public int getSize() {
		return m_data.length;
	}

	/** Set the number of entries to n, keeping the leading entries; new entries are zero. */
	public void setSize(int n) {
		if (n < 0) {
			PsDebug.warning("negative size " + n);
			return;
		}
		if (n == m_data.length)
			return;
		double[] data = new double[n];
		System.arraycopy(m_data, 0, data, 0, Math.min(n, m_data.length));
		m_data = data;
	}

	/** Get entry i. */
	public double getEntry(int i) {
		if (i < 0 || i >= m_data.length) {
			PsDebug.warning("index " + i + " out of range 0.." + (m_data.length - 1));
			return 0.;
		}
		return m_data[i];
	}

	/** Set entry i to value. */
	public void setEntry(int i, double value) {
		if (i < 0 || i >= m_data.length) {
			PsDebug.warning("index " + i + " out of range 0.." + (m_data.length - 1));
			return;
		}
		m_data[i] = value;
	}

	/** Set all entries to value. */
	public void setConstant(double value) {
		java.util.Arrays.fill(m_data, value);
	}

	/** Set the first two entries to (x, y). */
	public void set(double x, double y) {
		if (m_data.length < 2) {
			PsDebug.warning("vector has size " + m_data.length + ", needs at least 2");
			return;
		}
		m_data[0] = x;
		m_data[1] = y;
	}

	/** Set the first three entries to (x, y, z). */
	public void set(double x, double y, double z) {
		if (m_data.length < 3) {
			PsDebug.warning("vector has size " + m_data.length + ", needs at least 3");
			return;
		}
		m_data[0] = x;
		m_data[1] = y;
		m_data[2] = z;
	}

	/** Copy the entries of src, this takes the size of src; a null src only gives a warning. */
	public void copy(PdVector src) {
		if (src == null) {
			PsDebug.warning("source vector is null");
			return;
		}
		if (src == this)
			return;
		if (m_data.length != src.m_data.length)
			m_data = new double[src.m_data.length];
		System.arraycopy(src.m_data, 0, m_data, 0, m_data.length);
	}

	/** Copy as many leading entries of src as both vectors hold, the size of this stays. */
	public void copyArray(PdVector src) {
		if (src == null) {
			PsDebug.warning("source vector is null");
			return;
		}
		if (src == this)
			return;
		System.arraycopy(src.m_data, 0, m_data, 0, Math.min(m_data.length, src.m_data.length));
	}

	/** this := this + a. */
	public void add(PdVector a) {
		if (!sameSize("add", this, a))
			return;
		for (int i = 0; i < m_data.length; i++)
			m_data[i] += a.m_data[i];
	}

	/** this := a + b. */
	public void add(PdVector a, PdVector b) {
		if (!sameSize("add", this, a) || !sameSize("add", a, b))
			return;
		for (int i = 0; i < m_data.length; i++)
			m_data[i] = a.m_data[i] + b.m_data[i];
	}

	/** this := this - a. */
	public void sub(PdVector a) {
		if (!sameSize("sub", this, a))
			return;
		for (int i = 0; i < m_data.length; i++)
			m_data[i] -= a.m_data[i];
	}

	/** this := a - b. */
	public void sub(PdVector a, PdVector b) {
		if (!sameSize("sub", this, a) || !sameSize("sub", a, b))
			return;
		for (int i = 0; i < m_data.length; i++)
			m_data[i] = a.m_data[i] - b.m_data[i];
	}

	/** this := s * this. */
	public void multScalar(double s) {
		for (int i = 0; i < m_data.length; i++)
			m_data[i] *= s;
	}

	/** this := s * v. */
	public void multScalar(PdVector v, double s) {
		if (!sameSize("multScalar", this, v))
			return;
		for (int i = 0; i < m_data.length; i++)
			m_data[i] = s * v.m_data[i];
	}

	/** this := s*a + t*b. */
	public void blend(double s, PdVector a, double t, PdVector b) {
		if (!sameSize("blend", this, a) || !sameSize("blend", a, b))
			return;
		for (int i = 0; i < m_data.length; i++)
			m_data[i] = s * a.m_data[i] + t * b.m_data[i];
	}

	/** this := s*a + t*b + u*c. */
	public void blend(double s, PdVector a, double t, PdVector b, double u, PdVector c) {
		if (!sameSize("blend", this, a) || !sameSize("blend", a, b) || !sameSize("blend", a, c))
			return;
		for (int i = 0; i < m_data.length; i++)
			m_data[i] = s * a.m_data[i] + t * b.m_data[i] + u * c.m_data[i];
	}

	/** this := base + t*dir. */
	public void blendBase(PdVector base, double t, PdVector dir) {
		if (!sameSize("blendBase", this, base) || !sameSize("blendBase", base, dir))
			return;
		for (int i = 0; i < m_data.length; i++)
			m_data[i] = base.m_data[i] + t * dir.m_data[i];
	}

	/** this := a x b, the cross product of two 3-vectors. */
	public void cross(PdVector a, PdVector b) {
		if (!isSize3("cross", this) || !isSize3("cross", a) || !isSize3("cross", b))
			return;
		double x = a.m_data[1] * b.m_data[2] - a.m_data[2] * b.m_data[1];
		double y = a.m_data[2] * b.m_data[0] - a.m_data[0] * b.m_data[2];
		double z = a.m_data[0] * b.m_data[1] - a.m_data[1] * b.m_data[0];
		m_data[0] = x;
		m_data[1] = y;
		m_data[2] = z;
	}

	/** Euclidean scalar product of this and v. */
	public double dot(PdVector v) {
		return dot(this, v);
	}

	/** Euclidean length. */
	public double length() {
		return Math.sqrt(sqrLength());
	}

	/** Square of the Euclidean length. */
	public double sqrLength() {
		double sum = 0.;
		for (int i = 0; i < m_data.length; i++)
			sum += m_data[i] * m_data[i];
		return sum;
	}

	/** Scale to the given length, false (and unchanged) if this is the zero vector. */
	public boolean setLength(double len) {
		double l = length();
		if (l == 0.)
			return false;
		multScalar(len / l);
		return true;
	}

	/** Scale to unit length, false (and unchanged) if this is the zero vector. */
	public boolean normalize() {
		return setLength(1.);
	}

	/** Maximum of the absolute values of the entries, 0 for size 0. */
	public double maxAbs() {
		double max = 0.;
		for (int i = 0; i < m_data.length; i++) {
			double a = Math.abs(m_data[i]);
			if (a > max)
				max = a;
		}
		return max;
	}

	/** this := M*v for a matrix M with getSize() rows and v.getSize() columns. */
	public void leftMultMatrix(PdMatrix mat, PdVector v) {
		if (mat == null || v == null) {
			PsDebug.warning("matrix or vector is null");
			return;
		}
		double[][] m = mat.m_data;
		int rows = m.length;
		int cols = v.m_data.length;
		if (rows != m_data.length) {
			PsDebug.warning("matrix has " + rows + " rows, result vector has size " + m_data.length);
			return;
		}
		for (int i = 0; i < rows; i++) {
			if (m[i].length != cols) {
				PsDebug.warning("matrix has " + m[i].length + " columns, vector has size " + cols);
				return;
			}
		}
		double[] res = new double[rows];
		for (int i = 0; i < rows; i++) {
			double sum = 0.;
			for (int j = 0; j < cols; j++)
				sum += m[i][j] * v.m_data[j];
			res[i] = sum;
		}
		System.arraycopy(res, 0, m_data, 0, rows);
	}

	/** this := A*v + (bPoint ? t : 0) for a homogeneous (d+1)x(d+1) matrix [A t; 0 1], d = v.getSize(). */
	public void leftMultAffin(PdMatrix mat, PdVector v, boolean bPoint) {
		if (mat == null || v == null) {
			PsDebug.warning("matrix or vector is null");
			return;
		}
		if (!sameSize("leftMultAffin", this, v))
			return;
		double[][] m = mat.m_data;
		int d = v.m_data.length;
		if (m.length < d) {
			PsDebug.warning("affine matrix has " + m.length + " rows, needs " + (d + 1));
			return;
		}
		for (int i = 0; i < d; i++) {
			if (m[i].length != d + 1) {
				PsDebug.warning("affine matrix has " + m[i].length + " columns, needs " + (d + 1));
				return;
			}
		}
		double[] res = new double[d];
		for (int i = 0; i < d; i++) {
			double sum = bPoint ? m[i][d] : 0.;
			for (int j = 0; j < d; j++)
				sum += m[i][j] * v.m_data[j];
			res[i] = sum;
		}
		System.arraycopy(res, 0, m_data, 0, d);
	}

	/** Deep copy, m_data is copied. */
	public Object clone() {
		PdVector v = (PdVector) super.clone();
		v.m_data = m_data.clone();
		return v;
	}

	/** Name (if any) and entries, e.g. "v = (1.0, 2.0)". */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		if (m_name != null)
			buf.append(m_name).append(" = ");
		buf.append('(');
		for (int i = 0; i < m_data.length; i++) {
			if (i > 0)
				buf.append(", ");
			buf.append(m_data[i]);
		}
		buf.append(')');
		return buf.toString();
	}

	/** Euclidean scalar product of a and b. */
	public static double dot(PdVector a, PdVector b) {
		if (!sameSize("dot", a, b))
			return 0.;
		double sum = 0.;
		for (int i = 0; i < a.m_data.length; i++)
			sum += a.m_data[i] * b.m_data[i];
		return sum;
	}

	/** Square of the Euclidean distance of a and b. */
	public static double sqrDist(PdVector a, PdVector b) {
		if (!sameSize("sqrDist", a, b))
			return 0.;
		double sum = 0.;
		for (int i = 0; i < a.m_data.length; i++) {
			double d = a.m_data[i] - b.m_data[i];
			sum += d * d;
		}
		return sum;
	}

	/** Euclidean distance of a and b. */
	public static double dist(PdVector a, PdVector b) {
		return Math.sqrt(sqrDist(a, b));
	}

	/** Angle between a and b in degrees, in [0,180]; 0 if one of them is zero. */
	public static double angle(PdVector a, PdVector b) {
		if (!sameSize("angle", a, b))
			return 0.;
		double la = a.length();
		double lb = b.length();
		if (la == 0. || lb == 0.) {
			PsDebug.warning("angle with a zero vector");
			return 0.;
		}
		// atan2 of |a x b| and a.b is accurate also for nearly parallel vectors.
		double ab = dot(a, b);
		double cr = la * la * lb * lb - ab * ab;
		double sin = Math.sqrt(Math.max(cr, 0.));
		return Math.toDegrees(Math.atan2(sin, ab));
	}

	/** Area of the triangle a, b, c in any dimension. */
	public static double area(PdVector a, PdVector b, PdVector c) {
		if (!sameSize("area", a, b) || !sameSize("area", a, c))
			return 0.;
		double uu = 0., vv = 0., uv = 0.;
		for (int i = 0; i < a.m_data.length; i++) {
			double u = b.m_data[i] - a.m_data[i];
			double v = c.m_data[i] - a.m_data[i];
			uu += u * u;
			vv += v * v;
			uv += u * v;
		}
		// Lagrange identity: |u x v|^2 = |u|^2 |v|^2 - (u.v)^2.
		return 0.5 * Math.sqrt(Math.max(uu * vv - uv * uv, 0.));
	}

	/** New vector a - b. */
	public static PdVector subNew(PdVector a, PdVector b) {
		if (!sameSize("subNew", a, b))
			return null;
		PdVector v = new PdVector(a.m_data.length);
		v.sub(a, b);
		return v;
	}

	/** New vector a x b of two 3-vectors. */
	public static PdVector crossNew(PdVector a, PdVector b) {
		if (!isSize3("crossNew", a) || !isSize3("crossNew", b))
			return null;
		PdVector v = new PdVector(3);
		v.cross(a, b);
		return v;
	}

	/** New vector s*a + t*b. */
	public static PdVector blendNew(double s, PdVector a, double t, PdVector b) {
		if (!sameSize("blendNew", a, b))
			return null;
		PdVector v = new PdVector(a.m_data.length);
		v.blend(s, a, t, b);
		return v;
	}

	/** New vector of the same class with copied entries (a clone), null if v is null. */
	public static PdVector copyNew(PdVector v) {
		if (v == null)
			return null;
		return (PdVector) v.clone();
	}

	/** New array holding copies of all vectors of a, null if a is null. */
	public static PdVector[] copyNew(PdVector[] a) {
		if (a == null)
			return null;
		return copyNew(a, a.length);
	}

	/** New array of length n holding copies of the first n vectors of a. */
	public static PdVector[] copyNew(PdVector[] a, int n) {
		if (a == null)
			return null;
		if (n < 0 || n > a.length) {
			PsDebug.warning("number of vectors " + n + " out of range 0.." + a.length);
			n = Math.max(0, Math.min(n, a.length));
		}
		PdVector[] res = new PdVector[n];
		for (int i = 0; i < n; i++)
			res[i] = copyNew(a[i]);
		return res;
	}

	/** Copy the values of n vectors src[srcInd..] into dst[dstInd..]; null slots of dst get new vectors. */
	public static void copy(PdVector[] dst, int dstInd, PdVector[] src, int srcInd, int n) {
		if (dst == null || src == null) {
			PsDebug.warning("array is null");
			return;
		}
		if (n < 0 || dstInd < 0 || srcInd < 0 || dstInd + n > dst.length || srcInd + n > src.length) {
			PsDebug.warning("range out of bounds: dst " + dstInd + "+" + n + " of " + dst.length
					+ ", src " + srcInd + "+" + n + " of " + src.length);
			return;
		}
		if (dst == src && dstInd > srcInd) {
			for (int i = n - 1; i >= 0; i--)
				copyEntry(dst, dstInd + i, src[srcInd + i]);
		} else {
			for (int i = 0; i < n; i++)
				copyEntry(dst, dstInd + i, src[srcInd + i]);
		}
	}

	/** Array of n vectors of size dim: an array of length n is filled in place, else a new one; old vectors are reused. */
	public static PdVector[] realloc(PdVector[] a, int n, int dim) {
		if (n < 0 || dim < 0) {
			PsDebug.warning("negative number " + n + " or size " + dim);
			return a;
		}
		PdVector[] res = a;
		if (a == null || a.length != n) {
			res = new PdVector[n];
			if (a != null)
				System.arraycopy(a, 0, res, 0, Math.min(n, a.length));
		}
		for (int i = 0; i < n; i++) {
			if (res[i] == null)
				res[i] = new PdVector(dim);
			else
				res[i].setSize(dim);
		}
		return res;
	}

	/** dst[i] := values of v, allocating dst[i] if null. */
	private static void copyEntry(PdVector[] dst, int i, PdVector v) {
		if (v == null)
			dst[i] = null;
		else if (dst[i] == null)
			dst[i] = copyNew(v);
		else
			dst[i].copy(v);
	}

	/** True if a and b are non-null of equal size, else a warning. */
	static boolean sameSize(String meth, PdVector a, PdVector b) {
		if (a == null || b == null) {
			PsDebug.warning(meth + ": vector is null");
			return false;
		}
		if (a.m_data.length != b.m_data.length) {
			PsDebug.warning(meth + ": sizes differ: " + a.m_data.length + " != " + b.m_data.length);
			return false;
		}
		return true;
	}

	/** True if v is non-null of size 3, else a warning. */
	private static boolean isSize3(String meth, PdVector v) {
		if (v == null) {
			PsDebug.warning(meth + ": vector is null");
			return false;
		}
		if (v.m_data.length != 3) {
			PsDebug.warning(meth + ": vector has size " + v.m_data.length + ", needs 3");
			return false;
		}
		return true;
	}
}
