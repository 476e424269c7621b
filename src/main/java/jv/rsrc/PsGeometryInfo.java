package jv.rsrc;

import jv.object.PsObject;

/**
 * Description of a geometry: a one-line abstract and a detail text. With "detail text only" the
 * panel shows just the detail text.
 */
public class PsGeometryInfo extends PsObject {

	/** One-line abstract, or null. */
	protected String m_abstract;
	/** Detail text, or null. */
	protected String m_detail;
	/** Flag whether the panel shows only the detail text. */
	protected boolean m_bDetailTextOnly;

	/** Create an empty description. */
	public PsGeometryInfo() {
		super();
		setName("Description");
		if (getClass() == PsGeometryInfo.class)
			init();
	}

	/** Get the abstract, or null. */
	public String getAbstract() {
		return m_abstract;
	}

	/** Set the abstract. */
	public void setAbstract(String text) {
		m_abstract = text;
	}

	/** Get the detail text, or null. */
	public String getDetail() {
		return m_detail;
	}

	/** Set the detail text. */
	public void setDetail(String text) {
		m_detail = text;
	}

	/** Check whether the panel shows only the detail text. */
	public boolean isDetailTextOnly() {
		return m_bDetailTextOnly;
	}

	/** Set whether the panel shows only the detail text. */
	public void setDetailTextOnly(boolean flag) {
		m_bDetailTextOnly = flag;
	}
}
