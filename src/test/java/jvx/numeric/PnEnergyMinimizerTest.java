package jvx.numeric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.geom.PgVectorField;
import jv.object.PsUpdateIf;
import jv.vecmath.PdVector;

public class PnEnergyMinimizerTest {

	@Test
	public void conjugateGradientFindsTheMinimum() {
		final double[] c = {1., -2., 0.5, 3.};
		PnFunction f = new PnFunction() {
			public double eval(PdVector x) {
				double s = 7.;
				for (int i = 0; i < 4; i++)
					s += (i + 1) * (x.m_data[i] - c[i]) * (x.m_data[i] - c[i]);
				return s;
			}
			public PdVector evalGradient(PdVector x, PdVector g) {
				for (int i = 0; i < 4; i++)
					g.m_data[i] = 2. * (i + 1) * (x.m_data[i] - c[i]);
				return g;
			}
		};
		PnConjugateGradient cg = new PnConjugateGradient();
		PdVector p = new PdVector(4);
		double min = cg.dfrprmn(p, 1.e-12, f);
		assertEquals(7., min, 1.e-9);
		for (int i = 0; i < 4; i++)
			assertEquals(c[i], p.m_data[i], 1.e-5);
		assertTrue(cg.getNumIterations() < 100);
	}

	/** Parent counting the updates of a minimizer that has stopped. */
	private static PsUpdateIf stopListener(final PnEnergyMinimizer min, final CountDownLatch done) {
		return new PsUpdateIf() {
			public boolean update(Object event) {
				if (event == min && min.isStopped())
					done.countDown();
				return true;
			}
		};
	}

	/** Potential with one value per vertex over the elements of the domain, as in PwHodge. */
	private static PgElementSet potential(PgElementSet domain) {
		PgElementSet u = new PgElementSet(1);
		u.setNumVertices(domain.getNumVertices());
		u.setNumElements(domain.getNumElements());
		for (int e = 0; e < domain.getNumElements(); e++)
			u.getElement(e).m_data = domain.getElement(e).m_data.clone();
		return u;
	}

	@Test
	public void hodgePotentialsOfGradientAndCogradient() throws InterruptedException {
		int n = 5;
		PgElementSet domain = Meshes.grid(n);
		double[] g = new double[domain.getNumVertices()];
		for (int i = 0; i < g.length; i++) {
			double[] p = domain.getVertex(i).m_data;
			g[i] = p[0] * p[0] + 0.5 * p[1] - p[0] * p[1];
		}
		// Field per element: the gradient of the linear interpolant of g, and J of it.
		PgVectorField grad = new PgVectorField(3), cograd = new PgVectorField(3);
		grad.setBasedOn(1);
		grad.setGeometry(domain);
		cograd.setBasedOn(1);
		cograd.setGeometry(domain);
		for (int e = 0; e < domain.getNumElements(); e++) {
			int[] el = domain.getElement(e).m_data;
			double[] a = domain.getVertex(el[0]).m_data, b = domain.getVertex(el[1]).m_data, c = domain.getVertex(el[2]).m_data;
			double det = (b[0] - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (b[1] - a[1]);
			double db = g[el[1]] - g[el[0]], dc = g[el[2]] - g[el[0]];
			double gx = (db * (c[1] - a[1]) - dc * (b[1] - a[1])) / det;
			double gy = ((b[0] - a[0]) * dc - (c[0] - a[0]) * db) / det;
			grad.getVector(e).set(gx, gy, 0.);
			cograd.getVector(e).set(-gy, gx, 0.);
		}
		PnEnergy[] energy = new PnEnergy[2];
		PnHodgeU hu = new PnHodgeU();
		hu.setVectorField(grad);
		energy[0] = hu;
		PnHodgeW hw = new PnHodgeW();
		hw.setVectorField(cograd);
		energy[1] = hw;
		for (int k = 0; k < 2; k++) {
			PgElementSet u = potential(domain);
			PnEnergyMinimizer min = new PnEnergyMinimizer();
			CountDownLatch done = new CountDownLatch(1);
			min.setParent(stopListener(min, done));
			min.setSurface(domain, u);
			min.setEnergy(energy[k]);
			min.enableUpdateDomain(false);
			min.setNumLoops(3);
			min.minimize();
			assertTrue(done.await(20, TimeUnit.SECONDS));
			for (int i = 0; i < g.length; i++)
				assertEquals(g[i] - g[0], u.getVertex(i).m_data[0] - u.getVertex(0).m_data[0], 1.e-6);
		}
	}

	@Test
	public void dirichletMinimizationFlattensAndCanBeStopped() throws InterruptedException {
		int n = 6;
		PgElementSet surf = Meshes.grid(n);
		for (int i = 0; i < surf.getNumVertices(); i++)
			if (!Meshes.isBoundary(n, i))
				surf.getVertex(i).m_data[2] = Math.sin(i);
		PnDiriEnergy diri = new PnDiriEnergy();
		diri.setZeroGradientAtBounds(true);
		PnEnergyMinimizer min = new PnEnergyMinimizer();
		CountDownLatch done = new CountDownLatch(1);
		min.setParent(stopListener(min, done));
		min.setSurface(surf, surf);
		min.setEnergy(diri);
		min.setNumLoops(2);
		min.minimize();
		assertTrue(done.await(20, TimeUnit.SECONDS));
		for (int i = 0; i < surf.getNumVertices(); i++)
			assertEquals(0., surf.getVertex(i).m_data[2], 1.e-5);

		n = 60;
		PgElementSet big = Meshes.grid(n);
		for (int i = 0; i < big.getNumVertices(); i++)
			big.getVertex(i).m_data[2] = Math.sin(i);
		final AtomicInteger loops = new AtomicInteger();
		big.addUpdateListener(new PsUpdateIf() {
			public boolean update(Object event) {
				loops.incrementAndGet();
				return true;
			}
		});
		min = new PnEnergyMinimizer();
		done = new CountDownLatch(1);
		min.setParent(stopListener(min, done));
		min.setSurface(big, big);
		diri = new PnDiriEnergy();
		diri.setZeroGradientAtBounds(true);
		min.setEnergy(diri);
		min.setNumLoops(100000);
		min.minimize();
		assertTrue(!min.isStopped());
		Thread.sleep(100);
		min.stop();
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertTrue(loops.get() < 100000);
	}
}
