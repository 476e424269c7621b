/*
 * Tests three texture builders of PwTexture on generated meshes by reading back texture
 * coordinates or image pixels. The Dijkstra texture stores graph distances on a grid, scaled to
 * [0, 1]. The patch texture maps the whole image onto every element. Burning bakes element colours
 * into an image that the element centres sample again.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PdVector;
import jvx.numeric.Meshes;

public class PwTextureTest {

	/** u of a vertex in the Dijkstra texture: its graph distance over the largest one. */
	private static double u(PgElementSet g, int vertex) {
		// Takes the u coordinate from the first element that contains the vertex. It returns -1 if
		// the vertex lies in no element.
		for (int e = 0; e < g.getNumElements(); e++)
			for (int k = 0; k < 3; k++)
				if (g.getElement(e).m_data[k] == vertex)
					return g.getElementTextures()[e][k].m_data[0];
		return -1.;
	}

	@Test
	public void dijkstraStripesFollowGraphDistancesOnAGrid() {
		PgElementSet g = Meshes.grid(4);
		PwTexture.makeDijkstraTexture(g);
		assertNotNull(g.getTexture().getImage());
		// Vertex (i,j) is i*5+j; paths run along sides of 1/4 and diagonals (1,1) of sqrt(2)/4.
		double max = Math.sqrt(2.);
		assertEquals(0., u(g, 0), 1.e-12);
		assertEquals(1., u(g, 24), 1.e-12);
		// Vertex 20 is four sides of 1/4 from vertex 0, a distance of 1, so its u is 1/sqrt(2).
		assertEquals(1. / max, u(g, 20), 1.e-12);
		// Vertex 11 is (2, 1): one diagonal of sqrt(2)/4 plus one side of 1/4.
		assertEquals((.25 + Math.sqrt(2.) / 4.) / max, u(g, 2 * 5 + 1), 1.e-12);
	}

	@Test
	public void patchGivesEveryElementTheWholeImage() {
		PgElementSet g = Meshes.grid(2);
		PwTexture.makePatchTexture(g);
		assertNotNull(g.getTexture().getImage());
		for (int e = 0; e < g.getNumElements(); e++) {
			PdVector[] t = g.getElementTextures()[e];
			assertEquals(0., t[0].m_data[0], 1.e-12);
			assertEquals(0., t[0].m_data[1], 1.e-12);
			for (int k = 1; k < 3; k++)
				assertTrue(Math.max(t[k].m_data[0], t[k].m_data[1]) > 1. - 1.e-12);
		}
	}

	@Test
	public void burnBakesElementColoursAndTriangulatesQuads() {
		PgElementSet g = new PgElementSet(3);
		g.computeTorus(5, 4, 2., 1.);
		g.assureElementColors();
		for (int e = 0; e < g.getNumElements(); e++)
			g.setElementColor(e, e == 0 ? Color.red : Color.blue);
		PwTexture ws = new PwTexture();
		ws.setGeometry(g);
		// The elements are already triangles right after setGeometry, before burn is called.
		assertEquals(3, g.getDimOfElements());
		ws.m_LICSize.setValue(40);
		ws.burn();
		BufferedImage img = (BufferedImage)g.getTexture().getImage();
		for (int e = 0; e < g.getNumElements(); e++) {
			PdVector[] t = g.getElementTextures()[e];
			double u = (t[0].m_data[0] + t[1].m_data[0] + t[2].m_data[0]) / 3.;
			double v = (t[0].m_data[1] + t[1].m_data[1] + t[2].m_data[1]) / 3.;
			// Image rows run downward, so v is flipped to pick the pixel at the element's texture
			// centre.
			int rgb = img.getRGB((int)(u * img.getWidth()), (int)((1. - v) * img.getHeight()));
			assertEquals(g.getElementColor(e).getRGB(), rgb);
		}
	}
}
