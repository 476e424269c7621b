package jv.rsrc;

import java.awt.Dimension;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import jv.object.PsDialog;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

/**
 * Panel editing the first author of an author info. Registered as listener of a dialog, its OK
 * button stores the fields into the info; empty fields remove the author.
 */
public class PsAuthorInfo_IP extends PsPanel implements ActionListener {

	/** Edited author info. */
	protected PsAuthorInfo m_info;
	/** Fields of first name, last name, organization and email. */
	protected TextField[] m_tEntry = new TextField[4];

	private static final String[] LABELS = {"First name", "Last name", "Organization", "Email"};

	/** Create the panel. */
	public PsAuthorInfo_IP() {
		super();
		setTitle("Author");
		for (int i = 0; i < m_tEntry.length; i++) {
			m_tEntry[i] = new TextField(30);
			addLabelComponent(LABELS[i], m_tEntry[i]);
		}
		if (getClass() == PsAuthorInfo_IP.class)
			init();
	}

	/** Set the edited author info and show it. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_info = (PsAuthorInfo)parent;
		update(m_info);
	}

	/** Show the role and the first author of the info. */
	public boolean update(Object event) {
		if (m_info == null || event != m_info)
			return super.update(event);
		if (m_info.getProfession() != null)
			setTitle(m_info.getProfession());
		String[] a = m_info.getNumAuthors() > 0 ? m_info.getAuthor(0) : new String[4];
		for (int i = 0; i < m_tEntry.length; i++)
			setText(m_tEntry[i], a[i]);
		return true;
	}

	/** On OK of the dialog store the fields as first author, or remove it if all are empty. */
	public void actionPerformed(ActionEvent event) {
		if (m_info == null || event.getID() != PsDialog.BUTTON_OK)
			return;
		String[] a = new String[4];
		boolean empty = true;
		for (int i = 0; i < a.length; i++) {
			a[i] = m_tEntry[i].getText().trim();
			empty &= a[i].length() == 0;
		}
		if (!empty)
			m_info.setAuthor(0, a);
		else if (m_info.getNumAuthors() > 0)
			m_info.removeAuthor(0);
	}

	/** Get the title of a dialog showing this panel. */
	public String getDialogTitle() {
		return "Author Information";
	}

	/** Get the notice shown above the panel. */
	public String getNotice() {
		return "Name, organization and email of the author, stored with exported files.";
	}

	/** Get the buttons of a dialog showing this panel: OK and Close. */
	public int getDialogButtons() {
		return PsDialog.BUTTON_OK | PsDialog.BUTTON_CLOSE;
	}

	/** Get the size of a dialog showing this panel. */
	public Dimension getDialogSize() {
		return new Dimension(420, 260);
	}
}
