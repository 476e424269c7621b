package jv.number;

import java.awt.Color;

import jv.object.PsDebug;

/**
 * Static operations on colors.
 */
public final class PdColor {

	private PdColor() {}

	/**
	 * Get the color a*ca + b*cb, computed per channel including alpha and clamped to 0..255.
	 * A missing color counts as opaque black.
	 */
	public static Color blend(double a, Color ca, double b, Color cb) {
		if (ca == null || cb == null) {
			PsDebug.warning("missing color, black is used");
			if (ca == null)
				ca = Color.black;
			if (cb == null)
				cb = Color.black;
		}
		return new Color(channel(a * ca.getRed() + b * cb.getRed()),
			channel(a * ca.getGreen() + b * cb.getGreen()),
			channel(a * ca.getBlue() + b * cb.getBlue()),
			channel(a * ca.getAlpha() + b * cb.getAlpha()));
	}

	/**
	 * Get an array of the given length holding the first entries of the given array; the array
	 * itself if it already has that length. A null array counts as empty.
	 */
	public static Color[] realloc(Color[] colors, int length) {
		if (length < 0) {
			PsDebug.warning("negative length = " + length);
			length = 0;
		}
		if (colors != null && colors.length == length)
			return colors;
		Color[] res = new Color[length];
		if (colors != null)
			System.arraycopy(colors, 0, res, 0, Math.min(length, colors.length));
		return res;
	}

	private static int channel(double value) {
		return (int)Math.max(0, Math.min(255, Math.round(value)));
	}
}
