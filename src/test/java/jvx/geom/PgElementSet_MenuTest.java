package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.objectGui.PsMethodMenu;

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
}
