package vgp.surface.common;

import java.util.Enumeration;

import jv.object.PsDebug;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.surface.PgDomainDescr_IP;

public class PgSurfaceDescr_IP extends PgDomainDescr_IP {
	protected PgSurfaceDescr m_descr;
	/** Panel displaying number data.*/
	protected PsPanel m_pNumber;

	public PgSurfaceDescr_IP() {
		// init() runs here only when the object is exactly this class; for a subclass it is
		// skipped in this constructor.
		if (getClass() == PgSurfaceDescr_IP.class)  init();	}	/**
	 * Set the new parent driving the panel.
	 * Available data objects which are rendered as properties in the panel
	 * are detected and displayed.
	 * @param parent  PgSurfaceDescr which contains the data.
	 */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		// Throws ClassCastException if the parent is not a PgSurfaceDescr; m_pNumber must already
		// exist, so init() has to run before this.
		m_descr = (PgSurfaceDescr)parent;
		// The "Parameter" title is added only when there is at least one parameter.
		if(m_descr.m_parm != null && !m_descr.m_parm.isEmpty()) {
			m_pNumber.addTitle("Parameter");
			Enumeration e=m_descr.m_parm.elements();
			while(e.hasMoreElements()) {
				PsObject parm = (PsObject)e.nextElement();
				m_pNumber.add(parm.getInfoPanel());
				m_pNumber.doLayout();
			}
		}
	}
	/**
	 * Update panel if object changes.
	 * @param event  possible event object to know the change.
	 */
	public boolean update(Object event) {
		// With no parent set yet, the panel only warns and reports success.
		if(m_descr == null) {
			PsDebug.warning("missing descriptor");
			return true;
		}
		if(event == m_descr) {
		}
		return super.update(event);
	}
	/**
	 * Init all sub components.
	 */
	public void init() {
		super.init();
		// add surface specific panels.
		addLine(1);
		m_pNumber = new PsPanel();
		add(m_pNumber);
	}
}
