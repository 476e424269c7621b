package jvx.vector;

import java.awt.Color;

import jv.function.PuFunction;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;

import jvx.project.PjWorkshop;

/**
 * Scalar field on the vertices of a geometry, given by an expression in the vertex coordinates
 * x, y and z, by default the height z. The field is shown as colours from blue at its minimum to
 * red at its maximum, on the vertices and, of an element set, on the elements by the mean value
 * of their vertices.
 */
public class PwScalarField extends PjWorkshop {

	/** Geometry carrying the field. */
	protected PgPointSet m_pointSet;
	/** Expression of the field in x, y and z. */
	protected PuFunction m_function;
	/** Value of the field at each vertex. */
	protected PdVector m_field = new PdVector(0);
	/** Minimum and maximum of the field. */
	protected double m_min, m_max;

	/** Create the workshop. */
	public PwScalarField() {
		super(PsConfig.getMessage(51086));
		m_function = new PuFunction(3, 1);
		m_function.setVariables(new String[] {"x", "y", "z"});
		m_function.setExpression("z");
		m_function.setName(PsConfig.getMessage(54886));
		m_function.setParent(this);
		if (getClass() == PwScalarField.class)
			init();
	}

	/** Set the geometry and show the field on it. */
	public void setGeometry(PgGeometry geom) {
		if (!(geom instanceof PgPointSet)) {
			PsDebug.warning("geometry is no point set");
			return;
		}
		super.setGeometry(geom);
		m_pointSet = (PgPointSet)geom;
		computeField();
		m_pointSet.update(m_pointSet);
	}

	/** A new expression recomputes the field. */
	public boolean update(Object event) {
		if (event == m_function) {
			computeField();
			return super.update(this);
		}
		return super.update(event);
	}

	/** Evaluate the expression at the vertices, then show the field. */
	protected void computeField() {
		if (m_pointSet == null)
			return;
		int nov = m_pointSet.getNumVertices();
		int dim = Math.min(m_pointSet.getDimOfVertices(), 3);
		m_field.setSize(nov);
		double[] x = new double[3];
		m_min = Double.POSITIVE_INFINITY;
		m_max = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < nov; i++) {
			System.arraycopy(m_pointSet.getVertex(i).m_data, 0, x, 0, dim);
			m_field.m_data[i] = m_function.eval(0, x);
			if (!Double.isFinite(m_field.m_data[i]))
				continue;
			m_min = Math.min(m_min, m_field.m_data[i]);
			m_max = Math.max(m_max, m_field.m_data[i]);
		}
		showField();
	}

	/** Colour the vertices and elements by the field. */
	protected void showField() {
		int nov = m_pointSet.getNumVertices();
		m_pointSet.assureVertexColors();
		for (int i = 0; i < nov; i++)
			m_pointSet.setVertexColor(i, getColor(m_field.m_data[i]));
		m_pointSet.showVertexColors(true);
		if (m_pointSet instanceof PgElementSet) {
			PgElementSet elemSet = (PgElementSet)m_pointSet;
			elemSet.assureElementColors();
			for (int e = 0; e < elemSet.getNumElements(); e++) {
				int[] el = elemSet.getElement(e).m_data;
				double sum = 0.;
				for (int k = 0; k < el.length; k++)
					sum += m_field.m_data[el[k]];
				elemSet.setElementColor(e, getColor(sum / el.length));
			}
			elemSet.showElementColors(true);
			// A project may hide the elements, which would hide the colours too.
			elemSet.showElements(true);
		}
	}

	/** Colour of a value, its hue from blue at the minimum to red at the maximum, grey if not finite. */
	private Color getColor(double value) {
		double t = m_max > m_min ? (value - m_min) / (m_max - m_min) : 0.;
		if (!Double.isFinite(value))
			return Color.gray;
		return Color.getHSBColor((float)(2. / 3. * (1. - t)), 1.f, 1.f);
	}
}
