package vgp.curve.common;

import jv.vecmath.PdMatrix;

/**  Class PnGeodesicOde computes ode describing a geodesic.        <BR>
 *                                                                  <BR>
 *   Solution of a differential equation for a geodesic.            <BR>
 */

public class PnGeodesicOde extends PnSurfaceOde {

	public PnGeodesicOde() {
		if (getClass() == PnGeodesicOde.class) 
			init();
	}

    /**
     *  The method  diffEquation  computes for a given position  x
     *  and a function value  y  the derivative value: y' = f(x, y)
     */
	public void diffEquation(double x, double y[], double yp[]) {
		// Gamma[k].m_data[i][j] is used as the Christoffel symbol with upper index k.
		PdMatrix[] Gamma = m_surface.christoffel(y[0], y[1]);
		// Case of degenerated surface at current point.
		if (Gamma == null) {
			// A zero derivative makes the step stall, which ends solve's loop.
			yp[3] = 0;
			yp[2] = 0;
			yp[1] = 0;
			yp[0] = 0;
			return;
		}
		// Have to make sure that Christoffel element 1 element 2
		// are called in correct order as defined in class
		yp[0] = y[2];
		yp[1] = y[3];
		// The factor 2 relies on the symbols being symmetric: m_data[1][0] is never read.
		yp[2] = -(Gamma[0].m_data[0][0] * y[2] * y[2] +
				2 * Gamma[0].m_data[0][1] * y[2] * y[3] +
				Gamma[0].m_data[1][1] * y[3] * y[3]);
		yp[3] = -(Gamma[1].m_data[0][0] * y[2] * y[2] +
				2 * Gamma[1].m_data[0][1] * y[2] * y[3] +
				Gamma[1].m_data[1][1] * y[3] * y[3]);
	}

	/** 
	 * This method initializes the object.
	 */
	public void init() {
		super.init();
		setOrder(4); // y = (u, v, Du, Dv);
	}

}
