package jvx.project;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Label;
import java.awt.ScrollPane;
import java.awt.Window;
import java.awt.event.ActionEvent;

import jv.object.PsConfig;
import jv.object.PsDialog;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

/**
 * Dialog showing a workshop: the notice of its info panel, the panel and the buttons the panel
 * asks for. A button reaches the panel's actionPerformed with the button code as event id.
 */
public class PjWorkshop_Dialog extends PsDialog {

	/** Info panel shown in the dialog. */
	protected PsPanel m_panel;

	/** Create a dialog owned by the program's frame. */
	public PjWorkshop_Dialog(boolean modal) {
		super(PsConfig.getFrame(), "", modal);
		setLayout(new BorderLayout());
	}

	/** Show the info panel of a workshop. */
	public void setParent(PsUpdateIf workshop) {
		// A panel of this workshop set before, such as a second inspector, stays.
		if (m_panel != null && m_panel.getFather() == workshop)
			return;
		if (workshop instanceof PsObject)
			setPanel(((PsObject)workshop).getInfoPanel());
	}

	/** Show a panel with its notice and buttons. */
	public void setPanel(PsPanel panel) {
		if (panel == null)
			return;
		m_panel = panel;
		removeAll();
		PsPanel notice = createNotice(panel.getNotice());
		if (notice != null)
			add(notice, BorderLayout.NORTH);
		add(panel, BorderLayout.CENTER);
		int buttons = panel instanceof PjWorkshop_IP ? ((PjWorkshop_IP)panel).getDialogButtons()
			: BUTTON_OK | BUTTON_CLOSE;
		add(getBottomButtons(buttons), BorderLayout.SOUTH);
		int maxHeight = packOnScreen(this, panel);
		setTitle(panel.getDialogTitle());
		Dimension size = panel.getDialogSize();
		pack();
		if (size != null)
			setSize(Math.max(size.width, getWidth()), Math.min(Math.max(size.height, getHeight()), maxHeight));
	}

	/**
	 * Pack a window showing a panel in the centre of its border layout; a panel that makes the
	 * window taller than the screen is shown in a scroll pane. Returns the largest window height.
	 */
	public static int packOnScreen(Window window, Component panel) {
		window.pack();
		int maxHeight = window.getToolkit().getScreenSize().height - 80;
		if (window.getHeight() > maxHeight) {
			int others = window.getHeight() - panel.getHeight();
			window.add(createScrollPane(panel, maxHeight - others), BorderLayout.CENTER);
			window.pack();
		}
		return maxHeight;
	}

	/** Create a scroll pane as wide as a panel and its scroll bar, at most maxHeight high. */
	public static ScrollPane createScrollPane(final Component panel, final int maxHeight) {
		ScrollPane scroll = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED) {
			public Dimension getPreferredSize() {
				Dimension d = panel.getPreferredSize();
				return new Dimension(d.width + 20, Math.min(d.height, maxHeight));
			}
		};
		scroll.add(panel);
		return scroll;
	}

	/** Refresh the panel. */
	public boolean update(Object event) {
		return m_panel == null || m_panel.update(event);
	}

	/**
	 * Hand a button to the panel, then close on OK and Close; a workshop panel that returns on OK
	 * without its super call keeps the dialog open.
	 */
	public void actionPerformed(ActionEvent event) {
		if (m_panel instanceof java.awt.event.ActionListener)
			((java.awt.event.ActionListener)m_panel).actionPerformed(event);
		if (event.getID() == BUTTON_OK && m_panel instanceof PjWorkshop_IP
			&& ((PjWorkshop_IP)m_panel).m_handledEvent != event)
			return;
		super.actionPerformed(event);
	}

	/** Create a panel showing a notice text in lines, or null for an empty text. */
	public static PsPanel createNotice(String text) {
		if (text == null || text.trim().length() == 0)
			return null;
		PsPanel panel = new PsPanel();
		StringBuilder line = new StringBuilder();
		String[] words = text.trim().split("\\s+");
		for (int i = 0; i < words.length; i++) {
			if (line.length() > 0 && line.length() + words[i].length() > 60) {
				panel.add(new Label(line.toString()));
				line.setLength(0);
			}
			if (line.length() > 0)
				line.append(' ');
			line.append(words[i]);
		}
		panel.add(new Label(line.toString()));
		return panel;
	}
}
