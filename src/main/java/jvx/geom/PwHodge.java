package jvx.geom;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Insets;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygonSet;
import jv.geom.PgVectorField;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;
import jv.project.PvViewerIf;
import jv.vecmath.PdBary;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.viewer.PvDisplay;

import jvx.numeric.PnEnergyMinimizer;
import jvx.numeric.PnHodgeU;
import jvx.numeric.PnHodgeW;
import jvx.project.PjWorkshop;
import jvx.surface.PgSurfaceGraph;

/**
* Workshop to demonstrate the Hodge decomposition of a vectorfield on
* a triangulated surface.
*/
public class PwHodge extends PjWorkshop
{
  // Parameter for the Dirichlet minimum, where M_NUM_LOOPS is the
  // number of loops of the iterative conjugate gradients method
  private static final int   M_NUM_LOOPS = 1;

  /** Dimension of the input domain */
  protected int m_dimOfDomain = -1;
  /** Input domain */
  protected PgElementSet m_domain = null;
  /** Display components */
  protected PgElementSet[] m_decDomain = null;
  /**
   * Input vector field (only first one which is defined on basis of
   * elements will be used)
   */
  protected PgVectorField m_vf = null;
  /** Minimizer to solve for rotation free component */
  protected PnEnergyMinimizer m_diriU;
  /** Potential of rotation free component */
  protected PgElementSet    m_u;
  /** Graph of potential of rotation free component */
  protected PgSurfaceGraph  m_uGraph;
  /** The rotation free component */
  protected PgVectorField   m_gradU;
  /** Minimizer to solve for divergence free component */
  protected PnEnergyMinimizer m_diriW;
  /** Potential of divergence free component (a vector potential) */
  protected PgElementSet    m_w;
  /** Graph of potential of divergence free component */
  protected PgSurfaceGraph  m_wGraph;
  /** The divergence free component */
  protected PgVectorField   m_coGradW;
  /** Harmonic component of the given vectorfield */
  protected PgVectorField   m_v;

  /** User-interaction for selecting a vector field */
  protected PuInteger       m_selectedVF;

  /** Number of vectorfields defined on triangles */
  protected int m_numVF = 0;

  /** Variable which marks whether u is restricted to zero at the bounds */
  protected boolean m_bZeroBoundsU = false;

  /** Variable which marks whether w is restricted to zero at the bounds */
  protected boolean m_bZeroBoundsW = false;

  /** Hodge-u energy which has to get minimized to calculate potential u */
  protected PnHodgeU m_hodgeUEnergy;
  /** Hodge-w energy which has to get minimized to calculate potential w */
  protected PnHodgeW m_hodgeWEnergy;


  /** update display directly */
  protected boolean         m_bAutoUpdate = false;

  /** Flag to indicate whether potential u had been computed */
  private boolean m_bUComputed = false;

  /** Flag to indicate whether potential w had been computed */
  private boolean m_bWComputed = false;

  /** Flag which blocks minimization while a new vector field is set */
  private boolean m_bLock = false;

  /** Flag which marks whether minimizer is active */
  private boolean m_bMinimizing = false;

  /** first calculation */
  private boolean m_bFirstTime = true;

  /** Arrays of PvDisplayIf to load the displays */
  protected PvDisplayIf[] m_display;

  /** Arrays of frames for our displays */
  protected Frame[] m_frames;

  /** Representation of singularities for the rotation free component */
  protected PgPolygonSet    m_rotSing;
  /** Representation of singularities for the divergence free component */
  protected PgPolygonSet    m_divSing;
  /** Label for singularities and direction fields for the rotation free component */
  protected PgPolygonSet    m_rotIcon;
  /** Label for singularities and direction fields for the divergence free component */
  protected PgPolygonSet    m_divIcon;

  /** Direction field 1 of singularities for the rotation free component */
  protected PgVectorField   m_rotDir1;
  /** Direction field 1 of singularities for the divergence free component */
  protected PgVectorField   m_divDir1;
  /** Direction field 2 of singularities for the rotation free component */
  protected PgVectorField   m_rotDir2;
  /** Direction field 2 of singularities for the divergence free component */
  protected PgVectorField   m_divDir2;

  /** Enter offset for the graph in the range of [-50,...,50] (default value: 4) */
  protected PuDouble        m_offset;
  /** Enter scaling factor for the graph in the range of [0,...,10]  (default value: 1) */
  protected PuDouble        m_scale;
  /** Enter scaling factor for the icon in the range of [0,...,10]  (default value: 1) */
  protected PuDouble        m_scaleEmblem;

  /** Determines what kind of points to be searched for */
  private int m_detectionFlag = 0;

  /** Detect sinks and sources */
  public static int DETECT_SINKS_SOURCES = 1;
  /** Detect vortices */
  public static int DETECT_VORTICES = 2;
  /** Detect saddles */
  public static int DETECT_SADDLES = 4;



  /////////////////////////////////////////////////////////////////////
  //                      Constructors                               //
  /////////////////////////////////////////////////////////////////////

/////////////////////////////////////////////////////////////////////
// PwHodge ()
/////////////////////////////////////////////////////////////////////
  /**
   * Constructs a workshop for Hodge decomposition of vectorfields.
   */
  public PwHodge()
  {
    super(PsConfig.getMessage(51021));

    // new potential u
    m_u = new PgElementSet(1);
    m_u.setName("u");
    // create surface minimizer
    m_diriU = new PnEnergyMinimizer();
    m_diriU.setName("u "+PsConfig.getMessage(45010));
    m_diriU.setParent(this);
    // new potential w
    m_w = new PgElementSet(1);
    m_w.setName("w");
    // create surface minimizer
    m_diriW = new PnEnergyMinimizer();
    m_diriW.setName("w "+PsConfig.getMessage(45010));
    m_diriW.setParent(this);

    m_decDomain = new PgElementSet[3];
    m_display   = new PvDisplayIf[3];

    // User-interactions
    m_selectedVF  = new PuInteger(PsConfig.getMessage(54078), this);
    m_offset      = new PuDouble(PsConfig.getMessage(54419), this);
    m_scale       = new PuDouble(PsConfig.getMessage(54420), this);
    m_scaleEmblem = new PuDouble(PsConfig.getMessage(54421), this);

    // init runs here only when the runtime class is exactly PwHodge; a subclass constructor has to
    // call init itself.
    if( getClass() == PwHodge.class )
      init();
  }

/////////////////////////////////////////////////////////////////////
//                     Public methods                               //
/////////////////////////////////////////////////////////////////////

/////////////////////////////////////////////////////////////////////
// getPotentialU ()
/////////////////////////////////////////////////////////////////////
  /**
   * Method to get the potential of the rotation free component.
   *
   * @return the potential u
   */
  public PgElementSet getPotentialU()
  {
    return m_u;
  }

/////////////////////////////////////////////////////////////////////
// getPotentialW ()
/////////////////////////////////////////////////////////////////////
  /**
   * Method to get the potential of the divergence free component.
   *
   * @return the potential w
   */
  public PgElementSet getPotentialW()
  {
    return m_w;
  }

/////////////////////////////////////////////////////////////////////
// getUGraph ()
/////////////////////////////////////////////////////////////////////
  /**
   * Method to get the graph of the potential of the rotation free
   * component.
   *
   * @return graph of the potential u.
   */
  public PgSurfaceGraph  getUGraph()
  {
    return m_uGraph;
  }

/////////////////////////////////////////////////////////////////////
// getWGraph ()
/////////////////////////////////////////////////////////////////////
  /**
   * Method to get the graph of the potential of the divergence free
   * component.
   *
   * @return graph of the potential w.
   */
  public PgSurfaceGraph  getWGraph()
  {
    return m_wGraph;
  }

/////////////////////////////////////////////////////////////////////
// getRotationFree ()
/////////////////////////////////////////////////////////////////////
  /**
   * Method to get the rotation free component.
   *
   * @return the rotation free component
   */
  public PgVectorField getRotationFree()
  {
    return m_gradU;
  }

/////////////////////////////////////////////////////////////////////
// getDivergenceFree ()
/////////////////////////////////////////////////////////////////////
  /**
   * Method to get the divergence free component.
   *
   * @return the divergence free component
   */
  public PgVectorField getDivergenceFree()
  {
    return m_coGradW;
  }

/////////////////////////////////////////////////////////////////////
// getHarmonic ()
/////////////////////////////////////////////////////////////////////
  /**
   * Method to get the harmonic component.
   *
   * @return the harmonic component
   */
  public PgVectorField getHarmonic()
  {
    return m_v;
  }

/////////////////////////////////////////////////////////////////////
// getDisplay ()
/////////////////////////////////////////////////////////////////////
  /**
   * Method giving access to one of the displays
   *
   * @param index display index
   */
  public PvDisplayIf getDisplay(int index)
  {
    allocateDisplays();

    return m_display[index];
  }

/////////////////////////////////////////////////////////////////////
// setVectorField ()
/////////////////////////////////////////////////////////////////////
  /**
   * Method to set a vector field.
   *
   * @param domain surface on which Hodges's decomposition will be applied.
   * @param indx the index of the vector field whose Hodge decomposition is calculated.
   */
  public void setVectorField(PgElementSet domain, int indx)
  {
    if (domain == null) {
      PsDebug.warning("Missing surface.");
      return;
    }
    if (domain.getDimOfElements() != 3) {
      PsDebug.warning("Domain is no triangulation.");
      return;
    }
    if (domain.getNumVectorFields() <= indx || indx < 0) {
      PsDebug.warning("Wrong vector field, index="+indx+".");
      return;
    }

    // field has to be element based
    if (domain.getVectorField(indx).getBasedOn() != 1) {
      PsDebug.warning("Field parameter not element based.");
      return;
    }

    // Stops running minimizers and sets m_bLock, so minimize refuses to start while potentials,
    // fields and displays are rebuilt. m_bFirstTime makes graph events skip feature detection
    // until the next complete decomposition.
    stop();
    m_bLock = true;
    m_bFirstTime = true;

    // allocate the displays if they aren't already
    if (!allocateDisplays())
      return;

    // remove all previously calculated points from the displays
    for (int i=0; i<3; i++)
      m_display[i].removeGeometry(m_decDomain[i]);

    // Old graphs and singularity sets leave the displays before being replaced. On the first call
    // these fields are still null.
    m_display[0].removeGeometry(m_uGraph);
    m_display[1].removeGeometry(m_wGraph);

    m_display[0].removeGeometry(m_divSing);
    m_display[1].removeGeometry(m_rotSing);

    m_display[0].removeGeometry(m_divIcon);
    m_display[1].removeGeometry(m_rotIcon);

    // remove the updates again
    if (m_domain != null && m_domain.hasUpdateListener(this))
      m_domain.removeUpdateListener(this);
    // Listeners on the previous domain and field are dropped, so their updates no longer reach
    // this workshop.
    if (m_vf != null && m_vf.hasUpdateListener(this))
      m_vf.removeUpdateListener(this);

    m_dimOfDomain = domain.getDimOfVertices();
    m_domain = domain;
    if (!m_domain.hasUpdateListener(this))
      m_domain.addUpdateListener(this);

    m_vf = m_domain.getVectorField(indx);
    if (!m_vf.hasUpdateListener(this))
      m_vf.addUpdateListener(this);

    m_numVF = m_domain.getNumVectorFields();
    // Selector range is 1..number of fields, so index 0 shows as 1.
    m_selectedVF.setBounds(1, m_numVF, 1, 2);
    m_selectedVF.setValue(indx+1);

    // new energy-method for vectorfield u
    m_hodgeUEnergy = new PnHodgeU();
    m_hodgeUEnergy.setVectorField(m_vf);
    m_hodgeUEnergy.setZeroGradientAtBounds(m_bZeroBoundsU);

    // u and w get one scalar per domain vertex and the domain's elements.
    m_u.setNumVertices(m_domain.getNumVertices());
    m_u.copyElementSet(m_domain);

    // update minimizer
    m_diriU.setSurface(m_domain, m_u);
    m_diriU.setEnergy(m_hodgeUEnergy);
    m_diriU.enableUpdateDomain(false);
    m_diriU.setNumLoops(M_NUM_LOOPS);

    // create the vectorfield of the gradient of u (the rotation free component)
    m_gradU = new PgVectorField(m_dimOfDomain);
    m_gradU.setBasedOn(1);
    m_gradU.setName(PsConfig.getMessage(45011)+" u");

    // new potential w
    m_w.setNumVertices(m_domain.getNumVertices());
    m_w.copyElementSet(m_domain);

    // new energy-method for vectorfield w
    m_hodgeWEnergy = new PnHodgeW();
    m_hodgeWEnergy.setVectorField(m_vf);
    m_hodgeWEnergy.setZeroGradientAtBounds(m_bZeroBoundsW);

    // update minimizer
    m_diriW.setSurface(m_domain, m_w);
    m_diriW.setEnergy(m_hodgeWEnergy);
    m_diriW.enableUpdateDomain(false);
    m_diriW.setNumLoops(M_NUM_LOOPS);

    // create the vectorfield of the co-gradient of w (the divergence free component)
    m_coGradW = new PgVectorField(m_dimOfDomain);
    m_coGradW.setBasedOn(1);
    m_coGradW.setName(PsConfig.getMessage(45013)+" w");

    // create the vectorfield of the harmonic component
    m_v = new PgVectorField(m_dimOfDomain);
    m_v.setBasedOn(1);
    m_v.setName(PsConfig.getMessage(45014)+" v");

    // Builds three copies of the domain without fields, faces or edges. Copy 0 carries the
    // gradient of u, copy 1 the co-gradient of w, copy 2 the harmonic part, and each field's
    // geometry points back at its copy.
    for (int i=0; i<3; i++) {
      m_decDomain[i] = new PgElementSet(m_dimOfDomain);
      m_decDomain[i].setName(PsConfig.getMessage(45015)+" "+i);
      m_decDomain[i].copy(m_domain);
      m_decDomain[i].removeAllVectorFields();
      m_decDomain[i].showElements(false);
      m_decDomain[i].showEdges(false);
      m_decDomain[i].showVectorArrows(true);
      m_decDomain[i].setGlobalVectorColor(Color.black);

      switch (i) {
        case 0:
          m_decDomain[0].addVectorField(m_gradU);
          m_gradU.setGeometry(m_decDomain[0]);
          break;
        case 1:
          m_decDomain[1].addVectorField(m_coGradW);
          m_coGradW.setGeometry(m_decDomain[1]);
          break;
        case 2:
          m_decDomain[2].addVectorField(m_v);
          m_v.setGeometry(m_decDomain[2]);
          break;
        default:
          break;
      }
      m_display[i].addGeometry(m_decDomain[i]);
      m_display[i].fit();
    }

    // graph
    m_uGraph = new PgSurfaceGraph(m_dimOfDomain+1);
    m_uGraph.setName(PsConfig.getMessage(45012)+" u");
    m_uGraph.addUpdateListener(this);
    m_uGraph.setSurfaces(m_decDomain[0], m_u);

    // show graph as normal variation if the domain lies in space
    if (m_dimOfDomain > 2)
      m_uGraph.showAsNormalVariation(true);
    else
      m_uGraph.setOffset(4.);

    m_uGraph.showTransparency(true);

    m_wGraph = new PgSurfaceGraph(m_dimOfDomain+1);
    m_wGraph.setName(PsConfig.getMessage(45012)+" w");
    m_wGraph.addUpdateListener(this);
    m_wGraph.setSurfaces(m_decDomain[1], m_w);

    // show graph as normal variation if the domain lies in space
    if (m_dimOfDomain > 2)
      m_wGraph.showAsNormalVariation(true);
    else
      m_wGraph.setOffset(4.);

    m_wGraph.showTransparency(true);

    m_display[0].addGeometry(m_uGraph);
    m_display[1].addGeometry(m_wGraph);

    // hide graphs and components initially
    m_uGraph.setVisible(false);
    m_wGraph.setVisible(false);
    for (int i=0; i<3; i++)
      m_decDomain[i].setVisible(false);

    // representation of the singularities for the rotation free component
    m_rotSing = new PgPolygonSet(m_dimOfDomain+1);
    m_rotSing.setName(PsConfig.getMessage(45060));
    m_rotSing.setVisible(false);

    // representation of the singularities for the divergence free component
    m_divSing = new PgPolygonSet(m_dimOfDomain+1);
    m_divSing.setName(PsConfig.getMessage(45061));
    m_divSing.setVisible(false);

    // direction field 1 of the singularities for the rotation free component
    m_rotDir1 = new PgVectorField(m_dimOfDomain+1);
    m_rotDir1.setName(PsConfig.getMessage(45062));
    m_rotDir1.setBasedOn(0);

    // direction field 1 of the singularities for the divergence free component
    m_divDir1 = new PgVectorField(m_dimOfDomain+1);
    m_divDir1.setName(PsConfig.getMessage(45063));
    m_divDir1.setBasedOn(0);

    // direction field 2 of the singularities for the rotation free component
    m_rotDir2 = new PgVectorField(m_dimOfDomain+1);
    m_rotDir2.setName(PsConfig.getMessage(45064));
    m_rotDir2.setBasedOn(0);

    // direction field 2 of the singularities for the divergence free component
    m_divDir2 = new PgVectorField(m_dimOfDomain+1);
    m_divDir2.setName(PsConfig.getMessage(45065));
    m_divDir2.setBasedOn(0);

    // label for singularities and direction fields for the rotation free component
    m_rotIcon = new PgPolygonSet(m_dimOfDomain);
    m_rotIcon.setName(PsConfig.getMessage(45066));
    m_rotIcon.setVisible(false);
    // label for singularities and direction fields for the divergence free component
    m_divIcon = new PgPolygonSet(m_dimOfDomain);
    m_divIcon.setName(PsConfig.getMessage(45067));
    m_divIcon.setVisible(false);

    // Singularities of u (div fields) go to display 0 with the u graph, those of w (rot fields) to
    // display 1.
    m_display[0].addGeometry(m_divSing);
    m_display[0].addGeometry(m_divIcon);
    m_display[1].addGeometry(m_rotSing);
    m_display[1].addGeometry(m_rotIcon);

    // update display
    m_display[0].fit();
    m_display[1].fit();
    m_bLock = false;
  }

/////////////////////////////////////////////////////////////////////
// update ()
/////////////////////////////////////////////////////////////////////
  /**
   * Handle update events of the minimizers, parameters and geometries.
   *
   * @param event object which sent the update.
   */
  public boolean update(Object event)
  {
    // Null events and updates sent while this workshop is the sender go straight to the
    // superclass, so the cascades below do not re-enter this method.
    if (event == null || isUpdateSender())
      return super.update(null);

    // update all dependent geometries
    if (event == this) {
      // Marks this workshop as sender while notifying dependent geometries, so their callbacks
      // return at the first check.
      setUpdateSender(true);
      if (m_uGraph != null)
        m_uGraph.update(m_u);

      if (m_wGraph != null)
        m_wGraph.update(m_w);

      for (int i=0; i<3; i++) {
        if (m_decDomain[i] != null)
          m_decDomain[i].update(null);
      }

      if (m_divSing != null)
        m_divSing.update(null);
      if (m_divIcon != null)
        m_divIcon.update(null);
      if (m_rotSing != null)
        m_rotSing.update(null);
      if (m_rotIcon != null)
        m_rotIcon.update(null);

      setUpdateSender(false);
    }
    // watch minimizer stop for potential u
    else if (event == m_diriU) {
      // u and w finish independently and in either order. Whichever stops second completes the
      // decomposition, since the harmonic part needs both; minimize clears both flags.
      if (m_diriU.isStopped()) {
        computeGradient();
        computeFeatures(true);

        m_bUComputed = true;
        if (m_bWComputed) {
          completeDecomposition();

          update(this);
        }
      }
      return true;
    }
    // watch minimizer stop for potential w
    else if (event == m_diriW) {
      if (m_diriW.isStopped()) {
        computeJGradient();

        computeFeatures(false);

        m_bWComputed = true;
        if (m_bUComputed) {
          completeDecomposition();

          update(this);
        }
      }
      return true;
    }
    // watch domain for vector field changes
    else if (event == m_domain) {
      int numVF = m_domain.getNumVectorFields();
      if (m_numVF != numVF) {
        m_numVF = numVF;
        m_selectedVF.setBounds(1, m_numVF, 1, 2);
        // With no fields left, the selector is set to 0.
        if (m_numVF < 1)
          m_selectedVF.setValue(0);
        m_selectedVF.update(null);
      }
      return super.update(null);
    }
    // watch vector field data changes
    else if (event == m_vf) {
      if (m_bAutoUpdate)
        minimize();

      return super.update(null);
    }
    // watch user-interaction of choosing the vector field
    else if (event == m_selectedVF) {
      // The selector is 1-based; vector field indices are 0-based.
      setVectorField(m_domain, m_selectedVF.getValue() - 1);
      if (m_bAutoUpdate)
        minimize();

      return super.update(null);
    }
    // watch user-interaction of choosing the offset
    else if (event == m_offset) {
      if (m_uGraph != null) {
        m_uGraph.setOffset(m_offset.getValue());
        m_uGraph.update(m_uGraph);
      }
      if (m_wGraph != null) {
        m_wGraph.setOffset(m_offset.getValue());
        m_wGraph.update(m_wGraph);
      }
      return super.update(null);
    }
    // watch user-interaction of choosing the scaling
    else if (event == m_scale) {
      if (m_uGraph != null) {
        m_uGraph.setScalingFactor(m_scale.getValue());
        m_uGraph.update(m_uGraph);
      }
      if (m_wGraph != null) {
        m_wGraph.setScalingFactor(m_scale.getValue());
        m_wGraph.update(m_wGraph);
      }
      return super.update(null);
    }
    else if (event == m_uGraph) {
      // Graph changes recompute features only after a first complete decomposition.
      if (alreadyGotSomething()) {
        computeFeatures(true);

        setUpdateSender(true);
        m_divSing.update(null);
        m_divIcon.update(null);
        m_decDomain[0].update(null);
        setUpdateSender(false);
      }

      m_display[0].fit();

      return super.update(null);
    }
    else if (event == m_wGraph) {
      if (alreadyGotSomething()) {
        computeFeatures(false);

        setUpdateSender(true);
        m_rotSing.update(null);
        m_rotIcon.update(null);
        m_decDomain[1].update(null);
        setUpdateSender(false);
      }

      m_display[1].fit();

      return super.update(null);
    }
    else if (event == m_scaleEmblem) {
      if (alreadyGotSomething()) {
        // Icon scale affects both feature sets, so both are recomputed.
        computeFeatures(true);
        computeFeatures(false);

        setUpdateSender(true);
        m_divSing.update(null);
        m_divIcon.update(null);
        m_rotSing.update(null);
        m_rotIcon.update(null);
        m_decDomain[0].update(null);
        m_decDomain[1].update(null);
        setUpdateSender(false);
      }

      m_display[0].fit();
      m_display[1].fit();

      return super.update(null);
    }

    return super.update(event);
  }

////////////////////////////////////////////////////////////////////
// init ()
////////////////////////////////////////////////////////////////////
  /**
   * Sets default values for parameter panel.
   */
  public void init()
  {
    // Called from the constructor, m_numVF is still 0.
    m_selectedVF.setDefBounds(1, m_numVF, 1, 2);
    m_selectedVF.setDefValue(m_numVF);
    m_selectedVF.init();

    // Offset range [-50, 50], default 4; scale range [0, 10] with step 0.001, default 1; icon
    // scale range [0, 10], default 1.
    m_offset.setDefBounds(-50.,50.,1.,5.);
    m_offset.setDefValue(4.);
    m_offset.init();

    m_scale.setDefBounds(0., 10., 0.001, 0.5);
    m_scale.setDefValue(1.);
    m_scale.init();

    m_scaleEmblem.setDefBounds(0., 10., 0.1, 0.5);
    m_scaleEmblem.setDefValue(1.);
    m_scaleEmblem.init();

    super.init();
  }

////////////////////////////////////////////////////////////////////
// minimize ()
////////////////////////////////////////////////////////////////////
  /**
   * Start the minimization.
   */
  public void minimize()
  {
    if (m_domain == null || m_vf == null) {
      PsDebug.warning("No domain or vector field.");
      return;
    }

    // Ignored during setVectorField or while a run is active. m_bMinimizing is cleared only by
    // stop or completeDecomposition.
    if (m_bLock)
      return;

    if (m_bMinimizing)
      return;

    m_bMinimizing = true;
    m_bUComputed = false;
    m_bWComputed = false;

    m_diriU.minimize();
    m_diriW.minimize();
  }

////////////////////////////////////////////////////////////////////
// reset ()
////////////////////////////////////////////////////////////////////
  /**
   * Possibility for subclasses to reset their internal derivatives and
   * matrices. Nothing to be done in this case yet.
   */
  public void reset()
  {
  }

////////////////////////////////////////////////////////////////////
// stop ()
////////////////////////////////////////////////////////////////////
  /**
   * Stop minimizer.
   */
  public void stop()
  {
    m_diriU.stop();
    m_diriW.stop();

    m_bMinimizing = false;
  }

////////////////////////////////////////////////////////////////////
// close ()
////////////////////////////////////////////////////////////////////
  public void close()
  {
    removeGeometry();

    PvViewerIf viewer = getViewer();

    // close and remove the displays
    for (int i=0; i<3; i++) {
      if (m_display[i] != null) {
        Component frame = ((PvDisplay)m_display[i]).getFrame();
        if (frame != null)
          frame.setVisible(false);
        if (viewer != null)
          viewer.removeDisplay(m_display[i]);

        // Entries are set to null, so a later getDisplay allocates a fresh set.
        m_display[i] = null;
      }
    }

    super.close();
  }

////////////////////////////////////////////////////////////////////
// removeGeometry ()
////////////////////////////////////////////////////////////////////
  /**
   * Remove surface.
   */
  public void removeGeometry() {
    if (m_domain != null)
      m_domain.removeUpdateListener(this);
    if (m_vf != null)
      m_vf.removeUpdateListener(this);
    m_domain = null;

    super.removeGeometry();
  }

////////////////////////////////////////////////////////////////////
// setIconScale (double scale)
////////////////////////////////////////////////////////////////////
  /**
   * Set the scale of the icons which indicate singularities and
   * their indexes.
   *
   * @param scale scaling factor for the icon
   */
  public void setIconScale(double scale) {
    m_scaleEmblem.setValue(scale);
  }

////////////////////////////////////////////////////////////////////
// setAutoUpdate (boolean autoUpdate)
////////////////////////////////////////////////////////////////////
  /**
   * Set whether the display should be updated automatically.
   *
   * @param autoUpdate if true then update display automatically.
   */
  public void setAutoUpdate(boolean autoUpdate) {
    m_bAutoUpdate = autoUpdate;
  }

////////////////////////////////////////////////////////////////////
// getAutoUpdate ()
////////////////////////////////////////////////////////////////////
  /**
  * Returns whether the display will be updated automatically.
  *
  * @return true if display will be updated automatically.
  */
  public boolean getAutoUpdate() {
    return m_bAutoUpdate;
  }
////////////////////////////////////////////////////////////////////
// getZeroBoundsU ()
////////////////////////////////////////////////////////////////////
  /**
  * Returns whether potential u is set to zero at the boundaries.
  *
  * @return true if potential u is restricted being zero at the bounds.
  */
  public boolean getZeroBoundsU() {
    return m_bZeroBoundsU;
  }

////////////////////////////////////////////////////////////////////
// setZeroBoundsU (boolean zeroBounds)
////////////////////////////////////////////////////////////////////
  /**
   * Set whether potential u is set to zero at the boundaries.
   *
   * @param zeroBounds if true then potential u is restricted being
   * zero at the bounds.
   */
  public void setZeroBoundsU(boolean zeroBounds) {
    m_bZeroBoundsU = zeroBounds;

    // Requires a prior setVectorField, which creates the energy. u is reset to 0 on every call.
    m_hodgeUEnergy.setZeroGradientAtBounds(zeroBounds);

    // crush solution
    int numVert = m_u.getNumVertices();
    for (int i=0; i<numVert; i++) {
      m_u.setVertex(i, 0.);
    }
    // update minimizer
    m_diriU.setSurface(m_domain, m_u);
    m_diriU.setEnergy(m_hodgeUEnergy);
  }

////////////////////////////////////////////////////////////////////
// getZeroBoundsW ()
////////////////////////////////////////////////////////////////////
  /**
  * Returns whether potential w is set to zero at the boundaries.
  *
  * @return true if potential w is restricted being zero at the bounds.
  */
  public boolean getZeroBoundsW() {
    return m_bZeroBoundsW;
  }

////////////////////////////////////////////////////////////////////
// setZeroBoundsW (boolean zeroBounds)
////////////////////////////////////////////////////////////////////
  /**
   * Set whether potential w is set to zero at the boundaries.
   *
   * @param zeroBounds if true then potential w is restricted being
   * zero at the bounds.
   */
  public void setZeroBoundsW(boolean zeroBounds) {
    m_bZeroBoundsW = zeroBounds;

    m_hodgeWEnergy.setZeroGradientAtBounds(zeroBounds);

    // crush solution
    if (zeroBounds) {
      int numVert = m_w.getNumVertices();
      for (int i=0; i<numVert; i++) {
        m_w.setVertex(i, 0.);
      }
    }

    // update minimizer
    m_diriW.setSurface(m_domain, m_w);
    m_diriW.setEnergy(m_hodgeWEnergy);
  }

////////////////////////////////////////////////////////////////////
// setZeroBounds (boolean zeroBounds)
////////////////////////////////////////////////////////////////////
  /**
   * Set whether potentials u and w are set to zero at the boundaries.
   *
   * @param zeroBounds if true then potentials u and w are restricted being
   * zero at the bounds.
   */
  public void setZeroBounds(boolean zeroBounds) {
    m_bZeroBoundsU = zeroBounds;
    m_bZeroBoundsW = zeroBounds;

    m_hodgeUEnergy.setZeroGradientAtBounds(zeroBounds);
    m_hodgeWEnergy.setZeroGradientAtBounds(zeroBounds);

    // crush solution
    int numVert = m_u.getNumVertices();
    for (int i=0; i<numVert; i++) {
      m_u.setVertex(i, 0.);
    }

    // update minimizer
    m_diriU.setSurface(m_domain, m_u);
    m_diriU.setEnergy(m_hodgeUEnergy);

    // crush solution
    numVert = m_w.getNumVertices();
    for (int i=0; i<numVert; i++) {
      m_w.setVertex(i, 0.);
    }

    // update minimizer
    m_diriW.setSurface(m_domain, m_w);
    m_diriW.setEnergy(m_hodgeWEnergy);
  }

////////////////////////////////////////////////////////////////////
// getVisibleGraph (int index)
////////////////////////////////////////////////////////////////////
  /**
   * Get visibility of the graphs of potentials u and w
   *
   * @param index display index of vectorfield.
   * @return visibility of graph of potentials u or w
   */
  public boolean getVisibleGraph(int index) {
    // Only 0 (u) and 1 (w) are valid; other indices throw.
    if (index == 0)
      return m_uGraph.isVisible();
    else if (index == 1)
     return m_wGraph.isVisible();
    else
      throw new ArrayIndexOutOfBoundsException("index = "+index);
  }

////////////////////////////////////////////////////////////////////
// setVisibleGraph (int index, boolean visible)
////////////////////////////////////////////////////////////////////
  /**
   * Set visibility of the graphs of potentials u and w
   *
   * @param index display index of vectorfield.
   * @param visible if true then show graph of potential u or w
   */
  public void setVisibleGraph(int index, boolean visible) {
    if (index == 0) {
      m_uGraph.setVisible(visible);
      setUpdateSender(true);
      m_uGraph.update(null);
      setUpdateSender(false);
    }
    else if (index == 1) {
      m_wGraph.setVisible(visible);
      setUpdateSender(true);
      m_wGraph.update(null);
      setUpdateSender(false);
    }
    else
      throw new ArrayIndexOutOfBoundsException("index = "+index);
  }

////////////////////////////////////////////////////////////////////
// isMinimizing ()
////////////////////////////////////////////////////////////////////
  /**
  * Returns whether the computation of the components is in process.
  *
  * @return true if either potential u or potential w is being computed.
  */
  protected boolean isMinimizing() {
    return m_bMinimizing;
  }

/////////////////////////////////////////////////////////////////////
// getVectorFieldIndex ()
/////////////////////////////////////////////////////////////////////
  /**
   * getVectorFiledIndex is used to get the index of the actual vector
   * field to be analyzed.
   */
  public int getVectorFieldIndex()
  {
    if (m_vf != null && m_domain != null) {
      return m_domain.getIndexOfVectorField(m_vf);
    } else
      return -1;
  }

/////////////////////////////////////////////////////////////////////
// getVisibleFeat (int indx)
/////////////////////////////////////////////////////////////////////
  /**
   * getVisibleFeat is used to get the visibility of features in the
   * displays.
   *
   * @param indx display index of vectorfield.
   * @return features are visible or not
   */
  public boolean getVisibleFeat(int indx)
  {
    // Indices other than 0 and 1 report false.
    if (indx == 0)
      return m_divSing.isVisible();
    else if (indx == 1)
      return m_rotSing.isVisible();
    else
      return false;
  }

/////////////////////////////////////////////////////////////////////
// setVisibleFeat (int indx, boolean flag)
/////////////////////////////////////////////////////////////////////
  /**
   * setVisibleFeat is used to set the visibility of features in the
   * displays.
   * @param indx display index of vectorfield.
   */
  public void setVisibleFeat(int indx, boolean flag)
  {
    if (indx == 0) {
      m_divSing.setVisible(flag);
      m_divIcon.setVisible(flag);

      setUpdateSender(true);
      m_divSing.update(null);
      m_divIcon.update(null);
      setUpdateSender(false);

    } else if (indx == 1) {
      m_rotSing.setVisible(flag);
      m_rotIcon.setVisible(flag);

      setUpdateSender(true);
      m_rotSing.update(null);
      m_rotIcon.update(null);
      setUpdateSender(false);
    }
  }

////////////////////////////////////////////////////////////////////
// getVisibleComponent (int index)
////////////////////////////////////////////////////////////////////
  /**
   * Get visibility of the component display.
   *
   * @param index display index of vectorfield.
   * @return visibility either of the rotation free, the divergence free
   *         or of the harmonic component.
   */
  public boolean getVisibleComponent(int index)
  {
  	return m_decDomain[index].isVisible();
  }

////////////////////////////////////////////////////////////////////
// setVisibleComponent (int index, boolean visible)
////////////////////////////////////////////////////////////////////
  /**
   * Set visibility of the component display.
   *
   * @param index display index of vectorfield.
   * @param visible true if either the rotation free, the divergence free
   *        or the harmonic component is made visible.
   */
  public void setVisibleComponent(int index, boolean visible)
  {
  	m_decDomain[index].setVisible(visible);
    setUpdateSender(true);
    m_decDomain[index].update(null);
    setUpdateSender(false);
  }

////////////////////////////////////////////////////////////////////
// getDisplayVisibility (int index)
////////////////////////////////////////////////////////////////////
  /**
   * Get visibility of the display.
   *
   * @param index display index of vectorfield.
   * @return visibility of the display showing rotation free,
   *         divergence free or harmonic component.
   */
  public boolean getDisplayVisibility(int index)
  {
  	return m_frames[index].isVisible();
	}

////////////////////////////////////////////////////////////////////
// setDisplayVisibility (int index, boolean visible)
////////////////////////////////////////////////////////////////////
  /**
   * Set visibility of the display.
   *
   * @param index display index of vectorfield.
   * @param visible true if the display showing rotation free,
   *        divergence free or harmonic component is shown.
   */
  public void setDisplayVisibility(int index, boolean visible)
  {
  	if(visible) {
	  	m_frames[index].setVisible(true);
	  	m_display[index].update(m_display[index]);
      // get view right
      m_display[index].fit();
      // bring frame to the foreground
      m_frames[index].toFront();
  	} else {
	  	// Hiding also disposes the frame; showing it again calls setVisible on the same frame
	  	// object.
	  	m_frames[index].setVisible(false);
	  	m_frames[index].dispose();
  	}
	}

////////////////////////////////////////////////////////////////////
// completeDecomposition ()
////////////////////////////////////////////////////////////////////
  /*
     Complete the decomposition
   */
  private void completeDecomposition() {
    // calculate harmonic component
	  computeHarmonic();

    // calculation completed
    m_bMinimizing = false;
    m_bFirstTime = false;
  }

////////////////////////////////////////////////////////////////////
// alreadyGotSomething ()
////////////////////////////////////////////////////////////////////
  /*
     Returns whether already one computation has taken place
   */
  protected boolean alreadyGotSomething()
  {
    if (m_bFirstTime)
      return false;
    else
      return true;
  }

////////////////////////////////////////////////////////////////////
// allocateDisplays ()
////////////////////////////////////////////////////////////////////
  /*
     Allocate three displays for the rotation free, the divergence free
     and the harmonic component, if not yet allocated.
   */
  private boolean allocateDisplays()
  {
    // All three displays are created together, so entry 0 stands for all. Without a viewer nothing
    // is created and false is returned.
    if (m_display[0] == null) {
      PvViewerIf viewer = getViewer();
      if (viewer == null) {
        PsDebug.warning("workshop needs viewer to open displays (use setViewer)");
        return false;
      }

      // Display of the rotation free component and the graph of potential u
      m_display[0] = viewer.newDisplay(PsConfig.getMessage(54079), true);

      // Display of the divergence free component and the graph of potential w
      m_display[1] = viewer.newDisplay(PsConfig.getMessage(54080), true);

      // Display of the harmonic component
      m_display[2] = viewer.newDisplay(PsConfig.getMessage(54081), true);

      int width  = 350;
      int height = 270;

      m_frames = new Frame[3];

      for (int i=0; i<3; i++) {
        m_frames[i] = m_display[i].getFrame();
        // Frames sit in one row at x = 10, 360, 710 and y = 10, since i/3 is 0 for every i below
        // 3.
        m_frames[i].setBounds((i%3)*width + 10, (i/3)*height + 10, width, height);
        m_frames[i].setVisible(false);
      }
    }
    return true;
  }

////////////////////////////////////////////////////////////////////
// setDisplaySize (int index, int width, int height)
////////////////////////////////////////////////////////////////////
  /*
     Set the size of one of the displays for the rotation free,
     divergence free or harmonic component
   */
  public void setDisplaySize(int index, int width, int height)
  {
    allocateDisplays();

    // Frame insets are added, so the drawing area rather than the whole frame gets width × height.
    Insets insets = m_frames[index].getInsets();
    m_frames[index].setSize(width  + insets.left + insets.right,
                            height + insets.top  + insets.bottom);
  }

////////////////////////////////////////////////////////////////////
// setDetectionFlags (int detectionFlag)
////////////////////////////////////////////////////////////////////
  /**
   * Define what kind of points should be detected.
   * Possible candidates are DETECT_SINKS_SOURCES, DETECT_VORTICES, DETECT_SADDLES.
   * The flags could be 'or'ed together.
   *
   * @param flags bit values marking which kind of features are to be detected.
   */
  public void setDetectionFlags(int flags) {
    // Flags are the bits 1, 2 and 4 and may be combined: 5 means sinks/sources and saddles, and 0
    // disables feature detection.
    m_detectionFlag = flags;
  }

  /**
   * Return detection flag
   *
   * @return value of detection flag
   */
  public int getDetectionFlags() {
    return m_detectionFlag;
  }

/////////////////////////////////////////////////////////////////////
//                      Protected methods                          //
/////////////////////////////////////////////////////////////////////

/////////////////////////////////////////////////////////////////////
// computeGradient ()
/////////////////////////////////////////////////////////////////////
  protected void computeGradient()
  {
    // the gradient of u
    PnHodgeU eU = (PnHodgeU)m_diriU.getEnergy();
    // grF[i][j] is one vector per element i and local corner j. The element gradient is Σ u(corner
    // j)·grF[i][j] over 3 corners, so elements must be triangles. A null result leaves m_gradU
    // unchanged.
    PdVector grF[][] = eU.getGradFi();
    if (grF == null)
      return;
    int  dim = m_dimOfDomain;
    int  n_elem = m_domain.getNumElements();
    PiVector elem[] = m_domain.getElements();
    // Each vertex of m_u holds one value, in m_data[0].
    PdVector vert[] = m_u.getVertices();
    m_gradU.setNumVectors(n_elem);
    PdVector gradU[] = m_gradU.getVectors();

    // A NullPointerException stops the loop with a warning, leaving the vectors written so far.
    try {
      for (int i=0; i<n_elem; i++) {
    	  // Each vector is zeroed before the three corner terms are added.
    	  gradU[i].setConstant(0.0);
        for(int j=0; j<3; j++) {
      	  int cur = elem[i].m_data[j];
      	  for (int k=0; k<dim; k++)
        			gradU[i].m_data[k] += vert[cur].m_data[0]*grF[i][j].m_data[k];
        }
      }
    }
    catch (NullPointerException n) {
      PsDebug.warning("Calculation aborted "+n.toString());
      return;
    }
  }

/////////////////////////////////////////////////////////////////////
// computeJGradient ()
/////////////////////////////////////////////////////////////////////
  protected void computeJGradient()
  {
    // the co-gradient of w
    PnHodgeW eW = (PnHodgeW)m_diriW.getEnergy();
    // Same scheme with the co-gradient terms of the w energy, filling m_coGradW.
    PdVector grF[][] = eW.getJGradFi();
    if (grF == null)
      return;
    int  dim = m_dimOfDomain;
    int  n_elem = m_domain.getNumElements();
    PiVector elem[] = m_domain.getElements();
    PdVector vert[] = m_w.getVertices();
    m_coGradW.setNumVectors(n_elem);
    PdVector coGradW[] = m_coGradW.getVectors();

    try {
      for (int i=0; i<n_elem; i++) {
    	  coGradW[i].setConstant(0.0);
        for (int j=0; j<3; j++) {
          int cur = elem[i].m_data[j];
          for (int k=0; k<dim; k++)
            coGradW[i].m_data[k] += vert[cur].m_data[0]*grF[i][j].m_data[k];
        }
      }
    }
    catch (NullPointerException n) {
      PsDebug.warning("Calculation aborted "+n.toString());
      return;
    }
  }

/////////////////////////////////////////////////////////////////////
// computeHarmonic ()
/////////////////////////////////////////////////////////////////////
  protected void computeHarmonic()
  {
    int  i;
    int n_elem = m_domain.getNumElements();
    m_v.setNumVectors(n_elem);
    PdVector h[] = m_v.getVectors();
    try {
      // Harmonic part per element: field vector minus gradient of u minus co-gradient of w.
      // m_gradU and m_coGradW must already hold one vector per element.
      for (i=0; i<n_elem; i++) {
    	  h[i].sub(m_vf.getVector(i), m_gradU.getVector(i));
    	  h[i].sub(m_coGradW.getVector(i));
      }
    }
    catch (NullPointerException n) {
      PsDebug.warning("Calculation aborted "+n.toString());
      return;
    }
  }

/////////////////////////////////////////////////////////////////////
// createPointSetFromZMaxMinCrit ()
/////////////////////////////////////////////////////////////////////
  /**
   * Get the z-max and z-min points of an element set as a PgPointSet.
   * @param set the triangulation from which singularities should be computed
   * @param colorMin color of local minima
   * @param colorCrit color of other critical points
   * @param colorMax color of local maxima
   * @param eps tolerance when comparing heights of neighbouring vertices.
   * @return set of singularities and their indexes.
   */
  protected static PgPointSet createPointSetFromZMaxMinCrit(PgElementSet set, Color colorMin, Color colorCrit, Color colorMax, double eps)
  {
    // Returns null below 3 vertex coordinates, since the last one is read as height.
    if (set.getDimOfVertices() < 3) {
      return null;
    }
    PgPointSet pSet = new PgPointSet(set.getDimOfVertices());
    pSet.setModelMatrix(set.getModelMatrix());
    pSet.assureVertexColors();
    pSet.showVertexColors(true);
    pSet.setName(PsConfig.getMessage(45016)+" "+set.getName());

    PdVector vert[] = set.getVertices();
    PdVector vec = new PdVector(set.getDimOfVertices());
    PiVector vertexSet[] = PwHodge.getZMaxMinCrit(set, eps);
    int num = vertexSet[0].getSize();
    for(int i=0; i<num; i++) {
      vec.copy(vert[vertexSet[0].m_data[i]]);
      if (vertexSet[1].m_data[i] == 1) {
        vec.setName(" +");
        pSet.addVertex(vec);
        // Index i matches the vertex just added, because every iteration adds exactly one vertex.
        pSet.setVertexColor(i, colorMax);
      } else if (vertexSet[1].m_data[i] == -1) {
        vec.setName(" -");
        pSet.addVertex(vec);
        pSet.setVertexColor(i, colorMin);
      } else {
        vec.setName(" "+vertexSet[1].m_data[i]);
        pSet.addVertex(vec);
        pSet.setVertexColor(i, colorCrit);
      }
    }
    return pSet;
  }

/////////////////////////////////////////////////////////////////////
// getZMaxMinCrit ()
/////////////////////////////////////////////////////////////////////
  /**
   * Get the indexes of all vertices which are z-max, z-min or other
   * critical points.
   * @param set the triangulation from which singularities should be computed
   * @param eps tolerance when comparing heights of neighbouring vertices.
   * @return set of vertices and their indexes.
   */
  protected static PiVector[] getZMaxMinCrit(PgElementSet set, double eps)
  {
    // Returns null below 3 vertex coordinates. The graphs built in setVectorField have one
    // coordinate more than the domain, so a domain with at least 2 coordinates meets this before
    // computeSingularities indexes the result.
    if (set.getDimOfVertices() < 3) {
      return null;
    }
    // The last coordinate is taken as the height.
    int zComp = set.getDimOfVertices() - 1;
    int vertNum = set.getNumVertices();

    PiVector crit = new PiVector();
    PiVector sign = new PiVector();
    PgVertexStar vStar = new PgVertexStar();
    PdVector vert[] = set.getVertices();

    int count = 0;
    // elem maps each vertex to the last element containing it, used as the starting element of its
    // vertex star. Vertices used by no element keep -1.
    int elem[] = new int[vertNum];
    for (int i=0; i<elem.length; i++) {
      elem[i] = -1;
    }
    PiVector elements[] = set.getElements();
    int numElem = set.getNumElements();
    for (int i = 0; i < numElem; i++) {
      int size = elements[i].getSize();
      for(int j=0; j<size; j++) {
        elem[elements[i].m_data[j]] = i;
      }
    }

    for (int i = 0; i < vertNum; i++) {
      vStar.makeVertexStar(set, i, elem[i]);
      PiVector link = vStar.getLink();
      // Only vertices with a closed star are tested, so boundary vertices are never reported.
      if (vStar.isClosed()) {
        double cur = vert[i].getEntry(zComp);
        double min = cur - eps;
        double max = cur + eps;
        int    count1 = 1;
        int    count2 = 1;
        int    cur0 = 0;
        int    vec   = 0;
        int    vec0  = 0;
        int    max_num = 3;
        int size = link.getSize();
        // Walks the link in order and counts sign changes of neighbour height minus centre height,
        // ignoring neighbours within eps of the centre. cur0 is the side of the last neighbour
        // outside that band, and vec0 the side of the first one.
        for (int j = 0; j < size; j++) {
          double curNb = vert[link.getEntry(j)].getEntry(zComp);
          if (curNb > min)
            count1 = 0;

          if (curNb < max)
            count2 = 0;

          if (curNb > max && cur0 < 0) {
            cur0 = 1;
            vec++;
          }
          else if (curNb < min && cur0 > 0) {
            cur0 = -1;
            vec++;
          }
          else if (cur0 == 0) {
            if (curNb > max) {
              cur0 = 1;
              vec0 = 1;
            }
            else if (curNb < min) {
              cur0 = -1;
              vec0 = -1;
            }
          }
        }
        // Closes the cycle: if the side of the last neighbour differs from that of the first, the
        // wrap-around also counts. Heights above, below, above, below give three changes in the
        // loop plus this one, so vec = 4 for a plain saddle and 6 for a monkey saddle.
        if (vec0 != cur0)
          vec++;

        // count1 survives only if every neighbour lies at least eps below the centre (strict
        // maximum, sign 1). count2 survives only if every neighbour lies at least eps above it
        // (strict minimum, sign -1). Otherwise the vertex counts when vec is at least 3, and its
        // sign entry is that number of changes, so entries above 1 mean saddles. A star whose
        // neighbours all lie within eps has vec = 0 and is not reported.
        if (count1 != 0 || count2 != 0 || vec >= max_num) {
          crit.addEntry(i);

          if (count1 != 0)
            sign.addEntry(1);
          else if (count2 != 0)
            sign.addEntry(-1);
          else
            sign.addEntry(vec);

          count++;
        }
      }
    }

    return new PiVector[]{crit, sign};
  }

/////////////////////////////////////////////////////////////////////
// computeLaplacianNormalDiscrete ()
/////////////////////////////////////////////////////////////////////
  private void computeLaplacianNormalDiscrete(
    PgElementSet set,
    PgVectorField lapl,
    PgVertexStar  vStar,
    PdVector      nolm,
    PdVector      edge0,
    PdVector      vec,
    PdVector      e0,
    PdVector      e1)
  {
    PdVector vVert[] = set.getVertices();
    int   n_vert = set.getNumVertices();
    int     cur0 = 0;
    int     cur1 = 0;

    // vertex based field
    lapl.setBasedOn(0);
    lapl.setGeometry(set);

    // For each vertex with a closed star, the vector is the sum over link neighbours j of the mean
    // of two rotate90 terms: one with the next neighbour and one with the previous neighbour
    // around the link. It is normalized unless shorter than 1e-10. Vertices without a closed star
    // get no vector set.
    for (int i = 0; i < n_vert; i++) {
      vStar.makeVertexStar(set, i, -1);
      if (vStar.isClosed()) {
        PiVector link = vStar.getLink();
        int size = link.getSize();
        cur0 = 1;
        // cur0 and cur1 start as the cyclic successor and predecessor of j = 0. For a link of 6
        // they are 1 and 5, and each wraps to 0 on reaching size.
        cur1 = size-1;
        vec.setConstant(0.);
        for (int j=0; j<size; j++) {
          rotate90(vVert[i], vVert[link.m_data[j]], vVert[link.m_data[cur0]],
            e0, nolm, edge0);
          rotate90(vVert[i], vVert[link.m_data[j]], vVert[link.m_data[cur1]],
            e1, nolm, edge0);
          edge0.add(e0,e1);
          edge0.multScalar(0.5);
          vec.add(edge0);
          cur0++;
          cur1++;
          if (cur0 == size)
            cur0 = 0;

          if (cur1 == size)
            cur1 = 0;
        }
        double la = vec.length();
        if (la > 1.e-10)
          vec.multScalar(1/la);

        lapl.setVector(i, vec);
      }
    }

    lapl.setGeometry(set);
    // Adds the field to set on each call. computeFeatures removes all fields from the graph before
    // calling this, so they do not pile up.
    set.addVectorField(lapl);

    lapl.setVisible(false);
    set.setGlobalVectorSize(3.);
    set.showVectorArrows(true);
  }

/////////////////////////////////////////////////////////////////////
// rotate90 ()
/////////////////////////////////////////////////////////////////////
  private PdVector rotate90(PdVector p, PdVector q, PdVector r, PdVector pq, PdVector qq, PdVector rq)
  {
    int size = p.getSize();

    if (pq == null)
      pq = new PdVector(size);

    if (qq == null)
      qq = new PdVector(size);

    if (rq == null)
      rq = new PdVector(size);

    // With qq = r-q, rq = r-p and pq = q-p, the result is cot(angle at p)·(r-q) + cot(angle at
    // q)·(r-p). It is written into pq and returned; qq and rq are overwritten, so callers pass
    // only scratch vectors there. Example: p=(0,0), q=(1,0), r=(0,1) has 90° at p (cot 0) and 45°
    // at q (cot 1), giving (0,1).
    qq.sub(r,q);
    rq.sub(r,p);
    pq.sub(q,p);
    // The angle is treated as degrees and converted to radians. An angle of 0 or 180 degrees at p
    // or q makes the sine zero and the cotangent infinite.
    double angleP = PdVector.angle(rq, pq)*Math.PI/180;
    pq.multScalar(-1.);
    double angleQ = PdVector.angle(qq, pq)*Math.PI/180;
    qq.multScalar(Math.cos(angleP)/Math.sin(angleP));
    rq.multScalar(Math.cos(angleQ)/Math.sin(angleQ));
    pq.add(qq,rq);

    return pq;
  }

////////////////////////////////////////////////////////////////////
// compute2DEV ()
////////////////////////////////////////////////////////////////////
  /**
   * Solve for eigenvalues and -vectors of a symmetrical tensor encoded by
   * a,b,c.
   *
   * @param a value for first coefficient of tensor
   * @param b value for second coefficient of tensor
   * @param c value for third coefficient of tensor
   * @param eigVal2 not used
   * @param eigVec eigenvector scaled by the eigenvalue of larger magnitude
   * @param eigVec2 eigenvector scaled by the other eigenvalue
   */
  private static void compute2DEV(double a, double b, double c, PdVector eigVal2,
                                  PdVector eigVec, PdVector eigVec2)
  {
    // on diagonal
    if (Math.abs(b) < 1.e-10) {
      // With b near zero the coordinate axes are the eigenvectors. The one with the larger
      // |diagonal| comes first, each scaled by its signed diagonal value.
      if (Math.abs(a) >= Math.abs(c)) {
        eigVec.set(a, 0.);
        eigVec2.set(0., c);
      } else {
        eigVec.set(0., c);
        eigVec2.set(a, 0.);
      }
    } else {
      // The eigenvalues of the symmetric matrix [[a,b],[b,c]] are s ± r, with s = (a+c)/2 and r² =
      // s² - ac + b² = ((a-c)/2)² + b². For a = c = 2, b = 1: s = 2, r = 1, eigenvalues 3 and 1.
      // eigVec then lies along (1,1) with length 3, and eigVec2 along (1,-1) with length 1.
      double s = (a+c)/2;
      double delta = s*s - a*c+b*b;
      // delta is a sum of squares, so a negative value comes only from rounding and is clamped to
      // 0.
      double r = (delta < 0) ? 0. : Math.sqrt(delta);
      double la1 = s+r;
      double la2 = s-r;

      // After the swap, la1 is the eigenvalue of larger magnitude and goes to eigVec.
      if (Math.abs(la1) < Math.abs(la2)) {
        double q = la1;
        la1 = la2;
        la2 = q;
      }
      // This branch has |b| of at least 1e-10, so the division by b stays finite.
      eigVec.set(-(c-la1)/b, 1.);
      eigVec2.set(1., -(a-la2)/b);

      eigVec.normalize();
      eigVec.multScalar(la1);
      eigVec2.normalize();
      eigVec2.multScalar(la2);
    }
  }

/////////////////////////////////////////////////////////////////////
// inside2D ()
/////////////////////////////////////////////////////////////////////
  protected static boolean inside2D (PgPolygonSet poly2D, int k, PdVector q0)
  {
    int cut = 0;
    // Open polygons never contain a point.
    if (!poly2D.isClosed(k))
      return false;

    int dim = poly2D.getDimOfVertices();
    PdVector vert[] = poly2D.getVertices();
    PiVector poly = poly2D.getPolygon(k);
    // The last entry of the polygon's index list is left out. Edges run through entries 0..size-1
    // and close from size-1 back to 0.
    int size = poly.getSize()-1;
    PdVector v0 = new PdVector(dim);
    PdVector v1 = new PdVector(dim);
    for (int i=0; i<size; i++) {
      int next = i+1;
      if (next >= size)
        next -= size;

      v0.copyArray(vert[poly.m_data[i]]);
      v1.copyArray(vert[poly.m_data[next]]);

      // Even-odd ray test along +x. An edge counts unless it lies entirely left of q, entirely
      // above or below q's y, or crosses q's horizontal line left of q. A single crossing, as for
      // q at the centre of a square, means inside.
      if ((v0.m_data[0] < q0.m_data[0] && v1.m_data[0] < q0.m_data[0]) ||
          (v0.m_data[1] < q0.m_data[1] && v1.m_data[1] < q0.m_data[1]) ||
          (v0.m_data[1] > q0.m_data[1] && v1.m_data[1] > q0.m_data[1]) ||
          v1.m_data[0]-(v1.m_data[1]-q0.m_data[1])/(v1.m_data[1]-v0.m_data[1])*(v1.m_data[0]-v0.m_data[0]) < q0.m_data[0])
        continue;
      else
        cut++;
    }
    if (cut%2 == 0)
      return false;
    else
      return true;
  }

/////////////////////////////////////////////////////////////////////
// isOk2D ()
/////////////////////////////////////////////////////////////////////
  protected static boolean isOk2D (PgPolygonSet poly2D, int k, PgElementSet tri, PiVector vAdj, int i)
  {
    // True only if vertex i of vAdj lies inside polygon k and none of the other vertices does.
    if (!inside2D(poly2D, k, tri.getVertex(vAdj.m_data[i])))
      return false;

    // test vertices of triangle
    int size = vAdj.getSize();
    for (int j=0; j<size; j++) {
      if (j == i)
        continue;

      if (inside2D(poly2D, k, tri.getVertex(vAdj.m_data[j])))
      	return false;
    }
    return true;
  }

////////////////////////////////////////////////////////////////////
// computeFeatures (boolean isDivergence)
////////////////////////////////////////////////////////////////////
  /**
   * Calculate and visualize singularities and their directions of the
   * potential u or of the potential w.
   * @param isDivergence if true the features of potential u are computed,
   *        otherwise those of potential w.
   */
  protected void computeFeatures(boolean isDivergence)
  {
    if (isDivergence)
      computeFeatures(m_uGraph, m_decDomain[0], m_divSing, m_divIcon, m_divDir1, m_divDir2, isDivergence, m_detectionFlag);
    else
      computeFeatures(m_wGraph, m_decDomain[1], m_rotSing, m_rotIcon, m_rotDir1, m_rotDir2, isDivergence, m_detectionFlag);

  }

  private void computeFeatures(PgElementSet graph, PgElementSet domain, PgPolygonSet singularities,
                              PgPolygonSet icons, PgVectorField dir1, PgVectorField dir2, boolean isDivergence, int detectFlag)
  {
    // For u (isDivergence), sinks and sources are sought under DETECT_SINKS_SOURCES; for w, the
    // same points are sought under DETECT_VORTICES. DETECT_SADDLES applies to both. With the
    // default flag 0 nothing is computed, and the previous singularities, icons and direction
    // fields stay as they are.
    boolean onlyPoints = (isDivergence && (detectFlag & DETECT_SINKS_SOURCES) != 0)
                         || (!isDivergence && (detectFlag & DETECT_VORTICES) != 0);
    boolean onlySaddles = (detectFlag & DETECT_SADDLES) != 0;
    if (!onlyPoints && !onlySaddles)
      return;

    int dim = domain.getDimOfVertices();
    PdVector      vVert[] = graph.getVertices();
    PdVector      vert[] = domain.getVertices();

    int n_vert = domain.getNumVertices();

    PdVector      height = new PdVector(n_vert);
    for (int i=0; i<n_vert; i++)
      height.m_data[i] = vVert[i].m_data[dim];

    PiVector      link;
    PgVertexStar    vStar = new PgVertexStar();
    PiVector       icon = new PiVector();
    PdBaryDir     bryDir0 = new PdBaryDir(3);
    PdBaryDir     bryDir1 = new PdBaryDir(3);
    PdVector      vec = new PdVector(dim);
    PdVector      mid = new PdVector(dim+1);
    PdVector      area = new PdVector(dim+1);
    PdVector      lapl = new PdVector(dim+1);

    icons.setNumPolygons(0);
    icons.setNumVertices(0);
    icons.showVertices(false);
    icons.showPolygonColors(true);

    PdVector      sum = new PdVector(dim+1);
    PdVector      e0 = new PdVector(dim+1);
    PdVector      e1 = new PdVector(dim+1);

    PiVector singSet[] = computeSingularities(graph, singularities, mid, onlyPoints, onlySaddles);

    int size = singSet[0].getSize();

    // remove old vector fields
    singularities.removeAllVectorFields();
    // Clearing the graph's fields first keeps computeLaplacianNormalDiscrete from adding one more
    // field on every call.
    graph.removeAllVectorFields();

    // attach direction fields to the singularities and reset their vectors
    dir1.setGeometry(singularities);
    dir2.setGeometry(singularities);
    int  i;
    int  n_poly = dir1.getNumVectors();
    mid.setConstant(0.);
    for (i=0; i<n_poly; i++) {
      dir1.setVector(i, mid);
      dir2.setVector(i, mid);
    }

    // discrete Laplacian of the normal
    PgVectorField laplField = new PgVectorField(3);
    lapl.setName("laplacian discrete");
    // mid, area, sum, e0 and e1 serve as scratch and are overwritten.
    computeLaplacianNormalDiscrete(graph, laplField, vStar, mid, area, sum, e0, e1);

    PdVector              eigVec0 = new PdVector(2);
    PdVector              eigVec2 = new PdVector(2);
    PdVector              eigVec = new PdVector(2);
    PdBaryDir             dir[][] = new PdBaryDir[2][size];
    int[][]               index = new int[2][size];

    PdVector vertexNormal[] = graph.getVertexNormals();
    // Copy of the heights taken before flattening, used to restore them after the loop.
    PdVector vertex[] = PdVector.copyNew(vVert, n_vert);

    // flatten the graph temporarily, restored after the loop
    double redFact0 = 0.0001;
    // The height coordinate of every graph vertex is scaled by redFact0, so rotate90, the vertex
    // angles and rotateAtVertex below work on an almost flat copy of the graph. A height of 2.0
    // becomes 0.0002. The unscaled coordinates were saved in vertex just above and are written
    // back after the loop, so nothing between here and that copy may leave the method.
    for (i = 0; i < n_vert; i++) {
      vVert[i].m_data[dim] *= redFact0;
    }

    // loops over all singular vertices of the domain
    for (i = 0; i < size; i++) {
      int curV = singSet[0].m_data[i];

      // calculating the vertexstar v_i
      vStar.makeVertexStar(domain, singSet[0].m_data[i], -1);
      link = vStar.getLink();
      int size2 = link.getSize();

      // loop for components of tensors
      double a = 0.;
      double b = 0.;
      double c = 0.;
      PdVector temp = new PdVector(vStar.getSize());
      // temp receives one angle per star position. Each tensor sample advances angle by
      // temp[j]/max_angle·2π starting at π/2, so samples are spread in proportion to temp, and a
      // temp total equal to max_angle makes one full turn.
      double max_angle = PwBary.getVertexAngles(vStar, graph, temp);

      double angle = Math.PI/2;
      lapl.setConstant(0.);
      int cur0 = 1;
      int cur1 = size2-1;

      // sum up the discrete Laplacian at the vertex
      for (int j = 0; j < size2; j++) {
        rotate90(vVert[curV], vVert[link.m_data[j]], vVert[link.m_data[cur0]],e0,mid,area);
        rotate90(vVert[curV], vVert[link.m_data[j]], vVert[link.m_data[cur1]],e1,mid,area);

        area.add(e0,e1);
        area.multScalar(0.5);
        lapl.add(area);
        cur0++;
        cur1++;

        if (cur0 == size2)
          cur0 = 0;

        if (cur1 == size2)
          cur1 = 0;
      }

      cur0 = 1;
      cur1 = size2-1;
      // loop over neighbour vectors of the actual vector to compute all lavNormals and sum to tensor
      for (int j = 0; j < size2; j++) {
        rotate90(vVert[curV], vVert[link.m_data[j]], vVert[link.m_data[cur0]], e0, mid, area);
        rotate90(vVert[curV], vVert[link.m_data[j]], vVert[link.m_data[cur1]], e1, mid, area);

        area.add(e0,e1);
        area.multScalar(0.5);
        double d = area.length();

        area.normalize();

        // normalize the sum of the discrete Laplacian
        mid.copyArray(lapl);
        mid.normalize();

        // orient consistently with the vertex normal
        if (dim == 2 && vertexNormal != null
          && PdVector.dot(mid,vertexNormal[curV]) < 0 )
          mid.multScalar(-1.0);

        // en is the length of the averaged rotate90 term times its cosine to the normalized
        // Laplacian direction.
        double en = d*PdVector.dot(area, mid);

        double ca = Math.cos(angle);
        double sa = Math.sin(angle);
        // Accumulates the symmetric tensor Σ en·(cos, sin)(cos, sin)ᵀ. A single sample at angle
        // π/2 adds en to c only.
        a += ca*ca*en;
        b += sa*ca*en;
        c += sa*sa*en;
        angle += temp.m_data[j]/max_angle*2*Math.PI;

        cur0++;
        cur1++;

        if (cur0 == size2)
          cur0 = 0;

        if (cur1 == size2)
          cur1 = 0;
      }

      // diagonalize generated matrix
      compute2DEV(a, b, c, vec, eigVec0, eigVec2);
      // eigVec0 holds the eigenvector of larger eigenvalue magnitude and eigVec2 the other, each
      // scaled by its eigenvalue, so la0 ≥ la1.
      double la0 = eigVec0.length();
      double la1 = eigVec2.length();

      // for saddles of w blend the eigenvectors
      if (!isDivergence && singSet[1].m_data[i] > 1) {
        eigVec0.normalize();
        eigVec2.normalize();
        eigVec.copy(eigVec0);
        eigVec0.blend(Math.sqrt(Math.abs(la1/la0)), eigVec, 1., eigVec2);
        eigVec2.blend(-Math.sqrt(Math.abs(la1/la0)), eigVec, 1., PdVector.copyNew(eigVec2));
      }
      eigVec0.normalize();
      eigVec2.normalize();

      // calculate the angle of  e_t and the e_x-axis
      double theta = 0.;
      // theta is the angle of the unit vector from the x axis, in [0, 2π): acos of x, reflected to
      // 2π - acos when y < 0, so (0,-1) gives 3π/2. The check keeps acos away from a rounded x
      // above 1, where theta stays 0.
      if (eigVec0.m_data[0] <= 1)
        theta = Math.acos(eigVec0.m_data[0]);

      if (eigVec0.m_data[1] < 0)
        theta = -theta+2*Math.PI;

      // start direction along an edge of the first element of the star
      int step = vStar.getVertexLocInd().m_data[0];
      int s = vStar.getElement().m_data[0];
      bryDir0.copyArray(PdBaryDir.TRIANGLE_EDGE[(step+2)%3]);

      // rotate around the vertex by angle theta
      step = PwBary.rotateAtVertex(graph,s,step,bryDir0,bryDir1,new PdBary(3),theta);
      // rotateAtVertex returns the element in which the rotated direction ends. newSing is that
      // triangle, and vec expresses bryDir1 in its domain vertices.
      PiVector newSing = graph.getElement(step);

      // compute the vector which corresponds to tangential component of the vertex
      PdBaryDir.getVector(vec,bryDir1, vert[newSing.m_data[0]], vert[newSing.m_data[1]], vert[newSing.m_data[2]]);
      mid.copy(vec);
      // Arrow length is sqrt(|la0|·scaleEmblem)/redFact0, independent of the length of vec. With
      // la0 = 1e-8 and scale 1 this gives 1e-4/1e-4 = 1. It is stored at 2*i+1, the foot point of
      // segment i on the domain.
      mid.multScalar(Math.sqrt(Math.abs(la0)* m_scaleEmblem.getValue())/mid.length()/redFact0);
      dir1.setVector(2*i+1, mid);

      dir[0][i] = PdBaryDir.copyNew(bryDir1);
      index[0][i] = step;

      theta = 0.;
      if (eigVec2.m_data[0] <= 1)
        theta = Math.acos(eigVec2.m_data[0]);

      if (eigVec2.m_data[1] < 0)
        theta = -theta+2*Math.PI;

      // start direction along an edge of the first element of the star
      step = vStar.getVertexLocInd().m_data[0];
      s = vStar.getElement().m_data[0];
      bryDir0.copyArray(PdBaryDir.TRIANGLE_EDGE[(step+2)%3]);

      // rotate around the vertex by angle theta
      step = PwBary.rotateAtVertex(graph,s,step,bryDir0,bryDir1,new PdBary(3),theta);
      newSing = graph.getElement(step);

      // compute the vector which corresponds to tangential component of the vertex
      PdBaryDir.getVector(vec,bryDir1, vert[newSing.m_data[0]], vert[newSing.m_data[1]], vert[newSing.m_data[2]]);

      // scaling of vector
      mid.copy(vec);
      // Same scaling with the second eigenvalue: the length is sqrt(|la1|·scaleEmblem)/redFact0.
      mid.multScalar(Math.sqrt(Math.abs(la1)*m_scaleEmblem.getValue())/mid.length()/redFact0);
      dir2.setVector(2*i+1, mid);

      dir[1][i] = PdBaryDir.copyNew(bryDir1);
      index[1][i] = step;

      // Ellipse icons are drawn only for planar domains and only for extrema (sign -1 or 1).
      // Saddles, whose sign entry is at least 3, get none.
      if (dim < 3) {
        // visualize pathology of vector field
        int id = singSet[1].m_data[i];
        if (id <= 1 ) {

          vec.copyArray(vert[curV]);
          eigVec0.copy(dir1.getVector(2*i+1));
          eigVec2.copy(dir2.getVector(2*i+1));
          la0 = eigVec0.length();
          la1 = eigVec2.length();
          // The shorter axis is stretched by (long/short)²: with arrow lengths 2 and 1, the short
          // axis becomes 4 long. Both lengths must exceed 1e-10, otherwise the axes keep their
          // arrow lengths.
          if (la0 > 1.e-10 && la1 > 1.e-10) {
            if (la0 > la1) {
              eigVec2.multScalar(la0*la0/la1/la1);
            } else {
              eigVec0.multScalar(la1*la1/la0/la0);
            }
          }
          addEllipse(icons, icon, vert[curV], eigVec0, eigVec2, eigVec, id);
        }

      }
    }

    // Restores the graph heights saved before flattening. It has to follow the singularity loop,
    // because every rotate90 and rotateAtVertex call in that loop works on the flattened graph.
    PdVector.copy(vVert, 0, vertex, 0, n_vert);

    singularities.addVectorField(dir1);
    singularities.addVectorField(dir2);

    singularities.setGlobalVectorColor(Color.red);
    singularities.setGlobalVectorSize(3.);
    singularities.showVectorArrows(true);
  }

////////////////////////////////////////////////////////////////////
// computeSingularities (PgElementSet graph, PgPolygonSet singularities,
//                       PdVector vec, boolean onlyPoints, boolean onlySaddles)
////////////////////////////////////////////////////////////////////
  /*
     Find the critical points of a graph and represent each of them by
     a line segment from the graph down to the domain.
   */
  private PiVector[] computeSingularities(
                                PgElementSet graph,
                                PgPolygonSet singularities,
                                PdVector vec,
                                boolean onlyPoints,
                                boolean onlySaddles)
  {
    PdVector      vert[] = graph.getVertices();
    PiVector singSet[] = getZMaxMinCrit(graph, 1.e-10);
    int size = singSet[0].getSize();
    PiVector singularities2[] = new PiVector[2];

    singularities2[0] = new PiVector(size);
    singularities2[1] = new PiVector(size);

    int j = 0;
    int num = size*2;

    // Buffers are sized for every candidate first, then trimmed to the j entries the filters keep.
    singularities.setNumVertices(num);
    singularities.setNumPolygons(size);
    singularities.assurePolygonColors();
    singularities.assureVertexColors();
    singularities.setGlobalVertexSize(3.);
    singularities.showVertexColors(true);
    singularities.showPolygonColors(true);

    singularities.showVertexLabels(true);

    for (int i=0; i<size; i++) {
        String name;
        Color color;

        // Minima are red with label " -", maxima green with " +", and saddles blue, labelled with
        // their sign-change count. Extrema are kept only with onlyPoints, saddles only with
        // onlySaddles.
        if (singSet[1].m_data[i] == -1) {
          if (!onlyPoints)
            continue;
          color = Color.red;
          name = " -";
        }
        else if (singSet[1].m_data[i] == 1) {
          if (!onlyPoints)
            continue;
          color = Color.green;
          name = " +";
        }
        else {
          if (!onlySaddles)
            continue;
          color = Color.blue;
          name = " "+singSet[1].m_data[i];
        }

        singularities.setPolygonColor(j, color);
        singularities.setVertexColor(2*j, color);
        singularities.setVertexColor(2*j+1, color);

        // Each kept point becomes segment j, from its graph vertex 2*j down to 2*j+1: the same
        // point with its last coordinate set to 0.
        vec.copyArray(vert[singSet[0].m_data[i]]);
        vec.setName(name);
        singularities.setVertex(2*j, vec);

        vec.setEntry(vec.getSize()-1, 0);
        singularities.setVertex(2*j+1, vec);

        singularities.setPolygon(j, new PiVector(2*j,2*j+1));
        // The returned arrays hold vertex index and sign entry per kept segment, in segment order,
        // so entry j matches polygon j.
        singularities2[0].m_data[j] = singSet[0].m_data[i];
        singularities2[1].m_data[j] = singSet[1].m_data[i];

        j++;
    }
    singularities.setNumPolygons(j);
    singularities.setNumVertices(2*j);
    singularities2[0].setSize(j);
    singularities2[1].setSize(j);
    return singularities2;
  }

////////////////////////////////////////////////////////////////////
// addEllipse (PgPolygonSet svg, PiVector icon, PdVector m,
//             PdVector t, PdVector n, PdVector v, int id)
////////////////////////////////////////////////////////////////////
  /*
     Visualize the pathology of vector fields at singular vertices
     which corresponds to the calculated singularities.
   */
  private void addEllipse(
                         PgPolygonSet svg,
                         PiVector icon,
                         PdVector m,
                         PdVector t,
                         PdVector n,
                         PdVector v,
                         int id)
  {
    int a_num = 20;
    int num = svg.getNumVertices();
    icon.setSize(2*a_num+1);

    // Places 41 points at angles j·π/20 for j = 0..40, at m + cos·t + sin·n. The first and last
    // coincide (angles 0 and 2π), which closes the loop. Only the first two coordinates of v are
    // written.
    for (int j=0; j<2*a_num+1; j++) {
      icon.m_data[j] = num;
      num++;

      double data0 = Math.cos(j*Math.PI/a_num);
      double data1 = Math.sin(j*Math.PI/a_num);
      v.m_data[0] = m.m_data[0]+data0*t.m_data[0]+data1*n.m_data[0];
      v.m_data[1] = m.m_data[1]+data0*t.m_data[1]+data1*n.m_data[1];
      svg.addVertex(v);
    }
    svg.addPolygon(icon);

    icon.setSize(2);
    // num-1 is the point at 2π (m+t), and num-1-a_num the one at π (m-t): the axis along t.
    icon.m_data[0] =  num-1;
    icon.m_data[1] =  num-1-a_num;
    svg.addPolygon(icon);

    // num-1-a_num/2 is the point at 3π/2 (m-n), and num-1-3*a_num/2 the one at π/2 (m+n): the axis
    // along n.
    icon.m_data[0] =  num-1-a_num/2;
    icon.m_data[1] =  num-1- 3*a_num/2;
    svg.addPolygon(icon);

    Color color = Color.black;
    if (id == -1) {
      color = Color.red;
    } else if (id == 1) {
      color = Color.green;
    }

    // The three polygons just added (ellipse and two axes) share one color: red for minima, green
    // for maxima, black otherwise.
    svg.setPolygonColor(svg.getNumPolygons() - 3, color);
    svg.setPolygonColor(svg.getNumPolygons() - 2, color);
    svg.setPolygonColor(svg.getNumPolygons() - 1, color);
  }
}
