/*
 * Tests of line integral convolution on element sets. PwLIC computes a texture in a background
 * thread, and its streaks must run along a constant vector field. Stopping and restarting must
 * leave the newest thread running and still stoppable. PnLIC's texture atlas must keep every
 * coordinate in [0,1]. PnLIC must also hand its step size to the Runge-Kutta integrator.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.event.ActionEvent;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.geom.PgVectorField;
import jv.vecmath.PdBary;
import jvx.numeric.Meshes;
import jvx.numeric.PnElementRK;
import jvx.numeric.PnLIC;

public class PwLICTest {

	/** A grid of n by n squares with the constant vertex field (1,.5,0). */
	private static PgElementSet gridWithField(int n) {
		PgElementSet g = Meshes.grid(n);
		PgVectorField vf = new PgVectorField(3);
		vf.setGeometry(g);
		for (int v = 0; v < g.getNumVertices(); v++)
			vf.getVector(v).set(1., .5, 0.);
		// The field has one vector per vertex, all equal to (1,.5,0).
		g.addVectorField(vf);
		return g;
	}

	@Test
	public void licStreaksRunAlongTheField() throws InterruptedException {
		PgElementSet g = gridWithField(2);
		PwLIC ws = new PwLIC();
		ws.setGeometry(g);
		ws.setLICSize(40);
		PwLIC_IP ip = (PwLIC_IP)ws.getInfoPanel();
		ip.actionPerformed(new ActionEvent(ip.m_bMakeLIC, ActionEvent.ACTION_PERFORMED, ""));
		// The button only starts the thread, so the test polls until the texture is done.
		while (ws.isComputingLIC())
			Thread.sleep(20);
		Image img = g.getTexture().getImage();
		int w = img.getWidth(null), h = img.getHeight(null);
		assertEquals(ws.getTextureSize().width, w);
		// The low byte of each pixel is read as its grey value.
		int[] pix = PwTexture.getPixels(img, w, h);
		// Grey values change less along the field, mapped into each element's place, than across it.
		double along = 0., across = 0.;
		for (int e = 0; e < g.getNumElements(); e++) {
			int[] el = g.getElement(e).m_data;
			double[] p = g.getVertex(el[0]).m_data, q = g.getVertex(el[1]).m_data, r = g.getVertex(el[2]).m_data;
			double[][] t = new double[3][];
			for (int k = 0; k < 3; k++)
				t[k] = new double[] {w * g.getElementTextures()[e][k].m_data[0], h * (1. - g.getElementTextures()[e][k].m_data[1])};
			// The field (1,.5) = a*(q-p) + b*(r-p) maps to a*(tq-tp) + b*(tr-tp), scaled to 2 pixels.
			double det = (q[0] - p[0]) * (r[1] - p[1]) - (r[0] - p[0]) * (q[1] - p[1]);
			// a and b solve a*(q-p) + b*(r-p) = (1,.5) by Cramer's rule with the determinant det.
			double a = (r[1] - p[1] - .5 * (r[0] - p[0])) / det, b = (.5 * (q[0] - p[0]) - q[1] + p[1]) / det;
			double dx = a * (t[1][0] - t[0][0]) + b * (t[2][0] - t[0][0]), dy = a * (t[1][1] - t[0][1]) + b * (t[2][1] - t[0][1]);
			// Halving the length makes (dx/len, dy/len) a pixel offset of length 2.
			double len = Math.hypot(dx, dy) / 2.;
			// Samples a 7 by 7 block around the image of the element's centroid.
			int cx = (int)((t[0][0] + t[1][0] + t[2][0]) / 3.), cy = (int)((t[0][1] + t[1][1] + t[2][1]) / 3.);
			for (int x = cx - 3; x <= cx + 3; x++)
				for (int y = cy - 3; y <= cy + 3; y++) {
					int grey = pix[y * w + x] & 0xFF;
					along += Math.abs(grey - (pix[(int)Math.round(y + dy / len) * w + (int)Math.round(x + dx / len)] & 0xFF));
					// The cross offset is the along offset turned by 90 degrees, (-dy, dx)/len.
					across += Math.abs(grey - (pix[(int)Math.round(y + dx / len) * w + (int)Math.round(x - dy / len)] & 0xFF));
				}
		}
		// Along the field the summed grey differences must stay below half of those across it.
		assertTrue(along + " " + across, 2. * along < across);
	}

	@Test
	public void stoppedRunEndsWhenTheNextStartsAndLeavesItStoppable() throws InterruptedException {
		PgElementSet g = gridWithField(1);
		PwLIC ws = new PwLIC();
		ws.setGeometry(g);
		ws.setLICSize(100);
		ws.startLIC();
		// m_LIC holds the current worker thread.
		Thread first = ws.m_LIC;
		// Stopped and restarted while it works on the second of the two elements.
		while (ws.getWorkPercent() <= 0)
			Thread.sleep(5);
		// The second start follows at once on the stop, so the first thread must end on its own.
		ws.stopLIC();
		ws.startLIC();
		Thread second = ws.m_LIC;
		// The stopped thread ends, while the new one keeps running and is still the one m_LIC
		// refers to; stopLIC then ends it too.
		first.join();
		assertTrue(second.isAlive());
		assertSame(second, ws.m_LIC);
		ws.stopLIC();
		second.join();
	}

	@Test
	public void licAtlasFitsTheTextureAndIntegratesWithTheGivenStep() {
		// One triangle in one row, and a fan of two whose last row is the widest.
		for (int n = 1; n <= 2; n++) {
			PgElementSet g = new PgElementSet(3);
			g.setNumVertices(4);
			g.getVertex(0).set(0., 0., 0.);
			for (int i = 0; i < 3; i++) {
				// Vertices at radii 1, 1.3 and 1.6 and at angles 0, 60 and 120 degrees around the
				// origin.
				double r = 1. + .3 * i, a = i * Math.PI / 3.;
				g.getVertex(i + 1).set(r * Math.cos(a), r * Math.sin(a), 0.);
			}
			g.setNumElements(n);
			g.getElement(0).m_data = new int[] {0, 1, 2};
			if (n == 2)
				g.getElement(1).m_data = new int[] {0, 2, 3};
			// An atlas of size 64 must report a positive second bound and keep every element
			// texture coordinate within [0,1].
			double[] bounds = PnLIC.makeElementTextureCoords(g, 64);
			assertTrue(bounds[1] > 0.);
			for (int e = 0; e < n; e++)
				for (int k = 0; k < 3; k++)
					for (int c = 0; c < 2; c++) {
						double t = g.getElementTextures()[e][k].m_data[c];
						assertTrue(n + ": " + t, t >= 0. && t <= 1.);
					}
		}
		PgElementSet g = Meshes.grid(2);
		PgVectorField vf = new PgVectorField(3);
		vf.setBasedOn(1);
		vf.setGeometry(g);
		for (int e = 0; e < g.getNumElements(); e++)
			vf.getVector(e).set(1., .5, 0.);
		final double[] step = new double[1];
		// The subclass records the step passed to prepareSolve and calls super so the integration
		// still runs.
		PnElementRK rk = new PnElementRK(g) {
			public boolean prepareSolve(PgPolygonOnElementSet p, int e, PdBary b, double h) {
				step[0] = h;
				return super.prepareSolve(p, e, b, h);
			}
		};
		rk.setVectorField(vf);
		// PnLIC of size 32 and step .25 handles element 0 alone, and the recorded step must be
		// exactly .25.
		new PnLIC(g, 32, .25, rk).makeElement(0);
		assertEquals(.25, step[0], 0.);
	}
}
