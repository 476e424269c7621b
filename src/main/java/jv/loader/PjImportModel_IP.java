package jv.loader;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsUpdateIf;
import jv.project.PgGeometryIf;
import jv.project.PjProject_IP;

/**
 * Info panel of PjImportModel: a file name, a button choosing a file with a file dialog and
 * loading it, a button loading the named file, and the state of the last load. A successful load
 * makes the project send an ActionEvent to its listeners.
 */
public class PjImportModel_IP extends PjProject_IP implements ActionListener {

	/** Import project of the panel. */
	protected PjImportModel m_import;
	/** Field of the file name. */
	protected TextField m_tFile;
	/** Button choosing a file and loading it. */
	protected Button m_bBrowse;
	/** Button loading the named file. */
	protected Button m_bLoad;
	/** State of the last load. */
	protected Label m_lStatus;

	/** Create the panel. */
	public PjImportModel_IP() {
		super();
		if (getClass() == PjImportModel_IP.class)
			init();
	}

	/** Build the controls. */
	public void init() {
		super.init();
		m_tFile = new TextField(12);
		m_tFile.addActionListener(this);
		m_bBrowse = new Button("Browse...");
		m_bBrowse.addActionListener(this);
		m_bLoad = new Button("Load");
		m_bLoad.addActionListener(this);
		Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
		buttons.add(m_bBrowse);
		buttons.add(m_bLoad);
		Panel row = new Panel(new BorderLayout(4, 0));
		row.add(new Label("Model"), BorderLayout.WEST);
		row.add(m_tFile, BorderLayout.CENTER);
		row.add(buttons, BorderLayout.EAST);
		add(row);
		m_lStatus = new Label("No model loaded.");
		add(m_lStatus);
	}

	/** Set the import project; a panel of type 1 gets a title. */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_import = (PjImportModel)parent;
		if (m_import.getTypeOfInfoPanel() == 1)
			setTitle(m_import.getName());
		update(m_import);
	}

	/** Show the file and the size of the loaded model. */
	public boolean update(Object event) {
		if (event != m_import || m_import == null)
			return super.update(event);
		if (m_import.getFileName() == null)
			return true;
		m_tFile.setText(m_import.getFileName());
		PgGeometryIf geom = m_import.getGeometry(0);
		String size = ((PgPointSet)geom).getNumVertices() + " vertices";
		if (geom instanceof PgElementSet)
			size += ", " + ((PgElementSet)geom).getNumElements() + " elements";
		m_lStatus.setText("Loaded " + geom.getName() + ": " + size + ".");
		return true;
	}

	/** Load the named file, or choose a file and load it. */
	public void actionPerformed(ActionEvent event) {
		if (m_import == null)
			return;
		Object src = event.getSource();
		if (src == m_bBrowse) {
			Component c = this;
			while (c != null && !(c instanceof Frame))
				c = c.getParent();
			PgFileDialog dialog = new PgFileDialog(c != null ? (Frame)c : PsConfig.getFrame(), "Load Model");
			File current = new File(m_tFile.getText().trim());
			dialog.setDirectory(current.getParent() != null ? current.getAbsoluteFile().getParent() : new File("models").getAbsolutePath());
			dialog.setVisible(true);
			String name = dialog.getFullFileName();
			if (name == null)
				return;
			m_tFile.setText(name);
			load(name);
		} else if (src == m_bLoad || src == m_tFile)
			load(m_tFile.getText().trim());
	}

	/** Load a file into the project, which then notifies its action listeners. */
	private void load(String name) {
		if (name.length() == 0) {
			PsDebug.warning("no file name given");
			m_lStatus.setText("Give a file name or browse.");
			return;
		}
		if (m_import.load(name))
			m_import.fireActionEvent();
		else
			m_lStatus.setText("Cannot load " + name + ".");
	}
}
