package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.objectGui.PsMethodMenu;
import jvx.numeric.Meshes;

/** Dispatch of the element-set Method menu: each label reaches the case of its own index. */
public class PgElementSet_MenuTest {

	@Test
	public void eachLabelReachesItsOwnCaseAndUnknownLabelsFail() {
		PgElementSet cube = Solids.cube();
		PgElementSet_Menu menu = new PgElementSet_Menu();
		menu.init(cube);
		String[] labels = menu.m_elementSetMethod;
		for (int i = 0; i < labels.length; i++)
			assertEquals(labels[i], i, PsMethodMenu.getIndexOfMethod(labels, labels[i]));
		// The point-set labels are tried first, so none of them may hide an element-set label.
		for (int i = 0; i < menu.m_pointSetMethod.length; i++)
			assertEquals(-1, PsMethodMenu.getIndexOfMethod(labels, menu.m_pointSetMethod[i]));
		assertFalse(menu.applyMethod("no such method"));
		assertFalse(menu.applyMethod(labels[PgElementSet_Menu.MTHD_RIVARA_BISECTION]));
		// Dual is the case of its label: the cube becomes an octahedron.
		assertTrue(menu.applyMethod(labels[PgElementSet_Menu.MTHD_DUAL]));
		assertEquals(6, cube.getNumVertices());
		assertEquals(8, cube.getNumElements());
	}

	@Test
	public void nonConformingSetsTurnIntoFullOrQuarterTriangles() {
		int[] method = {PgElementSet_Menu.MTHD_NON_CONFORMING_TO_FULL, PgElementSet_Menu.MTHD_NON_CONFORMING_TO_QUARTER};
		double[] area = {1., .25};
		for (int m = 0; m < 2; m++) {
			PgElementSet g = Meshes.grid(2);
			PnConjugate.makeNonConforming(g);
			PgElementSet_Menu menu = new PgElementSet_Menu();
			menu.init(g);
			assertTrue(menu.applyMethod(menu.m_elementSetMethod[method[m]]));
			// Each of the 8 triangles has vertices of its own: the corners, or the edge midpoints.
			assertEquals(24, g.getNumVertices());
			double sum = 0.;
			for (int e = 0; e < g.getNumElements(); e++) {
				int[] v = g.getElement(e).m_data;
				double[] a = g.getVertex(v[0]).m_data, b = g.getVertex(v[1]).m_data, c = g.getVertex(v[2]).m_data;
				sum += Math.abs((b[0] - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (b[1] - a[1])) / 2.;
			}
			assertEquals(area[m], sum, 1.e-12);
		}
	}
}
