package jvx.surface;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.vecmath.PdVector;

/**
 * Element set of a parametrised surface which keeps the parameter (u,v) of each vertex.
 */
public class PgParmSurface extends PgElementSet {

	/** Parameter (u,v) of each vertex, parallel to the vertices, or null. */
	protected PdVector[] m_vertexUV;
	/** Period of u and of v where the surface closes up and shares the vertices of its seam, else 0. */
	protected double[] m_period = new double[2];

	/** Create an empty surface in a vertex space of the given dimension. */
	public PgParmSurface(int dim) {
		super(dim);
	}

	/**
	 * Make the texture from the parameters, per element corner so that it runs on across a seam
	 * of shared vertices: a corner on a seam takes the side of its element. The bounding box of
	 * all (u,v) is mapped onto the unit square.
	 */
	public boolean makeVertexTextureFromUV() {
		if (m_vertexUV == null || m_vertexUV.length < m_numVertices) {
			PsDebug.warning("missing parameters of vertices");
			return false;
		}
		double[] min = {Double.MAX_VALUE, Double.MAX_VALUE};
		double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE};
		m_elementTexture = new PdVector[m_numElements][];
		for (int e = 0; e < m_numElements; e++) {
			int[] el = m_element[e].m_data;
			m_elementTexture[e] = new PdVector[el.length];
			for (int c = 0; c < el.length; c++)
				m_elementTexture[e][c] = PdVector.copyNew(m_vertexUV[el[c]]);
			for (int k = 0; k < 2; k++) {
				double top = -Double.MAX_VALUE;
				for (int c = 0; c < el.length; c++)
					top = Math.max(top, m_elementTexture[e][c].m_data[k]);
				for (int c = 0; c < el.length; c++) {
					double[] t = m_elementTexture[e][c].m_data;
					if (m_period[k] > 0. && top - t[k] > m_period[k] / 2.)
						t[k] += m_period[k];
					min[k] = Math.min(min[k], t[k]);
					max[k] = Math.max(max[k], t[k]);
				}
			}
		}
		for (int e = 0; e < m_numElements; e++)
			for (int c = 0; c < m_elementTexture[e].length; c++)
				for (int k = 0; k < 2; k++) {
					double[] t = m_elementTexture[e][c].m_data;
					t[k] = max[k] > min[k] ? (t[k] - min[k]) / (max[k] - min[k]) : 0.;
				}
		return true;
	}

	/** Show the texture of the vertices through the element corners, where makeVertexTextureFromUV puts it. */
	public void showVertexTexture(boolean flag) {
		super.showVertexTexture(flag);
		showElementTexture(flag);
	}
}
