package jv.rsrc;

import jv.object.PsConfig;
import jv.object.PsDebug;

/**
 * Program-wide settings: the workshop backup, the default author and the last file names used,
 * kept in numbered slots (slot 4 is the exported file).
 */
public final class PsJavaView {

	/** Flag whether workshops keep a backup of their geometry for cancel. */
	private static boolean m_bWorkshopBackup = true;
	/** Number of file name slots. */
	private static final int NUM_SLOTS = 8;
	/** Directory of each slot ending in a separator, null if not set. */
	private static final String[] m_directory = new String[NUM_SLOTS];
	/** File name of each slot without directory, null if not set. */
	private static final String[] m_fileName = new String[NUM_SLOTS];
	/** Default author of the program's files, without authors until one is entered. */
	private static final PsAuthorInfo m_authorInfo = new PsAuthorInfo();

	private PsJavaView() {}

	/** Check whether workshops keep a backup copy of their geometry. */
	public static boolean isEnabledWorkshopBackup() {
		return m_bWorkshopBackup;
	}

	/** Get the default author of the program's files. */
	public static PsAuthorInfo getAuthorInfo() {
		return m_authorInfo;
	}

	/** Get the directory of a slot ending in a separator; the code base if not set. */
	public static String getDirectory(int slot) {
		if (!checkSlot(slot))
			return null;
		return m_directory[slot] != null ? m_directory[slot] : PsConfig.getCodeBase();
	}

	/** Get the file name of a slot without directory; "geom" if not set. */
	public static String getFileName(int slot) {
		if (!checkSlot(slot))
			return null;
		return m_fileName[slot] != null ? m_fileName[slot] : "geom";
	}

	/** Set directory and file name of a slot from a full file name: the directory ends at the last separator. */
	public static void setFullFileName(int slot, String fullName) {
		if (!checkSlot(slot) || fullName == null)
			return;
		int sep = Math.max(fullName.lastIndexOf('/'), fullName.lastIndexOf('\\')) + 1;
		m_directory[slot] = fullName.substring(0, sep);
		m_fileName[slot] = fullName.substring(sep);
	}

	private static boolean checkSlot(int slot) {
		if (slot >= 0 && slot < NUM_SLOTS)
			return true;
		PsDebug.warning("file slot out of range = " + slot);
		return false;
	}
}
