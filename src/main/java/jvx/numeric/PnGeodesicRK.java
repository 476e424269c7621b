package jvx.numeric;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.vecmath.PdBary;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PiVector;

import jvx.geom.PgPolygonOnElementSet;
import jvx.geom.PgVertexStar;
import jvx.geom.PwBary;

/**
 * Class PnGeodesicRK calculates a geodesic on a triangulated surface with a given initial direction and a stepsize h.
 * <p>
 * The direction field y' = f(x,y) evaluated by eval() is integrated by a 4-stage 4th order Runge Kutta.
 * If m_fast = true, the forward Euler method is being evaluated.
 */
public class PnGeodesicRK extends PsObject {

	/** Threshold below which a direction counts as zero. */
	private static final double			EPSILON = 1e-10;

	protected PgElementSet				m_geom;
	/**
	 * If fast then use first order Runge-Kutta otherwise use fourth.
	 * Default is fourth order.
	 */
	protected boolean						m_fast = false;
	
	/**
	 * Set by setGeometry, handed to the first norm call of the next Runge-Kutta step and then
	 * cleared.
	 */
	private boolean						m_recalc = false;

	// Directions of the Runge-Kutta stages
	private PdBaryDir[]					yorig = new PdBaryDir[3];
	/**
	 * y holds the four stage directions in the start element; yorig holds the field at the three
	 * stage end points before it is carried back.
	 */
	private PdBaryDir[]					y = new PdBaryDir[4];
	private PgPolygonOnElementSet		m_geod;
	private PgPolygonOnElementSet		m_geod2;
	private PdBary						m_pos;
	private int							m_elem;
	protected PgPolygonOnElementSet		m_outpoly;
	private PdBaryDir					m_dir;
	private double						m_h;
	protected double					m_lastLength=0.;
	
	/**
	 * if set, invert the direction
	 */
	protected boolean					m_bInvert = false;

	/**
	 * Scratch position and direction for the stage walks, reused across steps.
	 */
	private PdBaryDir 					m_rkNextDir  = new PdBaryDir(3);
	private PdBary 						m_rkNextPos = new PdBary(3);

	
	/** Initializes the path at the given element and position. */
	public boolean prepareSolve(PgPolygonOnElementSet outpoly, int elem, PdBary pos, double h) {
		if (outpoly == null) {
			PsDebug.warning("Missing output polygon.");
			return false;
		}
		if (pos == null) {
			PsDebug.warning("Missing initial coordinates.");
			return false;
		}
		if (m_geom == null) {
			PsDebug.warning("Missing geometry.");
			return false;
		}
		if (elem < 0 || elem >= m_geom.getNumElements()) {
			PsDebug.warning("Invalid initial element.");
			return false;
		}
		// Output restarts with the single start point; the step polygon is emptied and the
		// direction zeroed, so the first direction comes from eval alone.
		m_elem = elem;
		m_pos.copy(pos);
		m_outpoly = outpoly;
		m_outpoly.setNumVertices(1);
		m_outpoly.setVertex(0, m_elem, m_pos);
		m_geod2.setNumVertices(0);
		m_h = h;
		setZero(m_dir);
		return true;
	}

	/** 
	 * invert direction
	 */
	public void setInvertDirection(boolean bInvert) {
		m_bInvert = bInvert;
	}
	
	public boolean getInvertDirection() {
		return m_bInvert;
	}
	
	/**
	 * Constructor: pass geometry
	 * @param geom surface on which geodesics are computed
	 */
	public PnGeodesicRK(PgElementSet geom) {
		setGeometry(geom);
		for (int i=0; i<4; i++) {
			y[i]=new PdBaryDir(3);
		}
		for (int i=0; i<3; i++) {
			yorig[i]=new PdBaryDir(3);
		}
		m_pos=new PdBary(3);
		m_dir=new PdBaryDir(3);
	}

	/**
	 * setFourthOrder and setFirstOrder both write m_fast, so the last call decides.
	 */
	public void setFourthOrder(boolean bFourthOrder) {
		m_fast = !bFourthOrder;
	}

	

	/**
	 * function rungeKutta performs one Runge-Kutta step with stepsize stepsize
	 * staring with barycentric position and direction
	 * @param element the element in which the geodesic lies
	 * @param barys the current position withing the element
	 * @param vec the current direction on the element <br>
	 *  On entry vec is the initial direction, on return vec is the direction at the end <br>
	 *  The  baryDir data of vec is used as local variable
	 * @param stepsize step size
	 * @return the index of the new element on which the new point X1 lies, or -1 on failure
	 */
	protected int rungeKutta(int element, PdBary barys,
				PdBaryDir vec, double stepsize) {
		y[0].copy(vec);
		eval(element, barys, y[0]);
		int tmpElem = element;
		int tmpVert = PwBary.liesOnVertex(barys);
		int vertex = tmpVert;
		// Starting on a vertex, the field must point into this element, otherwise the step fails.
		if (vertex!=-1 && !PwBary.showsIntoElement(y[0], vertex)) {
			PsDebug.warning("Direction must show into the element.");
			PsDebug.warning(y[0].toString()+"\n"+barys.toString());
			return -1;
		}
		
		double lOriginal = 1.;
		if (m_fast) {
			vec.copy(y[0]);
		} else {
			// standard 4th order Runge Kutta
			double stepsize1;
			double length = PwBary.norm(m_geom, element, y[0], m_recalc);
			m_recalc = false;
			lOriginal = length;
			// A vanishing start direction ends the step with -1.
			if (lOriginal < EPSILON)
				return -1;
			m_rkNextDir.copy(y[0]);
			m_rkNextPos.copy(barys);
			tmpElem = element;
			int i = 1;
			// Stages 1 to 3 each walk a geodesic from m_rkNextPos along the previous stage
			// direction: half a step for stages 1 and 2, a full step for stage 3.
			do {
				// Once a stage direction has vanished, the later stages are zero.
				if (length < EPSILON) {
					int j = 0;
					do
						y[i].m_data[j] = 0;
					while (++j < 3);
				} else {
					if (i != 3) {
						stepsize1 = stepsize / 2.;
					} else {
						stepsize1 = stepsize;
					}
					PdBaryDir geo = m_geod.exp(tmpElem, m_rkNextPos, m_rkNextDir, stepsize1, null);
					if (geo == null) {
						PsDebug.warning("Geodesic not valid.");
						vec.copy(y[0]);
						return -1;
						
					} else {
						int lastC = m_geod.getNumVertices()-1;
						// A walk with fewer than two polygon vertices made no progress; vec is
						// restored to the start field and the step fails.
						if (lastC<1) {
							vec.copy(y[0]);
							return -1;
						}
						PdBary lastB = m_geod.getBary(lastC);
						int elemInd = m_geod.getElemInd(lastC);
						yorig[i-1].copy(geo);
						eval(elemInd, lastB, yorig[i-1]);
						double length2 = PwBary.norm(m_geom, elemInd, yorig[i-1], false);
						double angle = 0;
						// An angle is only needed when the walk left the element or started on a
						// vertex, and the field at the end point is not near zero.
						if ((elemInd!=element || vertex!=-1) && length2>=EPSILON) {
							angle = PwBary.getOrientedAngle(m_geom, elemInd, geo, yorig[i-1], false);
						}
						if (elemInd != element) {
							// The end-point field is carried back by rotating the previous stage
							// direction in the start element and rescaling it to the new length;
							// lengths 2 then 3 scale by 1.5.
							PwBary.rotateInElement(m_geom, element, y[i-1], angle, y[i], false);
							if (length<EPSILON) {
								y[i].multScalar(0);
							} else {
								y[i].multScalar(length2/length);
								length=length2;
							}
						} else if (length<EPSILON) {
							// same element, but input vector zero
							y[i].multScalar(0);
						} else {
							// End point still in the start element: its field value is used as is.
							y[i].copy(yorig[i-1]);
							length=length2;
						}
						// From a vertex, the next walk direction is rotated about the vertex and
						// may start in another element.
						if (vertex!=-1) {
							tmpElem = PwBary.rotateAtVertex(m_geom, tmpElem, vertex,
									m_rkNextDir, m_rkNextDir, m_rkNextPos, angle);
							vertex = PwBary.liesOnVertex(m_rkNextPos);
						} else {
							// same tmpElem, barys not on a vertex;
							m_rkNextDir.copy(y[i]);
						}
					} // upper geo!=null
				} // upper length small
			} while (++i < 4);
			int j = 0;
			do {
				// Classical weights 1/6, 2/6, 2/6, 1/6; four equal stage values v average to v.
				vec.m_data[j] = 1. / 6. * (y[0].m_data[j] + 2. * y[1].m_data[j] + 2. * y[2].m_data[j] + y[3].m_data[j]);
			} while (++j < 3);
		}
		
		double l = PwBary.norm(m_geom, element, vec, false);
		if (l < EPSILON) {
			return -1;
		}
		// Uses m_h rather than stepsize; nextStep passes m_h, so both agree.
		m_lastLength = l*m_h;
		// From a vertex, the averaged direction is turned about the vertex relative to the start
		// direction, may move to a neighbouring element, and is rescaled by l/lOriginal.
		if (!m_fast && tmpVert!=-1) {
			double angle = PwBary.getOrientedAngle(m_geom, element, y[0], vec, false);
			int nextElem = PwBary.rotateAtVertex(m_geom, element, tmpVert, y[0], vec, barys, angle);
			vec.multScalar(l / lOriginal);
			element = nextElem;
		}
		return element;
	}
	
	public boolean nextStep() {
		// first: Check whether current position is on vertex
		int lBary = PwBary.liesOnVertex(m_pos);
		if (lBary!=-1) {
			//lies on vertex, set pos and dir to same barycentric coordinates
			m_pos.m_data[lBary]=1;
			m_pos.m_data[(lBary+1)%3]=0;
			m_pos.m_data[(lBary+2)%3]=0;
			m_dir.m_data[lBary]=-1;
			m_dir.m_data[(lBary+1)%3]=0.5;
			m_dir.m_data[(lBary+2)%3]=0.5;
			eval(m_elem, m_pos, m_dir);
			if (!PwBary.showsIntoElement(m_dir, lBary)) {
				// we have to do something because the stencil does not show us anywhere
				PgVertexStar star = new PgVertexStar();
				int vert = m_geom.getElement(m_elem).m_data[lBary];
				star.makeVertexStar(m_geom, vert, m_elem);
				int i=-1;
				int n=star.getSize();
				PiVector elems = star.getElement();
				PiVector locs = star.getVertexLocInd();
				boolean bFound = false;
				// Tries each element of the vertex star in turn until the field points into one.
				do {
					i++;
					m_pos.m_data[locs.m_data[i]]=1;
					m_pos.m_data[(locs.m_data[i]+1)%3]=0;
					m_pos.m_data[(locs.m_data[i]+2)%3]=0;
					m_elem=elems.m_data[i];
					m_dir.m_data[locs.m_data[i]]=-1;
					m_dir.m_data[(locs.m_data[i]+1)%3]=0.5;
					m_dir.m_data[(locs.m_data[i]+2)%3]=0.5;
					eval(m_elem, m_pos, m_dir);
					bFound = PwBary.showsIntoElement(m_dir, locs.m_data[i]);
				} while (i<n-1 && !bFound);
				// No element fits: the step polygon keeps only the current point and stepping
				// stops.
				if (i==n-1 && !bFound) {
					// not successful any more, return false
					m_geod2.setNumVertices(1);
					m_geod2.setVertex(0, m_elem, m_pos);
					return false;
				}
			}
		}
		int nElks = rungeKutta(m_elem, m_pos, m_dir, m_h);
		if (nElks<0) {
			// A failed Runge-Kutta step zeroes the step length and leaves the current point as the
			// step polygon.
			m_lastLength = 0.;
			m_geod2.setNumVertices(1);
			m_geod2.setVertex(0, m_elem, m_pos);
			return false;
		}
		// The actual step is a geodesic of length m_h in the computed direction; m_dir becomes the
		// direction at its end. A walk that fails or makes no way, e.g. at the boundary, leaves
		// the current point as the step polygon and ends stepping.
		PdBaryDir dirEnd = m_geod2.exp(nElks, m_pos, m_dir, m_h, null);
		if (dirEnd == null || m_geod2.getNumVertices() < 2) {
			m_lastLength = 0.;
			return false;
		}
		// The last output point is dropped, and the step polygon walked from m_pos is appended in
		// its place.
		m_outpoly.setNumVertices(m_outpoly.getNumVertices()-1);
		m_dir.copy(dirEnd);
		m_outpoly.addPolygon(m_geod2);
		int lastC = m_geod2.getNumVertices()-1;
		m_pos=m_geod2.getBary(lastC);
		m_elem=m_geod2.getElemInd(lastC);
		return true;
	}

	public void setGeometry(PgElementSet geometry) {
		// New step polygons are bound to this geometry, and m_recalc is set so the next norm call
		// receives true.
		m_geom = geometry;
		m_recalc = true;
		m_geod = new PgPolygonOnElementSet(m_geom);
		m_geod2 = new PgPolygonOnElementSet(m_geom);
	}

	private void setZero(PdBaryDir vec) {
		for (int i=0; i<vec.m_data.length; i++) {
			vec.m_data[i]=0.;
		}
	}
	
	public void setFirstOrder(boolean b) {
		m_fast = b;
	}
	
	public PgPolygonOnElementSet getStepPolygon() {
		return m_geod2;
	}

	/**
	 * Evaluates the direction at the given position of an element and stores it in dydx.
	 * Meant to be overridden, this implementation leaves dydx unchanged.
	 */
	public void eval(int element, PdBary phivec, PdBaryDir dydx) {
	}
	public PdBaryDir eval(int element, PdBary phivec) {
		PdBaryDir result = new PdBaryDir(3);
		eval(element, phivec, result);
		return result;
	}
	
	/**
	 * @return length of the last step
	 */
	public double getStepLength() {
		return m_lastLength;
	}
	
	/**
	 * Solves path beginning at current position pos on element startElemInd with runge Kutta
	 * of order 1 or 4.
	 * @param outPoly output polygon curve on the element set
	 * @param startElemInd starting element index, where the path starts
	 * @param pos starting barycentric coordinates of the initial point
	 * @param stepSize step size to use in the method
	 * @param numberOfSteps number of method steps
	 */
	public void solve(PgPolygonOnElementSet outPoly, int startElemInd, PdBary pos, double stepSize, int numberOfSteps) {
		if (!prepareSolve(outPoly, startElemInd, pos, stepSize)) {
			return;
		}
		// Stops at the first failed step; outPoly then holds the path up to that point.
		for (int i=0; i<numberOfSteps; i++) {
			if (!nextStep()) break;
		}
	}

}
