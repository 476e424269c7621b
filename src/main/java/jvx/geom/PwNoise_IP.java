package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Container;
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
 * Interactive panel for noising the vertex coordinates of the
 * given point set.
 */
public class 	PwNoise_IP extends PjWorkshop_IP
	                                             implements ActionListener, ItemListener {

	protected PwNoise m_pwNoise;

	private Checkbox m_cNormal;			// Checkbox to shift vertices in normal direction.
	private Checkbox m_cTangential;		// Checkbox to shift vertices in tangential direction.
	private Checkbox m_cKeepBoundary;	// Checkbox to keep boundary vertices fixed.
	private Checkbox m_cKeepSelected;	// Checkbox to keep selected vertices fixed.
	private Checkbox m_cUpdateNormals;	// Checkbox to update normals after noising.
	private Button m_scramble;			// Do noise once.
	
	private Panel	 m_sliderPanel;		// Panel containing sliders.
	private Panel 	m_bottomButtons;		// Panel containing buttons.

/**
 * Constructor.
 */
public PwNoise_IP() {
	setTitle(PsConfig.getMessage(54128));

	// Subclasses call init() themselves.
	if (getClass() == PwNoise_IP.class)
		init();
}

/**
 * Handle state changes of the checkboxes.
 */
public void itemStateChanged(ItemEvent e) {
	Object source = e.getSource();
	if (source == m_cNormal) {
    	m_pwNoise.setEnabledNoiseNormal(m_cNormal.getState());
	} else if (source == m_cTangential) {
    	m_pwNoise.setEnabledNoiseTangential(m_cTangential.getState());
	} else if (source == m_cKeepBoundary) {
    	m_pwNoise.setEnabledKeepBoundary(m_cKeepBoundary.getState());
	} else if (source == m_cKeepSelected) {
    	m_pwNoise.setEnabledKeepSelected(m_cKeepSelected.getState());
	} else if (source == m_cUpdateNormals) {
    	m_pwNoise.setEnabledUpdateNormals(m_cUpdateNormals.getState());
	} else
	return;

	// Noise once more with new parameters.
	m_pwNoise.noise();
	// Re-apply with the current random vectors and signal the change with the workshop as event.
	m_pwNoise.update(m_pwNoise);
}

/**
 * Set Parent.
 */
public void setParent(PsUpdateIf parent) {
	super.setParent(parent);
	m_pwNoise = (PwNoise)parent;
	
	// Remove all sliders and add current ones from PwNoise.
	m_sliderPanel.removeAll();	
	// The sliders belong to the workshop, so each setParent replaces those of any previous parent.
	m_sliderPanel.add(m_pwNoise.m_eps.getInfoPanel());
	m_sliderPanel.add(m_pwNoise.m_frequence.getInfoPanel());
	m_sliderPanel.validate();		
}

/**
 * Get recommended dimension of interactive panel.
 */
public Dimension getDialogSize() {
	return new Dimension(400, 350);
}
/**
 * Get the info text to be displayed in an independent information frame
 * and by the WvInspector.
 * @return String information text.
 */
public String getNotice() {
	return PsConfig.getMessage(58031);
}

/**
 * Are there any checkboxes to be updated.
 * @param e PsUpdate event.
 * @return boolean true if event was processed, else false.
 */
public boolean update(Object e) {
	if (e == m_pwNoise) {
		// Update status of the 3 checkboxes which depend on vertex normals.
		boolean bVertexNormals = m_pwNoise.m_bHasVertexNormals;
		// Only m_cNormal is compared, on the assumption that the three normal-dependent boxes are
		// always enabled together.
		if (bVertexNormals != m_cNormal.isEnabled()) {
			m_cNormal.setEnabled(bVertexNormals);
			m_cTangential.setEnabled(bVertexNormals);
			m_cUpdateNormals.setEnabled(bVertexNormals);
		}
		// Update state of all five checkboxes.
    	PsPanel.setState(m_cNormal,         m_pwNoise.isEnabledNoiseNormal());
    	PsPanel.setState(m_cTangential,     m_pwNoise.isEnabledNoiseTangential());
    	PsPanel.setState(m_cUpdateNormals,  m_pwNoise.isEnabledUpdateNormals());
    	PsPanel.setState(m_cKeepBoundary,   m_pwNoise.isEnabledKeepBoundary());
    	PsPanel.setState(m_cKeepSelected,   m_pwNoise.isEnabledKeepSelected());
		
		return true;
	}
	return super.update(e);
}
/**
 * Handle the scramble button, pass other events to the superclass.
 */
public void actionPerformed(ActionEvent e) {
	if (e.getSource() == m_scramble) {
    	// Only the scramble button draws new random vectors. Checkbox changes reuse the old ones,
    	// so switching direction keeps the same pattern.
    	m_pwNoise.newNoise();
    	m_pwNoise.noise();
    	m_pwNoise.update(m_pwNoise);
		return;
	} else
		super.actionPerformed(e);
}
	/**
	 * Set up interactive panel.
	 */
	public void init() {
	
	Container pnlNoise = new Panel(new GridLayout(3, 2));

	// Initial states match the defaults set in PwNoise.init().
	m_cNormal = new Checkbox(PsConfig.getMessage(54129), true);
	m_cNormal.addItemListener(this);
	pnlNoise.add(m_cNormal);

	m_cTangential = new Checkbox(PsConfig.getMessage(54130), false);
	m_cTangential.addItemListener(this);
	pnlNoise.add(m_cTangential);

	m_cKeepBoundary = new Checkbox(PsConfig.getMessage(54131), false);
	m_cKeepBoundary.addItemListener(this);
	pnlNoise.add(m_cKeepBoundary);
	
	m_cKeepSelected = new Checkbox(PsConfig.getMessage(54132), false);
	m_cKeepSelected.addItemListener(this);
	pnlNoise.add(m_cKeepSelected);

	m_cUpdateNormals = new Checkbox(PsConfig.getMessage(54270), true);
	m_cUpdateNormals.addItemListener(this);
	pnlNoise.add(m_cUpdateNormals);

	add(pnlNoise);

	// Add a panel for the slider bars. All sliders will be added later.
	m_sliderPanel = new Panel(new GridLayout(2,1));
	add(m_sliderPanel);

	// Create the panel containing the buttons.
	m_bottomButtons = new Panel();
	m_bottomButtons.setLayout(new FlowLayout(FlowLayout.CENTER));

	// Add a button for the scramble process.
	m_scramble = new Button (PsConfig.getMessage(54134));
	m_scramble.addActionListener(this);
	m_bottomButtons.add(m_scramble);
	
	// Add the panel with the buttons to the main panel.
	add(m_bottomButtons);
	}

}
