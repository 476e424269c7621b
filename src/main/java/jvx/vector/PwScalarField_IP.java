package jvx.vector;

import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;

import jv.object.PsConfig;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Info panel of the scalar field: the expression in x, y and z, applied by the return key.
 */
public class PwScalarField_IP extends PjWorkshop_IP {

	protected PwScalarField m_scalarField;
	/** Expression of the field. */
	protected TextField m_expression;

	/** Create the panel. */
	public PwScalarField_IP() {
		super();
		setTitle(PsConfig.getMessage(51086));
		if (getClass() == PwScalarField_IP.class)
			init();
	}

	/** Lay out the expression field. */
	public void init() {
		super.init();
		Panel pnl = new Panel(new FlowLayout(FlowLayout.LEFT));
		pnl.add(new Label(PsConfig.getMessage(54886)));
		m_expression = new TextField(30);
		m_expression.addActionListener(this);
		pnl.add(m_expression);
		add(pnl);
	}

	/** Set the workshop. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_scalarField = (PwScalarField)parent;
	}

	/** Show the expression of the workshop. */
	public boolean update(Object event) {
		if (event == m_scalarField) {
			if (!m_expression.getText().equals(m_scalarField.m_function.getExpression()))
				m_expression.setText(m_scalarField.m_function.getExpression());
			return true;
		}
		return super.update(event);
	}

	/** Apply a new expression; pass the dialog buttons on. */
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == m_expression) {
			m_scalarField.m_function.setExpression(m_expression.getText());
			m_scalarField.m_function.update(null);
		} else
			super.actionPerformed(event);
	}
}
