package vgp.surface.common;

/**
 * Integrals of profile curves of surfaces of revolution.
 */
public class PuSurfaceMath {

	/**
	 * Height c + integral from a to b of sqrt(1 - sinh(t)^2/4) dt of the profile curve, in arc
	 * length t, of the surface of revolution of constant curvature -1 of hyperboloid type with
	 * waist radius 1/2. Simpson's rule with steps of at most h; where the radicand is negative the
	 * integrand is 0. A step h of 0 gives c.
	 */
	public static double I3(double a, double b, double c, double h) {
		if (h <= 0. || a == b)
			return c;
		int n = 2 * (int)Math.ceil(Math.abs(b - a) / (2. * h));
		double s = (b - a) / n;
		double sum = integrandI3(a) + integrandI3(b);
		for (int i = 1; i < n; i++)
			sum += (i % 2 == 1 ? 4. : 2.) * integrandI3(a + i * s);
		return c + sum * s / 3.;
	}

	private static double integrandI3(double t) {
		double sh = Math.sinh(t);
		return Math.sqrt(Math.max(0., 1. - sh * sh / 4.));
	}
}
