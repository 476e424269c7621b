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
import jv.object.PsDialog;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Info panel of workshop PwLocalButterfly: how elements are marked (by hand, by curvature or by
 * area), the sliders of curvature tolerance, steps and percentage, and the refine buttons.
 */
public class PwLocalButterfly_IP extends PjWorkshop_IP implements ActionListener, ItemListener {

	protected PwLocalButterfly m_pwButterfly;

	private Checkbox m_cHand;
	private Checkbox m_cCurvature;
	private Checkbox m_cArea;
	private Panel m_sliderPanel;
	private Button m_bRefine;
	private Button m_bRefineCurvature;
	private Button m_bUnselect;

	/** Constructor. */
	public PwLocalButterfly_IP() {
		setTitle(PsConfig.getMessage(54433));
		if (getClass() == PwLocalButterfly_IP.class)
			init();
	}

	/** Build the panel. */
	public void init() {
		super.init();
		Panel pMark = new Panel(new GridLayout(1, 3));
		CheckboxGroup group = new CheckboxGroup();
		m_cHand = new Checkbox(PsConfig.getMessage(54715), group, true);
		m_cCurvature = new Checkbox(PsConfig.getMessage(54716), group, false);
		m_cArea = new Checkbox(PsConfig.getMessage(54717), group, false);
		m_cHand.addItemListener(this);
		m_cCurvature.addItemListener(this);
		m_cArea.addItemListener(this);
		pMark.add(m_cHand);
		pMark.add(m_cCurvature);
		pMark.add(m_cArea);
		add(pMark);
		m_sliderPanel = new Panel(new GridLayout(3, 1));
		add(m_sliderPanel);
		Panel pButtons = new Panel(new FlowLayout(FlowLayout.CENTER));
		m_bRefine = new Button(PsConfig.getMessage(54712));
		m_bRefineCurvature = new Button(PsConfig.getMessage(54713));
		m_bUnselect = new Button(PsConfig.getMessage(54714));
		m_bRefine.addActionListener(this);
		m_bRefineCurvature.addActionListener(this);
		m_bUnselect.addActionListener(this);
		pButtons.add(m_bRefine);
		pButtons.add(m_bRefineCurvature);
		pButtons.add(m_bUnselect);
		add(pButtons);
	}

	/** Set the workshop and show its sliders. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_pwButterfly = (PwLocalButterfly)parent;
		m_sliderPanel.removeAll();
		m_sliderPanel.add(m_pwButterfly.m_tolerance.getInfoPanel());
		m_sliderPanel.add(m_pwButterfly.m_maxNumSteps.getInfoPanel());
		m_sliderPanel.add(m_pwButterfly.m_percentage.getInfoPanel());
		m_sliderPanel.validate();
	}

	/** Refresh the marking choice when the workshop changes. */
	public boolean update(Object event) {
		if (event == m_pwButterfly) {
			PsPanel.setState(m_cHand, m_pwButterfly.m_markBy == PwLocalButterfly.HAND);
			PsPanel.setState(m_cCurvature, m_pwButterfly.m_markBy == PwLocalButterfly.CURVATURE);
			PsPanel.setState(m_cArea, m_pwButterfly.m_markBy == PwLocalButterfly.AREA);
			return true;
		}
		return super.update(event);
	}

	/** Choose how elements are marked, and mark them so. */
	public void itemStateChanged(ItemEvent e) {
		Object source = e.getSource();
		if (source == m_cHand) {
			m_pwButterfly.m_markBy = PwLocalButterfly.HAND;
		} else if (source == m_cCurvature) {
			m_pwButterfly.m_markBy = PwLocalButterfly.CURVATURE;
			m_pwButterfly.update(m_pwButterfly.m_tolerance);
		} else if (source == m_cArea) {
			m_pwButterfly.m_markBy = PwLocalButterfly.AREA;
			m_pwButterfly.update(m_pwButterfly.m_percentage);
		}
	}

	/** Refine, refine by curvature or unselect; pass the dialog buttons to the superclass. */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == m_bRefine)
			m_pwButterfly.refine();
		else if (source == m_bRefineCurvature)
			m_pwButterfly.refineByCurvature();
		else if (source == m_bUnselect)
			m_pwButterfly.unselectAllElements();
		else {
			super.actionPerformed(e);
			return;
		}
		m_pwButterfly.update(m_pwButterfly);
	}

	/** OK, Reset and Close. */
	protected int getDialogButtons() {
		return super.getDialogButtons() | PsDialog.BUTTON_RESET;
	}

	/** Get the notice text of this panel. */
	public String getNotice() {
		return PsConfig.getMessage(54718);
	}

	/** Dimension of the panel. */
	public Dimension getDialogSize() {
		return new Dimension(420, 360);
	}
}
