package jvx.numeric;

import jv.object.PsDebug;
import jv.vecmath.PdVector;

/**
 * PnBiconjugateGradient represents the Biconjugate gradient numerical solver to
 * iterative solve linear systems of the form {@latex.ilb %\begin {equation}
 * Ax=b \COMMA \end {equation}
 * } where given A is a {@link PnSparseMatrix matrix} of size $N \times N$ and x
 * and b are vectors of size $N$ or $N*Ndim$ respectively.<br>
 * <br>
 * This class is intended to solve these systems by using the Bicojugate
 * Gradient (BCG) algorithm.<br>
 * <br>
 * The class provides the possibilites to solve linear systems of the form with
 * multiple vectors associated, given by {@latex.ilb %\begin {equation} Ax = b
 * \COMMA \end {equation}
 * } where x and b are still vectors of size $Ndim * N *$.<br>
 */
public class PnBiconjugateGradient {

  /**
   * Algorithm specific storage for temporary storing result data and
   * intermediate results.
   */
  private PdVector m_p = new PdVector();
  private PdVector m_pp = new PdVector();
  private PdVector m_r = new PdVector();
  private PdVector m_rr = new PdVector();
  private PdVector m_z = new PdVector();
  private PdVector m_zz = new PdVector();

  private int m_size;

  /**
   * last actually estimated error.
   */
  private double m_err;
  /**
   * number of iterations.
   */
  private int m_iter;

  /**
   * 1 (default), 2, 3, 4.<br>
   * Corresponding cases: 1 : Estimates ||r||/||b||.<br>
   * 2 : Estimates ||inverse(M) *r|| / ||inverse(M)* b|| with inverse(M) given by
   * a diagonal preconditioner.<br>
   * 3,4: |Ax-b|_E. The methods used by itol 3 and 4 are minor modifications of
   * methods 1 and 2, in order to try to compensate for roundoff errors.<br>
   * See also: getConvergenceTest, setConvergenceTest.
   */
  private int m_itol = 1;

  /**
   * Maximal number of iterations before algorithm stops. (default 1000) See
   * also: getMaxNumIterations, setMaxNumIterations.
   */
  private int m_itmax = 1000;

  /**
   * Tolerance required to stop. (default 1.e-10) See also: setTolerance and
   * getTolerance.
   */
  private double m_tol = 1.e-10;

  /**
   * Length of vector elements. (default 1) See also: setDimension, getDimension.
   */
  private int m_dim = 1;

  /**
   * Epslilon value used by methods 3 and 4 to avoid roundoff issues. (default
   * 1.e-14) See also: setEPS, getEPS,
   */
  private double m_eps = 1.e-14;

  /**
   * boolean value to check if a pre conditioning should be performed (default:
   * false). See also: isUsingPrecondioning and usePreconditioning.
   */
  private boolean m_bUseJacobiPreCond = false;

  /**
   * Constructs an empty class.<br>
   */
  public PnBiconjugateGradient() {
  }

  /**
   * Retrieves the actual set tolerance value.<br>
   */
  public double getTolerance() {
    return m_tol;
  }

  /**
   * Returns the norm of the given vector v, depending on the given method itol
   * to chose which type of estimation should be performed. (2-norm for
   * itol&lt;=3; maximum norm for itol=4). See also: setConvergenceTest
   * and getConvergenceTest.
   */
  private double snrm(double v[], int itol) {
    int i;
    // The length comes from m_size * m_dim, not from v, so v must hold at least that many entries.
    // Entries past that count are ignored.
    int size = m_size * m_dim;
    double sum = 0.0;

    if (itol <= 3) {
      for (i = 0; i < size; i++) {
        sum += v[i] * v[i];
      }
      return Math.sqrt(sum);
    }

    // itol 4 uses the maximum norm. For v = (3, -4), the 2-norm is 5 and this branch returns 4.
    int isamax = 0;
    for (i = 0; i < size; i++) {
      if (Math.abs(v[i]) > Math.abs(v[isamax])) {
        isamax = i;
      }
    }
    return Math.abs(v[isamax]);
  }

  /**
   * Sets the maximal number of allowed iterations before to stop.<br>
   */
  public void setMaxNumIterations(int maxit) {
    m_itmax = maxit;
  }

  /**
   * Retrieves the maximal number of allowed iterations before to stop.<br>
   */
  public int getMaxNumIterations() {
    return m_itmax;
  }

  /**
   * Iterative solves given linear system of form {@latex.ilb %\begin {equation}
   * Ax=b \COMMA \end {equation}
   * } where given A is a {@link PnSparseMatrix matrix} of size $N \times N$ and x
   * and b are vectors of size $N$ or $N*Ndim$ respectively.<br>
   * <br>
   * As x a vector should be given with the correct size, which will be set
   * accordingly. b must be a vector of size at least $N*Ndim$.
   */
  public double linbcg(PnSparseMatrix matrix, PdVector x, PdVector b) {
    if (matrix == null) {
      PsDebug.warning("Cannot solve linear system given matrix is null.");
      // A return of -1 marks rejected input, which can't be confused with an error estimate, since
      // those are never negative.
      return -1.f;
    }
    if (x == null || b == null) {
      PsDebug.warning("Cannot solve linear system given vector is null.");
      return -1.f;
    }

    // Work vectors are reallocated when the node count of the matrix or the dimension changes.
    if (m_size != matrix.m_nop || m_p.getSize() != m_size * m_dim) {
      this.setSize(matrix.m_nop);
    }

    int size = m_size * m_dim;
    if (b.getSize() < size) {
      PsDebug
          .warning("Cannot solve linear system size of given vector b is to small.");
      return -1.f;
    }
    if (x.getSize() < size) {
      // x only ever grows. Its existing entries act as the initial guess for the iteration.
      x.setSize(size);
    }

    // A right-hand side with near-zero length gives x = 0 and error 0. This also avoids dividing
    // by a zero bnrm below.
    if (b.length() < 1.e-10) {
      x.setConstant(0.f);
      return 0.f;
    }

    // Preconditioning rescales the rows of the caller's matrix and b in place before the residual
    // is formed. Both stay changed after the call.
    if (m_bUseJacobiPreCond) {
      preconditionJacobiLeft(matrix, b, m_dim);
    }
    double ak, akden, bk, bknum, bkden = 0.0, bkm = 0.0, bnrm = 0.0;
    int j;

    // initialize iteration counter
    m_iter = 0;

    // calculate residual, r
    PnSparseMatrix.leftMult(matrix, x, m_r, m_dim);
    // r = b - A x. The shadow residual rr starts equal to r.
    for (j = 0; j < size; j++) {
      m_r.m_data[j] = b.m_data[j] - m_r.m_data[j];
      m_rr.m_data[j] = m_r.m_data[j];
    }

    // Calculate initial preconditioned residuum depending on method (search
    // in descritoin of setConvergencetesttest)
    if (m_itol == 1) {
      // norm of rhs
      bnrm = snrm(b.m_data, m_itol);
      PnSparseMatrix.diagonalSolve(matrix, m_z, m_r, m_dim);
    } else if (m_itol == 2) {
      PnSparseMatrix.diagonalSolve(matrix, m_z, b, m_dim);
      // calculate norm of preconditioned rhs
      bnrm = snrm(m_z.m_data, m_itol);
      PnSparseMatrix.diagonalSolve(matrix, m_z, m_r, m_dim);
    } else if (m_itol == 3 || m_itol == 4) {
      PnSparseMatrix.diagonalSolve(matrix, m_z, b, m_dim);
      // calculate norm of preconditioned rhs
      bnrm = snrm(m_z.m_data, m_itol);
      PnSparseMatrix.diagonalSolve(matrix, m_z, m_r, m_dim);
      // bkm holds the norm of the initial preconditioned residual. The first itol 3/4 error
      // estimate uses it as the previous norm.
      bkm = snrm(m_z.m_data, m_itol);
    } else {
      PsDebug.warning("Illegal itol in Method linbcg.");
      return -1;
    }

    // The counter is tested before it is incremented, so the body can run m_itmax + 1 times.
    while (m_iter <= m_itmax) {
      // increase actual number of iterations
      m_iter++;

      // calculate preconditioned residuum zz = M^-1 rr with the diagonal
      // preconditioner M = diag(A).
      PnSparseMatrix.diagonalSolve(matrix, m_zz, m_rr, m_dim);

      // Calculate numerator bknum = (z, rr)
      bknum = 0.f;
      for (j = 0; j < size; j++) {
        bknum += m_z.m_data[j] * m_rr.m_data[j];
      }
      //Im ersten Schritt, uebertrage z auf p und zz auf pp.

      if (m_iter == 1) {
        for (j = 0; j < size; j++) {
          m_p.m_data[j] = m_z.m_data[j];
          m_pp.m_data[j] = m_zz.m_data[j];
        }
      } else {
        //calculte bk.
        bk = bknum / bkden;
        //Calculate new search direction p and pp correct new search direction
        for (j = 0; j < size; j++) {
          // bk is the ratio of the current (z, rr) to the previous one. It mixes the old
          // directions into the new preconditioned residuals.
          m_p.m_data[j] = bk * m_p.m_data[j] + m_z.m_data[j];
          m_pp.m_data[j] = bk * m_pp.m_data[j] + m_zz.m_data[j];
        }
      }
      // Keep this numerator as the denominator of the next bk.
      bkden = bknum;

      // Compute ak, now z = A p.
      PnSparseMatrix.leftMult(matrix, m_p, m_z, m_dim);
      //calculete akden = (z, pp) in for loop
      akden = 0.f;
      // akden = (A p, pp). If it is zero, ak becomes infinite or NaN.
      for (j = 0; j < size; j++) {
        akden += m_z.m_data[j] * m_pp.m_data[j];
      }
      //calculte ak = bknum / akden.
      ak = bknum / akden;
      // zz = A^T pp
      PnSparseMatrix.rightMult(matrix, m_pp, m_zz, m_dim);
      //Update x and r and rr now with alpha as step size
      for (j = 0; j < size; j++) {
        // At this point z holds A p and zz holds A^T pp. z is reset to M^-1 r just below, and zz
        // is recomputed at the top of the loop.
        x.m_data[j] += ak * m_p.m_data[j];
        m_r.m_data[j] -= ak * m_z.m_data[j];
        m_rr.m_data[j] -= ak * m_zz.m_data[j];
      }

      // z = M^-1 r
      PnSparseMatrix.diagonalSolve(matrix, m_z, m_r, m_dim);

      //Method for convergence test is chosen.<br>
      if (m_itol == 1) {
        // itol=1: ||r|| / ||b||
        m_err = snrm(m_r.m_data, m_itol) / bnrm;
      } else if (m_itol == 2) {
        // itol=2: ||M^-1 r|| / ||M^-1 b||
        m_err = snrm(m_z.m_data, m_itol) / bnrm;
      } else if (m_itol == 3 || m_itol == 4) {
        // itol=3,4: estimated error of x relative to ||x||
        double zm1nrm = bkm;
        bkm = snrm(m_z.m_data, m_itol);
        // This branch runs only when the norm changed by more than m_eps relative to bkm. The
        // error is then extrapolated from the step length. Example: zm1nrm = 2, bkm = 1,
        // |ak|*||p|| = 0.1 gives m_err = 1/1 * 0.1 = 0.1.
        if (Math.abs(zm1nrm - bkm) > m_eps * bkm) {
          double dxnrm = Math.abs(ak) * snrm(m_p.m_data, m_itol);
          m_err = bkm / Math.abs(zm1nrm - bkm) * dxnrm;
        } else {
          // continue skips the tolerance test, so no convergence can be declared in this
          // iteration.
          m_err = bkm / bnrm;
          continue;
        }
        double xnrm = snrm(x.m_data, m_itol);
        // The extrapolated estimate is used, relative to ||x||, only when it is at most half of
        // ||x||.
        if (m_err <= 0.5 * xnrm) {
          m_err /= xnrm;
        } else {
          m_err = bkm / bnrm;
          continue;
          // error may not be accurate, so loop again
        }
      }
      // itol 1 and 2 reach this test every iteration. itol 3 and 4 reach it only when the relative
      // estimate was accepted.
      if (m_err <= m_tol) {
        break;
      }
    }

    // If the iteration limit is hit, the returned estimate may still exceed m_tol.
    return m_err;
  }

  /**
   * Method to activate or deactivate usage of preconditioning. (default false).
   */
  public void usePreconditioning(boolean pre) {
    m_bUseJacobiPreCond = pre;
  }

  /**
   * Returns wether preconditioning is enabled or disabled during calculations.
   * Disabled per default, see usePreconditioning.
   */
  public boolean isUsingPrecondioning() {
    return m_bUseJacobiPreCond;
  }
  /**
   * Method to set EPS used by convergence tests 3 and 4. (default 1.0e-14).
   */
  public void setEPS(double eps) {
    m_eps = eps;
  }

  /**
   * Returns the actual setted epsilon value.<br>
   */
  public double getEPS() {
    return m_eps;
  }

  /**
   * <br>
   * Method to setup iteration stop method: 1 (default), 2, 3, 4.<br>
   * Corresponding cases: 1 : Estimates ||r||/||b||.<br>
   * 2 : Estimates ||inverse(M) *r|| / ||inverse(M)* b|| with inverse(M) given by
   * a diagonal preconditioner.<br>
   * $3: |Ax-b|_E$.<br>
   * 4: as 3, but using the maximum norm.<br>
   * The methods used by itol 3 and 4 are minor modifications of methods 1 and
   * 2, in order to try to compensate for roundoff errors.<br>
   * See also: getConvergenceTest, setConvergenceTest.
   */
  public void setConvergenceTest(int itol) {
    // Values outside 1..4 leave the previous method in place.
    if (itol > 4 || itol < 1) {
      PsDebug
          .warning("Cannot set convergence test method, desired method is unknown.");
      return;
    }
    m_itol = itol;
  }

  /**
   * Retrieves the actual set method to stop algorithm.<br>
   * <br>
   * itol can be one of<br>
   * 1 : Estimates ||r||/||b||.<br>
   * 2 : Estimates ||inverse(M) *r|| / ||inverse(M)* b|| with inverse(M) given by
   * a diagonal preconditioner.<br>
   * 3: |Ax-b|_E. The methods used by itol 3 and 4 are minor modifications of
   * methods 1 and 2, in order to try to compensate for roundoff errors.
   * <br>
   */
  public double getConvergenceTest() {
    return m_itol;
  }

  /**
   * Pre conditions given linear system such{@latex.ilb %\begin {equation} Ax =
   * b\COMMA \end{equation}
   * } by setting a Jacobi matrix {@latex.ilb %\begin {equation} M^{-1} \end
   * {equation}
   * } multiplied onto system from left such that{@latex.ilb %\begin {equation}
   * M^{-1}Ax = M^{-1}b \end{equation}
   * } where the Jacobi matrix is given by {@latex.ilb %\begin {equation}
   * \left.\begin{array}{cccccc} a_{11}^{-1} & 0& 0&0&\cdots & 0\\ 0& a_{22}^{-1}&
   * 0& 0 & \cdots& 0\\ \vdots&\ddots&\ddots&\vdots& & \vdots \\
   * 0&\cdots&&0&a_{N-1,N-1}^{-1} &0 \\ 0& \cdots & & 0&0&a_{NN}^{-1} \end{array}
   * \right). \end{equation}
   * } where in the Jacobi case $a_{jj}^{-1}$ $j \in {1..N}$ are the reciprocal
   * Elements of the diagonal of A.
   */
  public static void preconditionJacobiLeft(PnSparseMatrix A, PdVector b,
      int dim) {
    if (dim < 1) {
      // Any dimension below 1 is treated as 1.
      dim = 1; // Dimension of elements in vectors, default is 1.
    }
    if (A == null) {
      PsDebug.warning("given matrix is null.");
      return;
    }
    // b must hold dim entries for every matrix row.
    if (b.m_data.length < dim * A.m_nop) {
      PsDebug.warning("given vector and matrix size do not match.");
      return;
    }

    // Create Jacobi matrix on the fly, of size $no \times no$
    for (int i = 0; i < A.m_nop; i++) {
      // k is the position of the diagonal entry within the sparse storage of row i.
      int k = A.getIndex(i, i);
      if (A.m_stiff[i].m_data.length < 1) {
        continue;
      }
      double mjac = 1 / A.m_stiff[i].m_data[k];

      // Rows whose diagonal magnitude exceeds 1e10 are left unscaled, in both the matrix and b.
      if (Math.abs(mjac) < 1.0e-10) { // skip rows with nearly vanishing factor.
        continue;
      }
      // All dim components of node i are scaled by the same factor.
      for (int j = 0; j < dim; j++) {
        b.m_data[dim * i + j] *= mjac;
      }
      // Scaling the row by the reciprocal of its diagonal makes that diagonal 1.
      for (int j = 0; j < A.m_snoe.m_data[i]; j++) {
        A.m_stiff[i].m_data[j] *= mjac;
      }
    }
  }

  /**
   * Pre conditions given linear systems scalar system such {@latex.ilb %\begin
   * {equation} Ax = b\COMMA \end{equation}
   * } by setting a Jacobi matrix {@latex.ilb %\begin {equation} M^{-1} \end
   * {equation}
   * } multiplied onto system from left such that{@latex.ilb %\begin {equation}
   * M^{-1}Ax = M^{-1}b \end{equation}
   * } where the Jacobi matrix is given by {@latex.ilb %\begin {equation}
   * \left.\begin{array}{cccccc} a_{11}^{-1} & 0& 0&0&\cdots & 0\\ 0& a_{22}^{-1}&
   * 0& 0 & \cdots& 0\\ \vdots&\ddots&\ddots&\vdots& & \vdots \\
   * 0&\cdots&&0&a_{N-1,N-1}^{-1} &0 \\ 0& \cdots & 0&0&a_{NN}^{-1} \end{array}
   * \right). \end{equation}
   * } where in the Jacobi case $a_{jj}^{-1}$ $j \in {1..N}$ are the reciprocal
   * Elements of the diagonal of A.
   */
  public static void preconditionJacobiLeft(PnSparseMatrix A, PdVector b) {
    preconditionJacobiLeft(A, b, 1);
  }

  /**
   * After a call of linbcg, the actual number of iterations to reach the actual
   * stop value can be retrieved by this method.<br>
   */
  public int getActualNumOfTakenIterations() {
    return m_iter;
  }

  /**
   * Sets up dimension of expected linear system. Specifying the elements of
   * Vector b in linbcg to be of size (N * dim).
   */
  public void setDimension(int dim) {
    m_dim = dim;
  }

  /**
   * Retrieves the actual set up dimension of elements in vectors.<br>
   */
  public int getDimension() {
    return m_dim;
  }

  /**
   * Private handling to setup size of vectors to store valid data for
   * calculations and to allocate required temporal storage.<br>
   */
  private void setSize(int noes) {
    // Each work vector holds m_dim components per node, so 10 nodes with dim 3 give 30 entries.
    m_size = noes;

    m_p.setSize(m_size * m_dim);
    m_pp.setSize(m_size * m_dim);

    m_r.setSize(m_size * m_dim);
    m_rr.setSize(m_size * m_dim);
    m_z.setSize(m_size * m_dim);
    m_zz.setSize(m_size * m_dim);
  }

  /**
   * Retrieves the last calculated error estimation after linbcg algorithm has
   * stopped.<br>
   */
  public double getActualEstimatedError() {
    return m_err;
  }

  /**
   * Sets up the tolerance value, which has to be reached by algorithm to stop.<br>
   */
  public void setTolerance(double tolerance) {
    m_tol = tolerance;
  }

}
