package jvx.numeric;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuVectorGeom;

/**
 * Conforming linear FEM Laplacian stiffness matrix satisfying Dirichlets
 * boundary condition. <br>
 */
public class PnStiffDiriConforming extends PnStiffMatrix {

//---------------------------------------------------------------------
// Constructor
//---------------------------------------------------------------------
	/**
	 * Constructor for a stiffness matrix the linear FEM approximation
	 * of the Laplace equation.
	*/
	public PnStiffDiriConforming(PgElementSet elm) {
		super(elm);
		PiVector	ne[] = elm.getElements();
		PiVector	nbr[]= elm.getNeighbours();
		int			nv, nnp, nnp2;
	
		m_nop= elm.getNumVertices();
		m_noe = elm.getNumElements();

		m_snoe	= new PiVector(m_nop);
		m_sindx	= new PiVector[m_nop];
		m_stiff	= new PdVector[m_nop];
		m_snoe.setConstant(0);
		for (int i=0; i < m_noe ; i++) {
			nv = ne[i].getSize();
			for (int j=0; j < nv ; j++) {
				nnp	 = (j+1) % nv;
				nnp2 = (nnp+1) % nv;
				// Count each interior edge only once, boundary edges always
				if (nbr[i].m_data[j] > i || nbr[i].m_data[j] < 0) {
					m_snoe.m_data[ne[i].m_data[nnp]]++;
					m_snoe.m_data[ne[i].m_data[nnp2]]++;
				}
			}
		}
		for (int i=0; i<m_nop; i++)
			if(m_snoe.m_data[i] > 0) m_snoe.m_data[i]++;
		// Vertices in no element keep a zero count and a null row.
		for(int k = 0; k<m_nop; k++)
			if(m_snoe.m_data[k] > 0) {
				m_sindx[k]	 = new PiVector(m_snoe.m_data[k]);
				m_stiff[k]	 = new PdVector(m_snoe.m_data[k]);
			}

		// if called from a subclass, postpone initialization to subclass instead.
		if (this.getClass() == PnStiffDiriConforming.class)
			init(elm);
	}

//---------------------------------------------------------------------
// init
//---------------------------------------------------------------------
/**
	* Build the laplacian stiffness matrix in compressed row mode. <br>
	* Constants: <br>
	* m_nop							the number of vertices. <br>
	* m_noe						the number of elements. <br>
	*/
  public void init(PgElementSet elm) {
	
	super.init();

	// Returns silently when the mesh size changed since construction, because the slot counts
	// would not match.
	if(elm.getNumVertices() != m_nop || 
		 elm.getNumElements() != m_noe) return;

	int   ne_local[]; 
	int 	i;
	PdVector tmp_vec = new PdVector(3);
	double ctg_local[] = tmp_vec.m_data;
	double su;  

	PdVector vtx[] = elm.getVertices();
	PiVector ne[] = elm.getElements();

	//entries set to -1 for 'used'
	for (i=0; i<m_nop; i++) {
		if (m_snoe.m_data[i] > 0) {
			//first set entry numpoint = -1 for initialization
			m_sindx[i].setConstant(-1);
			m_stiff[i].setConstant(0.0);
		}
	}

	//now compute the entries in the stiffness matrix

	boolean out_of_range = false;	
	for (i=0;i<m_noe;i++) { // for all elements compute local ctg
		// Only the first three vertices of each element are read, so elements are treated as
		// triangles.
		ne_local = ne[i].m_data;

			PuVectorGeom.ctg(ctg_local, 
							 vtx[ne_local[0]],
							 vtx[ne_local[1]], 
							 vtx[ne_local[2]]);
       
			if(out_of_range == false && tmp_vec.maxAbs() > 10000) {
						out_of_range = true;
						PsDebug.warning("ctg out of range, first in elem = "+i+
										"\n\tctg = ["+ctg_local[0]+", "+ctg_local[1]+", "+ctg_local[2]+"]");
			}

			// get matrix-entries
			// multiply with 1/4 and update entries in stiffness-matrix
			su = 0.25;
			// diagonal entry i: 1/4*(cotg(alpha_i+1)+cotg(alpha_i+2))

			m_stiff[ne_local[0]].m_data[getIndex(ne_local[0],ne_local[0])] += su*(ctg_local[1]+ctg_local[2]);
			m_stiff[ne_local[1]].m_data[getIndex(ne_local[1],ne_local[1])] += su*(ctg_local[0]+ctg_local[2]);
			m_stiff[ne_local[2]].m_data[getIndex(ne_local[2],ne_local[2])] += su*(ctg_local[1]+ctg_local[0]);
			// Entry (a,b) gets a quarter of the cotangent of the angle at the third vertex,
			// opposite edge ab. Per element every row sums to zero: row 0 gets +su(c1+c2), -su*c2
			// and -su*c1, so constant vectors map to zero.
			m_stiff[ne_local[0]].m_data[getIndex(ne_local[0],ne_local[1])] -= su*ctg_local[2];
			m_stiff[ne_local[1]].m_data[getIndex(ne_local[1],ne_local[0])] -= su*ctg_local[2];
			m_stiff[ne_local[1]].m_data[getIndex(ne_local[1],ne_local[2])] -= su*ctg_local[0];
			m_stiff[ne_local[2]].m_data[getIndex(ne_local[2],ne_local[1])] -= su*ctg_local[0];
			m_stiff[ne_local[2]].m_data[getIndex(ne_local[2],ne_local[0])] -= su*ctg_local[1];
			m_stiff[ne_local[0]].m_data[getIndex(ne_local[0],ne_local[2])] -= su*ctg_local[1];
	}
}

}
