package vgp.curve.common;

import jv.vecmath.PdVector;

/**  Class PnShadeOde computes ode describing a shading curve.
 */
public class PnShadeOde extends PnSurfaceOde {

	protected PdVector m_lightDir = new PdVector(3);
    /**
     * Set the direction to the light source. This vector is necessary for
     * computing the equation for a shading curve.
     * @param lightDir direction to the light source. 
     */
	public void setLightDir(PdVector lightDir) {
		// Stores the reference itself, so later changes to the caller's vector affect this ode.
		m_lightDir = lightDir;
	}

    /**
     * Sets the initial data for an initial call of the method solve.
     * Sets the tangential direction of a shading curve.
     * @param x0            argument value where the solution is given.  
     * @param y0            array of start values of solution y(x0).  
     * @param stepSize      size of increments where to solve.
     * @param length        length of the interval where to solve.
     */
	public void setInitialData (double x0, double y0[],
								double stepSize, double length) {
		PdVector n = new PdVector(3);
		PdVector d = new PdVector(2);
		d.set(y0[2],y0[3]);
		// The spatial image df*(Du, Dv) of the initial tangent becomes the light direction,
		// replacing any setLightDir value. y0 therefore needs at least 4 entries although the
		// order is 2.
		n.leftMultMatrix(m_surface.df(y0[0],y0[1]),d);
		setLightDir(n);
		super.setInitialData(x0, y0, stepSize, length);
	}

	public PnShadeOde() {
		if (getClass() == PnShadeOde.class) 
			init();
	}


	/** The method diffEquation computes for each point on the curve
     * the tangential derivative.
     * The method computes for the values u and v the derivatives
     * du/dT and dv/dT in dy.
     * @param u argument value.
     * @param y array of states with values for u and v.
     * @param dy the resulting array of derivatives (du/dT, dv/dT).
     */

	public void diffEquation(double u, double y[], double dy[]) {
		// (u', v') is orthogonal to the (u, v)-gradient of <N, L>, so d/dt <N, L> = <N_u,L>*u' +
		// <N_v,L>*v' = 0 and the shading stays constant along the curve.
		dy[0] = -(PdVector.dot(m_surface.dN_dV(y[0], y[1]), m_lightDir));
		dy[1] =  PdVector.dot(m_surface.dN_dU(y[0], y[1]), m_lightDir);
	}

	/** 
	 * This method initializes the object.
	 */
	public void init() {
		super.init();
		m_lightDir.set (1,0,0);
	}
}
