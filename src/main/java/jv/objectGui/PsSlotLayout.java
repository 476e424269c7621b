package jv.objectGui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.Hashtable;

import jv.object.PsDebug;

/**
 * Layout dividing each row of a container into a number of equal slots. A component added with a
 * string constraint, add("2", comp), spans that many slots, else one. Components fill the rows
 * from left to right; one that does not fit into the rest of a row starts the next row.
 */
public class PsSlotLayout implements LayoutManager {

	/** Gap between two components in pixels. */
	protected static final int GAP = 2;

	/** Number of slots of a row. */
	protected int m_numSlots;
	/** Number of slots of each component added with a constraint. */
	protected Hashtable m_slots = new Hashtable();

	/** Create a layout with the given number of slots in a row. */
	public PsSlotLayout(int numSlots) {
		if (numSlots < 1) {
			PsDebug.warning("number of slots must be positive = " + numSlots);
			numSlots = 1;
		}
		m_numSlots = numSlots;
	}

	/** Register a component with the number of slots given by the constraint string. */
	public void addLayoutComponent(String name, Component comp) {
		int slots = 1;
		if (name != null && name.trim().length() > 0) {
			try {
				slots = Integer.parseInt(name.trim());
			} catch (NumberFormatException e) {
				PsDebug.warning("wrong number of slots = " + name);
			}
		}
		if (slots < 1 || slots > m_numSlots) {
			PsDebug.warning("number of slots out of range = " + slots);
			slots = Math.max(1, Math.min(m_numSlots, slots));
		}
		m_slots.put(comp, Integer.valueOf(slots));
	}

	/** Forget a removed component. */
	public void removeLayoutComponent(Component comp) {
		m_slots.remove(comp);
	}

	/** Width of a slot times the number of slots, and the heights of the rows. */
	public Dimension preferredLayoutSize(Container parent) {
		return layoutSize(parent, true);
	}

	/** Minimum widths and heights in the same arrangement. */
	public Dimension minimumLayoutSize(Container parent) {
		return layoutSize(parent, false);
	}

	/** Place the components row by row into their slots. */
	public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		int width = parent.getWidth() - in.left - in.right;
		double slotWidth = (width + GAP) / (double)m_numSlots;
		int n = parent.getComponentCount();
		int y = in.top, slot = 0, rowHeight = 0;
		for (int i = 0; i < n; i++) {
			Component c = parent.getComponent(i);
			if (!c.isVisible())
				continue;
			int slots = getSlots(c);
			if (slot + slots > m_numSlots) {
				y += rowHeight + GAP;
				slot = 0;
				rowHeight = rowHeight(parent, i, true);
			} else if (slot == 0)
				rowHeight = rowHeight(parent, i, true);
			int x0 = in.left + (int)Math.round(slot * slotWidth);
			int x1 = in.left + (int)Math.round((slot + slots) * slotWidth) - GAP;
			c.setBounds(x0, y, Math.max(0, x1 - x0), rowHeight);
			slot += slots;
		}
	}

	private int getSlots(Component comp) {
		Integer slots = (Integer)m_slots.get(comp);
		return slots == null ? 1 : slots.intValue();
	}

	/** Height of the row starting at the component of the given index. */
	private int rowHeight(Container parent, int first, boolean preferred) {
		int height = 0, slot = 0;
		for (int i = first; i < parent.getComponentCount(); i++) {
			Component c = parent.getComponent(i);
			if (!c.isVisible())
				continue;
			int slots = getSlots(c);
			if (slot + slots > m_numSlots)
				break;
			slot += slots;
			Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
			height = Math.max(height, d.height);
		}
		return height;
	}

	private Dimension layoutSize(Container parent, boolean preferred) {
		Insets in = parent.getInsets();
		int slotWidth = 0, height = 0, rowHeight = 0, slot = 0, rows = 0;
		for (int i = 0; i < parent.getComponentCount(); i++) {
			Component c = parent.getComponent(i);
			if (!c.isVisible())
				continue;
			int slots = getSlots(c);
			Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
			slotWidth = Math.max(slotWidth, (d.width + GAP + slots - 1) / slots);
			if (slot + slots > m_numSlots) {
				height += rowHeight + GAP;
				slot = 0;
				rowHeight = 0;
			}
			if (slot == 0)
				rows++;
			rowHeight = Math.max(rowHeight, d.height);
			slot += slots;
		}
		height += rowHeight;
		return new Dimension(slotWidth * m_numSlots - (rows > 0 ? GAP : 0) + in.left + in.right,
			height + in.top + in.bottom);
	}
}
