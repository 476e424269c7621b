package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.geom.PgVectorField;
import jv.vecmath.PdVector;
import jvx.numeric.Meshes;

public class PwRotDivTest {

	/** Grid with a vertex-based field first and then an element-based radial or rotation field. */
	private static PwRotDiv workshop(PgElementSet g, boolean bRotation) {
		PgVectorField vertexField = new PgVectorField(3);
		vertexField.setGeometry(g);
		g.addVectorField(vertexField);
		PgVectorField vf = new PgVectorField(3);
		vf.setBasedOn(1);
		vf.setGeometry(g);
		for (int e = 0; e < g.getNumElements(); e++) {
			PdVector c = new PdVector(3);
			for (int k = 0; k < 3; k++)
				c.add(g.getVertex(g.getElement(e).m_data[k]));
			double x = c.m_data[0] / 3. - .5, y = c.m_data[1] / 3. - .5;
			vf.getVector(e).set(bRotation ? -y : x, bRotation ? x : y, 0.);
		}
		g.addVectorField(vf);
		PwRotDiv ws = new PwRotDiv();
		ws.setGeometry(g);
		return ws;
	}

	/** Check the values of a field type at the inner vertices: near 0, or positive. */
	private static void checkInner(PwRotDiv ws, int type, boolean bZero) {
		ws.setFieldType(type);
		for (int v = 0; v < 25; v++)
			if (!Meshes.isBoundary(4, v)) {
				if (bZero)
					assertEquals(0., ws.m_scalarField.m_data[v], 1.e-12);
				else
					assertTrue(ws.m_scalarField.m_data[v] > 0.);
			}
	}

	@Test
	public void radialFieldHasDivergenceAndNoRotation() {
		PwRotDiv ws = workshop(Meshes.grid(4), false);
		checkInner(ws, 0, false);
		checkInner(ws, 2, true);
		// As density the divergence of (x,y) is 2 at inner vertices.
		ws.setFieldType(1);
		assertEquals(2., ws.m_scalarField.m_data[2 * 5 + 2], 1.e-12);
	}

	/** Pixel of the texture at the centre of element e. */
	private static int pixel(PgElementSet g, int e) {
		BufferedImage img = (BufferedImage)g.getTexture().getImage();
		PdVector[] t = g.getElementTextures()[e];
		double u = (t[0].m_data[0] + t[1].m_data[0] + t[2].m_data[0]) / 3.;
		double v = (t[0].m_data[1] + t[1].m_data[1] + t[2].m_data[1]) / 3.;
		return img.getRGB((int)(u * img.getWidth()), (int)((1. - v) * img.getHeight()));
	}

	/** Choose a field type in the panel and press its texture button. */
	private static void texture(PwRotDiv_IP ip, int type) {
		ip.m_cField.select(type);
		ip.itemStateChanged(new ItemEvent(ip.m_cField, ItemEvent.ITEM_STATE_CHANGED, ip.m_cField, ItemEvent.SELECTED));
		ip.actionPerformed(new ActionEvent(ip.m_bCompute, ActionEvent.ACTION_PERFORMED, ""));
	}

	@Test
	public void rotationFieldHasRotationAndNoDivergenceInItsTexture() {
		PgElementSet g = Meshes.grid(4);
		PwRotDiv ws = workshop(g, true);
		checkInner(ws, 2, false);
		checkInner(ws, 0, true);
		PwRotDiv_IP ip = (PwRotDiv_IP)ws.getInfoPanel();
		// Rotation per element: 2, the largest, off the boundary, in the positive hue red; at
		// least 2/3 beside it: hues from red to at most 2/3 of the way to the zero hue green.
		texture(ip, 9);
		int red = Color.HSBtoRGB(0.f, 1.f, 1.f), green = Color.HSBtoRGB(.33f, 1.f, 1.f);
		for (int e = 0; e < g.getNumElements(); e++) {
			int[] el = g.getElement(e).m_data;
			boolean inner = true;
			for (int k = 0; k < 3; k++)
				inner &= !Meshes.isBoundary(4, el[k]);
			int rgb = pixel(g, e);
			if (inner)
				assertEquals(red, rgb);
			assertTrue(Color.RGBtoHSB(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, null)[0] < .23f);
		}
		// Divergence per element: 0 off the boundary, in the zero hue green.
		texture(ip, 8);
		assertEquals(green, pixel(g, 2 * (1 * 4 + 1)));
		// Colouring the existing texture multiplies the red of the rotation into that green.
		ip.m_cColorExistentTexture.setState(true);
		ip.itemStateChanged(new ItemEvent(ip.m_cColorExistentTexture, ItemEvent.ITEM_STATE_CHANGED, ip.m_cColorExistentTexture, ItemEvent.SELECTED));
		texture(ip, 9);
		assertEquals(green & 0xFFFF0000, pixel(g, 2 * (1 * 4 + 1)));
	}
}
