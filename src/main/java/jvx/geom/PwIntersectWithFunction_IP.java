package jvx.geom;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import jv.geom.PgElementSet;
import jv.object.PsConfig;
import jv.object.PsUpdateIf;
import jv.project.PvDisplayIf;

import jvx.project.PjWorkshop_IP;

/**
 * Info panel of workshop PwIntersectWithFunction and of PwClip: the function, its level, and the
 * buttons to split or clip the geometry at the level set.
 */
public class PwIntersectWithFunction_IP extends PjWorkshop_IP implements ActionListener {

	protected PwIntersectWithFunction m_pwIntersect;

	private TextField m_tFunction;
	private Panel m_levelPanel;
	private Button m_bSplit;
	private Button m_bClip;

	/** Constructor. */
	public PwIntersectWithFunction_IP() {
		setTitle(PsConfig.getMessage(48006));
		if (getClass() == PwIntersectWithFunction_IP.class)
			init();
	}

	/** Build the panel. */
	public void init() {
		super.init();
		Panel pFunction = new Panel(new BorderLayout(4, 0));
		pFunction.add(new Label(PsConfig.getMessage(54731)), BorderLayout.WEST);
		m_tFunction = new TextField(30);
		m_tFunction.addActionListener(this);
		pFunction.add(m_tFunction, BorderLayout.CENTER);
		add(pFunction);
		m_levelPanel = new Panel(new BorderLayout());
		add(m_levelPanel);
		Panel pButtons = new Panel(new FlowLayout(FlowLayout.CENTER));
		m_bSplit = new Button(PsConfig.getMessage(54732));
		m_bSplit.addActionListener(this);
		pButtons.add(m_bSplit);
		m_bClip = new Button(PsConfig.getMessage(54733));
		m_bClip.addActionListener(this);
		pButtons.add(m_bClip);
		add(pButtons);
	}

	/** Set the workshop, show its name as title (Clip or Intersect with Function) and its level slider. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_pwIntersect = (PwIntersectWithFunction)parent;
		setTitle(m_pwIntersect.getName());
		m_levelPanel.removeAll();
		m_levelPanel.add(m_pwIntersect.m_level.getInfoPanel(), BorderLayout.CENTER);
		m_levelPanel.validate();
	}

	/** Show the function of the workshop. */
	public boolean update(Object event) {
		if (event == m_pwIntersect) {
			String function = m_pwIntersect.getFunction();
			if (function != null && !function.equals(m_tFunction.getText()))
				m_tFunction.setText(function);
			return true;
		}
		return super.update(event);
	}

	/** A new expression cuts again; split shows the upper part beside the lower one; clip keeps it. */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == m_tFunction) {
			m_pwIntersect.m_function.setExpression(m_tFunction.getText());
			m_pwIntersect.m_function.update(m_pwIntersect.m_function);
		} else if (source == m_bSplit) {
			PgElementSet upper = m_pwIntersect.splitAtFunction();
			for (Enumeration en = m_pwIntersect.getGeometry().getDisplays(); en.hasMoreElements(); )
				((PvDisplayIf)en.nextElement()).addGeometry(upper);
			m_pwIntersect.getGeometry().update(m_pwIntersect.getGeometry());
		} else if (source == m_bClip) {
			m_pwIntersect.clipAtFunction(true);
			m_pwIntersect.getGeometry().update(m_pwIntersect.getGeometry());
		} else
			super.actionPerformed(e);
	}

	/** Get the notice text of this panel. */
	public String getNotice() {
		return PsConfig.getMessage(54734);
	}

	/** Dimension of the panel. */
	public Dimension getDialogSize() {
		return new Dimension(420, 300);
	}
}
