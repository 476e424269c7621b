package vgp.vector.vectorField;

import java.awt.Button;
import java.awt.Component;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.MemoryImageSource;
import java.util.Date;

import jv.geom.PgElementSet;
import jv.geom.PgPolygon;
import jv.geom.PgTexture;
import jv.geom.PgVectorField;
import jv.loader.PjImportModel;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometryIf;
import jv.project.PvPickEvent;
import jv.vecmath.PdBary;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.geom.PgPolygonOnElementSet;
import jvx.geom.PwBary;
import jvx.numeric.PnGeodesicRK;
import jvx.numeric.PnLIC;
import jvx.numeric.PnTranslationRK;
import jvx.numeric.PnVertexRK;

/**
* Straightest vector fields on triangulations.
*/
public class PjVectorField extends PjImportModel implements Runnable, ActionListener {
	// Members.
	protected PjImportModel		m_import;
	protected PgElementSet		m_geom;
	protected PuDouble			m_length;
	protected PuInteger			m_discr;

	// Solver method (one of the constants specified below)
	protected PdBaryDir[][]		m_altvec = null;
	/**
	 * Holds one of the constants below; init sets it to PROJECTION.
	 */
	protected int				m_method;
	public final static int		PROJECTION= 1;
	public final static int		GEODESIC = 2;
	public final static int		GEODESIC2= 3;
	public final static int		GEODESIC3= 4;
				
	protected PuInteger			m_LICSize;

	/**
	 * Indexed by vertex and filled by calculateVectorField: a barycentric direction, the first
	 * element holding the vertex, and the vertex's corner in that element.
	 */
	protected PdBaryDir[] 		m_origvec;
	protected int[]				m_origelem;	// Orig elements of original vec.
	protected int[]				m_origlocvertind;	// Local indices of vertices w.r.t. its elements.
	
	protected PgPolygon			m_poly;
	protected int				m_elemInd;
	protected PdBary			m_bary;
	protected PgVectorField		m_vec;
	/** indicates if a curve on the surface has been computed */
	private boolean 			m_curveallreadythere;
	// LIC support.
	protected volatile Thread	m_LIC;
	protected Button			m_LICButton;
	protected boolean			m_fast;
	/** The geodesics.*/
	protected PnGeodesicRK		m_ode;
	// LIC time label.
	protected Label				m_time;
	// Remember original compute label.
	private String				m_origLabel;

/**
*	Constructor.
*/
	public PjVectorField() {
		m_elemInd	= 0;
		// Curve start: the first corner of element 0, until a pick replaces it.
		m_bary		= new PdBary(1.0,0.0,0.0);

		// Create GUI objects.
		m_import	= new PjImportModel();
		m_import.setTypeOfInfoPanel(0);

		// Create GUI objects.
		m_length		= new PuDouble	("Length", this);
		m_discr		 		= new PuInteger	("Discr", this);
		m_vec			= new PgVectorField(3);
		m_vec.setName   ( "VectorField" );
		m_poly			= new PgPolygon(3);
		m_poly.setName	( "curve" );

		// Create GUI objects for LIC.
		m_LICButton		= new Button("calculate LIC texture");
		// No parent, so changing the size sends no update; the value is read only when a LIC run
		// starts.
		m_LICSize		= new PuInteger("LIC size", null);
		m_time			= new Label("LIC time: --");

		// Add import listener.
		m_import	.addActionListener	(this);
		m_LICButton	.addActionListener	(this);

		// Init.
		if (getClass() == PjVectorField.class)	init();
	}
/**
* Compute and display LIC texture. A second call while the computation is running aborts it.
*/
public void computeLIC() {
	// If computation already in progress, abort it.
	if (m_LIC != null && m_LIC.isAlive()) {
		// A second call while the thread runs stops it, so the button toggles.
		stopLIC();
		return;
	}
	if (m_geom == null) {
		PsDebug.warning("No valid geometry");
		return;
	}
	startLIC();
}
/**
* Set whether the solver uses first order only.
*/
public void setFast(boolean flag) {
	m_fast = flag;
	if (m_curveallreadythere)	{
		calculateCurve();
		m_poly.update( null );
	}
}
/**
	* Set the method of the solving process
	*/
	public void setMethod(int method) {
		m_method = method;
		// The solver is rebuilt before the curve is recomputed, since calculateCurve uses m_ode.
		calculateRepresentations();
		if (m_curveallreadythere)	{
			calculateCurve();
			m_poly.update( null );
		}
	}
/**
* Start LIC thread.
*/
private void startLIC() {
	m_LIC = new Thread(this);
	m_LIC.start();
}
/**
* Interrupt LIC thread.
*/
private void stopLIC() {
	if (m_LIC.isAlive()) m_LIC.interrupt();
	// Nulling the field also makes the run loop return at its next check.
	m_LIC = null;
	System.gc();
	m_LICButton.setLabel(m_origLabel);
}
/**
* Catch events sent by the parent that this update method is registered at.
* @param event object sent to the listeners of the corresponding parent.
* @return boolean true, if the event has been taken care of.
*/
	public boolean update(Object event) {
		if (event == null)					return super.update(event);

	// GEOMETRY UPDATE.
	//------------------------------------------------------------------------------------
	
		// If geometry has changed make updates.
		if (event != null && event == m_geom)		return super.update(null);
		
	// CURVE PARAMETERS.
	//------------------------------------------------------------------------------------
		
		if (event == m_length)		{
			// Length and discretisation both change the curve, so it is recomputed and redrawn.
			calculateCurve();
			m_poly.update( null );
			return super.update(null);
		}
		else if (event == m_discr)	{
			calculateCurve();
			m_poly.update( null );
			return super.update(null);
		}

	// UPDATE DIALOG PANELS.
	//------------------------------------------------------------------------------------

		return super.update(event);
	}
/**
* Action listener method, gets called after a command button gets hit.
* @param event The event sent by the buttons.
* @see  java.awt.Button
*/
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == m_LICButton)	{
			computeLIC		();
			return;
		}
		if (event.getSource() == m_import)		{
			load			();
		}
	}
/**
 * Load geometry from file filename.
 */
	public boolean load(String filename) {
		boolean ok = m_import.load(filename);
		if (ok) {
			ok = load();
		}
		return ok;
	}
/**
 * Load currently registered geometry.
 */
	public boolean load() {
		// Stops a running LIC before the surface is replaced.
		if (m_LIC != null) stopLIC();
		// get geometry
		PgGeometryIf geom = m_import.getGeometry(0);
		// Only element sets are accepted; any other geometry makes the load return false.
		if (geom == null || !(geom instanceof PgElementSet)) return false;
		// remove last geometry
		if (m_geom != null)	removeGeometry(m_geom);
		PgElementSet imported = (PgElementSet)geom;
		// make neighbors
		if (!imported.makeNeighbour()) return false;
		// triangulate
		if (!PgElementSet.triangulate(imported)) return false;
		// and again neighbors (edges changed)
		if (!imported.makeNeighbour()) return false;
		// everything o.k; now assign to member variable
		m_geom = imported;
		
		// The field must be bound to the new mesh before calculateVectorField writes one vector
		// per vertex.
		m_vec.setGeometry( m_geom );
		
		// The order matters: the representations read the arrays the field computation fills.
		calculateVectorField();
		calculateRepresentations();
		
		
		m_geom.addVectorField(m_vec);
		m_vec.update ( null);
		
		m_geom.showElements	(false);
		m_geom.showVertices	(false);
		// Drops the old curve; remove then add keeps the polygon registered once.
		m_curveallreadythere     = false;
		m_poly.setNumVertices(0);
		m_poly.update( null );
		removeGeometry(m_poly);
		addGeometry(m_poly);
		addGeometry(m_geom);
		m_geom.update	(null);
		selectGeometry	(m_geom);
		fitDisplays		();
		update			(null);
		return  true;
	}
/**
* Start and setup thread.
*/
public void start() {
	super.start();
}
public void calculateVectorField() {
	
	if (m_geom == null) {
		PsDebug.warning("No valid geometry.");
		return;
	}
	
	// All three arrays are sized by vertex count. A vertex that no element uses keeps a zero
	// direction and element 0.
	m_origvec = new PdBaryDir[m_geom.getNumVertices()];
	m_origelem= new int[m_geom.getNumVertices()];
	m_origlocvertind= new int[m_geom.getNumVertices()];
	PiVector[] elements = m_geom.getElements();
	PdVector[] vertices = m_geom.getVertices();
	for (int i=0; i<m_geom.getNumVertices(); i++) {
		m_origvec[i] = new PdBaryDir(3);
		int j=0;
		boolean found = false;
		int e=0;
		// Find the first element containing vertex i and its local index.
		while (!found && j<m_geom.getNumElements())	{
			for (e=0;e<3;e++)	{
				if (elements[j].m_data[e]==i)	{
					found = true;
					break;
				}
			}
			j++;
		}
		if(found)	{
			// Undoes the j++ that ran after the match.
			j--;
			m_origelem[i]=j;
			m_origlocvertind[i]=e;
			// Random components, so the field differs on every load; vertices 3, 9 and 14 get
			// extra scaling or offset.
			m_origvec[i].m_data[(e+1)%3] = (Math.random()+(i==9?0.3:0.0))/((i==3||i==14)?2:1);
			m_origvec[i].m_data[(e+2)%3] = (Math.random()+(i==9?0.3:0.0))/(i==3?0.5:1)/(i==14?2:1); 
			// The three components sum to zero, so the direction lies in the element's plane.
			// Example: e=0, components 0.4 and 0.3 give -0.7 here.
			m_origvec[i].m_data[e] = -(m_origvec[i].m_data[(e+1)%3] + m_origvec[i].m_data[(e+2)%3]);
			
			PdVector v = new PdVector(0,0,0);
			int k;
			// The 3D vector is the weighted sum of the corner positions. Because the weights sum
			// to zero, it is a difference of points.
			for (int d=0;d<3;d++)	{
				for (k=0;k<3;k++)	{
					v.m_data[d]+=m_origvec[i].m_data[k]*vertices[elements[j].m_data[k]].m_data[d];
				}
			}
			if( m_vec.getNumVectors()<=i )
				System.err.println(m_vec.getNumVectors());
			m_vec.setVector(i, v);
		}

	}
	

}
public void calculateRepresentations() {
	
	if (m_geom == null) {
		PsDebug.warning("No valid geometry");
		return;
	}	
	
	// vertex vector needed or translation needed ?
	if (m_method == PjVectorField.GEODESIC3)	{
		// we got a vertex numbering and need a vertex vector, therefore we can not use the representation vector
		m_ode				= new PnTranslationRK(m_geom);
		((PnTranslationRK)m_ode).setVectorField(m_origelem, m_origvec, m_origlocvertind);
		return;
	}
	
	// With no elements there is nothing to fill and the solver is left unchanged.
	if (m_geom.getNumElements()>=1)	{
		m_altvec = new PdBaryDir[m_geom.getNumElements()][3];
	}
	else
		return;  
	
	PdBaryDir[] v;
	
	PiVector	tmpelem = new PiVector();
	PiVector	tmploc = new PiVector();
	
	for (int i=0; i<m_geom.getNumVertices(); i++) {
		if (m_method == PjVectorField.GEODESIC)
			v = PwBary.getGeodRepresentation(m_geom, m_origelem[i], m_origvec[i], m_origlocvertind[i], tmpelem, tmploc);						
		else if (m_method == PjVectorField.GEODESIC2) 
			v = PwBary.getTransRepresentation(m_geom, m_origelem[i], m_origvec[i], m_origlocvertind[i], tmpelem, tmploc);
		else
			v = PwBary.getProjRepresentation(m_geom, m_origelem[i], m_origvec[i], m_origlocvertind[i], tmpelem, tmploc);					
		// save the calculated representation into the actual vector array
		int length = tmpelem.getSize();
		for (int j=0; j<length; j++) 	{
			// tmpelem and tmploc list the element and local corner that each v[j] belongs to.
			m_altvec[tmpelem.m_data[j]][tmploc.m_data[j]] = v[j];
		}
	}	
	

	m_ode	= new PnVertexRK(m_geom);
	((PnVertexRK)m_ode).setVectorField(m_altvec);
	

}
/**
* Main Loop of LIC thread.
*/
	public void run() {
		// Save original label string of compute button.
		m_origLabel = m_LICButton.getLabel();
		// Set compute button label.
		m_LICButton.setLabel("preparing LIC");

		// Setup a surface for LIC.
		PgElementSet surf = m_geom;
		surf.showElements			(true);
		surf.showElementTexture		(true);

		// Switch off depthcue.
		if (getDisplay() != null)	getDisplay().showDepthcue(false);

		// A new ODE solver.
		PnGeodesicRK ode;
		// The thread builds its own solver instead of sharing m_ode with calculateCurve.
		if (m_method == GEODESIC3) {
			ode = new PnTranslationRK(surf);
			((PnTranslationRK)ode).setVectorField(m_origelem, m_origvec, m_origlocvertind);			
		}
		else {
			ode = new PnVertexRK(surf);
			((PnVertexRK)ode).setVectorField(m_altvec); 
		}
		ode.setFirstOrder(m_fast);

		// Construct new texture.
		PgTexture texture = new PgTexture();
		MemoryImageSource source;
		Component cp    	= PsConfig.getFrame();
		Image image;

		int size			= m_LICSize.getValue();
		PnLIC algorithm 	= new PnLIC(surf, size, 0.0, ode);
		int width 			= algorithm.getTextureWidth();
		int height 			= algorithm.getTextureHeight();
		int[] pix;

		pix = new int[width*height];

		// Start clock.
		long time		= (new Date()).getTime();
		int calcelems	= 0;

		// calculate LIC texture
		int numElements = surf.getNumElements();

		// Update compute label.
		m_LICButton.setLabel("LIC 0%");

		// Elements are processed from last to first.
		for (calcelems=numElements-1; calcelems>=0; calcelems--) {
			algorithm.makeElement(calcelems);
			// For 10 or more elements the texture refreshes every numElements/10 elements.
			// Example: with 1000 elements, calcelems 900 shows 10%.
			if (numElements>=10&&calcelems%(numElements/10)==0) {
				// Print out progress.
				m_LICButton.setLabel("LIC "+(100-(int)(calcelems/(numElements/10.0)*10.0))+"%");
				// Copy pixel array.
				algorithm.getPixArray(pix);
				// Construct a new image.
				source	= new MemoryImageSource(width, height, pix, 0, width);
				// Assign new image to texture.
				image	= cp.createImage(source);
				texture.setImage(image);
				// Assign texture to geometry.
				surf.setTexture(texture);
				// Update geometry.
				surf.update(null);
			}	
			else if (numElements<10) {
				// Print out progress.
				m_LICButton.setLabel("LIC "+(100.0*(numElements-1-calcelems)/numElements)+"%");
				// Copy pixel array.
				algorithm.getPixArray(pix);
				// Construct a new image.
				source	= new MemoryImageSource(width, height, pix, 0, width);
				// Assign new image to texture.
				image	= cp.createImage(source);
				texture.setImage(image);
				// Assign texture to geometry.
				surf.setTexture(texture);
				// Update geometry.
				surf.update(null);
			}
			// If Interrupt request, or a newer LIC thread replaced this one, return.
			if (m_LIC != Thread.currentThread() || Thread.currentThread().isInterrupted()) return;
		}
		// Compute LIC time.
		long ttime = (new Date()).getTime()-time;
		// Last pass: restores the label and shows the complete texture.
		m_LICButton.setLabel(m_origLabel);
		algorithm.getPixArray(pix);
		// Construct new image.
		source = new MemoryImageSource(width, height, pix, 0, width);
		// Assign new image to texture.
		image = cp.createImage(source);
		texture.setImage(image);
		// Assign texture to geometry.
		surf.setTexture(texture);
		// Update geometry.
		surf.update(null);
		m_time.setText("LIC time: "+ttime+" ms");
		System.gc();
	}
/**
* Initialize this object.
*/
	public void init() {
		super.init();
		addGeometry	(m_poly);
		
		m_method = PROJECTION;

		// Setup length of CurveOnSurface
		m_length.setDefBounds	( 0.05 , 10.0, 0.5 , 1.0);
		m_length.setDefValue	( 1.0 );
		m_length.init();

		// Setup discretization of CurveOnSurface
		m_discr.setDefBounds( 2 , 100, 5 , 10);
		// The curve is solved in m_discr steps of m_length/m_discr.
		m_discr.setDefValue( 20 );
		m_discr.init();

		// Setup LIC size
		m_LICSize.setDefBounds(10, 500, 10, 50);
		m_LICSize.setDefValue(130);
		m_LICSize.init();
	}

/**
 * Method to calculate initial point for the CurveOnSurface (pick simulation)
 */
public void pickInitial( PvPickEvent event ) {
	// A pick off the mesh has a negative element index and is ignored.
	if (event.getElementInd ( ) < 0) return;
	if (event.getBary   ( ).getSize()!=3) {
		PsDebug.warning("pickInitial returned barycentric coordinates with dim="+event.getBary().getSize()+"; fatal.");
		return;
	}
	m_bary   = event.getBary   ( );
	m_elemInd= event.getElementInd ( );
	calculateCurve();
	m_poly.update( null );
}
public void calculateCurve() {
	// Be sure that there is a geometry.

	if (m_geom == null) {
		PsDebug.warning("No valid geometry");
		return;
	}	
	// Set before solving, so later setFast and setMethod calls recompute the curve.
	m_curveallreadythere = true;
	
	
	PgPolygonOnElementSet	cons		= new PgPolygonOnElementSet(m_geom);
	m_ode.setFirstOrder					  ( m_fast   							);
	// Example: length 1.0 and discr 20 give 20 steps of 0.05.
	m_ode.solve			( cons, m_elemInd, m_bary, (m_length.getValue())/m_discr.getValue(), m_discr.getValue());
	cons.getPolygon(m_poly);

}

}
