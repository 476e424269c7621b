package jvx.project;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import jv.object.PsDialog;
import jv.object.PsPanel;
import jv.project.PjWorkshopIf;

/**
 * Info panel of a workshop. The buttons of a dialog showing it arrive at actionPerformed as
 * ActionEvents whose id is the button code: OK ends the workshop keeping the changes, Reset
 * resets it, Close cancels it, restoring the geometry.
 */
public class PjWorkshop_IP extends PsPanel implements ActionListener {

	/** Last event that reached actionPerformed of this class. */
	protected ActionEvent m_handledEvent;

	/** Create the panel. */
	public PjWorkshop_IP() {
		super();
		if (getClass() == PjWorkshop_IP.class)
			init();
	}

	/** Handle the dialog buttons; events of the panel's own widgets are ignored here. */
	public void actionPerformed(ActionEvent event) {
		m_handledEvent = event;
		if (!(m_parent instanceof PjWorkshopIf))
			return;
		PjWorkshopIf ws = (PjWorkshopIf)m_parent;
		switch (event.getID()) {
		case PsDialog.BUTTON_OK:
			ws.ok();
			break;
		case PsDialog.BUTTON_RESET:
			ws.reset();
			m_parent.update(m_parent);
			break;
		case PsDialog.BUTTON_CLOSE:
			ws.cancel();
			break;
		default:
		}
	}

	/** Get the bit set of buttons of a dialog showing this panel: OK and Close. */
	protected int getDialogButtons() {
		return PsDialog.BUTTON_OK | PsDialog.BUTTON_CLOSE;
	}
}
