package jv.geom;

/**
 * Undirected edge of an element set between two vertices, with the elements containing it and,
 * for each, the neighbour slot lying across it.
 */
public class PgElementEdge {

	private final int[] m_edgeInd;
	private int[] m_element = new int[2];
	private int[] m_locInd = new int[2];
	private int m_size;

	/** Create the edge between two vertices. */
	public PgElementEdge(int a, int b) {
		m_edgeInd = new int[] {a, b};
	}

	/** Get vertex 0 or 1 of the edge. */
	public int getEdgeInd(int i) {
		return m_edgeInd[i];
	}

	/** Add an element containing the edge, with the neighbour slot across it. */
	public void addElement(int element, int locInd) {
		if (m_size == m_element.length) {
			m_element = java.util.Arrays.copyOf(m_element, 2 * m_size);
			m_locInd = java.util.Arrays.copyOf(m_locInd, 2 * m_size);
		}
		m_element[m_size] = element;
		m_locInd[m_size++] = locInd;
	}

	/** Get the elements containing the edge; the first getSize() entries are valid. */
	public int[] getElements() {
		return m_size == 0 ? null : m_element;
	}

	/** Get the number of elements containing the edge. */
	public int getSize() {
		return m_size;
	}

	/** Get the neighbour slot across this edge in the j-th element containing it. */
	public int getNeighbourLocInd(int j) {
		return m_locInd[j];
	}
}
