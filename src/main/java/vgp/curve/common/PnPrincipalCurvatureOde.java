package vgp.curve.common;

import jv.object.PsDebug;
import jv.vecmath.PdMatrix;

/**  Class PnPrincipalCurvatureOde computes ode describing an            <BR>
 *   curve which follows principal direction.                           <BR>
 *   There are, however, two choices of the next direction (depending   <BR>
 *   on the branch of the field of principal directions )               <BR>
 */

public class PnPrincipalCurvatureOde extends PnSurfaceOde {

	/**
	 * Threshold below which a direction length, determinant, trace, discriminant or matrix entry
	 * counts as zero.
	 */
	protected final static double eps=1.e-10;
	protected double[] m_dir = new double[2];
	/**
	 * Sets the values for an initial call of the method solve.
	 * Initiates the tangential derivative to be in the principal direction 
	 * nearest to the given one.
	 * @param x0            argument value where the solution is given.  
	 * @param y0            array of start values of solution y(x0).  
	 * @param stepSize      size of increments where to solve.
	 * @param length        length of the interval where to solve.
	 */
	public void setInitialData (double x0, double y0[],
								double stepSize, double length) {
		// Overwrites y0[2], y0[3] in the caller's array. They become zero when no principal
		// direction is found.
		nearestMeanCurvDir(y0, m_dir);
		y0[2] = m_dir[0];
		y0[3] = m_dir[1];
		super.setInitialData(x0, y0, stepSize, length);
	}


	public PnPrincipalCurvatureOde() {
		if (getClass() == PnPrincipalCurvatureOde.class) 
			init();
	}

    /**
     *  The method diffEquation computes the ode for curve following 
     *  principle direction.
     *  The method computes for the values u, v du and dv the derivatives:
     *  du/dT , dv/dT , (Du) , (Dv) in dy. 
     *  choosing the principal direction in each vertex which is nearest 
     *  to the current direction.
     *  @param u value u.
     *  @param y array of states with values for u, v and du/dT, dv/dT.
     *  @param dy the resulting array of derivatives (du/dT dv/dT) and the advanced tracking. 
     */

	public void diffEquation(double u, double y[], double dy[]) {
		nearestMeanCurvDir(y, m_dir);
		// The direction is projected into the state rather than integrated, hence dy[2] = dy[3] =
		// 0.
		y[2] = m_dir[0];
		y[3] = m_dir[1];
		dy[0] = y[2];  //first derivatives (du/dT, dv/dT, 
		dy[1] = y[3];
		dy[2] = 0;   //second derivatives (Du, Dv) will be project onto unit vectors.
		dy[3] = 0;
	}

    /**
     * Find nearest mean curvature direction for given direction and state location.
     * nearest Mean Curvature Direction computes for a given location on the 
     * surface the nearest mean curvature direction (1st or 2nd).
     * @param state state vector (u, v, Du, Dv).
     * @param dir direction for curve (normalized).
     */
	public void nearestMeanCurvDir(double[] state, double[] dir) {
		if (state==null || state.length < 4) {
			PsDebug.warning("Missing or (too) small parameter.");
			return;
		}
		if (dir == null || dir.length < 2) {
			PsDebug.warning("Missing or (too) small dir");
			return;
		}
		double p, lambda, A, B, C, D, E, k, trace, D1;
		p = Math.sqrt(state[2] * state[2] + state[3] * state[3]);
		// Zeroed first, so every early return below yields (0, 0) and the integration stalls.
		dir[0]=0;
		dir[1]=0;
		if (p < eps) // direction must not be too small
			return;

		PdMatrix weingarten = m_surface.weingarten(state[0], state[1]);
		if (weingarten == null)
			return;
		A = weingarten.m_data[0][0];
		B = weingarten.m_data[0][1];
		C = weingarten.m_data[1][0];
		D = weingarten.m_data[1][1];
		// The principal curvatures are the roots of lambda*lambda - trace*lambda + k. For A=2,
		// D=1, B=C=0: trace 3, k 2, D1 0.25, eigenvalues 2 and 1.
		k = A*D - B*C;     // k = det (Delta)  = k1*k2
		trace = (A+D);     // trace = k1+k2;

		if (Math.abs(k) < eps) k = 0;
		if (Math.abs(trace) < eps) trace = 0;
		D1 = trace*trace/4 - k;      // discriminant of the characteristic polynomial
		double []eigenvals;
		if (Math.abs(D1) < eps) { 
			// multiplicity 2 of eigenvalue 
			eigenvals = new double[1];
			eigenvals[0] = (trace /2);
		}

		else if (D1 < 0) { 
			// no principal direction in surface.
			// should not occur.
			return;
		} else { 
			// two different eigenvalues
			eigenvals = new double[2];
			eigenvals[0] = (trace / 2) + Math.sqrt(D1);
			eigenvals[1] = (trace / 2) - Math.sqrt(D1);
		}


		// dir holds the best candidate across all eigenvalues and both signs. The first candidate
		// (i==0, c==1) is taken unconditionally.
		for (int i=0; i<eigenvals.length; i++) { 
			// solve second equation of homogeneous linear system
			lambda = eigenvals[i];  // eigenvalue lambda
			A = weingarten.m_data[0][0]-lambda; 
			B = weingarten.m_data[0][1];
			C = weingarten.m_data[1][0];
			D = weingarten.m_data[1][1]-lambda;
			double dum;      // normalizing factor.
			// The eigenvector comes from the first row of (W - lambda*I), or from the second row
			// when the first vanishes.
			if (Math.abs(A) < eps && Math.abs(B) < eps) {
				if (Math.abs(C) <eps && Math.abs(D) < eps) {
					// The whole matrix vanishes at this eigenvalue, so any direction is principal
					// and the given tangent is kept without normalizing.
					dir[0] = state[2];
					dir[1] = state[3];
					return;
				}
				else {
					// dum is at least eps here because C or D is not small.
					dum = Math.sqrt(D*D + C*C);
					D=D/dum;						
					C=C/dum;
					
					// now we have C*u1 + D*u2 = 0
					double [] u = new double[2];
					// (-D, C) is orthogonal to the normalized row (C, D), so it has unit length.
					u[0] = -D;
					u[1] = C;


					// check for nearest direction
					int c=1;
					// c takes 1 then -1, testing u and -u.
					do {
						if (i==0 && c==1) {
							dir[0] = u[0];
							dir[1] = u[1];
						} else {
							// Compares squared distances to the given tangent. A candidate
							// replaces dir only when strictly closer, so ties keep the earlier
							// one.
							if (((state[2]-dir[0])*(state[2]-dir[0])
								+(state[3]-dir[1])*(state[3]-dir[1])) >
								((state[2]-c*u[0])*(state[2]-c*u[0])+
								(state[3]-c*u[1])*(state[3]-c*u[1]))) {
								dir[0] = c*u[0];
								dir[1] = c*u[1];
							}
						}
						c=c-2;
					} while (c>=-1);
				}
			} else {
				dum = Math.sqrt(B*B + A*A);
				B=B/dum;
				A=A/dum;
				// now we have A*u1 + B*u2 = 0
				double [] u =new double[2];
				u[0] = -B;
				u[1] = A;    // set parameter
				// check for nearest direction to given one.
				int c=1;
				do {
					if (i==0 && c==1) {
						dir[0]=u[0];
						dir[1]=u[1];
					} else {
						if (((state[2]-dir[0])*(state[2]-dir[0])
							+(state[3]-dir[1])*(state[3]-dir[1])) >
							((state[2]-c*u[0])*(state[2]-c*u[0])+
							(state[3]-c*u[1])*(state[3]-c*u[1]))) {
							dir[0]=c*u[0];
							dir[1]=c*u[1];
						}
					}
					c=c-2;
				} while (c>=-1);
			}
		}
	}


	/** 
	 * This method initializes the object.
	 */
	public void init() {
		super.init();
		setOrder(4); // y = (u, v, Du, Dv);
	}

}
