package jv.rsrc;

import java.util.Vector;

import jv.object.PsObject;

/**
 * Authors of a geometry or scene, each with first name, last name, organization and email.
 * The profession names the role of the authors in the panel, such as "Author".
 */
public class PsAuthorInfo extends PsObject {

	/** Authors, each a String[4] of first name, last name, organization, email. */
	protected Vector m_author = new Vector();
	/** Role of the authors, shown in the panel. */
	protected String m_profession;

	/** Create an info without authors. */
	public PsAuthorInfo() {
		super();
		setName("Author");
		if (getClass() == PsAuthorInfo.class)
			init();
	}

	/** Get the number of authors. */
	public int getNumAuthors() {
		return m_author.size();
	}

	/** Get the entries of an author: first name, last name, organization, email. */
	public String[] getAuthor(int ind) {
		return (String[])m_author.elementAt(ind);
	}

	/** Set the entries of an author; the index after the last adds one. */
	public void setAuthor(int ind, String[] entries) {
		String[] a = new String[4];
		System.arraycopy(entries, 0, a, 0, Math.min(4, entries.length));
		if (ind == m_author.size())
			m_author.addElement(a);
		else
			m_author.setElementAt(a, ind);
	}

	/** Remove an author. */
	public void removeAuthor(int ind) {
		m_author.removeElementAt(ind);
	}

	/** Get the role of the authors. */
	public String getProfession() {
		return m_profession;
	}

	/** Set the role of the authors, shown in the panel. */
	public void setProfession(String profession) {
		m_profession = profession;
	}

	/** Copy the info with its own list of authors. */
	public Object clone() {
		PsAuthorInfo info = (PsAuthorInfo)super.clone();
		if (info != null)
			info.m_author = new Vector(m_author);
		return info;
	}
}
