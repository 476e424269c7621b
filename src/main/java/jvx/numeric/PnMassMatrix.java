package jvx.numeric;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 *                             A B S T R A C T 
 *                             -----------------------------
 *                             decription for
 *                             PnMassMatrix
 *                             An abstract data type to store and manage a mass
 *                             matrix stored in a sparse format.
 */
public class PnMassMatrix extends PnStiffMatrix {

	/**
	 * @serial Holds information if mass matrix should be lumped.
	 */
	protected boolean				m_bLumped;

	/**
	 * @serial This object is used to solve linear systems of equations.
	 */
	protected PnBiconjugateGradient	m_solver;

	/**
	 * @serial Temporary storage to perform calcultions.
	 */
	private PdVector[]				m_store;

	public PnMassMatrix(PgElementSet geom) {

		this(geom, false);
	}

	/**
	 * Constructor that allocates space for a sparse mass matrix with the shape
	 * of the given element set. The lumped flag selects a lumped mass matrix.
	 */
	public PnMassMatrix(PgElementSet geom, boolean lumped) {

		super(geom);

		// Set before init, which picks lumped or consistent entries from this flag.
		m_bLumped = lumped;

		// Calculate space for non zero elements per vertex.
		int k;
		int i;
		int na;

		PiVector sto[] = geom.getElements();
		PiVector nei[] = geom.getNeighbours();

		m_nop = geom.getNumVertices();
		m_noe = geom.getNumElements();

		m_snoe = new PiVector(m_nop);
		m_sindx = new PiVector[m_nop];
		m_stiff = new PdVector[m_nop];

		m_snoe.setConstant(0);
		for (k = 0; k < m_noe; k++) {

			na = sto[k].getSize();
			for (i = 0; i < na; i++) {

				// Each edge is counted once: boundary edges (negative neighbour) and edges whose
				// neighbour has a larger index. The edge opposite corner i joins corners i+1 and
				// i+2, and each endpoint gets one off-diagonal slot. A lone triangle gives each
				// vertex 2 slots, plus the diagonal, 3 in all.
				if (nei[k].m_data[i] < 0 || nei[k].m_data[i] > k) {

					m_snoe.m_data[sto[k].m_data[(i + 1) % na]]++;
					m_snoe.m_data[sto[k].m_data[(i + 2) % na]]++;
				}
			}
		}

		// Reserve one more entry for the diagonal.
		for (i = 0; i < m_nop; i++)
			if (m_snoe.m_data[i] > 0)
				m_snoe.m_data[i]++;

		// Allocate space for indices and matrix entries.
		for (i = 0; i < m_nop; i++) {

			// Vertices in no element keep a count of 0 and get empty rows, which init and the
			// lumped inverse skip.
			m_sindx[i] = new PiVector(m_snoe.m_data[i]);
			m_stiff[i] = new PdVector(m_snoe.m_data[i]);
		}

		// Fill index and value arrays.
		if (this.getClass() == PnMassMatrix.class)
			init(geom);
	}

	/**
	 * Tell the algorithm if it should use a lumped mass matrix or not.
	 */
	public void useLumpedMass(boolean lumped) {

		// Only the flag changes. The entries stay as last computed until init is called again.
		m_bLumped = lumped;
	}

	/**
	 * Returns the solver used for multiplication with the inverse, may be null.
	 */
	public PnBiconjugateGradient getSolver() {

		return m_solver;
	}

	/**
	 * Multiplication with inverse of mass matrix.
	 */
	public PdVector[] multInvMassMatrix(PdVector vec[]) {

		// Requires exactly one vector per vertex; otherwise vec is returned untouched.
		if (vec == null || vec.length != m_nop) {
			PsDebug.warning("Cannot multiply with inverse mass matrix. "
				+ "Invalid size of given vector.");
			return vec;
		}

		int i;

		if (m_bLumped) {
			// Lumped mass matrix.
			for (i = 0; i < m_nop; i++) {
				if (m_snoe.m_data[i] != 0) {
					// The row sum is the lumped value, the sum of area/3 per triangle, also when
					// the entries were built as a consistent matrix.
					double d = 0.0;
					for (int s = 0; s < m_snoe.m_data[i]; s++)
						d += m_stiff[i].m_data[s];
					// Rows with a diagonal below 1e-10 are left unscaled; only a warning is
					// issued.
					if (d < 1.0E-10)
						PsDebug.warning("Problems computing multiplication with "
							+ "inverse lumped mass matrix. "
							+ "Area of star of vertex "
							+ i
							+ " "
							+ "is smaller then " + d + ".");
					else
						vec[i].multScalar(1.0 / d);
				}
			}
		}
		else {
			// Solve a linear system for each component of the given vectors.
			int n = vec[0].m_data.length;
			// Work vectors are kept between calls and resized when the vertex count changes.
			if (m_store == null)
				m_store = new PdVector[2];
			if (m_store[0] == null)
				m_store[0] = new PdVector(m_nop);
			else if (m_store[0].m_data.length != m_nop)
				m_store[0].setSize(m_nop);
			if (m_store[1] == null)
				m_store[1] = new PdVector(m_nop);
			else if (m_store[1].m_data.length != m_nop)
				m_store[1].setSize(m_nop);

			if (m_solver == null)
				m_solver = new PnBiconjugateGradient();
			// One solve per component: the j-th components of all vertices form the right-hand
			// side, and the solution overwrites them in place. n comes from vec[0], so every
			// vector needs at least n components.
			for (int j = 0; j < n; j++) {
				// Gather the j-th component of all vectors.
				for (int k = 0; k < m_nop; k++)
					m_store[1].m_data[k] = vec[k].m_data[j];

				double err = m_solver.linbcg(this, m_store[0], m_store[1]);

				// A negative or large error estimate only warns; the result is still written back.
				if (err > 1.0E-10 || err < 0.0) {
					PsDebug
						.warning("Solving linear system to compute multiplication "
							+ "with inverse mass matrix produced an esimated "
							+ "error of "
							+ err
							+ ". "
							+ "Mass matrix seems to have bad condition.");
				}
				for (int k = 0; k < m_nop; k++)
					vec[k].m_data[j] = m_store[0].m_data[k];
			}
		}
		return vec;
	}

	/**
	 * Multiplication of a vector with the inverse of a lumped mass matrix.
	 * element s.t. multMass(vec[i])=(3/starArea) * vec[i] for any vertex in an element.
	 */
	public static PdVector multInvMassMatrix(PgElementSet geom, PdVector vec,
		boolean lumped) {

		int k, i;

		// The lumped flag is not read; this always divides by the lumped diagonal starArea/3. A
		// vertex in four triangles of area 0.5 has starArea 2 and factor 1.5. A vertex in no
		// element has starArea 0, and its value is left unscaled.
		int np = geom.getNumVertices();
		if (vec.m_data.length != np) {
			PsDebug.warning("length of given vector does not match with the "
				+ "number of vertices of the given geometry.");
			return vec;
		}

		// Allocate array for star area of each vertex.
		int ne = geom.getNumElements();

		double starArea[] = new double[np];
		PiVector sto[] = geom.getElements();

		// Iterate over elements and sum up all elements that are attached to a
		// specific vertex.
		for (k = 0; k < ne; k++) {

			double area = geom.getAreaOfElement(k);

			for (i = 0; i < sto[k].m_data.length; i++)
				starArea[sto[k].m_data[i]] += area;
		}

		// Iterate over components of given vector.
		for (i = 0; i < np; i++) {
			double factor = 3.0 / starArea[i];
			if (starArea[i] > 0.0)
				vec.m_data[i] *= factor;
		}

		return vec;
	}

	/**
	 * Multiplication of an array of vectors with the inverse of a lumped mass
	 * matrix where each diagonal element of the given position is overwritten
	 * by the area of star of the corresponding vertex. Multiplication of the
	 * form: multMass(vec[i])=(3/starArea) * vec[i] for any vertex in an element.
	 */
	public static PdVector[] multInvMassMatrix(PgElementSet geom,
		PdVector vec[], boolean lumped) {

		int k, i;

		int np = geom.getNumVertices();
		if (vec.length != np) {
			PsDebug
				.warning("given array of vectors does not match with the number"
					+ " of vertices of the given geometry");
			return vec;
		}

		if (lumped) {
			// Allocate array for star area of each vertex.
			int ne = geom.getNumElements();

			double starArea[] = new double[np];
			PiVector sto[] = geom.getElements();

			// Iterate over elements and sum up all elements that are attached to
			// a specific vertex.
			for (k = 0; k < ne; k++) {

				double area = geom.getAreaOfElement(k);

				for (i = 0; i < sto[k].m_data.length; i++)
					starArea[sto[k].m_data[i]] += area;

			}

			// Iterate over vectors of given array.
			double factor = 0.0;
			for (k = 0; k < np; k++) {
				factor = 3.0 / starArea[k];
				// Iterate over components of current vector; a vertex in no element stays.
				if (starArea[k] > 0.0)
					for (i = 0; i < vec[k].m_data.length; i++)
						vec[k].m_data[i] *= factor;
			}
		}
		else {
			// Create a temporary mass matrix.
			PnMassMatrix massMatrix = new PnMassMatrix(geom);
			// A consistent mass matrix is built for this call and then discarded.
			vec = massMatrix.multInvMassMatrix(vec);
		}

		return vec;
	}

	/**
	 * Multiplication of an array of matrices with the inverse of a lumped mass
	 * matrix where each diagonal element of the given position is overwritten
	 * by the area of star of the corresponding vertex. Multiplication of the
	 * form: multMass(m[i])=(3/starArea) * m[i] for any vertex in an element.
	 */
	public static PdMatrix[] multInvMassMatrix(PgElementSet geom,
		PdMatrix vec[], boolean lumped) {

		int k, i;

		// The lumped flag is not read; every matrix is scaled by 3/starArea.
		int np = geom.getNumVertices();
		if (vec.length != np) {
			PsDebug
				.warning("given array of matrices does not match with the number"
					+ " of vertices of the given geometry");
			return vec;
		}

		// Allocate array for star area of each vertex.
		int ne = geom.getNumElements();

		double starArea[] = new double[np];
		PiVector sto[] = geom.getElements();

		// Iterate over elements and sum up all elements that are attached to a
		// specific vertex.
		for (k = 0; k < ne; k++) {

			double area = geom.getAreaOfElement(k);

			for (i = 0; i < sto[k].m_data.length; i++)
				starArea[sto[k].m_data[i]] += area;

		}

		// Iterate over components of vertex-array.
		for (k = 0; k < np; k++)
			if (starArea[k] > 0.0)
				vec[k].multScalar(3.0 / starArea[k]);

		return vec;
	}

	public void init(PgElementSet geom) {

		// Sizes are fixed by the constructor. A geometry with different vertex or element counts
		// leaves the matrix unchanged.
		if (geom.getNumVertices() != m_nop || geom.getNumElements() != m_noe)
			return;

		int i;

		for (i = 0; i < m_nop; i++) {
			if (m_snoe.m_data[i] > 0) {
				// Cleared first so that repeated calls do not add onto previous sums.
				m_sindx[i].setConstant(-1);
				m_stiff[i].setConstant(0.0);
			}
		}

		int n = geom.getNumElements();
		PiVector sto[] = geom.getElements();
		PdVector pos[] = geom.getVertices();

		int idx[];

		double area;

		for (i = 0; i < n; i++) {

			idx = sto[i].m_data;

			// Only the first three corners are read, so every element is treated as a triangle.
			area = PdVector.area(pos[idx[0]], pos[idx[1]], pos[idx[2]]);

			if (!m_bLumped) {

				// Consistent linear mass matrix: diagonal area/6, off-diagonal area/12. Each row
				// sums to area/6 + 2*area/12 = area/3, the lumped value.
				m_stiff[idx[0]].m_data[getIndex(idx[0], idx[0])] += area / 6.0;
				m_stiff[idx[1]].m_data[getIndex(idx[1], idx[1])] += area / 6.0;
				m_stiff[idx[2]].m_data[getIndex(idx[2], idx[2])] += area / 6.0;

				m_stiff[idx[0]].m_data[getIndex(idx[0], idx[1])] += area / 12.0;
				m_stiff[idx[0]].m_data[getIndex(idx[0], idx[2])] += area / 12.0;

				m_stiff[idx[1]].m_data[getIndex(idx[1], idx[0])] += area / 12.0;
				m_stiff[idx[1]].m_data[getIndex(idx[1], idx[2])] += area / 12.0;

				m_stiff[idx[2]].m_data[getIndex(idx[2], idx[0])] += area / 12.0;
				m_stiff[idx[2]].m_data[getIndex(idx[2], idx[1])] += area / 12.0;
			}
			else {

				m_stiff[idx[0]].m_data[getIndex(idx[0], idx[0])] += area / 3.0;
				m_stiff[idx[1]].m_data[getIndex(idx[1], idx[1])] += area / 3.0;
				m_stiff[idx[2]].m_data[getIndex(idx[2], idx[2])] += area / 3.0;
			}
		}
	}

	public boolean isUsingLumpedMass() {

		return m_bLumped;
	}
}
