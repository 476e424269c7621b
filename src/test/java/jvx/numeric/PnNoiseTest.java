/*
 * Samples PnNoise densely along the line y = .7 + .37x, which crosses many lattice lines. The
 * samples are checked for small jumps between neighbours, for a range inside [-1,1], for integer
 * values in 0..255 that also move by at most 1, and for a precomputed table that matches the
 * scaled noise. The second test compares one-sided slopes on both sides of integer lines in x and
 * in y.
 */
package jvx.numeric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PnNoiseTest {

	@Test
	public void noiseIsContinuousAcrossLatticeLines() {
		PnNoise noise = new PnNoise();
		double step = 1.e-4;
		float max = 0.f, min = 0.f;
		// About 117000 samples, each 1e-4 from the next.
		for (double x = 0.3; x < 12.; x += step) {
			double y = 0.7 + 0.37 * x;
			float a = noise.noise((float)x, (float)y), b = noise.noise((float)(x + step), (float)(y + 0.37 * step));
			assertEquals("at x=" + x, a, b, 0.01f);
			max = Math.max(max, a);
			min = Math.min(min, a);
			int i = noise.intNoise(x, y), j = noise.intNoise(x + step, y + 0.37 * step);
			assertTrue(i >= 0 && i <= 255);
			assertEquals(i, j, 1);
		}
		// The range must stay inside [-1,1] yet span more than .2, so the noise is not flat.
		assertTrue(min >= -1.f && max <= 1.f && max - min > 0.2f);
		noise.preComputeNoise(0.1, 2, 3, 20, 30);
		// Each table entry (x,y) must match the noise at (.1x, .1y) mapped from [-1,1] to [0,255]
		// within 1; noise 0 gives int(127.5) = 127.
		for (int x = 0; x < 25; x++)
			for (int y = 0; y < 35; y++)
				assertEquals((int)((noise.noise((float)(x * 0.1), (float)(y * 0.1)) + 1.) * 127.5),
					noise.getPreComputedNoise(x, y), 1);
	}

	@Test
	public void noiseSlopeIsContinuousAcrossLatticeLines() {
		PnNoise noise = new PnNoise();
		float h = 1.e-3f;
		for (int k = 1; k < 40; k++) {
			// Across the line x = k, and across the line y = k.
			float x = k, y = 0.5f + 0.13f * k;
			// The difference quotient left of x = k must match the one to its right within .05;
			// the second assertion swaps the arguments to cross y = k.
			assertEquals("at x=" + x, (noise.noise(x, y) - noise.noise(x - h, y)) / h,
				(noise.noise(x + h, y) - noise.noise(x, y)) / h, 0.05f);
			assertEquals("at y=" + x, (noise.noise(y, x) - noise.noise(y, x - h)) / h,
				(noise.noise(y, x + h) - noise.noise(y, x)) / h, 0.05f);
		}
	}
}
