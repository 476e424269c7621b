package vgp.discrete.harmonic;

import jv.geom.PgElementSet;
import jv.loader.PgLoader;
import jv.object.PsDebug;
import jv.object.PsPanel;
import jv.project.PgGeometry;
import jv.project.PjProject;
import jv.vecmath.PdVector;

import jvx.numeric.PnBiconjugateGradient;
import jvx.numeric.PnStiffDiriConforming;

/**
 * Project showing the discrete harmonic map of a triangulated surface loaded from a model file:
 * the map from the surface to space with the boundary vertices fixed that is discrete harmonic
 * with the cotangent weights of the surface at all interior vertices. The harmonic map holds the
 * loaded surface as domain and the image as surface; its panel is the panel of the map.
 */
public class PjHarmonic extends PjProject {

	/** Harmonic map: the loaded surface as domain and its harmonic image as surface. */
	protected PgHarmonicMap m_harmonic;
	/** Path or URL of the model file. */
	protected String m_modelUrl;

	/** Create the project for the model at the given path or URL and compute its harmonic map. */
	public PjHarmonic(String modelUrl) {
		super("Harmonic Map");
		m_modelUrl = modelUrl;
		m_harmonic = new PgHarmonicMap(3, 3);
		if (getClass() == PjHarmonic.class)
			init();
	}

	/** Load the model and compute its harmonic map; the map stays empty if the model has no elements. */
	public void init() {
		super.init();
		PgGeometry[] model = PgLoader.load(m_modelUrl);
		if (model == null || !(model[0] instanceof PgElementSet)) {
			PsDebug.warning("no surface in " + m_modelUrl);
			return;
		}
		PgElementSet domain = (PgElementSet)model[0];
		domain.removeUnusedVertices();
		PgElementSet.triangulate(domain);
		domain.makeNeighbour();
		PgElementSet surface = new PgElementSet(domain.getDimOfVertices());
		surface.copy(domain);
		surface.setName("Harmonic map of " + domain.getName());
		computeHarmonicMap(domain, surface);
		m_harmonic.setName(domain.getName());
		m_harmonic.setSurface(domain, PgSurfacePair.DOMAIN);
		m_harmonic.setSurface(surface, PgSurfacePair.SURFACE);
	}

	/**
	 * Move the interior vertices of surface to the harmonic map of domain, which has the same
	 * elements: the rows of the cotangent stiffness matrix of domain vanish there, while boundary
	 * rows become rows of the identity keeping the boundary vertices.
	 */
	protected void computeHarmonicMap(PgElementSet domain, PgElementSet surface) {
		PnStiffDiriConforming stiff = new PnStiffDiriConforming(domain);
		domain.markBoundary();
		int nv = domain.getNumVertices();
		for (int i = 0; i < nv; i++) {
			if (!domain.getVertex(i).hasTag(14))
				continue;
			for (int s = 0; s < stiff.m_snoe.m_data[i]; s++)
				stiff.m_stiff[i].m_data[s] = stiff.m_sindx[i].m_data[s] == i ? 1. : 0.;
		}
		PnBiconjugateGradient solver = new PnBiconjugateGradient();
		solver.setMaxNumIterations(Math.max(1000, 10 * nv));
		for (int c = 0; c < surface.getDimOfVertices(); c++) {
			PdVector x = new PdVector(nv), b = new PdVector(nv);
			for (int i = 0; i < nv; i++) {
				x.m_data[i] = domain.getVertex(i).m_data[c];
				if (domain.getVertex(i).hasTag(14))
					b.m_data[i] = x.m_data[i];
			}
			solver.linbcg(stiff, x, b);
			for (int i = 0; i < nv; i++)
				surface.getVertex(i).m_data[c] = x.m_data[i];
		}
	}

	/** Show the harmonic map in the display. */
	public void start() {
		addGeometry(m_harmonic);
		selectGeometry(m_harmonic);
		super.start();
	}

	/** Get the info panel of the harmonic map. */
	public PsPanel getInfoPanel() {
		return m_harmonic.getInfoPanel();
	}

	/** Create a new panel of the harmonic map, with the suffix of the panel class. */
	public PsPanel newInspector(String suffix) {
		return m_harmonic.newInspector(suffix);
	}
}
