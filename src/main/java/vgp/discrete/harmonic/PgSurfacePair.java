package vgp.discrete.harmonic;

import jv.anim.PsAnimation;
import jv.anim.PsTimeEvent;
import jv.anim.PsTimeListenerIf;
import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.project.PvGeometryIf;

import jvx.geom.PnConjugate;

/** Object to store harmonic map data
 * @see PgSurfacePair_IP
 */

public class PgSurfacePair extends PgGeometry implements PsTimeListenerIf {
    /** Initial domain of map. */
    public static final int DOMAIN         = 0;
    /** Surface of map. */
    public static final int SURFACE        = 1;
    /** Conjugate surface. */
    public static final int DUAL           = 2;
    /** Conjugate conforming surface. */
    public static final int DUAL_FULL      = 3;
    /** Current associated surface. */
    public static final int ASSOCIATE      = 4;
    /** Current conforming associated surface. */
    public static final int ASSOCIATE_FULL = 5;
    /** Currently active surface. */
    public static final int CURRENT        = 6;


	/** Current geometry connected to display. */
    protected PgElementSet	m_geom;

    /** Dimension of domain. */
    protected int 			m_domainDim;
    /** Dimension of image. */
    protected int 			m_imageDim;

    /** Flat domain of map. */
    protected PgElementSet m_domain;
    /** Surface of map. */
    protected PgElementSet m_surface;
    /** Conjugate surface. */
    protected PgElementSet m_dual;
    /** Uconf geometry to store associate surface. */
    protected PgElementSet m_associate;
    /** Angel of associate. */
    protected double m_associateTime;
    /** Code of chosen surface. */
    protected int m_activeSurface;
    /** Time interval. */
    protected PsAnimation m_anim = null;


	/** Set domain, surface, conjugate or associate.
	 * @param surface surface which is added to gruop of surfaces.
	 * @param type key to set surface (DOMAIN, SURFACE, DUAL, ASSOCIATE)
	 * @see PgSurfacePair#DOMAIN
	 * @see PgSurfacePair#SURFACE
	 * @see PgSurfacePair#DUAL
	 * @see PgSurfacePair#ASSOCIATE
	 * @see PgSurfacePair#CURRENT
	 */
	public void setSurface(PgElementSet surface, int type) {
		// A null surface is ignored with a warning. DUAL and DUAL_FULL share m_dual, and both
		// associate codes share m_associate. CURRENT is only readable, never settable.
		if (surface == null) {
			PsDebug.warning("missing argument");
			return;
		}
		switch (type) {
		case DOMAIN:
			m_domain = surface;
			break;
		case SURFACE:
			m_surface = surface;
			break;
		case DUAL:
		case DUAL_FULL:
			m_dual = surface;
			break;
		case ASSOCIATE:
		case ASSOCIATE_FULL:
			m_associate = surface;
			break;
		case CURRENT:
			PsDebug.warning("CURRENT is not allowed");
			return;
		default:
			PsDebug.warning("unknown type = "+type);
			return;
		}
		// When the replaced slot is the one on display, m_geom follows it so paint draws the new
		// surface.
		if (m_activeSurface == type)
			m_geom = surface;
		// Parenting routes the surface's updates into update() below.
		surface.setParent(this);
	}

	/** Get domain, surface, conjugate or associate.
	 * @param type  key to set surface (DOMAIN, SURFACE, DUAL, ASSOCIATE)
	 * @see PgSurfacePair#DOMAIN
	 * @see PgSurfacePair#SURFACE
	 * @see PgSurfacePair#DUAL
	 * @see PgSurfacePair#ASSOCIATE
	 * @see PgSurfacePair#CURRENT
	 */
	public PgElementSet getSurface(int type) {
		// Returns null for unknown codes and for slots not yet filled.
		PgElementSet geom = null;
		switch (type) {
		case DOMAIN:
			geom = m_domain;
			break;
		case SURFACE:
			geom = m_surface;
			break;
		case DUAL:
		case DUAL_FULL:
			geom = m_dual;
			break;
		case ASSOCIATE:
		case ASSOCIATE_FULL:
			geom = m_associate;
			break;
		case CURRENT:
			geom = m_geom;
			break;
		default:
			PsDebug.warning("unknown type = "+type);
			return null;
		}
		return geom;
	}


	/** Create empty geometry.
	 */
    public PgSurfacePair(int domainDim, int imageDim) {
    	// The geometry takes the image dimension, while the domain dimension is only stored.
    	super(imageDim);
    	setTag(4);
    	m_domainDim = domainDim;
    	m_imageDim  = imageDim;

    	// init() runs only for exactly this class. Subclasses call it from their own constructor.
    	if (getClass() == PgSurfacePair.class)
          	init();
    }

	/** Do the actual drawing of geometry into display.
	 * @param display display to which geometry is added.
	 * @see jv.project.PgGeometryIf
	 */
	public void paint(PvGeometryIf display) {
		if (m_geom != null)
			m_geom.paint(display);
	}

	/** Update object due to given time event.
	 * @see PsTimeListenerIf
	 * @param event  Time event contains new time t.
	 * @return success or not
	 */
	public boolean setTime(PsTimeEvent event) {
		// compute new surface
		computeAssociate(event.getTime());
		// The event time is the blend angle. The associate is recomputed even when another surface
		// is shown, but only m_geom is refreshed.
		if (m_geom == null) {
			PsDebug.warning("missing current geometry");
			return false;
		}
		m_geom.update(null);
		return true;
	}

	/** Compute conjugate underlying flat domain if surface is conforming.
	 * @see jvx.geom.PnConjugate
	 */
	public boolean conjugateToFull()
	{
		if (m_surface == null)
			return false;
		// The returned set replaces m_dual and is parented to this pair so its updates arrive
		// here.
		m_dual = PnConjugate.conjugateToFull(m_dual, m_surface, m_domain);
		m_dual.setParent(this);
		return true;
	}

	/** Returns animation part.
	 * @return Returns animation part.
	 */
	public PsAnimation getAnimation() {
		return m_anim;
	}

	/** Set animation and connect to geometry.
	 * @param anim Animation to set.
	 */
	public void setAnimation(PsAnimation anim) {
		m_anim = anim;
	}

	/** Returns current active element set.
	 * @return Returns current active element set.
	 */
	public PgElementSet getActiveSurface() {
		return m_geom;
	}

	/** Set active surface.
	 * @param code one of the above surface codes
	 * @see #DOMAIN
	 * @see #SURFACE
	 * @see #DUAL
	 * @see #DUAL_FULL
	 * @see #ASSOCIATE
	 * @see #ASSOCIATE_FULL
	 * @see #CURRENT
	 */
	public void setActiveSurface(int code) {
		// Codes 0 to 5 also serve as item indices of the Choice in PgSurfacePair_IP, so their
		// order must match.
		m_activeSurface = code;
		m_geom = getSurface(m_activeSurface);
	}

	/** Update object due to update event of surface.
	 * @see PsUpdateIf
	 * @param event  Update event contains descriptor of changed geometry.
	 * @return Returns success or not.
	 */
	public boolean update(Object event) {
		if (m_surface == event) {
			// A change of the surface recomputes whatever view depends on it and then updates that
			// view. The associate views need the conjugate first and are reblended at the last
			// angle.
			if (m_activeSurface == DUAL) {
				conjugate();
				m_dual.update(m_dual);
				return true;
			} else if (m_activeSurface == DUAL_FULL) {
				conjugateToFull();
				m_dual.update(m_dual);
				return true;
			} else if (m_activeSurface == ASSOCIATE) {
				conjugate();
				computeAssociate(m_associateTime);
				m_associate.update(m_associate);
				return true;
			} else if (m_activeSurface == ASSOCIATE_FULL) {
				conjugateToFull();
				computeAssociate(m_associateTime);
				m_associate.update(m_associate);
				return true;
			} else {
				return super.update(this);
			}
		} else if (m_dual == event) {
			// Changes of the other members are passed on as changes of the pair itself.
			return super.update(this);
		} else if (m_domain == event) {
			return super.update(this);
		} else if (m_associate == event) {
			return super.update(this);
		} else
			return super.update(event);
	}



	/** Compute associate by certain rotation of the domain compared to surface.
	 * @param angle Angle of deformation.
	 * @return Returns success or not.
	 */
	public boolean computeAssociate(double angle) {
		// The conjugate must have been computed before an associate can be blended.
		if (m_surface == null || m_dual == null) {
			PsDebug.error("missing surface pair", this);
			return false;
		}
		// Missing sets are created lazily with the surface's vertex dimension. If the new set is
		// the active view, m_geom points to it.
		if (m_associate == null) {
			m_associate = new PgElementSet(m_surface.getDimOfVertices());
			m_associate.setName("Associate of "+m_surface.getName());
			m_associate.setParent(this);
			if (m_activeSurface == ASSOCIATE || m_activeSurface == ASSOCIATE_FULL)
				m_geom = m_associate;
		}
		if (m_domain == null) {
			m_domain = new PgElementSet(m_surface.getDimOfVertices());
			m_domain.setName("Domain of "+m_surface.getName());
			m_domain.setParent(this);
			if (m_activeSurface == DOMAIN)
				m_geom = m_domain;
		}

		// A snapshot of the surface, so the conforming changes below can be undone after blending.
		PgElementSet save = (PgElementSet)m_surface.clone();
		if (m_activeSurface == ASSOCIATE) {
			PnConjugate.makeNonConforming(m_surface);
			PnConjugate.makeNonConforming(m_dual);
		} else if (m_activeSurface == ASSOCIATE_FULL)
			PnConjugate.makeConformingToFull(m_surface);

		// cos/sin blend: angle 0 gives the surface, PI/2 (cos 0, sin 1) gives the dual, and PI
		// gives the surface negated.
		m_associate.blend(Math.cos(angle), m_surface, Math.sin(angle), m_dual);
		m_associateTime = angle;
		// Restores the surface from the snapshot, so the conforming changes never persist.
		m_surface.copy(save);
		return true;
	}

	/** Compute conjugate surface.
	 * @see jvx.geom.PnConjugate
	 */
	public boolean conjugate()
	{
		if (m_surface == null)
			return false;
		m_dual = PnConjugate.conjugate(m_dual, m_surface, m_domain);
		m_dual.setParent(this);
		return true;
	}

	////////////////////////////////////////////
	// UTILS

	/** Returns whether there is animation.
	  * @return whether there is an animation.
	  */
	public boolean hasAnimation() {
		if (m_anim != null)
			return true;
		else
			return false;
	}

	/** Check members.
	  */
	public void init() {
		super.init();
		// m_surface is still null at construction, so m_geom stays null until a SURFACE set is
		// stored.
		setActiveSurface(SURFACE);
		m_associateTime = 0.;
	}
}
