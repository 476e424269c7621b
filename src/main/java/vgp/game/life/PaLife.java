/*
 * Shows a cell-operator game on a torus inside a viewer, either as an applet or in a frame built
 * by main. init starts a thread whose run creates the viewer, adds and selects a PjLife project,
 * puts the display in the center and the operator's info panel to the east, then starts the
 * viewer. While this loads, paint shows the program version and a status line that drawMessage
 * replaces. main must set m_frame before init, and stop and destroy skip the viewer until the
 * thread has created it.
 */
package vgp.game.life;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;

import jv.object.PsConfig;
import jv.object.PsMainFrame;
import jv.project.PvDisplayIf;
import jv.viewer.PvViewer;

public class PaLife extends Applet implements Runnable {
	
	protected Frame m_frame = null;
	
	protected PvViewer m_viewer;
	private String m_drawString = "Initializing ...";

	/**
	 * Stop the viewer if the viewer is used in an applet environment.
	 * Call start when re-entering the page after using stop.
	 */
	public void stop()
	{	if(m_viewer != null)
			m_viewer.stop();
	}

	/**
	 * Start viewer after stop has been called.
	 */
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

	
	/**
	 * Called from the loader thread; repaint schedules paint so the new status appears.
	 */
	private void drawMessage(String s) {
		m_drawString = s;
		repaint();
	}

	public static void main(String[] args) {
		PaLife applet = new PaLife();
		PsMainFrame frame= new PsMainFrame(applet, args);
				
		frame.pack();
		frame.setBounds(new Rectangle(420, 5, 640, 550));
		applet.m_frame= frame;
		
		applet.init();
		frame.setVisible(true);
	}

    public String      getAppletInfo()
    {   return     "Name: " + getClass().getName()     + "\r\n"
            + "Author:\t\t" + "Alex Sample"   + "\r\n"
            + "Version:\t\t" + "17.08.99" + "\r\n"
            + "Applet demonstrates cell operator"  + "\r\n";
    }

	public void run() {

		drawMessage("Loading viewer ...");
		// Until this assignment, stop, destroy and startFromThread see null and do nothing.
		m_viewer = new PvViewer(this, m_frame);
		PvDisplayIf disp = m_viewer.getDisplay();
		
		// Create the project and display it.
		drawMessage("Loading geometry ...");
		PjLife life = new PjLife();
		m_viewer.addProject(life);
		m_viewer.selectProject(life);

		setLayout(new BorderLayout());
		add ((Component) disp, "Center");
		add (life.m_cell.getInfoPanel(), "East");
		validate();

		m_viewer.showPanel(PvViewer.CONTROL);
		startFromThread();
	}

	public void init() {
		// A separate thread lets init return at once, so paint can show progress meanwhile.
		Thread thread = new Thread(this, "JavaView: inititialize applet");
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
	}

}
