package jv.objectGui;

/**
 * Rasteriser of a triangle with integer corners p0, p1, p2. makeScanlines computes, for each
 * pixel row from ymin to ymin+length-1, the first and last pixel xa[y], xe[y] of the triangle
 * in that row (y counted from ymin), and the barycentric coordinates aAnteile[k][y] and
 * eAnteile[k][y] with respect to p0, p1, p2 of the points on the triangle's border where the
 * span begins and ends. Each row has at least one pixel, also for degenerate triangles.
 */
public class PsScanline {

	/** Number of pixel rows. */
	public int length;
	/** First pixel row. */
	public int ymin;
	/** First pixel of each row. */
	public int[] xa = new int[0];
	/** Last pixel of each row. */
	public int[] xe = new int[0];
	/** Barycentric coordinates of the start of each row's span, [3][length]. */
	public float[][] aAnteile = new float[3][0];
	/** Barycentric coordinates of the end of each row's span, [3][length]. */
	public float[][] eAnteile = new float[3][0];

	/** Create an empty rasteriser. */
	public PsScanline() {
	}

	/** Rasterise the triangle with corners (x0,y0), (x1,y1), (x2,y2) into the fields. */
	public void makeScanlines(int x0, int y0, int x1, int y1, int x2, int y2) {
		int[] px = {x0, x1, x2};
		int[] py = {y0, y1, y2};
		ymin = Math.min(y0, Math.min(y1, y2));
		int ymax = Math.max(y0, Math.max(y1, y2));
		length = ymax - ymin + 1;
		xa = new int[length];
		xe = new int[length];
		aAnteile = new float[3][length];
		eAnteile = new float[3][length];
		for (int r = 0; r < length; r++) {
			int y = ymin + r;
			double left = Double.POSITIVE_INFINITY, right = Double.NEGATIVE_INFINITY;
			// Intersect the row with each edge (i, j); on the edge, corner i has weight 1-s
			// and corner j weight s.
			for (int i = 0; i < 3; i++) {
				int j = (i + 1) % 3;
				if (y < Math.min(py[i], py[j]) || y > Math.max(py[i], py[j]))
					continue;
				if (py[i] == py[j]) {
					// Horizontal edge: both corners lie in the row.
					for (int e = 0; e < 2; e++) {
						int k = e == 0 ? i : j;
						if (px[k] < left) {
							left = px[k];
							setBary(aAnteile, r, k, k, 0.);
						}
						if (px[k] > right) {
							right = px[k];
							setBary(eAnteile, r, k, k, 0.);
						}
					}
					continue;
				}
				double s = (y - py[i]) / (double)(py[j] - py[i]);
				double x = px[i] + s * (px[j] - px[i]);
				if (x < left) {
					left = x;
					setBary(aAnteile, r, i, j, s);
				}
				if (x > right) {
					right = x;
					setBary(eAnteile, r, i, j, s);
				}
			}
			int a = (int)Math.ceil(left - 1.e-9);
			int b = (int)Math.floor(right + 1.e-9);
			if (a > b) {
				// The span lies between two pixels: take the pixel nearest to its middle.
				a = b = (int)Math.round(0.5 * (left + right));
			}
			xa[r] = a;
			xe[r] = b;
		}
	}

	/** Store in row r the barycentric coordinates of the point (1-s)*p_i + s*p_j. */
	private static void setBary(float[][] anteile, int r, int i, int j, double s) {
		anteile[0][r] = 0.f;
		anteile[1][r] = 0.f;
		anteile[2][r] = 0.f;
		anteile[i][r] += (float)(1. - s);
		anteile[j][r] += (float)s;
	}
}
