/*
 * Builds the settings panel of the simplify workshop: a percent or absolute choice, a slot for the
 * workshop's target slider, seven option boxes, a read-only element count and the simplify button.
 * setParent links panel and workshop in both directions and fills the slider slot, so it must run
 * before any listener or update call, since they all use m_pwSimplify. Box changes go straight to
 * workshop setters, and update copies the workshop's state back into the boxes and the count
 * field.
 */
package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.object.PsConfig;
import jv.object.PsDialog;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Info panel of workshop PwSimplify: the target number of elements, in percent or absolute,
 * the options of the edge collapse and the simplify button.
 */
public class PwSimplify_IP extends PjWorkshop_IP implements ActionListener, ItemListener {

	/**
	 * Null until setParent is called.
	 */
	protected PwSimplify m_pwSimplify;
	/** Current number of elements, written by the workshop while it simplifies. */
	protected TextField m_tNumEl;

	private Checkbox m_cPercent;
	private Checkbox m_cAbsolute;
	private Checkbox m_cKeepBoundary;
	private Checkbox m_cKeepMarked;
	private Checkbox m_cCheckNormals;
	private Checkbox m_cCheckAngles;
	private Checkbox m_cForce;
	private Checkbox m_cFlipEdges;
	private Checkbox m_cShowNum;
	private Button m_bSimplify;
	private Panel m_sliderPanel;

	/** Constructor. */
	public PwSimplify_IP() {
		setTitle(PsConfig.getMessage(48013));
		// Only the exact class calls init here, so a subclass can call init itself once its own
		// constructor has run, and init does not run twice.
		if (getClass() == PwSimplify_IP.class)
			init();
	}

	/** Build the panel. */
	public void init() {
		super.init();
		Panel pType = new Panel(new GridLayout(1, 2));
		// The group makes percent and absolute exclusive; absolute starts selected.
		CheckboxGroup group = new CheckboxGroup();
		m_cPercent = new Checkbox(PsConfig.getMessage(54707), group, false);
		m_cPercent.addItemListener(this);
		pType.add(m_cPercent);
		m_cAbsolute = new Checkbox(PsConfig.getMessage(54708), group, true);
		m_cAbsolute.addItemListener(this);
		pType.add(m_cAbsolute);
		add(pType);
		// Stays empty until setParent adds the workshop's slider.
		m_sliderPanel = new Panel(new GridLayout(1, 1));
		add(m_sliderPanel);

		// Seven boxes in a 4 x 2 grid leave the last cell empty.
		Panel pOptions = new Panel(new GridLayout(4, 2));
		m_cKeepBoundary = addCheckbox(pOptions, 54700);
		m_cKeepMarked = addCheckbox(pOptions, 54701);
		m_cCheckNormals = addCheckbox(pOptions, 54702);
		m_cCheckAngles = addCheckbox(pOptions, 54703);
		m_cForce = addCheckbox(pOptions, 54704);
		m_cFlipEdges = addCheckbox(pOptions, 54705);
		m_cShowNum = addCheckbox(pOptions, 54706);
		add(pOptions);

		Panel pNum = new Panel(new FlowLayout(FlowLayout.CENTER));
		pNum.add(new Label(PsConfig.getMessage(54710)));
		m_tNumEl = new TextField(8);
		// Read-only, because the workshop writes the count here while it simplifies.
		m_tNumEl.setEditable(false);
		pNum.add(m_tNumEl);
		m_bSimplify = new Button(PsConfig.getMessage(54709));
		m_bSimplify.addActionListener(this);
		pNum.add(m_bSimplify);
		add(pNum);
	}

	/**
	 * Each box starts unchecked and reports to itemStateChanged, which tells the boxes apart by
	 * identity.
	 */
	private Checkbox addCheckbox(Panel panel, int msg) {
		Checkbox box = new Checkbox(PsConfig.getMessage(msg), false);
		box.addItemListener(this);
		panel.add(box);
		return box;
	}

	/** Set the workshop, which writes the element count into this panel while simplifying. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		// The parent must be a PwSimplify, else the cast throws ClassCastException.
		m_pwSimplify = (PwSimplify)parent;
		// Back reference through which the workshop reaches m_tNumEl.
		m_pwSimplify.m_infoPanel = this;
		// Clearing first means a repeated setParent replaces the slider instead of adding a second
		// one.
		m_sliderPanel.removeAll();
		m_sliderPanel.add(m_pwSimplify.m_targetNumber.getInfoPanel());
		// Lays out the slot again after its child was swapped.
		m_sliderPanel.validate();
	}

	/** Refresh the options and the element count when the workshop changes. */
	public boolean update(Object event) {
		// Only events from the workshop itself refresh the panel; any other event goes to the
		// superclass.
		if (event == m_pwSimplify) {
			PsPanel.setState(m_cPercent, m_pwSimplify.m_sliderType == PwSimplify.PERCENT_SLIDER);
			PsPanel.setState(m_cAbsolute, m_pwSimplify.m_sliderType == PwSimplify.ABSOLUTE_SLIDER);
			PsPanel.setState(m_cKeepBoundary, m_pwSimplify.isEnabledKeepBoundary());
			PsPanel.setState(m_cKeepMarked, m_pwSimplify.isEnabledKeepMarkedVertices());
			PsPanel.setState(m_cCheckNormals, m_pwSimplify.isEnabledCheckNormals());
			PsPanel.setState(m_cCheckAngles, m_pwSimplify.isEnabledCheckAngles());
			PsPanel.setState(m_cForce, m_pwSimplify.isEnabledForceSimplify());
			PsPanel.setState(m_cFlipEdges, m_pwSimplify.isEnabledFlipEdges());
			PsPanel.setState(m_cShowNum, m_pwSimplify.isShowingNumTriangles());
			// With no geometry the count keeps its old text; otherwise the geometry is cast to an
			// element set.
			if (m_pwSimplify.getGeometry() != null)
				m_tNumEl.setText(String.valueOf(((jv.geom.PgElementSet)m_pwSimplify.getGeometry()).getNumElements()));
			return true;
		}
		return super.update(event);
	}

	/** Pass the options to the workshop. */
	public void itemStateChanged(ItemEvent e) {
		Object source = e.getSource();
		if (source == m_cPercent)
			m_pwSimplify.setSliderType(PwSimplify.PERCENT_SLIDER);
		else if (source == m_cAbsolute)
			m_pwSimplify.setSliderType(PwSimplify.ABSOLUTE_SLIDER);
		else if (source == m_cKeepBoundary)
			m_pwSimplify.setEnabledKeepBoundary(m_cKeepBoundary.getState());
		else if (source == m_cKeepMarked)
			m_pwSimplify.setEnabledKeepMarkedVertices(m_cKeepMarked.getState());
		else if (source == m_cCheckNormals)
			m_pwSimplify.setEnabledCheckNormals(m_cCheckNormals.getState());
		else if (source == m_cCheckAngles)
			m_pwSimplify.setEnabledCheckAngles(m_cCheckAngles.getState());
		else if (source == m_cForce)
			m_pwSimplify.setEnabledForceSimplify(m_cForce.getState());
		else if (source == m_cFlipEdges)
			m_pwSimplify.setEnabledFlipEdges(m_cFlipEdges.getState());
		else if (source == m_cShowNum) {
			// The workshop is then updated with itself as the event, the same event this panel's
			// update answers by refreshing.
			m_pwSimplify.showNumTriangles(m_cShowNum.getState());
			m_pwSimplify.update(m_pwSimplify);
		}
	}

	/** Simplify on the button, pass the dialog buttons to the superclass. */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == m_bSimplify) {
			// Updating the workshop with itself as the event, as update here expects, carries the
			// new element count to the panel.
			m_pwSimplify.simplify();
			m_pwSimplify.update(m_pwSimplify);
			// Returning keeps the superclass from handling the simplify button.
			return;
		}
		super.actionPerformed(e);
	}

	/** OK, Reset and Close. */
	protected int getDialogButtons() {
		// Adds Reset to whatever buttons the superclass already offers.
		return super.getDialogButtons() | PsDialog.BUTTON_RESET;
	}

	/** Get the notice text of this panel. */
	public String getNotice() {
		return PsConfig.getMessage(54711);
	}

	/** Dimension of the panel. */
	public Dimension getDialogSize() {
		return new Dimension(420, 380);
	}
}
