/*
 * Runs a minesweeper game on a torus in a viewer, either as an applet or in a frame built by main.
 * init hands loading to a new thread. run creates the viewer, adds and selects a PjMinesweeper
 * project, puts the display in the center and then starts the viewer. paint shows the version and
 * a status line that drawMessage updates as each stage begins.
 */
package vgp.game.mines;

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

public class PaMinesweeper extends Applet implements Runnable {

	protected Frame m_frame = null;

	protected PvViewer m_viewer;
	private String m_drawString = "Initializing ...";

	/**
	 * Stop the viewer if the viewer is used in an applet environment. Call
	 * start when re-entering the page after using stop.
	 */
	public void stop() {
		if (m_viewer != null)
			m_viewer.stop();
	}

	/**
	 * Start viewer after stop has been called.
	 */
	public void startFromThread() {
		if (m_viewer != null)
			m_viewer.start();
	}

	public void paint(Graphics g) {
		g.setColor(Color.blue);
		g.drawString(PsConfig.getProgram() + " v." + PsConfig.getVersion(), 20, 40);
		g.drawString(m_drawString, 20, 60);
	}

	public void destroy() {
		if (m_viewer != null)
			m_viewer.destroy();
	}

	private void drawMessage(String s) {
		m_drawString = s;
		repaint();
	}

	public static void main(String[] args) {
		PaMinesweeper applet = new PaMinesweeper();
		PsMainFrame frame = new PsMainFrame(applet, args);
		frame.pack();
		frame.setBounds(new Rectangle(420, 5, 640, 550));
		// Set before init so that run passes the frame to the viewer constructor.
		applet.m_frame = frame;

		applet.init();
		frame.setVisible(true);
	}

	public String getAppletInfo() {
		return "Name: " + getClass().getName() + "\r\n" + "Author:\t\t" + "Alex Sample" + "\r\n" + "Version:\t\t"
				+ "09.05.00" + "\r\n" + "Applet demonstrates minesweeper" + "\r\n";
	}

	public void run() {

		drawMessage("Loading viewer ...");
		m_viewer = new PvViewer(this, m_frame);
		// The display interface is cast because the layout needs an AWT Component.
		Component disp = (Component) m_viewer.getDisplay();

		// Create the project and display it.
		drawMessage("Loading geometry ...");
		PjMinesweeper game = new PjMinesweeper();
		m_viewer.addProject(game);
		m_viewer.selectProject(game);

		setLayout(new BorderLayout());
		add(disp, "Center");
		validate();

		m_viewer.showPanel(PvViewer.CONTROL);
		startFromThread();
	}

	public void init() {
		// A separate thread lets init return at once, so paint can show progress.
		Thread thread = new Thread(this, "JavaView: inititialize applet");
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
	}

}
