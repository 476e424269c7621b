/*
 * Evaluates a one-parameter family of surfaces whose point is the blend sin(a)*q + cos(a)*t of two
 * fixed parametrizations q and t, where a is the "Associate Family" slider. calc_f evaluates this
 * blend directly, the derivative methods differentiate it term by term, and init stores the same
 * formulas as text expressions in m_function. update keeps the expression parameter "a" equal to
 * m_angle whenever the slider changes.
 */
package vgp.surface.common;

import jv.function.PuFunction;
import jv.number.PuDouble;
import jv.vecmath.PdVector;
import jv.vecmath.PuMath;

/**
 * This class defines the parametric Catalan surface.
 */

public class PgSurface_Catalan extends PgSurfaceDescr {
	/**
	 * Default angle pi/2 gives sin(a)=1 and cos(a)=0, so the initial surface is the pure q term.
	 */
	private double m_defAngle = Math.PI/2;
	// parameter
	protected PuDouble m_angle;

	/** Compute the second derivative in parameter direction u.*/
	protected PdVector calc_ddf_dUdU(double u, double v) {
		// Each derivative reads the current slider value and allocates a fresh vector on every
		// call, so results always reflect the latest angle.
		PdVector df_dUdU = new PdVector(3);
	  // compute df/dUdU(u,v).
    double a = m_angle.getValue();
    df_dUdU.set(Math.sin(a)*Math.sin(u)*PuMath.cosh(v)+Math.cos(a)*Math.cos(u)*PuMath.sinh(v)
			,Math.sin(a)*Math.cos(u)*PuMath.cosh(v)-Math.cos(a)*Math.sin(u)*PuMath.sinh(v)
			,Math.sin(a)*Math.sin(u/2.)*PuMath.sinh(v/2.)+Math.cos(a)*Math.cos(u/2.)*PuMath.cosh(v/2.));

		return df_dUdU;
	}
	public boolean isUPeriodic() {
	  // Only the pure t term (a exactly 0) repeats in u, with period 4*pi because of the u/2
	  // terms; any nonzero sin(a) brings in the u-pi term of q, which grows with u. The default
	  // domain, -pi to 3*pi, spans exactly 4*pi, so it closes only at a = 0.
	  if (((getUMax() - getUMin())>=4*Math.PI)&&(m_angle.getValue()==0))
	    return true;
	  else
	    return false;
	}
	public PgSurface_Catalan() {
		setName("Catalan");
	  m_angle  = new PuDouble("Associate Family", this);
	  m_function = new PuFunction(2,3);
		if (getClass() == PgSurface_Catalan.class)  init();	}	/** Compute the first derivative in parameter direction u.*/
	protected PdVector calc_df_dU(double u, double v) {
		PdVector df_dU = new PdVector(3);
		// compute df/dU(u,v).
    double a = m_angle.getValue();
    df_dU.set(Math.sin(a)*(1-Math.cos(u)*PuMath.cosh(v))+Math.cos(a)*Math.sin(u)*PuMath.sinh(v)
    	,Math.sin(a)*Math.sin(u)*PuMath.cosh(v)+Math.cos(a)*Math.cos(u)*PuMath.sinh(v)
    	,Math.sin(a)*(-2.*Math.cos(u/2.)*PuMath.sinh(v/2.))+Math.cos(a)*2.*Math.sin(u/2.)*PuMath.cosh(v/2.));
		return df_dU;
	}
	/** Compute the second derivative in parameter direction v.*/
	protected PdVector calc_ddf_dVdV(double u, double v) {
		PdVector df_dVdV = new PdVector(3);
	  // compute df/dVdV(u,v).
    double a = m_angle.getValue();
    df_dVdV.set(-Math.sin(a)*Math.sin(u)*PuMath.cosh(v)-Math.cos(a)*Math.cos(u)*PuMath.sinh(v)
			,-Math.sin(a)*Math.cos(u)*PuMath.cosh(v)+Math.cos(a)*Math.sin(u)*PuMath.sinh(v)
			,-Math.sin(a)*Math.sin(u/2.)*PuMath.sinh(v/2.)-Math.cos(a)*Math.cos(u/2.)*PuMath.cosh(v/2.));

		return df_dVdV;
	}

	/** Compute the mixed second derivative in parameter directions u and v.*/
	protected PdVector calc_ddf_dUdV(double u, double v) {
		PdVector df_dUdV = new PdVector(3);
	  // compute df/dUdV(u,v).
    double a = m_angle.getValue();
    df_dUdV.set(-Math.sin(a)*Math.cos(u)*PuMath.sinh(v)+Math.cos(a)*Math.sin(u)*PuMath.cosh(v)
			,Math.sin(a)*Math.sin(u)*PuMath.sinh(v)+Math.cos(a)*Math.cos(u)*PuMath.cosh(v)
			,-Math.sin(a)*Math.cos(u/2.)*PuMath.cosh(v/2.)+Math.cos(a)*Math.sin(u/2.)*PuMath.sinh(v/2.));

			return df_dUdV;
	}


		public boolean update(Object event) {
	  // update slider information.
	  if((event == m_angle)) {
	    // update domain but do not reevaluate the function.
		  m_function.setParameter("a", m_angle.getValue());
	    // The new angle is written into m_function first, so the text expressions match calc_f
	    // before delegating with a null event.
	    return super.update(null);
	  }
	  return super.update(event);
	}
	/** Compute the first derivative in parameter direction v.*/
	protected PdVector calc_df_dV(double u, double v) {
		PdVector df_dV = new PdVector(3);
		// compute df/dV(u,v).
    double a = m_angle.getValue();
    df_dV.set(-Math.sin(a)*Math.sin(u)*PuMath.sinh(v)-Math.cos(a)*Math.cos(u)*PuMath.cosh(v)+Math.cos(a)
	  	,-Math.sin(a)*Math.cos(u)*PuMath.sinh(v)+Math.cos(a)*Math.sin(u)*PuMath.cosh(v)
	  	,-Math.sin(a)*(2.)*Math.sin(u/2.)*PuMath.cosh(v/2.)-Math.cos(a)*(2.)*Math.cos(u/2.)*PuMath.sinh(v/2.));
		return df_dV;
	}
	public void init() {
		super.init();
	  // u spans 4*pi so that the a = 0 member can close up; v runs from -2 to 2.
	  setSize(-Math.PI, -2, 3*Math.PI, 2);
	  setDiscr(33,17);
	  m_angle.setDefBounds(0, Math.PI/2., 0.02, 0.1);
	  m_angle.setDefValue(m_defAngle);
	  m_angle.init();
	  addParameter(m_angle);

    m_function.setName("Coordinate Functions");
    // fill in coordinate functions.
    m_function.setExpression(0, "sin(a)*(-cosh(v)*sin(u)+u-pi)+cos(a)*(-sinh(v)*cos(u)+v)");
    m_function.setExpression(1, "sin(a)*(-cosh(v)*cos(u))+cos(a)*(sinh(v)*sin(u))");
    m_function.setExpression(2, "sin(a)*(-sinh(v/2.)*sin(u/2.)*4.)+cos(a)*(-cosh(v/2.)*cos(u/2.)*4.+4.)");
	  // The expression parameter starts at the slider's default value and is kept in step
	  // afterwards by update.
	  m_function.addParameter("a", m_angle.getValue());
	  setFunction(m_function);
	  useFunctionExpression(false);
	}
	/**
	 * Compute the coordinates of the surface point at (u,v).
	 */
	public boolean calc_f(PdVector p, double u, double v) {
	  PdVector q = new PdVector(3);
	  PdVector t = new PdVector(3);
	  // Example at (u,v)=(pi,0): q=(0,1,0) and t=(0,0,4), so with the default a=pi/2 the blend
	  // below gives p=(0,1,0).
	  q.set(-PuMath.cosh(v)*Math.sin(u)+u-Math.PI,-PuMath.cosh(v)*Math.cos(u),-PuMath.sinh(v/2.)*Math.sin(u/2.)*4);
	  t.set(-PuMath.sinh(v)*Math.cos(u)+v,PuMath.sinh(v)*Math.sin(u),-PuMath.cosh(v/2.)*Math.cos(u/2.)*4+4);
	  p.blend(Math.sin(m_angle.getValue()), q, Math.cos(m_angle.getValue()), t);
    return true;
	}
}
