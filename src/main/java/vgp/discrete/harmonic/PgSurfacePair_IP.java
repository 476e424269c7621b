/*
 * Info panel for a PgSurfacePair that lets the user choose which member of the pair is shown and
 * whether domain and surface are conforming. A Choice selection computes whatever the chosen view
 * needs, such as the conjugate, the full conjugate or an animated associate, and then makes that
 * member active. It then updates the active geometry and fits every display. update() works the
 * other way, copying the pair's active code and conforming state back into the widgets. Its code
 * assumes that the Choice item order matches the PgSurfacePair codes 0 to 5.
 */
package vgp.discrete.harmonic;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;

import jv.anim.PsAnimation;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsDebug;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.project.PvDisplayIf;
import jv.vecmath.PdVector;

import jvx.geom.PnConjugate;

/**
Default info panel for showing PgSurfacePair display information.
*/
public class PgSurfacePair_IP extends PsPanel implements ItemListener {


	/**
	 * Set by setParent; the listener and update() return early while it is null.
	 */
	protected PgSurfacePair m_surface;
	protected Panel			m_pShowSurface;
	protected Choice		m_cShowSurface;
	/**
	 * Created lazily on the first associate choice and reused after that.
	 */
	protected PsAnimation	m_anim;		// animation connected to surface
	protected Checkbox 	m_cConforming;


	/** Construct a default info panel.
	 */
	public PgSurfacePair_IP() {
		if (getClass() == PgSurfacePair_IP.class)
				init();
	}


	/** Checks for changes in a checkbox.
	  */
	public void itemStateChanged(ItemEvent event) {
		if (m_surface == null)
			return;

		Object	source = event.getSource();

		if (source == m_cConforming) {
			PgElementSet surface, domain;
			// apply the checkbox state to domain and surface
			if (m_cConforming.getState()) {
				// Domain and surface are switched together so that both stay in the same
				// conforming mode.
				domain = m_surface.getSurface(PgSurfacePair.DOMAIN);
				PnConjugate.makeConforming(domain);
				surface = m_surface.getSurface(PgSurfacePair.SURFACE);
				PnConjugate.makeConforming(surface);
			} else {
				domain = m_surface.getSurface(PgSurfacePair.DOMAIN);
				PnConjugate.makeNonConforming(domain);
				surface = m_surface.getSurface(PgSurfacePair.SURFACE);
				PnConjugate.makeNonConforming(surface);
			}
		    domain.update(domain);
		    surface.update(surface);
			return;

		} else if (source == m_cShowSurface) {
			PgPointSet surface;

			// The item index equals the PgSurfacePair code, because the items were added in the
			// order DOMAIN to ASSOCIATE_FULL.
			int code = m_cShowSurface.getSelectedIndex();
			switch (code) {
			case 0: // Domain
				m_surface.setActiveSurface(PgSurfacePair.DOMAIN);
				break;
			case 1:	// Surface
				m_surface.setActiveSurface(PgSurfacePair.SURFACE);
				break;
			case 2:	// Dual
				// The dual is shown only if conjugate() succeeds, which needs a surface; otherwise
				// the active surface stays as it was.
				if (!m_surface.conjugate())
					return;
				m_surface.setActiveSurface(PgSurfacePair.DUAL);
				break;
			case 3:	// Dual Full
				if (!m_surface.conjugateToFull())
					return;
				m_surface.setActiveSurface(PgSurfacePair.DUAL_FULL);
				break;
			case 4:	// Associate
			case 5:	// Associate Full
				// Code 4 is ASSOCIATE and 5 is ASSOCIATE_FULL, so this picks the plain or the full
				// conjugate; the result is not checked here, only the null test on the dual below.
				if (code == PgSurfacePair.ASSOCIATE)
					m_surface.conjugate();
				else if (code == PgSurfacePair.ASSOCIATE_FULL)
					m_surface.conjugateToFull();
				surface = m_surface.getSurface(PgSurfacePair.DUAL);
				if (surface == null) {
					PsDebug.warning("missing dual surface");
					return;
				}
				// Both members of the pair are centred at the origin before they are blended.
				surface.setCenterOfBndBox(new PdVector(0.,0.,0.));
				surface = m_surface.getSurface(PgSurfacePair.SURFACE);
				surface.setCenterOfBndBox(new PdVector(0.,0.,0.));

				if (m_anim == null)
					m_anim = new PsAnimation();
				m_anim.setName("Associate of "+m_surface.m_surface.getName());
				// The guard keeps the pair from being registered twice when the user picks an
				// associate view again.
				if (!m_anim.hasTimeListener(m_surface))
					m_anim.addTimeListener(m_surface);
				// The angle runs from 0 to π, and computeAssociate blends cos(angle)·surface +
				// sin(angle)·dual: at 0 the associate equals the surface, at π/2 it equals the
				// dual, and at π it is the surface negated.
				m_anim.setTimeInterval(0.,Math.PI,0.05,0.1);
				// The code must be active before computeAssociate, which picks its conforming
				// handling and its m_geom from it; setTime already calls it through the listener.
				m_surface.setActiveSurface(code);
				m_anim.setTime(0.);
				m_surface.computeAssociate(0.);
				m_anim.getAnimationPanel().setVisible(true);
				break;
			}
			// m_geom is null if the chosen member was never created; getDisplays may yield null,
			// so both cases are tested.
			if (m_surface.m_geom != null) {
				m_surface.m_geom.update(m_surface.m_geom);
				// fit display
				Enumeration einum = m_surface.getDisplays();
				while (einum != null && einum.hasMoreElements()) {
					PvDisplayIf display = (PvDisplayIf)einum.nextElement();
					display.fit();
				}
			}
		}
	}


	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_surface =(PgSurfacePair) parent;
	}

	public boolean update(Object event) {
		if (m_surface == null)
			return true;
		if (m_surface == event) {
			// Comparing the index with the code is valid only because the item order matches the
			// constants.
			if (m_cShowSurface.getSelectedIndex() != m_surface.m_activeSurface)
				m_cShowSurface.select(m_surface.m_activeSurface);
			if (m_cConforming.getState() != m_surface.m_surface.isConforming())
				m_cConforming.setState(m_surface.m_surface.isConforming());

			return true;
		}
		return super.update(event);
	}


	public void init() {
		super.init();
		m_pShowSurface = new PsPanel();
		m_pShowSurface.setLayout(new GridLayout(1,3));
		m_pShowSurface.add(new Label("Show Surface"));
		m_cShowSurface = new Choice();
		m_cShowSurface.addItemListener(this);
		m_cShowSurface.add("Domain");
		m_cShowSurface.add("Surface");
		m_cShowSurface.add("Dual");
		m_cShowSurface.add("Dual Full");
		m_cShowSurface.add("Associate");
		m_cShowSurface.add("Associate Full");
		// Index 1 is SURFACE, which matches the active surface that PgSurfacePair.init sets.
		m_cShowSurface.select(1);
		m_pShowSurface.add(m_cShowSurface);
		m_cConforming = new Checkbox("Conforming", true);
		m_cConforming.addItemListener(this);
		m_pShowSurface.add(m_cConforming);
		add(m_pShowSurface);
	}
}
