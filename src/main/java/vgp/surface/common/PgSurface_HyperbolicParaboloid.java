/*
 * Describes a saddle surface (x(u-v), y(u+v), uv) whose first two coordinates are scaled by two
 * parameters. The constructor creates both scale parameters and a two-input, three-output
 * function, then calls init. init sets a unit square domain, the bounds and matching expression
 * strings. calc_f and the partial derivatives compute the same formula directly from the current
 * scales, and update pushes a changed scale into parameter "x" or "y".
 */
package vgp.surface.common;

import jv.function.PuFunction;
import jv.number.PuDouble;
import jv.vecmath.PdVector;

public class PgSurface_HyperbolicParaboloid extends PgSurfaceDescr {

    private double   m_defX = 1.;
    private double   m_defY = 1.;
    
    protected PuDouble m_x;
    protected PuDouble m_y;

    public PgSurface_HyperbolicParaboloid() {
        setName("HyperbolicParaboloid");

        // Create UI parameter objects.
        m_x = new PuDouble("Scale x",this);
        m_y = new PuDouble("Scale y",this);

        // Initialize function object.
        m_function = new PuFunction(2, 3);

        // Initialize.
        if (getClass() == PgSurface_HyperbolicParaboloid.class)
            init();
    }


    /**
     * Every coordinate is at most linear in u, so the second u derivative is zero at every point.
     */
    protected PdVector calc_ddf_dUdU(double u, double v) {
        PdVector partialUU   = new PdVector(3);
        partialUU.set(0.,0.,0.);

        return partialUU;
    }


    /**
     * d/du of (x(u-v), y(u+v), uv) is (x, y, v); only the third component depends on the point.
     */
    protected PdVector calc_df_dU(double u, double v) {
	PdVector partialU   = new PdVector(3);
	partialU.set(m_x.getValue(),m_y.getValue(),v);
	return partialU;
	}

    /**
     * Likewise linear in v, so this is zero too.
     */
    protected PdVector calc_ddf_dVdV(double u, double v) {
        PdVector partialVV   = new PdVector(3);
        partialVV.set(0.,0.,0.);

        return partialVV;
    }


    /**
     * Only uv has a mixed term, so the result is (0,0,1) whatever u, v and the scales are.
     */
    protected PdVector calc_ddf_dUdV(double u, double v) {
        PdVector partialUV   = new PdVector(3);
        partialUV.set(0., 0., 1.);
        return partialUV;
    }

    /** Update of surface members when a member object changes. */
    public boolean update(Object event) {
        // Each scale maps to its own function parameter name; any other event goes to the parent
        // unchanged.
        if (event == m_x) {
            m_function.setParameter("x",m_x.getValue());
            return super.update(null);
        } 
        else if (event == m_y) {
            m_function.setParameter("y",m_y.getValue());
            return super.update(null);
        }
        else {
            return super.update(event);
        }
    }

    /**
     * d/dv gives (-x, y, u); the sign on x comes from the -v in x(u-v).
     */
    protected PdVector calc_df_dV(double u, double v) {
	PdVector partialV   = new PdVector(3);
	partialV.set(-m_x.getValue(),m_y.getValue(),u);
	return partialV;
	}

    /** Initialize surface object. */
    public void init() {
        super.init();
        
        // Set surface specific properties.
        setSize(-1.,-1.,1.,1.);
        setDiscr(17,17);
        
        // Add and initialize parameters used for surface function.
        m_x.setDefBounds(0.,4.*m_defX,0.1,1.);
        m_x.setDefValue(m_defX);
        m_x.init();
        addParameter(m_x);
        
        m_y.setDefBounds(0.,4.*m_defY,0.1,1.);
        m_y.setDefValue(m_defY);
        m_y.init();
        addParameter(m_y);

        // Set coordinate functions.
        m_function.setName("Coordinate Functions");
        // These strings must match calc_f and the derivative methods.
        m_function.setExpression(0,"x*(u-v)");
        m_function.setExpression(1,"y*(u+v)");
        m_function.setExpression(2,"u*v");
        m_function.addParameter("x",m_x.getValue());
        m_function.addParameter("y",m_y.getValue());
        setFunction(m_function);
        
        // Use function expressions.
        useFunctionExpression(false);
    }
    
    
    /**
     * Calculate the surface function.
     * @param result final resulting vector is stored in this vector.
     * @param u, v function arguments.
     * @return true on success.
     */
    public boolean calc_f(PdVector result, double u, double v) {
        // Example with both scales 1 at (u,v)=(1,-1): (1·2, 1·0, -1) = (2, 0, -1).
        result.set(m_x.getValue()*(u-v),m_y.getValue()*(u+v),u*v);
        return true;
    }
}
