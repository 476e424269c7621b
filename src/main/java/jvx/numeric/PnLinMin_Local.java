package jvx.numeric;

import jv.object.PsDebug;
import jv.vecmath.PdVector;
import jv.vecmath.PuMath;

/**
 * Minimizes a function along the line pt + x*xi. mnbrak brackets the minimum and dbrent refines
 * it. m_xt and m_df are scratch vectors reused by every evaluation, so setDim must match the
 * length of pt and xi before a search.
 */
final class PnLinMin_Local {

	protected static double	ITMAX	= 100.0;
	protected static double	ZEPS	= 1.0E-14;

	protected double		m_xmin;

	protected PdVector		m_xt;
	protected PdVector		m_df;

	protected int			m_dim;

	protected static double	GLIMIT	= 100.0;
	protected static double	TINY	= 1.0E-14;

	public double			m_ax;
	public double			m_bx;
	public double			m_cx;

	protected double		m_fa;
	protected double		m_fb;
	protected double		m_fc;

	protected double f1dim(double x, PdVector pt, PdVector xi,
		PnFunction function) {

		for (int j = 0; j < m_dim; j++)
			m_xt.m_data[j] = pt.m_data[j] + x * xi.m_data[j];

		return function.eval(m_xt);
	}

	protected double df1dim(double x, PdVector pt, PdVector xi,
		PnFunction function) {

		for (int j = 0; j < m_dim; j++)
			m_xt.m_data[j] = pt.m_data[j] + x * xi.m_data[j];

		function.evalGradient(m_xt, m_df);

		double sum = 0.0;

		// Directional derivative of f(pt + x*xi) with respect to x, i.e. the gradient dotted with
		// xi. Gradient (2, 0) and xi (1, 1) give 2.
		for (int j = 0; j < m_dim; j++)
			sum += m_df.m_data[j] * xi.m_data[j];

		return sum;
	}

	/**
	 * Constructor
	 */
	public PnLinMin_Local() {

		m_xt = new PdVector();
		m_df = new PdVector();
	}

	/**
	 * Given an initial point pt m_dim-dimensional, and a direction xi m_dim-dimensional,
	 * find the minimum of the function func(vector pt) along the direction
	 * xi from pt, and replace pt by the minimum pt. xi is also replaced
	 * by the actual vector displacement that pt was moved. Also returned as
	 * fret is the value of the function at the returned location pt. This is
	 * actually all accomplished by calling the routines mnbrak and dbrent.
	 */
	public double dlinmin(double gradtol, PdVector pt, PdVector xi,
		PnFunction function) {

		// Brackets from x = 0 (pt itself) and x = 1 (pt + xi), so the length of xi sets the first
		// step.
		mnbrak(0.0, 1.0, pt, xi, function);

		double fret = dbrent(m_ax, m_bx, m_cx, gradtol, pt, xi, function);

		// xi becomes the displacement m_xmin*xi and pt moves by it; both are changed in place.
		for (int j = 0; j < m_dim; j++) {
			xi.m_data[j] *= m_xmin;
			pt.m_data[j] += xi.m_data[j];
		}

		return fret;
	}

	/**
	 * Given a function f1dim, and a bracketing triplet of abscissas ax, bx, cx
	 * (such that bx is between ax and cx, and f(bx) is less then both f(ax) and
	 * f(cx)), this routine isolates the minimum to fractional precision of
	 * about tol using a modification of Brent's method that uses derivatives.
	 * The abscissa of the minimum is returned as xmin, and the minimum function
	 * value is returned as dbrent, the returned function value.
	 */
	protected double dbrent(double ax, double bx, double cx, double tol,
		PdVector pt, PdVector xi, PnFunction function) {

		boolean ok1;
		boolean ok2;

		double d = 0.0;
		double a = (ax < cx) ? ax : cx;
		double b = (ax > cx) ? ax : cx;
		double v = bx;
		double w = v;
		double x = v;
		// e holds the step before last. Starting at 0 makes the first step a bisection.
		double e = 0.0;

		double fx = f1dim(x, pt, xi, function);
		double fv = fx;
		double fw = fx;

		double dx = df1dim(x, pt, xi, function);
		double dv = dx;
		double dw = dx;

		int iter;
		for (iter = 0; iter < ITMAX; iter++) {

			if (!function.isEvaluable()) {
				m_xmin = x;
				return fx;
			}

			double xm = 0.5 * (a + b);
			double tol1 = tol * Math.abs(x) + ZEPS;
			double tol2 = 2.0 * tol1;

			// Converged once [a, b] has shrunk to about 2*tol1 around x. With tol = 1e-4 and x =
			// 1, tol1 is about 1e-4.
			if (Math.abs(x - xm) <= tol2 - 0.5 * (b - a)) {
				m_xmin = x;
				return fx;
			}

			if (Math.abs(e) > tol1) {

				double d1 = 2.0 * (b - a);
				double d2 = d1;

				// Secant estimates of the derivative root from w and v. Equal derivatives would
				// divide by zero, so d1 and d2 then keep 2*(b-a), which lies outside (a, b) and is
				// rejected.
				if (dw != dx)
					d1 = (w - x) * dx / (dx - dw);

				if (dv != dx)
					d2 = (v - x) * dx / (dx - dv);

				double u1 = x + d1;
				double u2 = x + d2;

				// A trial step is accepted only if it lands inside (a, b) and moves against the
				// derivative, i.e. downhill.
				ok1 = ((a - u1) * (u1 - b) > 0.0) && (dx * d1 <= 0.0);
				ok2 = ((a - u2) * (u2 - b) > 0.0) && (dx * d2 <= 0.0);

				double olde = e;

				e = d;

				if (!ok1 && !ok2)
					d = 0.5 * (e = (dx >= 0.0 ? a - x : b - x));
				else {

					if (ok1 && ok2)
						d = (Math.abs(d1) < Math.abs(d2)) ? d1 : d2;
					else if (ok1)
						d = d1;
					else
						d = d2;

					// A step that is not below half the step before last falls back to bisection,
					// which keeps the interval shrinking.
					if (Math.abs(d) <= Math.abs(0.5 * olde)) {
						u1 = x + d;
						if (u1 - a < tol2 || b - u1 < tol2)
							d = PuMath.sign(tol1, xm - x);
					}
					else
						d = 0.5 * (e = (dx >= 0.0 ? a - x : b - x));
				}
			}

			else
				d = 0.5 * (e = (dx >= 0.0 ? a - x : b - x));

			double u;
			double fu;
			if (Math.abs(d) >= tol1) {

				u = x + d;
				fu = f1dim(u, pt, xi, function);
			}
			else {

				// Steps shorter than tol1 are rounded up to tol1. If even that step goes uphill, x
				// is taken as the minimum.
				u = x + PuMath.sign(tol1, d);
				fu = f1dim(u, pt, xi, function);
				if (fu > fx) {
					m_xmin = x;
					return fx;
				}
			}

			double du = df1dim(u, pt, xi, function);

			// x is always the best point, w the second best and v the previous w; [a, b] keeps x
			// inside.
			if (fu <= fx) {

				if (u >= x)
					a = x;
				else
					b = x;

				v = w;
				w = x;
				x = u;
				fv = fw;
				fw = fx;
				fx = fu;
				dv = dw;
				dw = dx;
				dx = du;
			}
			else {

				if (u < x)
					a = u;
				else
					b = u;

				if (fu <= fw || w == x) {

					v = w;
					w = u;
					fv = fw;
					fw = fu;
					dv = dw;
					dw = du;
				}
				else if (fu < fv || v == x || v == w) {

					v = u;
					fv = fu;
					dv = du;
				}
			}
		}

		PsDebug
			.warning("Too many iterations=" + (iter + 1) + " in routine DBRENT");

		m_xmin = x;
		return fx;
	}

	public void setDim(int dim) {

		if (m_dim == dim)
			return;

		m_dim = dim;

		m_xt.setSize(m_dim);
		m_df.setSize(m_dim);
	}

	/**
	 * Given a function func, and given distinct initial points ax and bx, this
	 * routine searches in the downhill direction (defined by the function as
	 * evaluated at the initial points) and returns new points ax, bx, cx that
	 * bracket a minimum of the function. Also returned are the function values
	 * at the three points, fa, fb, and fc.
	 */

	public void mnbrak(double ax, double bx, PdVector pt, PdVector xi,
		PnFunction function) {

		double ulim;
		double r;
		double q;

		double u;
		double fu;

		m_ax = ax;
		m_bx = bx;

		m_fa = f1dim(m_ax, pt, xi, function);
		m_fb = f1dim(m_bx, pt, xi, function);

		// Swapped so that the search runs downhill from m_ax to m_bx.
		if (m_fb > m_fa) {

			double dum = m_ax;
			m_ax = m_bx;
			m_bx = dum;

			dum = m_fb;
			m_fb = m_fa;
			m_fa = dum;
		}

		// Magnification by the golden ratio.
		m_cx = m_bx + 1.618033988749895 * (m_bx - m_ax);
		m_fc = f1dim(m_cx, pt, xi, function);

		// There is no iteration cap: the loop ends only once m_fc is not below m_fb, which then
		// brackets a minimum.
		while (m_fb > m_fc) {

			r = (m_bx - m_ax) * (m_fb - m_fc);
			q = (m_bx - m_cx) * (m_fb - m_fa);

			// Parabolic extrapolation through a, b and c. TINY keeps the denominator nonzero while
			// preserving the sign of q - r.
			u = m_bx
				- ((m_bx - m_cx) * q - (m_bx - m_ax) * r)
				/ (2.0 * PuMath.sign(Math.max(Math.abs(q - r), TINY), (q - r)));

			// A parabolic step may reach at most GLIMIT times the current b-to-c distance beyond
			// b.
			ulim = m_bx + GLIMIT * (m_cx - m_bx);

			if ((m_bx - u) * (u - m_cx) > 0.0) {

				fu = f1dim(u, pt, xi, function);

				if (fu < m_fc) {

					m_ax = m_bx;
					m_bx = u;
					m_fa = m_fb;
					m_fb = fu;
					return;
				}
				else if (fu > m_fb) {

					m_cx = u;
					m_fc = fu;
					return;
				}

				u = m_cx + 1.618033988749895 * (m_cx - m_bx);
				fu = f1dim(u, pt, xi, function);
			}
			else if ((m_cx - u) * (u - ulim) > 0.0) {

				fu = f1dim(u, pt, xi, function);

				if (fu < m_fc) {

					m_bx = m_cx;
					m_cx = u;
					u = m_cx + 1.618033988749895 * (m_cx - m_bx);

					m_fb = m_fc;
					m_fc = fu;
					fu = f1dim(u, pt, xi, function);
				}
			}
			else if ((u - ulim) * (ulim - m_cx) >= 0.0) {

				u = ulim;
				fu = f1dim(u, pt, xi, function);
			}
			else {

				u = m_cx + 1.618033988749895 * (m_cx - m_bx);
				fu = f1dim(u, pt, xi, function);
			}

			// Drops the oldest point and continues from (b, c, u).
			m_ax = m_bx;
			m_bx = m_cx;
			m_cx = u;

			m_fa = m_fb;
			m_fb = m_fc;
			m_fc = fu;
		}
	}

}
