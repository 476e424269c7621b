package jvx.surface;

import java.awt.Color;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.project.PvGeometryIf;
import jv.vecmath.PdVector;

/**
 * Graph of a scalar function over a surface. The function is an element set of dimension 1 with
 * one value per vertex of the domain. A graph vertex has the coordinates of its domain vertex and
 * one more, the height h = scale*f + offset*diameter/100, with the offset in percent of the
 * domain's diameter. Shown as normal variation, the vertex is moved by h along the domain's
 * vertex normal; otherwise, for a planar domain, h is its height above the plane.
 */
public class PgSurfaceGraph extends PgElementSet {

	/** Domain over which the graph is built. */
	protected PgElementSet m_domain;
	/** Function, one value per domain vertex in the first coordinate of its vertices. */
	protected PgElementSet m_function;
	/** Flag whether vertices are moved along the domain normals by their height. */
	protected boolean m_bNormalVariation;
	/** Shift of the height in percent of the domain diameter. */
	protected double m_offset;
	/** Factor of the function values. */
	protected double m_scale = 1.;

	/** Create a graph with vertices of the given dimension, one more than the domain's. */
	public PgSurfaceGraph(int dim) {
		super(dim);
	}

	/** Set the domain and the function and build the graph. */
	public void setSurfaces(PgElementSet domain, PgElementSet function) {
		m_domain = domain;
		m_function = function;
		computeGraph();
	}

	/** Move the vertices along the domain normals instead of lifting them. */
	public void showAsNormalVariation(boolean flag) {
		m_bNormalVariation = flag;
		computeGraph();
	}

	/** Set the shift of the height in percent of the domain diameter. */
	public void setOffset(double offset) {
		m_offset = offset;
		computeGraph();
	}

	/** Set the factor of the function values. */
	public void setScalingFactor(double scale) {
		m_scale = scale;
		computeGraph();
	}

	/** Rebuild the graph from the domain and function. */
	public void computeGraph() {
		if (m_domain == null || m_function == null)
			return;
		int nov = m_domain.getNumVertices();
		int dimD = m_domain.getDimOfVertices();
		if (m_function.getNumVertices() < nov || m_dim != dimD + 1) {
			PsDebug.warning("function needs a value per domain vertex and the graph dimension "+(dimD + 1));
			return;
		}
		if (getNumVertices() != nov)
			setNumVertices(nov);
		if (getNumElements() != m_domain.getNumElements() || m_element.length < m_domain.getNumElements())
			copyElementSet(m_domain);
		PdVector[] normal = null;
		if (m_bNormalVariation && dimD == 3) {
			m_domain.makeVertexNormals();
			normal = m_domain.getVertexNormals();
		}
		double shift = m_offset * m_domain.getDiameter() / 100.;
		PdVector[] dv = m_domain.getVertices();
		PdVector[] fv = m_function.getVertices();
		for (int i = 0; i < nov; i++) {
			double h = m_scale * fv[i].m_data[0] + shift;
			double[] g = m_vertex[i].m_data;
			for (int k = 0; k < dimD; k++)
				g[k] = dv[i].m_data[k] + (normal != null ? h * normal[i].m_data[k] : 0.);
			g[dimD] = h;
		}
	}

	/** An update of the function, domain or graph rebuilds the graph and is passed on as update(this). */
	public boolean update(Object event) {
		if (event == m_function || event == m_domain || event == this || event == null) {
			computeGraph();
			return super.update(this);
		}
		return super.update(event);
	}

	/** Draw the graph, its elements half transparent if showTransparency(true) was set. */
	public void paint(PvGeometryIf display) {
		Color c = m_globalElementColor;
		if (isShowingTransparency())
			m_globalElementColor = new Color(c.getRed(), c.getGreen(), c.getBlue(), 120);
		super.paint(display);
		m_globalElementColor = c;
	}
}
