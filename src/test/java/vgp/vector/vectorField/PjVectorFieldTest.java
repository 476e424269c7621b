/*
 * Tests the vector field project on models/hill.obj and on a flat grid. Loading must give 200
 * triangles and 121 vectors, each tangent to the element it came from. A pick must start a curve
 * at the picked point, and that curve must follow the discretization slider. On the flat grid,
 * each integration method must trace the constant unit field as a straight curve of the set
 * length. The LIC button runs a thread that reports its time, and a second press aborts it. The
 * helper pick builds a pick at an element's centroid with barycentric weights of one third each.
 */
package vgp.vector.vectorField;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jv.project.PvPickEvent;
import jv.vecmath.PdBary;
import jv.vecmath.PdVector;
import jvx.geom.PwBary;

/** The jobs of the vector field project: load, a curve from a pick, its length, the LIC texture. */
public class PjVectorFieldTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/** A pick at the centre of element e. */
	private static PvPickEvent pick(PjVectorField p, int e) {
		PdVector c = new PdVector(3);
		for (int k = 0; k < 3; k++)
			c.add(p.m_geom.getVertex(p.m_geom.getElement(e).m_data[k]));
		c.multScalar(1. / 3.);
		return new PvPickEvent(p.m_geom, e, new PdBary(1. / 3., 1. / 3., 1. / 3.), c);
	}

	@Test
	public void loadShowsTriangulationWithTangentField() {
		PjVectorField p = new PjVectorField();
		assertTrue(p.load("models/hill.obj"));
		assertEquals(200, p.m_geom.getNumElements());
		assertEquals(121, p.m_vec.getNumVectors());
		assertTrue(p.m_geom.getIndexOfVectorField(p.m_vec) >= 0);
		// Each vector lies in the plane of the element it was made in.
		p.m_geom.makeElementNormals();
		for (int i = 0; i < 121; i++)
			assertEquals(0., p.m_vec.getVector(i).dot(p.m_geom.getElementNormal(p.m_origelem[i])), 1.e-12);
	}

	@Test
	public void pickDrawsCurveFromPickedPoint() {
		PjVectorField p = new PjVectorField();
		assertTrue(p.load("models/hill.obj"));
		PvPickEvent ev = pick(p, 90);
		p.pickInitial(ev);
		assertTrue(p.m_poly.getNumVertices() > 2);
		assertEquals(0., PdVector.dist(ev.getVertex(), p.m_poly.getVertex(0)), 1.e-9);
		int n = p.m_poly.getNumVertices();
		p.m_discr.setValue(5);
		p.update(p.m_discr);
		// Setting the discretization to 5 and updating through the slider must rebuild the curve
		// with a different vertex count.
		assertTrue(p.m_poly.getNumVertices() != n);
	}

	@Test
	public void curveOfUnitFieldHasLength() throws Exception {
		// A flat grid on [-2,2]^2 whose field is the unit vector (1,0,0) at every vertex.
		File f = m_folder.newFile("flat.obj");
		try (FileWriter w = new FileWriter(f)) {
			// Nine by nine vertices with spacing .5 cover [-2,2]^2; OBJ indices are 1-based, so
			// the vertex at (i,j) has index j*9+i+1.
			for (int j = 0; j <= 8; j++)
				for (int i = 0; i <= 8; i++)
					w.write("v " + (-2 + i * .5) + " " + (-2 + j * .5) + " 0\n");
			for (int j = 0; j < 8; j++)
				for (int i = 0; i < 8; i++) {
					int a = j * 9 + i + 1;
					// Each square is cut along its diagonal a to a+10; for i=j=0 this gives the
					// faces 1,2,11 and 1,11,10.
					w.write("f " + a + " " + (a + 1) + " " + (a + 10) + "\nf " + a + " " + (a + 10) + " " + (a + 9) + "\n");
				}
		}
		PjVectorField p = new PjVectorField();
		assertTrue(p.load(f.getPath()));
		for (int i = 0; i < p.m_origvec.length; i++)
			PwBary.projectOntoElement(p.m_geom, p.m_origelem[i], new PdVector(1., 0., 0.), p.m_origvec[i]);
		// The loop covers every method from PROJECTION to GEODESIC3 and relies on these constants
		// being consecutive.
		for (int method = PjVectorField.PROJECTION; method <= PjVectorField.GEODESIC3; method++) {
			p.setMethod(method);
			// Element 34 has its centre at (-7/6, -5/6), so the curve to the right stays inside.
			PvPickEvent ev = pick(p, 34);
			p.pickInitial(ev);
			p.m_length.setValue(1.5);
			p.update(p.m_length);
			// The curve must have the set length and end straight to the right: -7/6 + 1.5 gives x
			// = 1/3, and y is unchanged.
			assertEquals(1.5, p.m_poly.getLength(), 1.e-6);
			PdVector end = p.m_poly.getVertex(p.m_poly.getNumVertices() - 1);
			assertEquals(ev.getVertex().m_data[0] + 1.5, end.m_data[0], 1.e-6);
			assertEquals(ev.getVertex().m_data[1], end.m_data[1], 1.e-6);
		}
	}

	@Test
	public void licTextureIsNotUniform() throws Exception {
		PjVectorField p = new PjVectorField();
		assertTrue(p.load("models/hill.obj"));
		p.m_LICSize.setValue(20);
		p.actionPerformed(new ActionEvent(p.m_LICButton, ActionEvent.ACTION_PERFORMED, ""));
		// The press starts the thread m_LIC, which the test waits for for at most 120 seconds.
		p.m_LIC.join(120000);
		assertTrue(p.m_time.getText().matches("LIC time: \\d+ ms"));
		Image img = p.m_geom.getTexture().getImage();
		// Width and height of -1 grab the whole image as default RGB ints, and the mask keeps one
		// 8-bit channel.
		PixelGrabber grab = new PixelGrabber(img, 0, 0, -1, -1, true);
		assertTrue(grab.grabPixels());
		int[] pix = (int[])grab.getPixels();
		int min = 255, max = 0;
		for (int i = 0; i < pix.length; i++) {
			min = Math.min(min, pix[i] & 0xFF);
			max = Math.max(max, pix[i] & 0xFF);
		}
		// A spread of more than 100 grey levels shows the texture is not uniform.
		assertTrue(max - min > 100);
		assertEquals(pix.length, grab.getWidth() * grab.getHeight());
	}

	@Test
	public void licAbortedAndRestartedEndsOldThread() throws Exception {
		PjVectorField p = new PjVectorField();
		assertTrue(p.load("models/hill.obj"));
		p.m_LICSize.setValue(50);
		ActionEvent press = new ActionEvent(p.m_LICButton, ActionEvent.ACTION_PERFORMED, "");
		p.actionPerformed(press);
		Thread old = p.m_LIC;
		// Waits until the button label starts with "LIC ", which the test takes as the sign that
		// the computation has begun.
		while (!p.m_LICButton.getLabel().startsWith("LIC "))
			Thread.sleep(1);
		// Abort, then start again at once: the old thread ends without finishing its texture.
		p.actionPerformed(press);
		p.actionPerformed(press);
		old.join(120000);
		// After the abort, the old thread has ended without setting a time.
		assertEquals("LIC time: --", p.m_time.getText());
		Thread restarted = p.m_LIC;
		restarted.join(120000);
		assertTrue(p.m_time.getText().matches("LIC time: \\d+ ms"));
	}
}
