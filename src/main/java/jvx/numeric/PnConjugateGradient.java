package jvx.numeric;

import java.io.Serializable;

import jv.object.PsDebug;
import jv.vecmath.PdVector;

/**
 * Minimization of a function in N-dimensions using conjugate gradients
 */
public class PnConjugateGradient implements Serializable {
  /**
   * Maximal number of iterations (100).
   */
  protected static int ITMAX = 100;
  /**
   * EPS keeps the relative stopping test meaningful when both function values are zero.
   */
  protected static double EPS = 1.0e-14;

  private int m_iter = 0;       //number of iterations, set by method dfrprmn
  protected int m_size;         //size of the local vectors m_g ,m_h ,m_xi
  protected PnLinMin_Local m_linmin = new PnLinMin_Local();
  protected PdVector m_g = new PdVector();
  protected PdVector m_h = new PdVector();
  protected PdVector m_xi = new PdVector();
  protected boolean m_bStopped = false;

  public PnConjugateGradient() {
  }

  /**
   * Find line minima of function depending on n parameters.
   */
  public double dfrprmn(PdVector p,double ftol,PnFunction f) {
    double fp,gg,gam,dgg;

    m_bStopped = false;
    m_iter = 0;
    if (p == null)
      return 0.;
    if (m_size != p.getSize())   //set the size of local vectors m_g ,m_h ,m_xi
      setSize(p.getSize());

   //initial gradient and function value
    f.evalGradient(p,m_xi);
    fp = f.eval(p);
    for (int j = 0; j < m_size; j++) {
      // g is the negative gradient. The first search direction is plain steepest descent.
      m_g.m_data[j] = -m_xi.m_data[j];
      m_xi.m_data[j] = m_h.m_data[j] = m_g.m_data[j];
    }
    for (int its = 1; its <= ITMAX; its++) {
      m_iter = its;
      double fret = m_linmin.dlinmin(ftol,p,m_xi,f);

      // If f reports that it can't be evaluated, the flag is re-enabled and the last line minimum
      // is returned.
      if (!f.isEvaluable()) {
        f.enableEvaluation(true);
        return fret;
      }

      // This is the relative stopping test. Example: fret = 1, fp = 1.000001, ftol = 1e-6 gives
      // 2e-6 <= 2.000001e-6, so it stops.
      if (2. * Math.abs(fret - fp) <= ftol*(Math.abs(fret)+Math.abs(fp)+EPS)) {
        return fret;
      }
      f.evalGradient(p,m_xi);     //  Calculate gradient at new point.
      fp = f.eval(p);
      gg = dgg = 0.;
      for (int j = 0; j < m_size; j++) {
        gg += m_g.m_data[j] * m_g.m_data[j];
        // m_xi holds the new gradient and m_g the old negative gradient, so gam = (grad_new -
        // grad_old)·grad_new / |grad_old|².
        dgg += (m_xi.m_data[j] + m_g.m_data[j]) * m_xi.m_data[j]; // This statement for Polak-Ribiere.
      }
      // A zero previous gradient means an exact stationary point was reached.
      if (gg == 0.)
        return fret;
      gam = dgg / gg;
      for (int j = 0; j < m_size; j++) {
        m_g.m_data[j] = -m_xi.m_data[j];
        m_xi.m_data[j] = m_h.m_data[j] = m_g.m_data[j] + gam * m_h.m_data[j];
      }
      // The flag is only reset at the start here. Setting it elsewhere ends the loop after the
      // current step.
      if (m_bStopped) {
        PsDebug.warning("stopped by hand = "+m_iter);
        return fp;
      }
    }
    PsDebug.warning("too many iterations = "+m_iter);
    return fp;
  }

  protected void setSize(int newsize) {
    m_size = newsize;
    m_linmin.setDim(m_size);
    m_g.setSize(m_size);
    m_h.setSize(m_size);
    m_xi.setSize(m_size);
  }

  public int getNumIterations() {
    return m_iter;
  }
}
