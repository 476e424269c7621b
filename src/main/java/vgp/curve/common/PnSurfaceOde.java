package vgp.curve.common;

import jv.geom.PgPolygon;
import jv.object.PsDebug;

import jvx.numeric.PnOde;

import vgp.surface.common.PgSurfaceDescr;

/**  Class PnSurfaceOde computes ode for a given surface.                    <BR>
 *
 *    This class contains basic functions to solve       
 *    an ordinary differential equation (ode),           
 *    where the solution is a curve on a surface.        
 */
public class PnSurfaceOde extends PnOde {

	protected PgSurfaceDescr m_surface;

    /**
     * This method solves the differential equation.
     * It computes a curve (a polygon) on a surface
     * and stores it in the following format.                                  <BR>
     *    y = (u(t), v(t), Du(t), Dv(t))                                       <BR>
     * where                                                                   <BR>
     *    Du = du/dt , Dv = dv/dt                                              <BR>
     * are the tangential derivatives of the polygon with respect to           <BR>
     * some basis of the tangent plane of the surface at the current point.    <BR>
     * @param polygon       receives the vertices of the solution.  
     * @param x0            argument value where the solution is given.  
     * @param y0            array of start values of solution y(x0).  
     * @param stepSize      size of increments where to solve.
     * @param length        length of the interval where to solve.
     * @return whether solution could be computed.
     */

	public boolean solve(PgPolygon polygon, double x0, double y0[],
						 double stepSize, double length) {
        if (polygon == null) {
            PsDebug.warning("Missing polygon.");
			return false;
		}
		if (m_surface == null) {
			PsDebug.warning("Missing surface.");
			return false;
		}
		// A zero step would divide by zero when computing the iteration count.
		if (y0 == null || stepSize == 0 || length < stepSize) {
			PsDebug.warning("Wrong argument.");
			return false;
		}
		double diff;
		int order = y0.length;
		if (order < m_order) {
			PsDebug.warning("Dim of initial value yStart is less than order of DGL.");
			return false;
		} else {
			// Truncates: length 1.0 and stepSize 0.3 give 3 steps and 4 preallocated vertices.
			int time = (int)(length / stepSize);  // number of iterations
			double y[] = new double[order];
			double yNew[] = new double[order];
			System.arraycopy(y0, 0, y, 0, order);

			double x = x0;
			for (int i=0; i< order; i++)
				y[i] = y0[i];
			// iterate inside loop over polygon vertices
			// fill vertex number 0 with start vertex
			polygon.setNumVertices(time+1);
			m_surface.eval(polygon.getVertex(0),y[0],y[1]);
			int i=1;
			// Seeded above the threshold so the first step always runs.
			diff = 1+1.e-10;
			// The domain is tested before each step, so the vertex computed by the step that
			// leaves a non-periodic range is still evaluated.
			while (i<time+1 && 
				diff > 1.e-10 &&
				(y[0]>=m_surface.getUMin() && y[0]<=m_surface.getUMax() ||
				m_surface.isUPeriodic()) &&
				(y[1]>=m_surface.getVMin() && y[1]<=m_surface.getVMax() ||
				m_surface.isVPeriodic())) {
				rungeKutta(this, x, y, stepSize, yNew);
				x=x+stepSize;
				// Squared parameter distance, so 1.e-10 means a step shorter than 1.e-5 ends the
				// loop.
				diff = (yNew[0] - y[0])*(yNew[0] - y[0]) +
					(yNew[1] - y[1])*(yNew[1] - y[1]);
				System.arraycopy(yNew, 0, y, 0, order);
				m_surface.eval(polygon.getVertex(i),y[0],y[1]);
				i++;
			}
			// i vertices were written. All are kept when every step ran (time 3 fills and keeps 4);
			// after an early stop the last one, outside the domain or stalled, is dropped.
			polygon.setNumVertices(i == time+1 ? i : i-1);
			return true;
		}
	}
	
	public void setSurface(PgSurfaceDescr surface) {
		m_surface = surface;
	}

	public PgSurfaceDescr getSurface() {
		return m_surface;
	}

	public PnSurfaceOde() {
		if (getClass() == PnSurfaceOde.class) 
			init();
	}

	public void init() {
		super.init();
		// Only (u, v) are integrated. Subclasses tracking a direction raise this to 4.
		setOrder(2); // y = (u, v);
	}

	/**
     * This method solves the differential equation and 
     * stores the solution in the attached polygon.
     * @param polygon   representing the solution. 
     */

	public void solve(PgPolygon polygon) {
		solve(polygon, m_x0, m_y0, m_stepSize, m_length);
	}

}
