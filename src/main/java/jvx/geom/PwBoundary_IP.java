package jvx.geom;

import java.awt.Checkbox;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.geom.PgElementSet;
import jv.number.PuDouble;
import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Info panel of workshop PwBoundary.
 */
public class PwBoundary_IP extends PjWorkshop_IP implements ItemListener {
	protected PwBoundary			m_pwBoundary;
	protected	PuDouble				m_cornerAngle;			// Angle for marking corner vertices.
	protected	Checkbox				m_cMakeConstraints;
	protected	PsPanel					m_pTolerance;

public PwBoundary_IP() {
	if(getClass() == PwBoundary_IP.class) {
		init();
	}
}
/**
* Implements listener interface.
* This method gets invoked when an item state changes.
*/
public void itemStateChanged(ItemEvent event) {
	Object source = event.getSource();
	if (source == m_cMakeConstraints) {
		m_pwBoundary.setEnabledMakeConstraints(m_cMakeConstraints.getState());
	}
}
/**
* Set parent for this inspector panel.
* Marks corner vertices of the geometry and adds the tolerance inspectors.
*/
public void setParent(PsUpdateIf parent) {
	super.setParent(parent);
	// The workshop is only known here, so marking and the tolerance inspectors cannot move to
	// init().
	m_pwBoundary = (PwBoundary)parent;
	setTitle(PsConfig.getMessage(54050));
	PgElementSet geom = (PgElementSet)m_pwBoundary.getGeometry();
	// Old marks are cleared first so a previous angle leaves no stale corners.
	PwCleanMesh.removeMarks(geom);
	// Mark corner vertices.
	PwCleanMesh.markCornerVertices(geom, m_cornerAngle.getValue());
	
	m_pTolerance.add(m_pwBoundary.m_lineTol.newInspector("_IP"));
	m_pTolerance.add(m_pwBoundary.m_planeTol.newInspector("_IP"));

	validate();

}
/**
 * Get the notice text of this panel.
 */
public String getNotice() {
	return  PsConfig.getMessage(58024);
}
/**
*  Dimension of inspector panel.
* @return dimension object for this interface panel.
*/
public Dimension getDialogSize() {
	return new Dimension(400, 350);
}
/**
*  Implementation of inspector functionality.
* @param  o object which caused the update call.
*/
public boolean update(Object o) {
	if (m_pwBoundary == null) {
		return false;
	} else if (m_pwBoundary == o) {
		// Sets the checkbox only when the state differs. This keeps the workshop flag and the box
		// in step after reset or other updates.
		if (m_cMakeConstraints.getState() != (m_pwBoundary.isEnabledMakeConstraints())) {
			m_cMakeConstraints.setState(m_pwBoundary.isEnabledMakeConstraints());
		}
		return super.update(o);
	} else if (o == m_cornerAngle) {
		PgElementSet geom = (PgElementSet)m_pwBoundary.getGeometry();
		PwCleanMesh.removeMarks(geom);
		// Remarks the corners for the new angle and then redraws through the workshop.
		PwCleanMesh.markCornerVertices(geom, m_cornerAngle.getValue());
		return m_pwBoundary.update(m_pwBoundary);
	} else 
		return super.update(o);

}
/**
 * Build the panel components.
 */
public void init() {
	super.init();
	m_cornerAngle = new PuDouble(PsConfig.getMessage(54047), this);
	// Default 120, range 0 to 200, line step 1, page step 10.
	m_cornerAngle.setDefValue(120.0);
	m_cornerAngle.setDefBounds(0.0, 200.0, 1.0, 10.0);
	m_cornerAngle.init();
	add(m_cornerAngle.getInfoPanel());

	// Panel for checkbox making boundary constraints.
	Container pBC = new Panel(new GridLayout(1,1));
	// Starts checked to match init() in PwBoundary, which enables constraint generation.
	m_cMakeConstraints = new Checkbox(PsConfig.getMessage(54048), true);
	m_cMakeConstraints.addItemListener(this);
	pBC.add(m_cMakeConstraints);
	add(pBC);

	// Panel for tolerance values.
	m_pTolerance = new PsPanel();
	m_pTolerance.addSubTitle(PsConfig.getMessage(54049));
	add(m_pTolerance);	
}
}
