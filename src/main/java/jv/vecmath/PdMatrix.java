package jv.vecmath;

import java.io.Serializable;

import jv.object.PsDebug;

/**
 * Dense matrix of doubles stored row by row: m_data[row][column]. All rows have the
 * same length; the matrix need not be square.
 */
public class PdMatrix implements Cloneable, Serializable {

	/** Entries, m_data[i][j] is row i and column j. */
	public double[][] m_data;

	/** Create a square n x n matrix with all entries zero. */
	public PdMatrix(int n) {
		if (n < 0) {
			PsDebug.warning("negative size " + n + ", using 0");
			n = 0;
		}
		m_data = new double[n][n];
	}

	/** Set all entries to value. */
	public void setConstant(double value) {
		for (int i = 0; i < m_data.length; i++)
			java.util.Arrays.fill(m_data[i], value);
	}

	/** this := s * this. */
	public void multScalar(double s) {
		for (int i = 0; i < m_data.length; i++) {
			double[] row = m_data[i];
			for (int j = 0; j < row.length; j++)
				row[j] *= s;
		}
	}

	/** this := this + m. */
	public void add(PdMatrix m) {
		if (!sameShape(this, m))
			return;
		for (int i = 0; i < m_data.length; i++)
			for (int j = 0; j < m_data[i].length; j++)
				m_data[i][j] += m.m_data[i][j];
	}

	/** this := a + b. */
	public void add(PdMatrix a, PdMatrix b) {
		if (!sameShape(this, a) || !sameShape(a, b))
			return;
		for (int i = 0; i < m_data.length; i++)
			for (int j = 0; j < m_data[i].length; j++)
				m_data[i][j] = a.m_data[i][j] + b.m_data[i][j];
	}

	/** Determinant of a square matrix (Gaussian elimination with partial pivoting), 1 for size 0. */
	public double det() {
		int n = m_data.length;
		if (!isSquare(this))
			return 0.;
		double[][] a = copyData(m_data);
		double det = 1.;
		for (int k = 0; k < n; k++) {
			int p = k;
			for (int i = k + 1; i < n; i++)
				if (Math.abs(a[i][k]) > Math.abs(a[p][k]))
					p = i;
			if (a[p][k] == 0.)
				return 0.;
			if (p != k) {
				double[] tmp = a[p];
				a[p] = a[k];
				a[k] = tmp;
				det = -det;
			}
			det *= a[k][k];
			for (int i = k + 1; i < n; i++) {
				double f = a[i][k] / a[k][k];
				for (int j = k + 1; j < n; j++)
					a[i][j] -= f * a[k][j];
			}
		}
		return det;
	}

	/** this := inverse of the square matrix m (m may be this); false and unchanged if m is singular. */
	public boolean invert(PdMatrix m) {
		if (m == null) {
			PsDebug.warning("matrix is null");
			return false;
		}
		if (!isSquare(m))
			return false;
		int n = m.m_data.length;
		double[][] a = copyData(m.m_data);
		double[][] inv = new double[n][n];
		for (int i = 0; i < n; i++)
			inv[i][i] = 1.;
		for (int k = 0; k < n; k++) {
			int p = k;
			for (int i = k + 1; i < n; i++)
				if (Math.abs(a[i][k]) > Math.abs(a[p][k]))
					p = i;
			if (a[p][k] == 0.) {
				PsDebug.warning("matrix is singular");
				return false;
			}
			double[] tmp = a[p]; a[p] = a[k]; a[k] = tmp;
			tmp = inv[p]; inv[p] = inv[k]; inv[k] = tmp;
			double piv = a[k][k];
			for (int j = 0; j < n; j++) {
				a[k][j] /= piv;
				inv[k][j] /= piv;
			}
			for (int i = 0; i < n; i++) {
				if (i == k || a[i][k] == 0.)
					continue;
				double f = a[i][k];
				for (int j = 0; j < n; j++) {
					a[i][j] -= f * a[k][j];
					inv[i][j] -= f * inv[k][j];
				}
			}
		}
		m_data = inv;
		return true;
	}

	/** Deep copy, m_data is copied. */
	public Object clone() {
		try {
			PdMatrix m = (PdMatrix) super.clone();
			m.m_data = copyData(m_data);
			return m;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	/** Entries row by row, e.g. "[(1.0, 0.0), (0.0, 1.0)]". */
	public String toShortString() {
		StringBuffer buf = new StringBuffer("[");
		for (int i = 0; i < m_data.length; i++) {
			if (i > 0)
				buf.append(", ");
			buf.append('(');
			for (int j = 0; j < m_data[i].length; j++) {
				if (j > 0)
					buf.append(", ");
				buf.append(m_data[i][j]);
			}
			buf.append(')');
		}
		buf.append(']');
		return buf.toString();
	}

	/** Array of n matrices rows x cols: an array of length n is filled in place, else a new one; reshaped entries are zeroed. */
	public static PdMatrix[] realloc(PdMatrix[] a, int n, int rows, int cols) {
		if (n < 0 || rows < 0 || cols < 0) {
			PsDebug.warning("negative number " + n + " or shape " + rows + "x" + cols);
			return a;
		}
		PdMatrix[] res = a;
		if (a == null || a.length != n) {
			res = new PdMatrix[n];
			if (a != null)
				System.arraycopy(a, 0, res, 0, Math.min(n, a.length));
		}
		for (int i = 0; i < n; i++) {
			if (res[i] == null)
				res[i] = new PdMatrix(0);
			PdMatrix m = res[i];
			if (m.m_data.length != rows || (rows > 0 && m.m_data[0].length != cols))
				m.m_data = new double[rows][cols];
		}
		return res;
	}

	/** Copy of a two-dimensional array. */
	private static double[][] copyData(double[][] d) {
		double[][] c = new double[d.length][];
		for (int i = 0; i < d.length; i++)
			c[i] = d[i].clone();
		return c;
	}

	/** True if m is square, else a warning. */
	private static boolean isSquare(PdMatrix m) {
		int n = m.m_data.length;
		for (int i = 0; i < n; i++) {
			if (m.m_data[i].length != n) {
				PsDebug.warning("matrix is not square");
				return false;
			}
		}
		return true;
	}

	/** True if a and b are non-null with equal shape, else a warning. */
	private static boolean sameShape(PdMatrix a, PdMatrix b) {
		if (a == null || b == null) {
			PsDebug.warning("matrix is null");
			return false;
		}
		if (a.m_data.length != b.m_data.length) {
			PsDebug.warning("row numbers differ: " + a.m_data.length + " != " + b.m_data.length);
			return false;
		}
		for (int i = 0; i < a.m_data.length; i++) {
			if (a.m_data[i].length != b.m_data[i].length) {
				PsDebug.warning("column numbers differ in row " + i);
				return false;
			}
		}
		return true;
	}
}
