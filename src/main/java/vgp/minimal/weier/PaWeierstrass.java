/*
 * Shows a minimal-surface project in a viewer that init builds on the calling thread. The display
 * goes in the center and, if the applet parameter ProjectPanel is "Show", the project panel goes
 * to the east. start, stop and destroy call the viewer without a null check, so init must run
 * first; main calls it before start.
 */
package vgp.minimal.weier;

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

public class PaWeierstrass extends Applet {
	protected PvViewer m_viewer;
	/**
	 * Left null in a browser; main sets it before init so the viewer gets the frame.
	 */
	public Frame m_frame = null;

	/**
	 * Stop the viewer if the viewer is used in an applet environment.
	 * Call start when re-entering the page after using stop.
	 */
	public void stop()
	{	m_viewer.stop();
	}

	/**
	 * Paint method.
	 */
	public void paint(Graphics g)
	{	g.setColor(Color.blue);
		g.drawString("Geometry Browser, Version "+PsConfig.getVersion(),20,40);
		g.drawString("Loading Projects .....",20,60);
	}
	
	public void destroy()
	{	m_viewer.destroy();
	}


	public static void main (String[] args) {
		PaWeierstrass applet = new PaWeierstrass();
		PsMainFrame frame= new PsMainFrame(applet, args);
		frame.pack();
		frame.setBounds(new Rectangle(420,5,640,550));
		applet.m_frame= frame;
		applet.init();
		// Called by hand here, because no browser drives the applet lifecycle.
		applet.start();
		frame.setVisible(true);
	}

    public void start() {
        m_viewer.start();
    }


    public String      getAppletInfo()
    {   return     "Name: " + getClass().getName()     + "\r\n"
            + "Author: " + "Alex Sample"   + "\r\n"
            + "Version: " + "1.00" + "\r\n"
            + "Minimal surfaces"  + "\r\n"
		+ "computed by integrating Weierstrass functions"  + "\r\n";
    }

    public void init()
    {
	// Create the viewer.
	m_viewer = new PvViewer(this, m_frame);
	PjWeierstrass weierstrassProject =
	new PjWeierstrass();
	m_viewer.addProject(weierstrassProject);
	m_viewer.selectProject(weierstrassProject);
	
	setLayout(new BorderLayout());
	add((Component)m_viewer.getDisplay(), "Center");
		// The literal comes first, so a missing parameter gives false instead of a
		// NullPointerException.
		if("Show".equals(m_viewer.getParameter("ProjectPanel")))
			add(m_viewer.getPanel(PvViewer.PROJECT), "East");
	m_viewer.showPanel(PvViewer.CONTROL);

    }
}
