/*
 * Inspector panel that lets the user edit a PwVectorField workshop: it picks singularity (center)
 * types, edits each center's parameters, adds, removes or clears centers, toggles tangential
 * projection, converts between vertex and element basis, and picks among the geometry's vector
 * fields. The constructor only creates the widgets, and setParent places them into the field and
 * singularity panels, so setParent must run before the panel shows anything useful. User actions
 * in itemStateChanged and actionPerformed change the workshop and then call its update. That call
 * comes back into update here, which copies the workshop state into the controls and card panel.
 */
package jvx.geom;

import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Interactive panel for a PwVectorField.
 *
 */
public class PwVectorField_IP extends PjWorkshop_IP implements ActionListener, ItemListener
{
 	/** Link to associated workshop. */
	protected PwVectorField			m_pwVF;

	protected PsPanel				m_pSing;
	/**
	 * Switches m_pProperties among one card per singularity type, keyed by the strings in the
	 * workshop's TYPE_STRINGS.
	 */
	protected CardLayout			m_cards;
	protected Panel					m_pProperties;
	protected PsPanel				m_pField;
	/**
	 * Item i of this choice is type i, because setParent and update fill it in order 0..TYPE_MAX,
	 * so the selected index is used directly as a type number.
	 */
	protected Choice				m_lTypes;
	protected Checkbox				m_cMakeTangential;
	/**
	 * Groups the two basis checkboxes so exactly one shows as checked; both start disabled and
	 * only updateField enables one of them.
	 */
	protected CheckboxGroup			m_gBased;
	protected Checkbox				m_cVertexBased;
	protected Checkbox				m_cElementBased;
	protected Button				m_bConvert;
	
	/**
	 * Shows the names of the geometry's vector fields; single selection, three visible rows.
	 */
	protected List m_lVectorFields;
	
	protected Button				m_bAddSing;
	protected Button				m_bRemoveSing;
	protected Button				m_bClearSing;


/**
 * Constructor.
 */
public PwVectorField_IP()
{
	super();
    setTitle("");

	//------------------------------
	// add set of convert methods

	m_pField = new PsPanel();
	m_pField.addTitle(PsConfig.getMessage(54229));
	add(m_pField);

	addLine(1);

	//------------------------------
	// add set of singularity methods

	m_pSing = new PsPanel();
	m_pSing.addTitle(PsConfig.getMessage(54230));
	add(m_pSing);

	// Starts checked, but update later overwrites the state with the workshop's m_bMakeTangential.
	m_cMakeTangential= new Checkbox(PsConfig.getMessage(54231), true);
	m_cMakeTangential.addItemListener(this);
	
	m_gBased = new CheckboxGroup();
	
	m_cVertexBased = new Checkbox(PsConfig.getMessage(54492), m_gBased, true);
	m_cVertexBased.setEnabled(false);
	
	m_cElementBased = new Checkbox(PsConfig.getMessage(54493), m_gBased, false);
	m_cElementBased.setEnabled(false);
	
	m_bConvert = new Button(PsConfig.getMessage(54494));
	m_bConvert.addActionListener(this);

	m_lTypes= new Choice();
	m_lTypes.addItemListener(this);

	m_bAddSing= new Button(PsConfig.getMessage(54237));
	m_bAddSing.addActionListener(this);
	m_bRemoveSing= new Button(PsConfig.getMessage(54234));
	m_bRemoveSing.addActionListener(this);
	m_bClearSing= new Button(PsConfig.getMessage(54238));
	m_bClearSing.addActionListener(this);

	// The cards are added to m_pProperties in setParent, not here, so the panel starts empty.
	m_cards = new CardLayout();

	m_pProperties = new Panel(m_cards);
	m_lVectorFields = new List(3, false);
	
	m_lVectorFields.addItemListener(this);

	// resize the panel to match its children
	validate();

	// init runs here only when the object is exactly this class, so it is not called from this
	// constructor for subclasses.
	if(getClass()==PwVectorField_IP.class) {
		init();
	}

}

/**
 * Ignores events until setParent has linked a workshop.
 */
public void itemStateChanged(ItemEvent e) {
	Object source= e.getSource();
	
	if (m_pwVF == null) {
		return;
	}

	if(source == m_lTypes) {
		// m_centerIndex is 1-based and 0 means no center is selected. With index 3 and a choice
		// that differs from entry 2 of m_centerType, center 2 gets the new type and the workshop
		// update redraws the card. Otherwise only the card for the chosen type is shown.
		if((m_pwVF.m_centerIndex.getValue()>0) && (m_lTypes.getSelectedIndex()!=m_pwVF.m_centerType.getEntry(m_pwVF.m_centerIndex.getValue()-1))) {
			m_pwVF.setCenterType(m_pwVF.m_centerIndex.getValue()-1,m_lTypes.getSelectedIndex());
			m_pwVF.update(m_pwVF);
		} else
			m_cards.show(m_pProperties,m_pwVF.TYPE_STRINGS[m_lTypes.getSelectedIndex()]);
	} else if(source == m_cMakeTangential) {
		m_pwVF.setMakeTangential(m_cMakeTangential.getState());
		m_pwVF.update(m_pwVF);
	} else if(source == m_lVectorFields) {
		// A deselect in the list gives index -1, and then nothing is changed.
		if(m_lVectorFields.getSelectedIndex() >= 0) {
			m_pwVF.setSelectedVF(m_lVectorFields.getSelectedIndex());
			m_pwVF.update(m_pwVF);
		}
	}
}

/**
 * Set parent workshop.
 */
public void setParent(PsUpdateIf parent) {
	super.setParent(parent);
	// The parent must be a PwVectorField, or the cast throws.
	m_pwVF = (PwVectorField)parent;

	setTitle(m_pwVF.getName());

	// Clears the field panel before rebuilding it, so its controls are not added twice.
	m_pField.removeAll();
	
	Panel pBased = new Panel(new GridLayout(1,2));
	m_pField.add(pBased);
	
	Panel panel = new Panel(new GridLayout(1,2));
	panel.add(new Label (PsConfig.getMessage(54496)));
	panel.add(m_cVertexBased);
	
	pBased.add(panel);
	
	panel = new Panel(new GridLayout(1,2));
	panel.add(m_cElementBased);
	panel.add(m_bConvert);
	
	pBased.add(panel);
	
	panel = new Panel(new GridLayout(1,2));
	panel.add(new Label(PsConfig.getMessage(54497)));
	panel.add(m_cMakeTangential);
	m_pField.add(panel);
	
	m_pField.add(m_lVectorFields);

	//----------------------------------
	// User interface for singularities

	panel = new Panel(new GridLayout(1,2));
	m_pSing.add(panel);
	panel.add(new Label(PsConfig.getMessage(54240)));
	panel.add(m_lTypes);

	m_pSing.add(new Label(PsConfig.getMessage(54241)));

	//-----------------------------------
	// Panels for the different singularity types

	m_pSing.add(m_pProperties);

	if(m_pwVF.m_scale!=null) {
		m_pSing.add(m_pwVF.m_scale.assureInspector("Info", "_IP"));
	}

	PsPanel p = new PsPanel();
	if(m_pwVF.m_centerInfluence!=null) {
		p.add(m_pwVF.m_centerInfluence.assureInspector("Info", "_IP"));
	}
	if(m_pwVF.m_angleStraight!=null) {
		p.add(m_pwVF.m_angleStraight.assureInspector("Info", "_IP"));
	}
	// Card names must equal the TYPE_STRINGS entries that itemStateChanged and update pass to
	// m_cards.show. Cards are added here in the order 2, 0, 1, 3, 4, 5, and each one holds only
	// the inspectors of parameters that exist.
	m_pProperties.add(m_pwVF.TYPE_STRINGS[2],p);

	p = new PsPanel();
	if(m_pwVF.m_slope!=null) {
		p.add(m_pwVF.m_slope.assureInspector("Info", "_IP"));
	}
	if(m_pwVF.m_principleA!=null) {
		p.add(m_pwVF.m_principleA.assureInspector("Info", "_IP"));
	}
	if(m_pwVF.m_principleB!=null) {
		p.add(m_pwVF.m_principleB.assureInspector("Info", "_IP"));
	}
	if(m_pwVF.m_angleExp!=null) {
		p.add(m_pwVF.m_angleExp.assureInspector("Info", "_IP"));
	}
	m_pProperties.add(m_pwVF.TYPE_STRINGS[0],p);

	p = new PsPanel();
	if(m_pwVF.m_slope2!=null) {
		p.add(m_pwVF.m_slope2.assureInspector("Info", "_IP"));
	}
	m_pProperties.add(m_pwVF.TYPE_STRINGS[1],p);

	p = new PsPanel();

	if(m_pwVF.m_xStretch!=null) p.add(m_pwVF.m_xStretch.assureInspector("Info", "_IP"));
	if(m_pwVF.m_yStretch!=null) p.add(m_pwVF.m_yStretch.assureInspector("Info", "_IP"));
	if(m_pwVF.m_rotation!=null) p.add(m_pwVF.m_rotation.assureInspector("Info", "_IP"));
	if(m_pwVF.m_sheer!=null) p.add(m_pwVF.m_sheer.assureInspector("Info", "_IP"));
	if(m_pwVF.m_decay!=null) p.add(m_pwVF.m_decay.assureInspector("Info", "_IP"));
	if(m_pwVF.m_decInner!=null) p.add(m_pwVF.m_decInner.assureInspector("Info", "_IP"));

	m_pProperties.add(m_pwVF.TYPE_STRINGS[3],p);

	p = new PsPanel();
	if(m_pwVF.m_zkFact!=null) p.add(m_pwVF.m_zkFact.assureInspector("Info", "_IP"));
	if(m_pwVF.m_power!=null) p.add(m_pwVF.m_power.assureInspector("Info", "_IP"));
	m_pProperties.add(m_pwVF.TYPE_STRINGS[4],p);

	p = new PsPanel();
	if(m_pwVF.m_1_zkFact!=null) p.add(m_pwVF.m_1_zkFact.assureInspector("Info", "_IP"));
	if(m_pwVF.m_1_zkPower!=null) p.add(m_pwVF.m_1_zkPower.assureInspector("Info", "_IP"));
	m_pProperties.add(m_pwVF.TYPE_STRINGS[5],p);

	// Starts on the card of type 0, matching the first choice item.
	m_cards.show(m_pProperties,m_pwVF.TYPE_STRINGS[0]);
	m_lTypes.removeAll();
	for(int i=0;i<=m_pwVF.TYPE_MAX;i++) {
		m_lTypes.addItem(m_pwVF.TYPE_STRINGS[i]);
	}

	//--------------------------------

	PsPanel panel2= new PsPanel();

	// The center index inspector and the add, remove and clear buttons make up the control row for
	// the singularity list.
	if(m_pwVF.m_centerIndex!=null) panel2.add(m_pwVF.m_centerIndex.assureInspector("Info", "_IP"));

	Panel pTemp = new Panel();
	pTemp.add(m_bAddSing);
	pTemp.add(m_bRemoveSing);
	pTemp.add(m_bClearSing);
	panel2.add(pTemp);

	m_pSing.addLine(1);
	m_pSing.add(panel2);
}

/**
 * Get notice/description for this interactive panel.
 */
public String getNotice() {
	return PsConfig.getMessage(54495);
}
/**
 * Return the dialog size.
 */
public Dimension getDialogSize()
{
	return new Dimension(400,680);
}

/** 
 * Update display if associated workshop has been modified somewhere else.
 */
public boolean update(Object event)
{
	// Events that do not come from the linked workshop, or any event before a workshop is linked,
	// go to the superclass.
	if(event!=m_pwVF || m_pwVF==null) {
		return super.update(event);
    }
	
	if (m_pwVF.getGeometry() instanceof PgElementSet)
		m_cMakeTangential.setEnabled(true);
	else
		m_cMakeTangential.setEnabled(false);
	
	int i;
	
	if(m_pwVF.m_centerIndex != null) {
		// Rebuilds the choice only when its item count differs from TYPE_MAX+1, so an unchanged
		// list keeps its selection.
		if(m_pwVF.TYPE_MAX != (m_lTypes.getItemCount()-1)) {
			m_lTypes.removeAll();
			for(i=0;i<=m_pwVF.TYPE_MAX;i++)
				m_lTypes.addItem(m_pwVF.TYPE_STRINGS[i]);
		}

		// select current singularity settings
		if(m_pwVF.m_centerIndex.getValue() >= 1 && m_pwVF.m_centers.getNumVertices()>0) {
			// Converts the 1-based m_centerIndex to the 0-based slot in the per-center parameter
			// arrays.
			int index=m_pwVF.m_centerIndex.getValue()-1;
			
			int type=m_pwVF.getCenterType(index);
			
			// Keeps the choice and the visible card in step with the type stored for the selected
			// center.
			PsPanel.select(m_lTypes, type);
			
			m_cards.show(m_pProperties,m_pwVF.TYPE_STRINGS[type]);
			// Each m_parameters[k] holds one parameter for all centers, and entry index is copied
			// into the shared inspector control. For example m_parameters[2] feeds m_slope, and
			// m_parameters[16] feeds m_1_zkPower.
			if(m_pwVF.m_centerInfluence!=null && m_pwVF.m_parameters[0]!=null)
				m_pwVF.m_centerInfluence.setValue(m_pwVF.m_parameters[0].getEntry(index));
			
			if(m_pwVF.m_angleStraight!=null && m_pwVF.m_parameters[1]!=null)
				m_pwVF.m_angleStraight.setValue(m_pwVF.m_parameters[1].getEntry(index));
			
			if(m_pwVF.m_slope!=null && m_pwVF.m_parameters[2]!=null)
				m_pwVF.m_slope.setValue(m_pwVF.m_parameters[2].getEntry(index));

			if(m_pwVF.m_principleA!=null && m_pwVF.m_parameters[3]!=null)
				m_pwVF.m_principleA.setValue(m_pwVF.m_parameters[3].getEntry(index));
			
			if(m_pwVF.m_principleB!=null && m_pwVF.m_parameters[4]!=null)
				m_pwVF.m_principleB.setValue(m_pwVF.m_parameters[4].getEntry(index));
			
			if(m_pwVF.m_angleExp!=null && m_pwVF.m_parameters[5]!=null)
				m_pwVF.m_angleExp.setValue(m_pwVF.m_parameters[5].getEntry(index));
			
			if(m_pwVF.m_slope2!=null && m_pwVF.m_parameters[6]!=null)
				m_pwVF.m_slope2.setValue(m_pwVF.m_parameters[6].getEntry(index));
			
			if(m_pwVF.m_xStretch!=null && m_pwVF.m_parameters[7]!=null)
				m_pwVF.m_xStretch.setValue(m_pwVF.m_parameters[7].getEntry(index));
			
			if(m_pwVF.m_yStretch!=null && m_pwVF.m_parameters[8]!=null)
				m_pwVF.m_yStretch.setValue(m_pwVF.m_parameters[8].getEntry(index));
			
			if(m_pwVF.m_rotation!=null && m_pwVF.m_parameters[9]!=null)
				m_pwVF.m_rotation.setValue(m_pwVF.m_parameters[9].getEntry(index));
			
			if(m_pwVF.m_sheer!=null && m_pwVF.m_parameters[10]!=null)
				m_pwVF.m_sheer.setValue(m_pwVF.m_parameters[10].getEntry(index));
			
			if(m_pwVF.m_decay!=null && m_pwVF.m_parameters[11]!=null)
				m_pwVF.m_decay.setValue(m_pwVF.m_parameters[11].getEntry(index));
			
			if(m_pwVF.m_decInner!=null && m_pwVF.m_parameters[12]!=null)
				m_pwVF.m_decInner.setValue(m_pwVF.m_parameters[12].getEntry(index));
			
			if(m_pwVF.m_zkFact!=null && m_pwVF.m_parameters[13]!=null)
				m_pwVF.m_zkFact.setValue(m_pwVF.m_parameters[13].getEntry(index));
			
			// The two powers are cast to int, which drops any fractional part, e.g. 2.7 becomes 2.
			if(m_pwVF.m_power!=null && m_pwVF.m_parameters[14]!=null)
				m_pwVF.m_power.setValue((int)m_pwVF.m_parameters[14].getEntry(index));
			
			if(m_pwVF.m_1_zkFact!=null && m_pwVF.m_parameters[15]!=null)
				m_pwVF.m_1_zkFact.setValue(m_pwVF.m_parameters[15].getEntry(index));
			
			if(m_pwVF.m_1_zkPower!=null && m_pwVF.m_parameters[16]!=null)
				m_pwVF.m_1_zkPower.setValue((int)m_pwVF.m_parameters[16].getEntry(index));
		}
	}
	
	// The instanceof test alone is false for null, so this branch runs only for point-set
	// geometry.
	if (m_pwVF.getGeometry() != null && m_pwVF.getGeometry() instanceof PgPointSet) {
		boolean update = false;
		PgPointSet pointSet = (PgPointSet)m_pwVF.getGeometry();
		
		int numVectorFields = pointSet.getNumVectorFields();
		
		// The list is rebuilt only when the count or any name differs, because removeAll would
		// drop the user's current selection.
		if (numVectorFields == m_lVectorFields.getItemCount()) {
			for (i = 0; i < numVectorFields; i++) {
				if (!m_lVectorFields.getItem(i).equals(pointSet.getVectorField(i).getName())) {
					update = true;
					break;
				}
			}
		}
		else 
			update = true;
		
		if (update) {
			m_lVectorFields.removeAll();
			
			for (i = 0; i < numVectorFields; i++) {
				m_lVectorFields.add(pointSet.getVectorField(i).getName());
			}
		}
		// Selection
		if (pointSet.getSelectedVectorField() != null) {
			// An index of -1 means the selected field was not found, and then the list selection
			// is left alone.
			int indexOfSelectedVF = pointSet.getIndexOfVectorField(pointSet.getSelectedVectorField());
			if(indexOfSelectedVF >= 0 ) {
				if (indexOfSelectedVF != m_lVectorFields.getSelectedIndex())
					m_lVectorFields.select(indexOfSelectedVF);
			}
		}
	}
	
	// This enabling overrides the one set at the top of the method, so the checkbox ends up
	// enabled only when a field exists on an element set. Convert also needs m_bAllowConvert.
	if (m_pwVF.m_VF != null && m_pwVF.m_pointSet instanceof PgElementSet) {
		PsPanel.setEnabled(m_cMakeTangential, true);
		PsPanel.setEnabled(m_bConvert, m_pwVF.m_bAllowConvert);
	}
	else {
		PsPanel.setEnabled(m_cMakeTangential, false);
		PsPanel.setEnabled(m_bConvert, false);
	}
	
	updateField();
	
	// Set last, so the checkbox shows the workshop flag after any enabling change.
	PsPanel.setState(m_cMakeTangential, m_pwVF.m_bMakeTangential);
	
	return true;
}

/**
 * Handle button events.
 */
public void actionPerformed(ActionEvent ae)
{
	// Button events before setParent are ignored.
	if(m_pwVF==null) {
		return;
	}
	Object source = ae.getSource();
	if(source==m_bAddSing) {
		// The new center takes the type currently chosen in the choice, and it is then selected as
		// the last center (count minus one), so the controls show it right after the update.
		int type= m_lTypes.getSelectedIndex();
		m_pwVF.addCenter(type);
		m_pwVF.selectCenter(m_pwVF.getNumCenters()-1);
		m_pwVF.update(m_pwVF);
	} else if(source==m_bRemoveSing) {
		// Removes whichever center the workshop reports as selected.
		m_pwVF.removeCenter(m_pwVF.getSelectedCenter());
		m_pwVF.update(m_pwVF);
	} else if(source==m_bClearSing) {
		m_pwVF.clearCenter();
		m_pwVF.update(m_pwVF);
	} else if(source==m_bConvert) {
		m_pwVF.convertToOtherBase();
		m_pwVF.update(m_pwVF);
	} else 
		super.actionPerformed(ae);
}

protected void updateField() {
	// getBasedOn returns 1 for element based and 0 for vertex based. Only the checkbox of the
	// current basis is enabled and checked, and any other value leaves both checkboxes unchanged.
	if (m_pwVF != null && m_pwVF.m_VF != null) {
		// 1: element based, 0: vertex based
		if (m_pwVF.m_VF.getBasedOn() == 1) {
			PsPanel.setState(m_cElementBased, true);
			PsPanel.setEnabled(m_cVertexBased, false);
			PsPanel.setEnabled(m_cElementBased, true);
			
		}
		else if (m_pwVF.m_VF.getBasedOn()  == 0) {
			PsPanel.setState(m_cVertexBased, true);
			PsPanel.setEnabled(m_cVertexBased, true);
			PsPanel.setEnabled(m_cElementBased, false);
		}
	}
}

/**
 * Only delegates to the superclass. The constructor calls it only for this exact class.
 */
public void init() {
	super.init();
}

}
