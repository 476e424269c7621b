package jvx.geom;

import java.util.Vector;

import jv.geom.PgElementSet;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;

import jvx.project.PjWorkshop;

/**
 * Laplacian smoothing of the vertices of an element set: in each step every inner vertex moves
 * half way to the average of its edge neighbours, boundary vertices stay. The number of steps is
 * applied to the positions the workshop was given, so moving the slider back undoes steps.
 */
public class PwSmooth extends PjWorkshop {

	/** Fraction of the way to the neighbour average moved in one step. */
	protected static final double FACTOR = 0.5;

	/** Element set being smoothed. */
	protected PgElementSet m_elementSet;
	/** Vertex positions given to the workshop. */
	protected PdVector[] m_vertices;
	/** Edge neighbours of each vertex. */
	protected int[][] m_star;
	/** Number of smoothing steps. */
	protected PuInteger m_numSteps;

	/** Create the smoothing workshop. */
	public PwSmooth() {
		super(PsConfig.getMessage(51048));
		m_numSteps = new PuInteger("Steps", this);
		if (getClass() == PwSmooth.class)
			init();
	}

	/** Set the number of steps to none. */
	public void init() {
		super.init();
		m_numSteps.setDefBounds(0, 50, 1, 5);
		m_numSteps.setDefValue(0);
		m_numSteps.init();
	}

	/** Set the element set to smooth, keep its vertex positions and find the edge neighbours. */
	public void setGeometry(PgGeometry geom) {
		if (!(geom instanceof PgElementSet)) {
			PsDebug.warning("smoothing needs an element set");
			return;
		}
		super.setGeometry(geom);
		m_elementSet = (PgElementSet)geom;
		int numVert = m_elementSet.getNumVertices();
		m_vertices = PdVector.copyNew(m_elementSet.getVertices(), numVert);
		Vector[] star = new Vector[numVert];
		for (int i = 0; i < numVert; i++)
			star[i] = new Vector();
		for (int e = 0; e < m_elementSet.getNumElements(); e++) {
			int[] el = m_elementSet.getElement(e).m_data;
			for (int k = 0; k < el.length; k++) {
				Integer a = Integer.valueOf(el[k]), b = Integer.valueOf(el[(k + 1) % el.length]);
				if (!star[el[k]].contains(b)) {
					star[el[k]].addElement(b);
					star[b.intValue()].addElement(a);
				}
			}
		}
		m_star = new int[numVert][];
		for (int i = 0; i < numVert; i++) {
			m_star[i] = new int[star[i].size()];
			for (int j = 0; j < m_star[i].length; j++)
				m_star[i][j] = ((Integer)star[i].elementAt(j)).intValue();
		}
		m_elementSet.markBoundary();
	}

	/** Smooth the given positions by the number of steps, keeping boundary vertices. */
	public void smooth() {
		if (m_elementSet == null)
			return;
		int numVert = m_vertices.length;
		int dim = m_elementSet.getDimOfVertices();
		PdVector[] pos = PdVector.copyNew(m_vertices);
		PdVector[] next = PdVector.copyNew(m_vertices);
		for (int s = 0; s < m_numSteps.getValue(); s++) {
			for (int i = 0; i < numVert; i++) {
				if (m_elementSet.hasTagVertex(i, 14) || m_star[i].length == 0)
					continue;
				for (int d = 0; d < dim; d++) {
					double avg = 0.;
					for (int j = 0; j < m_star[i].length; j++)
						avg += pos[m_star[i][j]].m_data[d];
					avg /= m_star[i].length;
					next[i].m_data[d] = pos[i].m_data[d] + FACTOR * (avg - pos[i].m_data[d]);
				}
			}
			PdVector[] swap = pos;
			pos = next;
			next = swap;
		}
		for (int i = 0; i < numVert; i++)
			m_elementSet.getVertex(i).copyArray(pos[i]);
		if (m_elementSet.hasElementNormals())
			m_elementSet.makeElementNormals();
		if (m_elementSet.hasVertexNormals())
			m_elementSet.makeVertexNormals();
	}

	/** Smooth again when the number of steps changes. */
	public boolean update(Object event) {
		if (event == m_numSteps) {
			smooth();
			return super.update(this);
		}
		return super.update(event);
	}
}
