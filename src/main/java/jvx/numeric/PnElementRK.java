package jvx.numeric;

import jv.geom.PgElementSet;
import jv.geom.PgVectorField;
import jv.vecmath.PdBary;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;

import jvx.geom.PwBary;

/** Integration of vector fields on an element set
  * using the Runge-Kutta method.
  * Directions are not interpolated.
  * Result curves may leave the surface at places
  * where direction fields are not continuous.
  * Result have no error information.
  */
public class PnElementRK extends PnGeodesicRK {

//-----------------------------------------------------------------------------
// START DATA
//-----------------------------------------------------------------------------

  protected PdBaryDir[]    m_vec = null;

//-----------------------------------------------------------------------------
// START CONSTRUCTOR
//-----------------------------------------------------------------------------
  public PnElementRK(PgElementSet geom) {
    super(geom);
  }

//-----------------------------------------------------------------------------
// START METHODS
//-----------------------------------------------------------------------------
  /** Set vector field directly. */
  public void setVectorField(PdBaryDir[] vec) {
    // The array is stored as given, without copying, and is indexed by element.
    m_vec = vec;
  }

//-----------------------------------------------------------------------------
  /** Set vector field. */
  public void setVectorField(PgVectorField field) {
    // The field must hold one vector per element. Vector i is projected onto element i.
    int nov = field.getNumVectors();
    m_vec = new PdBaryDir[nov];
    PdVector[] vec = field.getVectors();
    for (int i=0; i<nov; i++) {
      // Three barycentric components, one per triangle vertex.
      m_vec[i] = new PdBaryDir(3);
      PwBary.projectOntoElement(m_geom, i, vec[i], m_vec[i]);
    }
  }

//-----------------------------------------------------------------------------
  /** Evaluate function at given position. */
  public void eval(int ie, PdBary point, PdBaryDir deriv) {
    deriv.setSize(3);
    // The direction is constant over an element, and the position is ignored.
    deriv.copy(m_vec[ie]);
    // Negating the direction lets the same field be integrated backwards.
    if (m_bInvert) {
      int i=0;
      do {
        deriv.m_data[i]*=-1.;
      } while (++i<3);
    }
  }
}
