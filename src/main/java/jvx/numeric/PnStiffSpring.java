package jvx.numeric;

import jv.geom.PgElementSet;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * Title:        PnStiffSpring
 * Description:  Computation of a stiffness matrix for simulation of deformation of a surface
 *               Attributes can be added for each vertex. In one simulation step each vertex
 *               is changed in a certain direction dependening on the other vertices and the stiffness matrix.
 *               The simplification consists in constant material stiffness (isotropic) and
 *               constant length in and out of plane transformation between neighbouring elements.
 */
public class PnStiffSpring extends PnStiffMatrix {

  /** Constructor creates empty stiffness matrix of proper size and connectivity */
  public PnStiffSpring(PgElementSet geom) {
    // Row sizes are counted from the mesh first, then each row is allocated once with exactly that
    // many slots.
    super(geom);
		PiVector[]  elem      = geom.getElements();
		PiVector[]  neighb    = geom.getNeighbours();
    m_nop     = geom.getNumVertices();
    m_noe     = geom.getNumElements();
    m_snoe    = new PiVector(m_nop);
    m_sindx   = new PiVector[m_nop];
    m_stiff   = new PdVector[m_nop];
  // Evaluate number of nonzero entries for each row in the stiffness matrix
    m_snoe.setConstant(0);
    for(int i=0; i<m_noe; i++) {
      int noev   = elem[i].getSize();
      for(int j=0; j<noev; j++) {
      	// Edge j lies opposite vertex j. It is counted once: from a boundary element (no
      	// neighbour, index < 0) or from the element whose index is smaller than its neighbour's.
      	if (neighb[i].m_data[j]<0 || (neighb[i].m_data[j]>i)) {
          // Each counted edge adds one off-diagonal slot to each endpoint. For triangle (a,b,c)
          // and j=0 the edge is b-c, so rows b and c each grow by one.
          m_snoe.m_data[ elem[i].m_data[(j+1)%noev] ]++;
          m_snoe.m_data[ elem[i].m_data[(j+2)%noev] ]++;
        }
      }
    }
  // Add a place for main diagonal element since it is always nonzero.
    for(int i=0; i<m_nop; i++) {
      // A vertex on no edge gets no diagonal slot, so its m_sindx and m_stiff rows stay null.
      if (m_snoe.m_data[i]>0) {
        m_snoe.m_data[i]++;
      }
    }
  // allocate space
    for(int i=0; i<m_nop; i++) {
      if (m_snoe.m_data[i]>0) {
        m_sindx[i]  = new PiVector(m_snoe.m_data[i]);
        m_stiff[i]  = new PdVector(m_snoe.m_data[i]);
      }
    }
  	// Only an exact PnStiffSpring fills entries here, so an overriding init in a subclass does not
  	// run before the subclass constructor body.
  	if (getClass() == PnStiffSpring.class) {
  		init(geom);
  	}
  }
  
  /** Create new stiffness matrix or reinitialize an existing matrix using given geom. */
  public void init(PgElementSet geom) {
  	super.init();
		// The matrix is filled only if the vertex and element counts match those used at
		// construction; otherwise nothing is filled.
		if (geom.getNumVertices()==m_nop && geom.getNumElements()==m_noe) {
      PiVector[]  elem    = geom.getElements();
      PiVector[]  neighb  = geom.getNeighbours();
      
    // initialize matrix
    	for (int i=0; i<m_nop; i++) {
       	if (m_snoe.m_data[i]>0) {
         	// Only allocated rows are cleared; null rows belong to vertices on no edge.
         	m_sindx[i].setConstant(-1);
      		m_stiff[i].setConstant(0);
        }
     	}      
    // Evaluate stiffness matrix for each element
      for(int i=0; i<m_noe; i++) {
        int j, k, km1, vk, vkm1;
        double area;
        int[] elem_i = elem[i].m_data;
        area = geom.getAreaOfElement(i);
        // constant spring weight is used instead of the element area
        area = 1;
        
        // k and km1 are the endpoints of the edge opposite vertex j, the same pairing used for
        // counting, so the reserved slots match the entries written here.
        for(j=0; j<elem_i.length; j++) {
          k = (j+1)%(elem_i.length);
          km1 = (j+2)%(elem_i.length);
          vk = elem_i[k];
          vkm1 = elem_i[km1];
        // handle each edge once: boundary edges, or inner edges from the element with smaller index
					if (neighb[i].m_data[j]<0 || (neighb[i].m_data[j]>i)) {
        // spring between both vertices of the edge opposite to vertex j
          	m_stiff[vk].m_data[getIndex(vk,vk)] += 1 * area;
          	// Each edge adds +1 to both diagonal entries and -1 to both mixed entries, so every
          	// row sums to zero. A vertex on three edges gets diagonal 3 and three entries of -1.
          	m_stiff[vk].m_data[getIndex(vk,vkm1)] -= 1 * area;
         	 	m_stiff[vkm1].m_data[getIndex(vkm1,vk)] -= 1 * area;
          	m_stiff[vkm1].m_data[getIndex(vkm1,vkm1)] += 1 * area;
       		}
        }
      }
		}
  }
}
