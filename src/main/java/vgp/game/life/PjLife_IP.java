package vgp.game.life;

import jv.object.PsUpdateIf;
import jv.project.PjProject_IP;

public class PjLife_IP extends PjProject_IP {

	public PjLife_IP() {
		// Same exact-class guard as PjLife: init runs here only for this class.
		if (getClass() == PjLife_IP.class)
			init();
	}

	public void setParent(PsUpdateIf parent) {
	    super.setParent(parent);
	    // The parent must be a PjLife; any other parent throws ClassCastException.
	    // A second panel of the operator, since the applet shows its info panel already.
	    add(((PjLife)parent).m_cell.newInspector("_IP"));
	    validate();
	}

}
