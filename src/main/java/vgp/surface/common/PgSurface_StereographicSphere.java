package vgp.surface.common;

import jv.function.PuFunction;
import jv.number.PuDouble;
import jv.vecmath.PdVector;

/** 
 * Stereographic projection surface map.<p>
 *
 * This surface map projects the plane onto the unit sphere by
 * inverse stereographic projection.<p>
 * 
 * A planar domain of [-2,2]x[-2,2] is suggested.
 *
 * This surface map also has a variable grade of mapping, which allows
 * the interpolation between the plane {X,Y} (grade = 0) and the
 * projected sphere (grade = 1).<p>
 */


public class PgSurface_StereographicSphere extends PgSurfaceDescr {

	// default modification parameter values

	private double m_defGrade = 1.;	   // grade of mapping


	// surface parameters

	protected PuDouble  m_grade;	// grade of mapping

	
	public PgSurface_StereographicSphere() {
		setName("StereographicSphere");
		m_grade = new PuDouble("Mapping Grade", this);

		m_function = new PuFunction(2, 3);
		
		// call init() only if this class is not subclassed
		if (getClass() == PgSurface_StereographicSphere.class)
		{
			// A subclass skips init() here, because an overriding init() would otherwise run
			// before the subclass constructor has set its fields.
			init();
		}
	}


	public boolean update(Object event) {
		if (event == m_grade) {
			m_function.setParameter("g", m_grade.getValue());
			return(super.update(null));	// update geometry;
		} else {
			 return(super.update(event));
		}
	}

	public void init() {
		super.init();
		setSize(-2.0, -2.0, 2.0, 2.0);
		setDiscr(17, 17);

		// initialize parameters
		m_grade.setDefBounds(0, 1, .05, .2);
		m_grade.setDefValue(m_defGrade);
		m_grade.init();
		addParameter(m_grade);
	
		// setup functions
		m_function.setName("Coordinate Functions");
		// These expressions describe the same map as calc_f, so a change to one formula needs the
		// same change in the other.
		m_function.setExpression(0, "2.*u/(u*u+v*v+1.)*g+(1.-g)*u");
		m_function.setExpression(1, "2.*v/(u*u+v*v+1.)*g+(1.-g)*v");
		m_function.setExpression(2, "(u*u+v*v-1.)/(u*u+v*v+1.)*g");
		// adjust parameters in function to parameters of this class
		m_function.addParameter("g", m_grade.getValue());
		// adjust surface to new function
		setFunction(m_function);
		useFunctionExpression(false);
	}

	/** Calculate an explicit stereographic sphere.
	 * @param vecXyz store result
	 * @param u parameter in u-direction
	 * @param v parameter in v-direction
	 */
	public boolean calc_f(PdVector vecXyz, double u, double v) {

		PdVector  vert0 = new PdVector(3);
		vert0.set(u,v,0);
		// Inverse stereographic projection (2u, 2v, u²+v²-1)/(u²+v²+1). The denominator is at
		// least 1, so every (u,v) is defined. Example: (1,0) maps to (1,0,0).
		vecXyz.set(2*u, 2*v, u*u+v*v-1.);
		vecXyz.multScalar(1./(u*u+v*v+1.));
		// Grade g blends the sphere point with the plane point (u,v,0): g = 1 gives the sphere, g
		// = 0 the plane. At u = v = 0 the sphere point is (0,0,-1), so g = 0.5 gives (0,0,-0.5).
		vecXyz.blend(m_grade.getValue(), vecXyz, 1.-m_grade.getValue(), vert0);
		return true;
	}
}
