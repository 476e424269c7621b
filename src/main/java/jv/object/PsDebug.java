package jv.object;

import java.awt.Frame;
import java.awt.TextArea;

/**
 * Static debugging utility: warnings, errors and messages go to the standard streams and, once
 * opened, to a console window.
 */
public final class PsDebug {

	/** Console window, created by getConsole(). */
	private static Frame m_console;
	/** Text area of the console window. */
	private static TextArea m_consoleText;
	/** Flag whether messages are printed. */
	private static boolean m_bMessage = true;

	private PsDebug() {}

	/** Print a warning. */
	public static void warning(String text) {
		print("Warning: " + text + caller());
	}

	/** Print an error with the object that reported it. */
	public static void error(String text, Object src) {
		print("Error: " + text + (src != null ? " (" + src.getClass().getName() + ")" : ""));
	}

	/** Print an error. */
	public static void error(String text) {
		error(text, null);
	}

	/** Print a message if messages are enabled. */
	public static void message(String text) {
		if (m_bMessage)
			print(text);
	}

	/** Print a message if messages are enabled, and open the console window if requested. */
	public static void message(String text, boolean showConsole) {
		message(text);
		if (showConsole && getConsole() != null)
			getConsole().setVisible(true);
	}

	/** Enable or disable messages. */
	public static void setMessage(boolean flag) {
		m_bMessage = flag;
	}

	/** Check whether messages are enabled. */
	public static boolean isMessage() {
		return m_bMessage;
	}

	/** Get the console window, created on first call and hidden until shown. */
	public static synchronized Frame getConsole() {
		if (m_console == null && !java.awt.GraphicsEnvironment.isHeadless()) {
			m_console = new Frame("Console");
			m_consoleText = new TextArea(20, 60);
			m_consoleText.setEditable(false);
			m_console.add(m_consoleText);
			m_console.pack();
			m_console.addWindowListener(new java.awt.event.WindowAdapter() {
				public void windowClosing(java.awt.event.WindowEvent e) {
					m_console.setVisible(false);
				}
			});
		}
		return m_console;
	}

	private static String caller() {
		StackTraceElement[] st = new Throwable().getStackTrace();
		return st.length > 2 ? " [" + st[2].getClassName() + "." + st[2].getMethodName() + "]" : "";
	}

	private static synchronized void print(String text) {
		System.err.println(text);
		if (m_consoleText != null)
			m_consoleText.append(text + "\n");
	}
}
