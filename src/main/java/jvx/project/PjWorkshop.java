package jvx.project;

import java.util.Vector;

import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.project.PjWorkshopIf;
import jv.project.PvDisplayIf;
import jv.project.PvViewerIf;
import jv.rsrc.PsJavaView;

/**
 * PjWorkshop is a general Workshop class.
 * It's main purpose is to edit a geometry. For this reason it needs a geometry and is
 * therefore responsible for the geometry's functionality.
 * <p>
 * PjWorkshop follows these generic rules:
 * <br> - setGeometry() saves a copy of the geometry in m_geomSave
 * <br> - cancel() copies from m_geomSave into m_geom.
 * <br> - ok()    closes workshop.
 * <p>
 */

public abstract class PjWorkshop extends PsObject implements PjWorkshopIf {

	/** pointer to display utility.*/
	protected	PvDisplayIf		m_display;
	/** pointer to list of display utilities used for selection.*/
	protected	Vector			m_displayList;
	/** pointer to old original geometry.*/
	protected PgGeometry    m_geomSave;
	/** pointer to temporarily working geometry.*/
	protected PgGeometry    m_geom;
	/** pointer to Viewer to visualize geometry and Workshop.*/
	protected PvViewerIf    m_viewer;
	/** modal run of Workshop.*/
	protected boolean 		m_bModal;
	/** updateSender avoids dead loops  in update() methods.*/
	protected	boolean 		m_bUpdateSender;

//---------------------------------------------------------------
//	setDisplay()
//---------------------------------------------------------------
	/**
	 * Set display utility.
	 *
	 */
	public void setDisplay(PvDisplayIf display){
		m_display = display;
	}

//---------------------------------------------------------------
//	getDisplay()
//---------------------------------------------------------------
	/**
	 * Get display utility.
	 *
	 */
	public PvDisplayIf getDisplay(){
		return m_display;
	}

//---------------------------------------------------------------
//	setDisplays()
//---------------------------------------------------------------
	/**
	 * Set list of display utilities.
	 *
	 */
	public void setDisplays(Vector displays){
		m_displayList = displays;
	}

//---------------------------------------------------------------
//	getDisplays()
//---------------------------------------------------------------
	/**
	 * Get list of display utilities.
	 *
	 */
	public Vector getDisplays(){
		return m_displayList;
	}

//---------------------------------------------------------------
//	setGeometry()
//---------------------------------------------------------------
	/**
	 * Set new working geometry.
	 * The old geometry is stored.
	 *
	 */
	public void setGeometry(PgGeometry geom){
		if (geom==null){
			PsDebug.warning("missing geometry");
			return;
		}
    // Set working geometry.
		m_geom = geom;
		// keep a backup copy of the geometry if backup feature is enabled in PsJavaView
		if( PsJavaView.isEnabledWorkshopBackup() ){
			// The clone is taken at hand-over, before any editing, so cancel() can restore this
			// state. With backup disabled no clone is made, and cancel() restores only if
			// m_geomSave is still non-null.
			m_geomSave = (PgGeometry)m_geom.clone();
		}
	}

//---------------------------------------------------------------
//	getViewer()
//---------------------------------------------------------------
	/**
	 * Get Viewer.
	 *
	 */
	public PvViewerIf getViewer(){
		return m_viewer;
	}

//---------------------------------------------------------------
//	setViewer()
//---------------------------------------------------------------
	/**
	 * Set Viewer. Viewer meant to hold this Workshop.
	 *
	 */
	public void setViewer(PvViewerIf viewer){
		m_viewer  = viewer;
	}

//---------------------------------------------------------------
//	update()
//---------------------------------------------------------------
	/**
	 * Update Workshop.
	 *
	 */
	public boolean update(Object event){
		// update geometry to active geometry if desired, this triggers always a full graphics update
		if( (event == this || event == null) && m_geom != null ) {
			// m_geom.update may call back into this workshop with this or null as the event. The
			// flag ends that nested call early instead of updating again.
			if ( isUpdateSender()) {
				return true;  	// this prevents update loops to occur
			} else {
	 			setUpdateSender(true);
				// The geometry is passed as its own event, so it refreshes itself and its
				// displays.
				m_geom.update(m_geom);
				setUpdateSender(false);
			}
		}
		// Every event except a nested self-update also reaches the superclass.
		return super.update(event);
	}

//---------------------------------------------------------------
//	getGeometry()
//---------------------------------------------------------------
	/**
	 * Get active geometry.
	 *
	 */
	public PgGeometry getGeometry(){
		return m_geom;
	}

//---------------------------------------------------------------
//	isModal()
//---------------------------------------------------------------
	/**
	 * Get modal flag.
	 *
	 */
	public boolean isModal(){
		return m_bModal;
	}

//---------------------------------------------------------------
//	setModal()
//---------------------------------------------------------------
	/**
	 * Set modal flag.
	 * @param flag true if Workshop is working modal, false if not.
	 */
	public void setModal( boolean flag) {
		m_bModal = flag;
	}


//---------------------------------------------------------------
//	reset()
//---------------------------------------------------------------
	/**
	 * Reset Workshop by initializing it again.
	 *
	 */
	public void reset() {
		// Reset does nothing beyond init(); subclasses put their initial state there.
		init();
	}

//---------------------------------------------------------------
//	init()
//---------------------------------------------------------------
	/**
	 * Initialize Workshop.
	 *
	 */
	public void init() {
		super.init();
	}

//---------------------------------------------------------------
//	setUpdateSender()
//---------------------------------------------------------------
	/**
	 * Set flag of update sender.
	 * Sets own object as sender of update in order to avoid infinite update loops
	 */
	protected void setUpdateSender(boolean flag) {
		m_bUpdateSender = flag;
	}

//---------------------------------------------------------------
//	isUpdateSender()
//---------------------------------------------------------------
	/**
	 * Check flag of update sender.
	 * @return Returns true if this object made last update call.
	 */
	protected boolean isUpdateSender() {
		return m_bUpdateSender;
	}

//---------------------------------------------------------------
//	removeGeometry()
//---------------------------------------------------------------
	/**
	 * Deletes geometry from Workshop and sets local copy to null
	 */
	public void removeGeometry(){
		// With no working geometry, nothing is cleared, including m_geomSave.
		if (m_geom == null) {
			return;
		}
		// The backup is dropped together with the geometry, so a later cancel() cannot copy it
		// into a different geometry.
		m_geomSave	= null;
		m_geom = null;
	}

//---------------------------------------------------------------
//	cancel()
//---------------------------------------------------------------
	/**
	 * Generic method to undo changes of the workshop.
	 * Restores the saved geometry if available and closes the workshop.
	 */
	public void cancel() {
		// Copy back original geometry.
		if ((m_geom!=null) && (m_geomSave!=null)) {
			// Contents are copied into the existing object rather than swapping references, so
			// everyone holding m_geom sees the restored state.
			m_geom.copy( m_geomSave );
			// Without this update, displays would keep showing the edited state.
			m_geom.update(m_geom);
		}
		// close() runs whether or not anything was restored.
		close();
	}

//---------------------------------------------------------------
//	ok()
//---------------------------------------------------------------
	/**
	 * Generic method to terminate the workshop.
	 * Changes made to the geometry are kept.
	 */
	public void ok() {
		// Edits are kept because nothing is copied back; close() only drops the references.
		close();
	}

//---------------------------------------------------------------
//	close()
//---------------------------------------------------------------
	/**
	 * Close Workshop and remove its geometry.
	 * Virtual method, is supposed to be overwritten with own actions.
	 */
	public void close() {
		// ok() and cancel() both end here. An override that skips removeGeometry() keeps both
		// geometries referenced.
		removeGeometry();
	}

//---------------------------------------------------------------
//	getSavedGeometry()
//---------------------------------------------------------------
	/**
	 * Get saved geometry.
	 */
	public PgGeometry getSavedGeometry(){
		return m_geomSave;
	}

//---------------------------------------------------------------
//	PjWorkshop()
//---------------------------------------------------------------
	/**
	 * Constructor
	 */
  public PjWorkshop(String title) {
  	super();
  	// tag identifying this object as a workshop
  	setTag(4);
  	setName(title);
  	// Init updateSender variable
  	m_bUpdateSender = false;
  	// Set it to modal
  	m_bModal        = true;
  }

}
