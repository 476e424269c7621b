package vgp.vector.vectorField;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.project.PjProject_IP;

/**
 * Info panel of PjVectorField: the import panel of its model, the length and discretisation of
 * the integral curve, the method and order of the solver, and the LIC texture with its size, the
 * button starting and stopping it and the time it took. The button and the time label are single
 * components of the project, so they sit in the first panel made.
 */
public class PjVectorField_IP extends PjProject_IP implements ItemListener {

	protected PjVectorField m_project;
	protected Choice m_cMethod;
	protected Checkbox m_cFast;

	/** Names of the methods, at the index of the method constant minus 1. */
	protected static final String[] METHODS = {"Projection", "Geodesic angle", "Unfolding", "Translation"};

	/** Create the panel. */
	public PjVectorField_IP() {
		super();
		if (getClass() == PjVectorField_IP.class)
			init();
	}

	/** Build the method choice and the fast checkbox. */
	public void init() {
		super.init();
		m_cMethod = new Choice();
		for (int i = 0; i < METHODS.length; i++)
			m_cMethod.add(METHODS[i]);
		m_cMethod.addItemListener(this);
		m_cFast = new Checkbox("Fast (first order)", false);
		m_cFast.addItemListener(this);
	}

	/** Set the project and add its controls, replacing those of another project. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		// A named inspector gets its parent twice, when it is made and when it is registered.
		if (parent == m_project)
			return;
		m_project = (PjVectorField)parent;
		removeAll();
		addTitle("Straightest Vector Fields");
		add(m_project.m_import.newInspector("_IP"));
		addLine(1);
		add(new Label("Click on the surface to start a curve."));
		add(m_project.m_length.newInspector("_IP"));
		add(m_project.m_discr.newInspector("_IP"));
		Panel method = new Panel(new BorderLayout(4, 0));
		method.add(new Label("Method"), BorderLayout.WEST);
		method.add(m_cMethod, BorderLayout.CENTER);
		add(method);
		add(m_cFast);
		addLine(1);
		add(m_project.m_LICSize.newInspector("_IP"));
		// The button and the label go to the first panel, since a component sits in one container.
		if (m_project.m_LICButton.getParent() == null) {
			Panel lic = new Panel(new BorderLayout(4, 0));
			lic.add(m_project.m_LICButton, BorderLayout.WEST);
			lic.add(m_project.m_time, BorderLayout.CENTER);
			add(lic);
		}
		update(m_project);
		validate();
	}

	/** Show the method and order of the project. */
	public boolean update(Object event) {
		if (event != m_project || m_project == null)
			return super.update(event);
		if (m_project.m_method >= 1 && m_project.m_method <= METHODS.length
			&& m_cMethod.getSelectedIndex() != m_project.m_method - 1)
			m_cMethod.select(m_project.m_method - 1);
		PsPanel.setState(m_cFast, m_project.m_fast);
		return true;
	}

	/** Set the chosen method or order in the project, which recomputes the curve. */
	public void itemStateChanged(ItemEvent event) {
		if (m_project == null)
			return;
		if (event.getSource() == m_cMethod)
			m_project.setMethod(m_cMethod.getSelectedIndex() + 1);
		else if (event.getSource() == m_cFast)
			m_project.setFast(m_cFast.getState());
		m_project.update(m_project);
	}
}
