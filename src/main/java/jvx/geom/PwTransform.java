package jvx.geom;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.number.PdVector_IP;
import jv.number.PuDouble;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometryIf;
import jv.vecmath.P_Vector;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PuReflect;

import jvx.project.PjWorkshop;

/////////////////////////////////////////////////////////////////////////////
// Transformation of a PgPointSet.
/////////////////////////////////////////////////////////////////////////////

public class PwTransform extends PjWorkshop {

    /**
     * Scaling values.
     */
    protected PuDouble m_scale[];
    /**
     * Translating values.
     */
    protected PuDouble m_trans[];
    /**
     * Rotating values.
     */
    protected PuDouble m_rotate[];
    /**
     * Scale All.
     */
    protected PuDouble m_scaleAll;

    // old values for finding the changes.
    private double    m_scaleOld[];
    /**
     * The sliders hold absolute values, but transforms are applied incrementally against these
     * stored values. A scale slider moved 1.0 to 2.0 applies factor 2. Moved on to 3.0 it applies
     * 1.5, for a total of 3.
     */
    private double    m_transOld[];
    private double    m_rotateOld[];
    private double    m_scaleAllOld;


    /******************************** Fields **********************************/
    /**
     * The PointSet to be transformed.
     */
    protected PgPointSet    m_geom;
    
    /**
     * Flag to determine whether all visible geometries in the display
     * are transformed.
     */
    protected boolean			m_bSelectedGeometriesOnly;
    /**
     * Flag to determine whether all geometries in the display are
     * transformed at once.
     */
    protected boolean			m_bWholeScene;
    
    /** 
     * Geometry to visualize the center of rotation and/or scaling.
     */
    protected PgPointSet		m_pCenter;
    /** 
     * Flag to determine whether rotation and scaling is made around center 
     * of gravity of the geometry.
     */
    protected boolean			m_bUseBaryCenterOfGeom;
    /** 
     * Flag to determine whether transformation is made only for vertices 
     * which are tagged as selected.
     */
    protected boolean			m_bSelectedVerticesOnly;
    /**
     * Interface for setting the origin of the transformation.
     */
    protected PdVector_IP		m_center_IP;


    protected int m_dim;

/////////////////////////////////////////////////////////////////////////////

    /**
     * Scale geometry s in coordinate direction coord by the factor factor. 
     * The default center is the center of gravity of the geometry.
     * Only vertex-coordinates are changed.
     *
     * @param	s: the geometry
     * @param	factor: the scaling factor
     * @param	coord: the coordinate direction 
     */
    public static void scale(PgPointSet s, double factor, int coord) {

		// The center of gravity is computed before any vertex moves, so it is a fixed point of the
		// scaling.
		scale(s, factor, coord, s.getCenterOfGravity(),false);
    }

    public static void scale(PgPointSet s, double factor, int coord, PdVector center, boolean selected) {
		if(s == null) {
			PsDebug.warning("Cannot scale geometry. Geometry s null.");
			return;
		}
		// Valid coordinates are 0 to dim-1. Anything else warns and leaves the geometry unchanged.
		if(coord < 0 || coord >= s.getDimOfVertices()) {
		    PsDebug.warning("Cannot scale geometry. Given coordinate "+ coord+" "+
		                       "is out of range.");
		    return;
		}
		PdVector vtx[] = s.getVertices();
		int nv = s.getNumVertices();
		PdVector p;
		// The center must have at least coord+1 entries.
		double a = center.m_data[coord];
	
		if(!selected) {
			for(int i=0; i<nv; i++) {
				p = vtx[i];
				// Example: a=1, factor=2, x=3 gives 1+2*(3-1)=5.
				p.m_data[coord] = a + factor*(p.m_data[coord] - a);
			}
		}
		else { //do scaling only for selected vertices (tag 1) !!!
			for(int i=0; i<nv; i++) {
				// Tag 1 marks the selected vertices. Untagged vertices stay put.
				if(vtx[i].hasTag(1)) {
					p = vtx[i];
					p.m_data[coord] = a + factor*(p.m_data[coord] - a);
				}
			}
		}
    }
    
    /**
     * Close this transform tool.
     */
    public void close() {
    	// The origin handle is removed only if this display actually holds it.
    	if(m_display != null && m_pCenter.hasDisplay(m_display)) {
    		m_display.removeGeometry(m_pCenter);
    		m_display.update(m_display);
    	}
    	super.close();
    }


    /**
     * Reset this workshop by copying its saved geometry again to the geometry
     * and moving the center back to the origin.
     */
    public void reset() {
		super.reset();
		// This restores the saved copy, so earlier incremental transforms are undone.
		m_geom.copy(m_geomSave);
		m_pCenter.getVertex(0).set(0.0, 0.0, 0.0);
        // This goes through the m_center_IP branch of update(), which refreshes the handle
        // geometry.
        update(m_center_IP);
    }

/////////////////////////////////////////////////////////////////////////////


    /**
     * Constructor with the point set to be transformed.
     */
    public PwTransform(PgPointSet s) {
    	this(s.getDimOfVertices());
	    setGeometry(s);
    }

    /**
     * Constructor for the given dimension of vertices.
     */
    public PwTransform(int dim) {
		super(PsConfig.getMessage(48024));

		m_dim = dim;
		m_scale = new PuDouble[m_dim];
		m_trans = new PuDouble[m_dim];
		m_rotate = new PuDouble[m_dim];
		m_scaleOld = new double[m_dim];
		m_transOld = new double[m_dim];
		m_rotateOld = new double[m_dim];
		// One slider per coordinate for each of the three operations.
		for(int i = 0; i < m_dim; i++) {
		    m_scale[i]  = new PuDouble(PsConfig.getMessage(54384)+" "+i, this);
		    m_rotate[i] = new PuDouble(PsConfig.getMessage(54385)+" "+i, this);
		    m_trans[i]  = new PuDouble(PsConfig.getMessage(54386)+" "+i, this);
		}
		m_scaleAll = new PuDouble(PsConfig.getMessage(54470), this);
		
		//Create Origin handle
		m_pCenter = new PgPointSet(m_dim);
		// A single vertex serves as the draggable origin of scaling and rotation.
		m_pCenter.setNumVertices(1); 
		P_Vector vectOrigin = m_pCenter.getVertex(0);
		vectOrigin.setName(PsConfig.getMessage(54471));
		m_pCenter.setName(vectOrigin.getName());
		m_pCenter.showVertexLabels(true);
		// Moving the handle calls update(m_pCenter), which refreshes the origin inspector.
		m_pCenter.addUpdateListener(this);
		
		m_center_IP = new PdVector_IP();
		m_center_IP.setTitle("Origin");
		m_center_IP.setParent(this);
		// The inspector edits vertex 0 of the handle directly.
		m_center_IP.setVector(m_pCenter.getVertex(0));
		

		// Subclasses call init() themselves.
		if (this.getClass() == PwTransform.class)
			init();
    }

/////////////////////////////////////////////////////////////////////////////

	/**
	 * Transformate Geometry.
	 */
	private void transformGeometry(PgPointSet s, Object event) {	
		//test, if geometry needed to scale. If so, set scaled to true.
		boolean scaled = false;
		boolean normalDirty = false;
		boolean visDirty   = false;
		// Sliders beyond the geometry's own dimension are ignored.
		int dim = Math.min(m_dim, s.getDimOfVertices());
		
		// Uniform scaling returns early and recomputes no normals.
		if(event == m_scaleAll) {
		    double a = m_scaleAll.getValue();
		    if(m_bUseBaryCenterOfGeom)
		    	scale(s, a/m_scaleAllOld, s.getCenterOfGravity(),m_bSelectedVerticesOnly);
		    else
		    	scale(s, a/m_scaleAllOld, m_pCenter.getVertex(0),m_bSelectedVerticesOnly);
		    s.update(s);
		    return;
		}
		
		
		for(int i = 0; i < dim; i++) {
		    if(event == m_trans[i]) {
				// Translation uses the difference, e.g. 0.5 to 1.2 shifts by 0.7. No normalDirty
				// is set here.
				translate(s, m_trans[i].getValue()-m_transOld[i], i, m_bSelectedVerticesOnly);
				scaled = true;
				visDirty = true;
		    }
		    else if(event == m_scale[i]) {
				double a = m_scale[i].getValue();
				if(m_bUseBaryCenterOfGeom)
					scale(s, a/m_scaleOld[i], i, s.getCenterOfGravity(),m_bSelectedVerticesOnly);
				else 
					scale(s, a/m_scaleOld[i], i, m_pCenter.getVertex(0),m_bSelectedVerticesOnly);
				normalDirty = true;
				scaled = true;
				visDirty = true;
		    }
		    else if(event == m_rotate[i]) {
				double a = m_rotate[i].getValue();
				if(m_bUseBaryCenterOfGeom)
					rotate(s, (a-m_rotateOld[i])*Math.PI/180.0, i, m_bSelectedVerticesOnly);
				else {
					// Without a handle vertex there is no center, and the rotation is skipped.
					if(m_pCenter != null && m_pCenter.getNumVertices() > 0)
						rotate(s, (a-m_rotateOld[i])*Math.PI/180.0, i, m_pCenter.getVertex(0),m_bSelectedVerticesOnly);
				}
				normalDirty = true;
				scaled = true;
				visDirty = true;
		    }
		}
		// Normals are rebuilt only after scaling or rotation. Element normals exist only for
		// element sets.
		if(normalDirty) {
		    s.makeVertexNormals();	
		    if (s instanceof PgElementSet)	((PgElementSet)s).makeElementNormals();
		}
		if(scaled) {
		    s.update(s);	
		}
		if(visDirty) {
			return;
		}
	}
    

    /**
     * Translate geometry s in coordinate direction coord by the displacement.
     * Only vertex-coordinates are changed.
     *
     * @param	s: the point set
     * @param	displ: the displacement
     * @param	coord: the coordinate direction 
     */
    public static void translate(PgPointSet s, double displ, int coord) {
		translate(s, displ, coord, false);
    }

    /**
     * Translate geometry s in coordinate direction coord by the displacement.
     * Only vertex-coordinates are changed.
     *
     * @param	s: the point set
     * @param	displ: the displacement
     * @param	coord: the coordinate direction 
     */
    public static void translate(PgPointSet s, double displ, int coord, boolean selected) {
		if(s == null) {
			PsDebug.warning("Cannot translate geometry. Geometry s null.");
			return;
		}
		if(coord < 0 || coord >= s.getDimOfVertices()) {
		    PsDebug.warning("Cannot translate geometry. Given coordinate "+ coord+" "+
		                       "is out of range.");
		    return;
		}
		PdVector vtx[] = s.getVertices();
		int nv = s.getNumVertices();
		PdVector p;
	
		if(!selected) {
			for(int i=0; i<nv; i++) {
				p = vtx[i];
				p.m_data[coord] += displ;
			}
		}
		else { //do translate only for selected vertices (tag 1) !!!
			for(int i=0; i<nv; i++) {
				if(vtx[i].hasTag(1)) {
					p = vtx[i];
					p.m_data[coord] += displ;
				}
			}
		}
    }

    /**
     * Rotate geometry s around the coordinate axis a through its 
     * center of gravity by the given angle in rad.
     *
     * @param	s: the geometry
     * @param	angle: the angle (in rad) 
     * @param	a: the coordinate axis of rotation.
     */
    public static void rotate(PgPointSet s, double angle, int a) {
		if (s == null) {
	    	PsDebug.warning("Cannot rotate geometry. Geometry s null.");
		    return;
		}	
		rotate(s, angle, a, s.getCenterOfGravity());
    }
    
    /**
     * Rotate geometry s around the coordinate axis a through its 
     * center of gravity by the given angle in rad.
     *
     * @param	s: the geometry
     * @param	angle: the angle (in rad) 
     * @param	a: the coordinate axis of rotation.
     * @param  selected: Flag to determine whether rotation should be made only for
     * 			selected vertices. 
     */
    public static void rotate(PgPointSet s, double angle, int a, boolean selected) {
        if (s == null) {
	    	PsDebug.warning("Cannot rotate geometry. Geometry s null.");
		    return;
		}	
		rotate(s, angle, a, s.getCenterOfGravity(), selected);
    }

    /**
     * Rotate geometry s around the coordinate axis a through center
     * by the given angle in rad.
     *
     * @param	s: the geometry
     * @param	angle: the angle (in rad) 
     * @param	a: the coordinate axis of rotation.
     * @param	center: the center of the rotation
     */
    public static void rotate(PgPointSet s, double angle, int a, PdVector center) {
		rotate(s,angle,a, center, false);
    }


    /**
     * Rotate geometry s around the coordinate axis a through center
     * by the given angle in rad.
     *
     * @param	s: the geometry
     * @param	angle: the angle (in rad) 
     * @param	a: the coordinate axis of rotation.
     * @param	center: the center of the rotation
     * @param selected: Flag to determine whether only selected vertices will be 
     * 				rotated. 
     */
    public static void rotate(PgPointSet s, double angle, int a, PdVector center, boolean selected) {
		if(s == null) {
	    	PsDebug.warning("Cannot rotate geometry. Geometry is null.");
		    return;
		}
		if(a < 0 || a >= s.getDimOfVertices()) {
	    	PsDebug.warning("Cannot rotate geometry. Given coordinate "+ a+" "+
		                       "is out of range.");
	    	return;
		}
		// Rotation is supported only in three dimensions. For other centers it warns and does
		// nothing.
		if(center == null || center.getSize() != 3) {
		    PsDebug.warning("Cannot rotate geometry. Space dimension is not equal three.");
		    return;
		}
		int dim = s.getDimOfVertices();
	
		//unit vector along coordinate axis a
		PdVector normal = new PdVector(dim);
		// Unit vector along axis a; the other entries stay zero.
		normal.m_data[a] = 1.0;
		//rotation matrix around the line through center in direction normal
		PdMatrix matrix = PuReflect.rotateLine(center, normal, angle);
			
		// rotate all the given vectors.
		int num = s.getNumVertices();
		PdVector[] vect = s.getVertices();
		// Each vertex is copied to temp first, because the result is written back into the same
		// vector.
		PdVector temp = new PdVector(dim);
		if(!selected) {
			for(int i=0; i<num; i++) {
			    temp.copyArray(vect[i]);
			    vect[i].leftMultAffin(matrix, temp, true);
			}
		}
		else {
			for(int i=0; i<num; i++) {
				if(vect[i].hasTag(1)) {
					temp.copyArray(vect[i]);
			    	vect[i].leftMultAffin(matrix, temp, true);
				}
			}
		}
    }



/////////////////////////////////////////////////////////////////////////////
//							METHODS                                        //
/////////////////////////////////////////////////////////////////////////////

	public boolean update(Object event) {
		// The handle moved, so the inspector shows the new position.
		if(event == m_pCenter) {
			m_center_IP.update(m_pCenter.getVertex(0));
			return true;
		}
		int dim = m_dim;
		boolean test = false;
		if(event == m_scaleAll)
			test = true;
		else {
		    for(int i = 0; i < dim; i++){
				if(event == m_trans[i] || event == m_scale[i] || event == m_rotate[i]) {
				    test = true;
				    break;
				}
		    }
		}
		if(test) {
			// Whole scene takes priority over visible geometries, which takes priority over the
			// single workshop geometry.
			if(m_bWholeScene) { //Transform all 
				PgGeometryIf[] geoms = m_display.getGeometries();
				for(int i=0; i<geoms.length; i++) {
					// The origin handle is skipped so it never moves with the geometries.
					if((geoms[i] instanceof PgPointSet)&&(geoms[i] != m_pCenter)) {
						transformGeometry((PgPointSet)geoms[i], event);
					}
				}
			}
			else if(m_bSelectedGeometriesOnly) { //Transform visible geoms
				PgGeometryIf[] geoms = m_display.getVisibleGeometries();
				for(int i=0; i<geoms.length; i++) {
					if((geoms[i] instanceof PgPointSet) && (geoms[i] != m_pCenter)) {
						transformGeometry((PgPointSet)geoms[i], event);
					}
				}
			}
			else {
				transformGeometry(m_geom, event);
			}
	
		    // store values to find changes
		    m_scaleAllOld = m_scaleAll.getValue();
		    for(int i = 0; i < dim; i++) {//set changed values
				m_transOld[i] = m_trans[i].getValue();
				m_scaleOld[i] = m_scale[i].getValue();
				m_rotateOld[i] = m_rotate[i].getValue();
		    }
		    return true;
		}
		else if(event == m_center_IP) {
			m_pCenter.update(m_pCenter);
			return true;
		}
		return super.update(event);
    }



    public void setGeometry(PgPointSet geom) { 
        super.setGeometry(geom);
		m_geom = geom;  // Store in own field as well.
		// adjust bounds
		double diameter = m_geom.getDiameter();
		for(int i = 0; i < m_dim; i++){
	    	// Bounds scale with the geometry, e.g. diameter 2 gives range -6 to 6 with steps 0.02
	    	// and 0.2.
	    	m_trans[i].setBounds(-3*diameter, 3*diameter, 0.01*diameter, .1*diameter);
	    	m_trans[i].update(m_trans[i]);
		}
    }

    // ///////////////////////////////////////
    // HANDLING OF PROPERTIES
    // ///////////////////////////////////////

    /**
     * Initialize this tool.
     */
    public void init() {
        super.init();
        int dim = Math.max(m_dim, m_scale.length);
	    for(int i = 0; i < dim; i++){
			// The stored values match the slider defaults 1, 0, 0, so the first move from a
			// default yields the right ratio or difference.
			m_scaleOld[i] = 1.0;
			m_transOld[i] = 0.0;
			m_rotateOld[i] = 0.0;
	
			// A minimum of 0.1 keeps the scale divisor used in transformGeometry() nonzero.
			m_scale[i].setDefBounds(.1, 10., .1, 1.0);
			m_scale[i].setDefValue(1.0);
			m_scale[i].init();
			m_trans[i].setDefBounds(-10., 10., .1, 1.0);
			m_trans[i].setDefValue(0.0);
			m_trans[i].init();
			m_rotate[i].setDefBounds(-360., 360., 1.0, 10.0);
			m_rotate[i].setDefValue(0.0);
			m_rotate[i].init();
	    }
	    m_scaleAll.setDefBounds(.1, 10., .1, 1.0);
	    m_scaleAll.setDefValue(1.0);
	    m_scaleAll.init();
	    m_scaleAllOld = 1.0;
	    
	    // By default rotation and scaling are centered on the geometry's barycenter, not on the
	    // handle.
	    m_bUseBaryCenterOfGeom = true;
	    m_bWholeScene = false;
	    m_bSelectedGeometriesOnly = false;
	    m_bSelectedVerticesOnly = false;
    }
    
////////////////////////////////////////////////////////////////////////////
    
    /**
     * Scale geometry s in all coordinate direction by the factor factor. 
     * The given center is a parameter of the method.
     * Only vertex-coordinates are changed.
     *
     * @param	s: the geometry
     * @param	factor: the scaling factor
     * @param	center: the center
     */
    public static void scale(PgPointSet s, double factor, PdVector center, boolean selected) {
		if(s == null) {
			PsDebug.warning("Cannot scale geometry. Geometry s null.");
			return;
		}
		PdVector vtx[] = s.getVertices();
		int nv = s.getNumVertices();
		int sdim = s.getDimOfVertices();
		if(!selected) {
			for(int i=0; i<nv; i++) {
				for(int j=0; j<sdim; j++) {
				    // The center must have at least as many entries as the vertices' dimension.
				    double a = center.m_data[j];
				    vtx[i].m_data[j] = a + factor*(vtx[i].m_data[j] - a);
				}
			}
		}
		else { //do scaling only for selected vertices (tag 1) !!!
			for(int i=0; i<nv; i++) {
				for(int j=0; j<sdim; j++) {
					// Only tagged vertices change. The tag is tested once per coordinate.
					if(vtx[i].hasTag(1)) {
				    	double a = center.m_data[j];
				    	vtx[i].m_data[j] = a + factor*(vtx[i].m_data[j] - a);
					}
				}
			}		
		}
    }


    /**
     * Scale geometry s in all coordinate direction by the factor factor. 
     * The default center is the center of gravity of the geometry.
     * Only vertex-coordinates are changed.
     *
     * @param	s: the geometry
     * @param	factor: the scaling factor
     */
    public static void scale(PgPointSet s, double factor) {
		// The center of gravity is taken once, before the vertices move.
		scale(s,factor,s.getCenterOfGravity(), false);
    }
    
}
