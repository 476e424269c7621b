/*
 * Tests PuComplex arithmetic, checking that static operations leave their arguments unchanged and
 * that in-place ones return the object, so calls chain.
 */
package jv.number;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PuComplexTest {

	private static void assertComplex(double re, double im, PuComplex z) {
		assertEquals(re, z.re, 1.e-12);
		assertEquals(im, z.im, 1.e-12);
	}

	@Test
	public void arithmetic() {
		assertComplex(-1., 0., PuComplex.sqr(PuComplex.I));
		PuComplex a = new PuComplex(1., 2.), b = new PuComplex(-3., 0.5);
		// (1+2i)(-3+0.5i) = -3 + 0.5i - 6i + i^2 = -4 - 5.5i.
		assertComplex(-4., -5.5, PuComplex.mult(a, b));
		assertComplex(4., 1.5, PuComplex.sub(a, b));
		assertComplex(1., 2., a);
		assertComplex(-3., 0.5, b);
		// In-place operations agree with the static ones and return this.
		PuComplex c = new PuComplex(a);
		assertComplex(-4., -5.5, c.mult(b));
		c.div(b);
		assertComplex(1., 2., c);
		// From 1+2i: adding -3+0.5i gives -2+2.5i, subtracting 1 gives -3+2.5i, adding 2 gives
		// -1+2.5i.
		c.add(b).sub(1.).add(2.);
		assertComplex(-1., 2.5, c);
		assertComplex(2., 4., PuComplex.mult(a, 2.));
		// (1+2i)^2 = -3+4i, and times 1+2i this gives -3 - 6i + 4i - 8 = -11 - 2i.
		assertComplex(-11., -2., PuComplex.pow(a, 3.));
		assertComplex(0., 2., PuComplex.polarToRect(2., Math.PI / 2.));
		// The Weierstrass integrands f(1-g^2), i f(1+g^2), 2fg are isotropic: their squares sum to 0.
		PuComplex f = new PuComplex(0.3, -1.), g = new PuComplex(2., 0.7);
		PuComplex x = PuComplex.mult(f, PuComplex.sub(PuComplex.ONE, PuComplex.sqr(g)));
		PuComplex y = PuComplex.mult(PuComplex.I, PuComplex.mult(f, PuComplex.add(PuComplex.ONE, PuComplex.sqr(g))));
		PuComplex z = PuComplex.mult(PuComplex.mult(f, g), 2);
		PuComplex sum = PuComplex.add(PuComplex.add(PuComplex.sqr(x), PuComplex.sqr(y)), PuComplex.sqr(z));
		assertComplex(0., 0., sum);
		assertComplex(0., 0., PuComplex.ZERO);
		assertComplex(1., 0., PuComplex.ONE);
	}
}
