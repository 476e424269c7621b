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

import jv.object.PsDebug;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

/**
 * Info panel of a PuInteger: its name, a text field with the value and a slider. A value chosen
 * by the user with the slider or typed into the field (Enter or leaving the field) is set in the
 * number, which then calls update(number). update(number) on the panel refreshes its widgets
 * without firing their events.
 */
public class PuInteger_IP extends PsPanel implements AdjustmentListener, ActionListener, FocusListener {

	/** Largest number of slider ticks between the bounds. */
	protected static final int MAX_TICKS = 100000;

	/** Inspected number. */
	protected PuInteger m_number;
	/** Label showing the name of the number. */
	protected Label m_label;
	/** Text field showing the value. */
	protected TextField m_text;
	/** Slider between the bounds. */
	protected Scrollbar m_slider;
	/** Value of one slider tick: 1 unless the bounds are very far apart. */
	protected int m_tick = 1;
	/** Number of ticks between the bounds; the last tick is the upper bound. */
	protected int m_numTicks;
	/** Text last shown in the text field. */
	private String m_shownText = "";
	/** Flag set while the widgets are refreshed, so that their events are ignored. */
	private boolean m_bRefreshing;

	/** Create the panel; setParent attaches it to a number. */
	public PuInteger_IP() {
		super();
		m_label = new Label("", Label.LEFT);
		m_text = new TextField(6);
		m_text.addActionListener(this);
		m_text.addFocusListener(this);
		m_slider = new Scrollbar(Scrollbar.HORIZONTAL);
		m_slider.addAdjustmentListener(this);
		Panel row = new Panel(new BorderLayout(4, 0));
		row.add(m_label, BorderLayout.CENTER);
		row.add(m_text, BorderLayout.EAST);
		add(row);
		add(m_slider);
		if (getClass() == PuInteger_IP.class)
			init();
	}

	/** Attach the panel to a PuInteger and show its state. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		if (!(parent instanceof PuInteger)) {
			PsDebug.warning("parent is no PuInteger: " + parent);
			m_number = null;
			return;
		}
		m_number = (PuInteger)parent;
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
		long value;
		try {
			value = Long.parseLong(m_text.getText().trim());
		} catch (NumberFormatException e) {
			PsDebug.warning("wrong integer format = " + m_text.getText());
			refresh();
			return;
		}
		setNumber((int)Math.max(m_number.getMin(), Math.min(m_number.getMax(), value)));
	}

	/** Set a value chosen by the user in the number and let the number notify its parent. */
	private void setNumber(int value) {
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
			long range = (long)m_number.getMax() - m_number.getMin();
			m_tick = range <= MAX_TICKS ? 1 : (int)((range + MAX_TICKS - 1) / MAX_TICKS);
			m_numTicks = (int)((range + m_tick - 1) / m_tick);
			int unit = Math.max(1, m_number.getLineIncr() / m_tick);
			int block = Math.max(1, m_number.getPageIncr() / m_tick);
			int visible = Math.max(1, m_numTicks / 20);
			m_slider.setValues(tickOfValue(m_number.getValue()), visible, 0, m_numTicks + visible);
			m_slider.setUnitIncrement(unit);
			m_slider.setBlockIncrement(block);
			m_shownText = String.valueOf(m_number.getValue());
			setText(m_text, m_shownText);
			m_slider.setEnabled(m_number.isEnabled());
			m_text.setEnabled(m_number.isEnabled());
		} finally {
			m_bRefreshing = false;
		}
	}

	/** Value of a slider tick; the last tick is exactly the upper bound. */
	private int valueOfTick(int tick) {
		if (tick >= m_numTicks)
			return m_number.getMax();
		return m_number.getMin() + Math.max(0, tick) * m_tick;
	}

	/** Slider tick nearest to a value, clamped to the slider. */
	private int tickOfValue(int value) {
		if (value >= m_number.getMax())
			return m_numTicks;
		long tick = Math.round(((long)value - m_number.getMin()) / (double)m_tick);
		return (int)Math.max(0, Math.min(m_numTicks, tick));
	}
}
