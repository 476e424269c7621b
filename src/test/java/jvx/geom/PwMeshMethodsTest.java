/*
 * Tests of mesh methods on three helper shapes: a unit sphere from a refined octahedron, a
 * triangulated closed torus and planar grids. Each test applies one method, through a workshop or
 * its panel, and checks element and vertex counts, the Euler characteristic V - E + F, the
 * validity of the neighbour table, or the position of cut curves. The euler helper rebuilds the
 * neighbour table before counting edges, so it can be called after any change.
 */
package jvx.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.geom.PgPolygonSet;
import jv.vecmath.PdVector;
import jvx.numeric.Meshes;

/** Simplify, refine, local butterfly, identify elements, plane and function intersection, clip. */
public class PwMeshMethodsTest {

	/** Unit sphere: an octahedron refined k times, vertices projected to the sphere. */
	static PgElementSet sphere(int k) {
		PgElementSet s = new PgElementSet(3);
		s.setNumVertices(6);
		// The six axis points of the octahedron.
		double[][] v = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
		for (int i = 0; i < 6; i++)
			s.getVertex(i).set(v[i][0], v[i][1], v[i][2]);
		// One face per octant, each ordered so its normal points outward; (0,2,4) gives (1,1,1).
		int[][] f = {{0, 2, 4}, {2, 1, 4}, {1, 3, 4}, {3, 0, 4}, {2, 0, 5}, {1, 2, 5}, {3, 1, 5}, {0, 3, 5}};
		s.setNumElements(8);
		for (int e = 0; e < 8; e++)
			s.getElement(e).m_data = f[e].clone();
		s.makeNeighbour();
		// Each refinement quadruples the faces, from 8 to 32 for k = 1 and to 2048 for k = 4.
		for (int j = 0; j < k; j++)
			s.refineGlobalIntoFour(true);
		// Normalizing moves the new midpoints out onto the unit sphere.
		for (int i = 0; i < s.getNumVertices(); i++)
			s.getVertex(i).normalize();
		return s;
	}

	static int euler(PgElementSet g) {
		// The edge count needs a current neighbour table; a sphere gives 2 and a torus gives 0.
		g.makeNeighbour();
		return g.getNumVertices() - g.getNumEdges() + g.getNumElements();
	}

	static PgElementSet torus() {
		PgElementSet t = new PgElementSet(3);
		t.computeTorus(17, 13, 2., 1.);
		t.close();
		// computeTorus makes quads, close joins the seams, and triangulate splits the quads into
		// triangles.
		PgElementSet.triangulate(t);
		return t;
	}

	@Test
	public void simplifyReachesTargetAndKeepsEuler() {
		PgElementSet t = torus();
		PwSimplify ws = new PwSimplify();
		ws.setGeometry(t);
		int n = t.getNumElements();
		// The target is half the element count, and the surface must remain a torus.
		ws.simplify(n / 2);
		assertTrue(t.getNumElements() <= n / 2 && t.getNumElements() > 0);
		assertEquals(0, euler(t));
	}

	@Test
	public void simplifyOfAPlanarMeshKeepsItsElementsValid() {
		// A grid in the plane with vertices of dimension 2, where a collapse keeps a boundary end.
		PgElementSet grid = Meshes.grid(4), g = new PgElementSet(2);
		g.setNumVertices(grid.getNumVertices());
		for (int i = 0; i < g.getNumVertices(); i++)
			g.getVertex(i).set(grid.getVertex(i).m_data[0], grid.getVertex(i).m_data[1]);
		g.setNumElements(grid.getNumElements());
		for (int e = 0; e < g.getNumElements(); e++)
			g.getElement(e).m_data = grid.getElement(e).m_data.clone();
		g.makeNeighbour();
		PwSimplify ws = new PwSimplify();
		ws.setGeometry(g);
		ws.simplify(16);
		double area = 0.;
		for (int e = 0; e < g.getNumElements(); e++) {
			int[] v = g.getElement(e).m_data;
			for (int k = 0; k < 3; k++)
				assertTrue(v[k] >= 0 && v[k] < g.getNumVertices());
			double[] a = g.getVertex(v[0]).m_data, b = g.getVertex(v[1]).m_data, c = g.getVertex(v[2]).m_data;
			// Signed area, positive for counter-clockwise triangles; the sum must stay positive
			// and no more than the unit square's area of 1.
			area += ((b[0] - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (b[1] - a[1])) / 2.;
		}
		assertTrue(area > 0. && area <= 1. + 1e-12);
	}

	@Test
	public void refinementCountsAndEuler() {
		int[] schemes = {0, 1, 2, 3, 4, 5, 6, 7, 8};
		for (int s : schemes) {
			PgElementSet g = sphere(1);
			// sphere(1) has 18 vertices, 32 faces and 48 edges: 18 - 48 + 32 = 2.
			int nv = g.getNumVertices(), ne = g.getNumElements(), nk = g.getNumEdges();
			PwRefineElementSet ws = new PwRefineElementSet();
			ws.setGeometry(g);
			switch (s) {
			case 0: ws.refineGlobalIntoFour(); assertEquals(4 * ne, g.getNumElements()); break;
			case 1: g.setTagElement(0, 1); ws.refineRivara(); assertTrue(g.getNumElements() > ne); break;
			// Doo-Sabin makes one face per old face, vertex and edge: 32 + 18 + 48 = 98.
			case 2: ws.refineDooSabin(); assertEquals(ne + nv + nk, g.getNumElements()); break;
			case 3: ws.refineButterfly(); assertEquals(4 * ne, g.getNumElements()); break;
			case 4: ws.refineQuadrisection(); assertEquals(3 * ne, g.getNumElements()); break;
			case 5: ws.refineCatmullClark(); assertEquals(3 * ne, g.getNumElements()); break;
			case 6: ws.refineLoop(); assertEquals(4 * ne, g.getNumElements()); break;
			case 7: ws.refineSqrt3(); assertEquals(3 * ne, g.getNumElements()); break;
			default: ws.refineSqrt2(); assertTrue(g.getNumElements() > ne);
			}
			// Scheme 2 is not held to checkNeighbour, but every scheme must keep characteristic 2.
			assertTrue("scheme " + s, g.checkNeighbour(false) || s == 2);
			assertEquals("scheme " + s, 2, euler(g));
		}
	}

	@Test
	public void sqrt2RefinementOfAPairRunningItsEdgeAlike() {
		// Both triangles list their shared first edge 1-2 in the same direction.
		PgElementSet g = new PgElementSet(3);
		g.setNumVertices(4);
		g.getVertex(0).set(.5, 1., 0.);
		g.getVertex(1).set(0., 0., 0.);
		g.getVertex(2).set(1., 0., 0.);
		g.getVertex(3).set(.5, -1., 0.);
		g.setNumElements(2);
		g.getElement(0).m_data = new int[] {0, 1, 2};
		g.getElement(1).m_data = new int[] {3, 1, 2};
		g.makeNeighbour();
		PwRefineElementSet.refineSqrt2(g);
		// The pair becomes four triangles with a valid neighbour table.
		assertEquals(4, g.getNumElements());
		assertTrue(g.checkNeighbour(false));
	}

	@Test
	public void localButterflyRefinesTheLargestElements() {
		PgElementSet g = sphere(2);
		int ne = g.getNumElements();
		PwLocalButterfly ws = new PwLocalButterfly();
		ws.setGeometry(g);
		ws.m_percentage.setValue(25.);
		// Setting the value alone is not enough; update makes the workshop take the 25 percent.
		ws.update(ws.m_percentage);
		ws.refine();
		assertTrue(g.getNumElements() > ne);
		assertTrue(g.checkNeighbour(false));
		assertEquals(2, euler(g));
	}

	@Test
	public void identifyElementsRemovesCopies() {
		PgElementSet g = sphere(1);
		int ne = g.getNumElements(), nv = g.getNumVertices();
		// A second copy of every element on vertices of its own, at the same places.
		PgElementSet copy = (PgElementSet)g.clone();
		g.setNumVertices(2 * nv);
		g.setNumElements(2 * ne);
		for (int i = 0; i < nv; i++)
			g.setVertex(nv + i, copy.getVertex(i));
		for (int e = 0; e < ne; e++)
			for (int k = 0; k < 3; k++)
				g.getElement(ne + e).m_data[k] = copy.getElement(e).m_data[k] + nv;
		PwCleanMesh ws = new PwCleanMesh();
		ws.setGeometry(g);
		PwIdentifyElements_IP ip = new PwIdentifyElements_IP();
		ws.addInspector("Element Identifier", ip);
		ip.actionPerformed(new ActionEvent(ip.m_bIdentify, ActionEvent.ACTION_PERFORMED, ""));
		// Identification must bring the element and vertex counts back to those of the single
		// sphere.
		assertEquals(ne, g.getNumElements());
		assertEquals(nv, g.getNumVertices());
	}

	@Test
	public void planeCutOfSphereIsCircle() {
		PgElementSet g = sphere(4);
		PwIntersectElementSet ws = new PwIntersectElementSet();
		ws.setGeometry(g);
		ws.getNormal().set(0., 0., 1.);
		// Plane bounds are computed before the level is set; with normal (0,0,1) and level .5 the
		// plane is z = .5.
		ws.computePlaneBounds();
		ws.m_planeLevel.setValue(.5);
		ws.intersectWithPlane();
		PgPolygonSet p = ws.m_polygonSet;
		assertEquals(1, p.getNumPolygons());
		assertTrue(p.getNumVertices() > 20);
		for (int i = 0; i < p.getNumVertices(); i++) {
			double[] x = p.getVertex(i).m_data;
			assertEquals(.5, x[2], 1e-9);
			// On the unit sphere the circle at z = .5 has radius √.75 ≈ .866; the looser tolerance
			// allows for flat facets between the vertices.
			assertEquals(Math.sqrt(.75), Math.hypot(x[0], x[1]), .01);
		}
	}

	@Test
	public void functionCutAndClip() {
		PgElementSet t = torus();
		int ne = t.getNumElements();
		PwIntersectWithFunction ws = new PwIntersectWithFunction();
		ws.setGeometry(t);
		ws.setLevel(4.3);
		// Updating the function applies the level: elements are cut, which adds elements, and the
		// curve set is filled.
		ws.m_function.update(null);
		assertTrue(t.getNumElements() > ne);
		assertTrue(ws.m_polygonSet.getNumPolygons() > 0);
		ws.setFunction("w");
		ws.setLevel(.5);
		// With function w at level .5, every curve vertex must lie at height z = .5.
		ws.update(ws);
		for (int i = 0; i < ws.m_polygonSet.getNumPolygons(); i++)
			for (int k = 0; k < 2; k++)
				assertEquals(.5, ws.m_polygonSet.getVertex(ws.m_polygonSet.getPolygon(i).m_data[k]).m_data[2], 1e-6);
		PgElementSet c = torus();
		PwClip clip = new PwClip();
		clip.setGeometry(c);
		clip.setLevel(4.3);
		clip.m_function.update(null);
		assertTrue(c.getNumElements() > 0);
		for (int i = 0; i < c.getNumVertices(); i++)
			assertTrue(c.getVertex(i).dot(c.getVertex(i)) >= 4.3 - 1e-6);
	}

	@Test
	public void functionCutWithoutCuttingElementsGivesTheCurve() {
		PgElementSet s = sphere(2);
		int ne = s.getNumElements();
		PwIntersectWithFunction ws = new PwIntersectWithFunction();
		ws.setGeometry(s);
		ws.setFunction("w");
		ws.setLevel(.5);
		// The elements stay whole, and the curve gets vertices of its own.
		ws.m_bCutElements[0] = false;
		// With cutting off, the element count must not change while the curve still lies at z =
		// .5.
		ws.update(ws);
		assertEquals(ne, s.getNumElements());
		PgPolygonSet p = ws.m_polygonSet;
		assertTrue(p.getNumPolygons() > 0);
		for (int i = 0; i < p.getNumPolygons(); i++)
			for (int k = 0; k < 2; k++)
				assertEquals(.5, p.getVertex(p.getPolygon(i).m_data[k]).m_data[2], 1e-6);
	}
}
