package vgp.surface.common;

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
import jvx.project.PjWorkshop_Dialog;

/**
 * Applet showing explicit parametric surfaces. The parameter Surface takes the short names of
 * the surfaces separated by ';', for example "Torus" or "Boy;Catalan"; the default is Kuen's
 * surface.
 */
public class PaSurface extends Applet implements Runnable {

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
		PaSurface applet = new PaSurface();
		PsMainFrame frame= new PsMainFrame(applet, args);
		frame.pack();
		frame.setBounds(new Rectangle(420, 5, 800, 750));
		applet.m_frame= frame;
		applet.init();
		frame.setVisible(true);
	}

    public String      getAppletInfo()
    {   return     "Name: " + getClass().getName()     + "\r\n"
            + "Version:\t\t" + "1.00" + "\r\n"
            + "Applet shows explicit parametric surfaces"  + "\r\n";
    }

	public void run() {
		drawMessage("Loading viewer ...");
		m_viewer = new PvViewer(this, m_frame);

		drawMessage("Loading geometry ...");
		PjSurface surface = new PjSurface();
		// The names are set before the viewer starts the project, which loads the surfaces.
		String names = m_viewer.getParameter("Surface");
		if (names != null)
			surface.setSurfaceNames(names, null, null);
		m_viewer.addProject(surface);
		m_viewer.selectProject(surface);

		setLayout(new BorderLayout());
		add ((Component) m_viewer.getDisplay(), "Center");
		// The panel of several surfaces may be taller than the window, so it scrolls.
		add (PjWorkshop_Dialog.createScrollPane(m_viewer.getPanel(PvViewer.PROJECT), Integer.MAX_VALUE), "East");
		validate();

		startFromThread();
	}

	public void init() {
		Thread thread = new Thread(this, "JavaView: inititialize applet");
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
	}
}
