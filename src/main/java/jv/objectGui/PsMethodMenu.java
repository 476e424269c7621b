package jv.objectGui;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import jv.object.PsObject;
import jv.project.PvViewerIf;

/**
 * Menu of methods of an object: submenus found by their titles, whose items call applyMethod with
 * their label when chosen.
 */
public class PsMethodMenu implements ActionListener {

	/** Root menu holding the submenus. */
	protected Menu m_menu;
	/** Submenus by title. */
	protected Hashtable m_subMenu = new Hashtable();
	/** Viewer whose geometry the methods act on. */
	protected PvViewerIf m_viewer;
	/** Object the methods act on. */
	protected PsObject m_object;

	/** Create an empty method menu with the given title. */
	public PsMethodMenu(String title) {
		m_menu = new Menu(title);
	}

	/** Set the viewer whose geometry the methods act on. */
	public void setViewer(PvViewerIf viewer) {
		m_viewer = viewer;
	}

	/** Get the viewer, or null. */
	public PvViewerIf getViewer() {
		return m_viewer;
	}

	/** Build the menus for an object; subclasses add their items. */
	public void init(PsObject object) {
		m_object = object;
	}

	/** Get the root menu. */
	public Menu getMenu() {
		return m_menu;
	}

	/** Get the submenu with the given title, created in the root menu if missing. */
	public Menu addMenu(String title) {
		Menu menu = (Menu)m_subMenu.get(title);
		if (menu == null) {
			menu = new Menu(title);
			m_menu.add(menu);
			m_subMenu.put(title, menu);
		}
		return menu;
	}

	/** Get the submenu with the given title, created in the parent menu if missing. */
	public Menu addMenu(String parentTitle, String title) {
		Menu menu = (Menu)m_subMenu.get(title);
		if (menu == null) {
			menu = new Menu(title);
			addMenu(parentTitle).add(menu);
			m_subMenu.put(title, menu);
		}
		return menu;
	}

	/** Append an item with the given label to a submenu. */
	public MenuItem addMenuItem(String menuTitle, String label) {
		return insertMenuItem(Integer.MAX_VALUE, menuTitle, label, null);
	}

	/** Insert an item at a position of a submenu, or at its end if it has fewer items. */
	public MenuItem insertMenuItem(int pos, String menuTitle, String label, MenuShortcut shortcut) {
		Menu menu = addMenu(menuTitle);
		MenuItem item = shortcut == null ? new MenuItem(label) : new MenuItem(label, shortcut);
		item.addActionListener(this);
		menu.insert(item, Math.min(Math.max(pos, 0), menu.getItemCount()));
		return item;
	}

	/** Remove the item with the given label from a submenu. */
	public void removeMenuItem(String menuTitle, String label) {
		Menu menu = (Menu)m_subMenu.get(menuTitle);
		if (menu == null)
			return;
		for (int i = 0; i < menu.getItemCount(); i++) {
			if (label.equals(menu.getItem(i).getLabel())) {
				menu.remove(i);
				return;
			}
		}
	}

	/** Apply the method with the given label; false if it is unknown. */
	public boolean applyMethod(String cmd) {
		return false;
	}

	/** Apply the method of a chosen item, then show the changed object. */
	public void actionPerformed(ActionEvent event) {
		if (applyMethod(event.getActionCommand()) && m_object != null)
			m_object.update(m_object);
	}

	/** Get the index of a label in a list of method labels, -1 if absent. */
	public static int getIndexOfMethod(String[] methods, String cmd) {
		for (int i = 0; i < methods.length; i++)
			if (methods[i].equals(cmd))
				return i;
		return -1;
	}
}
