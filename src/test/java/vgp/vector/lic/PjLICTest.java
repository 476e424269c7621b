/*
 * Tests the LIC project on its vortex field over a planar domain. The first test checks that the
 * texture shown after start, and again after the texture coordinates are reset from UV, has
 * streaks that follow circles around the origin. The second checks that field and domain edits
 * leave the texture alone until the LIC is started, and the third that they recompute it once auto
 * update is on. The helper started sets a small LIC size, starts the project and polls until the
 * computation ends. Every later check depends on that order.
 */
package vgp.vector.lic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.ItemEvent;
import java.util.Random;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PdVector;
import jvx.geom.PgElementSet_Menu;

public class PjLICTest {

	private static PjLIC started() throws InterruptedException {
		PjLIC p = new PjLIC();
		// The size is set before start, so the first computation already uses it.
		p.m_lic.setLICSize(60);
		p.start();
		waitLIC(p);
		return p;
	}

	private static void waitLIC(PjLIC p) throws InterruptedException {
		// Returns only once isComputingLIC reports false, checking again every 20 ms with no time
		// limit.
		while (p.m_lic.isComputingLIC())
			Thread.sleep(20);
	}

	private static boolean inside(Component c, Component ancestor) {
		// Walks up the parent chain, so a component counts as inside itself.
		for (; c != null; c = c.getParent())
			if (c == ancestor)
				return true;
		return false;
	}

	/** Grey value of the texture at (x,y) of the planar domain, through its element texture coordinates. */
	private static int grey(PjLIC p, int[] pix, double x, double y) {
		// Finds the first element whose barycentric coordinates (s,t) for (x,y) lie in [0,1] with
		// s+t at most 1, using Cramer's rule on the edges from corner a, and returns -1 when no
		// element holds the point.
		PgElementSet g = p.m_domain;
		int w = p.m_lic.getNumericLICInstance().getTextureWidth(), h = p.m_lic.getNumericLICInstance().getTextureHeight();
		for (int e = 0; e < g.getNumElements(); e++) {
			int[] el = g.getElement(e).m_data;
			double[] a = g.getVertex(el[0]).m_data, b = g.getVertex(el[1]).m_data, c = g.getVertex(el[2]).m_data;
			double det = (b[0] - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (b[1] - a[1]);
			double s = ((x - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (y - a[1])) / det;
			double t = ((b[0] - a[0]) * (y - a[1]) - (x - a[0]) * (b[1] - a[1])) / det;
			if (s < 0 || t < 0 || s + t > 1)
				continue;
			PdVector[] tex = g.getElementTextures()[e];
			double u = (1 - s - t) * tex[0].m_data[0] + s * tex[1].m_data[0] + t * tex[2].m_data[0];
			double v = (1 - s - t) * tex[0].m_data[1] + s * tex[1].m_data[1] + t * tex[2].m_data[1];
			// Interpolates (u,v) from the corner texture coordinates and flips v so that v=1 is
			// row 0; with w=60, u=0 gives column round(.49)=0 and u=1 gives round(58.51)=59; the
			// mask keeps the lowest eight bits of the pixel.
			return pix[(int)Math.round((h - 1.98) * (1 - v) + .49) * w + (int)Math.round((w - 1.98) * u + .49)] & 0xff;
		}
		return -1;
	}

	/**
	 * Pearson correlation of the two columns: the means come first, then the covariance and both
	 * variances; a column with zero variance gives NaN.
	 */
	private static double correlation(double[][] pairs) {
		double[] mean = new double[2], var = new double[2];
		double cov = 0;
		for (double[] q : pairs)
			for (int k = 0; k < 2; k++)
				mean[k] += q[k] / pairs.length;
		for (double[] q : pairs) {
			cov += (q[0] - mean[0]) * (q[1] - mean[1]);
			for (int k = 0; k < 2; k++)
				var[k] += (q[k] - mean[k]) * (q[k] - mean[k]);
		}
		return cov / Math.sqrt(var[0] * var[1]);
	}

	@Test
	public void startShowsTextureWhoseStreaksFollowTheCirclesOfTheVortex() throws InterruptedException {
		PjLIC p = started();
		assertTrue(p.m_domain.getTexture().getImage() != null);
		assertStreaksFollowTheCircles(p);
		// Make LIC after Texture from UV shows the LIC picture again.
		PgElementSet_Menu menu = new PgElementSet_Menu();
		menu.init(p.m_domain);
		// Replaces the texture coordinates by the UV method, so the recomputed LIC must draw onto
		// the new coordinates.
		assertTrue(menu.applyMethod(menu.m_elementSetMethod[PgElementSet_Menu.MTHD_TEXTURE_FROM_UV]));
		p.m_lic.startLIC();
		waitLIC(p);
		assertStreaksFollowTheCircles(p);
	}

	private static void assertStreaksFollowTheCircles(PjLIC p) {
		int[] pix = p.m_lic.getNumericLICInstance().getPixArray(null, p.m_lic.getContrast());
		// A fixed seed keeps the 400 sample points the same on every run.
		Random rnd = new Random(1);
		double d = .03;
		double[][] along = new double[400][], across = new double[400][];
		for (int i = 0; i < along.length; i++) {
			// Points come from the annulus with r in [0.3, 0.8).
			double r = .3 + .5 * rnd.nextDouble(), a = 2 * Math.PI * rnd.nextDouble();
			double x = r * Math.cos(a), y = r * Math.sin(a), g = grey(p, pix, x, y);
			// The along neighbour is moved by d along the tangent of the circle and the across
			// neighbour by d along the radius; at a=0 the point (r,0) is paired with (r,.03) and
			// with (r+.03,0).
			along[i] = new double[] {g, grey(p, pix, x - d * Math.sin(a), y + d * Math.cos(a))};
			across[i] = new double[] {g, grey(p, pix, x + d * Math.cos(a), y + d * Math.sin(a))};
		}
		double cAlong = correlation(along), cAcross = correlation(across);
		// Streaks along the circles make tangent neighbours more alike, so their correlation must
		// exceed the radial one by more than 0.2.
		assertTrue(cAlong + " along, across " + cAcross, cAlong > cAcross + .2);
	}

	@Test
	public void fieldAndDomainTabsChangeTheirPartsAndLICTabRecomputes() throws InterruptedException {
		PjLIC p = started();
		PjLIC_IP ip = (PjLIC_IP)p.getInfoPanel();
		// The field, domain and LIC panels must all be nested in the project's info panel.
		assertTrue(inside(p.m_vec.getInfoPanel(), ip));
		assertTrue(inside(p.m_domain.getControlPanel(), ip));
		assertTrue(inside(p.m_lic.getInfoPanel(), ip));
		Image img = p.m_domain.getTexture().getImage();
		// Field: the selected vortex becomes a straight center, as the type choice does.
		PdVector before = (PdVector)p.m_domain.getSelectedVectorField().getVector(7).clone();
		p.m_vec.setCenterType(0, 2);
		p.m_vec.update(p.m_vec);
		assertFalse(before.equals(p.m_domain.getSelectedVectorField().getVector(7)));
		// Without auto update, a field change must not start a computation.
		assertFalse(p.m_lic.isComputingLIC());
		// Domain: the bounds change as the sliders do; the new domain is triangulated and carries the field.
		p.m_domain.getDescr().setSize(-1., -1., 2., 1.);
		p.m_domain.getDescr().update(p.m_domain.getDescr());
		assertEquals(2., p.m_domain.getVertex(p.m_domain.getNumVertices() - 1).m_data[0], 1e-12);
		assertEquals(3, p.m_domain.getDimOfElements());
		assertEquals(p.m_domain.getNumVertices(), p.m_domain.getSelectedVectorField().getNumVectors());
		assertFalse(p.m_lic.isComputingLIC());
		// The same image object shows that no LIC ran.
		assertSame(img, p.m_domain.getTexture().getImage());
		// LIC: the Make LIC button recomputes the texture.
		p.m_lic.startLIC();
		waitLIC(p);
		assertNotSame(img, p.m_domain.getTexture().getImage());
	}

	@Test
	public void autoUpdateRecomputesOnFieldAndDomainChange() throws InterruptedException {
		PjLIC p = started();
		PjLIC_IP ip = (PjLIC_IP)p.getInfoPanel();
		ip.m_LICUpdate.setState(true);
		// Checkbox.setState fires no item event, so the event is passed to the panel by hand to
		// switch on auto update.
		ip.itemStateChanged(new ItemEvent(ip.m_LICUpdate, ItemEvent.ITEM_STATE_CHANGED, ip.m_LICUpdate, ItemEvent.SELECTED));
		Image img = p.m_domain.getTexture().getImage();
		p.m_vec.setCenterType(0, 4);
		p.m_vec.update(p.m_vec);
		waitLIC(p);
		assertNotSame(img, p.m_domain.getTexture().getImage());
		img = p.m_domain.getTexture().getImage();
		p.m_domain.getDescr().setDiscr(5, 5);
		p.m_domain.getDescr().update(p.m_domain.getDescr());
		waitLIC(p);
		assertNotSame(img, p.m_domain.getTexture().getImage());
	}
}
