package jv.object;

import java.applet.Applet;
import java.awt.Font;
import java.awt.Frame;
import java.io.File;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * Static configuration of the running program: its name and version, the frame, the code base,
 * whether it runs as application, and the message table.
 */
public final class PsConfig {

	private static Applet m_applet;
	private static Frame m_frame;
	private static boolean m_bApplication;
	private static Properties m_messages;

	private PsConfig() {}

	/** Set the applet and its frame; frame is null in a browser. */
	public static void init(Applet applet, Frame frame) {
		m_applet = applet;
		m_frame = frame;
		m_bApplication = frame != null;
	}

	/** Get the name of the program. */
	public static String getProgram() {
		return "Geometry Viewer";
	}

	/** Get the version of the program. */
	public static String getVersion() {
		return "1.0";
	}

	/** Check whether the program runs as application rather than in a browser. */
	public static boolean isApplication() {
		return m_bApplication || m_applet == null;
	}

	/** Get the frame of the program, a hidden frame if the program has none. */
	public static synchronized Frame getFrame() {
		if (m_frame == null)
			m_frame = new Frame(getProgram());
		return m_frame;
	}

	/** Get the code base ending in '/': the working directory of an application. */
	public static String getCodeBase() {
		if (!isApplication() && m_applet.getCodeBase() != null) {
			String base = m_applet.getCodeBase().toString();
			return base.endsWith("/") ? base : base + "/";
		}
		String dir = new File(System.getProperty("user.dir")).getAbsolutePath().replace(File.separatorChar, '/');
		return dir.endsWith("/") ? dir : dir + "/";
	}

	/** Fonts by id: 0 text, 1 label, 2 title, 3 small print, 4 value (fixed width). */
	private static final Font[] m_fonts = {
		new Font("Dialog", Font.PLAIN, 12), new Font("Dialog", Font.PLAIN, 12),
		new Font("Dialog", Font.BOLD, 14), new Font("Dialog", Font.PLAIN, 10),
		new Font("Monospaced", Font.PLAIN, 12)};

	/** Get the font with the given id: 0 text, 1 label, 2 title, 3 small print, 4 value. */
	public static Font getFont(int id) {
		if (id < 0 || id >= m_fonts.length) {
			PsDebug.warning("no font = " + id);
			return m_fonts[0];
		}
		return m_fonts[id];
	}

	/** Get the separator of directories in file names: the system's in an application, else '/'. */
	public static String getFileSeparator() {
		return isApplication() ? File.separator : "/";
	}

	/** Get the language code of the user's locale, such as "en". */
	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/** Get the message with the given id from the message table. */
	public static synchronized String getMessage(int id) {
		if (m_messages == null) {
			m_messages = new Properties();
			try {
				InputStream in = PsConfig.class.getResourceAsStream("/messages.properties");
				if (in != null) {
					try {
						m_messages.load(new java.io.InputStreamReader(in, "UTF-8"));
					} finally {
						in.close();
					}
				} else
					PsDebug.warning("missing message table");
			} catch (java.io.IOException e) {
				PsDebug.warning("cannot read message table: " + e);
			}
		}
		String text = m_messages.getProperty(String.valueOf(id));
		if (text == null) {
			PsDebug.warning("missing message " + id);
			return "#" + id;
		}
		return text;
	}

	/** Get the given text if useText is true, else the message with the given id. */
	public static String getMessage(boolean useText, int id, String text) {
		return useText ? text : getMessage(id);
	}
}
