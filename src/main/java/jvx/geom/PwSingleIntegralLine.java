package jvx.geom;

import jv.geom.PgElementSet;
import jv.geom.PgPolygon;
import jv.geom.PgVectorField;
import jv.number.PuDouble;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;
import jv.project.PvPickEvent;
import jv.project.PvPickListenerIf;
import jv.vecmath.PdBary;
import jv.vecmath.PdVector;

import jvx.numeric.PnElementRK;
import jvx.numeric.PnGeodesicRK;
import jvx.numeric.PnVertexRK;
import jvx.project.PjWorkshop;

/**
 * Workshop computing the integral line of the selected vector field of a triangulated surface
 * from a point picked in the display. The line runs for the integration time "length" in Runge-
 * Kutta steps of the given size; a field per vertex is interpolated linearly in each triangle, a
 * field per element is constant in it.
 */
public class PwSingleIntegralLine extends PjWorkshop implements PvPickListenerIf {

	/** Triangulated surface carrying the field. */
	protected PgElementSet		m_elementSet;
	/** Integration time of the line. */
	protected PuDouble			m_length;
	/** Step size of the integration. */
	protected PuDouble			m_step;
	/** The integral line. */
	protected PgPolygon			m_line;
	/** Element and barycentric coordinates of the start point, -1 before the first pick. */
	protected int				m_startElem = -1;
	protected PdBary			m_startBary;

	/** Create the workshop. */
	public PwSingleIntegralLine() {
		super(PsConfig.getMessage(54396));
		m_length	= new PuDouble("Length", this);
		m_step		= new PuDouble("Step", this);
		m_line		= new PgPolygon(3);
		m_line.setName("Integral Line");
		if (getClass() == PwSingleIntegralLine.class)
			init();
	}

	/** Set the default length and step. */
	public void init() {
		super.init();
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
		fitParameters(m_elementSet, m_length, m_step);
	}

	/** Show the line in the display, whose picks start it. */
	public void setDisplay(PvDisplayIf display) {
		if (m_display != null) {
			m_display.removeGeometry(m_line);
			m_display.removePickListener(this);
		}
		super.setDisplay(display);
		if (display != null) {
			display.addGeometry(m_line);
			display.addPickListener(this);
		}
	}

	/** Remove the line from the display. */
	public void close() {
		if (m_display != null) {
			m_display.removeGeometry(m_line);
			m_display.removePickListener(this);
			m_display.update(null);
		}
		super.close();
	}

	/** A pick on the surface starts the line there. */
	public void pickInitial(PvPickEvent event) {
		if (m_elementSet == null || event.getGeometry() != m_elementSet || event.getElementInd() < 0)
			return;
		computeLine(event.getElementInd(), event.getBary());
		m_line.update(m_line);
	}

	/** A change of length or step recomputes the line from its start point. */
	public boolean update(Object event) {
		if ((event == m_length || event == m_step) && m_startElem >= 0) {
			computeLine(m_startElem, m_startBary);
			m_line.update(m_line);
			return true;
		}
		return super.update(event);
	}

	/** Compute the line from a point of an element, given by barycentric coordinates. */
	public void computeLine(int elem, PdBary bary) {
		m_startElem = elem;
		m_startBary = (PdBary)bary.clone();
		PgPolygon line = integrate(m_elementSet, elem, bary, m_length.getValue(), m_step.getValue(), false);
		if (line == null)
			return;
		m_line.copy(line);
		m_line.setName("Integral Line");
	}

	/**
	 * Integral line of the selected field of a triangulated surface from a point for the time
	 * length in steps of size step, also backwards in time if both; null without a field.
	 */
	public static PgPolygon integrate(PgElementSet geom, int elem, PdBary bary, double length, double step, boolean both) {
		PgVectorField vf = geom.getSelectedVectorField();
		if (vf == null || step <= 0.) {
			PsDebug.warning("missing vector field or step size");
			return null;
		}
		PnGeodesicRK rk;
		if (vf.getBasedOn() == 1) {
			rk = new PnElementRK(geom);
			((PnElementRK)rk).setVectorField(vf);
		} else {
			rk = new PnVertexRK(geom);
			((PnVertexRK)rk).setVectorField(vf);
		}
		int num = (int)Math.ceil(length / step);
		PgPolygonOnElementSet line = new PgPolygonOnElementSet(geom);
		rk.solve(line, elem, bary, step, num);
		if (both) {
			PgPolygonOnElementSet back = new PgPolygonOnElementSet(geom);
			rk.setInvertDirection(true);
			rk.solve(back, elem, bary, step, num);
			back.flipOrientation();
			back.addPolygon(line);
			line = back;
		}
		return line.getPolygon();
	}

	/** Fit the length and step to the diameter of a surface and the mean length of its selected field. */
	static void fitParameters(PgElementSet geom, PuDouble length, PuDouble step) {
		PgVectorField vf = geom.getSelectedVectorField();
		double diam = Math.max(geom.getDiameter(), 1.e-10), speed = 0.;
		if (vf != null) {
			PdVector[] vec = vf.getVectors();
			for (int i = 0; i < vf.getNumVectors(); i++)
				speed += vec[i].length() / vf.getNumVectors();
		}
		// The time to cross half the surface at mean speed.
		double time = speed > 0. ? .5 * diam / speed : 1.;
		length.setBounds(0., 10. * time, time / 100., time / 10.);
		length.setValue(time);
		step.setBounds(time / 1000., time / 2., time / 1000., time / 100.);
		step.setValue(time / 50.);
	}
}
