/*
 * Exercises the scalar-field and isoline workshops on square grids from Meshes.grid. Setting an
 * expression on m_function and calling update evaluates it at each vertex and colours the mesh
 * from blue at the minimum to red at the maximum. For PwIsoline the same call also builds the
 * polygon set m_isolines. The second test drives the same work through the element-set menu and
 * the workshop's text field, finding the panel in the newest AWT window, and disposes every window
 * at the end.
 */
package jvx.vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.viewer.PvDisplay;
import jvx.geom.PgElementSet_Menu;
import jvx.numeric.Meshes;

public class PwIsolineTest {

	@Test
	public void scalarFieldColoursTheVertices() {
		PgElementSet g = Meshes.grid(4);
		// Elements are hidden first, so the next assertion shows that setGeometry turns them back
		// on.
		g.showElements(false);
		PwScalarField ws = new PwScalarField();
		ws.setGeometry(g);
		assertTrue(g.isShowingElements());
		ws.m_function.setExpression("x+2*y");
		ws.m_function.update(null);
		// Vertex 24 is the last of the 25 vertices of grid(4), and its value 3 = 1 + 2*1 puts it
		// at (1,1), the maximum of x+2y, hence red. Vertex 0 holds the minimum, hence blue.
		assertEquals(3., ws.m_field.m_data[24], 1.e-12);
		assertEquals(Color.blue, g.getVertexColor(0));
		assertEquals(Color.red, g.getVertexColor(24));
	}


	@Test
	public void scalarFieldIsGreyWhereTheValueIsNotFinite() {
		PgElementSet g = Meshes.grid(2);
		PgElementSet_Menu menu = new PgElementSet_Menu();
		menu.init(g);
		// applyMethod opens the scalar-field window; its info panel is then located in the last
		// entry of Window.getWindows().
		assertTrue(menu.applyMethod(menu.m_elementSetMethod[PgElementSet_Menu.MTHD_SCALAR_FIELD]));
		Window[] w = Window.getWindows();
		PwScalarField_IP ip = (PwScalarField_IP)Meshes.find(w[w.length - 1], PwScalarField_IP.class);
		// "x+" is an incomplete expression, so no vertex gets a value and both element and vertex
		// colours fall back to grey.
		ip.m_expression.setText("x+");
		ip.actionPerformed(new ActionEvent(ip.m_expression, ActionEvent.ACTION_PERFORMED, "x+"));
		assertEquals(Color.gray, g.getElementColor(0));
		assertEquals(Color.gray, g.getVertexColor(0));
		// Where the expression fails the vertex is grey, the others still range blue to red.
		ip.m_expression.setText("sqrt(x-0.5)");
		ip.actionPerformed(new ActionEvent(ip.m_expression, ActionEvent.ACTION_PERFORMED, "sqrt"));
		assertEquals(Color.gray, g.getVertexColor(0));
		assertEquals(Color.blue, g.getVertexColor(3));
		assertEquals(Color.red, g.getVertexColor(8));
		// An infinite value is no finite number either, it is grey and out of the range.
		ip.m_expression.setText("log(x+y)");
		ip.actionPerformed(new ActionEvent(ip.m_expression, ActionEvent.ACTION_PERFORMED, "log"));
		assertEquals(Color.gray, g.getVertexColor(0));
		assertEquals(Color.blue, g.getVertexColor(3));
		assertEquals(Color.red, g.getVertexColor(8));
		// This disposes every window listed before the menu call, including the workshop window it
		// opened.
		for (Window win : w)
			win.dispose();
	}

	@Test
	public void isolinesOfTheChosenNumberOfLevels() {
		PgElementSet g = Meshes.grid(4);
		PvDisplay display = new PvDisplay();
		display.addGeometry(g);
		PwIsoline ws = new PwIsoline();
		ws.setGeometry(g);
		ws.m_function.setExpression("x");
		// With four levels over x in [0,1], the levels sit strictly inside the range at i/5 for i
		// = 1..4.
		ws.m_numLevels.setValue(4);
		ws.m_function.update(null);
		// Levels 0.2, 0.4, 0.6, 0.8 of x, each a straight line across the grid.
		assertEquals(4, ws.m_isolines.getNumPolygons());
		for (int i = 0; i < 4; i++) {
			int[] p = ws.m_isolines.getPolygon(i).m_data;
			assertEquals(9, p.length);
			double x = ws.m_isolines.getVertex(p[0]).m_data[0];
			// Ten times a level rounds to 2, 4, 6 or 8, so an even remainder shows x is one of the
			// levels; a line at x = 0.3 would give 3 and fail.
			assertEquals(0, Math.round(x * 10.) % 2);
			for (int k = 0; k < p.length; k++)
				assertEquals(x, ws.m_isolines.getVertex(p[k]).m_data[0], 1.e-12);
		}
		// The isoline polygon set is added to the display next to the grid, giving two geometries.
		assertEquals(2, display.getGeometries().length);
	}
}
