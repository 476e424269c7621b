/*
 * Describes the Henneberg surface family, whose angle parameter blends a cosine part and a sine
 * part of the same trigonometric-hyperbolic formula. The constructor creates the angle parameter
 * and a two-input, three-output function, then calls init. init sets the domain, the parameter
 * bounds and expression strings equal to calc_f. calc_f and the hand-written first and second
 * partial derivatives read the angle on every call, so a change reaches them at once. update
 * copies a new angle into the function's parameter "a".
 */
package vgp.surface.common;

import jv.function.PuFunction;
import jv.number.PuDouble;
import jv.vecmath.PdVector;
import jv.vecmath.PuMath;

public class PgSurface_Henneberg extends PgSurfaceDescr {
    /**
     * Default angle 0 makes sin(a) zero, so at start only the cos(a) terms of each coordinate
     * contribute.
     */
    private double   m_defAngle = 0.0;
    
    /** Angle parameter of family of H. */
    protected PuDouble m_angle;

    public PgSurface_Henneberg() {
        setName("Henneberg");
        
        // Create UI parameter objects.
        m_angle   = new PuDouble("Associate Family",this);
        
        // Initialize function object.
        m_function = new PuFunction(2,3);
	
        // Initialize.
        if (getClass() == PgSurface_Henneberg.class) {
            // The class check means init runs here only for this exact class; for a subclass this
            // constructor skips init and the subclass must call it.
            init();
        }
    }

    /**
     * Obtained by differentiating each term of calc_df_dU once more in u, which pulls out a factor
     * 3 for the 3u terms and 2 for the 2u terms. Here a is the raw angle, not its cosine as in
     * calc_f.
     */
    protected PdVector calc_ddf_dUdU(double u, double v) {
        PdVector partialUU   = new PdVector(3);
        
        double   a= m_angle.getValue();
        partialUU.set(
            Math.cos(a)*
                ( - Math.cos(u)*PuMath.sinh(v)
                  + 3.*Math.cos(3.*u)*PuMath.sinh(3.*v))
          + Math.sin(a)*
                (  - Math.sin(u)*PuMath.cosh(v)
                   + 3.*Math.sin(3.*u)*PuMath.cosh(3.*v)),
		  
            Math.cos(a)*
                ( - Math.sin(u)*PuMath.sinh(v)
                  - 3.*Math.sin(3.*u)*PuMath.sinh(3.*v))
          + Math.sin(a)*
                (  Math.cos(u)*PuMath.cosh(v)
                   + 3.*Math.cos(3.*u)*PuMath.cosh(3.*v)),
		   
            -Math.cos(a)*4.*Math.cos(2.*u)*PuMath.cosh(2.*v)
            -Math.sin(a)*4.*Math.sin(2.*u)*PuMath.sinh(2.*v));
        
        // Return second partial derivative vector.
        return partialUU;
    }

    /** Is function periodic in u direction ? */
    public boolean isUPeriodic() {
        // A u range of at least 2π counts as periodic for any angle, because every u term has
        // period 2π.
        if (getUMax() - getUMin() >= 2.*Math.PI) {
            return true;
        } else if (getUMax() - getUMin() >= Math.PI) {
            // Over a range of at least π this holds only when half the angle value is a whole
            // number. For the default angle 0: 0/2 = 0 = (int)0, so true. For 0.5: (int)0.25 = 0 ≠
            // 0.25, so false.
            if ((int)(m_angle.getValue()/2.) == m_angle.getValue()/2.)
                return true;
        }
        return false;
    }

	/**
	 * Each component is the u derivative of the matching calc_f term; for example d/du of
	 * -cos(3u)sinh(3v)/3 is sin(3u)sinh(3v), since the 3 from the chain rule cancels the /3.
	 */
	protected PdVector calc_df_dU(double u, double v) {

	// Create zero partial derivative vector.
	PdVector partialU    = new PdVector(3);

	// Set derivatives of surface function.
	double a=m_angle.getValue();
	partialU.set(
		Math.cos(a)*
			(-Math.sin(u)*PuMath.sinh(v)
			+Math.sin(3.*u)*PuMath.sinh(3.*v))
		+Math.sin(a)*
			(+Math.cos(u)*PuMath.cosh(v)
			-Math.cos(3.*u)*PuMath.cosh(3.*v)),
		Math.cos(a)*
			(+Math.cos(u)*PuMath.sinh(v)
			+Math.cos(3.*u)*PuMath.sinh(3.*v))
		+Math.sin(a)*
			(+Math.sin(u)*PuMath.cosh(v)
			+Math.sin(3.*u)*PuMath.cosh(3.*v)),
		-Math.cos(a)*2.*Math.sin(2.*u)*PuMath.cosh(2.*v)
			+Math.sin(a)*2.*Math.cos(2.*u)*PuMath.sinh(2.*v));

	// Return partial derivative vector.
	return partialU;
}

/**
 * Every component is the exact negative of the matching one in calc_ddf_dUdU, so f_uu + f_vv is
 * zero. Any edit to one of the two methods has to be mirrored in the other.
 */
protected PdVector calc_ddf_dVdV(double u, double v) {
	PdVector partialVV   = new PdVector(3);
	double   a= m_angle.getValue();
	partialVV.set(
		Math.cos(a)*
			( Math.cos(u)*PuMath.sinh(v)
			  - 3.*Math.cos(3.*u)*PuMath.sinh(3.*v))
		+ Math.sin(a)*
			(  Math.sin(u)*PuMath.cosh(v)
			-3.*Math.sin(3.*u)*PuMath.cosh(3.*v)),
		Math.cos(a)*
			(  Math.sin(u)*PuMath.sinh(v)
			+3.*Math.sin(3.*u)*PuMath.sinh(3.*v))
		+ Math.sin(a)*
			( -Math.cos(u)*PuMath.cosh(v)
			-3.*Math.cos(3.*u)*PuMath.cosh(3.*v)),
		   
		  Math.cos(a)*4.*Math.cos(2.*u)*PuMath.cosh(2.*v)
		+Math.sin(a)*4.*Math.sin(2.*u)*PuMath.sinh(2.*v));
	return partialVV;
	}

/**
 * The v derivative of calc_f; sinh and cosh trade places and the 3v and 2v terms gain factors 3
 * and 2.
 */
protected PdVector calc_df_dV(double u, double v) {

	// Create zero partial derivative vector.
	PdVector partialV    = new PdVector(3);

	// Set derivatives of surface function.
	double	a= m_angle.getValue();
	partialV.set(
		Math.cos(a)*
			( Math.cos(u)*PuMath.cosh(v)
			  - Math.cos(3.*u)*PuMath.cosh(3.*v))
		+ Math.sin(a)*
			(  Math.sin(u)*PuMath.sinh(v)
			-  Math.sin(3.*u)*PuMath.sinh(3.*v)),

		Math.cos(a)*
			(  Math.sin(u)*PuMath.cosh(v)
			+  Math.sin(3.*u)*PuMath.cosh(3.*v))
		+ Math.sin(a)*
			( -Math.cos(u)*PuMath.sinh(v)
			- Math.cos(3.*u)*PuMath.sinh(3.*v)),
		   
		    Math.cos(a)*2.*Math.cos(2.*u)*PuMath.sinh(2.*v)
		+	Math.sin(a)*2.*Math.sin(2.*u)*PuMath.cosh(2.*v));

	// Return partial derivative vector.
	return partialV;
	}

    /**
     * Mixed derivative, found by differentiating calc_df_dU in v, so it must change whenever
     * calc_df_dU changes.
     */
    protected PdVector calc_ddf_dUdV(double u, double v) {
        PdVector partialUV   = new PdVector(3);
	
        double   a= m_angle.getValue();
        partialUV.set(
            Math.cos(a)*
                (  -Math.sin(u)*PuMath.cosh(v)
                   + 3.*Math.sin(3.*u)*PuMath.cosh(3.*v))
            + Math.sin(a)*
                (  Math.cos(u)*PuMath.sinh(v)
                - 3.*Math.cos(3.*u)*PuMath.sinh(3.*v)),
		  
            Math.cos(a)*
                (  Math.cos(u)*PuMath.cosh(v)
                   +3.*Math.cos(3.*u)*PuMath.cosh(3.*v))
            + Math.sin(a)*
                ( Math.sin(u)*PuMath.sinh(v)
                  + 3.*Math.sin(3.*u)*PuMath.sinh(3.*v)),
		  
            -Math.cos(a)*4.*Math.sin(2.*u)*PuMath.sinh(2.*v)
            +Math.sin(a)*4.*Math.cos(2.*u)*PuMath.cosh(2.*v));

        // Return second partial derivative vector.
        return partialUV;
    }

    /** Update of surface members when a member object changes. */
    public boolean update(Object event) {
        // The new angle is pushed into the function under the same name "a" that init registered.
        // The parent is then called with null instead of the parameter object.
        if (event == m_angle) {
            m_function.setParameter("a", m_angle.getValue());
            return super.update(null);
        } 
        else {
            return super.update(event);
        }
    }
    
    /** Initialize surface object. */
    public void init() {
	super.init();

	// Set surface specific properties.
	setSize(0.,-1.,Math.PI,1.);
	setDiscr(33,17);

	// Add and initialize parameters used for surface function.
	m_angle.setDefBounds(0.,0.5*Math.PI,0.02,0.1);
	// Bounds span 0 to π/2: at 0 only the cos(a) half is used, at π/2 only the sin(a) half.
	m_angle.setDefValue(m_defAngle);
	m_angle.init();
	addParameter(m_angle);

	// Set coordinate functions.
	m_function.setName("Coordinate Functions");
	// These strings give the same coordinates as calc_f and the derivatives; all of them have to
	// be changed together, or the two paths will give different surfaces.
	m_function.setExpression(0,
	"cos(a)*(cos(u)*sinh(v)-cos(3.*u)*sinh(3.*v)/3.)"
	  +"+sin(a)*(sin(u)*cosh(v)-sin(3.*u)*cosh(3.*v)/3.)");
	m_function.setExpression(1,
	"cos(a)*(sin(u)*sinh(v)+sin(3.*u)*sinh(3.*v)/3.)"
	  +"+sin(a)*(-cos(u)*cosh(v)-cos(3.*u)*cosh(3.*v)/3.)");
	m_function.setExpression(2,
	"cos(a)*cos(2.*u)*cosh(2.*v)"
	  +"+sin(a)*sin(2.*u)*sinh(2.*v)");
	// Registers "a" with the value current at init; later changes arrive only through update.
	m_function.addParameter("a",m_angle.getValue());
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
	// Here a and b hold cos and sin of the angle, not the angle itself as in the derivative
	// methods.
	double a=Math.cos(m_angle.getValue());
	double b=Math.sin(m_angle.getValue());
	// Example at angle 0 and (u,v)=(0,0): a=1, b=0, x = 1·0 - 1·0/3 = 0, y = 0, z = cos0·cosh0 =
	// 1, giving (0,0,1).
	result.set(a*(Math.cos(u)*PuMath.sinh(v)
	  -Math.cos(3.*u)*PuMath.sinh(3.*v)/3.)
	 +b*(Math.sin(u)*PuMath.cosh(v)
	   -Math.sin(3.*u)*PuMath.cosh(3.*v)/3.)
	  ,a*(Math.sin(u)*PuMath.sinh(v)
	     +Math.sin(3.*u)*PuMath.sinh(3.*v)/3.)
	 +b*(-Math.cos(u)*PuMath.cosh(v)
	     -Math.cos(3.*u)*PuMath.cosh(3.*v)/3.)
	  ,a*Math.cos(2.*u)*PuMath.cosh(2.*v)+b*Math.sin(2.*u)*PuMath.sinh(2.*v));
	return true;
    }
}
