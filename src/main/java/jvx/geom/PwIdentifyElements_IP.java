package jvx.geom;

import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;

import jv.geom.PgElementSet;
import jv.object.PsConfig;

/**
 * Panel of workshop PwCleanMesh which identifies equal elements: vertices closer than epsilon
 * are marked and, on the button, identified; elements which then have the same vertices are
 * removed, as are elements which collapsed.
 */
public class PwIdentifyElements_IP extends PwCleanMesh_IP {

	private Label m_lNumElements;

	/** Constructor. */
	public PwIdentifyElements_IP() {
		super();
		setTitle(PsConfig.getMessage(51088));
		Panel p = new Panel(new FlowLayout(FlowLayout.CENTER));
		m_lNumElements = new Label("", Label.CENTER);
		p.add(m_lNumElements);
		add(p);
		if (getClass() == PwIdentifyElements_IP.class)
			init();
	}

	/** Identify the vertices, then remove multiple and collapsed elements. */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == m_bIdentify) {
			super.actionPerformed(e);
			PgElementSet geom = (PgElementSet)m_pjCleanMesh.getGeometry();
			PwCleanMesh.removeDegenerateElements(geom);
			PwCleanMesh.identifyEqualElements(geom);
			PwBoundary.makeBoundary(geom);
			m_pjCleanMesh.update(m_pjCleanMesh);
			return;
		}
		super.actionPerformed(e);
	}

	/** Show the number of elements when the workshop changes. */
	public boolean update(Object o) {
		if (o == m_pjCleanMesh && m_pjCleanMesh.getGeometry() instanceof PgElementSet) {
			m_lNumElements.setText(PsConfig.getMessage(54710) + " "
				+ ((PgElementSet)m_pjCleanMesh.getGeometry()).getNumElements());
			return true;
		}
		return super.update(o);
	}

	/** Get the notice text of this panel. */
	public String getNotice() {
		return PsConfig.getMessage(54739);
	}
}
