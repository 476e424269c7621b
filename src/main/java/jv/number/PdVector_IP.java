package jv.number;

import java.awt.BorderLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.math.MathContext;

import jv.object.PsDebug;
import jv.object.PsPanel;
import jv.vecmath.PdVector;

/**
 * Panel editing the entries of a vector in place, one text field per entry. After the user
 * changes an entry (Enter or leaving the field) the panel calls parent.update(panel).
 * update(vector) refreshes the fields from the vector.
 */
public class PdVector_IP extends PsPanel implements ActionListener, FocusListener {

	private static final String[] COORD_NAMES = {"x", "y", "z", "w"};

	/** Edited vector, or null. */
	protected PdVector m_vector;
	/** Text fields of the entries. */
	protected TextField[] m_text = new TextField[0];
	/** Texts last shown in the fields. */
	private String[] m_shownText = new String[0];
	/** Flag whether the user may edit the entries. */
	private boolean m_bEnabled = true;

	/** Create an empty panel; setVector chooses the vector. */
	public PdVector_IP() {
		super();
		if (getClass() == PdVector_IP.class)
			init();
	}

	/** Set the vector edited in place, and show its entries. */
	public void setVector(PdVector vector) {
		m_vector = vector;
		int size = vector == null ? 0 : vector.getSize();
		if (size != m_text.length) {
			for (int i = 0; i < m_text.length; i++)
				remove(m_text[i].getParent());
			m_text = new TextField[size];
			m_shownText = new String[size];
			for (int i = 0; i < size; i++) {
				Panel row = new Panel(new BorderLayout(4, 0));
				row.add(new Label(size <= COORD_NAMES.length ? COORD_NAMES[i] : String.valueOf(i)),
					BorderLayout.WEST);
				m_text[i] = new TextField(10);
				m_text[i].addActionListener(this);
				m_text[i].addFocusListener(this);
				m_text[i].setEnabled(m_bEnabled);
				row.add(m_text[i], BorderLayout.CENTER);
				add(row);
			}
			validate();
		}
		refresh();
	}

	/** Refresh the fields if the event is the edited vector. */
	public boolean update(Object event) {
		if (event != null && event == m_vector) {
			refresh();
			return true;
		}
		return super.update(event);
	}

	/** Enable or disable the panel and its text fields. */
	public void setEnabled(boolean flag) {
		super.setEnabled(flag);
		m_bEnabled = flag;
		for (int i = 0; i < m_text.length; i++)
			m_text[i].setEnabled(flag);
	}

	/** Take the entry typed into a field. */
	public void actionPerformed(ActionEvent event) {
		for (int i = 0; i < m_text.length; i++)
			if (event.getSource() == m_text[i])
				takeText(i);
	}

	/** Nothing to do when a field gets the focus. */
	public void focusGained(FocusEvent event) {
	}

	/** Take a changed entry when the user leaves its field. */
	public void focusLost(FocusEvent event) {
		for (int i = 0; i < m_text.length; i++)
			if (event.getSource() == m_text[i] && !m_text[i].getText().equals(m_shownText[i]))
				takeText(i);
	}

	private void takeText(int i) {
		if (m_vector == null || i >= m_vector.getSize())
			return;
		double value;
		try {
			value = Double.parseDouble(m_text[i].getText().trim());
		} catch (NumberFormatException e) {
			PsDebug.warning("wrong number format = " + m_text[i].getText());
			refresh();
			return;
		}
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			PsDebug.warning("wrong number = " + m_text[i].getText());
			refresh();
			return;
		}
		m_shownText[i] = m_text[i].getText();
		if (value == m_vector.m_data[i])
			return;
		m_vector.m_data[i] = value;
		if (m_parent != null)
			m_parent.update(this);
	}

	private void refresh() {
		if (m_vector == null)
			return;
		int n = Math.min(m_text.length, m_vector.getSize());
		for (int i = 0; i < n; i++) {
			String text = format(m_vector.m_data[i]);
			m_shownText[i] = text;
			setText(m_text[i], text);
		}
	}

	/** Format a value with at most ten significant digits. */
	private static String format(double value) {
		double abs = Math.abs(value);
		if (Double.isNaN(value) || Double.isInfinite(value) || (abs != 0. && (abs < 1.e-6 || abs >= 1.e10)))
			return String.valueOf(value);
		return new BigDecimal(value).round(new MathContext(10)).stripTrailingZeros().toPlainString();
	}
}
