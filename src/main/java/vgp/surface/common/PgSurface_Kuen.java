package vgp.surface.common;

import jv.function.PuFunction;
import jv.number.PuDouble;
import jv.vecmath.PdVector;

/**
 * Kuen's surface, a surface of constant Gaussian curvature -1/r^2 where r is the radius
 * parameter.<p>
 *
 * The domain is [-4.5,4.5]x[0.05,Pi-0.05]; at v = 0 and v = Pi the height log(tan(v/2)) is
 * infinite.
 */
public class PgSurface_Kuen extends PgSurfaceDescr {

	private double m_defRadius = 1.;
	/** Radius, the surface has curvature -1/radius^2. */
	protected PuDouble m_radius;

	public PgSurface_Kuen() {
		setName("Kuen");
		m_radius = new PuDouble("Radius", this);
		m_function = new PuFunction(2, 3);
		if (getClass() == PgSurface_Kuen.class)
			init();
	}

	public boolean update(Object event) {
		if (event == m_radius) {
			// "r" must match the name used in the expressions and registered in init.
			m_function.setParameter("r", m_radius.getValue());
			return super.update(null);
		} else {
			return super.update(event);
		}
	}

	public void init() {
		super.init();
		setSize(-4.5, 0.05, 4.5, Math.PI-0.05);
		setDiscr(61, 31);

		m_radius.setDefBounds(0.1, 4.*m_defRadius, 0.01, 0.1);
		m_radius.setDefValue(m_defRadius);
		m_radius.init();
		addParameter(m_radius);

		m_function.setName("Coordinate Functions");
		m_function.setExpression(0, "2*r*sin(v)*(cos(u)+u*sin(u))/(1+u*u*sin(v)*sin(v))");
		m_function.setExpression(1, "2*r*sin(v)*(sin(u)-u*cos(u))/(1+u*u*sin(v)*sin(v))");
		m_function.setExpression(2, "r*(log(tan(v/2))+2*cos(v)/(1+u*u*sin(v)*sin(v)))");
		m_function.addParameter("r", m_radius.getValue());
		setFunction(m_function);
		useFunctionExpression(false);
	}

	/**
	 * Compute the coordinates of the surface point at (u,v).
	 */
	public boolean calc_f(PdVector p, double u, double v) {
		double r = m_radius.getValue();
		double s = Math.sin(v);
		double d = 1.+u*u*s*s;
		p.set(2.*r*s*(Math.cos(u)+u*Math.sin(u))/d,
			  2.*r*s*(Math.sin(u)-u*Math.cos(u))/d,
			  r*(Math.log(Math.tan(v/2.))+2.*Math.cos(v)/d));
		return true;
	}
}
