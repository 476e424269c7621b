package jvx.geom;

import java.util.HashMap;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * Static discrete curvatures of element sets.
 */
public final class PwCurvature {

	private PwCurvature() {}

	/**
	 * Compute the Gauss curvature of each vertex as angle defect, without division by an area:
	 * 2*pi minus the sum of the element angles at an inner vertex, pi minus that sum at a
	 * boundary vertex, 0 at a vertex in no element. out is sized to the number of vertices.
	 */
	public static void getGaussCurvature(PgElementSet geom, PdVector out) {
		if (geom == null || out == null) {
			PsDebug.warning("geometry or output vector is null");
			return;
		}
		int nov = geom.getNumVertices();
		int noe = geom.getNumElements();
		if (out.getSize() != nov)
			out.setSize(nov);
		PdVector[] vert = geom.getVertices();
		PiVector[] elem = geom.getElements();
		double[] angle = new double[nov];
		boolean[] used = new boolean[nov];
		// Edges met once are boundary edges; the map counts each undirected edge.
		HashMap count = new HashMap();
		for (int e = 0; e < noe; e++) {
			int[] el = elem[e].m_data;
			int n = el.length;
			for (int k = 0; k < n; k++) {
				angle[el[k]] += angle(vert[el[k]], vert[el[(k + 1) % n]], vert[el[(k + n - 1) % n]]);
				used[el[k]] = true;
				int a = el[k], b = el[(k + 1) % n];
				Long key = Long.valueOf((long)Math.min(a, b) * (nov + 1) + Math.max(a, b));
				Integer c = (Integer)count.get(key);
				count.put(key, Integer.valueOf(c == null ? 1 : c.intValue() + 1));
			}
		}
		boolean[] bnd = new boolean[nov];
		for (java.util.Iterator it = count.entrySet().iterator(); it.hasNext(); ) {
			java.util.Map.Entry entry = (java.util.Map.Entry)it.next();
			if (((Integer)entry.getValue()).intValue() == 1) {
				long key = ((Long)entry.getKey()).longValue();
				bnd[(int)(key / (nov + 1))] = true;
				bnd[(int)(key % (nov + 1))] = true;
			}
		}
		for (int i = 0; i < nov; i++)
			out.m_data[i] = used[i] ? (bnd[i] ? Math.PI : 2. * Math.PI) - angle[i] : 0.;
	}

	/** Angle at p between the edges to a and b, in any dimension; 0 if an edge vanishes. */
	private static double angle(PdVector p, PdVector a, PdVector b) {
		double uu = 0., ww = 0., uw = 0.;
		for (int i = 0; i < p.m_data.length; i++) {
			double u = a.m_data[i] - p.m_data[i], w = b.m_data[i] - p.m_data[i];
			uu += u * u;
			ww += w * w;
			uw += u * w;
		}
		if (uu == 0. || ww == 0.)
			return 0.;
		return Math.atan2(Math.sqrt(Math.max(uu * ww - uw * uw, 0.)), uw);
	}
}
