package jvx.geom;

import java.util.Vector;

import jv.geom.PgBndConstraint;
import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.geom.PgPolygonSet;
import jv.number.PuDouble;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
* Workshop class PwBoundary enhances topological surface descriptions by boundaries.
*/
public class PwBoundary extends PjWorkshop {
/**
* True if boundary constraints are to be created on generation.
*/
	protected boolean								m_bMakeBoundaryConstraints;
/**
* Tolerance for deciding straight lines.
*/
	protected PuDouble m_lineTol		        = new PuDouble(PsConfig.getMessage(54045), this);
	protected double m_defaultLineTol			= 0.001;
/**
* Tolerance for deciding planar patches.
*/
	protected PuDouble m_planeTol		        = new PuDouble(PsConfig.getMessage(54046), this);
	protected double m_defaultPlaneTol			= 0.001;

	/**
	* Close this workshop after removing the vertex markers from its geometry.
	*/
	public void close() {
		// Clears the corner marks that the info panel set on the geometry.
		PwCleanMesh.removeMarks(m_geom); // Remove vertex markers.
		update(this);
		super.close();
	}
	/**
	* Reset the workshop to its initial default values and copy saved
	* geometry into m_geom.
	*/
	public void reset() {
		super.reset();
		m_geom.copy(m_geomSave);
		update(this);
	}
/**
* Find boundary constraint for polygon with index i in PgElementSet geom.
*/
	public static void makeBoundaryConstraint(PgElementSet geom, int i, double angleTol, double planeTol) {
		int k, l, numVert;
		double maxDist, dist0, distLast;
		numVert = 0;
		boolean straight;

		if (!geom.hasBoundary()) {
			PsDebug.warning("Missing Boundary");
		}
		PgBndPolygon[] boundary = geom.getBoundaries();
		if (boundary.length -1 < i) {
			PsDebug.warning("bndIndex to high");
		}

		PiVector vertInd = boundary[i].getVertexInd();
		numVert = boundary[i].getNumVertices();

		PdVector[] vertices = geom.getVertices();

		// Test for degenerated boundary.
		if (numVert < 2) {
			return;
		}

		// Test for straight lines.
		straight = true;
		maxDist = PdVector.dist(vertices[vertInd.m_data[0]], vertices[vertInd.m_data[numVert-1]]);
		// The straightness test needs distinct endpoints. A closed boundary whose first and last
		// vertex coincide, or any boundary shorter than 1e-10, is never treated as straight, and
		// this also keeps maxDist from being a divisor near zero.
		if (maxDist > 1.0e-10) {
			// Each inner vertex must nearly satisfy the triangle inequality with equality. The
			// longest of the three distances is the divisor. Example: endpoints 2 apart and a
			// vertex 1.0005 from each gives (1.0005+1.0005)/2 = 1.0005, which stays within
			// angleTol 0.001, so the boundary stays straight.
			for (k=1; k < numVert-1; k++) {
				dist0 = PdVector.dist(vertices[vertInd.m_data[0]],vertices[vertInd.m_data[k]]);
				distLast = PdVector.dist(vertices[vertInd.m_data[numVert-1]],vertices[vertInd.m_data[k]]);
				// If a vertex lies beyond an endpoint, its own distance is the longest one.
				// Vertices on the extended line therefore still count as straight.
				if (dist0 > maxDist) {
					if ((maxDist + distLast)/dist0 > 1.0 + angleTol) {
						straight = false;
					}	
				} else if (distLast > maxDist) {
					if ((maxDist + dist0)/distLast > 1.0 + angleTol) {
						straight = false;
					}					
				} else {
					if ((dist0 + distLast)/maxDist > 1.0 + angleTol) {
						straight = false;
					}
				}
			}
		} else {
			straight = false;
		}
		if (straight == true) {
			PgBndConstraint bndConstraint = new PgBndConstraint(geom.getDimOfVertices());
			bndConstraint.setShape(4);
			bndConstraint.m_start = PdVector.copyNew(vertices[vertInd.m_data[0]]);
			bndConstraint.m_end   = PdVector.copyNew(vertices[vertInd.m_data[numVert-1]]);
			PdVector dir = PdVector.subNew(
			vertices[vertInd.m_data[numVert-1]],vertices[vertInd.m_data[0]]);
			dir.normalize();
			bndConstraint.m_dir = dir;
			boundary[i].setBndConstraint(bndConstraint);
			return;
		}

		// Two vertices that failed the straight test cannot span a plane, so they get no
		// constraint at all.
		if (numVert < 3) return;
				
		// Test for planar patch.
		boolean planar;

		PdVector normal = new PdVector();
		PdVector dir, dir2, dir3;
		dir = new PdVector();

		boolean found = false;

		// Find three vertices which span a plane.
		for (k=0; k<numVert-2; k++) {
			for (l=k+1; l<numVert-1; l++) {
				for (int m=numVert-1; m>l; m--) {
					dir  = PdVector.subNew(vertices[vertInd.m_data[l]],vertices[vertInd.m_data[k]]);
					dir2 = PdVector.subNew(vertices[vertInd.m_data[m]],vertices[vertInd.m_data[k]]);
					// Compute normal direction vector.
					normal = PdVector.crossNew(dir,dir2);
					if (normal.normalize()) {	
						// Circumcenter of the three vertices, not used further.
						PdVector perp = PdVector.crossNew(normal, dir);
						perp.normalize();
						dir2.normalize();
						PdVector center = PdVector.blendNew(0.5, vertices[vertInd.m_data[l]], 0.5,
								vertices[vertInd.m_data[k]]);
						double dot = PdVector.dot(PdVector.subNew(PdVector.blendNew(0.5, vertices[vertInd.m_data[m]],
								0.5, vertices[vertInd.m_data[k]]), center), dir2);
						perp.multScalar(dot / PdVector.dot(perp, dir2));
						center.add(perp);
						found = true;
						break;
					}
				}
				if (found) {
					break;
				}
			}
			if (found) {
				break;
			}
		}
	
		if (found == false) {
			// All vertices are collinear or coincident.
			planar = false;
		} else {
			planar = true;
			// The polygon is planar as long as all vertices lie within tolerance
			// in the plane through vertex 0 with the computed normal.
			for (k=1; k < numVert; k++) {
				dir3 = PdVector.subNew(vertices[vertInd.m_data[k]],vertices[vertInd.m_data[0]]);
				// Compute distance of vertex from plane.
				if (Math.abs(PdVector.dot(dir3,normal)) > planeTol) { // Distance too big?
					planar = false;
					break;	// Polygon isn't planar within tolerance.
				}
			}
		}

		// Every boundary with at least three vertices that is neither straight nor planar gets
		// shape 3 and no start, end or direction.
		if (planar == false) { // No planar patch?
			PgBndConstraint bndConstraint = new PgBndConstraint(geom.getDimOfVertices());
			bndConstraint.setShape(3);
			boundary[i].setBndConstraint(bndConstraint);
			return;
		}

		// Planar patch.
		PgBndConstraint bndConstraint = new PgBndConstraint(geom.getDimOfVertices());
		bndConstraint.setShape(5);
		bndConstraint.m_start = PdVector.copyNew(vertices[vertInd.m_data[0]]);
		bndConstraint.m_end  = PdVector.copyNew(vertices[vertInd.m_data[numVert-1]]);
		// For planar patches m_dir holds the plane normal. In the straight case it holds the line
		// direction. The second loop in makeBoundaryConstraints relies on this.
		bndConstraint.m_dir  = normal;
		boundary[i].setBndConstraint(bndConstraint);

		return;
	}

/**
* Constructor, calls init() only if not invoked from a derived class.
*/
	public PwBoundary() {
		super(PsConfig.getMessage(51065));
		// Derived classes call init() themselves, so it runs only once.
		if(getClass() == PwBoundary.class) {
			init();
		}
	}
/**
* Tries to find and attach boundary constraints for all boundary polygons.
*/
	public void makeBoundaryConstraints() {
		PgElementSet geom = (PgElementSet)m_geom;
		if (!geom.hasBoundary()) {
			PsDebug.warning("Missing Boundary");
		}
		PgBndPolygon[] boundary = geom.getBoundaries();
		for (int i = 0; i < boundary.length; i++) {
			makeBoundaryConstraint(geom, i, m_lineTol.getValue(), m_planeTol.getValue());
		}

		// Second Loop.
		PgBndConstraint bndConstraint1, bndConstraint2;
		int  numVert1, numVert2, i1Start, i1End, i2Start, i2End;
		PiVector vertInd1, vertInd2;
		PdVector dir;
		// This pass runs only after every boundary has its constraint from the first loop, because
		// it reads the normals of pairs of boundaries.
		for (int i1 = 0; i1 < boundary.length; i1++) {
			bndConstraint1 = boundary[i1].getBndConstraint();
			if (bndConstraint1 == null)
				continue;
			// Take only planar curves into account. Others don't have interesting startDir/endDir.
			if (!bndConstraint1.hasShape(5)) {
				continue;
			}
			numVert1 = boundary[i1].getNumVertices();
			vertInd1 = boundary[i1].getVertexInd();
			i1Start = vertInd1.getEntry(0);
			i1End   = vertInd1.getEntry(numVert1-1);
			if (i1Start == i1End) {
				// Closed curve, set startdir==enddir==null
				bndConstraint1.m_startDir = null;
				bndConstraint1.m_endDir = null;
			} else {
				// Open curve, find intersecting Planes if available
				for (int i2 = 0; i2 < boundary.length; i2++) {
					if (i1 == i2) continue;
					bndConstraint2 = boundary[i2].getBndConstraint();
					if (bndConstraint2 == null)
						continue;
					// Take only planar curves into account. Others don't have interesting startDir/endDir.
					if (!bndConstraint2.hasShape(5)){
						continue;
					}
					numVert2 = boundary[i2].getNumVertices();
					vertInd2 = boundary[i2].getVertexInd();
					i2Start = vertInd2.getEntry(0);
					i2End   = vertInd2.getEntry(numVert2-1);
					// Direction of the intersection line of both planes.
					dir = PdVector.crossNew(bndConstraint1.m_dir,bndConstraint2.m_dir);
					dir.normalize();
					if (i1Start == i2Start) {
						// Each constraint gets its own clone, so later normalizing or editing of
						// one direction does not affect another.
						bndConstraint1.m_startDir = (PdVector)dir.clone();
						bndConstraint2.m_startDir = (PdVector)dir.clone();
					} else if (i1Start == i2End) {
						bndConstraint1.m_startDir = (PdVector)dir.clone();
						bndConstraint2.m_endDir = (PdVector)dir.clone();
					} else if (i1End == i2Start) {
						bndConstraint1.m_endDir = (PdVector)dir.clone();
						bndConstraint2.m_startDir = (PdVector)dir.clone();
					} else if (i1End == i2End) {
						bndConstraint1.m_endDir = (PdVector)dir.clone();
						bndConstraint2.m_endDir = (PdVector)dir.clone();
					}
				}
			}
		}
	}

/**
 * Update method, tolerance changes are accepted without further action.
 * @param o java.lang.Object
 */
public boolean update(Object o) {
	if (o == m_lineTol) {
		return true;
	} else if (o == m_planeTol) {
		return true;
	} else {
		return super.update(o);
	}
}
	public void setEnabledMakeConstraints(boolean flag) {
	m_bMakeBoundaryConstraints = flag;
	}
	public boolean isEnabledMakeConstraints() {
	return m_bMakeBoundaryConstraints;
	}
/**
* Perform edit operation leaving this class.
*/
public void ok() {
	// Boundaries must exist before constraints can be attached to them. close() then clears the
	// vertex markers.
	makeBoundary();
	if (m_bMakeBoundaryConstraints) {
		makeBoundaryConstraints();
	}
	close();	
}
/**
* Initialization of the object. Should be called in constructor.
*/
public void init() {
	super.init();
	setEnabledMakeConstraints(true);
	// Range 0 to 100 times the default (0.1), line step equal to the default, page step 10 times
	// the default.
	m_lineTol.setDefBounds(0.0, 100*m_defaultLineTol, m_defaultLineTol, 10*m_defaultLineTol);
	m_lineTol.setDefValue(m_defaultLineTol);
	m_lineTol.init();
	m_planeTol.setDefBounds(0.0, 100*m_defaultPlaneTol, m_defaultPlaneTol, 10*m_defaultPlaneTol);
	m_planeTol.setDefValue(m_defaultPlaneTol);
	m_planeTol.init();
}
/**
* Remove boundary on geom.
*/
protected void removeBoundary() {
	if (m_geom == null) {
		return;
	}
	if (((PgElementSet)m_geom).hasBoundary()) {
		((PgElementSet)m_geom).removeBoundaries();
	}
}
/**
* Generate and attach boundary.
*/
protected void makeBoundary() {
	if (m_geom == null) {
		return;
	}
	makeBoundary((PgElementSet)m_geom);
}
/** 
* Generate and attach boundary.
*/
public static void makeBoundary(PgElementSet geom) {
	// Any existing boundary is discarded first, so repeated calls rebuild it from the current
	// neighbours.
	if (geom.hasBoundary()) {
		geom.removeBoundaries();
	}

	PiVector seg,elem,els[],nbs[];
	Vector segments=new Vector();
	/* Collect all boundary edges */
	els=geom.getElements();
	nbs=geom.getNeighbours();
	int nel=geom.getNumElements();
	int ntri=0;
	int nbnds=0, elSize, seg0, seg1;
	for (int i=0; i<nel; i++){
		elem=els[i];
		elSize=elem.getSize();
		for (int j=0; j<elSize; j++){
			// Neighbour -1 marks a boundary edge. Edge j runs from vertex j+1 to j+2 (mod size).
			// Example: for triangle (a,b,c) and j=0 the segment is b->c, the edge opposite vertex
			// j.
			if (nbs[i].m_data[j] == -1) {
				ntri++;
				seg0 = els[i].m_data[(j+1) % elSize];
				seg1 = els[i].m_data[(j+2) % elSize];
				seg = new PiVector(2);
				seg.m_data[0] = seg0;
				seg.m_data[1] = seg1;
				segments.addElement(seg);
			}
		}
	}
	// ntri counts boundary segments. Closed meshes keep no boundary.
	if (ntri == 0) {
		return; // No boundary.
	}

	// Make polygonSet from boundaries.
	PgPolygonSet pgSet = new PgPolygonSet(geom.getDimOfVertices());
	int nvert = geom.getNumVertices();
	pgSet.setNumVertices(nvert);
	if (nvert < 1) return;
	// The polygon set shares the element set's vertex array, so the joined polygons index the same
	// vertices and can be copied into the boundary polygons unchanged.
	pgSet.setVertices(geom.getVertices());

	// Set segments into polygon set.
	pgSet.setNumPolygons(ntri);
	for (int i=0; i<ntri; i++) {
		pgSet.setPolygon(i,((PiVector)segments.elementAt(i)).m_data[0],((PiVector)segments.elementAt(i)).m_data[1]);
	}

	// Join segments.
	PwCleanMesh.joinPolygons(pgSet);

	// Make boundary.
	nbnds = pgSet.getNumPolygons();
	PgBndPolygon bnds[]= new PgBndPolygon[nbnds];
	for (int i=0; i<nbnds; i++) {
		bnds[i] = new PgBndPolygon(geom.getDimOfVertices());
		bnds[i].setNumVertices(pgSet.getPolygon(i).getSize());
		bnds[i].setElementSet(geom);
		bnds[i].getVertexInd().copy(pgSet.getPolygon(i));
		bnds[i].makeElementInd();
	}
	geom.setBoundary(bnds);	

}
}
