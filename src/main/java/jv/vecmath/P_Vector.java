package jv.vecmath;

import java.io.Serializable;

/**
 * Common base of the vector classes: an optional name and a set of integer tags.
 * Subclasses hold the actual entries in a public array m_data.
 */
public abstract class P_Vector implements Cloneable, Serializable {

	/** Largest tag number that can be stored. */
	private static final int MAX_TAG = 63;

	/** Name of the vector, null if not set. */
	protected String m_name;
	/** Bit set of tags, bit k set means tag k is set. */
	protected long m_tag;

	/** Set the name of this vector. */
	public void setName(String name) {
		m_name = name;
	}

	/** Get the name of this vector, may be null. */
	public String getName() {
		return m_name;
	}

	/** Set tag number aTag (0..63). */
	public void setTag(int aTag) {
		if (aTag < 0 || aTag > MAX_TAG) {
			jv.object.PsDebug.warning("tag out of range 0.." + MAX_TAG + ": " + aTag);
			return;
		}
		m_tag |= 1L << aTag;
	}

	/** Clear tag number aTag. */
	public void clearTag(int aTag) {
		if (aTag >= 0 && aTag <= MAX_TAG)
			m_tag &= ~(1L << aTag);
	}

	/** Check whether tag number aTag is set. */
	public boolean hasTag(int aTag) {
		if (aTag < 0 || aTag > MAX_TAG)
			return false;
		return (m_tag & (1L << aTag)) != 0;
	}

	/** Reverse the order of the first n entries of the array a, entries are not copied. */
	public static void invert(P_Vector[] a, int n) {
		if (a == null) {
			jv.object.PsDebug.warning("array is null");
			return;
		}
		if (n < 0 || n > a.length) {
			jv.object.PsDebug.warning("number of entries " + n + " out of range 0.." + a.length);
			return;
		}
		for (int i = 0, j = n - 1; i < j; i++, j--) {
			P_Vector tmp = a[i];
			a[i] = a[j];
			a[j] = tmp;
		}
	}

	/** Shallow copy of name and tags; subclasses deep-copy their entries. */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
}
