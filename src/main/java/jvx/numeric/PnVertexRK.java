package jvx.numeric;

import jv.geom.PgElementSet;
import jv.geom.PgVectorField;
import jv.object.PsDebug;
import jv.vecmath.PdBary;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.geom.PwBary;

/**
 * Gives Runge-Kutta integration of vector field on triangulation.
 * Gives for each vertex for each direction with respect to the linear vector field interpolated
 * by the barycentric coordinates. 
 */

public class PnVertexRK extends PnGeodesicRK {
  
  // vector entries for each direction at each vertex of each triangle
  protected PdBaryDir[][] m_vec;
  
  /** Constructor gets pointer to geometry */  
 	public PnVertexRK (PgElementSet el) {
    super(el);
 		// Directions are stored and interpolated per triangle corner, so only triangulations are
 		// accepted.
 		if (el.getDimOfElements()!=3) {
    	throw new IllegalArgumentException("geometry is no triangulation");
    }
    // eval needs a vector field set first.
    m_vec = null;
  }
  
  /** Set vector directions in barycentric direction at each vertex of each triangle */
 	public void setVectorField(PdBaryDir[][] vec) {
    m_vec = vec;
  }

  /** Evaluate projection of given vertex related vectors into 
   * barycentric representation */
 	public void setVectorField(PgVectorField vec) {
    PdVector[] vvec;
    int numVec = vec.getNumVectors();
    int numEnt = m_geom.getNumElements();
    // One direction per corner of each triangle, indexed [element][local vertex].
    m_vec = new PdBaryDir[numEnt][3];
    vvec = vec.getVectors();
    PiVector[] elem  = m_geom.getElements();
    // run along all elements.
    for (int i=0; i<numEnt; i++) {
    	int noeTria = elem[i].getSize();
      // run along all vertices of element.
      for (int j=0; j<noeTria; j++) {
        // get vector index of vertex.
        int k = elem[i].getEntry(j);
        // error check.
        if (k>=numVec) {
            // A vertex index beyond the vector count leaves that corner null, and eval on that
            // triangle then has no data for it.
            continue;
        }
        // project and assign vector related to vertex to barycentric direction.
        m_vec[i][j] = new PdBaryDir(3);
        // The projection is onto triangle i, so one vertex vector can give different barycentric
        // directions in the triangles that share it.
        PwBary.projectOntoElement(m_geom, i, vvec[k], m_vec[i][j]);
      }
    }
  }
  
 	/** 
 	 * Evaluate barycentric direction at a given point inside a triangle
 	 * by linear interpolation of vector data at triangle vertices.
 	 */
	public void eval(int index, PdBary bary, PdBaryDir dir) { 
	// check dimension of bary coordinates: at least 3
	  if (bary==null || bary.getSize()<3) {
	    PsDebug.warning("works only with triangle barys"); 
	    return;
	  }
	// check given output array.
	  if (dir == null) {
	      PsDebug.warning("output parameter is null - doing nothing");
	      return;
	  }
	  // The interpolation is dir = sum over j of bary_j * vec[index][j]. For example, bary (0.5,
	  // 0.5, 0) gives the average of corners 0 and 1.
	  dir.setSize(3);    
		for (int i=0; i<3; i++) { 
		  dir.m_data[i] = 0;
    	for (int j=0; j<3; j++) {
		    dir.m_data[i] += bary.m_data[j]*m_vec[index][j].m_data[i];
    	}
  	}
		// m_bInvert reverses the interpolated direction.
		if (m_bInvert){
		  for (int i=0; i<3; i++) {
		  	dir.m_data[i] = -dir.m_data[i];
		  }
		}
  }
}
