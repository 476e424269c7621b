/*
 * Tests the harmonic map read from models/bd/Gergonne.bd and its conjugate and associate surfaces,
 * addressed by PgSurfacePair codes. Surfaces are compared through assertSameCorners. It expands
 * copies with PnConjugate.makeConformingToFull into one vertex per element corner, so conforming
 * and non-conforming meshes compare vertex by vertex. The tests cover the discrete harmonic
 * equation, conjugation of a planar map, the associate family at angles 0 and pi/2, the mesh
 * conversions, and the surface choice in the info panel.
 */
package vgp.discrete.harmonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.ItemEvent;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PdVector;
import jvx.geom.PnConjugate;
import jvx.numeric.Meshes;
import jvx.numeric.PnSparseMatrix;
import jvx.numeric.PnStiffDiriConforming;

public class PjHarmonicTest {

	private static PgHarmonicMap gergonne() {
		// Each call reads the file again and returns an independent map, so one test's changes
		// never reach another.
		return new PjHarmonic("models/bd/Gergonne.bd").m_harmonic;
	}

	private static PgElementSet copy(PgElementSet g) {
		// Working on copies keeps makeConformingToFull in assertSameCorners from altering the
		// surfaces under test.
		PgElementSet c = new PgElementSet(3);
		c.copy(g);
		return c;
	}

	private static double area(PgElementSet g) {
		double a = 0.;
		for (int e = 0; e < g.getNumElements(); e++)
			a += g.getAreaOfElement(e);
		return a;
	}

	/** Element by element, the corners of b are those of a. */
	private static void assertSameCorners(PgElementSet a, PgElementSet b) {
		PgElementSet fa = copy(a), fb = copy(b);
		PnConjugate.makeConformingToFull(fa);
		PnConjugate.makeConformingToFull(fb);
		// Equal counts after expansion mean equal numbers of elements. Comparing vertex i to
		// vertex i also needs both meshes to list elements and corners in the same order.
		assertEquals(fa.getNumVertices(), fb.getNumVertices());
		for (int i = 0; i < fa.getNumVertices(); i++)
			assertEquals(0., PdVector.dist(fa.getVertex(i), fb.getVertex(i)), 1.e-9);
	}

	@Test
	public void harmonicSurfaceOfGergonneSolvesTheCotangentEquation() {
		PgHarmonicMap map = gergonne();
		PgElementSet domain = map.getSurface(PgSurfacePair.DOMAIN), surface = map.getSurface(PgSurfacePair.SURFACE);
		assertEquals(384, surface.getNumElements());
		// The stiffness matrix is built on the domain, and each coordinate c of the surface is
		// multiplied by it as a vector x, giving the residual r.
		PnStiffDiriConforming stiff = new PnStiffDiriConforming(domain);
		double moved = 0.;
		for (int c = 0; c < 3; c++) {
			PdVector x = new PdVector(surface.getNumVertices());
			for (int i = 0; i < x.getSize(); i++)
				x.m_data[i] = surface.getVertex(i).m_data[c];
			PdVector r = PnSparseMatrix.leftMult(stiff, x, null);
			for (int i = 0; i < x.getSize(); i++) {
				double d = Math.abs(x.m_data[i] - domain.getVertex(i).m_data[c]);
				// Vertices with tag 14 on the domain must keep their domain position exactly.
				// Every other row of the stiffness product must vanish, which is the discrete
				// harmonic condition.
				if (domain.getVertex(i).hasTag(14))
					assertEquals(0., d, 1.e-12);
				else
					assertEquals(0., r.m_data[i], 1.e-7);
				moved = Math.max(moved, d);
			}
		}
		// Requiring a displacement above 0.1 somewhere rules out the identity map, which would
		// pass the checks above trivially.
		assertTrue(moved > .1);
	}

	@Test
	public void conjugateOfPlanarMapIsPlanarWithTheArea() {
		// A 6x6 grid and an identical copy form the identity map of a planar domain.
		PgHarmonicMap map = new PgHarmonicMap(3, 3);
		PgElementSet domain = Meshes.grid(6);
		map.setSurface(domain, PgSurfacePair.DOMAIN);
		map.setSurface(copy(domain), PgSurfacePair.SURFACE);
		// full = 0 uses conjugate and full = 1 conjugateToFull. The dual must stay in the plane z
		// = 0, with total area 1 for the full form and 0.25 for the midpoint form.
		for (int full = 0; full < 2; full++) {
			assertTrue(full == 1 ? map.conjugateToFull() : map.conjugate());
			PgElementSet dual = map.getSurface(PgSurfacePair.DUAL);
			for (int i = 0; i < dual.getNumVertices(); i++)
				assertEquals(0., dual.getVertex(i).m_data[2], 1.e-12);
			// Midpoint triangles have a quarter of the area of their triangles.
			assertEquals(full == 1 ? 1. : .25, area(dual), 1.e-9);
		}
	}

	@Test
	public void associateIsSurfaceAtZeroAndDualAtHalfPi() {
		PgHarmonicMap map = gergonne();
		PgElementSet domain = copy(map.getSurface(PgSurfacePair.DOMAIN));
		// Runs once for ASSOCIATE and once for each code up to ASSOCIATE_FULL, each preceded by
		// its matching conjugation.
		for (int code = PgSurfacePair.ASSOCIATE; code <= PgSurfacePair.ASSOCIATE_FULL; code++) {
			map.setActiveSurface(code);
			if (code == PgSurfacePair.ASSOCIATE)
				map.conjugate();
			else
				map.conjugateToFull();
			// At angle 0 the associate surface must coincide with SURFACE, and at pi/2 with DUAL,
			// corner by corner.
			assertTrue(map.computeAssociate(0.));
			assertSameCorners(map.getSurface(PgSurfacePair.SURFACE), map.getSurface(code));
			assertTrue(map.computeAssociate(Math.PI / 2.));
			assertSameCorners(map.getSurface(PgSurfacePair.DUAL), map.getSurface(code));
			assertTrue(map.getSurface(PgSurfacePair.SURFACE).isConforming());
		}
		// The copy taken before the loop shows the associate computations leave the domain
		// unchanged.
		assertSameCorners(domain, map.getSurface(PgSurfacePair.DOMAIN));
	}

	@Test
	public void conformingRoundTrips() {
		PgElementSet surface = gergonne().getSurface(PgSurfacePair.SURFACE), g = copy(surface);
		PnConjugate.makeNonConforming(g);
		assertFalse(g.isConforming());
		// Splitting adds one vertex per element beyond the first; with 384 elements that is V +
		// 383.
		assertEquals(surface.getNumVertices() + surface.getNumElements() - 1, g.getNumVertices());
		assertSameCorners(surface, g);
		PnConjugate.makeConforming(g);
		assertTrue(g.isConforming());
		assertEquals(surface.getNumVertices(), g.getNumVertices());
		assertSameCorners(surface, g);
		PnConjugate.makeConformingToFull(g);
		// The full form holds three vertices per triangle, 3 * 384 = 1152.
		assertEquals(3 * surface.getNumElements(), g.getNumVertices());
		assertSameCorners(surface, g);
	}

	@Test
	public void showSurfaceChoiceSwitchesTheShownSurface() {
		PjHarmonic project = new PjHarmonic("models/bd/Gergonne.bd");
		PgHarmonicMap map = project.m_harmonic;
		PgSurfacePair_IP ip = (PgSurfacePair_IP)project.getInfoPanel();
		// Domain, Surface and Dual in turn: the pair shows the chosen one.
		int[] code = {PgSurfacePair.DOMAIN, PgSurfacePair.SURFACE, PgSurfacePair.DUAL};
		for (int k = 0; k < 3; k++) {
			// select takes an index, so the choice's item order must match the codes. AWT's select
			// fires no item event, so itemStateChanged is called by hand.
			ip.m_cShowSurface.select(code[k]);
			ip.itemStateChanged(new ItemEvent(ip.m_cShowSurface, ItemEvent.ITEM_STATE_CHANGED, ip.m_cShowSurface, ItemEvent.SELECTED));
			assertSame(map.getSurface(code[k]), map.getActiveSurface());
			assertEquals(384, map.getActiveSurface().getNumElements());
		}
	}

	@Test
	public void associateFullChosenAfterAssociateBlendsToTheFullDual() {
		PjHarmonic project = new PjHarmonic("models/bd/Gergonne.bd");
		PgHarmonicMap map = project.m_harmonic;
		PgSurfacePair_IP ip = (PgSurfacePair_IP)project.getInfoPanel();
		// The order matters: ASSOCIATE is chosen first, then ASSOCIATE_FULL.
		for (int code = PgSurfacePair.ASSOCIATE; code <= PgSurfacePair.ASSOCIATE_FULL; code++) {
			ip.m_cShowSurface.select(code);
			ip.itemStateChanged(new ItemEvent(ip.m_cShowSurface, ItemEvent.ITEM_STATE_CHANGED, ip.m_cShowSurface, ItemEvent.SELECTED));
		}
		// At pi/2 the full associate surface must equal the full dual of a freshly loaded map.
		assertTrue(map.computeAssociate(Math.PI / 2.));
		PgHarmonicMap fresh = gergonne();
		fresh.conjugateToFull();
		assertSameCorners(fresh.getSurface(PgSurfacePair.DUAL), map.getSurface(PgSurfacePair.ASSOCIATE_FULL));
	}
}
