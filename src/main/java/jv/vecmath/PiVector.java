package jv.vecmath;

import jv.object.PsDebug;

/**
 * Vector of ints of arbitrary size, e.g. the vertex indices of an element. The entries are
 * public in m_data, and m_data.length always equals getSize().
 */
public class PiVector extends P_Vector {

	/** Entries of the vector, its length is the size of the vector. */
	public int[] m_data;

	/** Create a vector of size 0. */
	public PiVector() {
		m_data = new int[0];
	}

	/** Create a vector of size n with all entries zero. */
	public PiVector(int n) {
		if (n < 0) {
			PsDebug.warning("negative size " + n + ", using 0");
			n = 0;
		}
		m_data = new int[n];
	}

	/** Create the 2-vector (a, b). */
	public PiVector(int a, int b) {
		m_data = new int[] {a, b};
	}

	/** Create the 3-vector (a, b, c). */
	public PiVector(int a, int b, int c) {
		m_data = new int[] {a, b, c};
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
		int[] data = new int[n];
		System.arraycopy(m_data, 0, data, 0, Math.min(n, m_data.length));
		m_data = data;
	}

	/** Get entry i. */
	public int getEntry(int i) {
		if (i < 0 || i >= m_data.length) {
			PsDebug.warning("index " + i + " out of range 0.." + (m_data.length - 1));
			return 0;
		}
		return m_data[i];
	}

	/** Set entry i to value. */
	public void setEntry(int i, int value) {
		if (i < 0 || i >= m_data.length) {
			PsDebug.warning("index " + i + " out of range 0.." + (m_data.length - 1));
			return;
		}
		m_data[i] = value;
	}

	/** Append value as a new last entry, the size grows by one. */
	public void addEntry(int value) {
		int n = m_data.length;
		setSize(n + 1);
		m_data[n] = value;
	}

	/** Get the last entry; 0 with a warning if the vector is empty. */
	public int getLastEntry() {
		if (m_data.length == 0) {
			PsDebug.warning("vector is empty");
			return 0;
		}
		return m_data[m_data.length - 1];
	}

	/** Set all entries to value. */
	public void setConstant(int value) {
		java.util.Arrays.fill(m_data, value);
	}

	/** Copy the entries of src, this takes the size of src; a null src only gives a warning. */
	public void copy(PiVector src) {
		if (src == null) {
			PsDebug.warning("source vector is null");
			return;
		}
		if (src == this)
			return;
		if (m_data.length != src.m_data.length)
			m_data = new int[src.m_data.length];
		System.arraycopy(src.m_data, 0, m_data, 0, m_data.length);
	}

	/** Copy n entries src[srcInd..] into this[dstInd..], the size of this stays. */
	public void copy(int dstInd, PiVector src, int srcInd, int n) {
		if (src == null) {
			PsDebug.warning("source vector is null");
			return;
		}
		if (n < 0 || dstInd < 0 || srcInd < 0 || dstInd + n > m_data.length
				|| srcInd + n > src.m_data.length) {
			PsDebug.warning("range out of bounds: dst " + dstInd + "+" + n + " of " + m_data.length
					+ ", src " + srcInd + "+" + n + " of " + src.m_data.length);
			return;
		}
		System.arraycopy(src.m_data, srcInd, m_data, dstInd, n);
	}

	/** Copy as many leading entries of src as both vectors hold, the size of this stays. */
	public void copyArray(PiVector src) {
		if (src == null) {
			PsDebug.warning("source vector is null");
			return;
		}
		if (src == this)
			return;
		System.arraycopy(src.m_data, 0, m_data, 0, Math.min(m_data.length, src.m_data.length));
	}

	/** Reverse the order of the first n entries. */
	public void invert(int n) {
		if (n < 0 || n > m_data.length) {
			PsDebug.warning("number of entries " + n + " out of range 0.." + m_data.length);
			return;
		}
		for (int i = 0, j = n - 1; i < j; i++, j--) {
			int tmp = m_data[i];
			m_data[i] = m_data[j];
			m_data[j] = tmp;
		}
	}

	/** Deep copy, m_data is copied. */
	public Object clone() {
		PiVector v = (PiVector) super.clone();
		v.m_data = m_data.clone();
		return v;
	}

	/** Entries only, e.g. "(0, 4, 2)". */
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

	/** New vector of the same class with copied entries (a clone), null if v is null. */
	public static PiVector copyNew(PiVector v) {
		if (v == null)
			return null;
		return (PiVector) v.clone();
	}

	/** Array of n vectors of size size: an array of length n is filled in place, else a new one; old vectors are reused. */
	public static PiVector[] realloc(PiVector[] a, int n, int size) {
		if (n < 0 || size < 0) {
			PsDebug.warning("negative number " + n + " or size " + size);
			return a;
		}
		PiVector[] res = a;
		if (a == null || a.length != n) {
			res = new PiVector[n];
			if (a != null)
				System.arraycopy(a, 0, res, 0, Math.min(n, a.length));
		}
		for (int i = 0; i < n; i++) {
			if (res[i] == null)
				res[i] = new PiVector(size);
			else
				res[i].setSize(size);
		}
		return res;
	}
}
