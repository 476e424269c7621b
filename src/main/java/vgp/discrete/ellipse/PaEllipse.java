package vgp.discrete.ellipse;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;

import jv.object.PsMainFrame;
import jv.viewer.PvViewer;

/**
 * Applet showing the elliptic billiard: the display in the applet, the project's panel in the
 * viewer's control window.
 */
public class PaEllipse extends Applet implements Runnable {

	protected Frame m_frame = null;

	protected PvViewer m_viewer;

	/** Stop the viewer. */
	public void stop() {
		if (m_viewer != null)
			m_viewer.stop();
	}

	/** Start the viewer after stop has been called. */
	public void startFromThread() {
		if (m_viewer != null)
			m_viewer.start();
	}

	/** Destroy the viewer. */
	public void destroy() {
		if (m_viewer != null)
			m_viewer.destroy();
	}

	/** Run the applet in a frame. */
	public static void main(String[] args) {
		PaEllipse applet = new PaEllipse();
		PsMainFrame frame = new PsMainFrame(applet, args);
		frame.pack();
		frame.setBounds(new Rectangle(420, 5, 640, 550));
		applet.m_frame = frame;
		applet.init();
		frame.setVisible(true);
	}

	/** Build the viewer and the project, lay out the display and show the control window. */
	public void run() {
		m_viewer = new PvViewer(this, m_frame);
		PjEllipse ellipse = new PjEllipse();
		m_viewer.addProject(ellipse);
		m_viewer.selectProject(ellipse);
		setLayout(new BorderLayout());
		add((Component)m_viewer.getDisplay(), "Center");
		validate();
		m_viewer.showPanel(PvViewer.CONTROL);
		startFromThread();
	}

	/** Build the viewer on a background thread. */
	public void init() {
		Thread thread = new Thread(this, "JavaView: inititialize applet");
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
	}
}
