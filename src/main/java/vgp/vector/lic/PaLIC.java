/*
 * Shows a Line Integral Convolution project in a JavaView viewer, as an applet or through main,
 * which wraps the applet in a PsMainFrame and calls init. init only starts a thread. Its run
 * builds the viewer, adds and selects a PjLIC project, lays out the display and the project panel,
 * then starts the viewer. paint shows the program name and version and a message that drawMessage
 * replaces as run proceeds. stop, startFromThread and destroy do nothing until run has created the
 * viewer.
 */
package vgp.vector.lic;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;

import jv.object.PsConfig;
import jv.object.PsMainFrame;
import jv.viewer.PvViewer;

/**
 * Applet demonstrating Line Integral Convolution of a vector field on a planar domain.
 */
public class PaLIC extends Applet implements Runnable {

	/**
	 * main sets this before init, so run passes the frame to the viewer; as an applet it stays
	 * null.
	 */
	protected Frame m_frame = null;

	protected PvViewer m_viewer;
	private String m_drawString = "Initializing ...";

	public void stop()
	{	if(m_viewer != null)
			m_viewer.stop();
	}

	public void startFromThread()
	{	if(m_viewer != null)
			m_viewer.start();
	}

	public void paint(Graphics g) {
		g.setColor(Color.blue);
		g.drawString(PsConfig.getProgram() + " v." + PsConfig.getVersion(), 20, 40);
		g.drawString(m_drawString, 20, 60);
	}

	public void destroy() {
		if (m_viewer != null) {
			m_viewer.destroy();
		}
	}

	private void drawMessage(String s) {
		m_drawString = s;
		repaint();
	}

	public static void main(String[] args) {
		PaLIC applet = new PaLIC();
		PsMainFrame frame= new PsMainFrame(applet, args);
		frame.pack();
		frame.setBounds(new Rectangle(420, 5, 900, 850));
		// The frame must be set before init, since the thread started there reads it when it
		// creates the viewer.
		applet.m_frame= frame;
		applet.init();
		frame.setVisible(true);
	}

    public String      getAppletInfo()
    {   return     "Name: " + getClass().getName()     + "\r\n"
            + "Version:\t\t" + "1.00" + "\r\n"
            + "Applet demonstrates Line Integral Convolution"  + "\r\n";
    }

	public void run() {
		drawMessage("Loading viewer ...");
		m_viewer = new PvViewer(this, m_frame);

		drawMessage("Loading geometry ...");
		PjLIC lic = new PjLIC();
		m_viewer.addProject(lic);
		m_viewer.selectProject(lic);

		setLayout(new BorderLayout());
		add ((Component) m_viewer.getDisplay(), "Center");
		add (m_viewer.getPanel(PvViewer.PROJECT), "East");
		validate();

		startFromThread();
	}

	public void init() {
		// The viewer setup runs on this thread, so init returns at once and paint can show the
		// progress messages meanwhile.
		Thread thread = new Thread(this, "JavaView: inititialize applet");
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
	}
}
