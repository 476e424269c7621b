package jvx.geom;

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

import jvx.project.PjWorkshop;

/**
 * Parameter lines of a mesh of quadrilaterals: the chains of edges which pass straight through
 * every inner vertex where four quadrilaterals meet.
 */
public class PwParameterLines extends PjWorkshop {

	/** Element set whose parameter lines are shown. */
	protected PgElementSet m_elementSet;
	/** Parameter lines shown in the displays. */
	protected PgPolygonSet m_lines;
	/** Number of parts each quadrilateral is divided into in each direction by a refinement. */
	protected PuInteger m_density;

	/** Create the workshop. */
	public PwParameterLines() {
		super(PsConfig.getMessage(51081));
		m_density = new PuInteger("Density", this);
		m_lines = new PgPolygonSet(3);
		if (getClass() == PwParameterLines.class)
			init();
	}

	/** Set the default density and show the parameter lines of the element set. */
	public void init() {
		super.init();
		m_density.setDefBounds(2, 10, 1, 2);
		m_density.setDefValue(2);
		m_density.init();
		if (m_elementSet != null)
			makeLines();
	}

	/** Set the element set whose parameter lines are shown. */
	public void setGeometry(PgGeometry geom) {
		if (!(geom instanceof PgElementSet)) {
			PsDebug.warning("parameter lines need an element set");
			return;
		}
		super.setGeometry(geom);
		m_elementSet = (PgElementSet)geom;
	}

	/** Compute the parameter lines of the element set and add them to its displays. */
	protected void makeLines() {
		m_lines.copy(getParameterLines(m_elementSet));
		m_lines.setGlobalPolygonColor(Color.red);
		m_lines.showVertices(false);
		m_lines.setName(PsConfig.getMessage(51081) + " " + m_elementSet.getName());
		Vector disp = new Vector();
		for (Enumeration en = m_elementSet.getDisplays(); en.hasMoreElements(); )
			disp.addElement(en.nextElement());
		if (m_display != null && !disp.contains(m_display))
			disp.addElement(m_display);
		for (int i = 0; i < disp.size(); i++) {
			PvDisplayIf d = (PvDisplayIf)disp.elementAt(i);
			if (!d.containsGeometry(m_lines))
				d.addGeometry(m_lines);
		}
		m_lines.update(m_lines);
	}

	/** Refine the quadrilaterals by the density and show the new parameter lines. */
	public void refine() {
		refineParameterLines(m_elementSet, m_density.getValue());
		m_elementSet.update(m_elementSet);
		makeLines();
	}

	/** Remove the parameter lines from the displays and restore the element set. */
	public void cancel() {
		PgElementSet geom = m_elementSet;
		super.cancel();
		Vector disp = new Vector();
		for (Enumeration en = m_lines.getDisplays(); en.hasMoreElements(); )
			disp.addElement(en.nextElement());
		for (int i = 0; i < disp.size(); i++)
			((PvDisplayIf)disp.elementAt(i)).removeGeometry(m_lines);
		if (geom != null)
			geom.update(geom);
	}

	/**
	 * Get the parameter lines of an element set as polygons over its vertices. A line continues
	 * at a vertex with four edges and four quadrilaterals by the edge not sharing a quadrilateral
	 * with the incoming edge; elsewhere it ends.
	 */
	public static PgPolygonSet getParameterLines(PgElementSet geom) {
		int numVert = geom.getNumVertices();
		Vector[] adj = new Vector[numVert];
		Vector[] quads = new Vector[numVert];
		for (int i = 0; i < numVert; i++) {
			adj[i] = new Vector();
			quads[i] = new Vector();
		}
		for (int e = 0; e < geom.getNumElements(); e++) {
			int[] el = geom.getElement(e).m_data;
			for (int k = 0; k < el.length; k++) {
				int a = el[k], b = el[(k + 1) % el.length];
				if (!adj[a].contains(Integer.valueOf(b))) {
					adj[a].addElement(Integer.valueOf(b));
					adj[b].addElement(Integer.valueOf(a));
				}
				if (el.length == 4)
					quads[a].addElement(el);
			}
		}
		HashMap used = new HashMap();
		Vector lines = new Vector();
		for (int a = 0; a < numVert; a++) {
			for (int j = 0; j < adj[a].size(); j++) {
				int b = ((Integer)adj[a].elementAt(j)).intValue();
				if (used.containsKey(key(a, b, numVert)))
					continue;
				Vector back = trace(b, a, adj, quads, used, numVert);
				Vector forth = trace(a, b, adj, quads, used, numVert);
				PiVector line = new PiVector(back.size() + forth.size());
				int n = 0;
				for (int i = back.size() - 1; i >= 0; i--)
					line.m_data[n++] = ((Integer)back.elementAt(i)).intValue();
				for (int i = 0; i < forth.size(); i++)
					line.m_data[n++] = ((Integer)forth.elementAt(i)).intValue();
				lines.addElement(line);
			}
		}
		PgPolygonSet set = new PgPolygonSet(geom.getDimOfVertices());
		set.setNumVertices(numVert);
		for (int i = 0; i < numVert; i++)
			set.setVertex(i, geom.getVertex(i));
		set.setNumPolygons(lines.size());
		for (int i = 0; i < lines.size(); i++)
			set.setPolygon(i, (PiVector)lines.elementAt(i));
		return set;
	}

	private static Long key(int a, int b, int numVert) {
		return Long.valueOf((long)Math.min(a, b) * numVert + Math.max(a, b));
	}

	/** Follow the line from the edge (prev,v) beyond v; returns v and the following vertices. */
	private static Vector trace(int prev, int v, Vector[] adj, Vector[] quads, HashMap used, int numVert) {
		Vector res = new Vector();
		res.addElement(Integer.valueOf(v));
		used.put(key(prev, v, numVert), Boolean.TRUE);
		while (adj[v].size() == 4 && quads[v].size() == 4) {
			int next = -1;
			for (int j = 0; j < 4 && next < 0; j++) {
				int w = ((Integer)adj[v].elementAt(j)).intValue();
				if (w == prev)
					continue;
				boolean shared = false;
				for (int q = 0; q < 4 && !shared; q++) {
					int[] el = (int[])quads[v].elementAt(q);
					boolean hasPrev = false, hasW = false;
					for (int k = 0; k < 4; k++) {
						hasPrev |= el[k] == prev;
						hasW |= el[k] == w;
					}
					shared = hasPrev && hasW;
				}
				if (!shared)
					next = w;
			}
			if (next < 0 || used.containsKey(key(v, next, numVert)))
				break;
			used.put(key(v, next, numVert), Boolean.TRUE);
			prev = v;
			v = next;
			res.addElement(Integer.valueOf(v));
		}
		return res;
	}

	/**
	 * Refine an element set of quadrilaterals so that density parameter lines run through each
	 * quadrilateral in each direction: every quadrilateral is divided into density times density
	 * quadrilaterals by bilinear interpolation, vertices on shared edges are shared; the new quadrilaterals keep the colour of theirs.
	 */
	public static void refineParameterLines(PgElementSet geom, int density) {
		if (density < 2 || geom.getDimOfElements() != 4) {
			PsDebug.warning("refinement needs quadrilaterals and density at least 2");
			return;
		}
		int numEl = geom.getNumElements();
		int dim = geom.getDimOfVertices();
		HashMap edgeVertex = new HashMap();
		PiVector[] oldEl = new PiVector[numEl];
		for (int e = 0; e < numEl; e++)
			oldEl[e] = (PiVector)geom.getElement(e).clone();
		Vector newEl = new Vector();
		int numVert = geom.getNumVertices();
		for (int e = 0; e < numEl; e++) {
			int[] c = oldEl[e].m_data;
			int[][] grid = new int[density + 1][density + 1];
			for (int i = 0; i <= density; i++) {
				for (int j = 0; j <= density; j++) {
					if ((i == 0 || i == density) && (j == 0 || j == density)) {
						grid[i][j] = c[i == 0 ? (j == 0 ? 0 : 3) : (j == 0 ? 1 : 2)];
						continue;
					}
					String k = null;
					if (j == 0)
						k = edgeKey(c[0], c[1], i, density);
					else if (j == density)
						k = edgeKey(c[3], c[2], i, density);
					else if (i == 0)
						k = edgeKey(c[0], c[3], j, density);
					else if (i == density)
						k = edgeKey(c[1], c[2], j, density);
					Integer known = k == null ? null : (Integer)edgeVertex.get(k);
					if (known != null) {
						grid[i][j] = known.intValue();
						continue;
					}
					double s = (double)i / density, t = (double)j / density;
					PdVector p = new PdVector(dim);
					for (int d = 0; d < dim; d++)
						p.m_data[d] = (1 - s) * (1 - t) * geom.getVertex(c[0]).m_data[d] + s * (1 - t) * geom.getVertex(c[1]).m_data[d]
							+ s * t * geom.getVertex(c[2]).m_data[d] + (1 - s) * t * geom.getVertex(c[3]).m_data[d];
					grid[i][j] = geom.addVertex(p);
					if (k != null)
						edgeVertex.put(k, Integer.valueOf(grid[i][j]));
				}
			}
			for (int i = 0; i < density; i++)
				for (int j = 0; j < density; j++) {
					PiVector q = new PiVector(4);
					q.m_data[0] = grid[i][j];
					q.m_data[1] = grid[i + 1][j];
					q.m_data[2] = grid[i + 1][j + 1];
					q.m_data[3] = grid[i][j + 1];
					newEl.addElement(q);
				}
		}
		Color[] color = null;
		if (geom.hasElementColors()) {
			color = new Color[numEl];
			for (int e = 0; e < numEl; e++)
				color[e] = geom.getElementColor(e);
		}
		geom.setNumElements(newEl.size());
		for (int e = 0; e < newEl.size(); e++) {
			geom.setElement(e, (PiVector)newEl.elementAt(e));
			if (color != null)
				geom.setElementColor(e, color[e / (density * density)]);
		}
		geom.makeNeighbour();
	}

	/** Key of the i-th of n division points on the edge from a to b, the same from either end. */
	private static String edgeKey(int a, int b, int i, int n) {
		return a < b ? a + ":" + b + ":" + i : b + ":" + a + ":" + (n - i);
	}
}
