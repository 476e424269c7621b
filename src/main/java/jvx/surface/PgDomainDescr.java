package jvx.surface;

import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsDebug;
import jv.object.PsObject;

/**
 * Rectangular parameter domain [uMin,uMax]x[vMin,vMax] with a discretisation of uLines by vLines
 * grid lines. The bounds and line numbers are numbers the user may change in the info panel; a
 * change is announced as update(this).
 */
public class PgDomainDescr extends PsObject {

	/** Lower bound of u. */
	protected PuDouble m_uMin;
	/** Upper bound of u. */
	protected PuDouble m_uMax;
	/** Lower bound of v. */
	protected PuDouble m_vMin;
	/** Upper bound of v. */
	protected PuDouble m_vMax;
	/** Number of grid lines in u direction. */
	protected PuInteger m_uLines;
	/** Number of grid lines in v direction. */
	protected PuInteger m_vLines;

	/** Create the domain [0,1]x[0,1] with 10 by 10 lines. */
	public PgDomainDescr() {
		m_uMin = new PuDouble("u Min", this);
		m_uMax = new PuDouble("u Max", this);
		m_vMin = new PuDouble("v Min", this);
		m_vMax = new PuDouble("v Max", this);
		m_uLines = new PuInteger("u Lines", this);
		m_vLines = new PuInteger("v Lines", this);
		if (getClass() == PgDomainDescr.class)
			init();
	}

	/** Reset to the domain [0,1]x[0,1] with 10 by 10 lines. */
	public void init() {
		super.init();
		setSize(0., 0., 1., 1.);
		setDiscr(10, 10);
	}

	/** Set the domain; the sliders reach one domain width beyond it on each side. */
	public void setSize(double uMin, double vMin, double uMax, double vMax) {
		if (uMin >= uMax || vMin >= vMax) {
			PsDebug.warning("empty domain [" + uMin + "," + uMax + "]x[" + vMin + "," + vMax + "]");
			return;
		}
		setBounds(m_uMin, m_uMax, uMin, uMax);
		setBounds(m_vMin, m_vMax, vMin, vMax);
	}

	private static void setBounds(PuDouble min, PuDouble max, double a, double b) {
		double w = b - a;
		min.setDefBounds(a - w, b, w / 100., w / 10.);
		min.setDefValue(a);
		min.init();
		max.setDefBounds(a, b + w, w / 100., w / 10.);
		max.setDefValue(b);
		max.init();
	}

	/** Set the number of grid lines in u and v, each at least 2. */
	public void setDiscr(int uLines, int vLines) {
		if (uLines < 2 || vLines < 2) {
			PsDebug.warning("need at least 2 lines, got " + uLines + " x " + vLines);
			return;
		}
		m_uLines.setDefBounds(2, Math.max(100, 2 * uLines), 1, 10);
		m_uLines.setDefValue(uLines);
		m_uLines.init();
		m_vLines.setDefBounds(2, Math.max(100, 2 * vLines), 1, 10);
		m_vLines.setDefValue(vLines);
		m_vLines.init();
	}

	/** Get the lower bound of u. */
	public double getUMin() {
		return m_uMin.getValue();
	}

	/** Get the upper bound of u. */
	public double getUMax() {
		return m_uMax.getValue();
	}

	/** Get the lower bound of v. */
	public double getVMin() {
		return m_vMin.getValue();
	}

	/** Get the upper bound of v. */
	public double getVMax() {
		return m_vMax.getValue();
	}

	/** Get the number of grid lines in u direction. */
	public int getNumULines() {
		return m_uLines.getValue();
	}

	/** Get the number of grid lines in v direction. */
	public int getNumVLines() {
		return m_vLines.getValue();
	}

	/** A change of a bound or line number is a change of the domain, sent on as update(this). */
	public boolean update(Object event) {
		if (event == m_uMin || event == m_uMax || event == m_vMin || event == m_vMax
			|| event == m_uLines || event == m_vLines)
			return super.update(this);
		return super.update(event);
	}
}
