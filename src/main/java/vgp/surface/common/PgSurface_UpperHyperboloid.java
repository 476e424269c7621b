package vgp.surface.common;

import jv.number.PuDouble;
import jv.vecmath.PdVector;
import jv.vecmath.PuMath;

/**
 * Upper sheet of hyperboloid.<p>
 *
 * This surface is the upper sheet of a hyperboloid of two sheets.<p>
 *
 */


public class PgSurface_UpperHyperboloid extends PgSurfaceDescr {

	// default parameter values

	private double m_defWaist = 1.;
	private double m_defAngle = Math.PI / 2.;

									 
	// surface parameters

	protected PuDouble  m_waist;  // waist
	protected PuDouble  m_angle;  // opening angle


	public PgSurface_UpperHyperboloid() {
		setName("UpperHyperboloid");
		m_waist = new PuDouble("Waist Radius", this);
		m_angle = new PuDouble("Opening Angle", this);
		// call init() only if this class is not subclassed
		if (getClass() == PgSurface_UpperHyperboloid.class)
		{
			init();
		}
	}


	public boolean isVPeriodic() {
		if (getVMax()-getVMin() >= 2 * Math.PI) return true;
		else return false;
	}


	public boolean update(Object event) {
		if (event == m_waist) {
			return(super.update(null));	// update geometry;
		} else if (event == m_angle) {
			return(super.update(null));	// update geometry;
		} else {
			 return(super.update(event));
		}
	}

	public void init() {
		super.init();
		setSize(0, -Math.PI, 2, Math.PI);
		setDiscr(17, 33);

		// initialize parameters
		m_waist.setDefBounds(.2, 2, .02, .1);
		m_waist.setDefValue(m_defWaist);
		m_waist.init();
		addParameter(m_waist);

		m_angle.setDefBounds(.001, 3, .02 * Math.PI, .1 * Math.PI);
		m_angle.setDefValue(m_defAngle);
		m_angle.init();
		addParameter(m_angle);

	}

	/** Calculate coordinate.
	 * @param vecXyz store result
	 * @param u parameter in u-direction
	 * @param v parameter in v-direction
	 */
	public boolean calc_f(PdVector vecXyz, double u, double v) {

		// alpha = cot(angle/2), so the asymptotic cone has the given opening angle, and the
		// default π/2 gives alpha = 1. The lower bound of .001 keeps tan away from zero.
		double alpha = 1. / Math.tan(m_angle.getValue() / 2.);
		double beta = m_waist.getValue();
		double smin = Math.log(Math.sqrt(2. / (1 + alpha * alpha)) / beta);


		double umax = getUMax();
		double umin = getUMin();
		// The bounds are swapped without a temporary so that umin <= umax before t is computed.
		if (umax < umin) {
			double tmp = umax + umin;
			umin = tmp - umin;
			umax = tmp - umin;
		}
		double t  = (u - umin) / (umax - umin);

		double delta = 5;
		// This is a logistic weight in beta·alpha. It equals 0.5 at the defaults, where beta·alpha
		// = 1 and smin = 0, so the u bounds stay unchanged; for example, umax = 2 stays 2.
		double weight = 1. / (Math.exp(delta * (beta * alpha  - 1.)) + 1);

		// A bound equal to 0 is left unchanged, so a domain that starts at 0 keeps the apex.
		if (umax > 0.0) {
			umax = umax / beta / alpha * (1 - weight)
				+ (umax + smin) * weight;
		} else if (umax < 0.0) {
			umax = umax / beta / alpha * (1 - weight)
				+ (umax - smin) * weight;
		}
		if (umin > 0.0) {
			umin = umin / beta / alpha * (1 - weight)
				+ (umin + smin) * weight;
		} else if (umin < 0.0) {
			umin = umin / beta / alpha * (1 - weight)
				+ (umin - smin) * weight;
		}

		u = umin + t * (umax-umin);
		// Every point satisfies (z/(alpha·beta))² - (x²+y²)/beta² = 1. At u = 0 this is the apex,
		// at height alpha·beta.
		vecXyz.set(PuMath.sinh(u) * Math.sin(v),
					PuMath.sinh(u) * Math.cos(v),
					PuMath.cosh(u)*alpha
					);
		vecXyz.multScalar(beta);

		return true;
	}

}
