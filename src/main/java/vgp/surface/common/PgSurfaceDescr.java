package vgp.surface.common;

import java.util.Enumeration;
import java.util.Vector;

import jv.function.PuFunction;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;

import jvx.surface.PgDomainDescr;

/**
 * Descriptor of a parametrised surface f(u,v) on a rectangular domain. A subclass gives f in
 * calc_f, or as PuFunction expressions in u, v and the named parameters which are used when
 * useFunctionExpression(true) is set, and registers its parameters by addParameter. Derivatives
 * are central differences of f unless a subclass overrides calc_df_dU and the others; normals,
 * fundamental forms and Christoffel symbols are computed from them.
 * <p>
 * A change of a parameter or of the domain is sent to the parent, the surface, as update(this).
 */
public class PgSurfaceDescr extends PgDomainDescr {

	/** Step of the difference quotients of first derivatives. */
	private static final double H1 = 1.e-5;
	/** Step of the difference quotients of second derivatives. */
	private static final double H2 = 1.e-4;
	/** A metric whose determinant is below this is degenerate. */
	private static final double EPS = 1.e-12;

	/** Coordinate functions in u and v, or null. */
	protected PuFunction m_function;
	/** Ambient space suggested for displaying the surface. */
	protected int m_defaultAmbientSpace;
	/** Projection of the ambient space suggested for displaying the surface. */
	protected int m_defaultAmbientProj;
	/** Parameters of the surface, shown in the info panel. */
	Vector m_parm = new Vector();
	/** Flag whether the function expressions are evaluated instead of calc_f. */
	protected boolean m_bUseFunction;

	/** Create a descriptor; subclasses call init themselves. */
	public PgSurfaceDescr() {
		if (getClass() == PgSurfaceDescr.class)
			init();
	}

	/** Reset the domain and forget the parameters; subclasses add theirs after super.init(). */
	public void init() {
		m_parm.removeAllElements();
		super.init();
	}

	/** Register a parameter, whose changes the subclass handles in update. */
	public void addParameter(PsObject parm) {
		if (!m_parm.contains(parm))
			m_parm.addElement(parm);
	}

	/** Get the parameters. */
	public Enumeration getParameters() {
		return m_parm.elements();
	}

	/** Get the parameter with the given name, or null. */
	public PsObject getParameter(String name) {
		for (int i = 0; i < m_parm.size(); i++)
			if (((PsObject)m_parm.elementAt(i)).getName().equals(name))
				return (PsObject)m_parm.elementAt(i);
		return null;
	}

	/** Get the dimension of the space of the surface: the number of coordinate functions, else 3. */
	public int getDimOfSurface() {
		return m_function != null ? m_function.getNumFunctions() : 3;
	}

	/** Set the coordinate functions. */
	public void setFunction(PuFunction function) {
		m_function = function;
	}

	/** Evaluate the function expressions instead of calc_f, or not. */
	public void useFunctionExpression(boolean flag) {
		m_bUseFunction = flag;
	}

	/** Is the surface closed in u direction, its ends glued? */
	public boolean isUPeriodic() {
		return false;
	}

	/** Is the surface closed in v direction, its ends glued? */
	public boolean isVPeriodic() {
		return false;
	}

	/** Compute the point f(u,v) into vec, by the expressions if they are used, else by calc_f. */
	public boolean eval(PdVector vec, double u, double v) {
		if (m_bUseFunction)
			return evalFunction(vec, u, v);
		return calc_f(vec, u, v);
	}

	/** Compute the point f(u,v) into vec; here by the function expressions. */
	public boolean calc_f(PdVector vec, double u, double v) {
		return evalFunction(vec, u, v);
	}

	private boolean evalFunction(PdVector vec, double u, double v) {
		if (m_function == null) {
			PsDebug.warning("missing coordinate functions of " + getName());
			return false;
		}
		double[] x = {u, v};
		int n = Math.min(vec.getSize(), m_function.getNumFunctions());
		for (int i = 0; i < n; i++)
			vec.m_data[i] = m_function.eval(i, x);
		return true;
	}

	private PdVector point(double u, double v) {
		PdVector p = new PdVector(getDimOfSurface());
		eval(p, u, v);
		return p;
	}

	/** First derivative in u direction, a central difference. */
	protected PdVector calc_df_dU(double u, double v) {
		PdVector d = point(u + H1, v);
		d.sub(point(u - H1, v));
		d.multScalar(.5 / H1);
		return d;
	}

	/** First derivative in v direction, a central difference. */
	protected PdVector calc_df_dV(double u, double v) {
		PdVector d = point(u, v + H1);
		d.sub(point(u, v - H1));
		d.multScalar(.5 / H1);
		return d;
	}

	/** Second derivative in u direction, a central difference. */
	protected PdVector calc_ddf_dUdU(double u, double v) {
		PdVector d = point(u + H2, v);
		d.add(point(u - H2, v));
		d.blend(1., d, -2., point(u, v));
		d.multScalar(1. / (H2 * H2));
		return d;
	}

	/** Second derivative in v direction, a central difference. */
	protected PdVector calc_ddf_dVdV(double u, double v) {
		PdVector d = point(u, v + H2);
		d.add(point(u, v - H2));
		d.blend(1., d, -2., point(u, v));
		d.multScalar(1. / (H2 * H2));
		return d;
	}

	/** Mixed second derivative, a central difference. */
	protected PdVector calc_ddf_dUdV(double u, double v) {
		PdVector d = point(u + H2, v + H2);
		d.sub(point(u + H2, v - H2));
		d.sub(point(u - H2, v + H2));
		d.add(point(u - H2, v - H2));
		d.multScalar(.25 / (H2 * H2));
		return d;
	}

	/** Jacobi matrix of f at (u,v): one row per coordinate, the columns are f_u and f_v. */
	public PdMatrix df(double u, double v) {
		PdVector fu = calc_df_dU(u, v);
		PdVector fv = calc_df_dV(u, v);
		PdMatrix m = new PdMatrix(0);
		m.m_data = new double[fu.getSize()][2];
		for (int i = 0; i < fu.getSize(); i++) {
			m.m_data[i][0] = fu.m_data[i];
			m.m_data[i][1] = fv.m_data[i];
		}
		return m;
	}

	/** Cross product of the first three coordinates of a and b, in a vector of their size. */
	private static PdVector cross(PdVector a, PdVector b) {
		PdVector c = new PdVector(a.getSize());
		double[] x = a.m_data, y = b.m_data;
		c.m_data[0] = x[1] * y[2] - x[2] * y[1];
		c.m_data[1] = x[2] * y[0] - x[0] * y[2];
		c.m_data[2] = x[0] * y[1] - x[1] * y[0];
		return c;
	}

	/**
	 * Compute the unit normal f_u x f_v / |f_u x f_v| at (u,v) into n, of the surface seen in its
	 * first three coordinates; false, and n zero, where the surface is singular.
	 */
	public boolean normal(PdVector n, double u, double v) {
		PdVector c = cross(calc_df_dU(u, v), calc_df_dV(u, v));
		n.setConstant(0.);
		if (!c.normalize())
			return false;
		for (int i = 0; i < Math.min(3, n.getSize()); i++)
			n.m_data[i] = c.m_data[i];
		return true;
	}

	/** Derivative N_u of the unit normal in u direction, zero where the surface is singular. */
	public PdVector dN_dU(double u, double v) {
		PdVector fu = calc_df_dU(u, v), fv = calc_df_dV(u, v);
		PdVector nu = cross(calc_ddf_dUdU(u, v), fv);
		nu.add(cross(fu, calc_ddf_dUdV(u, v)));
		return dNormal(cross(fu, fv), nu);
	}

	/** Derivative N_v of the unit normal in v direction, zero where the surface is singular. */
	public PdVector dN_dV(double u, double v) {
		PdVector fu = calc_df_dU(u, v), fv = calc_df_dV(u, v);
		PdVector nv = cross(calc_ddf_dUdV(u, v), fv);
		nv.add(cross(fu, calc_ddf_dVdV(u, v)));
		return dNormal(cross(fu, fv), nv);
	}

	/** Derivative of n/|n| given the derivative dn of n: (dn - N (N.dn))/|n|. */
	private static PdVector dNormal(PdVector n, PdVector dn) {
		double len = n.length();
		if (len == 0.) {
			dn.setConstant(0.);
			return dn;
		}
		n.multScalar(1. / len);
		dn.blend(1. / len, dn, -n.dot(dn) / len, n);
		return dn;
	}

	/** Second fundamental form [[e,f],[f,g]] with respect to the unit normal, zero where singular. */
	public PdMatrix secondFundamental(double u, double v) {
		PdVector n = new PdVector(getDimOfSurface());
		normal(n, u, v);
		PdMatrix m = new PdMatrix(2);
		m.m_data[0][0] = n.dot(calc_ddf_dUdU(u, v));
		m.m_data[0][1] = m.m_data[1][0] = n.dot(calc_ddf_dUdV(u, v));
		m.m_data[1][1] = n.dot(calc_ddf_dVdV(u, v));
		return m;
	}

	/** Inverse of the first fundamental form at (u,v), null where it is degenerate. */
	private PdMatrix firstFundamentalInverse(PdVector fu, PdVector fv) {
		double e = fu.dot(fu), f = fu.dot(fv), g = fv.dot(fv);
		double det = e * g - f * f;
		if (det < EPS)
			return null;
		PdMatrix m = new PdMatrix(2);
		m.m_data[0][0] = g / det;
		m.m_data[0][1] = m.m_data[1][0] = -f / det;
		m.m_data[1][1] = e / det;
		return m;
	}

	/** Shape operator I^-1 II acting on parameter directions, null where the metric is degenerate. */
	public PdMatrix weingarten(double u, double v) {
		PdMatrix inv = firstFundamentalInverse(calc_df_dU(u, v), calc_df_dV(u, v));
		if (inv == null)
			return null;
		PdMatrix second = secondFundamental(u, v);
		PdMatrix w = new PdMatrix(2);
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < 2; j++)
				w.m_data[i][j] = inv.m_data[i][0] * second.m_data[0][j] + inv.m_data[i][1] * second.m_data[1][j];
		return w;
	}

	/**
	 * Christoffel symbols of the metric: entry [i][j] of matrix k is Gamma^k_ij; null where the
	 * metric is degenerate.
	 */
	public PdMatrix[] christoffel(double u, double v) {
		PdVector[] df = {calc_df_dU(u, v), calc_df_dV(u, v)};
		PdMatrix inv = firstFundamentalInverse(df[0], df[1]);
		if (inv == null)
			return null;
		PdVector[][] ddf = {{calc_ddf_dUdU(u, v), calc_ddf_dUdV(u, v)},
			{null, calc_ddf_dVdV(u, v)}};
		ddf[1][0] = ddf[0][1];
		PdMatrix[] gamma = {new PdMatrix(2), new PdMatrix(2)};
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				// Gamma_ij,l = <f_ij, f_l>, raised with the inverse metric.
				double g0 = ddf[i][j].dot(df[0]), g1 = ddf[i][j].dot(df[1]);
				for (int k = 0; k < 2; k++)
					gamma[k].m_data[i][j] = inv.m_data[k][0] * g0 + inv.m_data[k][1] * g1;
			}
		}
		return gamma;
	}
}
