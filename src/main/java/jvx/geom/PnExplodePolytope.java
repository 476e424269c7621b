package jvx.geom;

import jv.geom.PgElementSet;
import jv.number.PuDouble;
import jv.object.PsConfig;

import jvx.project.PjWorkshop_Dialog;

/**
 * Explosion of a polytope: each element, with vertices of its own, is moved outward along its
 * unit normal by the distance of a slider. The element set is kept as in PwExplode, whose
 * animation stays unused.
 *
 * @see jvx.geom.PnExplodePolytope_IP
 */
public class PnExplodePolytope extends PwExplode {

	/** Distance by which each element moves along its normal. */
	protected PuDouble m_distance;

	/** Create the workshop. */
	public PnExplodePolytope() {
		super();
		setName(PsConfig.getMessage(51022));
		m_distance = new PuDouble("Distance", this);
		if (getClass() == PnExplodePolytope.class)
			init();
	}

	/** Set the distance to zero, with bounds up to half the diameter of the geometry. */
	public void init() {
		super.init();
		double diam = getOriginalDiameter();
		m_distance.setDefBounds(0., diam / 2., diam / 200., diam / 20.);
		m_distance.setDefValue(0.);
		m_distance.init();
	}

	/** Move the elements when the distance changes. */
	public boolean update(Object event) {
		if (event == m_distance) {
			explode(m_distance.getValue());
			return super.update(null);
		}
		return super.update(event);
	}

	/** Reset the distance and restore the geometry. */
	public void reset() {
		init();
		if (m_geom != null && m_geomSave != null) {
			m_geom.copy(m_geomSave);
			update(this);
		}
	}

	/** Set the geometry to the elements of the original, apart, each moved along its normal. */
	protected void explode(double dist) {
		if (m_geom == null || m_original == null)
			return;
		PgElementSet parts = PwExplode.splitElements(m_original);
		int dim = m_original.getDimOfVertices();
		for (int e = 0; e < parts.getNumElements(); e++) {
			int[] el = parts.getElement(e).m_data;
			double[] n = m_original.hasElementNormals() ? m_original.getElementNormal(e).m_data : new double[0];
			for (int j = 0; j < el.length; j++)
				for (int d = 0; d < Math.min(dim, n.length); d++)
					parts.getVertex(el[j]).m_data[d] += dist * n[d];
		}
		m_geom.copy(parts);
	}

	/** Open a dialog with a slider of the distance by which the elements of a set move apart. */
	public static PjWorkshop_Dialog getDialog(PgElementSet geom) {
		PnExplodePolytope explode = new PnExplodePolytope();
		explode.setGeometry(geom);
		PjWorkshop_Dialog dialog = new PjWorkshop_Dialog(false);
		dialog.setParent(explode);
		dialog.update(explode);
		dialog.show();
		return dialog;
	}
}
