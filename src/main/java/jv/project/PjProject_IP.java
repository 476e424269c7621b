package jv.project;

import jv.object.PsPanel;

/**
 * Info panel of a project; subclasses add the project's controls in setParent.
 */
public class PjProject_IP extends PsPanel {

	/** Create the panel. */
	public PjProject_IP() {
		super();
		if (getClass() == PjProject_IP.class)
			init();
	}
}
