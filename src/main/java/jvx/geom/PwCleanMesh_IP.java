package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.number.PuDouble;
import jv.object.PsConfig;
import jv.object.PsDialog;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Info panel of workshop PwCleanMesh.
 */
public class PwCleanMesh_IP extends PjWorkshop_IP implements ActionListener, ItemListener {
		protected	PwCleanMesh				m_pjCleanMesh;
		protected Button          m_bIdentify;
		protected	PuDouble				  m_eps;
		protected Checkbox				m_cPercent;
		protected Checkbox				m_cAbsolute;
		protected	double					m_diam;
		protected	boolean					m_bUsePercentValue;


/**
* Update the markings for vertices in m_pjCleanMesh.
*/
private void updateMarks() {
	double eps = m_eps.getValue();
	if (m_bUsePercentValue) {
		// In percent mode the value is a share of the geometry diameter. Example: 1 percent of
		// diameter 50 gives an absolute tolerance of 0.5.
		eps *= m_diam / 100.0;
	}
	if (m_bUsePercentValue) {
		m_pjCleanMesh.markVertices(eps);
	} else {
		m_pjCleanMesh.markVertices(eps);
	}
}
/**
* Get required default dialog buttons.
* This method may be extended to define necessary buttons.
* @return button code for required dialogButtons.
*/
protected int getDialogButtons() {
	// The bitwise OR keeps the inherited buttons and adds one more.
	return super.getDialogButtons() | PsDialog.BUTTON_RESET;
}
/**
* Default constructor.
*/
public PwCleanMesh_IP() {
	setTitle(PsConfig.getMessage(54051));
	PsPanel pCheckboxes = new PsPanel(new GridLayout(1, 2));
	CheckboxGroup group = new CheckboxGroup();
	m_cPercent = new Checkbox(PsConfig.getMessage(54052), group, true);
	m_bUsePercentValue = true;
	m_cPercent.addItemListener(this);
	pCheckboxes.add(m_cPercent);
	m_cAbsolute = new Checkbox(PsConfig.getMessage(54053), group, false);
	m_cAbsolute.addItemListener(this);
	pCheckboxes.add(m_cAbsolute);
	add(pCheckboxes);
	m_eps = new PuDouble(PsConfig.getMessage(54054), this);
	add(m_eps.getInfoPanel());
	// Components are built before init(), which needs m_eps to exist.
	Panel p = new Panel(new FlowLayout(FlowLayout.CENTER));
	m_bIdentify = new Button(PsConfig.getMessage(54055));
	m_bIdentify.addActionListener(this);
	p.add(m_bIdentify);
	add(p);
	if(getClass() == PwCleanMesh_IP.class) {
		init();
	}
}
/**
 * Switch between percent and absolute values of epsilon and convert its bounds.
 * @param event java.awt.event.ItemEvent
 */
public void itemStateChanged(ItemEvent event) {
	Object source = event.getSource();
	if (source == m_cPercent) {
		// Converts only on an actual mode switch, so clicking the already selected box leaves the
		// value unchanged. Value, bounds and steps are all rescaled to keep the same absolute
		// tolerance. Example: diameter 50, absolute 0.5 becomes 1 percent.
		if (m_bUsePercentValue == false) {
			double  eps  = m_eps.getValue()*100.0/m_diam;
			double min   = m_eps.getMin() *100.0/m_diam;
			double max   = m_eps.getMax() *100.0/m_diam;
			double lIncr = m_eps.getLineIncr()*100.0/m_diam;
			double pIncr = m_eps.getPageIncr()*100.0/m_diam;
			m_eps.setBounds(min, max, lIncr, pIncr);
			m_eps.setValue(eps);
		}
		m_bUsePercentValue = true;
	} else if (source == m_cAbsolute) {
		if (m_bUsePercentValue == true) {
			double eps = m_eps.getValue()*m_diam/100.0;
			double min = m_eps.getMin() *m_diam/100.0;
			double max = m_eps.getMax() *m_diam/100.0;
			double lIncr = m_eps.getLineIncr() *m_diam/100.0;
			double pIncr = m_eps.getPageIncr() *m_diam/100.0;
			m_eps.setBounds(min, max, lIncr, pIncr);
			m_eps.setValue(eps);
		}
		m_bUsePercentValue = false;
	}
}
/**
* Set the parent for this inspector panel.
* Retrieve the diameter of the geometry.
*/
public void setParent(PsUpdateIf parent) {
	super.setParent(parent);
	m_pjCleanMesh = (PwCleanMesh)parent;
	// The diameter is read once when the parent is set. Every later percent conversion uses this
	// value.
	m_diam = m_pjCleanMesh.getGeometry().getDiameter();
	// Triggers update(m_eps), so the vertex marks are computed with the new diameter right away.
	m_eps.update(m_eps);
}
/**
 * Get the notice text of this panel.
 */
public String getNotice() {
	return  PsConfig.getMessage(58025);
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
	if (o == m_eps) {
		updateMarks();
		return m_pjCleanMesh.update(m_pjCleanMesh);
	} else 
		return super.update(o);

}
/**
 * Invoked when an action occurs.
 * @param e java.awt.event.ActionEvent
 */
public void actionPerformed(ActionEvent e) {
	if (e.getSource() == m_bIdentify) {
		if (m_cPercent.getState() == true) {
			// Identification always uses an absolute distance, so a percent value is scaled by the
			// diameter first.
			m_pjCleanMesh.identifyVertices(m_eps.getValue() * m_diam/100.0);
		} else {
			m_pjCleanMesh.identifyVertices(m_eps.getValue());
		}
		// Marks are cleared after identifying because the vertex set has changed.
		m_pjCleanMesh.removeMarks();
		m_pjCleanMesh.update(m_pjCleanMesh);
		return;
	}
	super.actionPerformed(e);
	if (e.getID() == PsDialog.BUTTON_RESET) {
		updateMarks();
		m_pjCleanMesh.update(m_pjCleanMesh);
	}
}
/**
 * Set default value and bounds of epsilon.
 */
public void init() {
	super.init();
	m_eps.setDefValue(0.01);
	m_eps.setDefBounds(0.0, 1.0, 0.01, 0.1);
	m_eps.init();
}
}
