package vgp.discrete.harmonic;

/** Object to store harmonic map data
 * @see PgSurfacePair
 */

public class PgHarmonicMap extends PgSurfacePair {



	//////////////////////////////////////////////////////////////
	// GEOMETRY OPERATIONS

	/** Create empty geometry.
	 */
    public PgHarmonicMap(int domainDim, int imageDim) {
    	super(domainDim, imageDim);
    	// The superclass constructor skips its own init() for this subclass, so init() runs
    	// exactly once, here.
    	if (getClass() == (own != null ? own
                  : (own = loadClass("vgp.discrete.harmonic.PgHarmonicMap"))))
          	init();
    }

	////////////////////////////////////////////
	// UTILS

	private static Class own;
	private static Class loadClass(java.lang.String className) {
		try{
			return Class.forName(className);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}


	/**
	 * Nothing beyond the superclass setup. It runs after the dimensions have been stored.
	 */
	public void init() {
		super.init();
	}
}
