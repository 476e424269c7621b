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
import java.util.Vector;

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

	/** Code of the last button pressed, 0 before any. */
	protected int m_userAction;
	/** Listeners which receive the button events. */
	protected Vector m_actionListener = new Vector();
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

	/** Register a listener which receives the button events. */
	public void addActionListener(ActionListener listener) {
		m_actionListener.addElement(listener);
	}

	/** Get the code of the button which the user pressed last, 0 before any. */
	public int getUserAction() {
		return m_userAction;
	}

	/** Handle a button: note it, hand it to the listeners; the base dialog closes on OK and Close. */
	public void actionPerformed(ActionEvent e) {
		m_userAction = e.getID();
		Object[] list = m_actionListener.toArray();
		for (int i = 0; i < list.length; i++)
			((ActionListener)list[i]).actionPerformed(e);
		if (e.getID() == BUTTON_OK || e.getID() == BUTTON_CLOSE)
			dispose();
	}
}
