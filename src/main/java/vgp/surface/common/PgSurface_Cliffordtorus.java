/*
 * Maps the (u,v) rectangle to a torus by dividing (cos(u+v), sin(u+v), sin(v-u)) by
 * sqrt(2)+cos(v-u); calc_f evaluates this directly and init stores the same three formulas in
 * m_function.
 */
package vgp.surface.common;

import jv.function.PuFunction;
import jv.vecmath.PdVector;

/**
 * This class defines the parametric Clifford torus.
 */

public class PgSurface_Cliffordtorus extends PgSurfaceDescr {

	public boolean isUPeriodic() {
	    if ((getUMax() - getUMin())>=Math.PI)
	      return true;
	    else
	      return false;
	}
	public boolean isVPeriodic() {
	    if ((getVMax() - getVMin())>=2*Math.PI)
	      return true;
	    else
	      return false;
	  }

	public PgSurface_Cliffordtorus() {
		setName("Cliffordtorus");
	  m_function = new PuFunction(2,3);
		if (getClass() == PgSurface_Cliffordtorus.class)  init();	}



		public boolean update(Object event) {
	  return super.update(event);
	}
	public void init() {
		super.init();
	  // Default domain is [0,pi] by [0,2*pi], the widths the periodicity tests check for.
	  setSize(0, 0, Math.PI, 2*Math.PI);
	  setDiscr(17,33);

    m_function.setName("Coordinate Functions");
    // fill in coordinate functions.
    m_function.setExpression(0, "cos(u+v)/(sqrt(2.)+cos(v-u))");
    m_function.setExpression(1, "sin(u+v)/(sqrt(2.)+cos(v-u))");
    m_function.setExpression(2, "sin(v-u)/(sqrt(2.)+cos(v-u))");
  	setFunction(m_function);
  	useFunctionExpression(false);
	}
	/**
	 * Compute the coordinates of the surface point at (u,v).
	 */
	public boolean calc_f(PdVector p, double u, double v) {
	  // The denominator is at least sqrt(2)-1, so d is always finite; at u=v=0, d=1/(sqrt(2)+1),
	  // about 0.414, giving p=(0.414,0,0).
	  double d = 1/(Math.sqrt(2.)+Math.cos(v-u));
	  p.set(d*Math.cos(u+v),d*Math.sin(u+v),d*Math.sin(v-u));

	  return true;
	}
}
