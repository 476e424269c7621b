package jvx.surface;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.vecmath.PdVector;

/**
 * Element set of a parametrised surface which keeps the parameter (u,v) of each vertex.
 */
public class PgParmSurface extends PgElementSet {

	/** Parameter (u,v) of each corner of each element, or null; a vertex on a seam has one on each side. */
	protected PdVector[][] m_elementUV;

	/** Create an empty surface in a vertex space of the given dimension. */
	public PgParmSurface(int dim) {
		super(dim);
	}

	/**
	 * Make the texture from the parameters, per element corner so that it runs on across a seam
	 * of shared vertices: the bounding box of all (u,v) is mapped onto the unit square.
	 */
	public boolean makeVertexTextureFromUV() {
		if (m_elementUV == null || m_elementUV.length < m_numElements) {
			PsDebug.warning("missing parameters of element corners");
			return false;
		}
		double[] min = {Double.MAX_VALUE, Double.MAX_VALUE};
		double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE};
		for (int e = 0; e < m_numElements; e++) {
			for (int c = 0; c < m_elementUV[e].length; c++) {
				for (int k = 0; k < 2; k++) {
					min[k] = Math.min(min[k], m_elementUV[e][c].m_data[k]);
					max[k] = Math.max(max[k], m_elementUV[e][c].m_data[k]);
				}
			}
		}
		m_elementTexture = new PdVector[m_numElements][];
		for (int e = 0; e < m_numElements; e++) {
			m_elementTexture[e] = new PdVector[m_elementUV[e].length];
			for (int c = 0; c < m_elementUV[e].length; c++) {
				m_elementTexture[e][c] = new PdVector(2);
				for (int k = 0; k < 2; k++)
					m_elementTexture[e][c].m_data[k] = max[k] > min[k] ? (m_elementUV[e][c].m_data[k] - min[k]) / (max[k] - min[k]) : 0.;
			}
		}
		return true;
	}

	/** Show the texture of the vertices through the element corners, where makeVertexTextureFromUV puts it. */
	public void showVertexTexture(boolean flag) {
		super.showVertexTexture(flag);
		showElementTexture(flag);
	}
}
