/*
 * STAND-IN for the third-party dialog classes the program bundles under jvx.thirdParty.acmeGui,
 * which are not available here: a small working replacement written from its callers.
 */
package jvx.thirdParty.acmeGui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import jv.objectGui.PsMultiLineLabel;

/**
 * Modal dialog showing a message and a row of buttons. show() returns when the user has pressed a
 * button or closed the window; getAnswer() then tells the number of the button, counted from 1,
 * or 0 when the window was closed.
 */
public class ButtonDialog extends Dialog implements ActionListener {

	/** Buttons in the order of their answers. */
	protected Button[] m_button;
	/** Number of the pressed button counted from 1, 0 if none. */
	protected int m_answer;

	/** Create a modal dialog over the frame with a title, a message and the button labels. */
	public ButtonDialog(Frame frame, String title, String message, String[] labels) {
		super(frame, title, true);
		setLayout(new BorderLayout(10, 10));
		add(new PsMultiLineLabel(message), BorderLayout.CENTER);
		Panel row = new Panel(new FlowLayout(FlowLayout.CENTER));
		m_button = new Button[labels.length];
		for (int i = 0; i < labels.length; i++) {
			m_button[i] = new Button(labels[i]);
			m_button[i].addActionListener(this);
			row.add(m_button[i]);
		}
		add(row, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				m_answer = 0;
				dispose();
			}
		});
		pack();
		setLocationRelativeTo(frame);
	}

	/** Get the number of the pressed button counted from 1, or 0 if the window was closed. */
	public int getAnswer() {
		return m_answer;
	}

	/** Take the pressed button as answer and close the dialog. */
	public void actionPerformed(ActionEvent event) {
		for (int i = 0; i < m_button.length; i++) {
			if (event.getSource() == m_button[i]) {
				m_answer = i + 1;
				dispose();
				return;
			}
		}
	}
}
