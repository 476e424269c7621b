package jvx.numeric;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuVectorGeom;

/**
 * Stiffness matrix for conformal component of interactive deformation. <br>
 */
public class PnStiffConformal extends PnStiffMatrix {


//---------------------------------------------------------------------
// Constructor
//---------------------------------------------------------------------
	/**
	 * Constructor for a stiffness matrix built from a domain mesh and a surface mesh
	 * with the same combinatorics.
	*/
	public PnStiffConformal(PgElementSet elm_domain, PgElementSet elm_surface) {
		super(elm_domain);
		PiVector	ne[] = elm_domain.getElements();
		PiVector	nbr[]= elm_domain.getNeighbours();
		int			nv, nnp, nnp2;
	
		m_nop= elm_domain.getNumVertices();
		m_noe = elm_domain.getNumElements();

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
		// The extra slot is reserved for the diagonal entry.
		for (int i=0; i<m_nop; i++)
			if(m_snoe.m_data[i] > 0) m_snoe.m_data[i]++;
		// Vertices in no element keep a zero count and a null row; multScalar skips such rows.
		for(int k = 0; k<m_nop; k++)
			if(m_snoe.m_data[k] > 0) {
				m_sindx[k]	 = new PiVector(m_snoe.m_data[k]);
				m_stiff[k]	 = new PdVector(m_snoe.m_data[k]);
			}

		// if called from a subclass, postpone initialization to subclass instead.
		if (this.getClass() == PnStiffConformal.class)
			init(elm_domain, elm_surface);
	}

//---------------------------------------------------------------------
// init
//---------------------------------------------------------------------
	/**
	* Only performs the initialization of the superclass,
	* the matrix is built by init(PgElementSet, PgElementSet).
	*/
	public void init(PgElementSet elm) {
		// Stub
		super.init();
	}
	
/**
	* Build the laplacian stiffness matrix in compressed row mode. <br>
	* Constants: <br>
	* m_nop							the number of vertices. <br>
	* m_noe						the number of elements. <br>
	*/
  public void init(PgElementSet elm_domain, PgElementSet elm_surface) {
	
	super.init();

	int 	i,j,a1,a2;

	// Both meshes must match the counts from construction. The surface pass reuses the domain's
	// element list, so the surface must list the same vertices per element in the same order.
	if(elm_domain.getNumVertices() != m_nop  || 
		 elm_domain.getNumElements() != m_noe ||
		 elm_surface.getNumVertices() != m_nop  || 
		 elm_surface.getNumElements() != m_noe) {
		PsDebug.warning("meshes of domain and surface differ.");
		return;
	}

	PdVector tmp_vec = new PdVector(3);
	double ctg_local[] = tmp_vec.m_data;
	int ne_local[]; 

	PdVector vtx[] = elm_domain.getVertices();
	PiVector ne[] = elm_domain.getElements();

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
	// compute terms of 
	// adjacent vertices on the DOMAIN 
	for (i=0;i<m_noe;i++) { // for all elements compute local ctg
		ne_local = ne[i].m_data;
		PuVectorGeom.ctg(ctg_local, 
						 vtx[ne_local[0]],
						 vtx[ne_local[1]], 
						 vtx[ne_local[2]]);
       
		if(out_of_range == false && tmp_vec.maxAbs() > 10000) {
			out_of_range = true;
			PsDebug.warning("ctg out of range, first in elem = "+i);
		}

		for(j=0; j<3; j++) {
			// for all entries (vertices belonging to current element)
			//get the neighbour information for rotating around point j in 
			//triangle (p1,p2,p3) -> (p1, p2, p3) => (p2, p3, p1)
			a1 = ne_local[j];             // aim vertex
			// a1 and a2 = vertex j+2 bound the edge opposite vertex j+1, whose cotangent weights
			// it. (j-1+3)%3 is j+2 kept nonnegative, so the diagonal gets the cotangents opposite
			// both edges at a1. Each edge is written once per element, into both rows.
			a2 = ne_local[(j+2) % 3];
			//now write stiffness matrix values Kij for aim vertex p1
			m_stiff[a1].m_data[getIndex(a1, a1)] += (ctg_local[(j-1+3) % 3] + ctg_local[(j+1) % 3])/4.0;
			m_stiff[a1].m_data[getIndex(a1, a2)] -= ctg_local[(j+1) % 3]/4.0; 
			m_stiff[a2].m_data[getIndex(a2, a1)] -= ctg_local[(j+1) % 3]/4.0; 
		} // end for loop over j
	} // end for loop over elements
	
	// compute terms of 
	// adjacent vertices on the SURFACE
	PdVector vtx1[] = elm_surface.getVertices();
	// This pass subtracts what the domain pass added, using surface geometry. The result is the
	// domain matrix minus the surface one, and all stored values are zero when both meshes have
	// equal vertices.
	for (i=0;i<m_noe;i++) { // for all elements compute local ctg
		ne_local = ne[i].m_data;
		PuVectorGeom.ctg(ctg_local, 
						 vtx1[ne_local[0]],
						 vtx1[ne_local[1]], 
						 vtx1[ne_local[2]]);
       
		if(out_of_range == false && tmp_vec.maxAbs() > 10000) {
			out_of_range = true;
			PsDebug.warning("ctg out of range, first in elem = "+i);
		}

		for(j=0; j<3; j++) {
			// for all entries (vertices belonging to current element)
			//get the neighbour information for rotating around point j in 
			//triangle (p1,p2,p3) -> (p1, p2, p3) => (p2, p3, p1)
			a1 = ne_local[j];             // aim vertex
			a2 = ne_local[(j+2) % 3];
			//now write stiffness matrix values Kij for aim vertex p1
			m_stiff[a1].m_data[getIndex(a1, a1)] -= (ctg_local[(j-1+3) % 3] + ctg_local[(j+1) % 3])/4.0;
			m_stiff[a1].m_data[getIndex(a1, a2)] += ctg_local[(j+1) % 3]/4.0; 
			m_stiff[a2].m_data[getIndex(a2, a1)] += ctg_local[(j+1) % 3]/4.0; 
		} // end for loop over j
	} // end for loop over elements

}

}
