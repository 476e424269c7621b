package jv.object;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Dialog with a row of bottom buttons. A pressed button is handed to actionPerformed as an
 * ActionEvent whose id is the button's code; closing the window counts as BUTTON_CLOSE.
 */
public class PsDialog extends Dialog implements ActionListener {

	/** Button code: accept and close. */
	public static final int BUTTON_OK = 4;
	/** Button code: reset, the dialog stays open. */
	public static final int BUTTON_RESET = 8;
	/** Button code: close without accepting. */
	public static final int BUTTON_CLOSE = 16;

	private static final int[] CODES = {BUTTON_OK, BUTTON_RESET, BUTTON_CLOSE};
	private static final String[] LABELS = {"OK", "Reset", "Close"};

	/** Close button of the bottom buttons, or null. */
	protected Button m_bClose;

	/** Create a dialog owned by the application frame. */
	public PsDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				PsDialog.this.windowClosing(e);
			}
		});
	}

	/** Initialize the dialog. */
	public void init() {
	}

	/** Closing the window counts as the Close button. */
	public void windowClosing(WindowEvent e) {
		actionPerformed(new ActionEvent(this, BUTTON_CLOSE, "Close"));
	}

	/** Create a panel with one button per code set in the given bit set. */
	public Panel getBottomButtons(int buttons) {
		Panel panel = new Panel(new FlowLayout(FlowLayout.CENTER));
		for (int i = 0; i < CODES.length; i++) {
			if ((buttons & CODES[i]) == 0)
				continue;
			final int code = CODES[i];
			Button b = new Button(LABELS[i]);
			if (code == BUTTON_CLOSE)
				m_bClose = b;
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					PsDialog.this.actionPerformed(new ActionEvent(e.getSource(), code, e.getActionCommand()));
				}
			});
			panel.add(b);
		}
		return panel;
	}

	/** Handle a button; the base dialog closes on OK and Close. */
	public void actionPerformed(ActionEvent e) {
		if (e.getID() == BUTTON_OK || e.getID() == BUTTON_CLOSE)
			dispose();
	}
}
