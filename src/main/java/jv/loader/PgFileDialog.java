package jv.loader;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;

/**
 * Modal dialog choosing a file: to load, it lists the files of the formats PgLoader reads; to
 * save, all files.
 */
public class PgFileDialog extends FileDialog {

	/** Create a dialog choosing a file to load. */
	public PgFileDialog(Frame frame, String title) {
		this(frame, title, FileDialog.LOAD);
	}

	/** Create a dialog choosing a file to load or, with mode FileDialog.SAVE, to save. */
	public PgFileDialog(Frame frame, String title, int mode) {
		super(frame, title, mode);
		if (mode == FileDialog.LOAD)
			setFilenameFilter(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return PgLoader.isSupported(name) || new File(dir, name).isDirectory();
				}
			});
	}

	/** Check whether the user chose a file rather than cancelled. */
	public boolean isFileSelected() {
		return getFile() != null && getFile().length() > 0;
	}

	/** Get the path of the chosen file, or null if the user cancelled. */
	public String getFullFileName() {
		if (getFile() == null)
			return null;
		return getDirectory() == null ? getFile() : new File(getDirectory(), getFile()).getPath();
	}
}
