package jv.geom;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import jv.number.PdColor;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.project.PvGeometryIf;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * Surface given by elements, polygons of vertex indices. Neighbour slot k of an element lies across
 * its edge (v[k+1], v[k+2]), indices taken modulo the element size, and is -1 on the boundary.
 */
public class PgElementSet extends PgPointSet {

	/** Number of elements. */
	protected int m_numElements;
	/** Elements, at least m_numElements of them. */
	protected PiVector[] m_element = new PiVector[0];
	/** Neighbour table, null until made. */
	protected PiVector[] m_neighbour;
	/** Common number of vertices of the elements, -1 if they differ. */
	protected int m_dimOfElements = 3;
	/** Element colours, or null. */
	protected Color[] m_elementColor;

	/** Flag whether elements are shown. */
	protected boolean m_bShowElements = true;
	/** Flag whether edges are shown. */
	protected boolean m_bShowEdges = true;
	/** Flag whether element colours are shown. */
	protected boolean m_bShowElementColors;
	/** Flag whether boundary edges are shown. */
	protected boolean m_bShowBoundaries = true;
	/** Colour of all elements. */
	protected Color m_globalElementColor = new Color(160, 200, 255);
	/** Colour of all edges. */
	protected Color m_globalEdgeColor = Color.black;
	/** Colour of boundary edges. */
	protected Color m_globalBndColor = new Color(255, 120, 0);
	/** Element normals, or null. */
	protected PdVector[] m_elementNormal;
	/** Boundary polygons, or null. */
	protected PgBndPolygon[] m_boundary;
	/** Flag whether vertices are shared corners; false: one vertex per edge midpoint (non-conforming). */
	protected boolean m_bConforming = true;

	/** Create an empty element set. */
	public PgElementSet(int dim) {
		super(dim);
		m_bShowVertices = false;
	}

	/** Get the number of elements. */
	public int getNumElements() {
		return m_numElements;
	}

	/** Set the number of elements, keeping existing ones and resizing the neighbour table and colours. */
	public void setNumElements(int num) {
		m_element = resize(m_element, num, m_dimOfElements > 0 ? m_dimOfElements : 3, 0);
		if (m_neighbour != null)
			m_neighbour = resize(m_neighbour, num, m_dimOfElements > 0 ? m_dimOfElements : 3, -1);
		if (m_elementColor != null) {
			Color[] color = new Color[num];
			for (int i = 0; i < num; i++)
				color[i] = i < m_elementColor.length && m_elementColor[i] != null ? m_elementColor[i] : m_globalElementColor;
			m_elementColor = color;
		}
		if (m_elementNormal != null)
			m_elementNormal = resizeVectors(m_elementNormal, num, m_dim);
		if (m_elementTexture != null)
			m_elementTexture = java.util.Arrays.copyOf(m_elementTexture, num);
		if (m_elementBackColor != null)
			m_elementBackColor = resizeColors(m_elementBackColor, num, m_globalElementColor);
		m_numElements = num;
	}

	private static PiVector[] resize(PiVector[] old, int num, int size, int fill) {
		PiVector[] res = new PiVector[num];
		for (int i = 0; i < num; i++) {
			if (i < old.length && old[i] != null)
				res[i] = old[i];
			else {
				res[i] = new PiVector(size);
				for (int j = 0; j < size; j++)
					res[i].m_data[j] = fill;
			}
		}
		return res;
	}

	/** Get the element array, the live storage. */
	public PiVector[] getElements() {
		return m_element;
	}

	/** Get an element, the live storage. */
	public PiVector getElement(int ind) {
		return m_element[ind];
	}

	/** Get the common number of vertices of the elements, -1 if they differ. */
	public int getDimOfElements() {
		return m_dimOfElements;
	}

	/** Check whether vertices are shared corners, not edge midpoints of a non-conforming set. */
	public boolean isConforming() {
		return m_bConforming;
	}

	/** Mark the vertices as shared corners, or as edge midpoints of a non-conforming set. */
	public void setConforming(boolean flag) {
		m_bConforming = flag;
	}

	/** Get the neighbour table, null if it was never made. */
	public PiVector[] getNeighbours() {
		return m_neighbour;
	}

	/** Get the neighbours of an element. */
	public PiVector getNeighbour(int ind) {
		return m_neighbour[ind];
	}

	/**
	 * Make the neighbour table from the edges that elements share. An edge shared by more than two
	 * elements pairs them in the order found.
	 */
	public boolean makeNeighbour() {
		m_neighbour = new PiVector[m_numElements];
		HashMap open = new HashMap();
		for (int e = 0; e < m_numElements; e++) {
			int[] v = m_element[e].m_data;
			int size = v.length;
			m_neighbour[e] = new PiVector(size);
			for (int k = 0; k < size; k++) {
				m_neighbour[e].m_data[k] = -1;
				int a = v[(k + 1) % size], b = v[(k + 2) % size];
				Long key = Long.valueOf((long)Math.min(a, b) * (m_numVertices + 1) + Math.max(a, b));
				int[] other = (int[])open.remove(key);
				if (other == null) {
					open.put(key, new int[] {e, k});
				} else {
					m_neighbour[e].m_data[k] = other[0];
					m_neighbour[other[0]].m_data[other[1]] = e;
				}
			}
		}
		return true;
	}

	/**
	 * Compute a torus in the xy-plane around the z-axis with radii R and r: a grid of m times n
	 * vertices whose first and last rows and columns coincide, and (m-1)(n-1) quadrilaterals.
	 */
	public void computeTorus(int m, int n, double R, double r) {
		if (m < 2 || n < 2 || m_dim < 3) {
			PsDebug.warning("torus needs at least 2x2 vertices in dimension 3");
			return;
		}
		setNumVertices(0);
		setNumVertices(m * n);
		for (int i = 0; i < m; i++) {
			double u = 2. * Math.PI * i / (m - 1);
			for (int j = 0; j < n; j++) {
				double v = 2. * Math.PI * j / (n - 1);
				double[] p = m_vertex[i * n + j].m_data;
				p[0] = (R + r * Math.cos(v)) * Math.cos(u);
				p[1] = (R + r * Math.cos(v)) * Math.sin(u);
				p[2] = r * Math.sin(v);
			}
		}
		m_element = new PiVector[0];
		m_neighbour = null;
		m_elementColor = null;
		m_dimOfElements = 4;
		setNumElements((m - 1) * (n - 1));
		for (int i = 0; i < m - 1; i++) {
			for (int j = 0; j < n - 1; j++) {
				int[] el = m_element[i * (n - 1) + j].m_data;
				el[0] = i * n + j;
				el[1] = (i + 1) * n + j;
				el[2] = (i + 1) * n + j + 1;
				el[3] = i * n + j + 1;
			}
		}
		makeNeighbour();
	}

	/**
	 * Compute a sphere of radius r about the origin from nu meridians and nv latitude bands:
	 * two poles and nv-1 circles of nu vertices, triangles oriented outwards.
	 */
	public void computeSphere(int nu, int nv, double r) {
		if (nu < 3 || nv < 2 || m_dim < 3) {
			PsDebug.warning("sphere needs at least 3 meridians and 2 bands in dimension 3");
			return;
		}
		setNumVertices(0);
		setNumVertices(2 + (nv - 1) * nu);
		m_vertex[0].m_data[2] = r;
		m_vertex[1 + (nv - 1) * nu].m_data[2] = -r;
		for (int i = 1; i < nv; i++) {
			double theta = Math.PI * i / nv;
			for (int j = 0; j < nu; j++) {
				double phi = 2. * Math.PI * j / nu;
				double[] p = m_vertex[1 + (i - 1) * nu + j].m_data;
				p[0] = r * Math.sin(theta) * Math.cos(phi);
				p[1] = r * Math.sin(theta) * Math.sin(phi);
				p[2] = r * Math.cos(theta);
			}
		}
		m_element = new PiVector[0];
		m_neighbour = null;
		m_elementColor = null;
		m_elementNormal = null;
		m_elementTexture = null;
		m_dimOfElements = 3;
		setNumElements(2 * nu * (nv - 1));
		int e = 0, south = 1 + (nv - 1) * nu;
		for (int j = 0; j < nu; j++) {
			int j1 = (j + 1) % nu;
			m_element[e++].m_data = new int[] {0, 1 + j, 1 + j1};
			for (int i = 1; i < nv - 1; i++) {
				int a = 1 + (i - 1) * nu + j, b = 1 + (i - 1) * nu + j1, c = a + nu, d = b + nu;
				m_element[e++].m_data = new int[] {a, c, d};
				m_element[e++].m_data = new int[] {a, d, b};
			}
			m_element[e++].m_data = new int[] {south - nu + j, south, south - nu + j1};
		}
		makeNeighbour();
	}

	/**
	 * Close the surface: identify vertices with equal coordinates, such as the seams of a
	 * parametrised surface, drop the duplicates and make the neighbour table.
	 */
	public void close() {
		double size = 0.;
		for (int i = 0; i < m_numVertices; i++)
			for (int k = 0; k < m_dim; k++)
				size = Math.max(size, Math.abs(m_vertex[i].m_data[k]));
		PuCleanMesh.identifyVertices(this, 1.e-9 * Math.max(size, 1.), false);
		makeNeighbour();
	}

	/** Copy the indices of a vector into an element. */
	public void setElement(int ind, PiVector element) {
		m_element[ind] = new PiVector(element.getSize());
		System.arraycopy(element.m_data, 0, m_element[ind].m_data, 0, element.getSize());
	}

	/** Use the given array as elements. */
	public void setElements(PiVector[] element) {
		m_element = element;
		if (m_numElements > element.length)
			m_numElements = element.length;
	}

	/** Set the common number of vertices of the elements, -1 if they differ. */
	public void setDimOfElements(int dim) {
		m_dimOfElements = dim;
	}

	/** Set the common number of vertices from the elements, -1 if they differ. */
	public void assureDimOfElements() {
		int dim = m_numElements > 0 ? m_element[0].getSize() : m_dimOfElements;
		for (int e = 1; e < m_numElements && dim != -1; e++)
			if (m_element[e].getSize() != dim)
				dim = -1;
		m_dimOfElements = dim;
	}

	/** Set the neighbours of an element, the vector itself. */
	public void setNeighbour(int ind, PiVector neighbour) {
		m_neighbour[ind] = neighbour;
	}

	/** Use the given array as neighbour table. */
	public void setNeighbours(PiVector[] neighbour) {
		m_neighbour = neighbour;
	}

	/**
	 * Check the neighbour table: it exists, has a slot per element edge, and each neighbour refers
	 * back to the element across the same edge.
	 */
	public boolean checkNeighbour(boolean verbose) {
		if (m_neighbour == null || m_neighbour.length < m_numElements)
			return false;
		for (int e = 0; e < m_numElements; e++) {
			int[] el = m_element[e].m_data;
			if (m_neighbour[e] == null || m_neighbour[e].getSize() != el.length)
				return false;
			for (int k = 0; k < el.length; k++) {
				int n = m_neighbour[e].m_data[k];
				if (n < 0)
					continue;
				int back = n < m_numElements ? slotOfEdge(n, el[(k + 1) % el.length], el[(k + 2) % el.length]) : -1;
				if (back < 0 || m_neighbour[n].m_data[back] != e) {
					if (verbose)
						jv.object.PsDebug.warning("neighbour " + k + " of element " + e + " is not consistent");
					return false;
				}
			}
		}
		return true;
	}

	/** Slot of an element whose edge joins vertices a and b in either direction, or -1. */
	private int slotOfEdge(int e, int a, int b) {
		int[] el = m_element[e].m_data;
		for (int k = 0; k < el.length; k++) {
			int p = el[(k + 1) % el.length], q = el[(k + 2) % el.length];
			if ((p == a && q == b) || (p == b && q == a))
				return k;
		}
		return -1;
	}

	/** Get the undirected edges found from the vertex pairs of the elements. */
	public PgElementEdge[] getEdgeList() {
		java.util.LinkedHashMap map = new java.util.LinkedHashMap();
		for (int e = 0; e < m_numElements; e++) {
			int[] el = m_element[e].m_data;
			for (int k = 0; k < el.length; k++) {
				int a = el[(k + 1) % el.length], b = el[(k + 2) % el.length];
				Long key = Long.valueOf((long)Math.min(a, b) * (m_numVertices + 1) + Math.max(a, b));
				PgElementEdge edge = (PgElementEdge)map.get(key);
				if (edge == null) {
					edge = new PgElementEdge(Math.min(a, b), Math.max(a, b));
					map.put(key, edge);
				}
				edge.addElement(e, k);
			}
		}
		PgElementEdge[] list = new PgElementEdge[map.size()];
		map.values().toArray(list);
		return list;
	}

	/** Check a tag of an element. */
	public boolean hasTagElement(int ind, int tag) {
		return m_element[ind].hasTag(tag);
	}

	/** Set a tag of an element. */
	public void setTagElement(int ind, int tag) {
		m_element[ind].setTag(tag);
	}

	/** Clear a tag of an element. */
	public void clearTagElement(int ind, int tag) {
		m_element[ind].clearTag(tag);
	}

	/**
	 * Remove the elements tagged 2 (deleted) with their colours and normals, and renumber the
	 * neighbour table; neighbours that were removed become -1.
	 */
	public void removeMarkedElements() {
		int[] newInd = new int[m_numElements];
		int num = 0;
		for (int e = 0; e < m_numElements; e++) {
			if (m_element[e].hasTag(2)) {
				newInd[e] = -1;
				continue;
			}
			newInd[e] = num;
			m_element[num] = m_element[e];
			if (m_neighbour != null && e < m_neighbour.length)
				m_neighbour[num] = m_neighbour[e];
			if (m_elementColor != null)
				m_elementColor[num] = m_elementColor[e];
			if (m_elementNormal != null)
				m_elementNormal[num] = m_elementNormal[e];
			if (m_elementTexture != null)
				m_elementTexture[num] = m_elementTexture[e];
			if (m_elementBackColor != null)
				m_elementBackColor[num] = m_elementBackColor[e];
			num++;
		}
		if (m_neighbour != null) {
			for (int e = 0; e < num; e++) {
				int[] nb = m_neighbour[e].m_data;
				for (int k = 0; k < nb.length; k++)
					nb[k] = nb[k] < 0 || nb[k] >= newInd.length ? -1 : newInd[nb[k]];
			}
		}
		for (int e = num; e < m_element.length; e++)
			m_element[e] = null;
		setNumElements(num);
		compactVectorFields(1, newInd, num);
	}

	/** Remove the vertices which no element uses, renumbering the references to vertices. */
	public void removeUnusedVertices() {
		boolean[] used = usedVertices();
		for (int i = 0; i < m_numVertices; i++) {
			if (used[i])
				m_vertex[i].clearTag(2);
			else
				m_vertex[i].setTag(2);
		}
		removeMarkedVertices();
	}

	/** Get the number of vertices which no element uses. */
	public int getNumUnusedVertices() {
		boolean[] used = usedVertices();
		int num = 0;
		for (int i = 0; i < m_numVertices; i++)
			if (!used[i])
				num++;
		return num;
	}

	private boolean[] usedVertices() {
		boolean[] used = new boolean[m_numVertices];
		for (int e = 0; e < m_numElements; e++) {
			int[] el = m_element[e].m_data;
			for (int k = 0; k < el.length; k++)
				used[el[k]] = true;
		}
		return used;
	}

	/** Renumber the vertex indices of the elements and boundaries after vertex removals. */
	protected void renumberVertices(int[] newInd) {
		for (int e = 0; e < m_numElements; e++) {
			int[] el = m_element[e].m_data;
			for (int k = 0; k < el.length; k++)
				el[k] = el[k] < 0 || el[k] >= newInd.length ? -1 : newInd[el[k]];
		}
		for (int i = 0; m_boundary != null && i < m_boundary.length; i++) {
			int[] ind = m_boundary[i].getVertexInd().m_data;
			for (int j = 0; j < m_boundary[i].getNumVertices(); j++)
				ind[j] = ind[j] < 0 || ind[j] >= newInd.length ? -1 : newInd[ind[j]];
		}
	}

	/** Check whether element normals exist. */
	public boolean hasElementNormals() {
		return m_elementNormal != null;
	}

	/** Allocate element normals if missing. */
	public void assureElementNormals() {
		if (m_elementNormal == null || m_elementNormal.length < m_numElements)
			m_elementNormal = resizeVectors(m_elementNormal == null ? new PdVector[0] : m_elementNormal, m_numElements, m_dim);
	}

	/** Get the element normals, the live storage, or null. */
	public PdVector[] getElementNormals() {
		return m_elementNormal;
	}

	/** Get the normal of an element. */
	public PdVector getElementNormal(int ind) {
		return m_elementNormal[ind];
	}

	/** Copy a vector into the normal of an element. */
	public void setElementNormal(int ind, PdVector normal) {
		m_elementNormal[ind] = (PdVector)normal.clone();
	}

	/** Remove the element normals. */
	public void removeElementNormals() {
		m_elementNormal = null;
	}

	/** Newell normal of an element in the first three coordinates, of length twice its area. */
	private double[] areaNormal(int e) {
		double[] n = new double[3];
		int[] el = m_element[e].m_data;
		for (int k = 0; k < el.length; k++) {
			double[] a = m_vertex[el[k]].m_data, b = m_vertex[el[(k + 1) % el.length]].m_data;
			double az = a.length > 2 ? a[2] : 0., bz = b.length > 2 ? b[2] : 0.;
			n[0] += (a[1] - b[1]) * (az + bz);
			n[1] += (az - bz) * (a[0] + b[0]);
			n[2] += (a[0] - b[0]) * (a[1] + b[1]);
		}
		return n;
	}

	/** Compute the unit normals of the elements; vertices need dimension 3. */
	public boolean makeElementNormals() {
		if (m_dim < 3) {
			jv.object.PsDebug.warning("normals need vertices in dimension 3");
			return false;
		}
		assureElementNormals();
		for (int e = 0; e < m_numElements; e++) {
			double[] n = areaNormal(e);
			PdVector v = m_elementNormal[e];
			v.setConstant(0.);
			v.m_data[0] = n[0];
			v.m_data[1] = n[1];
			v.m_data[2] = n[2];
			v.normalize();
		}
		return true;
	}

	/** Compute vertex normals as the normalized area weighted sums of the element normals. */
	public boolean makeVertexNormals() {
		if (m_dim < 3) {
			jv.object.PsDebug.warning("normals need vertices in dimension 3");
			return false;
		}
		assureVertexNormals();
		for (int i = 0; i < m_numVertices; i++)
			m_vertexNormal[i].setConstant(0.);
		for (int e = 0; e < m_numElements; e++) {
			double[] n = areaNormal(e);
			int[] el = m_element[e].m_data;
			for (int k = 0; k < el.length; k++)
				for (int c = 0; c < 3; c++)
					m_vertexNormal[el[k]].m_data[c] += n[c];
		}
		for (int i = 0; i < m_numVertices; i++)
			m_vertexNormal[i].normalize();
		return true;
	}

	/** Check whether boundary polygons exist. */
	public boolean hasBoundary() {
		return m_boundary != null && m_boundary.length > 0;
	}

	/** Get the boundary polygons, an empty array if there are none. */
	public PgBndPolygon[] getBoundaries() {
		return m_boundary == null ? new PgBndPolygon[0] : m_boundary;
	}

	/** Get the number of boundary polygons. */
	public int getNumBoundaries() {
		return m_boundary == null ? 0 : m_boundary.length;
	}

	/** Use the given boundary polygons. */
	public void setBoundary(PgBndPolygon[] boundary) {
		m_boundary = boundary;
		for (int i = 0; boundary != null && i < boundary.length; i++)
			boundary[i].setElementSet(this);
	}

	/** Assure n boundary polygons attached to this set, keeping existing ones. */
	public void assureBoundary(int num) {
		PgBndPolygon[] bnd = new PgBndPolygon[num];
		for (int i = 0; i < num; i++) {
			bnd[i] = m_boundary != null && i < m_boundary.length ? m_boundary[i] : new PgBndPolygon(m_dim);
			bnd[i].setElementSet(this);
		}
		m_boundary = bnd;
	}

	/** Remove the boundary polygons. */
	public void removeBoundaries() {
		m_boundary = null;
	}

	/** Tag 14 the vertices of edges without neighbour, clearing the tag on all others. */
	public void markBoundary() {
		for (int i = 0; i < m_numVertices; i++)
			m_vertex[i].clearTag(14);
		if (m_neighbour == null)
			makeNeighbour();
		for (int e = 0; e < m_numElements; e++) {
			int[] el = m_element[e].m_data;
			for (int k = 0; k < el.length; k++) {
				if (m_neighbour[e].m_data[k] >= 0)
					continue;
				m_vertex[el[(k + 1) % el.length]].setTag(14);
				m_vertex[el[(k + 2) % el.length]].setTag(14);
			}
		}
	}

	/** Tag 3 (fixed) the boundary vertices, the vertices of edges without neighbour. */
	public void fixBoundaries() {
		markBoundary();
		for (int i = 0; i < m_numVertices; i++)
			if (m_vertex[i].hasTag(14))
				m_vertex[i].setTag(3);
	}

	/** Set the vertex normals of boundary vertices to zero. */
	public void resetBoundaryNormals() {
		if (m_vertexNormal == null)
			return;
		markBoundary();
		for (int i = 0; i < m_numVertices; i++)
			if (m_vertex[i].hasTag(14))
				m_vertexNormal[i].setConstant(0.);
	}

	/** Texture coordinates per element and corner, or null. */
	protected PdVector[][] m_elementTexture;
	/** Dimension of texture coordinates. */
	protected int m_dimOfTextures = 2;

	/** Set the dimension of texture coordinates made by assureElementTextures. */
	public void setDimOfTextures(int dim) {
		if (dim < 1) {
			PsDebug.warning("texture dimension must be positive, not " + dim);
			return;
		}
		m_dimOfTextures = dim;
	}

	/** Allocate zero texture coordinates for each corner of each element where missing or of another size. */
	public void assureElementTextures() {
		PdVector[][] tex = new PdVector[m_numElements][];
		for (int e = 0; e < m_numElements; e++) {
			int n = m_element[e].getSize();
			PdVector[] old = m_elementTexture != null && e < m_elementTexture.length ? m_elementTexture[e] : null;
			tex[e] = old != null && old.length == n ? old : new PdVector[n];
			for (int k = 0; k < n; k++)
				if (tex[e][k] == null || tex[e][k].getSize() != m_dimOfTextures)
					tex[e][k] = new PdVector(m_dimOfTextures);
		}
		m_elementTexture = tex;
	}

	/** Check whether element textures exist. */
	public boolean hasElementTextures() {
		return m_elementTexture != null;
	}

	/** Get the texture coordinates of the corners of an element, the live storage. */
	public PdVector[] getElementTexture(int ind) {
		return m_elementTexture[ind];
	}

	/** Use the given texture coordinates for the corners of an element. */
	public void setElementTexture(int ind, PdVector[] tex) {
		m_elementTexture[ind] = tex;
	}

	/** Remove the texture coordinates of elements and vertices. */
	public void removeTexture() {
		m_elementTexture = null;
		m_vertexTexture = null;
	}

	/** Get the texture coordinates per element and corner, the live storage, or null. */
	public PdVector[][] getElementTextures() {
		return m_elementTexture;
	}

	/** Use the given texture coordinates per element and corner. */
	public void setElementTextures(PdVector[][] tex) {
		m_elementTexture = tex;
	}

	/** Texture image shown on the elements, or null. */
	protected PgTexture m_texture;
	/** Flag whether the element texture is shown. */
	protected boolean m_bShowElementTexture;

	/** Set the texture image which the elements show through their texture coordinates. */
	public void setTexture(PgTexture texture) {
		m_texture = texture;
	}

	/** Get the texture image, or null. */
	public PgTexture getTexture() {
		return m_texture;
	}

	/** Show the texture on the elements, where they have texture coordinates, instead of their colour. */
	public void showElementTexture(boolean flag) {
		m_bShowElementTexture = flag;
	}

	/** Flag whether the texture is shown through the vertex texture coordinates. */
	protected boolean m_bShowVertexTexture;

	/**
	 * Show the texture on the elements through the texture coordinates of their vertices, instead
	 * of an element texture. Without a texture image a checkerboard of eight by eight squares is used.
	 */
	public void showVertexTexture(boolean flag) {
		m_bShowVertexTexture = flag;
		if (flag)
			m_bShowElementTexture = false;
		if (!flag || m_texture != null && m_texture.getImage() != null)
			return;
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 64; y++)
				img.setRGB(x, y, (x / 8 + y / 8) % 2 == 0 ? 0xFFFFFF : 0x3060C0);
		if (m_texture == null)
			m_texture = new PgTexture();
		m_texture.setImage(img);
	}

	/** Get the area of an element, summed over the triangles of a fan from its first vertex. */
	public double getAreaOfElement(int ind) {
		int[] el = m_element[ind].m_data;
		double area = 0.;
		for (int k = 1; k < el.length - 1; k++)
			area += PdVector.area(m_vertex[el[0]], m_vertex[el[k]], m_vertex[el[k + 1]]);
		return area;
	}

	/**
	 * Get the local index, in the neighbour across edge k of an element, of the slot whose edge is
	 * the shared one: for triangles the vertex opposite the shared edge. -1 on the boundary.
	 */
	public int getOppVertexLocInd(int ind, int k) {
		if (m_neighbour == null) {
			PsDebug.warning("neighbour table is missing");
			return -1;
		}
		int nb = m_neighbour[ind].m_data[k];
		if (nb < 0)
			return -1;
		int[] el = m_element[ind].m_data;
		int a = el[(k + 1) % el.length], b = el[(k + 2) % el.length];
		int[] ne = m_element[nb].m_data;
		for (int j = 0; j < ne.length; j++) {
			int p = ne[(j + 1) % ne.length], q = ne[(j + 2) % ne.length];
			if ((p == a && q == b) || (p == b && q == a))
				return j;
		}
		PsDebug.warning("element " + nb + " does not share edge " + k + " of element " + ind);
		return -1;
	}

	/**
	 * Get the vertex of the neighbour across edge k of a triangle which is not on the shared
	 * edge, -1 on the boundary.
	 */
	public int getOppVertexInd(int ind, int k) {
		int loc = getOppVertexLocInd(ind, k);
		return loc < 0 ? -1 : m_element[m_neighbour[ind].m_data[k]].m_data[loc];
	}

	/** Get the number of edges, each edge between two neighbours counted once; needs neighbours. */
	public int getNumEdges() {
		if (m_neighbour == null)
			makeNeighbour();
		int num = 0;
		for (int e = 0; e < m_numElements; e++)
			for (int k = 0; k < m_neighbour[e].getSize(); k++)
				if (m_neighbour[e].m_data[k] < e)
					num++;
		return num;
	}

	/**
	 * Split each triangle into four at its edge vertices. Edge vertex i gets index
	 * numVerticesOld+i, the edges taken from the last element to the first, local edge 0 to 2, where
	 * the neighbour index is below the element index. With setPositions the edge vertices are the
	 * midpoints, else the caller sets them. Neighbours, boundaries, colours, textures, normals and
	 * vector fields are carried; a triangle keeps its index for its corner child at vertex 0.
	 */
	public void refineGlobalIntoFour(boolean setPositions) {
		if (m_dimOfElements != 3 && !triangulate(this))
			return;
		if (!checkNeighbour(false))
			makeNeighbour();
		int nv = m_numVertices, ne = m_numElements;
		int[][] edgeVert = new int[ne][3];
		java.util.HashMap edgeMap = new java.util.HashMap();
		int num = 0;
		for (int e = ne - 1; e >= 0; e--) {
			for (int k = 0; k < 3; k++) {
				int nb = m_neighbour[e].m_data[k];
				if (nb >= e)
					continue;
				edgeVert[e][k] = nv + num;
				if (nb >= 0)
					edgeVert[nb][getOppVertexLocInd(e, k)] = nv + num;
				int a = m_element[e].m_data[(k + 1) % 3], b = m_element[e].m_data[(k + 2) % 3];
				edgeMap.put(Long.valueOf((long)Math.min(a, b) * nv + Math.max(a, b)), Integer.valueOf(nv + num));
				num++;
			}
		}
		setNumVertices(nv + num);
		for (int e = 0; e < ne; e++) {
			for (int k = 0; k < 3; k++) {
				int m = edgeVert[e][k], a = m_element[e].m_data[(k + 1) % 3], b = m_element[e].m_data[(k + 2) % 3];
				if (setPositions)
					m_vertex[m].blend(.5, m_vertex[a], .5, m_vertex[b]);
				if (m_vertexTexture != null)
					m_vertexTexture[m].blend(.5, m_vertexTexture[a], .5, m_vertexTexture[b]);
				if (m_vertexNormal != null) {
					m_vertexNormal[m].blend(.5, m_vertexNormal[a], .5, m_vertexNormal[b]);
					m_vertexNormal[m].normalize();
				}
				if (m_vertexColor != null)
					m_vertexColor[m] = PdColor.blend(.5, m_vertexColor[a], .5, m_vertexColor[b]);
			}
		}
		for (int f = 0; f < m_vectorField.size(); f++) {
			PgVectorField vf = (PgVectorField)m_vectorField.elementAt(f);
			if (vf.getBasedOn() == 0 && vf.getNumVectors() == nv) {
				vf.setNumVectors(nv + num);
				for (int e = 0; e < ne; e++)
					for (int k = 0; k < 3; k++)
						vf.getVector(edgeVert[e][k]).blend(.5, vf.getVector(m_element[e].m_data[(k + 1) % 3]),
							.5, vf.getVector(m_element[e].m_data[(k + 2) % 3]));
			} else if (vf.getBasedOn() == 1 && vf.getNumVectors() == ne) {
				vf.setNumVectors(4 * ne);
				for (int e = 0; e < ne; e++)
					for (int c = 1; c < 4; c++)
						vf.getVector(ne + 3 * e + c - 1).copy(vf.getVector(e));
			}
		}
		PdVector[][] tex = m_elementTexture;
		setNumElements(4 * ne);
		for (int e = 0; e < ne; e++) {
			int[] v = m_element[e].m_data;
			int a = v[0], b = v[1], c = v[2], m0 = edgeVert[e][0], m1 = edgeVert[e][1], m2 = edgeVert[e][2];
			int[][] child = {{a, m2, m1}, {m2, b, m0}, {m1, m0, c}, {m0, m1, m2}};
			for (int j = 0; j < 4; j++) {
				int ind = j == 0 ? e : ne + 3 * e + j - 1;
				if (j > 0)
					m_element[ind] = (PiVector)m_element[e].clone();
				System.arraycopy(child[j], 0, m_element[ind].m_data, 0, 3);
				if (j > 0 && m_elementColor != null)
					m_elementColor[ind] = m_elementColor[e];
				if (j > 0 && m_elementBackColor != null)
					m_elementBackColor[ind] = m_elementBackColor[e];
				if (j > 0 && m_elementNormal != null)
					m_elementNormal[ind] = (PdVector)m_elementNormal[e].clone();
			}
			if (tex != null && tex[e] != null && tex[e].length == 3) {
				PdVector[] t = tex[e];
				PdVector t0 = PdVector.blendNew(.5, t[1], .5, t[2]), t1 = PdVector.blendNew(.5, t[2], .5, t[0]),
					t2 = PdVector.blendNew(.5, t[0], .5, t[1]);
				m_elementTexture[ne + 3 * e] = new PdVector[] {(PdVector)t2.clone(), (PdVector)t[1].clone(), (PdVector)t0.clone()};
				m_elementTexture[ne + 3 * e + 1] = new PdVector[] {(PdVector)t1.clone(), (PdVector)t0.clone(), (PdVector)t[2].clone()};
				m_elementTexture[ne + 3 * e + 2] = new PdVector[] {t0, t1, (PdVector)t2.clone()};
				m_elementTexture[e] = new PdVector[] {t[0], t2, t1};
			}
		}
		for (int i = 0; m_boundary != null && i < m_boundary.length; i++) {
			PgBndPolygon bnd = m_boundary[i];
			int n = bnd.getNumVertices();
			int[] old = (int[])bnd.getVertexInd().m_data.clone();
			int[] ind = new int[2 * n];
			int len = 0;
			for (int j = 0; j < n; j++) {
				ind[len++] = old[j];
				if (j == n - 1)
					break;
				Integer m = (Integer)edgeMap.get(Long.valueOf((long)Math.min(old[j], old[j + 1]) * nv + Math.max(old[j], old[j + 1])));
				if (m != null)
					ind[len++] = m.intValue();
			}
			bnd.setNumVertices(len);
			System.arraycopy(ind, 0, bnd.getVertexInd().m_data, 0, len);
			bnd.assignVertices();
		}
		makeNeighbour();
		for (int i = 0; m_boundary != null && i < m_boundary.length; i++)
			m_boundary[i].makeElementInd();
	}

	/**
	 * Split every element with more than three vertices into a fan of triangles from its first
	 * vertex, in place. Element colours and vectors of element-based fields go to the triangles of
	 * their element and a neighbour table is made anew if there was one. False
	 * with a warning if an element has fewer than three vertices.
	 */
	public static boolean triangulate(PgElementSet geom) {
		if (geom == null) {
			PsDebug.warning("element set is null");
			return false;
		}
		int num = 0;
		for (int e = 0; e < geom.m_numElements; e++) {
			int n = geom.m_element[e].getSize();
			if (n < 3) {
				PsDebug.warning("element " + e + " has only " + n + " vertices");
				return false;
			}
			num += n - 2;
		}
		geom.m_dimOfElements = 3;
		if (num == geom.m_numElements)
			return true;
		PiVector[] tri = new PiVector[num];
		Color[] color = geom.m_elementColor == null ? null : new Color[num];
		// Element-based vector fields give each triangle the vector of its element.
		PdVector[][] vec = new PdVector[geom.m_vectorField.size()][];
		for (int f = 0; f < vec.length; f++) {
			PgVectorField vf = (PgVectorField)geom.m_vectorField.elementAt(f);
			if (vf.getBasedOn() == 1 && vf.getNumVectors() == geom.m_numElements)
				vec[f] = new PdVector[num];
		}
		int t = 0;
		for (int e = 0; e < geom.m_numElements; e++) {
			int[] el = geom.m_element[e].m_data;
			for (int k = 1; k < el.length - 1; k++) {
				tri[t] = new PiVector(el[0], el[k], el[k + 1]);
				if (color != null)
					color[t] = geom.m_elementColor[e];
				for (int f = 0; f < vec.length; f++)
					if (vec[f] != null)
						vec[f][t] = (PdVector)((PgVectorField)geom.m_vectorField.elementAt(f)).getVector(e).clone();
				t++;
			}
		}
		for (int f = 0; f < vec.length; f++)
			if (vec[f] != null)
				((PgVectorField)geom.m_vectorField.elementAt(f)).setVectors(vec[f]);
		boolean bNeighbours = geom.m_neighbour != null;
		geom.m_element = tri;
		geom.m_neighbour = null;
		geom.m_elementColor = null;
		geom.setNumElements(num);
		geom.m_elementColor = color;
		if (bNeighbours)
			geom.makeNeighbour();
		return true;
	}

	/** Allocate element colours if missing, in the global element colour. */
	public void assureElementColors() {
		if (m_elementColor != null && m_elementColor.length >= m_numElements)
			return;
		Color[] color = new Color[m_numElements];
		for (int i = 0; i < m_numElements; i++)
			color[i] = m_elementColor != null && i < m_elementColor.length ? m_elementColor[i] : m_globalElementColor;
		m_elementColor = color;
	}

	/** Use the given array as element colours. */
	public void setElementColors(Color[] color) {
		m_elementColor = color;
	}

	/** Colours of the back sides of the elements, or null. */
	protected Color[] m_elementBackColor;

	/** Check whether element back colours exist. */
	public boolean hasElementBackColors() {
		return m_elementBackColor != null;
	}

	/** Allocate element back colours if missing, in the global element colour. */
	public void assureElementBackColors() {
		if (m_elementBackColor == null || m_elementBackColor.length < m_numElements)
			m_elementBackColor = resizeColors(m_elementBackColor == null ? new Color[0] : m_elementBackColor, m_numElements, m_globalElementColor);
	}

	/** Get the back colour of an element. */
	public Color getElementBackColor(int ind) {
		return m_elementBackColor[ind];
	}

	/** Set the back colour of an element. */
	public void setElementBackColor(int ind, Color color) {
		m_elementBackColor[ind] = color;
	}

	/** Use the given array as element back colours. */
	public void setElementBackColors(Color[] color) {
		m_elementBackColor = color;
	}

	/** Check whether element colours exist. */
	public boolean hasElementColors() {
		return m_elementColor != null;
	}

	/** Get the colour of an element. */
	public Color getElementColor(int ind) {
		return m_elementColor[ind];
	}

	/** Set the colour of an element. */
	public void setElementColor(int ind, Color color) {
		m_elementColor[ind] = color;
	}

	/** Show element colours instead of the global element colour. */
	public void showElementColors(boolean flag) {
		m_bShowElementColors = flag;
	}

	/** Transparency of the elements, from 0 opaque to 1 invisible. */
	protected double m_transparency;
	/** Flag whether the elements are shown transparent. */
	protected boolean m_bShowTransparency;

	/** Get the transparency of the elements. */
	public double getTransparency() {
		return m_transparency;
	}

	/** Set the transparency of the elements, from 0 opaque to 1 invisible. */
	public void setTransparency(double transparency) {
		m_transparency = transparency;
	}

	/** Check whether the elements are shown transparent. */
	public boolean isShowingTransparency() {
		return m_bShowTransparency;
	}

	/** Show the elements transparent or opaque. */
	public void showTransparency(boolean flag) {
		m_bShowTransparency = flag;
	}

	/** Show or hide the elements. */
	public void showElements(boolean flag) {
		m_bShowElements = flag;
	}

	/** Check whether the elements are shown. */
	public boolean isShowingElements() {
		return m_bShowElements;
	}

	/** Show or hide the edges. */
	public void showEdges(boolean flag) {
		m_bShowEdges = flag;
	}

	/** Show or hide the boundary edges. */
	public void showBoundaries(boolean flag) {
		m_bShowBoundaries = flag;
	}

	/** Set the colour of all elements. */
	public void setGlobalElementColor(Color color) {
		m_globalElementColor = color;
	}

	/** Width of the edges. */
	protected double m_globalEdgeSize = 1.;
	/** Flag whether elements tagged 1 are shown marked. */
	protected boolean m_bShowTaggedElements = true;

	/** Set the width of the edges. */
	public void setGlobalEdgeSize(double size) {
		m_globalEdgeSize = size;
	}

	/** Show elements tagged 1 in a marking colour. */
	public void showTaggedElements(boolean flag) {
		m_bShowTaggedElements = flag;
	}

	/** Set the colour of all edges. */
	public void setGlobalEdgeColor(Color color) {
		m_globalEdgeColor = color;
	}

	/** Set the colour of the boundary edges. */
	public void setGlobalBndColor(Color color) {
		m_globalBndColor = color;
	}

	/** Draw elements, edges, boundary edges and vertices as they are shown. */
	public void paint(PvGeometryIf display) {
		Color edge = m_bShowEdges ? m_globalEdgeColor : null;
		for (int e = 0; e < m_numElements; e++) {
			int[] el = m_element[e].m_data;
			PdVector[] pts = new PdVector[el.length];
			for (int k = 0; k < el.length; k++)
				pts[k] = m_vertex[el[k]];
			if (m_bShowTaggedElements && m_element[e].hasTag(1))
				display.fillPolygon(pts, e, Color.magenta, edge);
			else if (m_bShowElements) {
				Color c = m_bShowElementColors && m_elementColor != null ? m_elementColor[e] : m_globalElementColor;
				if (m_bShowElementTexture && m_texture != null && m_texture.getImage() != null
					&& m_elementTexture != null && e < m_elementTexture.length && m_elementTexture[e] != null)
					display.fillTexturedPolygon(pts, e, m_elementTexture[e], m_texture.getImage(), edge);
				else if (m_bShowVertexTexture && m_texture != null && m_texture.getImage() != null
					&& m_vertexTexture != null) {
					PdVector[] tex = new PdVector[el.length];
					for (int k = 0; k < el.length; k++)
						tex[k] = m_vertexTexture[el[k]];
					display.fillTexturedPolygon(pts, e, tex, m_texture.getImage(), edge);
				}
				else
					display.fillPolygon(pts, e, c, edge);
			} else
				// Without fill, so that a hidden element is still picked.
				display.fillPolygon(pts, e, null, edge);
			if (m_bShowBoundaries && m_neighbour != null && e < m_neighbour.length) {
				for (int k = 0; k < el.length; k++)
					if (m_neighbour[e].m_data[k] == -1)
						display.drawPolyline(new PdVector[] {pts[(k + 1) % el.length], pts[(k + 2) % el.length]},
							m_globalBndColor, false);
			}
		}
		super.paint(display);
	}

	/** Copy the elements and neighbours of another element set into this one, keeping the vertices. */
	public void copyElementSet(PgElementSet es) {
		if (es == null || es == this)
			return;
		m_element = copyIntVectors(es.m_element);
		m_neighbour = copyIntVectors(es.m_neighbour);
		m_numElements = es.m_numElements;
		m_dimOfElements = es.m_dimOfElements;
	}

	/** Copy another element set into this one. */
	public void copy(PgGeometry geom) {
		super.copy(geom);
		if (!(geom instanceof PgElementSet) || geom == this)
			return;
		PgElementSet es = (PgElementSet)geom;
		m_element = copyIntVectors(es.m_element);
		m_neighbour = copyIntVectors(es.m_neighbour);
		m_numElements = es.m_numElements;
		m_dimOfElements = es.m_dimOfElements;
		m_bConforming = es.m_bConforming;
		m_elementColor = es.m_elementColor == null ? null : (Color[])es.m_elementColor.clone();
		m_bShowElements = es.m_bShowElements;
		m_bShowEdges = es.m_bShowEdges;
		m_bShowElementColors = es.m_bShowElementColors;
		m_bShowBoundaries = es.m_bShowBoundaries;
		m_globalElementColor = es.m_globalElementColor;
		m_globalEdgeColor = es.m_globalEdgeColor;
		m_elementNormal = copyVectors(es.m_elementNormal);
		setBoundary(copyBoundaries(es.m_boundary));
		m_elementTexture = copyTextures(es.m_elementTexture);
		m_dimOfTextures = es.m_dimOfTextures;
		m_elementBackColor = es.m_elementBackColor == null ? null : (Color[])es.m_elementBackColor.clone();
	}

	private static PdVector[][] copyTextures(PdVector[][] src) {
		if (src == null)
			return null;
		PdVector[][] dst = new PdVector[src.length][];
		for (int e = 0; e < src.length; e++)
			dst[e] = copyVectors(src[e]);
		return dst;
	}

	private static PgBndPolygon[] copyBoundaries(PgBndPolygon[] src) {
		if (src == null)
			return null;
		PgBndPolygon[] dst = new PgBndPolygon[src.length];
		for (int i = 0; i < src.length; i++)
			dst[i] = (PgBndPolygon)src[i].clone();
		return dst;
	}

	/** Deep copy of the element set. */
	public Object clone() {
		PgElementSet es = (PgElementSet)super.clone();
		if (es != null) {
			es.m_element = copyIntVectors(m_element);
			es.m_neighbour = copyIntVectors(m_neighbour);
			es.m_elementColor = m_elementColor == null ? null : (Color[])m_elementColor.clone();
			es.m_elementNormal = copyVectors(m_elementNormal);
			es.setBoundary(copyBoundaries(m_boundary));
			es.m_elementTexture = copyTextures(m_elementTexture);
			es.m_elementBackColor = m_elementBackColor == null ? null : (Color[])m_elementBackColor.clone();
		}
		return es;
	}
}
