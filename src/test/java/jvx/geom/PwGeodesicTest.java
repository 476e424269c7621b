/*
 * Two picks on a 4 by 4 grid set the start and end of PwGeodesic to the nearest vertices. The
 * resulting shortest edge path, its length and its display are then checked.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.project.PvPickEvent;
import jv.vecmath.PdVector;
import jv.viewer.PvDisplay;
import jvx.numeric.Meshes;

public class PwGeodesicTest {

	@Test
	public void twoPicksGiveTheShortestEdgePath() {
		PgElementSet g = Meshes.grid(4);
		PvDisplay display = new PvDisplay();
		display.addGeometry(g);
		PwGeodesic ws = new PwGeodesic();
		ws.setDisplay(display);
		ws.setGeometry(g);
		// The workshop is updated once before picking so it is ready to take picks.
		ws.update(ws);
		// Picks near vertex (0,0) in element 0 and near vertex (1,0.5) in the last column.
		ws.pickInitial(new PvPickEvent(g, 0, null, new PdVector(0.01, 0.02, 0.)));
		ws.pickInitial(new PvPickEvent(g, 28, null, new PdVector(0.98, 0.51, 0.)));
		assertEquals(0, ws.m_start);
		assertEquals(22, ws.m_end);
		// With spacing 1/4, going from vertex 0 at (0,0) to vertex 22 at (1,0.5) takes two
		// diagonal steps and two axis steps, (2 + 2√2)/4, over five vertices.
		assertEquals((2. + 2. * Math.sqrt(2.)) / 4., ws.m_length, 1.e-12);
		assertEquals(5, ws.m_path.getNumVertices());
		assertEquals(ws.m_length, ws.m_path.getLength(), 1.e-12);
		assertEquals(display, ws.m_path.getDisplays().nextElement());
	}
}
