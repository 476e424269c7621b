package jvx.geom;

import java.awt.Color;

import jv.geom.PgElementSet;
import jv.geom.PgPolygon;
import jv.geom.PgPolygonSet;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;
import jv.vecmath.PdBary;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
 * Workshop computing many integral lines of the selected vector field of a triangulated surface.
 * The seeds are the centres of elements spread evenly over the element list; each line runs
 * forwards and backwards in time from its seed.
 */
public class PwIntegralLines extends PjWorkshop {

	/** Triangulated surface carrying the field. */
	protected PgElementSet		m_elementSet;
	/** Number of lines. */
	protected PuInteger			m_numLines;
	/** Integration time of each half of a line. */
	protected PuDouble			m_length;
	/** Step size of the integration. */
	protected PuDouble			m_step;
	/** The integral lines. */
	protected PgPolygonSet		m_lines;

	/** Create the workshop. */
	public PwIntegralLines() {
		super(PsConfig.getMessage(54397));
		m_numLines	= new PuInteger("Number of lines", this);
		m_length	= new PuDouble("Length", this);
		m_step		= new PuDouble("Step", this);
		m_lines		= new PgPolygonSet(3);
		m_lines.setName("Integral Lines");
		m_lines.showVertices(false);
		if (getClass() == PwIntegralLines.class)
			init();
	}

	/** Set the default number of lines, length and step. */
	public void init() {
		super.init();
		m_numLines.setDefBounds(1, 500, 1, 10);
		m_numLines.setDefValue(50);
		m_numLines.init();
		m_length.setDefBounds(0., 10., .01, .1);
		m_length.setDefValue(1.);
		m_length.init();
		m_step.setDefBounds(.001, 1., .001, .01);
		m_step.setDefValue(.02);
		m_step.init();
	}

	/** Set the triangulated surface; length and step are fitted to its size and field. */
	public void setGeometry(PgGeometry geom) {
		if (!(geom instanceof PgElementSet) || ((PgElementSet)geom).getDimOfElements() != 3) {
			PsDebug.warning("integral lines need a triangulated surface");
			return;
		}
		super.setGeometry(geom);
		m_elementSet = (PgElementSet)geom;
		PwSingleIntegralLine.fitParameters(m_elementSet, m_length, m_step);
	}

	/** Show the lines in the display. */
	public void setDisplay(PvDisplayIf display) {
		if (m_display != null)
			m_display.removeGeometry(m_lines);
		super.setDisplay(display);
		if (display != null)
			display.addGeometry(m_lines);
	}

	/** Remove the lines from the display. */
	public void close() {
		if (m_display != null) {
			m_display.removeGeometry(m_lines);
			m_display.update(null);
		}
		super.close();
	}

	/** Compute the lines from seeds spread over the surface. */
	public PgPolygonSet computeLines() {
		if (m_elementSet == null)
			return m_lines;
		int noe = m_elementSet.getNumElements();
		int num = Math.min(m_numLines.getValue(), noe);
		PdBary centre = new PdBary(3);
		centre.setConstant(1. / 3.);
		PgPolygon[] line = new PgPolygon[num];
		int nov = 0;
		for (int i = 0; i < num; i++) {
			line[i] = PwSingleIntegralLine.integrate(m_elementSet, (int)((i + .5) * noe / num), centre, m_length.getValue(), m_step.getValue(), true);
			if (line[i] == null)
				return m_lines;
			nov += line[i].getNumVertices();
		}
		// A fresh set of the surface's dimension, filled line by line.
		m_lines.copy(new PgPolygonSet(m_elementSet.getDimOfVertices()));
		m_lines.setName("Integral Lines");
		m_lines.showVertices(false);
		m_lines.setGlobalPolygonColor(Color.blue);
		m_lines.setNumVertices(nov);
		nov = 0;
		for (int i = 0; i < num; i++) {
			PiVector poly = new PiVector(line[i].getNumVertices());
			for (int k = 0; k < poly.getSize(); k++, nov++) {
				m_lines.setVertex(nov, line[i].getVertex(k));
				poly.m_data[k] = nov;
			}
			if (poly.getSize() > 1)
				m_lines.addPolygon(poly);
		}
		m_lines.update(m_lines);
		return m_lines;
	}
}
