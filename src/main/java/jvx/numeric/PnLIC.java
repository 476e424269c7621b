package jvx.numeric;

import jv.geom.PgElementSet;
import jv.objectGui.PsScanline;
import jv.vecmath.PdBary;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuMath;

import jvx.geom.PgPolygonOnElementSet;
import jvx.geom.PwBary;

public class PnLIC {
	protected PgElementSet m_geom;

	protected int m_maxhits = 3;

	protected PnGeodesicRK m_rk;

	protected double m_integralh = 1.0;

	protected int m_width;

	protected int m_height;

	protected int[] m_pix;

	protected PdVector[][] m_texCoords;

	protected double m_steplen;

	protected int m_kernelwidth = 100;

	protected int m_minKernel = 1;

	protected double m_kernelwidthWorld = 1.0;

	protected double m_minKernelWorld = 0;

	protected float m_coarseness = 1.0F;

	protected PnNoise m_noise;

	private PgPolygonOnElementSet m_poly, m_lastpoly;

	private PiVector m_evalelem;

	private PdVector[] m_evalbary;

	private int m_evalsize;

	private PiVector m_evalx, m_evaly;

	private PdVector m_noisecol;

	private PiVector m_kernelW;

	private int m_nextkernelw;

	private int m_nextpolysize;

	private boolean m_nextedgereached;

	private double m_kernelFac;

	private static final int m_maxIter = 30;

	private static PiVector[] m_oneTexCoord = new PiVector[3];

	private PdBary m_point = new PdBary(3);

	private PdVector m_texpoint = new PdVector(2);

	private PdBary m_eval = new PdBary(3);

	private PdVector[] m_coord = null;

	private static int VGAP = 8;
	
	protected static boolean m_bKeepTransparency = true;

	/**
	 * Sets runge kutta object. This is called by the constructor taking a
	 * Runge-Kutta-object but allows for changing the RK-object.
	 * 
	 * @param rk instantiated Runge-Kutta-object.
	 */
	public void setRungeKutta(PnGeodesicRK rk) {
		m_rk = rk;
	}

	/**
	 * Access texture height
	 * 
	 * @return texture height
	 */
	public int getTextureHeight() {
		return m_height;
	}

	/** Access the element texture coordinates made by setSize, where the texture is drawn. */
	public PdVector[][] getTextureCoords() {
		return m_texCoords;
	}

	private void makeEvalXY(int s, int i, PdBary point, PdVector[] coord,
			PdVector cpoint) {
		PdVector[] coords = m_texCoords[m_evalelem.m_data[s]];
		int k = 0;
		do {
			point.m_data[k] = m_evalbary[k].m_data[s];
		} while (++k < 3);
		PdBary.getVertex(cpoint, point, coords[0], coords[1], coords[2]);
		// Maps texture u in [0,1] onto a pixel column in [0, width-1]. With width 100, u = 0 gives
		// round(0.49) = 0 and u = 1 gives round(98.51) = 99, so the edges never round past the
		// image.
		m_evalx.m_data[i] = (int) Math.round((m_width - 1 - 0.98)
				* cpoint.m_data[0] + 0.49);
		// The v axis is flipped because texture v grows upward while image rows grow downward.
		m_evaly.m_data[i] = (int) Math.round((m_height - 1 - 0.98)
				* (1.0 - cpoint.m_data[1]) + 0.49);
	}

	/**
	 * Access generated pixel array, using a moderate steepness of 10 for the
	 * S-shaped contrast adaptation.
	 * 
	 * @param array
	 *            array to be filled, or null to allocate a new one
	 * @return array of pixels in RGBA format (red, green, blue - always
	 *         equivalent - grey by concept, and alpha) or null, if no pixels
	 *         have been computed.
	 */
	public int[] getPixArray(int[] array) {
		return getPixArray(array, 10.0);
	}

	/**
	 * Access generated pixel array
	 * 
	 * @param array
	 *            array to be filled, or null to allocate a new one
	 * @param steepness
	 *            parameter to express the steepness of the s-shape of the
	 *            adaptation. A value of 10 corresponds to a moderate value, ie.
	 *            the s-curve is not too steep.
	 * @return array of pixels in RGBA format (red, green, blue - always
	 *         equivalent - grey by concept, and alpha) or null, if no pixels
	 *         have been computed.
	 */
	public int[] getPixArray(int[] array, double steepness) {
		if (m_pix == null) {
			return null;
		}
		if (array == null) {
			array = new int[m_pix.length];
		}
		// Only the shorter of the two arrays is filled, so a caller array that is too small
		// truncates the image without failing.
		int max = m_pix.length > array.length ? array.length : m_pix.length;
		int[] cols = new int[256];
		int col, pixel, alpha, i = 0;
		// The lookup table is an S-curve centred on 128. With steepness 10, entry 128 maps to 128,
		// entry 255 to about 254 and entry 1 to about 1, so mid tones gain contrast while the ends
		// stay put.
		do {
			cols[i] = (int) (256.0 / (1.0 + Math.exp(-steepness
					* ((double) i - 128.0) / 256.0)));
		} while (++i < 256);
		for (i = 0; i < max; i++) {
			// retrieve hit count as 8-bit value
			alpha = (m_pix[i] >> 24) & 0xFF;
			// retrieve accumulated texture value as a 24-bit value
			pixel = m_pix[i] & 0xFFFFFF;
			// average over the number of hits
			if (alpha != 0) {
				pixel /= alpha;
			}
			if (pixel >= 255)
				col = 255;
			else if (pixel == 0)
				col = pixel;
			else
				col = cols[pixel];
			// 0xFF000000 plus three copies of the 8-bit grey value gives an opaque grey ARGB
			// pixel, so red, green and blue are always equal.
			array[i] = -16777216 + (col << 16) + (col << 8) + col;
		}
		return array;
	}

	/**
	 * Reset pixel array
	 */
	public void reset() {
		if (m_pix == null) {
			return;
		}
		for (int i = m_pix.length - 1; i >= 0; i--) {
			m_pix[i] = 0;
		}
	}

	/**
	 * Static and synchronized because every caller shares the static m_oneTexCoord scratch
	 * vectors. Fills rand2x/rand2y with one outline point per scanline crossed by each edge and
	 * returns the number of points written.
	 */
	public static synchronized int getOutline(PdVector[] coord, int width,
			int height, PiVector rand2x, PiVector rand2y) {
		if (m_oneTexCoord[0] == null) {
			int i = 0;
			do {
				m_oneTexCoord[i] = new PiVector(2);
			} while (++i < 3);
		}
		int i = 0;
		do {
			m_oneTexCoord[i].m_data[0] = (int) (coord[i].m_data[0] * (width - 1));
			m_oneTexCoord[i].m_data[1] = (int) ((1.0 - coord[i].m_data[1]) * (height - 1));
		} while (++i < 3);
		int miny = m_oneTexCoord[0].m_data[1], minindex = 0, maxy = miny;
		for (int i2 = 1; i2 < m_oneTexCoord.length; i2++) {
			// On a tie in y, the minimum moves to the next vertex only when it directly follows
			// the current minimum index.
			if (miny > m_oneTexCoord[i2].m_data[1]
					|| miny >= m_oneTexCoord[i2].m_data[1] && i2 == minindex + 1) {
				miny = m_oneTexCoord[i2].m_data[1];
				minindex = i2;
			}
			if (maxy < m_oneTexCoord[i2].m_data[1]) {
				maxy = m_oneTexCoord[i2].m_data[1];
			}
		}
		// Two slots per row spanned. A value of 2 means all three vertices lie on one row, which
		// is handled separately.
		int max = (maxy - miny + 1) * 2, len;
		rand2x.setSize(max);
		rand2y.setSize(max);
		if (max != 2) {
			len = 0;
			// rasterize the edges starting at the topmost vertex
			for (int e = minindex; e < minindex + 3; e++) {
				int ia = e % 3, ie = (e + 1) % 3;
				int x = m_oneTexCoord[ia].m_data[0];
				int y = m_oneTexCoord[ia].m_data[1];
				int dy = m_oneTexCoord[ie].m_data[1] - y;
				int count = dy < 0 ? -dy : dy;
				int dx = m_oneTexCoord[ie].m_data[0] - x;
				if (count != 0 || dx != 0) {
					int steigung = 0;
					int ystep;
					if (dy < 0)
						ystep = -1;
					else
						ystep = 1;
					if (dy < 0)
						dy = -dy;
					int xstep;
					if (dx < 0)
						xstep = -1;
					else
						xstep = 1;
					if (dx < 0)
						dx = -dx;
					// Steps one row at a time and carries the x error in steigung, so each edge
					// yields one x per row. An edge with dy 0 still writes its start point once.
					do {
						rand2x.m_data[len] = x;
						rand2y.m_data[len] = y;
						y += ystep;
						steigung += dx;
						while (steigung >= dy && dy != 0) {
							x = x + xstep;
							steigung -= dy;
						}
						--count;
						++len;
					} while (count > 0);
				}
			}
			// (minindex + 3) % 3 equals minindex, so the outline is closed by repeating the
			// topmost vertex.
			int last = (minindex + 3) % 3;
			rand2x.setEntry(len, m_oneTexCoord[last].m_data[0]);
			rand2y.setEntry(len, m_oneTexCoord[last].m_data[1]);
			++len;
		} else {
			// For a flat triangle, the outline is just the leftmost and rightmost x on that single
			// row.
			int min = Integer.MAX_VALUE, maxx = Integer.MIN_VALUE;
			i = 0;
			do {
				if (m_oneTexCoord[i].m_data[0] < min)
					min = m_oneTexCoord[i].m_data[0];
				if (m_oneTexCoord[i].m_data[0] > maxx)
					maxx = m_oneTexCoord[i].m_data[0];
			} while (++i < 3);
			len = 0;
			rand2x.setEntry(len, min);
			rand2x.setEntry(len + 1, maxx);
			rand2y.setEntry(len, m_oneTexCoord[0].m_data[1]);
			rand2y.setEntry(len + 1, m_oneTexCoord[0].m_data[1]);
			len = 2;
		}
		return len;
	}

	/**
	 * Access texture width
	 * 
	 * @return texture width
	 */
	public int getTextureWidth() {
		return m_width;
	}

	/**
	 * Create LIC object for projection onto element set and compute the
	 * texture coordinates with {@link #setSize( int )}.
	 * 
	 * @param geom
	 *            project onto this PgElementSet or entity derived from that one
	 * @param integralh
	 *            step size of the integration; 0 or less keeps the default 1
	 */
	public PnLIC(PgElementSet geom, int size, double integralh,
			PnGeodesicRK rk) {
		m_geom = geom;
		if (integralh > 0)
			m_integralh = integralh;
		setRungeKutta(rk);
		setSize(size);
		m_noise = new PnNoise();
		m_poly = new PgPolygonOnElementSet(m_geom);
		m_lastpoly = new PgPolygonOnElementSet(m_geom);
	}

	/**
	 * Create LIC object for projection onto element set. A Runge
	 * Kutta-object still needs to be set, using setRungeKutta(...).
	 * 
	 * @param geom
	 *            project onto this PgElementSet or entity derived from that one
	 */
	public PnLIC(PgElementSet geom) {
		m_geom = geom;
		m_noise = new PnNoise();
		m_poly = new PgPolygonOnElementSet(m_geom);
		m_lastpoly = new PgPolygonOnElementSet(m_geom);
	}
	
	/**
	 * Makes pixel entries for a single element, if not vertices degenerated.
	 * 
	 * @param element
	 *            number to be plotted.
	 */
	public void makeElement(int element) {
		int elem = element;
		PdVector[] coords = m_texCoords[elem];
		// degenerated 2D element
		if (coords[0].m_data[0] == coords[1].m_data[0]
				&& coords[0].m_data[0] == coords[2].m_data[0]
				&& coords[0].m_data[1] == coords[1].m_data[1]
				&& coords[0].m_data[1] == coords[2].m_data[1]) {
			return;
		}
		if (m_pix == null || m_pix.length != m_width * m_height) {
			m_pix = new int[m_width * m_height];
		}
		// A negative world width leaves the tick width unchanged. Otherwise the width in ticks is
		// the world width divided by the world length of one pixel.
		if (m_kernelwidthWorld >= 0)
			m_kernelwidth = (int) (m_kernelwidthWorld / m_steplen);
		// Scales the kernel width by resampled points per RK step. Example: steplen 0.01,
		// integralh 1, kernelwidth 100, minKernel 1 give 0.99, so 10 points from one step give a
		// width of int(9.9 + 1) = 10.
		m_kernelFac = (m_steplen / m_integralh) * (m_kernelwidth - m_minKernel);
		int max = m_evalx.getSize(), minx, maxx, of, lauf, m, ps, weit, hits, pix;
		boolean saturated, edgereached;
		float ar1x, er1x, ar2x, er2x, ar3x, er3x, d1x, d2x, d3x;
		PsScanline aa = new PsScanline();
		aa.makeScanlines((int) (coords[0].m_data[0] * (m_width - 1)),
				(int) ((1.0 - coords[0].m_data[1]) * (m_height - 1)),
				(int) (coords[1].m_data[0] * (m_width - 1)),
				(int) ((1.0 - coords[1].m_data[1]) * (m_height - 1)),
				(int) (coords[2].m_data[0] * (m_width - 1)),
				(int) ((1.0 - coords[2].m_data[1]) * (m_height - 1)));
		for (int y = 0; y < aa.length; y++) {
			minx = aa.xa[y];
			maxx = aa.xe[y];
			int y1 = y + aa.ymin;
			lauf = maxx - minx;
			ar1x = aa.aAnteile[0][y];
			ar2x = aa.aAnteile[1][y];
			ar3x = aa.aAnteile[2][y];
			er1x = aa.eAnteile[0][y];
			er2x = aa.eAnteile[1][y];
			er3x = aa.eAnteile[2][y];
			// When the span is a single pixel, lauf is 0 and the float step is infinite or NaN. It
			// is only added after that one pixel has been processed.
			d1x = (er1x - ar1x) / lauf;
			d2x = (er2x - ar2x) / lauf;
			d3x = (er3x - ar3x) / lauf;
			for (int x = minx; x <= maxx; x++) {
				if (x + y1 * m_width < 0 || x + y1 * m_width >= m_pix.length) {
					System.err.println("OUCH!");
				}
				if ((m_pix[x + y1 * m_width] >> 24) <= m_maxhits) {
					m_point.m_data[0] = ar1x;
					m_point.m_data[1] = ar2x;
					m_point.m_data[2] = ar3x;
					// clamp negative barycentric coordinates
					int k = 0;
					do {
						if (m_point.m_data[k] < 0) {
							m_point.m_data[k] = 0;
							m_point.validate();
						}
					} while (++k < 3);
					// try pathline issued by start point.
					m_rk.prepareSolve(m_poly, elem, m_point, m_integralh);
					saturated = false;
					hits = 0;
					of = 0;
					m = 0;
					makeNextStep();
					do {
						ps = m_nextpolysize;
						weit = m_nextkernelw;
						edgereached = m_nextedgereached;
						// enlarge buffers if needed
						if (max < m + ps + 1) {
							if (m_evalsize > ps + 1) {
								max += m_evalsize;
							} else {
								max += ps + 1;
							}
							m_evalx.setSize(max);
							m_evaly.setSize(max);
							m_kernelW.setSize(max);
							m_noisecol.setSize(max);
						}
						// evaluate noise at the points of the polygon segment
						for (int s = m, e = s + ps; s < e; s++) {
							makeEvalXY(s - m, s, m_eval, m_coord, m_texpoint);
							float ntt = m_noise.intNoise(m_coarseness
									* m_evalx.m_data[s], m_coarseness
									* m_evaly.m_data[s]);
							m_noisecol.m_data[s] = ntt;
						}
						// integrate next polygon segment
						makeNextStep();
						// interpolate kernel widths linearly along the segment
						float xx, dd;
						dd = (float) (m_nextkernelw - weit) / ps;
						xx = weit;
						for (int i = 0; i < ps; i++) {
							m_kernelW.m_data[m] = (int) xx;
							xx += dd;
							m++;
						}
						// convolution
						for (weit = m_kernelW.m_data[of]; of < m && m - of >= weit; weit = m_kernelW.m_data[of]) {
							pix = m_evalx.m_data[of] + m_evaly.m_data[of] * m_width;
							// Passing through more than m_maxhits saturated pixels ends the
							// streamline. Saturated pixels still receive the value until that
							// limit is exceeded.
							if (m_pix[pix] >> 24 > m_maxhits) {
								if (hits > m_maxhits) {
									saturated = true;
									break;
								}
								hits++;
							}
							float col = 0;
							for (int j = of, e = j + weit; j < e; j++) {
								col += m_noisecol.m_data[j];
							}
							int val = 16777216 + (int) (col / weit);
							m_pix[pix] += val;
							// always include the foot point
							if (of == 0
									&& (m_evalx.m_data[0] != x || m_evaly.m_data[0] != y1)) {
								int foot = y1 * m_width + x;
								m_pix[foot] += val;
							}
							of++;
							if (m_kernelW.m_data.length <= of) {
								System.err.println("brrR");
							}
						}
					} while (!edgereached && !saturated);
					if (edgereached) {
						// convolve the remaining tail of the stream line
						for (; of < m; of++) {
							pix = m_evalx.m_data[of] + m_evaly.m_data[of] * m_width;
							weit = m_kernelW.m_data[of];
							float col = 0;
							for (int j = of, e = j + weit; j < e; j++) {
								// At the streamline end the window wraps to its beginning with j %
								// m. The loop only runs while m > 0, so the modulo never divides
								// by zero.
								col += m_noisecol.m_data[j % m];
							}
							int val = 16777216 + (int) (col / weit);
							m_pix[pix] += val;
							if (of == 0
									&& (m_evalx.m_data[0] != x || m_evaly.m_data[0] != y1)) {
								int foot = y1 * m_width + x;
								m_pix[foot] += val;
							}
						}
					}
				}
				ar1x = ar1x + d1x;
				ar2x = ar2x + d2x;
				ar3x = ar3x + d3x;
			}
			lauf = y1 * m_width;
			// Bleeds the span's end pixels two pixels outward so texture filtering at triangle
			// borders does not pick up empty pixels. Adding packed values adds both sums and
			// counts, so the averaged grey value stays a mix of the two pixels.
			for (int i = 1; i <= 2; i++) {
				if (minx - i >= 0)
					m_pix[lauf + minx - i] += m_pix[lauf + minx];
				if (maxx + i < m_width)
					m_pix[lauf + maxx + i] += m_pix[lauf + maxx];
			}
		}
		if (aa.length >= 1) {
			// unten glattmachen
			minx = aa.length + aa.ymin;
			if (minx < m_height)
				for (int x = aa.xa[aa.length - 1] - 2, e = aa.xe[aa.length - 1] + 2; x <= e; x++) {
					if (x >= 0 && x < m_width) {
						m_pix[minx * m_width + x] += m_pix[(minx - 1)
								* m_width + x];
					}
				}
			// oben glattmachen
			minx = aa.ymin - 1;
			if (minx >= 0)
				for (int x = aa.xa[0] - 2, e = aa.xe[0] + 2; x <= e; x++) {
					if (x >= 0 && x < m_width) {
						m_pix[minx * m_width + x] += m_pix[(minx + 1) * m_width
								+ x];
					}
				}
		}
	}

	/**
	 * Fast variant. Each element has one flow direction, evaluated at its midpoint and cached by
	 * element in eval, step and mag. dd caches image-space corners and evals/icoords mark valid
	 * entries. Pixels are overwritten with one hit, not accumulated.
	 */
	public void makeFastElement(int element, PdVector[] eval,
			PdBaryDir[] step, double[] mag, PdVector[] dd, boolean[] evals,
			boolean[] icoords) {
		PiVector[] neigh = m_geom.getNeighbours();
		PdVector[] coords = m_texCoords[element];
		// degenerate 2D element
		if (coords[0].m_data[0] == coords[1].m_data[0]
				&& coords[0].m_data[0] == coords[2].m_data[0]
				&& coords[0].m_data[1] == coords[1].m_data[1]
				&& coords[0].m_data[1] == coords[2].m_data[1]) {
			return;
		}
		if (m_pix == null || m_pix.length != m_width * m_height) {
			m_pix = new int[m_width * m_height];
		}
		m_noise.preComputeNoise(m_coarseness, 0, 0, m_width - 1, m_height - 1);
		PsScanline aa = new PsScanline();
		int es = 3 * element;
		// enter image space coordinates of the element into the cache
		if (dd[es] == null || icoords[element] == false) {
			if (dd[es] == null) {
				dd[es] = new PdVector(2);
				dd[es + 1] = new PdVector(2);
				dd[es + 2] = new PdVector(2);
			}
			coords = m_texCoords[element];
			dd[es].set((int) (coords[0].m_data[0] * (m_width - 1)),
					(int) ((1.0 - coords[0].m_data[1]) * (m_height - 1)));
			dd[es + 1].set((int) (coords[1].m_data[0] * (m_width - 1)),
					(int) ((1.0 - coords[1].m_data[1]) * (m_height - 1)));
			dd[es + 2].set((int) (coords[2].m_data[0] * (m_width - 1)),
					(int) ((1.0 - coords[2].m_data[1]) * (m_height - 1)));
			icoords[element] = true;
		}
		aa.makeScanlines((int) dd[es].m_data[0], (int) dd[es].m_data[1],
				(int) dd[es + 1].m_data[0], (int) dd[es + 1].m_data[1],
				(int) dd[es + 2].m_data[0], (int) dd[es + 2].m_data[1]);
		// use this to set kernel depth on invariant magnification
		if (m_kernelwidthWorld < 0)
			m_kernelwidthWorld = m_steplen * m_kernelwidth;
		double[] tt = new double[3];
		double[] tts = new double[3];
		double[] baryr = null, baryt = null;
		int[] listen = null;
		// Each cached step is scaled to a world length of fac * m_steplen, that is 10 pixels when
		// integralh is 1, so a few steps cover the kernel.
		double fac = 10 * m_integralh;
		int e2e = -1;
		int duplex = -2;
		double ls = 0;
		double de = 1e-10;
		boolean outside = false;
		int yp = aa.ymin;
		int xp = aa.ymin * m_width;
		for (int y = 0; y < aa.length; y++) {
			int minx = aa.xa[y];
			int maxx = aa.xe[y];
			int lauf = maxx - minx;
			// barycentric start point of the scanline
			double ar1x = aa.aAnteile[0][y];
			double ar2x = aa.aAnteile[1][y];
			double ar3x = aa.aAnteile[2][y];
			double d1x = (aa.eAnteile[0][y] - ar1x) / lauf;
			double d2x = (aa.eAnteile[1][y] - ar2x) / lauf;
			double d3x = (aa.eAnteile[2][y] - ar3x) / lauf;
			int pix = xp + minx;
			for (int x = minx; x <= maxx; x++) {
				double yx = yp;
				double xx = x;
				int h = m_noise.getPreComputedNoise((int) xx, (int) yx);
				int hor = 1;
				double l = 0;
				// e2e may still hold the element where the previous pixel's streamline ended.
				// Resetting duplex to -1 forces the direction of the current element to be loaded.
				if (e2e != element) {
					duplex = -1;
					e2e = element;
				}
				tt[0] = ar1x;
				tt[1] = ar2x;
				tt[2] = ar3x;
				int area = -1;
				while (l < m_kernelwidthWorld) {
					// duplex names the element whose direction is currently loaded into baryr,
					// baryt and listen.
					if (duplex != e2e) {
						duplex = e2e;
						if (eval[e2e] == null || evals[e2e] == false) {
							if (step[e2e] == null) {
								step[e2e] = new PdBaryDir(3);
							}
							m_rk.eval(e2e, PdBary.TRIANGLE_MID, step[e2e]);
							int ee = 3 * e2e;
							eval[e2e] = PdBaryDir.getVector(eval[e2e],
									step[e2e], dd[ee], dd[ee + 1], dd[ee + 2]);
							mag[e2e] = PwBary.norm(m_geom, e2e, step[e2e],
									false);
							if (mag[e2e] < de && mag[e2e] > -de) {
								// take zero
								eval[e2e].m_data[0] = 0;
								eval[e2e].m_data[1] = 0;
								step[e2e].m_data[0] = 0;
								step[e2e].m_data[1] = 0;
								step[e2e].m_data[2] = 0;
							} else {
								eval[e2e].multScalar(fac * m_steplen / mag[e2e]);
								step[e2e].multScalar(fac * m_steplen / mag[e2e]);
							}
							// mark as evaluated
							evals[e2e] = true;
						}
						baryr = eval[e2e].m_data;
						baryt = step[e2e].m_data;
						listen = neigh[e2e].m_data;
						// no flow in this element
						if (baryr[0] < de && baryr[0] > -de && baryr[1] < de
								&& baryr[1] > -de) {
							outside = true;
							break;
						}
						outside = false;
						ls = fac * m_steplen / mag[e2e];
					}
					if (outside) {
						break;
					}
					xx += baryr[0];
					yx += baryr[1];
					tt[0] += baryt[0];
					tt[1] += baryt[1];
					tt[2] += baryt[2];
					h += m_noise.getPreComputedNoise((int) xx, (int) yx);
					hor++;
					l += ls;
					// edge through which the stream line leaves the element
					int areale = -1;
					if (tt[0] < 0)
						areale = 0;
					else if (tt[1] < 0)
						areale = 1;
					else if (tt[2] < 0)
						areale = 2;
					// The first negative barycentric coordinate names the edge being crossed.
					// Stepping back into the element just left is refused, which prevents
					// ping-pong across a shared edge. On a boundary edge the walk keeps going in
					// the same element.
					if (areale != -1 && listen[areale] != -1
							&& listen[areale] != area) {
						// step over into the neighbour element
						area = e2e;
						e2e = listen[areale];
						listen = neigh[e2e].m_data;
						// back up to the edge, unless the step runs along it
						if (baryt[areale] >= de || baryt[areale] <= -de) {
							double dl = tt[areale] / baryt[areale];
							tt[0] -= baryt[0] * dl;
							tt[1] -= baryt[1] * dl;
							tt[2] -= baryt[2] * dl;
							l -= (m_steplen / mag[duplex]) * dl / 2;
						}
						// find the shared edge in the neighbour element
						int i = 0;
						// Finds the index in the neighbour of the edge shared with the element
						// just left, which duplex still names here.
						while (neigh[e2e].m_data[i] != duplex && ++i < 3) {
						}
						// The corner opposite the shared edge gets 0. The two shared corners take
						// the old coordinates in reversed order because the neighbour runs the
						// edge the other way. The result is renormalised to sum 1.
						tts[i] = 0;
						tts[(i + 1) % 3] = tt[(areale + 2) % 3];
						tts[(i + 2) % 3] = tt[(areale + 1) % 3];
						double dlc = tts[0] + tts[1] + tts[2];
						tt[0] = tts[0] / dlc;
						tt[1] = tts[1] / dlc;
						tt[2] = tts[2] / dlc;
						int ne = 3 * e2e;
						if (dd[ne] == null || icoords[e2e] == false) {
							if (dd[ne] == null) {
								dd[ne] = new PdVector(2);
								dd[ne + 1] = new PdVector(2);
								dd[ne + 2] = new PdVector(2);
							}
							coords = m_texCoords[e2e];
							// Neighbour corners use the same rounding as makeEvalXY, which keeps
							// them inside the image.
							dd[ne].set(
									(int) Math
											.round((m_width - 1 - 0.98)
													* coords[0].m_data[0]
													+ 0.49),
									(int) Math
											.round((m_height - 1 - 0.98)
													* (1.0 - coords[0].m_data[1])
													+ 0.49));
							dd[ne + 1]
									.set((int) Math
											.round((m_width - 1 - 0.98)
													* coords[1].m_data[0]
													+ 0.49),
											(int) Math
													.round((m_height - 1 - 0.98)
															* (1.0 - coords[1].m_data[1])
															+ 0.49));
							dd[ne + 2]
									.set((int) Math
											.round((m_width - 1 - 0.98)
													* coords[2].m_data[0]
													+ 0.49),
											(int) Math
													.round((m_height - 1 - 0.98)
															* (1.0 - coords[2].m_data[1])
															+ 0.49));
						}
						// image space position in the new element
						xx = tt[0] * dd[ne].m_data[0] + tt[1]
								* dd[ne + 1].m_data[0] + tt[2]
								* dd[ne + 2].m_data[0];
						yx = tt[0] * dd[ne].m_data[1] + tt[1]
								* dd[ne + 1].m_data[1] + tt[2]
								* dd[ne + 2].m_data[1];
					}
				}
				// average image intensity
				int avg = h / hor;
				m_pix[pix] = 16777216 + avg;
				pix++;
				ar1x += d1x;
				ar2x += d2x;
				ar3x += d3x;
			}
			// Unlike makeElement, the border copies overwrite, because every pixel here holds
			// exactly one hit.
			for (int i = 1; i <= 2; i++) {
				if (minx - i >= 0)
					m_pix[xp + minx - i] = m_pix[xp + minx];
				if (maxx + i < m_width)
					m_pix[xp + maxx + i] = m_pix[xp + maxx];
			}
			yp++;
			xp += m_width;
		}
		if (aa.length >= 1) {
			// unten glattmachen
			int minx = aa.length + aa.ymin;
			if (minx < m_height)
				for (int x = aa.xa[aa.length - 1] - 2, e = aa.xe[aa.length - 1] + 2; x <= e; x++) {
					if (x >= 0 && x < m_width) {
						m_pix[minx * m_width + x] += m_pix[(minx - 1)
								* m_width + x];
					}
				}
			// oben glattmachen
			minx = aa.ymin - 1;
			if (minx >= 0)
				for (int x = aa.xa[0] - 2, e = aa.xe[0] + 2; x <= e; x++) {
					if (x >= 0 && x < m_width) {
						m_pix[minx * m_width + x] += m_pix[(minx + 1) * m_width
								+ x];
					}
				}
		}
	}

	/**
	 * Returns the row height: the tallest free element, since sind is sorted by height from
	 * largest down, plus VGAP. At least one element must still be free, otherwise the scan runs
	 * past the array.
	 */
	private static int newRow(boolean[] free, PdVector height, int[] sind) {
		double maxy = 0;
		int k = 0;
		while (free[sind[k]] == false)
			k++;
		return (int) height.m_data[sind[k]] + VGAP;
	}

	/**
	 * Packs all triangles into one texture atlas in rows of alternately upward and downward
	 * triangles, with the longest side on a row border. Stores the element texture coordinates and
	 * returns {pixels per world unit, width, height}. An empty set returns zeros.
	 */
	public static double[] makeElementTextureCoords(PgElementSet geom, int maxs) {
		geom.setDimOfTextures(2);
		geom.assureElementTextures();
		int n = geom.getNumElements();
		if (n == 0) {
			return new double[3];
		}
		double max = 0;
		double maxh = 0;
		// corner opposite to the longest side of each element
		PiVector indices = new PiVector(n);
		// longest side, projection of the adjacent side onto it, and height
		PdVector s1 = new PdVector(n), dekkEval = new PdVector(n), sh = new PdVector(n);
		// angles at both ends of the longest side
		PdVector corr1 = new PdVector(n), corr2 = new PdVector(n);
		// approximate triangle area
		PdVector hts = new PdVector(n);
		PdBaryDir dir = new PdBaryDir(3);
		PdBaryDir ndir = new PdBaryDir(3);
		for (int e = 0; e < n; e++) {
			indices.m_data[e] = 0;
			s1.m_data[e] = 0;
			// search the longest side
			int i = 0;
			do {
				// The side opposite corner i runs between corners i+1 and i+2.
				dir.m_data[i] = 0.0;
				dir.m_data[(i + 1) % 3] = 1.0;
				dir.m_data[(i + 2) % 3] = -1.0;
				double n2 = PwBary.norm(geom, e, dir, i == 0);
				if (n2 > s1.m_data[e]) {
					indices.m_data[e] = i;
					s1.m_data[e] = n2;
				}
				if (n2 > max)
					max = n2;
			} while (++i < 3);
			i = indices.m_data[e];
			dir.m_data[i] = 0.0;
			dir.m_data[(i + 1) % 3] = 1.0;
			dir.m_data[(i + 2) % 3] = -1.0;
			ndir.m_data[i] = 1.0;
			ndir.m_data[(i + 1) % 3] = 0.0;
			ndir.m_data[(i + 2) % 3] = -1.0;
			// Projection of the side from corner i+2 to corner i onto the longest side. Together
			// with the height this places the third corner.
			dekkEval.m_data[e] = PwBary.scalar(geom, e, dir, ndir, false)
					/ s1.m_data[e];
			double nel = PwBary.norm(geom, e, ndir, false);
			double r = nel * nel - dekkEval.m_data[e] * dekkEval.m_data[e];
			// correct Pythagoras rounding error
			if (r < 0)
				r = 0;
			sh.m_data[e] = Math.sqrt(r);
			if (sh.m_data[e] > maxh)
				maxh = sh.m_data[e];
			// corr1 and corr2 are the base angles at the two ends of the longest side. A right or
			// obtuse angle is stored as pi/2.
			if (dekkEval.m_data[e] < 1e-10) {
				corr1.setEntry(e, Math.PI / 2);
			} else
				corr1.setEntry(e, Math.atan(sh.m_data[e] / dekkEval.m_data[e]));
			double r2 = s1.m_data[e] - dekkEval.m_data[e];
			if (r2 < 1e-10) {
				corr2.setEntry(e, Math.PI / 2);
			} else
				corr2.setEntry(e, Math.atan(sh.m_data[e] / r2));
		}
		// scale to pixel units
		double sc = (maxs / max);
		for (int e = 0; e < n; e++) {
			s1.m_data[e] = Math.ceil(s1.m_data[e] * sc);
			dekkEval.m_data[e] = Math.ceil(dekkEval.m_data[e] * sc);
			sh.m_data[e] = Math.ceil(sh.m_data[e] * sc);
			hts.m_data[e] = (s1.m_data[e] * sh.m_data[e]) / 2;
		}
		// sort by height, largest first
		int[] helps = new int[n];
		PuMath.heapsort(n, sh.m_data, helps);
		int help = n / 2;
		for (int k = 0; k < help; k++) {
			int k2 = helps[k];
			helps[k] = helps[(n - 1) - k];
			helps[(n - 1) - k] = k2;
		}
		int cxmax = 0;
		PiVector[][] d2eval = new PiVector[n][3];
		int coffx = 12;
		boolean[] free = new boolean[n];
		int remain = n;
		for (int k = 0; k < n; k++) {
			int i = helps[k];
			// Elements with no length or height are not placed. All their corners go to (0,0).
			if (s1.m_data[i] < 1e-10 || sh.m_data[i] < 1e-10) {
				remain--;
				free[i] = false;
				d2eval[i][0] = new PiVector(0, 0);
				d2eval[i][1] = new PiVector(0, 0);
				d2eval[i][2] = new PiVector(0, 0);
			} else {
				free[i] = true;
			}
		}
		// search row width giving an approximately square texture
		double rx = 0;
		for (int k = 0; k < n; k++) {
			rx += (s1.m_data[k] * 2.0 / 3.0);
		}
		double rstep = rx / 2;
		double ry = sh.m_data[helps[0]];
		if (ry > 1e-10) {
			while (rx > 1.5 * ry || rx < ry * 2.0 / 3.0) {
				if (rx > 1.5 * ry) {
					rx -= rstep;
				} else {
					rx += rstep;
				}
				rstep /= 2;
				ry = 0;
				double maxx = 0;
				for (int k = 0; k < n; k++) {
					maxx += s1.m_data[helps[k]] * 2.0 / 3.0;
					if (maxx > rx) {
						ry += sh.m_data[helps[k]];
						maxx = 0;
					}
				}
			}
		}
		int rows = 0;
		int cy = VGAP / 2;
		// right ends of the current row at its top and bottom border
		int cx = 0;
		int cxold = 0;
		int ny = newRow(free, sh, helps);
		int cymax = ny;
		rows++;
		int maxCandidates = 100;
		while (remain > 0) {
			// A row is full once either border passes the target width rx.
			if (!(cx > rx) && !(cxold > rx)) {
				int rowh = ny - VGAP;
				if (cx > cxold) {
					// place a triangle with its longest side at the bottom
					double tg = Math.atan((double) rowh / (cx - cxold));
					double best = Double.MAX_VALUE;
					int e1 = -1;
					int me = 0;
					int count = 0;
					// Scores at most about 100 free candidates, largest first. The score is the
					// trapezoid area used minus the triangle area, i.e. wasted space. me selects
					// the mirrored orientation.
					for (int k = 0; k < n && count <= maxCandidates; k++) {
						int e = helps[k];
						if (free[e]) {
							count++;
							double score;
							if (corr2.m_data[e] < tg) {
								int k1px = (int) (cxold + coffx + s1.m_data[e]
										- dekkEval.m_data[e] * rowh / sh.m_data[e]);
								if (k1px <= cx) {
									score = rowh * (coffx + s1.m_data[e]) / 2.0 - hts.m_data[e];
								} else {
									score = rowh * ((coffx + s1.m_data[e] - k1px + cx - 1.0) / 2.0 + k1px - cx + 1.0)
											- hts.m_data[e];
								}
							} else {
								score = rowh * (coffx + (cx - cxold) * sh.m_data[e] / rowh + dekkEval.m_data[e]) / 2.0
										- hts.m_data[e];
							}
							if (score < best) {
								best = score;
								e1 = e;
								me = 0;
							}
							double score2;
							if (corr1.m_data[e] < tg) {
								int k2px = (int) (cxold + coffx + dekkEval.m_data[e] * rowh / sh.m_data[e]);
								if (k2px <= cx) {
									score2 = rowh * (coffx + s1.m_data[e]) / 2.0 - hts.m_data[e];
								} else {
									score2 = rowh * ((coffx + s1.m_data[e] - k2px + cx - 1.0) / 2.0 + k2px - cx + 1.0)
											- hts.m_data[e];
								}
							} else {
								score2 = rowh * (coffx + (cx - cxold) * sh.m_data[e] / rowh + s1.m_data[e]
										- dekkEval.m_data[e]) / 2.0 - hts.m_data[e];
							}
							if (score2 < best) {
								best = score2;
								e1 = e;
								me = 1;
							}
						}
					}
					if (e1 == -1)
						throw new IllegalStateException("OUCH!!!");
					int q1 = indices.m_data[e1];
					int abv, aev;
					if (me != 0) {
						abv = 2;
						aev = 1;
					} else {
						abv = 1;
						aev = 2;
					}
					double xq;
					if (me != 0)
						xq = s1.m_data[e1] - dekkEval.m_data[e1];
					else
						xq = dekkEval.m_data[e1];
					if (corr2.m_data[e1] < tg && me == 0
							|| corr1.m_data[e1] < tg && me != 0) {
						d2eval[e1][(q1 + abv) % 3] = new PiVector(cxold + coffx / 2, rowh + cy);
						d2eval[e1][(q1 + aev) % 3] = new PiVector(cxold + coffx / 2
								+ (int) s1.m_data[e1], rowh + cy);
						d2eval[e1][q1] = new PiVector(cxold + coffx / 2
								+ (int) (s1.m_data[e1] - xq), rowh + cy - (int) sh.m_data[e1]);
					} else {
						d2eval[e1][(q1 + abv) % 3] = new PiVector((int) (cxold + coffx / 2
								+ (cx - cxold) * sh.m_data[e1] / rowh + xq - s1.m_data[e1]), rowh + cy);
						d2eval[e1][(q1 + aev) % 3] = new PiVector((int) (cxold + coffx / 2
								+ (cx - cxold) * sh.m_data[e1] / rowh + xq), rowh + cy);
						d2eval[e1][q1] = new PiVector((int) (cxold + coffx / 2
								+ (cx - cxold) * sh.m_data[e1] / rowh), rowh + cy - (int) sh.m_data[e1]);
					}
					// Both row ends advance, keeping coffx/2 pixels of padding to the next
					// triangle.
					cx = (int) Math.max(cx + coffx / 2,
							d2eval[e1][(q1 + aev) % 3].m_data[0] - xq * rowh / sh.m_data[e1] + coffx / 2);
					cxold = d2eval[e1][(q1 + aev) % 3].m_data[0] + coffx / 2;
					free[e1] = false;
					remain--;
				} else {
					// place a triangle with its longest side at the top
					double tg;
					if (cxold != cx)
						tg = Math.atan((double) rowh / (cxold - cx));
					else
						tg = Math.PI / 2;
					double best = Double.MAX_VALUE;
					int e1 = -1;
					int me = 0;
					int count = 0;
					for (int k = 0; k < n && count <= maxCandidates; k++) {
						int e = helps[k];
						if (free[e]) {
							count++;
							double score;
							if (corr1.m_data[e] < tg) {
								int k2px = (int) (cx + coffx + s1.m_data[e]
										- (s1.m_data[e] - dekkEval.m_data[e]) * rowh / sh.m_data[e]);
								if (k2px <= cxold) {
									score = rowh * (coffx + s1.m_data[e]) / 2.0 - hts.m_data[e];
								} else {
									score = rowh * ((coffx + s1.m_data[e] - k2px + cxold - 1.0) / 2.0 + k2px - cxold + 1.0)
											- hts.m_data[e];
								}
							} else {
								score = rowh * (coffx + (cxold - cx) * sh.m_data[e] / rowh + s1.m_data[e]
										- dekkEval.m_data[e]) / 2.0 - hts.m_data[e];
							}
							if (score < best) {
								best = score;
								e1 = e;
								me = 0;
							}
							double score2;
							if (corr2.m_data[e] < tg) {
								int k2px = (int) (cxold + coffx + s1.m_data[e]
										- dekkEval.m_data[e] * rowh / sh.m_data[e]);
								if (k2px <= cx) {
									score2 = rowh * (coffx + s1.m_data[e]) / 2.0 - hts.m_data[e];
								} else {
									score2 = rowh * ((coffx + s1.m_data[e] - k2px + cx - 1.0) / 2.0 + k2px - cx + 1.0)
											- hts.m_data[e];
								}
							} else {
								score2 = rowh * (coffx + (cx - cxold) * sh.m_data[e] / rowh + dekkEval.m_data[e]) / 2.0
										- hts.m_data[e];
							}
							if (score2 < best) {
								best = score2;
								e1 = e;
								me = 1;
							}
						}
					}
					if (e1 == -1)
						throw new IllegalStateException("OUCH (2)!!!");
					int q1 = indices.m_data[e1];
					int abv, aev;
					if (me != 0) {
						abv = 2;
						aev = 1;
					} else {
						abv = 1;
						aev = 2;
					}
					double xq;
					if (me != 0)
						xq = s1.m_data[e1] - dekkEval.m_data[e1];
					else
						xq = dekkEval.m_data[e1];
					if (corr1.m_data[e1] < tg && me == 0
							|| corr2.m_data[e1] < tg && me == 1) {
						d2eval[e1][(q1 + aev) % 3] = new PiVector(cx + coffx / 2, cy);
						d2eval[e1][(q1 + abv) % 3] = new PiVector(cx + coffx / 2
								+ (int) s1.m_data[e1], cy);
						d2eval[e1][q1] = new PiVector(cx + coffx / 2 + (int) xq,
								cy + (int) sh.m_data[e1]);
					} else {
						d2eval[e1][(q1 + aev) % 3] = new PiVector((int) (cx + coffx / 2
								+ (cxold - cx) * sh.m_data[e1] / rowh - xq), cy);
						d2eval[e1][(q1 + abv) % 3] = new PiVector((int) (cx + coffx / 2
								+ (cxold - cx) * sh.m_data[e1] / rowh - xq + s1.m_data[e1]), cy);
						d2eval[e1][q1] = new PiVector((int) (cx + coffx / 2
								+ (cxold - cx) * sh.m_data[e1] / rowh), cy + (int) sh.m_data[e1]);
					}
					cx = d2eval[e1][(q1 + abv) % 3].m_data[0] + coffx / 2;
					cxold = (int) Math.max(cxold + coffx / 2,
							d2eval[e1][(q1 + abv) % 3].m_data[0]
									- (s1.m_data[e1] - xq) * rowh / sh.m_data[e1] + coffx / 2);
					free[e1] = false;
					remain--;
				}
			} else {
				// row is full, start a new one
				if (cx > cxmax)
					cxmax = cx;
				if (cxold > cxmax)
					cxmax = cxold;
				cy = cymax + VGAP / 2;
				cx = 0;
				cxold = 0;
				ny = newRow(free, sh, helps);
				cymax += ny;
				rows++;
			}
		}
		// the last row is still open
		if (cx > cxmax)
			cxmax = cx;
		if (cxold > cxmax)
			cxmax = cxold;
		// normalize to texture coordinates
		double scy = 1.0 / cymax, scx = 1.0 / cxmax;
		PdVector[][] coords = new PdVector[n][3];
		for (int e = 0; e < n; e++) {
			int i = 0;
			do {
				coords[e][i] = new PdVector(d2eval[e][i].m_data[0] * scx,
						1.0 - d2eval[e][i].m_data[1] * scy);
			} while (++i < 3);
		}
		geom.setElementTextures(coords);
		double[] bounds = new double[3];
		bounds[0] = sc;
		bounds[1] = cxmax;
		bounds[2] = cymax;
		return bounds;
	}

	/**
	 * Runs RK steps until their total length reaches one pixel (m_steplen), the flow ends, or
	 * m_maxIter steps are done. It then resamples the joined polygon at m_steplen spacing into
	 * m_evalbary/m_evalelem.
	 */
	private void makeNextStep() {
		int num = 0;
		m_poly.setNumVertices(1);
		m_lastpoly.setNumVertices(1);
		double d = 0;
		boolean end = false;
		do {
			num++;
			m_nextedgereached = !m_rk.nextStep();
			d = d + m_rk.getStepLength();
			// Drops the last vertex before appending, so that the joint shared by consecutive step
			// polygons appears only once.
			m_lastpoly.setNumVertices(m_lastpoly.getNumVertices() - 1);
			m_lastpoly.addPolygon(m_rk.getStepPolygon());
			if (num >= m_maxIter) {
				m_nextedgereached = true;
			}
			// stop when the step length is reached
			if (m_nextedgereached) {
				end = true;
			} else if (d >= m_steplen) {
				end = true;
			}
		} while (end == false);
		m_lastpoly.eval(m_evalbary[0], m_evalbary[1], m_evalbary[2], m_evalelem,
				m_steplen);
		m_nextpolysize = m_evalelem.getSize() - 1;
		m_nextkernelw = (int) (m_kernelFac * m_nextpolysize / num + m_minKernel);
		// Segments with at most one point use a kernel width of 1. An empty segment is counted as
		// one point so that the caller still advances.
		if (m_nextpolysize <= 1) {
			m_nextkernelw = 1;
			if (m_nextpolysize < 1)
				m_nextpolysize++;
		}
	}

	/**
	 * Sets the convolution length in world space.
	 * 
	 * @param s
	 *            filterwidth value in world space
	 * @return success of the operation. The operation fails for negative
	 *         values.
	 */
	public boolean setWorldConvolutionWidth(double s) {
		m_kernelwidthWorld = s;
		if (s < 0)
			return false;
		return true;
	}

	/**
	 * Retrieve length in world space used to compute convolution during LIC.
	 * 
	 * @return length, in which convolution values are taken.
	 */
	public double getWorldConvolutionWidth() {
		return m_kernelwidthWorld;
	}

	/**
	 * Sets the convolution width in ticks.
	 * 
	 * @param s
	 *            filterwidth value
	 * @return success of the operation. The operation fails for values below 1.
	 */
	public boolean setConvolutionWidth(int s) {
		if (s < 1)
			return false;
		m_kernelwidth = s;
		return true;
	}

	/**
	 * Set relative coarseness of texture ( noise output)
	 * @param c coarseness between 0 and 1.
	 * @return success of the operation
	 */
	public boolean setCoarseness(double c ) {
		if( c < 0 || c > 1 ) {
			return false;
		}
		// Stored inverted as the factor applied to pixel coordinates before noise lookup.
		// Coarseness 0 gives factor 1, and 1 gives factor 0, which makes all lookups use the same
		// point.
		m_coarseness = (float) (1.0-c);
		return true;
	}
	
	/**
	 * See {@link #setCoarseness(double)}
	 * @return currently valid coarseness
	 */
	public double getCoarseness( ) {
		return 1.0-m_coarseness;
	}
	
	/**
	 * Query value of filter convolution width in ticks ( the more the smoother)
	 * 
	 * @return filter convolution width
	 */
	public int getConvolutionWidth() {
		return m_kernelwidth;
	}

	/**
	 * Sets the minimal convolution width. Valid values range from 1 to the
	 * current convolution width.
	 * 
	 * @param s
	 *            minimal convolution width
	 * @return success of the operation
	 */
	public boolean setMinConvolutionWidth(int s) {
		if (s < 1 || s > m_kernelwidth) {
			return false;
		}
		m_minKernel = s;
		return true;
	}

	/**
	 * Query minimal convolution width.
	 * 
	 * @return minimal convolution width
	 */
	public int getMinConvolutionWidth() {
		return m_minKernel;
	}

	/**
	 * Clears the pixel array and computes the LIC for all elements.
	 */
	public void makeLIC() {
		reset();
		for (int e = m_geom.getNumElements() - 1; e >= 0; e--) {
			makeElement(e);
		}
	}

	/**
	 * Clears the pixel array and computes the fast LIC for all elements.
	 */
	public void makeFastLIC() {
		reset();
		int n = m_geom.getNumElements();
		PdVector[] eval = new PdVector[n];
		PdBaryDir[] step = new PdBaryDir[n];
		double[] mag = new double[n];
		// Three cached image-space corners per element, indexed 3*e to 3*e+2.
		PdVector[] dd = new PdVector[3 * n];
		boolean[] evals = new boolean[n];
		boolean[] icoords = new boolean[n];
		for (int e = 0; e < n; e++) {
			evals[e] = false;
			icoords[e] = false;
		}
		for (int e = n - 1; e >= 0; e--) {
			makeFastElement(e, eval, step, mag, dd, evals, icoords);
		}
	}

	/**
	 * Maximum texture size applied during texturing. Computes the element
	 * texture coordinates and the resulting texture size.
	 * 
	 * @param width
	 *            maximum size for the longest element side in pixels
	 */
	public void setSize(int width ) {
		double[] bounds = makeElementTextureCoords(m_geom, width );
		// An empty or fully degenerate set gives a scale of 0. The previous size, steplen and
		// buffers are then kept.
		if (bounds[0] < 1e-10)
			return;
		// World length covered by one pixel. Example: 128 pixels per unit give 0.0078125.
		m_steplen = 1.0 / bounds[0];

		m_width = (int) bounds[1];
		m_height = (int) bounds[2];

		// texture coords of element set
		m_texCoords = m_geom.getElementTextures();
		// clear existing pixel array of the same size
		if (m_pix != null && m_pix.length == m_width * m_height)
			reset();
		// Initial streamline buffer length. makeElement grows the buffers when needed.
		m_evalsize = (m_width + m_height) / 2;
		m_evalbary = new PdVector[3];
		for (int k = 0; k < 3; k++)
			m_evalbary[k] = new PdVector(m_evalsize);
		m_evalelem = new PiVector(m_evalsize);
		m_evalx = new PiVector(m_evalsize);
		m_evaly = new PiVector(m_evalsize);
		m_kernelW = new PiVector(m_evalsize);
		m_noisecol = new PdVector(m_evalsize);
	}
	
	public void setStepSize(double h) {
		m_integralh = h;
	}
	
	public double getStepSize() {
		return m_integralh;
	}
	
	public static void setEnabledKeepTransparency( boolean flag ) {
		m_bKeepTransparency = flag;
	}
}
