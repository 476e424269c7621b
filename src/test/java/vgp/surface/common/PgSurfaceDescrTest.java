/*
 * Checks parametrised surface descriptors created by class name. For each one, the coded calc_f
 * must agree with the descriptor's own function expression evaluated through eval. Its analytic
 * first and second derivatives must agree with central finite differences. NAMES, UV, descr and
 * assertClose are also used by PjSurfaceTest.
 */
package vgp.surface.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import jv.number.PuDouble;
import jv.object.PsUtil;
import jv.vecmath.PdVector;

public class PgSurfaceDescrTest {

	static final String[] NAMES = {"Boy", "Catalan", "CatenoidHelicoid", "Cliffordtorus", "Henneberg",
		"Hopftorus", "HyperbolicHelicoid", "HyperbolicParaboloid", "HyperboloidType",
		"StereographicSphere", "Torus", "UpperHyperboloid", "Kuen"};
	static final double[][] UV = {{0.3, 0.7}, {1.1, -0.4}, {-0.8, 1.3}};

	static PgSurfaceDescr descr(String name) {
		// The full class name is BASE_SURFACE_NAME followed by the short name, created
		// reflectively.
		return (PgSurfaceDescr)PsUtil.newInstance(PjSurface.BASE_SURFACE_NAME + name);
	}

	static PdVector f(PgSurfaceDescr d, double u, double v) {
		PdVector p = new PdVector(d.getDimOfSurface());
		d.calc_f(p, u, v);
		return p;
	}

	static void assertClose(String msg, PdVector a, PdVector b, double tol) {
		for (int k = 0; k < a.getSize(); k++)
			assertEquals(msg + " [" + k + "]", a.m_data[k], b.m_data[k], tol * (1. + Math.abs(a.m_data[k])));
	}

	@Test
	public void calcFAgreesWithExpressions() {
		for (String name : NAMES) {
			PgSurfaceDescr d = descr(name);
			// Descriptors without a function expression have nothing to compare and are skipped.
			if (d.m_function == null)
				continue;
			for (double[] uv : UV) {
				double v = name.equals("Kuen") ? Math.abs(uv[1]) : uv[1];
				PdVector p = f(d, uv[0], v);
				PdVector q = new PdVector(d.getDimOfSurface());
				// Expression mode is switched on only around eval and off again, leaving the
				// descriptor on its coded path.
				d.useFunctionExpression(true);
				d.eval(q, uv[0], v);
				d.useFunctionExpression(false);
				assertClose(name, p, q, 1.e-12);
			}
		}
	}

	@Test
	public void analyticDerivativesAgreeWithFiniteDifferences() {
		String[] names = {"Catalan", "CatenoidHelicoid", "Henneberg", "HyperbolicParaboloid", "Torus"};
		// With h = 1e-4 a central difference has error on the order of h² = 1e-8, well inside the
		// 1e-6 tolerance.
		double h = 1.e-4;
		for (String name : names) {
			PgSurfaceDescr d = descr(name);
			// Only descriptors that have an "Associate Family" parameter get it set.
			PuDouble a = (PuDouble)d.getParameter("Associate Family");
			if (a != null) {
				// Away from 0 and pi/2, so both halves of the associate family count.
				a.setValue(0.7);
				a.update(a);
			}
			for (double[] uv : UV) {
				double u = uv[0], v = uv[1];
				PdVector fu = diff(f(d, u + h, v), f(d, u - h, v), 2 * h);
				PdVector fv = diff(f(d, u, v + h), f(d, u, v - h), 2 * h);
				assertClose(name + " dU", d.calc_df_dU(u, v), fu, 1.e-6);
				assertClose(name + " dV", d.calc_df_dV(u, v), fv, 1.e-6);
				assertClose(name + " dUdU", d.calc_ddf_dUdU(u, v), diff(d.calc_df_dU(u + h, v), d.calc_df_dU(u - h, v), 2 * h), 1.e-6);
				assertClose(name + " dVdV", d.calc_ddf_dVdV(u, v), diff(d.calc_df_dV(u, v + h), d.calc_df_dV(u, v - h), 2 * h), 1.e-6);
				assertClose(name + " dUdV", d.calc_ddf_dUdV(u, v), mixed(d, u, v, h), 1.e-5);
			}
		}
	}

	/**
	 * Returns (a - b)/h on a clone, leaving a unchanged; callers pass 2h for central differences.
	 */
	static PdVector diff(PdVector a, PdVector b, double h) {
		PdVector d = (PdVector)a.clone();
		d.sub(b);
		d.multScalar(1. / h);
		return d;
	}

	static PdVector mixed(PgSurfaceDescr d, double u, double v, double h) {
		// Mixed derivative: [f(u+h,v+h) - f(u+h,v-h) - f(u-h,v+h) + f(u-h,v-h)] / (4h²), built
		// from two scaled differences.
		PdVector m = diff(f(d, u + h, v + h), f(d, u + h, v - h), 4 * h * h);
		m.sub(diff(f(d, u - h, v + h), f(d, u - h, v - h), 4 * h * h));
		return m;
	}
}
