package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PdBary;
import jvx.numeric.Meshes;

public class PwShooterTest {

	@Test
	public void shootCountsAndHitsTheBallPeekShowsIt() throws InterruptedException {
		PgElementSet g = Meshes.grid(4);
		PwShooter ws = new PwShooter();
		ws.setGeometry(g);
		PwShooter_IP ip = (PwShooter_IP)ws.getInfoPanel();
		// Start in the centre of element 18 at (2/3,1/3), shooting in -x at the ball in the
		// centre of element 2 at (1/6,1/3), half a unit away.
		ws.m_startElem = 18;
		ws.m_startBary = new PdBary(1. / 3., 1. / 3., 1. / 3.);
		ws.m_sphereElem = 2;
		ws.m_sphereBary = new PdBary(1. / 3., 1. / 3., 1. / 3.);
		ws.update(ws.m_angle);
		assertFalse(ws.m_sphere.isVisible());
		ip.actionPerformed(new java.awt.event.ActionEvent(ip.m_peek, 0, ""));
		assertTrue(ws.m_sphere.isVisible());
		assertEquals(1, ws.m_peeks);
		ws.m_dist.setValue(0.3);
		ip.actionPerformed(new java.awt.event.ActionEvent(ip.m_shoot, 0, ""));
		assertEquals(1, ws.m_shots);
		assertEquals(0.3, ws.m_shot.getLength(), 1.e-9);
		assertEquals(0, ws.m_numGames);
		ws.m_dist.setValue(1.);
		ip.actionPerformed(new java.awt.event.ActionEvent(ip.m_shoot, 0, ""));
		assertEquals(2, ws.m_shots);
		// The hit ends the game; the next one starts when the explosion is over.
		for (int i = 0; i < 100 && ws.m_numGames == 0; i++)
			Thread.sleep(100);
		assertEquals(1, ws.m_numGames);
	}
}
