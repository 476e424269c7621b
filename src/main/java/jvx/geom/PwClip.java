package jvx.geom;

import jv.object.PsConfig;

/**
 * Clip an element set at the level set of a function: the part where the function is not below
 * the level is kept. The cut is that of PwIntersectWithFunction; each change of the function or
 * the level clips the original geometry again.
 */
public class PwClip extends PwIntersectWithFunction {

	/** Create a clipping workshop with the sphere function. */
	public PwClip() {
		super();
		setName(PsConfig.getMessage(51015));
		if (getClass() == PwClip.class)
			init();
	}

	/** A change of the function or level, or update(this), cuts and clips again. */
	public boolean update(Object event) {
		if (event == this || event == m_level || event == m_function) {
			if (m_geom == null)
				return true;
			// The superclass cuts and computes new level bounds for a new function.
			super.update(event);
			clipAtFunction(true);
			return m_geom.update(m_geom);
		}
		return super.update(event);
	}
}
