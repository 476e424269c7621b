package jv.viewer;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import jv.loader.PsImageWriter;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.objectGui.PsMethodMenu;
import jv.project.PgGeometryIf;
import jv.project.PjProject;
import jv.project.PvDisplayIf;
import jv.project.PvViewerIf;
import jvx.loader.PsExportInfo;
import jvx.project.PjWorkshop_Dialog;

/**
 * Viewer of an applet or application: it creates the display, holds the projects, starts the
 * selected project while the viewer runs, reads the program's parameters and shows panels.
 */
public class PvViewer implements PvViewerIf, PsUpdateIf {

	/** Panel id of the current project's info panel. */
	public static final int PROJECT = 10;
	/** Panel id of the control window holding the current project's panel. */
	public static final int CONTROL = 13;

	/** Applet or application using the viewer. */
	protected Applet m_applet;
	/** Frame of an application, null in a browser. */
	protected Frame m_frame;
	/** Main display. */
	protected PvDisplay m_display;
	/** Projects of the viewer. */
	protected Vector m_project = new Vector();
	/** Selected project. */
	protected PjProject m_currentProject;
	/** Flag whether the viewer runs. */
	protected boolean m_bStarted;
	/** Control window, created by showPanel. */
	protected Frame m_control;
	/** Method menu of the selected geometry in the frame's menu bar. */
	protected PsMethodMenu m_methodMenu;
	/** File menu in the frame's menu bar. */
	protected Menu m_fileMenu;
	/** Displays created by newDisplay. */
	protected Vector m_newDisplay = new Vector();

	/** Create a viewer for the applet; frame is null in a browser. */
	public PvViewer(Applet applet, Frame frame) {
		m_applet = applet;
		m_frame = frame;
		PsConfig.init(applet, frame);
		m_display = new PvDisplay();
	}

	/** Get the main display. */
	public PvDisplayIf getDisplay() {
		return m_display;
	}

	/** Get the frame of an application, null in a browser. */
	public Frame getFrame() {
		return m_frame;
	}

	/** Write the display's picture at the display's size; type 52 GIF, 54 PPM, 57 EPS, 58 PS. */
	public void export(int type, String fileName) {
		Dimension size = m_display.getSize();
		export(type, fileName, size.width, size.height);
	}

	/** Write the display's picture at the given size; type 52 GIF, 54 PPM, 57 EPS, 58 PS. */
	public void export(int type, String fileName, int width, int height) {
		if (width <= 0 || height <= 0) {
			PsDebug.warning("bad image size " + width + "x" + height);
			return;
		}
		PsImageWriter.write(m_display.getImage(width, height), type, fileName);
	}

	/** Open the export dialog, which writes the display's geometries and pictures. */
	public void showExport() {
		PsExportInfo info = new PsExportInfo();
		info.setViewer(this);
		PjWorkshop_Dialog dialog = new PjWorkshop_Dialog(false);
		dialog.setParent(info);
		dialog.update(info);
		dialog.setVisible(true);
	}

	/** Put a File menu with Export... into the frame's menu bar. */
	protected void addFileMenu() {
		if (m_frame == null || m_fileMenu != null)
			return;
		if (m_frame.getMenuBar() == null)
			m_frame.setMenuBar(new MenuBar());
		m_fileMenu = new Menu("File");
		MenuItem export = new MenuItem("Export...");
		export.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showExport();
			}
		});
		m_fileMenu.add(export);
		m_frame.getMenuBar().add(m_fileMenu);
	}

	/** Create a further display, in a frame of its own with the given title if inFrame. */
	public PvDisplayIf newDisplay(String title, boolean inFrame) {
		PvDisplay display = new PvDisplay();
		m_newDisplay.addElement(display);
		if (inFrame) {
			Frame frame = new Frame(title);
			frame.add(display);
			frame.pack();
			frame.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					e.getWindow().setVisible(false);
				}
			});
		}
		return display;
	}

	/** Remove a display created by newDisplay and close its frame. */
	public void removeDisplay(PvDisplayIf display) {
		if (!m_newDisplay.removeElement(display))
			return;
		Frame frame = display.getFrame();
		if (frame != null)
			frame.dispose();
	}

	/** Add a project, which gets the viewer and its display. */
	public void addProject(PjProject project) {
		if (project == null)
			return;
		if (!m_project.contains(project))
			m_project.addElement(project);
		project.setViewer(this);
	}


	/** Select a project; the previous one is stopped and, if the viewer runs, the new one started. */
	public void selectProject(PjProject project) {
		if (project == m_currentProject)
			return;
		if (m_currentProject != null) {
			if (m_bStarted)
				m_currentProject.stop();
			m_display.removePickListener(m_currentProject);
		}
		addProject(project);
		m_currentProject = project;
		if (project != null) {
			m_display.addPickListener(project);
			if (m_bStarted)
				project.start();
		}
	}

	/** Get a panel: PROJECT is the current project's info panel. */
	public Component getPanel(int id) {
		if (id == PROJECT)
			return m_currentProject != null ? m_currentProject.getInfoPanel() : null;
		PsDebug.warning("unknown panel id = " + id);
		return null;
	}

	/** Show a panel: CONTROL opens a window with a panel of the current project. */
	public void showPanel(int id) {
		if (id != CONTROL) {
			PsDebug.warning("unknown panel id = " + id);
			return;
		}
		if (m_currentProject == null)
			return;
		PsPanel panel = m_currentProject.newInspector("_IP");
		if (panel == null)
			return;
		if (m_control != null)
			m_control.dispose();
		m_control = new Frame(m_currentProject.getName());
		m_control.add(panel);
		PjWorkshop_Dialog.packOnScreen(m_control, panel);
		Rectangle b = m_frame != null ? m_frame.getBounds() : new Rectangle(0, 0, 0, 0);
		int x = b.x + b.width;
		if (x + m_control.getWidth() > m_control.getToolkit().getScreenSize().width)
			x = Math.max(0, b.x - m_control.getWidth());
		m_control.setLocation(x, b.y);
		m_control.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				e.getWindow().setVisible(false);
			}
		});
		m_control.setVisible(true);
	}

	/** Get a parameter of the applet, or an argument Name=Value of an application, or null. */
	public String getParameter(String name) {
		try {
			return m_applet != null ? m_applet.getParameter(name) : null;
		} catch (NullPointerException e) {
			// An applet without stub has no parameters.
			return null;
		}
	}

	/** Start the viewer and the selected project. */
	public void start() {
		if (m_bStarted)
			return;
		m_bStarted = true;
		if (m_currentProject != null)
			m_currentProject.start();
		addFileMenu();
		updateMethodMenu();
		m_display.repaint();
	}

	/** A selection of a geometry in the current project renews the Method menu. */
	public boolean update(Object event) {
		if (event == m_currentProject && m_bStarted)
			updateMethodMenu();
		return true;
	}

	/**
	 * Put the Method menu of the current project's selected geometry into the frame's menu bar:
	 * the class jvx.geom.X_Menu of the geometry's class X or its nearest superclass that has one.
	 */
	protected void updateMethodMenu() {
		if (m_frame == null || m_currentProject == null)
			return;
		MenuBar bar = m_frame.getMenuBar();
		if (bar == null) {
			bar = new MenuBar();
			m_frame.setMenuBar(bar);
		}
		if (m_methodMenu != null)
			bar.remove(m_methodMenu.getMenu());
		m_methodMenu = null;
		PgGeometryIf geom = m_currentProject.getSelectedGeometry();
		for (Class c = geom != null ? geom.getClass() : null; c != null && m_methodMenu == null; c = c.getSuperclass()) {
			try {
				m_methodMenu = (PsMethodMenu)Class.forName("jvx.geom." + c.getSimpleName() + "_Menu")
					.getDeclaredConstructor().newInstance();
			} catch (ClassNotFoundException e) {
				continue;
			} catch (Exception e) {
				PsDebug.error("cannot create method menu: " + e, this);
				return;
			}
		}
		if (m_methodMenu == null)
			return;
		m_methodMenu.setViewer(this);
		m_methodMenu.init((PsObject)geom);
		bar.add(m_methodMenu.getMenu());
	}

	/** Stop the selected project and the viewer. */
	public void stop() {
		if (!m_bStarted)
			return;
		m_bStarted = false;
		if (m_currentProject != null)
			m_currentProject.stop();
	}

	/** Stop the viewer and close its windows. */
	public void destroy() {
		stop();
		if (m_control != null)
			m_control.dispose();
		m_control = null;
	}
}
