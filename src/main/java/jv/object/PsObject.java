package jv.object;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base class of all objects: a name, tags, a parent, update listeners and inspector panels.
 * <p>
 * An object's change, signalled by update(this) or update(null), reaches its inspector panels,
 * its update listeners and its parent, each as update(this). Inspector panels are found by name:
 * the class named like the object's class plus a suffix, trying superclasses in turn.
 */
public class PsObject implements PsUpdateIf, Cloneable, Serializable {

	/** Name of the object. */
	protected String m_name;
	/** Parent receiving update(this) when this object changes. */
	protected PsUpdateIf m_parent;
	/** Bit set of tags. */
	protected long m_tag;
	/** Objects receiving update(this) when this object changes. */
	protected transient Vector m_updateListener;
	/** Inspector panels by name. */
	protected transient Hashtable m_inspector;
	/** Inspector panels created by newInspector and not registered under a name. */
	protected transient Vector m_newInspector;
	/** Flag set while this object propagates an update, breaking loops. */
	private transient boolean m_bUpdating;

	private static int m_numObjects = 0;

	/** Create an object with a generated name. */
	public PsObject() {
		m_name = getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1)
			+ "_" + (m_numObjects++);
	}

	/** Initialize the object. */
	public void init() {
	}

	/** Get the name. */
	public String getName() {
		return m_name;
	}

	/** Set the name. */
	public void setName(String name) {
		m_name = name;
	}

	/** Set the parent which receives update(this). */
	public void setParent(PsUpdateIf parent) {
		m_parent = parent;
	}

	/** Set a tag. */
	public void setTag(int tag) {
		m_tag |= 1L << tag;
	}

	/** Check a tag. */
	public boolean hasTag(int tag) {
		return (m_tag & (1L << tag)) != 0;
	}

	/** Register an object receiving update(this) when this object changes. */
	public void addUpdateListener(PsUpdateIf listener) {
		if (listener == null)
			return;
		if (m_updateListener == null)
			m_updateListener = new Vector();
		if (!m_updateListener.contains(listener))
			m_updateListener.addElement(listener);
	}

	/** Remove an update listener. */
	public void removeUpdateListener(PsUpdateIf listener) {
		if (m_updateListener != null)
			m_updateListener.removeElement(listener);
	}

	/** Check whether an object is registered as update listener. */
	public boolean hasUpdateListener(PsUpdateIf listener) {
		return m_updateListener != null && m_updateListener.contains(listener);
	}

	/**
	 * Handle an update. update(this) or update(null) signals a change of this object and is sent
	 * on as update(this) to the inspector panels, the update listeners and the parent. A nested
	 * update of the same object during propagation returns at once.
	 */
	public boolean update(Object event) {
		if (event != this && event != null)
			return true;
		if (m_bUpdating)
			return true;
		m_bUpdating = true;
		try {
			Object[] list = getInspectors();
			for (int i = 0; i < list.length; i++)
				((PsPanel)list[i]).update(this);
			if (m_updateListener != null) {
				list = m_updateListener.toArray();
				for (int i = 0; i < list.length; i++)
					((PsUpdateIf)list[i]).update(this);
			}
			if (m_parent != null)
				m_parent.update(this);
		} finally {
			m_bUpdating = false;
		}
		return true;
	}

	/** All inspector panels, named or not. */
	private Object[] getInspectors() {
		Vector all = new Vector();
		if (m_inspector != null)
			for (Enumeration e = m_inspector.elements(); e.hasMoreElements(); )
				all.addElement(e.nextElement());
		if (m_newInspector != null)
			all.addAll(m_newInspector);
		return all.toArray();
	}

	/** Get the info panel, the inspector named "Info" of class name plus "_IP". */
	public PsPanel getInfoPanel() {
		return assureInspector("Info", "_IP");
	}

	/** Get the inspector registered under the given name, or null. */
	public PsPanel getInspector(String name) {
		return m_inspector == null ? null : (PsPanel)m_inspector.get(name);
	}

	/** Get the named inspector, creating it from the class name plus suffix if missing. */
	public PsPanel assureInspector(String name, String suffix) {
		PsPanel panel = getInspector(name);
		if (panel != null)
			return panel;
		panel = createInspector(suffix);
		if (panel != null)
			addInspector(name, panel);
		return panel;
	}

	/** Register a panel as inspector under a name and make this object its parent. */
	public void addInspector(String name, PsPanel panel) {
		if (m_inspector == null)
			m_inspector = new Hashtable();
		m_inspector.put(name, panel);
		panel.setParent(this);
	}

	/** Remove the inspector registered under the given name. */
	public void removeInspector(String name) {
		if (m_inspector != null)
			m_inspector.remove(name);
	}

	/** Create a new inspector of class name plus suffix, which receives this object's updates. */
	public PsPanel newInspector(String suffix) {
		PsPanel panel = createInspector(suffix);
		if (panel != null) {
			panel.setParent(this);
			if (m_newInspector == null)
				m_newInspector = new Vector();
			m_newInspector.addElement(panel);
		}
		return panel;
	}

	/** Instantiate the panel class named like this class or a superclass plus suffix; the caller sets its parent once. */
	private PsPanel createInspector(String suffix) {
		for (Class c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			Class ip;
			try {
				ip = Class.forName(c.getName() + suffix);
			} catch (ClassNotFoundException e) {
				continue;
			}
			try {
				return (PsPanel)ip.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				PsDebug.error("cannot create inspector " + ip.getName() + ": " + e, this);
				return null;
			}
		}
		PsDebug.warning("no inspector " + suffix + " for " + getClass().getName());
		return null;
	}

	/** Copy the object; the copy has no listeners and no inspectors. */
	public Object clone() {
		try {
			PsObject obj = (PsObject)super.clone();
			obj.m_updateListener = null;
			obj.m_inspector = null;
			obj.m_newInspector = null;
			obj.m_bUpdating = false;
			return obj;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/** Name and class of the object. */
	public String toString() {
		return getClass().getName() + "[" + m_name + "]";
	}
}
