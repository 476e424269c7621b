/*
 * Describes a surface of revolution about the third axis: the radius is the border angle parameter
 * times cosh(v), and the height comes from a helper called with v. The constructor creates the
 * parameter and calls init, which sets the domain and bounds. calc_f reads the current parameter
 * value on each call, so update only has to notify the parent.
 */
package vgp.surface.common;

import jv.number.PuDouble;
import jv.vecmath.PdVector;
import jv.vecmath.PuMath;

public class PgSurface_HyperboloidType extends PgSurfaceDescr {

    private double   m_defAngle = 0.5;
    /** Border angle parameter. */
    protected PuDouble m_angle;
    

    /**
     * u enters only through cos(u) and sin(u), so a range of 2π or more closes up.
     */
    public boolean isUPeriodic() {
        if (getUMax() - getUMin() >= 2.*Math.PI) {
            return true;
        } else {
            return false;
        }
    }

    public PgSurface_HyperboloidType() {
        setName("HyperboloidType");

        // Create UI parameter objects.
        m_angle   = new PuDouble("Border Angle",this);

        // Initialize.
        if (getClass() == PgSurface_HyperboloidType.class)
            init();
    }

    /**
     * No function object stores this parameter, so nothing is copied before the parent is
     * notified.
     */
    public boolean update(Object event) {
        if (event == m_angle) {
            return super.update(null);
        } 
        else {
            return super.update(event);
        }
    }
    
    
    public void init() {
        super.init();
        
        // Set surface specific properties.
        setSize(0.,-PuMath.asinh(1./m_defAngle),2.*Math.PI,
	PuMath.asinh(1./m_defAngle));
        setDiscr(17,17);
        
        // Add and initialize parameters used for surface function.
        m_angle.setDefBounds(0.,4.*m_defAngle,0.1,0.2);
        m_angle.setDefValue(m_defAngle);
        m_angle.init();
        addParameter(m_angle);
    }
    
    
    public boolean calc_f(PdVector result, double u, double v) {
        // The radius is the current angle value times cosh(v), so changing the parameter rescales
        // the first two coordinates.
        result.set(m_angle.getValue() * Math.cos(u) * PuMath.cosh(v),
                   m_angle.getValue() * Math.sin(u) * PuMath.cosh(v),
                   PuSurfaceMath.I3(0.,v,0.,Math.abs(v)/100.));
        return true;
    }
}
