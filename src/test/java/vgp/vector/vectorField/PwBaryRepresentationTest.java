package vgp.vector.vectorField;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.loader.PjImportModel;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jvx.geom.PgVertexStar;
import jvx.geom.PwBary;

/** The representations of a vertex vector in the star of its vertex, as PjVectorField uses them. */
public class PwBaryRepresentationTest {

	/** Representation of vec, given at corner loc of elem, by mode 0 geodesic, 1 unfolding, 2 projection. */
	private static PdBaryDir[] rep(int mode, PgElementSet g, int elem, PdBaryDir vec, int loc, PiVector outElem, PiVector outLoc) {
		return mode == 0 ? PwBary.getGeodRepresentation(g, elem, vec, loc, outElem, outLoc)
			: mode == 1 ? PwBary.getTransRepresentation(g, elem, vec, loc, outElem, outLoc)
			: PwBary.getProjRepresentation(g, elem, vec, loc, outElem, outLoc);
	}

	/** Check that the vector, carried to each element of the star and back, is the vector again. */
	private static void roundTrip(int mode, PgElementSet g, int vertex) {
		int elem = 0, loc = -1;
		for (; loc < 0; elem++)
			for (int k = 0; k < 3; k++)
				if (g.getElement(elem).m_data[k] == vertex)
					loc = k;
		elem--;
		PdBaryDir vec = new PdBaryDir(3);
		vec.m_data[loc] = -0.7;
		vec.m_data[(loc + 1) % 3] = 0.5;
		vec.m_data[(loc + 2) % 3] = 0.2;
		PiVector outElem = new PiVector(), outLoc = new PiVector();
		PdBaryDir[] res = rep(mode, g, elem, vec, loc, outElem, outLoc);
		assertTrue(res.length >= 3);
		for (int j = 0; j < res.length; j++) {
			assertEquals(PwBary.norm(g, elem, vec, false), PwBary.norm(g, outElem.m_data[j], res[j], false), 1.e-12);
			if (outElem.m_data[j] == elem)
				assertDir(vec, res[j]);
			PiVector backElem = new PiVector(), backLoc = new PiVector();
			PdBaryDir[] back = rep(mode, g, outElem.m_data[j], res[j], outLoc.m_data[j], backElem, backLoc);
			for (int i = 0; i < back.length; i++)
				if (backElem.m_data[i] == elem)
					assertDir(vec, back[i]);
		}
	}

	private static void assertDir(PdBaryDir a, PdBaryDir b) {
		for (int k = 0; k < 3; k++)
			assertEquals("entry " + k, a.m_data[k], b.m_data[k], 1.e-10);
	}

	@Test
	public void vectorRoundTripsThroughEachRepresentation() {
		PjImportModel model = new PjImportModel();
		assertTrue(model.load("models/hill.obj"));
		PgElementSet hill = (PgElementSet)model.getGeometry(0);
		hill.makeNeighbour();
		// Vertex 59 near the top of the hill has a curved closed star without symmetry, so that
		// no element lies exactly opposite another; vertex 5 lies on the boundary.
		PdVector angles = new PdVector(0);
		PgVertexStar star = new PgVertexStar();
		star.makeVertexStar(hill, 59, -1);
		assertTrue(star.isClosed() && PwBary.getVertexAngles(star, hill, angles) < 2. * Math.PI - 0.05);
		for (int mode = 0; mode < 2; mode++) {
			roundTrip(mode, hill, 59);
			roundTrip(mode, hill, 5);
		}
		// Projection keeps a vector only where the star is flat: flatten the hill.
		for (int i = 0; i < hill.getNumVertices(); i++)
			hill.getVertex(i).m_data[2] = 0.;
		for (int mode = 0; mode < 3; mode++)
			roundTrip(mode, hill, 59);
	}
}
