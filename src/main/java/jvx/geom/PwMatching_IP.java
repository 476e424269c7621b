package jvx.geom;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;

import jv.object.PsConfig;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Panel of the triangle matching: the number of triangles and pairs, and a button joining pairs.
 */
public class PwMatching_IP extends PjWorkshop_IP {

	protected PwMatching m_pwMatching;
	/** Number of triangles and pairs. */
	protected Label m_lPairs;
	/** Button joining the pairs to quadrilaterals. */
	protected Button m_bMatch;

	/** Create the panel. */
	public PwMatching_IP() {
		super();
		if (getClass() == PwMatching_IP.class)
			init();
	}

	/** Build the panel. */
	public void init() {
		super.init();
		setTitle(PsConfig.getMessage(51085));
		m_lPairs = new Label("");
		add(m_lPairs);
		Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
		m_bMatch = new Button("Match");
		m_bMatch.addActionListener(this);
		buttons.add(m_bMatch);
		add(buttons);
	}

	/** Set the workshop. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_pwMatching = (PwMatching)parent;
	}

	/** Show the number of triangles and pairs. */
	public boolean update(Object event) {
		if (event == m_pwMatching && m_pwMatching != null && m_pwMatching.m_elementSet != null) {
			m_lPairs.setText(m_pwMatching.getNumTriangles() + " triangles, "
				+ m_pwMatching.getNumPairs() + " pairs to join");
			m_bMatch.setEnabled(m_pwMatching.getNumPairs() > 0);
			return true;
		}
		return super.update(event);
	}

	/** Join the pairs on the button, dialog buttons go to the superclass. */
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == m_bMatch) {
			m_pwMatching.match();
			m_pwMatching.update(m_pwMatching);
		} else
			super.actionPerformed(event);
	}

	/** Get the recommended dialog size. */
	public Dimension getDialogSize() {
		return new Dimension(360, 200);
	}

	/** Explain the matching. */
	public String getNotice() {
		return "Neighbouring triangles are paired and each pair is joined to a quadrilateral; "
			+ "triangles without partner stay. Close restores the surface.";
	}
}
