/*
 * Refines a polygon mesh in place by one of several subdivision schemes and keeps enough state to
 * redo the work from the start. setGeometry clones the input into a control mesh and clears the
 * list of applied scheme ids. Each public refine method appends its id to that list and then
 * modifies m_geom. sequenceRefine copies the control mesh back into m_geom and calls the refine
 * methods again in list order, which rebuilds the same list; update runs it when the shown control
 * mesh reports a change, and undo runs it after dropping the last id. The static methods do the
 * geometric work on any element set passed in, rewriting vertices, elements, neighbours,
 * boundaries, colours, textures and vector fields.
 */
package jvx.geom;

import java.awt.Color;

import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.geom.PgVectorField;
import jv.number.PdColor;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
 * Surface subdivision workshop. Subdivide polygon mesh surfaces by one of
 * several methods: global refinement into four, Rivara bisection of marked
 * elements, Doo-Sabin, Butterfly, quadrisection, Catmull-Clark, Loop, Sqrt(3)
 * and Sqrt(2). The applied refinements are recorded and replayed on the
 * control mesh whenever it changes.
 */
public class PwRefineElementSet extends PjWorkshop {

  /**
   * @return boolean: Is control grid displayed.
   */
  public boolean isShowingControlGrid() {
    // Reflects the argument of the latest showControlGrid call; false until one is made.
    return m_bShowingControl;
  }

  /**
   * To display or hide the control mesh of the subdivision algorithm.
   * 
   * @param bShow
   *          Show (true) or hide (false).
   */
  public void showControlGrid(boolean bShow) {
    // Showing adds the control mesh to the display only when it is not there yet, so repeated
    // calls do not add it twice. It is then selected, and this workshop subscribes to its updates.
    if (bShow) {
      // Show control grid.
      if (!m_display.containsGeometry(m_controlElementSet)) {
        m_display.addGeometry(m_controlElementSet);
      }
      m_display.selectGeometry(m_controlElementSet);
      // With this listener, edits of the control mesh reach update, which replays the recorded
      // refinements onto m_geom.
      m_controlElementSet.addUpdateListener(this);
    } else {
      // Hiding gives the selection back to the refined surface only when the control mesh was
      // actually in the display.
      if (m_display.containsGeometry(m_controlElementSet)) {
        m_display.removeGeometry(m_controlElementSet);
        m_display.selectGeometry(m_geom);
      }
      // The listener is removed only if it is registered, so a second hide call changes nothing
      // here.
      if (m_controlElementSet != null && m_controlElementSet.hasUpdateListener(this)) {
        m_controlElementSet.removeUpdateListener(this);
      }
    }
    m_bShowingControl = bShow;
  }

  /**
   * Command id, which can be used in method sequenceRefine.
   */
  public static final int REFINE_GLOBAL_INTO_FOUR = 0;

  /**
   * Command id, which can be used in method sequenceRefine.
   */
  public static final int REFINE_RIVARA = 1;

  /**
   * Command id, which can be used in method sequenceRefine.
   */
  public static final int REFINE_DOO_SABIN = 2;

  /**
   * Command id, which can be used in method sequenceRefine.
   */
  public static final int REFINE_BUTTERFLY = 3;

  /**
   * Command id, which can be used in method sequenceRefine.
   */
  public static final int REFINE_QUADRISECTION = 4;

  /**
   * Command id, which can be used in method sequenceRefine.
   */
  public static final int REFINE_CATMULL_CLARK = 5;

  /**
   * Command id, which can be used in method sequenceRefine.
   */
  public static final int REFINE_LOOP = 6;

  /**
   * Command id, which can be used in method sequenceRefine.
   */
  public static final int REFINE_SQRT3 = 7;

  /**
   * Command id, which can be used in method sequenceRefine.
   */
  public static final int REFINE_SQRT2 = 8;

  /**
   * Copy of the geometry as given to setGeometry, or as restored by reset. Every replay starts
   * from it, and it is the mesh shown and edited when the control grid is visible.
   */
  protected PgElementSet m_controlElementSet;

  /**
   * Scheme ids applied to m_geom since the last setGeometry or reset, oldest first. The public
   * refine methods append to it, undo drops the last entry, and sequenceRefine empties and refills
   * it while replaying.
   */
  protected PiVector m_refineSequence;

  /**
   * Mirrors the argument of the latest showControlGrid call.
   */
  protected boolean m_bShowingControl;

  /**
   * Receives the id removed by the most recent undo; it starts as REFINE_CATMULL_CLARK.
   */
  protected int m_lastRefinement;

  /**
   * Constructor initializing workshop.
   */
  public PwRefineElementSet() {
    super(PsConfig.getMessage(48011));
    m_refineSequence = new PiVector();
    m_bShowingControl = false;
    m_lastRefinement = REFINE_CATMULL_CLARK;

    // init runs here only for this exact class; a subclass constructor does not get it from here
    // and has to call it itself, after its own fields are set.
    if (getClass() == PwRefineElementSet.class) {
      init();
    }
  }

  /**
   * Hide the control grid and release the refinement data.
   */
  public void close() {
    // The grid is hidden first because showControlGrid needs the control mesh to take it out of
    // the display and drop the listener; only then is the reference cleared.
    showControlGrid(false);
    m_controlElementSet = null;
    m_refineSequence.setSize(0);
    super.close();
  }

  /**
   * Called to reset geometry to before any refinement has been applied.
   */
  public void reset() {
    super.reset();

    // The recorded list is cleared before the geometry check, so even without a geometry no stale
    // ids remain for a later replay.
    m_refineSequence.setSize(0);
    if (m_geom == null) {
      return;
    }
    // m_geom is restored from m_geomSave, and the control mesh is then rebuilt from the restored
    // shape, so later replays start from the unrefined geometry.
    m_geom.copy(m_geomSave);

    m_controlElementSet.copy(m_geom);
    m_controlElementSet.setName(PsConfig.getMessage(45042) + " "
        + m_geom.getName());
    // The control mesh is styled as a wireframe: no faces and no boundaries, blue vertices of size
    // 3 and red edges of size 2. Tagged elements stay visible, which includes the tag 1 marks that
    // refineRivara reads.
    m_controlElementSet.showElements(false);
    m_controlElementSet.showVertices(true);
    m_controlElementSet.setGlobalVertexSize(3);
    m_controlElementSet.setGlobalVertexColor(Color.blue);
    m_controlElementSet.showEdges(true);
    m_controlElementSet.setGlobalEdgeSize(2);
    m_controlElementSet.setGlobalEdgeColor(Color.red);
    m_controlElementSet.showBoundaries(false);
    m_controlElementSet.showTaggedElements(true);
    m_controlElementSet.update(m_controlElementSet);
  }

  /**
   * Set geometry for refinement workshop.
   * 
   * @param geom
   *          Element set geometry to be refined.
   */
  public void setGeometry(PgElementSet geom) {
    super.setGeometry(geom);

    // Prepare display.
    m_controlElementSet = (PgElementSet) geom.clone();
    // The control mesh is a separate clone, so refining m_geom leaves it unchanged; its styling is
    // the same as the one applied in reset.
    m_controlElementSet.setName(PsConfig.getMessage(45042) + " "
        + geom.getName());
    m_controlElementSet.showElements(false);
    m_controlElementSet.showVertices(true);
    m_controlElementSet.setGlobalVertexSize(3);
    m_controlElementSet.setGlobalVertexColor(Color.blue);
    m_controlElementSet.showEdges(true);
    m_controlElementSet.setGlobalEdgeSize(2);
    m_controlElementSet.setGlobalEdgeColor(Color.red);
    m_controlElementSet.showBoundaries(false);
    m_controlElementSet.showTaggedElements(true);
    // A new geometry starts with no recorded refinements, so a replay right now would reproduce
    // exactly the control mesh.
    m_refineSequence.setSize(0);
  }

  /**
   * Updates from the control mesh replay the refinement sequence.
   */
  public boolean update(Object event) {
    // Only an event from the control mesh triggers a replay. Afterwards the workshop passes itself
    // as the event, so its listeners see the refined result. Any other event goes to the
    // superclass unchanged.
    if (event == m_controlElementSet) {
      sequenceRefine();
      return super.update(this);
    }
    return super.update(event);
  }

  /**
   * Undo last operation by going back to the control mesh and applying again
   * the remaining sequence.
   */
  public void undo() {
    // Undo works by replaying, not by reversing a scheme. With the list [CATMULL_CLARK, LOOP],
    // LOOP goes into m_lastRefinement, the list shrinks to [CATMULL_CLARK], and sequenceRefine
    // rebuilds m_geom from the control mesh with one Catmull-Clark step. An empty list returns
    // without touching m_geom.
    int size = m_refineSequence.getSize();
    if (size == 0) {
      return;
    }
    m_lastRefinement = m_refineSequence.getLastEntry();
    m_refineSequence.setSize(size - 1);
    sequenceRefine();
  }

  /**
   * From given refinement sequence start with the control geometry and apply
   * all refinements to m_geom again.
   */
  private void sequenceRefine() {
    // The copy comes before the size check, so with an empty list m_geom simply becomes a copy of
    // the control mesh again.
    m_geom.copy(m_controlElementSet);
    int size = m_refineSequence.getSize();
    if (size == 0) {
      return;
    }
    // Each refine method appends its own id, so the list is cloned and emptied before the loop.
    // Replaying [SQRT3, LOOP] thus leaves exactly [SQRT3, LOOP] again instead of doubling it.
    PiVector sequenceSave = (PiVector) m_refineSequence.clone();
    m_refineSequence.setSize(0);
    for (int i = 0; i < size; i++) {

      int entry = sequenceSave.getEntry(i);

      switch (entry) {
        case REFINE_GLOBAL_INTO_FOUR:
          refineGlobalIntoFour();
          break;
        case REFINE_RIVARA:
          refineRivara();
          break;
        case REFINE_DOO_SABIN:
          refineDooSabin();
          break;
        case REFINE_BUTTERFLY:
          refineButterfly();
          break;
        case REFINE_QUADRISECTION:
          refineQuadrisection();
          break;
        case REFINE_CATMULL_CLARK:
          refineCatmullClark();
          break;
        case REFINE_LOOP:
          refineLoop();
          break;
        case REFINE_SQRT3:
          refineSqrt3();
          break;
        case REFINE_SQRT2:
          refineSqrt2();
          break;
        // An unknown id only logs a warning; since no method appends it, it is absent from the
        // rebuilt list.
        default:
          PsDebug.warning("unknown refinement ID = " + entry);
          break;
      }
    }
  }

  /**
   * Execute Rivara edge bisection refinement of all elements marked for
   * refinement. New elements inherit the mark from their neighbours.
   */
  public void refineRivara() {
    // The id is recorded before any work, so the replay list holds it even when no element is
    // marked and nothing changes.
    m_refineSequence.addEntry(REFINE_RIVARA);
    PgElementSet geom = (PgElementSet) m_geom;
    // Non-triangle meshes are triangulated, and neighbour data is rebuilt when the check fails,
    // because the tag pass below reads three corners and three neighbours per element.
    if (geom.getDimOfElements() != 3) {
      PgElementSet.triangulate(geom);
    }
    if (!geom.checkNeighbour(false)) {
      geom.makeNeighbour();
    }

    boolean bRefine = true;

    // get tagged triangles, tag 1 marks an element for refinement
    PiVector[] elem = geom.getElements();
    int nT = geom.getNumElements();
    int nV = geom.getNumVertices();
    // Tag 1 on an element requests its refinement; the count sizes the index array exactly.
    int numMarked = 0;
    for (int i = 0; i < nT; i++) {
      if (elem[i].hasTag(1)) {
        numMarked++;
      }
    }
    // Without marks the bisection is skipped and the element count stays nT, so the tag loop below
    // runs zero times.
    if (numMarked == 0) {
      PsDebug.warning("no elements marked for refinement.");
      bRefine = false;
    }
    int[] marked = null;
    if (bRefine) {
      // Marked indices are gathered in ascending order. The loop below then treats elements from
      // index nT on as new, and corner indices from nV on as new points.
      marked = new int[numMarked];
      // copy element indices of marked elements
      for (int i = 0, idx = 0; i < nT; i++) {
        if (elem[i].hasTag(1)) {
          marked[idx++] = i;
        }
      }
      // refine marked set with rivara edge bisection
      new PwRivaraBisection().rivaraRefinement(geom, marked);
    }
    // number of elements after refinement
    int nNewT = geom.getNumElements();

    // determine unmarked new triangles and tag them if necessary
    for (int i = nT; i < nNewT; i++) {
      // Each element past the old count takes the mark from one neighbour, chosen by how many of
      // its corners are new points, meaning their index is at least nV.
      int newPoints = 0;
      PiVector nele = geom.getElement(i);
      PiVector nei = geom.getNeighbour(i);
      for (int j = 0; j < 3; j++) {
        if (nele.getEntry(j) >= nV) {
          newPoints++;
        }
      }
      // Exactly one new corner: the mark is copied from the neighbour in slot 1. For example, a
      // new triangle (nV+2, 5, 7) looks only at neighbour 1.
      if (newPoints == 1) {
        if (geom.hasTagElement(nei.getEntry(1), 1)) {
          geom.setTagElement(i, 1);
        }
      } else if (nele.getEntry(2) < nV) {
        PiVector hn = geom.getNeighbour(nei.getEntry(2));
        if (geom.hasTagElement(hn.getEntry(0), 1)) {
          geom.setTagElement(i, 1);
        }
      } else if (nei.getEntry(1) < nT) {
        if (geom.hasTagElement(nei.getEntry(1), 1)) {
          geom.setTagElement(i, 1);
        }
      } else {
        if (geom.hasTagElement(nei.getEntry(0), 1)) {
          geom.setTagElement(i, 1);
        }
      }
    }

  }

  /**
   * Global 1-4 split of the triangulated current geometry of this workshop.
   */
  public void refineGlobalIntoFour() {
    m_refineSequence.addEntry(REFINE_GLOBAL_INTO_FOUR);
    PgElementSet geom = (PgElementSet) m_geom;
    // The mesh is triangulated and given neighbour data first because the 1-4 split works on
    // triangles.
    if (geom.getDimOfElements() != 3) {
      PgElementSet.triangulate(geom);
    }
    if (!geom.checkNeighbour(false)) {
      geom.makeNeighbour();
    }

    // Here true is passed and no positions are set afterwards, whereas refineIntoFour passes false
    // and writes the new edge vertices itself.
    geom.refineGlobalIntoFour(true);
  }

  /**
   * Refine the current element set with the square root 3 method.
   */
  public void refineSqrt3() {
    m_refineSequence.addEntry(REFINE_SQRT3);
    // The static method does the work on m_geom in place, after the id has been recorded.
    refineSqrt3((PgElementSet) m_geom);
  }

  /**
   * Refine an element set with the square root 3 method. Each triangle gets a
   * center vertex, old edges are flipped and old vertices are smoothed.
   * 
   * @param geom
   *          Source and destination of refinement.
   */
  public static void refineSqrt3(PgElementSet geom) {
    // The mesh is turned into triangles with valid neighbours and without unused vertices;
    // markBoundary is called before any tag 14 test below.
    if (geom.getDimOfElements() != 3) {
      PgElementSet.triangulate(geom);
    }
    if (!geom.checkNeighbour(false)) {
      geom.makeNeighbour();
    }
    geom.removeUnusedVertices();
    geom.markBoundary();

    int nelemOld = geom.getNumElements();
    int nvertOld = geom.getNumVertices();
    PiVector[] elemOld = geom.getElements();
    PiVector[] neighOld = geom.getNeighbours();
    // M is the placeholder written into boundary vertex lists until the real new vertex index is
    // known. R is the rport code of an element that is split at its own free edges.
    int M = -1;
    int R = -2;
    // Per element: -1 interior split, -2 split at boundary, otherwise index of paired boundary element.
    PiVector rport = new PiVector(nelemOld);
    rport.setConstant(-1);
    // nvertAdd counts vertices beyond one centroid slot per old element; nelemNew is the total
    // element count after refinement, with each old element included.
    int nvertAdd = 0;
    int nelemNew = 0;
    // pfixed marks the first and last entry of every boundary polygon's vertex list; those keep
    // their position. pnew collects the smoothed position of each old vertex, and pdone makes sure
    // the full-star rule is applied to a vertex only once.
    boolean[] pfixed = new boolean[nvertOld];
    PdVector[] pnew = new PdVector[nvertOld];
    boolean[] pdone = new boolean[nvertOld];
    geom.markBoundary();
    for (int j = 0; j < nvertOld; j++) {
      pfixed[j] = false;
      pdone[j] = false;
    }
    if (geom.hasBoundary()) {
      PgBndPolygon[] boundary = geom.getBoundaries();
      int nbnd = boundary.length;
      for (int i = 0; i < nbnd; i++) {
        int nbv = boundary[i].getNumVertices();
        PiVector bind = boundary[i].getVertexInd();
        pfixed[bind.m_data[0]] = true;
        pfixed[bind.m_data[nbv - 1]] = true;
      }
    }
    // Unfixed tag 14 vertices start from zero and are built only from the boundary weights added
    // later; all others start from a copy of their current position, which the star rule then
    // scales and blends.
    for (int j = 0; j < nvertOld; j++) {
      if (geom.hasTagVertex(j, 14) && !pfixed[j]) {
        pnew[j] = new PdVector(geom.getDimOfVertices());
        pnew[j].setConstant(0.0);
      } else {
        pnew[j] = PdVector.copyNew(geom.getVertex(j));
      }
    }
    // classify elements and count new vertices and elements
    for (int iel = 0; iel < nelemOld; iel++) {
      // The first pass only classifies and counts, without changing the mesh. An entry still -1
      // means not yet classified, because pairing also writes the partner's entry ahead of time.
      if (rport.m_data[iel] == -1) {
        // All three neighbours present: an interior triangle, split into three around its
        // centroid.
        if (neighOld[iel].m_data[0] != -1 && neighOld[iel].m_data[1] != -1
            && neighOld[iel].m_data[2] != -1) {
          rport.m_data[iel] = -1;
          nelemNew += 3;
        } else if ((neighOld[iel].m_data[0] == -1 && neighOld[iel].m_data[1] == -1)
            || (neighOld[iel].m_data[0] == -1 && neighOld[iel].m_data[2] == -1)
            || (neighOld[iel].m_data[1] == -1 && neighOld[iel].m_data[2] == -1)) {
          // Two or three free edges give code R: the three centroid triangles plus one triangle
          // and one midpoint per free edge. A lone triangle with no neighbours adds 3 extra
          // vertices and yields 6 elements.
          rport.m_data[iel] = -2;
          nelemNew += 3;
          if (neighOld[iel].m_data[0] == -1) {
            nvertAdd++;
            nelemNew++;
          }
          if (neighOld[iel].m_data[1] == -1) {
            nvertAdd++;
            nelemNew++;
          }
          if (neighOld[iel].m_data[2] == -1) {
            nvertAdd++;
            nelemNew++;
          }
        } else {
          // elem has one free edge.
          int ii = 0, type = 0, oppVert = 0;
          // ii becomes the slot of the single free edge. Comparing its two end indices picks which
          // neighbour to examine: the one sharing the edge from corner ii to the larger of the two
          // free-edge ends.
          if (neighOld[iel].m_data[1] == -1) {
            ii = 1;
          }
          if (neighOld[iel].m_data[2] == -1) {
            ii = 2;
          }
          if (elemOld[iel].m_data[(ii + 1) % 3] < elemOld[iel].m_data[(ii + 2)
              % 3]) {
            int ne = neighOld[iel].m_data[(ii + 1) % 3];
            int nei = 0;
            // nei is where the neighbour stores corner ii of this element; it stays 0 when that
            // vertex is found at neither slot 1 nor slot 2.
            if (elemOld[ne].m_data[1] == elemOld[iel].m_data[ii]) {
              nei = 1;
            }
            if (elemOld[ne].m_data[2] == elemOld[iel].m_data[ii]) {
              nei = 2;
            }
            oppVert = geom.getOppVertexInd(iel, (ii + 1) % 3);
            // A pair needs the neighbour's edge opposite that shared vertex to be free too, the
            // vertex across the examined edge to have an index no larger than the larger free-edge
            // end, that end not fixed, and the neighbour's other edge at that end not free.
            if (neighOld[ne].m_data[nei] == -1
                && oppVert <= elemOld[iel].m_data[(ii + 2) % 3]
                && !pfixed[elemOld[iel].m_data[(ii + 2) % 3]]) {
              if (neighOld[ne].m_data[(nei + 2) % 3] != -1) {
                type = -3;
              }
            }
            // Only when both free edges sit in slot 0 are the triangles paired. Each stores the
            // other's index, and together they yield three triangles and one new boundary vertex:
            // the -2 here and the increment below cancel their two centroid slots. Otherwise the
            // element becomes R with one extra triangle.
            if (type == -3 && ii == 0 && nei == 0) {
              // pair both boundary elements
              rport.m_data[iel] = ne;
              rport.m_data[ne] = iel;
              nelemNew += 3;
              nvertAdd -= 2;
            } else {
              rport.m_data[iel] = -2;
              nelemNew += 4;
            }
          } else {
            // Mirror of the branch above for the other end of the free edge, with slots ii+1 and
            // ii+2 swapped.
            int ne = neighOld[iel].m_data[(ii + 2) % 3];
            int nei = 0;
            if (elemOld[ne].m_data[1] == elemOld[iel].m_data[ii]) {
              nei = 1;
            }
            if (elemOld[ne].m_data[2] == elemOld[iel].m_data[ii]) {
              nei = 2;
            }
            oppVert = geom.getOppVertexInd(iel, (ii + 2) % 3);
            if (neighOld[ne].m_data[nei] == -1
                && oppVert <= elemOld[iel].m_data[(ii + 1) % 3]
                && !pfixed[elemOld[iel].m_data[(ii + 1) % 3]]) {
              if (neighOld[ne].m_data[(nei + 1) % 3] != -1) {
                type = -3;
              }
            }
            if (type == -3 && ii == 0 && nei == 0) {
              rport.m_data[iel] = ne;
              rport.m_data[ne] = iel;
              nelemNew += 3;
              nvertAdd -= 2;
            } else {
              rport.m_data[iel] = -2;
              nelemNew += 4;
            }
          }
          // Each element with one free edge counts one extra vertex: the midpoint of its free
          // edge, or, for a pair, the point placed on their shared boundary.
          nvertAdd++;
        }
      }
    }
    // add nvertAdd vertices and make room for them in the boundaries.
    int nvertNew = nvertOld + nelemOld + nvertAdd;
    // Each boundary list grows by one slot per edge of an R element and one per pair, counted at
    // the pair's lower-indexed element but written beside its higher-indexed one. Slots are filled
    // from the end, so nothing is overwritten before it is read: [a, b, c] with both edges in R
    // elements becomes [a, M, b, M, c].
    if (geom.hasBoundary()) {
      PgBndPolygon[] boundary = geom.getBoundaries();
      int nbnd = boundary.length;
      for (int i = 0; i < nbnd; i++) {
        int nbv = boundary[i].getNumVertices();
        PiVector eind = boundary[i].getElementInd();
        int c = nbv;
        for (int l = 0; l < nbv - 1; l++) {
          if (rport.m_data[eind.m_data[l]] == R) {
            c++;
          } else if (rport.m_data[eind.m_data[l]] > eind.m_data[l]) {
            c++;
          }
        }
        boundary[i].setNumVertices(c);
        PiVector bind = boundary[i].getVertexInd();
        int M1 = c - 1;
        bind.m_data[M1] = bind.m_data[nbv - 1];
        for (int l = nbv - 2; l >= 0; l--) {
          if (rport.m_data[eind.m_data[l]] == R) {
            bind.m_data[--M1] = M;
            bind.m_data[--M1] = bind.m_data[l];
          } else if (rport.m_data[eind.m_data[l]] > eind.m_data[l]) {
            bind.m_data[--M1] = bind.m_data[l];
          } else {
            bind.m_data[--M1] = M;
            bind.m_data[--M1] = bind.m_data[l];
          }
        }
      }
    }
    // Growing the vertex count first makes room at indices nvertOld and above for the centroids
    // and boundary points written below.
    geom.setNumVertices(nvertNew);
    // Set size of vector fields, based on vertices (0) or on elements (1).
    if (geom.getNumVectorFields() > 0) {
      int nvf = geom.getNumVectorFields();
      for (int i = 0; i < nvf; i++) {
        PgVectorField vfield = geom.getVectorField(i);
        if (vfield.getBasedOn() == 0) {
          vfield.setNumVectors(nvertNew);
        } else if (vfield.getBasedOn() == 1) {
          vfield.setNumVectors(nelemNew);
        }
      }
    }

    // add nelemNew elements
    Color[] elColor = new Color[0];
    // Colour arrays are built only when the mesh has those colours. Element textures are removed,
    // since this method does not carry them over.
    Color[] elBackColor = new Color[0];
    if (geom.hasElementColors()) {
      elColor = new Color[nelemNew];
    }
    if (geom.hasElementBackColors()) {
      elBackColor = new Color[nelemNew];
    }
    if (geom.hasElementTextures()) {
      geom.removeTexture();
    }
    // New vertices are numbered from nvertOld and new elements from nelemOld, in the order the
    // loop meets them.
    int curVert = nvertOld;
    PiVector[] nVert = new PiVector[nelemNew];
    PiVector[] nNeig = new PiVector[nelemNew];
    // Old neighbour lists are copied, so outer neighbours can be redirected to new triangles while
    // neighOld still holds the original links.
    for (int i = 0; i < nelemOld; i++) {
      nNeig[i] = PiVector.copyNew(neighOld[i]);
    }
    int curElem = nelemOld;
    PgVertexStar vStar = new PgVertexStar();
    // The second pass builds the new triangles. geom keeps its old elements until setElements at
    // the end, and old vertex positions are replaced only after everything else, so stars and
    // blends here read the old mesh.
    for (int i = 0; i < nelemOld; i++) {
      if (rport.m_data[i] < 0) {
        // split elem i into (nvert, v0, v1), (nvert, v1, v2), (nvert, v2, v0)
        PdVector nV = PdVector.copyNew(geom.getVertex(elemOld[i].m_data[0]));
        nV.add(geom.getVertex(elemOld[i].m_data[1]));
        nV.add(geom.getVertex(elemOld[i].m_data[2]));
        nV.multScalar(1.0 / 3.0); // centroid of the triangle
        geom.setVertex(curVert, nV);
        if (geom.hasVertexColors()) {
          // The colour blend gives each corner a third: half of c0 and half of c1, weighted by
          // 2/3, plus c2 at 1/3. Textures and vertex-based vectors get the same thirds by
          // accumulation.
          geom.setVertexColor(curVert, PdColor.blend(2.0 / 3.0, PdColor.blend(1.0 / 2.0,
              geom.getVertexColor(elemOld[i].m_data[0]), 1.0 / 2.0, geom.getVertexColor(elemOld[i].m_data[1])),
              1.0 / 3.0, geom.getVertexColor(elemOld[i].m_data[2])));
        }
        if (geom.hasVertexTextures()) {
          PdVector[] nText = geom.getVertexTextures();
          nText[curVert] = PdVector.blendNew(1.0 / 3.0, nText[elemOld[i].m_data[0]], 1.0 / 3.0, nText[elemOld[i].m_data[1]]);
          nText[curVert].blendBase(nText[curVert], 1.0 / 3.0, nText[elemOld[i].m_data[2]]);
        }
        if (geom.getNumVectorFields() > 0) {
          int nvf = geom.getNumVectorFields();
          for (int j = 0; j < nvf; j++) {
            PgVectorField vField = geom.getVectorField(j);
            if (vField.getBasedOn() == 0) {
              vField.setVector(curVert, PdVector.blendNew(1.0 / 3.0, vField.getVector(elemOld[i].m_data[0]),
                  1.0 / 3.0, vField.getVector(elemOld[i].m_data[1])));
              vField.getVector(curVert).blendBase(vField.getVector(curVert), 1.0 / 3.0, vField.getVector(elemOld[i].m_data[2]));
            }
          }
        }
        // Triangle i becomes (c, v0, v1), and the next two indices become (c, v1, v2) and (c, v2,
        // v0). Slot 0 of each lies across its old edge: old slot 0 goes to curElem, old slot 1 to
        // curElem+1, old slot 2 stays with i. Outer neighbours that pointed at i are redirected.
        nVert[i] = new PiVector(curVert, elemOld[i].m_data[0], elemOld[i].m_data[1]);
        nVert[curElem] = new PiVector(curVert, elemOld[i].m_data[1], elemOld[i].m_data[2]);
        nNeig[curElem] = new PiVector(nNeig[i].m_data[0], curElem + 1, i);
        if (nNeig[i].m_data[0] != -1) {
          for (int j = 0; j < 3; j++) {
            if (nNeig[nNeig[curElem].m_data[0]].m_data[j] == i) {
              nNeig[nNeig[curElem].m_data[0]].m_data[j] = curElem;
            }
          }
        }
        nVert[curElem + 1] = new PiVector(curVert, elemOld[i].m_data[2], elemOld[i].m_data[0]);
        nNeig[curElem + 1] = new PiVector(nNeig[i].m_data[1], i, curElem);
        if (nNeig[i].m_data[1] != -1) {
          for (int j = 0; j < 3; j++) {
            if (nNeig[nNeig[curElem + 1].m_data[0]].m_data[j] == i) {
              nNeig[nNeig[curElem + 1].m_data[0]].m_data[j] = curElem + 1;
            }
          }
        }
        curVert++;
        // i gets its new neighbour list last because its old slots 0 and 1 were still read above.
        nNeig[i] = new PiVector(nNeig[i].m_data[2], curElem, curElem + 1);
        if (geom.hasElementColors()) {
          elColor[i] = geom.getElementColor(i);
          elColor[curElem] = geom.getElementColor(i);
          elColor[curElem + 1] = geom.getElementColor(i);
        }
        if (geom.hasElementBackColors()) {
          elBackColor[i] = geom.getElementBackColor(i);
          elBackColor[curElem] = geom.getElementBackColor(i);
          elBackColor[curElem + 1] = geom.getElementBackColor(i);
        }
        if (geom.getNumVectorFields() > 0) {
          int nvf = geom.getNumVectorFields();
          for (int j = 0; j < nvf; j++) {
            PgVectorField vField = geom.getVectorField(j);
            if (vField.getBasedOn() == 1) {
              vField.setVector(curElem, PdVector.copyNew(vField.getVector(i)));
              vField.setVector(curElem + 1, PdVector.copyNew(vField.getVector(i)));
            }
          }
        }
        // boundary edges of the three new triangles get an additional midpoint
        int nAdd = 2;
        // Extra triangles for free edges are numbered from curElem+2 on, since curElem and
        // curElem+1 are already taken; tri walks over i, curElem and curElem+1.
        for (int j = 0; j < 3; j++) {
          int tri = curElem + j - 1;
          if (j == 0) {
            tri = i;
          }
          // A free slot 0 means the outer edge of this new triangle lies on the mesh boundary.
          if (nNeig[tri].m_data[0] == -1) {
            // A midpoint m splits the free edge (a, b) of tri = (c, a, b).
            geom.setVertex(curVert, PdVector.blendNew(0.5, geom.getVertex(nVert[tri].m_data[1]),
                0.5, geom.getVertex(nVert[tri].m_data[2])));
            if (geom.hasVertexColors()) {
              geom.setVertexColor(curVert, PdColor.blend(1.0 / 2.0, geom.getVertexColor(nVert[tri].m_data[1]),
                  1.0 / 2.0, geom.getVertexColor(nVert[tri].m_data[2])));
            }
            if (geom.hasVertexTextures()) {
              PdVector[] nText = geom.getVertexTextures();
              nText[curVert] = PdVector.blendNew(1.0 / 2.0, nText[nVert[tri].m_data[1]],
                  1.0 / 2.0, nText[nVert[tri].m_data[2]]);
            }
            if (geom.getNumVectorFields() > 0) {
              int nvf = geom.getNumVectorFields();
              for (int k = 0; k < nvf; k++) {
                PgVectorField vField = geom.getVectorField(k);
                if (vField.getBasedOn() == 0) {
                  vField.setVector(curVert, PdVector.blendNew(1.0 / 2.0, vField.getVector(nVert[tri].m_data[1]),
                      1.0 / 2.0, vField.getVector(nVert[tri].m_data[2])));
                }
              }
            }
            // The boundary entry between a and b, which is a placeholder M, receives m.
            if (geom.hasBoundary()) {
              PgBndPolygon[] boundary = geom.getBoundaries();
              int nbnd = boundary.length;
              for (int k = 0; k < nbnd; k++) {
                int nbv = boundary[k].getNumVertices();
                PiVector bind = boundary[k].getVertexInd();
                for (int c = 0; c < nbv - 2; c++) {
                  if ((bind.m_data[c] == nVert[tri].m_data[1]
                      && bind.m_data[c + 2] == nVert[tri].m_data[2])
                      || (bind.m_data[c + 2] == nVert[tri].m_data[1]
                      && bind.m_data[c] == nVert[tri].m_data[2])) {
                    bind.m_data[c + 1] = curVert;
                  }
                }
              }
            }
            // tri keeps (c, a, m) and the copy becomes (c, m, b). The copy inherits tri's outer
            // neighbour across (b, c), which is redirected to it, and the two triangles share the
            // edge (c, m).
            nVert[curElem + nAdd] = PiVector.copyNew(nVert[tri]);
            nNeig[curElem + nAdd] = PiVector.copyNew(nNeig[tri]);
            nVert[curElem + nAdd].m_data[1] = curVert;
            if (geom.hasElementColors()) {
              elColor[curElem + nAdd] = elColor[tri];
            }
            if (geom.hasElementBackColors()) {
              elBackColor[curElem + nAdd] = elBackColor[tri];
            }
            if (geom.getNumVectorFields() > 0) {
              int nvf = geom.getNumVectorFields();
              for (int k = 0; k < nvf; k++) {
                PgVectorField vField = geom.getVectorField(k);
                if (vField.getBasedOn() == 1) {
                  vField.setVector(curElem + nAdd, PdVector.copyNew(vField.getVector(tri)));
                }
              }
            }
            nVert[tri].m_data[2] = curVert;
            nNeig[curElem + nAdd].m_data[2] = tri;
            nNeig[tri].m_data[1] = curElem + nAdd;
            for (int k = 0; k < 3; k++) {
              if (nNeig[nNeig[curElem + nAdd].m_data[1]].m_data[k] == tri) {
                nNeig[nNeig[curElem + nAdd].m_data[1]].m_data[k] = curElem + nAdd;
              }
            }
            nAdd++;
            curVert++;
          }
        }
        // curElem moves past the two split triangles and any edge triangles; because nAdd starts
        // at 2, it advances by at least 2.
        curElem += nAdd;
        // Compute pnew of the corners.
        for (int j = 0; j < 3; j++) {
          // Each corner of an old triangle is smoothed once through its full star. For a closed
          // star of n neighbours, alpha = (4 - 2cos(2π/n))/9 and p' = (1-alpha)p + alpha/n times
          // each neighbour; for n = 6, alpha = 1/3, so p' = 2/3 p plus 1/18 of each neighbour.
          int v = elemOld[i].m_data[j];
          if (!pdone[v]) {
            vStar.makeVertexStar(geom, v, i);
            PiVector link = vStar.getLink();
            if (vStar.isClosed()) {
              int nne = link.getSize();
              double alpha = (4.0 - 2.0 * Math.cos(2 * Math.PI / nne)) / 9.0;
              pnew[v].multScalar(1.0 - alpha);
              double tl = alpha / nne;
              for (int k = 0; k < nne; k++) {
                pnew[v].blendBase(pnew[v], tl, geom.getVertex(link.m_data[k]));
              }
              pdone[v] = true;
              continue;
            }
            // Open star in an R element: each free edge at an unfixed corner v adds 7/18 of v and
            // 1/9 of the edge's other end. Two such edges on a zero-started vertex sum to weight
            // 1. v is not marked done, so other R elements holding it add their own free edges.
            if (rport.m_data[i] == -2 && !pfixed[v]) {
              if (neighOld[i].m_data[(j + 1) % 3] == -1) {
                pnew[v].blendBase(pnew[v], 0.3888888888888889, geom.getVertex(v));
                pnew[v].blendBase(pnew[v], 0.1111111111111111, geom.getVertex(elemOld[i].m_data[(j + 2) % 3]));
              }
              if (neighOld[i].m_data[(j + 2) % 3] == -1) {
                pnew[v].blendBase(pnew[v], 0.3888888888888889, geom.getVertex(v));
                pnew[v].blendBase(pnew[v], 0.1111111111111111, geom.getVertex(elemOld[i].m_data[(j + 1) % 3]));
              }
            }
          }
        }
      } else if (rport.m_data[i] > i) {
        // split a pair of boundary elements
        if (!pdone[elemOld[i].m_data[0]]) {
          // Pair branch, entered once, from the lower index of the two. Corner 0 of i gets the
          // star rule without a closed-star test.
          vStar.makeVertexStar(geom, elemOld[i].m_data[0], i);
          PiVector link = vStar.getLink();
          int nne = link.getSize();
          double alpha = (4.0 - 2.0 * Math.cos(2 * Math.PI / nne)) / 9.0;
          pnew[elemOld[i].m_data[0]].multScalar(1.0 - alpha);
          double tl = alpha / nne;
          for (int k = 0; k < nne; k++) {
            pnew[elemOld[i].m_data[0]].blendBase(pnew[elemOld[i].m_data[0]], tl, geom.getVertex(link.m_data[k]));
          }
          pdone[elemOld[i].m_data[0]] = true;
        }

        // H1 is the larger and H2 the smaller index of corners 1 and 2. Triangle i is rotated
        // according to which corner holds H1, and its neighbour slots are rewritten to match, with
        // one slot pointing at the new triangle curElem and one left free.
        int nelemH = i;
        nVert[nelemH] = PiVector.copyNew(elemOld[nelemH]);
        int nvertH1 = elemOld[nelemH].m_data[1];
        int nvertH2 = elemOld[nelemH].m_data[2];
        if (elemOld[nelemH].m_data[2] > elemOld[nelemH].m_data[1]) {
          nvertH1 = elemOld[nelemH].m_data[2];
          nvertH2 = elemOld[nelemH].m_data[1];
          nVert[nelemH].m_data[0] = elemOld[nelemH].m_data[2];
          nVert[nelemH].m_data[1] = elemOld[nelemH].m_data[0];
          nVert[nelemH].m_data[2] = elemOld[nelemH].m_data[1];
          nNeig[nelemH].m_data[0] = nNeig[nelemH].m_data[2];
          nNeig[nelemH].m_data[2] = curElem;
          nNeig[nelemH].m_data[1] = -1;
        } else {
          nVert[nelemH].m_data[0] = elemOld[nelemH].m_data[1];
          nVert[nelemH].m_data[1] = elemOld[nelemH].m_data[2];
          nVert[nelemH].m_data[2] = elemOld[nelemH].m_data[0];
          nNeig[nelemH].m_data[0] = nNeig[nelemH].m_data[1];
          nNeig[nelemH].m_data[1] = curElem;
          nNeig[nelemH].m_data[2] = -1;
        }

        // The new triangle curElem starts as a copy of the partner. S is the partner's corner 1 or
        // 2 that is not H1; the copy and the rotated partner both get curVert as a corner.
        int partner = rport.m_data[nelemH];
        nVert[curElem] = PiVector.copyNew(elemOld[partner]);
        nNeig[curElem] = PiVector.copyNew(nNeig[partner]);
        // The triangle inserted between the pair takes the average of their element colours and of
        // their element-based vectors.
        if (geom.hasElementColors()) {
          elColor[nelemH] = geom.getElementColor(nelemH);
          elColor[partner] = geom.getElementColor(partner);
          elColor[curElem] = PdColor.blend(0.5, elColor[nelemH], 0.5, elColor[partner]);
        }
        if (geom.hasElementBackColors()) {
          elBackColor[nelemH] = geom.getElementBackColor(nelemH);
          elBackColor[partner] = geom.getElementBackColor(partner);
          elBackColor[curElem] = PdColor.blend(0.5, elBackColor[nelemH], 0.5, elBackColor[partner]);
        }
        if (geom.getNumVectorFields() > 0) {
          int nvf = geom.getNumVectorFields();
          for (int j = 0; j < nvf; j++) {
            PgVectorField vField = geom.getVectorField(j);
            if (vField.getBasedOn() == 1) {
              vField.setVector(curElem, PdVector.blendNew(0.5, vField.getVector(nelemH), 0.5, vField.getVector(partner)));
            }
          }
        }
        nVert[partner] = PiVector.copyNew(elemOld[partner]);
        int nvertS;
        if (elemOld[partner].m_data[2] == nvertH1) {
          nvertS = elemOld[partner].m_data[1];
          nVert[curElem].m_data[1] = curVert;
          nVert[partner].m_data[2] = nVert[partner].m_data[1];
          nVert[partner].m_data[1] = nVert[partner].m_data[0];
          nVert[partner].m_data[0] = curVert;
          nNeig[curElem].m_data[2] = partner;
          nNeig[partner].m_data[1] = nNeig[partner].m_data[0];
          nNeig[partner].m_data[0] = nNeig[partner].m_data[2];
          nNeig[partner].m_data[2] = curElem;
        } else {
          nvertS = elemOld[partner].m_data[2];
          nVert[curElem].m_data[2] = curVert;
          nVert[partner].m_data[1] = nVert[partner].m_data[2];
          nVert[partner].m_data[2] = nVert[partner].m_data[0];
          nVert[partner].m_data[0] = curVert;
          nNeig[curElem].m_data[1] = partner;
          nNeig[partner].m_data[2] = nNeig[partner].m_data[0];
          nNeig[partner].m_data[0] = nNeig[partner].m_data[1];
          nNeig[partner].m_data[1] = curElem;
        }

        // Unfixed H2 and S each gain 0.1333 of H1 and 0.3667 of themselves, a weight of 0.5 per
        // pair, so one more boundary contribution brings a zero-started vertex to weight 1.
        if (!pfixed[nvertH2]) {
          pnew[nvertH2].blendBase(pnew[nvertH2], 0.13333333333333333, geom.getVertex(nvertH1));
          pnew[nvertH2].blendBase(pnew[nvertH2], 0.36666666666666664, geom.getVertex(nvertH2));
        }
        if (!pfixed[nvertS]) {
          pnew[nvertS].blendBase(pnew[nvertS], 0.13333333333333333, geom.getVertex(nvertH1));
          pnew[nvertS].blendBase(pnew[nvertS], 0.36666666666666664, geom.getVertex(nvertS));
        }
        // The boundary run H2, x, y, S, where x and y are H1 and a placeholder in some order, is
        // rewritten as H2, H1, curVert, S, or its reverse.
        if (geom.hasBoundary()) {
          PgBndPolygon[] boundary = geom.getBoundaries();
          int nbnd = boundary.length;
          for (int k = 0; k < nbnd; k++) {
            int nbv = boundary[k].getNumVertices();
            PiVector bind = boundary[k].getVertexInd();
            for (int c = 0; c < nbv - 3; c++) {
              if (bind.m_data[c] == nvertH2 && bind.m_data[c + 3] == nvertS) {
                bind.m_data[c + 1] = nvertH1;
                bind.m_data[c + 2] = curVert;
              } else if (bind.m_data[c] == nvertS && bind.m_data[c + 3] == nvertH2) {
                bind.m_data[c + 2] = nvertH1;
                bind.m_data[c + 1] = curVert;
              }
            }
          }
        }
        // The boundary piece H2, H1, S is resampled: the new vertex goes to 1/3 S + 2/3 H1, and H1
        // itself to 1/3 H2 + 2/3 H1. With H2 = 0, H1 = 3, S = 6 on a line these are 4 and 2, so 0,
        // 2, 4, 6 are evenly spaced before H2 and S are smoothed.
        geom.setVertex(curVert, PdVector.blendNew(1.0 / 3.0, geom.getVertex(nvertS), 2.0 / 3.0, geom.getVertex(nvertH1)));
        if (geom.hasVertexColors()) {
          geom.setVertexColor(curVert, PdColor.blend(1.0 / 3.0, geom.getVertexColor(nvertS), 2.0 / 3.0, geom.getVertexColor(nvertH1)));
        }
        if (geom.hasVertexTextures()) {
          PdVector[] nText = geom.getVertexTextures();
          nText[curVert] = PdVector.blendNew(1.0 / 3.0, nText[nvertS], 2.0 / 3.0, nText[nvertH1]);
        }
        if (geom.getNumVectorFields() > 0) {
          int nvf = geom.getNumVectorFields();
          for (int j = 0; j < nvf; j++) {
            PgVectorField vField = geom.getVectorField(j);
            if (vField.getBasedOn() == 0) {
              vField.setVector(curVert, PdVector.blendNew(1.0 / 3.0, vField.getVector(nvertS),
                  2.0 / 3.0, vField.getVector(nvertH1)));
            }
          }
        }

        // H1's position goes through pnew and is set at the end, while its colour, texture and
        // vector are written in place right away.
        pnew[nvertH1] = PdVector.blendNew(1.0 / 3.0, geom.getVertex(nvertH2), 2.0 / 3.0, geom.getVertex(nvertH1));
        if (geom.hasVertexColors()) {
          geom.setVertexColor(nvertH1, PdColor.blend(1.0 / 3.0, geom.getVertexColor(nvertH2), 2.0 / 3.0, geom.getVertexColor(nvertH1)));
        }
        if (geom.hasVertexTextures()) {
          PdVector[] nText = geom.getVertexTextures();
          nText[nvertH1] = PdVector.blendNew(1.0 / 3.0, nText[nvertH2], 2.0 / 3.0, nText[nvertH1]);
        }
        if (geom.getNumVectorFields() > 0) {
          int nvf = geom.getNumVectorFields();
          for (int j = 0; j < nvf; j++) {
            PgVectorField vField = geom.getVectorField(j);
            if (vField.getBasedOn() == 0) {
              vField.setVector(nvertH1, PdVector.blendNew(1.0 / 3.0, vField.getVector(nvertH2),
                  2.0 / 3.0, vField.getVector(nvertH1)));
            }
          }
        }

        curVert++;
        curElem++;
      }
    }

    // flip the old edges
    for (int i = 0; i < nelemNew; i++) {
      // The third pass flips every old edge. Slot 0 of a new triangle lies across an old edge, so
      // each adjacent pair is handled once, from the lower index, and the edge between their outer
      // corners is replaced by the edge joining the two centroids. Free slots hold -1 and are
      // skipped.
      int n = nNeig[i].m_data[0];
      if (n > i) {
        PiVector a = PiVector.copyNew(nVert[i]);
        PiVector b = PiVector.copyNew(nVert[n]);
        PiVector aN = PiVector.copyNew(nNeig[i]);
        PiVector bN = PiVector.copyNew(nNeig[n]);
        // a[1] == b[2] means the two triangles run the shared edge in opposite directions; the
        // else branch handles a neighbour stored with the other orientation. In both cases i
        // becomes (a2, a0, b0), and slot 0 still points to n across the new edge.
        if (a.m_data[1] == b.m_data[2]) {
          nVert[i].m_data[0] = a.m_data[2];
          nVert[i].m_data[1] = a.m_data[0];
          nVert[i].m_data[2] = b.m_data[0];
          nVert[n].m_data[0] = b.m_data[2];
          nVert[n].m_data[1] = b.m_data[0];
          nVert[n].m_data[2] = a.m_data[0];
          nNeig[i].m_data[1] = bN.m_data[2];
          nNeig[i].m_data[2] = aN.m_data[1];
          nNeig[n].m_data[1] = aN.m_data[2];
          nNeig[n].m_data[2] = bN.m_data[1];
          // The outer neighbour that moved from one triangle to the other is redirected to its new
          // owner.
          if (nNeig[i].m_data[1] != -1) {
            for (int j = 0; j < 3; j++) {
              if (nNeig[nNeig[i].m_data[1]].m_data[j] == n) {
                nNeig[nNeig[i].m_data[1]].m_data[j] = i;
              }
            }
          }
          if (nNeig[n].m_data[1] != -1) {
            for (int j = 0; j < 3; j++) {
              if (nNeig[nNeig[n].m_data[1]].m_data[j] == i) {
                nNeig[nNeig[n].m_data[1]].m_data[j] = n;
              }
            }
          }
        } else {
          nVert[i].m_data[0] = a.m_data[2];
          nVert[i].m_data[1] = a.m_data[0];
          nVert[i].m_data[2] = b.m_data[0];
          nVert[n].m_data[0] = b.m_data[1];
          nVert[n].m_data[1] = a.m_data[0];
          nVert[n].m_data[2] = b.m_data[0];
          nNeig[i].m_data[1] = bN.m_data[1];
          nNeig[i].m_data[2] = aN.m_data[1];
          nNeig[n].m_data[1] = bN.m_data[2];
          nNeig[n].m_data[2] = aN.m_data[2];
          if (nNeig[i].m_data[1] != -1) {
            for (int j = 0; j < 3; j++) {
              if (nNeig[nNeig[i].m_data[1]].m_data[j] == n) {
                nNeig[nNeig[i].m_data[1]].m_data[j] = i;
              }
            }
          }
          if (nNeig[n].m_data[2] != -1) {
            for (int j = 0; j < 3; j++) {
              if (nNeig[nNeig[n].m_data[2]].m_data[j] == i) {
                nNeig[nNeig[n].m_data[2]].m_data[j] = n;
              }
            }
          }
        }
        // Both flipped triangles cover parts of the two old ones, so both get the same averaged
        // colour and element vector.
        if (geom.hasElementColors()) {
          elColor[i] = PdColor.blend(0.5, elColor[i], 0.5, elColor[n]);
          elColor[n] = elColor[i];
        }
        if (geom.hasElementBackColors()) {
          elBackColor[i] = PdColor.blend(0.5, elBackColor[i], 0.5, elBackColor[n]);
          elBackColor[n] = elBackColor[i];
        }
        if (geom.getNumVectorFields() > 0) {
          int nvf = geom.getNumVectorFields();
          for (int j1 = 0; j1 < nvf; j1++) {
            PgVectorField vField = geom.getVectorField(j1);
            if (vField.getBasedOn() == 1) {
              vField.setVector(i, PdVector.blendNew(0.5, vField.getVector(i), 0.5, vField.getVector(n)));
              vField.setVector(n, PdVector.copyNew(vField.getVector(i)));
            }
          }
        }
      }
    }

    // set smoothed positions of the old vertices.
    for (int i = 0; i < nvertOld; i++) {
      // Old vertices move only now, after every star, blend and flip above has read their old
      // positions.
      geom.setVertex(i, pnew[i]);
    }
    geom.setNumElements(nelemNew);
    geom.setElements(nVert);

    if (geom.hasElementColors()) {
      geom.setElementColors(elColor);
    }

    if (geom.hasElementBackColors()) {
      geom.setElementBackColors(elBackColor);
    }
    geom.setNeighbours(nNeig);
    // Element indices of each boundary are rebuilt from the new elements; if one polygon fails,
    // all boundaries are removed.
    if (geom.hasBoundary()) {
      PgBndPolygon[] boundary = geom.getBoundaries();
      for (int i = 0; i < boundary.length; i++) {
        if (!boundary[i].makeElementInd()) {
          geom.removeBoundaries();
          break;
        }
      }
    }

    if (geom.hasVertexNormals()) {
      geom.makeVertexNormals();
    }
    if (geom.hasElementNormals()) {
      geom.makeElementNormals();
    }
  }

  /**
   * Refine the current element set with the square root 2 method.
   */
  public void refineSqrt2() {
    m_refineSequence.addEntry(REFINE_SQRT2);
    // The static method does the work on m_geom in place, after the id has been recorded.
    refineSqrt2((PgElementSet) m_geom);
  }

  /**
   * Refine an element set with the square root 2 method. Pairs of triangles
   * sharing their first edge are split into four triangles, other elements
   * get a center vertex connected to their corners, and the old vertices are
   * smoothed.
   * 
   * @param geom
   *          Source and destination of refinement.
   */
  public static void refineSqrt2(PgElementSet geom) {
    // Elements of any size are accepted here: triangles may be paired across slot 0, and every
    // other element is split around a point.
    if (!geom.checkNeighbour(false)) {
      geom.makeNeighbour();
    }
    geom.removeUnusedVertices();
    int nelemOld = geom.getNumElements();
    int nvertOld = geom.getNumVertices();
    PiVector[] elemOld = geom.getElements();
    PiVector[] neighOld = geom.getNeighbours();
    // index of the paired triangle, or -1
    PiVector partner = new PiVector(nelemOld);
    partner.setConstant(-1);
    int nelemNew = 0;
    int nvertNew = nvertOld;
    // Counting pass. Two triangles pair when each holds the other in slot 0, giving 4 triangles; a
    // triangle with free slot 0 gives 2; any other element with n corners gives n. Each group adds
    // one vertex, so a quad yields 4 triangles and 1 centre.
    for (int e = 0; e < nelemOld; e++) {
      if (partner.m_data[e] == -1) {
        int ne = neighOld[e].m_data[0];
        int size = elemOld[e].getSize();
        if (ne != -1 && size == 3 && elemOld[ne].getSize() == 3 && neighOld[ne].m_data[0] == e) {
          partner.m_data[e] = ne;
          partner.m_data[ne] = e;
          nelemNew += 4;
        } else if (ne == -1 && size == 3) {
          nelemNew += 2;
        } else {
          nelemNew += size;
        }
        nvertNew++;
      }
    }
    // The element and neighbour arrays are fetched after growing the count, and the loop below
    // writes into them directly; no setElements call follows.
    geom.markBoundary();
    geom.setNumElements(nelemNew);
    PiVector[] elem = geom.getElements();
    PiVector[] neigh = geom.getNeighbours();
    geom.setNumVertices(nvertNew);
    // Element textures are copied up front because their entries are rotated in place below.
    boolean hasElementTextures = geom.hasElementTextures();
    PdVector[][] eTexture = new PdVector[nelemNew][];
    if (hasElementTextures) {
      for (int e = 0; e < nelemOld; e++) {
        eTexture[e] = PdVector.copyNew(geom.getElementTextures()[e]);
      }
    }
    if (geom.getNumVectorFields() > 0) {
      int nvf = geom.getNumVectorFields();
      for (int k = 0; k < nvf; k++) {
        PgVectorField vField = geom.getVectorField(k);
        if (vField.getBasedOn() == 0) {
          vField.setNumVectors(nvertNew);
        }
        if (vField.getBasedOn() == 1) {
          vField.setNumVectors(nelemNew);
        }
      }
    }
    int curElem = nelemOld;
    int curVert = nvertOld;
    // count tallies the centres added to each vertex without tag 14. pSum holds the sum of those
    // centres, or, for tag 14 vertices, the weighted boundary terms that together make the whole
    // new position.
    PiVector count = new PiVector(nvertOld);
    count.setConstant(0);
    boolean[] pfixed = new boolean[nvertOld];
    for (int j = 0; j < nvertOld; j++) {
      pfixed[j] = false;
    }
    // The first and last entries of each boundary list are fixed and keep their position.
    if (geom.hasBoundary()) {
      PgBndPolygon[] B = geom.getBoundaries();
      for (int i = 0; i < B.length; i++) {
        PiVector bind = B[i].getVertexInd();
        int nbv = B[i].getNumVertices();
        pfixed[bind.m_data[0]] = true;
        pfixed[bind.m_data[nbv - 1]] = true;
      }
    }
    // accumulated new positions of the old vertices
    PdVector[] pSum = new PdVector[nvertOld];
    int dim = geom.getDimOfVertices();
    for (int j = 0; j < nvertOld; j++) {
      pSum[j] = new PdVector(dim);
      pSum[j].setConstant(0.0);
    }
    for (int e = 0; e < nelemOld; e++) {
      int pe = partner.m_data[e];
      // A pair (e, pe) is handled once, from its lower index. Its four distinct vertices are e's
      // three corners and pe's corner 0, and the centre is their average.
      if (pe > e) {
        // split a pair of triangles into four
        PdVector center = PdVector.blendNew(0.25, geom.getVertex(elem[e].m_data[0]), 0.25,
            geom.getVertex(elem[pe].m_data[0]));
        center.blendBase(center, 0.25, geom.getVertex(elem[e].m_data[1]));
        center.blendBase(center, 0.25, geom.getVertex(elem[e].m_data[2]));
        geom.setVertex(curVert, center);
        if (geom.hasVertexColors()) {
          Color color = PdColor.blend(0.25, geom.getVertexColor(elem[e].m_data[0]), 0.25,
              geom.getVertexColor(elem[pe].m_data[0]));
          // Colours accumulate by blending the running colour at weight 1.0 with a quarter of the
          // next one.
          color = PdColor.blend(1.0, color, 0.25, geom.getVertexColor(elem[e].m_data[1]));
          color = PdColor.blend(1.0, color, 0.25, geom.getVertexColor(elem[e].m_data[2]));
          geom.setVertexColor(curVert, color);
        }
        if (geom.hasVertexTextures()) {
          PdVector[] vText = geom.getVertexTextures();
          vText[curVert] = PdVector.blendNew(0.25, vText[elem[e].m_data[0]], 0.25, vText[elem[pe].m_data[0]]);
          vText[curVert].blendBase(vText[curVert], 0.25, vText[elem[e].m_data[1]]);
          vText[curVert].blendBase(vText[curVert], 0.25, vText[elem[e].m_data[2]]);
        }
        if (geom.getNumVectorFields() > 0) {
          int nvf = geom.getNumVectorFields();
          for (int k = 0; k < nvf; k++) {
            PgVectorField vField = geom.getVectorField(k);
            if (vField.getBasedOn() == 0) {
              PdVector vec = PdVector.blendNew(0.25, vField.getVector(elem[e].m_data[0]),
                  0.25, vField.getVector(elem[pe].m_data[0]));
              vec.blendBase(vec, 0.25, vField.getVector(elem[e].m_data[1]));
              vec.blendBase(vec, 0.25, vField.getVector(elem[e].m_data[2]));
              vField.setVector(curVert, vec);
            }
          }
        }
        // The shared edge, corners 1 and 2 of e, is removed, and four triangles fan around the
        // centre, one per outer edge. With e = (a, b, c) and pe = (d, c, b), e becomes (C, c, a),
        // curElem (C, a, b), pe (C, b, d) and curElem+1 (C, d, c).
        PiVector e0 = new PiVector(curVert, elem[e].m_data[2], elem[e].m_data[0]);
        PiVector e1 = new PiVector(curVert, elem[e].m_data[0], elem[e].m_data[1]);
        PiVector e2 = new PiVector(curVert, elem[pe].m_data[2], elem[pe].m_data[0]);
        PiVector e3 = new PiVector(curVert, elem[pe].m_data[0], elem[pe].m_data[1]);
        PiVector n0 = new PiVector(neigh[e].m_data[1], curElem, curElem + 1);
        PiVector n1 = new PiVector(neigh[e].m_data[2], pe, e);
        PiVector n2 = new PiVector(neigh[pe].m_data[1], curElem + 1, curElem);
        PiVector n3 = new PiVector(neigh[pe].m_data[2], e, pe);
        if (geom.hasElementColors()) {
          geom.setElementColor(curElem, geom.getElementColor(e));
          geom.setElementColor(curElem + 1, geom.getElementColor(pe));
        }
        if (geom.hasElementBackColors()) {
          geom.setElementBackColor(curElem, geom.getElementBackColor(e));
          geom.setElementBackColor(curElem + 1, geom.getElementBackColor(pe));
        }
        if (geom.hasElementTextures()) {
          // Element textures follow the same corner layout, with the midpoint of the removed
          // edge's texture coordinates standing for the centre.
          PdVector mid = PdVector.blendNew(0.5, eTexture[e][1], 0.5, eTexture[e][2]);
          eTexture[curElem] = new PdVector[3];
          eTexture[curElem][0] = PdVector.copyNew(mid);
          eTexture[curElem][1] = PdVector.copyNew(eTexture[e][0]);
          eTexture[curElem][2] = eTexture[e][1];
          eTexture[e][1] = eTexture[e][2];
          eTexture[e][2] = eTexture[e][0];
          eTexture[e][0] = mid;
          PdVector midP = PdVector.blendNew(0.5, eTexture[pe][1], 0.5, eTexture[pe][2]);
          eTexture[curElem + 1] = new PdVector[3];
          eTexture[curElem + 1][0] = PdVector.copyNew(midP);
          eTexture[curElem + 1][1] = PdVector.copyNew(eTexture[pe][0]);
          eTexture[curElem + 1][2] = eTexture[pe][1];
          eTexture[pe][1] = eTexture[pe][2];
          eTexture[pe][2] = eTexture[pe][0];
          eTexture[pe][0] = midP;
        }
        if (geom.getNumVectorFields() > 0) {
          int nvf = geom.getNumVectorFields();
          for (int k = 0; k < nvf; k++) {
            PgVectorField vField = geom.getVectorField(k);
            if (vField.getBasedOn() == 1) {
              vField.setVector(curElem, PdVector.copyNew(vField.getVector(e)));
              vField.setVector(curElem + 1, PdVector.copyNew(vField.getVector(pe)));
            }
          }
        }
        // The same corner 1 in both triangles means they run the shared edge the same way; the
        // inner links across the centre then go to the other pair of new triangles.
        if (elem[e].m_data[1] == elem[pe].m_data[1]) {
          n0.m_data[2] = pe;
          n1.m_data[1] = curElem + 1;
          n2.m_data[2] = e;
          n3.m_data[1] = curElem;
        }
        // The outer neighbours across slot 2 of e and of pe now touch curElem and curElem+1 and
        // are redirected; the other two outer neighbours stay with e and pe.
        int nb = n1.m_data[0];
        if (nb != -1) {
          int nbSize = neigh[nb].getSize();
          for (int k = 0; k < nbSize; k++) {
            if (neigh[nb].m_data[k] == e) {
              neigh[nb].m_data[k] = curElem;
            }
          }
        }
        int nbP = n3.m_data[0];
        if (nbP != -1) {
          int nbSize = neigh[nbP].getSize();
          for (int k = 0; k < nbSize; k++) {
            if (neigh[nbP].m_data[k] == pe) {
              neigh[nbP].m_data[k] = curElem + 1;
            }
          }
        }
        // A corner without tag 14 counts the centre once. A tag 14 corner instead gets, for each
        // free edge to another tag 14 vertex, a quarter of both ends added to each unfixed end; a
        // vertex receiving two such edges to q1 and q2 sums to 0.5 p + 0.25 q1 + 0.25 q2.
        if (!geom.hasTagVertex(elem[e].m_data[0], 14)) {
          count.m_data[elem[e].m_data[0]]++;
          pSum[elem[e].m_data[0]].add(center);
        } else {
          if (geom.hasTagVertex(elem[e].m_data[1], 14) && neigh[e].m_data[2] == -1) {
            PdVector mid = PdVector.blendNew(0.25, geom.getVertex(elem[e].m_data[0]), 0.25,
                geom.getVertex(elem[e].m_data[1]));
            if (!pfixed[elem[e].m_data[0]]) {
              pSum[elem[e].m_data[0]].add(mid);
            }
            if (!pfixed[elem[e].m_data[1]]) {
              pSum[elem[e].m_data[1]].add(mid);
            }
          }
          if (geom.hasTagVertex(elem[e].m_data[2], 14) && neigh[e].m_data[1] == -1) {
            PdVector mid = PdVector.blendNew(0.25, geom.getVertex(elem[e].m_data[0]), 0.25,
                geom.getVertex(elem[e].m_data[2]));
            if (!pfixed[elem[e].m_data[0]]) {
              pSum[elem[e].m_data[0]].add(mid);
            }
            if (!pfixed[elem[e].m_data[2]]) {
              pSum[elem[e].m_data[2]].add(mid);
            }
          }
        }
        // The ends of the removed edge get only centre contributions.
        if (!geom.hasTagVertex(elem[e].m_data[1], 14)) {
          count.m_data[elem[e].m_data[1]]++;
          pSum[elem[e].m_data[1]].add(center);
        }
        if (!geom.hasTagVertex(elem[e].m_data[2], 14)) {
          count.m_data[elem[e].m_data[2]]++;
          pSum[elem[e].m_data[2]].add(center);
        }
        if (!geom.hasTagVertex(elem[pe].m_data[0], 14)) {
          count.m_data[elem[pe].m_data[0]]++;
          pSum[elem[pe].m_data[0]].add(center);
        } else {
          if (geom.hasTagVertex(elem[pe].m_data[1], 14) && neigh[pe].m_data[2] == -1) {
            PdVector mid = PdVector.blendNew(0.25, geom.getVertex(elem[pe].m_data[0]), 0.25,
                geom.getVertex(elem[pe].m_data[1]));
            if (!pfixed[elem[pe].m_data[0]]) {
              pSum[elem[pe].m_data[0]].add(mid);
            }
            if (!pfixed[elem[pe].m_data[1]]) {
              pSum[elem[pe].m_data[1]].add(mid);
            }
          }
          if (geom.hasTagVertex(elem[pe].m_data[2], 14) && neigh[pe].m_data[1] == -1) {
            PdVector mid = PdVector.blendNew(0.25, geom.getVertex(elem[pe].m_data[0]), 0.25,
                geom.getVertex(elem[pe].m_data[2]));
            if (!pfixed[elem[pe].m_data[0]]) {
              pSum[elem[pe].m_data[0]].add(mid);
            }
            if (!pfixed[elem[pe].m_data[2]]) {
              pSum[elem[pe].m_data[2]].add(mid);
            }
          }
        }
        // The four triangles replace e and pe and occupy curElem and curElem+1.
        elem[e] = e0;
        neigh[e] = n0;
        elem[curElem] = e1;
        neigh[curElem] = n1;
        elem[pe] = e2;
        neigh[pe] = n2;
        elem[curElem + 1] = e3;
        neigh[curElem + 1] = n3;
        curElem += 2;
        curVert++;
      } else if (partner.m_data[e] == -1) {
        int size = elem[e].getSize();
        // Unpaired elements: any polygon, or a triangle whose slot 0 neighbour exists but does not
        // point back, is fanned around its centroid; only a triangle with a free slot 0 falls
        // through to the edge split further down.
        if (size != 3 || neigh[e].m_data[0] != -1) {
          // connect a center vertex with all corners
          PdVector center = PdVector.blendNew(1.0, geom.getVertex(elem[e].m_data[0]), 1.0,
              geom.getVertex(elem[e].m_data[1]));
          for (int k = 2; k < size; k++) {
            center.add(geom.getVertex(elem[e].m_data[k]));
          }
          // blendNew with weights 1.0 sums the first two corners; dividing the full sum by size
          // gives the centroid.
          center.multScalar(1.0 / size);
          if (geom.hasVertexColors()) {
            Color color = PdColor.blend(1.0 / size, geom.getVertexColor(elem[e].m_data[0]), 1.0 / size,
                geom.getVertexColor(elem[e].m_data[1]));
            for (int k = 2; k < size; k++) {
              color = PdColor.blend(1.0, color, 1.0 / size, geom.getVertexColor(elem[e].m_data[k]));
            }
            geom.setVertexColor(curVert, color);
          }
          if (geom.hasVertexTextures()) {
            PdVector[] vText = geom.getVertexTextures();
            vText[curVert] = PdVector.blendNew(1.0, vText[elem[e].m_data[0]], 1.0, vText[elem[e].m_data[1]]);
            for (int k = 2; k < size; k++) {
              vText[curVert].add(vText[elem[e].m_data[k]]);
            }
            vText[curVert].multScalar(1.0 / size);
          }
          if (geom.getNumVectorFields() > 0) {
            int nvf = geom.getNumVectorFields();
            for (int k = 0; k < nvf; k++) {
              PgVectorField vField = geom.getVectorField(k);
              if (vField.getBasedOn() == 0) {
                PdVector vec = PdVector.blendNew(1.0, vField.getVector(elem[e].m_data[0]), 1.0,
                    vField.getVector(elem[e].m_data[1]));
                for (int m = 2; m < size; m++) {
                  vec.add(vField.getVector(elem[e].m_data[m]));
                }
                vec.multScalar(1.0 / size);
                vField.setVector(curVert, vec);
              }
            }
          }
          geom.setVertex(curVert, center);
          // Sub-triangle k is (c, v_k, v_k+1). Neighbour slot j lies across the edge from corner
          // j+1 to corner j+2, so the outer neighbour of sub k is old slot k-1. Its inner links
          // point to subs k+1 and k-1, stored at curElem+k and curElem+k-2.
          PiVector[] subElem = new PiVector[size];
          PiVector[] subNeigh = new PiVector[size];
          for (int k = 0; k < size; k++) {
            subElem[k] = new PiVector(curVert, elem[e].m_data[k], elem[e].m_data[(k + 1) % size]);
            subNeigh[k] = new PiVector(neigh[e].m_data[(k + size - 1) % size], curElem + k,
                curElem + (size + k - 2) % size);
          }
          // Sub k+1, at curElem+k, takes the edge of old slot k, so that neighbour is redirected;
          // old slot size-1 belongs to sub 0, which keeps index e.
          for (int k = 0; k < size - 1; k++) {
            int nb = neigh[e].m_data[k];
            if (nb != -1) {
              int nbSize = neigh[nb].getSize();
              for (int m = 0; m < nbSize; m++) {
                if (neigh[nb].m_data[m] == e) {
                  neigh[nb].m_data[m] = curElem + k;
                }
              }
            }
          }
          // Sub 0 keeps index e, so the two links that the formula sends to curElem+size-1 are
          // corrected to e. For a quad, sub 1 sits at curElem and its slot 2 would otherwise name
          // curElem+3.
          subNeigh[1].m_data[2] = e;
          subNeigh[size - 1].m_data[1] = e;
          for (int k = 0; k < size; k++) {
            if (!geom.hasTagVertex(elem[e].m_data[k], 14)) {
              count.m_data[elem[e].m_data[k]]++;
              pSum[elem[e].m_data[k]].add(center);
            }
          }
          // A free slot k makes the edge from v_k+1 to v_k+2 a boundary edge; its unfixed ends
          // each gain a quarter of both ends.
          for (int k = 0; k < size; k++) {
            if (neigh[e].m_data[k] == -1) {
              PdVector mid = PdVector.blendNew(0.25, geom.getVertex(elem[e].m_data[(k + 1) % size]), 0.25,
                  geom.getVertex(elem[e].m_data[(k + 2) % size]));
              if (!pfixed[elem[e].m_data[(k + 1) % size]]) {
                pSum[elem[e].m_data[(k + 1) % size]].add(mid);
              }
              if (!pfixed[elem[e].m_data[(k + 2) % size]]) {
                pSum[elem[e].m_data[(k + 2) % size]].add(mid);
              }
            }
          }
          // Sub 0 reuses index e, and subs 1 to size-1 take curElem to curElem+size-2, inheriting
          // the element colours; the cursor then moves by size-1.
          elem[e] = subElem[0];
          neigh[e] = subNeigh[0];
          for (int k = 1; k < size; k++) {
            elem[curElem - 1 + k] = subElem[k];
            neigh[curElem - 1 + k] = subNeigh[k];
            if (geom.hasElementColors()) {
              geom.setElementColor(curElem - 1 + k, geom.getElementColor(e));
            }
            if (geom.hasElementBackColors()) {
              geom.setElementBackColor(curElem - 1 + k, geom.getElementBackColor(e));
            }
          }
          // Texture coordinates are fanned the same way, around the average of the element's
          // coordinates.
          if (geom.hasElementTextures()) {
            PdVector texCenter = PdVector.blendNew(1.0, eTexture[e][0], 1.0, eTexture[e][1]);
            for (int k = 2; k < size; k++) {
              texCenter.add(eTexture[e][k]);
            }
            texCenter.multScalar(1.0 / size);
            PdVector[][] subTex = new PdVector[size][];
            for (int k = 0; k < size; k++) {
              subTex[k] = new PdVector[3];
              subTex[k][0] = PdVector.copyNew(texCenter);
              subTex[k][1] = PdVector.copyNew(eTexture[e][k]);
              subTex[k][2] = PdVector.copyNew(eTexture[e][(k + 1) % size]);
            }
            eTexture[e] = subTex[0];
            for (int k = 1; k < size; k++) {
              eTexture[curElem - 1 + k] = subTex[k];
            }
          }
          if (geom.getNumVectorFields() > 0) {
            int nvf = geom.getNumVectorFields();
            for (int k = 0; k < nvf; k++) {
              PgVectorField vField = geom.getVectorField(k);
              if (vField.getBasedOn() == 1) {
                for (int m = 1; m < size; m++) {
                  vField.setVector(curElem - 1 + m, PdVector.copyNew(vField.getVector(e)));
                }
              }
            }
          }
          curElem += size - 1;
          curVert++;
          continue;
        }
        // boundary triangle: split its free edge 0
        PdVector center = PdVector.blendNew(0.5, geom.getVertex(elem[e].m_data[1]), 0.5,
            geom.getVertex(elem[e].m_data[2]));
        // The midpoint m of edge (v1, v2) becomes the new vertex; e turns into (m, v2, v0) and
        // curElem into (m, v0, v1). The slots facing the halves of the old free edge stay -1, the
        // inner slots point at each other, and the old outer neighbour across (v0, v1) is
        // redirected to curElem.
        geom.setVertex(curVert, center);
        if (geom.hasVertexColors()) {
          geom.setVertexColor(curVert, PdColor.blend(0.5, geom.getVertexColor(elem[e].m_data[1]), 0.5,
              geom.getVertexColor(elem[e].m_data[2])));
        }
        if (geom.hasVertexTextures()) {
          PdVector[] vText = geom.getVertexTextures();
          vText[curVert] = PdVector.blendNew(0.5, vText[elem[e].m_data[1]], 0.5, vText[elem[e].m_data[2]]);
        }
        if (geom.getNumVectorFields() > 0) {
          int nvf = geom.getNumVectorFields();
          for (int k = 0; k < nvf; k++) {
            PgVectorField vField = geom.getVectorField(k);
            if (vField.getBasedOn() == 0) {
              vField.setVector(curVert, PdVector.blendNew(0.5, vField.getVector(elem[e].m_data[1]), 0.5,
                  vField.getVector(elem[e].m_data[2])));
            }
          }
        }
        PiVector e0 = new PiVector(curVert, elem[e].m_data[2], elem[e].m_data[0]);
        PiVector e1 = new PiVector(curVert, elem[e].m_data[0], elem[e].m_data[1]);
        PiVector n0 = new PiVector(neigh[e].m_data[1], curElem, -1);
        PiVector n1 = new PiVector(neigh[e].m_data[2], -1, e);
        if (geom.hasElementColors()) {
          geom.setElementColor(curElem, geom.getElementColor(e));
        }
        if (geom.hasElementBackColors()) {
          geom.setElementBackColor(curElem, geom.getElementBackColor(e));
        }
        if (geom.hasElementTextures()) {
          PdVector mid = PdVector.blendNew(0.5, eTexture[e][1], 0.5, eTexture[e][2]);
          eTexture[curElem] = new PdVector[3];
          eTexture[curElem][0] = PdVector.copyNew(mid);
          eTexture[curElem][1] = PdVector.copyNew(eTexture[e][0]);
          eTexture[curElem][2] = eTexture[e][1];
          eTexture[e][1] = eTexture[e][2];
          eTexture[e][2] = eTexture[e][0];
          eTexture[e][0] = mid;
        }
        if (geom.getNumVectorFields() > 0) {
          int nvf = geom.getNumVectorFields();
          for (int k = 0; k < nvf; k++) {
            PgVectorField vField = geom.getVectorField(k);
            if (vField.getBasedOn() == 1) {
              vField.setVector(curElem, PdVector.copyNew(vField.getVector(e)));
            }
          }
        }
        int nb = neigh[e].m_data[2];
        if (nb != -1) {
          int nbSize = neigh[nb].getSize();
          for (int k = 0; k < nbSize; k++) {
            if (neigh[nb].m_data[k] == e) {
              neigh[nb].m_data[k] = curElem;
            }
          }
        }
        // m is inserted into each boundary list between adjacent v1 and v2, in either order: the
        // list grows by one and the entries from the insert point on move up one place.
        if (geom.hasBoundary()) {
          PgBndPolygon[] B = geom.getBoundaries();
          for (int k = 0; k < B.length; k++) {
            PiVector bind = B[k].getVertexInd();
            int nbv = B[k].getNumVertices();
            int insertAt = -1;
            for (int m = 0; m < nbv - 1; m++) {
              if (bind.m_data[m] == elem[e].m_data[1] && bind.m_data[m + 1] == elem[e].m_data[2]
                  || bind.m_data[m] == elem[e].m_data[2] && bind.m_data[m + 1] == elem[e].m_data[1]) {
                insertAt = m + 1;
              }
            }
            if (insertAt != -1) {
              B[k].setNumVertices(nbv + 1);
              for (int m = nbv; m > insertAt; m--) {
                bind.m_data[m] = bind.m_data[m - 1];
              }
              bind.m_data[insertAt] = curVert;
            }
          }
        }
        // The apex corner handles the centre and its boundary edges exactly as corner 0 does in
        // the pair branch.
        if (!geom.hasTagVertex(elem[e].m_data[0], 14)) {
          count.m_data[elem[e].m_data[0]]++;
          pSum[elem[e].m_data[0]].add(center);
        } else {
          if (neigh[e].m_data[2] == -1) {
            PdVector mid = PdVector.blendNew(0.25, geom.getVertex(elem[e].m_data[0]), 0.25,
                geom.getVertex(elem[e].m_data[1]));
            if (!pfixed[elem[e].m_data[0]]) {
              pSum[elem[e].m_data[0]].add(mid);
            }
            if (!pfixed[elem[e].m_data[1]]) {
              pSum[elem[e].m_data[1]].add(mid);
            }
          }
          if (neigh[e].m_data[1] == -1) {
            PdVector mid = PdVector.blendNew(0.25, geom.getVertex(elem[e].m_data[0]), 0.25,
                geom.getVertex(elem[e].m_data[2]));
            if (!pfixed[elem[e].m_data[0]]) {
              pSum[elem[e].m_data[0]].add(mid);
            }
            if (!pfixed[elem[e].m_data[2]]) {
              pSum[elem[e].m_data[2]].add(mid);
            }
          }
        }
        // Each end of the split edge, if unfixed, gains 3/8 of itself and 1/8 of the other end. A
        // boundary vertex p split on both sides toward q1 and q2 thus sums to 0.75 p + 0.125 q1 +
        // 0.125 q2.
        if (!pfixed[elem[e].m_data[1]]) {
          PdVector mid = PdVector.blendNew(0.375, geom.getVertex(elem[e].m_data[1]), 0.125,
              geom.getVertex(elem[e].m_data[2]));
          pSum[elem[e].m_data[1]].add(mid);
        }
        if (!pfixed[elem[e].m_data[2]]) {
          PdVector mid = PdVector.blendNew(0.125, geom.getVertex(elem[e].m_data[1]), 0.375,
              geom.getVertex(elem[e].m_data[2]));
          pSum[elem[e].m_data[2]].add(mid);
        }
        elem[e] = e0;
        neigh[e] = n0;
        elem[curElem] = e1;
        neigh[curElem] = n1;
        curElem++;
        curVert++;
      }
    }
    // Every element is a triangle now.
    geom.setDimOfElements(3);
    if (hasElementTextures) {
      geom.assureElementTextures();
      geom.setElementTextures(eTexture);
    }
    // smooth old vertices
    for (int v = 0; v < nvertOld; v++) {
      // A vertex without tag 14 moves halfway to the average of its centres: with count 4 and
      // centres summing to s, p' = 0.5 p + 0.125 s. Unfixed tag 14 vertices take their boundary
      // sum as is, and fixed ends stay.
      if (!geom.hasTagVertex(v, 14)) {
        pSum[v].multScalar(1.0 / count.m_data[v]);
        geom.setVertex(v, PdVector.blendNew(0.5, geom.getVertex(v), 0.5, pSum[v]));
      } else if (!pfixed[v]) {
        geom.setVertex(v, pSum[v]);
      }
    }
    // Boundary element indices are rebuilt; one failure removes all boundaries.
    if (geom.hasBoundary()) {
      PgBndPolygon[] B = geom.getBoundaries();
      for (int i = 0; i < B.length; i++) {
        if (!B[i].makeElementInd()) {
          geom.removeBoundaries();
          break;
        }
      }
    }
    if (geom.hasVertexNormals()) {
      geom.makeVertexNormals();
    }
    if (geom.hasElementNormals()) {
      geom.makeElementNormals();
    }
  }

  /**
   * Refine the current element set with the Doo-Sabin scheme.
   */
  public void refineDooSabin() {
    m_refineSequence.addEntry(REFINE_DOO_SABIN);
    PgElementSet geom = (PgElementSet) m_geom;
    // The mesh is cleaned of unused vertices, given neighbours and made manifold before the static
    // scheme, which walks vertex stars.
    geom.removeUnusedVertices();
    if (!geom.checkNeighbour(false)) {
      geom.makeNeighbour();
    }
    //preprocessing: create a manifold
    PwCleanMesh.makeManifold(geom);
    refineDooSabin(geom);
  }

  /**
   * Refine an element set with the Doo-Sabin scheme. Each element is shrunk,
   * and new elements are inserted for each old vertex and each old edge.
   * 
   * @param geom
   *          Source and destination element set.
   */
  public static void refineDooSabin(PgElementSet geom) {
    PgVertexStar vStar = new PgVertexStar();
    int nelemOld = geom.getNumElements();
    int nvertOld = geom.getNumVertices();
    PiVector[] elemOld = geom.getElements();
    PdVector[] pMesh = geom.getVertices();
    //used for colors and textures
    boolean hasVertexColors = geom.hasVertexColors();
    boolean hasVertexTextures = geom.hasVertexTextures();
    boolean hasElementTextures = geom.hasElementTextures();
    boolean hasElementColors = geom.hasElementColors();
    boolean hasElementBackColors = geom.hasElementBackColors();
    // determine end points of boundaries
    boolean[] pfixed = new boolean[nvertOld];
    // pfixed marks the first and last entry of every boundary list; such vertices keep their old
    // index and position.
    for (int j = 0; j < nvertOld; j++) {
      pfixed[j] = false;
    }
    if (geom.hasBoundary()) {
      PgBndPolygon B[] = geom.getBoundaries();
      for (int i = 0; i < B.length; i++) {
        pfixed[B[i].getVertexInd().m_data[0]] = true;
        pfixed[B[i].getVertexInd().m_data[B[i].getNumVertices() - 1]] = true;
      }
    }
    // per vertex: list of edges to higher vertices, each with
    // [0] other vertex, [1..4] new vertices and elements at this vertex, [5..8] at the other vertex
    PiVector[][] vList0 = new PiVector[nvertOld][];
    // Counting. Every corner of every element becomes a new vertex, each free edge slot adds two
    // points on the old edge, and each fixed end is kept as one more. Elements are the old ones,
    // one per vertex and one per edge, counted once per edge, free slots included. A closed
    // tetrahedron gives 4+4+6 = 14 elements and 12 vertices.
    int nvertNew = 0;
    int nelemNew = nelemOld + nvertOld;
    for (int j = 0; j < nvertOld; j++) {
      if (pfixed[j]) {
        nvertNew++;
      }
    }
    for (int i = 0; i < nelemOld; i++) {
      PiVector neig0i = geom.getNeighbour(i);
      int stopLoop = neig0i.getSize();
      for (int j = 0; j < stopLoop; j++) {
        if (neig0i.m_data[j] < i) {
          nelemNew++;
        }
        if (neig0i.m_data[j] == -1) {
          nvertNew += 2;
        }
      }
      nvertNew += stopLoop;
    }

    PdVector[] nnew = new PdVector[nvertNew];
    PiVector[] nVert = new PiVector[nelemNew];

    // Colour arrays are always allocated but are filled only when the mesh has those colours.
    Color[] elColor = new Color[nelemNew];
    if (hasElementColors) {
      for (int i = 0; i < nelemOld; i++) {
        elColor[i] = geom.getElementColor(i);
      }
    }
    Color[] elBackColor = new Color[nelemNew];
    if (hasElementBackColors) {
      for (int i = 0; i < nelemOld; i++) {
        elBackColor[i] = geom.getElementBackColor(i);
      }
    }
    // vector fields, based on vertices (0) or on elements (1)
    int vfields = geom.getNumVectorFields();
    PdVector[][] VF = new PdVector[vfields][];
    for (int j = 0; j < vfields; j++) {
      PgVectorField vfield = geom.getVectorField(j);
      if (vfield.getBasedOn() == 1) {
        VF[j] = new PdVector[nelemNew];
        for (int i = 0; i < nelemOld; i++) {
          VF[j][i] = PdVector.copyNew(vfield.getVector(i));
        }
      } else {
        VF[j] = new PdVector[nvertNew];
      }
    }
    Color[] newVColor = new Color[nvertNew];
    PdVector[] newVTexture = new PdVector[nvertNew];
    // Old elements keep their indices but get fresh corner lists, filled with new vertex indices
    // below.
    for (int i = 0; i < nelemOld; i++) {
      nVert[i] = new PiVector(elemOld[i].getSize());
    }
    int curVert = nvertOld;
    int curElem = nelemOld;
    // an element containing each vertex
    PiVector vertElem = new PiVector(nvertOld);
    // The loop runs downward, so each vertex ends with the lowest index of the elements that
    // contain it, used as the start of its star.
    for (int i = nelemOld - 1; i >= 0; i--) {
      int stopLoop = elemOld[i].getSize();
      for (int l = 0; l < stopLoop; l++) {
        vertElem.m_data[elemOld[i].m_data[l]] = i;
      }
    }
    // new element for each old vertex
    for (int j = 0; j < nvertOld; j++) {
      vStar.makeVertexStar(geom, j, vertElem.m_data[j]);
      PiVector locVTt = vStar.getElement();
      PiVector link = vStar.getLink();
      PiVector ver120 = vStar.getVertexLocInd();
      int sizePat0 = vStar.getSize();
      PiVector vertEls;
      // Closed star with n elements: old index j is reused as the corner in the first star element
      // and n-1 new indices follow. Corner ver120[i] of star element i takes vertEls[i], so
      // vertEls lists the face of vertex j in star order.
      if (vStar.isClosed()) {
        vertEls = new PiVector(sizePat0);
        vertEls.m_data[0] = j;
        for (int i = 1; i < sizePat0; i++) {
          vertEls.m_data[i] = curVert;
          curVert++;
        }
        int size2 = 0;
        for (int i = 0; i < sizePat0; i++) {
          nVert[locVTt.m_data[i]].m_data[ver120.m_data[i]] = vertEls.m_data[i];
          // size2 counts link vertices above j; the edge to each of them gets its record from j.
          // Edges to lower vertices already have a record from that vertex and only get slots 5 to
          // 8 filled, which works because vertices are visited in ascending order.
          if (link.m_data[i] > j) {
            size2++;
          }
        }
        vList0[j] = new PiVector[size2];
        int nextEdge = 0;
        for (int i = 0; i < sizePat0; i++) {
          int l = link.m_data[i];
          if (l <= j) {
            for (int k = 0; k < vList0[l].length; k++) {
              if (vList0[l][k].m_data[0] == j) {
                // The edge to link vertex i lies between star elements i-1 and i, so the new
                // points of j in those two elements, and the elements themselves, go into the
                // record.
                vList0[l][k].m_data[5] = vertEls.m_data[(i + sizePat0 - 1) % sizePat0];
                vList0[l][k].m_data[6] = locVTt.m_data[(i + sizePat0 - 1) % sizePat0];
                vList0[l][k].m_data[7] = vertEls.m_data[i];
                vList0[l][k].m_data[8] = locVTt.m_data[i];
              }
            }
          } else {
            vList0[j][nextEdge] = new PiVector(9);
            vList0[j][nextEdge].m_data[0] = l;
            vList0[j][nextEdge].m_data[1] = vertEls.m_data[(i + sizePat0 - 1) % sizePat0];
            vList0[j][nextEdge].m_data[2] = locVTt.m_data[(i + sizePat0 - 1) % sizePat0];
            vList0[j][nextEdge].m_data[3] = vertEls.m_data[i];
            vList0[j][nextEdge].m_data[4] = locVTt.m_data[i];
            nextEdge++;
          }
        }
      } else if (pfixed[j]) {
        // A fixed end keeps index j at its old position and adds n+2 vertices: boundary points at
        // slots 1 and n+2 and the n element corners at slots 2 to n+1. Its open link has n+1
        // entries; link edges 0 and n are free, with element -1.
        vertEls = new PiVector(sizePat0 + 3);
        vertEls.m_data[0] = j;
        nnew[j] = PdVector.copyNew(pMesh[j]);
        for (int i = 1; i < sizePat0 + 3; i++) {
          vertEls.m_data[i] = curVert;
          curVert++;
        }
        for (int i = 0; i < sizePat0; i++) {
          nVert[locVTt.m_data[i]].m_data[ver120.m_data[i]] = vertEls.m_data[i + 2];
        }
        int size2 = 0;
        for (int i = 0; i < sizePat0 + 1; i++) {
          if (link.m_data[i] > j) {
            size2++;
          }
        }
        vList0[j] = new PiVector[size2];
        int nextEdge = 0;
        for (int i = 0; i < sizePat0 + 1; i++) {
          int l = link.m_data[i];
          if (l <= j) {
            for (int k = 0; k < vList0[l].length; k++) {
              if (vList0[l][k].m_data[0] == j) {
                vList0[l][k].m_data[5] = vertEls.m_data[i + 1];
                if (i == 0) {
                  vList0[l][k].m_data[6] = -1;
                } else {
                  vList0[l][k].m_data[6] = locVTt.m_data[i - 1];
                }
                vList0[l][k].m_data[7] = vertEls.m_data[i + 2];
                if (i == sizePat0) {
                  vList0[l][k].m_data[8] = -1;
                } else {
                  vList0[l][k].m_data[8] = locVTt.m_data[i];
                }
              }
            }
          } else {
            vList0[j][nextEdge] = new PiVector(9);
            vList0[j][nextEdge].m_data[0] = l;
            vList0[j][nextEdge].m_data[1] = vertEls.m_data[i + 1];
            if (i == 0) {
              vList0[j][nextEdge].m_data[2] = -1;
            } else {
              vList0[j][nextEdge].m_data[2] = locVTt.m_data[i - 1];
            }
            vList0[j][nextEdge].m_data[3] = vertEls.m_data[i + 2];
            if (i == sizePat0) {
              vList0[j][nextEdge].m_data[4] = -1;
            } else {
              vList0[j][nextEdge].m_data[4] = locVTt.m_data[i];
            }
            nextEdge++;
          }
        }
        // Only a fixed end keeps its old index together with its old position, so only there are
        // the vertex texture and vertex vectors copied straight over.
        if (hasVertexTextures) {
          newVTexture[j] = geom.getVertexTexture(j);
        }
        for (int k = 0; k < vfields; k++) {
          PgVectorField vfield = geom.getVectorField(k);
          if (vfield.getBasedOn() == 0) {
            VF[k][j] = PdVector.copyNew(vfield.getVector(j));
          }
        }
      } else { // open star of a boundary vertex
        // Other open stars use index j itself as the boundary point on link edge 0, n new corners
        // at slots 1 to n, and one more boundary point at slot n+1.
        vertEls = new PiVector(sizePat0 + 2);
        vertEls.m_data[0] = j;
        for (int i = 1; i < sizePat0 + 2; i++) {
          vertEls.m_data[i] = curVert;
          curVert++;
        }
        for (int i = 0; i < sizePat0; i++) {
          nVert[locVTt.m_data[i]].m_data[ver120.m_data[i]] = vertEls.m_data[i + 1];
        }
        int size2 = 0;
        for (int i = 0; i < sizePat0 + 1; i++) {
          if (link.m_data[i] > j) {
            size2++;
          }
        }
        vList0[j] = new PiVector[size2];
        int nextEdge = 0;
        for (int i = 0; i < sizePat0 + 1; i++) {
          int l = link.m_data[i];
          if (l <= j) {
            for (int k = 0; k < vList0[l].length; k++) {
              if (vList0[l][k].m_data[0] == j) {
                vList0[l][k].m_data[5] = vertEls.m_data[i];
                if (i == 0) {
                  vList0[l][k].m_data[6] = -1;
                } else {
                  vList0[l][k].m_data[6] = locVTt.m_data[i - 1];
                }
                vList0[l][k].m_data[7] = vertEls.m_data[i + 1];
                if (i == sizePat0) {
                  vList0[l][k].m_data[8] = -1;
                } else {
                  vList0[l][k].m_data[8] = locVTt.m_data[i];
                }
              }
            }
          } else {
            vList0[j][nextEdge] = new PiVector(9);
            vList0[j][nextEdge].m_data[0] = l;
            vList0[j][nextEdge].m_data[1] = vertEls.m_data[i];
            if (i == 0) {
              vList0[j][nextEdge].m_data[2] = -1;
            } else {
              vList0[j][nextEdge].m_data[2] = locVTt.m_data[i - 1];
            }
            vList0[j][nextEdge].m_data[3] = vertEls.m_data[i + 1];
            if (i == sizePat0) {
              vList0[j][nextEdge].m_data[4] = -1;
            } else {
              vList0[j][nextEdge].m_data[4] = locVTt.m_data[i];
            }
            nextEdge++;
          }
        }
      }
      // The face of vertex j becomes element curElem; its colour is the integer average, and its
      // element vector the plain average, over the star elements.
      nVert[curElem] = vertEls;
      if (hasElementColors) {
        int r = 0, g = 0, b = 0;
        for (int k = 0; k < sizePat0; k++) {
          Color col = geom.getElementColor(locVTt.m_data[k]);
          r += col.getRed();
          g += col.getGreen();
          b += col.getBlue();
        }
        elColor[curElem] = new Color(r / sizePat0, g / sizePat0, b / sizePat0);
      }
      if (hasElementBackColors) {
        int r = 0, g = 0, b = 0;
        for (int k = 0; k < sizePat0; k++) {
          Color col = geom.getElementBackColor(locVTt.m_data[k]);
          r += col.getRed();
          g += col.getGreen();
          b += col.getBlue();
        }
        elBackColor[curElem] = new Color(r / sizePat0, g / sizePat0, b / sizePat0);
      }
      for (int k = 0; k < vfields; k++) {
        PgVectorField vfield = geom.getVectorField(k);
        if (vfield.getBasedOn() == 1) {
          PdVector rV = PdVector.copyNew(vfield.getVector(locVTt.m_data[0]));
          for (int l = 1; l < sizePat0; l++) {
            rV.add(vfield.getVector(locVTt.m_data[l]));
          }
          rV.multScalar(1.0 / sizePat0);
          VF[k][curElem] = rV;
        }
      }
      curElem++;
    }
    // shrink each old element with the Doo-Sabin weights
    for (int e = 0; e < nelemOld; e++) {
      PiVector oldEl = elemOld[e];
      PiVector newEl = nVert[e];
      int size = oldEl.getSize();
      PdVector[] corner = new PdVector[size];
      PdVector[] newCorner = new PdVector[size];
      PdVector weight = new PdVector(size);
      // Weights: w0 = (n+5)/(4n), and wk = (3 + 2cos(2πk/n))/(4n) for the corner k steps ahead.
      // For a triangle w0 = 2/3 and w1 = w2 = 1/6; for a quad they are 9/16, 3/16, 1/16, 3/16.
      // Each set sums to 1.
      weight.m_data[0] = (size + 5.0) / (4.0 * size);
      for (int i = 0; i < size; i++) {
        corner[i] = pMesh[oldEl.m_data[i]];
        newCorner[i] = PdVector.copyNew(corner[i]);
        newCorner[i].multScalar(weight.m_data[0]);
        // nnew receives the vector object itself before the loop below finishes the blend, so it
        // ends up with the final value.
        nnew[newEl.m_data[i]] = newCorner[i];
      }
      for (int k = 1; k < size; k++) {
        weight.m_data[k] = (3.0 + 2.0 * Math.cos(2 * Math.PI * k / size)) / (4.0 * size);
        for (int i = 0; i < size; i++) {
          newCorner[i].blendBase(newCorner[i], weight.m_data[k], corner[(i + k) % size]);
        }
      }
      // Colours use weight w[(k-i) mod n] where positions use w[(i-k) mod n]; both agree because
      // cos is symmetric, so wk equals w(n-k). Channels are summed as doubles and cut to int.
      if (hasVertexColors) {
        PdVector red = new PdVector(size);
        PdVector green = new PdVector(size);
        PdVector blue = new PdVector(size);
        for (int i = 0; i < size; i++) {
          Color col = geom.getVertexColor(oldEl.m_data[i]);
          double r = col.getRed();
          double g = col.getGreen();
          double b = col.getBlue();
          for (int k = 0; k < size; k++) {
            red.m_data[k] += r * weight.m_data[(k - i + size) % size];
            green.m_data[k] += g * weight.m_data[(k - i + size) % size];
            blue.m_data[k] += b * weight.m_data[(k - i + size) % size];
          }
        }
        for (int i = 0; i < size; i++) {
          newVColor[newEl.m_data[i]] = new Color((int) red.m_data[i], (int) green.m_data[i],
              (int) blue.m_data[i]);
        }
      }
      for (int f = 0; f < vfields; f++) {
        PgVectorField vfield = geom.getVectorField(f);
        if (vfield.getBasedOn() == 0) {
          PdVector[] vec = new PdVector[size];
          PdVector[] newVec = new PdVector[size];
          for (int i = 0; i < size; i++) {
            vec[i] = vfield.getVector(oldEl.m_data[i]);
            newVec[i] = PdVector.copyNew(vec[i]);
            newVec[i].multScalar(weight.m_data[0]);
            VF[f][newEl.m_data[i]] = newVec[i];
          }
          for (int k = 1; k < size; k++) {
            for (int i = 0; i < size; i++) {
              newVec[i].blendBase(newVec[i], weight.m_data[k], vec[(i + k) % size]);
            }
          }
        }
      }
      if (hasVertexTextures) {
        PdVector[] tex = new PdVector[size];
        for (int i = 0; i < size; i++) {
          tex[i] = geom.getVertexTextures()[oldEl.m_data[i]];
        }
        PdVector[] newTex = new PdVector[size];
        for (int i = 0; i < size; i++) {
          newTex[i] = PdVector.copyNew(tex[i]);
          newTex[i].multScalar(weight.m_data[0]);
          newVTexture[newEl.m_data[i]] = newTex[i];
        }
        for (int k = 1; k < size; k++) {
          for (int i = 0; i < size; i++) {
            newTex[i].blendBase(newTex[i], weight.m_data[k], tex[(i + k) % size]);
          }
        }
      }
      // The old element's texture coordinates are shrunk with the same weights and written back to
      // it.
      if (hasElementTextures) {
        PdVector[] elTex = geom.getElementTexture(e);
        PdVector[] newTex = new PdVector[size];
        for (int i = 0; i < size; i++) {
          newTex[i] = PdVector.copyNew(elTex[i]);
          newTex[i].multScalar(weight.m_data[0]);
        }
        for (int k = 1; k < size; k++) {
          for (int i = 0; i < size; i++) {
            newTex[i].blendBase(newTex[i], weight.m_data[k], elTex[(i + k) % size]);
          }
        }
        geom.setElementTexture(e, newTex);
      }
    }
    // new quadrilateral for each old edge
    for (int j = 0; j < nvertOld; j++) {
      int len = vList0[j].length;
      for (int i = 0; i < len; i++) {
        PiVector vE = vList0[j][i];
        // A record with element -1 on either side is a boundary edge. Each end's missing point is
        // first copied from the corner point of the same record, then both points are projected
        // onto the old edge: param = dot(dir, q - p0), and q becomes p0 + param·dir.
        if (vE.m_data[2] == -1 || vE.m_data[4] == -1) {
          // boundary edge: project the new vertices onto the old edge
          PdVector p0 = pMesh[j];
          PdVector dir = PdVector.subNew(pMesh[vE.m_data[0]], p0);
          double edgeLen = dir.length();
          dir.normalize();
          PiVector bndVert = new PiVector(2);
          if (vE.m_data[2] == -1) {
            nnew[vE.m_data[1]] = PdVector.copyNew(nnew[vE.m_data[3]]);
            bndVert.m_data[0] = vE.m_data[1];
          } else {
            nnew[vE.m_data[3]] = PdVector.copyNew(nnew[vE.m_data[1]]);
            bndVert.m_data[0] = vE.m_data[3];
          }
          if (vE.m_data[6] == -1) {
            nnew[vE.m_data[5]] = PdVector.copyNew(nnew[vE.m_data[7]]);
            bndVert.m_data[1] = vE.m_data[5];
          } else {
            nnew[vE.m_data[7]] = PdVector.copyNew(nnew[vE.m_data[5]]);
            bndVert.m_data[1] = vE.m_data[7];
          }
          PdVector param = new PdVector(2);
          for (int k = 0; k < 2; k++) {
            param.m_data[k] = PdVector.dot(dir, PdVector.subNew(nnew[bndVert.m_data[k]], p0));
            nnew[bndVert.m_data[k]].copy(dir);
            nnew[bndVert.m_data[k]].multScalar(param.m_data[k]);
            nnew[bndVert.m_data[k]].add(p0);
          }
          // Colours, vertex vectors and textures use t = param/edgeLen along the edge; for an edge
          // of length 4 and param 1, t = 0.25, so the colour is 0.75 of j's plus 0.25 of the far
          // end's.
          if (hasVertexColors) {
            Color c0 = geom.getVertexColor(j);
            Color c1 = geom.getVertexColor(vE.m_data[0]);
            for (int k = 0; k < 2; k++) {
              double r = c0.getRed() * (1.0 - param.m_data[k] / edgeLen)
                  + c1.getRed() * param.m_data[k] / edgeLen;
              double g = c0.getGreen() * (1.0 - param.m_data[k] / edgeLen)
                  + c1.getGreen() * param.m_data[k] / edgeLen;
              double b = c0.getBlue() * (1.0 - param.m_data[k] / edgeLen)
                  + c1.getBlue() * param.m_data[k] / edgeLen;
              newVColor[bndVert.m_data[k]] = new Color((int) r, (int) g, (int) b);
            }
          }
          for (int f = 0; f < vfields; f++) {
            PgVectorField vfield = geom.getVectorField(f);
            if (vfield.getBasedOn() == 0) {
              PdVector v0 = vfield.getVector(j);
              PdVector v1 = vfield.getVector(vE.m_data[0]);
              for (int k = 0; k < 2; k++) {
                VF[f][bndVert.m_data[k]] = PdVector.blendNew(1.0 - param.m_data[k] / edgeLen, v0,
                    param.m_data[k] / edgeLen, v1);
              }
            }
          }
          if (hasVertexTextures) {
            PdVector t0 = geom.getVertexTextures()[j];
            PdVector t1 = geom.getVertexTextures()[vE.m_data[0]];
            for (int k = 0; k < 2; k++) {
              newVTexture[bndVert.m_data[k]] = PdVector.blendNew(1.0 - param.m_data[k] / edgeLen, t0,
                  param.m_data[k] / edgeLen, t1);
            }
          }
        }
        // The edge face is the quad of j's two points and the far end's two. Whether [2] equals
        // [6] decides the order of the far pair, so the four corners run around the quad.
        PiVector newQuad = new PiVector(4);
        newQuad.m_data[0] = vE.m_data[3];
        newQuad.m_data[1] = vE.m_data[1];
        if (vE.m_data[2] == vE.m_data[6]) {
          newQuad.m_data[2] = vE.m_data[5];
          newQuad.m_data[3] = vE.m_data[7];
        } else {
          newQuad.m_data[2] = vE.m_data[7];
          newQuad.m_data[3] = vE.m_data[5];
        }
        nVert[curElem] = newQuad;
        // Averages count only the elements that exist beside the edge, so a boundary edge takes
        // the colour of its single element.
        if (hasElementColors) {
          int r = 0, g = 0, b = 0, cnt = 0;
          for (int k = 0; k < 2; k++) {
            if (vE.m_data[2 + 2 * k] != -1) {
              Color col = geom.getElementColor(vE.m_data[2 + 2 * k]);
              r += col.getRed();
              g += col.getGreen();
              b += col.getBlue();
              cnt++;
            }
          }
          elColor[curElem] = new Color(r / cnt, g / cnt, b / cnt);
        }
        if (hasElementBackColors) {
          int r = 0, g = 0, b = 0, cnt = 0;
          for (int k = 0; k < 2; k++) {
            if (vE.m_data[2 + 2 * k] != -1) {
              Color col = geom.getElementBackColor(vE.m_data[2 + 2 * k]);
              r += col.getRed();
              g += col.getGreen();
              b += col.getBlue();
              cnt++;
            }
          }
          elBackColor[curElem] = new Color(r / cnt, g / cnt, b / cnt);
        }
        for (int k = 0; k < vfields; k++) {
          PgVectorField vfield = geom.getVectorField(k);
          if (vfield.getBasedOn() == 1) {
            PdVector rV = new PdVector(vfield.getDimOfVectors());
            int cnt = 0;
            for (int l = 0; l < 2; l++) {
              if (vE.m_data[2 + 2 * l] != -1) {
                rV.add(vfield.getVector(vE.m_data[2 + 2 * l]));
                cnt++;
              }
            }
            rV.multScalar(1.0 / cnt);
            VF[k][curElem] = rV;
          }
        }
        curElem++;
      }
    }
    // connect new pieces of surface with the rest.
    geom.setNumVertices(nvertNew);
    geom.setVertices(nnew);
    geom.setNumElements(nelemNew);
    geom.setElements(nVert);
    // The new vertex and edge faces get element texture entries, but these are set to zero; only
    // the shrunk old faces keep coordinates.
    if (hasElementTextures) {
      geom.assureElementTextures();
      PdVector[][] nETexts = geom.getElementTextures();
      for (int i = nelemOld; i < nelemNew; i++) {
        int stopLoop = nETexts[i].length;
        for (int k = 0; k < stopLoop; k++) {
          nETexts[i][k].setConstant(0);
        }
      }
    }
    if (hasElementColors) {
      for (int i = 0; i < nelemNew; i++) {
        geom.setElementColor(i, elColor[i]);
      }
    }
    if (hasElementBackColors) {
      for (int i = 0; i < nelemNew; i++) {
        geom.setElementBackColor(i, elBackColor[i]);
      }
    }
    if (hasVertexColors) {
      for (int i = 0; i < nvertNew; i++) {
        geom.setVertexColor(i, newVColor[i]);
      }
    }
    if (hasVertexTextures) {
      geom.setVertexTextures(newVTexture);
    }
    for (int j = 0; j < vfields; j++) {
      PgVectorField vfield = geom.getVectorField(j);
      if (vfield.getBasedOn() == 1) {
        vfield.setNumVectors(nelemNew);
      } else {
        vfield.setNumVectors(nvertNew);
      }
      vfield.setVectors(VF[j]);
    }
    // Set boundaries.
    if (geom.hasBoundary()) {
      // Each boundary list of nbv entries becomes 2·nbv: the first and last old indices stay, and
      // each old edge (a, b) is replaced by its two projected points, the one near a first. The
      // record is looked up under the lower of a and b, and the near and far roles swap with the
      // direction.
      PgBndPolygon B[] = geom.getBoundaries();
      for (int i = 0; i < B.length; i++) {
        PiVector oldVSeq = B[i].getVertexInd();
        int nbv = B[i].getNumVertices();
        PiVector nVSeq = new PiVector(nbv * 2);
        nVSeq.m_data[0] = oldVSeq.m_data[0];
        nVSeq.m_data[nbv * 2 - 1] = oldVSeq.m_data[nbv - 1];
        for (int k = 1; k < nbv; k++) {
          int vm = -1;
          int vM = -1;
          int vVI = oldVSeq.m_data[k - 1];
          int vVI_1 = oldVSeq.m_data[k];
          if (vVI < vVI_1) {
            for (PiVector starK : vList0[vVI]) {
              if (starK.m_data[0] == vVI_1) {
                if (starK.m_data[2] == -1) {
                  vm = starK.m_data[1];
                } else {
                  vm = starK.m_data[3];
                }
                if (starK.m_data[6] == -1) {
                  vM = starK.m_data[5];
                } else {
                  vM = starK.m_data[7];
                }
              }
            }
          } else {
            for (PiVector starK : vList0[vVI_1]) {
              if (starK.m_data[0] == vVI) {
                if (starK.m_data[2] == -1) {
                  vM = starK.m_data[1];
                } else {
                  vM = starK.m_data[3];
                }
                if (starK.m_data[6] == -1) {
                  vm = starK.m_data[5];
                } else {
                  vm = starK.m_data[7];
                }
              }
            }
          }
          nVSeq.m_data[2 * k - 1] = vm;
          nVSeq.m_data[2 * k] = vM;
        }
        B[i].setNumVertices(nbv * 2);
        B[i].getVertexInd().copy(nVSeq);
      }
      for (int i = 0; i < B.length; i++) {
        if (!B[i].makeElementInd()) {
          geom.removeBoundaries();
          break;
        }
      }
    }
    if (geom.hasElementNormals()) {
      geom.makeElementNormals();
    }
    if (geom.hasVertexNormals()) {
      geom.makeVertexNormals();
    }
    // Neighbours are built from scratch because the new elements carry no neighbour data.
    geom.makeNeighbour();
  }

  /**
   * Refine the current element set with the modified Butterfly scheme.
   */
  public void refineButterfly() {
    m_refineSequence.addEntry(REFINE_BUTTERFLY);
    // Loop and Butterfly share refineIntoFour and differ only in the scheme id passed.
    refineIntoFour((PgElementSet) m_geom, REFINE_BUTTERFLY);
  }

  /**
   * Refine the current element set with the Loop scheme.
   */
  public void refineLoop() {
    m_refineSequence.addEntry(REFINE_LOOP);
    refineIntoFour((PgElementSet) m_geom, REFINE_LOOP);
  }

  /**
   * Calculation of a new vertex on a boundary edge by the four point scheme
   * along the boundary, or along the vertex stars if the edge is no edge of a
   * boundary polygon.
   * 
   * @param elem
   *          Index of element, for which point is generated.
   * @param elem_pos
   *          Local index of the vertex opposite to the edge.
   * @param geom
   *          Triangle set.
   */
  private static PdVector schemeDlg(int elem, int elem_pos, PgElementSet geom) {
    // Four-point rule: the edge ends get 9/16 and the next vertices beyond them -1/16, so the
    // weights sum to 1.
    double[] we = {-1.0 / 16.0, 9.0 / 16.0, 9.0 / 16.0, -1.0 / 16.0};
    int[] vi = new int[4];
    PiVector ele = geom.getElement(elem);
    // vi[1] and vi[2] are the ends of the edge opposite corner elem_pos; vi[0] and vi[3] are taken
    // from beyond them.
    vi[1] = ele.m_data[(elem_pos + 1) % 3];
    vi[2] = ele.m_data[(elem_pos + 3 - 1) % 3];
    boolean onBoundary = false;
    if (geom.hasBoundary()) {
      PgBndPolygon[] B = geom.getBoundaries();
      for (int i = 0; i < B.length; i++) {
        PiVector bind = B[i].getVertexInd();
        int nbv = B[i].getNumVertices();
        // If a boundary polygon contains the edge, the outer points are its entries before and
        // after, matched to direction; at a polygon end the edge vertex itself is repeated. At k =
        // 0 with vi[1] first, vi[0] = vi[1], giving 8/16 vi[1] + 9/16 vi[2] - 1/16 vi[3].
        for (int k = 0; k < nbv - 1; k++) {
          if (bind.m_data[k] == vi[1] && bind.m_data[k + 1] == vi[2]
              || bind.m_data[k] == vi[2] && bind.m_data[k + 1] == vi[1]) {
            onBoundary = true;
            if (bind.m_data[k] == vi[1]) {
              if (k > 0) {
                vi[0] = bind.m_data[k - 1];
              } else {
                vi[0] = vi[1];
              }
              if (k < nbv - 2) {
                vi[3] = bind.m_data[k + 2];
              } else {
                vi[3] = vi[2];
              }
            } else {
              if (k > 0) {
                vi[3] = bind.m_data[k - 1];
              } else {
                vi[3] = vi[2];
              }
              if (k < nbv - 2) {
                vi[0] = bind.m_data[k + 2];
              } else {
                vi[0] = vi[1];
              }
            }
          }
        }
      }
    }
    // Otherwise the outer points come from the open stars of the two ends: the link end that is
    // not the other edge vertex. An open link has size+1 entries, so index nne is its last.
    if (!onBoundary) {
      PgVertexStar vStar = new PgVertexStar();
      vStar.makeVertexStar(geom, vi[1], elem);
      PiVector link = vStar.getLink();
      int nne = vStar.getSize();
      if (link.m_data[0] == vi[2]) {
        vi[0] = link.m_data[nne];
      } else {
        vi[0] = link.m_data[0];
      }
      vStar.makeVertexStar(geom, vi[2], elem);
      PiVector link1 = vStar.getLink();
      int nne1 = vStar.getSize();
      if (link1.m_data[0] == vi[1]) {
        vi[3] = link1.m_data[nne1];
      } else {
        vi[3] = link1.m_data[0];
      }
    }
    PdVector rV = new PdVector(geom.getDimOfVertices());
    rV.setConstant(0.0);
    int i = 0;
    // The sum starts at zero and each weighted vertex is accumulated onto it.
    do {
      rV.blendBase(rV, we[i], geom.getVertex(vi[i]));
    } while (++i < 4);
    return rV;
  }

  /**
   * Calculation of a triangle vertex based on the Butterfly scheme
   * 
   * @param elem
   *          Index of element, for which point is generated.
   * @param elem_pos
   *          Position of actual point on element, which is considered.
   * @param neig
   *          Index of element, which is the neighbour of element.
   * @param neig_pos
   *          Position of element edge.
   * @param geom
   *          Triangle set.
   */
  private static PdVector schemeButterfly(int elem, int elem_pos, int neig,
      int neig_pos, PgElementSet geom) {
    // missing opposite vertices are replaced by the vertex of the edge's element
    double[] we = {-1.0 / 16.0, 1.0 / 8.0, -1.0 / 16.0, 1.0 / 2.0, 1.0 / 2.0, -1.0 / 16.0, 1.0 / 8.0, -1.0 / 16.0};
    // vi[3] and vi[4] are the edge ends with weight 1/2, vi[1] and vi[6] the corners opposite the
    // edge in the two triangles with 1/8, and the other four the vertices across the remaining
    // edges of those triangles with -1/16. Total: 1/2 + 1/2 + 1/8 + 1/8 - 4/16 = 1.
    int[] vi = new int[8];
    PiVector ele = geom.getElement(elem);
    vi[0] = geom.getOppVertexInd(elem, (elem_pos + 3 - 1) % 3);
    vi[1] = ele.m_data[elem_pos];
    vi[2] = geom.getOppVertexInd(elem, (elem_pos + 1) % 3);
    vi[3] = ele.m_data[(elem_pos + 1) % 3];
    vi[4] = ele.m_data[(elem_pos + 3 - 1) % 3];
    // A missing wing (-1) is replaced by the opposite corner of its own triangle, which keeps the
    // sum at 1; with vi[0] missing, vi[1] carries 1/8 - 1/16 = 1/16.
    if (vi[0] == -1) {
      vi[0] = vi[1];
    }
    if (vi[2] == -1) {
      vi[2] = vi[1];
    }
    vi[5] = geom.getOppVertexInd(neig, (neig_pos + 1) % 3);
    vi[6] = geom.getElement(neig).m_data[neig_pos];
    vi[7] = geom.getOppVertexInd(neig, (neig_pos + 3 - 1) % 3);
    if (vi[5] == -1) {
      vi[5] = vi[6];
    }
    if (vi[7] == -1) {
      vi[7] = vi[6];
    }
    // update new vertex
    PdVector rV = new PdVector(geom.getDimOfVertices());
    rV.setConstant(0.0);
    int i = 0;
    do {
      rV.blendBase(rV, we[i], geom.getVertex(vi[i]));
    } while (++i < 8);
    return rV;
  }

  /**
   * Global 1-4 refinement of a triangle set, where the new edge vertices are
   * computed with the Butterfly scheme, the Loop scheme or as edge midpoints.
   * With the Loop scheme the old vertices are smoothed as well.
   * 
   * @param geom
   *          Element set to be refined.
   * @param scheme
   *          Subdivision scheme id, REFINE_BUTTERFLY or REFINE_LOOP; other
   *          values insert edge midpoints.
   */
  public static void refineIntoFour(PgElementSet geom, int scheme) {
    // get neighbourship, create if necessary
    if (geom.getDimOfElements() != 3) {
      PgElementSet.triangulate(geom);
    }
    if (!geom.checkNeighbour(false)) {
      geom.makeNeighbour();
    }
    // Loop removes unused vertices because its smoothing pass builds positions only for vertices
    // found in elements, and that array replaces the whole vertex list.
    if (scheme == REFINE_LOOP) {
      geom.removeUnusedVertices();
    }
    // edge count
    int ne = geom.getNumEdges();
    // nnew holds one position per edge, in visiting order.
    PdVector[] nnew = new PdVector[ne];
    PiVector[] neigh_ind = geom.getNeighbours();
    PiVector[] elem_ind = geom.getElements();
    int nvertOld = geom.getNumVertices();
    int nelemOld = geom.getNumElements();
    int i = 0;
    // Edges are visited from the last element down, slots 0 to 2, each once from the side whose
    // neighbour index is smaller; free edges (-1) are included. nnew[i] later becomes vertex
    // nvertOld+i, so this order has to match the numbering of the edge vertices that
    // refineGlobalIntoFour creates.
    for (int elem = nelemOld - 1; elem >= 0; elem--) {
      int l = 0;
      do {
        if (neigh_ind[elem].m_data[l] < elem) {
          // Butterfly uses the eight-point stencil on inner edges and the four-point boundary rule
          // on free edges.
          if (scheme == REFINE_BUTTERFLY) {
            if (neigh_ind[elem].m_data[l] != -1) {
              nnew[i] = schemeButterfly(elem,
                  l,
                  neigh_ind[elem].m_data[l],
                  geom.getOppVertexLocInd(elem, l),
                  geom);
            } else {
              nnew[i] = schemeDlg(elem, l, geom);
            }
          } else if (scheme == REFINE_LOOP) {
            if (neigh_ind[elem].m_data[l] != -1) {
              // Loop edge rule: 3/8 of each end plus 1/8 of each opposite corner. Ends at x = 0
              // and 8 with both opposite corners at x = 4 give 0 + 3 + 0.5 + 0.5 = 4. Free edges
              // take the midpoint.
              nnew[i] = PdVector.blendNew(3.0 / 8.0,
                  geom.getVertex(elem_ind[elem].m_data[(l + 1) % 3]),
                  3.0 / 8.0,
                  geom.getVertex(elem_ind[elem].m_data[(l + 2) % 3]));
              nnew[i].add(PdVector.blendNew(1.0 / 8.0,
                  geom.getVertex(elem_ind[elem].m_data[l]),
                  1.0 / 8.0,
                  geom.getVertex(elem_ind[neigh_ind[elem].m_data[l]].m_data[geom.getOppVertexLocInd(elem,
                      l)])));
            } else {
              nnew[i] = PdVector.blendNew(1.0 / 2.0,
                  geom.getVertex(elem_ind[elem].m_data[(l + 1) % 3]),
                  1.0 / 2.0,
                  geom.getVertex(elem_ind[elem].m_data[(l + 2) % 3]));
            }
          } else { // edge midpoint
            // Any other scheme id takes the plain midpoint of the edge.
            PiVector one_elem = elem_ind[elem];
            nnew[i] = PdVector.blendNew(1.0 / 2.0,
                geom.getVertex(one_elem.m_data[(l + 3 - 1) % 3]),
                1.0 / 2.0,
                geom.getVertex(one_elem.m_data[(l + 1) % 3]));
          }
          i++;
        }
      } while (++l < 3);
    }
    // smooth the old vertices
    if (scheme == REFINE_LOOP) {
      // Old positions are smoothed only after every edge point has been computed from the
      // unsmoothed mesh.
      PgVertexStar vStar = new PgVertexStar();
      PdVector[] pnew = new PdVector[nvertOld];
      boolean[] marked = new boolean[nvertOld];
      for (int j = 0; j < nvertOld; j++) {
        marked[j] = false;
      }
      for (int k = 0; k < nelemOld; k++) {
        int nVt = elem_ind[k].getSize();
        for (int j = 0; j < nVt; j++) {
          if (marked[elem_ind[k].m_data[j]] == false) {
            int v = elem_ind[k].m_data[j];
            marked[v] = true;
            vStar.makeVertexStar(geom, v, k);
            PiVector link = vStar.getLink();
            int nne = vStar.getSize();
            pnew[v] = (PdVector) geom.getVertex(v).clone();
            if (vStar.isClosed()) {
              // Closed star of n: sl = 3/8 + cos(2π/n)/4 and tl = 5/8 - sl², then p' = (1-tl)p
              // plus tl/n of each neighbour. For n = 6, sl = 1/2 and tl = 3/8, so p' = 5/8 p +
              // 1/16 of each neighbour.
              double sl = 0.375 + 0.25 * Math.cos(2 * Math.PI / nne);
              double tl = (-sl * sl + 5.0 / 8.0);
              pnew[v].multScalar(1.0 - tl);
              tl /= nne;
              for (int l = 0; l < nne; l++) {
                pnew[v].blendBase(pnew[v], tl, geom.getVertex(link.getEntry(l)));
              }
            } else {
              // end points of boundary polygons stay fixed
              int isBound = 0;
              // Open star: ends of boundary polygons keep their position; other vertices take 3/4
              // of themselves and 1/8 of each link end, which are their neighbours along the free
              // edges.
              if (geom.hasBoundary()) {
                PgBndPolygon[] B = geom.getBoundaries();
                for (int b = 0; b < B.length; b++) {
                  PiVector verIndi = B[b].getVertexInd();
                  int verIndi_size = B[b].getNumVertices();
                  if (verIndi.m_data[0] == v || verIndi.m_data[verIndi_size - 1] == v) {
                    isBound = 1;
                  }
                }
              }
              if (isBound == 0) {
                pnew[v].blend(0.75, pnew[v], 0.125, geom.getVertex(link.getEntry(0)), 0.125, geom.getVertex(link.getEntry(nne)));
              }
            }
          }
        }
      }
      // The smoothed array replaces the vertices before the split, and the edge points are written
      // afterwards into indices nvertOld and above.
      geom.setVertices(pnew);
    }
    // false is passed here because the positions of the new vertices are set from nnew right
    // after.
    geom.refineGlobalIntoFour(false);
    // set positions of the new edge vertices
    for (i = 0; i < ne; i++) {
      geom.setVertex(i + nvertOld, nnew[i]);
    }
    if (geom.hasVertexNormals()) {
      geom.makeVertexNormals();
    }
    if (geom.hasElementNormals()) {
      geom.makeElementNormals();
    }
  }

  /**
   * Perform Catmull-Clark subdivision. An approximating surface subdivision.
   */
  public void refineCatmullClark() {
    m_refineSequence.addEntry(REFINE_CATMULL_CLARK);
    // Catmull-Clark and plain quadrisection share the static quadrisection and differ only in the
    // scheme id.
    quadrisection((PgElementSet) m_geom, REFINE_CATMULL_CLARK);
  }

  /**
   * Apply quadrisection to current geometry. It calls static method
   * quadrisection(PgElementSet, int).
   */
  public void refineQuadrisection() {
    m_refineSequence.addEntry(REFINE_QUADRISECTION);
    quadrisection((PgElementSet) m_geom, REFINE_QUADRISECTION);
  }

  /**
   * Perform quadrisection, i.e. connection of edge centers of adjacent
   * elements with a common center point, or Catmull-Clark subdivision which
   * additionally moves the vertices. This method supports mesh elements with
   * different numbers of vertices. After refinement the mesh consists of
   * quadrilaterals.
   * 
   * @param geom
   *          Element set to subdivide.
   * @param scheme
   *          Type of algorithm, REFINE_QUADRISECTION or REFINE_CATMULL_CLARK.
   */
  public static void quadrisection(PgElementSet geom, int scheme) {
    if (scheme == REFINE_QUADRISECTION) {
      // Plain quadrisection computes the centres and edge midpoints itself.
      quadrisection(geom, true);
    }
    if (scheme == REFINE_CATMULL_CLARK) {
      //Create barycenters for elements
      geom.removeUnusedVertices();
      PiVector[] elem = geom.getElements();
      PiVector[] neigh = geom.getNeighbours();
      int nVold = geom.getNumVertices();
      int nEold = geom.getNumElements();
      // nVnew counts one face point per element, stored at nVold+i, and one edge point per edge,
      // counted from the side with the smaller neighbour index.
      int nVnew = nVold + nEold;
      for (int i = 0; i < nEold; i++) {
        for (int j = 0, jEnd = elem[i].getSize(); j < jEnd; j++) {
          if (neigh[i].m_data[j] < i) {
            nVnew++;
          }
        }
      }
      PdVector[] nnew = new PdVector[nVnew];
      int curVert = nVold;
      // Face points are the centroids of the elements.
      for (int i = 0; i < nEold; i++) {
        int jEnd = elem[i].getSize();
        nnew[i + nVold] = PdVector.copyNew(geom.getVertex(elem[i].m_data[0]));
        for (int j = 1; j < jEnd; j++) {
          nnew[i + nVold].add(geom.getVertex(elem[i].m_data[j]));
        }
        nnew[i + nVold].multScalar(1.0 / jEnd);
      }
      curVert += nEold;
      // Edge points are produced in the same element-then-slot order in which quadrisection(geom,
      // false) numbers its edge vertices from nVold+nEold, so nnew[curVert] matches that vertex.
      // An inner edge point is a quarter each of both ends and both face points; a free edge takes
      // its midpoint.
      for (int i = 0; i < nEold; i++) {
        for (int j = 0, jEnd = elem[i].getSize(); j < jEnd; j++) {
          if (neigh[i].m_data[j] < i) {
            if (neigh[i].m_data[j] > -1) {
              nnew[curVert] = PdVector.blendNew(1.0 / 4.0, geom.getVertex(elem[i].m_data[(j + 1) % jEnd]),
                  1.0 / 4.0, geom.getVertex(elem[i].m_data[(j + 2) % jEnd]));
              nnew[curVert].add(PdVector.blendNew(1.0 / 4.0, nnew[nVold + i],
                  1.0 / 4.0, nnew[nVold + neigh[i].m_data[j]]));
            } else {
              nnew[curVert] = PdVector.blendNew(1.0 / 2.0, geom.getVertex(elem[i].m_data[(j + 1) % jEnd]),
                  1.0 / 2.0, geom.getVertex(elem[i].m_data[(j + 2) % jEnd]));
            }
            curVert++;
          }
        }
      }
      //Transform Control Polygon
      quadrisection(geom, false);
      // After the split, old vertex j sits at corner 2 of every quad around it, with edge points
      // at corners 1 and 3 and the face point at corner 0.
      PiVector[] newElem = geom.getElements();
      //Smooth old control surface
      PgVertexStar vStar = new PgVertexStar();
      boolean[] marked = new boolean[nVold];
      for (int j = 0; j < nVold; j++) {
        marked[j] = false;
      }
      // Ends of boundary polygons are marked so that they are not smoothed.
      if (geom.hasBoundary()) {
        PgBndPolygon[] B = geom.getBoundaries();
        for (int i = 0; i < B.length; i++) {
          PiVector verIndi = B[i].getVertexInd();
          int verIndi_size = B[i].getNumVertices();
          marked[verIndi.m_data[0]] = true;
          marked[verIndi.m_data[verIndi_size - 1]] = true;
        }
      }
      //Locate vertices
      PiVector vertElem = new PiVector(nVold);
      // Scanning downward leaves each old vertex with the lowest-indexed quad containing it, the
      // start for its star.
      for (int i = geom.getNumElements() - 1; i >= 0; i--) {
        for (int j = 0, jEnd = newElem[i].getSize(); j < jEnd; j++) {
          if (newElem[i].m_data[j] < nVold) {
            vertElem.m_data[newElem[i].m_data[j]] = i;
          }
        }
      }
      for (int j = 0; j < nVold; j++) {
        vStar.makeVertexStar(geom, j, vertElem.m_data[j]);
        int nne = vStar.getSize();
        PiVector link = vStar.getLink();
        // nnew[j] holds the vertex object of the geometry itself; its star reads only edge and
        // face points besides j, so scaling it in place does not change any other star.
        nnew[j] = geom.getVertex(j);
        // Closed star of n quads: p' = (n-3)/n p plus 1/n² of each opposite face point and 2/n² of
        // each link edge point. For n = 4 that is 1/4 p, 1/16 per face point and 1/8 per edge
        // point, summing to 1.
        if (vStar.isClosed()) {
          PiVector oppeln = vStar.getElement();
          PiVector opploc = vStar.getVertexLocInd();
          nnew[j].multScalar((nne - 3.0) / nne);
          for (int l = 0; l < nne; l++) {
            nnew[j].blend(1.0, nnew[j],
                1.0 / (nne * nne), nnew[newElem[oppeln.m_data[l]].m_data[(opploc.m_data[l] + 2) % 4]],
                2.0 / (nne * nne), nnew[link.m_data[l]]);
          }
        } else if (marked[j] == false) {
          // Open star of a vertex that is not a polygon end: 1/2 p plus 1/4 of each of the two
          // boundary edge points beside it.
          nnew[j].blend(1.0 / 2, nnew[j],
              1.0 / 4, nnew[link.getEntry(0)],
              1.0 / 4, nnew[link.getEntry(nne)]);
        }
      }
      // All positions, old and new, are written in one sweep.
      for (int j = 0; j < nVnew; j++) {
        geom.setVertex(j, nnew[j]);
      }
    }
    if (geom.hasVertexNormals()) {
      geom.makeVertexNormals();
    }
    if (geom.hasElementNormals()) {
      geom.makeElementNormals();
    }
  }

  /**
   * Split each element into quadrilaterals by connecting its center with the
   * midpoints of its edges.
   * 
   * @param geom
   *          Element set to be refined.
   * @param global
   *          If true, positions of the centers and edge midpoints are
   *          computed, otherwise only the connectivity and attributes are
   *          updated.
   */
  public static void quadrisection(PgElementSet geom, boolean global) {
    if (!geom.checkNeighbour(false)) {
      geom.makeNeighbour();
    }
    int nelemOld = geom.getNumElements();
    int nvertOld = geom.getNumVertices();
    // index of the first new element of each old element
    int[] p = new int[nelemOld];
    int cLauf = 0;
    PiVector[] order = geom.getElements();
    PiVector[] vN = geom.getNeighbours();
    // The vertex count grows by one centre per element and one edge point per edge, counted from
    // the smaller-index side.
    int sizeOfVert2 = nvertOld + nelemOld;
    for (int elem = 0; elem < nelemOld; elem++) {
      int size = order[elem].getSize();
      for (int j = 0; j < size; j++) {
        if (vN[elem].m_data[j] < elem) {
          sizeOfVert2++;
        }
      }
    }
    geom.setNumVertices(sizeOfVert2);
    for (int elem = 0; elem < nelemOld; elem++) {
      int size = order[elem].getSize();
      // Centres go to nvertOld+elem. p[elem] is the sum of the sizes of earlier elements, so an
      // element with n corners owns n consecutive quads.
      p[elem] = cLauf;
      // With global false, positions are left to the caller; colours, textures and vertex vectors
      // are still averaged here.
      if (global) {
        PdVector nnew = PdVector.copyNew(geom.getVertex(order[elem].m_data[0]));
        for (int j = 1; j < size; j++) {
          nnew.add(geom.getVertex(order[elem].m_data[j]));
        }
        nnew.multScalar(1.0 / size);
        geom.setVertex(nvertOld + elem, nnew);
      }
      //barycenter of vertex colors
      if (geom.hasVertexColors()) {
        Color nnew = PdColor.blend(1.0 / size, geom.getVertexColor(order[elem].m_data[0]),
            1.0 / size, geom.getVertexColor(order[elem].m_data[1]));
        for (int j = 2; j < size; j++) {
          nnew = PdColor.blend(1.0, nnew,
              1.0 / size, geom.getVertexColor(order[elem].m_data[j]));
        }
        geom.setVertexColor(nvertOld + elem, nnew);
      }
      // vertex textures, similar
      if (geom.hasVertexTextures()) {
        PdVector[] nText = geom.getVertexTextures();
        PdVector nnew = PdVector.copyNew(nText[order[elem].m_data[0]]);
        for (int j = 1; j < size; j++) {
          nnew.add(nText[order[elem].m_data[j]]);
        }
        nnew.multScalar(1.0 / size);
        nText[nvertOld + elem] = nnew;
      }
      if (geom.getNumVectorFields() > 0) {
        int nvf = geom.getNumVectorFields();
        for (int k = 0; k < nvf; k++) {
          PgVectorField vField = geom.getVectorField(k);
          if (vField.getBasedOn() == 0) {
            // Vertex-based vector fields grow one entry at a time, just enough to hold the centre
            // being written.
            vField.setNumVectors(nvertOld + elem + 1);
            PdVector nvField = PdVector.copyNew(vField.getVector(order[elem].m_data[0]));
            for (int j = 1; j < size; j++) {
              nvField.add(vField.getVector(order[elem].m_data[j]));
            }
            nvField.multScalar(1.0 / size);
            vField.setVector(nvertOld + elem, nvField);
          }
        }
      }
      cLauf += size;
    } // elem
    PiVector[] nVert = new PiVector[cLauf];
    PiVector[] nNeig = new PiVector[cLauf];
    PdVector[][] nText = new PdVector[0][];
    if (geom.hasElementTextures()) {
      nText = new PdVector[cLauf][];
    }
    int curVert = nelemOld + nvertOld;
    // Each boundary list grows from nbv to 2·nbv-1 entries, with old entries moved to even
    // positions and copied from the top down so none is overwritten before it is read; [a, b, c]
    // becomes [a, ?, b, ?, c], and edge points fill the odd slots below.
    if (geom.hasBoundary()) {
      PgBndPolygon[] B = geom.getBoundaries();
      int nbnd = B.length;
      for (int i = 0; i < nbnd; i++) {
        int nbv = B[i].getNumVertices();
        B[i].setNumVertices(2 * nbv - 1);
        PiVector bind = B[i].getVertexInd();
        for (int j = nbv; j > 0; j--) {
          bind.m_data[2 * j - 2] = bind.m_data[j - 1];
        }
      }
    }
    for (int elem = 0; elem < nelemOld; elem++) {
      int size = order[elem].getSize();
      // Quad k is (centre, point on edge v_k-1 to v_k, v_k, point on edge v_k to v_k+1). Slot 2
      // links to quad k+1 and slot 3 to quad k-1 around the centre; slots 0 and 1 face outward.
      for (int j = 0; j < size; j++) {
        int i = p[elem] + j;
        nVert[i] = new PiVector(4);
        nNeig[i] = new PiVector(4);
        nVert[i].m_data[0] = elem + nvertOld;
        nVert[i].m_data[2] = order[elem].m_data[j];
        nNeig[i].m_data[2] = p[elem] + ((j + 1) % size);
        nNeig[i].m_data[3] = p[elem] + ((j + size - 1) % size);
      }
      // Slot j is the edge from v_j+1 to v_j+2; its point becomes corner 3 of quad j+1 and corner
      // 1 of quad j+2.
      for (int j = 0; j < size; j++) {
        if (vN[elem].m_data[j] < elem) {
          if (global) {
            geom.setVertex(curVert,
                PdVector.blendNew(0.5, geom.getVertex(order[elem].m_data[(j + 1) % size]),
                0.5, geom.getVertex(order[elem].m_data[(j + 2) % size])));
          }
          if (geom.hasVertexColors()) {
            geom.setVertexColor(curVert,
                PdColor.blend(0.5, geom.getVertexColor(order[elem].m_data[(j + 1) % size]),
                0.5, geom.getVertexColor(order[elem].m_data[(j + 2) % size])));
          }
          if (geom.hasVertexTextures()) {
            PdVector[] nT1 = geom.getVertexTextures();
            nT1[curVert] = PdVector.blendNew(0.5, nT1[order[elem].m_data[(j + 1) % size]],
                0.5, nT1[order[elem].m_data[(j + 2) % size]]);
          }
          if (geom.getNumVectorFields() > 0) {
            int nvf = geom.getNumVectorFields();
            for (int k = 0; k < nvf; k++) {
              PgVectorField vField = geom.getVectorField(k);
              if (vField.getBasedOn() == 0) {
                vField.setNumVectors(curVert + 1);
                vField.setVector(curVert,
                    PdVector.blendNew(0.5, vField.getVector(order[elem].m_data[(j + 1) % size]),
                    0.5, vField.getVector(order[elem].m_data[(j + 2) % size])));
              }
            }
          }
          nVert[p[elem] + ((j + 1) % size)].m_data[3] = curVert;
          nVert[p[elem] + ((j + 2) % size)].m_data[1] = curVert;
          // A free edge leaves the two outward slots at -1 and fills the odd boundary slot between
          // the two ends.
          if (vN[elem].m_data[j] == -1) {
            nNeig[p[elem] + ((j + 1) % size)].m_data[1] = -1;
            nNeig[p[elem] + ((j + 2) % size)].m_data[0] = -1;
            if (geom.hasBoundary()) {
              PgBndPolygon[] B = geom.getBoundaries();
              int nbnd = B.length;
              for (int i = 0; i < nbnd; i++) {
                int half = B[i].getNumVertices() / 2;
                PiVector bind = B[i].getVertexInd();
                for (int M = 0; M < half; M++) {
                  if ((bind.m_data[2 * M] == order[elem].m_data[(j + 1) % size]
                      && bind.m_data[2 * M + 2] == order[elem].m_data[(j + 2) % size])
                      || (bind.m_data[2 * M] == order[elem].m_data[(j + 2) % size]
                      && bind.m_data[2 * M + 2] == order[elem].m_data[(j + 1) % size])) {
                    bind.m_data[2 * M + 1] = curVert;
                  }
                }
              }
            }
          } else { // not a bnd edge
            // An inner edge is met only from the element with the larger index, so the neighbour's
            // quads get the same point here. h3 and h4 are its quads at the edge ends, and the
            // vertex comparison detects whether the neighbour runs the edge in the same or
            // opposite direction, choosing which quads face each other.
            int nelem = vN[elem].m_data[j];
            int nsize = order[nelem].getSize();
            int h2 = geom.getOppVertexLocInd(elem, j);
            int h3 = (h2 + 1) % nsize, h4 = (h2 + 2) % nsize;
            nVert[p[nelem] + h3].m_data[3] = curVert;
            nVert[p[nelem] + h4].m_data[1] = curVert;
            if (order[elem].m_data[(j + 1) % size] == order[nelem].m_data[h4]) {
              nNeig[p[elem] + ((j + 1) % size)].m_data[1] = p[nelem] + h4;
              nNeig[p[nelem] + h4].m_data[0] = p[elem] + ((j + 1) % size);
              nNeig[p[elem] + ((j + 2) % size)].m_data[0] = p[nelem] + h3;
              nNeig[p[nelem] + h3].m_data[1] = p[elem] + ((j + 2) % size);
            } else {
              nNeig[p[elem] + ((j + 1) % size)].m_data[1] = p[nelem] + h3;
              nNeig[p[nelem] + h3].m_data[1] = p[elem] + ((j + 1) % size);
              nNeig[p[elem] + ((j + 2) % size)].m_data[0] = p[nelem] + h4;
              nNeig[p[nelem] + h4].m_data[0] = p[elem] + ((j + 2) % size);
            }
          }
          curVert++;
        }
      }
      // Element textures per quad: centre, midpoint of the previous edge, corner i, midpoint of
      // the next edge, matching the corner layout of the quads.
      if (geom.hasElementTextures()) {
        PdVector[] cETexts = geom.getElementTexture(elem);
        PdVector cEText = PdVector.copyNew(cETexts[0]);
        for (int j = 1; j < size; j++) {
          cEText.add(cETexts[j]);
        }
        cEText.multScalar(1.0 / size); // barycenter
        for (int i = 0; i < size; i++) {
          nText[p[elem] + i] = new PdVector[4];
        }
        for (int i = 0; i < size; i++) {
          nText[p[elem] + i][0] = PdVector.copyNew(cEText);
          nText[p[elem] + i][2] = PdVector.copyNew(cETexts[i]);
          PdVector eT = PdVector.blendNew(0.5, cETexts[i], 0.5, cETexts[(i + 1) % size]);
          nText[p[elem] + i][3] = PdVector.copyNew(eT);
          nText[p[elem] + ((i + 1) % size)][1] = PdVector.copyNew(eT);
        }
      }
    }
    // update (existing) fields
    geom.setNumElements(cLauf);
    if (geom.hasElementColors()) {
      // Copying runs from the last old element down and, within each, from the highest new index,
      // so no colour is overwritten before it is read, since p[i] is at least i. Sizes 3 and 4
      // give p = [0, 3]: element 1 fills 6, 5, 4, 3, then element 0 fills 2, 1, 0.
      for (int i = nelemOld - 1; i >= 0; i--) {
        int stopLoop = geom.getElement(i).getSize();
        for (int l = 0; l < stopLoop; l++) {
          geom.setElementColor(p[i] + stopLoop - 1 - l, new Color(geom.getElementColor(i).getRGB()));
        }
      }
    }
    if (geom.hasElementBackColors()) {
      for (int i = nelemOld - 1; i >= 0; i--) {
        int stopLoop = geom.getElement(i).getSize();
        for (int l = 0; l < stopLoop; l++) {
          geom.setElementBackColor(p[i] + stopLoop - 1 - l, new Color(geom.getElementBackColor(i).getRGB()));
        }
      }
    }
    // Element-based vectors are spread to the quads in the same downward order, for the same
    // reason.
    if (geom.getNumVectorFields() > 0) {
      int nvf = geom.getNumVectorFields();
      for (int k = 0; k < nvf; k++) {
        PgVectorField vField = geom.getVectorField(k);
        if (vField.getBasedOn() == 1) {
          vField.setNumVectors(cLauf);
          for (int i = nelemOld - 1; i >= 0; i--) {
            int stopLoop = geom.getElement(i).getSize();
            for (int l = 0; l < stopLoop; l++) {
              vField.setVector(p[i] + stopLoop - 1 - l, PdVector.copyNew(vField.getVector(i)));
            }
          }
        }
      }
    }
    // Every element is a quadrilateral after the split.
    geom.setDimOfElements(4);
    geom.setElements(nVert);
    geom.setNeighbours(nNeig);
    // Boundary element indices are rebuilt from the quads; one failure removes all boundaries.
    if (geom.hasBoundary()) {
      PgBndPolygon[] B = geom.getBoundaries();
      for (int i = 0; i < B.length; i++) {
        if (!B[i].makeElementInd()) {
          geom.removeBoundaries();
          break;
        }
      }
    }
    if (geom.hasElementTextures()) {
      geom.setElementTextures(nText);
    }
  }

}
