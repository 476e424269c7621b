package vgp.surface.common;

import jv.anim.PsAnimation;
import jv.anim.PsTimeEvent;
import jv.anim.PsTimeListenerIf;
import jv.function.PuFunction;
import jv.number.PuDouble;
import jv.vecmath.PdVector;
import jv.vecmath.PuMath;

/**
 * Associate family connecting catenoid and helicoid
 * (Catenoid/Helicoid).
 */

public class PgSurface_CatenoidHelicoid extends PgSurfaceDescr implements PsTimeListenerIf {
	/**
	 * With a = 0, calc_f gives (cos u cosh v, -sin u cosh v, v), the catenoid member.
	 */
	private double m_defAngle = 0.0;
	// parameter
	protected PuDouble m_angle;

	protected PsAnimation m_anim = null;

	/** Compute the second derivative in parameter direction u.*/
	protected PdVector calc_ddf_dUdU(double u, double v) {
		PdVector df_dUdU = new PdVector(3);
	  // compute df/dUdU(u,v).
    double a = m_angle.getValue();
    // The third component is 0 because z is linear in u and v.
    df_dUdU.set(-Math.cos(a)*Math.cos(u)*PuMath.cosh(v)-Math.sin(a)*Math.sin(u)*PuMath.sinh(v)
			,Math.cos(a)*Math.sin(u)*PuMath.cosh(v)-Math.sin(a)*Math.cos(u)*PuMath.sinh(v)
			,0.);

		return df_dUdU;
	}
	public boolean isUPeriodic() {
	    // z = cos(a)*v + sin(a)*u closes over u only where sin(a) is 0: a = 0, pi or 2*pi.
	    if (((getUMax() - getUMin())>=2*Math.PI)&&(m_angle.getValue()/Math.PI==(int)(m_angle.getValue()/Math.PI)))
	    	return true;
	    else
	    	return false;
	}
	/**
	 * init() runs here only for exactly this class, after m_angle and m_function exist.
	 */
	public PgSurface_CatenoidHelicoid() {
		setName("CatenoidHelicoid");
	  m_angle  = new PuDouble("Associate Family", this);
	  m_function = new PuFunction(2,3);
		if (getClass() == PgSurface_CatenoidHelicoid.class)  init();	}	/** Set the associate family parameter from the animation time (0..100).*/
	/**
	 * Maps time linearly onto the slider range. With bounds 0 to 2π: t = 0 gives 0, t = 50 gives
	 * π, and t = 100 gives 2π.
	 */
	public boolean setTime(PsTimeEvent te) {
		double t = te.getTime();
		double min = m_angle.getMin();
		double range = m_angle.getMax()-min;
		m_angle.setValue(min+range*(t/100));
		super.update(null);
		return true;
	}

	/**
	 * Null until setAnimation is called.
	 */
	public PsAnimation getAnimation() {
		return m_anim;
	}

	public void setAnimation(PsAnimation anim) {
		m_anim = anim;
	}

	protected PdVector calc_df_dU(double u, double v) {
		PdVector df_dU = new PdVector(3);
		// compute df/dU(u,v).
    double a = m_angle.getValue();
    // dz/du is sin(a) because z = cos(a)·v + sin(a)·u.
    df_dU.set(-Math.cos(a)*Math.sin(u)*PuMath.cosh(v)+Math.sin(a)*Math.cos(u)*PuMath.sinh(v)
    	,-Math.cos(a)*Math.cos(u)*PuMath.cosh(v)-Math.sin(a)*Math.sin(u)*PuMath.sinh(v)
    	,Math.sin(a));
		return df_dU;
	}
	/** Compute the second derivative in parameter direction v.*/
	protected PdVector calc_ddf_dVdV(double u, double v) {
		PdVector df_dVdV = new PdVector(3);
	  // compute df/dVdV(u,v).
    double a = m_angle.getValue();
    df_dVdV.set(Math.cos(a)*Math.cos(u)*PuMath.cosh(v)+Math.sin(a)*Math.sin(u)*PuMath.sinh(v)
			,-Math.cos(a)*Math.sin(u)*PuMath.cosh(v)+Math.sin(a)*Math.cos(u)*PuMath.sinh(v)
			,0.);

		return df_dVdV;
	}
	/** Compute the mixed second derivative in parameter directions u and v.*/
	protected PdVector calc_ddf_dUdV(double u, double v) {
		PdVector df_dUdV = new PdVector(3);
	  // compute df/dUdV(u,v).
    double a = m_angle.getValue();
    df_dUdV.set(-Math.cos(a)*Math.sin(u)*PuMath.sinh(v)+Math.sin(a)*Math.cos(u)*PuMath.cosh(v)
    	,-Math.cos(a)*Math.cos(u)*PuMath.sinh(v)-Math.sin(a)*Math.sin(u)*PuMath.cosh(v)
    	,0.);
			return df_dUdV;
	}
	public boolean update(Object event) {
	  // update slider information.
	  if((event == m_angle)) {
	    // update domain but do not reevaluate the function.
		  m_function.setParameter("a", m_angle.getValue());
	    return super.update(null);
	  }
	  return super.update(event);
	}
	public boolean hasAnimation() {
		// True only after a non-null animation has been set.
		if(m_anim != null)
	  	return true;
	  else
	  	return false;
	}	/** Compute the first derivative in parameter direction v.*/
	protected PdVector calc_df_dV(double u, double v) {
		PdVector df_dV = new PdVector(3);
		// compute df/dV(u,v).
    double a = m_angle.getValue();
    // dz/dv is cos(a), from the same linear z term.
    df_dV.set(Math.cos(a)*Math.cos(u)*PuMath.sinh(v)+Math.sin(a)*Math.sin(u)*PuMath.cosh(v)
    	,-Math.cos(a)*Math.sin(u)*PuMath.sinh(v)+Math.sin(a)*Math.cos(u)*PuMath.cosh(v)
    	,Math.cos(a));

		return df_dV;
	}
	public void init() {
		super.init();
	  // u runs from -π to π, a range of exactly 2π, so the range test in isUPeriodic passes at the
	  // boundary.
	  setSize(-Math.PI, -2, Math.PI, 2);
	  setDiscr(33,17);
	  m_angle.setDefBounds(0, 2*Math.PI, 0.02, 0.1);
	  m_angle.setDefValue(m_defAngle);
	  m_angle.init();
	  addParameter(m_angle);

    m_function.setName("Coordinate Functions");
    // fill in coordinate functions.
    m_function.setExpression(0, "cos(a)*cos(u)*cosh(v)+sin(a)*sin(u)*sinh(v)");
    m_function.setExpression(1, "-cos(a)*sin(u)*cosh(v)+sin(a)*cos(u)*sinh(v)");
    m_function.setExpression(2, "cos(a)*v+sin(a)*u");
	  m_function.addParameter("a", m_angle.getValue());
	  setFunction(m_function);
	  useFunctionExpression(false);
	}
	/**
	 * Compute the coordinates of the surface point at (u,v).
	 */
	public boolean calc_f(PdVector p, double u, double v) {
		// With a = π/2 this gives (sin u sinh v, cos u sinh v, u), the helicoid member.
		double cosa = Math.cos(m_angle.getValue());
		double sina = Math.sin(m_angle.getValue());
	  p.set(cosa*Math.cos(u)*PuMath.cosh(v)+sina*Math.sin(u)*PuMath.sinh(v)
			       ,-cosa*Math.sin(u)*PuMath.cosh(v)+sina*Math.cos(u)*PuMath.sinh(v)
			       ,cosa*v+sina*u);
	  return true;
	}
}
