package jvx.geom;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.number.PdVector_IP;
import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Info panel of workshop PwIntersectElementSet: the normal and level of the plane, and whether
 * the elements are cut and the pieces separated.
 */
public class PwIntersectElementSet_IP extends PjWorkshop_IP implements ItemListener {

	protected PwIntersectElementSet m_pwIntersect;

	private PdVector_IP m_normalPanel;
	private Panel m_levelPanel;
	private Checkbox m_cCut;
	private Checkbox m_cFractionize;

	/** Constructor. */
	public PwIntersectElementSet_IP() {
		setTitle(PsConfig.getMessage(51033));
		if (getClass() == PwIntersectElementSet_IP.class)
			init();
	}

	/** Build the panel. */
	public void init() {
		super.init();
		add(new Label(PsConfig.getMessage(54735)));
		m_normalPanel = new PdVector_IP();
		m_normalPanel.setParent(this);
		add(m_normalPanel);
		m_levelPanel = new Panel(new BorderLayout());
		add(m_levelPanel);
		Panel pOptions = new Panel(new GridLayout(1, 2));
		m_cCut = new Checkbox(PsConfig.getMessage(54736), false);
		m_cCut.addItemListener(this);
		pOptions.add(m_cCut);
		m_cFractionize = new Checkbox(PsConfig.getMessage(54737), false);
		m_cFractionize.addItemListener(this);
		pOptions.add(m_cFractionize);
		add(pOptions);
	}

	/** Set the workshop, show its plane and cut. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_pwIntersect = (PwIntersectElementSet)parent;
		m_normalPanel.setVector(m_pwIntersect.getNormal());
		m_levelPanel.removeAll();
		m_levelPanel.add(m_pwIntersect.m_planeLevel.getInfoPanel(), BorderLayout.CENTER);
		m_levelPanel.validate();
		m_pwIntersect.update(m_pwIntersect.m_planeLevel);
	}

	/** An edited normal cuts again; a workshop change refreshes the panel. */
	public boolean update(Object event) {
		if (event == m_normalPanel) {
			m_pwIntersect.computePlaneBounds();
			return m_pwIntersect.update(m_pwIntersect.m_planeLevel);
		} else if (event == m_pwIntersect) {
			m_normalPanel.update(m_pwIntersect.getNormal());
			PsPanel.setState(m_cCut, m_pwIntersect.m_bCutElements[0]);
			PsPanel.setState(m_cFractionize, m_pwIntersect.m_bFractionize[0]);
			m_cFractionize.setEnabled(m_pwIntersect.m_bCutElements[0]);
			return true;
		}
		return super.update(event);
	}

	/** Switch cutting and separating, and cut again. */
	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == m_cCut)
			m_pwIntersect.m_bCutElements[0] = m_cCut.getState();
		else if (e.getSource() == m_cFractionize)
			m_pwIntersect.m_bFractionize[0] = m_cFractionize.getState();
		m_pwIntersect.update(m_pwIntersect.m_planeLevel);
	}

	/** Get the notice text of this panel. */
	public String getNotice() {
		return PsConfig.getMessage(54738);
	}

	/** Dimension of the panel. */
	public Dimension getDialogSize() {
		return new Dimension(400, 360);
	}
}
