package jvx.surface;

import jv.object.PsDebug;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

/**
 * Info panel of a domain: the name of the domain, then the sliders of the bounds of u and v and
 * of the numbers of grid lines.
 */
public class PgDomainDescr_IP extends PsPanel {

	/** Inspected domain. */
	protected PgDomainDescr m_domain;
	/** Panel holding the bounds and line numbers. */
	protected PsPanel m_pDomain;

	/** Create the panel; setParent attaches it to a domain. */
	public PgDomainDescr_IP() {
		super();
		if (getClass() == PgDomainDescr_IP.class)
			init();
	}

	/** Add the title and the empty domain panel. */
	public void init() {
		super.init();
		addTitle("");
		m_pDomain = new PsPanel();
		add(m_pDomain);
	}

	/** Attach the panel to a domain and show its bounds and line numbers. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		if (!(parent instanceof PgDomainDescr)) {
			PsDebug.warning("parent is no PgDomainDescr: " + parent);
			return;
		}
		m_domain = (PgDomainDescr)parent;
		setTitle(m_domain.getName());
		m_pDomain.removeAll();
		m_pDomain.addSubTitle("Domain");
		m_pDomain.add(m_domain.m_uMin.getInfoPanel());
		m_pDomain.add(m_domain.m_uMax.getInfoPanel());
		m_pDomain.add(m_domain.m_vMin.getInfoPanel());
		m_pDomain.add(m_domain.m_vMax.getInfoPanel());
		m_pDomain.addSubTitle("Discretization");
		m_pDomain.add(m_domain.m_uLines.getInfoPanel());
		m_pDomain.add(m_domain.m_vLines.getInfoPanel());
	}

	/** Show the name of the domain when it changes. */
	public boolean update(Object event) {
		if (m_domain != null && event == m_domain)
			setTitle(m_domain.getName());
		return super.update(event);
	}
}
