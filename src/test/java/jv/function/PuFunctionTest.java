/*
 * Tests PuFunction evaluation with named variables, a changed number of variables and named
 * parameters, and uses PnRootFinder to find where a function takes a level on a segment.
 */
package jv.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jvx.numeric.PnRootFinder;

public class PuFunctionTest {

	@Test
	public void evaluatesExpressionsWithVariablesAndParameters() {
		PuFunction f = new PuFunction(3, 1);
		f.setVariables(new String[] {"u", "v", "w"});
		f.setExpression("u*u+v*v+w*w");
		assertEquals(14., f.eval(0, new double[] {1., 2., 3.}), 0.);
		// The point on a segment where the function takes a level.
		double[] p = PnRootFinder.findValue(f, new double[] {0., 0., 0.}, new double[] {2., 2., 1.}, 1.);
		// Along the segment from the origin to (2,2,1) the function equals 9s^2, so level 1 is
		// reached at s = 1/3, where u = 2/3.
		assertEquals(1., f.eval(0, p), 1.e-12);
		assertEquals(2. / 3., p[0], 1.e-12);

		f.setNumVariables(4);
		f.setVariables(new String[] {"u0", "u1", "u2", "u3"});
		f.setExpression("u0*u0+u1*u1+u2*u2+u3*u3");
		assertEquals(30., f.eval(0, new double[] {1., 2., 3., 4.}), 0.);
		// Two values for four variables give NaN, not an exception.
		assertTrue(Double.isNaN(f.eval(0, new double[] {1., 2.})));

		PuFunction torus = new PuFunction(2, 3);
		torus.setExpression(0, "cos(u)*(tr*cos(v)+ir)");
		torus.setExpression(1, "sin(u)*(tr*cos(v)+ir)");
		torus.setExpression(2, "tr*sin(v)");
		torus.addParameter("ir", 2.);
		torus.addParameter("tr", 1.);
		double[] uv = {Math.PI / 2., Math.PI};
		// At u = pi/2, v = pi the y coordinate is 1*(1*cos(pi)+2) = 1; with tr = 0.5 it becomes
		// 1.5.
		assertEquals(1., torus.eval(1, uv), 1.e-12);
		assertTrue(torus.setParameter("tr", 0.5));
		assertEquals(1.5, torus.eval(1, uv), 1.e-12);
		assertEquals(0.5, torus.eval(2, new double[] {0., Math.PI / 2.}), 1.e-12);
		torus.setExpression(2, "tr*sin(v)+pi");
		assertEquals(Math.PI, torus.eval(2, new double[] {0., 0.}), 1.e-12);
	}
}
