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
    	if (getClass() == PgHarmonicMap.class)
          	init();
    }

	////////////////////////////////////////////
	// UTILS


	/**
	 * Nothing beyond the superclass setup. It runs after the dimensions have been stored.
	 */
	public void init() {
		super.init();
	}
}
