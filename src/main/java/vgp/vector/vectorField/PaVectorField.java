/*
 * Runs as an applet or as an application that shows a status message while a background thread
 * builds the viewer, attaches a vector field project, lays out its display, and loads an optional
 * model. init only starts that thread, and run does the setup. stop, startFromThread and destroy
 * forward to the viewer and do nothing until run has created it.
 */
package vgp.vector.vectorField;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;

import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsMainFrame;
import jv.viewer.PvViewer;

/**
* Straightest vector fields on triangulations.
*/
public class PaVectorField extends Applet implements Runnable {
	// Frame bounds (x, y, width, height).
	protected int[]					m_frameSize = {420,5,640,550};
	public Frame					m_frame		= null;
	protected PvViewer				m_viewer;
	private String 					m_drawString;

	public PaVectorField() {
		m_drawString = "Initializing ...";
	}

	public void stop() {
		if (m_viewer != null)	m_viewer.stop();
	}

	public void startFromThread() {
		if (m_viewer != null)	m_viewer.start();
	}

	public void paint(Graphics g) {
		g.setColor(Color.blue);
		g.drawString(PsConfig.getProgram()+" v."+PsConfig.getVersion(), 20, 40);
		g.drawString(m_drawString, 20, 60);
	}

	public void destroy() {
		if (m_viewer != null)	m_viewer.destroy();
	}

	/**
	 * Stores the text that paint draws below the program name, then asks for a repaint so each
	 * setup stage shows.
	 */
	private void drawMessage(String s) {
		m_drawString = s;
		repaint();
	}

	/**
	* Main program, create Frame and pass it to the applet.
	*/
	public static void main (String args[]) {
		PaVectorField applet= new PaVectorField();
		PsMainFrame frame	= new PsMainFrame(applet, args);
		frame.pack();
		// Set before init so that run passes the frame to the viewer, since run reads m_frame on
		// the new thread.
		applet.m_frame		= frame;
		applet.init();
		frame.setBounds		(new Rectangle(420,5, 640, 550));
		frame.setVisible	(true);
	}

	/**
	* Return some author information.
	*/
	public String getAppletInfo() {
		return "Name: " + getClass().getName()+ "\r\n" +
			   "Author: Alex Example\r\n" +
			   "Version: 0.01\r\n" +
			   "Straightest Vector Fields on Triangulations" + "\r\n";
	}

	public void run() {
		PsDebug.getConsole();

		// Setup the viewer.
		drawMessage		("Loading viewer ...");
		// In applet mode m_frame is still null here.
		m_viewer		= new PvViewer(this, m_frame);
		// Add project panel to the viewer.
		drawMessage		("Loading vector field project ...");
		PjVectorField project	= new PjVectorField();
		m_viewer.addProject(project);
		m_viewer.selectProject(project);
		setLayout		(new BorderLayout());
		add				((Component)m_viewer.getDisplay(), BorderLayout.CENTER);
		// The project panel is added only when the ProjectPanel parameter is exactly "Show".
		if ("Show".equals(m_viewer.getParameter("ProjectPanel")))
			add			(m_viewer.getPanel(PvViewer.PROJECT), BorderLayout.EAST);
		validate		();
		m_viewer.showPanel(PvViewer.CONTROL);
		// Starts the viewer only after the display is added and the layout validated.
		startFromThread	();
		
		// Load a model if specified.
		String model	= m_viewer.getParameter("Model");
		drawMessage		("Loading "+model+" ...");
		// In an application, or with no model, a model path is loaded as given, and the frame
		// title changes only if loading succeeds; an applet resolves the model against its code
		// base.
		if (PsConfig.isApplication() || model == null) {
			if (model != null && project.load(model)) {
				PsConfig.getFrame().setTitle(model);
			}
		} else {
			project.load(PsConfig.getCodeBase() + model);
		}
	}
	
	public void init() {
		Thread thread = new Thread(this, "JavaView: inititialize applet");
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
	}

}
