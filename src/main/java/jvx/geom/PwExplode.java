package jvx.geom;

import jv.anim.PsAnimation;
import jv.anim.PsTimeEvent;
import jv.anim.PsTimeListenerIf;
import jv.geom.PgElementSet;
import jv.number.PuDouble;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;

import jvx.project.PjWorkshop;

/**
 * Workshop exploding an element set: the elements come apart and fly along their normals with
 * the speed, turn about an axis in their plane with the rotation speed, and fall in -z with the
 * gravity. An animation drives the time; the explosion at each time is computed from the
 * geometry as it was given.
 *
 * @see jvx.geom.PwExplode_IP
 */
public class PwExplode extends PjWorkshop implements PsTimeListenerIf {

	/** Length of the explosion in time units of the animation. */
	protected static final double MAX_TIME = 10.;

	/** Distance per time unit along the normals. */
	protected PuDouble m_speed;
	/** Angle in radians per time unit about an axis in each element. */
	protected PuDouble m_rotation;
	/** Acceleration in -z. */
	protected PuDouble m_gravity;
	/** Animation driving the explosion. */
	protected PsAnimation m_anim;
	/** Element set as it was given, with unit element normals. */
	protected PgElementSet m_original;

	/** Create the workshop with its animation. */
	public PwExplode() {
		super(PsConfig.getMessage(51023));
		m_speed = new PuDouble("Speed", this);
		m_rotation = new PuDouble("Rotation Speed", this);
		m_gravity = new PuDouble("Gravity", this);
		m_anim = new PsAnimation();
		m_anim.setName(getName());
		m_anim.setTimeInterval(0., MAX_TIME, 0.1, 1.);
		m_anim.addTimeListener(this);
		if (getClass() == PwExplode.class)
			init();
	}

	/** Set the default speed, rotation and gravity, scaled by the size of the geometry. */
	public void init() {
		super.init();
		double diam = getOriginalDiameter();
		m_speed.setDefBounds(0., diam, diam / 100., diam / 10.);
		m_speed.setDefValue(diam / 20.);
		m_speed.init();
		m_rotation.setDefBounds(0., 2., 0.01, 0.1);
		m_rotation.setDefValue(0.3);
		m_rotation.init();
		m_gravity.setDefBounds(0., diam / 10., diam / 1000., diam / 100.);
		m_gravity.setDefValue(diam / 200.);
		m_gravity.init();
	}

	/** Set the element set to explode; its present state is kept to compute from and to restore. */
	public void setGeometry(PgGeometry geom) {
		if (!(geom instanceof PgElementSet)) {
			PsDebug.warning("geometry is not an element set");
			return;
		}
		super.setGeometry(geom);
		if (m_geomSave == null)
			m_geomSave = (PgGeometry)geom.clone();
		m_original = (PgElementSet)geom.clone();
		m_original.makeElementNormals();
		init();
	}

	/** Diameter of the element set as it was given, 1 if there is none or it is a point. */
	protected double getOriginalDiameter() {
		return m_original != null && m_original.getDiameter() > 0. ? m_original.getDiameter() : 1.;
	}

	/** Stop the animation and show the geometry at time zero, the elements apart but in place. */
	public void reset() {
		m_anim.stop();
		m_anim.setTime(m_anim.getMinTime());
	}

	/** Set the speed along the normals. */
	public void setSpeed(double speed) {
		m_speed.setValue(speed);
	}

	/** Set the rotation speed in radians per time unit. */
	public void setRotationSpeed(double speed) {
		m_rotation.setValue(speed);
	}

	/** Set the gravity. */
	public void setGravity(double gravity) {
		m_gravity.setValue(gravity);
	}

	/** Let the animation stop at the end of the explosion, or start it again and again. */
	public void runOnce(boolean flag) {
		m_anim.setRepeat(flag ? 0 : -1);
	}

	/** Get the animation driving the explosion. */
	public PsAnimation getAnimation() {
		return m_anim;
	}

	/** Set the animation driving the explosion. */
	public void setAnimation(PsAnimation anim) {
		m_anim = anim;
	}

	/** Show the explosion at the time of the event. */
	public boolean setTime(PsTimeEvent event) {
		if (m_geom == null || m_original == null)
			return true;
		explode(event.getTime());
		m_geom.update(m_geom);
		return true;
	}

	/** Redraw the explosion at the current time when a parameter moves. */
	public boolean update(Object event) {
		if (event == m_speed || event == m_rotation || event == m_gravity) {
			if (m_geom != null && m_original != null)
				explode(m_anim.getTime());
			return super.update(null);
		}
		return super.update(event);
	}

	/** Stop the animation, then restore the geometry and close. */
	public void cancel() {
		m_anim.stop();
		super.cancel();
	}

	/** Stop the animation and close. */
	public void close() {
		m_anim.stop();
		super.close();
	}

	/** Set the geometry to the exploded original at the given time. */
	protected void explode(double time) {
		PgElementSet geom = (PgElementSet)m_geom;
		int noe = m_original.getNumElements();
		// The elements get vertices of their own once; then only the positions change.
		if (geom.getNumElements() != noe || geom.getNumVertices() != splitNumVertices(m_original))
			geom.copy(splitElements(m_original));
		int dim = m_original.getDimOfVertices();
		double dist = m_speed.getValue() * time;
		double angle = m_rotation.getValue() * time;
		double fall = .5 * m_gravity.getValue() * time * time;
		for (int e = 0, v = 0; e < noe; e++) {
			int[] el = m_original.getElement(e).m_data;
			int n = el.length;
			double[] c = new double[dim];
			for (int j = 0; j < n; j++)
				for (int d = 0; d < dim; d++)
					c[d] += m_original.getVertex(el[j]).m_data[d] / n;
			double[] normal = m_original.hasElementNormals() ? m_original.getElementNormal(e).m_data : new double[0];
			// Axis of rotation: the first edge of the element.
			double[] axis = new double[3];
			if (dim >= 3) {
				for (int d = 0; d < 3; d++)
					axis[d] = m_original.getVertex(el[1 % n]).m_data[d] - m_original.getVertex(el[0]).m_data[d];
				double len = Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
				for (int d = 0; d < 3 && len > 0.; d++)
					axis[d] /= len;
			}
			double cs = Math.cos(angle), sn = Math.sin(angle);
			for (int j = 0; j < n; j++, v++) {
				double[] p = m_original.getVertex(el[j]).m_data, q = geom.getVertex(v).m_data;
				for (int d = 0; d < dim; d++)
					q[d] = p[d] - c[d];
				if (dim >= 3) {
					// Rodrigues rotation of q about the axis.
					double ad = axis[0] * q[0] + axis[1] * q[1] + axis[2] * q[2];
					double[] x = {axis[1] * q[2] - axis[2] * q[1], axis[2] * q[0] - axis[0] * q[2], axis[0] * q[1] - axis[1] * q[0]};
					for (int d = 0; d < 3; d++)
						q[d] = q[d] * cs + x[d] * sn + axis[d] * ad * (1. - cs);
				}
				for (int d = 0; d < dim; d++)
					q[d] += c[d] + dist * (d < normal.length ? normal[d] : 0.);
				q[Math.min(2, dim - 1)] -= fall;
			}
		}
	}

	/** Number of vertices of the elements of a set counted in each element. */
	private static int splitNumVertices(PgElementSet original) {
		int nov = 0;
		for (int e = 0; e < original.getNumElements(); e++)
			nov += original.getElement(e).getSize();
		return nov;
	}

	/**
	 * New element set of the elements of a set, each with vertices of its own at its corners, with
	 * the element colours.
	 */
	static PgElementSet splitElements(PgElementSet original) {
		int noe = original.getNumElements();
		PgElementSet parts = new PgElementSet(original.getDimOfVertices());
		parts.setNumVertices(splitNumVertices(original));
		parts.setNumElements(noe);
		if (original.hasElementColors())
			parts.assureElementColors();
		for (int e = 0, v = 0; e < noe; e++) {
			int[] el = original.getElement(e).m_data;
			int[] nel = new int[el.length];
			for (int j = 0; j < el.length; j++, v++) {
				nel[j] = v;
				parts.getVertex(v).copy(original.getVertex(el[j]));
			}
			parts.getElement(e).m_data = nel;
			if (original.hasElementColors())
				parts.setElementColor(e, original.getElementColor(e));
		}
		parts.assureDimOfElements();
		parts.makeNeighbour();
		parts.showElementColors(original.hasElementColors());
		parts.showBoundaries(false);
		return parts;
	}
}
