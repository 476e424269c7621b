package jvx.numeric;

import jv.geom.PgElementSet;
import jv.object.PsDebug;

/**
 * Sparse matrix assembled from the elements of an element set, such as a stiffness or mass
 * matrix. A subclass constructor sizes the rows from the edges of the mesh and fills the entries
 * by init(PgElementSet), which may be called again after the vertices moved.
 */
public abstract class PnStiffMatrix extends PnSparseMatrix {

	/** Number of elements of the mesh the matrix was sized for. */
	protected int m_noe;

	/** Create an empty matrix for a mesh; makes the neighbour table of the mesh if missing. */
	public PnStiffMatrix(PgElementSet geom) {
		if (geom == null) {
			PsDebug.warning("element set is null");
			return;
		}
		if (geom.getNeighbours() == null)
			geom.makeNeighbour();
	}

	/** Fill the entries from the current vertices of a mesh with the sizes used at construction. */
	public abstract void init(PgElementSet geom);
}
