/*
 * Starts a Dirichlet-energy minimization of a 61×61-vertex grid with uneven heights and asks for
 * 100000 loops. The test stops it after 100 ms and checks two things: the minimizer reports to its
 * parent once it has stopped, and the surface saw fewer updates than the number of loops asked
 * for.
 */
package jvx.numeric;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.object.PsUpdateIf;

public class PnEnergyMinimizerTest {

	@Test
	public void dirichletMinimizationCanBeStopped() throws InterruptedException {
		int n = 60;
		PgElementSet big = Meshes.grid(n);
		for (int i = 0; i < big.getNumVertices(); i++)
			big.getVertex(i).m_data[2] = Math.sin(i);
		final AtomicInteger loops = new AtomicInteger();
		big.addUpdateListener(new PsUpdateIf() {
			public boolean update(Object event) {
				// Each update of the surface is counted to bound how many loops ran.
				loops.incrementAndGet();
				return true;
			}
		});
		final PnEnergyMinimizer min = new PnEnergyMinimizer();
		final CountDownLatch done = new CountDownLatch(1);
		// The parent counts the updates of the minimizer once it has stopped.
		min.setParent(new PsUpdateIf() {
			public boolean update(Object event) {
				if (event == min && min.isStopped())
					done.countDown();
				return true;
			}
		});
		min.setSurface(big, big);
		PnDiriEnergy diri = new PnDiriEnergy();
		diri.setZeroGradientAtBounds(true);
		min.setEnergy(diri);
		min.setNumLoops(100000);
		min.minimize();
		// minimize returns while the work goes on, so the run is off the calling thread.
		assertTrue(!min.isStopped());
		Thread.sleep(100);
		min.stop();
		// Waits up to 20 s for the parent to see the minimizer stopped.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertTrue(loops.get() < 100000);
	}
}
