/*
 * Describes a surface in four coordinates whose twist is set by a torsion parameter scaling the
 * angle t·u. The constructor sets default ambient and projection values, creates the torsion
 * parameter and a two-input, four-output function, then calls init. init sets the domain, bounds
 * and expressions, and update passes a changed torsion to parameter "t".
 */
package vgp.surface.common;

import jv.function.PuFunction;
import jv.number.PuDouble;

public class PgSurface_HyperbolicHelicoid extends PgSurfaceDescr {

    private double   m_defTorsion = 4.;
    protected PuDouble m_torsion;

    public PgSurface_HyperbolicHelicoid() {
        setName("HyperbolicHelicoid");

        // Set default ambient space and projection.
        m_defaultAmbientSpace = 8;
        m_defaultAmbientProj = 1;

        // Create UI parameter objects.
        m_torsion = new PuDouble("Torsion",this);

        // Initialize function object.
        m_function = new PuFunction(2, 4);

        // Initialize.
        if (getClass() == PgSurface_HyperbolicHelicoid.class) {
            init();
        }
    }

    public boolean update(Object event) {
        if (event == m_torsion) {
            // The value goes in under "t", the same name added in init, so the expressions use the
            // new twist.
            m_function.setParameter("t",m_torsion.getValue());
            return super.update(null);
        } 
        else {
            return super.update(event);
        }
    }

    public void init() {
        super.init();
        
        // Set surface specific properties.
        setSize(-2.5,-4.,2.5,4.);
        // With u from -2.5 to 2.5 and default t=4, the angle t·u sweeps 20 radians, about 3.2
        // turns.
        setDiscr(65,17);

        // Add and initialize parameters used for surface function.
        m_torsion.setDefBounds(0.,4.*m_defTorsion,0.1,1.);
        m_torsion.setDefValue(m_defTorsion);
        m_torsion.init();
        addParameter(m_torsion);

        // Set coordinate functions.
        m_function.setName("Coordinate Functions");
        // x²+y²+z²-w² = sinh²v + cosh²v(sinh²u - cosh²u) = sinh²v - cosh²v = -1 for every u and v,
        // so each point satisfies that equation.
        m_function.setExpression(0,"sinh(v)*cos(t*u)");
        m_function.setExpression(1,"sinh(v)*sin(t*u)");
        m_function.setExpression(2,"cosh(v)*sinh(u)");
        m_function.setExpression(3,"cosh(u)*cosh(v)");
        m_function.addParameter("t",m_torsion.getValue());
        setFunction(m_function);
        
        // Use function expressions.
        useFunctionExpression(true);
    }
}
