package vgp.vector.lic;

import jv.function.PuFunction;
import jv.geom.PgElementSet;
import jv.project.PjProject;

import jvx.geom.PwLIC;
import jvx.geom.PwVectorField;

import vgp.surface.common.PgSurface;
import vgp.surface.common.PgSurfaceDescr;

/**
 * Project demonstrating Line Integral Convolution: a vector field on a planar rectangular domain
 * is shown by a texture whose streaks follow the field lines.
 */
public class PjLIC extends PjProject {
	/** Planar rectangular domain, triangulated; its descriptor holds bounds and discretisation. */
	protected PgSurface		m_domain;
	/** Workshop designing the vector field on the domain. */
	protected PwVectorField	m_vec;
	/** Workshop computing the LIC texture of the field. */
	protected PwLIC			m_lic;
	/** Flag whether a change of the field or the domain recomputes the LIC texture. */
	protected boolean		m_bAutoUpdateLIC;

	/** Create the domain, the field workshop and the LIC workshop. */
	public PjLIC() {
		super("Line Integral Convolution");
		PgSurfaceDescr descr = new PgSurfaceDescr();
		descr.setName("Domain");
		PuFunction plane = new PuFunction(2, 3);
		plane.setExpression(0, "u");
		plane.setExpression(1, "v");
		descr.setFunction(plane);
		m_domain = new PgSurface(3);
		m_domain.setDescr(descr);
		m_vec = new PwVectorField();
		m_lic = new PwLIC();
		if (getClass() == PjLIC.class)
			init();
	}

	/** The domain [-1,1]x[-1,1] with 6 by 6 lines and a vortex in its middle. */
	public void init() {
		super.init();
		m_domain.getDescr().setSize(-1., -1., 1., 1.);
		m_domain.getDescr().setDiscr(6, 6);
		m_domain.computeSurface();
		PgElementSet.triangulate(m_domain);
		// Edges would hide the texture.
		m_domain.showEdges(false);
		m_vec.setGeometry(m_domain);
		m_vec.clearCenter();
		m_vec.addCenter(1);
		m_vec.selectCenter(0);
		m_lic.setGeometry(m_domain);
		m_domain.addUpdateListener(this);
		m_vec.addUpdateListener(this);
		addGeometry(m_domain);
		selectGeometry(m_domain);
	}

	/** Show the domain and the centers of the field, fill the field panel and compute the LIC texture. */
	public void start() {
		m_vec.setDisplay(getDisplay());
		super.start();
		m_vec.update(m_vec);
		m_lic.startLIC();
	}

	/**
	 * A new domain, which comes as quadrilaterals, is triangulated and gets the field and texture
	 * coordinates, and the display is fitted to it; with auto update a change of the domain or the
	 * field recomputes the texture.
	 */
	public boolean update(Object event) {
		if (event == m_domain) {
			if (m_domain.getDimOfElements() == 3)
				return true;
			m_lic.stopLIC();
			PgElementSet.triangulate(m_domain);
			m_vec.computeField();
			m_lic.setGeometry(m_domain);
			m_lic.computeTextureSize();
			// The old texture does not fit the new texture coordinates; the next LIC shows it again.
			m_domain.showElementTexture(false);
			fitDisplays();
			if (m_bAutoUpdateLIC)
				m_lic.startLIC();
			return true;
		}
		if (event == m_vec) {
			if (m_bAutoUpdateLIC)
				m_lic.startLIC();
			return true;
		}
		return super.update(event);
	}
}
