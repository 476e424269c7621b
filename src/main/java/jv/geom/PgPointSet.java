package jv.geom;

import java.awt.Color;
import java.util.Vector;

import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.project.PvGeometryIf;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * Set of points in a vertex space of given dimension.
 */
public class PgPointSet extends PgGeometry {

	/** Number of vertices. */
	protected int m_numVertices;
	/** Vertices, at least m_numVertices of them. */
	protected PdVector[] m_vertex = new PdVector[0];
	/** Flag whether vertices are shown. */
	protected boolean m_bShowVertices = true;
	/** Size of the vertex dots. */
	protected double m_globalVertexSize = 1.;
	/** Colour of all vertices. */
	protected Color m_globalVertexColor = new Color(200, 0, 0);
	/** Vertex colours, or null. */
	protected Color[] m_vertexColor;
	/** Vertex normals, or null. */
	protected PdVector[] m_vertexNormal;
	/** Vertex textures, or null. */
	protected PdVector[] m_vertexTexture;
	/** Flag whether vertex colours are shown. */
	protected boolean m_bShowVertexColors;
	/** Flag whether vertex labels are shown. */
	protected boolean m_bShowVertexLabels;
	/** Flag whether vertex normals are shown. */
	protected boolean m_bShowVertexNormals;
	/** Vector fields of the point set. */
	protected Vector m_vectorField = new Vector();
	/** Selected vector field, or null. */
	protected PgVectorField m_selectedVectorField;
	/** Flag whether the vectors of the fields are drawn with arrow heads. */
	protected boolean m_bShowVectorArrows = true;
	/** Colour of the arrows of all fields, or null for each field's own colour. */
	protected Color m_globalVectorColor;
	/** Size of the arrow heads of all fields, 1 by default. */
	protected double m_globalVectorSize = 1.;
	/** Model matrix of the point set, or null for the identity. */
	protected PdMatrix m_modelMatrix;

	/** Create an empty point set. */
	public PgPointSet(int dim) {
		super(dim);
	}

	/** Get the number of vertices. */
	public int getNumVertices() {
		return m_numVertices;
	}

	/** Set the number of vertices, keeping existing ones; new vertices are zero. */
	public void setNumVertices(int num) {
		if (num > m_vertex.length) {
			PdVector[] vertex = new PdVector[num];
			System.arraycopy(m_vertex, 0, vertex, 0, m_vertex.length);
			m_vertex = vertex;
		}
		for (int i = 0; i < num; i++)
			if (m_vertex[i] == null)
				m_vertex[i] = new PdVector(m_dim);
		for (int i = num; i < m_vertex.length; i++)
			m_vertex[i] = null;
		m_numVertices = num;
		if (m_vertexColor != null)
			m_vertexColor = resizeColors(m_vertexColor, num, m_globalVertexColor);
		if (m_vertexNormal != null)
			m_vertexNormal = resizeVectors(m_vertexNormal, num, m_dim);
		if (m_vertexTexture != null)
			m_vertexTexture = resizeVectors(m_vertexTexture, num, 2);
	}

	/** Set the dimension of the vertex space; vertices and normals of the old dimension are dropped. */
	public void setDimOfVertices(int dim) {
		if (dim == m_dim)
			return;
		m_dim = dim;
		m_vertex = new PdVector[0];
		m_numVertices = 0;
		m_vertexNormal = null;
	}

	/** Resize a colour array, filling new entries with a colour. */
	static Color[] resizeColors(Color[] old, int num, Color fill) {
		Color[] res = new Color[num];
		for (int i = 0; i < num; i++)
			res[i] = i < old.length && old[i] != null ? old[i] : fill;
		return res;
	}

	/** Resize a vector array, filling new entries with zero vectors. */
	static PdVector[] resizeVectors(PdVector[] old, int num, int dim) {
		PdVector[] res = new PdVector[num];
		for (int i = 0; i < num; i++)
			res[i] = i < old.length && old[i] != null ? old[i] : new PdVector(dim);
		return res;
	}

	/** Append a copy of a vector, with its name, as vertex and return its index. */
	public int addVertex(PdVector vertex) {
		int ind = m_numVertices;
		setNumVertices(ind + 1);
		setVertex(ind, vertex);
		return ind;
	}

	/** Use the given array as vertices; the vectors are shared, not copied. */
	public void setVertices(PdVector[] vertex) {
		m_vertex = vertex;
		if (m_numVertices == 0 || m_numVertices > vertex.length) {
			int num = 0;
			while (num < vertex.length && vertex[num] != null)
				num++;
			m_numVertices = num;
		}
	}

	/**
	 * Remove the vertices tagged 2 (deleted), keeping the order of the others, and renumber the
	 * references to vertices; references to removed vertices become -1.
	 */
	public void removeMarkedVertices() {
		int[] newInd = new int[m_numVertices];
		int num = 0;
		for (int i = 0; i < m_numVertices; i++) {
			if (m_vertex[i].hasTag(2)) {
				newInd[i] = -1;
				continue;
			}
			newInd[i] = num;
			m_vertex[num] = m_vertex[i];
			if (m_vertexColor != null)
				m_vertexColor[num] = m_vertexColor[i];
			if (m_vertexNormal != null)
				m_vertexNormal[num] = m_vertexNormal[i];
			if (m_vertexTexture != null)
				m_vertexTexture[num] = m_vertexTexture[i];
			num++;
		}
		for (int i = num; i < m_numVertices; i++)
			m_vertex[i] = null;
		setNumVertices(num);
		compactVectorFields(0, newInd, num);
		renumberVertices(newInd);
	}

	/** Keep the vectors of the fields based on (0 vertices, 1 elements) whose new index is not -1. */
	protected void compactVectorFields(int basedOn, int[] newInd, int num) {
		for (int f = 0; f < m_vectorField.size(); f++) {
			PgVectorField vf = (PgVectorField)m_vectorField.elementAt(f);
			if (vf.getBasedOn() != basedOn || vf.getNumVectors() != newInd.length)
				continue;
			PdVector[] vec = vf.getVectors();
			PdVector[] res = new PdVector[num];
			for (int i = 0; i < newInd.length; i++)
				if (newInd[i] >= 0)
					res[newInd[i]] = vec[i];
			vf.setVectors(res);
		}
	}

	/** Get the number of vector fields. */
	public int getNumVectorFields() {
		return m_vectorField.size();
	}

	/** Get a vector field. */
	public PgVectorField getVectorField(int ind) {
		return (PgVectorField)m_vectorField.elementAt(ind);
	}

	/** Add a vector field; its size is the caller's task. */
	public void addVectorField(PgVectorField field) {
		if (field != null && !m_vectorField.contains(field))
			m_vectorField.addElement(field);
	}

	/** Get the index of a vector field, -1 if it is not one of this point set's. */
	public int getIndexOfVectorField(PgVectorField field) {
		return m_vectorField.indexOf(field);
	}

	/** Get the selected vector field: the one selected last if it is still a field of this point set, else the first, or null. */
	public PgVectorField getSelectedVectorField() {
		if (m_selectedVectorField != null && m_vectorField.contains(m_selectedVectorField))
			return m_selectedVectorField;
		return m_vectorField.isEmpty() ? null : (PgVectorField)m_vectorField.elementAt(0);
	}

	/** Select one of the vector fields. */
	public void selectVectorField(PgVectorField field) {
		m_selectedVectorField = field;
	}

	/** Draw the vectors of the fields with or without arrow heads. */
	public void showVectorArrows(boolean flag) {
		m_bShowVectorArrows = flag;
	}

	/** Set the colour of the arrows of all fields. */
	public void setGlobalVectorColor(Color color) {
		m_globalVectorColor = color;
	}

	/** Set the size of the arrow heads of all fields. */
	public void setGlobalVectorSize(double size) {
		m_globalVectorSize = size;
	}

	/** Get the model matrix, or null for the identity. */
	public PdMatrix getModelMatrix() {
		return m_modelMatrix;
	}

	/** Set the model matrix; null is the identity. */
	public void setModelMatrix(PdMatrix matrix) {
		m_modelMatrix = matrix == null ? null : (PdMatrix)matrix.clone();
	}

	/** Remove all vector fields. */
	public void removeAllVectorFields() {
		m_vectorField.removeAllElements();
	}

	/** Renumber the references to vertices after removals; a point set has none. */
	protected void renumberVertices(int[] newInd) {
	}

	/** Check a tag of a vertex. */
	public boolean hasTagVertex(int ind, int tag) {
		return m_vertex[ind].hasTag(tag);
	}

	/** Set a tag of a vertex. */
	public void setTagVertex(int ind, int tag) {
		m_vertex[ind].setTag(tag);
	}

	/** Clear a tag of a vertex. */
	public void clearTagVertex(int ind, int tag) {
		m_vertex[ind].clearTag(tag);
	}

	/** Get the corners {min, max} of the bounding box, or null without vertices. */
	public PdVector[] getBounds() {
		if (m_numVertices == 0)
			return null;
		PdVector min = (PdVector)m_vertex[0].clone(), max = (PdVector)m_vertex[0].clone();
		for (int i = 1; i < m_numVertices; i++) {
			for (int k = 0; k < m_dim; k++) {
				min.m_data[k] = Math.min(min.m_data[k], m_vertex[i].m_data[k]);
				max.m_data[k] = Math.max(max.m_data[k], m_vertex[i].m_data[k]);
			}
		}
		return new PdVector[] {min, max};
	}

	/** Get the corners {min, max} of the bounding box in the ambient space, or null. */
	public PdVector[] getAmbientBounds() {
		return getBounds();
	}

	/** Get the diameter of the bounding box. */
	public double getDiameter() {
		PdVector[] b = getBounds();
		return b == null ? 0. : PdVector.dist(b[0], b[1]);
	}

	/** Get the average of the vertices. */
	public PdVector getCenterOfGravity() {
		PdVector c = new PdVector(m_dim);
		for (int i = 0; i < m_numVertices; i++)
			c.add(m_vertex[i]);
		if (m_numVertices > 0)
			c.multScalar(1. / m_numVertices);
		return c;
	}

	/** Translate the vertices so that the centre of their bounding box lies at the given point. */
	public void setCenterOfBndBox(PdVector center) {
		PdVector[] b = getBounds();
		if (b == null)
			return;
		PdVector shift = new PdVector(m_dim);
		for (int k = 0; k < m_dim; k++)
			shift.m_data[k] = (k < center.getSize() ? center.m_data[k] : 0.) - (b[0].m_data[k] + b[1].m_data[k]) / 2.;
		for (int i = 0; i < m_numVertices; i++)
			m_vertex[i].add(shift);
	}

	/**
	 * Make this set a copy of a with the vertices s*a+t*b, vertex by vertex; false with a warning
	 * if a and b differ in their number of vertices.
	 */
	public boolean blend(double s, PgPointSet a, double t, PgPointSet b) {
		if (a == null || b == null || a.m_numVertices != b.m_numVertices) {
			PsDebug.warning("point sets to blend differ in their number of vertices");
			return false;
		}
		PdVector[] v = new PdVector[a.m_numVertices];
		for (int i = 0; i < v.length; i++)
			v[i] = PdVector.blendNew(s, a.m_vertex[i], t, b.m_vertex[i]);
		if (a != this)
			copy(a);
		for (int i = 0; i < v.length; i++)
			m_vertex[i].copy(v[i]);
		return true;
	}

	/** Check whether vertex colours exist. */
	public boolean hasVertexColors() {
		return m_vertexColor != null;
	}

	/** Allocate vertex colours if missing, in the global vertex colour. */
	public void assureVertexColors() {
		if (m_vertexColor == null || m_vertexColor.length < m_numVertices)
			m_vertexColor = resizeColors(m_vertexColor == null ? new Color[0] : m_vertexColor, m_numVertices, m_globalVertexColor);
	}

	/** Get the vertex colours, the live storage, or null. */
	public Color[] getVertexColors() {
		return m_vertexColor;
	}

	/** Use the given array as vertex colours. */
	public void setVertexColors(Color[] color) {
		m_vertexColor = color;
	}

	/** Get the colour of a vertex. */
	public Color getVertexColor(int ind) {
		return m_vertexColor[ind];
	}

	/** Set the colour of a vertex. */
	public void setVertexColor(int ind, Color color) {
		m_vertexColor[ind] = color;
	}

	/** Show vertex colours instead of the global vertex colour. */
	public void showVertexColors(boolean flag) {
		m_bShowVertexColors = flag;
	}

	/** Check whether vertex normals exist. */
	public boolean hasVertexNormals() {
		return m_vertexNormal != null;
	}

	/** Allocate vertex normals if missing. */
	public void assureVertexNormals() {
		if (m_vertexNormal == null || m_vertexNormal.length < m_numVertices)
			m_vertexNormal = resizeVectors(m_vertexNormal == null ? new PdVector[0] : m_vertexNormal, m_numVertices, m_dim);
	}

	/** Get the vertex normals, the live storage, or null. */
	public PdVector[] getVertexNormals() {
		return m_vertexNormal;
	}

	/** Get the normal of a vertex. */
	public PdVector getVertexNormal(int ind) {
		return m_vertexNormal[ind];
	}

	/** Copy a vector into the normal of a vertex. */
	public void setVertexNormal(int ind, PdVector normal) {
		m_vertexNormal[ind] = (PdVector)normal.clone();
	}

	/** Compute vertex normals; a point set has no elements to take them from. */
	public boolean makeVertexNormals() {
		return false;
	}

	/** Show or hide the vertex normals. */
	public void showVertexNormals(boolean flag) {
		m_bShowVertexNormals = flag;
	}

	/** Check whether vertex textures exist. */
	public boolean hasVertexTextures() {
		return m_vertexTexture != null;
	}

	/** Allocate zero vertex textures if missing. */
	public void assureVertexTextures() {
		if (m_vertexTexture == null || m_vertexTexture.length < m_numVertices)
			m_vertexTexture = resizeVectors(m_vertexTexture == null ? new PdVector[0] : m_vertexTexture, m_numVertices, 2);
	}

	/** Use the given array as vertex textures. */
	public void setVertexTextures(PdVector[] texture) {
		m_vertexTexture = texture;
	}

	/** Get the vertex textures, the live storage, or null. */
	public PdVector[] getVertexTextures() {
		return m_vertexTexture;
	}

	/** Get the texture coordinates of a vertex. */
	public PdVector getVertexTexture(int ind) {
		return m_vertexTexture[ind];
	}

	/** Copy a vector into the texture coordinates of a vertex. */
	public void setVertexTexture(int ind, PdVector texture) {
		m_vertexTexture[ind] = (PdVector)texture.clone();
	}

	/** Show or hide vertex labels, the names of the vertices. */
	public void showVertexLabels(boolean flag) {
		m_bShowVertexLabels = flag;
	}

	/** Get the vertex array, the live storage. */
	public PdVector[] getVertices() {
		return m_vertex;
	}

	/** Get a vertex, the live storage. */
	public PdVector getVertex(int ind) {
		return m_vertex[ind];
	}

	/** Set the first coordinate of a vertex, the value of a vertex of a scalar function. */
	public void setVertex(int ind, double x) {
		m_vertex[ind].m_data[0] = x;
	}

	/** Copy the coordinates and name of a vector into a vertex. */
	public void setVertex(int ind, PdVector vertex) {
		m_vertex[ind].copy(vertex);
		m_vertex[ind].setName(vertex.getName());
	}

	/** Get the dimension of vectors such as normals, that of the vertex space. */
	public int getDimOfVectors() {
		return m_dim;
	}

	/** Set the size of the vertex dots. */
	public void setGlobalVertexSize(double size) {
		m_globalVertexSize = size;
	}

	/** Show or hide the vertices. */
	public void showVertices(boolean flag) {
		m_bShowVertices = flag;
	}


	/** Translate all vertices by a vector. */
	public void translate(PdVector vec) {
		for (int i = 0; i < m_numVertices; i++)
			m_vertex[i].add(vec);
	}

	/** Set the colour of all vertices. */
	public void setGlobalVertexColor(Color color) {
		m_globalVertexColor = color;
	}

	/** Draw the vertices if they are shown; vertices marked by tag 1 are always drawn. */
	public void paint(PvGeometryIf display) {
		// The visible vector fields are drawn with their point set.
		for (int f = 0; f < m_vectorField.size(); f++)
			if (((PgVectorField)m_vectorField.elementAt(f)).isVisible())
				((PgVectorField)m_vectorField.elementAt(f)).paint(display);
		for (int i = 0; i < m_numVertices; i++) {
			if (m_vertex[i].hasTag(1))
				display.drawPoint(m_vertex[i], Color.magenta);
			else if (m_bShowVertices)
				display.drawPoint(m_vertex[i], m_bShowVertexColors && m_vertexColor != null ? m_vertexColor[i] : m_globalVertexColor);
			// A label is the name of the vertex.
			if (m_bShowVertexLabels && m_vertex[i].getName() != null)
				display.drawLabel(m_vertex[i], m_vertex[i].getName(), Color.black);
		}
		// A shown name is written at the first vertex.
		if (m_bShowName && m_numVertices > 0 && getName() != null)
			display.drawLabel(m_vertex[0], getName(), Color.black);
		// Normals are drawn as lines of a tenth of the diameter.
		if (m_bShowVertexNormals && m_vertexNormal != null) {
			double len = .1 * getDiameter();
			for (int i = 0; i < m_numVertices && i < m_vertexNormal.length; i++) {
				PdVector end = (PdVector)m_vertex[i].clone();
				for (int k = 0; k < m_dim && k < m_vertexNormal[i].getSize(); k++)
					end.m_data[k] += len * m_vertexNormal[i].m_data[k];
				display.drawPolyline(new PdVector[] {m_vertex[i], end}, Color.blue, false);
			}
		}
	}

	/** Copy another point set into this one. */
	public void copy(PgGeometry geom) {
		super.copy(geom);
		if (!(geom instanceof PgPointSet))
			return;
		PgPointSet ps = (PgPointSet)geom;
		if (ps == this)
			return;
		m_vertex = copyVectors(ps.m_vertex);
		m_numVertices = ps.m_numVertices;
		m_bShowVertices = ps.m_bShowVertices;
		m_globalVertexColor = ps.m_globalVertexColor;
		m_vertexColor = ps.m_vertexColor == null ? null : (Color[])ps.m_vertexColor.clone();
		m_vertexNormal = copyVectors(ps.m_vertexNormal);
		m_vertexTexture = copyVectors(ps.m_vertexTexture);
		m_bShowVertexColors = ps.m_bShowVertexColors;
		m_bShowVertexNormals = ps.m_bShowVertexNormals;
		m_vectorField = new Vector();
		for (int f = 0; f < ps.m_vectorField.size(); f++) {
			PgVectorField vf = (PgVectorField)((PgVectorField)ps.m_vectorField.elementAt(f)).clone();
			vf.setGeometry(this);
			m_vectorField.addElement(vf);
		}
	}

	/** Deep copy of the point set. */
	public Object clone() {
		PgPointSet ps = (PgPointSet)super.clone();
		if (ps != null) {
			ps.m_vertex = copyVectors(m_vertex);
			ps.m_vertexColor = m_vertexColor == null ? null : (Color[])m_vertexColor.clone();
			ps.m_vertexNormal = copyVectors(m_vertexNormal);
			ps.m_vertexTexture = copyVectors(m_vertexTexture);
			ps.m_vectorField = new Vector();
			for (int f = 0; f < m_vectorField.size(); f++) {
				PgVectorField vf = (PgVectorField)((PgVectorField)m_vectorField.elementAt(f)).clone();
				vf.setGeometry(ps);
				ps.m_vectorField.addElement(vf);
			}
		}
		return ps;
	}

	/** Copy an array of vectors entry by entry. */
	static PdVector[] copyVectors(PdVector[] src) {
		if (src == null)
			return null;
		PdVector[] dst = new PdVector[src.length];
		for (int i = 0; i < src.length; i++)
			dst[i] = src[i] == null ? null : (PdVector)src[i].clone();
		return dst;
	}

	/** Copy an array of index vectors entry by entry. */
	static PiVector[] copyIntVectors(PiVector[] src) {
		if (src == null)
			return null;
		PiVector[] dst = new PiVector[src.length];
		for (int i = 0; i < src.length; i++)
			dst[i] = src[i] == null ? null : (PiVector)src[i].clone();
		return dst;
	}
}
