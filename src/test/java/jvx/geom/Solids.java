package jvx.geom;

import jv.geom.PgElementSet;

/** Closed test surfaces with outward oriented elements. */
final class Solids {

	private Solids() {}

	/** Cube [-1/2,1/2]^3 of six quadrilaterals. */
	static PgElementSet cube() {
		PgElementSet g = new PgElementSet(3);
		g.setNumVertices(8);
		for (int i = 0; i < 8; i++)
			g.getVertex(i).set((i >> 2) - .5, ((i >> 1) & 1) - .5, (i & 1) - .5);
		int[][] f = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
		g.setDimOfElements(4);
		g.setNumElements(6);
		for (int e = 0; e < 6; e++)
			g.getElement(e).m_data = f[e];
		g.makeNeighbour();
		return g;
	}

	/** Sphere of radius r: n rings of 2n meridians between the poles, quadrilaterals and triangles at the poles. */
	static PgElementSet sphere(int n, double r) {
		PgElementSet g = new PgElementSet(3);
		int m = 2 * n, rings = n - 1;
		g.setNumVertices(2 + rings * m);
		g.getVertex(0).set(0., 0., -r);
		g.getVertex(1).set(0., 0., r);
		for (int i = 0; i < rings; i++) {
			double t = Math.PI * (i + 1) / n - Math.PI / 2.;
			for (int j = 0; j < m; j++) {
				double p = 2. * Math.PI * j / m;
				g.getVertex(2 + i * m + j).set(r * Math.cos(t) * Math.cos(p), r * Math.cos(t) * Math.sin(p), r * Math.sin(t));
			}
		}
		g.setDimOfElements(-1);
		g.setNumElements(m * n);
		int e = 0;
		for (int j = 0; j < m; j++) {
			int k = (j + 1) % m;
			g.getElement(e++).m_data = new int[] {0, 2 + k, 2 + j};
			g.getElement(e++).m_data = new int[] {1, 2 + (rings - 1) * m + j, 2 + (rings - 1) * m + k};
			for (int i = 0; i < rings - 1; i++)
				g.getElement(e++).m_data = new int[] {2 + i * m + j, 2 + i * m + k, 2 + (i + 1) * m + k, 2 + (i + 1) * m + j};
		}
		g.makeNeighbour();
		return g;
	}

	/** Torus of the life game: 32 x 16 quadrilaterals, radii 2 and 1, closed. */
	static PgElementSet torus() {
		PgElementSet g = new PgElementSet(3);
		g.computeTorus(33, 17, 2, 1);
		g.close();
		return g;
	}
}
