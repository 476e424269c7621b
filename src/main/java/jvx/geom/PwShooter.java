package jvx.geom;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygon;
import jv.geom.PgVectorField;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;
import jv.vecmath.PdBary;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
  * The shooter workshop shoots at randomly placed hidden balls in 3D models.
  */
public class PwShooter extends PjWorkshop implements Runnable {


	/**
	  * The number of games played.
	  */
	protected int m_numGames = 0;
	/**
	  * The number of shots needed so far.
	  */
	protected int m_shots = 0;
	/**
	  * The number of times you peeked inside to find the target.
	  */
	protected int m_peeks = 0;
	/**
	  * The geometry as an element set. We don't use super.m_geom since there
	  * the generic base class PgGeometry is hold.
	  */
	protected PgElementSet m_elemSet = null;
	/**
	  * The old transparency of the original geometry before it was 
	  * made slightly transparent.
	  */
	protected double m_transparency = 0;
	/**
	  * Was the old geometry using transparency?
	  */
	protected boolean m_transparent = false;
	/**
	  * The initial displayed point where we shoot from.
	  */
	protected PgPointSet m_start = null;
	/**
	  * A flag signaling whether the starting point is in the display.
	  */
	protected boolean m_startInDisplay = false;
	/**
	  * The element index the starting point is on.
	  */
	protected int m_startElem = 0;
	/**
	  * The barycentric coordinates on that element for the current shooting position.
	  */
	protected PdBary m_startBary = null;
	/**
	  * The enemy ball as an element set. 
	  */
	protected PgElementSet m_sphere = null;
	/**
	  * A flag signaling whether the enemy ball is in the display.
	  */
	protected boolean m_sphereInDisplay = false;
	/**
	  * The element index the enemy is on.
	  */
	protected int m_sphereElem = 0;
	/**
	  * The barycentric coordinates on that element for the enemies position.
	  */
	protected PdBary m_sphereBary = null;
	/**
	  * Radius of the enemy ball.
	  */
	protected double m_sphereRadius = 0.05;
	/**
	  * Number of divisions on the enemy ball. 
	  * This is parallel to the latitude or meridian of a 
	  * round sphere. 
	  */
	protected int m_sphereDiscr = 8;
	/**
	  * An explode effect for an enemy hit.
	  */
	protected PwExplode m_expl;
	/**
	  * A barycentric vector on the triangle in direction of the shot.
	  */
	protected PdBaryDir m_dir = null;
	
	/**
	  * A vector field showing the shooting direction at the starting point.
	  */
	protected PgVectorField m_vf;
	/**
	  * The rotation angle in degrees.
	  */	
	protected PuInteger m_angle = new PuInteger("", this);
	/**
	  * The distance between the starting point and the enemy.
	  */
	protected PuDouble m_dist = new PuDouble("", null);
	/**
	  * The path of the last shot.
	  */
	protected PgPolygon m_shot = null;

	/* ---- Constructors ---- */

	/** 
	  * Default constructor.
	  */
	public PwShooter() {
		super(PsConfig.getMessage(51069));

    	if  (getClass() == PwShooter.class) init();
	}


	/* ---- Instance methods ---- */

  	/**
	  * Create randomly generated barycentric coordinates.
	  */
  	private PdBary randomBary() {
		// t is the first coordinate, and s splits the remaining 1-t between the other two, so the
		// entries sum to 1 and none is negative. For example, t=0.5 and s=0.4 give (0.5, 0.2,
		// 0.3).
		PdBary bary = new PdBary(3);
		double t = Math.random();
		bary.setEntry(0, t);
		double s = Math.random();
		bary.setEntry(1, s*(1-t));
		bary.setEntry(2, (1-s)*(1-t));
		bary.validate();
		return bary;
	}

	/**
	  * Compute the current vector from the angle and store it
	  * in the vector field of the starting point.
	  */
 	private synchronized void computeVector() {
	
		if (m_elemSet == null) return;

		// Set up the vector anyway.		
		m_dir.m_data[0] = 1;
		// The direction (1,-1,0) has components summing to zero, so it is a direction in the
		// triangle's plane rather than a point. It is rebuilt on every call, so the rotation
		// always starts from the same reference.
		m_dir.m_data[1] = -1;
		m_dir.m_data[2] = 0;

		// Rotate rotation vector by current angle. 
		PwBary.rotateInElement(
			m_elemSet, 
			m_startElem, 
			m_dir, 
			m_angle.getValue()/180.0*Math.PI, 
			m_dir,
			true
		);

		// Scale to same as initial unity length.
		PdVector vec = new PdVector(m_elemSet.getDimOfVertices());
		PdVector[] vertices = m_elemSet.getVertices();
		PiVector elem = m_elemSet.getElement(m_startElem);
		double scale = PwBary.norm(
			m_elemSet, 
			m_startElem, 
			m_dir,
			true
		);
		// Normalizes to unit length. A zero norm leaves the vector unscaled, which avoids dividing
		// by zero.
		if (scale > 0) m_dir.multScalar(1 / scale);
		
		// Display result on triangle.
		PdBaryDir.getVector(
			vec,
			m_dir,
			vertices[elem.m_data[0]],
			vertices[elem.m_data[1]],
			vertices[elem.m_data[2]]
		);

		// Index 0 is the single vertex of the starting point set.
		m_vf.setVector(0,vec);
	}

	
	/**
	  * Lets the enemy ball explode and starts a new game
	  * once the animation has finished.
	  */
	protected void endGame() {
		// Without a geometry there is no game: the count taken off for a new game is put back and
		// the update enables the new game button again.
		if (m_elemSet == null) {
			m_numGames++;
			update(this);
			return;
		}
		// Build Explosion
		m_expl = new PwExplode();
		m_expl.setGeometry(m_sphere);
		m_expl.setDisplay(getDisplay());
		m_expl.setGravity(0);
		// The explosion speed scales with the model, at 10% of its diameter: a diameter of 2 gives
		// speed 0.2.
		double size = m_elemSet.getDiameter();
		m_expl.setRotationSpeed(0.5);
		m_expl.setSpeed(size*0.1);
		m_expl.runOnce(false);
		m_expl.reset();
		// A repeat count of 0 lets the animation end, which is what stops the polling loop in run.
		m_expl.getAnimation().setRepeat(0);
	
		// Waiting for the explosion happens on a separate thread, so the caller is not blocked by
		// the one-second sleeps.
		new Thread(this).start();
	}

	/**
	  * Starts a new game by putting the starting point at a random 
	  * position and generating a new position for the enemy.
	  * It is synchronized with computeVector and removeGeometry, as the explosion thread calls it.
	  */
	protected synchronized void startGame() {

		if (m_geom == null) return;

		m_numGames++;
		// New game started.
		PdVector[] vertices = m_elemSet.getVertices();
		int numElements = m_elemSet.getNumElements();
		// The index lies in [0, numElements), because Math.random is below 1.
		m_startElem = (int) (Math.random()*numElements);
		m_startBary = randomBary();
		PiVector elem = m_elemSet.getElement(m_startElem);
		PdVector vec = new PdVector(m_elemSet.getDimOfVertices());

		// Compute start position
		PdBary.getVertex(
			vec,
			m_startBary,
			vertices[elem.m_data[0]],
			vertices[elem.m_data[1]],
			vertices[elem.m_data[2]]
		);

		m_start.setVertex(0,vec);

		// Initialize rotation vector.
		m_dir = new PdBaryDir(3);
	
		// Compute enemy position
		m_sphereElem = (int) (Math.random()*numElements);
		m_sphereBary = randomBary();
		elem = m_elemSet.getElement(m_sphereElem);
		PdBary.getVertex(
			vec,
			m_sphereBary,
			vertices[elem.m_data[0]],
			vertices[elem.m_data[1]],
			vertices[elem.m_data[2]]
		);

		// compute sphere geometry.
		double r = m_sphereRadius;
		int nu = m_sphereDiscr;
		int nv = m_sphereDiscr;
		// The ball is built first and then translated to the enemy position computed above.
		m_sphere.computeSphere(nu, nv, r);
		m_sphere.translate(vec);
		// The ball stays hidden until a peek or a hit shows it.
		m_sphere.setVisible(false);
		m_sphere.update(null);

		// update(m_angle) recomputes the shooting vector for the new start element. update(this)
		// lets listeners such as the panel refresh the counters.
		update(m_angle);
		update(this);
	}


  	/**
	  * Add all the needed stuff to the display.
	  */
  	private void addToDisplay() {
		// The flags keep a geometry from being added to the display twice.
		if (m_start != null && m_display != null && !m_startInDisplay){
			m_display.addGeometry(m_start);
			m_startInDisplay = true;
		}
		if (m_sphere != null && m_display != null && !m_sphereInDisplay) {
			m_display.addGeometry(m_sphere);
			m_sphereInDisplay = true;
		}
  	}
  	/**
	  * Remove all the needed stuff from the display.
	  */
  	private void removeFromDisplay() {
		if (m_start != null && m_display != null && m_startInDisplay){
			m_display.removeGeometry(m_start);
			m_startInDisplay = false;
		}
		if (m_sphere != null && m_display != null && m_sphereInDisplay) {
			m_display.removeGeometry(m_sphere);
			m_sphereInDisplay = false;
		}
		if (m_shot != null && m_display != null)
			m_display.removeGeometry(m_shot);
  	}

	/**
	  * Set the display and show the workshop geometries in it.
	  */
	public void setDisplay(PvDisplayIf pdi) {
		// Geometries are removed from the old display before switching to the new one.
		removeFromDisplay();
		super.setDisplay(pdi);
		if (pdi == null) {
			PsDebug.warning("missing display");
			return;
		}
		addToDisplay();
	}
	
  	/**
	  * Reset the workshop.
	  */
  	public void reset() {
		// Set to -1 because startGame increments the count first, so the count reads 0 after a
		// reset.
		m_numGames = -1;
		m_shots = 0;
		m_peeks = 0;
		startGame();
   }

	/* ---- Interface PgGeometryIf ---- */

	/**
	  * Receives your target. This is the implementation 
	  * for the PgGeometryIf interface.
	  * The triangulated geometry is shown transparently while playing.
	  */
	public void setGeometry(PgGeometry geometry) {
		if (geometry == null) return;
		if (!(geometry instanceof PgElementSet)){
			PsDebug.warning("geometry is no element set - aborting");
			return;
		}
		// A rejected geometry leaves m_elemSet as it was.
		if (((PgElementSet) geometry).getDimOfElements() != 3) {
			PsDebug.warning("geometry is not triangulated - aborting");
			return;
		}
		m_elemSet = (PgElementSet) geometry;

		// Set geometry and remember old transparency settings.
		super.setGeometry(geometry);
		// The old transparency settings are saved here and restored in removeGeometry.
		m_transparency = m_elemSet.getTransparency();
		m_transparent = m_elemSet.isShowingTransparency();
		m_elemSet.setTransparency(0.4);
		m_elemSet.showTransparency(true);
		m_elemSet.update(null);

		// Generate Starting point	and vector field.
		removeFromDisplay();
		int dimv = m_elemSet.getDimOfVertices();
		m_start = new PgPointSet(dimv);
		m_start.setName(PsConfig.getMessage(45045));
		m_start.setNumVertices(1);
		m_start.setGlobalVertexSize(3.0);
		m_start.showVectorArrows(true);
		
		
		m_vf = new PgVectorField(dimv);
		m_vf.setGeometry(m_start);
		m_start.addVectorField(m_vf);
		m_vf.update(m_vf);
			
		
		// Generate sphere. We just allocate here, the sphere
		// is computed when a game starts.
		m_sphere = new PgElementSet(dimv);
		m_sphere.setName(PsConfig.getMessage(45046));

		addToDisplay();
		// reset starts the first game on the new geometry.
		reset();
	}


	/** 
	  * Update method called by engine and workshop user interface.
	  */
	public boolean update(Object event) {
		if (event == m_angle){
			computeVector();
			if (m_elemSet != null){
				m_vf.update(null);
				m_elemSet.update(null);
			}
			return super.update(null);
		}
		// else
		return super.update(event);
	}

	/**
	  * Shoots along the geodesic from the starting point in the shooting direction
	  * for the length of the distance slider, and counts the shot. A shot passing
	  * the enemy ball within its radius ends the game.
	  */
	public void shoot() {
		if (m_elemSet == null || m_dir == null) return;
		m_shots++;
		if (m_shot == null) {
			m_shot = new PgPolygon(m_elemSet.getDimOfVertices());
			m_shot.setName(PsConfig.getMessage(54183));
		}
		PgPolygonOnElementSet geodesic = new PgPolygonOnElementSet(m_elemSet);
		geodesic.exp(m_startElem, m_startBary, m_dir, m_dist.getValue(), m_shot);
		if (m_display != null && !m_display.containsGeometry(m_shot))
			m_display.addGeometry(m_shot);
		m_shot.update(m_shot);

		// Centre of the enemy ball.
		PdVector[] vertices = m_elemSet.getVertices();
		PiVector elem = m_elemSet.getElement(m_sphereElem);
		PdVector pos = new PdVector(m_elemSet.getDimOfVertices());
		PdBary.getVertex(pos, m_sphereBary,
			vertices[elem.m_data[0]], vertices[elem.m_data[1]], vertices[elem.m_data[2]]);
		boolean hit = false;
		for (int i = 0; i < m_shot.getNumVertices() && !hit; i++) {
			PdVector a = m_shot.getVertex(i);
			PdVector b = m_shot.getVertex(Math.min(i + 1, m_shot.getNumVertices() - 1));
			// Distance of the centre from the segment from a to b.
			double len2 = PdVector.sqrDist(a, b);
			double t = 0.;
			if (len2 > 0.)
				t = Math.max(0., Math.min(1., (PdVector.dot(pos, b) - PdVector.dot(pos, a)
					- PdVector.dot(a, b) + PdVector.dot(a, a)) / len2));
			PdVector p = PdVector.blendNew(1. - t, a, t, b);
			hit = PdVector.dist(p, pos) <= m_sphereRadius;
		}
		update(this);
		if (hit) {
			m_sphere.setVisible(true);
			m_sphere.update(null);
			endGame();
		}
	}

	/**
	  * Shows the enemy ball for a moment and counts the peek.
	  */
	public void peek() {
		if (m_sphere == null) return;
		m_peeks++;
		m_sphere.setVisible(true);
		m_sphere.update(null);
		update(this);
		new Thread() {
			public void run() {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
				m_sphere.setVisible(false);
				m_sphere.update(null);
			}
		}.start();
	}

	/* ---- Runnable interface ---- */
	public void run() {
		// Polls once a second until the explosion stops, then starts a new game. An interruption
		// ends the wait early but still starts a game.
		m_expl.getAnimation().start();
		try {
			do {
				Thread.sleep(1000);
			} while (m_expl.getAnimation().isRunning());
		} catch (InterruptedException e) {;
		}
		startGame();
	}


	/**
	  * Here we set names and bounds of the angle and distance controls.
      */
	public void init() {
		super.init();
		m_angle.setName(PsConfig.getMessage(54179));
		m_dist.setName(PsConfig.getMessage(54054));
		// The angle ranges from 0 to 360 degrees and is converted to radians in computeVector.
		m_angle.setDefBounds(0, 360, 1, 5);
		m_angle.setDefValue(0);
		m_angle.init();
		m_dist.setDefBounds(0, 1000, 0.5, 10);
		m_dist.setDefValue(1);
		m_dist.init();
	}


	public synchronized void removeGeometry() {
		// Puts back the transparency the geometry had before the game.
		removeFromDisplay();
		if (m_elemSet != null){
			m_elemSet.setTransparency(m_transparency);
			m_elemSet.showTransparency(m_transparent);
			m_elemSet.update(null);
		}
		m_elemSet = null;
		super.removeGeometry();
	}

	
}
