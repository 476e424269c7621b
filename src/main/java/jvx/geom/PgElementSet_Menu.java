/*
 * Adds the element-set entries to the point-set method menus and runs the entry the user picks.
 * init must be called first: it stores the object as m_elementSet and places labels from
 * m_elementSetMethod into named menus. applyMethod first lets the superclass try the command.
 * Otherwise it turns the label back into its array position, which is also the MTHD_ constant, and
 * switches on it. Most branches either call a static mesh routine once or build a workshop, attach
 * the element set and often the current display, and open a non-modal PjWorkshop_Dialog for it.
 */
package jvx.geom;

import java.awt.Color;
import java.awt.Menu;
import java.util.Enumeration;
import java.util.Vector;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PuCleanMesh;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.objectGui.PsMethodMenu;
import jv.project.PvDisplayIf;
import jv.project.PvViewerIf;

import jvx.numeric.PnDiriEnergy;
import jvx.project.PjWorkshop;
import jvx.project.PjWorkshop_Dialog;
import jvx.surface.PgParmSurface;
import jvx.thirdParty.acmeGui.ButtonDialog;
import jvx.thirdParty.acmeGui.ErrorBox;
import jvx.thirdParty.acmeGui.YesNoBox;
import jvx.vector.PwIsoline;
import jvx.vector.PwScalarField;

/**
* Methods related to PgElementSet.
*/

public class PgElementSet_Menu extends PgPointSet_Menu {
	
	/*-------------------------------------------------------------------------
	 * added element set related methods to IDs inherited
	 * from PgPointSet_Menu
	 *------------------------------------------------------------------------*/
	
	static public final int MTHD_COLOR_FROM_GAUSS_CURVATURE = 0;
	/**
	 * The constant values double as positions in m_elementSetMethod. That is why the order of
	 * entries in that array must not change independently of these values.
	 */
	static public final int MTHD_MEAN_CURVATURE_NORMALS = 1;
	static public final int MTHD_PRINCIPAL_CURVATURE = 2;
	static public final int MTHD_PRINCIPAL_CURVATURE_AREA = 3;
	static public final int MTHD_PRINCIPAL_CURVATURE_ANGLE = 4;	
	static public final int MTHD_NON_CONFORMING = 5;
	static public final int MTHD_CONFORMING = 6;
	static public final int MTHD_CONFORMING_TO_FULL = 7;
	static public final int MTHD_NON_CONFORMING_TO_FULL = 8;
	static public final int MTHD_NON_CONFORMING_TO_QUARTER = 9;
	static public final int MTHD_MODELING = 10;
	static public final int MTHD_CELLOPERATOR = 11;
	static public final int MTHD_MINESWEEPER = 12;
	static public final int MTHD_RIVARA_BISECTION = 13;	
	static public final int MTHD_SIMPLIFY = 14;
	static public final int MTHD_CLIP = 15;
	static public final int MTHD_REMOVE_DEGENERATE_ELEMENTS = 16;
	static public final int MTHD_REMOVE_UNUSED_VERTICES = 17;
	
	/**
	 * Values 3, 4, 13 and 17 have no branch in applyMethod and are never added to a menu by init.
	 * If one of them were selected, it would reach the default branch and return false.
	 */
	static public final int MTHD_MAKE_ORIENTATION = 18;
	static public final int MTHD_SHORTEST_GEODESIC = 19;
	static public final int MTHD_HODGE_SPLIT = 20;
	static public final int MTHD_EXPLODE_POLYTOPE = 21;
	static public final int MTHD_EXPLODE_ELEMENTSET = 22;	
	static public final int MTHD_THICK_EDGES = 23;
	static public final int MTHD_UNFOLD = 24;
	static public final int MTHD_REFINE = 25;	
	static public final int MTHD_COMPUTE_INTEGRAL_LINE = 26;
	static public final int MTHD_MINIMIZE = 27;
	static public final int MTHD_MAKE_BOUNDARY = 28;
	static public final int MTHD_DIJKSTRA_STRIPES = 29;			
	static public final int MTHD_SPLIT_TO_COMPONENTS = 30;
	static public final int MTHD_FIX_BOUNDARY = 31;
	static public final int MTHD_INTERSECT_WITH_PLANE = 32;
	static public final int MTHD_REMOVE_MULTIPLE_ELEMENTS = 33;
	static public final int MTHD_PARAMETER_LINES = 34;	
	/**
	 * Value 35 has no constant. The label array still has an entry at position 35, so every later
	 * constant keeps matching its label's position.
	 */
	static public final int MTHD_TEXTURE_PATCH 			= 36;
	static public final int MTHD_MAKE_MANIFOLD = 37;
	static public final int MTHD_TOPOLOGY = 38;
	static public final int MTHD_COMPUTE_LOCAL_EXTREMA = 39;
	static public final int MTHD_REEB = 40;	
	static public final int MTHD_GEODESIC_SHOOTER = 41;
	static public final int MTHD_CONSTRUCTION_BLOCKS = 42;	
	static public final int MTHD_DUAL = 43;
	static public final int MTHD_TEXTURE_FROM_UV = 44;
	static public final int MTHD_TEXTURE_FROM_ROT_DIV = 45;
	static public final int MTHD_LIC = 46;	
	static public final int MTHD_SMOOTHING = 47;
	static public final int MTHD_BURN_TEXTURE = 48;
	static public final int MTHD_SPLIT_ALONG_POLYGON = 49;
	static public final int MTHD_LOCAL_BUTTERFLY = 50;		
	static public final int MTHD_CLOSE_HOLES = 51;	
	static public final int MTHD_MATCH_TRIANGLES = 52;
	static public final int MTHD_SCALAR_FIELD = 53;
	static public final int MTHD_ISOLINE = 54;
	static public final int MTHD_IDENTIFY_ELEMENTS = 55;
	static public final int MTHD_INTERSECT_WITH_FUNCTION = 56;

	/**
	 * Menu labels from localized messages, where array position equals the MTHD_ value.
	 * applyMethod resolves a clicked label with PsMethodMenu.getIndexOfMethod, so inserting or
	 * removing an entry shifts every later command to the wrong branch. The array has 57 entries,
	 * positions 0 to 56, and the last one pairs with MTHD_INTERSECT_WITH_FUNCTION.
	 */
	public String[]	m_elementSetMethod = {
		PsConfig.getMessage(51000),
		PsConfig.getMessage(51001),
		PsConfig.getMessage(51002),
		PsConfig.getMessage(51003),
		PsConfig.getMessage(51004),
		PsConfig.getMessage(51005),
		PsConfig.getMessage(51006),
		PsConfig.getMessage(51007),
		PsConfig.getMessage(51008),
		PsConfig.getMessage(51009),
		PsConfig.getMessage(51010),
		PsConfig.getMessage(51011),
		PsConfig.getMessage(51012),
		PsConfig.getMessage(51013),
		PsConfig.getMessage(51014),
		PsConfig.getMessage(51015),
		PsConfig.getMessage(51016),
		PsConfig.getMessage(51017),
		PsConfig.getMessage(51018),
		PsConfig.getMessage(51020),
		PsConfig.getMessage(51021),
		PsConfig.getMessage(51022),
		PsConfig.getMessage(51023),
		PsConfig.getMessage(51024),
		PsConfig.getMessage(51025),
		PsConfig.getMessage(51026),
		PsConfig.getMessage(51046),
		PsConfig.getMessage(51028),
		PsConfig.getMessage(51029),
		PsConfig.getMessage(51030),
		PsConfig.getMessage(51031),
		PsConfig.getMessage(51032),
		PsConfig.getMessage(51033),
		PsConfig.getMessage(51034),
		PsConfig.getMessage(51081),
		PsConfig.getMessage(51036),
		PsConfig.getMessage(51037),
		PsConfig.getMessage(51038),
		PsConfig.getMessage(51039),
		PsConfig.getMessage(51040),
		PsConfig.getMessage(51041),
		PsConfig.getMessage(51042),
		PsConfig.getMessage(51043),
		PsConfig.getMessage(51044),
		PsConfig.getMessage(51045),
		PsConfig.getMessage(51077),
		PsConfig.getMessage(51047),
		PsConfig.getMessage(51048),
		PsConfig.getMessage(51049),
		PsConfig.getMessage(51082),
		PsConfig.getMessage(51083),
		PsConfig.getMessage(51084),
		PsConfig.getMessage(51085),
		PsConfig.getMessage(51086),
		PsConfig.getMessage(51087),
		PsConfig.getMessage(51088),
		PsConfig.getMessage(true, 51000, 
							"Intersect with Function ...")
	};

	// the element set
	protected PgElementSet		m_elementSet;
	
	/**
	 * Apply method selected from a menu item.
	 * @param String cmd; method command.
	 * @return boolean success; return false if any error occurs.
	 */
	public boolean applyMethod(String cmd) {
		// Commands the point-set menu knows are handled there and reported as done. The
		// element-set table is consulted only when the superclass returns false.
		if (super.applyMethod(cmd)) {
			return true;
		}
		// get pointer to all displays containing the pointset/element set
		Enumeration displays = m_elementSet.getDisplayList().elements();
		
		// display stays null when no viewer is set. Some branches check for this and warn, while
		// others pass the null straight to their workshop.
		PvDisplayIf display = null;
		PvViewerIf viewer = getViewer();
		if (viewer == null) {
			PsDebug.warning("missing viewer");
		} else {
			display = viewer.getDisplay();
		}
		
		// The label lookup in m_elementSetMethod yields the MTHD_ value that selects the branch.
		switch (PsMethodMenu.getIndexOfMethod(m_elementSetMethod, cmd)) {
			
		// The label is not in this class's table either, so false tells the caller the command
		// went unhandled at both levels.
		case -1:
			return false;

		case MTHD_COLOR_FROM_GAUSS_CURVATURE:
			// The Gauss curvature colours are written first, and then both element and vertex
			// colours are switched on so they show up.
			PwCurvature.makeColorFromGaussCurvature(m_elementSet);
			m_elementSet.showElementColors(true);
			m_elementSet.showVertexColors(true);
			break;

		case MTHD_MEAN_CURVATURE_NORMALS:
			// If the mean curvature computation fails, the method returns false without touching
			// normal display. On success, vertex normals are shown and boundary normals are reset
			// afterwards.
			boolean ok = PwCurvature.getMeanCurvature(m_elementSet);
			if (!ok) {
				return false;
			}
			m_elementSet.showVertexNormals(true);
			m_elementSet.resetBoundaryNormals();
			break;
			
		case MTHD_PRINCIPAL_CURVATURE:
			// The global debug-message flag is saved, switched off for the curvature computation,
			// and restored afterwards. This keeps the change to PsDebug limited to this call.
			boolean bstate = PsDebug.isMessage();
			PsDebug.setMessage(false);
			PwCurvature.getPrincipalCurvatures(m_elementSet, true);
			PsDebug.setMessage(bstate);
			// The set passes itself to update so that listeners see the new curvature data.
			m_elementSet.update(m_elementSet);
			break;
			
		case MTHD_NON_CONFORMING:
			PnConjugate.makeNonConforming(m_elementSet);
			break;

		case MTHD_CONFORMING:
			PnConjugate.makeConforming(m_elementSet);
			break;

		case MTHD_CONFORMING_TO_FULL:
			PnConjugate.makeConformingToFull(m_elementSet);
			break;

		case MTHD_NON_CONFORMING_TO_FULL:
			PnConjugate.makeConformingToFull(m_elementSet);
			break;

		case MTHD_NON_CONFORMING_TO_QUARTER:
			// The triangles of the edge midpoints, a quarter of each triangle, get vertices of
			// their own.
			PnConjugate.makeNonConforming(m_elementSet);
			// The set is flagged as conforming between the two PnConjugate calls, so the second
			// call works on the mesh the first call produced.
			m_elementSet.setConforming(true);
			PnConjugate.makeConformingToFull(m_elementSet);
			break;

		case MTHD_MODELING:
			// Unused vertices are counted first. The yes/no box only appears when there are any,
			// and an answer of 1 removes them before the modeler receives the geometry.
			int numUnused= m_elementSet.getNumUnusedVertices();
			if (numUnused> 0) {
				ButtonDialog box = new YesNoBox(PsConfig.getFrame(),
					PsConfig.getMessage(58010),
					PsConfig.getMessage(58011)+" "+numUnused+" "+
					PsConfig.getMessage(58012));
				box.show();
				if(box.getAnswer() == 1) 
					m_elementSet.removeUnusedVertices();
			}
			// Geometry is set before reset, so the modeler resets against this mesh. The dialog
			// gets the modeler as parent and is refreshed from it before it is shown.
			PwModel modeler = new PwModel();
			modeler.setGeometry(m_elementSet);
			modeler.reset();
			PjWorkshop_Dialog modelerPanel = 
					new PjWorkshop_Dialog(false);
			modelerPanel.setParent(modeler);
			modelerPanel.update(modeler);
			modelerPanel.show();
			break;

		case MTHD_CELLOPERATOR:
			// Same workshop pattern with no display attached: set geometry, reset, then open a
			// non-modal dialog bound to the workshop.
			PnCellOperator cellOperator = new PnCellOperator();
			cellOperator.setGeometry(m_elementSet);
			cellOperator.reset();
			PjWorkshop_Dialog cellOpPanel = new PjWorkshop_Dialog(false);
			cellOpPanel.setParent(cellOperator);
			cellOpPanel.update(cellOperator);
			cellOpPanel.show();
			break;

		case MTHD_MINESWEEPER:
			// display may be null here, because this branch does not check it before setDisplay.
			PnMinesweeper mineSweeper = new PnMinesweeper();
			mineSweeper.setGeometry(m_elementSet);
			mineSweeper.setDisplay(display);
			mineSweeper.reset();
			PjWorkshop_Dialog mineSweepPanel = new PjWorkshop_Dialog(false);
			mineSweepPanel.setParent(mineSweeper);
			mineSweepPanel.update(mineSweeper);
			mineSweepPanel.show();
			break;

		case MTHD_SIMPLIFY:
			// This branch calls no reset; the simplifier gets geometry and display and is handed
			// straight to its dialog.
			PwSimplify simplifier = new PwSimplify();
			simplifier.setGeometry(m_elementSet);
			simplifier.setDisplay(display);
			PjWorkshop_Dialog simplifyPanel = new PjWorkshop_Dialog(false);
			simplifyPanel.setParent(simplifier);
			simplifyPanel.update(simplifier);
			simplifyPanel.show();
			break;

		case MTHD_CLIP:
			PwClip clipper = new PwClip();
			clipper.setGeometry(m_elementSet);
			PjWorkshop_Dialog clipPanel = new PjWorkshop_Dialog(false);
			clipPanel.setParent(clipper);
			clipPanel.update(clipper);
			clipPanel.show();
			// The clipper's m_function is updated with a null argument after the dialog is already
			// showing.
			clipper.m_function.update(null);
			break;

		case MTHD_REMOVE_DEGENERATE_ELEMENTS:
			// These two branches change the mesh in place through static helpers and open no
			// dialog.
			PuCleanMesh.removeDegenerateElements(m_elementSet);
			break;
		case MTHD_MAKE_ORIENTATION:
			PwCleanMesh.orientate(m_elementSet);
			break;

		case MTHD_SHORTEST_GEODESIC:
			// A missing display only produces a warning. The geodesic workshop still gets its
			// geometry, updates itself and opens its dialog.
			PwGeodesic shortestGeodesic = new PwGeodesic();
			if (display == null) {
				PsDebug.warning("missing display");
			}
			else {
				shortestGeodesic.setDisplay(display);
			}
			shortestGeodesic.setGeometry(m_elementSet);
			shortestGeodesic.update(shortestGeodesic);
			PjWorkshop_Dialog geodesicPanel = new PjWorkshop_Dialog(false);
			geodesicPanel.setParent(shortestGeodesic);
			geodesicPanel.update(shortestGeodesic);
			geodesicPanel.show();
			break;

		case MTHD_HODGE_SPLIT: {
			// Hodge splitting needs at least one vector field. Without one, an error box is shown
			// and the switch ends, yet applyMethod still returns true because the command was
			// recognized.
			if (m_elementSet.getNumVectorFields() < 1) {
				ErrorBox noVectorFieldBox = 
					new ErrorBox(PsConfig.getFrame(), 
								 PsConfig.getMessage(58017),
								 PsConfig.getMessage(58014));
				noVectorFieldBox.show();
				break;
			}
			// When getDimOfElements is not 3, the user is asked whether to triangulate. Answer 1
			// triangulates in place and updates the set; any other answer leaves the mesh
			// untouched and opens no workshop.
			if (m_elementSet.getDimOfElements() != 3) {
				ButtonDialog triangulateBox = 
					new YesNoBox(PsConfig.getFrame(), 
								 PsConfig.getMessage(58017),
								 PsConfig.getMessage(58015));
				triangulateBox.show();
				if (triangulateBox.getAnswer() == 1) {
					PgElementSet.triangulate(m_elementSet);
					m_elementSet.update(null);
				} else {
					break; // stop trying to make Hodge Split
				}
			}			
			PwHodge hodgeSplit = new PwHodge();
			// The Hodge workshop receives the viewer itself, which may be null, instead of a
			// display.
			hodgeSplit.setViewer(getViewer());
			hodgeSplit.setGeometry(m_elementSet);
			PjWorkshop_Dialog hodgeSplitPanel = 
				new PjWorkshop_Dialog(false);
			hodgeSplitPanel.setParent(hodgeSplit);
			hodgeSplitPanel.update(hodgeSplit);
			hodgeSplitPanel.show();
			break;
		}
		case MTHD_EXPLODE_POLYTOPE:
			// The explode-polytope branch delegates completely to a static dialog factory.
			PnExplodePolytope.getDialog(m_elementSet);
			break;

		case MTHD_EXPLODE_ELEMENTSET:
			PwExplode explode = new PwExplode();
			explode.setGeometry(m_elementSet);
			explode.setDisplay(display);
			explode.reset();
			PjWorkshop_Dialog explodePanel = new PjWorkshop_Dialog(false);
			explodePanel.setParent(explode);
			explodePanel.update(explode);
			explodePanel.show();
			break;

		case MTHD_THICK_EDGES:
			// Thick edges are built only for vertices of dimension 3; other dimensions warn and
			// return false, unlike the dialog-based checks above.
			int dim = m_elementSet.getDimOfVertices();
			if (dim != 3) {
				PsDebug.warning("dimension of surface must be 3, no thick edges computed.");
				return false;
			}
			PgTube tube = new PgTube(dim);
		        // Tube thickness is 0.1 × diameter / √(number of elements). For example, diameter
		        // 2 with 100 elements gives 0.1·2/10 = 0.02. With zero elements the division is
		        // skipped and the tube keeps its default thickness.
		        if (m_elementSet.getNumElements() > 0) {
				tube.setThickness(0.1 * m_elementSet.getDiameter()
					/ Math.sqrt(m_elementSet.getNumElements()));
			}
			tube.setElementSet(m_elementSet);
			tube.setName("Edges of " + m_elementSet.getName());
			// The display enumeration taken before the switch is consumed here. The tube is added
			// to every display that already shows this element set, and each display refreshes.
			while (displays.hasMoreElements()) {
				PvDisplayIf disp = (PvDisplayIf)displays.nextElement();
				if (disp.containsGeometry(m_elementSet)) {
					disp.addGeometry(tube);
					disp.update(disp);
				}
			}
			if (display == null) {
			        PsDebug.warning("missing display");
			}
			else {
			        // Only the current viewer display selects the new tube. The viewer then shows
			        // panel 16.
			        display.selectGeometry(tube);		
			}
			if (viewer != null) {
			    viewer.showPanel(16);
			}
			break;

		case MTHD_UNFOLD:
			// Unfold, refine, Reeb, shooter and smoothing all follow one pattern: attach geometry,
			// attach the display only when one exists, then open a non-modal workshop dialog.
			PwUnfold unfoldPolygons = new PwUnfold();
			unfoldPolygons.setGeometry(m_elementSet);
			if (display == null) {
			        PsDebug.warning("missing display");
			}
			else {
			        unfoldPolygons.setDisplay(display);
			}
			PjWorkshop_Dialog unfoldPanel;
			unfoldPanel = new PjWorkshop_Dialog(false);
			unfoldPanel.setParent(unfoldPolygons);
			unfoldPanel.update(unfoldPolygons);
			unfoldPanel.show();
			break;

		case MTHD_REFINE:
			PwRefineElementSet refineMesh = new PwRefineElementSet();
			refineMesh.setGeometry(m_elementSet);
			if (display == null) {
			    PsDebug.warning("missing display");
			}
			else {
			    refineMesh.setDisplay(display);
			}
			PjWorkshop_Dialog refinePanel;
			refinePanel = new PjWorkshop_Dialog(false);
			refinePanel.setParent(refineMesh);
			refinePanel.update(refineMesh);
			refinePanel.show();
			break;

		case MTHD_COMPUTE_INTEGRAL_LINE: {
			// Integral lines have the same preconditions as the Hodge branch: at least one vector
			// field and getDimOfElements equal to 3, with an offer to triangulate.
			if (m_elementSet.getNumVectorFields() < 1) {
				ErrorBox noVectorFieldBox = 
					new ErrorBox(PsConfig.getFrame(), 
								 PsConfig.getMessage(58016),
								 PsConfig.getMessage(58014));
				noVectorFieldBox.show();
				break;
			}
			if (m_elementSet.getDimOfElements() != 3) {
				ButtonDialog triangulateBox = 
					new YesNoBox(PsConfig.getFrame(), 
								 PsConfig.getMessage(58016),
								 PsConfig.getMessage(58015));
				triangulateBox.show();
				if (triangulateBox.getAnswer() == 1) {
					PgElementSet.triangulate(m_elementSet);
					m_elementSet.update(null);
				} else {
					break; // stop trying to compute single integral line
				}
			}			
			// Two workshops share the mesh and the display: one for a single line and one parent.
			// Both are passed to a dedicated vector-field dialog instead of a PjWorkshop_Dialog.
			PwSingleIntegralLine integralLine = new PwSingleIntegralLine();
			PwIntegralLines parent = new PwIntegralLines();

			integralLine.setGeometry(m_elementSet);
			parent.setGeometry(m_elementSet);
			if (display == null) {
			    PsDebug.warning("missing display");
			}
			else {
			    parent.setDisplay(display);
			    integralLine.setDisplay(display);
			}
			new PwVectorFieldVis_Dialog(integralLine, parent).show();
			break;
		}

		case MTHD_MINIMIZE:
			// The energy workshop gets a Dirichlet energy object after the geometry and before
			// reset, so the reset sees both.
			PjEnergy energy = new PjEnergy();
			energy.setGeometry(m_elementSet);
			PnDiriEnergy denergy = new PnDiriEnergy();
			energy.setEnergy(denergy);
			energy.reset();
			PjWorkshop_Dialog dialog = new PjWorkshop_Dialog(false);
			dialog.setParent(energy);
			dialog.update(energy);
			dialog.show();
			break;

		case MTHD_MAKE_BOUNDARY:
			// This branch and the identify-elements branch pass the inherited m_pointSet as
			// geometry instead of m_elementSet.
			PjWorkshop boundary = new PwBoundary();
			boundary.setGeometry(m_pointSet);
			PjWorkshop_Dialog boundaryDialog = new PjWorkshop_Dialog(false);
			boundaryDialog.setParent(boundary);
			boundaryDialog.update(boundary);
			boundaryDialog.show();
			break;
			
		case MTHD_DIJKSTRA_STRIPES:
			// Texture generation is followed by switching element display on only if it is
			// currently off.
			PwTexture.makeDijkstraTexture(m_elementSet); 
			if (!m_elementSet.isShowingElements()) {
				m_elementSet.showElements(true);
			}
			break;
			
		case MTHD_SPLIT_TO_COMPONENTS:
			PgElementSet[] components = 
				PwCleanMesh.splitIntoComponents(m_elementSet);
			int numComponents = components.length;
			if (numComponents == 1) {
				break; //single element set => no action
			}
			// The one-pass enumeration is copied into a Vector so that the displays can be walked
			// by index for each component.
			Vector displayVector = new Vector();
			// get access to displays of multiple element set
			while (displays.hasMoreElements()) {
				displayVector.addElement(displays.nextElement());
			}
			int numDisplays = displayVector.size();
			// The first component replaces this set's contents and name in place, so displays
			// already showing the set show component 0. For example, with 3 components and 2
			// displays, each display additionally receives components 1 and 2.
			m_elementSet.copy(components[0]);  //keep 1st component in this element set
			m_elementSet.setName(components[0].getName());
			
			//display all components but the 1st
			for (int i = 0; i < numDisplays; i++) {
				PvDisplayIf disp = (PvDisplayIf)displayVector.elementAt(i);
				for (int j = 1; j < numComponents; j++) {
					disp.addGeometry(components[j]);
				}
				disp.update(disp);
			}						
			break;
			
		case MTHD_FIX_BOUNDARY:
			m_elementSet.fixBoundaries();
			break;
			
		case MTHD_INTERSECT_WITH_PLANE:
			PjWorkshop clipWithPlane = new PwIntersectElementSet();
			clipWithPlane.setGeometry(m_elementSet);
			PjWorkshop_Dialog clipWithPlanePanel = new PjWorkshop_Dialog(false);
			clipWithPlanePanel.setParent(clipWithPlane);
			clipWithPlanePanel.update(clipWithPlane);
			clipWithPlanePanel.show();
			break;

		case MTHD_REMOVE_MULTIPLE_ELEMENTS:
			PwCleanMesh.identifyEqualElements(m_elementSet);
			break;
			
		case MTHD_PARAMETER_LINES:
			PwParameterLines parameterLines = new PwParameterLines();
			parameterLines.setGeometry(m_elementSet);
			parameterLines.setDisplay(display);
			parameterLines.reset();
			PjWorkshop_Dialog parameterLinesPanel = new PjWorkshop_Dialog(false);
			parameterLinesPanel.setParent(parameterLines);
			parameterLinesPanel.update(parameterLines);
			parameterLinesPanel.show();
			break;

		case MTHD_TEXTURE_PATCH:
			PwTexture.makePatchTexture(m_elementSet); 
			if (!m_elementSet.isShowingElements()) {
				m_elementSet.showElements(true);
			}
			break;
			
		case MTHD_MAKE_MANIFOLD:
			PwCleanMesh.makeManifold(m_elementSet);
			break;
			
		case MTHD_TOPOLOGY:
			PjWorkshop topology = new PwTopology();
			topology.setGeometry(m_elementSet);
			PjWorkshop_Dialog topologyDialog = new PjWorkshop_Dialog(false);
			topologyDialog.setParent(topology);
			topologyDialog.update(topology);
			topologyDialog.show();
			break;
			
		case MTHD_COMPUTE_LOCAL_EXTREMA: 
			// The three colours and the threshold -1.0E-9 are passed through unchanged to the
			// point-set builder.
			PgPointSet ptSet = PwHodge.createPointSetFromZMaxMinCrit
				(m_elementSet, new Color(96,0,0), 
				new Color(19,68,251), 
				new Color(233, 236, 0),
				-1.0E-9);
			// An empty result adds nothing to any display.
			if (ptSet.getNumVertices() == 0) {
				break;
			} 
			// The point set gets labels and vertex size 5, is added only to the current display,
			// and is updated even when no display exists.
			ptSet.showVertexLabels(true);
			ptSet.setGlobalVertexSize(5.0);
			if (display == null) {
				PsDebug.warning("missing display");
			}
			else {
				display.addGeometry(ptSet);
			}
			ptSet.update(null);
			break;

		case MTHD_REEB:
			PwReeb reeb = new PwReeb();
			reeb.setGeometry(m_elementSet);
			if (display == null) {
				PsDebug.warning("missing display");
			}
			else {
				reeb.setDisplay(display);
			}
			PjWorkshop_Dialog reebPanel = new PjWorkshop_Dialog(false);
			reebPanel.setParent(reeb);
			reebPanel.update(reeb);
			reebPanel.show();
			break;
			
		case MTHD_GEODESIC_SHOOTER:
			PwShooter geodesicShooter = new PwShooter();
			geodesicShooter.setGeometry(m_elementSet);
			if (display == null) {
				PsDebug.warning("missing display");
			}
			else {
				geodesicShooter.setDisplay(display);
			}
			PjWorkshop_Dialog geoShootDialog = new PjWorkshop_Dialog(false);
			geoShootDialog.setParent(geodesicShooter);
			geoShootDialog.update(geodesicShooter);
			geoShootDialog.show();					
			break;

		case MTHD_CONSTRUCTION_BLOCKS:	
			PwBlocks blocks = new PwBlocks();
			blocks.setGeometry(m_elementSet);
			blocks.reset();
			PjWorkshop_Dialog blocksPanel = new PjWorkshop_Dialog(false);
			blocksPanel.setParent(blocks);
			blocksPanel.update(blocks);
			blocksPanel.show();			
			break;

		case MTHD_DUAL:	
			PwModel.dual(m_elementSet);
			break;
			
		case MTHD_TEXTURE_FROM_UV:
			// The cast relies on init, which adds the UV texture item only when the element set is
			// a PgParmSurface.
			PgParmSurface parmSurface = (PgParmSurface)m_elementSet;
			parmSurface.makeVertexTextureFromUV();
			// Vertex texture is switched on, and element display is enabled only if it was off.
			m_elementSet.showVertexTexture(true);
			if (!m_elementSet.isShowingElements()) {
				m_elementSet.showElements(true);
			}
			break;
			
		case MTHD_TEXTURE_FROM_ROT_DIV: {
			// The loop stops at the first vector field whose getBasedOn() equals 1. If no field
			// qualifies, divergenceIndex ends equal to the field count, and the check below
			// catches that.
			int divergenceIndex = 0;
			// look for the first vector field with getBasedOn() == 1
			while (divergenceIndex < m_elementSet.getNumVectorFields() &&
				   m_elementSet.getVectorField(divergenceIndex).getBasedOn() 
						!= 1) {
				divergenceIndex++;
			}
			// The first condition also covers zero fields, where the loop never runs and
			// divergenceIndex stays 0.
			if (m_elementSet.getNumVectorFields() < 1 ||
				divergenceIndex >= m_elementSet.getNumVectorFields()) {
				ErrorBox noRotorFieldBox = 
					new ErrorBox(PsConfig.getFrame(), 
								 PsConfig.getMessage(58113),
								 PsConfig.getMessage(58114));
				noRotorFieldBox.show();
				break;
			}
			if (m_elementSet.getDimOfElements() != 3) {
				ButtonDialog triangulateBox = 
					new YesNoBox(PsConfig.getFrame(), 
								 PsConfig.getMessage(58113),
								 PsConfig.getMessage(58015));
				triangulateBox.show();
				if (triangulateBox.getAnswer() == 1) {
					PgElementSet.triangulate(m_elementSet);
					m_elementSet.update(null);
				} else {
					break; // stop trying to compute texture from divergence
				}
			}			
			// Unlike most branches, this dialog is shown without a preceding update call.
			PwRotDiv rotDiv = new PwRotDiv();
			rotDiv.setGeometry(m_elementSet);
			PjWorkshop_Dialog rotDivPanel = new PjWorkshop_Dialog(false);
			rotDivPanel.setParent(rotDiv);
			rotDivPanel.show();
			break;
		}

		case MTHD_LIC: {
			// LIC has the same vector-field and triangulation preconditions as the Hodge and
			// integral-line branches, using the same messages as the integral-line branch.
			if (m_elementSet.getNumVectorFields() < 1) {
				ErrorBox noVectorFieldBox = 
					new ErrorBox(PsConfig.getFrame(), 
								 PsConfig.getMessage(58016),
								 PsConfig.getMessage(58014));
				noVectorFieldBox.show();
				break;
			}
			if (m_elementSet.getDimOfElements() != 3) {
				ButtonDialog triangulateBox = 
					new YesNoBox(PsConfig.getFrame(), 
								 PsConfig.getMessage(58016),
								 PsConfig.getMessage(58015));
				triangulateBox.show();
				if (triangulateBox.getAnswer() == 1) {
					PgElementSet.triangulate(m_elementSet);
					m_elementSet.update(null);
				} else {
					break; // stop trying to calculate LIC
				}
			}			
			PwLIC elementLIC = new PwLIC();
			elementLIC.setGeometry(m_elementSet);
			PjWorkshop_Dialog lic = new PjWorkshop_Dialog(false);
			lic.setParent(elementLIC);
			lic.update(elementLIC);
			lic.show();
			break;
		}

		case MTHD_SMOOTHING:
			PwSmooth smoother = new PwSmooth();
			smoother.setGeometry(m_elementSet);
			if (display == null) {
				PsDebug.warning("missing display.");
			}
			else {
				smoother.setDisplay(display);
			}
			PjWorkshop_Dialog smoothingPanel = 
			new PjWorkshop_Dialog(false);
			smoothingPanel.setParent(smoother);
			smoothingPanel.update(smoother);
			smoothingPanel.show();
			break;

		case MTHD_BURN_TEXTURE:
			// display is passed without a null check, as in the minesweeper, simplify, explode and
			// parameter-lines branches.
			PwTexture texture = new PwTexture();
			texture.setGeometry(m_elementSet);
			texture.setDisplay(display);
			PjWorkshop_Dialog texturePanel = 
			new PjWorkshop_Dialog(false);
			texturePanel.setParent(texture);
			texturePanel.update(texture);
			texturePanel.show();
			break;

		case MTHD_SPLIT_ALONG_POLYGON:
			// Splitting along marked edges and closing holes change the mesh in place through
			// static calls.
			PwTopology.splitAlongMarkedEdges(m_elementSet);
			break;

		case MTHD_LOCAL_BUTTERFLY:
			PwLocalButterfly butterfly = new PwLocalButterfly();
			butterfly.setGeometry(m_elementSet);
			PjWorkshop_Dialog butterflyPanel = 
			new PjWorkshop_Dialog(false);
			butterflyPanel.setParent(butterfly);
			butterflyPanel.update(butterfly);
			butterflyPanel.show();
			break;

		case MTHD_CLOSE_HOLES:
			PwCleanMesh.closeHoles(m_elementSet);
			break;

		case MTHD_MATCH_TRIANGLES:
			// Matching offers to triangulate when getDimOfElements is not 3, using its own pair of
			// messages. Declining ends the branch without opening the matcher.
			int dimension = m_elementSet.getDimOfElements();
			if (dimension != 3) {
				ButtonDialog triangulateBox = new YesNoBox(PsConfig.getFrame(),
											   PsConfig.getMessage(58003),
											   PsConfig.getMessage(58004));
				triangulateBox.show();
				if (triangulateBox.getAnswer() == 1) {
					PgElementSet.triangulate(m_elementSet);
					m_elementSet.update(null);
				} else {
					break; //not fit for matching, therefore stop operation
				}
			}
			PwMatching matcher = new PwMatching();
			matcher.setGeometry(m_elementSet);
			matcher.reset();
			PjWorkshop_Dialog matchPanel = new PjWorkshop_Dialog(false);
			matchPanel.setParent(matcher);
			matchPanel.update(matcher);
			matchPanel.show();
			break;

		case MTHD_SCALAR_FIELD:
			PwScalarField scalarField = new PwScalarField();
			scalarField.setGeometry(m_elementSet);
			PjWorkshop_Dialog scalarFieldPanel = 
				new PjWorkshop_Dialog(false);
			scalarFieldPanel.setParent(scalarField);
			scalarFieldPanel.update(scalarField);
			scalarFieldPanel.show();
			break;

		case MTHD_ISOLINE:
			PwIsoline isoline = new PwIsoline();
			isoline.setGeometry(m_elementSet);
			PjWorkshop_Dialog isolinePanel = 
				new PjWorkshop_Dialog(false);
			isolinePanel.setParent(isoline);
			isolinePanel.update(isoline);
			isolinePanel.show();
			break;

		case MTHD_IDENTIFY_ELEMENTS:
			// A clean-mesh workshop hosts an element-identifier inspector registered under a fixed
			// name. The dialog is given that inspector as its panel before the parent is set and
			// updated.
			PwCleanMesh pwCleanMesh = new PwCleanMesh();
			pwCleanMesh.setGeometry(m_pointSet);
			PwIdentifyElements_IP pwIdentifyElements_IP = 
				new PwIdentifyElements_IP();
			pwCleanMesh.addInspector("Element Identifier", 
								   pwIdentifyElements_IP);
			PjWorkshop_Dialog identifyElementsPanel = new PjWorkshop_Dialog(false);
			identifyElementsPanel.setPanel(pwIdentifyElements_IP);
			identifyElementsPanel.setParent(pwCleanMesh);
			identifyElementsPanel.update(pwCleanMesh);
			identifyElementsPanel.show();
			break;

		case MTHD_INTERSECT_WITH_FUNCTION:
			PwIntersectWithFunction cutter = new PwIntersectWithFunction();
			cutter.setGeometry(m_elementSet);
			PjWorkshop_Dialog cutterDialog = 
				new PjWorkshop_Dialog(false);
			cutterDialog.setParent(cutter);
			cutterDialog.update(cutter);
			cutterDialog.show();
			// As in the clip branch, the cutter's m_function is updated with a null argument once
			// the dialog is visible.
			cutter.m_function.update(null);
			break;

		default:
			// This is reached when the label is in the table but its position has no case, such as
			// position 35 or the constants without a branch.
			PsDebug.warning("menu string = " + cmd + " does not match a constant");
			return false;
		}
		// Every branch that ends in break counts as handled, including those that stopped after an
		// error box or a declined triangulation.
		return true;
	}
	
    public void init(PsObject object) {
        // The superclass builds the point-set menus first, so the menus named below may already
        // exist. The cast throws if the object is not a PgElementSet.
        super.init(object);
        m_elementSet = (PgElementSet)object;
        // add methods to menu
 
        // Changing Point Set
        String menuStr = PsConfig.getMessage(21051);
        addMenu(menuStr);
        // insertMenuItem places the degenerate-element and multiple-element items at fixed
        // positions 12 and 13 among the items already in this menu.
        insertMenuItem(12, menuStr,  m_elementSetMethod[MTHD_REMOVE_DEGENERATE_ELEMENTS], null);
        insertMenuItem(13, menuStr,  m_elementSetMethod[MTHD_REMOVE_MULTIPLE_ELEMENTS], null);
		
        // Coloring Surface
        String color = PsConfig.getMessage(21052);
        Menu coloringMenu = addMenu(color);
        coloringMenu.addSeparator();
        addMenuItem(color, m_elementSetMethod[MTHD_COLOR_FROM_GAUSS_CURVATURE]);

        // Texture
        String texture = PsConfig.getMessage(21054);
        addMenu(texture);
        addMenuItem(texture, m_elementSetMethod[MTHD_DIJKSTRA_STRIPES]);
        addMenuItem(texture, m_elementSetMethod[MTHD_TEXTURE_PATCH]);
        // The UV texture item is offered only for parametrized surfaces, and applyMethod's cast
        // depends on that.
        if (m_elementSet instanceof PgParmSurface) {
            addMenuItem(texture, m_elementSetMethod[MTHD_TEXTURE_FROM_UV]);
        }
        addMenuItem(texture, m_elementSetMethod[MTHD_BURN_TEXTURE]);
		
        // Clean Mesh SubMenu
        String cleanMenuStr= PsConfig.getMessage(21053);
        Menu cleanMesh = addMenu(cleanMenuStr);
        // The orientation item is inserted at fixed position 9 of the clean-mesh menu, while the
        // other items are appended.
        insertMenuItem(9, cleanMenuStr, m_elementSetMethod[MTHD_MAKE_ORIENTATION], 
                       null);

        addMenuItem(cleanMenuStr, m_elementSetMethod[MTHD_IDENTIFY_ELEMENTS]);
        addMenuItem(cleanMenuStr, m_elementSetMethod[MTHD_MATCH_TRIANGLES]);
        addMenuItem(cleanMenuStr,  m_elementSetMethod[MTHD_CLOSE_HOLES]);
        
        addMenuItem(cleanMenuStr, m_elementSetMethod[MTHD_COMPUTE_LOCAL_EXTREMA]);
		
        String conforming = PsConfig.getMessage(51005);
        // The conforming entries go into a submenu nested under the clean-mesh menu and titled
        // with message 51005.
        addMenu(cleanMenuStr, conforming);
        addMenuItem(conforming, m_elementSetMethod[MTHD_NON_CONFORMING]);
        addMenuItem(conforming, m_elementSetMethod[MTHD_CONFORMING]);
        addMenuItem(conforming, m_elementSetMethod[MTHD_CONFORMING_TO_FULL]);
        addMenuItem(conforming, m_elementSetMethod[MTHD_NON_CONFORMING_TO_FULL]);
        addMenuItem(conforming, m_elementSetMethod[MTHD_NON_CONFORMING_TO_QUARTER]);

        cleanMesh.addSeparator();
        addMenuItem(cleanMenuStr, m_elementSetMethod[MTHD_DUAL]);
        addMenuItem(cleanMenuStr, m_elementSetMethod[MTHD_MAKE_MANIFOLD]);
        addMenuItem(cleanMenuStr, m_elementSetMethod[MTHD_SPLIT_TO_COMPONENTS]);
        addMenuItem(cleanMenuStr, m_elementSetMethod[MTHD_SPLIT_ALONG_POLYGON]);
        addMenuItem(cleanMenuStr, m_elementSetMethod[MTHD_TOPOLOGY]);
			
        // Generation
        String generation = PsConfig.getMessage(21110);
        Menu generationMenu = addMenu(generation);
        addMenuItem(generation, m_elementSetMethod[MTHD_CLIP]);
        addMenuItem(generation, m_elementSetMethod[MTHD_INTERSECT_WITH_FUNCTION]);

        addMenuItem(generation, m_elementSetMethod[MTHD_SHORTEST_GEODESIC]);
        addMenuItem(generation, m_elementSetMethod[MTHD_INTERSECT_WITH_PLANE]);
        addMenuItem(generation, m_elementSetMethod[MTHD_MINIMIZE]);
        addMenuItem(generation, m_elementSetMethod[MTHD_SMOOTHING]);
       addMenuItem(generation, m_elementSetMethod[MTHD_THICK_EDGES]);
        
		addMenuItem(generation, m_elementSetMethod[MTHD_MODELING]);
        addMenuItem(generation, m_elementSetMethod[MTHD_UNFOLD]);
		addMenuItem(generation, m_elementSetMethod[MTHD_REEB]);
		
		generationMenu.addSeparator();
        addMenuItem(generation, m_elementSetMethod[MTHD_SIMPLIFY]);
        addMenuItem(generation, m_elementSetMethod[MTHD_REFINE]);
        addMenuItem(generation, m_elementSetMethod[MTHD_LOCAL_BUTTERFLY]);
        addMenuItem(generation, m_elementSetMethod[MTHD_PARAMETER_LINES]);

        generationMenu.addSeparator();
        addMenuItem(generation, m_elementSetMethod[MTHD_EXPLODE_ELEMENTSET]);
        addMenuItem(generation, m_elementSetMethod[MTHD_EXPLODE_POLYTOPE]);
			
        // Boundary
        String boundary = PsConfig.getMessage(21203);
        addMenu(boundary);
        addMenuItem(boundary, m_elementSetMethod[MTHD_MAKE_BOUNDARY]);
        addMenuItem(boundary, m_elementSetMethod[MTHD_FIX_BOUNDARY]);

        // Vector Field
        String vectorField = PsConfig.getMessage(51052);
        Menu vectorFieldMenu = addMenu(vectorField);
        // The point-set vector-field item is removed and appended again later, after the two
        // curvature entries and the separators that follow them.
        removeMenuItem(vectorField, m_pointSetMethod[MTHD_VECTOR_FIELD]);
        addMenuItem(vectorField, m_elementSetMethod[MTHD_MEAN_CURVATURE_NORMALS]);
        vectorFieldMenu.addSeparator();
        addMenuItem(vectorField, m_elementSetMethod[MTHD_PRINCIPAL_CURVATURE]);
        vectorFieldMenu.addSeparator();
        addMenuItem(vectorField, m_pointSetMethod[MTHD_VECTOR_FIELD]);
        addMenuItem(vectorField, m_elementSetMethod[MTHD_TEXTURE_FROM_ROT_DIV]);	        
        addMenuItem(vectorField, m_elementSetMethod[MTHD_HODGE_SPLIT]);
        addMenuItem(vectorField, m_elementSetMethod[MTHD_LIC]);
		addMenuItem(vectorField, m_elementSetMethod[MTHD_COMPUTE_INTEGRAL_LINE]);
		vectorFieldMenu.addSeparator();
		addMenuItem(vectorField, m_elementSetMethod[MTHD_SCALAR_FIELD]);
		addMenuItem(vectorField, m_elementSetMethod[MTHD_ISOLINE]);

        // Tools
        String tools = PsConfig.getMessage(51053);
        addMenu(tools);
        // The tools menu collects the cell operator, minesweeper, construction blocks and geodesic
        // shooter workshops, all handled through the dialog branches of applyMethod.
        addMenuItem(tools, m_elementSetMethod[MTHD_CELLOPERATOR]);
        addMenuItem(tools, m_elementSetMethod[MTHD_MINESWEEPER]);
		addMenuItem(tools, m_elementSetMethod[MTHD_CONSTRUCTION_BLOCKS]);
		addMenuItem(tools, m_elementSetMethod[MTHD_GEODESIC_SHOOTER]);
    }
}
