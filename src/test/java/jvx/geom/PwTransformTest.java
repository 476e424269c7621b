/*
 * Tests PwTransform both through the point set menu with its workshop dialog and directly on a
 * torus. The dialog's Reset must undo changes and keep the dialog open. Close must undo them and
 * close it, and OK must keep the result. Further tests check a 90 degree turn about the centre, a
 * full turn back and moving only tagged vertices. Windows are found through Window.getWindows and
 * disposed after each test.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.ActionEvent;

import org.junit.After;
import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PdVector;
import jvx.numeric.Meshes;
import jvx.project.PjWorkshop_Dialog;

public class PwTransformTest {

	private static PgElementSet torus() {
		PgElementSet t = new PgElementSet(3);
		t.computeTorus(9, 5, 2, 1);
		t.close();
		return t;
	}

	/** The dialog the menu opened last and the transform panel in it. */
	private static PwTransform_IP openedPanel() {
		// The array is scanned from the end, so the last listed displayable dialog holding a
		// transform panel wins.
		Window[] w = Window.getWindows();
		for (int i = w.length - 1; i >= 0; i--)
			if (w[i] instanceof PjWorkshop_Dialog && w[i].isDisplayable()) {
				PwTransform_IP ip = (PwTransform_IP)Meshes.find(w[i], PwTransform_IP.class);
				if (ip != null)
					return ip;
			}
		return null;
	}


	@After
	public void closeDialogs() {
		// Disposing every window stops dialogs opened by the menu from carrying over into later
		// tests.
		for (Window w : Window.getWindows())
			w.dispose();
	}

	@Test
	public void menuTransformScalesAndDialogButtonsResetCancelOrKeep() {
		PgElementSet t = torus();
		double diam = t.getDiameter();
		PgPointSet_Menu menu = new PgPointSet_Menu();
		menu.init(t);
		// applyMethod opens the transform dialog, which is then found through the window list.
		assertTrue(menu.applyMethod(menu.m_pointSetMethod[PgPointSet_Menu.MTHD_TRANSFORM]));
		PwTransform_IP ip = openedPanel();
		PwTransform ws = ip.m_ws;
		PjWorkshop_Dialog dialog = (PjWorkshop_Dialog)Window.getWindows()[Window.getWindows().length - 1];
		ws.m_scaleAll.setValue(2.);
		ws.update(ws.m_scaleAll);
		assertEquals(2. * diam, t.getDiameter(), 1.e-9);
		// Action ids 8, 16 and 4 are sent with the commands Reset, Close and OK.
		dialog.actionPerformed(new ActionEvent(dialog, 8, "Reset"));
		assertEquals(diam, t.getDiameter(), 1.e-9);
		assertEquals(1., ws.m_scaleAll.getValue(), 0.);
		assertTrue(dialog.isDisplayable());

		ws.m_trans[0].setValue(3.);
		ws.update(ws.m_trans[0]);
		assertEquals(3., t.getCenterOfGravity().m_data[0], 1.e-9);
		dialog.actionPerformed(new ActionEvent(dialog, 16, "Close"));
		// Close must undo the move of 3 in x, bringing the centre back to x = 0, and dispose the
		// dialog.
		assertEquals(0., t.getCenterOfGravity().m_data[0], 1.e-9);
		assertFalse(dialog.isDisplayable());

		assertTrue(menu.applyMethod(menu.m_pointSetMethod[PgPointSet_Menu.MTHD_TRANSFORM]));
		ip = openedPanel();
		ip.m_ws.m_scaleAll.setValue(0.5);
		ip.m_ws.update(ip.m_ws.m_scaleAll);
		dialog = (PjWorkshop_Dialog)Window.getWindows()[Window.getWindows().length - 1];
		// The second dialog opened from the menu is confirmed with OK, so the half scale must
		// stay.
		dialog.actionPerformed(new ActionEvent(dialog, 4, "OK"));
		assertEquals(0.5 * diam, t.getDiameter(), 1.e-9);
	}

	@Test
	public void rotationBy360DegreesReturnsTheVertices() {
		PgElementSet t = torus();
		t.getVertex(3).m_data[2] += 0.5;
		PwTransform ws = new PwTransform(t);
		PdVector p = (PdVector)t.getVertex(3).clone();
		PdVector c = t.getCenterOfGravity();
		ws.m_rotate[2].setValue(90.);
		ws.update(ws.m_rotate[2]);
		PdVector q = t.getVertex(3);
		// Turning 90 degrees about z around c maps an offset (dx, dy) to (-dy, dx); for example
		// (1, 0) goes to (0, 1).
		assertEquals(c.m_data[0] - (p.m_data[1] - c.m_data[1]), q.m_data[0], 1.e-9);
		assertEquals(c.m_data[1] + (p.m_data[0] - c.m_data[0]), q.m_data[1], 1.e-9);
		// Setting 360 after 90 must give back p, so the value acts as the total angle from the
		// start, not as a further turn added to 90.
		ws.m_rotate[2].setValue(360.);
		ws.update(ws.m_rotate[2]);
		for (int i = 0; i < 3; i++)
			assertEquals(p.m_data[i], t.getVertex(3).m_data[i], 1.e-9);
	}

	@Test
	public void selectedVerticesOnlyMovesTaggedVertices() {
		PgElementSet t = torus();
		PwTransform ws = new PwTransform(t);
		t.setTagVertex(5, 1);
		double x5 = t.getVertex(5).m_data[0], x6 = t.getVertex(6).m_data[0];
		// Vertex 5 is tagged and must move by 1. The untagged vertex 6 must stay exactly where it
		// was.
		ws.m_bSelectedVerticesOnly = true;
		ws.m_trans[0].setValue(1.);
		ws.update(ws.m_trans[0]);
		assertEquals(x5 + 1., t.getVertex(5).m_data[0], 1.e-12);
		assertEquals(x6, t.getVertex(6).m_data[0], 0.);
		assertNotNull(ws.getGeometry());
	}
}
