package jvx.numeric;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PiVector;

import jvx.geom.PwBary;

/**
 * Runge-Kutta integration of a field with one direction per vertex, each given in one element
 * containing the vertex. The direction of a vertex is carried into every element of its star by
 * unfolding the elements between (PwBary.getTransRepresentation), so it keeps its angle to the
 * crossed edges, and is interpolated linearly inside each triangle as in PnVertexRK.
 */
public class PnTranslationRK extends PnVertexRK {

	/** Create the integrator on a triangulated surface. */
	public PnTranslationRK(PgElementSet geom) {
		super(geom);
	}

	/**
	 * Set the field: vertex i has direction vec[i] given in element elem[i], where it is the
	 * corner locVertInd[i]. Corners of vertices without direction get the zero direction.
	 */
	public void setVectorField(int[] elem, PdBaryDir[] vec, int[] locVertInd) {
		if (elem == null || vec == null || locVertInd == null
			|| elem.length != vec.length || elem.length != locVertInd.length) {
			PsDebug.warning("missing or inconsistent arrays of the field");
			return;
		}
		int noe = m_geom.getNumElements();
		PdBaryDir[][] field = new PdBaryDir[noe][3];
		PiVector outElem = new PiVector();
		PiVector outLoc = new PiVector();
		for (int i = 0; i < vec.length; i++) {
			if (vec[i] == null || elem[i] < 0 || elem[i] >= noe)
				continue;
			PdBaryDir[] rep = PwBary.getTransRepresentation(m_geom, elem[i], vec[i], locVertInd[i], outElem, outLoc);
			for (int j = 0; j < rep.length; j++)
				field[outElem.m_data[j]][outLoc.m_data[j]] = rep[j];
		}
		for (int e = 0; e < noe; e++)
			for (int j = 0; j < 3; j++)
				if (field[e][j] == null)
					field[e][j] = new PdBaryDir(3);
		setVectorField(field);
	}
}
