package jvx.geom;

import java.awt.Color;

import jv.geom.PgBndPolygon;
import jv.geom.PgElementEdge;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgVectorField;
import jv.number.PdColor;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PvDisplayIf;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
 * Class to reduce a PgElementSet to a predefined number of elements.
 */
public class PwSimplify extends PjWorkshop {
  /**
   * The PgElementSet of which to reduce the elements.
   */
	protected	PgElementSet			                m_elementSet;
  protected PwSimplify_IP             m_infoPanel;

  /**
   * Two rows indexed by edge number: row 0 is the first vertex, row 1 the second. Collapses
   * rewrite entries in place, and edges are never renumbered.
   */
  private	PiVector   		                    m_edgeList[];
  private PiVector                        m_index;				  // heap of edge numbers ordered by weight
	private PiVector                        m_location;			// position of each edge in the heap
	/**
	 * Cleared whenever computeMinimum recomputes the edge.
	 */
	private boolean                         m_isDenied[];	  // edge was rejected for collapsing
	private int                             m_maxIndex;	    // last element of the queue
	/**
	 * Equals (m_maxIndex − 1) / 2, and checkRelation is only called for positions up to it.
	 */
	private int                             m_lastNode;	    // last node in heap
	private PdVector                        m_minVector[];  // vector, giving the position of new vertex after collapsing
	private PdVector                        m_minValue; 	  // newly computed weight
	private int                             m_numEdges;

	protected	int				                      m_numEl;        // Number of simplified elements

	private PdMatrix                        m_quadMatrix[]; // qx = v  see Matrix for details we can now compute the error,
	private PdVector                        m_quadVector[]; // see PdVector for details  
	private PdVector                        m_quadScalar;		// area weighted sum of squared plane distances of adjacent elements

	private PiVector                        m_edgesAtVertex[]; 	   // edges incident to each vertex
	private PiVector                        m_edgesAtVertex2[]; 	 // edges of all elements around each vertex
	private PiVector                        m_elementsAtVertex[];  // save all connected elements to each vertex

	private boolean                           m_bKeepBoundary;     // Options: keep the boundary.

	private boolean                           m_bKeepMarkedVertices; // Options: marked vertices are locked

	private double			                      m_minInOut; 		       // value to check if new triangle is thin, default is 2
	private boolean                           m_bCheckAngles;      // Options: do not make triangles too thin.
	private boolean				                    m_bCheckNormals; 		 // Options: check the normal-angles

	private boolean	 			                    m_bForceSimplify;	   // if this option is disabled it can happen,
	                                                         // that not the desired number of elements is
                                                           // reached.

	private boolean                           m_bFlipEdges;			   // Options: flip edges (flag is only stored)

	private double			                      m_maxAngle;		       // variable for angle, default is 15 degree
	private boolean                           m_bBigNeighbourhood; // all elements with an edge in common
  private boolean				                    m_bShowNumTriangles = false;
	private PdVector                          m_vertex[];          // all vertices
	private PiVector                        	m_element[]; 		    // all elements
	private PiVector                        	m_neighbour[];		    // neighbours of elements
	private PdVector                        	m_elementNormal[]; 	 // list to save all normals
	private	int					                        m_numVF ;              // num vector fields
	private PgVectorField                     m_vectorField[];    // vector fields of mesh
	private boolean		                        m_hasVertexNormals;		  // true, if vertex normals are available
	private boolean		                        m_hasElementNormals;	  // true, if element normals are available
	private boolean                           m_hasVertexTextures;    // true, if vertex textures are available
	private PdVector                        	m_vertexTexture[];      // (u,v)
	private boolean                           m_hasElementTextures;   // true, if element textures are available
	private PdVector                          m_elementTexture[][];   // element texture (u,v)
	private boolean                           m_hasVertexColors;      // true, if vertex colors are available
	private Color                             m_vertexColor[];        // vertex colors

	private int			                          m_dimOfVertices;	 // used dimensions for the vertices
	private int						                    m_dimOfVectors;	   // used dimensions for the vectors
	private int			                          m_dimOfElements;	 // used dimensions for the elements

	private boolean		                  m_hasBoundary;		// true, if boundaries are available
	private int			                      m_numBnd;			    // number of boundaries
	private PiVector                    	m_bndList[];	    // list of boundaries

  private int			                        m_edgeNr;					// number of processing edge
  /**
   * [0] is the kept vertex P, [1] the removed vertex Q, and [2] the third corner of a triangle
   * removed by a collapse.
   */
  private int                           m_vertexIndex[] = new int[3];
  /**
   * The scratch fields below are shared by several methods, so these methods are not reentrant,
   * and a callee must not reuse a counter of its caller's running loop.
   */
  private double                        dLoc[] = new double[4];
  private int                           loopI, loopJ, loopK, loopL, loopM;
  private int                           size[] = new int[7];
  private int                           count[] = new int[3];
  private int                           index[] = new int[9];
  private boolean                       ceRemoveBnd, ceBndEdge;
  private PiVector                      ceBndInd, ceElement;
  private PiVector                      cnElNr = new PiVector();
  private PiVector                      cnOldElement;
  private PdVector                      cnNormal = new PdVector(0,0,1);
  private PdVector                      cnNor, cnVertexA, cnVertexB, cnVertexC, cnEdgeB, cnEdgeC;
  private PiVector                      cneElement;
  private PiVector                      reElement, reNeighbour;
  private boolean                       reDoubleEdge, reEdgeIsSaved;
  private PdMatrix                      cmA = new PdMatrix(3);
  private PdMatrix                      cmQ = new PdMatrix(3);
  private PdVector                      cmV = new PdVector(3);
  private PdVector                      cmQx = new PdVector(3);
  /**
   * Holds a percentage or an element count, depending on m_sliderType.
   */
  protected PuInteger									  m_targetNumber;

   /** Constant to signal percent-slider. */
  public static final	int		  PERCENT_SLIDER = 0;
  /** Constant to signal absolute-slider. */
  public static final int			ABSOLUTE_SLIDER = 1;

  /** Signal type of slider. */
  public	int			  m_sliderType = ABSOLUTE_SLIDER;
  /**
   * Both slider values are kept in step, and switching the type shows the stored value of the new
   * type.
   */
  private   int       m_percentSliderValue = 80;
  private   int       m_absoluteSliderValue = 0;

  private PgPointSet 					m_labelGeom = null;


  /**
   * get whether to check angles.
   */
  public boolean isEnabledCheckAngles() {
    return m_bCheckAngles;
  }

  /**
   * makes the tests, that new triangles are not too thin
   */
  private boolean checkNewElements() {
    // Uses (a + b − c) / c, with c the longest side of each triangle that survives with the moved
    // corner. That is 1 for equilateral, 0 for degenerate and 0.4 for sides 3, 4, 5. The collapse
    // is refused if any ratio is below m_minInOut.
    if (m_bCheckAngles && (m_dimOfElements == 3)) {
      // This loop uses the shared fields loopI and loopJ, so no call added inside it may use them.
      for (loopI = 0; loopI < 2; loopI++) {	// loops over two vertices of one edge
        size[0] = m_elementsAtVertex[m_vertexIndex[loopI]].getSize();
        for (loopJ = 0; loopJ < size[0]; loopJ++) {          // loops over all neighbouring elements
          cneElement = m_element[m_elementsAtVertex[m_vertexIndex[loopI]].m_data[loopJ]];
          if (!m_element[m_elementsAtVertex[m_vertexIndex[loopI]].m_data[loopJ]].hasTag(2)) { // skip deleted elements
            // Triangles containing the other endpoint vanish with the collapse and are not tested.
            if ((cneElement.m_data[0] != m_vertexIndex[(loopI + 1) % 2]) &&
              (cneElement.m_data[1] != m_vertexIndex[(loopI + 1) % 2]) && //don't check the neighbour elements,
              (cneElement.m_data[2] != m_vertexIndex[(loopI + 1) % 2])) { // because they are removed by the collapse
              if (cneElement.m_data[0] == m_vertexIndex[loopI]) {
                dLoc[0] = PdVector.dist(m_minVector[m_edgeNr], m_vertex[cneElement.m_data[1]]);
                dLoc[1] = PdVector.dist(m_minVector[m_edgeNr], m_vertex[cneElement.m_data[2]]);
                dLoc[2] = PdVector.dist(m_vertex[cneElement.m_data[1]], m_vertex[cneElement.m_data[2]]);
              }
              else if (cneElement.m_data[1] == m_vertexIndex[loopI]) {
                dLoc[0] = PdVector.dist(m_vertex[cneElement.m_data[0]], m_minVector[m_edgeNr]);
                dLoc[1] = PdVector.dist(m_vertex[cneElement.m_data[0]], m_vertex[cneElement.m_data[2]]);
                dLoc[2] = PdVector.dist(m_minVector[m_edgeNr], m_vertex[cneElement.m_data[2]]);
              }
              else {
                dLoc[0] = PdVector.dist(m_vertex[cneElement.m_data[0]], m_vertex[cneElement.m_data[1]]);
                dLoc[1] = PdVector.dist(m_vertex[cneElement.m_data[0]], m_minVector[m_edgeNr]);
                dLoc[2] = PdVector.dist(m_vertex[cneElement.m_data[1]], m_minVector[m_edgeNr]);
              }
              if ((dLoc[0] > dLoc[1]) && (dLoc[0] > dLoc[2])) {
                if ((dLoc[1] + dLoc[2] - dLoc[0]) / dLoc[0] < m_minInOut) {
                  return (false);
                }
              }
              else if (dLoc[1] > dLoc[2]) {
                if ((dLoc[0] + dLoc[2] - dLoc[1]) / dLoc[1] < m_minInOut) {
                  return (false);
                }
              }
              else {
                if ((dLoc[0] + dLoc[1] - dLoc[2]) / dLoc[2] < m_minInOut) {
                  return (false);
                }
              }
            }
          }
        }
      }
    }
    return (true);
  }

  /**
   * This function computes over all triangles the smallest value of
   * (sum of the two shorter sides - longest side) / longest side.
   * This value is stored in the variable m_minInOut
   */
  private void computeMinInOut() {
    // Lowers m_minInOut, set to 2 by prepare, to the smallest ratio over all triangles, so new
    // triangles may not be thinner than the thinnest existing one. Ratios never exceed 1.
    if (m_dimOfElements != 3) {
      return;
    }
    for (int i = 0; i < m_numEl; i++) {
      dLoc[0] = PdVector.dist(m_vertex[m_element[i].m_data[0]], m_vertex[m_element[i].m_data[1]]);
      dLoc[1] = PdVector.dist(m_vertex[m_element[i].m_data[0]], m_vertex[m_element[i].m_data[2]]);
      dLoc[2] = PdVector.dist(m_vertex[m_element[i].m_data[1]], m_vertex[m_element[i].m_data[2]]);
      if ((dLoc[0] > 1.0e-10) && (dLoc[1] > 1.0e-10) &&
        (dLoc[2] > 1.0e-10)) {
        if ((dLoc[0] > dLoc[1]) && (dLoc[0] > dLoc[2])) {
          dLoc[3] = (dLoc[1] + dLoc[2] - dLoc[0]) / dLoc[0];
        }
        else if (dLoc[1] > dLoc[2]) {
          dLoc[3] = (dLoc[0] + dLoc[2] - dLoc[1]) / dLoc[1];
        }
        else {
          dLoc[3] = (dLoc[0] + dLoc[1] - dLoc[2]) / dLoc[2];
        }
        if (dLoc[3] < m_minInOut) {
          m_minInOut = dLoc[3];
        }
      }
      else { // degenerate edge because of a double vertex
        m_minInOut = 0;
      }
    }
  }

  /**
   * prepares the set (fetch, copy, boundary, neighbour).
   */
  protected boolean prepare() {
    // Builds all working data for one run: adjacency lists, quadrics, edge weights and the heap.
    // It returns false for a missing or empty set, and simplify then stops.
    if (m_elementSet == null) { //set exist ?
      return false;
    }
    m_numEl = m_elementSet.getNumElements(); //get number of elements
    if (m_numEl == 0) {
      return false;
    }
    if (m_elementSet.getNeighbours() == null) {
      m_elementSet.makeNeighbour(); //make neighbour if neccessary
    }

    /** get the data from the element set */
    m_vertex = m_elementSet.getVertices(); //get vertices
    m_element = m_elementSet.getElements(); //get elements
    m_neighbour = m_elementSet.getNeighbours(); //get neighbours

    m_numVF = m_elementSet.getNumVectorFields(); //get and init vectorfields
    if (m_numVF > 0) {
      m_vectorField = new PgVectorField[m_numVF];
      for (int i = 0; i < m_numVF; i++) {
        m_vectorField[i] = m_elementSet.getVectorField(i);
      }
    }

    m_hasVertexTextures = m_elementSet.hasVertexTextures(); //check for vertex textures
    if (m_hasVertexTextures) {
      m_vertexTexture = m_elementSet.getVertexTextures();
    }
    m_hasElementTextures = m_elementSet.hasElementTextures(); //check for element textures
    if (m_hasElementTextures) {
      m_elementTexture = m_elementSet.getElementTextures();
    }

    m_hasVertexColors = m_elementSet.hasVertexColors(); //check for vertex colors
    if (m_hasVertexColors) {
      m_vertexColor = m_elementSet.getVertexColors();
    }

    m_hasVertexNormals = m_elementSet.hasVertexNormals(); //check for vertex normals
    m_hasElementNormals = m_elementSet.hasElementNormals(); //check for element normals
    // Element normals are made only to read them here, and are removed again if the set had none,
    // so its flags stay as found.
    if (!m_hasElementNormals) {
      m_elementSet.makeElementNormals(); //make them if neccesary
    }
    m_elementNormal = m_elementSet.getElementNormals(); //get element normals
    if (!m_hasElementNormals) {
      m_elementSet.removeElementNormals(); //remove them if neccesary
    }

    m_dimOfVertices = m_elementSet.getDimOfVertices(); //get dimensions
    m_dimOfVectors = m_elementSet.getDimOfVectors();
    m_dimOfElements = m_elementSet.getDimOfElements();

    m_hasBoundary = m_elementSet.hasBoundary(); //get boundary data
    m_numBnd = m_elementSet.getNumBoundaries();
    if (m_hasBoundary) {
      m_bndList = new PiVector[m_numBnd];
      PgBndPolygon boundaries[] = m_elementSet.getBoundaries(); //get boundaries
      for (int i = 0; i < m_numBnd; i++) {
        // Boundaries are copied, trimmed to their vertex count and keep tag 2. Collapses edit
        // these copies until simplify writes them back.
        m_bndList[i] = PiVector.copyNew(boundaries[i].getVertexInd());
        m_bndList[i].setSize(boundaries[i].getNumVertices());
        if (boundaries[i].hasTag(2)) {
          m_bndList[i].setTag(2); //save tags
        }
      }
    }

    /** make some pre-definitions */
    int numVertices = m_elementSet.getNumVertices();
    cnNor = new PdVector(m_dimOfVectors);
    cnEdgeB = new PdVector(m_dimOfVertices);
    cnEdgeC = new PdVector(m_dimOfVertices);

    // The angle bound restarts at 15 each run, and the forced mode may widen it during a run.
    m_maxAngle = 15; //maximum angle

    PgElementEdge[] edgeList = m_elementSet.getEdgeList();
    m_numEdges = edgeList.length;
    m_edgeList = PiVector.realloc(m_edgeList, 2, m_numEdges);
    m_minVector = new PdVector[m_numEdges];
    m_minValue = new PdVector(m_numEdges);
    m_isDenied = new boolean[m_numEdges];
    m_quadMatrix = new PdMatrix[numVertices];
    m_quadVector = new PdVector[numVertices];
    m_quadScalar = new PdVector(numVertices);

    /** now the list for the edges around one vertex is built */
    m_edgesAtVertex = new PiVector[numVertices];
    // Per-vertex edge lists start with capacity 6, double when full and are trimmed at the end.
    // Every edge appears in the lists of both its vertices.
    PiVector.realloc(m_edgesAtVertex, numVertices, 6);
    PiVector index = new PiVector(numVertices);
    index.setConstant(0); //the extra-vector is used as an index
    int size1;
    int firstVertexInd, secondVertexInd;
    PgElementEdge pge;
    for (int i = 0; i < m_numEdges; i++) {
      m_isDenied[i] = false; //set all denied[]-variables to false
      pge = edgeList[i]; //get edge
      firstVertexInd = pge.getEdgeInd(0); //get first vertex index
      secondVertexInd = pge.getEdgeInd(1); //get second vertex index

      m_edgeList[0].m_data[i] = firstVertexInd; //store vertices of edge
      m_edgeList[1].m_data[i] = secondVertexInd;

      size1 = m_edgesAtVertex[firstVertexInd].getSize(); //current capacity of list
      if (index.m_data[firstVertexInd] == size1) {
        m_edgesAtVertex[firstVertexInd].setSize(2 * size1);
      }
      m_edgesAtVertex[firstVertexInd].m_data[index.m_data[firstVertexInd]++] = i;
      size1 = m_edgesAtVertex[secondVertexInd].getSize();
      if (index.m_data[secondVertexInd] == size1) {
        m_edgesAtVertex[secondVertexInd].setSize(2 * size1);
      }
      m_edgesAtVertex[secondVertexInd].m_data[index.m_data[secondVertexInd]++] = i;
    }
    for (int i = 0; i < numVertices; i++) { //shrink to actual number of edges
      m_edgesAtVertex[i].setSize(index.m_data[i]);
    }

    /** now the list for all elements around one vertex is built */
    m_elementsAtVertex = new PiVector[numVertices];
    PiVector.realloc(m_elementsAtVertex, numVertices, 6);
    index.setConstant(0); //the extra-vector is used as an index
    int vertNum, elSize;
    for (int i = 0; i < m_numEl; i++) {
      elSize = m_element[i].getSize();
      for (int j = 0; j < elSize; j++) {
        vertNum = m_element[i].m_data[j]; //get vertex number of element
        size1 = m_elementsAtVertex[vertNum].getSize();
        if (index.m_data[vertNum] == size1) { //list is full, double its capacity
          m_elementsAtVertex[vertNum].setSize(2 * size1);
        }
        m_elementsAtVertex[vertNum].m_data[index.m_data[vertNum]++] = i;
      }
    }
    for (int i = 0; i < numVertices; i++) { //realloc list
      m_elementsAtVertex[i].setSize(index.m_data[i]);
    }

    // Extended edge lists exist only with the big neighbourhood, which setEnabledCheckAngles
    // switches with the angle check.
    if (m_bBigNeighbourhood) {
      generateEdgesAtVertex2();
    }

    // markBoundary runs before computeMinimum, which reads vertex tag 14.
    m_elementSet.markBoundary(); //mark boundary

    if (m_dimOfVertices == 3) { //compute initial quadrics
      m_quadMatrix = PdMatrix.realloc(null, numVertices, 3, 3);
      PdVector.realloc(m_quadVector, numVertices, 3);
      for (int i = 0; i < numVertices; i++) {
        computeQuadric(i);
      }
    }
    // The m_minVector entries must exist before computeMinimum fills them.
    PdVector.realloc(m_minVector, m_numEdges, m_dimOfVertices);
    for (int i = 0; i < m_numEdges ; i++) { // initialize the queue
      computeMinimum(i);  // insert 'm_numEdges' vertex pairs into the minheap
    }

    // Min-heap of edge numbers keyed by m_minValue. The extra slot holds −1 as a sentinel, so
    // checkRelation can read child 2n+2 of the last internal node. With 6 edges, m_maxIndex is 5,
    // m_lastNode is 2, and its children are slots 5 and 6.
    m_index = new PiVector(m_numEdges + 1);
		m_location = new PiVector(m_numEdges);
    m_maxIndex = m_numEdges - 1;
    m_lastNode = (m_maxIndex - 1) / 2;
    for (int i = 0; i < m_numEdges ; i++) { // see above, still initializing the node and location arrays
      m_index.m_data[i] = i; // every weight is seen as a node of the heap
      m_location.m_data[i] = i; // for every weight its position in the heap is memorised
    }

    m_index.m_data[m_maxIndex + 1] = -1;
    // Bottom-up heapify from the last internal node to the root; the field m_lastNode keeps its
    // value.
    for (int node = m_lastNode; node > -1; node--) {
      checkRelation(node);
    }
    // Reset every run; 2 exceeds any possible ratio, so computeMinInOut starts without a bound.
    m_minInOut = 2; // m_minInOut is needed if m_bCheckAngles is true

    if (m_bCheckAngles) {
      computeMinInOut();
    }
	  return true;
  }

  /**
   * set whether to keep the boundary untouched.
   */
  public void setEnabledKeepBoundary(boolean keep) {
    m_bKeepBoundary = keep;
  }

  /**
   * set whether to force simplifying
   */
  public void setEnabledForceSimplify(boolean force) {
    m_bForceSimplify = force;
  }

  /**
   * updates the slider
   */
  public void updateSlider() {
    if (m_elementSet != null) {
      int number = m_elementSet.getNumElements();
      // Integer arithmetic: 1000 elements at 80 percent gives 800. The count ranges from 2 to the
      // current number, with a page step of a tenth.
      m_absoluteSliderValue = number * m_percentSliderValue / 100;
      if (m_sliderType == ABSOLUTE_SLIDER) {
        m_targetNumber.setDefBounds(2, number, 1, number / 10);
        m_targetNumber.setDefValue(m_absoluteSliderValue);
      } else {
        m_targetNumber.setDefBounds(1, 100, 1, 10);
        m_targetNumber.setDefValue(m_percentSliderValue);
      }
      m_targetNumber.init();
    }
  }

  /**
   * set wether to flip edges
   */
  public void setEnabledFlipEdges(boolean flip) {
    m_bFlipEdges= flip;
  }

  /**
   * Set type of slider: ABSOLUTE_SLIDER or PERCENT_SLIDER.
   */
  public void setSliderType(int type) {
    if (m_sliderType == type) {
      return;
    }
    if (type == ABSOLUTE_SLIDER) {
      m_sliderType = type;
      int	number = m_elementSet.getNumElements();
      m_targetNumber.setDefBounds(2, number, 1, number / 10);
      m_targetNumber.setDefValue(m_absoluteSliderValue);
      m_targetNumber.init();
    }
    if (type == PERCENT_SLIDER) {
      m_sliderType = type;
      m_targetNumber.setDefBounds(1, 100, 1, 10);
      m_targetNumber.setDefValue(m_percentSliderValue);
      m_targetNumber.init();
    }
  }

  /**
   * removes an edge from the element set
   */
  private void removeEdge() {

    // Collapses edge m_edgeNr. Vertex m_vertexIndex[1] (Q) merges into m_vertexIndex[0] (P), which
    // moves to m_minVector[m_edgeNr]. On a mesh not made of triangles, polygons may lose corners
    // and their sizes differ, so the element dimension becomes −1.
    if (m_dimOfElements != -1 && m_dimOfElements != 3) {
      /** now surface has not the right type */
      m_elementSet.setDimOfElements( -1);
      m_dimOfElements = -1;
    }

    /** change the variables, to get a bnd-vertex at the position*/
    if (m_vertex[m_vertexIndex[1]].hasTag(14)) {
      replaceBndVertex(m_vertexIndex[1], m_vertexIndex[0]);
    }
    if (m_vertex[m_vertexIndex[1]].hasTag(14) || m_vertex[m_vertexIndex[0]].hasTag(14)) {
      m_minVector[m_edgeNr].setTag(14);
    }
	  
    /** if the surface has a texture or vertex- or element vectors, 
     *  the values must be "computed" */
    if (m_hasElementTextures || m_hasVertexTextures || m_hasVertexColors 
        || m_numVF > 0) {
      // These are the attribute blending weights: dLoc[0] is the share of the distance to P. P's
      // value is later weighted by dLoc[1] and Q's by dLoc[0], so the nearer endpoint dominates. A
      // point 1 from P and 3 from Q gives 0.25 and 0.75. If both endpoints sit at the new point,
      // each weight is 0.5.
      dLoc[0] = PdVector.dist(m_minVector[m_edgeNr], m_vertex[m_vertexIndex[0]]);
      dLoc[1] = PdVector.dist(m_minVector[m_edgeNr], m_vertex[m_vertexIndex[1]]);
      if (dLoc[0] + dLoc[1] > 1.0e-10) {
        dLoc[0] = dLoc[0] / (dLoc[0] + dLoc[1]);
        dLoc[1] = 1 - dLoc[0];
      }
      else {
        dLoc[0] = 0.5;
        dLoc[1] = 0.5;
      }
    }

    /** change the vertex-number for all adjacent elements[0] of primary vertex(Q) to vertex(P) */
    size[0] = m_elementsAtVertex[m_vertexIndex[1]].getSize();
    for (loopI = 0; loopI < size[0]; loopI++) {
      index[1] = m_elementsAtVertex[m_vertexIndex[1]].m_data[loopI];
      if (!(m_element[index[1]].hasTag(2))) {
        reElement = m_element[index[1]];
        size[1] = reElement.getSize();
        for (loopJ = 0; loopJ < size[1]; loopJ++) {
          if (reElement.m_data[loopJ] == m_vertexIndex[1]) {
            reElement.m_data[loopJ] = m_vertexIndex[0];

            /** if element must be deleted ? */
            if ( (reElement.m_data[(loopJ + 1) % size[1]] == m_vertexIndex[0]) ||
                 (reElement.m_data[ (loopJ - 1 + size[1]) % size[1]] ==
                  m_vertexIndex[0])) {
              if (size[1] < 4) {
                /** save data */
                if (reElement.m_data[ (loopJ + 1) % size[1]] == m_vertexIndex[0]) {
                  // For a vanishing triangle, the neighbours across its two other sides and its
                  // third corner R are recorded before it is dropped.
                  index[2] = m_neighbour[index[1]].m_data[loopJ]; /** neighbour1 */
                  index[3] = m_neighbour[index[1]].m_data[ (loopJ + 1) % size[1]]; /** neighbour2 */
                  m_vertexIndex[2] = reElement.m_data[ (loopJ + 2) % size[1]]; /** vertex Q+2 */
                }
                else {
                  index[2] = m_neighbour[index[1]].m_data[ (loopJ - 1 + size[1]) %
                      size[1]];
                  index[3] = m_neighbour[index[1]].m_data[loopJ];
                  m_vertexIndex[2] = reElement.m_data[ (loopJ + 1) % size[1]];
                }
                /** change neighbourindex for neighbours */
                if (index[2] != -1) {
                  reNeighbour = m_neighbour[index[2]];
                  size[2] = reNeighbour.getSize();
                  for (loopK = 0; loopK < size[2]; loopK++) {
                    if (reNeighbour.m_data[loopK] == index[1]) {
                      reNeighbour.m_data[loopK] = index[3];
                    }
                  }
                }
                if (index[3] != -1) {
                  reNeighbour = m_neighbour[index[3]];
                  size[2] = reNeighbour.getSize();
                  for (loopK = 0; loopK < size[2]; loopK++) {
                    if (reNeighbour.m_data[loopK] == index[1]) {
                      reNeighbour.m_data[loopK] = index[2];
                    }
                  }
                }
                // With no neighbour on either side, both remaining sides were boundary. Merging R
                // into P in the boundary lists keeps them consistent.
                if ((index[2] == -1) && (index[3] == -1)) { // the element is a boundary-element with one side
                  replaceBndVertex(m_vertexIndex[2], m_vertexIndex[0]);
                }
                /** mark element as deleted */
                m_element[index[1]].setTag(2);

                /** decrement numElements */
                m_numEl--;

                /** set position of element which must be deleted */
                size[2] = m_elementsAtVertex[m_vertexIndex[2]].getSize();
                // The triangle is taken out of R's element list by shifting the tail left. P's
                // list is cleaned after the loop, and Q's list is emptied.
                for (loopK = 0; loopK < size[2]; loopK++) {
                  if (m_elementsAtVertex[m_vertexIndex[2]].
                      m_data[loopK] == index[1]) {
                    index[4] = loopK;
                  }

                }
                for (loopK = index[4]; loopK < size[2] - 1; loopK++) {
                  m_elementsAtVertex[m_vertexIndex[2]].
                      m_data[loopK] = m_elementsAtVertex[m_vertexIndex[2]].
                      m_data[loopK + 1];
                }
                m_elementsAtVertex[m_vertexIndex[2]].setSize(size[2] - 1);

              }
              else {

                /** determine which number we must delete */
                if (reElement.m_data[ (loopJ + 1) % size[1]] == m_vertexIndex[0]) {
                  index[4] = (loopJ - 1 + size[1]) % size[1]; /** position in element */
                }
                else {
                  index[4] = (loopJ - 2 + size[1]) % size[1]; /** position in element */
                }
                reNeighbour = m_neighbour[index[1]];
                size[2] = reNeighbour.getSize();
                for (loopK = index[4]; loopK < size[2] - 1; loopK++) {
                  reNeighbour.m_data[loopK] = reNeighbour.m_data[loopK + 1];
                }

                if ( (loopJ == 0) || ( (loopJ == 1) && (index[4] == size[1] - 1))) {
                  loopM = reNeighbour.m_data[0]; //last element
                  for (loopK = 0; loopK < size[2] - 1; loopK++) {
                    reNeighbour.m_data[loopK] = reNeighbour.m_data[loopK + 1];
                  }
                  reNeighbour.m_data[size[2] - 2] = loopM;
                }
                size[2] = reElement.getSize();
                for (loopK = loopJ; loopK < size[2] - 1; loopK++) {
                  reElement.m_data[loopK] = reElement.m_data[loopK + 1];
                }
                /** delete texture entries */
                if (m_hasElementTextures) {
                  // The element texture keeps one coordinate per corner, so it is rebuilt one
                  // shorter. The merged corner is blended from P's and Q's coordinates with the
                  // same weights.
                  PdVector hilf[] = m_elementTexture[index[1]];
                  PdVector hilf2[] = new PdVector[size[1] - 1];
                  if (reElement.m_data[ (loopJ + 1) % size[1]] ==
                      m_vertexIndex[0]) { //change element and neighbour list
                    for (loopK = 0; loopK < loopJ; loopK++) {
                      hilf2[loopK] = hilf[loopK];
                    }
                    for (loopK = loopJ + 1; loopK < size[1] - 1; loopK++) {
                      hilf2[loopK] = hilf[loopK + 1];
                    }
                    hilf2[loopJ % (size[1] - 1)] = PdVector.blendNew(dLoc[0], hilf[loopJ], dLoc[1], hilf[ (loopJ + 1) % size[1]]);
                  }
                  else {
                    for (loopK = 0; loopK < loopJ - 1; loopK++) {
                      hilf2[loopK] = hilf[loopK];
                    }
                    for (loopK = loopJ; loopK < size[1] - 1; loopK++) {
                      hilf2[loopK] = hilf[loopK + 1];
                    }
                    hilf2[ (loopJ - 2 + size[1]) % (size[1] - 1)] = PdVector.blendNew(dLoc[0], hilf[loopJ], dLoc[1], hilf[ (loopJ - 1 + size[1]) % size[1]]);
                  }

                  m_elementTexture[index[1]] = hilf2;
                }
                size[1] -= 1;
                reElement.setSize(size[1]);
                reNeighbour.setSize(size[1]);
              }
            }
            else {
              // An element with Q but not P now contains P and is appended to P's list. Elements
              // deleted meanwhile are filtered out after the loop.
              size[2] = m_elementsAtVertex[m_vertexIndex[0]].getSize(); //realloc list
              m_elementsAtVertex[m_vertexIndex[0]].setSize(size[2] + 1);
              m_elementsAtVertex[m_vertexIndex[0]].m_data[size[2]] = index[1];
            }
          } //jump to next vertex in element
        }
      }
    }

    // P's vertex texture, colour and vertex-based vector fields become the weighted blend of P and
    // Q.
    if (m_hasVertexTextures) { //change vertex texture coordinates
      m_vertexTexture[m_vertexIndex[0]].blend(dLoc[1], m_vertexTexture[m_vertexIndex[0]],
											  dLoc[0], m_vertexTexture[m_vertexIndex[1]]);
    }
	
	  if (m_hasVertexColors) { //blend the colors of the two vertices
      m_vertexColor[m_vertexIndex[0]] = PdColor.blend(dLoc[1], m_vertexColor[m_vertexIndex[0]], dLoc[0],
                                                      m_vertexColor[m_vertexIndex[1]]);
	  }
	
    for (loopI = 0; loopI < m_numVF; loopI++) { //change vertex vectorfields
      if (m_vectorField[loopI].getBasedOn() == 0) {
        m_vectorField[loopI].getVector(m_vertexIndex[0]).
            blend(dLoc[1],
                  m_vectorField[loopI].getVector(m_vertexIndex[0]),
                  dLoc[0], m_vectorField[loopI].getVector(m_vertexIndex[1]));
      }
    }
    // P takes the new position object. Q drops out of every element listed for it.
    m_vertex[m_vertexIndex[0]] = m_minVector[m_edgeNr]; //set new vertex
    count[1] = 0;
    size[0] = m_elementsAtVertex[m_vertexIndex[0]].getSize();
    for (loopI = 0; loopI < size[0]; loopI++) { //remove deleted elements
      if (! (m_element[m_elementsAtVertex[m_vertexIndex[0]].m_data[loopI]].hasTag(2))) {
        m_elementsAtVertex[m_vertexIndex[0]].m_data[count[1]++] = m_elementsAtVertex[m_vertexIndex[0]].m_data[loopI];
      }
    }
    m_elementsAtVertex[m_vertexIndex[0]].setSize(count[1]);
    m_elementsAtVertex[m_vertexIndex[1]].setSize(0);
    /** now the neighbour-, edgesAtVertex- and quad-matrices must be changed */
    count[1] = 0;
    size[0] = m_edgesAtVertex[m_vertexIndex[0]].getSize();
    size[1] = m_edgesAtVertex[m_vertexIndex[1]].getSize();
    // This is the capacity for the merged list. The edge P–Q is in both lists, hence the −1, and
    // the final size is set once duplicates are dropped.
    m_edgesAtVertex[m_vertexIndex[0]].setSize(size[0] + size[1] - 1);
    for (loopI = 0; loopI < size[0]; loopI++) {
      index[7] = m_edgesAtVertex[m_vertexIndex[0]].m_data[loopI];

      //delete entry of edge which has the m_vertexIndex[1] as end or startpoint
      if ( (m_edgeList[1].m_data[index[7]] == m_vertexIndex[1])) {
        if (m_location.m_data[index[7]] != -1) {
          deleteValue(m_location.m_data[index[7]]);
        }
      }
      else {
        m_edgesAtVertex[m_vertexIndex[0]].m_data[count[1]++] = index[7];
      }
    }

    for (loopI = 0; loopI < size[1]; loopI++) {
      index[7] = m_edgesAtVertex[m_vertexIndex[1]].m_data[loopI];
      // Q's edges move to P, except the one whose first vertex is already P.
      if (m_edgeList[0].m_data[index[7]] != m_vertexIndex[0]) {
        if (m_edgeList[0].m_data[index[7]] == m_vertexIndex[1]) {
          m_edgeList[0].m_data[index[7]] = m_vertexIndex[0]; //start at new vertex
        }
        else {
          // When Q was the second vertex, the smaller of P and the other end goes first, so the
          // row-by-row duplicate test matches the same pair.
          if (m_vertexIndex[0] > m_edgeList[0].m_data[index[7]]) {
            m_edgeList[1].m_data[index[7]] = m_vertexIndex[0]; //end at new vertex
          }
          else {
            m_edgeList[1].m_data[index[7]] = m_edgeList[0].m_data[index[7]];
            m_edgeList[0].m_data[index[7]] = m_vertexIndex[0];
          }
        }
        /** prevent loops in edgesAtVertex[] */
        reDoubleEdge = false;

        // Edges Q–R and P–R become the same pair after renaming. The copy from Q leaves the heap
        // and R's edge list instead of joining P's.
        for (loopJ = 0; loopJ < count[1]; loopJ++) {
          if ( (m_edgeList[0].m_data[index[7]] ==
                m_edgeList[0].
                m_data[m_edgesAtVertex[m_vertexIndex[0]].m_data[loopJ]]) &&
              (m_edgeList[1].m_data[index[7]] ==
               m_edgeList[1].
               m_data[m_edgesAtVertex[m_vertexIndex[0]].m_data[loopJ]])) {
            reDoubleEdge = true;
          }
        }
        if (! (reDoubleEdge)) {
          /** proceed */
          m_edgesAtVertex[m_vertexIndex[0]].m_data[count[1]++] = index[7];
        }
        else {
          /** remove the duplicate edge from the heap */
          deleteValue(m_location.m_data[index[7]]);

          if (m_edgeList[0].m_data[index[7]] == m_vertexIndex[0]) {
            /** remove the duplicate edge from the edge list of its other vertex */
            count[0] = 0;
            size[2] = m_edgesAtVertex[m_edgeList[1].m_data[index[7]]].
                getSize();
            for (loopK = 0; loopK < size[2]; loopK++) {
              if (m_edgesAtVertex[m_edgeList[1].m_data[index[7]]].
                  m_data[loopK] != index[7]) {
                m_edgesAtVertex[m_edgeList[1].m_data[index[7]]].
                    m_data[count[0]++] =
                    m_edgesAtVertex[m_edgeList[1].m_data[index[7]]].
                    m_data[loopK];
              }
            }

            m_edgesAtVertex[m_edgeList[1].m_data[index[7]]].setSize(size[2] -
                1);

          }
          else { // change entry and reallock
            count[0] = 0;
            size[2] = m_edgesAtVertex[m_edgeList[0].m_data[index[7]]].
                getSize();
            for (loopK = 0; loopK < size[2]; loopK++) {
              if (m_edgesAtVertex[m_edgeList[0].m_data[index[7]]].
                  m_data[loopK] != index[7]) {
                m_edgesAtVertex[m_edgeList[0].m_data[index[7]]].
                    m_data[count[0]++] =
                    m_edgesAtVertex[m_edgeList[0].m_data[index[7]]].
                    m_data[loopK];
              }
            }

            m_edgesAtVertex[m_edgeList[0].m_data[index[7]]].setSize(size[2] -
                1);
          }
        }
      }
    }
    m_edgesAtVertex[m_vertexIndex[0]].setSize(count[1]);
    m_edgesAtVertex[m_vertexIndex[1]].setSize(0);

    // With either check on, quadrics are rebuilt from the current geometry for P and every vertex
    // joined to P, since normals may have been rewritten. Otherwise Q's quadric is added into P's,
    // keeping the planes of both.
    if (m_bCheckNormals || m_bCheckAngles) {
      computeQuadric(m_vertexIndex[0]);
      size[0] = m_edgesAtVertex[m_vertexIndex[0]].getSize();
      for (loopI = 0; loopI < size[0]; loopI++) {
        if (m_edgeList[0].m_data[m_edgesAtVertex[m_vertexIndex[0]].m_data[loopI]] == m_vertexIndex[0]) {
          computeQuadric(m_edgeList[1].m_data[m_edgesAtVertex[m_vertexIndex[0]].m_data[loopI]]); //recompute for neighbour vertex
        }
        else {
          computeQuadric(m_edgeList[0].m_data[m_edgesAtVertex[m_vertexIndex[0]].m_data[loopI]]); //recompute for neighbour vertex
        }
      }
    }
    else {
      if (m_dimOfVertices == 3) {
        m_quadMatrix[m_vertexIndex[0]].add(m_quadMatrix[m_vertexIndex[1]]);
        m_quadVector[m_vertexIndex[0]].add(m_quadVector[m_vertexIndex[1]]);
        m_quadScalar.m_data[m_vertexIndex[0]] += m_quadScalar.m_data[m_vertexIndex[1]];
      }
    }
    // Without the big neighbourhood only edges at P need new weights.
    if (!m_bBigNeighbourhood) {
      size[0] = m_edgesAtVertex[m_vertexIndex[0]].getSize(); //recompute weights
      for (loopI = 0; loopI < size[0]; loopI++) {
        if (m_location.m_data[m_edgesAtVertex[m_vertexIndex[0]].m_data[loopI]] != -1) {
          computeMinimum(m_edgesAtVertex[m_vertexIndex[0]].m_data[loopI]);
          valueChanged(m_location.m_data[m_edgesAtVertex[m_vertexIndex[0]].m_data[loopI]]);
        }
      }
      return;
    }

    /** now the extended edge lists must be updated */
    size[0] = m_edgesAtVertex2[m_vertexIndex[0]].getSize();
    size[1] = m_edgesAtVertex2[m_vertexIndex[1]].getSize();
    m_edgesAtVertex2[m_vertexIndex[0]].setSize(size[0] + size[1]);
    count[1] = 0;
    for (loopI = 0; loopI < size[0]; loopI++) {
      index[5] = m_edgesAtVertex2[m_vertexIndex[0]].m_data[loopI];
      // delete neighbour edge from edgesAtVertex2 list(vertexindex1 and vertexindex2)
      if ( (! (m_edgeList[0].m_data[index[5]] == m_vertexIndex[1] &&
               m_edgeList[1].m_data[index[5]] == m_vertexIndex[0])) &&
          (! (m_edgeList[0].m_data[index[5]] == m_vertexIndex[0] &&
              m_edgeList[1].m_data[index[5]] == m_vertexIndex[1])) &&
          (m_location.m_data[index[5]] != -1)) {
        m_edgesAtVertex2[m_vertexIndex[0]].m_data[count[1]++] = index[5];
      }

    }
    for (loopI = 0; loopI < size[1]; loopI++) {
      index[5] = m_edgesAtVertex2[m_vertexIndex[1]].m_data[loopI];
      // all remaining edges which are not the top- or bottom-edge
      if ( (! (m_edgeList[0].m_data[index[5]] == m_vertexIndex[0] &&
               m_edgeList[1].m_data[index[5]] == m_vertexIndex[1]))
          && (! (m_edgeList[0].m_data[index[5]] == m_vertexIndex[1] &&
                 m_edgeList[1].m_data[index[5]] == m_vertexIndex[0]))) {
        reEdgeIsSaved = false;
        for (loopK = 0; loopK < count[1]; loopK++) {
          if (m_edgesAtVertex2[m_vertexIndex[0]].m_data[loopK] == index[5]) {
            reEdgeIsSaved = true;
            break;
          }
        }

        // save element if it is not already set
        if (!reEdgeIsSaved && (m_location.m_data[index[5]] != -1)) {
          m_edgesAtVertex2[m_vertexIndex[0]].m_data[count[1]++] = index[5];
        }

      }
    }
    m_edgesAtVertex2[m_vertexIndex[0]].setSize(count[1]);
    m_edgesAtVertex2[m_vertexIndex[1]].setSize(0);
    size[2] = m_edgesAtVertex2[m_vertexIndex[0]].getSize();
    // Every surviving edge in P's extended list gets a new weight and, through computeMinimum, a
    // cleared denial flag.
    for (loopI = 0; loopI < size[2]; loopI++) {
      index[5] = m_edgesAtVertex2[m_vertexIndex[0]].m_data[loopI];
      if (m_location.m_data[index[5]] != -1) {
        computeMinimum(index[5]);
        valueChanged(m_location.m_data[index[5]]);
      }
    }
    size[2] = m_edgesAtVertex2[m_vertexIndex[0]].getSize();
    // Each corner of the elements around those edges has its extended list purged of edges out of
    // the heap and gains the edge if missing. Later collapses there then recompute it.
    for (loopI = 0; loopI < size[2]; loopI++) {
      index[5] = m_edgesAtVertex2[m_vertexIndex[0]].m_data[loopI];
      if (m_location.m_data[index[5]] != -1) {
        for (loopM = 0; loopM < 2; loopM++) {
          size[3] = m_elementsAtVertex[m_edgeList[loopM].m_data[index[5]]].
              getSize();
          for (loopJ = 0; loopJ < size[3]; loopJ++) {
            index[1] = m_elementsAtVertex[m_edgeList[loopM].m_data[index[5]]].
                m_data[loopJ];
            reElement = m_element[index[1]];
            if (!m_element[index[1]].hasTag(2)) {
              size[4] = reElement.getSize();
              for (loopK = 0; loopK < size[4]; loopK++) {
                count[0] = 0;
                reEdgeIsSaved = false;
                size[5] = m_edgesAtVertex2[reElement.m_data[loopK]].getSize();
                for (loopL = 0; loopL < size[5]; loopL++) {
                  index[6] = m_edgesAtVertex2[reElement.m_data[loopK]].
                      m_data[loopL];
                  if (m_location.m_data[index[6]] != -1) {
                    m_edgesAtVertex2[reElement.m_data[loopK]].
                        m_data[count[0]++] = index[6];
                    if (index[5] == index[6]) {
                      reEdgeIsSaved = true;
                    }
                  }
                }
                if (!reEdgeIsSaved) {
                  m_edgesAtVertex2[reElement.m_data[loopK]].setSize(count[0] +
                      1);
                  m_edgesAtVertex2[reElement.m_data[loopK]].
                      m_data[count[0]] = index[5];
                }
                else {
                  m_edgesAtVertex2[reElement.m_data[loopK]].setSize(count[0]);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Callback method, will be called if some object has changed.
   * @returns true if update was successful.
   */
  public boolean update(Object event) {
    // ignore updates while this workshop is sending an update
    if((event != null) && (isUpdateSender() == true)) {
      // Events arriving while this workshop itself sends an update are not handled again.
      return super.update(null);
    }
    if(event == this) {
      if (m_bShowNumTriangles && m_labelGeom!=null) {
        m_labelGeom.setName(m_elementSet.getNumElements() + " " + PsConfig.getMessage(54464));
      }
      // The label update would come back here, and the sender flag makes that call pass straight
      // on.
      setUpdateSender(true);
      if (m_labelGeom!=null)
        m_labelGeom.update(m_labelGeom);
      setUpdateSender(false);
      return super.update(this);
    }
    if(event == m_targetNumber) {
      if(m_sliderType == PERCENT_SLIDER) {
        if(m_targetNumber.getValue() == m_percentSliderValue) {
          return true;
        }
        m_percentSliderValue = m_targetNumber.getValue();
        // 45 percent of 1000 elements gives 450.
        m_absoluteSliderValue = m_elementSet.getNumElements() * m_percentSliderValue / 100;
      }
      else if(m_sliderType == ABSOLUTE_SLIDER) {
        if(m_targetNumber.getValue() == m_absoluteSliderValue) {
          return true;
        }
        m_absoluteSliderValue = m_targetNumber.getValue();
        int number = m_elementSet.getNumElements();
        // Integer division rounds down: 799 of 1000 elements gives 79 percent.
        m_percentSliderValue = 100 * m_absoluteSliderValue / number;
      }
      return true;
    }
    return super.update(event);
  }

  /**
   * set wether to check normals
   */
  public void setEnabledCheckNormals(boolean normals) {
    if (m_elementSet.getDimOfVertices() != 3) {
      PsDebug.warning("normals are disabled if dimOfVertices!=3.");
      m_bCheckNormals = false;
      return;
    }
    m_bCheckNormals = normals;
  }

  /**
   * replaces vertexNumber of Q to vertexNumber of P
   */
  private void replaceBndVertex(int old, int newInd) {

    // Renames old to newInd in every live boundary list and squeezes consecutive repeats: 4, 7, 9,
    // 4 with 7 → 9 becomes 4, 9, 4. A list left with fewer than two entries is tagged 2 and
    // ignored from then on.
    if (!m_hasBoundary) {
      return;
    }
    for (loopK = 0; loopK < m_numBnd; loopK++) {
      if (!m_bndList[loopK].hasTag(2)) {
        size[6] = m_bndList[loopK].getSize();
        index[8] = -1;
        count[2] = 0;
        for (loopL = 0; loopL < size[6]; loopL++) {
          if (m_bndList[loopK].m_data[loopL] == old) {
            m_bndList[loopK].m_data[loopL] = newInd;
          }
          if (m_bndList[loopK].m_data[loopL] != index[8]) {
            m_bndList[loopK].m_data[count[2]++] = m_bndList[loopK].m_data[loopL];
            index[8] = m_bndList[loopK].m_data[loopL];
          }
        }
        if (count[2] < 2) {
          m_bndList[loopK].setTag(2);
        }
        m_bndList[loopK].setSize(count[2]);
      }
    }
  }

  /**
   * get whether to flip edges
   */
  public boolean isEnabledFlipEdges() {
    return m_bFlipEdges;
  }

  /**
   * get weather we want to keep marked vertices
   */
  public boolean isEnabledKeepMarkedVertices() {
    return m_bKeepMarkedVertices;
  }

  /**
   * set whether to check angles.
   */
  public void setEnabledCheckAngles(boolean value) {
    m_bCheckAngles = value;
    // Both options switch together and take effect at the next prepare, where the extended edge
    // lists are built.
    m_bBigNeighbourhood = value;
  }

  /**
   *  Switch on & off triangle number label in the display.
   */
  public void showNumTriangles(boolean show) {
    m_bShowNumTriangles = show;
    if (show) {
      if (m_labelGeom == null) {
        // Now we create a label geometry to show number of triangles left
        m_labelGeom = new PgPointSet(3);
        m_labelGeom.showVertices(false);
        m_labelGeom.setNumVertices(1);
        if (m_elementSet!=null) {
          PdVector[] bounds = m_elementSet.getBounds();
          if (bounds!=null)
            m_labelGeom.setVertex(0, bounds[0]);

        }
        if (m_display!=null)
          m_display.addGeometry(m_labelGeom);
      }
      m_labelGeom.showName(true);
      m_labelGeom.setVisible(true);
    } else {
      if (m_labelGeom!=null) {
        m_labelGeom.setVisible(false);
        m_labelGeom.showName(false);
      }
    }
  }

  public boolean isShowingNumTriangles() {
    return m_bShowNumTriangles;
  }

  /**
   * checks the new elements normals with old ones and sets it(updateNormal is true)
   */
  private boolean checkNormalAngles(boolean updateNormals) {
    // For every element around P or Q that survives the collapse, builds its polygon with the
    // moved endpoint substituted. The collapse is rejected if the new normal deviates from the
    // stored one by more than m_maxAngle.
    if (!m_bCheckNormals) {
      return true;
    }
    for (loopI = 0; loopI < 2; loopI++) {  //loops over two vertices of one edge
      size[loopI] = m_elementsAtVertex[m_vertexIndex[loopI]].getSize();
    }

    /* alloc storage */
    cnElNr.setSize(size[0] + size[1]);

    PdVector hilf[] = new PdVector[size[0] + size[1]];
    PdVector.realloc(hilf, size[0] + size[1], 3);

    count[1] = 0;
    for (loopK = 0; loopK < 2; loopK++) { // loops over two vertices of one edge
      for (loopI = 0; loopI < size[loopK]; loopI++) { // loops over all neighbouring elements
        cnOldElement = m_element[m_elementsAtVertex[m_vertexIndex[loopK]].m_data[loopI]];
        if (!(m_element[m_elementsAtVertex[m_vertexIndex[loopK]].m_data[loopI]].hasTag(2))) {
          size[2] = cnOldElement.getSize();
          PdVector cnVertex[] = new PdVector[size[2]];
          count[0] = 0;
          for (loopJ = 0; loopJ < size[2]; loopJ++) {
            if (cnOldElement.m_data[loopJ] == m_vertexIndex[loopK]) {
              cnVertex[count[0]++] = m_minVector[m_edgeNr];
            }
            else {
              // The other endpoint is left out, so a vanishing triangle drops to two corners and
              // is not tested.
              if (cnOldElement.m_data[loopJ] != m_vertexIndex[ (loopK + 1) % 2]) {
                //don't check the neighbour elements because in these el's are refering to old vertices
                //which can be located everywhere
                cnVertex[count[0]++] = m_vertex[cnOldElement.m_data[loopJ]];
              }
            }
          }
          if (count[0] > 2) {
            if ( (m_dimOfVertices != 1 && m_dimOfVertices != 2) ||
                (m_dimOfVectors != 3)) {
              cnNormal.setConstant(0.0);
              // The new normal is the normalised sum of the corner normals. Zero-length ones are
              // skipped, so one degenerate corner does not void the estimate.
              for (loopJ = 0; loopJ < count[0]; loopJ++) {
                cnVertexA = cnVertex[loopJ];
                cnVertexB = cnVertex[ (loopJ + 1) % count[0]];
                cnVertexC = cnVertex[ (loopJ + 2) % count[0]];
                cnEdgeB.sub(cnVertexA, cnVertexB);
                cnEdgeC.sub(cnVertexC, cnVertexB);
                cnNor.cross(cnEdgeC, cnEdgeB); //compute cross product
                if (cnNor.normalize()) { // if normal > 0
                  cnNormal.add(cnNor);
                }
              }
              cnNormal.normalize();
            }
            //compare the approximate new normal with the old element normal
            if (PdVector.angle(cnNormal, m_elementNormal[m_elementsAtVertex[m_vertexIndex[loopK]].m_data[loopI]]) > m_maxAngle) {
              return (false);
            }
            cnElNr.m_data[count[1]] = m_elementsAtVertex[m_vertexIndex[loopK]].m_data[loopI];
            hilf[count[1]++].copy(cnNormal);
          }
        }
      }
    }
    // Normals are written only when updateNormals is true and every element passed.
    if (updateNormals) { //compute new normal..normals are needed for following
      for (loopI = 0; loopI < count[1]; loopI++) { //simplifications, so we "update" them
        m_elementNormal[cnElNr.m_data[loopI]] = hilf[loopI];
      }
    }
    return (true);
  }

  /**
   * this function will compute the weights at each edge
   */
  private void computeMinimum(int number) {
    // Every recomputation clears the denial flag, so a denied edge becomes eligible again as soon
    // as a nearby collapse refreshes its weight.
    m_isDenied[number] = false;  //set to allowed edge
    // Outside 3D there are no quadrics. The cost is the plain edge length, and the new position is
    // the boundary endpoint or the midpoint.
    if (m_dimOfVertices != 3) {
      if (m_vertex[m_edgeList[0].m_data[number]].hasTag(14) &&
          ! (m_vertex[m_edgeList[1].m_data[number]].
             hasTag(14))) {
        m_minVector[number].copy(m_vertex[m_edgeList[0].m_data[number]]); //new vertex pos.
      }
      else {
        if (!m_vertex[m_edgeList[0].m_data[number]].hasTag(14) &&
            (m_vertex[m_edgeList[1].m_data[number]].
             hasTag(14))) {
          m_minVector[number].copy(m_vertex[m_edgeList[1].m_data[number]]); //new vertex pos.
        }
        else {
          m_minVector[number].blend(0.5, m_vertex[m_edgeList[0].m_data[number]],
               0.5,
               m_vertex[m_edgeList[1].m_data[number]]); //new vertex pos.
        }
      }
      m_minValue.m_data[number] =
          PdVector.dist(m_vertex[m_edgeList[0].m_data[number]],
                                 m_vertex[m_edgeList[1].m_data[number]]); //length of the edge
      return;
    }

    cmQ.setConstant(0.0);
    cmA.setConstant(0.0);
    cmV.setConstant(0.0);

    dLoc[0] = m_quadScalar.m_data[m_edgeList[0].m_data[number]] + m_quadScalar.m_data[m_edgeList[1].m_data[number]];
    cmQ.add(m_quadMatrix[m_edgeList[0].m_data[number]], m_quadMatrix[m_edgeList[1].m_data[number]]);
    cmV.add(m_quadVector[m_edgeList[0].m_data[number]], m_quadVector[m_edgeList[1].m_data[number]]);

    //boundary vertices keep their position when joined with interior vertices
    if (m_vertex[m_edgeList[0].m_data[number]].hasTag(14)) {
      if (!m_vertex[m_edgeList[1].m_data[number]].hasTag(14)) {
        m_minVector[number].copy(m_vertex[m_edgeList[0].m_data[number]]); //remove interior vertex
      }
      else {
        m_minVector[number].blend(0.5, m_vertex[m_edgeList[0].m_data[number]], 0.5,
             m_vertex[m_edgeList[1].m_data[number]]);
      }
    }
    else if (m_vertex[m_edgeList[1].m_data[number]].hasTag(14)) {
      m_minVector[number].copy(m_vertex[m_edgeList[1].m_data[number]]); //remove interior vertex
    }
    else {
      // A singular summed matrix has no unique minimiser. On a flat patch every normal is the
      // same, Q has rank one and det is 0, so the midpoint is taken. Otherwise x = Q⁻¹v minimises
      // the error.
      if (Math.abs(cmQ.det()) < 1.0e-10) {
        /** that's badly. So take the middle of the edge. */
        m_minVector[number].blend(0.5, m_vertex[m_edgeList[0].m_data[number]], 0.5,
             m_vertex[m_edgeList[1].m_data[number]]);
      }
      else {
        cmA.invert(cmQ);
        m_minVector[number].leftMultMatrix(cmA, cmV);
      }
    }
    cmQx.leftMultMatrix(cmQ, m_minVector[number]);
    // The quadric error of the new position x is x·Qx − 2 v·x + c. It equals the area-weighted sum
    // of squared distances from x to the planes of the elements around both endpoints, because
    // each plane adds area·(n·x − n·p)². It is zero when x lies on all of those planes.
    m_minValue.m_data[number] = dLoc[0] - 2.0 * PdVector.dot(cmV, m_minVector[number]) + PdVector.dot(cmQx, m_minVector[number]);
    // Rounding can leave a small negative error. Flipping its sign keeps these costs non-negative
    // before the zero test below.
    if (m_minValue.m_data[number] < 0.0) { // ensure that all values are non-negative
      m_minValue.m_data[number] *= -1;
    }
    // Zero-error edges get −1/(length + 1e-10). They sort before every positive cost and, among
    // themselves, shorter first: length 0.5 gives −2 and length 2 gives −0.5. The 1e-10 keeps a
    // zero-length edge finite.
    if (m_minValue.m_data[number] < 1.0e-10) {
      m_minValue.m_data[number] = -1.0 / (PdVector.dist(m_vertex[m_edgeList[0].m_data[number]],
	      m_vertex[m_edgeList[1].m_data[number]]) + 1.0e-10); //edges without error come first, shorter ones before longer ones
    }
  }


  public void close () {
    m_elementSet = null;
    // Clearing the display also takes the label geometry off it.
    setDisplay(null);
    super.close();
  }

  /**
   * Set new display.
   */
  public void setDisplay(PvDisplayIf display) {
    // The label leaves the old display before the switch and joins the new one after.
    if (m_display!=null && m_labelGeom!=null) {
      if (m_display.containsGeometry(m_labelGeom)) {
        m_display.removeGeometry(m_labelGeom);
      }
    }
    super.setDisplay(display);
    if (display!=null && m_labelGeom!=null) {
      m_display.addGeometry(m_labelGeom);
    }
  }

  /** reset geom to state when loaded */
  public void reset() {
    super.reset();
    if (m_geom == null) {
      return;
    }
    m_geom.copy(m_geomSave);
    // The slider bounds are reset to the restored element count.
    updateSlider();
  }

  /** scratch variables of the heap operations */
  private int		heapJ, heapK, heapN;

  /**
   * moves the value at heap position n to its correct place after it has changed
   */
  private void valueChanged(int n) {
    // A value now smaller than its parent's sifts up. Otherwise it may have grown and sifts down,
    // but only positions up to m_lastNode have children to compare.
    if (n > 0 && m_minValue.m_data[m_index.m_data[n]] < m_minValue.m_data[m_index.m_data[(n - 1) / 2]]) {
      while (n > 0) {
        if (m_minValue.m_data[m_index.m_data[n]] < m_minValue.m_data[m_index.m_data[ (n - 1) / 2]]) {
          heapJ = (n - 1) / 2;
          heapN = m_index.m_data[n];
          m_index.m_data[n] = m_index.m_data[heapJ];
          m_index.m_data[heapJ] = heapN;
          // m_index and m_location are swapped together. Every move must keep
          // m_location[m_index[i]] == i for live entries.
          m_location.m_data[m_index.m_data[n]] = n;
          m_location.m_data[m_index.m_data[heapJ]] = heapJ;
          n = heapJ;
        } else{
          break;
        }
      }
    }
    else {
      if (n <= m_lastNode) {
        checkRelation(n);
      }
    }
  }

  /**
   * Constructor for PwSimplify.
   */
  public PwSimplify(PgElementSet eSet) {
    this();
    m_elementSet = eSet;
  }

  /**
   * Constructor for PwSimplify.
   */
  public PwSimplify() {
    super(PsConfig.getMessage(48013));
    m_targetNumber = new PuInteger(PsConfig.getMessage(true, 54000, "Target #Faces"), this);
    // init runs here only for this exact class, not for a subclass.
    if (this.getClass() == PwSimplify.class) {
      init();
    }
  }

  /**
   * Calculates matrix and vectors for computing the weigths of the edges.
   */
	private void computeQuadric(int number) {
		// Quadric arrays are only allocated for 3D vertices, so this must return before touching
		// them.
		if (m_dimOfVertices != 3) {
			return;
		}

		m_quadScalar.m_data[number] = 0.0;
		m_quadVector[number].setConstant(0.0);
		m_quadMatrix[number].setConstant(0.0);

		size[1] = m_elementsAtVertex[number].getSize();
		for (loopJ = 0; loopJ  < size[1]; loopJ++) {
			index[0] = m_elementsAtVertex[number].m_data[loopJ];
			if (!m_element[index[0]].hasTag(2)) {
				dLoc[0] = m_elementSet.getAreaOfElement(index[0]);
				// Each adjacent element gives the plane through this vertex with the element
				// normal n, and dLoc[1] = n·p is its offset. With area a the sums are Q += a·n·nᵀ,
				// v += a·(n·p)·n and c += a·(n·p)². Deleted elements are skipped.
				dLoc[1] = PdVector.dot(m_elementNormal[index[0]], m_vertex[number]);
				m_quadScalar.m_data[number] += dLoc[0] * dLoc[1] * dLoc[1];
				for (loopK = 0; loopK < 3; loopK++) {
					m_quadVector[number].m_data[loopK] += dLoc[0] * dLoc[1] * m_elementNormal[index[0]].m_data[loopK];
					for (loopL = 0; loopL < 3; loopL++) {
						m_quadMatrix[number].m_data[loopK][loopL] += dLoc[0] * m_elementNormal[index[0]].m_data[loopK] *
							m_elementNormal[index[0]].m_data[loopL];
					}
				}
			}
		}
	}

  /**
   * Reduce by fraction (0,1].
   * @return	the number of remaining faces or -1 if simplify has failed.
   */
  public int simplifyByFactor(double fac) {
    if (m_elementSet == null) {
      PsDebug.warning("missing geometry");
      return -1;
    }
    int num = m_elementSet.getNumElements();
    if (fac <= 0.0 || fac > 1.0) {
      PsDebug.warning("fac out of range (0,1], fac = " + fac);
      return -1;
    }
    // The target is truncated, so 1000 elements at 0.333 gives 333.
    simplify((int)(num * fac));
    return m_elementSet.getNumElements();
  }

  /**
   * Get wether to check normals.
   */
  public boolean isEnabledCheckNormals() {
    return m_bCheckNormals;
  }

  /**
   * set the element set.
   */
  public void setGeometry(PgElementSet elementSet) {
    super.setGeometry(elementSet);
    m_elementSet = elementSet;
    // a surface in 3d space permits to check normals.
    m_bCheckNormals = (m_elementSet.getDimOfVertices() == 3);
    updateSlider();
  }

  /**
   * get whether to keep the boundary untouched.
   */
  public boolean isEnabledKeepBoundary() {
    return m_bKeepBoundary;
  }

  /**
   * get whether to force simplifying
   */
  public boolean isEnabledForceSimplify() {
    return m_bForceSimplify;
  }

  /**
   * Simplify using current slider settings.
   */
  public int simplify() {
    int stat = -1;
    if(m_sliderType == PERCENT_SLIDER) {
      stat = simplifyByFactor(1.0 * m_targetNumber.getValue() / 100.0);
    }
    else if(m_sliderType == ABSOLUTE_SLIDER) {
      stat = simplify(m_targetNumber.getValue());
    }
    // The slider bounds follow the new element count.
    updateSlider();
    return stat;
  }

  /**
   * Simplifies until the number of elements is not above the given number.
   * @return	the number of remaining elements, 0 if the number is already reached,
   *          or -1 if simplify has failed.
   */
  public int simplify(int number) {
    // Only an exact match returns early. A target above the current count still runs prepare and
    // writes the unchanged data back.
    if (m_elementSet.getNumElements() == number) { //number already reached
      return (0);
    }
    if (!prepare()) {
      PsDebug.warning("missing or empty geometry");
      return -1;
    }
    if (m_elementSet.getDimOfVertices() != 3) {
      m_bCheckNormals = false;
    }
    int control = 0;
    // This bounds the consecutive rejections before the all-denied analysis runs; 3000 edges allow
    // 15000. After each collapse the bound is reset from the remaining heap size.
    int maxControl = 5 * m_edgeList[0].getSize(); //the total number of edges and a constant factor
    while (number < m_numEl && m_maxIndex >= 0 && control < maxControl) {
      m_edgeNr = m_index.m_data[0];
      int i = 0;
      do {
        m_vertexIndex[i] = m_edgeList[i].m_data[m_edgeNr]; //get the vertex positions in the given edge
      } while (++i < 2);
      // Order matters here. The topology test runs first, then the thin-triangle and normal tests.
      // checkNormalAngles(true) comes last because it overwrites element normals when it passes,
      // and that must not happen for an edge another test rejects. With the big neighbourhood, a
      // denied edge is skipped until a nearby collapse recomputes it.
      if ( !(m_bBigNeighbourhood && m_isDenied[m_edgeNr]) && !checkEdge() && checkNewElements() && checkNormalAngles(true)) {
        //edge is allowed so....
	    removeEdge();
        control = 0;
        maxControl = 5 * m_maxIndex;
            if (m_infoPanel != null) { //m_infopanel update
              m_infoPanel.m_tNumEl.setText(String.valueOf(m_numEl));
            }
      }
      else { //edge is denied
        // A rejected edge is pushed down the heap by raising its weight. A weight below 1e-10,
        // including the negative zero-error weights, becomes 1; others double, 0.3 → 0.6 → 1.2, so
        // the same edge is not retried at once.
        m_isDenied[m_index.m_data[0]] = true;
        if (m_minValue.m_data[m_index.m_data[0]] < 1.0e-10) {
          m_minValue.m_data[m_index.m_data[0]] = 1;
        }
        else {
          m_minValue.m_data[m_index.m_data[0]] *= 2; //to prevent loops
        }
        valueChanged(0);
        control++;
        // Only when the counter reaches its bound are all remaining edges inspected. If some edge
        // is not denied, counting restarts.
        if (control == maxControl) { //check if the maxlimit is reached, so all edges are denied
          int allDenied = 1;
          for (i = 0; i <= m_maxIndex; i++) {
            if (! (m_isDenied[m_index.m_data[i]])) {
              allDenied = 0; //not all edges are denied
            }
          }
          if (allDenied != 0) {
            if (!m_bForceSimplify) {
              allDenied = 1;
              if (!m_bBigNeighbourhood) {
                int size = m_edgeList[0].getSize();
                for (int j = 0; j < size; j++) {
                  if (m_location.m_data[j] != -1) {
                    // computeMinimum also clears every denial flag, so the rescan below decides
                    // afresh which edges pass. It tests with checkNormalAngles(false), so no
                    // normals change.
                    computeMinimum(j); //recompute all weights
                    valueChanged(m_location.m_data[j]);
                  }
                }
                for (i = 0; i <= m_maxIndex; i++) { //check
                  m_edgeNr = m_index.m_data[i];
                  int j = 0;
                  do {
                    m_vertexIndex[j] = m_edgeList[j].m_data[m_edgeNr];
                  } while (++j < 2);
                  if (!checkEdge() && checkNewElements() && checkNormalAngles(false)) {
                    allDenied = 0; //not all edges are denied
                  m_isDenied[m_index.m_data[i]] = false;
                    control = 0;
                  }
                }
              }
              // control stays at maxControl here, so the while condition ends the simplification.
              if (allDenied > 0) {
                PsDebug.message("Simplifying stopped before reaching given number of elements because of normal or thin triangle criterium");
              }
            }
            else { //relax the angle conditions step by step
              allDenied = 1;
              int counter = 0;
              int size = m_edgeList[0].getSize();
              for (int j = 0; j < size; j++) {
                if (m_location.m_data[j] != -1) {
                  computeMinimum(j); //recompute all weights
                  valueChanged(m_location.m_data[j]);
                }
              }
              if (!m_bBigNeighbourhood) {
                for (i = 0; i <= m_maxIndex; i++) { //check
                  m_edgeNr = m_index.m_data[i];
                  int j = 0;
                  do {
                    m_vertexIndex[j] = m_edgeList[j].m_data[m_edgeNr];
                  } while (++j < 2);
                  if (checkEdge()) {
                    counter++; //if all edges are wrong
                  }
                  else {
                    if (checkNewElements() && checkNormalAngles(false)) {
                      allDenied = 0; //not all edges are denied
                      m_isDenied[m_index.m_data[i]] = false; //delete flag
                      control = 0;
                    }
                  }
                }
              }
              else {
                for (i = 0; i <= m_maxIndex; i++) { //check
                  m_edgeNr = m_index.m_data[i];
                  int j = 0;
                  do {
                    m_vertexIndex[j] = m_edgeList[j].m_data[m_edgeNr];
                  } while (++j < 2);
                  if (checkEdge()) {
                    counter++; //if all edges are wrong
                  }
                }
              }

              // counter holds the edges failing the topology test. If all remaining edges fail it
              // (counter = m_maxIndex + 1), relaxing angles cannot help, and control stays at its
              // bound, which ends the loop.
              if (counter <= m_maxIndex) {
                if (allDenied > 0) { //otherwise automatically reset
                  // Each relaxation round widens the allowed normal deviation by 2.5 degrees, up
                  // to 180, and lowers the thin bound by 10 percent, 0.4 → 0.36 → 0.324. control
                  // restarts so the heap is tried again under the looser bounds.
                  if (m_maxAngle < 180.0) {
                    m_maxAngle += 2.5; //default step is 2.5 degree
                  }
                  m_minInOut *= 0.9;
                  control = 0;
                }
              }
              else {
                PsDebug.warning("Simplifying stopped before reaching given number of elements to avoid degenerating of surface");
              }
            }
          }
          else { //some edges are still allowed
            control = 0;
          }
        }
      }
    }
    // Deleted elements are only tagged so far. The arrays are written back before
    // removeMarkedElements and makeNeighbour so that both work on the collapsed data.
    m_elementSet.setVertices(m_vertex);
    m_elementSet.setElements(m_element); //write data back
    m_elementSet.setNeighbours(m_neighbour);
    if (m_hasElementTextures) {
      m_elementSet.setElementTextures(m_elementTexture);
    }
    if (m_hasVertexTextures) {
      m_elementSet.setVertexTextures(m_vertexTexture);
    }
    if (m_hasVertexColors) {
      m_elementSet.setVertexColors(m_vertexColor);
    }
    m_elementSet.removeMarkedElements();
    m_elementSet.makeNeighbour();
    if (m_hasVertexNormals) {
      m_elementSet.makeVertexNormals();
    }
    if (m_hasBoundary) { // Take care for boundary
      // A boundary survives unless it is tagged 2 or has shrunk to a, b, a, which traces one edge
      // there and back. They are counted first because assureBoundary needs the number before
      // filling.
      int newNumBnd = 0;
      // First check how many bnd got lost.
      for (int i = 0; i < m_numBnd; i++) {
        int numV = m_bndList[i].getSize();
        if (!m_bndList[i].hasTag(2)) {
          if (!(numV == 3 && m_bndList[i].m_data[0] == m_bndList[i].m_data[2]))
            newNumBnd ++;
        }
      }
      if (newNumBnd > 0) {
        m_elementSet.assureBoundary(newNumBnd);
        PgBndPolygon[] bnds = m_elementSet.getBoundaries();
        // save old boundary
        int sb = 0;
        for (int i = 0; i < m_numBnd; i++) {
          int numV = m_bndList[i].getSize();
          if (!m_bndList[i].hasTag(2)) {
            if (!(numV == 3 && m_bndList[i].m_data[0] == m_bndList[i].m_data[2])) {
              bnds[sb].setNumVertices(numV);
              bnds[sb].getVertexInd().copy(0, m_bndList[i], 0, numV);
              // If any surviving boundary cannot get its element indices, all boundaries are
              // removed rather than keeping a partial set.
              if (bnds[sb].makeElementInd()) { // is a plausible bnd
                sb++;
              } else { // remove all boundaries if the element indices could not be built
                m_elementSet.removeBoundaries();
                break;
              }
            }
          }
        }
      } else {
        m_elementSet.removeBoundaries();
      }
    }
 	 m_elementSet.removeUnusedVertices();
    return m_elementSet.getNumElements();
  }

  /**
   * restores the heap order below position n
   */
  private void checkRelation(int n) {
    // The children of n are 2n+1 and 2n+2, and −1 marks a slot past the end. The smaller child
    // moves up, the right one on ties, and recursion stops at leaves.
    heapJ = 2 * n + 1;
    heapK = 2 * n + 2;
    if (m_index.m_data[heapJ] != -1 && !(m_minValue.m_data[m_index.m_data[n]] < m_minValue.m_data[m_index.m_data[heapJ]])) {
      if (m_index.m_data[heapK] != -1 && !(m_minValue.m_data[m_index.m_data[heapJ]] < m_minValue.m_data[m_index.m_data[heapK]])) {
        heapN = m_index.m_data[heapK];
        m_index.m_data[heapK] = m_index.m_data[n];
        m_index.m_data[n] = heapN;
        m_location.m_data[m_index.m_data[n]] = n;
        m_location.m_data[m_index.m_data[heapK]] = heapK;

        if (heapK <= m_lastNode) {
          checkRelation(heapK);
        }
      }
      else {
        heapN = m_index.m_data[heapJ];
        m_index.m_data[heapJ] = m_index.m_data[n];
        m_index.m_data[n] = heapN;
        m_location.m_data[m_index.m_data[n]] = n;
        m_location.m_data[m_index.m_data[heapJ]] = heapJ;
        if (heapJ <= m_lastNode) {
          checkRelation(heapJ);
        }
      }
    }
    else {
      // Only the right child can be smaller here. On equal keys the node is still swapped down.
      if (m_index.m_data[heapK] != -1 &&
          m_minValue.
          m_data[m_index.m_data[n]] >= m_minValue.m_data[m_index.m_data[heapK]]) {
        heapN = m_index.m_data[heapK];
        m_index.m_data[heapK] = m_index.m_data[n];
        m_index.m_data[n] = heapN;
        m_location.m_data[m_index.m_data[n]] = n;
        m_location.m_data[m_index.m_data[heapK]] = heapK;
        if (heapK <= m_lastNode) {
          checkRelation(heapK);
        }
      }
    }

  }

  /**
   * checks whether collapsing the current edge is forbidden.
   * @return true if the edge must not be collapsed
   */
  private boolean checkEdge() {
    // This counts vertices joined by edges to both P and Q, over the four orientations of the two
    // edges. Across an interior edge of a triangle mesh there are exactly two, the far corners of
    // the two triangles. More than two means the collapse would merge further edge pairs and
    // change the topology.
    count[0] = 0;
    size[0] = m_edgesAtVertex[m_vertexIndex[0]].getSize();
    size[1] = m_edgesAtVertex[m_vertexIndex[1]].getSize();
    for (loopI = 0; loopI < size[0]; loopI++) {
      index[0] = m_edgesAtVertex[m_vertexIndex[0]].m_data[loopI];
      for (loopJ = 0; loopJ < size[1]; loopJ++) {
        index[1] = m_edgesAtVertex[m_vertexIndex[1]].m_data[loopJ];
        if (m_edgeList[0].m_data[index[0]] == m_vertexIndex[0]) {
          if (m_edgeList[0].m_data[index[1]] == m_vertexIndex[1]) {
            if (m_edgeList[1].m_data[index[0]] ==
                m_edgeList[1].m_data[index[1]]) {
              count[0]++; //top and bottom edge found
            }
          }
          else if (m_edgeList[1].m_data[index[0]] ==
                   m_edgeList[0].m_data[index[1]]) {
            count[0]++; // end is start vertex of new edge
          }
        }
        else {
          if (m_edgeList[0].m_data[index[1]] == m_vertexIndex[1]) {
            if (m_edgeList[0].m_data[index[0]] ==
                m_edgeList[1].m_data[index[1]]) {
              count[0]++; //start is end vertex of new edge
            }
          }
          else if (m_edgeList[0].m_data[index[0]] ==
                   m_edgeList[0].m_data[index[1]]) {
            count[0]++; // two edges have the same start vertex
          }
        }
      }
    }
    if (count[0] > 2) { //if the neighbour-vertices has more than 2 edges
      return true;
    }
    // Two boundary vertices sharing more than one element are joined through the interior, and
    // collapsing them would pinch the surface.
    if (m_vertex[m_vertexIndex[0]].hasTag(14) && m_vertex[m_vertexIndex[1]].hasTag(14)) {
      count[0] = 0;
      size[2] = m_elementsAtVertex[m_vertexIndex[0]].getSize();
      size[3] = m_elementsAtVertex[m_vertexIndex[1]].getSize();
      for (loopI = 0; loopI < size[2]; loopI++) {
        for (loopJ = 0; loopJ < size[3]; loopJ++) {
          if (m_elementsAtVertex[m_vertexIndex[0]].m_data[loopI] ==
              m_elementsAtVertex[m_vertexIndex[1]].m_data[loopJ]) {
            count[0]++; //element found
          }
        }
      }
      if (count[0] > 1) {
        return true;
      }
    }
    if (m_bKeepBoundary && (m_vertex[m_vertexIndex[0]].hasTag(14)
							|| m_vertex[m_vertexIndex[1]].hasTag(14))) { //boundary is locked
			return true;
		} 
		
    // Vertices with tag 1 are locked when the keep-marked option is on, and init turns that option
    // on.
    if (m_bKeepMarkedVertices && (m_vertex[m_vertexIndex[0]].hasTag(1) || m_vertex[m_vertexIndex[1]].hasTag(1))) {
		    return true;
	  }

		ceRemoveBnd = false;
		if (m_vertex[m_vertexIndex[0]].hasTag(14) && m_vertex[m_vertexIndex[1]].hasTag(14)) {
			if (m_hasBoundary) { //test if bnd can be build
				for(loopI = 0; loopI < m_numBnd; loopI++) {
					ceBndInd = m_bndList[loopI];
					if (!ceBndInd.hasTag(2)) {
						size[4] = m_bndList[loopI].getSize();
						ceBndEdge = false;
						// The edge is compared only with the first and last segment of each live
						// boundary list.
						if (size[4] > 1) {
							if ((ceBndInd.m_data[0] == m_vertexIndex[0] && ceBndInd.m_data[1] == m_vertexIndex[1])
										|| (ceBndInd.m_data[0] == m_vertexIndex[1] && ceBndInd.m_data[1] == m_vertexIndex[0])
										|| (ceBndInd.m_data[size[4] - 2] == m_vertexIndex[0] 
														&& ceBndInd.m_data[size[4] - 1] == m_vertexIndex[1])
										|| (ceBndInd.m_data[size[4] - 2] == m_vertexIndex[1] 
														&& ceBndInd.m_data[size[4] - 1] == m_vertexIndex[0])) {
								ceBndEdge = true;
							}
						}
						if (ceBndEdge) { //edge between the two vertices exists at the boundary
							// A boundary stored as a, b, a consists of this edge alone, there and
							// back. The two elements along it become neighbours and the boundary
							// is tagged as gone. Any other boundary ending in this edge forbids
							// the collapse.
							if (size[4] == 3 && ceBndInd.m_data[0] == ceBndInd.m_data[2]) {
								index[0] = -1;
								index[1] = -1;
								for (loopL = 0; loopL < size[2]; loopL++) {
									for (loopK = 0; loopK < size[3]; loopK++) {
										if (m_elementsAtVertex[m_vertexIndex[1]].m_data[loopK] == 
												m_elementsAtVertex[m_vertexIndex[0]].m_data[loopL]) { // two elements are in the boundary
											ceElement = m_element[m_elementsAtVertex[m_vertexIndex[0]].m_data[loopL]];

											size[5] = ceElement.getSize();
											for (loopM = 0; loopM < size[5]; loopM++) {
												if (ceElement.m_data[loopM] == m_vertexIndex[0] && 
														(ceElement.m_data[ (loopM + 1) % size[5]] == m_vertexIndex[1] || 
														 (ceElement.m_data[ (loopM - 1 + size[5]) % size[5]] ==
															m_vertexIndex[1]))) { // element are right
													if (index[0] == -1) {
														index[0] = m_elementsAtVertex[m_vertexIndex[0]].m_data[loopL];
													}
													else {
														index[1] = m_elementsAtVertex[m_vertexIndex[0]].m_data[loopL];
													}
												}
											}
										}
									}
								}
								for (loopK = 0; loopK < 2; loopK++) {
									ceElement = m_element[index[loopK]];
									size[5] = ceElement.getSize();
									for (loopL = 0; loopL < size[5]; loopL++) { // change el.-neighbour data
										if (ceElement.m_data[loopL] == m_vertexIndex[0]) {
											if (ceElement.m_data[ (loopL + 1) % size[5]] == m_vertexIndex[1]) {
												index[loopK + 2] = (loopL - 1 + size[5]) % size[5];
											}
											if (ceElement.m_data[ (loopL - 1 + size[5]) % size[5]] == m_vertexIndex[1]) {
												index[loopK + 2] = (loopL - 2 + size[5]) % size[5];
											}
										}
									}
								}
								// bnd correct
								m_neighbour[index[0]].m_data[index[2]] = index[1];

								m_neighbour[index[1]].m_data[index[3]] = index[0];

								ceBndInd.m_data[1] = ceBndInd.m_data[0];
								ceRemoveBnd = true;
								ceBndInd.setTag(2);
							}
							else { // loop over several elements is not allowed
								if (ceRemoveBnd) {
									// Renaming vertex 0 to 0 changes nothing. The call only
									// squeezes repeated consecutive entries in the live boundary
									// lists.
									replaceBndVertex(0,0);
								}
								return true;
							}
						}
					}
				}
			}
		} 
		if (ceRemoveBnd) { // correct bnd occurred
			replaceBndVertex(0, 0);
		}
		return false;
	}

  /**
   * initializes this
   */
  public void init() {
    super.init();
    m_bKeepBoundary = false;
    m_bKeepMarkedVertices = true;
    m_bCheckNormals = true;
    m_bForceSimplify = true;
    m_bCheckAngles = false;
    m_bFlipEdges = false;
    updateSlider();
  }

  /**
   * deletes an element in the heap on position "pos"
   */
  private void deleteValue(int pos) {
    // Removing the last slot needs no re-sift. m_lastNode follows m_maxIndex: when m_maxIndex goes
    // from 4 to 3, m_lastNode becomes 1.
    if (pos == m_maxIndex) { //last one
      m_location.m_data[m_index.m_data[pos]] = -1;
      m_index.m_data[pos] = -1;
      m_maxIndex -= 1;
      m_lastNode = (m_maxIndex - 1) / 2;
      return;
    } //simply delete them

    // The last entry fills the hole and its old slot becomes the new −1 sentinel. The moved entry
    // may belong higher or lower, and valueChanged decides which.
    m_location.m_data[m_index.m_data[pos]] = -1;
    m_index.m_data[pos] = m_index.m_data[m_maxIndex]; //replace values in order to move value in the above
    m_location.m_data[m_index.m_data[pos]] = pos;
    m_index.m_data[m_maxIndex] = -1;
    m_maxIndex -= 1;
    m_lastNode = (m_maxIndex - 1) / 2;
    valueChanged(pos); //recompute values for the fixed value positions
  }

  /**
   * builds for each vertex the list of all edges whose end vertices share
   * an element with this vertex
   */
  private void generateEdgesAtVertex2() {

    /** Determine info about geometric set. */
    int numVertices = m_elementSet.getNumVertices();

    /** Alloc memory for new data. */
    m_edgesAtVertex2 = new PiVector[numVertices];
    PiVector.realloc(m_edgesAtVertex2, numVertices, 6);
    PiVector index = new PiVector(numVertices);
    index.setConstant(0);

    /** Run over edges and add them to all vertices of the elements at both end vertices. */
    int numEdges = m_edgeList[0].getSize();
    int[] ind = new int[2];
    // Each edge is listed at every corner of every element around either endpoint, once per vertex
    // thanks to the linear duplicate search. Capacities start at 6 and double.
    for (int edge = 0; edge < numEdges; edge++) {
      for (int k = 0; k < 2; k++) {
        ind[k] = m_edgeList[k].m_data[edge];
      }
      for (int k = 0; k < 2; k++) {
        int numElAtVertex = m_elementsAtVertex[ind[k]].getSize();
        for (int e = 0; e < numElAtVertex; e++) {
          PiVector element = m_element[m_elementsAtVertex[ind[k]].m_data[e]];
          int elSize = element.getSize();
          for (int v = 0; v < elSize; v++) {
            int vertNum = element.m_data[v];
            int capacity = m_edgesAtVertex2[vertNum].getSize();
            boolean gotIt = false;
            for (int l = 0; l < index.m_data[vertNum]; l++) {
              if (m_edgesAtVertex2[vertNum].m_data[l] == edge) {
                gotIt = true;
                break;
              }
            }
            if (!gotIt) {
              if (index.m_data[vertNum] == capacity) {
                m_edgesAtVertex2[vertNum].setSize(2 * capacity);
              }
              m_edgesAtVertex2[vertNum].m_data[index.m_data[vertNum]++] = edge;
            }
          }
        }
      }
    }
    /** Set correct length for vectors. */
    for (int i = 0; i < numVertices; i++) {
      m_edgesAtVertex2[i].setSize(index.m_data[i]);
    }
  }

  /**
   * set whether to keep marked vertices
   */
  public void setEnabledKeepMarkedVertices(boolean freeze) {
    m_bKeepMarkedVertices = freeze;
  }
}
