package jvx.surface;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * Graph of a scalar function on a surface. The function is an element set of dimension 1 with
 * the vertices and elements of the domain; vertex i of the graph is vertex i of the domain with
 * the height h = offset + scale * value as last coordinate; shown as normal variation, a surface
 * in space is moved by h along its vertex normals. update(function) computes the graph again.
 */
public class PgSurfaceGraph extends PgElementSet {

	/** Domain of the function. */
	protected PgElementSet m_domain;
	/** Function values, one per vertex of the domain. */
	protected PgElementSet m_function;
	/** Offset added to the heights. */
	protected double m_offset;
	/** Factor of the function values. */
	protected double m_scale = 1.;
	/** Flag whether the heights move the domain along its normals. */
	protected boolean m_bNormalVariation;
	/** Flag whether the graph is to be drawn transparent. */
	protected boolean m_bShowTransparency;

	/** Create a graph in a vertex space of the given dimension, one more than the domain's. */
	public PgSurfaceGraph(int dim) {
		super(dim);
	}

	/** Set domain and function, and compute the graph. */
	public void setSurfaces(PgElementSet domain, PgElementSet function) {
		m_domain = domain;
		m_function = function;
		computeGraph();
	}

	/** Move the domain along its normals instead of adding the height as last coordinate. */
	public void showAsNormalVariation(boolean flag) {
		m_bNormalVariation = flag;
		computeGraph();
	}

	/** Set the offset added to the heights. */
	public void setOffset(double offset) {
		m_offset = offset;
	}

	/** Set the factor of the function values. */
	public void setScalingFactor(double scale) {
		m_scale = scale;
	}

	/** Show the graph transparent or not. */
	public void showTransparency(boolean flag) {
		m_bShowTransparency = flag;
	}

	/** Compute vertices and elements of the graph from domain and function. */
	protected boolean computeGraph() {
		if (m_domain == null || m_function == null
			|| m_function.getNumVertices() < m_domain.getNumVertices()) {
			PsDebug.warning("missing domain or function values");
			return false;
		}
		int n = m_domain.getNumVertices(), dim = m_domain.getDimOfVertices();
		if (m_bNormalVariation && dim == 3 && !m_domain.hasVertexNormals())
			m_domain.makeVertexNormals();
		setNumVertices(n);
		for (int i = 0; i < n; i++) {
			double h = m_offset + m_scale * m_function.getVertex(i).m_data[0];
			PdVector p = m_vertex[i];
			p.setConstant(0.);
			for (int k = 0; k < dim && k < m_dim; k++)
				p.m_data[k] = m_domain.getVertex(i).m_data[k];
			if (m_bNormalVariation && dim == 3)
				for (int k = 0; k < 3; k++)
					p.m_data[k] += h * m_domain.getVertexNormal(i).m_data[k];
			if (m_dim > dim)
				p.m_data[m_dim - 1] = h;
		}
		int num = m_domain.getNumElements();
		m_element = new PiVector[num];
		for (int e = 0; e < num; e++)
			m_element[e] = (PiVector)m_domain.getElement(e).clone();
		m_neighbour = null;
		m_dimOfElements = m_domain.getDimOfElements();
		setNumElements(num);
		makeNeighbour();
		return true;
	}

	/** A change of the function or of the graph's settings computes the graph again. */
	public boolean update(Object event) {
		if (event != null && (event == m_function || event == this)) {
			computeGraph();
			return super.update(this);
		}
		return super.update(event);
	}
}
