/*
 * Adaptively subdivides chosen triangles of a triangle mesh with a Butterfly-type interpolating
 * scheme and keeps the mesh around them conforming. init copies the element set into private
 * tables. Each triangle gets an int record holding its type, three vertex slots and three
 * neighbour slots. Each vertex gets an int record holding its output index, refinement grade, two
 * parents, a boundary/interior flag and its ordered link, next to parallel Vectors of positions
 * and attributes. Elements carrying tag 1 are chosen by hand, by face area (markBySize) or by
 * Gaussian curvature (markByCurvature); refine calls refineTriangle on each of them, which bisects
 * it and carries splits through its neighbours, while refineEdge, getButterflyVertices and
 * computeVertex build each new vertex from its stencil. refine then writes the tables back into
 * the element set, so setGeometry (which runs init) must come before any marking or refining.
 */
package jvx.geom;

import java.awt.Color;
import java.util.Vector;

import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.geom.PgVectorField;
import jv.number.PdColor;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuMath;

import jvx.project.PjWorkshop;

/**
 *	PwLocalButterfly is an adaptive subdivision module.
 *	It subdivides only selected triangles of a triangulated surface. 
 */

public class PwLocalButterfly extends PjWorkshop {
//============================================================================
//	Input Data: 
//============================================================================
	protected PgElementSet		m_elementSet;	// the geometry to work on
	/**
	 * Current triangle count, including triangles appended by refineTriangle; every append to
	 * m_triangleInfo increments it, so it equals that Vector's size and is the count refine writes
	 * back.
	 */
	private	int						m_noe;		// number of elements
	/**
	 * Count of vertices that have an output index; refineTriangle increments it each time it gives
	 * a split vertex its INDEX, while vertices created only while gathering a stencil are not
	 * counted.
	 */
	private	int						m_nov;		// number of vertices
	//-------------------------------
	// Data of Vertices
	//-------------------------------
	//
	private int					m_novAll;	// number of all vertices, including those without index

	/**
	 * Upper bound of the index range refine scans for tags; triangles appended during a pass lie
	 * at or beyond it, and refineTriangle clears tags only below it. refine sets it to m_noe at
	 * the end so the next pass can reach the new triangles.
	 */
	private int					m_origNoe;	// number of elements before refinement

	// same informationen as in PgElementSet
	private Vector				m_vertex;	// Vertices

	/**
	 * Indexed like m_vertex; slots 0 to 4 are named by the constants below, slots 5 onward hold
	 * the ordered link ring. An original vertex with n link vertices has n+5 slots; a vertex made
	 * by refineEdge has 11 slots if interior and 9 on a boundary, with its two parents at link
	 * slots 5 and 8. INDEX stays -1 until refineTriangle puts the vertex into the output mesh.
	 */
	private Vector				m_vertexInfo;// information about the vertices
													// 1. element: vertex index
													// 2. element: refinement grade
													// 3./4. element: parent vertices
													// 5. element: position
													// if -1: deleted
	private static int		INDEX        = 0;// index of the vertex
	/**
	 * Original vertices have grade 0; a vertex made on an edge gets one more than the larger grade
	 * of the two endpoints, so endpoints of grade 0 and 2 give grade 3.
	 */
	private static int		REFINEMENT_GRADE = 1;// refinement grade of the vertex
	/**
	 * Parent slots hold the endpoints of the edge the vertex was created on, or -1 for original
	 * vertices. Following the parent that is not a given endpoint climbs to a coarser vertex,
	 * which refineEdge and getButterflyVertices use to compare link entries at one grade.
	 */
	private static int		PARENT_EDGE_0 = 2;// parent vertices
	private static int		PARENT_EDGE_1 = 3;

	/**
	 * BOUNDARY is 0, so a 9-slot record made by refineEdge, whose POSITION is never set, reads as
	 * a boundary vertex through the default array value.
	 */
	private static int		POSITION		 = 4;// position of the vertex
	private static int		BOUNDARY		 = 0;// vertex at boundary
	private static int		INTERIOR		 = 1;// vertex within interior

	/**
	 * refineTriangle treats the slot-4 neighbour as the triangle across the edge between vertex
	 * slots 2 and 3, which is the edge it splits for START, LEFT and RIGHT triangles.
	 */
	private Vector				m_triangleInfo;// information about the triangles
														// 1. element: type of triangle
														// 2.-4. element: Vertices
														// 5.-7. element: neighbours
														// if -1: no neighbour
	private	static int		TRIANGLE_TYPE = 0;	// type of triangle
	/**
	 * Types drive the bisection in refineTriangle: a split START becomes RIGHT with a LEFT
	 * sibling, RIGHT becomes R_RIGHT with a START sibling, LEFT becomes START with an L_LEFT
	 * sibling, and L_LEFT or R_RIGHT becomes LEFT with a RIGHT sibling. R_RIGHT and L_LEFT split
	 * on another edge and need an L_LEFT or R_RIGHT partner across slot 4 first.
	 */
	private	static int		START = 0;	// type of triangle
	private	static int		RIGHT = 1;
	private	static int		LEFT = 2;
	private	static int		R_RIGHT = 3;
	private	static int		L_LEFT = 4;

	private	boolean					m_bHasBoundary;
	/**
	 * Copies of the boundary polygons in vertex-record numbering; refineEdge inserts each new
	 * boundary vertex between its two parents, and refine writes back only entries that have an
	 * output index.
	 */
	private	PiVector				m_boundary[];

	/**
	 * Element attribute lists run parallel to m_triangleInfo: refineTriangle appends one entry for
	 * every triangle it adds, so while a flag is set its list length matches m_noe.
	 */
	private	boolean					m_bHasElementTexture;
	private	Vector					m_elementTexture;
	private	boolean					m_bHasElementColors;
	private	Vector					m_elementColor;
	private	boolean					m_bHasElementBackColors;
	private	Vector					m_elementBackColor;
	private	boolean					m_bHasElementNormals;
	private	Vector					m_elementNormal;

	/**
	 * getBasedOn value of each vector field: 1 means one vector per element, extended like element
	 * attributes in refineTriangle; 0 means one per vertex, blended in computeVertex.
	 */
	private	int[]						m_vectorFieldIsBasedOn;
	private int						m_numVectorFields;
	private Vector					m_vectorField[];

	/**
	 * Vertex attribute lists run parallel to m_vertex and are indexed by vertex record, not output
	 * index; computeVertex appends one blended entry per new vertex record.
	 */
	private	boolean					m_bHasVertexTexture;
	private	Vector					m_vertexTexture;
	private	boolean					m_bHasVertexColors;
	private	Vector					m_vertexColor;
	private	boolean					m_bHasVertexNormals;
	private	Vector					m_vertexNormal;
//============================================================================
//	Control Parameters: 
//============================================================================
	//------------------------------------------------------------------------
	// Parameters for mesh refinement by curvature
	//------------------------------------------------------------------------
	public	PuDouble		m_tolerance;  // curvature tolerance
	/**
	 * Limits the number of refine passes made by refineByCurvature.
	 */
	public	PuInteger	m_maxNumSteps; // maximum number of refinement steps
	
	//------------------------------------------------------------------------
	// Parameters for mesh refinement by size (face area)
	//------------------------------------------------------------------------
	public	PuDouble		m_percentage; // percentage of faces to be subdivided
	//------------------------------------------------------------------------
	public int m_markBy;
	/**
	 * Values of m_markBy; reset re-applies marking only for CURVATURE and AREA, leaving HAND
	 * selections to whatever the restored geometry carries.
	 */
	public static final int HAND = 0;
	public static final int CURVATURE = 1;
	public static final int AREA = 2;

//============================================================================
public PwLocalButterfly() {
	// Only empty tables are created here; init fills them once setGeometry supplies an element
	// set.
	super(PsConfig.getMessage(54433));
	m_vertex		    	= new Vector();
	m_vertexInfo   	= new Vector();
	m_triangleInfo 	= new Vector();
	m_elementTexture	= new Vector();
	m_elementColor		= new Vector();
	m_elementBackColor= new Vector();
	m_elementNormal	= new Vector();
	m_vertexTexture	= new Vector();
	m_vertexColor		= new Vector();
	m_vertexNormal		= new Vector();
	//--------------------------------------------------------------------------
	// set default parameters
	m_markBy = HAND;

	// parameters for mesh refinement by curvature
	m_tolerance = new PuDouble(PsConfig.getMessage(54434), this);
	// markByCurvature tags a triangle when the absolute Gaussian curvature at any of its corners
	// exceeds this value, 0.1 at start.
	m_tolerance.setDefBounds(0., 1.0 ,0.01,0.1);
	m_tolerance.init();
	m_tolerance.setValue(0.1);

	// maximum number of refinement steps
	m_maxNumSteps = new PuInteger(PsConfig.getMessage(54435), this);
	m_maxNumSteps.setDefBounds( 1, 20, 1, 5);
	m_maxNumSteps.init();
	// Starts at 5, so refineByCurvature makes at most five refine passes unless changed.
	m_maxNumSteps.setValue(5);

	// parameters for mesh refinement by size (face area)
	m_percentage = new PuDouble(PsConfig.getMessage(54436), this);
	m_percentage.setDefBounds( 0., 100. ,1,10);
	m_percentage.init();
	// Starts at 10, so markBySize tags the largest tenth of the triangles by area.
	m_percentage.setValue(10.);
}

//============================================================================
	/**
	 * Refine by curvature.
	 */
	public void refineByCurvature() {
	//--------------------
	int step = 0;
	int elems;
	// Each pass first refines the elements already tagged, then re-marks the refined mesh by
	// curvature; the loop stops when no element passes the tolerance or after numSteps passes. The
	// first pass therefore uses whatever tags were set before this call.
	int numSteps = m_maxNumSteps.getValue();

	// refine the marked elements, then mark elements exceeding the curvature tolerance
	elems = 1;
	while (elems > 0 && step < numSteps) {
		refine();
		elems = markByCurvature();
		step++;
	}
}

//============================================================================
	/**
	 * Mark elements by curvature. 
	 */
	private int markByCurvature() {
	//--------------------
	double tol = m_tolerance.getValue();
	// Sized by the current m_nov and indexed by output vertex number, matching the element set
	// after the last refine.
	PdVector kGauss = new PdVector(m_nov);
	PwCurvature.getGaussCurvature(m_elementSet,kGauss);

	// the curvature of tagged vertices counts twice
	m_elementSet.markBoundary();

	// Vertices that carry tag 14 after markBoundary get doubled curvature: 0.06 becomes 0.12 and
	// then passes the default tolerance 0.1.
	for (int i=0; i<m_nov; i++)
		if(m_elementSet.hasTagVertex(i,14)){
			kGauss.m_data[i] *= 2.;
		}

	// The first and last vertex of each boundary polygon get curvature 0, so on their own they
	// never cause a mark; a triangle containing them can still be tagged through its other
	// corners.
	if (m_bHasBoundary){
		int boundLength = m_boundary.length;
		for(int i=0; i<boundLength; i++){
			int l = m_boundary[i].getSize();
			kGauss.m_data[m_boundary[i].m_data[0]] = 0;
			kGauss.m_data[m_boundary[i].m_data[l-1]] = 0;
		}
	}

	// All tags are cleared first, so the result reflects only the current tolerance and drops
	// earlier hand or area selections.
	for (int i=0; i<m_noe; i++) {
		m_elementSet.clearTagElement(i,1);
	}

	int cnt = 0;
	// A triangle is tagged if any one of its three corners exceeds the tolerance; the count is
	// returned as refineByCurvature's stop test.
	for (int i=0; i<m_noe; i++) {
		if (   Math.abs(kGauss.m_data[m_elementSet.getElement(i).m_data[0]]) > tol
			 ||Math.abs(kGauss.m_data[m_elementSet.getElement(i).m_data[1]]) > tol
			 ||Math.abs(kGauss.m_data[m_elementSet.getElement(i).m_data[2]]) > tol
   	 	 ) {
			m_elementSet.setTagElement(i,1);
			cnt++;
		}
	}
	return cnt;
}

//============================================================================
	/**
	 * Mark elements by size of faces. 
	 */
	public void markBySize() {
	//--------------------

	// get number of triangles to be subdivided
	int cnt = (int)(m_percentage.getValue()*m_noe)/100;
	if(cnt > m_noe) cnt = m_noe;
	if(cnt < 0) cnt = 0;

	double area[] = new double[m_noe];
	for (int i=0; i<m_noe; i++) {
		area[i] = m_elementSet.getAreaOfElement(i);
	}

	// SORT by Area. Sort index information begins with 0. Last entry contains
	// the elements with the greatest face area.
	int index[] = new int[m_noe];
	// The loops below rely on index listing element numbers in ascending order of area, so the
	// largest faces are at the end.
	PuMath.heapsort(m_noe,area,index);

	// set tag last m_noe
	int i;
	// With cnt 3 and 37 elements, positions 34 to 36 of index are tagged and positions 0 to 33
	// cleared, so exactly cnt triangles end up marked.
	for (i=m_noe-1; i>=m_noe-cnt; i--) {
		m_elementSet.setTagElement(index[i],1);
	}
	// clear tag for rest
	for (i=m_noe-cnt-1; i>=0; i--) {
		m_elementSet.clearTagElement(index[i],1);
	}
}

//============================================================================
	/**
	 * Unselect all elements which to be subdivided.
	 */
	public void unselectAllElements() {
	//--------------------
	for (int i=0; i<m_noe; i++) {
		// Uses m_noe, which after refine equals the element count written to the element set.
		m_elementSet.clearTagElement(i,1);
	}
}

//============================================================================
//	class interface to jview package:
//============================================================================
/**
 * Provides notification that this object has changed.
 */
public boolean update(Object event) {
	//--------------------
	if (event == m_percentage) {

		// mark elements by size of faces. 
		// Only the given biggest percentage shall be subdivided. 
		markBySize();
		// update element set
		return m_elementSet.update(m_elementSet);
	}
	else if (event == m_tolerance) {

		// mark elements by curvature. elements with curvature higher than
		// given tolerance will be refined 
		markByCurvature();
		// update element set
		return m_elementSet.update(m_elementSet);
	}
	else if (event == m_maxNumSteps)
		// no update action is required at this time 
		return true;
	// Events other than the three parameters are handled by PjWorkshop.
	return super.update(event);
}
/**
 * Ok selection (OK pressed).
 */
public void ok() {
	//----------------
	int noe = m_elementSet.getNumElements();
	// Tag 1 is the refinement mark; it is cleared on every element before accepting, so no
	// triangle stays marked in the accepted geometry.
	for (int i=0; i<noe; i++) {
		m_elementSet.clearTagElement(i,1);
	}
	super.ok();
	// The update publishes the cleared tags and the accepted mesh.
	m_elementSet.update(m_elementSet);
}
/**
 * Cancel selection (Cancel pressed).
 */
public void cancel() {
	//----------------
	int noe = m_elementSet.getNumElements();
	// Tags are cleared as in ok so the restored geometry carries no refinement marks.
	for (int i=0; i<noe; i++) {
		m_elementSet.clearTagElement(i,1);
	}
	super.cancel();
}

public void reset() {
	//----------------
	if(m_geom==null) return;
	// The saved geometry is copied back into m_geom, and init rebuilds every table because they
	// describe the discarded refined mesh.
	m_geom.copy(m_geomSave);
	init();
	// The restored geometry is marked again as it was before.
	if(m_markBy==CURVATURE) 
		update(m_tolerance);
	else if(m_markBy==AREA)
		update(m_percentage);
}

// sets a new element set
public void setGeometry(PgElementSet elementSet) {
	//----------------
	super.setGeometry(elementSet);
	// m_elementSet is the same object handed to PjWorkshop; init reads from it at once, so a null
	// argument fails there.
	m_elementSet = elementSet;

	init();
}

//============================================================================
	// Check boundaries
	private boolean edgeIsBoundary(int[] vertexInfoRef,int vert) {
	//---------------------------
	if (vertexInfoRef[POSITION] == BOUNDARY &&
		 (vertexInfoRef[5] == vert ||
	 	 (vertexInfoRef[REFINEMENT_GRADE] == 0 &&
		 vertexInfoRef[vertexInfoRef.length -1] == vert) ||
	 	 (vertexInfoRef[REFINEMENT_GRADE] > 0 &&
		 vertexInfoRef[8] == vert))
		) return true;
	// True only for a boundary vertex whose link slot 5 is vert, or whose last boundary neighbour
	// is vert: the last slot for an original vertex, whose open link runs from one boundary
	// neighbour to the other, and slot 8 for a record made by refineEdge. Interior vertices and
	// any other vert end here.
	return false;
}

//============================================================================
	/**
	 * Initialize module. 
	 */
	public void init() {
	//-----------------
	super.init();

	// Records below assume exactly three vertices and three neighbours per element, so other
	// element sets are triangulated first.
	if (m_elementSet.getDimOfElements()!=3) PgElementSet.triangulate(m_elementSet);
	// refineTriangle follows the copied neighbour slots, so inconsistent neighbour data is rebuilt
	// after the warning.
	if(!m_elementSet.checkNeighbour(false)) {
		PsDebug.warning("Neighbourhood information not correct.");
		m_elementSet.makeNeighbour();
	}

	m_bHasBoundary = m_elementSet.hasBoundary();
	// Boundary polygons are copied so refineEdge can grow them; setSize trims each copy to the
	// polygon's vertex count.
	if(m_bHasBoundary){
		PgBndPolygon[] sourceb = m_elementSet.getBoundaries();
		int boundLength = sourceb.length;
		m_boundary= new PiVector[boundLength];
		for (int ii = 0; ii < boundLength; ii++) {
			m_boundary[ii] = PiVector.copyNew(sourceb[ii].getVertexInd());
			m_boundary[ii].setSize(sourceb[ii].getNumVertices());
		}
	}
	//----------------
	m_noe = m_elementSet.getNumElements();
	// The first refine pass scans exactly these original elements.
	m_origNoe = m_noe;
	m_nov = m_elementSet.getNumVertices();

	m_novAll = m_nov;
	// Every table is emptied because init runs again on each reset and setGeometry.
	m_vertex.removeAllElements();
	m_vertexInfo.removeAllElements();
	m_triangleInfo.removeAllElements();

	PgVertexStar star = new PgVertexStar();
	// For each vertex, elemOfVertexInd keeps the first element found that contains it, which seeds
	// its vertex star below; a vertex used by no element keeps the array default 0.
	boolean visitedVertices[] = new boolean[m_nov];
	for (int i=0; i<m_nov; i++)
		visitedVertices[i] = false;
	int elemOfVertexInd[] = new int[m_nov];
	PiVector neighbour, element;
	int[] tri;
	for (int i=0; i<m_noe; i++) {
		element = m_elementSet.getElement(i);
		int k = 0;
		do {
			if(visitedVertices[element.m_data[k]]==false){
				visitedVertices[element.m_data[k]]=true;
				elemOfVertexInd[element.m_data[k]] = i;
			}
		} while (++k<3);

		neighbour = m_elementSet.getNeighbour(i);
		tri = new int[7];
		// Every original triangle starts as START, with its element-set vertices and neighbours
		// copied into slots 1 to 6.
		tri[TRIANGLE_TYPE]=START;
		tri[1] = element.m_data[0];
		tri[2] = element.m_data[1];
		tri[3] = element.m_data[2];
		tri[4] = neighbour.m_data[0];
		tri[5] = neighbour.m_data[1];
		tri[6] = neighbour.m_data[2];
		m_triangleInfo.addElement(tri);
	}

	m_bHasElementTexture = m_elementSet.hasElementTextures();
	m_elementTexture.removeAllElements();
	// Entries are appended in element order, so entry i belongs to triangle record i.
	if(m_bHasElementTexture){
		for (int i = 0; i < m_noe; i++) {
			m_elementTexture.addElement(m_elementSet.getElementTexture(i));
		}
	}

	m_bHasElementColors = m_elementSet.hasElementColors();
	m_elementColor.removeAllElements();
	m_bHasElementBackColors = m_elementSet.hasElementBackColors();
	m_elementBackColor.removeAllElements();

	if(m_bHasElementColors){
		for (int i = 0; i < m_noe; i++) {
			m_elementColor.addElement(m_elementSet.getElementColor(i));
		}
	}
   if(m_bHasElementBackColors){
		for (int i = 0; i < m_noe; i++) {
			m_elementBackColor.addElement(m_elementSet.getElementBackColor(i));
		}
	}

	m_bHasElementNormals = m_elementSet.hasElementNormals();
	m_elementNormal.removeAllElements();
	if(m_bHasElementNormals){
		for (int i = 0; i < m_noe; i++) {
			m_elementNormal.addElement(m_elementSet.getElementNormal(i));
		}
	}

	// Each field is cached with one entry per element when based on 1 and one per vertex
	// otherwise, the same split refine uses when writing back.
	m_numVectorFields = m_elementSet.getNumVectorFields();
	m_vectorField = new Vector[m_numVectorFields];
	m_vectorFieldIsBasedOn = new int[m_numVectorFields];
	for (int i = 0; i < m_numVectorFields; i++) {
		PgVectorField vf = m_elementSet.getVectorField(i);
		m_vectorFieldIsBasedOn[i] = vf.getBasedOn();
		m_vectorField[i] = new Vector();
		if(m_vectorFieldIsBasedOn[i] == 1){
			for (int j = 0; j < m_noe; j++) {
				m_vectorField[i].addElement(vf.getVector(j));
			}
		} else{
			for (int j = 0; j < m_nov; j++) {
				m_vectorField[i].addElement(vf.getVector(j));
			}
		}
	}

	
	for (int i=0; i<m_nov; i++) {
		// The star gives vertex i's ordered link; a closed star makes it INTERIOR and an open one
		// BOUNDARY. A vertex with five link vertices gets a 10-slot record with the link in slots
		// 5 to 9, and every original vertex has grade 0 and no parents.
		star.makeVertexStar(m_elementSet,i,elemOfVertexInd[i]);
		PiVector link = star.getLink();
		int[] info = new int[link.getSize()+5];
		info[INDEX] = i;
		info[REFINEMENT_GRADE] = 0;
		info[PARENT_EDGE_0] = -1;
		info[PARENT_EDGE_1] = -1;
		if (star.isClosed()) info[POSITION] = INTERIOR;
		else		    			info[POSITION] = BOUNDARY;
		int length = info.length - 5;
		for (int j = 0; j < length; j++) {
			info[j+5] = link.m_data[j];
		}
		m_vertexInfo.addElement(info);
		// For grade-0 vertices the record index, m_vertex index and output index coincide; later
		// records are appended in creation order.
		m_vertex.addElement(m_elementSet.getVertex(i));
	}

	m_bHasVertexTexture = m_elementSet.hasVertexTextures();
	m_vertexTexture.removeAllElements();
	if(m_bHasVertexTexture){
		for (int i = 0; i < m_nov; i++) {
			m_vertexTexture.addElement(m_elementSet.getVertexTexture(i));
		}
	}

	m_bHasVertexColors = m_elementSet.hasVertexColors();
	m_vertexColor.removeAllElements();
	if(m_bHasVertexColors){
		for (int i = 0; i < m_nov; i++) {
			m_vertexColor.addElement(m_elementSet.getVertexColor(i));
		}
	}

	m_bHasVertexNormals = m_elementSet.hasVertexNormals();
	m_vertexNormal.removeAllElements();
	if(!m_bHasVertexNormals) return;
	for (int i = 0; i < m_nov; i++) {
		m_vertexNormal.addElement(m_elementSet.getVertexNormal(i));
	}
}

//============================================================================
	// Get existing node or add a new vertex
	private int refineEdge(int vert0,int vert1) {
	//-----------------------
	int vert[] = new int[2];
	// Finds or creates the vertex on edge vert0–vert1 and returns its record index; its INDEX
	// stays -1 until refineTriangle assigns one. The endpoint records fetched here are edited in
	// place below.
	vert[0]=vert0;
	vert[1]=vert1;
	int[] vertexNInfo;
	int[] neighbourInfo;
	int[][] vertexInfoRef = new int[2][];
	int[]	vertexINo = new int[2];
	int i = 0;
	do{
		vertexInfoRef[i] = (int[])m_vertexInfo.elementAt(vert[i]);
		vertexINo[i] = vertexInfoRef[i].length;
	}while(++i <2);

	// Get new vertex or look if it already exists!
	// The edge is not yet refined while vert[1] is still in the link of vert[0].
	boolean isNew = false;
	int k;
	int kk;

	// vert1 is still in vert0's link only while the edge is unsplit; after a split that slot holds
	// the midpoint, so finding vert1 means a new vertex is needed.
	for (k=5;	k<vertexINo[0]; k++) {
		if(vertexInfoRef[0][k]==vert[1]){
			isNew = true;
			break;
		}
	}
	// Endpoints of grade 1 and 1 give a new vertex of grade 2.
	int NewGrade = Math.max(vertexInfoRef[0][REFINEMENT_GRADE],
				   vertexInfoRef[1][REFINEMENT_GRADE])+1;

	// For a split edge, each link entry of vert0 is climbed through its higher-grade parent until
	// its grade is at most NewGrade, and the entry whose parents are exactly vert0 and vert1 is
	// the existing midpoint. Entries of -1 are skipped.
	if (!isNew) {
		for (k=5;k<vertexINo[0];k++) {
			kk = vertexInfoRef[0][k];
			if (kk == -1) continue;
			vertexNInfo = (int[])m_vertexInfo.elementAt(kk);
			while (vertexNInfo[REFINEMENT_GRADE] > NewGrade) {
				if(((int[])m_vertexInfo.elementAt(vertexNInfo[PARENT_EDGE_0]))[REFINEMENT_GRADE] > 
					((int[])m_vertexInfo.elementAt(vertexNInfo[PARENT_EDGE_1]))[REFINEMENT_GRADE]){
					kk = vertexNInfo[PARENT_EDGE_0];
				}
				else{
					kk = vertexNInfo[PARENT_EDGE_1];
				}
				vertexNInfo = (int[])m_vertexInfo.elementAt(kk);
			}
			if (   (vertexNInfo[PARENT_EDGE_0] == vert[0] && 
					  vertexNInfo[PARENT_EDGE_1] == vert[1]    )  ||
					  (vertexNInfo[PARENT_EDGE_0] == vert[1] && 
					  vertexNInfo[PARENT_EDGE_1] == vert[0]    )
			) {
				return kk;
			}
		}
		// Without a match the warning is issued and record 0 is returned to the caller.
		PsDebug.warning("Index of existing vertex not found.");
		return 0;
	}
	// A boundary edge gets a 9-slot record and an interior edge 11 slots. Either way vert0 goes to
	// link slot 5 and vert1 to slot 8, leaving slots 6 and 7 (and 9 and 10) for the midpoints on
	// the adjacent edges.
	if (edgeIsBoundary(vertexInfoRef[0],vert[1]))
		vertexNInfo= new int[9];
	else {
		vertexNInfo= new int[11];
		vertexNInfo[POSITION] = INTERIOR;
	}
	vertexNInfo[INDEX] = -1;
	vertexNInfo[REFINEMENT_GRADE] = NewGrade;
	vertexNInfo[PARENT_EDGE_0] = vert[0];
	vertexNInfo[PARENT_EDGE_1] = vert[1];
	vertexNInfo[5] = vert[0];
	vertexNInfo[8] = vert[1];

	// vertexIn[i] is the slot where endpoint i's link holds the other endpoint; the stencil is
	// read around these slots before they are overwritten.
	int[] vertexIn = new int[2];
	i = 0;
	do{
		vertexIn[i]=-1;
		for (k=5;	k<vertexINo[i];k++) {
			if (vertexInfoRef[i][k] == vert[1-i]) {
				vertexIn[i]= k;
				break;
			}
		}
	}while(++i <2);
	int[][] vNo;
	// The stencil is gathered while the links still hold the endpoints, since getButterflyVertices
	// reads the slots around vertexIn; it may call refineEdge recursively and append records of
	// its own.
	if (vertexNInfo[POSITION] == INTERIOR)
		vNo = getButterflyVertices(vert,vertexIn,vertexInfoRef,true);
	else
		vNo = getButterflyVertices(vert,vertexIn,vertexInfoRef,false);
	i = 0;
	// Each endpoint now lists the new record index in place of the other endpoint, which marks the
	// edge as split for later calls.
	do{
		vertexInfoRef[i][vertexIn[i]] = m_novAll;
	}while(++i <2);

	// A new boundary vertex goes into the polygon copy between its parents: with polygon 4, 7, 9
	// and edge 7–9 the size grows to 4, 9 shifts right, giving 4, 7, new, 9. Only the first
	// matching polygon position is changed.
	if(vertexNInfo[POSITION] == BOUNDARY && m_bHasBoundary){
		boolean found = false;
		int boundLength = m_boundary.length;
		for(int totalBound=0; totalBound<boundLength; totalBound++){
			int length = m_boundary[totalBound].getSize();
			found = false;
			for(int j=0; j<length-1; j++){
				if (   (m_boundary[totalBound].m_data[j]==vert[0] && 
							 m_boundary[totalBound].m_data[j+1]==vert[1])
					 ||(m_boundary[totalBound].m_data[j]==vert[1] && 
					   m_boundary[totalBound].m_data[j+1]==vert[0])
				){
					found = true;
					m_boundary[totalBound].setSize(length+1);
					for(int jj=length; jj>j+1; jj--){
						m_boundary[totalBound].m_data[jj]=m_boundary[totalBound].m_data[jj-1];
					}
					m_boundary[totalBound].m_data[j+1]=m_novAll;
				}
				if(found==true) break;
			}
			if(found==true) break;
		}
	}

	// neighbours[i][0] and [i][1] are the link slots just before and after vertexIn[i]. On
	// interior edges the ring wraps, so in an 11-slot record slot 10 is followed by 5; on boundary
	// edges a step past either end gives -1.
	int[][] neighbours = new int[2][2];
	i = 0;
	do{
		if (vertexIn[i] == vertexINo[i]-1) {
			if (vertexNInfo[POSITION] == INTERIOR)
				neighbours[i][1] = 5;
			else
				neighbours[i][1] = -1;
		}
		else
			neighbours[i][1] = vertexIn[i]+1;
		if (vertexIn[i] == 5) {
			if (vertexNInfo[POSITION] == INTERIOR)
				neighbours[i][0] = vertexINo[i]-1;
			else
				neighbours[i][0] = -1;
		}
		else								 		neighbours[i][0] = vertexIn[i]-1;
	}while(++i <2);

	// Slot numbers are replaced by the vertex records stored there.
	i = 0;
	do{
		k = 0;
		do{
			if (neighbours[i][k] != -1)
				neighbours[i][k] = vertexInfoRef[i][neighbours[i][k]];
		}while(++k <2);
	}while(++i <2);
	// Each adjacent entry is climbed to at most NewGrade. If it then has grade NewGrade it is the
	// midpoint of an edge from vert[i], and outer holds that edge's far end; if coarser, it is
	// itself the far vertex, so outer takes it and the midpoint becomes -1.
	int[][] outer = new int[2][2];
	i = 0;
	do{
		k = 0;
		do{
			if (neighbours[i][k] != -1) {
				kk = neighbours[i][k];
				neighbourInfo = (int[])m_vertexInfo.elementAt(kk);
				while (neighbourInfo[REFINEMENT_GRADE] > NewGrade) {
					if (neighbourInfo[PARENT_EDGE_0] == vert[i]) {
						kk = neighbourInfo[PARENT_EDGE_1];
						neighbours[i][k] = kk;
					}
					else{
						kk = neighbourInfo[PARENT_EDGE_0];
						neighbours[i][k] = kk;
					}
					neighbourInfo = (int[])m_vertexInfo.elementAt(kk);
				}
				if (neighbourInfo[REFINEMENT_GRADE] == NewGrade) {
					if (neighbourInfo[PARENT_EDGE_0] == vert[i]) {
						outer[i][k] = neighbourInfo[PARENT_EDGE_1];
					}
					else
						outer[i][k] = neighbourInfo[PARENT_EDGE_0];
				}
				else{
					outer[i][k] = neighbours[i][k];
					neighbours[i][k] = -1;
				}
			}
			else{
				 outer[i][k] = -1;
			}
		}while(++k <2);
	}while(++i <2);

	// Midpoints start at -1, so a missing side or an unsplit adjacent edge leaves that link slot
	// empty.
	int[][] neighbours_New = new int[2][2];
	i = 0;
	do{
		k = 0;
		do{
			neighbours_New[i][k] = -1;
		}while(++k <2);
	}while(++i <2);

	// A far vertex reached from both endpoints is the apex of a triangle on this edge; its two
	// midpoints, one per endpoint, become the new vertex's link neighbours on that side. The first
	// match fills column 0, a second fills column 1.
	boolean tmp = false;
	k =0;
	do {
		int m=0;
		do {
			if (outer[0][k] == outer[1][m] && outer[0][k] != -1) {
				if (tmp) {
					neighbours_New[0][1] = neighbours[0][k];
					neighbours_New[1][1] = neighbours[1][m];
				}
				else {
					tmp = true;
					neighbours_New[0][0] = neighbours[0][k];
					neighbours_New[1][0] = neighbours[1][m];
				}
			}
		} while (++m<2);
	} while (++k<2);

	// The new link reads vert0, midpoint near vert0, midpoint near vert1, vert1, then on interior
	// edges the other side's two midpoints in reverse order, closing the ring.
	vertexNInfo[6] = neighbours_New[0][0];
	vertexNInfo[7] = neighbours_New[1][0];
	if (vertexNInfo[POSITION] == INTERIOR) {
		vertexNInfo[9] = neighbours_New[1][1];
		vertexNInfo[10] = neighbours_New[0][1];
	}
	// Each adjacent midpoint takes the new vertex into its own link. With a partner midpoint
	// across the triangle, the slot chosen depends on which parent is vert[i] and which slot holds
	// the partner; without one, slot 6 or 7 is used while both are empty, else 9 or 10. Boundary
	// edges touch column 0 only.
	i = 0;
	do{
		k = 0;
		do{
			if (k==0 || vertexNInfo[POSITION] == INTERIOR)
			if (neighbours_New[i][k] != -1) {
				neighbourInfo = (int[])m_vertexInfo.elementAt(neighbours_New[i][k]);
				if (neighbours_New[1-i][k] != -1){
					if (neighbourInfo[PARENT_EDGE_0] == vert[i]) {
						if (neighbourInfo[7] == neighbours_New[1-i][k])
							neighbourInfo[6] = m_novAll;
						else
							neighbourInfo[10] = m_novAll;
					}
					else{
						if (neighbourInfo[6] == neighbours_New[1-i][k])
							neighbourInfo[7] = m_novAll;
						else
							neighbourInfo[9] = m_novAll;
					}
				}
				else{
					if (neighbourInfo[6] == -1 && neighbourInfo[7] == -1) {
						if (neighbourInfo[PARENT_EDGE_0] == vert[i])
							neighbourInfo[6] = m_novAll;
						else
							neighbourInfo[7] = m_novAll;
					}
					else{
						if (neighbourInfo[PARENT_EDGE_1] == vert[i])
							neighbourInfo[9] = m_novAll;
						else
							neighbourInfo[10] = m_novAll;
					}
				}
			}
		}while(++k <2);
	}while(++i <2);

	// The record is appended only now, so its index is m_novAll; computeVertex appends the
	// matching position, and since each created record gets exactly one position the two Vectors
	// stay in step.
	int vert_New = m_novAll;
	m_vertexInfo.addElement(vertexNInfo);
	m_novAll++;
	if (vertexNInfo[POSITION] == INTERIOR)
		computeVertex(vNo,true);
	else
		computeVertex(vNo,false);
	return vert_New;

}

//============================================================================
	// Get Vertexindizes
	private int[][] getButterflyVertices(int index[],int[] ii,int[][] vertexInfoRef,boolean cClosed) {
	//---------------------------------
	int[] numInd = new int[2];
	// For each endpoint i this builds a stencil whose entry 0 is the other endpoint; index holds
	// both endpoints, ii their slots in each other's links, vertexInfoRef their records and
	// cClosed whether the edge is interior.
	int i = 0;
	do{
		numInd[i]=vertexInfoRef[i].length;
	}while(++i<2);

	// neighbours[i][0..3] are the link entries two before, one before, one after and two after the
	// other endpoint's slot, that is the far and wing vertices around the edge. Interior edges
	// wrap around the ring; -2 marks a position beyond the boundary.
	int[][] neighbours = new int[2][4];
	i = 0;
	do{
		if (ii[i] == 5) {           // ii[i] equals 5
			if (cClosed) {
				neighbours[i][0] = vertexInfoRef[i][numInd[i]-2];
				neighbours[i][1] = vertexInfoRef[i][numInd[i]-1];
			}
			else{
				neighbours[i][0] = -2;
				neighbours[i][1] = -2;                 // boundary next to vert[i]
			}
		}
		else
			if (ii[i] == 6) {        	// ii[i] equals 6
				neighbours[i][1] = vertexInfoRef[i][5];
				// Stepping back from slot 6 wraps to the last slot only when the edge to slot 5 is
				// not on the boundary; otherwise the far position is beyond the boundary.
				if (edgeIsBoundary(vertexInfoRef[i],neighbours[i][1])) {
					neighbours[i][0] = -2;                       // boundary
				}
				else neighbours[i][0] = vertexInfoRef[i][numInd[i]-1];
		}
		else{
			neighbours[i][0] = vertexInfoRef[i][ii[i]-2];
			neighbours[i][1] = vertexInfoRef[i][ii[i]-1];
		}
		if( ii[i] == numInd[i]-1) {   	// last vertex, next is index 5
			if (cClosed) {
				neighbours[i][3] = vertexInfoRef[i][6];
				neighbours[i][2] = vertexInfoRef[i][5];
			}
			else{
				neighbours[i][3] = -2;
				neighbours[i][2] = -2;               // boundary next to vert[i]
			}
		}
		else{
			if( ii[i] == numInd[i]-2) { // second to last vertex

				neighbours[i][2] = vertexInfoRef[i][numInd[i]-1];
				// Stepping forward from the second-to-last slot wraps to slot 5 only when the edge
				// to the last slot is not on the boundary.
				if (edgeIsBoundary(vertexInfoRef[i],neighbours[i][2]))
					neighbours[i][3] = -2;
				else neighbours[i][3] = vertexInfoRef[i][5];
			}
			else{
				neighbours[i][3] = vertexInfoRef[i][ii[i]+2];
				neighbours[i][2] = vertexInfoRef[i][ii[i]+1];
			}
		}
	}while(++i <2);

	// If both vertices have the same refinement grade,
	// reduce the neighbours to this grade.
	if (vertexInfoRef[0][REFINEMENT_GRADE] == vertexInfoRef[1][REFINEMENT_GRADE]) {
		int kk;
		int w;
		int k = 0;
		do{
			i = 0;
			do{
				if (neighbours[i][k] > -1) {
					kk = neighbours[i][k];
					int [] vertexNInfo = (int[])m_vertexInfo.elementAt(kk);
					while (vertexNInfo[REFINEMENT_GRADE] > vertexInfoRef[0][REFINEMENT_GRADE]) {
						if (vertexNInfo[PARENT_EDGE_0] == index[i])
							kk = vertexNInfo[PARENT_EDGE_1];
						else
							kk = vertexNInfo[PARENT_EDGE_0];
						vertexNInfo = (int[])m_vertexInfo.elementAt(kk);
					}
					neighbours[i][k] = kk;
				}
			}while(++i <2);
		}while(++k <4);
		// Above grade 0 a wing can still be -1 when its coarse edge was never split; it is then
		// created on the edge between the matching far entries of the two sides, and both sides
		// get the same index.
		if (vertexInfoRef[0][REFINEMENT_GRADE] != 0) {
			if (neighbours[0][1] == neighbours[1][1] && neighbours[0][1]==-1) {
				neighbours[0][1] = refineEdge( neighbours[0][0], neighbours[1][0]);
				neighbours[1][1] = neighbours[0][1];
			}
			else if (neighbours[0][1] == neighbours[1][2] && neighbours[0][1]==-1) {
				neighbours[0][1] = refineEdge( neighbours[0][0], neighbours[1][3]);
				neighbours[1][2] = neighbours[0][1];
			}
			if (neighbours[0][2] == neighbours[1][2] && neighbours[0][2]==-1) {
				neighbours[0][2] = refineEdge( neighbours[0][3], neighbours[1][3]);
				neighbours[1][2] = neighbours[0][2];
			}
			else if (neighbours[0][2] == neighbours[1][1] && neighbours[0][2]==-1) {
				neighbours[0][2] = refineEdge( neighbours[0][3], neighbours[1][0]);
				neighbours[1][1] = neighbours[0][2];
			}
			// A missing far entry (column 0 or 3) is searched in the link of the adjacent wing:
			// the slot whose entry climbs back to endpoint i gives m, a neighbouring slot is
			// picked by grade, and refineEdge on the edge from the wing to that link vertex
			// supplies the far vertex.
			i = 0;
			do{
				k = 0;
				do{
					if (neighbours[i][k*3]==-1) {
						int m = -1;
						int	vertexNInfo[] = (int[])m_vertexInfo.elementAt(neighbours[i][1+k]);
			  			int len = vertexNInfo.length;
						// For endpoint 1 next to an interior 8-slot wing, the far vertex is taken
						// from the other side's column 0 or 3, depending on which wing of that
						// side matches.
						if (i == 1 && len == 8 && vertexNInfo[POSITION] == INTERIOR) {
							if(neighbours[i][1+k] == neighbours[(i+1)%2][1])
								neighbours[i][k*3] = neighbours[(i+1)%2][0];
							else neighbours[i][k*3] = neighbours[(i+1)%2][3];
							continue;
						}
						for (int j = 5; j < len; j++) {
							w = vertexNInfo[j];
							if (vertexNInfo[j] != -1) {
								int[] t = (int[])m_vertexInfo.elementAt(w);
								while (t[REFINEMENT_GRADE] > vertexInfoRef[0][REFINEMENT_GRADE]) {
									if (t[PARENT_EDGE_0] == neighbours[i][1+k])
										w = t[PARENT_EDGE_1];
									else
										w = t[PARENT_EDGE_0];
									t = (int[])m_vertexInfo.elementAt(w);
								}
							}
							if (w == index[i]) {
								m = j;
								break;
							}
						}
						if (m == 5) {
							if (((int[])m_vertexInfo.elementAt(vertexNInfo[6]))[REFINEMENT_GRADE] >= vertexInfoRef[0][REFINEMENT_GRADE])
								m = vertexNInfo.length-1;
							else m = 6;
						}
						else{
							if (((int[])m_vertexInfo.elementAt(vertexNInfo[m-1]))[REFINEMENT_GRADE] >= vertexInfoRef[0][REFINEMENT_GRADE]) {

								if (m == vertexNInfo.length-1)
									m = 5;
								else
									m += 1;
							}
							else
								m = m-1;
						}
						int newVert = refineEdge( neighbours[i][1+k], vertexNInfo[m]);
						int[] t = (int[])m_vertexInfo.elementAt(newVert);
						while (t[REFINEMENT_GRADE] > vertexInfoRef[0][REFINEMENT_GRADE]) {
							newVert = refineEdge( neighbours[i][1+k], newVert);
							t = (int[])m_vertexInfo.elementAt(newVert);
						}
						neighbours[i][k*3] = newVert;
					}
				}while(++k <2);
			}while(++i <2);
		}
	}
	else{
		int opposite;
		int axis;
		// With different grades, axis is the coarser endpoint and opposite the finer one. The
		// coarse side's entries are climbed to the finer grade and refined once toward axis if
		// they fall below it, so both sides describe one level.
		if (vertexInfoRef[0][REFINEMENT_GRADE] < vertexInfoRef[1][REFINEMENT_GRADE]) {
			axis = 0;
			opposite = 1;
		}
		else{
			axis = 1;
			opposite = 0;
		}
		int k;
		int kk;
		int vertexNInfo[];

		k = 0;
		do{
			if (neighbours[axis][k] != -2) {
				// find last grade
				kk = neighbours[axis][k];
				while (((int[])m_vertexInfo.elementAt(kk))[REFINEMENT_GRADE] > vertexInfoRef[ opposite][REFINEMENT_GRADE]) {
					if (((int[])m_vertexInfo.elementAt(kk))[PARENT_EDGE_0] == index[axis])
						kk = ((int[])m_vertexInfo.elementAt(kk))[PARENT_EDGE_1];
					else
						kk = ((int[])m_vertexInfo.elementAt(kk))[PARENT_EDGE_0];
				}
				if (((int[])m_vertexInfo.elementAt(kk))[REFINEMENT_GRADE] < vertexInfoRef[ opposite][REFINEMENT_GRADE])
					kk = refineEdge( kk, index[axis]);
				neighbours[axis][k] = kk;
			}
		}while(++k <4);
		k = 0;
		do{
			// The finer side's far entries (columns 0 and 3) are climbed to its own grade.
			if (neighbours[ opposite][k*3] > -1 ) {
					// find last grade
					kk = neighbours[ opposite][k*3];
					while (((int[])m_vertexInfo.elementAt(kk))[REFINEMENT_GRADE] > vertexInfoRef[ opposite][REFINEMENT_GRADE]) {
						if (((int[])m_vertexInfo.elementAt(kk))[PARENT_EDGE_0] == index[ opposite])
							kk = ((int[])m_vertexInfo.elementAt(kk))[PARENT_EDGE_1];
						else
							kk = ((int[])m_vertexInfo.elementAt(kk))[PARENT_EDGE_0];
					}
					neighbours[ opposite][k*3] = kk;
			}
		}while(++k <2);

		// search if neighbour vertices (two at boundary, one with inner ring)
		// are identical
		if (neighbours[ opposite][0] == -1 || neighbours[ opposite][3] == -1) {
			int opposite_Vertex;
			int Far;
			int Next;

			// A missing far vertex on the finer side is created on the edge from its other parent
			// (opposite_Vertex) to Next or Far, the far ends of the coarse side's wings; when the
			// other far vertex already exists, the edge its parents do not share with Next is
			// chosen.
			vertexNInfo = (int[])m_vertexInfo.elementAt(index[ opposite]);
			if (vertexNInfo[PARENT_EDGE_0] == index[axis])
				opposite_Vertex = vertexNInfo[PARENT_EDGE_1];
			else
				opposite_Vertex = vertexNInfo[PARENT_EDGE_0];

			if (neighbours[axis][1] != -2) {
				vertexNInfo = (int[])m_vertexInfo.elementAt(neighbours[ axis][1]);
				if (vertexNInfo[PARENT_EDGE_0] == index[axis])
					Next = vertexNInfo[PARENT_EDGE_1];
				else
					Next = vertexNInfo[PARENT_EDGE_0];
			}
			else Next = -1;

			if (neighbours[axis][2] != -2) {
				vertexNInfo = (int[])m_vertexInfo.elementAt(neighbours[ axis][2]);
				if (vertexNInfo[PARENT_EDGE_0] == index[axis])
					Far = vertexNInfo[PARENT_EDGE_1];
				else
					Far = vertexNInfo[PARENT_EDGE_0];
			}
			else	Far = -1;

			if (neighbours[ opposite][0] > -1) {
				vertexNInfo = (int[])m_vertexInfo.elementAt(neighbours[ opposite][0]);
				if (vertexNInfo[PARENT_EDGE_0] == Next || vertexNInfo[PARENT_EDGE_1] == Next)
					neighbours[ opposite][3] = refineEdge( opposite_Vertex, Far);
				else
					neighbours[ opposite][3] = refineEdge( opposite_Vertex, Next);
			}
			else{
				if (neighbours[ opposite][3] > -1) {
					vertexNInfo = (int[])m_vertexInfo.elementAt(neighbours[ opposite][3]);
					if (vertexNInfo[PARENT_EDGE_0] == Next || vertexNInfo[PARENT_EDGE_1] == Next)
						neighbours[ opposite][0] = refineEdge( opposite_Vertex, Far);
					else
						neighbours[ opposite][0] = refineEdge( opposite_Vertex, Next);
				}
				else{
					if (neighbours[ opposite][3] != -2) {
						if (Far != -1)
							neighbours[ opposite][3] = refineEdge( opposite_Vertex, Far);
						else
							neighbours[ opposite][3] = refineEdge( opposite_Vertex, Next);
					}
					if (neighbours[ opposite][0] != -2) {
						if (Next != -1)
							neighbours[ opposite][0] = refineEdge( opposite_Vertex, Next);
						else
							neighbours[ opposite][0] = refineEdge( opposite_Vertex, Far);
					}
				}
			}
		}

		// Boundary vertices inserted, look for direction
		if (neighbours[ opposite][0] != -2) {
			// The finer side's wings are copied from the coarse side, swapped or not depending on
			// whether its far vertex in column 0 (or column 3 when column 0 is beyond the
			// boundary) shares a parent with the coarse wing in column 1, so each wing sits next
			// to its matching far vertex.
			vertexNInfo = (int[])m_vertexInfo.elementAt(neighbours[ opposite][0]);
			if (neighbours[ axis][1] != -2) {
				kk = ((int[])m_vertexInfo.elementAt(neighbours[ axis][1]))[PARENT_EDGE_0];
				if (vertexNInfo[PARENT_EDGE_0] == kk ||
					 vertexNInfo[PARENT_EDGE_1] == kk ||
					 vertexNInfo[PARENT_EDGE_0] == ((int[])m_vertexInfo.elementAt(neighbours[ axis][1]))[PARENT_EDGE_1] ||
					 vertexNInfo[PARENT_EDGE_1] == ((int[])m_vertexInfo.elementAt(neighbours[ axis][1]))[PARENT_EDGE_1] ) {
					neighbours[ opposite][1] = neighbours[ axis][1];
					neighbours[ opposite][2] = neighbours[ axis][2];
				}
				else{
					neighbours[ opposite][1] = neighbours[ axis][2];
					neighbours[ opposite][2] = neighbours[ axis][1];
				}
			}
			else{
				kk = ((int[])m_vertexInfo.elementAt(neighbours[ axis][2]))[PARENT_EDGE_0];
				if (vertexNInfo[PARENT_EDGE_0] == kk ||
					 vertexNInfo[PARENT_EDGE_1] == kk ||
					 vertexNInfo[PARENT_EDGE_0] == ((int[])m_vertexInfo.elementAt(neighbours[ axis][2]))[PARENT_EDGE_1] ||
					 vertexNInfo[PARENT_EDGE_1] == ((int[])m_vertexInfo.elementAt(neighbours[ axis][2]))[PARENT_EDGE_1]
				    ) {
					neighbours[ opposite][1] = neighbours[ axis][2];
					neighbours[ opposite][2] = neighbours[ axis][1];
				}
				else{
					neighbours[ opposite][1] = neighbours[ axis][1];
					neighbours[ opposite][2] = neighbours[ axis][2];
				}
			}
		}
		else{
			if (neighbours[ opposite][3] != -2) {
				vertexNInfo = (int[])m_vertexInfo.elementAt(neighbours[ opposite][3]);
				if (neighbours[ axis][1] != -2) {
					kk = ((int[])m_vertexInfo.elementAt(neighbours[ axis][1]))[PARENT_EDGE_0];
					if (vertexNInfo[PARENT_EDGE_0] == kk ||
					    vertexNInfo[PARENT_EDGE_1] == kk ||
						 vertexNInfo[PARENT_EDGE_0] == ((int[])m_vertexInfo.elementAt(neighbours[ axis][1]))[PARENT_EDGE_1] ||
						 vertexNInfo[PARENT_EDGE_1] == ((int[])m_vertexInfo.elementAt(neighbours[ axis][1]))[PARENT_EDGE_1] ) {
						neighbours[ opposite][1] = neighbours[ axis][2];
					   neighbours[ opposite][2] = neighbours[ axis][1];
					}
					else{
						neighbours[ opposite][1] = neighbours[ axis][1];
						neighbours[ opposite][2] = neighbours[ axis][2];
					}
				}
				else{
					kk = ((int[])m_vertexInfo.elementAt(neighbours[ axis][2]))[PARENT_EDGE_0];
					if (vertexNInfo[PARENT_EDGE_0] == kk ||
						 vertexNInfo[PARENT_EDGE_1] == kk ||
			          vertexNInfo[PARENT_EDGE_0] == ((int[])m_vertexInfo.elementAt(neighbours[ axis][2]))[PARENT_EDGE_1] ||
						 vertexNInfo[PARENT_EDGE_1] == ((int[])m_vertexInfo.elementAt(neighbours[ axis][2]))[PARENT_EDGE_1]
						) {
						neighbours[ opposite][1] = neighbours[ axis][1];
				   	neighbours[ opposite][2] = neighbours[ axis][2];
					}
					else{
						neighbours[ opposite][1] = neighbours[ axis][2];
						neighbours[ opposite][2] = neighbours[ axis][1];
					}
				}
			}
			else{
				neighbours[ opposite][1] = neighbours[ axis][1];
				neighbours[ opposite][2] = neighbours[ axis][2];
			}
		}
	}
	int vNo[][] = new int[2][];
	// Interior edges get five entries (other endpoint, then columns 2, 3, 0, 1) unless the
	// endpoint is an original interior vertex, whose stencil length equals its valence; boundary
	// edges get two entries.
	if (cClosed){
		i = 0;
		do{
			if ((vertexInfoRef[i][REFINEMENT_GRADE] == 0) &&         // original interior vertex
				 (vertexInfoRef[i][POSITION] == INTERIOR)) {

				// Valence 3 (8 slots): other endpoint and both wings. Valence 4: other endpoint,
				// wing, far vertex, wing. Valence 5: the five-entry ring order used for regular
				// vertices.
				if (vertexInfoRef[i].length == 8) {         // valence 3
					vNo[i] = new int[3];
					vNo[i][0] = index[(i+1)%2];
				 	vNo[i][1] = neighbours[i][1];
					vNo[i][2] = neighbours[i][2];
			   }
				else if (vertexInfoRef[i].length == 9) {
					vNo[i] = new int[4];
					vNo[i][0] = index[(i+1)%2];
			   	vNo[i][1] = neighbours[i][1];
					vNo[i][2] = neighbours[i][0];
					vNo[i][3] = neighbours[i][2];
				}
				else if (vertexInfoRef[i].length == 10) {
					vNo[i] = new int[5];
					vNo[i][0] = index[(i+1)%2];
					vNo[i][1] = neighbours[i][2];
					vNo[i][2] = neighbours[i][3];
					vNo[i][3] = neighbours[i][0];
					vNo[i][4] = neighbours[i][1];
			   }
				else{
					// Higher valences take the whole link in ring order from the other endpoint's
					// slot: entry j reads slot 5+(ii-5+j) mod nn, so with valence 7 and the other
					// endpoint at slot 9, entry 3 reads slot 5. Each middle entry is climbed or
					// refined toward endpoint i until it matches the other endpoint's grade.
					int nn = vertexInfoRef[i].length-5;
					vNo[i] = new int[nn];
					vNo[i][0] = index[(i+1)%2];
			   	vNo[i][1] = neighbours[i][2];
					vNo[i][2] = neighbours[i][3];
					int j = 3;
					do{
						vNo[i][j] = vertexInfoRef[i][5+(ii[i]-5+j)%nn];
						int [] t = (int[])m_vertexInfo.elementAt(vNo[i][j]);
						while (t[REFINEMENT_GRADE] > vertexInfoRef[(i+1)%2][REFINEMENT_GRADE]) {
							if (t[PARENT_EDGE_0] == index[i])
								vNo[i][j] = t[PARENT_EDGE_1];
							else
								vNo[i][j] = t[PARENT_EDGE_0];
							t = (int[])m_vertexInfo.elementAt(vNo[i][j]);
						}
						while (t[REFINEMENT_GRADE] < vertexInfoRef[(i+1)%2][REFINEMENT_GRADE]) {
							vNo[i][j] = refineEdge( vNo[i][j],index[i]);
							t = (int[])m_vertexInfo.elementAt(vNo[i][j]);
						}
					}while (++j<nn-2);
					vNo[i][nn-2] = neighbours[i][0];
					vNo[i][nn-1] = neighbours[i][1];
				}
			}
			else{
				vNo[i] = new int[5];
				vNo[i][0] = index[(i+1)%2];
			  	vNo[i][1] = neighbours[i][2];
				vNo[i][2] = neighbours[i][3];

				vNo[i][3] = neighbours[i][0];
				vNo[i][4] = neighbours[i][1];
			}
		}while(++i<2);
	}
	else{
		// vNo[i][1] is the boundary neighbour of endpoint i that is not the other endpoint, taken
		// from link slot 5 or the last slot.
		vNo[0] = new int[2];
		vNo[1] = new int[2];
		i = 0;
		do{
			int opposite = (i+1)%2;
			vNo[i][0] = index[opposite];
			int [] t = (int[])m_vertexInfo.elementAt(index[i]);
			if (t[5] == index[opposite])
				vNo[i][1] = t[t.length-1];
			else
				vNo[i][1] = t[5];
			int toGrade,fromGrade;
			t = (int[])m_vertexInfo.elementAt(vNo[i][0]);
		  	// If the other endpoint is coarser than endpoint i, any grade from 0 to one less than
		  	// endpoint i's grade is accepted; otherwise exactly the other endpoint's grade. The
		  	// neighbour is climbed while above toGrade and refined toward endpoint i while below
		  	// fromGrade.
		  	if (t[REFINEMENT_GRADE] < ((int[])m_vertexInfo.elementAt(index[i]))[REFINEMENT_GRADE]){
				fromGrade = 0;
				toGrade = ((int[])m_vertexInfo.elementAt(index[i]))[REFINEMENT_GRADE] - 1;
			}
			else fromGrade = toGrade = t[REFINEMENT_GRADE];

			t = (int[])m_vertexInfo.elementAt(vNo[i][1]);
			while (t[REFINEMENT_GRADE] > toGrade) {
				if (t[PARENT_EDGE_0] == index[i])
					vNo[i][1] = t[PARENT_EDGE_1];
				else
					vNo[i][1] = t[PARENT_EDGE_0];
				t = (int[])m_vertexInfo.elementAt(vNo[i][1]);
			}
			while (t[REFINEMENT_GRADE] < fromGrade) {

				vNo[i][1] = refineEdge( vNo[i][1], index[i]);
				t = (int[])m_vertexInfo.elementAt(vNo[i][1]);
			}
		}while(++i <2);

	}
	return vNo;
}

//============================================================================
	// Calc the geometric position and the attributes of a new vertex for
	// Butterfly scheme
	private void computeVertex(int[][] vNo,boolean cClosed) {
	//-----------------------
	double[][] alpha = new double[2][];
	// alpha[i][k] weighs vNo[i][k]; the new point sums both stencils, and each side's weights add
	// up to 1/2 in the cases below, so the result is an affine combination.
	int[] vertexNInfo;
	if (cClosed) {
		int i=0;
		do{
			alpha[i] = new double[vNo[i].length];
			// vNo of the other side starts with endpoint i, so this tests whether endpoint i is an
			// original interior vertex, the case with a valence-dependent stencil.
			vertexNInfo = (int[])m_vertexInfo.elementAt(vNo[(i+1)%2][0]);
			if ( vertexNInfo[REFINEMENT_GRADE] == 0 &&
		 		vertexNInfo[POSITION] == INTERIOR) {
				if( vNo[i].length == 3) {
					// Valence 3: 7/12 - 1/24 - 1/24 = 1/2.
					alpha[i][0]=7./12.;
		  			alpha[i][1]=-1./24.;
		  			alpha[i][2]=-1./24.;
		  		}
				else if( vNo[i].length == 4) {
		  			// Valence 4: 9/16 + 0 - 1/16 + 0 = 1/2.
		  			alpha[i][0]=9./16.;
		  			alpha[i][1]=0.;
		  			alpha[i][2]=-1./16.;
		  			alpha[i][3]=0.;
				}
				else {
					int k = vNo[i].length;
					int j = 0;
					do{
		  				// For k entries the weight is (1/k)(1/8 + cos(2jπ/k)/2 + cos(4jπ/k)/4),
		  				// plus 3/8 on entry 0. For k of 5 or more the cosine terms cancel over j,
		  				// so the side totals 1/8 + 3/8 = 1/2; for k = 6 entry 0 gets 7/48 + 18/48
		  				// = 25/48.
		  				alpha[i][j] = 1./k*(1./8.+ Math.cos(2*j*Math.PI/k)/2. + Math.cos(4*j*Math.PI/k)/4.);
					}while(++j < k);
		  			alpha[i][0] += 3./8.;
				}
			}
			else{
				// Regular stencil: 1/2 on the other endpoint, 1/16 on each wing, -1/16 on each far
				// vertex. A negative index passes its weight to a neighbour entry: with vNo[i][2]
				// missing, entry 1 becomes 1/16 - 1/16 = 0.
				alpha[i][0]= 1./2.;
				alpha[i][1]= 1./16.;
				alpha[i][2]=-1./16.;
				alpha[i][3]=-1./16.;
				alpha[i][4]= 1./16.;

				if (vNo[i][2] < 0) alpha[i][1] += alpha[i][2];   //boundary edge
				if (vNo[i][3] < 0) alpha[i][4] += alpha[i][3];
				if (vNo[i][1] < 0) alpha[i][4] += alpha[i][1];
				if (vNo[i][4] < 0) alpha[i][1] += alpha[i][4];
			}
		}while(++i <2);
	}
	else{
		for (int i=0; i<2; i++) {
			alpha[i]    = new double[2];
			// Boundary edges use the four-point rule: 9/16 on the other endpoint and -1/16 on the
			// next boundary vertex, per side.
			alpha[i][0] = 9./16.;
			alpha[i][1] =-1./16.;
		}
		int i=0;
		do{
			int opposite = (i+1)%2;
			// When stencil i's entry 0 is the first or last vertex of a boundary polygon, the
			// opposite side's -1/16 moves onto it, giving 1/2 and 0, so no point past the polygon
			// end is used; the total stays 1/2 + 9/16 - 1/16 = 1.
			if (m_bHasBoundary){
				int boundLength = m_boundary.length;
				for(int totalBound=0; totalBound<boundLength; totalBound++){
		      	int length = m_boundary[totalBound].getSize();
					if (m_boundary[totalBound].m_data[0] == vNo[i][0] ||
						 m_boundary[totalBound].m_data[length-1] == vNo[i][0]) {
						alpha[i][0] += alpha[opposite][1];
						alpha[opposite][1]= 0.;
					}
				}
			}
		}while(++i <2);
	}

	// calc new vertex position on refined level
	PdVector newVert = PdVector.blendNew(alpha[0][0],
						 (PdVector)m_vertex.elementAt(vNo[0][0]),
						 alpha[1][0],
						 (PdVector)m_vertex.elementAt(vNo[1][0]));
	// Entries with negative index contribute nothing; blendBase adds each weighted term onto
	// newVert.
	int i=0;
	do{
		int k = 1;
		do{
			if (vNo[i][k] > -1)
			   newVert.blendBase(newVert,
										alpha[i][k],(PdVector)m_vertex.elementAt(vNo[i][k]));
		}while (++k<vNo[i].length);
	}while(++i <2);
	// Appended right after its record, so position and record share an index.
	m_vertex.addElement(newVert);

	// Only fields based on 0 get a blended vector here; element-based fields are extended in
	// refineTriangle.
	for (int j=0; j<m_numVectorFields; j++){
		if(m_vectorFieldIsBasedOn[j] != 0)
			continue;
		PdVector newVert2 = PdVector.blendNew(alpha[0][0],
							 (PdVector)m_vectorField[j].elementAt(vNo[0][0]),
							 alpha[1][0],
							 (PdVector)m_vectorField[j].elementAt(vNo[1][0]));
		i=0;
		do{
			int k = 1;
			do{
				if (vNo[i][k] > -1)
					newVert2.blendBase(newVert2,alpha[i][k],(PdVector)m_vectorField[j].elementAt(vNo[i][k]));
			}while (++k<vNo[i].length);
		}while(++i <2);
		m_vectorField[j].addElement(newVert2);
	}

	// Vertex textures use the same weights as the position.
	if(m_bHasVertexTexture){
		PdVector newVert2 = PdVector.blendNew(alpha[0][0],
		 	 (PdVector)m_vertexTexture.elementAt(vNo[0][0]),
		 	 alpha[1][0], (PdVector)m_vertexTexture.elementAt(vNo[1][0]));
		i=0;
		do{
			int k = 1;
			do{
				if (vNo[i][k] > -1)
					newVert2.blendBase(newVert2,alpha[i][k],
									(PdVector)m_vertexTexture.elementAt(vNo[i][k]));
			}while (++k<vNo[i].length);

		}while(++i <2);
		m_vertexTexture.addElement(newVert2);
	}

	// Colors are combined one term at a time, keeping weight 1.0 on the running result.
	if(m_bHasVertexColors){
		Color newVert2 = PdColor.blend(alpha[0][0],
			 (Color)m_vertexColor.elementAt(vNo[0][0]),
		  	 alpha[1][0], (Color)m_vertexColor.elementAt(vNo[1][0]));
		i=0;
		do{
			int k = 1;
			do{
				if (vNo[i][k] > -1)
					newVert2 = PdColor.blend(1.0,newVert2,alpha[i][k],
									(Color)m_vertexColor.elementAt(vNo[i][k]));
			}while (++k<vNo[i].length);
		}while(++i <2);
		m_vertexColor.addElement(newVert2);
	}

	// Normals are blended with the same weights and appended as computed.
	if(m_bHasVertexNormals){
		PdVector newVert2 = PdVector.blendNew(alpha[0][0],
	   	 (PdVector)m_vertexNormal.elementAt(vNo[0][0]),
	 	 	 alpha[1][0], (PdVector)m_vertexNormal.elementAt(vNo[1][0]));
		i=0;
		do{
			int k = 1;
			do{
				if (vNo[i][k] > -1)
					newVert2.blendBase(newVert2,alpha[i][k],
	       							(PdVector)m_vertexNormal.elementAt(vNo[i][k]));
			}while (++k<vNo[i].length);
		}while(++i <2);
		m_vertexNormal.addElement(newVert2);
	}
}

//============================================================================
	// Refine elements if necessary for Butterfly scheme
	private void refineTriangle(int triIndex) {
	//------------------------------
	if (triIndex < m_origNoe)
		m_elementSet.clearTagElement(triIndex,1);
	// Clearing the tag above keeps refine from splitting this triangle again when its loop reaches
	// it; records are int arrays edited in place, so changes show through m_triangleInfo.
	int element[] = (int[])m_triangleInfo.elementAt(triIndex);
	int neighbourInd = element[4];
	int splitVert,newElementInd;
	int nextNeighbourInd;
	// An R_RIGHT triangle needs an L_LEFT partner across slot 4 and an L_LEFT one an R_RIGHT
	// partner; otherwise that neighbour is split first, recursively, and slot 4 is re-read because
	// the split rewires it.
	if (neighbourInd != -1) {
		nextNeighbourInd = ((int[])m_triangleInfo.elementAt(neighbourInd))[TRIANGLE_TYPE];
		if ((element[TRIANGLE_TYPE] == R_RIGHT && nextNeighbourInd!=L_LEFT) ||
			(element[TRIANGLE_TYPE] == L_LEFT && nextNeighbourInd!=R_RIGHT) ) {
			refineTriangle(neighbourInd);
			neighbourInd = element[4];
		}
	}

	// START, LEFT and RIGHT triangles split the edge slot2–slot3; R_RIGHT and L_LEFT take their
	// split vertex on the edge from their slot-1 vertex to the partner's slot-1 vertex.
	if (element[TRIANGLE_TYPE]== R_RIGHT || element[TRIANGLE_TYPE]== L_LEFT) {
		nextNeighbourInd = ((int[])m_triangleInfo.elementAt(neighbourInd))[1];
		splitVert = refineEdge(element[1],nextNeighbourInd);
	}
	else splitVert = refineEdge(element[2],element[3]);
	((int[])m_vertexInfo.elementAt(splitVert))[INDEX] = m_nov;
	// The split vertex gets the next output index; refineEdge leaves it at -1.
	m_nov++;
	int invert_element = triIndex;
	// element keeps its index and becomes one half; the other half is appended at index m_noe.
	newElementInd = m_noe;
	int[] InvertNeighbourInfo = new int[7];
	if (element[TRIANGLE_TYPE] == START) {
		element[TRIANGLE_TYPE]=RIGHT;
		InvertNeighbourInfo[TRIANGLE_TYPE]=LEFT;
	}
	else if( element[TRIANGLE_TYPE]==LEFT) {
		element[TRIANGLE_TYPE]=START;
		InvertNeighbourInfo[TRIANGLE_TYPE]=L_LEFT;
	}
	else if (element[TRIANGLE_TYPE]== RIGHT) {
		element[TRIANGLE_TYPE]= R_RIGHT;
		InvertNeighbourInfo[TRIANGLE_TYPE]=START;
	}
	else if (element[TRIANGLE_TYPE]== L_LEFT || element[TRIANGLE_TYPE]== R_RIGHT) {
		element[TRIANGLE_TYPE]= LEFT;
		InvertNeighbourInfo[TRIANGLE_TYPE]= RIGHT;
	}

	// With old vertices a, b, c in slots 1 to 3 and split vertex s on b–c, the sibling becomes (s,
	// a, b) and element becomes (s, c, a), keeping the vertex order's orientation.
	InvertNeighbourInfo[1] = splitVert;
	InvertNeighbourInfo[2] = element[1];
	InvertNeighbourInfo[3] = element[2];

	element[2] = element[3];
	element[3] = element[1];
	element[1] = splitVert;
	// The old slot-6 neighbour, across a–b, now borders the sibling, so its back-reference to
	// element is moved to newElementInd.
	if(element[6] != -1){
		int[] tmp = (int[])m_triangleInfo.elementAt(element[6]);
		int k=4;
		do{
			if (tmp[k] == invert_element) {
				tmp[k]=newElementInd;
				break;
			}
		}while(++k<7);
	}
	// Sibling slot 4 takes that neighbour and element slot 4 takes old slot 5 (edge c–a); element
	// slot 5 and sibling slot 6 point at each other across s–a. The slots facing the split edge
	// are set during the walk below.
	InvertNeighbourInfo[4] = element[6];
	element[4] = element[5];
	InvertNeighbourInfo[6] = invert_element;
	element[5] = newElementInd;
	m_triangleInfo.addElement(InvertNeighbourInfo);
	m_noe++;
	PdVector[] texFace0, texFace1;
	// Texture corners follow the vertex reordering: face (t0, t1, t2) becomes (m, t2, t0) and the
	// sibling (m, t0, t1), where m is the midpoint of t1 and t2.
	if(m_bHasElementTexture){
		texFace0 = (PdVector[])m_elementTexture.elementAt(triIndex);
		texFace1 = new PdVector[3];
		texFace1[0] = PdVector.blendNew(.5,texFace0[1],.5,texFace0[2]);
		texFace1[1] = PdVector.copyNew(texFace0[0]);
		texFace1[2] = texFace0[1];
		texFace0[1] = texFace0[2];
		texFace0[2] = texFace0[0];
		texFace0[0] = PdVector.copyNew(texFace1[0]);
		m_elementTexture.addElement(texFace1);
	}
	// Colors reuse the parent's entry; normals and element-based vectors are copied with copyNew.
	if(m_bHasElementColors){
		m_elementColor.addElement(m_elementColor.elementAt(triIndex));
	}
	if(m_bHasElementBackColors){
		m_elementBackColor.addElement(m_elementBackColor.elementAt(triIndex));
	}
	if(m_bHasElementNormals){
		PdVector normal = (PdVector)m_elementNormal.elementAt(triIndex);
		m_elementNormal.addElement(PdVector.copyNew(normal));
	}
	for (int j=0; j<m_numVectorFields; j++){
		if(m_vectorFieldIsBasedOn[j] == 1){
			PdVector vec = (PdVector) m_vectorField[j].elementAt(triIndex);
			m_vectorField[j].addElement(PdVector.copyNew(vec));
		}
	}

	// Walks across split edges until a neighbour shares the split edge as its own or the boundary
	// is reached; each original neighbour reached loses its tag so refine will not split it again.
	while (true) {
		if (neighbourInd == -1) break;
		if(neighbourInd < m_origNoe && m_elementSet.hasTagElement(neighbourInd,1))
			m_elementSet.clearTagElement(neighbourInd,1);
		int neighbour[] = (int[])m_triangleInfo.elementAt(neighbourInd);
		nextNeighbourInd = neighbour[4];
		// The neighbour's own split edge is the edge just split, so one bisection with the same
		// splitVert closes the chain and the method returns.
		if (nextNeighbourInd == invert_element) {
			int invert_neighbour = neighbourInd;
			int newNeighbourInd = m_noe;
			int[] InvertNeighbourInfo1 = new int[7];
			if (neighbour[TRIANGLE_TYPE]==START) {
				InvertNeighbourInfo1[TRIANGLE_TYPE] = LEFT;
				neighbour[TRIANGLE_TYPE] = RIGHT;
			}
			else if (neighbour[TRIANGLE_TYPE] == LEFT) {
				InvertNeighbourInfo1[TRIANGLE_TYPE] = L_LEFT;
				neighbour[TRIANGLE_TYPE] = START;
			}
			else if (neighbour[TRIANGLE_TYPE] == RIGHT) {
				InvertNeighbourInfo1[TRIANGLE_TYPE] = START;
				neighbour[TRIANGLE_TYPE] = R_RIGHT;
			}
			else if (neighbour[TRIANGLE_TYPE] == L_LEFT || neighbour[TRIANGLE_TYPE] == R_RIGHT) {
				InvertNeighbourInfo1[TRIANGLE_TYPE] = RIGHT;
				neighbour[TRIANGLE_TYPE] = LEFT;
			}

			InvertNeighbourInfo1[1] = splitVert;
			InvertNeighbourInfo1[2] = neighbour[1];
			InvertNeighbourInfo1[3] = neighbour[2];

			neighbour[2] = neighbour[3];
			neighbour[3] = neighbour[1];
			neighbour[1] = splitVert;
			if(neighbour[6] != -1){
				int[] tmp = (int[])m_triangleInfo.elementAt(neighbour[6]);
				int kk=4;
				do{
					if (tmp[kk] == invert_neighbour) {
						tmp[kk]=newNeighbourInd;
						break;
					}
				}while(++kk<7);
			}
			InvertNeighbourInfo1[4] = neighbour[6];
			neighbour[4] = neighbour[5];

			InvertNeighbourInfo1[6] = invert_neighbour;
			neighbour[5] = newNeighbourInd;

			// connect the halves on both sides of the split edge
			if (element[2] != neighbour[2] && element[3] != neighbour[2]) {
				if (element[1]==splitVert)
					element[6] = newNeighbourInd;
				else
					element[4] = newNeighbourInd;
				if (InvertNeighbourInfo[1]==splitVert)
					InvertNeighbourInfo[5] = invert_neighbour;
				else
					InvertNeighbourInfo[4] = invert_neighbour;
				neighbour[6] = newElementInd;
				InvertNeighbourInfo1[5] = invert_element;
			}
			else{
				if (element[1]==splitVert)
					element[6] = invert_neighbour;
				else
					element[4] = invert_neighbour;
				if (InvertNeighbourInfo[1]==splitVert)
					InvertNeighbourInfo[5] = newNeighbourInd;
				else
					InvertNeighbourInfo[4] = newNeighbourInd;
				neighbour[6] = invert_element;
				InvertNeighbourInfo1[5] = newElementInd;
			}
			m_triangleInfo.addElement(InvertNeighbourInfo1);
			m_noe++;
			PdVector[] tmpTV0, tmpTV1;
			if(m_bHasElementTexture){
				tmpTV0 = (PdVector[])m_elementTexture.elementAt(neighbourInd);
				tmpTV1 = new PdVector[3];
				tmpTV1[0] = PdVector.blendNew(.5,tmpTV0[1],.5,tmpTV0[2]);
				tmpTV1[1] = PdVector.copyNew(tmpTV0[0]);
				tmpTV1[2] = tmpTV0[1];
				tmpTV0[1] = tmpTV0[2];
				tmpTV0[2] = tmpTV0[0];
				tmpTV0[0] = PdVector.copyNew(tmpTV1[0]);
				m_elementTexture.addElement(tmpTV1);
			}
			if(m_bHasElementColors){
				m_elementColor.addElement(m_elementColor.elementAt(neighbourInd));
			}
			if(m_bHasElementBackColors){
				m_elementBackColor.addElement(m_elementBackColor.elementAt(neighbourInd));
			}
			if(m_bHasElementNormals){
				PdVector normal = (PdVector)m_elementNormal.elementAt(neighbourInd);
				m_elementNormal.addElement(PdVector.copyNew(normal));
			}
			for (int j=0; j<m_numVectorFields; j++){
				if(m_vectorFieldIsBasedOn[j] == 1){
					PdVector vec = (PdVector) m_vectorField[j].elementAt(neighbourInd);
					m_vectorField[j].addElement(PdVector.copyNew(vec));
				}
			}
			return;
		}
		// Otherwise the neighbour's own split edge differs from the shared one, so it is bisected
		// there too, making three pieces, and the walk goes on across its old slot 4 with
		// neighbourSplitVert as the new split vertex.
		int neighbourSplitVert;
		if (neighbour[TRIANGLE_TYPE]== R_RIGHT || neighbour[TRIANGLE_TYPE]== L_LEFT){
			int[] nextNeighbour = (int[])m_triangleInfo.elementAt(nextNeighbourInd);
			int neighbourOfNeighbourInd;
			// An R_RIGHT or L_LEFT partner supplies its slot-1 vertex; any other partner supplies
			// the vertex on its slot2–slot3 edge.
			if (nextNeighbour[TRIANGLE_TYPE] != L_LEFT && nextNeighbour[TRIANGLE_TYPE] != R_RIGHT)
				neighbourOfNeighbourInd = refineEdge(nextNeighbour[2],nextNeighbour[3]);
			else
				neighbourOfNeighbourInd = nextNeighbour[1];
			neighbourSplitVert = refineEdge(neighbour[1],neighbourOfNeighbourInd);
		}
		else neighbourSplitVert = refineEdge(neighbour[2],neighbour[3]);
		((int[])m_vertexInfo.elementAt(neighbourSplitVert))[INDEX] = m_nov;
		// The neighbour's split vertex also enters the output mesh.
		m_nov++;

		// Case where slot 6 points back, so the shared edge is n1–n2 of the neighbour's old
		// vertices n1, n2, n3.
		if (neighbour[6]==invert_element) {
			int invert_neighbour = neighbourInd;
			int newNeighbourInd = m_noe;
			int newNeighbourInd2 = m_noe+1;
			int[] InvertNeighbourInfo1 = new int[7];
			int[] InvertNeighbourInfo2 = new int[7];

			if (neighbour[TRIANGLE_TYPE] == START) {
				neighbour[TRIANGLE_TYPE] = RIGHT;
				InvertNeighbourInfo1[TRIANGLE_TYPE] = START;
				InvertNeighbourInfo2[TRIANGLE_TYPE] = L_LEFT;
			}
			else if (neighbour[TRIANGLE_TYPE]==LEFT) {
				neighbour[TRIANGLE_TYPE] = START;
				InvertNeighbourInfo1[TRIANGLE_TYPE] = LEFT;
				InvertNeighbourInfo2[TRIANGLE_TYPE] = RIGHT;
			}
			else if (neighbour[TRIANGLE_TYPE]== RIGHT) {
				neighbour[TRIANGLE_TYPE] = R_RIGHT;
				InvertNeighbourInfo1[TRIANGLE_TYPE] = RIGHT;
				InvertNeighbourInfo2[TRIANGLE_TYPE] = LEFT;
			}
			else if (neighbour[TRIANGLE_TYPE]== L_LEFT || neighbour[TRIANGLE_TYPE]== R_RIGHT) {
				neighbour[TRIANGLE_TYPE]= LEFT;
				InvertNeighbourInfo1[TRIANGLE_TYPE]= R_RIGHT;
				InvertNeighbourInfo2[TRIANGLE_TYPE]= START;
			}

			// Pieces: (s, n2, nsv) and (s, nsv, n1), while the neighbour becomes (nsv, n3, n1),
			// with s the incoming split vertex and nsv the neighbour's own split vertex on n2–n3.
			InvertNeighbourInfo1[1] = splitVert;
			InvertNeighbourInfo1[2] = neighbour[2];
			InvertNeighbourInfo1[3] = neighbourSplitVert;

			InvertNeighbourInfo2[1] = splitVert;
			InvertNeighbourInfo2[2] = neighbourSplitVert;
			InvertNeighbourInfo2[3] = neighbour[1];

			neighbour[2] = neighbour[3];
			neighbour[3] = neighbour[1];
			neighbour[1] = neighbourSplitVert;

			InvertNeighbourInfo2[4] = invert_neighbour;
			neighbour[4] = neighbour[5];
			InvertNeighbourInfo1[5] = newNeighbourInd2;
			InvertNeighbourInfo2[6] = newNeighbourInd;
			neighbour[5] = newNeighbourInd2;

			// Same shared-vertex test as above decides which of the two new pieces faces element
			// and which faces its sibling.
			if (element[2] !=neighbour[3] && element[3] !=neighbour[3]) {
			   if (element[1]==splitVert)
			  		element[6] = newNeighbourInd;
			  	else
					element[4] = newNeighbourInd;
			  	if (InvertNeighbourInfo[1]==splitVert)
					InvertNeighbourInfo[5] = newNeighbourInd2;
				else
					InvertNeighbourInfo[4] = newNeighbourInd2;
				InvertNeighbourInfo2[5] = newElementInd;
				InvertNeighbourInfo1[6] = invert_element;
			}
			else{
				if (element[1]==splitVert)
					element[6] = newNeighbourInd2;
				else
					element[4] = newNeighbourInd2;
				if (InvertNeighbourInfo[1]==splitVert)
					InvertNeighbourInfo[5] = newNeighbourInd;
				else
					InvertNeighbourInfo[4] = newNeighbourInd;
				InvertNeighbourInfo2[5] = invert_element;
				InvertNeighbourInfo1[6] = newElementInd;
			}
			m_triangleInfo.addElement(InvertNeighbourInfo1);
			m_triangleInfo.addElement(InvertNeighbourInfo2);
			m_noe = m_noe+2;
			PdVector[] tmpTV0, tmpTV1, tmpTV2;
			if(m_bHasElementTexture){
				tmpTV0 = (PdVector[])m_elementTexture.elementAt(neighbourInd);
				tmpTV1 = new PdVector[3];
				tmpTV2 = new PdVector[3];
				// Texture midpoints match the split vertices: t0–t1 for s and t1–t2 for nsv.
				tmpTV1[0] = PdVector.blendNew(.5,tmpTV0[0],.5,tmpTV0[1]);
				tmpTV1[1] = tmpTV0[1];
				tmpTV1[2] = PdVector.blendNew(.5,tmpTV0[1],.5,tmpTV0[2]);
				tmpTV2[0] = PdVector.copyNew(tmpTV1[0]);
				tmpTV2[1] = PdVector.copyNew(tmpTV1[2]);
				tmpTV2[2] = PdVector.copyNew(tmpTV0[0]);
				tmpTV0[1] = tmpTV0[2];
				tmpTV0[2] = tmpTV0[0];
				tmpTV0[0] = PdVector.copyNew(tmpTV1[2]);
				m_elementTexture.addElement(tmpTV1);
				m_elementTexture.addElement(tmpTV2);
			}
			if(m_bHasElementColors){
				m_elementColor.addElement(m_elementColor.elementAt(neighbourInd));
				m_elementColor.addElement(m_elementColor.elementAt(neighbourInd));
			}
			if(m_bHasElementBackColors){
				m_elementBackColor.addElement(m_elementBackColor.elementAt(neighbourInd));
				m_elementBackColor.addElement(m_elementBackColor.elementAt(neighbourInd));
			}
			if(m_bHasElementNormals){
				PdVector normal = (PdVector)m_elementNormal.elementAt(neighbourInd);
				m_elementNormal.addElement(PdVector.copyNew(normal));
				m_elementNormal.addElement(PdVector.copyNew(normal));
			}
			for (int j=0; j<m_numVectorFields; j++){
				if(m_vectorFieldIsBasedOn[j] == 1){
					PdVector vec = (PdVector) m_vectorField[j].elementAt(neighbourInd);
					m_vectorField[j].addElement(PdVector.copyNew(vec));
					m_vectorField[j].addElement(PdVector.copyNew(vec));
				}
			}
			// The split neighbour takes over as element, with its index as invert_element and
			// piece Info1 as sibling, so the next step connects their open sides.
			invert_element = invert_neighbour;
			newElementInd = newNeighbourInd;
			element = neighbour;
			InvertNeighbourInfo = InvertNeighbourInfo1;
		}
		else if (neighbour[5] == invert_element) {
			int invert_neighbour = neighbourInd;
			int newNeighbourInd = m_noe;
			int newNeighbourInd2 = m_noe+1;
			int[] InvertNeighbourInfo1 = new int[7];
			int[] InvertNeighbourInfo2 = new int[7];
			if (neighbour[TRIANGLE_TYPE] == START) {
				neighbour[TRIANGLE_TYPE] = START;
				InvertNeighbourInfo1[TRIANGLE_TYPE] = LEFT;
				InvertNeighbourInfo2[TRIANGLE_TYPE] = R_RIGHT;
			}
			else if (neighbour[TRIANGLE_TYPE]==LEFT) {
				neighbour[TRIANGLE_TYPE] = LEFT;
				InvertNeighbourInfo1[TRIANGLE_TYPE] = L_LEFT;
				InvertNeighbourInfo2[TRIANGLE_TYPE] = RIGHT;
			}
			else if (neighbour[TRIANGLE_TYPE]== RIGHT) {
				neighbour[TRIANGLE_TYPE] = RIGHT;
				InvertNeighbourInfo1[TRIANGLE_TYPE] = START;
				InvertNeighbourInfo2[TRIANGLE_TYPE] = LEFT;
			}
			else if (neighbour[TRIANGLE_TYPE] == L_LEFT || neighbour[TRIANGLE_TYPE]== R_RIGHT) {
				neighbour[TRIANGLE_TYPE]= L_LEFT;
				InvertNeighbourInfo1[TRIANGLE_TYPE]= RIGHT;
				InvertNeighbourInfo2[TRIANGLE_TYPE]= START;
			}
			// Pieces: (nsv, n1, n2) and (s, n1, nsv), while the neighbour becomes (s, nsv, n3).
			InvertNeighbourInfo1[1] = neighbourSplitVert;
			InvertNeighbourInfo1[2] = neighbour[1];
			InvertNeighbourInfo1[3] = neighbour[2];
			InvertNeighbourInfo2[1] = splitVert;
			InvertNeighbourInfo2[2] = neighbour[1];
			InvertNeighbourInfo2[3] = neighbourSplitVert;

			neighbour[2] = neighbourSplitVert;
			neighbour[1] = splitVert;

			InvertNeighbourInfo2[4] = newNeighbourInd;
			// The old slot-6 neighbour, across n1–n2, now borders Info1, so its back-reference
			// moves to newNeighbourInd.
			if(neighbour[6]!= -1){
				int[] tmp = (int[])m_triangleInfo.elementAt(neighbour[6]);
				int k=4;
				do{
					if (tmp[k] == invert_neighbour) {
						tmp[k]=newNeighbourInd;
						break;
					}
				}while(++k<7);
			}
			InvertNeighbourInfo1[4] = neighbour[6];
			neighbour[6] = newNeighbourInd2;
			InvertNeighbourInfo1[6] = newNeighbourInd2;
			InvertNeighbourInfo2[5] = invert_neighbour;
			if (element[2] !=neighbour[3] &&	element[3] !=neighbour[3]) {
			   if (element[1]==splitVert)
			  		element[6] = newNeighbourInd2;
			  	else
					element[4] = newNeighbourInd2;
			 	if (InvertNeighbourInfo[1]==splitVert)
					InvertNeighbourInfo[5] = invert_neighbour;
				else
					InvertNeighbourInfo[4] = invert_neighbour;
				InvertNeighbourInfo2[6] = invert_element;
				neighbour[5] = newElementInd;
			}
			else{
				if (element[1]==splitVert)
					element[6] = invert_neighbour;
				else
					element[4] = invert_neighbour;
				if (InvertNeighbourInfo[1]==splitVert)
					InvertNeighbourInfo[5] = newNeighbourInd2;
				else
					InvertNeighbourInfo[4] = newNeighbourInd2;
				InvertNeighbourInfo2[6] = newElementInd;
				neighbour[5] = invert_element;
			}
			m_triangleInfo.addElement(InvertNeighbourInfo1);
			m_triangleInfo.addElement(InvertNeighbourInfo2);
			m_noe = m_noe+2;
			PdVector[] tmpTV0, tmpTV1, tmpTV2;
			if(m_bHasElementTexture){
				tmpTV0 = (PdVector[])m_elementTexture.elementAt(neighbourInd);
				tmpTV1 = new PdVector[3];
				tmpTV2 = new PdVector[3];
				// Texture midpoints match the split vertices: t1–t2 for nsv and t0–t2 for s.
				tmpTV1[0] = PdVector.blendNew(.5,tmpTV0[1],.5,tmpTV0[2]);
				tmpTV1[1] = PdVector.copyNew(tmpTV0[0]);
				tmpTV1[2] = tmpTV0[1];
				tmpTV2[0] = PdVector.blendNew(.5,tmpTV0[0],.5,tmpTV0[2]);
				tmpTV2[1] = tmpTV0[0];
				tmpTV2[2] = PdVector.copyNew(tmpTV1[0]);
				tmpTV0[0] = PdVector.copyNew(tmpTV2[0]);
				tmpTV0[1] = PdVector.copyNew(tmpTV2[2]);
				m_elementTexture.addElement(tmpTV1);
				m_elementTexture.addElement(tmpTV2);
			}
			if(m_bHasElementColors){
				m_elementColor.addElement(m_elementColor.elementAt(neighbourInd));
				m_elementColor.addElement(m_elementColor.elementAt(neighbourInd));
			}
			if(m_bHasElementBackColors){
				m_elementBackColor.addElement(m_elementBackColor.elementAt(neighbourInd));
				m_elementBackColor.addElement(m_elementBackColor.elementAt(neighbourInd));
			}
			if(m_bHasElementNormals){
				PdVector normal = (PdVector)m_elementNormal.elementAt(neighbourInd);
				m_elementNormal.addElement(PdVector.copyNew(normal));
				m_elementNormal.addElement(PdVector.copyNew(normal));
			}
			for (int j=0; j<m_numVectorFields; j++){
				if(m_vectorFieldIsBasedOn[j] == 1){
					PdVector vec = (PdVector) m_vectorField[j].elementAt(neighbourInd);
					m_vectorField[j].addElement(PdVector.copyNew(vec));
					m_vectorField[j].addElement(PdVector.copyNew(vec));
				}
			}
			invert_element = invert_neighbour;
			newElementInd = newNeighbourInd;
			element = neighbour;
			InvertNeighbourInfo = InvertNeighbourInfo1;
		}
		// The next step splits the onward neighbour along the edge that now carries
		// neighbourSplitVert.
		splitVert = neighbourSplitVert;
		neighbourInd = nextNeighbourInd;
	}
	// Reached only when the walk ends at the boundary: the slots of element and its sibling that
	// face the missing neighbour are set to -1.
	if (element[1]==splitVert) element[6] = -1;
	else									  element[4] = -1;
	if (InvertNeighbourInfo[1]==splitVert)
			InvertNeighbourInfo[5] = -1;
	else
			InvertNeighbourInfo[4] = -1;
}

//============================================================================
	/**
	 * Subdivide mesh.
	 */
	public void refine() {
	//----------------
	for (int i=0; i<m_origNoe; i++) {
		// Only indices below m_origNoe are scanned; a tagged triangle already split as someone's
		// neighbour has lost its tag and is skipped.
		if(m_elementSet.hasTagElement(i,1))// element i shall be subdivided
			refineTriangle(i);									// refine among somewhat neighbouring elements 
	}

	// Every record is written out, vertex slots mapped through each vertex record's INDEX and
	// neighbour slots copied unchanged.
	m_elementSet.setNumElements(m_noe);
	PiVector[] el = new PiVector[m_noe];
	PiVector[] nei = new PiVector[m_noe];
	for (int i=0; i<m_noe; i++) {
		int[] element = (int[])m_triangleInfo.elementAt(i);
		el[i] = new PiVector(((int[])m_vertexInfo.elementAt(element[1]))[INDEX],
									((int[])m_vertexInfo.elementAt(element[2]))[INDEX],
									((int[])m_vertexInfo.elementAt(element[3]))[INDEX]);
		nei[i] = new PiVector(element[4],
								 	element[5],
								 	element[6]);
	}
	m_elementSet.setElements(el);
	m_elementSet.setNeighbours(nei);

	m_elementSet.setNumVertices(m_nov);
	// Records with INDEX -1 were made only for stencils and are left out; the others are written
	// at their INDEX.
	for (int i=0; i<m_novAll; i++) {
		int [] tt = (int[])m_vertexInfo.elementAt(i);
		if (tt[INDEX] != -1) {				// write vertices which are not deleted
			m_elementSet.setVertex(tt[INDEX],(PdVector)m_vertex.elementAt(i));
		}
	}
	int length;
	// Each polygon is rebuilt from its grown copy, keeping only vertices with an output index in
	// polygon order; sourceb is assumed to list the polygons in the order init copied them.
	if(m_bHasBoundary){
		int boundLength = m_boundary.length;
		PgBndPolygon[] sourceb = m_elementSet.getBoundaries();
		for(int i=0; i<boundLength; i++){
		   length = m_boundary[i].getSize();
			int bLength = 0;
			for(int ii=0; ii<length; ii++){
				if(((int[])m_vertexInfo.elementAt(m_boundary[i].m_data[ii]))[INDEX] > -1){
					bLength++;
				}
			}
			sourceb[i].setNumVertices(bLength);
			int vertexInd[] = sourceb[i].getVertexInd().m_data;
			int jj = 0;
			for(int ii=0; ii<length; ii++){
					if(((int[])m_vertexInfo.elementAt(m_boundary[i].m_data[ii]))[INDEX] > -1){
						vertexInd[jj++]=
						((int[])m_vertexInfo.elementAt(m_boundary[i].m_data[ii]))[INDEX];
				}
			}
			sourceb[i].assignVertices();
			sourceb[i].makeElementInd();
		}
	}

	if(m_bHasElementTexture){
		for (int i = 0; i < m_noe; i++) {
			m_elementSet.setElementTexture(i,(PdVector[])m_elementTexture.elementAt(i));
		}
	}
	if(m_bHasElementColors){
		m_elementSet.assureElementColors();
		for (int i = 0; i < m_noe; i++) {
			m_elementSet.setElementColor(i,(Color)m_elementColor.elementAt(i));
		}
  	}
	if(m_bHasElementBackColors){
		m_elementSet.assureElementBackColors();
		for (int i = 0; i < m_noe; i++) {
			m_elementSet.setElementBackColor(i,(Color)m_elementBackColor.elementAt(i));
		}
	}
	if(m_bHasElementNormals){
		m_elementSet.assureElementNormals();
		for (int i = 0; i < m_noe; i++) {
			m_elementSet.setElementNormal(i,(PdVector)m_elementNormal.elementAt(i));
		}
	}

	// Element-based fields get m_noe vectors by triangle index; other fields get m_nov vectors
	// written at each record's output index.
	for (int ii=0; ii<m_numVectorFields; ii++){
		PgVectorField vf = m_elementSet.getVectorField(ii);
		if(m_vectorFieldIsBasedOn[ii] == 1){
			vf.setNumVectors(m_noe);
			for (int i=0; i<m_noe; i++) {
				vf.setVector(i,(PdVector)m_vectorField[ii].elementAt(i));
			}
		}
		else{
			vf.setNumVectors(m_nov);
			for (int i=0; i<m_novAll; i++) {
				int [] tt = (int[])m_vertexInfo.elementAt(i);
				if (tt[INDEX] != -1) {				// write vertices which are not deleted
					vf.setVector(tt[INDEX],(PdVector)m_vectorField[ii].elementAt(i));
				}
			}
		}
	}

	if(m_bHasVertexTexture){
		m_elementSet.assureVertexTextures();
		for (int i=0; i<m_novAll; i++) {
			int [] tt = (int[])m_vertexInfo.elementAt(i);
			if (tt[INDEX] != -1) {				// write vertices which are not deleted
				m_elementSet.setVertexTexture(tt[INDEX],(PdVector)m_vertexTexture.elementAt(i));
			}
		}
	}
	if(m_bHasVertexColors){
		m_elementSet.assureVertexColors();
		for (int i=0; i<m_novAll; i++) {
			int [] tt = (int[])m_vertexInfo.elementAt(i);
			if (tt[INDEX] != -1) {				// write vertices which are not deleted
				m_elementSet.setVertexColor(tt[INDEX],(Color)m_vertexColor.elementAt(i));
			}
		}
	}
	if(m_bHasVertexNormals){
		m_elementSet.assureVertexNormals();
		for (int i=0; i<m_novAll; i++) {
			int [] tt = (int[])m_vertexInfo.elementAt(i);
			if (tt[INDEX] != -1) {				// write vertices which are not deleted
				m_elementSet.setVertexNormal(tt[INDEX],(PdVector)m_vertexNormal.elementAt(i));
			}
		}
	}
	m_elementSet.update(m_elementSet);
	// The next pass can now split any triangle, including the ones created in this pass.
	m_origNoe = m_noe;
}
}
