package jv.loader;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;

/**
 * Modal dialog choosing a geometry file to load; it lists the files of the formats PgLoader reads.
 */
public class PgFileDialog extends FileDialog {

	/** Create a dialog choosing a file to load. */
	public PgFileDialog(Frame frame, String title) {
		super(frame, title, FileDialog.LOAD);
		setFilenameFilter((dir, name) -> PgLoader.isSupported(name) || new File(dir, name).isDirectory());
	}

	/** Get the path of the chosen file, or null if the user cancelled. */
	public String getFullFileName() {
		if (getFile() == null)
			return null;
		return getDirectory() == null ? getFile() : new File(getDirectory(), getFile()).getPath();
	}
}
