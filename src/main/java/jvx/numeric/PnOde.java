package jvx.numeric;

import jv.object.PsDebug;
import jv.object.PsObject;

/**
 * Ordinary differential equation y' = f(x, y) of a given order, the number of state values,
 * with initial data and a classical fourth order Runge-Kutta step. Subclasses give f in
 * diffEquation; this class has f = 0, whose solutions are constant.
 */
public class PnOde extends PsObject {

	/** Order of the equation, the number of state values. */
	protected int m_order;
	/** Initial argument. */
	protected double m_x0;
	/** Initial state y(x0). */
	protected double[] m_y0;
	/** Step size. */
	protected double m_stepSize;
	/** Length of the interval to solve on. */
	protected double m_length;

	/** Create an equation; subclasses call init themselves. */
	public PnOde() {
		if (getClass() == PnOde.class)
			init();
	}

	/** Set the order, the number of state values. */
	public void setOrder(int order) {
		if (order < 0) {
			PsDebug.warning("negative order " + order);
			return;
		}
		m_order = order;
	}


	/** Store the initial argument, a copy of the initial state, the step size and the length. */
	public void setInitialData(double x0, double[] y0, double stepSize, double length) {
		if (y0 == null) {
			PsDebug.warning("initial state is null");
			return;
		}
		m_x0 = x0;
		m_y0 = (double[])y0.clone();
		m_stepSize = stepSize;
		m_length = length;
	}

	/** Compute the derivative dy = f(x, y) into dy, which has the length of y and comes zeroed; here f = 0. */
	public void diffEquation(double x, double[] y, double[] dy) {
		for (int i = 0; i < dy.length; i++)
			dy[i] = 0.;
	}

	/**
	 * One classical Runge-Kutta step of size h from (x, y) into yOut (which may be y). The first
	 * stage evaluates f on y itself, so changes of diffEquation to y pass into the step.
	 */
	public static void rungeKutta(PnOde ode, double x, double[] y, double h, double[] yOut) {
		if (ode == null || y == null || yOut == null || yOut.length < y.length) {
			PsDebug.warning("missing equation or state arrays");
			return;
		}
		int n = y.length;
		double[] k1 = new double[n], k2 = new double[n], k3 = new double[n], k4 = new double[n];
		double[] yt = new double[n];
		ode.diffEquation(x, y, k1);
		for (int i = 0; i < n; i++)
			yt[i] = y[i] + 0.5 * h * k1[i];
		ode.diffEquation(x + 0.5 * h, yt, k2);
		for (int i = 0; i < n; i++)
			yt[i] = y[i] + 0.5 * h * k2[i];
		ode.diffEquation(x + 0.5 * h, yt, k3);
		for (int i = 0; i < n; i++)
			yt[i] = y[i] + h * k3[i];
		ode.diffEquation(x + h, yt, k4);
		for (int i = 0; i < n; i++)
			yOut[i] = y[i] + h / 6. * (k1[i] + 2. * k2[i] + 2. * k3[i] + k4[i]);
	}
}
