package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Image;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.geom.PgVectorField;
import jvx.numeric.Meshes;

public class PwLICTest {

	@Test
	public void previewMakesAndShowsAnElementTexture() throws InterruptedException {
		PgElementSet g = Meshes.grid(3);
		PgVectorField vf = new PgVectorField(3);
		vf.setGeometry(g);
		for (int v = 0; v < g.getNumVertices(); v++)
			vf.getVector(v).set(1., .5, 0.);
		g.addVectorField(vf);
		PwLIC ws = new PwLIC();
		ws.setGeometry(g);
		assertEquals(0, ws.getVectorFieldIndex());
		ws.setLICSize(20);
		ws.startPreview();
		while (ws.isComputingLIC())
			Thread.sleep(20);
		Image img = g.getTexture().getImage();
		assertEquals(ws.getTextureSize().width, img.getWidth(null));
		assertTrue(ws.getLICTime() >= 0);
	}
}
