package vgp.minimal.weier;

import jv.number.PuComplex;
import jv.vecmath.PiVector;

/**
 * Enneper's surface from the Weierstrass data f = 1, g = z, integrated to
 * (z - z^3/3, i(z + z^3/3), z^2). One part on the square [0,R]x[0,R] of the first quadrant: its
 * sides on the axes map to curves in the planes x = 0 and y = 0, so user reflections in these
 * sides continue the surface to the other quadrants.
 */
public class PgWeierstrass_Enneper extends PgWeierstrassDescr {

	/** Side length R of the square domain. */
	protected static final double SIZE = 1.5;
	/** Number of grid lines in each direction. */
	protected static final int NUM_LINES = 9;

	/** Create the descriptor. */
	public PgWeierstrass_Enneper() {
		super();
		if (getClass() == PgWeierstrass_Enneper.class)
			init();
	}

	/** Set the bounds of the integration discretisation and the conjugation angle in degrees. */
	public void init() {
		super.init();
		m_intDiscr.setDefBounds(1, 10, 1, 2);
		m_intDiscr.setDefValue(4);
		m_intDiscr.init();
		m_conjugation.setDefBounds(0., 360., 1., 15.);
		m_conjugation.setDefValue(0.);
		m_conjugation.init();
		addParameter(m_intDiscr);
		addParameter(m_conjugation);
	}

	/** Get the name of the surface. */
	public String getName() {
		return "Enneper";
	}

	/** Get the number of grid lines along u. */
	public int getNumULines(PiVector vec, int num) {
		return NUM_LINES;
	}

	/** Get the number of grid lines along v. */
	public int getNumVLines(PiVector vec, int num) {
		return NUM_LINES;
	}

	/** Get the lower bound of u. */
	public double getUMin(PiVector vec, int num) {
		return 0.;
	}

	/** Get the upper bound of u. */
	public double getUMax(PiVector vec, int num) {
		return SIZE;
	}

	/** Get the lower bound of v. */
	public double getVMin(PiVector vec, int num) {
		return 0.;
	}

	/** Get the upper bound of v. */
	public double getVMax(PiVector vec, int num) {
		return SIZE;
	}

	/** Weierstrass function f = 1. */
	public PuComplex f(PiVector p, int part, PuComplex z) {
		return new PuComplex(1., 0.);
	}

	/** Weierstrass function g = z. */
	public PuComplex g(PiVector p, int part, PuComplex z) {
		return new PuComplex(z);
	}
}
