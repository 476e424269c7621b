package jvx.numeric;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuVectorGeom;

import jvx.geom.PwCurvature;

/**
 * class PnGaussEnergy measures the sum of the squared Gauss curvatures
 * at the vertices of a triangulated surface.
 */
public class PnGaussEnergy extends PnEnergy {

	// Fields:
	protected	int					m_noe;
	/**
	 * Scratch storage for one triangle: m_v holds its three corners, m_cVec the edge opposite each
	 * corner, m_cLen and m_cSin the edge lengths and corner sines, and m_JcVec three
	 * cotangent-weighted edge sums.
	 */
	protected	PdVector[]			m_v;
	protected	PdVector[]			m_cVec;
	protected	PdVector			m_cLen;
	protected	PdVector			m_cSin;
	protected	PdVector[]			m_JcVec;
	protected	PdVector			m_grad;
	protected	PdVector			m_gauss;
	protected	PgElementSet		m_geomClone;

	/**
	 * Set a triangulated parameter surface in R^d.
	 * This method clones the triangulated geometry for its own use.
	 */
	public boolean setSurface(PgElementSet domain, PgElementSet surface) {
		if (surface == null) {
			PsDebug.warning("missing surface geometry.");
			return false;
		}
		// The steps below read m_surface and m_dim rather than the argument, so the super class
		// call has to succeed first.
		if (super.setSurface(domain, surface) == false) {
			return false;
		}
		// Triangulate if necessary, then clone geometry for maintaining its own cloned vertices
		if (m_surface.getDimOfElements() != 3) {
			PsDebug.warning("surface="+m_surface.getName()+" not triangulated");
			PgElementSet.triangulate(m_surface);
		}
		// The clone is made once and refreshed by copy afterwards; eval and evalGradient overwrite
		// its vertices from param, never those of the given surface.
		if (m_geomClone == null) {
			m_geomClone = (PgElementSet)m_surface.clone();
		} else {
			m_geomClone.copy(m_surface);
		}
		// Adjust dimensions of arrays if necessary.
		if (m_v==null || m_v[0].getSize() != m_dim) {
			m_v				= PdVector.realloc(m_v,		3, m_dim);
			m_cVec			= PdVector.realloc(m_cVec,	3, m_dim);
			m_cLen			= new PdVector(3);
			m_cSin			= new PdVector(3);
			m_JcVec			= PdVector.realloc(m_JcVec, 3, m_dim);
			m_grad			= new PdVector(m_dim);
			m_gauss			= new PdVector();
		}
		m_gauss.setSize(surface.getNumVertices());
		// Cached element count; setSurface must be called again whenever the number of elements
		// changes.
		m_noe			= m_surface.getNumElements();
		return true;
	}

	
	
	// Constructors
 	public PnGaussEnergy() {
		// init() runs here only for an instance of exactly this class.
		if (getClass() == PnGaussEnergy.class) {
			init();
		}
	}

	
	/////////////////////////////////////
	// Implementation of method eval() //
	/////////////////////////////////////

	/**
	 * Evaluate Gradient
	 * @param param current parameter vector.
	 * @param gradient where the gradient is stored, if null the internal store is used.
	 * @return the constrained gradient.
	 */
	public PdVector evalGradient(PdVector param, PdVector gradient) {
		if (gradient == null) {
			// A missing store, or an empty one for a non-empty parameter vector, means no internal
			// gradient store is available.
			if (m_store==null || (m_store.getSize()==0 && param.getSize()!=0)) {
				PsDebug.warning("PnEnergy not initialized, cannot evaluate gradient");
				return null;
			}
			gradient = m_store;
		}
		// Initialize gradient
		gradient.setConstant(0.);

		// Copy vertices to m_geomClone
		PdVector[] vertices = m_geomClone.getVertices();
		// param is vertex-major with m_dim entries per vertex: coordinate i of vertex j sits at
		// j*m_dim+i, e.g. index 7 for the y of vertex 2 when m_dim is 3.
		int noVert = m_geomClone.getNumVertices();
		int    index        = 0;
		for (int j = 0; j < noVert; j++) {
			for (int i = 0; i < m_dim; i++) {
				vertices[j].m_data[i] = param.m_data[index++];
			}
		}
		
		// Compute Gauss curvature and use the squared Gauss curvature as L2-energy
		PwCurvature.getGaussCurvature(m_geomClone, m_gauss);
		
		// Evaluate Gradient of Energy
		// We need the double[] of ctg and we compute it like this
		double[] ctg = null;
		boolean isEvaluated = false;
		// One three-entry buffer receives the corner cotangents of every element in turn.
		ctg = (new PdVector(3)).m_data;
		// Loop over elements (noe number of elements)
		int[]    vEl    = null;
		PiVector[] elements = m_geomClone.getElements();
		for (int k = 0; k < m_noe; k++) {
			// Evaluate cotans (ctg) of element.
			// Copy vertices to m_v[3][dim]
			vEl = elements[k].m_data;
			for (int j = 0; j < 3; j++) {
				index = m_dim * vEl[j];
				for (int i = 0; i < m_dim; i++) {
					m_v[j].m_data[i] = param.m_data[index++];
				}
			}
			// Compute cotangents.
			PuVectorGeom.ctg(ctg, m_v[0], m_v[1], m_v[2]);
			// Warns only once per call, at the first element whose cotangent magnitude exceeds
			// 1e4, i.e. with a corner angle very close to 0 or 180 degrees.
			if ((isEvaluated == false) && ((new PdVector(ctg)).maxAbs() > 1e4)) {
				isEvaluated = true;
				PsDebug.warning("ctg out of range, first in elem = " + k);
			}

			// Evaluate cVec = [[v2-v1] [v0-v2] [v1-v0]], cLen and cSin
			for (int j = 0; j < 3; j++) {
				// Edge vector: m_cVec[j] = m_v[(j+2)%3]-m_v[(j+1)%3]
				m_cVec[j].sub(m_v[(j+2)%3], m_v[(j+1)%3]);
				// Compute and store length to m_cLen[j]
				m_cLen.setEntry(j, m_cVec[j].length());
			}
			// Compute area of element
			double area = m_geomClone.getAreaOfElement(k);
			for (int j = 0; j < 3; j++) {
				// Sine of the angle at corner j, from twice the area over the two edges meeting
				// there; a right triangle with legs 1 and 1 gives 2*0.5/1 = 1 at the right angle.
				m_cSin.setEntry(j, 2. * area / (m_cLen.getEntry((j+2)%3) * m_cLen.getEntry((j+1)%3)));
			}

			// Evaluate Jc vectors
			for (int j = 0; j < 3; j++) {
				// m_JcVec[(j+1)%3] = -ctg[j]*cVec[j] + ctg[(j+2)%3]*cVec[(j+2)%3]
				m_JcVec[(j+1)%3].blend(-ctg[j], m_cVec[j], ctg[(j+2)%3], m_cVec[(j+2)%3]);
			}

			// Evaluate gradient on each triangle, all contributions are added at vertex vEl[j]
			for (int j = 0; j < 3; j++) {
				// Each corner gathers three terms in its own slot m_dim*vEl[j]: one scaled by its
				// own curvature and one for each other corner's curvature.
				int i = vEl[j];
				index = m_dim * i;
				m_grad.sub(m_cVec[(j+2)%3], m_cVec[(j+1)%3]);
				m_grad.blendBase(m_grad, ctg[j], m_JcVec[j]);
				m_grad.multScalar(-2. * m_cSin.getEntry(j) * m_gauss.getEntry(i)
						/ (m_cLen.getEntry((j+2)%3) * m_cLen.getEntry((j+1)%3)));
				for (int c = 0; c < m_dim; c++) {
					gradient.m_data[index++] += m_grad.m_data[c];
				}
				
				i = vEl[(j+1)%3];
				index = m_dim * vEl[j];
				m_grad.copy(m_JcVec[(j+2)%3]);
				// Divided by the squared length of the edge joining vEl[j] and vEl[(j+1)%3].
				m_grad.multScalar(2. * m_gauss.getEntry(i) / (m_cLen.getEntry((j+2)%3) * m_cLen.getEntry((j+2)%3)));
				for (int c = 0; c < m_dim; c++) {
					gradient.m_data[index++] += m_grad.m_data[c];
				}
				
				i = vEl[(j+2)%3];
				index = m_dim * vEl[j];
				m_grad.copy(m_JcVec[(j+1)%3]);
				// Same for the edge joining vEl[j] and vEl[(j+2)%3].
				m_grad.multScalar(2. * m_gauss.getEntry(i) / (m_cLen.getEntry((j+1)%3) * m_cLen.getEntry((j+1)%3)));
				for (int c = 0; c < m_dim; c++) {
					gradient.m_data[index++] += m_grad.m_data[c];
				}
			} // for j
		} // for k

		return constrainGradient(param, gradient);
	}

	
	/**
	 * Initialization.
	 */
	public void init() {
		super.init();
		// Null buffers make the next setSurface reallocate them.
		m_v				= null;
		m_cVec			= null;
		m_cLen			= null;
		m_cSin			= null;
		m_JcVec			= null;
		m_grad			= null;
		m_gauss			= null;
	}

	/**
	 * Initialize surface after loading from file.
	 */
	public void initSurface(PgElementSet domain, PgElementSet surface) {
	}


	//////////////////////////////////////////////////
	// Main calculation of Paramerizer method eval() //
	//////////////////////////////////////////////////

	/**
	 * The evaluation method computes the approximate
	 * Gauss curvature on each vertex and returns the sum of its squares.
	 * The gradient is given in evalGradient()
	 */
	public double eval(PdVector param) {
		// Copy vertices to m_geomClone
		PdVector[] vertices = m_geomClone.getVertices();
		// m_geomClone only exists after setSurface, so eval must not be called before it.
		int noVert = m_geomClone.getNumVertices();
		int index = 0;
		for (int j = 0; j < noVert; j++) {
			for (int i = 0; i < m_dim; i++) {
				vertices[j].m_data[i] = param.m_data[index++];
			}
		}
		
		// Compute Gauss curvature
		PwCurvature.getGaussCurvature(m_geomClone, m_gauss);
		// Accumulate squared Gauss Curvature as L2-energy
		double result = 0;
		// Plain sum over vertices with no area weights; curvatures 0.5 and -1 give 1.25.
		for(int i = 0; i < noVert; i++) {
			double value = m_gauss.getEntry(i);
			result += value * value;
		}
		return result;
	}
}
