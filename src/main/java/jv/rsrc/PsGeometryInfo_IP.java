package jv.rsrc;

import java.awt.Dimension;
import java.awt.TextArea;
import java.awt.TextField;

import jv.object.PsDialog;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

/**
 * Panel editing a geometry description: the abstract, unless the info shows the detail text
 * only, and the detail text. accept() stores the texts into the info.
 */
public class PsGeometryInfo_IP extends PsPanel {

	/** Edited description. */
	protected PsGeometryInfo m_info;
	/** Field of the abstract. */
	protected TextField m_tAbstract;
	/** Area of the detail text. */
	protected TextArea m_tDetail;

	/** Create the panel. */
	public PsGeometryInfo_IP() {
		super();
		setTitle("Description");
		m_tAbstract = new TextField(40);
		addLabelComponent("Abstract", m_tAbstract);
		m_tDetail = new TextArea(8, 40);
		add(m_tDetail);
		if (getClass() == PsGeometryInfo_IP.class)
			init();
	}

	/** Set the edited description and show it. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_info = (PsGeometryInfo)parent;
		update(m_info);
	}

	/** Show the texts of the description. */
	public boolean update(Object event) {
		if (m_info == null || event != m_info)
			return super.update(event);
		m_tAbstract.getParent().setVisible(!m_info.isDetailTextOnly());
		setText(m_tAbstract, m_info.getAbstract());
		setText(m_tDetail, m_info.getDetail());
		validate();
		return true;
	}

	/** Store the texts of the panel into the description. */
	public void accept() {
		if (m_info == null)
			return;
		if (!m_info.isDetailTextOnly())
			m_info.setAbstract(m_tAbstract.getText().trim());
		m_info.setDetail(m_tDetail.getText());
	}

	/** Get the title of a dialog showing this panel. */
	public String getDialogTitle() {
		return "Geometry Description";
	}

	/** Get the notice shown above the panel. */
	public String getNotice() {
		return "Description of the geometry, stored with exported files.";
	}

	/** Get the buttons of a dialog showing this panel: OK and Close. */
	public int getDialogButtons() {
		return PsDialog.BUTTON_OK | PsDialog.BUTTON_CLOSE;
	}

	/** Get the size of a dialog showing this panel. */
	public Dimension getDialogSize() {
		return new Dimension(420, 300);
	}
}
