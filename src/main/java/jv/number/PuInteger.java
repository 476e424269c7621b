package jv.number;

import java.util.Vector;

import jv.object.PsDebug;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

/**
 * Integer number with bounds and increments, shown as a slider by its info panel PuInteger_IP.
 * When the user moves the slider the number takes the value and calls update(this), which reaches
 * its parent as parent.update(number). setValue and setBounds refresh the panels but do not notify
 * the parent; a caller that changes the value calls update(number) itself to notify it.
 */
public class PuInteger extends PsObject {

	/** Current value. */
	protected int m_value;
	/** Lower bound. */
	protected int m_min;
	/** Upper bound. */
	protected int m_max;
	/** Small increment, one step of the slider's arrows. */
	protected int m_lineIncr;
	/** Large increment, one step of a click into the slider's track. */
	protected int m_pageIncr;
	/** Default value applied by init(). */
	protected int m_defValue;
	/** Default lower bound applied by init(). */
	protected int m_defMin = 0;
	/** Default upper bound applied by init(). */
	protected int m_defMax = 10;
	/** Default small increment applied by init(). */
	protected int m_defLineIncr = 1;
	/** Default large increment applied by init(). */
	protected int m_defPageIncr = 2;
	/** Flag whether the user may change the number in its panels. */
	protected boolean m_bEnabled = true;

	/** Create a number with a name and a parent receiving update(this); the parent may be null. */
	public PuInteger(String name, PsUpdateIf parent) {
		super();
		setName(name);
		setParent(parent);
		if (getClass() == PuInteger.class)
			init();
	}

	/** Apply the default bounds, increments and value. */
	public void init() {
		super.init();
		m_min = m_defMin;
		m_max = m_defMax;
		m_lineIncr = m_defLineIncr;
		m_pageIncr = m_defPageIncr;
		m_value = m_defValue;
		refreshInspectors();
	}

	/** Set the default bounds and increments which init() applies. */
	public void setDefBounds(int min, int max, int lineIncr, int pageIncr) {
		if (!checkBounds(min, max, lineIncr, pageIncr))
			return;
		m_defMin = min;
		m_defMax = max;
		m_defLineIncr = lineIncr;
		m_defPageIncr = pageIncr;
	}

	/** Set the default value which init() applies. */
	public void setDefValue(int value) {
		m_defValue = value;
	}

	/** Get the value. */
	public int getValue() {
		return m_value;
	}

	/** Set the value and show it in the panels, without notifying the parent. */
	public void setValue(int value) {
		m_value = value;
		refreshInspectors();
	}

	/** Set the bounds and increments; a value outside goes to the nearest bound. */
	public void setBounds(int min, int max, int lineIncr, int pageIncr) {
		if (!checkBounds(min, max, lineIncr, pageIncr))
			return;
		m_min = min;
		m_max = max;
		m_value = Math.max(min, Math.min(max, m_value));
		m_lineIncr = lineIncr;
		m_pageIncr = pageIncr;
		refreshInspectors();
	}

	/** Get the lower bound. */
	public int getMin() {
		return m_min;
	}

	/** Get the upper bound. */
	public int getMax() {
		return m_max;
	}

	/** Get the small increment. */
	public int getLineIncr() {
		return m_lineIncr;
	}

	/** Get the large increment. */
	public int getPageIncr() {
		return m_pageIncr;
	}

	/** Allow or forbid the user to change the number in its panels, and refresh them. */
	public void setEnabled(boolean flag) {
		m_bEnabled = flag;
		refreshInspectors();
	}

	/** Check whether the user may change the number. */
	public boolean isEnabled() {
		return m_bEnabled;
	}

	private boolean checkBounds(int min, int max, int lineIncr, int pageIncr) {
		if (min > max || lineIncr < 0 || pageIncr < 0) {
			PsDebug.warning("bad bounds of " + getName() + ": " + min + ", " + max + ", "
				+ lineIncr + ", " + pageIncr);
			return false;
		}
		return true;
	}

	/** Refresh the inspector panels, without notifying the parent or the update listeners. */
	private void refreshInspectors() {
		Vector panels = new Vector();
		if (m_inspector != null)
			panels.addAll(m_inspector.values());
		if (m_newInspector != null)
			panels.addAll(m_newInspector);
		for (int i = 0; i < panels.size(); i++)
			((PsPanel)panels.elementAt(i)).update(this);
	}
}
