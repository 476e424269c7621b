/*
 * Builds a scene of several parametrized surfaces from three semicolon-separated lists: short
 * class names, display flags and color letters, matched by position. loadSurfaces turns the first
 * name into the reused m_geom and each later name into a new PgSurface, and keeps them all in
 * m_sceneVec with m_geom at index 0. When m_geom reports a change, update copies each double and
 * integer parameter of its descriptor, by name, into the other surfaces. pickInitial copies a
 * picked vertex into parameters whose names end in (x), (y) or (z). start loads the surfaces first
 * and only then synchronizes them.
 */
package vgp.surface.common;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Vector;

import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsDebug;
import jv.object.PsPanel;
import jv.object.PsUtil;
import jv.project.PjProject;
import jv.project.PvPickEvent;
import jv.vecmath.PdVector;

/**
 * Explicit surface project.<p>
 *
 * This project allows the inspection of parameter dependent
 * mathematical surfaces.<p>
 *
 * Different surfaces can be inspected for identical parameter
 * values. Besides, there are some picking behaviours for surfaces
 * with function representation.<p>
 *
 * The same parameter settings can be transferred to different
 * surface models by using the short hand name of the visualisation
 * classes, see {@link #BASE_SURFACE_NAME} and {@link PgSurfaceDescr}.
 */

public class PjSurface extends PjProject {


	// constants
	public static final String BASE_SURFACE_NAME    = "vgp.surface.common.PgSurface_";

	// parameters
	protected String            m_defaultName = "Kuen";
	/**
	 * Each name is appended to BASE_SURFACE_NAME to form a class name; the default holds a single
	 * name.
	 */
	protected String            m_surfaceNames   = m_defaultName;
	/**
	 * One flag entry per surface, in the order of the names; null means no flags are applied.
	 */
	protected String            m_surfaceParams;
	protected String            m_surfaceColors;
	
	// internals
	protected PgSurface         m_geom;
	/**
	 * Index 0 is always m_geom, so the synchronizing loops start at index 1.
	 */
	protected Vector            m_sceneVec;

	public PjSurface() {
		super("Explicit Surface");
		m_sceneVec = new Vector();
		m_geom = new PgSurface(3);
		m_geom.setParent(this);
		if (getClass() == PjSurface.class)
		{
			init();
		}
	}


	/** Set the surface names, display parameters and colors.
	 * @param theNames surface names separated by ';'.
	 * @param theParams display parameters separated by ';'.
	 * @param theColors colors separated by ';'.
	 */
	public void setSurfaceNames(String theNames, String theParams, String theColors) {
		// Only stores the lists; nothing changes until loadSurfaces runs again.
		m_surfaceNames = theNames;
		m_surfaceParams = theParams;
		m_surfaceColors = theColors;
	}


	/** Update method catches changes in composite surface and
	 * propagates them to all surfaces.
	 */
	public boolean update(Object event) {
		if (event == null)
			return super.update(null);
		else if (event == m_geom) {
			// Synchronize surface parameters,
			// propagate single surface to composite scene.
			if (m_sceneVec.size() > 1) {
				// A new enumeration is fetched for each target surface because the previous one is
				// used up after a single pass.
				PgSurfaceDescr descrCom = m_geom.getDescr();
				if (descrCom == null) return true;
				for (int i = 1; i < m_sceneVec.size(); i++) {
					Enumeration comParams = descrCom.getParameters();
					if (comParams != null) {
						PgSurfaceDescr descrSimple = ((PgSurface)m_sceneVec.
													  elementAt(i)).getDescr();
						while (comParams.hasMoreElements()) {
							Object comParam = comParams.nextElement();
							if (comParam instanceof PuDouble) {
								PuDouble comDParam = (PuDouble)comParam;
								// The lookup is by name, so a parameter that the target surface
								// does not have is skipped.
								PuDouble simDParam = (PuDouble)descrSimple.getParameter(comDParam.getName());
								if (simDParam != null) {
									simDParam.setValue(comDParam.getValue());
									// Updating the target parameter lets its surface recompute as
									// if the value had been changed by hand.
									simDParam.update(simDParam);
								}
							} else if (comParam instanceof PuInteger) {
								PuInteger comIParam = (PuInteger)comParam;
								PuInteger simIParam = (PuInteger)descrSimple.getParameter(comIParam.getName());
								if (simIParam != null) {
									simIParam.setValue(comIParam.getValue());
									simIParam.update(simIParam);
								}
							}
						}
					}
				}
				// Returns without calling super, so the event stops here.
				return true;
			} else {
				return true;
			}
		} else {
			return super.update(event);
		}
	}


	/**
	 * Parse color list.
	 */
	private void parseColors(PgSurface geom, String colorString) {
		// Fills up to four slots in order: vertex, edge, element and boundary color. A comma
		// leaves a slot unchanged, and the character after a letter is skipped as a separator. For
		// example, "r,,b" gives red vertices, unchanged edges and blue elements, and sets no
		// boundary color.
		int currPos = 0;
		if (currPos < colorString.length()) {
			char charKey = colorString.charAt(currPos);
			if (charKey != ','){
				geom.setGlobalVertexColor(transColors(charKey));
				++currPos;
			}
			++currPos;
		}
		if (currPos < colorString.length()) {
			char charKey = colorString.charAt(currPos);
			if (charKey != ','){
				geom.setGlobalEdgeColor(transColors(charKey));
				++currPos;
			}
			++currPos;
		}
		if (currPos < colorString.length()) {
			char charKey = colorString.charAt(currPos);
			if (charKey != ','){
				geom.setGlobalElementColor(transColors(charKey));
				++currPos;
			}
			++currPos;
		}
		if (currPos < colorString.length()) {
			char charKey = colorString.charAt(currPos);
			if (charKey != ','){
				geom.setGlobalBndColor(transColors(charKey));
				++currPos;
			}
			++currPos;
		}
	}


	/**
	 * Parse parameter list.
	 */
	private void parseParams(PgSurface geom, String paramString) {
		// vertices
		if (paramString.indexOf('v') != -1)
			geom.showVertices(false);
		// Lowercase letters hide and uppercase letters show. Because the uppercase check runs
		// second, a string holding both v and V ends with the vertices shown.
		if (paramString.indexOf('V') != -1)
			geom.showVertices(true);
		// edges
		if (paramString.indexOf('l') != -1)
			geom.showEdges(false);
		if (paramString.indexOf('L') != -1)
			geom.showEdges(true);
		// elements
		if (paramString.indexOf('e') != -1)
			geom.showElements(false);
		if (paramString.indexOf('E') != -1)
			geom.showElements(true);
		// boundaries
		if (paramString.indexOf('b') != -1)
			geom.showBoundaries(false);
		if (paramString.indexOf('B') != -1)
			geom.showBoundaries(true);
		// vertex normals
		if (paramString.indexOf('n') != -1)
			geom.showVertexNormals(false);
		if (paramString.indexOf('N') != -1)
			geom.showVertexNormals(true);
	}

	/** Create a surface description.
	 * @param theClassName name of surface description class.
	 */
	private static PgSurfaceDescr createDescr(String theClassName) {
		// A class that cannot be instantiated gives a warning and null, which callers treat as a
		// missing surface.
		PgSurfaceDescr descr = (PgSurfaceDescr)PsUtil.newInstance(theClassName);
		if (descr == null) {
			PsDebug.warning("missing surface descriptor = "+theClassName);
			return null;
		}
	return descr;
	}

	public void start() {
		// Loading must come first, because update and m_geom.update need the scene to exist.
		loadSurfaces();
		update(this);
		m_geom.update(m_geom);
		super.start();
	}


	public boolean loadSurfaces(String theNames, String theParam, String theColors) {
		setSurfaceNames(theNames, theParam, theColors);
		return loadSurfaces();
	}

	/** Load the surfaces given by the list of names.
	 */
	protected boolean loadSurfaces() {
		// The first name runs up to the first ';', or is the whole string if there is none.
		int nameDelimPos = m_surfaceNames.indexOf(';');
		if (nameDelimPos == -1) {
			nameDelimPos = m_surfaceNames.length();
		}
		String className = BASE_SURFACE_NAME + m_surfaceNames.substring(0, nameDelimPos);
		PgSurfaceDescr descr = createDescr(className);
		if (descr == null) {
			PsDebug.warning("missing surface descriptor = "+className);
			// Falls back to the default surface; if that fails too, the method returns before the
			// old scene is cleared.
			descr = createDescr(BASE_SURFACE_NAME+m_defaultName);
			if (descr == null) {
				return false;
			}
		}

		// The previous scene is dropped, while m_geom itself is reused after init.
		removeGeometries();
		m_sceneVec.removeAllElements();
		m_geom.init();
		// The vertex dimension is set from the descriptor before the descriptor is attached and
		// the surface is computed.
		m_geom.setDimOfVertices(descr.getDimOfSurface());
		m_geom.setDescr(descr);
		m_geom.computeSurface();
		m_sceneVec.addElement(m_geom);

		// parse local copies, the stored lists stay unchanged
		String surfaceParams = m_surfaceParams;
		// The flag list is consumed from the front. After each step surfaceParams holds the rest
		// and paramPos marks the end of its next entry. For "VL;e", the first surface gets "VL",
		// then surfaceParams becomes "e" with paramPos 1.
		int stringPos = 0;
		int paramPos = -1;
		if (surfaceParams != null) {
			stringPos = surfaceParams.indexOf(';');
			if (stringPos == -1) {
				stringPos = surfaceParams.length();
			}
			parseParams(m_geom, surfaceParams.substring(0, stringPos));
			if (stringPos == surfaceParams.length()) {
				// Once the list is used up, it becomes "" with position 0, so later surfaces get
				// an empty entry and no flags.
				paramPos = 0;
				surfaceParams = "";
			} else {
				surfaceParams = surfaceParams.substring(stringPos+1);
				paramPos = surfaceParams.indexOf(';');
				if (paramPos == -1) {
					paramPos = surfaceParams.length();
				}
			}
		}
		String surfaceColors = m_surfaceColors;
		// The colors are consumed the same way as the flags, with colorPos marking the end of the
		// next entry.
		int colorPos = -1;
		if (surfaceColors != null) {
			colorPos = surfaceColors.indexOf(';');
			if (colorPos == -1) {
				colorPos = surfaceColors.length();
			}
			parseColors(m_geom, surfaceColors.substring(0, colorPos));
			if (colorPos == surfaceColors.length()) {
				colorPos = 0;
				surfaceColors = "";
			} else {
				surfaceColors = surfaceColors.substring(colorPos+1);
				colorPos = surfaceColors.indexOf(';');
				if (colorPos == -1) {
					colorPos = surfaceColors.length();
				}
			}
		}
		addGeometry(m_geom);
		selectGeometry(m_geom);

		// Visits each ';' in the name list; the next name runs from just after it up to the
		// following ';' or the end. For "Torus;Kuen", stringPos is 5, nameDelimPos becomes 10, and
		// the name is "Kuen".
		for (stringPos = m_surfaceNames.indexOf(';');
			 stringPos != -1;
			 stringPos = m_surfaceNames.indexOf(';', stringPos+1)) {
			nameDelimPos = m_surfaceNames.indexOf(';', stringPos+1);
			if (nameDelimPos == -1) {
				nameDelimPos = m_surfaceNames.length();
			}
			className = BASE_SURFACE_NAME +
				m_surfaceNames.substring(stringPos+1, nameDelimPos);

			descr = createDescr(className);
			if (descr == null) {
				PsDebug.warning("missing surface descriptor = "+className);
				// Unlike the first name, there is no fallback here: the method stops with false,
				// and the surfaces added so far stay in the scene.
				return false;
			}
			// Each later surface gets its own PgSurface, sized by its descriptor's dimension.
			PgSurface geom = new PgSurface(descr.getDimOfSurface());
			geom.setDescr(descr);

			geom.computeSurface();

			m_sceneVec.addElement(geom);

			if (surfaceParams != null) {
				parseParams(geom, surfaceParams.substring(0, paramPos));
				if (paramPos == surfaceParams.length()) {
					surfaceParams = "";
					paramPos = 0;
				} else {
					surfaceParams = surfaceParams.substring(paramPos+1);
					paramPos = surfaceParams.indexOf(';');
					if (paramPos == -1) {
						paramPos = surfaceParams.length();
					}
				}
			}
			if (surfaceColors != null) {
				parseColors(geom, surfaceColors.substring(0, colorPos));
				if (colorPos == surfaceColors.length()) {
					colorPos = 0;
					surfaceColors = "";
				} else {
					surfaceColors = surfaceColors.substring(colorPos+1);
					colorPos = surfaceColors.indexOf(';');
					if (colorPos == -1) {
						colorPos = surfaceColors.length();
					}
				}
			}
			addGeometry(geom);

		}

		PsPanel infoPanel = getInfoPanel();
		if (infoPanel != null){
			// The info panel is re-parented after loading so that it belongs to this project.
			infoPanel.setParent(this);
		}
		return true;
	}


	public void init() {
		super.init();
	}

	/**
	 * Return color mapping of keyboard character.
	 */
	private Color transColors(char colorKey){
		// Any letter not listed below leaves the color black.
		Color colorCode = Color.black;
		switch (colorKey) {
		  case 'r': colorCode = Color.red;break;
		  case 'g': colorCode = Color.green;break;
		  case 'b': colorCode = Color.blue;break;
		  case 'y': colorCode = Color.yellow;break;
		  case 'm': colorCode = Color.magenta;break;
		  case 'c': colorCode = Color.cyan;break;
		  case 'k': colorCode = Color.black;break;
		  case 'w': colorCode = Color.white;break;
		}
	return colorCode;
	}


	public void pickInitial(PvPickEvent evt) {
		// With only one surface there is nothing to receive the picked point. Parameter names are
		// taken from m_geom's descriptor, but only the other surfaces are changed.
		if (m_sceneVec.size() > 1) {
			PgSurfaceDescr descrCom = m_geom.getDescr();
			if (descrCom == null) return;
			for (int i = 1; i < m_sceneVec.size(); i++) {
				Enumeration comParams = descrCom.getParameters();
				if (comParams != null) {
					PgSurfaceDescr descrSimple = ((PgSurface)m_sceneVec.
												  elementAt(i)).getDescr();
					while (comParams.hasMoreElements()) {
						PuDouble comDParam  = null;
						String   paramName = ((jv.object.PsObject)comParams.nextElement()).getName();
						// Names shorter than three characters cannot end in a coordinate suffix,
						// so they are skipped.
						if (paramName.length() >= 3) {
							PdVector point = evt.getVertex();
							// The suffix is matched case-insensitively, and it selects vertex
							// coordinate 0, 1 or 2.
							if (paramName.substring(paramName.length() - 3).equalsIgnoreCase("(x)")) {
								comDParam   = (PuDouble)descrSimple.getParameter(paramName);
								if (comDParam != null)
									comDParam.setValue(point.m_data[0]);
							} else if (paramName.substring(paramName.length() - 3).equalsIgnoreCase("(y)")) {
								comDParam   = (PuDouble)descrSimple.getParameter(paramName);
								if (comDParam != null)
									comDParam.setValue(point.m_data[1]);
							}
							if (paramName.substring(paramName.length() - 3).equalsIgnoreCase("(z)")) {
								comDParam   = (PuDouble)descrSimple.getParameter(paramName);
								if (comDParam != null)
									comDParam.setValue(point.m_data[2]);
							}
						}
						// The surface is updated only when a matching parameter was set, so that
						// it recomputes with the picked value.
						if(comDParam != null)
							comDParam.update(comDParam);
					}
				}
			}
			return;
		} else {
			return;			
		}
	}

}
