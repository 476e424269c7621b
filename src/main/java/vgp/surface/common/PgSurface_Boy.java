package vgp.surface.common;

import jv.number.PuComplex;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.vecmath.PdVector;

/**
 * This class defines the parametric Boy's surface.
 */

public class PgSurface_Boy extends PgSurfaceDescr {
	private double m_defAngle = 0.0;
	private double m_defTrans = 0.5;
	private int    m_defExp   = 3;
	// parameters
	protected PuDouble	m_angle;
	protected PuDouble	m_translation;
	protected PuInteger	m_exponent;

  /**
   * Periodic only when the u range spans a full turn; the default 0 to 2π range passes exactly.
   */
  public boolean isUPeriodic() {
    if ((getUMax() - getUMin())>=2*Math.PI)
      return true;
    else
      return false;
  }

	public PgSurface_Boy() {
		setName("Boy's surface");
	  m_angle  		= new PuDouble("Associate Family", this);
	  m_translation= new PuDouble("Translation", this);
	  m_exponent	= new PuInteger("Exponent", this);
		// init() runs here only for exactly this class, after the three parameters exist, because
		// init() registers them.
		if (getClass() == PgSurface_Boy.class)  init();	}	/**
	 * Update Boy's surface if important events occur.
	 * @param event  possible event object to know the change.
	 */
	public boolean update(Object event) {
	  // update slider information.
	  if((event == m_angle)) {
	    // update domain but do not reevaluate the function.
	    return super.update(null);
	  }
	  if((event == m_translation)) {
	    // update domain but do not reevaluate the function.
	    return super.update(null);
	  }
	  if((event == m_exponent)) {
	    // update domain but do not reevaluate the function.
	    return super.update(null);
	  }
	  return super.update(event);
	}
	/**
	 * Initialize default Boy's surface.
	 */
	public void init() {
		super.init();
	  // u is the argument and v the modulus of the complex point in calc_f, so v runs from 0.3 to
	  // 1 and u a full turn.
	  setSize(0, 0.3, 2*Math.PI, 1.);
	  setDiscr(121,17);
	  m_angle.setDefBounds(0, Math.PI, 0.01, 0.1);
	  m_angle.setDefValue(m_defAngle);
	  m_angle.init();
	  addParameter(m_angle);
	  m_translation.setDefBounds(0, 1, 0.01, 0.1);
	  m_translation.setDefValue(m_defTrans);
	  m_translation.init();
	  addParameter(m_translation);
	  // The minimum of 2 keeps n-1 in calc_f nonzero.
	  m_exponent.setDefBounds(2, 10, 1, 2);
	  m_exponent.setDefValue(m_defExp);
	  m_exponent.init();
	  addParameter(m_exponent);
	}
	/**
	 * Compute the coordinates of the surface point at (u,v).
	 */
	public boolean calc_f(PdVector p, double u, double v) {
	  // zu = v·e^(iu): v is the modulus, u the argument.
	  PuComplex zu = new PuComplex(PuComplex.polarToRect(v, u));
	  int n = m_exponent.getValue();
	  // For the default n = 3: c = 2·√5/2 = √5 ≈ 2.236.
	  double c = 2*Math.sqrt(2*n-1)/(n-1);
	  PuComplex g = PuComplex.pow(zu, 2.*n);
	  g.add(PuComplex.mult(PuComplex.pow(zu, n), c));
	  g.sub(1.);
	  PuComplex h1 = PuComplex.pow(zu, 2.*n-1.);
	  PuComplex h2 = new PuComplex(h1);
	  h1.sub(zu);
	  h1.mult(PuComplex.I);
	  h2.add(zu);
	  PuComplex h3 = PuComplex.pow(zu, 2.*n);
	  h3.add(1.);
	  h3.mult(PuComplex.mult(PuComplex.I,(n-1.)/n));
	  // A unit complex number e^(i·angle), divided by g, scales all three coordinates alike.
	  PuComplex pre = PuComplex.polarToRect(1., m_angle.getValue());
	  pre.div(g);
	  h1.mult(pre);
	  h2.mult(pre);
	  h3.mult(pre);
	  p.m_data[0] = h1.re;
	  p.m_data[1] = h2.re;
	  p.m_data[2] = h3.re+m_translation.getValue();
	  // Maps p to p/|p|², so a zero vector would give non-finite coordinates.
	  p.multScalar(1/p.sqrLength());
    return true;
	}
}
