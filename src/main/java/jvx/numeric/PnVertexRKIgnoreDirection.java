package jvx.numeric;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.vecmath.PdBary;
import jv.vecmath.PdBaryDir;

import jvx.geom.PwBary;

/**
 * Runge-Kutta integration of a line field given by vectors per vertex whose sign does not
 * matter, e.g. principal directions. Before the corner vectors of a triangle are interpolated,
 * each is turned to agree with the direction handed in to eval, the current direction of the
 * curve (if that is zero, with the first corner vector), so the curve keeps its sense.
 */
public class PnVertexRKIgnoreDirection extends PnVertexRK {

	/** Scratch copy of the reference direction. */
	private PdBaryDir m_ref = new PdBaryDir(3);

	/** Create the integrator on a triangulated surface. */
	public PnVertexRKIgnoreDirection(PgElementSet geom) {
		super(geom);
	}

	/** Interpolate the corner vectors, each turned to the sense of the direction dir handed in. */
	public void eval(int index, PdBary bary, PdBaryDir dir) {
		if (bary == null || bary.getSize() < 3 || dir == null) {
			PsDebug.warning("works only with triangle barys and an output direction");
			return;
		}
		if (m_vec == null || m_vec[index][0] == null || m_vec[index][1] == null || m_vec[index][2] == null) {
			PsDebug.warning("vector field is missing on element " + index);
			return;
		}
		dir.setSize(3);
		m_ref.copy(dir);
		// The sense of the curve, which the inversion at the end keeps; with no curve direction
		// the first corner vector, which the inversion then reverses.
		if (PwBary.norm(m_geom, index, m_ref, false) < 1.e-10)
			m_ref.copy(m_vec[index][0]);
		else if (m_bInvert)
			m_ref.multScalar(-1.);
		double[] d = new double[3];
		for (int j = 0; j < 3; j++) {
			double s = PwBary.scalar(m_geom, index, m_vec[index][j], m_ref, false) < 0. ? -1. : 1.;
			for (int i = 0; i < 3; i++)
				d[i] += s * bary.m_data[j] * m_vec[index][j].m_data[i];
		}
		for (int i = 0; i < 3; i++)
			dir.m_data[i] = m_bInvert ? -d[i] : d[i];
	}
}
