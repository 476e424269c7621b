/*
 * Tests of the energy workshop PjEnergy. In the first test a background minimization of the
 * Dirichlet energy must lower the area of a bumpy grid while the boundary vertices stay in place.
 * In the second test a run on the quadrilateral cube must not start. The first test polls the
 * running flag because minimize returns before the work ends. The second reaches the workshop
 * through the dialog that the Method menu opens, and afterwards disposes every window.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PdVector;
import jvx.numeric.Meshes;
import jvx.numeric.PnDiriEnergy;

public class PjEnergyTest {

	/**
	 * Sums the element areas, which the minimization is expected to lower.
	 */
	private static double area(PgElementSet g) {
		double a = 0.;
		for (int e = 0; e < g.getNumElements(); e++)
			a += g.getAreaOfElement(e);
		return a;
	}

	@Test
	public void minimizeSmoothsABumpyPatchWithFixedBoundary() throws InterruptedException {
		int n = 6;
		PgElementSet g = Meshes.grid(n);
		for (int i = 0; i < g.getNumVertices(); i++) {
			double[] p = g.getVertex(i).m_data;
			// A saddle x*y on the boundary, bumps inside.
			p[2] = Meshes.isBoundary(n, i) ? p[0] * p[1] : 0.3 * Math.sin(7. * i);
		}
		// Start positions are copied before the run, so boundary vertices can be compared exactly
		// afterwards.
		PdVector[] orig = PdVector.copyNew(g.getVertices());
		double before = area(g);
		PjEnergy ws = new PjEnergy();
		ws.setGeometry(g);
		ws.setEnergy(new PnDiriEnergy());
		ws.reset();
		ws.minimize();
		// Waits at most 2000 times 10 ms, about 20 seconds, for the background run to clear
		// m_bRunning.
		for (int i = 0; i < 2000 && ws.m_bRunning; i++)
			Thread.sleep(10);
		assertTrue(!ws.m_bRunning);
		double after = area(g);
		// The drop must exceed 0.1, so a run that only nudges the vertices fails.
		assertTrue(after < before - 0.1);
		for (int i = 0; i < g.getNumVertices(); i++)
			if (Meshes.isBoundary(n, i))
				assertEquals(0., PdVector.dist(orig[i], g.getVertex(i)), 0.);
	}


	@Test
	public void minimizeDoesNotRunOnQuadrilaterals() {
		PgElementSet cube = Solids.cube();
		PgElementSet_Menu menu = new PgElementSet_Menu();
		menu.init(cube);
		assertTrue(menu.applyMethod(menu.m_elementSetMethod[PgElementSet_Menu.MTHD_MINIMIZE]));
		Window[] w = Window.getWindows();
		// The dialog the menu opened is taken to be the newest window, the last one getWindows
		// returns.
		PjEnergy ws = ((PjEnergy_IP)Meshes.find(w[w.length - 1], PjEnergy_IP.class)).m_energy;
		ws.minimize();
		// The cube's elements are quadrilaterals, so minimize must return without setting the
		// running flag.
		assertFalse(ws.m_bRunning);
		for (Window win : w)
			win.dispose();
	}
}
