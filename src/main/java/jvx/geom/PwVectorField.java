package jvx.geom;

import java.awt.Color;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgVectorField;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;
import jv.project.PvPickEvent;
import jv.project.PvPickListenerIf;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
 * Workshop designing a vector field on a point set from singularities, the centers. Each center
 * has a type and its own parameters; the field is the sum of the fields of all centers times a
 * global scale, one vector per vertex or per element, projected into the tangent planes on
 * request. A pick in the display places the selected center, or the next one added.
 */
public class PwVectorField extends PjWorkshop implements PvPickListenerIf {

	/** Names of the center types, each at the index of its type. */
	public static final String[] TYPE_STRINGS = {"Linear", "Vortex", "Straight", "Stretch", "z^k", "1/z^k"};
	/** Largest type. */
	public static final int TYPE_MAX = 5;
	/** Number of parameters of a center. */
	protected static final int NUM_PARAMETERS = 17;

	/** Geometry carrying the field. */
	protected PgPointSet		m_pointSet;
	/** Field being designed. */
	protected PgVectorField		m_VF;
	/** Flag whether the field is projected into the tangent planes. */
	protected boolean			m_bMakeTangential = true;
	/** Flag whether the field may be converted between vertex and element base. */
	protected boolean			m_bAllowConvert;
	/** Positions of the centers, their normals as vertex normals. */
	protected PgPointSet		m_centers;
	/** Type of each center. */
	protected PiVector			m_centerType = new PiVector();
	/** Parameter k of center i in entry i of m_parameters[k]. */
	protected PdVector[]		m_parameters = new PdVector[NUM_PARAMETERS];
	/** Selected center, 1-based, 0 if none. */
	protected PuInteger			m_centerIndex;
	/** Global factor of the field. */
	protected PuDouble			m_scale;

	/** Radius of influence of a straight center. */
	protected PuDouble			m_centerInfluence;
	/** Direction of a straight center in degrees. */
	protected PuDouble			m_angleStraight;
	/** Factor of a linear center. */
	protected PuDouble			m_slope;
	/** First principal value of a linear center. */
	protected PuDouble			m_principleA;
	/** Second principal value of a linear center. */
	protected PuDouble			m_principleB;
	/** Rotation of a linear center in degrees. */
	protected PuDouble			m_angleExp;
	/** Factor of a vortex center. */
	protected PuDouble			m_slope2;
	/** Stretch of a stretch center along the first axis. */
	protected PuDouble			m_xStretch;
	/** Stretch of a stretch center along the second axis. */
	protected PuDouble			m_yStretch;
	/** Rotation of a stretch center in degrees. */
	protected PuDouble			m_rotation;
	/** Shear of a stretch center. */
	protected PuDouble			m_sheer;
	/** Exponential decay of a stretch center outside its inner radius. */
	protected PuDouble			m_decay;
	/** Inner radius of a stretch center without decay. */
	protected PuDouble			m_decInner;
	/** Factor of a z^k center. */
	protected PuDouble			m_zkFact;
	/** Power k of a z^k center. */
	protected PuInteger			m_power;
	/** Factor of a 1/z^k center. */
	protected PuDouble			m_1_zkFact;
	/** Power k of a 1/z^k center. */
	protected PuInteger			m_1_zkPower;

	/** Sliders of the parameters, at the index of their parameter; PuDouble or PuInteger. */
	protected Object[]			m_param;
	/** Last picked point and the normal there, or null. */
	protected PdVector			m_pickPos, m_pickNormal;

	/** Create the workshop. */
	public PwVectorField() {
		super(PsConfig.getMessage(51052));
		m_centers = new PgPointSet(3);
		m_centers.setName("Centers");
		m_centerIndex		= new PuInteger("Center", this);
		m_scale				= new PuDouble("Scale", this);
		m_centerInfluence	= new PuDouble("Influence", this);
		m_angleStraight		= new PuDouble("Angle", this);
		m_slope				= new PuDouble("Slope", this);
		m_principleA		= new PuDouble("Principal A", this);
		m_principleB		= new PuDouble("Principal B", this);
		m_angleExp			= new PuDouble("Angle", this);
		m_slope2			= new PuDouble("Slope", this);
		m_xStretch			= new PuDouble("Stretch x", this);
		m_yStretch			= new PuDouble("Stretch y", this);
		m_rotation			= new PuDouble("Rotation", this);
		m_sheer				= new PuDouble("Shear", this);
		m_decay				= new PuDouble("Decay", this);
		m_decInner			= new PuDouble("Inner radius", this);
		m_zkFact			= new PuDouble("Factor", this);
		m_power				= new PuInteger("Power k", this);
		m_1_zkFact			= new PuDouble("Factor", this);
		m_1_zkPower			= new PuInteger("Power k", this);
		m_param = new Object[] {m_centerInfluence, m_angleStraight, m_slope, m_principleA, m_principleB,
			m_angleExp, m_slope2, m_xStretch, m_yStretch, m_rotation, m_sheer, m_decay, m_decInner,
			m_zkFact, m_power, m_1_zkFact, m_1_zkPower};
		if (getClass() == PwVectorField.class)
			init();
	}

	/** Set the default values of the parameters; centers are kept. */
	public void init() {
		super.init();
		double[][] def = {{0., 1., .1, 1.}, {-180., 180., 1., 10.}, {-5., 5., .1, 1.}, {-5., 5., .1, 1.},
			{-5., 5., .1, 1.}, {-180., 180., 1., 10.}, {-5., 5., .1, 1.}, {-5., 5., .1, 1.}, {-5., 5., .1, 1.},
			{-180., 180., 1., 10.}, {-5., 5., .1, 1.}, {0., 10., .1, 1.}, {0., 1., .01, .1}, {-5., 5., .1, 1.},
			{1., 6., 1., 1.}, {-5., 5., .1, 1.}, {1., 6., 1., 1.}};
		double[] val = {.5, 0., 1., 1., 1., 0., 1., 1., 1., 0., 0., 0., 0., 1., 2., 1., 1.};
		for (int k = 0; k < NUM_PARAMETERS; k++) {
			if (m_param[k] instanceof PuInteger) {
				PuInteger p = (PuInteger)m_param[k];
				p.setDefBounds((int)def[k][0], (int)def[k][1], (int)def[k][2], (int)def[k][3]);
				p.setDefValue((int)val[k]);
				p.init();
			} else {
				PuDouble p = (PuDouble)m_param[k];
				p.setDefBounds(def[k][0], def[k][1], def[k][2], def[k][3]);
				p.setDefValue(val[k]);
				p.init();
			}
		}
		m_scale.setDefBounds(0., 10., .01, .1);
		m_scale.setDefValue(1.);
		m_scale.init();
		m_centerIndex.setDefBounds(0, Math.max(getNumCenters(), 0), 1, 1);
		m_centerIndex.setDefValue(getNumCenters() > 0 ? 1 : 0);
		m_centerIndex.init();
	}

	/** Set the point set; its selected field is designed, a new vertex based one if it has none. */
	public void setGeometry(PgGeometry geom) {
		if (!(geom instanceof PgPointSet)) {
			PsDebug.warning("vector field needs a point set");
			return;
		}
		super.setGeometry(geom);
		m_pointSet = (PgPointSet)geom;
		m_bAllowConvert = geom instanceof PgElementSet;
		if (m_pointSet.getNumVectorFields() == 0) {
			PgVectorField vf = new PgVectorField(m_pointSet.getDimOfVertices());
			vf.setName(PsConfig.getMessage(51052));
			vf.setBasedOn(0);
			vf.setGeometry(m_pointSet);
			m_pointSet.addVectorField(vf);
		}
		m_VF = m_pointSet.getSelectedVectorField();
		m_pointSet.selectVectorField(m_VF);
		m_centers = new PgPointSet(m_pointSet.getDimOfVertices());
		m_centers.setName("Centers");
		m_centers.assureVertexColors();
		m_centers.showVertexColors(true);
		// Lengths scale with the geometry.
		double diam = Math.max(m_pointSet.getDiameter(), 1.e-10);
		m_centerInfluence.setBounds(0., diam, diam / 100., diam / 10.);
		m_centerInfluence.setValue(diam / 4.);
		m_decInner.setBounds(0., diam, diam / 100., diam / 10.);
		m_scale.setValue(.3 / diam);
	}

	/** Show the centers in the display, whose picks place them. */
	public void setDisplay(PvDisplayIf display) {
		if (m_display != null) {
			m_display.removeGeometry(m_centers);
			m_display.removePickListener(this);
		}
		super.setDisplay(display);
		if (display != null) {
			display.addGeometry(m_centers);
			display.addPickListener(this);
		}
	}

	/** Remove the centers from the display. */
	public void close() {
		if (m_display != null) {
			m_display.removeGeometry(m_centers);
			m_display.removePickListener(this);
			m_display.update(null);
		}
		super.close();
	}

	/** A pick moves the selected center to the picked point, and is remembered for the next center added. */
	public void pickInitial(PvPickEvent event) {
		if (m_pointSet == null || event.getVertex() == null)
			return;
		m_pickPos = new PdVector(m_pointSet.getDimOfVertices());
		for (int k = 0; k < m_pickPos.getSize() && k < event.getVertex().getSize(); k++)
			m_pickPos.m_data[k] = event.getVertex().m_data[k];
		m_pickNormal = m_pointSet instanceof PgElementSet && event.getElementInd() >= 0
			&& event.getElementInd() < ((PgElementSet)m_pointSet).getNumElements()
			? elementNormal((PgElementSet)m_pointSet, event.getElementInd()) : null;
		int sel = getSelectedCenter();
		if (sel >= 0) {
			placeCenter(sel, m_pickPos, m_pickNormal);
			computeField();
			update(this);
		}
	}

	/** Get the number of centers. */
	public int getNumCenters() {
		return m_centers == null ? 0 : m_centers.getNumVertices();
	}

	/** Get the selected center, 0-based, -1 if none. */
	public int getSelectedCenter() {
		return m_centerIndex.getValue() - 1;
	}

	/** Select a center, 0-based; -1 selects none. */
	public void selectCenter(int ind) {
		if (ind < -1 || ind >= getNumCenters()) {
			PsDebug.warning("no center " + ind);
			return;
		}
		m_centerIndex.setValue(ind + 1);
		for (int i = 0; i < getNumCenters(); i++)
			m_centers.setVertexColor(i, i == ind ? Color.red : Color.blue);
	}

	/** Get the type of a center. */
	public int getCenterType(int ind) {
		return m_centerType.getEntry(ind);
	}

	/** Set the type of a center and recompute the field. */
	public void setCenterType(int ind, int type) {
		if (ind < 0 || ind >= getNumCenters() || type < 0 || type > TYPE_MAX) {
			PsDebug.warning("bad center " + ind + " or type " + type);
			return;
		}
		m_centerType.setEntry(ind, type);
		computeField();
	}

	/**
	 * Add a center of a type with the current parameter values, at the last picked point or else
	 * at the middle of the geometry, and recompute the field.
	 */
	public void addCenter(int type) {
		if (m_pointSet == null || type < 0 || type > TYPE_MAX) {
			PsDebug.warning("no geometry or bad type " + type);
			return;
		}
		int n = getNumCenters();
		m_centers.setNumVertices(n + 1);
		m_centers.assureVertexNormals();
		m_centers.assureVertexColors();
		m_centerType.addEntry(type);
		for (int k = 0; k < NUM_PARAMETERS; k++) {
			PdVector p = new PdVector(n + 1);
			for (int i = 0; i < n; i++)
				p.m_data[i] = m_parameters[k].m_data[i];
			p.m_data[n] = m_param[k] instanceof PuInteger ? ((PuInteger)m_param[k]).getValue() : ((PuDouble)m_param[k]).getValue();
			m_parameters[k] = p;
		}
		if (m_pickPos != null)
			placeCenter(n, m_pickPos, m_pickNormal);
		else
			placeAtMiddle(n);
		m_centerIndex.setBounds(0, n + 1, 1, 1);
		computeField();
	}

	/** Remove a center and recompute the field. */
	public void removeCenter(int ind) {
		int n = getNumCenters();
		if (ind < 0 || ind >= n) {
			PsDebug.warning("no center " + ind);
			return;
		}
		for (int i = 0; i < n; i++)
			if (i == ind)
				m_centers.setTagVertex(i, 2);
			else
				m_centers.clearTagVertex(i, 2);
		m_centers.removeMarkedVertices();
		PiVector type = new PiVector();
		for (int i = 0; i < n; i++)
			if (i != ind)
				type.addEntry(m_centerType.getEntry(i));
		m_centerType = type;
		for (int k = 0; k < NUM_PARAMETERS; k++) {
			PdVector p = new PdVector(n - 1);
			for (int i = 0, j = 0; i < n; i++)
				if (i != ind)
					p.m_data[j++] = m_parameters[k].m_data[i];
			m_parameters[k] = p;
		}
		m_centerIndex.setBounds(0, n - 1, 1, 1);
		selectCenter(Math.min(getSelectedCenter(), n - 2));
		computeField();
	}

	/** Remove all centers; the field becomes zero. */
	public void clearCenter() {
		m_centers.setNumVertices(0);
		m_centerType = new PiVector();
		for (int k = 0; k < NUM_PARAMETERS; k++)
			m_parameters[k] = new PdVector(0);
		m_centerIndex.setBounds(0, 0, 1, 1);
		m_centerIndex.setValue(0);
		computeField();
	}

	/** Project the field into the tangent planes or not, and recompute it. */
	public void setMakeTangential(boolean bMakeTangential) {
		m_bMakeTangential = bMakeTangential;
		if (getNumCenters() > 0)
			computeField();
	}

	/** Design the field of the given index of the geometry; it becomes the geometry's selected field. */
	public void setSelectedVF(int ind) {
		if (m_pointSet == null || ind < 0 || ind >= m_pointSet.getNumVectorFields()) {
			PsDebug.warning("no vector field " + ind);
			return;
		}
		m_VF = m_pointSet.getVectorField(ind);
		m_pointSet.selectVectorField(m_VF);
		if (getNumCenters() > 0)
			computeField();
	}

	/**
	 * Convert the field between one vector per vertex and one per element: an element gets the
	 * mean of its vertices' vectors, a vertex the area weighted mean of its elements' vectors.
	 */
	public void convertToOtherBase() {
		if (m_VF == null || !(m_pointSet instanceof PgElementSet)) {
			PsDebug.warning("conversion needs a field on an element set");
			return;
		}
		PgElementSet es = (PgElementSet)m_pointSet;
		int dim = m_VF.getDimOfVectors();
		int nov = es.getNumVertices(), noe = es.getNumElements();
		PdVector[] vec = m_VF.getVectors();
		PdVector[] res;
		if (m_VF.getBasedOn() == 0) {
			res = PdVector.realloc(null, noe, dim);
			for (int e = 0; e < noe; e++) {
				int[] el = es.getElement(e).m_data;
				for (int k = 0; k < el.length; k++)
					if (el[k] < vec.length)
						res[e].add(vec[el[k]]);
				res[e].multScalar(1. / el.length);
			}
		} else {
			res = PdVector.realloc(null, nov, dim);
			double[] weight = new double[nov];
			for (int e = 0; e < noe && e < vec.length; e++) {
				double area = es.getAreaOfElement(e);
				int[] el = es.getElement(e).m_data;
				for (int k = 0; k < el.length; k++) {
					res[el[k]].blend(1., res[el[k]], area, vec[e]);
					weight[el[k]] += area;
				}
			}
			for (int i = 0; i < nov; i++)
				if (weight[i] > 0.)
					res[i].multScalar(1. / weight[i]);
		}
		m_VF.setGeometry(m_pointSet);
		m_VF.setBasedOn(1 - m_VF.getBasedOn());
		m_VF.setVectors(res);
		if (m_bMakeTangential)
			makeTangential();
	}

	/** A parameter slider stores its value for the selected center; the center slider selects it. */
	public boolean update(Object event) {
		if (event == m_centerIndex) {
			selectCenter(m_centerIndex.getValue() - 1);
			return super.update(this);
		}
		if (event == m_scale) {
			computeField();
			return super.update(this);
		}
		for (int k = 0; k < NUM_PARAMETERS; k++) {
			if (event != m_param[k])
				continue;
			int sel = getSelectedCenter();
			if (sel >= 0) {
				m_parameters[k].m_data[sel] = m_param[k] instanceof PuInteger ? ((PuInteger)event).getValue() : ((PuDouble)event).getValue();
				computeField();
			}
			return super.update(this);
		}
		return super.update(event);
	}

	/** Recompute the field as the scaled sum of the fields of all centers. */
	public void computeField() {
		if (m_VF == null || m_pointSet == null)
			return;
		int dim = m_pointSet.getDimOfVertices();
		boolean onElements = m_VF.getBasedOn() == 1 && m_pointSet instanceof PgElementSet;
		PgElementSet es = onElements ? (PgElementSet)m_pointSet : null;
		int num = onElements ? es.getNumElements() : m_pointSet.getNumVertices();
		m_VF.setNumVectors(num);
		PdVector[] vec = m_VF.getVectors();
		PdVector pos = new PdVector(dim), v = new PdVector(dim);
		PdVector[][] frame = new PdVector[getNumCenters()][];
		for (int c = 0; c < frame.length; c++)
			frame[c] = tangentFrame(m_centers.getVertexNormals() != null ? m_centers.getVertexNormal(c) : null, dim);
		for (int i = 0; i < num; i++) {
			if (onElements) {
				pos.setConstant(0.);
				int[] el = es.getElement(i).m_data;
				for (int k = 0; k < el.length; k++)
					pos.add(es.getVertex(el[k]));
				pos.multScalar(1. / el.length);
			} else
				pos.copy(m_pointSet.getVertex(i));
			v.setConstant(0.);
			for (int c = 0; c < frame.length; c++)
				addCenterField(c, frame[c], pos, v);
			v.multScalar(m_scale.getValue());
			vec[i].setConstant(0.);
			for (int k = 0; k < dim && k < vec[i].getSize(); k++)
				vec[i].m_data[k] = v.m_data[k];
		}
		if (m_bMakeTangential)
			makeTangential();
	}

	/** Add the field of center c with tangent frame {e1, e2} at pos to v. */
	protected void addCenterField(int c, PdVector[] frame, PdVector pos, PdVector v) {
		PdVector d = PdVector.subNew(pos, m_centers.getVertex(c));
		double x = d.dot(frame[0]), y = d.dot(frame[1]);
		double r = Math.sqrt(x * x + y * y);
		double[] p = new double[NUM_PARAMETERS];
		for (int k = 0; k < NUM_PARAMETERS; k++)
			p[k] = m_parameters[k].m_data[c];
		double vx = 0., vy = 0.;
		switch (m_centerType.getEntry(c)) {
		case 0: {		// linear: slope * R(angle) * diag(A, B)
			double a = Math.toRadians(p[5]), ax = p[3] * x, ay = p[4] * y;
			vx = p[2] * (Math.cos(a) * ax - Math.sin(a) * ay);
			vy = p[2] * (Math.sin(a) * ax + Math.cos(a) * ay);
			break;
		}
		case 1:			// vortex around the center
			vx = -p[6] * y;
			vy = p[6] * x;
			break;
		case 2: {		// straight direction fading with the distance
			double a = Math.toRadians(p[1]);
			double w = p[0] > 0. ? Math.exp(-r * r / (p[0] * p[0])) : 0.;
			vx = w * Math.cos(a);
			vy = w * Math.sin(a);
			break;
		}
		case 3: {		// R(rotation) * [[xStretch, shear], [0, yStretch]], decaying outside the inner radius
			double a = Math.toRadians(p[9]), sx = p[7] * x + p[10] * y, sy = p[8] * y;
			double w = Math.exp(-p[11] * Math.max(0., r - p[12]));
			vx = w * (Math.cos(a) * sx - Math.sin(a) * sy);
			vy = w * (Math.sin(a) * sx + Math.cos(a) * sy);
			break;
		}
		case 4: {		// fact * z^k
			double a = p[14] * Math.atan2(y, x), m = p[13] * Math.pow(r, p[14]);
			vx = m * Math.cos(a);
			vy = m * Math.sin(a);
			break;
		}
		case 5: {		// fact / z^k
			if (r < 1.e-12)
				break;
			double a = -p[16] * Math.atan2(y, x), m = p[15] / Math.pow(r, p[16]);
			vx = m * Math.cos(a);
			vy = m * Math.sin(a);
			break;
		}
		default:
		}
		v.blend(1., v, vx, frame[0]);
		v.blend(1., v, vy, frame[1]);
	}

	/** Orthonormal tangent vectors {e1, e2} to a normal, the first along the x-axis if possible. */
	protected static PdVector[] tangentFrame(PdVector normal, int dim) {
		PdVector e1 = new PdVector(dim), e2 = new PdVector(dim);
		e1.m_data[0] = 1.;
		if (dim < 3 || normal == null || normal.length() < 1.e-10) {
			e2.m_data[1] = 1.;
			return new PdVector[] {e1, e2};
		}
		PdVector n = PdVector.copyNew(normal);
		n.normalize();
		e1.blend(1., e1, -e1.dot(n), n);
		if (e1.length() < 1.e-3) {
			e1.setConstant(0.);
			e1.m_data[1] = 1.;
			e1.blend(1., e1, -e1.dot(n), n);
		}
		e1.normalize();
		e2.cross(n, e1);
		return new PdVector[] {e1, e2};
	}

	/** Remove the normal components of the vectors on an element set in dimension 3. */
	protected void makeTangential() {
		if (!(m_pointSet instanceof PgElementSet) || m_pointSet.getDimOfVertices() != 3 || m_VF.getDimOfVectors() != 3)
			return;
		PgElementSet es = (PgElementSet)m_pointSet;
		PdVector[] normal;
		if (m_VF.getBasedOn() == 1) {
			es.makeElementNormals();
			normal = es.getElementNormals();
		} else {
			es.makeVertexNormals();
			normal = es.getVertexNormals();
		}
		PdVector[] vec = m_VF.getVectors();
		for (int i = 0; i < vec.length && i < normal.length; i++)
			vec[i].blend(1., vec[i], -vec[i].dot(normal[i]), normal[i]);
	}

	/** Unit normal of an element from its first three vertices, zero in a dimension other than 3. */
	protected static PdVector elementNormal(PgElementSet es, int e) {
		PdVector n = new PdVector(3);
		int[] el = es.getElement(e).m_data;
		if (es.getDimOfVertices() != 3 || el.length < 3)
			return n;
		n.cross(PdVector.subNew(es.getVertex(el[1]), es.getVertex(el[0])), PdVector.subNew(es.getVertex(el[2]), es.getVertex(el[0])));
		n.normalize();
		return n;
	}

	/** Put center c at a position with a normal, or none. */
	protected void placeCenter(int c, PdVector pos, PdVector normal) {
		m_centers.setVertex(c, pos);
		m_centers.assureVertexNormals();
		m_centers.getVertexNormal(c).setConstant(0.);
		if (normal != null)
			for (int k = 0; k < normal.getSize() && k < m_centers.getDimOfVertices(); k++)
				m_centers.getVertexNormal(c).m_data[k] = normal.m_data[k];
	}

	/** Put center c at the vertex, or element centre, nearest to the centre of gravity. */
	protected void placeAtMiddle(int c) {
		PdVector cog = m_pointSet.getCenterOfGravity();
		if (m_pointSet instanceof PgElementSet && ((PgElementSet)m_pointSet).getNumElements() > 0) {
			PgElementSet es = (PgElementSet)m_pointSet;
			int best = 0;
			double bestDist = Double.MAX_VALUE;
			PdVector mid = new PdVector(es.getDimOfVertices()), bestMid = new PdVector(es.getDimOfVertices());
			for (int e = 0; e < es.getNumElements(); e++) {
				mid.setConstant(0.);
				int[] el = es.getElement(e).m_data;
				for (int k = 0; k < el.length; k++)
					mid.add(es.getVertex(el[k]));
				mid.multScalar(1. / el.length);
				double dist = PdVector.sqrDist(mid, cog);
				if (dist < bestDist) {
					bestDist = dist;
					best = e;
					bestMid.copy(mid);
				}
			}
			placeCenter(c, bestMid, elementNormal(es, best));
		} else
			placeCenter(c, cog, null);
	}
}
