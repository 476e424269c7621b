package jvx.numeric;

import jv.geom.PgElementSet;
import jv.geom.PgVectorField;
import jv.object.PsDebug;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * Energy functional for the co-potential w of a Hodge decomposition of a vector field v given
 * per element: the Dirichlet energy minus the integral of the dot product of J grad w with v,
 * where J turns a tangent vector of an element by 90 degrees (n x, with the unit normal n of the
 * element, in dimension 3). Since J grad w . v = grad w . (-J v), this is the energy of PnHodgeU
 * for the turned field -J v, which is refreshed from v at each evaluation.
 */
public class PnHodgeW extends PnHodgeU {

	/** Vector field v of the decomposition. */
	protected PgVectorField m_field;
	/** Field -J v handed to PnHodgeU. */
	protected PgVectorField m_turned;
	/** Gradients of the basis functions turned by J, per element and corner. */
	protected PdVector[][] m_jGradFi;

	/** Create the energy. */
	public PnHodgeW() {
		if (getClass() == PnHodgeW.class)
			init();
	}

	/** Set the vector field, one vector per element; needed before eval or evalGradient. */
	public void setVectorField(PgVectorField vf) {
		m_field = vf;
		if (vf != null) {
			m_turned = new PgVectorField(vf.getDimOfVectors());
			m_turned.setBasedOn(1);
		} else
			m_turned = null;
		super.setVectorField(m_turned);
	}

	/** Set the domain and surface and compute the basis gradients and their turned copies. */
	public boolean setSurface(PgElementSet domain, PgElementSet surface) {
		if (!super.setSurface(domain, surface))
			return false;
		int noe = m_domain.getNumElements();
		int dim = m_domain.getDimOfVertices();
		m_jGradFi = new PdVector[noe][];
		for (int k = 0; k < noe; k++) {
			m_jGradFi[k] = PdVector.realloc(null, 3, dim);
			for (int j = 0; j < 3; j++)
				turn(k, m_gradFi[k][j], m_jGradFi[k][j]);
		}
		return true;
	}

	/** out := J vec in the plane of element k of the domain; zero with a warning if the dimension is not 2 or 3. */
	protected void turn(int k, PdVector vec, PdVector out) {
		PiVector el = m_domain.getElement(k);
		PdVector[] v = m_domain.getVertices();
		double[] a = v[el.m_data[0]].m_data, b = v[el.m_data[1]].m_data, c = v[el.m_data[2]].m_data;
		double[] x = vec.m_data;
		out.setConstant(0.);
		if (x.length == 2) {
			double s = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]) >= 0. ? 1. : -1.;
			out.m_data[0] = -s * x[1];
			out.m_data[1] = s * x[0];
		} else if (x.length == 3) {
			double[] n = new double[3];
			for (int i = 0; i < 3; i++) {
				int i1 = (i + 1) % 3, i2 = (i + 2) % 3;
				n[i] = (b[i1] - a[i1]) * (c[i2] - a[i2]) - (b[i2] - a[i2]) * (c[i1] - a[i1]);
			}
			double len = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
			if (len == 0.)
				return;
			for (int i = 0; i < 3; i++) {
				int i1 = (i + 1) % 3, i2 = (i + 2) % 3;
				out.m_data[i] = (n[i1] * x[i2] - n[i2] * x[i1]) / len;
			}
		} else
			PsDebug.warning("rotation J needs a domain of dimension 2 or 3");
	}

	/** Refresh the field -J v handed to PnHodgeU from the current vectors of v. */
	protected void updateTurnedField() {
		if (m_field == null || m_turned == null || m_domain == null)
			return;
		int noe = m_domain.getNumElements();
		if (m_field.getNumVectors() != noe)
			return;
		m_turned.setNumVectors(noe);
		PdVector[] v = m_field.getVectors();
		PdVector[] t = m_turned.getVectors();
		for (int k = 0; k < noe; k++) {
			turn(k, v[k], t[k]);
			t[k].multScalar(-1.);
		}
	}

	/** Energy D(w) minus the integral of J grad w . v. */
	public double eval(PdVector param) {
		updateTurnedField();
		return super.eval(param);
	}

	/** Gradient of the energy into gradient. */
	public PdVector evalGradient(PdVector param, PdVector gradient) {
		updateTurnedField();
		return super.evalGradient(param, gradient);
	}

	/** Get the basis function gradients turned by J, per element and corner. */
	public PdVector[][] getJGradFi() {
		return m_jGradFi;
	}
}
