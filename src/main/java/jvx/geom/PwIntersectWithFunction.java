/*
 * Cuts a triangulated surface along the level set where a scalar function of the vertex
 * coordinates equals a chosen level, and can split or clip the surface there. Each intersection
 * restores the working element set from the copy saved in setGeometry and walks its triangles.
 * Each corner is classed as above, below or on the level within 1e-10. Triangles are then either
 * subdivided along the crossing (m_bCutElements) or only yield loose curve segments, and the curve
 * ends up in m_polygonSet. Splitting tags the vertices below the level and separates the elements
 * into two sets; the level slider's range follows the function's values on the saved geometry, so
 * computeBounds must run after the function or geometry changes.
 */
package jvx.geom;

import java.awt.Color;
import java.util.Vector;

import jv.function.PuFunction;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PuCleanMesh;
import jv.number.PuDouble;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.numeric.PnRootFinder;

/**
 * PwIntersectWithFunction intersects boundary of polyhedral object with a given isosurface.
 * This class is also used for spliting object into two halfs at a given iso level
 *
 */

public class PwIntersectWithFunction extends PwIntersectElementSet {

	/**
	 * Scalar function of the vertex coordinates; its variable count and names follow the vertex
	 * dimension set in setGeometry.
	 */
	protected PuFunction m_function;
	/**
	 * Iso level shown as a slider; computeBounds resets its bounds to the function's range on the
	 * saved geometry.
	 */
	protected PuDouble m_level;
	/**
	 * Expression set in the constructor and replaced by setFunction; setGeometry changes
	 * m_function's expression without touching this field.
	 */
	protected String m_defaultFunction = "u*u+v*v+w*w";
	/**
	 * Per-vertex scalar values used by the data-based intersection instead of m_function; indexed
	 * like the vertices of m_elSet[0] and extended with the level value for vertices created by a
	 * cut.
	 */
	private PdVector vertexData;

	/**
	 * Clip geometry at given function.
	 * Actually the geometry is not clipped but splitted into two parts.
	 * Afterwards the parts for which the function evaluates negative are simply
	 * removed.
	 */
	public void clipAtFunction(boolean clip) {
		// The intersection must run first so the subdivided mesh and the curve in m_polygonSet
		// exist before the split tags vertices.
		intersectWithFunction();
		PgElementSet splitSet = splitFunctionIntersectedGeometry();
		// Without clip the split has still run, so m_geom keeps only the elements with a vertex
		// below the level; with clip it is replaced by the other part, whose vertices are all at
		// or above the level, and a null split set empties it.
		if (clip) {
			if (splitSet != null) {
				m_geom.copy(splitSet);
			} else {
				((PgElementSet) m_geom).setNumElements(0);
				((PgElementSet) m_geom).setNumVertices(0);
			}
		}
	}

	/**
	 * Same pipeline as intersectWithFunction but driven by vertexData; the working set is restored
	 * from m_geomSave and reset first, so cuts from an earlier call are not stacked.
	 */
	private void intersectAtData() {
		if (m_elSet == null) {
			m_elSet = new PgElementSet[1];
			m_elSet[0] = (PgElementSet) m_geom;
		}
		m_elSet[0].copy(m_geomSave);
		reset();

		// first, build up dijkstra vector starting at node 0
		PiVector startNodes = new PiVector(1);
		// Vertex 0 is the single start node passed to PwGeodesic.getDijkstraDistance.
		startNodes.m_data[0] = 0;
		int vertSize = ((PgElementSet) m_geom).getNumVertices();
		// vertexData gets one entry per current vertex and is filled with the vertex index, so a
		// level of 2.5 puts vertices 0 to 2 below the level and every higher index above it.
		vertexData = new PdVector(vertSize);
		PwGeodesic.getDijkstraDistance((PgElementSet) m_geom, startNodes);
		// use the vertex index as vertex data
		for (int i = 0; i < vertSize; i++)
			vertexData.m_data[i] = i;
		// now intersect vertex data with surface at certain level
		intersectWithPdVector(m_level.getValue());
		// m_geom is pointed at the working set rather than copied into, unlike
		// intersectWithFunction.
		m_geom = m_elSet[0];
	}

	public PwIntersectWithFunction() {
		super(PsConfig.getMessage(48006));
		// The default function has three variables u, v, w and one component, matching
		// three-dimensional vertices; setGeometry adjusts it to the actual dimension.
		m_function = new PuFunction(3, 1);
		m_function.setVariables(new String[] { "u", "v", "w" });
		m_function.setExpression(m_defaultFunction);
		m_function.setParent(this);
		m_function.setName(PsConfig.getMessage(45005));

		m_level = new PuDouble(PsConfig.getMessage(54059), this);
		// Initial slider range 0 to 10 with default value 1; computeBounds later replaces the
		// range with the function's actual range.
		m_level.setDefBounds(0., 10., 0.1, 1.0);
		m_level.setDefValue(1.0);
		m_level.init();
		// The flags are one-element arrays; m_bFractionize false makes the split cut the mesh
		// along the curve first, and m_bCutElements true makes the intersection subdivide
		// triangles instead of only collecting curve segments.
		m_bFractionize = new boolean[1];
		m_bCutElements = new boolean[1];
		m_bFractionize[0] = false;
		m_bCutElements[0] = true;
		m_cancelUpdateList = new Vector();
		m_cancelRemoveList = new Vector();
		// super.init runs only when this exact class is constructed, so for a subclass the call is
		// left out here.
		if (getClass() == PwIntersectWithFunction.class)
			super.init();
	}
	/**
	 * Changes to this object, the level or the function re-run the intersection and are then
	 * passed up as an update of this object; any other event goes straight to the superclass.
	 */
	public boolean update(Object event) {
		if (event == this) {
			intersectWithFunction();
			return super.update(this);
		} else if (event == m_level) {
			intersectWithFunction();
			return super.update(this);
		} else if (event == m_function) {
			// A new function changes the value range, so the slider bounds are recomputed before
			// intersecting at the rescaled level.
			computeBounds();
			intersectWithFunction();
			return super.update(this);
		} else
			return super.update(event);
	}

	/**
	 * m_geomSave is cloned only while it is null, so later calls keep the first geometry's copy,
	 * and each intersection restarts from it.
	 */
	public void setGeometry(PgGeometry geom) {
		super.setGeometry(geom);
		if (m_geomSave == null)
			m_geomSave = (PgGeometry) m_geom.clone();

		// The vertex dimension picks variable names and a default expression: the squared distance
		// from the origin for dimensions 2 to 4, the single coordinate for dimension 1. For
		// example a 2D vertex (3, 4) evaluates to 25.
		int dim = m_geom.getDimOfVertices();
		m_function.setNumVariables(dim);
		if (dim == 4) {
			m_function.setVariables(
					new String[] { "u0", "u1", "u2", "u3" });
			m_function.setExpression("u0*u0+u1*u1+u2*u2+u3*u3");
		} else if (dim == 3) {
			m_function.setVariables(new String[] { "u", "v", "w" });
			m_function.setExpression("u*u+v*v+w*w");
		} else if (dim == 2) {
			m_function.setVariables(new String[] { "u", "v" });
			m_function.setExpression("u*u+v*v");
		} else if (dim == 1) {
			m_function.setVariables(new String[] { "u" });
			m_function.setExpression("u");
		} else {
			// Any other dimension leaves the variable count changed but the names and expression
			// as before, and skips computeBounds.
			PsDebug.warning("void dimension of geometry, dim = " + String.valueOf(dim));
			return;
		}
		computeBounds();
	}
	public String getFunction() {
		// Returns null when the function has no components.
		if (m_function.getNumFunctions() == 0)
			return null;
		return m_function.getExpression();
	}

	/**
	 * Get the level.
	 */
	public double getLevel() {
		return m_level.getValue();
	}

	/**
	 * Set the level.
	 */
	public void setLevel(double level) {
		m_level.setValue(level);
	}

	/**
	 * Set the function.
	 */
	public void setFunction(String function) {
		// Only the slider range is updated here; no intersection runs until the next update or
		// call.
		m_defaultFunction = new String(function);
		m_function.setExpression(m_defaultFunction);
		computeBounds();
	}

	/**
	 * Split geometry into two parts at isosurface; the negative part stays in
	 * this object, the other part is returned.
	 */
	public PgElementSet splitAtFunction() {
		// After the split m_geom keeps the elements with at least one vertex below the level and
		// gets the suffix " -"; the returned set holds the rest and is named with " +".
		intersectWithFunction();
		PgElementSet splitSet = splitFunctionIntersectedGeometry();
		splitSet.setName(m_geom.getName() + " +");
		m_geom.setName(m_geom.getName() + " -");
		return splitSet;
	}

	/**
	 * Compute min and max of function on m_geom
	 * Set slider for isovalue accordingly
	 */
	private void computeBounds() {
		// Relative position of the level in the old slider range, taken before the range changes
		// so the level keeps the same fraction of the new range. Example: level 1 in 0 to 10 gives
		// 0.1; if the function spans 0 to 4, the new level is 0.4 with increments 0.04 and 0.4.
		double RELLEVEL = (m_level.getValue() - m_level.getMin())/(m_level.getMax() - m_level.getMin());
		if (m_geom == null)
			return;
		// Values are sampled at the vertices of the saved, uncut geometry, so the range does not
		// shrink after clipping.
		int n = ((PgPointSet) m_geomSave).getNumVertices();
		if (n < 1)
			return;
		double min = Double.MAX_VALUE;
		double max = Double.NEGATIVE_INFINITY;
		double v;
		PdVector[] vertices = ((PgPointSet) m_geomSave).getVertices();
		for (int i = 0; i < n; i++) {
			v = m_function.eval(0, vertices[i].m_data);
			if (v < min)
				min = v;
			if (v > max)
				max = v;
		}
		// A nearly constant function would give an empty range, so it is widened by 1 on each
		// side; a constant 5 gives 4 to 6.
		if ((max - min) < 1.0e-10) {
			max += 1;
			min -= 1;
		}
		m_level.setBounds(min, max, (max - min) / 100.0, (max - min) / 10.0);
		m_level.setValue(min+RELLEVEL*(max - min));
	}

	/**
	 * Split the geometry intersected with the function and return the part
	 * where the function is not below the level.
	 */
	protected PgElementSet splitFunctionIntersectedGeometry() {
		PgElementSet geom = (PgElementSet) m_geom;
		// Unless m_bFractionize is set, the mesh is passed with the intersection curve to
		// PwCleanMesh.cutAlongPolygonSet before tagging.
		if (!m_bFractionize[0]) {
			PwCleanMesh.cutAlongPolygonSet(geom, m_polygonSet);
		}
		// prepare vertex function vector.
		double value;
		int n = geom.getNumVertices();
		PdVector[] vertices = geom.getVertices();
		boolean[] vertexTags = new boolean[n];
		double level = m_level.getValue();
		for (int i = 0; i < n; i++) {
			value = m_function.eval(0, vertices[i].m_data);
			// A vertex is tagged only when it is more than 1e-10 below the level. Vertices created
			// on the curve are not tagged, so triangles bordering the curve from above go to the
			// returned part. Example: at level 1 a value of 0.9 is tagged and 1 - 1e-12 is not.
			vertexTags[i] = (value - level < -1e-10);
		}
		// split geometry at the tagged vertices
		return splitGeometry(geom, vertexTags);

	}	

	/**
	 * Splits like splitFunctionIntersectedGeometry but tags vertices from vertexData; vertices
	 * beyond its length stay untagged and so count as at or above the level.
	 */
	private PgElementSet splitDataIntersectedGeometry() {
		PgElementSet geom = (PgElementSet) m_geom;
		if (!m_bFractionize[0]) {
			PwCleanMesh.cutAlongPolygonSet(geom, m_polygonSet);
		}
		// prepare vertex function vector.
		int n = geom.getNumVertices();
		boolean[] vertexTags = new boolean[n];
		double level = m_level.getValue();
		for (int i = 0; i < vertexData.getSize(); i++) {
			vertexTags[i] = (vertexData.m_data[i] - level < -1e-10);
		}
		for (int i = vertexData.getSize(); i < n; i++) {
			vertexTags[i] = false;
		}
		// split geometry at the tagged vertices
		return splitGeometry(geom, vertexTags);
	}

	/*
	 * Intersect the element set with the level set of the vertex data.
	 */
	private void intersectWithPdVector(double level) {
		// vertexValues mirrors vertexData as one-component vectors and grows with each vertex the
		// cut appends, so later triangles can read the values of new vertices by index.
		Vector vertexValues = new Vector();
		int ns = m_elSet[0].getNumVertices();
		for (int i = 0; i < ns; i++)
			vertexValues.addElement(new PdVector(vertexData.m_data[i]));

		PdVector vertexFunValues;
		vertexFunValues = new PdVector(3);
		PiVector element;
		int i;
		int n, m, rm, pi;
		double a;

		// The element count is read once, so the loop covers only the elements present when it
		// starts.
		int size = m_subElements[0].size();
		for (m_currentIndex[0] = 0; m_currentIndex[0] < size; m_currentIndex[0]++) {
			n = 0;
			m = 0;
			rm = 0;
			element = (PiVector) m_subElements[0].elementAt(m_currentIndex[0]);
			for (i = 0; i < 3; i++) {
				a = ((PdVector) vertexValues.elementAt(
						element.m_data[i])).m_data[0] - level;
				vertexFunValues.m_data[i] = a;

				// Values within 1e-10 of the level count as on it and are snapped to exactly 0,
				// which the corner searches below test for.
				if (a > 1e-10) {
					m++;
				} else if (a < -1e-10) {
					rm++;
				} else {
					n++;
					vertexFunValues.m_data[i] = 0.0;
				}
			}
			// skip elements not crossed by the level set
			if (n == 3 || rm == 3 || m == 3 || (n == 1 && (rm == 2 || m == 2)))
				continue;

			// case with two vertices on the level set
			if (n == 2) {
				// Two corners on the level: pi is the remaining corner, and the opposite edge lies
				// on the level set and becomes a curve segment without new vertices.
				if (vertexFunValues.m_data[0] != 0.)
					pi = 0;
				else if (vertexFunValues.m_data[1] != 0.)
					pi = 1;
				else
					pi = 2;
				// When cutting, the segment is recorded by mesh vertex indices; otherwise its end
				// positions go through addPolygonSetVertex.
				if (m_bCutElements[0]) {
					divideElement(0, pi);
					m_polygonSetXEdges[0].addElement(
						new PiVector(element.m_data[(pi + 1) % 3], element.m_data[(pi + 2) % 3]));
				} else {
					m_polygonSetEdges.addElement(
						new PiVector(
							addPolygonSetVertex((PdVector) m_vertices[0].elementAt(element.m_data[(pi + 1) % 3])),
							addPolygonSetVertex((PdVector) m_vertices[0].elementAt(element.m_data[(pi + 2) % 3]))));
				}

			} else {
				// case with one or more edges intersecting

				// case with one vertex on the level set.
				if (n == 1) {
					// One corner on the level and the other two on opposite sides: pi is that
					// corner, and the curve runs from it to a point on the opposite edge.
					if (vertexFunValues.m_data[0] == 0)
						pi = 0;
					else if (vertexFunValues.m_data[1] == 0)
						pi = 1;
					else
						pi = 2;
					// The crossing is linearly interpolated: with f1 and f2 the values at corners
					// pi+1 and pi+2, the point is (f1 P2 - f2 P1)/(f1 - f2). Example: f1 = 2 and
					// f2 = -1 give a1 = 3 and the point two thirds of the way from P1 to P2.
					double a1 = vertexFunValues.m_data[(pi + 1) % 3] - vertexFunValues.m_data[(pi + 2) % 3];
					PdVector vertex1 = PdVector.blendNew(
							vertexFunValues.m_data[(pi + 1) % 3] / a1,
							(PdVector) m_vertices[0].elementAt(element.m_data[(pi + 2) % 3]),
							-vertexFunValues.m_data[(pi + 2) % 3] / a1,
							(PdVector) m_vertices[0].elementAt(element.m_data[(pi + 1) % 3]));
					if (m_bCutElements[0]) { // cut surface
						// a newly added vertex lies on the level set
						int newVertexIndex = addVertex(0, element.m_data[(pi + 1) % 3], element.m_data[(pi + 2) % 3], vertex1);
						// Only an index past the end of vertexValues is new to that list, and it
						// lies on the level set, so it gets the level value; this keeps
						// vertexValues aligned with the mesh vertex indices.
						if (newVertexIndex >= vertexValues.size())
							vertexValues.addElement(new PdVector(level));
						divideIntoTwo(0, newVertexIndex, pi);
						m_polygonSetXEdges[0].addElement(
								new PiVector(
										element.m_data[pi],
										newVertexIndex));
					} else {
						m_polygonSetEdges.addElement(
								new PiVector(
										addPolygonSetVertex((PdVector) m_vertices[0].elementAt(element.m_data[pi])),
										addPolygonSetVertex(vertex1)));
					}

				} else if (rm == 1) {
					// case with only one vertex with smaller value.
					if (vertexFunValues.m_data[0] < 0)
						pi = 0;
					else if (vertexFunValues.m_data[1] < 0)
						pi = 1;
					else
						pi = 2;
					// One corner below and two above: pi is the lone corner, and both of its edges
					// are cut with the same interpolation measured from pi.
					double a1 = vertexFunValues.m_data[pi] - vertexFunValues.m_data[(pi + 1) % 3];
					PdVector vertex1 = PdVector.blendNew(
							vertexFunValues.m_data[pi] / a1,
							(PdVector) m_vertices[0].elementAt(element.m_data[(pi + 1) % 3]),
							-vertexFunValues.m_data[(pi + 1) % 3] / a1,
							(PdVector) m_vertices[0].elementAt(element.m_data[pi]));
					double a2 = vertexFunValues.m_data[pi] - vertexFunValues.m_data[(pi + 2) % 3];
					PdVector vertex2 = PdVector.blendNew(
							vertexFunValues.m_data[pi] / a2,
							(PdVector) m_vertices[0].elementAt(element.m_data[(pi + 2) % 3]),
							-vertexFunValues.m_data[(pi + 2) % 3] / a2,
							(PdVector) m_vertices[0].elementAt(element.m_data[pi]));

					if (m_bCutElements[0]) { // cut surface
						// newly added vertices lie on the level set
						int newVertexIndex = addVertex(0, element.m_data[pi], element.m_data[(pi + 1) % 3], vertex1);
						if (newVertexIndex >= vertexValues.size())
							vertexValues.addElement(new PdVector(level));
						int newVertexIndex2 = addVertex(0, element.m_data[pi], element.m_data[(pi + 2) % 3], vertex2);
						if (newVertexIndex2 >= vertexValues.size())
							vertexValues.addElement(new PdVector(level));
						divideIntoThree(0, newVertexIndex, newVertexIndex2, pi);
						m_polygonSetXEdges[0].addElement(new PiVector(newVertexIndex, newVertexIndex2));
					} else {
						m_polygonSetEdges.addElement(
								new PiVector(
										addPolygonSetVertex(vertex1),
										addPolygonSetVertex(vertex2)));
					}
				} else {
					// After the earlier branches this is one corner above and two below; the two
					// edges at pi are cut the same way.
					if (m == 1) {

						// case with only one vertex with larger value.
						if (vertexFunValues.m_data[0] > 0)
							pi = 0;
						else if (vertexFunValues.m_data[1] > 0)
							pi = 1;
						else
							pi = 2;
						double a1 = vertexFunValues.m_data[pi] - vertexFunValues.m_data[(pi + 1) % 3];
						PdVector vertex1 = PdVector.blendNew(
								vertexFunValues.m_data[pi] / a1,
								(PdVector) m_vertices[0].elementAt(element.m_data[(pi + 1) % 3]),
								-vertexFunValues.m_data[(pi + 1) % 3] / a1,
								(PdVector) m_vertices[0].elementAt(element.m_data[pi]));
						double a2 = vertexFunValues.m_data[pi] - vertexFunValues.m_data[(pi + 2) % 3];
						PdVector vertex2 = PdVector.blendNew(
								vertexFunValues.m_data[pi] / a2,
								(PdVector) m_vertices[0].elementAt(element.m_data[(pi + 2) % 3]),
								-vertexFunValues.m_data[(pi + 2) % 3] / a2,
								(PdVector) m_vertices[0].elementAt(element.m_data[pi]));

						if (m_bCutElements[0]) { // cut surface
							// newly added vertices lie on the level set
							int newVertexIndex = addVertex(0, element.m_data[pi], element.m_data[(pi + 1) % 3], vertex1);
							if (newVertexIndex >= vertexValues.size())
								vertexValues.addElement(new PdVector(level));
							int newVertexIndex2 = addVertex(0, element.m_data[pi], element.m_data[(pi + 2) % 3], vertex2);
							if (newVertexIndex2 >= vertexValues.size())
								vertexValues.addElement(new PdVector(level));
							divideIntoThree(0, newVertexIndex, newVertexIndex2, pi);
							m_polygonSetXEdges[0].addElement(
									new PiVector(newVertexIndex, newVertexIndex2));
						} else {
							m_polygonSetEdges.addElement(
									new PiVector(
											addPolygonSetVertex(vertex1),
											addPolygonSetVertex(vertex2)));
						}
					}
				}
			}

		}

		// build the polygon set of the intersection curve.
		if (m_bCutElements[0]) {
			// conformize runs once after all triangles, and the curve reuses the mesh vertices, so
			// its segments index the subdivided mesh directly.
			conformize(0);
			int nc = m_polygonSetXEdges[0].size();
			m_polygonSet.setNumPolygons(nc);
			for (i = 0; i < nc; i++)
				m_polygonSet.setPolygon(i, (PiVector) m_polygonSetXEdges[0].elementAt(i));
			m_polygonSet.setNumVertices(m_elSet[0].getNumVertices());
			m_polygonSet.setVertices(m_elSet[0].getVertices().clone());
		} else {
			// Without cutting, the endpoints are collected per triangle through
			// addPolygonSetVertex, then PuCleanMesh.identifyVertices is applied with tolerance
			// 1e-10.
			int nc = m_polygonSetEdges.size();
			int nv = m_polygonSetVertices.size();
			m_polygonSet.setNumVertices(nv);
			m_polygonSet.setNumPolygons(nc);
			for (i = 0; i < nv; i++)
				m_polygonSet.setVertex(i, (PdVector) m_polygonSetVertices.elementAt(i));
			for (i = 0; i < nc; i++)
				m_polygonSet.setPolygon(i, (PiVector) m_polygonSetEdges.elementAt(i));
			PuCleanMesh.identifyVertices(m_polygonSet, 1e-10);
		}
		// The curve is drawn red with its vertices hidden.
		m_polygonSet.setGlobalPolygonColor(new Color(255, 0, 0));
		m_polygonSet.showVertices(false);
		// fill up vertexData with level values on the boundary introduced by intersect.
		int newNS = m_elSet[0].getNumVertices();
		vertexData.setSize(newNS);
		for (i = ns; i < newNS; i++)
			vertexData.m_data[i] = level;

	}	


	/**
	 * Split the geometry: elements with a tagged vertex stay in the given set,
	 * the other elements are returned as a new set.
	 */
	protected PgElementSet splitGeometry(PgElementSet geom, boolean vertexTags[]) {
		int i, j;
		int count = 0;
		PiVector elData[] = geom.getElements();
		int numElements = geom.getNumElements();
		PgElementSet outGeom;
		// store for each element its status.
		boolean branch[] = new boolean[numElements];
		int size;
		// An element goes to the given set as soon as any of its vertices is tagged; only elements
		// with no tagged vertex go to the returned set.
		for (i = 0; i < numElements; i++) {
			size = elData[i].getSize();
			branch[i] = false;
			for (j = 0; j < size; j++) {
				if (vertexTags[elData[i].m_data[j]]) {
					branch[i] = true;
					count++;
					break;
				}
			}
		}
		// The clone must be taken before marking so each copy gets the complementary marks.
		// removeMarkedElements then drops the untagged elements from the given set and the tagged
		// ones from the clone.
		outGeom = (PgElementSet) geom.clone();
		for (i = 0; i < numElements; i++)
			if (branch[i])
				outGeom.setTagElement(i, 2);
			else
				geom.setTagElement(i, 2);

		geom.removeMarkedElements();
		// Unused vertices are dropped and the boundary rebuilt on each part, so vertex indices in
		// both results differ from the input.
		geom.removeUnusedVertices();
		PwBoundary.makeBoundary(geom);

		outGeom.removeMarkedElements();
		outGeom.removeUnusedVertices();
		PwBoundary.makeBoundary(outGeom);
		return outGeom;
	}

	/**
	 * Intersect the element set with the level set of the function at the given level.
	 */
	protected void intersectWithFunction(double level) {
		// Same corner classes and cases as intersectWithPdVector, but the values come from
		// m_function minus the level. Cut points come from PnRootFinder.findValue on the function
		// along the edge, not from linear interpolation.
		PdVector vertexFunValues = new PdVector(3);
		PdVector[] vertices = new PdVector[3];
		PiVector element;
		int i;
		int n, m, rm, pi;

		int size = m_subElements[0].size();
		for (m_currentIndex[0] = 0; m_currentIndex[0] < size; m_currentIndex[0]++) {
			n = 0;
			m = 0;
			rm = 0;
			element = (PiVector) m_subElements[0].elementAt(m_currentIndex[0]);
			for (i = 0; i < 3; i++) {
				vertices[i] = (PdVector) m_vertices[0].elementAt(element.m_data[i]);
				vertexFunValues.m_data[i] = m_function.eval(0, vertices[i].m_data) - level;

				if (vertexFunValues.m_data[i] > 1e-10) {
					m++;
				} else if (vertexFunValues.m_data[i] < -1e-10) {
					rm++;
				} else {
					n++;
					vertexFunValues.m_data[i] = 0.0;
				}
			}
			// skip elements not crossed by the level set
			if (n == 3 || rm == 3 || m == 3 || (n == 1 && (rm == 2 || m == 2)))
				continue;

			// Two corners on the level: the edge opposite pi lies on the level set and is used as
			// is.
			if (n == 2) {
				// case with two vertices on the level set
				if (vertexFunValues.m_data[0] != 0.)
					pi = 0;
				else if (vertexFunValues.m_data[1] != 0.)
					pi = 1;
				else
					pi = 2;
				if (m_bCutElements[0]) {
					divideElement(0, pi);
					m_polygonSetXEdges[0].addElement(
						new PiVector(element.m_data[(pi + 1) % 3], element.m_data[(pi + 2) % 3]));
				} else {
					m_polygonSetEdges.addElement(
						new PiVector(
							addPolygonSetVertex(vertices[(pi + 1) % 3]),
							addPolygonSetVertex(vertices[(pi + 2) % 3])));
				}
			} else if (n == 1) {
				// case with one vertex on the level set
				if (vertexFunValues.m_data[0] == 0)
					pi = 0;
				else if (vertexFunValues.m_data[1] == 0)
					pi = 1;
				else
					pi = 2;
				// One corner on the level: the crossing is searched between corners pi+2 and pi+1,
				// which lie on opposite sides.
				PdVector vertex1 = new PdVector(PnRootFinder.findValue(m_function,
						vertices[(pi + 2) % 3].m_data, vertices[(pi + 1) % 3].m_data, level));
				if (m_bCutElements[0]) { // cut surface
					int newVertexIndex = addVertex(0, element.m_data[(pi + 1) % 3], element.m_data[(pi + 2) % 3], vertex1);
					divideIntoTwo(0, newVertexIndex, pi);
					m_polygonSetXEdges[0].addElement(
							new PiVector(element.m_data[pi], newVertexIndex));
				} else {
					m_polygonSetEdges.addElement(
							new PiVector(
									addPolygonSetVertex(vertices[pi]),
									addPolygonSetVertex(vertex1)));
				}
			} else if (m == 1) {
				// case with only one vertex with larger value.
				if (vertexFunValues.m_data[0] > 0)
					pi = 0;
				else if (vertexFunValues.m_data[1] > 0)
					pi = 1;
				else
					pi = 2;
				// Only corner pi is above the level, so both of its edges are searched for the
				// crossing.
				PdVector vertex1 = new PdVector(PnRootFinder.findValue(m_function,
						vertices[pi].m_data, vertices[(pi + 1) % 3].m_data, level));
				PdVector vertex2 = new PdVector(PnRootFinder.findValue(m_function,
						vertices[pi].m_data, vertices[(pi + 2) % 3].m_data, level));
				if (m_bCutElements[0]) { // cut surface
					int newVertexIndex = addVertex(0, element.m_data[pi], element.m_data[(pi + 1) % 3], vertex1);
					int newVertexIndex2 = addVertex(0, element.m_data[pi], element.m_data[(pi + 2) % 3], vertex2);
					divideIntoThree(0, newVertexIndex, newVertexIndex2, pi);
					m_polygonSetXEdges[0].addElement(new PiVector(newVertexIndex, newVertexIndex2));
				} else {
					m_polygonSetEdges.addElement(
							new PiVector(
									addPolygonSetVertex(vertex1),
									addPolygonSetVertex(vertex2)));
				}
			} else {
				// case with only one vertex with smaller value.
				if (vertexFunValues.m_data[0] < 0)
					pi = 0;
				else if (vertexFunValues.m_data[1] < 0)
					pi = 1;
				else
					pi = 2;
				// Remaining case: only corner pi is below the level, so both of its edges are
				// searched for the crossing.
				PdVector vertex1 = new PdVector(PnRootFinder.findValue(m_function,
						vertices[pi].m_data, vertices[(pi + 1) % 3].m_data, level));
				PdVector vertex2 = new PdVector(PnRootFinder.findValue(m_function,
						vertices[pi].m_data, vertices[(pi + 2) % 3].m_data, level));
				if (m_bCutElements[0]) { // cut surface
					int newVertexIndex = addVertex(0, element.m_data[pi], element.m_data[(pi + 1) % 3], vertex1);
					int newVertexIndex2 = addVertex(0, element.m_data[pi], element.m_data[(pi + 2) % 3], vertex2);
					divideIntoThree(0, newVertexIndex, newVertexIndex2, pi);
					m_polygonSetXEdges[0].addElement(new PiVector(newVertexIndex, newVertexIndex2));
				} else {
					m_polygonSetEdges.addElement(
							new PiVector(
									addPolygonSetVertex(vertex1),
									addPolygonSetVertex(vertex2)));
				}
			}
		}

		// build the polygon set of the intersection curve.
		if (m_bCutElements[0]) {
			// Same curve assembly as in intersectWithPdVector, without the vertexData update.
			conformize(0);
			int nc = m_polygonSetXEdges[0].size();
			m_polygonSet.setNumPolygons(nc);
			for (i = 0; i < nc; i++)
				m_polygonSet.setPolygon(i, (PiVector) m_polygonSetXEdges[0].elementAt(i));
			m_polygonSet.setNumVertices(m_elSet[0].getNumVertices());
			m_polygonSet.setVertices(m_elSet[0].getVertices().clone());
		} else {
			int nc = m_polygonSetEdges.size();
			int nv = m_polygonSetVertices.size();
			m_polygonSet.setNumVertices(nv);
			m_polygonSet.setNumPolygons(nc);
			for (i = 0; i < nv; i++)
				m_polygonSet.setVertex(i, (PdVector) m_polygonSetVertices.elementAt(i));
			for (i = 0; i < nc; i++)
				m_polygonSet.setPolygon(i, (PiVector) m_polygonSetEdges.elementAt(i));
			PuCleanMesh.identifyVertices(m_polygonSet, 1e-10);
		}
		m_polygonSet.setGlobalPolygonColor(new Color(255, 0, 0));
		m_polygonSet.showVertices(false);
	}

	/**
	 * Intersect the volume with the function.
	 */
	public void intersectWithFunction() {
		// m_elSet[0] is created pointing at m_geom on first use. It is then overwritten with the
		// saved original and reset, so every call intersects the uncut geometry at the current
		// level, and the result is copied back into m_geom.
		if (m_elSet == null) {
			m_elSet = new PgElementSet[1];
			m_elSet[0] = (PgElementSet) m_geom;
		}
		m_elSet[0].copy(m_geomSave);
		reset();
		intersectWithFunction(m_level.getValue());
		m_geom.copy(m_elSet[0]);
	}

}
