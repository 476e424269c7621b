package jv.number;

import java.awt.BorderLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Locale;

import jv.object.PsDebug;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

/**
 * Info panel of a PuDouble: its name, a text field with the value and a slider. A value chosen by
 * the user with the slider or typed into the field (Enter or leaving the field) is set in the
 * number, which then calls update(number). update(number) on the panel refreshes its widgets
 * without firing their events.
 */
public class PuDouble_IP extends PsPanel implements AdjustmentListener, ActionListener, FocusListener {

	/** Largest number of slider ticks between the bounds. */
	protected static final int MAX_TICKS = 10000;

	/** Inspected number. */
	protected PuDouble m_number;
	/** Label showing the name of the number. */
	protected Label m_label;
	/** Text field showing the value. */
	protected TextField m_text;
	/** Slider between the bounds. */
	protected Scrollbar m_slider;
	/** Value of one slider tick, the line increment unless the bounds need coarser ticks. */
	protected double m_tick = 1.;
	/** Number of ticks between the bounds; the last tick is the upper bound. */
	protected int m_numTicks;
	/** Text last shown in the text field. */
	private String m_shownText = "";
	/** Flag set while the widgets are refreshed, so that their events are ignored. */
	private boolean m_bRefreshing;

	/** Create the panel; setParent attaches it to a number. */
	public PuDouble_IP() {
		super();
		m_label = new Label("", Label.LEFT);
		m_text = new TextField(8);
		m_text.addActionListener(this);
		m_text.addFocusListener(this);
		m_slider = new Scrollbar(Scrollbar.HORIZONTAL);
		m_slider.addAdjustmentListener(this);
		Panel row = new Panel(new BorderLayout(4, 0));
		row.add(m_label, BorderLayout.CENTER);
		row.add(m_text, BorderLayout.EAST);
		add(row);
		add(m_slider);
		if (getClass() == PuDouble_IP.class)
			init();
	}

	/** Attach the panel to a PuDouble and show its state. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		if (!(parent instanceof PuDouble)) {
			PsDebug.warning("parent is no PuDouble: " + parent);
			m_number = null;
			return;
		}
		m_number = (PuDouble)parent;
		refresh();
	}

	/** Refresh name, value, bounds and slider if the event is the inspected number. */
	public boolean update(Object event) {
		if (event != null && event == m_number) {
			refresh();
			return true;
		}
		return super.update(event);
	}

	/** Take the slider position chosen by the user. */
	public void adjustmentValueChanged(AdjustmentEvent event) {
		if (m_bRefreshing || m_number == null)
			return;
		setNumber(valueOfTick(m_slider.getValue()));
	}

	/** Take the value typed into the text field. */
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == m_text)
			takeText();
	}

	/** Nothing to do when the text field gets the focus. */
	public void focusGained(FocusEvent event) {
	}

	/** Take a changed value of the text field when the user leaves it. */
	public void focusLost(FocusEvent event) {
		if (!m_text.getText().equals(m_shownText))
			takeText();
	}

	private void takeText() {
		if (m_bRefreshing || m_number == null)
			return;
		double value;
		try {
			value = Double.parseDouble(m_text.getText().trim());
		} catch (NumberFormatException e) {
			PsDebug.warning("wrong number format = " + m_text.getText());
			refresh();
			return;
		}
		if (Double.isNaN(value)) {
			PsDebug.warning("wrong number = " + m_text.getText());
			refresh();
			return;
		}
		setNumber(Math.max(m_number.getMin(), Math.min(m_number.getMax(), value)));
	}

	/** Set a value chosen by the user in the number and let the number notify its parent. */
	private void setNumber(double value) {
		if (value == m_number.getValue()) {
			refresh();
			return;
		}
		m_number.setValue(value);
		m_number.update(m_number);
		refresh();
	}

	/** Show the state of the number; setting the widgets fires no user events. */
	private void refresh() {
		if (m_number == null)
			return;
		m_bRefreshing = true;
		try {
			m_label.setText(m_number.getName());
			double min = m_number.getMin();
			double range = m_number.getMax() - min;
			double line = m_number.getLineIncr();
			m_tick = line > 0. && range / line <= MAX_TICKS ? line : range / MAX_TICKS;
			if (!(m_tick > 0.))
				m_tick = 1.;
			m_numTicks = (int)Math.ceil(range / m_tick - 1.e-9);
			int unit = Math.max(1, (int)Math.round(line / m_tick));
			int block = Math.max(1, (int)Math.round(m_number.getPageIncr() / m_tick));
			int visible = Math.max(1, m_numTicks / 20);
			m_slider.setValues(tickOfValue(m_number.getValue()), visible, 0, m_numTicks + visible);
			m_slider.setUnitIncrement(unit);
			m_slider.setBlockIncrement(block);
			m_shownText = format(m_number.getValue());
			setText(m_text, m_shownText);
			m_slider.setEnabled(m_number.isEnabled());
			m_text.setEnabled(m_number.isEnabled());
		} finally {
			m_bRefreshing = false;
		}
	}

	/** Value of a slider tick; the last tick is exactly the upper bound. */
	private double valueOfTick(int tick) {
		if (tick >= m_numTicks)
			return m_number.getMax();
		if (tick <= 0)
			return m_number.getMin();
		double value = m_number.getMin() + tick * m_tick;
		// Remove the rounding noise of the multiplication, e.g. 0.30000000000000004.
		return Double.parseDouble(String.format(Locale.ROOT, "%.12g", value));
	}

	/** Slider tick nearest to a value, clamped to the slider. */
	private int tickOfValue(double value) {
		if (value >= m_number.getMax())
			return m_numTicks;
		long tick = Math.round((value - m_number.getMin()) / m_tick);
		return (int)Math.max(0, Math.min(m_numTicks, tick));
	}

	/** Format a value with a few more digits than the tick needs, without trailing zeros. */
	private String format(double value) {
		if (Double.isInfinite(value) || Double.isNaN(value) || Math.abs(value) >= 1.e15)
			return String.valueOf(value);
		int digits = Math.max(0, Math.min(10, (int)Math.ceil(-Math.log10(m_tick)))) + 4;
		String text = String.format(Locale.ROOT, "%." + digits + "f", value);
		if (text.indexOf('.') >= 0) {
			int end = text.length();
			while (text.charAt(end - 1) == '0')
				end--;
			if (text.charAt(end - 1) == '.')
				end--;
			text = text.substring(0, end);
		}
		return text.equals("-0") ? "0" : text;
	}
}
