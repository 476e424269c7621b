package vgp.discrete.harmonic;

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

/** Main class for harmonic map project.
 */
public class PaHarmonic extends Applet implements Runnable {

	public Frame			m_frame = null;
	protected PvViewer 		m_viewer;
	/**
	 * Path relative to the code base, used when no "Model" parameter is given.
	 */
	private   static String	m_defaultModel = "models/bd/Gergonne.bd";
	private   String m_drawString  		  = "Initializing ...";


	public void stop() {
		if (m_viewer != null)
			m_viewer.stop();
	}

	/**
	 * Called at the end of run(), once the display and panel are laid out.
	 */
	public void startFromThread() {
		if (m_viewer != null)
			m_viewer.start();
	}


	/** Paint routine for applet.
	  */
	public void paint(Graphics g) {
		g.setColor(Color.blue);
		// Shown until the viewer components are added. The second line shows the latest status
		// from drawMessage.
		g.drawString(PsConfig.getProgram()+" v."+PsConfig.getVersion(), 20, 40);
		g.drawString(m_drawString, 20, 60);
	}

	/** Free up all in applet.
	  */
	public void destroy() {
		if (m_viewer != null)
			m_viewer.destroy();
	}

	/** Interface to print messages on applet during initialization.
	  * @param string name of message.
	  * @see applet
	  * @see paint
	  */
	private void drawMessage(String string) {
		// Called from the init thread. The message is stored first, so the next paint shows it.
		m_drawString = string;
		repaint();
	}

	/** Main method for applications only.
	  * @param argv are the parameters of command line.
	  * @see PsMainFrame
	  */
	public static void main(String[] argv) {
		// m_frame must be set before init(), because run() passes it to the PvViewer. init()
		// returns at once, so the frame becomes visible while loading goes on in the thread.
		PaHarmonic applet = new PaHarmonic();
		PsMainFrame frame = new PsMainFrame(applet, argv);
		frame.pack();
		frame.setBounds(new Rectangle(420, 5, 800, 600));
		applet.m_frame = frame;
		applet.init();
		frame.setVisible(true);
	}

	/** Define applet info in HTML code <applet>.
	  * @see applet
	  * @see documentBase
	  */
	public String getAppletInfo() {
		return	"Name: "	 + this.getClass().getName()+"\r\n"+
				"Author: "	 +"Alex Example"+"\r\n"+
				"Version: "  +"1.00"+"\r\n"+
				"Applet solves harmonic maps on surfaces" + "\r\n";
	}

	/** Main method for init thread of applet.
	  * @see applet
	 */
	public void run() {
		// Fill viewer with stuff.
		drawMessage("Loading viewer ...");
		m_viewer = new PvViewer(this, m_frame);

		// create project from model file
		drawMessage("Loading geometry ...");
		String modelName = m_viewer.getParameter("Model");
		if(modelName == null)
			modelName = m_defaultModel;
		// The model location is the code base followed directly by the relative model path.
		PjHarmonic project = new PjHarmonic(PsConfig.getCodeBase()+modelName);
		m_viewer.addProject(project);

		// we want to show the project
		m_viewer.selectProject(project);

		// set border layout with displays and info panel
		this.setLayout(new BorderLayout());
		// The display is cast to Component so the applet container can hold it.
		this.add((Component)m_viewer.getDisplay(), BorderLayout.CENTER);
		this.add(m_viewer.getPanel(PvViewer.PROJECT),BorderLayout.EAST);
		this.validate();
		m_viewer.showPanel(PvViewer.CONTROL);
		startFromThread();
  	}

  	public void init() {
		// Loading runs in a separate thread, so init() returns without waiting for the viewer and
		// the model.
		Thread thread = new Thread(this,"JavaView: inititialize applet");
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();	// starts thread, calls run()-method
    }
}
