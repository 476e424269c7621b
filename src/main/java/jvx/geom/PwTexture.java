package jvx.geom;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;

import jv.geom.PgElementSet;
import jv.geom.PgTexture;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.numeric.PnLIC;
import jvx.project.PjWorkshop;

/**
 * Workshop burning the colours of an element set into an element texture, and static makers of
 * stripe and patch textures.
 */
public class PwTexture extends PjWorkshop {

	/** Number of stripe pairs of the Dijkstra stripe image. */
	private static final int NUM_STRIPES = 10;

	/** The element set whose colours are burnt, a triangulation. */
	protected PgElementSet m_geom;
	/** Length in pixels of the longest element side in the texture image. */
	protected PuInteger m_LICSize;

	/** Create a texture workshop. */
	public PwTexture() {
		super(PsConfig.getMessage(54380));
		m_LICSize = new PuInteger(PsConfig.getMessage(54307), this);
		if (getClass() == PwTexture.class)
			init();
	}

	/** Set the default texture size. */
	public void init() {
		super.init();
		m_LICSize.setDefBounds(10, 500, 5, 50);
		m_LICSize.setDefValue(120);
		m_LICSize.init();
	}

	/** Set the element set, triangulated in place if its elements are no triangles. */
	public void setGeometry(PgElementSet geom) {
		if (geom == null) {
			PsDebug.warning("missing geometry");
			return;
		}
		if (geom.getDimOfElements() != 3) {
			PsDebug.warning("geometry must be a triangulation");
			PgElementSet.triangulate(geom);
			geom.update(geom);
		}
		super.setGeometry(geom);
		m_geom = geom;
	}

	/**
	 * Bake the colours of the elements, or else the vertex colours interpolated across the
	 * elements, into a new texture image, each element in its own place of the image, of m_LICSize
	 * pixels for the longest side, and show the texture.
	 */
	public void burn() {
		if (m_geom == null) {
			PsDebug.warning("missing geometry");
			return;
		}
		final PgElementSet geom = m_geom;
		if (!geom.hasElementColors() && !geom.hasVertexColors()) {
			PsDebug.warning("geometry has neither element nor vertex colours");
			return;
		}
		double[] p = PnLIC.makeElementTextureCoords(geom, m_LICSize.getValue());
		if (p[0] < 1.e-10) {
			PsDebug.warning("no texture for degenerate elements");
			return;
		}
		final int w = (int)p[1], h = (int)p[2];
		final int[] pix = new int[w * h];
		java.util.Arrays.fill(pix, 0xFFFFFFFF);
		PdVector[][] tex = geom.getElementTextures();
		for (int e = 0; e < geom.getNumElements(); e++) {
			final int[] el = geom.getElement(e).m_data;
			final Color ec = geom.hasElementColors() ? geom.getElementColor(e) : null;
			fillTriangle(tex[e], w, h, new PixelIf() {
				public void pixel(int ind, double[] b) {
					if (ec != null) {
						pix[ind] = ec.getRGB();
						return;
					}
					double r = 0., g = 0., bl = 0.;
					for (int k = 0; k < 3; k++) {
						Color c = geom.getVertexColor(el[k]);
						r += b[k] * c.getRed();
						g += b[k] * c.getGreen();
						bl += b[k] * c.getBlue();
					}
					pix[ind] = 0xFF000000 | ((int)(r + .5) << 16) | ((int)(g + .5) << 8) | (int)(bl + .5);
				}
			});
		}
		setImage(geom, pix, w, h);
		geom.showElementTexture(true);
		geom.update(geom);
	}

	/**
	 * Texture of stripes by the graph distance of the vertices from vertex 0, the lengths of the
	 * element edges summed along shortest paths: a texture coordinate u = distance / maximal
	 * distance on an image of NUM_STRIPES pairs of stripes across u. Vertices not reached get the
	 * maximal distance.
	 */
	public static void makeDijkstraTexture(PgElementSet geom) {
		if (geom == null || geom.getNumVertices() == 0) {
			PsDebug.warning("missing geometry or vertices");
			return;
		}
		// The one start node of the new index vector is vertex 0.
		double[] dist = PwGeodesic.getDijkstraDistance(geom, new PiVector(1)).m_data;
		double max = 0.;
		for (int i = 0; i < dist.length; i++)
			if (dist[i] != Double.POSITIVE_INFINITY && dist[i] > max)
				max = dist[i];
		geom.setDimOfTextures(2);
		geom.assureElementTextures();
		PdVector[][] tex = geom.getElementTextures();
		for (int e = 0; e < geom.getNumElements(); e++) {
			int[] el = geom.getElement(e).m_data;
			for (int k = 0; k < el.length; k++) {
				double d = dist[el[k]] == Double.POSITIVE_INFINITY ? max : dist[el[k]];
				// The image does not change along v, so v only spreads the corners.
				tex[e][k].set(max > 0. ? d / max : 0., el.length > 1 ? k / (el.length - 1.) : 0.);
			}
		}
		int sw = 8, w = 2 * NUM_STRIPES * sw, h = 8;
		int[] pix = new int[w * h];
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				pix[y * w + x] = (x / sw) % 2 == 0 ? 0xFFFFFFFF : 0xFF2040A0;
		setImage(geom, pix, w, h);
		geom.showElementTexture(true);
		geom.update(geom);
	}

	/**
	 * Give every element the whole texture image: its corners go around the border of the unit
	 * square of texture coordinates, a quadrilateral onto the four image corners. Without a
	 * texture image a checkerboard is made.
	 */
	public static void makePatchTexture(PgElementSet geom) {
		if (geom == null) {
			PsDebug.warning("missing geometry");
			return;
		}
		geom.setDimOfTextures(2);
		geom.assureElementTextures();
		PdVector[][] tex = geom.getElementTextures();
		for (int e = 0; e < geom.getNumElements(); e++) {
			int n = tex[e].length;
			for (int k = 0; k < n; k++) {
				// Corner k on the circle from the lower left corner, pushed out to the square.
				double a = 1.25 * Math.PI + 2. * Math.PI * k / n;
				double c = Math.cos(a), s = Math.sin(a), m = Math.max(Math.abs(c), Math.abs(s));
				tex[e][k].set(.5 + .5 * c / m, .5 + .5 * s / m);
			}
		}
		if (geom.getTexture() == null || geom.getTexture().getImage() == null) {
			int w = 64, h = 64;
			int[] pix = new int[w * h];
			for (int x = 0; x < w; x++)
				for (int y = 0; y < h; y++)
					pix[y * w + x] = (x / 8 + y / 8) % 2 == 0 ? 0xFFFFD040 : 0xFFC02020;
			setImage(geom, pix, w, h);
		}
		geom.showElementTexture(true);
		geom.update(geom);
	}

	/** Receiver of the pixels of a triangle in a texture image. */
	interface PixelIf {
		/** Pixel of index ind in the image, b its barycentric coordinates in the triangle. */
		void pixel(int ind, double[] b);
	}

	/**
	 * Hand every pixel of a w x h image (row 0 at v = 1) to f whose centre lies in the triangle
	 * of the texture coordinates tex, or within one pixel of it, so that neighbouring triangles
	 * leave no gap. The barycentric coordinates are those of the nearest point of the triangle.
	 */
	static void fillTriangle(PdVector[] tex, int w, int h, PixelIf f) {
		double[] x = new double[3], y = new double[3];
		for (int k = 0; k < 3; k++) {
			x[k] = tex[k].m_data[0] * w;
			y[k] = (1. - tex[k].m_data[1]) * h;
		}
		double det = (x[1] - x[0]) * (y[2] - y[0]) - (x[2] - x[0]) * (y[1] - y[0]);
		if (Math.abs(det) < 1.e-12)
			return;
		// Margin in barycentric units: one pixel over the smallest height of the triangle.
		double maxSide = 0.;
		for (int k = 0; k < 3; k++)
			maxSide = Math.max(maxSide, Math.hypot(x[(k + 1) % 3] - x[k], y[(k + 1) % 3] - y[k]));
		double tol = maxSide / Math.abs(det);
		int x0 = Math.max(0, (int)Math.floor(Math.min(x[0], Math.min(x[1], x[2])) - 1.));
		int x1 = Math.min(w - 1, (int)Math.ceil(Math.max(x[0], Math.max(x[1], x[2])) + 1.));
		int y0 = Math.max(0, (int)Math.floor(Math.min(y[0], Math.min(y[1], y[2])) - 1.));
		int y1 = Math.min(h - 1, (int)Math.ceil(Math.max(y[0], Math.max(y[1], y[2])) + 1.));
		double[] b = new double[3];
		for (int py = y0; py <= y1; py++) {
			for (int px = x0; px <= x1; px++) {
				double cx = px + .5, cy = py + .5;
				b[1] = ((cx - x[0]) * (y[2] - y[0]) - (x[2] - x[0]) * (cy - y[0])) / det;
				b[2] = ((x[1] - x[0]) * (cy - y[0]) - (cx - x[0]) * (y[1] - y[0])) / det;
				b[0] = 1. - b[1] - b[2];
				if (b[0] < -tol || b[1] < -tol || b[2] < -tol)
					continue;
				double sum = 0.;
				for (int k = 0; k < 3; k++)
					sum += (b[k] = Math.max(b[k], 0.));
				for (int k = 0; k < 3; k++)
					b[k] /= sum;
				f.pixel(py * w + px, b);
			}
		}
	}

	/** Make an image of ARGB pixels, row by row from the top, the texture image of geom. */
	static void setImage(PgElementSet geom, int[] pix, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(0, 0, w, h, pix, 0, w);
		if (geom.getTexture() == null)
			geom.setTexture(new PgTexture());
		geom.getTexture().setImage(img);
	}

	/** Get the ARGB pixels of an image, row by row from the top; null if they cannot be read. */
	static int[] getPixels(Image img, int w, int h) {
		int[] pix = new int[w * h];
		PixelGrabber grabber = new PixelGrabber(img, 0, 0, w, h, pix, 0, w);
		try {
			if (!grabber.grabPixels())
				return null;
		} catch (InterruptedException e) {
			return null;
		}
		return pix;
	}
}
