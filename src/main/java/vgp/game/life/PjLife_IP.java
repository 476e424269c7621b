package vgp.game.life;

import jv.object.PsUpdateIf;
import jv.project.PjProject_IP;

public class PjLife_IP extends PjProject_IP {

	public PjLife_IP() {
		// Same exact-class guard as PjLife: init runs here only for this class, and the class
		// object is cached after the first lookup.
		if (getClass() == (pjLifeIPClass != null ? pjLifeIPClass
					: (pjLifeIPClass = classForName("vgp.game.life.PjLife_IP"))))
			init();
	}

	public void setParent(PsUpdateIf parent) {
	    super.setParent(parent);
	    // The parent must be a PjLife; any other parent throws ClassCastException.
	    // A second panel of the operator, since the applet shows its info panel already.
	    add(((PjLife)parent).m_cell.newInspector("_IP"));
	    validate();
	}

	private static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}

	private static Class pjLifeIPClass;

}
