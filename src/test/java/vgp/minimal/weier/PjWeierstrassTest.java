/*
 * Checks minimal surfaces built from the Weierstrass representation, using Enneper's surface,
 * whose integral is known in closed form. enneperError compares part 0's grid with Re(e^(i*deg)
 * Φ(z)) over the square [0,1.5] x [0,1.5]. set changes the discretisation and the conjugation
 * angle and triggers recomputation through update. The tests cover refinement, the associate
 * family on a reflected surface, the add-reflection action of the info panel, and the descriptor's
 * integrand with the reflection and connection tables.
 */
package vgp.minimal.weier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.number.PuComplex;
import jv.number.PuDouble_IP;
import jv.number.PuInteger_IP;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

public class PjWeierstrassTest {

	/** Largest distance of the vertices of part 0 to Enneper's Re(e^(i*deg) (z-z^3/3, i(z+z^3/3), z^2)). */
	private static double enneperError(PjWeierstrass w, double deg) {
		PgElementSet g = w.m_part[0];
		int nu = w.m_numU[0], nv = w.m_numV[0];
		PuComplex e = PuComplex.polarToRect(1., Math.toRadians(deg));
		double err = 0.;
		for (int i = 0; i < nu; i++)
			for (int j = 0; j < nv; j++) {
				// Grid vertex (i,j) sits at z = 1.5 i/(nu-1) + i * 1.5 j/(nv-1) and is stored row
				// by row at index i*nv + j.
				PuComplex z = new PuComplex(1.5 * i / (nu - 1), 1.5 * j / (nv - 1));
				PuComplex z3 = PuComplex.mult(PuComplex.sqr(z), z).mult(1. / 3.);
				// Enneper's Φ: (z - z³/3, i(z + z³/3), z²).
				PuComplex[] phi = {PuComplex.sub(z, z3), PuComplex.mult(PuComplex.I, PuComplex.add(z, z3)), PuComplex.sqr(z)};
				PdVector v = g.getVertex(i * nv + j);
				for (int c = 0; c < 3; c++)
					err = Math.max(err, Math.abs(v.m_data[c] - PuComplex.mult(e, phi[c]).re));
			}
		return err;
	}

	/** The applet's project, through the panel it lays out. */
	private static PjWeierstrass project(PaWeierstrass applet) {
		// The panel obtained with id 10 is the project's info panel, which holds a reference to
		// the project.
		return ((PjWeierstrass_IP)applet.m_viewer.getPanel(10)).m_project;
	}

	private static void set(PjWeierstrass w, int discr, double deg) {
		w.m_descr.m_intDiscr.setValue(discr);
		w.m_descr.m_conjugation.setValue(deg);
		// update with the conjugation parameter as source recomputes all parts.
		w.m_descr.update(w.m_descr.m_conjugation);
	}

	@Test
	public void showsEnneperExactlyAndDiscrRefines() {
		PaWeierstrass applet = new PaWeierstrass();
		applet.init();
		applet.start();
		PjWeierstrass w = project(applet);
		// By default each side has 33 vertices and 32 quads.
		assertEquals(33 * 33, w.m_part[0].getNumVertices());
		assertEquals(32 * 32, w.m_part[0].getNumElements());
		set(w, 1, 0.);
		// Vertices per side are 8 * discr + 1: discr 1 gives 9, discr 4 gives 33 and discr 8 gives
		// 65.
		assertEquals(9 * 9, w.m_part[0].getNumVertices());
		// Simpson's rule is exact for Enneper's quadratic integrands: only rounding remains.
		assertEquals(0., enneperError(w, 0.), 1.e-12);
		set(w, 8, 0.);
		assertEquals(65 * 65, w.m_part[0].getNumVertices());
		assertEquals(0., enneperError(w, 0.), 1.e-12);
		applet.destroy();
	}

	@Test
	public void conjugationRunsThroughTheAssociateFamilyOfTheReflectedSurface() {
		PjWeierstrass w = new PjWeierstrass();
		w.m_descr.setReflectPartNr(0);
		w.m_descr.setPartBndNr(3);
		w.m_descr.setReflectType(PjWeierstrass.REFLECT_PLANE);
		// Boundary 3 of part 0 is reflected in a plane, which adds part 1.
		w.m_descr.newReflection();
		set(w, 4, 90.);
		assertEquals(0., enneperError(w, 90.), 1.e-12);
		// The half at u < 0 continues the conjugate surface: Enneper's integral at -conj(z).
		PdVector a = w.m_part[1].getVertex(5 * w.m_numV[1] + 7);
		// Part 1 has 33 vertices per side at discr 4, so vertex (5,7) uses steps of 1.5/32, with u
		// negated.
		PuComplex z = new PuComplex(-1.5 * 5 / 32, 1.5 * 7 / 32);
		PuComplex z3 = PuComplex.mult(PuComplex.sqr(z), z).mult(1. / 3.);
		// At 90°, x = Re(i(z - z³/3)) = -Im(z - z³/3) and y = Re(i * i(z + z³/3)) = -Re(z + z³/3).
		assertEquals(-PuComplex.sub(z, z3).im, a.m_data[0], 1.e-10);
		assertEquals(-PuComplex.add(z, z3).re, a.m_data[1], 1.e-10);
		set(w, 4, 0.);
		PdVector[][] v0 = {PdVector.copyNew(w.m_part[0].getVertices()), PdVector.copyNew(w.m_part[1].getVertices())};
		set(w, 4, 180.);
		for (int p = 0; p < 2; p++)
			for (int k = 0; k < w.m_part[p].getNumVertices(); k++)
				for (int c = 0; c < 3; c++)
					assertEquals(-v0[p][k].m_data[c], w.m_part[p].getVertex(k).m_data[c], 1.e-12);
	}

	@Test
	public void panelShowsSlidersAndAddsTheMirroredPart() {
		PaWeierstrass applet = new PaWeierstrass();
		applet.init();
		applet.start();
		PjWeierstrass_IP ip = (PjWeierstrass_IP)applet.m_viewer.getPanel(10);
		PjWeierstrass w = ip.m_project;
		// Components 1 and 2 are the integer and double sliders, for discretisation and
		// conjugation.
		assertTrue(ip.getComponent(1) instanceof PuInteger_IP && ip.getComponent(2) instanceof PuDouble_IP);
		ip.m_cBnd.select(0);
		ip.m_cType.select(PjWeierstrass.REFLECT_PLANE);
		// Boundary 0 with a plane reflection is chosen, and pressing the add button creates part 1
		// and a second entry in the part choice.
		ip.actionPerformed(new ActionEvent(ip.m_bAdd, ActionEvent.ACTION_PERFORMED, ""));
		assertEquals(2, w.m_part.length);
		assertEquals(2, ip.m_cPart.getItemCount());
		// The side v = 0 lies in the plane y = 0, so the new part is the old one with y negated.
		for (int k = 0; k < w.m_part[0].getNumVertices(); k++) {
			PdVector a = w.m_part[0].getVertex(k), b = w.m_part[1].getVertex(k);
			// On v = 0, z is real and i(z + z³/3) is purely imaginary, so that side has y = 0;
			// mirroring in that plane only negates y.
			assertEquals(a.m_data[0], b.m_data[0], 1.e-10);
			assertEquals(-a.m_data[1], b.m_data[1], 1.e-10);
			assertEquals(a.m_data[2], b.m_data[2], 1.e-10);
		}
		applet.destroy();
	}

	@Test
	public void funStartValuesAndTables() {
		PgWeierstrassDescr d = new PgWeierstrass_Enneper();
		PuComplex z = new PuComplex(1., 2.);
		PuComplex[] f = d.fun(null, 0, z);
		// f = 1, g = z: (1 - z^2, i(1 + z^2), 2z) with z^2 = -3 + 4i.
		double[][] expected = {{4., -4.}, {-4., -2.}, {2., 4.}};
		for (int c = 0; c < 3; c++) {
			assertEquals(expected[c][0], f[c].re, 1.e-12);
			assertEquals(expected[c][1], f[c].im, 1.e-12);
		}
		assertEquals(3, d.getFStart(null, 0).length);

		PjWeierstrass w = new PjWeierstrass();
		int[][] user = {{0, 0, PjWeierstrass.REFLECT_PLANE}, {1, 3, PjWeierstrass.REFLECT_LINE}};
		// Adds two user reflections: part 0 at boundary 0 in a plane, then part 1 at boundary 3 in
		// a line.
		for (int i = 0; i < user.length; i++) {
			w.m_descr.setReflectPartNr(user[i][0]);
			w.m_descr.setPartBndNr(user[i][1]);
			w.m_descr.setReflectType(user[i][2]);
			w.m_descr.newReflection();
		}
		// A reflection of type -1 adds no part, since only three parts result.
		w.m_descr.setReflectType(-1);
		w.m_descr.newReflection();
		w.m_descr.update(null);
		assertEquals(3, w.m_part.length);
		// m_refl[0] starts with -1, so the initial part has no source reflection. Rows 1 and 2
		// hold {part, boundary, type}, where the plane type reads as 0 and the line type as 1.
		assertEquals(-1, w.m_refl[0].m_data[0]);
		assertArrayEquals(new int[] {0, 0, 0}, w.m_refl[1]);
		assertArrayEquals(new int[] {1, 3, 1}, w.m_refl[2]);
		// m_conn[p][b] gives the part and boundary glued to boundary b of part p, and {-1,-1}
		// means none. Part 0 and part 1 meet at boundary 0; part 1 and part 2 meet at boundary 3.
		assertArrayEquals(new int[] {1, 0}, w.m_conn[0][0]);
		assertArrayEquals(new int[] {0, 0}, w.m_conn[1][0]);
		assertArrayEquals(new int[] {2, 3}, w.m_conn[1][3]);
		assertArrayEquals(new int[] {1, 3}, w.m_conn[2][3]);
		assertArrayEquals(new int[] {-1, -1}, w.m_conn[0][3]);
	}

	/**
	 * Lets a PiVector's int array be compared with JUnit's array assertion.
	 */
	private static void assertArrayEquals(int[] expected, PiVector actual) {
		org.junit.Assert.assertArrayEquals(expected, actual.m_data);
	}
}
