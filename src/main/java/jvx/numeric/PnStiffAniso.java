package jvx.numeric;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuVectorGeom;

/**
 * Anisotropic stiffness matrix. <br>
 * If the detection value of an edge is larger than a
 * certain threshold it is detected as part of a feature line. In order to avoid a 
 * smoothing across feature lines, their contribution
 * in the stiffness matrix is reduced.
 */
public class PnStiffAniso extends PnStiffMatrix {

//------------------------------------------------------------------------------
// Class members for sparse matrix
//------------------------------------------------------------------------------
	/** Value for edge-detection. */
	protected double m_featureDetect = Double.MAX_VALUE;
	
	/** Set true to skip edges whose detection value exceeds the threshold,
	 * instead of reducing their effect by a sigmoid function. */
	protected boolean m_bUseStepFunc = false;

	//---------------------------------------------------------------------
	// Constructor
	//---------------------------------------------------------------------
	/**
	 * Constructor.
	 * @param elm the underlying element set.
	*/
	public PnStiffAniso(PgElementSet elm) {
		super(elm);
		PiVector	ne[] = elm.getElements();
		PiVector	nbr[] = elm.getNeighbours();
		m_nop	= elm.getNumVertices();
		m_noe   = elm.getNumElements();
		
		m_snoe  = new PiVector(m_nop);
		m_sindx = new PiVector[m_nop];
		m_stiff = new PdVector[m_nop];
		
		// Initiaize empty matrix.
		m_snoe.setConstant(0);
		// Edge j of an element is opposite vertex j and joins vertices j+1 and j+2. The edge is
		// counted once, from the element with the smaller index, or always when it lies on the
		// boundary, and adds one slot to each endpoint.
		for (int i=0; i < m_noe ; i++) {
			int nov = ne[i].getSize();
			for (int j=0; j<nov; j++) {
				if (nbr[i].m_data[j] < 0 || nbr[i].m_data[j] > i ) {
					m_snoe.m_data[ne[i].m_data[(j+1) % nov]]++;
					m_snoe.m_data[ne[i].m_data[(j+2) % nov]]++;
				}
			}
		}
		//m_snoe[i] is the number of connected points to point i plus point i itself
		for (int i = 0 ; i<m_nop; i++)
			if(m_snoe.m_data[i] > 0) 	m_snoe.m_data[i]++;

		//fill the field with the number of neighbours
		for( int k = 0 ; k<m_nop ; k++) {
			// Every row gets arrays, including empty ones for vertices in no element, so no row is
			// null here.
			m_sindx[k]   = new PiVector(m_snoe.m_data[k]) ;
			m_stiff[k] = new PdVector(m_snoe.m_data[k]);
		}

		// if called from a subclass, postpone initialization to subclass instead.
		if (this.getClass() == PnStiffAniso.class)
			init(elm);
	}

//---------------------------------------------------------------------
// setFeatureDetect
//---------------------------------------------------------------------
	/** Set value for feature detection.
	 * @param a_detect   	 measure for feature detection.
	 * @warning if parameter is negative the absolute value is taken.
	 */
	public void setFeatureDetect(double a_detect) {
		// Zero also takes the else branch. It is stored as 0 with the warning, and the sigmoid
		// then gives weight 0 to every edge with a nonzero detection value.
		if (a_detect > 0.0) {
			m_featureDetect = a_detect;
		} else {
			m_featureDetect = Math.abs(a_detect);
			PsDebug.warning("Given feature detection parameter is negative, absolute of the "+ 
				 "given value is used.");
		}
	}

//---------------------------------------------------------------------
// getFeatureDetect
//---------------------------------------------------------------------
	/**
	 * Get value for feature detection.
	 */
	public double getFeatureDetect() {
		return m_featureDetect;
	}

//---------------------------------------------------------------------
// init
//---------------------------------------------------------------------
/** Build the laplacian stiffness matrix in compressed row mode.
constans: m_nop						the number of vertices
		  m_noe						the number of elements
*/
  public void init(PgElementSet elm) {

	  // Returns silently when the mesh size differs from construction time, because the slot
	  // counts would no longer fit.
	  if(elm.getNumVertices() != m_nop  || 
		   elm.getNumElements()  != m_noe) return;
		
	int i,j,k;

	PdVector vtx[] = elm.getVertices();
	PiVector ne[]  = elm.getElements();
	PiVector nbr[] = elm.getNeighbours();
	int	  ne_local[],nv_local[];

	PdVector tmp_vec   = new PdVector(3);
	double ctg_local[] = tmp_vec.m_data;
	PdVector cache_vec = new PdVector(3);
	double ctg_cache[] = cache_vec.m_data;
	double detect_tmp, d, h;
	int ai,ai_np1,oai,oai_np1,oai_np2;

	//initialize stiffness matrix
	//entries set to -1 for 'used'
	for (i=0; i<m_nop; i++)
		//first set entry numpoint = -1 for initialization
		if (m_snoe.m_data[i] > 0) {
			// Resetting columns to -1 lets getIndex reassign columns in first-use order. Rows with
			// zero count have empty arrays and are skipped.
			m_sindx[i].setConstant(-1);
			m_stiff[i].setConstant(0.0);
		}

	boolean out_of_range = false;
	// compute entries in stiffness matrix
	for(i=0; i < m_noe; i++) {
		ne_local = ne[i].m_data;
		PuVectorGeom.ctg(ctg_local, 
						 vtx[ne_local[0]],
						 vtx[ne_local[1]], 
						 vtx[ne_local[2]]);
		// Only the first element whose cotangents exceed 10000 in magnitude is reported, and
		// assembly continues with those values.
		if (out_of_range == false && tmp_vec.maxAbs() > 10000) {
			out_of_range = true;
			PsDebug.warning("ctg out of range, first in elem = "+i+		 
							"\n\tctg = ["+ctg_local[0]+", "+
							ctg_local[1]+", "+ctg_local[2]+"]");
		}
	
		// Halves this element's cotangents; the neighbour's are halved below.
		tmp_vec.multScalar(0.5);
 
		//loop over the three edges
		for (j=0; j<3 ; j++) {
			// Only edges with a neighbour index not below i are assembled, so each interior edge
			// is handled once. An edge with a negative neighbour index adds nothing.
			if (nbr[i].m_data[j] >= i) { 
				nv_local = ne[nbr[i].m_data[j]].m_data;
				// get ctg-data of the neighbour element
				PuVectorGeom.ctg(ctg_cache,
								 vtx[nv_local[0]],
								 vtx[nv_local[1]], 
								 vtx[nv_local[2]]);
				cache_vec.multScalar(0.5);
				ai    = (j+1) % 3;
				ai_np1= (j+2) % 3;
				oai   = elm.getOppVertexLocInd(i,j);
				oai_np1 = (oai+1) % 3;
				oai_np2 = (oai+2) % 3;
				// determine feature_edge parameter
				d = 0.0;
				for(k = 0 ; k<3 ; k++) {
					// d is the squared length of a 3D vector. It sums the edges from each
					// element's third vertex to the shared edge endpoints, weighted by cotangents
					// from both elements.
					detect_tmp = ctg_local[ai]*
							    (vtx[ne_local[ai_np1]].m_data[k] - vtx[ne_local[j]].m_data[k])+ 
							    ctg_local[ai_np1]*
							    (vtx[ne_local[ai]  ].m_data[k] - vtx[ne_local[j]].m_data[k])+ 
							    ctg_cache[oai_np1]*
							    (vtx[nv_local[oai_np2]].m_data[k] - vtx[nv_local[oai]].m_data[k])+ 
							    ctg_cache[oai_np2]*
							    (vtx[nv_local[oai_np1]].m_data[k] - vtx[nv_local[oai]].m_data[k]);
					d = d + detect_tmp * detect_tmp;
				} // k-loop

				// Each write below goes to the row of an edge endpoint, at a column that is that
				// endpoint or a vertex sharing an edge with it. getIndex therefore finds or claims
				// a slot counted in the constructor.
				double u;
				// Squares are compared to avoid a root per edge. With the default threshold
				// Double.MAX_VALUE, the square overflows to infinity, so no edge is reduced and u
				// stays 1.
				if (d > m_featureDetect*m_featureDetect) {
					// The step function drops the edge entirely, which is weight 0.
					if(m_bUseStepFunc == true)
						continue;
					// Sigmoid function for cutting off the feature edge.
					h = Math.sqrt(d);
					u = 10.0;
					double f = m_featureDetect;
					// The weight f^2/(f^2+10(h-f)^2) equals 1 at h=f and falls off beyond it; for
					// example, f=1 and h=2 gives 1/11, about 0.09.
					u = f*f/(f*f + u*(h-f)*(h-f));
				} else
					u = 1.0;
				     
				//set 'u' to change impact of the feature edge on stiff 

				m_stiff[ne_local[ai]].m_data[
						  getIndex(ne_local[ai],ne_local[ai_np1])] += u*(ctg_local[ai] + ctg_cache[oai_np2]);
				
				m_stiff[ne_local[ai]].m_data[
						  getIndex(ne_local[ai],ne_local[ai     ])] += u*(ctg_local[ai_np1] + ctg_cache[oai_np1]);
				
				m_stiff[ne_local[ai]].m_data[
						  getIndex(ne_local[ai],nv_local[oai  ])] -= u*(ctg_cache[oai_np1] + ctg_cache[oai_np2]);
				
				m_stiff[ne_local[ai]].m_data[
						  getIndex(ne_local[ai],ne_local[j ])] -= u*(ctg_local[ai]+ctg_local[ai_np1]);
					  
				m_stiff[ne_local[ai_np1]].m_data[
						  getIndex(ne_local[ai_np1],ne_local[ai_np1])] += u*(ctg_local[ai] + ctg_cache[oai_np2]);
				
				m_stiff[ne_local[ai_np1]].m_data[
						  getIndex(ne_local[ai_np1],ne_local[ai]  )] += u*(ctg_local[ai_np1] + ctg_cache[oai_np1]);
				
				m_stiff[ne_local[ai_np1]].m_data[
						  getIndex(ne_local[ai_np1],nv_local[oai  ])] -= u*(ctg_cache[oai_np1] + ctg_cache[oai_np2]);
				
				m_stiff[ne_local[ai_np1]].m_data[
						  getIndex(ne_local[ai_np1],ne_local[j ])] -= u*(ctg_local[ai]+ctg_local[ai_np1]);
			} //end of "if(nbr[i].m_data[j]>=i)" 
		} //end of j-loop
	} //end of i-loop
}

//---------------------------------------------------------------------
// useStepFunction
//---------------------------------------------------------------------
	/**
	 * Set whether a step function should be used instead of the sigmoid function.
	 */
	public void useStepFunction(boolean flag) {
		m_bUseStepFunc = flag;
	}

}
