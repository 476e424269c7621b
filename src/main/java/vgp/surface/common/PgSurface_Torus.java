package vgp.surface.common;

import jv.function.PuFunction;
import jv.number.PuDouble;
import jv.vecmath.PdVector;

/**
 * Explicit Torus.<p>
 *
 * The default torus has an inner radius of 2 and a tube radius of
 * 1.<p>
 *
 * The domain of the torus is [0,2*Pi]x[0,2*Pi].
 */

public class PgSurface_Torus extends PgSurfaceDescr {

	// default parameter values

	private double m_defInnerRadius = 2.;	// inner radius
	private double m_defTubeRadius = 1.;	// tube radius

	// surface parameters
	 
	protected PuDouble  m_innerRadius;   // inner radius
	protected PuDouble  m_tubeRadius;    // tube radius


	public PgSurface_Torus() {
		setName("Torus");
		m_innerRadius = new PuDouble("Inner Radius", this);
		m_tubeRadius = new PuDouble("Tube Radius"  , this);
		m_function = new PuFunction(2, 3);
		// call init() only if this class is not subclassed
		if (getClass() == PgSurface_Torus.class)
		{
			// A subclass skips init() here, because an overriding init() would otherwise run
			// before the subclass constructor has set its fields.
			init();
		}
	}

	/**
	 * The derivatives below are taken of calc_f, with r as the tube radius and s as the inner
	 * radius, so they must change together with calc_f.
	 */
	protected PdVector calc_df_dU(double u, double v) {
		PdVector vec = new PdVector(3);
		double r =m_tubeRadius.getValue();
		double s =m_innerRadius.getValue();
		vec.set(
			-Math.sin(u) * (s + r * Math.cos(v)),
			 Math.cos(u) * (s + r * Math.cos(v)),
			 0
		);
		return vec;
	}

	protected PdVector calc_df_dV(double u, double v) {
		PdVector vec = new PdVector(3);
		double r =m_tubeRadius.getValue();
		vec.set(-Math.cos(u) * r * Math.sin(v),
			-Math.sin(u) * r * Math.sin(v),
			r * Math.cos(v)
		);
		return vec;
	}

	protected PdVector calc_ddf_dUdU(double u, double v) {
		PdVector vec = new PdVector(3);
		double r =m_tubeRadius.getValue();
		double s =m_innerRadius.getValue();
		vec.set(-Math.cos(u) * (s + r * Math.cos(v)),
			-Math.sin(u) * (s + r * Math.cos(v)),
			 0
		);
		return vec;
	}


	protected PdVector calc_ddf_dVdV(double u, double v) {
		PdVector vec = new PdVector(3);
		double r =m_tubeRadius.getValue();
		vec.set(-Math.cos(u) * r * Math.cos(v),
			-Math.sin(u) * r * Math.cos(v),
			-r * Math.sin(v)
		);
		return vec;
	}


	/**
	 * This mixed derivative is calc_df_dU differentiated in v, so it does not depend on s.
	 */
	protected PdVector calc_ddf_dUdV(double u, double v) {
		PdVector vec = new PdVector(3);
		double r =m_tubeRadius.getValue();
		vec.set(r * Math.sin(u) * Math.sin(v),
			-r * Math.cos(u) * Math.sin(v),
			0
		);
		return vec;
	}


	public boolean isUPeriodic() {
		// The surface counts as periodic only when the domain covers a full turn. The default
		// [0,2π] qualifies, because the difference equals 2π exactly.
		if (getUMax() - getUMin() >= 2 * Math.PI )
			return true;
		else
			return false;
	}

	public boolean isVPeriodic() {
		if (getVMax()-getVMin() >= 2 * Math.PI) return true;
		else return false;
	}
 

	public boolean update(Object event) {
		if (event == m_innerRadius) {
			// The names ir and tr must match the ones used in the expressions set in init().
			m_function.setParameter("ir", m_innerRadius.getValue());
			return(super.update(null));	// update geometry;
		} else if (event == m_tubeRadius) {
			m_function.setParameter("tr", m_tubeRadius.getValue());
			return(super.update(null));	// update geometry;
		} else {
			 return(super.update(event));
		}
	}

	public void init() {
		super.init();
		setSize(0, 0, 2*Math.PI, 2*Math.PI);
		setDiscr(17, 17);

		// initialize parameters
		m_innerRadius.setDefBounds(0, 4*m_defInnerRadius, .1, .2);
		m_innerRadius.setDefValue(m_defInnerRadius);
		m_innerRadius.init();
		addParameter(m_innerRadius);

		m_tubeRadius.setDefBounds(0, 4*m_defTubeRadius, .1, .2);
		m_tubeRadius.setDefValue(m_defTubeRadius);
		m_tubeRadius.init();
		addParameter(m_tubeRadius);
		
		// setup functions
		m_function.setName("Coordinate Functions");
		m_function.setExpression(0, "cos(u)*(tr*cos(v)+ir)");
		m_function.setExpression(1, "sin(u)*(tr*cos(v)+ir)");
		m_function.setExpression(2, "tr*sin(v)");
		// adjust parameters in function to parameters of this class
		m_function.addParameter("ir", m_innerRadius.getValue());
		m_function.addParameter("tr", m_tubeRadius.getValue());
		// adjust surface to new function
		setFunction(m_function);
		useFunctionExpression(false);
	}


	/** Calculate a point on torus.
	 * @param vecXyz store result
	 * @param u parameter in u-direction
	 * @param v parameter in v-direction
	 */
	public boolean calc_f(PdVector vecXyz, double u, double v) {
		// The inner radius is the distance from the axis to the tube centre. With the defaults,
		// (u,v) = (0,0) gives (3,0,0) and (0,π) gives (1,0,0).
		double s = m_tubeRadius.getValue() * Math.cos(v) + m_innerRadius.getValue();
		double t = m_tubeRadius.getValue() * Math.sin(v);
		vecXyz.set(s * Math.cos(u), s * Math.sin(u), t);

		return true;
	}
	  
}
