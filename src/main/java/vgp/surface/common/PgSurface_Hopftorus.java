/*
 * Describes a four-coordinate torus whose shape is set by one leaf parameter, laid out over a 2π
 * by 2π square. The constructor sets default ambient and projection values, creates the leaf
 * parameter and a two-input, four-output function, then calls init. init fills in the domain,
 * bounds and coordinate expressions, and update copies a changed leaf into parameter "l". No
 * calc_f override is present, so points come from the expressions.
 */
package vgp.surface.common;

import jv.function.PuFunction;
import jv.number.PuDouble;

public class PgSurface_Hopftorus extends PgSurfaceDescr {

    /**
     * Default leaf 0.45 gives cos(l)≈0.900 and sin(l)≈0.435 as the two circle radii.
     */
    private double   m_defLeaf = 0.45;
    protected PuDouble m_leaf;
    

    /**
     * u appears only inside cos(u+v) and sin(u+v), so a range of 2π or more closes up.
     */
    public boolean isUPeriodic() {
        if (getUMax() - getUMin() >= 2.*Math.PI) {
            return true;
        } else {
            return false;
        }
    }
    

    /**
     * v appears with period 2π in every coordinate, so the same length test applies.
     */
    public boolean isVPeriodic() {
        if (getVMax() - getVMin() >= 2.*Math.PI) {
            return true;
        } else {
            return false;
        }
    }
    

    public PgSurface_Hopftorus() {
        setName("Hopftorus");

        // Set default ambient space and projection.
        m_defaultAmbientSpace = 7;
        m_defaultAmbientProj  = 1;

        // Create parameter object.
        m_leaf = new PuDouble("Leaf",this);

        // Initialize function object.
        m_function = new PuFunction(2, 4);

        // Initialize.
        if (getClass() == PgSurface_Hopftorus.class) {
            init();
        }
    }
    

    public boolean update(Object event) {
        if (event == m_leaf) {
            m_function.setParameter("l",m_leaf.getValue());
            return super.update(null);
        }
        else {
            return super.update(event);
        }
    }
    

    public void init() {
        super.init();
        
        // Set surface specific properties.
        setSize(0., 0., 2.*Math.PI, 2.*Math.PI);
        setDiscr(17,17);
        
        // Add and initialize parameters used for surface function.
        m_leaf.setDefBounds(0.,Math.PI/2.,0.02,0.1);
        m_leaf.setDefValue(m_defLeaf);
        m_leaf.init();
        addParameter(m_leaf);
        
        // Set coordinate functions.
        m_function.setName("Coordinate Functions");
        // The sum of squares of the four coordinates is cos²(l)+sin²(l) = 1, so every point lies
        // on the unit sphere in four dimensions. At l=0 or l=π/2 one pair of coordinates is zero.
        m_function.setExpression(0,"cos(l)*cos(u+v)");
        m_function.setExpression(1,"cos(l)*sin(u+v)");
        m_function.setExpression(2,"sin(l)*sin(v)");
        m_function.setExpression(3,"sin(l)*cos(v)");
        m_function.addParameter("l",m_leaf.getValue());
        setFunction(m_function);
        
        // Use function expressions.
        useFunctionExpression(true);
    }
}
