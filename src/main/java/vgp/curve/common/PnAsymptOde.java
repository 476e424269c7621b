package vgp.curve.common;

import jv.object.PsDebug;
import jv.vecmath.PdMatrix;

/**  Class PnAsymptOde computes ode describing an
 *   asymptotic curve.                                              <BR>
 *                                                                  <BR>
 *   Solution of differential equation for asymptotic curve.        <BR>
 *   In addition to the tracking two further diff. eq. are added    <BR>
 *   which project to an asymptotic direction of the surface        <BR>
 */
public class PnAsymptOde extends PnSurfaceOde {

	/**
	 * Scratch buffer overwritten by every nearestAsymptDir call made from setInitialData and
	 * diffEquation.
	 */
	protected double[] m_dir = new double[2];
	/**
	 * The method nearestAsymptDir computes for a given state a nearest asymptotic direction in the
	 * tangent plane.
	 * @param state state vector (u, v, Du, Dv) which contains the tangential direction.
	 * @param dir resulting asymptotic direction in tangent plane.
	 */
	public void nearestAsymptDir(double[] state, double[] dir)  {
		if (state==null || state.length < 4) {
			PsDebug.warning("Missing or (too) small parameter.");
			return;
		}
		if (dir == null || dir.length < 2) {
			PsDebug.warning("Missing or (too) small dir");
			return;
		}
		double p = Math.sqrt(state[2] * state[2] + state[3] * state[3]);
		// A zero tangent has no nearest direction: dir becomes (0, 0) and the solve stalls.
		if (p == 0) {
			dir[0] = 0;
			dir[1] = 0;
			return;
		}

		// first compute solution of quadratic equation 
		//  e*u*u + 2*f*u + g = 0
		double u, v, w;
		PdMatrix secondFundamental = m_surface.secondFundamental(state[0], state[1]);
		// An asymptotic direction (du, dv) satisfies e*du*du + (f12+f21)*du*dv + g*dv*dv = 0. With
		// s = dv/du = tan(angle) this becomes u + v*s + w*s*s = 0.
		u = secondFundamental.m_data[0][0];
		v = secondFundamental.m_data[0][1] + secondFundamental.m_data[1][0];
		w = secondFundamental.m_data[1][1];
		// Near-zero coefficients are snapped to zero so they take the degenerate branches below
		// instead of dividing by a tiny w.
		if (Math.abs(u) < 1.e-10)
			u = 0.0;
		if (Math.abs(v) < 1.e-10)
			v = 0.0;
		if (Math.abs(w) < 1.e-10)
			w = 0.0;
		// After this, the early returns leave (0, 0): there is no asymptotic direction, the
		// integration step makes no progress and solve stops.
		dir[0] = 0;
		dir[1] = 0;
		double[] solutions = null;
		if (w == 0 && v == 0 && u == 0) {
			// special case all second fundamental coef vanish, 
			// projection shall not change direction, leave tangential direction
			dir[0] = state[2];
			dir[1] = state[3];
			return;
		} else if (v == 0 && w==0) {
			// Only u is nonzero, so u*du*du = 0 forces du = 0, the vertical directions.
			solutions = new double[2];
			solutions[0] = 0.5 * Math.PI;
			solutions[1] = 1.5 * Math.PI;
		}
		else if (v == 0)  {
			double a = - u / w;
			if (Math.abs(a) < 1.e-10)
				a = 0;
			if (a < 0) // no direction solutions
				return;
			solutions = new double[4];
			solutions[0] = Math.atan(Math.sqrt(a));
			solutions[1] = Math.atan(-Math.sqrt(a));
			// Each slope gives two opposite directions, angle and angle + PI.
			solutions[2] = Math.PI + solutions[0];
			solutions[3] = Math.PI + solutions[1];
		} 
		else if (w == 0) {
			solutions = new double[4];
			solutions[0] = 0.5 * Math.PI;
			solutions[1] = 1.5 * Math.PI;
			// Here u*du + v*dv = 0 gives s = -u/v, plus the vertical du = 0.
			solutions[2] = Math.atan(-u/v);
			solutions[3] = Math.PI + solutions[2];
		} else {
			// general case.
			// if discriminant is less than zero, there is no solution
			double t = -v / (2 * w);
			// Roots are s = t +/- sqrt(D). For example u=-1, v=0, w=1 gives D = 1 and s = +/-1.
			double D = (v*v)/(4*w*w) - u/w;
			if (Math.abs(D) < 1.e-10)
				D = 0.0;
			if (D < 0) // no direction solutions
				return;
			solutions = new double[4];
			solutions[0] = Math.atan(t + Math.sqrt(D)); 
			solutions[1] = Math.atan(t - Math.sqrt(D));
			solutions[2] = Math.PI + solutions[0];
			solutions[3] = Math.PI + solutions[1];
		}
		// now correct negative angles
		for (int i=0; i<solutions.length; i++) {
			// Maps every candidate into [0, 2*PI) to match the range of angle below.
			if (solutions[i] < 0)
				solutions[i] += 2*Math.PI;
		}
		// now find solution which is closest to real tangential direction of state
		double angle = Math.acos(state[2]/p);
		if (state[3]<0)
			angle = 2*Math.PI-angle;
		int i;
		int m=0;
		for (i=1; i<solutions.length; i++) {
			// Angular distance across the wrap-around: 0.1 is near 2*PI-0.1.
			if (Math.abs(Math.IEEEremainder(angle-solutions[i], 2*Math.PI)) <
				Math.abs(Math.IEEEremainder(angle-solutions[m], 2*Math.PI))) 
				m=i;
		}
		// Result is always a unit vector.
		dir[0] = Math.cos(solutions[m]);
		dir[1] = Math.sin(solutions[m]);
	}


	public void setInitialData (double x0, double y0[],
								double stepSize, double length) {
		// Overwrites y0[2], y0[3] in the caller's array. If no direction exists, these become the
		// contents of m_dir.
		nearestAsymptDir(y0, m_dir);
		y0[2] = m_dir[0];
		y0[3] = m_dir[1];
		super.setInitialData(x0, y0, stepSize, length);
	}



	public PnAsymptOde() {
		// init runs here only for this exact class. A subclass constructor must call it itself.
		if (getClass() == PnAsymptOde.class) 
			init();
	}

    /**
     *  The method  diffEquation  computes for a given position  x
     *  and a function value  y  the derivative value: y' = f(x, y)
     */

	public void diffEquation(double x, double y[], double yp[]) {
		nearestAsymptDir(y, m_dir);

		yp[0] = m_dir[0];
        yp[1] = m_dir[1];
		// The projected direction is written back into the state, and yp[2], yp[3] = 0 keep the
		// integrator from changing it.
		y[2]  = m_dir[0];
		y[3]  = m_dir[1];
		// the tangential direction is projected, not integrated
		yp[2] = 0;
		yp[3] = 0;
	}

	/** 
	 * This method initializes the object.
	 */
	public void init() {
		super.init();
		setOrder(4); // y = (u, v, Du, Dv);
	}
}
