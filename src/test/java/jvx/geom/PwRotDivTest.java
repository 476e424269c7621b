package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

	@Test
	public void rotationFieldHasRotationAndNoDivergence() {
		PwRotDiv ws = workshop(Meshes.grid(4), true);
		checkInner(ws, 2, false);
		checkInner(ws, 0, true);
		ws.setFieldType(9);
		assertTrue(ws.getMinimumValue() > 0.);
	}

	@Test
	public void textureColoursNewOrExistingImage() {
		PgElementSet g = Meshes.grid(4);
		PwRotDiv ws = workshop(g, false);
		ws.makeTexture();
		ws.makeEverythingVisible();
		assertNotNull(g.getTexture().getImage());
		ws.setColorExistentTexture(true);
		ws.setFieldType(2);
		ws.makeTexture();
		assertNotNull(g.getTexture().getImage());
	}
}
