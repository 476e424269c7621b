package jvx.geom;

import java.awt.Color;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import jv.geom.PgElementSet;
import jv.geom.PgPolygonSet;
import jv.geom.PgVectorField;
import jv.geom.PuCleanMesh;
import jv.number.PdColor;
import jv.number.PuDouble;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
 * Intersect an element set with a plane, given by its normal and its level, the value of
 * normal·x on the plane. The intersection polygons form m_polygonSet, shown with the geometry.
 * <p>
 * The cut works on lists: reset() splits the elements of each set m_elSet[s] into triangles
 * (m_subElements[s]) over the vertices m_vertices[s]. A subclass or intersectWithPlane() visits
 * the triangles at m_currentIndex[s] and cuts them with addVertex and the divide methods, and
 * records the cut edges. With m_bCutElements[s] the cut edges are mesh edges, listed in
 * m_polygonSetXEdges[s], and conformize(s) writes the triangles back into m_elSet[s]; with
 * m_bFractionize[s] it also separates the pieces along the cut. Without cutting, the cut
 * segments get their own vertices in m_polygonSetVertices and m_polygonSetEdges.
 */
public class PwIntersectElementSet extends PjWorkshop {

	/** Element sets to cut. */
	protected PgElementSet[] m_elSet;
	/** Flags per set whether the pieces are separated along the cut. */
	protected boolean[] m_bFractionize;
	/** Flags per set whether the elements are cut, else only the polygons are made. */
	protected boolean[] m_bCutElements;
	/** Geometries updated when the workshop closes. */
	protected Vector m_cancelUpdateList;
	/** Geometries removed from the displays when the workshop closes. */
	protected Vector m_cancelRemoveList;
	/** Intersection polygons. */
	protected PgPolygonSet m_polygonSet;
	/** Triangles (PiVector) per set being cut. */
	protected Vector[] m_subElements;
	/** Index of the triangle being cut, per set. */
	protected int[] m_currentIndex;
	/** Vertices (PdVector) per set, with the vertices added by the cut. */
	protected Vector[] m_vertices;
	/** Cut edges (PiVector of two vertex indices of the set) per set. */
	protected Vector[] m_polygonSetXEdges;
	/** Cut edges in indices of m_polygonSetVertices, when elements are not cut. */
	protected Vector m_polygonSetEdges;
	/** Vertices of the cut edges, when elements are not cut. */
	protected Vector m_polygonSetVertices;
	/** Normal of the plane. */
	protected PdVector m_normal;
	/** Level of the plane, the value of normal·x on it. */
	protected PuDouble m_planeLevel;

	/** Map per set from an edge to the vertex added on it. */
	private HashMap[] m_edgeVertex;
	/** Per set, the edge end points and parameter (int[]{a,b} and Double t) of each added vertex. */
	private Vector[] m_addedFrom;
	/** Per set, the element each triangle comes from. */
	private Vector[] m_origin;
	/** Per set, the number of vertices before the cut. */
	private int[] m_numVerticesOld;

	/** Create a workshop for the intersection with a plane. */
	public PwIntersectElementSet() {
		this(PsConfig.getMessage(51033));
		m_bFractionize = new boolean[] {false};
		m_bCutElements = new boolean[] {false};
		m_cancelUpdateList = new Vector();
		m_cancelRemoveList = new Vector();
		if (getClass() == PwIntersectElementSet.class)
			init();
	}

	/** Create a workshop with a title; the subclass sets the flags and calls init. */
	public PwIntersectElementSet(String title) {
		super(title);
		m_polygonSet = new PgPolygonSet(3);
		m_polygonSet.setName(title);
		m_normal = new PdVector(0., 0., 1.);
		m_planeLevel = new PuDouble(PsConfig.getMessage(54059), this);
		m_planeLevel.setDefBounds(-1., 1., 0.01, 0.1);
		m_planeLevel.setDefValue(0.);
		m_planeLevel.init();
	}

	/** Initialize: no cut yet. */
	public void init() {
		super.init();
		m_polygonSet.setNumPolygons(0);
		m_polygonSet.setNumVertices(0);
	}

	/** Set the element set to cut; the intersection polygons are shown in its displays. */
	public void setGeometry(PgGeometry geom) {
		if (!(geom instanceof PgElementSet)) {
			PsDebug.warning("geometry is not an element set");
			return;
		}
		super.setGeometry(geom);
		if (m_geomSave == null)
			m_geomSave = (PgGeometry)m_geom.clone();
		m_elSet = new PgElementSet[] {(PgElementSet)geom};
		m_polygonSet = new PgPolygonSet(geom.getDimOfVertices());
		m_polygonSet.setName(getName() + " " + geom.getName());
		m_cancelRemoveList.addElement(m_polygonSet);
		m_cancelUpdateList.addElement(geom);
		for (Enumeration e = geom.getDisplays(); e.hasMoreElements(); )
			((PvDisplayIf)e.nextElement()).addGeometry(m_polygonSet);
		if (m_normal.getSize() != geom.getDimOfVertices()) {
			m_normal = new PdVector(geom.getDimOfVertices());
			m_normal.m_data[geom.getDimOfVertices() - 1] = 1.;
		}
		computePlaneBounds();
	}

	/** Get the normal of the plane, the live vector. */
	public PdVector getNormal() {
		return m_normal;
	}

	/** Set the level slider to the range of normal·x over the vertices, keeping the relative level. */
	public void computePlaneBounds() {
		PgElementSet geom = (PgElementSet)(m_geomSave != null ? m_geomSave : m_geom);
		if (geom == null || geom.getNumVertices() == 0)
			return;
		double rel = (m_planeLevel.getValue() - m_planeLevel.getMin()) / (m_planeLevel.getMax() - m_planeLevel.getMin());
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int i = 0; i < geom.getNumVertices(); i++) {
			double v = m_normal.dot(geom.getVertex(i));
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		if (max - min < 1.e-10) {
			min -= 1.;
			max += 1.;
		}
		m_planeLevel.setBounds(min, max, (max - min) / 100., (max - min) / 10.);
		m_planeLevel.setValue(min + rel * (max - min));
	}

	/** A change of the plane level cuts again. */
	public boolean update(Object event) {
		if (event == m_planeLevel) {
			if (m_geom == null)
				return true;
			intersectWithPlane();
			return super.update(this);
		}
		return super.update(event);
	}

	/** Remove the polygons from the displays and drop the geometry. */
	public void close() {
		for (int i = 0; i < m_cancelRemoveList.size(); i++) {
			PgGeometry g = (PgGeometry)m_cancelRemoveList.elementAt(i);
			for (Enumeration e = g.getDisplays(); e.hasMoreElements(); )
				((PvDisplayIf)e.nextElement()).removeGeometry(g);
		}
		m_cancelRemoveList.removeAllElements();
		for (int i = 0; i < m_cancelUpdateList.size(); i++)
			((PgGeometry)m_cancelUpdateList.elementAt(i)).update(m_cancelUpdateList.elementAt(i));
		m_cancelUpdateList.removeAllElements();
		super.close();
	}

	/** Rebuild the work lists from the element sets: triangles, vertices, no cut edges. */
	public void reset() {
		if (m_elSet == null)
			return;
		int n = m_elSet.length;
		m_subElements = new Vector[n];
		m_vertices = new Vector[n];
		m_polygonSetXEdges = new Vector[n];
		m_currentIndex = new int[n];
		m_edgeVertex = new HashMap[n];
		m_addedFrom = new Vector[n];
		m_origin = new Vector[n];
		m_numVerticesOld = new int[n];
		for (int s = 0; s < n; s++) {
			PgElementSet geom = m_elSet[s];
			m_subElements[s] = new Vector();
			m_origin[s] = new Vector();
			for (int e = 0; e < geom.getNumElements(); e++) {
				int[] v = geom.getElement(e).m_data;
				for (int k = 1; k < v.length - 1; k++) {
					m_subElements[s].addElement(new PiVector(v[0], v[k], v[k + 1]));
					m_origin[s].addElement(Integer.valueOf(e));
				}
			}
			m_vertices[s] = new Vector();
			for (int i = 0; i < geom.getNumVertices(); i++)
				m_vertices[s].addElement(geom.getVertex(i));
			m_numVerticesOld[s] = geom.getNumVertices();
			m_polygonSetXEdges[s] = new Vector();
			m_edgeVertex[s] = new HashMap();
			m_addedFrom[s] = new Vector();
		}
		m_polygonSetEdges = new Vector();
		m_polygonSetVertices = new Vector();
		m_polygonSet.setNumPolygons(0);
		m_polygonSet.setNumVertices(0);
	}

	/**
	 * Add a vertex p on the edge v0-v1 of set s and return its index. If the edge already has a
	 * vertex, from the triangle on its other side, that one is returned.
	 */
	public int addVertex(int s, int v0, int v1, PdVector p) {
		Long key = Long.valueOf((long)Math.min(v0, v1) * Integer.MAX_VALUE + Math.max(v0, v1));
		Integer old = (Integer)m_edgeVertex[s].get(key);
		if (old != null)
			return old.intValue();
		int ind = m_vertices[s].size();
		m_vertices[s].addElement(p);
		m_edgeVertex[s].put(key, Integer.valueOf(ind));
		PdVector a = (PdVector)m_vertices[s].elementAt(v0), b = (PdVector)m_vertices[s].elementAt(v1);
		double len = PdVector.dist(a, b);
		m_addedFrom[s].addElement(new double[] {v0, v1, len > 0. ? PdVector.dist(a, p) / len : 0.});
		return ind;
	}

	/** Add a vertex of the cut segments, when elements are not cut, and return its index. */
	public int addPolygonSetVertex(PdVector p) {
		m_polygonSetVertices.addElement(p);
		return m_polygonSetVertices.size() - 1;
	}

	/**
	 * The current triangle of set s is cut along its edge opposite vertex pi, which is a mesh
	 * edge already: the triangle stays whole.
	 */
	public void divideElement(int s, int pi) {
		// Nothing to split: the cut edge is listed by the caller in m_polygonSetXEdges.
	}

	/**
	 * Divide the current triangle of set s into two at the vertex newV on the edge opposite its
	 * vertex pi. The triangle keeps the part at vertex pi+1, the other part is appended.
	 */
	public void divideIntoTwo(int s, int newV, int pi) {
		PiVector t = (PiVector)m_subElements[s].elementAt(m_currentIndex[s]);
		int a = t.m_data[pi], b = t.m_data[(pi + 1) % 3], c = t.m_data[(pi + 2) % 3];
		m_subElements[s].setElementAt(new PiVector(a, b, newV), m_currentIndex[s]);
		m_subElements[s].addElement(new PiVector(a, newV, c));
		m_origin[s].addElement(m_origin[s].elementAt(m_currentIndex[s]));
	}

	/**
	 * Divide the current triangle of set s at nv1 on its edge pi,pi+1 and nv2 on its edge pi,pi+2
	 * into the triangle at vertex pi and two triangles of the rest, which are appended.
	 */
	public void divideIntoThree(int s, int nv1, int nv2, int pi) {
		PiVector t = (PiVector)m_subElements[s].elementAt(m_currentIndex[s]);
		int a = t.m_data[pi], b = t.m_data[(pi + 1) % 3], c = t.m_data[(pi + 2) % 3];
		Object origin = m_origin[s].elementAt(m_currentIndex[s]);
		m_subElements[s].setElementAt(new PiVector(a, nv1, nv2), m_currentIndex[s]);
		m_subElements[s].addElement(new PiVector(nv1, b, c));
		m_origin[s].addElement(origin);
		m_subElements[s].addElement(new PiVector(nv1, c, nv2));
		m_origin[s].addElement(origin);
	}

	/**
	 * Write the triangles and vertices of set s into m_elSet[s]: elements that were not cut stay
	 * as they were, cut ones are replaced by their triangles. New vertices interpolate the
	 * attributes of their edge, triangles take those of their element. With m_bFractionize[s]
	 * the pieces are then separated along the cut edges.
	 */
	public void conformize(int s) {
		PgElementSet geom = m_elSet[s];
		int nvOld = m_numVerticesOld[s], nv = m_vertices[s].size();
		int neOld = geom.getNumElements();
		// Elements with a triangle on a new vertex were cut.
		boolean[] cut = new boolean[neOld];
		int numSub = m_subElements[s].size();
		for (int i = 0; i < numSub; i++) {
			int[] t = ((PiVector)m_subElements[s].elementAt(i)).m_data;
			if (t[0] >= nvOld || t[1] >= nvOld || t[2] >= nvOld)
				cut[((Integer)m_origin[s].elementAt(i)).intValue()] = true;
		}
		geom.setNumVertices(nv);
		for (int i = nvOld; i < nv; i++) {
			geom.setVertex(i, (PdVector)m_vertices[s].elementAt(i));
			double[] from = (double[])m_addedFrom[s].elementAt(i - nvOld);
			int a = (int)from[0], b = (int)from[1];
			double t = from[2];
			if (geom.hasVertexTextures())
				geom.getVertexTexture(i).blend(1. - t, geom.getVertexTexture(a), t, geom.getVertexTexture(b));
			if (geom.hasVertexNormals()) {
				geom.getVertexNormal(i).blend(1. - t, geom.getVertexNormal(a), t, geom.getVertexNormal(b));
				geom.getVertexNormal(i).normalize();
			}
			if (geom.hasVertexColors())
				geom.setVertexColor(i, PdColor.blend(1. - t, geom.getVertexColor(a), t, geom.getVertexColor(b)));
			for (int f = 0; f < geom.getNumVectorFields(); f++) {
				PgVectorField vf = geom.getVectorField(f);
				if (vf.getBasedOn() != 0)
					continue;
				if (vf.getNumVectors() < i + 1)
					vf.setNumVectors(i + 1);
				vf.getVector(i).blend(1. - t, vf.getVector(a), t, vf.getVector(b));
			}
		}
		// Elements not cut keep their index; the triangles of cut elements follow.
		int[] newInd = new int[neOld];
		int num = 0;
		for (int e = 0; e < neOld; e++)
			newInd[e] = cut[e] ? -1 : num++;
		int numNew = num;
		for (int i = 0; i < numSub; i++)
			if (cut[((Integer)m_origin[s].elementAt(i)).intValue()])
				numNew++;
		PgElementSet old = (PgElementSet)geom.clone();
		for (int e = 0; e < neOld; e++)
			if (cut[e])
				geom.setTagElement(e, 2);
		geom.removeMarkedElements();
		geom.setNumElements(numNew);
		for (int f = 0; f < geom.getNumVectorFields(); f++)
			if (geom.getVectorField(f).getBasedOn() == 1)
				geom.getVectorField(f).setNumVectors(numNew);
		for (int i = 0; i < numSub; i++) {
			int e = ((Integer)m_origin[s].elementAt(i)).intValue();
			if (!cut[e])
				continue;
			geom.setElement(num, (PiVector)m_subElements[s].elementAt(i));
			if (old.hasElementColors())
				geom.setElementColor(num, old.getElementColor(e));
			if (old.hasElementBackColors())
				geom.setElementBackColor(num, old.getElementBackColor(e));
			for (int f = 0; f < geom.getNumVectorFields(); f++)
				if (geom.getVectorField(f).getBasedOn() == 1 && e < old.getVectorField(f).getNumVectors())
					geom.getVectorField(f).getVector(num).copy(old.getVectorField(f).getVector(e));
			num++;
		}
		if (geom.hasElementTextures())
			geom.setElementTextures(null);
		geom.assureDimOfElements();
		geom.makeNeighbour();
		if (geom.hasElementNormals())
			geom.makeElementNormals();
		if (m_bFractionize[s] && m_polygonSetXEdges[s].size() > 0) {
			PgPolygonSet cutEdges = new PgPolygonSet(geom.getDimOfVertices());
			cutEdges.setNumVertices(geom.getNumVertices());
			for (int i = 0; i < m_polygonSetXEdges[s].size(); i++)
				cutEdges.addPolygon((PiVector)m_polygonSetXEdges[s].elementAt(i));
			geom.markBoundary();
			PwCleanMesh.cutAlongPolygonSet(geom, cutEdges);
		}
		geom.markBoundary();
		PwBoundary.makeBoundary(geom);
	}

	/** Cut the saved geometry with the plane and make the intersection polygons. */
	public void intersectWithPlane() {
		if (m_geom == null) {
			PsDebug.warning("missing geometry");
			return;
		}
		m_elSet[0].copy(m_geomSave);
		reset();
		double level = m_planeLevel.getValue();
		double[] val = new double[3];
		int size = m_subElements[0].size();
		for (m_currentIndex[0] = 0; m_currentIndex[0] < size; m_currentIndex[0]++) {
			int[] t = ((PiVector)m_subElements[0].elementAt(m_currentIndex[0])).m_data;
			int on = 0, above = 0, below = 0;
			for (int i = 0; i < 3; i++) {
				val[i] = m_normal.dot((PdVector)m_vertices[0].elementAt(t[i])) - level;
				if (val[i] > 1e-10)
					above++;
				else if (val[i] < -1e-10)
					below++;
				else {
					on++;
					val[i] = 0.;
				}
			}
			if (above == 3 || below == 3 || on == 3 || (on == 1 && (above == 2 || below == 2)))
				continue;
			if (on == 2) {
				int pi = val[0] != 0. ? 0 : val[1] != 0. ? 1 : 2;
				addCutEdge(t[(pi + 1) % 3], t[(pi + 2) % 3], null, null);
			} else if (on == 1) {
				int pi = val[0] == 0. ? 0 : val[1] == 0. ? 1 : 2;
				int b = t[(pi + 1) % 3], c = t[(pi + 2) % 3];
				PdVector p = crossing(b, val[(pi + 1) % 3], c, val[(pi + 2) % 3]);
				if (m_bCutElements[0]) {
					int nv = addVertex(0, b, c, p);
					divideIntoTwo(0, nv, pi);
					addCutEdge(t[pi], nv, null, null);
				} else
					addCutEdge(-1, -1, (PdVector)m_vertices[0].elementAt(t[pi]), p);
			} else {
				// The vertex alone on its side.
				int pi = (above == 1) == (val[0] > 0.) ? 0 : (above == 1) == (val[1] > 0.) ? 1 : 2;
				int a = t[pi], b = t[(pi + 1) % 3], c = t[(pi + 2) % 3];
				PdVector p1 = crossing(a, val[pi], b, val[(pi + 1) % 3]);
				PdVector p2 = crossing(a, val[pi], c, val[(pi + 2) % 3]);
				if (m_bCutElements[0]) {
					int nv1 = addVertex(0, a, b, p1);
					int nv2 = addVertex(0, a, c, p2);
					divideIntoThree(0, nv1, nv2, pi);
					addCutEdge(nv1, nv2, null, null);
				} else
					addCutEdge(-1, -1, p1, p2);
			}
		}
		makePolygonSet(0);
	}

	/** Point where the plane crosses the edge between vertices a and b with values fa and fb. */
	private PdVector crossing(int a, double fa, int b, double fb) {
		return PdVector.blendNew(fb / (fb - fa), (PdVector)m_vertices[0].elementAt(a),
			-fa / (fb - fa), (PdVector)m_vertices[0].elementAt(b));
	}

	/** Record a cut edge by mesh vertices (cut elements) or by points. */
	private void addCutEdge(int a, int b, PdVector pa, PdVector pb) {
		if (m_bCutElements[0] || pa == null) {
			if (m_bCutElements[0])
				m_polygonSetXEdges[0].addElement(new PiVector(a, b));
			else
				m_polygonSetEdges.addElement(new PiVector(addPolygonSetVertex((PdVector)m_vertices[0].elementAt(a)),
					addPolygonSetVertex((PdVector)m_vertices[0].elementAt(b))));
		} else
			m_polygonSetEdges.addElement(new PiVector(addPolygonSetVertex(pa), addPolygonSetVertex(pb)));
	}

	/** Make the intersection polygons of set s from the cut edges, joined into chains. */
	protected void makePolygonSet(int s) {
		if (m_bCutElements[s]) {
			conformize(s);
			PdVector[] vertex = m_elSet[s].getVertices();
			m_polygonSet.setNumVertices(m_elSet[s].getNumVertices());
			for (int i = 0; i < m_elSet[s].getNumVertices(); i++)
				m_polygonSet.setVertex(i, vertex[i]);
			for (int i = 0; i < m_polygonSetXEdges[s].size(); i++)
				m_polygonSet.addPolygon((PiVector)m_polygonSetXEdges[s].elementAt(i));
		} else {
			m_polygonSet.setNumVertices(m_polygonSetVertices.size());
			for (int i = 0; i < m_polygonSetVertices.size(); i++)
				m_polygonSet.setVertex(i, (PdVector)m_polygonSetVertices.elementAt(i));
			for (int i = 0; i < m_polygonSetEdges.size(); i++)
				m_polygonSet.addPolygon((PiVector)m_polygonSetEdges.elementAt(i));
			PuCleanMesh.identifyVertices(m_polygonSet, 1e-10);
		}
		PwCleanMesh.joinPolygons(m_polygonSet);
		m_polygonSet.setGlobalPolygonColor(new Color(255, 0, 0));
		m_polygonSet.showVertices(false);
	}
}
