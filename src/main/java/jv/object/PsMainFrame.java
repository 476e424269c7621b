package jv.object;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Frame hosting an applet that runs as application. Arguments of the form Name=Value become the
 * applet's parameters. Closing the frame stops and destroys the applet and ends the program.
 */
public class PsMainFrame extends Frame implements AppletStub {

	/** Hosted applet. */
	protected Applet m_applet;
	/** Command line arguments. */
	protected String[] m_args;

	/** Create a frame hosting the applet, with the command line arguments as parameters. */
	public PsMainFrame(Applet applet, String[] args) {
		super(PsConfig.getProgram());
		m_applet = applet;
		m_args = args != null ? args : new String[0];
		String name = applet.getClass().getName();
		setTitle(name.substring(name.lastIndexOf('.') + 1));
		applet.setStub(this);
		setLayout(new BorderLayout());
		add(applet, BorderLayout.CENTER);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				m_applet.stop();
				m_applet.destroy();
				dispose();
				System.exit(0);
			}
		});
	}

	/** Get the value of an argument Name=Value, the name compared ignoring case, or null. */
	public String getParameter(String name) {
		for (int i = 0; i < m_args.length; i++) {
			int eq = m_args[i].indexOf('=');
			if (eq > 0 && m_args[i].substring(0, eq).trim().equalsIgnoreCase(name))
				return m_args[i].substring(eq + 1).trim();
		}
		return null;
	}

	/** The hosted applet is active while the frame exists. */
	public boolean isActive() {
		return true;
	}

	/** Get the working directory as URL. */
	public URL getDocumentBase() {
		try {
			return new File(System.getProperty("user.dir")).toURI().toURL();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/** Get the working directory as URL. */
	public URL getCodeBase() {
		return getDocumentBase();
	}

	/** An application has no browser context. */
	public AppletContext getAppletContext() {
		return null;
	}

	/** Resize the frame's content to the requested applet size. */
	public void appletResize(int width, int height) {
		m_applet.setSize(width, height);
	}
}
