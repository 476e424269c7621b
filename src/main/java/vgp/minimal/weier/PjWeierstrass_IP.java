package vgp.minimal.weier;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import jv.object.PsObject;
import jv.object.PsUpdateIf;
import jv.project.PjProject_IP;

/**
 * Info panel of PjWeierstrass: the sliders of the descriptor, and the user reflections it
 * offers: the part to mirror, its boundary and the type of reflection, added as a new part.
 */
public class PjWeierstrass_IP extends PjProject_IP implements ActionListener {

	protected PjWeierstrass m_project;
	protected Choice m_cPart, m_cBnd, m_cType;
	protected Button m_bAdd;

	/** Names of the boundaries in the order of their numbers. */
	protected static final String[] BOUNDARIES = {"v = min", "u = max", "v = max", "u = min"};
	/** Names of the reflection types in the order of their numbers. */
	protected static final String[] TYPES = {"Mirror in plane", "Half turn about line"};

	/** Create the panel. */
	public PjWeierstrass_IP() {
		super();
		if (getClass() == PjWeierstrass_IP.class)
			init();
	}

	/** Build the reflection controls. */
	public void init() {
		super.init();
		m_cPart = new Choice();
		m_cBnd = new Choice();
		for (int i = 0; i < BOUNDARIES.length; i++)
			m_cBnd.add(BOUNDARIES[i]);
		m_cType = new Choice();
		for (int i = 0; i < TYPES.length; i++)
			m_cType.add(TYPES[i]);
		m_bAdd = new Button("Add Reflection");
		m_bAdd.addActionListener(this);
	}

	/** Set the project and add the sliders of its descriptor and the reflection controls. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		// A named inspector gets its parent twice, when it is made and when it is registered.
		if (parent == m_project)
			return;
		m_project = (PjWeierstrass)parent;
		removeAll();
		addTitle("Minimal Surface: " + m_project.m_descr.getName());
		for (int i = 0; i < m_project.m_descr.m_parm.size(); i++)
			add(((PsObject)m_project.m_descr.m_parm.elementAt(i)).newInspector("_IP"));
		addLine(1);
		addSubTitle("Reflection");
		Panel rows = new Panel(new GridLayout(3, 2, 4, 2));
		rows.add(new Label("Part"));
		rows.add(m_cPart);
		rows.add(new Label("Boundary"));
		rows.add(m_cBnd);
		rows.add(new Label("Type"));
		rows.add(m_cType);
		add(rows);
		Panel button = new Panel(new BorderLayout());
		button.add(m_bAdd, BorderLayout.EAST);
		add(button);
		update(m_project);
		validate();
	}

	/** Offer every part of the project for reflection. */
	public boolean update(Object event) {
		if (event != m_project || m_project == null)
			return super.update(event);
		int num = m_project.m_part.length;
		if (m_cPart.getItemCount() != num) {
			int sel = m_cPart.getSelectedIndex();
			m_cPart.removeAll();
			for (int i = 0; i < num; i++)
				m_cPart.add(String.valueOf(i));
			m_cPart.select(Math.max(0, Math.min(sel, num - 1)));
		}
		return true;
	}

	/** Add the chosen reflection to the descriptor, which makes the project recompute. */
	public void actionPerformed(ActionEvent event) {
		if (m_project == null || event.getSource() != m_bAdd)
			return;
		PgWeierstrassDescr descr = m_project.m_descr;
		descr.setReflectPartNr(m_cPart.getSelectedIndex());
		descr.setPartBndNr(m_cBnd.getSelectedIndex());
		descr.setReflectType(m_cType.getSelectedIndex());
		descr.newReflection();
		descr.update(null);
	}
}
