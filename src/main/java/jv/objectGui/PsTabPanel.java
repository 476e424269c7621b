package jv.objectGui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import jv.object.PsDebug;

/**
 * Panel with tabs: a row of tab buttons above a stack of panels of which one is visible. A click
 * on a tab, or setVisible(title), shows the panel of that title.
 */
public class PsTabPanel extends Panel implements ActionListener {

	/** Row of tab buttons. */
	protected Panel m_tabs;
	/** Stack of panels, one visible. */
	protected Panel m_cards;
	/** Layout of the stack. */
	protected CardLayout m_cardLayout;
	/** Titles of the tabs in order. */
	protected Vector m_titles = new Vector();
	/** Tab buttons in the order of the titles. */
	protected Vector m_buttons = new Vector();
	/** Title of the visible tab, or null. */
	protected String m_current;

	/** Create a panel without tabs. */
	public PsTabPanel() {
		super(new BorderLayout());
		m_tabs = new Panel(new FlowLayout(FlowLayout.LEFT, 2, 2));
		m_cardLayout = new CardLayout();
		m_cards = new Panel(m_cardLayout);
		add(m_tabs, BorderLayout.NORTH);
		add(m_cards, BorderLayout.CENTER);
	}

	/** Remove all tabs. */
	public void init() {
		m_tabs.removeAll();
		m_cards.removeAll();
		m_titles.removeAllElements();
		m_buttons.removeAllElements();
		m_current = null;
	}

	/** Add a tab with a title showing the component; the first tab is visible at first. */
	public void addPanel(String title, Component comp) {
		if (title == null || comp == null) {
			PsDebug.warning("missing title or component");
			return;
		}
		if (m_titles.contains(title)) {
			PsDebug.warning("tab exists already = " + title);
			return;
		}
		Button button = new Button(title);
		button.addActionListener(this);
		m_tabs.add(button);
		m_cards.add(comp, title);
		m_titles.addElement(title);
		m_buttons.addElement(button);
		if (m_current == null)
			select(title);
		else
			markButtons();
	}

	/** Show the tab with the given title. */
	public void setVisible(String title) {
		if (!m_titles.contains(title)) {
			PsDebug.warning("no tab = " + title);
			return;
		}
		select(title);
	}

	/** Show the tab of a pressed tab button. */
	public void actionPerformed(ActionEvent event) {
		int ind = m_buttons.indexOf(event.getSource());
		if (ind >= 0)
			select((String)m_titles.elementAt(ind));
	}

	private void select(String title) {
		m_current = title;
		m_cardLayout.show(m_cards, title);
		markButtons();
	}

	/** Draw the button of the visible tab in bold on white, the others plain. */
	private void markButtons() {
		for (int i = 0; i < m_buttons.size(); i++) {
			Button button = (Button)m_buttons.elementAt(i);
			boolean selected = m_titles.elementAt(i).equals(m_current);
			button.setFont(new Font("Dialog", selected ? Font.BOLD : Font.PLAIN, 12));
			button.setBackground(selected ? Color.white : Color.lightGray);
		}
	}
}
