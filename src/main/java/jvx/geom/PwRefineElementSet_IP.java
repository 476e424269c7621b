package jvx.geom;

import java.awt.Button;
import java.awt.Checkbox;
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
 * Info panel of workshop PwRefineElementSet: one button per refinement scheme, undo of the last
 * refinement and the control grid switch.
 */
public class PwRefineElementSet_IP extends PjWorkshop_IP implements ActionListener, ItemListener {

	protected PwRefineElementSet m_pwRefine;

	/** Buttons of the schemes, indexed by the REFINE_ ids. */
	private Button[] m_bScheme;
	private Button m_bUndo;
	private Checkbox m_cControlGrid;

	/** Constructor. */
	public PwRefineElementSet_IP() {
		setTitle(PsConfig.getMessage(48011));
		if (getClass() == PwRefineElementSet_IP.class)
			init();
	}

	/** Build the panel. */
	public void init() {
		super.init();
		Panel pSchemes = new Panel(new GridLayout(5, 2));
		m_bScheme = new Button[9];
		for (int i = 0; i < m_bScheme.length; i++) {
			m_bScheme[i] = new Button(PsConfig.getMessage(54719 + i));
			m_bScheme[i].addActionListener(this);
			pSchemes.add(m_bScheme[i]);
		}
		add(pSchemes);
		Panel pBottom = new Panel(new FlowLayout(FlowLayout.CENTER));
		m_bUndo = new Button(PsConfig.getMessage(54728));
		m_bUndo.addActionListener(this);
		pBottom.add(m_bUndo);
		m_cControlGrid = new Checkbox(PsConfig.getMessage(54729), false);
		m_cControlGrid.addItemListener(this);
		pBottom.add(m_cControlGrid);
		add(pBottom);
	}

	/** Set the workshop. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_pwRefine = (PwRefineElementSet)parent;
	}

	/** Refresh the control grid switch, which needs a display. */
	public boolean update(Object event) {
		if (event == m_pwRefine) {
			m_cControlGrid.setEnabled(m_pwRefine.getDisplay() != null);
			PsPanel.setState(m_cControlGrid, m_pwRefine.isShowingControlGrid());
			return true;
		}
		return super.update(event);
	}

	/** Show or hide the control grid. */
	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == m_cControlGrid && m_pwRefine.getDisplay() != null) {
			m_pwRefine.showControlGrid(m_cControlGrid.getState());
			m_pwRefine.update(m_pwRefine);
		}
	}

	/** Refine by the chosen scheme or undo; pass the dialog buttons to the superclass. */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == m_bUndo) {
			m_pwRefine.undo();
			m_pwRefine.update(m_pwRefine);
			return;
		}
		for (int i = 0; i < m_bScheme.length; i++) {
			if (source != m_bScheme[i])
				continue;
			switch (i) {
			case PwRefineElementSet.REFINE_GLOBAL_INTO_FOUR: m_pwRefine.refineGlobalIntoFour(); break;
			case PwRefineElementSet.REFINE_RIVARA: m_pwRefine.refineRivara(); break;
			case PwRefineElementSet.REFINE_DOO_SABIN: m_pwRefine.refineDooSabin(); break;
			case PwRefineElementSet.REFINE_BUTTERFLY: m_pwRefine.refineButterfly(); break;
			case PwRefineElementSet.REFINE_QUADRISECTION: m_pwRefine.refineQuadrisection(); break;
			case PwRefineElementSet.REFINE_CATMULL_CLARK: m_pwRefine.refineCatmullClark(); break;
			case PwRefineElementSet.REFINE_LOOP: m_pwRefine.refineLoop(); break;
			case PwRefineElementSet.REFINE_SQRT3: m_pwRefine.refineSqrt3(); break;
			default: m_pwRefine.refineSqrt2(); break;
			}
			m_pwRefine.update(m_pwRefine);
			return;
		}
		super.actionPerformed(e);
	}

	/** OK, Reset and Close. */
	protected int getDialogButtons() {
		return super.getDialogButtons() | PsDialog.BUTTON_RESET;
	}

	/** Get the notice text of this panel. */
	public String getNotice() {
		return PsConfig.getMessage(54730);
	}

	/** Dimension of the panel. */
	public Dimension getDialogSize() {
		return new Dimension(400, 320);
	}
}
