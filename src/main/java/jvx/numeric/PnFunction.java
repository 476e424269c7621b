package jvx.numeric;

import jv.object.PsObject;
import jv.vecmath.PdVector;

/**
 * Real function of a vector with gradient, as minimised by PnConjugateGradient. A function may
 * mark itself as not evaluable, e.g. when a degenerate argument occurred during a line search;
 * the minimiser then returns and enables it again.
 */
public abstract class PnFunction extends PsObject {

	/** Flag whether the function can be evaluated. */
	protected boolean m_bEvaluable = true;

	/** Evaluate the function at x. */
	public abstract double eval(PdVector x);

	/** Compute the gradient at x into g (of the size of x) and return it. */
	public abstract PdVector evalGradient(PdVector x, PdVector g);

	/** Check whether the function can be evaluated. */
	public boolean isEvaluable() {
		return m_bEvaluable;
	}

	/** Enable or disable evaluation. */
	public void enableEvaluation(boolean flag) {
		m_bEvaluable = flag;
	}
}
