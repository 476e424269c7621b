package jv.geom;

import jv.vecmath.PdVector;

/**
 * Constraint of a boundary polygon: its shape (3 free, 4 on a line, 5 in a plane) with the start,
 * end and direction (line direction or plane normal) and the directions at the ends.
 */
public class PgBndConstraint {

	/** Start point. */
	public PdVector m_start;
	/** End point. */
	public PdVector m_end;
	/** Direction of a line or normal of a plane. */
	public PdVector m_dir;
	/** Direction at the start, or null. */
	public PdVector m_startDir;
	/** Direction at the end, or null. */
	public PdVector m_endDir;

	/** Dimension of the points. */
	protected final int m_dim;
	private int m_shape = 3;

	/** Create a free constraint in the given dimension. */
	public PgBndConstraint(int dim) {
		m_dim = dim;
	}

	/** Set the shape: 3 free, 4 line, 5 plane. */
	public void setShape(int shape) {
		m_shape = shape;
	}

	/** Check the shape. */
	public boolean hasShape(int shape) {
		return m_shape == shape;
	}
}
