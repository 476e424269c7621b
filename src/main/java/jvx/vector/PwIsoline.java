package jvx.vector;

import java.awt.Color;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import jv.geom.PgElementSet;
import jv.geom.PgPolygonSet;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.geom.PwCleanMesh;

/**
 * Isolines of a scalar field on the vertices of an element set, by default the height z, at a
 * chosen number of levels evenly spaced strictly between the minimum and the maximum of the
 * field. The field is linear on the triangles of each element's fan. The isolines form a
 * polygon set, shown in the displays of the element set.
 */
public class PwIsoline extends PwScalarField {

	/** Number of levels. */
	protected PuInteger m_numLevels;
	/** Isolines, one polygon per connected piece. */
	protected PgPolygonSet m_isolines;

	/** Create the workshop. */
	public PwIsoline() {
		super();
		setName(PsConfig.getMessage(51087));
		m_numLevels = new PuInteger(PsConfig.getMessage(54887), this);
		m_isolines = new PgPolygonSet(3);
		m_isolines.setName(PsConfig.getMessage(51087));
		m_isolines.setGlobalPolygonColor(Color.blue);
		m_isolines.showVertices(false);
		if (getClass() == PwIsoline.class)
			init();
	}

	/** Set the default number of levels. */
	public void init() {
		super.init();
		m_numLevels.setDefBounds(1, 50, 1, 5);
		m_numLevels.setDefValue(10);
		m_numLevels.init();
	}

	/** Set the element set and show its isolines in its displays. */
	public void setGeometry(PgGeometry geom) {
		if (!(geom instanceof PgElementSet)) {
			PsDebug.warning("geometry is no element set");
			return;
		}
		m_isolines.setDimOfVertices(geom.getDimOfVertices());
		super.setGeometry(geom);
		for (Enumeration e = geom.getDisplays(); e.hasMoreElements(); )
			((PvDisplayIf)e.nextElement()).addGeometry(m_isolines);
	}

	/** A new number of levels recomputes the isolines. */
	public boolean update(Object event) {
		if (event == m_numLevels) {
			if (m_pointSet != null)
				showField();
			return super.update(this);
		}
		return super.update(event);
	}

	/** Compute the isolines of the field into the polygon set. */
	protected void showField() {
		PgElementSet elemSet = (PgElementSet)m_pointSet;
		int nov = elemSet.getNumVertices();
		int dim = elemSet.getDimOfVertices();
		int num = m_numLevels.getValue();
		HashMap point = new HashMap();
		Vector vertex = new Vector();
		Vector polygon = new Vector();
		for (int l = 1; l <= num; l++) {
			double level = m_min + l * (m_max - m_min) / (num + 1);
			for (int e = 0; e < elemSet.getNumElements(); e++) {
				int[] el = elemSet.getElement(e).m_data;
				for (int k = 1; k + 1 < el.length; k++) {
					int[] tri = {el[0], el[k], el[k + 1]};
					// A vertex on the level counts as above it; the segment joins the two edges
					// whose ends lie on different sides.
					PiVector seg = new PiVector(0);
					for (int j = 0; j < 3; j++) {
						int a = tri[j], b = tri[(j + 1) % 3];
						if ((m_field.m_data[a] >= level) != (m_field.m_data[b] >= level))
							seg.addEntry(crossing(point, vertex, a, b, level, l, nov, dim));
					}
					if (seg.getSize() == 2 && seg.m_data[0] != seg.m_data[1])
						polygon.addElement(seg);
				}
			}
		}
		m_isolines.setNumVertices(vertex.size());
		for (int i = 0; i < vertex.size(); i++)
			m_isolines.setVertex(i, (PdVector)vertex.elementAt(i));
		m_isolines.setNumPolygons(polygon.size());
		for (int i = 0; i < polygon.size(); i++)
			m_isolines.setPolygon(i, (PiVector)polygon.elementAt(i));
		PwCleanMesh.joinPolygons(m_isolines);
	}

	/** Index of the point where the field takes the level on the edge from a to b, added once. */
	private int crossing(HashMap point, Vector vertex, int a, int b, double level, int l, int nov, int dim) {
		if (m_field.m_data[b] == level) {
			int c = a;
			a = b;
			b = c;
		}
		// A point on a vertex is keyed by the vertex alone, else by the edge.
		boolean onVertex = m_field.m_data[a] == level;
		long key = onVertex ? a : (long)Math.min(a, b) * nov + Math.max(a, b) + nov;
		Long id = Long.valueOf(key * 64 + l);
		Integer ind = (Integer)point.get(id);
		if (ind != null)
			return ind.intValue();
		double t = onVertex ? 0. : (level - m_field.m_data[a]) / (m_field.m_data[b] - m_field.m_data[a]);
		PdVector p = new PdVector(dim);
		p.blend(1. - t, m_pointSet.getVertex(a), t, m_pointSet.getVertex(b));
		vertex.addElement(p);
		point.put(id, Integer.valueOf(vertex.size() - 1));
		return vertex.size() - 1;
	}

	/** Remove the isolines from the displays. */
	public void close() {
		if (m_pointSet != null)
			for (Enumeration e = m_pointSet.getDisplays(); e.hasMoreElements(); )
				((PvDisplayIf)e.nextElement()).removeGeometry(m_isolines);
		m_pointSet = null;
		super.close();
	}
}
