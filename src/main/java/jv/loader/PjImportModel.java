package jv.loader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.project.PgGeometryIf;
import jv.project.PjProject;

/**
 * Project importing a model from a geometry file, read by PgLoader. Its info panel lets the user
 * choose and load a file; after such a load the project sends an ActionEvent, whose source is the
 * project, to its action listeners.
 */
public class PjImportModel extends PjProject {

	/** Geometries of the last loaded file, or null. */
	protected PgGeometry[] m_model;
	/** Name of the last loaded file, or null. */
	protected String m_fileName;
	/** Type of the info panel: 0 the file controls only, 1 also a title. */
	protected int m_typeOfInfoPanel = 1;
	/** Listeners receiving an ActionEvent after the user loaded a model. */
	protected Vector m_actionListener = new Vector();

	/** Create the project. */
	public PjImportModel() {
		super("Import Model");
		if (getClass() == PjImportModel.class)
			init();
	}

	/** Set the type of the info panel: 0 the file controls only, for a panel inside another one, 1 also a title. */
	public void setTypeOfInfoPanel(int type) {
		if (type != 0 && type != 1) {
			PsDebug.warning("type of info panel is 0 or 1, not " + type);
			return;
		}
		m_typeOfInfoPanel = type;
	}

	/** Get the type of the info panel. */
	public int getTypeOfInfoPanel() {
		return m_typeOfInfoPanel;
	}

	/** Register a listener receiving an ActionEvent after the user loaded a model. */
	public void addActionListener(ActionListener listener) {
		if (listener != null && !m_actionListener.contains(listener))
			m_actionListener.addElement(listener);
	}

	/** Send an ActionEvent with this project as source to the action listeners. */
	protected void fireActionEvent() {
		Object[] list = m_actionListener.toArray();
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "load");
		for (int i = 0; i < list.length; i++)
			((ActionListener)list[i]).actionPerformed(event);
	}

	/**
	 * Read the geometries of a file, given by path or URL, replacing the previous model. False
	 * with a warning if the file cannot be read; the previous model is then kept.
	 */
	public boolean load(String fileName) {
		PgGeometry[] model = PgLoader.load(fileName);
		if (model == null || model.length == 0)
			return false;
		m_model = model;
		m_fileName = fileName;
		update(this);
		return true;
	}

	/** Get the name of the last loaded file, or null. */
	public String getFileName() {
		return m_fileName;
	}

	/** Get the number of loaded geometries. */
	public int getNumGeometries() {
		return m_model == null ? 0 : m_model.length;
	}

	/** Get a loaded geometry, or null with a warning if there is none with that index. */
	public PgGeometryIf getGeometry(int ind) {
		if (ind < 0 || ind >= getNumGeometries()) {
			PsDebug.warning("no loaded geometry " + ind + " of " + getNumGeometries());
			return null;
		}
		return m_model[ind];
	}
}
