package jv.rsrc;

/**
 * Program-wide settings.
 */
public final class PsJavaView {

	/** Flag whether workshops keep a backup of their geometry for cancel. */
	private static boolean m_bWorkshopBackup = true;

	private PsJavaView() {}

	/** Check whether workshops keep a backup copy of their geometry. */
	public static boolean isEnabledWorkshopBackup() {
		return m_bWorkshopBackup;
	}

	/** Enable or disable the backup copy of workshop geometries. */
	public static void setEnabledWorkshopBackup(boolean flag) {
		m_bWorkshopBackup = flag;
	}
}
