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

	/** Create an empty surface in a vertex space of the given dimension. */
	public PgParmSurface(int dim) {
		super(dim);
	}

	/**
	 * Make the vertex textures from the parameters: the bounding box of all (u,v) is mapped
	 * onto the unit square.
	 */
	public boolean makeVertexTextureFromUV() {
		if (m_vertexUV == null || m_vertexUV.length < m_numVertices) {
			PsDebug.warning("missing parameters of vertices");
			return false;
		}
		double[] min = {Double.MAX_VALUE, Double.MAX_VALUE};
		double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE};
		for (int i = 0; i < m_numVertices; i++) {
			for (int k = 0; k < 2; k++) {
				min[k] = Math.min(min[k], m_vertexUV[i].m_data[k]);
				max[k] = Math.max(max[k], m_vertexUV[i].m_data[k]);
			}
		}
		m_vertexTexture = new PdVector[m_numVertices];
		for (int i = 0; i < m_numVertices; i++) {
			m_vertexTexture[i] = new PdVector(2);
			for (int k = 0; k < 2; k++)
				m_vertexTexture[i].m_data[k] = max[k] > min[k] ? (m_vertexUV[i].m_data[k] - min[k]) / (max[k] - min[k]) : 0.;
		}
		return true;
	}
}
