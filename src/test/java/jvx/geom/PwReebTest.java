package jvx.geom;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.viewer.PvDisplay;

public class PwReebTest {

	@Test
	public void torusStandingOnItsSideHasFourCriticalNodes() {
		PgElementSet torus = new PgElementSet(3);
		torus.computeTorus(17, 13, 2., 1.);
		torus.close();
		// Swap y and z, so that the axis of the torus lies horizontal.
		for (int i = 0; i < torus.getNumVertices(); i++) {
			double[] p = torus.getVertex(i).m_data;
			double y = p[1];
			p[1] = p[2];
			p[2] = y;
		}
		PvDisplay display = new PvDisplay();
		PwReeb ws = new PwReeb();
		ws.setGeometry(torus);
		ws.setDisplay(display);
		assertEquals(4, ws.m_critical.getSize());
		// Minimum, lower saddle, upper saddle, maximum: one arc below, two between the saddles, one above.
		assertEquals(4, ws.m_numArcs);
		int[] degree = new int[4];
		for (int a = 0; a < ws.m_graph.getNumPolygons(); a++) {
			int[] arc = ws.m_graph.getPolygon(a).m_data;
			degree[arc[0]]++;
			degree[arc[arc.length - 1]]++;
		}
		org.junit.Assert.assertArrayEquals(new int[] {1, 3, 3, 1}, degree);
		assertEquals(ws.m_graph, display.getGeometries()[0]);
	}
}
