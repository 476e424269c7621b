/*
 * Tests the PwModel workshop on a cube through its info panel, the way a user would drive it from
 * a workshop dialog. Clicking each modeling checkbox in turn must set the matching modeling type
 * and rebuild the cube with the listed vertex and element counts. The rebuilt cube must also keep
 * consistent neighbours. Save, unticking Apply, Close and OK are then checked on vertex counts.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Checkbox;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.object.PsDialog;
import jvx.project.PjWorkshop_Dialog;

public class PwModelTest {

	/**
	 * AWT's Checkbox.setState fires no item event, so the helper passes the SELECTED event to the
	 * panel's listener by hand.
	 */
	private static void click(PwModel_IP ip, Checkbox box) {
		box.setState(true);
		ip.itemStateChanged(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box, ItemEvent.SELECTED));
	}

	@Test
	public void eachModelingTypeOfTheCubeThroughTheDialog() {
		PgElementSet cube = Solids.cube();
		PwModel modeler = new PwModel();
		modeler.setGeometry(cube);
		modeler.reset();
		PjWorkshop_Dialog dialog = new PjWorkshop_Dialog(false);
		dialog.setParent(modeler);
		dialog.update(modeler);
		PwModel_IP ip = (PwModel_IP)modeler.getInfoPanel();
		// Shrink is preselected: 6 quadrilaterals with 4 vertices each.
		assertEquals(24, cube.getNumVertices());
		assertEquals(6, cube.getNumElements());
		// {vertices, elements} of truncate, stellate, truncate and fill, punch, extrude.
		Checkbox[] box = {ip.m_cTruncate, ip.m_cStellate, ip.m_cTruncateFill, ip.m_cPunch, ip.m_cExtrude};
		// Row t holds the counts for box[t]. The type is expected to be t + 1, so the preselected
		// shrink counts as type 0.
		int[][] count = {{24, 6}, {14, 24}, {24, 14}, {32, 24}, {32, 30}};
		for (int t = 0; t < box.length; t++) {
			click(ip, box[t]);
			assertEquals(t + 1, modeler.getModelingType());
			assertEquals(count[t][0], cube.getNumVertices());
			assertEquals(count[t][1], cube.getNumElements());
			// Every modeled result must still have consistent element neighbours, not just the
			// right counts.
			assertTrue(cube.checkNeighbour(false));
		}
		// Extruded faces lie at 0.5 + 0.2 along the normals.
		assertEquals(.7, cube.getVertex(8).maxAbs(), 1.e-12);
		// Save makes the extruded cube the base, which is extruded again.
		ip.actionPerformed(new ActionEvent(ip.m_bSave, ActionEvent.ACTION_PERFORMED, ""));
		// The expected 152 is written as the saved base's 32 vertices plus four for each of its 30
		// faces.
		assertEquals(32 + 30 * 4, cube.getNumVertices());
		ip.m_cApply.setState(false);
		// Unticking Apply must bring back the saved base with its 32 vertices.
		ip.itemStateChanged(new ItemEvent(ip.m_cApply, ItemEvent.ITEM_STATE_CHANGED, ip.m_cApply, ItemEvent.DESELECTED));
		assertEquals(32, cube.getNumVertices());
		// Close restores the saved base, OK keeps the result.
		ip.actionPerformed(new ActionEvent(dialog, PsDialog.BUTTON_CLOSE, "Close"));
		assertEquals(32, cube.getNumVertices());
		// A second workshop on the same cube is used for OK; the 120 expected afterwards is 30 *
		// 4.
		PwModel ok = new PwModel();
		ok.setGeometry(cube);
		ok.reset();
		((PwModel_IP)ok.getInfoPanel()).actionPerformed(new ActionEvent(dialog, PsDialog.BUTTON_OK, "OK"));
		assertEquals(30 * 4, cube.getNumVertices());
		// Disposing the dialog releases its window so it does not outlive the test.
		dialog.dispose();
	}
}
