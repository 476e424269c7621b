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

import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * The interactive panel to control the modeling operations
 * provided by class PwModel.
 * It includes a button panel to determine the modeling type,
 * a button to apply the modeling and to store it as new
 * geometry, and a parameter panel for the parameters related to
 * the chosen modeling type.
 * 
 * @see    jvx.geom.PwModel
 */
public class PwModel_IP extends PjWorkshop_IP
										    implements ActionListener, ItemListener {

	protected PwModel		  	m_pwModel;		// Workshop geometry modeling.
	protected CheckboxGroup 	m_gModel;       // Checkbox group.
	protected Checkbox 			m_cTruncateFill;// Checkbox for truncate&fill.
	protected Checkbox 			m_cTruncate;    // Checkbox for truncate.
	protected Checkbox 			m_cShrink;      // Checkbox for shrink.
	protected Checkbox 			m_cStellate;    // Checkbox for stellate
	protected Checkbox 			m_cPunch;       // Checkbox for Punch.
	protected Checkbox 			m_cExtrude;     // Checkbox for Extrude.
	protected Checkbox 			m_cApply;		// Checkbox for enabling the typing panel.
	protected PsPanel 			m_pParameter;	// Panel for the parameters of the modeling type.
	protected Button		  	m_bSave;		// Button for saving the projected geometry.

/**
 * Constructor.
 */
public PwModel_IP() {
	// The interface looks as:
	// 1. A check box to activate model types.
	// 2. A group with 6 choices for the modelType of the modeling operation.
	// 3. A panel showing the parameter needed for the current modeling type.
	// 4. A button to confirm the chosen operation (which stores the current
	//    model as a new 'defaultGeometry').
	setTitle(PsConfig.getMessage(54121));
	
	 // Checkbox to de/activate type choices.
	m_cApply = new Checkbox(PsConfig.getMessage(54450), true);
	m_cApply.addItemListener(this);
	add(m_cApply);
    // Add group of Radiobuttons (CheckboxGroup "m_gModel") panel.
    PsPanel pModel = new PsPanel(new GridLayout(3, 2));
	m_gModel = new CheckboxGroup();
	m_cTruncate = new Checkbox(PsConfig.getMessage(54122), m_gModel, false);
	m_cTruncate.addItemListener(this);
	pModel.add(m_cTruncate);
	m_cTruncateFill = new Checkbox(PsConfig.getMessage(54123), m_gModel, false);
	m_cTruncateFill.addItemListener(this);
	pModel.add(m_cTruncateFill);
	m_cShrink = new Checkbox(PsConfig.getMessage(54124), m_gModel, true);
	m_cShrink.addItemListener(this);
	pModel.add(m_cShrink);
	m_cStellate = new Checkbox(PsConfig.getMessage(54125), m_gModel, false);
	m_cStellate.addItemListener(this);
	pModel.add(m_cStellate);
	m_cPunch = new Checkbox(PsConfig.getMessage(54126), m_gModel, false);
	m_cPunch.addItemListener(this);
	pModel.add(m_cPunch);
	m_cExtrude = new Checkbox(PsConfig.getMessage(54127), m_gModel, false);
	m_cExtrude.addItemListener(this);
	pModel.add(m_cExtrude);
	add(pModel);
    
    // add empty parameter panel
	m_pParameter = new PsPanel();
	add(m_pParameter);

    // Add a button to save the modeling.
	Panel pSave = new Panel(new FlowLayout(FlowLayout.CENTER));
	m_bSave	= new Button(PsConfig.getMessage(54066));
	m_bSave.addActionListener(this);
	pSave.add(m_bSave);
    add(pSave);

	// Subclasses call init() themselves.
	if (getClass() == PwModel_IP.class)
		init();
}

/**
 * Callback to handle the state change of the modeling types.
 */
public void itemStateChanged(ItemEvent e) {
	Object source = e.getSource();
	// Type numbers used here: shrink 0, truncate 1, stellate 2, truncate&fill 3, punch 4, extrude
	// 5. They must stay in line with the switch in update(), which maps them back to the radio
	// buttons.
	if (source == m_cTruncateFill)
		m_pwModel.setModelingType(PwModel.TRUNCATE_FILL);
	else if (source == m_cTruncate)
		m_pwModel.setModelingType(PwModel.TRUNCATE);
	else if (source == m_cShrink)
		m_pwModel.setModelingType(PwModel.SHRINK);
	else if (source == m_cStellate)
		m_pwModel.setModelingType(PwModel.STELLATE);
	else if (source == m_cPunch)
		m_pwModel.setModelingType(PwModel.PUNCH);
	else if (source == m_cExtrude) {
		m_pwModel.setModelingType(PwModel.EXTRUDE);
	} else if (source == m_cApply) {
		// The apply checkbox turns modeling on or off and enables or disables all six type buttons
		// together with the parameter panel.
		m_pwModel.setEnabledModeling(m_cApply.getState());
		if (m_cApply.getState()) {
			m_pwModel.m_parameter.setEnabled(true);
			m_cTruncateFill.setEnabled(true);
			m_cTruncate.setEnabled(true);
			m_cShrink.setEnabled(true);
			m_cStellate.setEnabled(true);
			m_cPunch.setEnabled(true);
			m_cExtrude.setEnabled(true);
		}
		else {
			m_pwModel.m_parameter.setEnabled(false);
			m_cTruncateFill.setEnabled(false);
			m_cTruncate.setEnabled(false);
			m_cShrink.setEnabled(false);
			m_cStellate.setEnabled(false);
			m_cPunch.setEnabled(false);
			m_cExtrude.setEnabled(false);
		}
	}
	// Update the modeled geometry but without any event to protect the parameters.
	m_pwModel.compute();
	// Every item event, including toggling the apply checkbox, recomputes the model.
	m_pwModel.update(null);
}
/** 
 * Set the parent workshop of this interactive panel.
 * @param parent PsUpdateIf parent of this panel.
 */
public void setParent(PsUpdateIf parent) {
	super.setParent(parent);
	// The parent must be a PwModel, or the cast throws. itemStateChanged and update dereference
	// m_pwModel, so this must run before any checkbox event arrives.
	m_pwModel = (PwModel)parent;

    // Set state of Radiobuttons
	boolean bActive = m_pwModel.isEnabledModeling();
    // Bring the checkbox and the enabled state of all type buttons in line with the workshop,
    // since the constructor's defaults may not match it.
    m_cApply.setState(bActive);
	m_pwModel.m_parameter.setEnabled(bActive);
	m_cTruncateFill.setEnabled(bActive);
	m_cTruncate.setEnabled(bActive);
	m_cShrink.setEnabled(bActive);
	m_cStellate.setEnabled(bActive);
	m_cPunch.setEnabled(bActive);
	m_cExtrude.setEnabled(bActive);

    // Exchange the parameter panel: the new inspector is added to the
    // current panel and then becomes the current parameter panel.
    m_pParameter.removeAll();
	m_pParameter.add(m_pParameter = m_pwModel.m_parameter.newInspector("_IP"));
	validate();
}

/**
 * Get the info text to be displayed in an independent information frame 
 * and by the WvInspector.
 * @return String information text.
 */
public String getNotice() {
	return PsConfig.getMessage(58030);
}

/**
 * Get recommended dialog size for this interactive panel.
 * @return Dimension.
 */
public Dimension getDialogSize() {
	return new Dimension(400, 350);
}

/**
 * Are there any checkboxes which need to be updated.
 */
public boolean update(Object event) {
	if (event == m_pwModel) {
		// Update the radiobuttons.
		switch (m_pwModel.getModelingType()) {
			case PwModel.SHRINK :
				// AWT setState does not fire an ItemEvent, so syncing here does not trigger
				// another compute. Each case sets the state only when it differs. An unknown type
				// leaves the buttons unchanged.
				if (!m_cShrink.getState())
					m_cShrink.setState(true);
				break;
			case PwModel.TRUNCATE :
				if (!m_cTruncate.getState())
					m_cTruncate.setState(true);
				break;
			case PwModel.STELLATE :
				if (!m_cStellate.getState())
					m_cStellate.setState(true);
				break;
			case PwModel.TRUNCATE_FILL :
				if (!m_cTruncateFill.getState())
					m_cTruncateFill.setState(true);
				break;
			case PwModel.PUNCH :
				if (!m_cPunch.getState())
					m_cPunch.setState(true);
				break;
			case PwModel.EXTRUDE :
				if (!m_cExtrude.getState())
					m_cExtrude.setState(true);
				break;
			default :
				break;
		}
	}
	return super.update(event);
}

/**
 * Callback of ActionListener.
 */
public void actionPerformed(ActionEvent e) {
	if (e.getSource() == m_bSave){
		// Copy the current modeled geometry m_geom into the geometry returned by getSavedGeometry,
		// then recompute and refresh.
		m_pwModel.getSavedGeometry().copy(m_pwModel.m_geom);
		m_pwModel.compute();
		m_pwModel.update(null);
	} else {
		super.actionPerformed(e);
	}
}

/**
 * Set up interactive panel.
 */
public void init() {
	super.init();
}
}
