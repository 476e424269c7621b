package jv.object;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.TextComponent;

/**
 * Panel of an inspector. Added components are stacked from top to bottom, each at its
 * preferred height and the full width. A panel has a parent object, an optional title, and hooks
 * that a dialog reads when it shows the panel.
 */
public class PsPanel extends Panel implements PsUpdateIf {

	/** Object inspected by this panel. */
	protected PsUpdateIf m_parent;
	/** Title label, or null. */
	protected Label m_title;
	/** Inset on each side of the panel, in pixels. */
	protected int m_insetSize;

	/** Create a panel which stacks its components vertically. */
	public PsPanel() {
		super(new StackLayout());
	}

	/** Create a panel with the given layout. */
	public PsPanel(LayoutManager layout) {
		super(layout);
	}

	/** Initialize the panel. */
	public void init() {
	}

	/** Set the inspected object. */
	public void setParent(PsUpdateIf parent) {
		m_parent = parent;
	}

	/** Get the inspected object. */
	public PsUpdateIf getFather() {
		return m_parent;
	}

	/** Refresh the panel; the base class has nothing to refresh. */
	public boolean update(Object event) {
		return true;
	}

	/** Set the text of the title, adding the title at the top if missing. */
	public void setTitle(String title) {
		if (m_title == null) {
			m_title = createTitle(title);
			add(m_title, 0);
		} else
			m_title.setText(title);
	}

	/** Add a title at the current position. */
	public void addTitle(String title) {
		if (m_title != null)
			remove(m_title);
		m_title = createTitle(title);
		add(m_title);
	}

	/** Add a subtitle at the current position. */
	public void addSubTitle(String title) {
		Label label = new Label(title, Label.LEFT);
		label.setFont(new Font("Dialog", Font.BOLD, 12));
		add(label);
	}

	/** Get the title label, or null. */
	public Label getTitle() {
		return m_title;
	}

	/** Remove the title label from the panel; getTitle still returns it. */
	public void removeTitle() {
		if (m_title != null && m_title.getParent() == this)
			remove(m_title);
	}

	private static Label createTitle(String title) {
		Label label = new Label(title, Label.LEFT);
		label.setFont(new Font("Dialog", Font.BOLD, 14));
		return label;
	}

	/** Add a horizontal line of the given thickness. */
	public void addLine(int thickness) {
		add(new Line(thickness));
	}

	/** Set the state of a checkbox if it differs, without firing an item event. */
	public static void setState(Checkbox box, boolean state) {
		if (box.getState() != state)
			box.setState(state);
	}

	/** Set the text of a text field or area if it differs; null clears it. */
	public static void setText(TextComponent field, String text) {
		if (text == null)
			text = "";
		if (!field.getText().equals(text))
			field.setText(text);
	}

	/** Add a row of a label and a component filling the rest of the width. */
	public void addLabelComponent(String label, Component comp) {
		Panel row = new Panel(new BorderLayout());
		row.add(new Label(label), BorderLayout.WEST);
		row.add(comp, BorderLayout.CENTER);
		add(row);
	}

	/** Set the inset on each side of the panel. */
	public void setInsetSize(int size) {
		m_insetSize = size;
	}

	/** Get the insets, the inset size on each side. */
	public Insets getInsets() {
		return new Insets(m_insetSize, m_insetSize, m_insetSize, m_insetSize);
	}

	/** Enable or disable a component if its state differs. */
	public static void setEnabled(Component comp, boolean flag) {
		if (comp.isEnabled() != flag)
			comp.setEnabled(flag);
	}

	/** Select an entry of a choice if it is not selected, without firing an item event. */
	public static void select(Choice choice, int ind) {
		if (ind >= 0 && ind < choice.getItemCount() && choice.getSelectedIndex() != ind)
			choice.select(ind);
	}

	/** Get the notice text shown above the panel in a dialog, or null. */
	public String getNotice() {
		return null;
	}

	/** Get the recommended size of a dialog showing this panel, or null for the packed size. */
	public Dimension getDialogSize() {
		return null;
	}

	/** Get the title of a dialog showing this panel. */
	public String getDialogTitle() {
		if (m_title != null)
			return m_title.getText();
		return m_parent instanceof PsObject ? ((PsObject)m_parent).getName() : "";
	}

	/** Horizontal separator line. */
	private static class Line extends Canvas {
		private final int m_thickness;
		Line(int thickness) {
			m_thickness = Math.max(1, thickness);
		}
		public Dimension getPreferredSize() {
			return new Dimension(10, m_thickness + 6);
		}
		public void paint(Graphics g) {
			g.setColor(Color.gray);
			g.fillRect(0, 3, getWidth(), m_thickness);
		}
	}

	/** Layout stacking the components vertically at their preferred heights and full width. */
	static class StackLayout implements LayoutManager {
		public void addLayoutComponent(String name, Component comp) {}
		public void removeLayoutComponent(Component comp) {}
		public Dimension preferredLayoutSize(Container parent) {
			Insets in = parent.getInsets();
			int w = 0, h = 0;
			for (int i = 0; i < parent.getComponentCount(); i++) {
				Component c = parent.getComponent(i);
				if (!c.isVisible())
					continue;
				Dimension d = c.getPreferredSize();
				w = Math.max(w, d.width);
				h += d.height + 2;
			}
			return new Dimension(w + in.left + in.right + 4, h + in.top + in.bottom + 2);
		}
		public Dimension minimumLayoutSize(Container parent) {
			return preferredLayoutSize(parent);
		}
		public void layoutContainer(Container parent) {
			Insets in = parent.getInsets();
			int y = in.top + 2, w = parent.getWidth() - in.left - in.right - 4;
			for (int i = 0; i < parent.getComponentCount(); i++) {
				Component c = parent.getComponent(i);
				if (!c.isVisible())
					continue;
				int h = c.getPreferredSize().height;
				c.setBounds(in.left + 2, y, w, h);
				y += h + 2;
			}
		}
	}
}
