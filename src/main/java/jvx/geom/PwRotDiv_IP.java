package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.NumberFormat;
import java.util.Locale;

import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/** User interface of the skeletal divergence texture workshop. 
 */
public class PwRotDiv_IP extends PjWorkshop_IP 
						  implements ItemListener, ActionListener {

	/**
	 * Stays null until setParent connects the workshop; both listeners return early while it is
	 * null, so events before that are ignored.
	 */
	protected PwRotDiv	  m_pwRotDiv;
	protected PsPanel	  m_center;		/* Container for inspectors		*/;

	protected Choice	  m_cField;		/* Field/Derivative				*/
	protected Label		  m_lMaximum;	/* Maximal value of current field	*/
	protected Label		  m_lMinimum;	/* Minimal value of current field	*/
	protected Button	  m_bCompute;	/* Interactive computation		*/
	protected Button	  m_bUpdate;	/* Apply selected field			*/

	protected Checkbox	  m_cColorExistentTexture; /* Color existent texture		*/
	protected Checkbox	  m_cCreateNewTexture;	  /* Create new texture			*/

	/**
	  * PwRotDiv_IP Constructor.
	  */
	public PwRotDiv_IP() {
		// Set workshop title in the headline panel.
		setTitle(PsConfig.getMessage(51079));

		// Center Panel
		m_center = new PsPanel();
		add(m_center);

		// The entry order must match the field type indices of the workshop, because the selected
		// index is passed straight to setFieldType and getFieldType is passed straight to select.
		m_cField = new Choice();
		m_cField.add(PsConfig.getMessage(54318));
		m_cField.add(PsConfig.getMessage(54457));
		m_cField.add(PsConfig.getMessage(54319));
		m_cField.add(PsConfig.getMessage(54458));
		m_cField.add(PsConfig.getMessage(54320));
		m_cField.add(PsConfig.getMessage(54459));
		m_cField.add(PsConfig.getMessage(54321));
		m_cField.add(PsConfig.getMessage(54460));
		m_cField.add(PsConfig.getMessage(54461));
		m_cField.add(PsConfig.getMessage(54462));
		m_cField.addItemListener(this);

		m_bUpdate = new Button(PsConfig.getMessage(54463));
		m_bUpdate.addActionListener(this);

		Panel panChoice = new Panel(new FlowLayout());
		panChoice.add(new Label(PsConfig.getMessage(54322)));
		panChoice.add(m_cField);
		panChoice.add(m_bUpdate);
		add(panChoice);

		m_lMaximum = new Label("-");
		m_lMinimum = new Label("-");
		Panel panMaxMin = new Panel(new GridLayout(2,2));
		panMaxMin.add(new Label(PsConfig.getMessage(54323)));
		panMaxMin.add(m_lMaximum);
		panMaxMin.add(new Label(PsConfig.getMessage(54324)));
		panMaxMin.add(m_lMinimum);
		add(panMaxMin);

		Panel panTextureButtons = new Panel(new GridLayout(1,3));

		// Sharing one CheckboxGroup keeps exactly one of the two texture options selected.
		// Creating a new texture is selected at start.
		CheckboxGroup group = new CheckboxGroup();
		m_cColorExistentTexture = new Checkbox(
			PsConfig.getMessage(54325), group,false); 
		panTextureButtons.add(m_cColorExistentTexture);
		m_cColorExistentTexture.addItemListener(this);

		m_cCreateNewTexture = new Checkbox(
			PsConfig.getMessage(54326), group,true); 
		panTextureButtons.add(m_cCreateNewTexture);
		m_cCreateNewTexture.addItemListener(this);

		m_bCompute = new Button(
			PsConfig.getMessage(54327));
		m_bCompute.addActionListener(this);
		panTextureButtons.add(m_bCompute);
		add(panTextureButtons);

    	// init runs only for this exact class, so a subclass can finish its own construction
    	// before calling init.
    	if (getClass()==PwRotDiv_IP.class) init();
	}

	/* ---- interface EventListener ---- */
	public void itemStateChanged(ItemEvent evt) {
		if (m_pwRotDiv == null) return;

		if (evt.getSource() == m_cField ) { 
      		// setFieldType is called only when the selection really differs from the current field
      		// type.
      		if(m_pwRotDiv.getFieldType()!=m_cField.getSelectedIndex()) 
				m_pwRotDiv.setFieldType(m_cField.getSelectedIndex());
   	   	}
		else if (evt.getSource() == m_cColorExistentTexture) {
			m_pwRotDiv.setColorExistentTexture(m_cColorExistentTexture.getState());
		}
		else if (evt.getSource() == m_cCreateNewTexture) {
			// Both checkboxes drive the same flag: creating a new texture is the inverse of
			// coloring the existing one.
			m_pwRotDiv.setColorExistentTexture(!(m_cCreateNewTexture.getState()));
		}
		else return;
	}
	/* ---- Interface PsUpdIF ---- */
	/**
	 * Connection to parent workshop.
	 * @param pui Calling object.
	 */
	public void setParent(PsUpdateIf pui) {
		super.setParent(pui);
		// The cast throws ClassCastException if the parent is not a PwRotDiv.
		m_pwRotDiv = (PwRotDiv) pui;
		// An inspector is added only for members that exist, so absent members leave no empty
		// panel.
		if (m_pwRotDiv.m_vecindex != null) 
			m_center.add(m_pwRotDiv.m_vecindex.assureInspector ("Info", "_IP"));
		if (m_pwRotDiv.m_neg != null) 
			m_center.add(m_pwRotDiv.m_neg.assureInspector ("Info", "_IP"));
		if (m_pwRotDiv.m_zer != null) 
			m_center.add(m_pwRotDiv.m_zer.assureInspector ("Info", "_IP"));
		if (m_pwRotDiv.m_pos != null) 
			m_center.add(m_pwRotDiv.m_pos.assureInspector ("Info", "_IP"));
		if (m_pwRotDiv.m_middle != null) 
			m_center.add(m_pwRotDiv.m_middle.assureInspector ("Info", "_IP"));
		if (m_pwRotDiv.m_extension != null) 
			m_center.add(m_pwRotDiv.m_extension.assureInspector ("Info", "_IP"));
		// Labels and buttons are filled only after the workshop is known.
		updateFromParent();
	}
	/**
	 * Abstract method returning information about the class.
	 * Implementation for the user interface class. (override if not UI)
	 * @return Notice.
	 */
	public String	getNotice(){
		return (PsConfig.getMessage(54328));
	}
	/**
	 * Get desired size.
	 * @return dimension field containing the size demand.
	 */
	public Dimension getDialogSize() {
		return (new Dimension(400, 460));
	}
	/** 
	  * Update method. Checks whether the caller is the parent workshop
	  * and refreshes the panel in that case.
	  * @param ev update object.
	  */
	public boolean update(Object ev) {
		if (ev == null) {
			return super.update(ev);
		}
		else if (ev == m_pwRotDiv) {
			updateFromParent();
			return true;
		} else {
			return super.update(ev);
		}
	}
	/* ---- ActionListener interface ---- */
	/**
	 * Handle the buttons of the panel.
	 */
	public void actionPerformed(ActionEvent evt) {

		if (m_pwRotDiv == null) {
			return;
		}
		if (evt.getSource() == m_bCompute) {
			// The texture is computed first and then made visible.
			m_pwRotDiv.makeTexture();
			m_pwRotDiv.makeEverythingVisible();
		}
		else if (evt.getSource() == m_bUpdate) {
			// Unlike the choice listener, this applies the selected field even when it equals the
			// current one. It can be used to force a recomputation.
			m_pwRotDiv.setFieldType(m_cField.getSelectedIndex());
		}
		else {
			super.actionPerformed(evt);
		}
	}


	/**
	* Update panel features after some event (such as geometry change).
	*/
	private void updateFromParent() { 

		m_cField.select(m_pwRotDiv.getFieldType());

		// Uses a locale with only the language and an empty country. Values show 2 to 5 fraction
		// digits: in English 0.5 shows as "0.50" and 1.234567 as "1.23457".
		NumberFormat format = NumberFormat.getNumberInstance(new Locale(PsConfig.getLanguage(),""));
		format.setMinimumFractionDigits(2);
		format.setMaximumFractionDigits(5);

		m_lMaximum.setText(format.format(m_pwRotDiv.getMaximumValue()));
		m_lMinimum.setText(format.format(m_pwRotDiv.getMinimumValue()));

		m_cColorExistentTexture.setState(m_pwRotDiv.getColorExistentTexture());
		// Turning off the selected box of a group is ignored, so the other box is set as well.
		m_cCreateNewTexture.setState(!m_pwRotDiv.getColorExistentTexture());
		// Coloring the existing texture is offered only if an element set with element textures
		// exists.
		if (( m_pwRotDiv.m_elemset != null ) && (m_pwRotDiv.m_elemset.hasElementTextures())) {
			m_cColorExistentTexture.setEnabled(true); 
		}
		else {
			m_cColorExistentTexture.setEnabled(false); 
		}

		// Computing is impossible until a scalar field exists.
		if ( m_pwRotDiv.m_scalarField == null) {
			m_bCompute.setEnabled(false);
		}
		else	  	{
			m_bCompute.setEnabled(true);
		}
	}

}
