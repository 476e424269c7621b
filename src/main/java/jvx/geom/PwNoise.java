package jvx.geom;

import java.util.Random;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.vecmath.PdVector;
import jv.vecmath.PuData;

import jvx.project.PjWorkshop;

/**
 * This workshop implements scrambling of the point set.
 *
 */
public class  PwNoise extends PjWorkshop {

	protected PgPointSet		m_pointSet;				// Input point set information to be preserved.
	protected PgElementSet  	m_elemSet;				// Optional Input borders are preserved.
	protected PdVector[]			m_vertices;				// Input vertex positions to be preserved.
	protected PdVector[]      m_normals;                      // Input vertex normals to be preserved.

	protected PdVector[]			m_noise;				// Noise vectors.
	protected boolean[]			m_bNoise;				// List of vertices with noise.
    protected PuInteger 		m_frequence;			// How many vertices are voluated.
    protected PuDouble  		m_eps;				    // Strength of noise.
	protected boolean			m_bKeepBoundary = false;	// Keep border vertices fixed.
	protected boolean			m_bKeepSelected = false;// Keep seleced vertices fixed.
	protected boolean           m_bTangential = false;  // Shift vertices in tangential direction.
	protected boolean           m_bNormal = true;       // Shift vertices in normal direction.
	protected boolean			m_bUpdateNormals = true;// Update normals automatic after noise.
	protected boolean			m_bHasElementNormals;	// Has element normals.
	protected boolean			m_bHasVertexNormals;	// Has vertex normals.
/**
 * Constructs the noise workshop.
 */
public PwNoise() {
	super(PsConfig.getMessage(54128));
	// The eps bounds set here only hold until reset() rescales them to the geometry's diameter.
	m_frequence	= new PuInteger(PsConfig.getMessage(54311), this);
	m_eps		= new PuDouble(PsConfig.getMessage(54133), this);
	m_eps.setDefValue(0.);
	m_eps.setDefBounds(0., 1., 0.001, 0.01);
	m_eps.init();

	// Subclasses call init() themselves.
	if (getClass() == PwNoise.class)
		init();
}
/**
 * If enabled, border vertices are kept fixed, default is false.
 * @param bKeepBoundary boolean.
 */
public void setEnabledKeepBoundary(boolean bKeepBoundary) {
	m_bKeepBoundary = bKeepBoundary;
}
/**
 * If enabled, normals are recalculated after scrambling, default is true.
 * @param bDoUpdate boolean.
 */
public void setEnabledUpdateNormals(boolean bDoUpdate) {
	m_bUpdateNormals = bDoUpdate;
}
/**
 * If enabled, selected vertices are kept fixed, default is false.
 * @param bKeepSelected boolean.
 */
public void keepSelected(boolean bKeepSelected) {
	m_bKeepSelected = bKeepSelected;
}
/**
 * If enabled, vertices are shifted in tangential direction, default is false.
 * @param bTangential boolean.
 */
public void noiseTangential(boolean bTangential) {
	m_bTangential = bTangential;
}
/**
 * Recalculate vertex selections.
 */
public void newFrequence() {
	int vertexCount = m_pointSet.getNumVertices();

    // With frequence one every vertex is selected.
	int nSelected = vertexCount / m_frequence.getValue();
	// Every m_frequence-th vertex on average gets noise. For example, 100 vertices with frequence
	// 4 select 25. Frequence 1 selects all, and so does an empty point set (0 <= 0). The bounds
	// 1..10 set in init() keep the divisor nonzero.
	if (vertexCount <= nSelected) {
		for (int i = 0; i < vertexCount; i++) {
			m_bNoise[i] = true;
		}
		return;
	}
	// Clear all flags, then pick nSelected distinct indices by redrawing on collisions. This ends
	// because nSelected is less than vertexCount here.
	Random rand = new Random();
    for (int i = 0; i < vertexCount; i++) {
    	m_bNoise[i] = false;
    }
	for (int i = 0; i < nSelected; i++) {
		int index = Math.abs(rand.nextInt()) % vertexCount;
		while (m_bNoise[index]) {
			index = Math.abs(rand.nextInt()) % vertexCount;
		}
		m_bNoise[index] = true;
	}
}
/**
 * Does nothing.
 */
public void noise(double eps,
				  boolean bNormal,
				  boolean bTangential,
				  boolean bKeepBoundary,
				  boolean bKeepSelected) {
}

/**
 * Apply the noise to the point set.
 */
public void noise() {
	double eps = m_eps.getValue();
	int dim    = m_pointSet.getDimOfVertices();
	PdVector v = new PdVector(dim);
	PdVector nv = new PdVector(dim);
	boolean bBoth = m_bNormal && m_bTangential;
	int vn = m_pointSet.getNumVertices();
	PdVector[] vertices = m_pointSet.getVertices();
	
	for (int i=0; i<vn; ++i) {
		PdVector lv;
		if (m_bNoise[i]) {
			// Keep boundary, selected or tagged vertices fixed.
			if (m_bKeepBoundary && m_pointSet.hasTagVertex(i, 14) ||
			    m_bKeepSelected && m_pointSet.hasTagVertex(i, 1) ||
			    m_pointSet.hasTagVertex(i, 3)) {
				lv = m_vertices[i];
			} else { 
			    // With neither direction enabled, vertices keep their stored input positions.
			    if (!bBoth && !m_bNormal && !m_bTangential) { // idle
			        lv = m_vertices[i];
			    } else {
        			// With normal n and random vector r: both directions use r itself, normal uses
        			// (n·r)n, and tangential uses r-(n·r)n. For example, n=(0,0,1) and
        			// r=(0.4,-0.2,0.6) give (0,0,0.6) and (0.4,-0.2,0). Without vertex normals
        			// m_normals is null, and a single direction also uses r itself.
        			if (bBoth || m_normals == null) 
        				nv.copyArray(m_noise[i]);
        			else if (m_bNormal) {
        			    double sp = PdVector.dot(m_normals[i], m_noise[i]);
        			    nv.multScalar(m_normals[i], sp);
        			} else if (m_bTangential) {
        			    double sp = PdVector.dot(m_normals[i], m_noise[i]);
        			    nv.blendBase(m_noise[i], -sp, m_normals[i]);
		        	}
			    	// The offset is always applied to the stored input positions m_vertices, so
			    	// repeated calls do not accumulate noise. The buffer v is reused and copied
			    	// out right after.
			    	v.blendBase(m_vertices[i], eps, nv);
			    	lv = v;
			    }
			}
		} else
			lv = m_vertices[i];
		// This writes into the point set's own vertex array, so the geometry itself is changed.
		vertices[i].copyArray(lv);
	}
	if (m_bUpdateNormals && m_bHasVertexNormals)
        m_pointSet.makeVertexNormals();
	if (m_bUpdateNormals && m_bHasElementNormals && m_elemSet!=null){
		m_elemSet.makeElementNormals();
	}
}
/**
 * Generate new random noise vectors with components in [-1, 1).
 */
public void newNoise() {
	int vn = m_pointSet.getNumVertices();
	int dim    = m_pointSet.getDimOfVertices();
	for (int i=0; i<vn; ++i) {
		for (int d=0; d<dim; ++d) {
			m_noise[i].m_data[d] = (Math.random()-0.5)*2.;
		}
	}
}
/**
 * Update method to enable dependencies.
 * @param event object which is asking for update.
 * @return boolean value: true when update was performed
 *		   successfully.
 */
public boolean update(Object event) {

	if (event == m_pointSet) {

		// Do not update if we are currently sending an update.
		if (isUpdateSender())
			return true;

		// Do not update while the workshop is modal.
		if (isModal())
			return true;

		// Re-capture the current positions as the new base, so outside edits become the reference
		// for later noise.
		setGeometry(m_pointSet);
		noise();
		return super.update(this);
	} else
	// Frequence changed, select new vertices.
	if (event == m_frequence) {
		newFrequence();
		noise();
		return super.update(this);
	} else if ( event == m_eps ) { 
    	noise();
		return super.update(this);
	}
			
	// Nothing to update, forward type up.
	return super.update(event);
}
/**
 * If enabled, selected vertices are kept fixed, default is false.
 * @param bKeepSelected boolean.
 */
public void setEnabledKeepSelected(boolean bKeepSelected) {
	m_bKeepSelected = bKeepSelected;
}
/**
 * Is noise in normal direction enabled ?
 */
public boolean isEnabledNoiseNormal() {
	return m_bNormal;
}
/**
 * Does workshop update normals after noise ?
 * @return boolean.
 */
public boolean isEnabledUpdateNormals() {
	return m_bUpdateNormals;
}
/**
 * Enable/disable noise in normal direction.
 * @param bNormal.
 */
public void noiseNormal(boolean bNormal) {
	m_bNormal = bNormal;
}
/**
 * Enable/disable noise in normal direction.
 * @param bNormal.
 */
public void setEnabledNoiseNormal(boolean bNormal) {
	m_bNormal = bNormal;
}
/**
 * Is noise in tangential direction enabled ?
 */
public boolean isEnabledNoiseTangential() {
	return m_bTangential;
}
public void setGeometry(PgPointSet geom) {
	super.setGeometry(geom);
	m_pointSet = geom;
	m_pointSet.addUpdateListener(this);
	int vecNr = m_pointSet.getNumVertices();
	int dim   = m_pointSet.getDimOfVertices();

    // Store input vertex positions for later recovery in case of 
    // no input geometry.
	m_vertices = PdVector.realloc(m_vertices,
                                               vecNr, dim);
    // These copies are the base that noise() offsets from.
    PdVector.copy(m_vertices, 0, m_pointSet.getVertices(), 0, vecNr);
    m_bHasVertexNormals = m_pointSet.hasVertexNormals();
    if (m_bHasVertexNormals) {
		// Allocate new with same dimension.				  
		m_normals = PdVector.realloc(m_normals,
								 	  vecNr, dim);
		// Copy input normals.				  
		PdVector.copy(m_normals, 0, m_pointSet.getVertexNormals(), 0, vecNr);                                
    } else {
        m_normals = null;
        // Without vertex normals both directions are forced on, so noise() takes the full-vector
        // branch and never reads m_normals.
        m_bNormal = true;
        m_bTangential = true;
    }

	m_noise = PdVector.realloc(m_noise,
								 	  vecNr, dim);
	// New entries default to true: all vertices get noise until newFrequence() picks a subset.
	m_bNoise = PuData.realloc(m_bNoise,
								 	  vecNr, true);
	
	if (m_pointSet instanceof PgElementSet) {
		m_elemSet = (PgElementSet)m_pointSet;
		// Boundary is marked here so the keep-boundary test in noise() finds tagged vertices.
		m_elemSet.markBoundary();
	}
	else
		m_elemSet = null;
    
	// reset() fills m_noise, so it must follow the realloc above.
	reset();
}
/**
 * Are border vertices kept fixed ?
 */
public boolean isEnabledKeepBoundary() {
	return m_bKeepBoundary;
}
/**
 * Enable/disable automatic update of normals after scrambling.
 * @param bUpdateNormals boolean.
 */
public void updateNormals(boolean bUpdateNormals) {
	m_bUpdateNormals = bUpdateNormals;
}

/**
 * Initialize workshop or let automatic PuUpdate set values when
 * a new input geometry arrives.
 */
public void init() {
	super.init(); // Must be called !

	// Initialize values.
	m_bKeepBoundary	= false;
	m_bKeepSelected = false;
	m_bTangential = false;
	m_bNormal = true;
	m_bUpdateNormals = true;
	m_bHasElementNormals = false;
	m_bHasVertexNormals = false;
	
	// The lower bound 1 keeps the division in newFrequence() away from zero.
	m_frequence.setDefBounds(1, 10, 1, 2);
	m_frequence.setDefValue(1);
	m_frequence.init();
}
/**
 * Are selected vertices kept fixed ?
 */
public boolean isEnabledKeepSelected() {
	return m_bKeepSelected;
}
/**
 * If enabled, border vertices are kept fixed, default is false.
 * @param bKeepBoundary boolean.
 */
public void keepBoundary(boolean bKeepBoundary) {
	m_bKeepBoundary = bKeepBoundary;
}
/**
 * If enabled, vertices are shifted in tangential direction, default is false.
 * @param bTangential boolean.
 */
public void setEnabledNoiseTangential(boolean bTangential) {
	m_bTangential = bTangential;
}
	/**
	 * Garbage collection.
	 * Clean up if workshop is destroyed.
	 */
	public void close() {
		if (m_pointSet != null) {
			m_pointSet.removeUpdateListener(this);
		}
		m_pointSet = null;
		m_elemSet = null;
		m_noise = null;
		m_normals = null;
		m_vertices = null;
	}
    /**
     * Reset the noise workshop.
     */
    public void reset() {
		super.reset();
		if (m_pointSet != null) {
			double diam  = m_pointSet.getDiameter();
			m_eps.setDefValue(0.0);
			// The eps range scales with the geometry. For diameter 10 the range is 0..2 with steps
			// 0.01 and 0.1.
			m_eps.setDefBounds(0.0, diam/5., diam/1000., diam/100.);
			m_eps.init();
		    m_bHasVertexNormals = m_pointSet.hasVertexNormals();
		    if (!m_bHasVertexNormals) {
				m_normals = null;
				m_bNormal = true;
				m_bTangential = true;
			}
		}
		if (m_elemSet != null) {
			m_bHasElementNormals = m_elemSet.hasElementNormals();
		} else {
			m_bHasElementNormals = false;
		}
		// With neither vertex nor element normals there is nothing to update.
		if (!m_bHasElementNormals && !m_bHasVertexNormals)
			m_bUpdateNormals = false; 
	    newNoise();
    }

}
