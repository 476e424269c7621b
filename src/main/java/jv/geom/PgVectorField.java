package jv.geom;

import java.awt.Color;

import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.project.PvGeometryIf;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * Field of vectors attached to a point set: one vector per vertex (based on 0) or, on an element
 * set, one per element (based on 1). The vectors have the dimension given at construction.
 */
public class PgVectorField extends PgGeometry {

	/** 0 if there is one vector per vertex, 1 if one per element. */
	protected int m_basedOn;
	/** Number of vectors. */
	protected int m_numVectors;
	/** Vectors, exactly m_numVectors of them. */
	protected PdVector[] m_vector = new PdVector[0];
	/** Geometry carrying the field, or null. */
	protected PgPointSet m_geom;
	/** Colour of the arrows. */
	protected Color m_globalVectorColor = new Color(0, 140, 0);

	/** Create an empty field of vectors of the given dimension. */
	public PgVectorField(int dimOfVectors) {
		super(dimOfVectors);
	}

	/** Get the dimension of the vectors. */
	public int getDimOfVectors() {
		return m_dim;
	}

	/** Get 0 if there is one vector per vertex, 1 if one per element. */
	public int getBasedOn() {
		return m_basedOn;
	}

	/** Set 0 for one vector per vertex or 1 for one per element; an attached geometry resizes the field. */
	public void setBasedOn(int basedOn) {
		if (basedOn != 0 && basedOn != 1) {
			PsDebug.warning("field is based on vertices (0) or elements (1), not " + basedOn);
			return;
		}
		m_basedOn = basedOn;
		if (m_geom != null)
			setNumVectors(getNumBase(m_geom));
	}

	/** Attach the field to a geometry and size it to its vertices or elements. */
	public void setGeometry(PgPointSet geom) {
		m_geom = geom;
		if (geom != null)
			setNumVectors(getNumBase(geom));
	}

	/** Number of vertices, or of elements for an element-based field on an element set. */
	private int getNumBase(PgPointSet geom) {
		if (m_basedOn == 1) {
			if (geom instanceof PgElementSet)
				return ((PgElementSet)geom).getNumElements();
			PsDebug.warning("element-based field on a geometry without elements");
			return 0;
		}
		return geom.getNumVertices();
	}

	/** Get the number of vectors. */
	public int getNumVectors() {
		return m_numVectors;
	}

	/** Set the number of vectors, keeping existing ones; new vectors are zero. */
	public void setNumVectors(int num) {
		if (num < 0) {
			PsDebug.warning("negative number of vectors " + num);
			return;
		}
		if (num != m_vector.length) {
			PdVector[] vector = new PdVector[num];
			System.arraycopy(m_vector, 0, vector, 0, Math.min(num, m_vector.length));
			m_vector = vector;
		}
		for (int i = 0; i < num; i++)
			if (m_vector[i] == null)
				m_vector[i] = new PdVector(m_dim);
		m_numVectors = num;
	}

	/** Get the vector array, the live storage. */
	public PdVector[] getVectors() {
		return m_vector;
	}

	/** Take the given array as vectors of the field. */
	public void setVectors(PdVector[] vectors) {
		if (vectors == null) {
			PsDebug.warning("vector array is null");
			return;
		}
		m_vector = vectors;
		m_numVectors = vectors.length;
	}

	/** Get a vector, the live storage; null with a warning for a bad index. */
	public PdVector getVector(int ind) {
		if (ind < 0 || ind >= m_numVectors) {
			PsDebug.warning("vector index " + ind + " out of range 0.." + (m_numVectors - 1));
			return null;
		}
		return m_vector[ind];
	}

	/** Copy the entries of a vector into vector ind. */
	public void setVector(int ind, PdVector vec) {
		if (ind < 0 || ind >= m_numVectors) {
			PsDebug.warning("vector index " + ind + " out of range 0.." + (m_numVectors - 1));
			return;
		}
		if (vec == null) {
			PsDebug.warning("vector is null");
			return;
		}
		m_vector[ind].copy(vec);
	}

	/**
	 * Draw each vector as an arrow from its vertex, or from the centre of its element, in the first
	 * three coordinates; the head is a fifth of the vector long, its width grows with the geometry's
	 * vector size, and it is left out if the geometry hides arrows.
	 */
	public void paint(PvGeometryIf display) {
		if (m_geom == null)
			return;
		int num = Math.min(m_numVectors, m_basedOn == 0 ? m_geom.getNumVertices()
			: (m_geom instanceof PgElementSet ? ((PgElementSet)m_geom).getNumElements() : 0));
		PdVector[] vertex = m_geom.getVertices();
		for (int i = 0; i < num; i++) {
			double[] base = new double[3], v = new double[3];
			if (m_basedOn == 1) {
				PiVector el = ((PgElementSet)m_geom).getElement(i);
				for (int k = 0; k < el.getSize(); k++)
					for (int d = 0; d < 3 && d < vertex[el.m_data[k]].getSize(); d++)
						base[d] += vertex[el.m_data[k]].m_data[d] / el.getSize();
			} else {
				for (int d = 0; d < 3 && d < vertex[i].getSize(); d++)
					base[d] = vertex[i].m_data[d];
			}
			for (int d = 0; d < 3 && d < m_vector[i].getSize(); d++)
				v[d] = m_vector[i].m_data[d];
			double len = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
			if (len == 0.)
				continue;
			// The head's wings lie along v crossed with the axis on which v is shortest.
			int a = Math.abs(v[0]) <= Math.abs(v[1]) && Math.abs(v[0]) <= Math.abs(v[2]) ? 0 : (Math.abs(v[1]) <= Math.abs(v[2]) ? 1 : 2);
			double[] w = {0., 0., 0.};
			w[(a + 1) % 3] = v[(a + 2) % 3];
			w[(a + 2) % 3] = -v[(a + 1) % 3];
			double wl = Math.sqrt(w[0] * w[0] + w[1] * w[1] + w[2] * w[2]);
			PdVector start = new PdVector(3), tip = new PdVector(3), left = new PdVector(3), right = new PdVector(3);
			for (int d = 0; d < 3; d++) {
				start.m_data[d] = base[d];
				tip.m_data[d] = base[d] + v[d];
				left.m_data[d] = tip.m_data[d] - 0.2 * v[d] + 0.08 * m_geom.m_globalVectorSize * len * w[d] / wl;
				right.m_data[d] = tip.m_data[d] - 0.2 * v[d] - 0.08 * m_geom.m_globalVectorSize * len * w[d] / wl;
			}
			Color color = m_geom.m_globalVectorColor != null ? m_geom.m_globalVectorColor : m_globalVectorColor;
			display.drawPolyline(new PdVector[] {start, tip}, color, false);
			if (m_geom.m_bShowVectorArrows)
				display.drawPolyline(new PdVector[] {left, tip, right}, color, false);
		}
	}

	/** Copy another vector field into this one; the geometry stays. */
	public void copy(PgGeometry geom) {
		super.copy(geom);
		if (!(geom instanceof PgVectorField) || geom == this)
			return;
		PgVectorField vf = (PgVectorField)geom;
		m_basedOn = vf.m_basedOn;
		m_numVectors = vf.m_numVectors;
		m_vector = PdVector.copyNew(vf.m_vector);
	}

	/** Deep copy of the field, attached to the same geometry. */
	public Object clone() {
		PgVectorField vf = (PgVectorField)super.clone();
		if (vf != null)
			vf.m_vector = PdVector.copyNew(m_vector);
		return vf;
	}
}
