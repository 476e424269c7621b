/*
 * Builds the inspector panel of a transform workshop. It offers radio buttons that choose which
 * geometries a transform applies to, a checkbox that limits it to selected vertices, and a panel
 * of scaling, translation and, for three-dimensional vertices, rotation sliders with a choice of
 * rotation origin. init builds the fixed widgets once. setParent must follow it, because it copies
 * the workshop's flags into those widgets and refills the slider panel from the workshop's
 * geometry. Widget events write straight into the workshop's fields, and update copies those
 * fields back when the workshop reports a change, so the panel and the workshop share one set of
 * flags.
 */
package jvx.geom;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.object.PsConfig;
import jv.object.PsDialog;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.project.PvDisplayIf;

import jvx.project.PjWorkshop_IP;

public class PwTransform_IP extends PjWorkshop_IP
							   implements ItemListener
{

	protected PwTransform m_ws;						// The associated workshop.
	/**
	 * Holds the sliders; setParent empties and refills it on every call, so its contents follow
	 * the current geometry's vertex dimension.
	 */
	protected PsPanel    m_pSliderPanel;

	/**
	 * These three radio buttons share one group; the first one stands for neither scope flag being
	 * set.
	 */
	protected Checkbox m_cActualGeometry;
	protected Checkbox m_cSelectedGeometriesOnly;
	protected Checkbox m_cWholeScene;

	/**
	 * This is an independent checkbox outside the radio group, so it combines with any scope.
	 */
	protected Checkbox m_cSelectedVerticesOnly;
	/**
	 * These are created only in setParent and only for three-dimensional vertices, so otherwise
	 * they stay null, which update checks for.
	 */
	protected Checkbox m_cRotateBaryCenter;
	protected Checkbox m_cRotatePoint;
	protected CheckboxGroup m_cbg;

	protected int getDialogButtons() {
		// Adds the Reset button to the dialog buttons of the superclass.
		return super.getDialogButtons() | PsDialog.BUTTON_RESET;
	}


/**
 * init runs here only when the runtime class is exactly this one, so a subclass instance does not
 * get it from this constructor.
 */
public PwTransform_IP() {

			
			if(getClass() == PwTransform_IP.class) {
				init();
			}
	}

/**
 * ItemListener interface: Called if checbox or radio button pressed.
 * @param evt ItemEvent Information about the event.
 */
public void itemStateChanged(ItemEvent evt) {
	Object source = evt.getSource();

	// Any of the three scope buttons rereads both flags from the group. For example, clicking the
	// first button after whole scene sets both flags to false.
	if 		(source == m_cActualGeometry || source == m_cSelectedGeometriesOnly || source == m_cWholeScene) {
		m_ws.m_bSelectedGeometriesOnly	=m_cSelectedGeometriesOnly.getState();
		m_ws.m_bWholeScene				=m_cWholeScene.getState();
	} else if (source == m_cSelectedVerticesOnly) {
		m_ws.m_bSelectedVerticesOnly	=m_cSelectedVerticesOnly.getState();
	} else if (source == m_cRotateBaryCenter) {
		m_ws.m_bUseBaryCenterOfGeom = m_cRotateBaryCenter.getState();
		// The center point's inspector is editable only when an explicit point is the rotation
		// origin.
		m_ws.m_center_IP.setEnabled(!m_ws.m_bUseBaryCenterOfGeom?true:false);
		PvDisplayIf display = m_ws.getDisplay();
		// The center marker is removed only if it is currently shown in that display, and the
		// display is then redrawn.
		if(display!=null && m_ws.m_pCenter.hasDisplay(display)) {
			display.removeGeometry(m_ws.m_pCenter);
			display.update(display);
		}		
	} else if (source == m_cRotatePoint) {
		// The two origin buttons share a group, so the point button's state is the inverse of the
		// barycenter flag.
		m_ws.m_bUseBaryCenterOfGeom = !m_cRotatePoint.getState();
		m_ws.m_center_IP.setEnabled(!m_ws.m_bUseBaryCenterOfGeom?true:false);
		PvDisplayIf display = m_ws.getDisplay();
		if(display!=null) {
			display.addGeometry(m_ws.m_pCenter);
			display.update(display);
		}		
	}
}

public void setParent(PsUpdateIf parent) {
	super.setParent(parent);

	// Every later handler reads and writes the workshop through this cast reference.
	m_ws	= (PwTransform)parent;

	PsPanel.setState(m_cActualGeometry,			!m_ws.m_bSelectedGeometriesOnly && !m_ws.m_bWholeScene);
	PsPanel.setState(m_cSelectedGeometriesOnly,	 m_ws.m_bSelectedGeometriesOnly);
	PsPanel.setState(m_cWholeScene,				 m_ws.m_bWholeScene);
	PsPanel.setState( m_cSelectedVerticesOnly,	 m_ws.m_bSelectedVerticesOnly);

		// Earlier sliders are discarded so that repeated calls do not stack duplicates.
		m_pSliderPanel.removeAll();

	// dim is the vertex dimension, or 0 without geometry, and it sets the slider counts below. A
	// value of 3 gives the overall scale plus one slider per axis for scaling, translation and
	// rotation. A value of 2 gives no origin choice and no rotation. A value of 0 leaves only the
	// overall scale slider.
	int dim = (m_ws.m_geom!=null) ? m_ws.m_geom.getDimOfVertices() : 0;
	if(m_ws.m_geom!=null && m_ws.m_geom.getDimOfVertices()==3) {
		m_pSliderPanel.addTitle("Origin");
		Container pRadioPanel6 = new Panel( new GridLayout(1,2));
		m_cbg = new CheckboxGroup();
		// New origin buttons are built on each call and take their initial states from the
		// workshop's barycenter flag.
		m_cRotateBaryCenter = new Checkbox(PsConfig.getMessage(54474), m_cbg, m_ws.m_bUseBaryCenterOfGeom);
		m_cRotatePoint      = new Checkbox(PsConfig.getMessage(54475), m_cbg, !m_ws.m_bUseBaryCenterOfGeom);
		m_cRotatePoint.addItemListener(this);
		m_cRotateBaryCenter.addItemListener(this);
		pRadioPanel6.add(m_cRotatePoint);
		pRadioPanel6.add(m_cRotateBaryCenter);
		m_pSliderPanel.add(pRadioPanel6);
		m_pSliderPanel.add(m_ws.m_center_IP);		
		m_ws.m_center_IP.setEnabled(!m_ws.m_bUseBaryCenterOfGeom?true:false);
	}	


	m_pSliderPanel.addSubTitle(PsConfig.getMessage(54388));
	m_pSliderPanel.add(m_ws.m_scaleAll.   newInspector("_IP"));

    for(int d=0; d<dim; d++)
		m_pSliderPanel.add(m_ws.m_scale[d].   newInspector("_IP"));

	m_pSliderPanel.addSubTitle(PsConfig.getMessage(54389));
    for(int d=0; d<dim; d++)
		m_pSliderPanel.add(m_ws.m_trans[d].	  newInspector("_IP"));

	if(m_ws.m_geom!=null && m_ws.m_geom.getDimOfVertices()==3) {
		m_pSliderPanel.addSubTitle(PsConfig.getMessage(54390));
		for(int d=0; d<dim; d++)
			m_pSliderPanel.add(m_ws.m_rotate[d].   newInspector("_IP"));
	}

	// With an explicit origin, the center marker is added to the display so it is visible from the
	// start.
	if(!m_ws.m_bUseBaryCenterOfGeom) {
		PvDisplayIf display = m_ws.getDisplay();
		if(display!=null) 
			display.addGeometry(m_ws.m_pCenter);
	}
	this.validate();
}




/**
 * Return message to be dislayed on top of workshop panel as hint for the user.
 */
public String getNotice() {
	return PsConfig.getMessage(54391);
}

/**
 * Override this method if you want to insist on a different than the default
 * dialog size for better results.
 * @return Dimension value of default dialog size to be used.
 */
public Dimension getDialogSize() {
	return new Dimension(400, 600);
}

/**
 * Update of observer.
 * @param event Object, expected is the parent workshop.
 * @return boolean true for successful update or false in case of problems.
 */
public boolean update(Object event) {
	// Only events from the parent workshop refresh the widgets; any other event is ignored but
	// still reports success.
	if(m_parent!=null && event==m_parent) {							
		m_ws    = (PwTransform)m_parent;
		PsPanel.setState(m_cActualGeometry,			!m_ws.m_bSelectedGeometriesOnly && !m_ws.m_bWholeScene);
		PsPanel.setState(m_cSelectedGeometriesOnly,	 m_ws.m_bSelectedGeometriesOnly);
		PsPanel.setState(m_cWholeScene,				 m_ws.m_bWholeScene);
		PsPanel.setState( m_cSelectedVerticesOnly,	 m_ws.m_bSelectedVerticesOnly);
		if(m_cRotateBaryCenter!=null)
			m_cRotateBaryCenter.setState(m_ws.m_bUseBaryCenterOfGeom);
		if(m_cRotatePoint!=null)
			m_cRotatePoint.setState(!m_ws.m_bUseBaryCenterOfGeom);
		m_ws.m_center_IP.setEnabled(!m_ws.m_bUseBaryCenterOfGeom?true:false);
	}
	return true;
}

/**
 * Initializes the panel.
 */
public void init() {

	super.init();

	setTitle(PsConfig.getMessage(54387));

	Container pRadioPanel4		= new Panel( new GridLayout(2,2));
	CheckboxGroup cbg1			= new CheckboxGroup();
	// The actual-geometry button starts selected, which matches the case where neither scope flag
	// is set.
	m_cActualGeometry 	   		= new Checkbox(PsConfig.getMessage(true, 54000, "Selected geometry"), cbg1, true);
	m_cActualGeometry.addItemListener(this);
	pRadioPanel4.add(m_cActualGeometry);

	m_cSelectedGeometriesOnly  	= new Checkbox(PsConfig.getMessage(true, 54000, "Visible geometries"), cbg1, false);
	m_cSelectedGeometriesOnly.addItemListener(this);
	pRadioPanel4.add(m_cSelectedGeometriesOnly);

	m_cWholeScene       		= new Checkbox(PsConfig.getMessage(54472), cbg1, false);
	m_cWholeScene.addItemListener(this);
	pRadioPanel4.add(m_cWholeScene);

	m_cSelectedVerticesOnly     = new Checkbox(PsConfig.getMessage(54473));
	m_cSelectedVerticesOnly.addItemListener(this);
	pRadioPanel4.add(m_cSelectedVerticesOnly);

	
	this.add(pRadioPanel4);


	// Left empty here; setParent fills it once a workshop is known.
	m_pSliderPanel	= new PsPanel();
    this.add(m_pSliderPanel);

}

}
