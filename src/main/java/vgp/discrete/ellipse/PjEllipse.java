package vgp.discrete.ellipse;

import java.awt.Color;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygon;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.project.PjProject;

/**
 * Elliptic billiard: a ball starts at the lower vertex (0,-b) of the ellipse x²/a²+y²/b²=1 in
 * the direction m_firstDir (degrees from the x-axis) and is reflected m_steps times at the
 * ellipse by the law of reflection. The project also shows the path unrolled into a straight line
 * by mirroring at each reflection, and the path carried onto the ellipsoid made by rotating the
 * ellipse about its major axis: the ellipse bounds the ellipsoid's equatorial section, and the
 * segments between reflections are lifted alternately to the upper and lower half.
 */
public class PjEllipse extends PjProject {

	/** Direction of the first segment, in degrees from the x-axis. */
	protected PuDouble m_firstDir;
	/** Semi-axis in x-direction. */
	protected PuDouble m_a;
	/** Semi-axis in y-direction. */
	protected PuDouble m_b;
	/** Number of reflections of the billiard path. */
	protected PuInteger m_steps;
	/** Number of rotation steps of the surface of revolution. */
	protected PuInteger m_rotdiscr;
	/** Billiard path from the start through all reflection points. */
	protected PgPolygon m_poly;
	/** Ellipse as closed polygon, its first vertex repeated at the end. */
	protected PgPolygon m_ellipse;
	/** Billiard path carried onto the surface of revolution. */
	protected PgPolygon m_rolled;
	/** Billiard path unrolled into one straight line. */
	protected PgPolygon m_unrolled;
	/** The two foci of the ellipse. */
	protected PgPointSet m_focus;
	/** Surface made by rotating the ellipse about its major axis. */
	protected PgElementSet m_rotated;
	/** Flag whether the display is fitted after each change. */
	protected boolean m_bAutoFit = true;

	/** Number of segments of the ellipse; the meridian of the surface has half of them. */
	private static final int DISCR = 64;
	/** Number of pieces of each segment of the path on the surface. */
	private static final int SUBDIV = 16;

	/** Create the project with its parameters and geometries. */
	public PjEllipse() {
		super("Elliptic Billiard");
		m_firstDir = new PuDouble("Direction", this);
		m_a = new PuDouble("a", this);
		m_b = new PuDouble("b", this);
		m_steps = new PuInteger("Steps", this);
		m_rotdiscr = new PuInteger("Rotation Discr", this);
		m_firstDir.setDefBounds(1., 179., 1., 10.);
		m_firstDir.setDefValue(50.);
		m_a.setDefBounds(0.5, 5., 0.05, 0.5);
		m_a.setDefValue(2.);
		m_b.setDefBounds(0.5, 5., 0.05, 0.5);
		m_b.setDefValue(1.);
		m_steps.setDefBounds(1, 200, 1, 10);
		m_steps.setDefValue(20);
		m_rotdiscr.setDefBounds(3, 100, 1, 8);
		m_rotdiscr.setDefValue(24);

		m_poly = new PgPolygon(3);
		m_poly.setName("Billiard Path");
		m_poly.showVertices(true);
		m_ellipse = new PgPolygon(3);
		m_ellipse.setName("Ellipse");
		m_rolled = new PgPolygon(3);
		m_rolled.setName("Rolled Path");
		m_unrolled = new PgPolygon(3);
		m_unrolled.setName("Unrolled Path");
		m_unrolled.showVertices(true);
		m_focus = new PgPointSet(3);
		m_focus.setName("Foci");
		m_rotated = new PgElementSet(3);
		m_rotated.setName("Ellipsoid");
		m_rotated.setDimOfElements(4);
		// A wire frame, so that the path on the far side shows as well.
		m_rotated.showElements(false);
		m_rotated.setGlobalEdgeColor(Color.gray);
		if (getClass() == PjEllipse.class)
			init();
	}

	/** Reset the parameters to their defaults. */
	public void init() {
		super.init();
		m_firstDir.init();
		m_a.init();
		m_b.init();
		m_steps.init();
		m_rotdiscr.init();
	}

	/** Compute the geometries, show the billiard if no view is chosen yet, and set the panel title. */
	public void start() {
		compute();
		if (m_geometry.isEmpty())
			showBillard();
		update(this);
		super.start();
	}

	/** A change of a parameter recomputes and redraws the geometries. */
	public boolean update(Object event) {
		if (event == m_firstDir || event == m_a || event == m_b || event == m_steps || event == m_rotdiscr) {
			compute();
			m_poly.update(null);
			m_ellipse.update(null);
			m_rolled.update(null);
			m_unrolled.update(null);
			m_focus.update(null);
			m_rotated.update(null);
			if (m_bAutoFit)
				fitDisplays();
			return true;
		}
		return super.update(event);
	}

	/** Switch on or off fitting the display after each change. */
	public void setAutoFit(boolean flag) {
		m_bAutoFit = flag;
	}

	/** Show the ellipse, its foci and the billiard path. */
	public void showBillard() {
		show(new PgPointSet[] {m_ellipse, m_focus, m_poly});
	}

	/** Show the unrolled path. */
	public void showUnrolled() {
		show(new PgPointSet[] {m_unrolled});
	}

	/** Show the surface of revolution and the path on it. */
	public void showSurface() {
		show(new PgPointSet[] {m_rotated, m_rolled});
	}

	/** Replace the shown geometries; the last one becomes the selected geometry. */
	private void show(PgPointSet[] geom) {
		removeGeometries();
		for (int i = 0; i < geom.length; i++)
			addGeometry(geom[i]);
		selectGeometry(geom[geom.length - 1]);
		if (m_bAutoFit)
			fitDisplays();
	}

	/** Compute the ellipse, foci, billiard path, unrolled path, surface and path on the surface. */
	public void compute() {
		double a = m_a.getValue(), b = m_b.getValue();
		m_ellipse.setNumVertices(DISCR + 1);
		for (int i = 0; i <= DISCR; i++) {
			double t = 2. * Math.PI * i / DISCR;
			m_ellipse.getVertex(i).set(a * Math.cos(t), b * Math.sin(t), 0.);
		}
		double c = Math.sqrt(Math.abs(a * a - b * b));
		m_focus.setNumVertices(2);
		m_focus.getVertex(0).set(a >= b ? -c : 0., a >= b ? 0. : -c, 0.);
		m_focus.getVertex(1).set(a >= b ? c : 0., a >= b ? 0. : c, 0.);

		// The path: m_steps reflections between the start and the end point.
		int num = m_steps.getValue() + 2;
		m_poly.setNumVertices(num);
		m_unrolled.setNumVertices(num);
		double dir = m_firstDir.getValue() * Math.PI / 180.;
		double dx = Math.cos(dir), dy = Math.sin(dir);
		double px = 0., py = -b, ux = 0., uy = -b;
		// Orthogonal map of the unrolling, the product of the mirrorings at the tangents so far.
		double m00 = 1., m01 = 0., m10 = 0., m11 = 1.;
		m_poly.getVertex(0).set(px, py, 0.);
		m_unrolled.getVertex(0).set(ux, uy, 0.);
		for (int k = 1; k < num; k++) {
			// Second intersection of the line p+t*d with the ellipse, p being the first one.
			double t = -2. * (px * dx / (a * a) + py * dy / (b * b)) / (dx * dx / (a * a) + dy * dy / (b * b));
			px += t * dx;
			py += t * dy;
			ux += t * (m00 * dx + m01 * dy);
			uy += t * (m10 * dx + m11 * dy);
			m_poly.getVertex(k).set(px, py, 0.);
			m_unrolled.getVertex(k).set(ux, uy, 0.);
			// Reflect the direction at the normal of the ellipse, and mirror the unrolling map.
			double nx = px / (a * a), ny = py / (b * b), len = Math.sqrt(nx * nx + ny * ny);
			nx /= len;
			ny /= len;
			double dn = dx * nx + dy * ny;
			dx -= 2. * dn * nx;
			dy -= 2. * dn * ny;
			double r0 = m00 * nx + m01 * ny, r1 = m10 * nx + m11 * ny;
			m00 -= 2. * r0 * nx;
			m01 -= 2. * r0 * ny;
			m10 -= 2. * r1 * nx;
			m11 -= 2. * r1 * ny;
		}

		// Surface of revolution about the major axis: meridian t in [0,pi], rotation angle phi.
		double big = Math.max(a, b), small = Math.min(a, b);
		int nt = DISCR / 2, nr = m_rotdiscr.getValue();
		m_rotated.setNumVertices(0);
		m_rotated.setNumVertices((nt + 1) * (nr + 1));
		for (int i = 0; i <= nt; i++) {
			double t = Math.PI * i / nt;
			for (int j = 0; j <= nr; j++) {
				double phi = 2. * Math.PI * j / nr;
				double axial = big * Math.cos(t), radial = small * Math.sin(t) * Math.cos(phi);
				m_rotated.getVertex(i * (nr + 1) + j).set(a >= b ? axial : radial, a >= b ? radial : axial,
					small * Math.sin(t) * Math.sin(phi));
			}
		}
		m_rotated.setNumElements(nt * nr);
		for (int i = 0; i < nt; i++) {
			for (int j = 0; j < nr; j++) {
				int[] el = m_rotated.getElement(i * nr + j).m_data;
				el[0] = i * (nr + 1) + j;
				el[1] = (i + 1) * (nr + 1) + j;
				el[2] = (i + 1) * (nr + 1) + j + 1;
				el[3] = i * (nr + 1) + j + 1;
			}
		}

		// The path lifted onto the surface, segment k on the upper half if k is even.
		m_rolled.setNumVertices((num - 1) * SUBDIV + 1);
		for (int k = 0; k < num - 1; k++) {
			double[] p = m_poly.getVertex(k).m_data, q = m_poly.getVertex(k + 1).m_data;
			for (int j = (k == 0 ? 0 : 1); j <= SUBDIV; j++) {
				double s = (double)j / SUBDIV;
				double x = p[0] + s * (q[0] - p[0]), y = p[1] + s * (q[1] - p[1]);
				double z = small * Math.sqrt(Math.max(0., 1. - x * x / (a * a) - y * y / (b * b)));
				m_rolled.getVertex(k * SUBDIV + j).set(x, y, k % 2 == 0 ? z : -z);
			}
		}
	}
}
