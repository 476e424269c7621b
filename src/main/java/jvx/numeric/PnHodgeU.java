package jvx.numeric;

import jv.geom.PgElementSet;
import jv.geom.PgVectorField;
import jv.object.PsDebug;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuVectorGeom;

/**
 * Energy functional for the potential of a Hodge decomposition of a vector field
 * given per element: the Dirichlet energy of the super class minus the integral of
 * the dot product of the gradient of the potential with the vector field.
 * <p>
 * If m_zeroGradient is set, the gradient is set to zero at the boundary vertices
 * of the domain.
 */
public class PnHodgeU extends PnDiriEnergy {

	// Fields:
	protected	PgVectorField		m_vf;
	/**
	 * m_gradFi[k][j] is the gradient of the linear basis function of corner j on element k;
	 * m_areas holds the element areas used with it.
	 */
	protected	PdVector[][]		m_gradFi;
	protected	PiVector			m_bndInd;
	protected	PdVector			m_areas			= new PdVector(0);

	/**
	 * Set triangulated parameter domain and parameter surface.
	 * Compute and store gradients of the basis functions.
	 */
	public boolean setSurface(PgElementSet domain, PgElementSet surface) {
		super.setSurface(domain, surface);
		// Allocate and compute gradFi = gradient of function basis.
		int noe = domain.getNumElements();
		int dimV = domain.getDimOfVertices();
		// Rebuilt only when the element count changes.
		if (m_gradFi == null || m_gradFi.length != noe) {
			m_gradFi = new PdVector[noe][];
			for (int i = 0; i < noe; i++) {
    		    m_gradFi[i] = PdVector.realloc(null, 3, dimV);
			}
		}
		computeGradients();
		// Store indices of boundary vertices
		m_bndInd = new PiVector(m_nop-m_noiv);
		int noBV = 0;
		for (int i = 0; i < m_nop; i++) {
			if (m_invIndex[i] == -1) {
				m_bndInd.setEntry(noBV, i);
				noBV++;
			}
		}
        return true;
	}

	
	// Constructors
 	public PnHodgeU() {
		if (getClass() == PnHodgeU.class) {
			init();
		}
	}

	// Set the vector field of the right hand side of the Laplace equation
 	// This is necessary before eval or evalGradient can be called
 	public void setVectorField(PgVectorField vf) {
 		m_vf = vf;
 	}
 	
	
	/**
	 * Compute the gradients of the linear basis functions on each
	 * triangle of the domain and store the element areas.
	 */
	protected void computeGradients() {
		if (m_domain == null) {
			PsDebug.warning("Missing domain.");
			return;
		}
		// Loop over elements.
		double ctg[] = new double[3];
		int noe = m_domain.getNumElements();
		PiVector[] elements = m_domain.getElements();
		PdVector[] vert = m_domain.getVertices();
		int[] vEl;
		PdVector[] cVec = PdVector.realloc(null, 3, m_domain.getDimOfVertices());
		m_areas.setSize(noe);
		for (int k=0; k < noe; k++) {
			vEl = elements[k].m_data;
			double area = m_domain.getAreaOfElement(k);
			m_areas.setEntry(k, area);
			// Evaluate cotangens (ctg) of element.
			PuVectorGeom.ctg(ctg, vert[vEl[0]], vert[vEl[1]], vert[vEl[2]]);
			for (int j = 0; j < 3; j++) {
				cVec[j].sub(vert[vEl[(j+2)%3]], vert[vEl[(j+1)%3]]);
			}
			// Evaluate gradient on vertices (basis for linear finite elements).
			for (int j = 0; j < 3; j++) {
				// Gradient of the hat function: cotangent-weighted edges over twice the area. For
				// v0=(0,0), v1=(1,0), v2=(0,1) the corner cotangents are 0, 1, 1 and the area is
				// 0.5, giving (-1,-1) for j=0, the gradient of 1-x-y.
				m_gradFi[k][j].blend(ctg[(j+1)%3], cVec[(j+1)%3], -ctg[(j+2)%3], cVec[(j+2)%3]);
				m_gradFi[k][j].multScalar(1. / (2. * area));
			}
		}
	}

	///////////////////////////////////
	// Interface Paramerizer methods //
	///////////////////////////////////

	/**
	 * Evaluate Gradient
	 * @param param current parameter vector.
	 * @param gradient where the gradient is stored.
	 * @return the gradient computed by the super class with the vector field term subtracted.
	 */
	public PdVector evalGradient(PdVector param, PdVector gradient) {
		// Starts from the Dirichlet gradient of the super class.
		gradient = super.evalGradient(param, gradient);
		// Vector field per element
		PdVector[] vf = m_vf.getVectors();
		int noe = m_domain.getNumElements();
		if (vf != null && vf.length == noe) {
			int[] vEl;
			PiVector[] elements = m_domain.getElements();
			// Loop over all elements (noe = number of elements)
			for (int k = 0; k < noe; k++) {
				vEl = elements[k].m_data;
				// Areas cached by computeGradients; a changed domain needs setSurface again.
				double area = m_areas.getEntry(k);
				for (int j = 0; j < 3; j++) {
					// Subtract the projection of the vector field onto the
					// gradient of the basis function, weighted by the element area, from the
					// first value of the vertex, which is the one eval reads.
					int i = vEl[j];
					gradient.m_data[i*m_dim] -= PdVector.dot(m_gradFi[k][j], vf[k]) * area;
				}
			}
		}
		// If zeroGradient is true then set all the gradients of the boundary vertices
		// to zero, so we have Dirichlet boundary condition.
		if (m_zeroGradient) {
			int noBV = m_bndInd.getSize();
			for (int i = 0; i < noBV; i++) {
				int index = m_bndInd.getEntry(i) * m_dim;
				for (int j = 0; j < m_dim; j++) {
					gradient.m_data[index+j] = 0;
				}
			}
		}
		return gradient;
	}

	
	/**
	 * Initialization.
	 */
	public void init() {
		super.init();
	}

	/**
	 * Get base function gradients.
	 */
	public PdVector[][] getGradFi() {
		return m_gradFi;
	}
	
	//////////////////////////////////////////////////
	// Main calculation of Paramerizer method eval() //
	//////////////////////////////////////////////////

	/*
	 * Evaluates the energy of the given parameter vector.
	 */
	public double eval(PdVector param) {
		// Dirichlet energy is taken care of by super class
		double result = super.eval(param);
		
		int noe = m_domain.getNumElements();
		int[] vEl;
		PiVector[] elements = m_domain.getElements();
		// Vector field per element
		PdVector[] vf = m_vf.getVectors();
		if (vf != null && vf.length == noe) {
			int dimV = m_domain.getDimOfVertices();
			PdVector grad = new PdVector(dimV);
			// Loop over elements (noe number of elements)
			for (int k = 0; k < noe; k++) {
				// grad becomes the gradient on element k of the linear interpolant of the first
				// coordinate stored per vertex.
				grad.setConstant(0);
				vEl = elements[k].m_data;
				for (int i = 0; i < 3; i++) {
					int index = vEl[i];
					for (int j = 0; j < dimV; j++) {
						grad.m_data[j] += param.m_data[index*m_dim] * m_gradFi[k][i].m_data[j];
					}
				}
				double area = m_areas.getEntry(k);
				// Subtract the integral over the element of the dot product of the
				// gradient of the parameter function with the vector field.
				result -= PdVector.dot(grad, vf[k]) * area;	
			}
			return result;
		}
		return result;
	}

	/**
	 * Initialize surface after loading from file.
	 */
	public void initSurface(PgElementSet domain, PgElementSet surface) {
		// setSurface must come first; without a stiffness matrix nothing is initialized.
		if (m_stiffMatrix == null) {
			PsDebug.warning("Missing m_stiffMatrix, call setSurface before.");
			return;
		}
		super.initSurface(domain, surface);
	}


}
