package vgp.surface.common;

import java.awt.Container;

import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.project.PjProject_IP;

/**
 * Info panel of the explicit surface project: the panel of the descriptor of each surface of
 * the scene, with its domain, discretisation and parameters. It is filled again whenever the
 * project sets itself as parent after loading surfaces.
 */
public class PjSurface_IP extends PjProject_IP {

	/** Create the panel. */
	public PjSurface_IP() {
		super();
		if (getClass() == PjSurface_IP.class)
			init();
	}

	/** Show the descriptor panels of the project's surfaces. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		removeAll();
		m_title = null;
		if (!(parent instanceof PjSurface))
			return;
		PjSurface project = (PjSurface)parent;
		setTitle(project.getName());
		for (int i = 0; i < project.m_sceneVec.size(); i++) {
			PgSurfaceDescr descr = ((PgSurface)project.m_sceneVec.elementAt(i)).getDescr();
			PsPanel panel = descr != null ? descr.getInfoPanel() : null;
			if (panel != null)
				add(panel);
		}
		Container top = getParent();
		while (top != null && top.getParent() != null)
			top = top.getParent();
		if (top != null)
			top.validate();
	}
}
