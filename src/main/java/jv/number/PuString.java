package jv.number;

/**
 * Static helpers on strings.
 */
public final class PuString {

	/** Flag for writers of model files: write doubles as floats, set while a file is saved. */
	public static boolean m_bConvertDoubleToFloat = false;

	private PuString() {}

	/** Integer right-aligned in a field of the given width, padded with blanks; longer numbers are not cut. */
	public static String intToString(int value, int width) {
		String s = String.valueOf(value);
		if (s.length() >= width)
			return s;
		StringBuffer buf = new StringBuffer(width);
		for (int i = s.length(); i < width; i++)
			buf.append(' ');
		buf.append(s);
		return buf.toString();
	}

	/** Check whether a string is null or holds only white space. */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
