/*
 * Control panel for an ellipse project. It builds a bounds area plus view and fit controls in
 * init(), then fills the bounds area from the parent project in setParent(). The three view
 * checkboxes share one CheckboxGroup, so they act as radio buttons that switch the project between
 * the billard, unrolled and surface views. The Auto Fit checkbox and the Fit and Reset buttons
 * forward to the same project. Both listeners do nothing until setParent has stored the project.
 */
package vgp.discrete.ellipse;

import java.awt.CheckboxGroup;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.object.PsUpdateIf;
import jv.project.PjProject_IP;

public class PjEllipse_IP extends PjProject_IP
		implements ActionListener, ItemListener {

	/**
	 * Set only in setParent by casting the parent; null before that, which both listeners test
	 * for.
	 */
	protected PjEllipse			m_pjEllipse;
	protected java.awt.Label	m_lEquation;
	protected java.awt.Button  m_bReset, m_bFit;

	protected java.awt.Checkbox m_cBillard,	m_cUnrolled, m_cRotated, m_cAutofit;
	protected CheckboxGroup 	m_gGroup;
	protected Panel			m_pBounds;

	/** Construct a default integral panel.
	 */
	public PjEllipse_IP() {
		// init() runs here only when the runtime class is exactly this class, so a subclass
		// constructor must call init() itself and init() never runs twice.
		if (getClass() == PjEllipse_IP.class)
				init();
	}


	/** Checks for changes in a checkbox.
	  */
	public void itemStateChanged(ItemEvent event) {
		if (m_pjEllipse == null)
			return;
		Object	source = event.getSource();

		// Only SELECTED events switch the view, so the grouped checkboxes trigger at most one show
		// call per user choice.
		if (source == m_cBillard && event.getStateChange() ==
					ItemEvent.SELECTED) {
			m_pjEllipse.showBillard();
		} else if (source == m_cUnrolled && event.getStateChange() ==
					ItemEvent.SELECTED) {
			m_pjEllipse.showUnrolled();
		} else if (source == m_cRotated && event.getStateChange() ==
					ItemEvent.SELECTED) {
			m_pjEllipse.showSurface();
		} else if (source == m_cAutofit) {
			if (m_cAutofit.getState())
				m_pjEllipse.setAutoFit(true);
			else
				m_pjEllipse.setAutoFit(false);
		}
	}

	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_pjEllipse =(PjEllipse) parent;
		// m_pBounds exists only after init(), so init() must run before setParent; the order of
		// these adds fixes the row order in the five-row grid.
		m_pBounds.add(m_pjEllipse.m_firstDir.getInfoPanel());
		m_pBounds.add(m_pjEllipse.m_a.getInfoPanel());
		m_pBounds.add(m_pjEllipse.m_b.getInfoPanel());
		m_pBounds.add(m_pjEllipse.m_steps.getInfoPanel());
		m_pBounds.add(m_pjEllipse.m_rotdiscr.getInfoPanel());
	}

	public boolean update(Object event) {
		// Only an event naming this panel's own project refreshes the title; all other events go
		// to the superclass.
		if (m_pjEllipse == event) {
			setTitle(m_pjEllipse.getName());
			return true;
		}
		return super.update(event);
	}

	public void actionPerformed(ActionEvent eve) {
		if (m_pjEllipse == null)
			return;
		Object	source = eve.getSource();
		if (source == m_bReset) {
			// Reset re-initialises and recomputes the project, pushes an update to each of the six
			// geometries, and only then fits the displays to the new data.
			m_pjEllipse.init();
			m_pjEllipse.compute();
			m_pjEllipse.m_poly.update(null);
			m_pjEllipse.m_ellipse.update(null);
			m_pjEllipse.m_rolled.update(null);
			m_pjEllipse.m_unrolled.update(null);
			m_pjEllipse.m_focus.update(null);
			m_pjEllipse.m_rotated.update(null);
			m_pjEllipse.fitDisplays();
		} else if (source == m_bFit) {
			// Fit runs the other way round: it fits the displays first and then updates the same
			// six geometries.
			m_pjEllipse.fitDisplays();
			m_pjEllipse.m_poly.update(null);
			m_pjEllipse.m_ellipse.update(null);
			m_pjEllipse.m_rolled.update(null);
			m_pjEllipse.m_unrolled.update(null);
			m_pjEllipse.m_focus.update(null);
			m_pjEllipse.m_rotated.update(null);
		}
	}


  	public void init() {
  		super.init();

		// Empty title placeholder; update() replaces it with the project name once the project
		// reports a change.
		this.addTitle("");

		// a horizontal line separator
		addLine(1);
		// Five rows, one for each parameter info panel that setParent adds.
		m_pBounds = new Panel();
		m_pBounds.setLayout(new GridLayout(5,1));
		add(m_pBounds);
		// a horizontal line separator
		addLine(1);

		Panel	p1 = new Panel();
		p1.setLayout(new GridLayout(2,1));
		add(p1);
		m_gGroup = new CheckboxGroup();
		m_cBillard = new java.awt.Checkbox
				("Show Elliptic Billard", m_gGroup, true);
		m_cBillard.addItemListener(this);
		p1.add(m_cBillard);
		m_cUnrolled = new java.awt.Checkbox
				("Show Unrolled Curve", m_gGroup, false);
		m_cUnrolled.addItemListener(this);
		p1.add(m_cUnrolled);
		m_cRotated = new java.awt.Checkbox
				("Show Surface", m_gGroup, false);
		m_cRotated.addItemListener(this);
		p1.add(m_cRotated);


		// a horizontal line separator
		addLine(1);

		Panel	p2 = new Panel();
		p2.setLayout(new GridLayout(2,1));
		Panel	p3 = new Panel();
		p3.setLayout(new FlowLayout(FlowLayout.CENTER));
		add(p2);
		m_cAutofit = new java.awt.Checkbox("Auto Fit",true);
		m_cAutofit.addItemListener(this);
		p2.add(m_cAutofit);
		p2.add(p3);
		m_bFit = new java.awt.Button("Fit");
		m_bFit.addActionListener(this);
		p3.add(m_bFit);
		m_bReset = new java.awt.Button("Reset");
		m_bReset.addActionListener(this);
		p3.add(m_bReset);
	}
}
