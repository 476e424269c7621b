/*
 * Base for minimal surfaces described by the Weierstrass representation: subclasses give f, g and
 * each part's parameter ranges, and fun turns them into the three complex integrands. Parts are
 * glued along boundaries through m_conn and mirrored through m_refl, which getReflections must
 * allocate before getConnections reads it. User reflections are staged with the static setters,
 * stored by newReflection and applied by returnUserReflections. update passes changes of the
 * integration discretization and of the conjugation angle on to the parent.
 */
package vgp.minimal.weier;

import java.util.Vector;

import jv.number.PuComplex;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.vecmath.PiVector;

public abstract  class PgWeierstrassDescr extends PgGeometry {

    public abstract int getNumVLines(PiVector vec, int num);
    public abstract int getNumULines(PiVector vec, int num);
    public abstract double getVMin(PiVector vec, int num);
    public abstract double getVMax(PiVector vec, int num);
    public abstract double getUMin(PiVector vec, int num);
    public abstract double getUMax(PiVector vec, int num);
    
    public int getNumParts(PiVector vec) {
	return getNumParts();
    }
     public int getNumParts() {
	 return 1;
     }
    
    public PuComplex[] getFStart(PiVector v, int part) {
	return getFStart(part);
    }
   /**
    * One zero start value per coordinate.
    */
   public PuComplex[] getFStart(int part) {
	// Every slot refers to the same zero constant; the length follows m_vertDim, which is 3 here.
	PuComplex[] fStart= new PuComplex[m_vertDim];
	for (int i= 0; i<m_vertDim; i++)
	    fStart[i] = PuComplex.ZERO;
	return fStart;
    }
    
    /**
     * getReflections must run first, so that m_refl has an entry for each of the numParts parts. Each
     * part whose reflection target is set (slot 0 > -1) is linked on boundary slot 1 to the same
     * boundary of its target.
     */
    public PiVector[][] getConnections(PiVector subParameter, PiVector[][] conn, int numParts) {
	m_numParts = numParts;
	m_conn= conn;
	// The subclass hook fills m_conn through connectPart first; the reflection links below may
	// overwrite those slots.
	getConnections(subParameter);
	/////// reflections
	for (int i= 0; i < m_numParts; i++) {
	    // Example: m_refl[2] = {0, 1, t} gives connectPart(2, 1, 0, 1), so boundary 1 of part 2
	    // and boundary 1 of part 0 point at each other.
	    if (m_refl[i].m_data[0] > -1  && connectReflection(subParameter, i))
		connectPart(i, m_refl[i].m_data[1], m_refl[i].m_data[0], m_refl[i].m_data[1]);
	}

	return m_conn;    
    }
    
    public PiVector[] getReflections(PiVector subParameter, int numParts) {
	m_numParts = numParts;
	// Each call discards earlier reflections; slot 0 = -1 marks a part with no target until
	// reflectPart sets it.
	m_refl = new PiVector[numParts];
	for (int i= 0; i < numParts; i++) {
	    m_refl[i] = new PiVector();
	    m_refl[i].setSize(3);
	    m_refl[i].m_data[0] = -1;
	}
	getReflections(subParameter);
	return m_refl;
    }
    
    /**
     * These setters write static fields, so a value staged on one descriptor is seen by all of
     * them until newReflection records it.
     */
    public void setReflectPartNr(int n) {
	m_reflectPartNr = n;
    }
    
    public void setReflectType(int n) {
	m_reflectType = n;
    }
    
    public void setPartBndNr(int n) {
	m_partBndNr = n;
    }
    
    
    public void returnUserReflections() {
	if (m_numUserReflections == 0)
	    return;
	
	// Entry i is applied to part i+1 as reflectPart(i+1, target, side, type); for example {0, 2,
	// 1} gives reflectPart(1, 0, 2, 1). m_refl must already be allocated.
	for (int i= 0; i < m_numUserReflections; i++)
	    reflectPart(i+1,m_userReflections[i][0],m_userReflections[i][1],m_userReflections[i][2] );

    }
    
    public abstract PuComplex f(PiVector p, int part, PuComplex z);
    public abstract PuComplex g(PiVector p, int part, PuComplex z);
    
    public PuComplex[] fun(PiVector p, int part, PuComplex z) {
	PuComplex f = f(p, part, z);
	PuComplex g = g(p, part, z);
	PuComplex[] res = new PuComplex[3];
	// For g = 0 the three components reduce to f, i·f and 0.
	res[0] = PuComplex.mult(f, (PuComplex.sub(PuComplex.ONE,PuComplex.sqr(g))));
	res[1] = PuComplex.mult(PuComplex.I, (PuComplex.mult(f, (PuComplex.add(PuComplex.ONE,PuComplex.sqr(g))))));
	res[2] = PuComplex.mult(PuComplex.mult(f,g), 2);
	return res;
    }
    
    public boolean partIsSubdivided(PiVector v, int i) {
	return false;
    }
    
    public int getDimOfElements() {return -1;};
    
    public void newReflection() {
	// A negative type means nothing is staged, so no row is added.
	if (m_reflectType <= -1)
	    return;
	// The array grows by one row per call, and the existing rows are copied over.
	int user[][] = new int[m_numUserReflections+1][3];
	for (int i= 0; i < m_numUserReflections; i++) {
	    user[i][0] = m_userReflections[i][0];
	    user[i][1] = m_userReflections[i][1];
	    user[i][2] = m_userReflections[i][2];
	}
	user[m_numUserReflections][0]= m_reflectPartNr;
	user[m_numUserReflections][1]= m_partBndNr;
	user[m_numUserReflections][2]= m_reflectType;
	m_userReflections = user;
	m_numUserReflections++;
	m_markedBndNr = -1;
    }
    
    
    protected void setConjugationAngle(double angle) {
	if (m_conjugation!=null)
	    m_conjugation.setValue(angle);
	update(m_conjugation);
    }
    
    protected double getConjugationAngle() {
       return  m_conjugation.getValue();
    }
    
    public void getConnections(PiVector subParameter) {
	getConnections();
    }
    
    public void getReflections(PiVector subParameter) {
	getReflections();
    }
    
    
    public void getConnections() {
    }

    public void getReflections() {
    }

    public void connectPart(int startPart, int startBndNr,
			    int endPart,   int endBndNr) {
	
	// Links are stored on both sides: connectPart(0, 3, 1, 0) sets m_conn[0][3] = {1, 0} and
	// m_conn[1][0] = {0, 3}. Part numbers at or above m_numParts are ignored.
	if ((startPart < m_numParts) && (endPart < m_numParts))
            {
		/* set connection data for the starting point to the end part */
		(m_conn[startPart][startBndNr].m_data)[0] = endPart;
		(m_conn[startPart][startBndNr].m_data)[1] =  endBndNr;

		/* set connection data for the end part to the starting part */
		m_conn[endPart][endBndNr].m_data[0] = startPart;
		m_conn[endPart][endBndNr].m_data[1] = startBndNr;
            }
    }

    public void setReflection(PiVector[] refl) {
	m_refl = refl;
    }

    public void reflectPart( int startPart, int endPart, int partSide, int reflType) {
	// Unlike connectPart, only the starting part's entry is written.
	if ((startPart < m_numParts) && (endPart < m_numParts))
            {
		/* set the reflection data for the starting part for the end part */
		m_refl[startPart].m_data[0] = endPart;
		m_refl[startPart].m_data[1] = partSide;
		m_refl[startPart].m_data[2] = reflType;
            }
    }
    
    public boolean markBnd() {
	return false;
    }

    public void addParameter(PsObject parm) {
	m_parm.addElement(parm);
    }

    
    public String getName() {
	return "minimal surface";
    }
    
    public PuComplex transform(PiVector subParameter,int part, PuComplex p) {
	return transform(part, p);
    }
    
    public PuComplex transform(int part, PuComplex p) {
	return p;
    }
    /////////////
    public void getBndReflectType(PiVector subParameter, int bnd, PiVector refl) {
    }

    public boolean connectReflection(int part)
    {
	return true;
    }
    public boolean connectReflection( PiVector subParameter,int part)
    {
	return connectReflection(part);
    }

    /**
     * Update method passing changes of the integration discretization and
     * the conjugation angle on to the parent. A null event resets the
     * marked boundary and updates the parent with this geometry.
     *
     * @param event  event which has changed.
     */

    public boolean update( Object event)
    {
	// The two parameters are matched by identity before the null case is checked.
	if(event == m_intDiscr)
	    return m_parent.update(m_intDiscr);	
	else if(event == m_conjugation)
	    return m_parent.update(m_conjugation);
	else if (event == null) {
	    m_markedBndNr = -1;
	    return m_parent.update(this);
    } else
	    return super.update(event);
    }
 
    /**
     * Constructor for an empty descriptor.
     */
    public PgWeierstrassDescr() {
	super(3);
	m_conjugation = new PuDouble("Conjugation", this);
	// init runs here only for this exact class, so a subclass can call it after its own fields are
	// set.
	if (getClass() == PgWeierstrassDescr.class) {
	    init();
	}
    }
    
    
   public boolean equals(PiVector subParameter, int bndIdx) {
	if (subParameter == null)
	    return false;
	// The overload is chosen by length: a one-element subParameter is compared with the boundary
	// index, and any other length gives false.
	if (subParameter.m_data.length == 1) {
	    int[] data = new int[1];
	    data[0] = bndIdx;
	    return equals(subParameter, data);
	} else
	    return false;
    }
    
    public boolean equals(PiVector subParameter, int bndIdx, int vertIdx) {
	if (subParameter == null)
	    return false;
	if (subParameter.m_data.length == 2) {
	    int[] data = new int[2];
	    data[0] = bndIdx;
	    data[1] = vertIdx;
	    return equals(subParameter, data);
	} else
	    return false;
    }
    
    public boolean equals(PiVector subParameter, int[] data) {
	// Only subParameter's length is compared, so data must be at least as long; for example {2, 5}
	// matches bndIdx 2 and vertIdx 5.
	for (int i = 0; i < subParameter.m_data.length; i++) {
	    if (subParameter.m_data[i] != data[i])
		return false;
	}	
	return true;
    }

    /**
     * Indexed [part][boundary]; each entry holds the linked part and that part's boundary.
     */
    protected PiVector[][] m_conn;
    /**
     * Per part: target part, boundary side and reflection type.
     */
    protected PiVector[] m_refl;

    protected int m_vertDim = 3;
    public int m_numUserReflections;
    protected Vector m_parm = new Vector();
    protected int m_numParts;
    static int m_reflectType;
    static int m_partBndNr;
    static int m_reflectPartNr;
    protected int m_markedBndNr;
    protected PuInteger m_intDiscr = new PuInteger("Integration discr", this);
    protected  PuDouble m_conjugation;
    /**
     * Rows of {target part, boundary, type}, where row i applies to part i+1.
     */
    protected int m_userReflections[][];

}
