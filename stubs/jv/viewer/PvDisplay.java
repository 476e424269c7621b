/*
 * STAND-IN RENDERER. This is not the program's 3D renderer, which is not rebuilt here: it is a
 * plain stand-in that lets the program's code run. It draws the visible geometries in one fixed
 * orthographic view fitted to the scene, back to front, turns a mouse click in pick mode into a
 * PvPickEvent, passes key events to its key listeners and paints into an image for the export.
 * Nothing else.
 */
package jv.viewer;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import jv.object.PsDebug;
import jv.project.PgGeometryIf;
import jv.project.PvDisplayIf;
import jv.project.PvGeometryIf;
import jv.project.PvPickEvent;
import jv.project.PvPickListenerIf;
import jv.vecmath.PdBary;
import jv.vecmath.PdVector;

/**
 * Stand-in display: a canvas drawing the visible geometries in one orthographic view.
 */
public class PvDisplay extends Canvas implements PvDisplayIf, PvGeometryIf {

	/** Elevation of the view above the xy-plane, in degrees, for scenes that are not flat. */
	private static final double ELEVATION = 30.;
	private static final int MARGIN = 20;

	private final Vector m_geometry = new Vector();
	private final Vector m_pickListener = new Vector();
	private PgGeometryIf m_selGeometry;
	private String m_sceneTitle;
	private int m_majorMode = MODE_INITIAL_PICK;
	private BufferedImage m_image;
	/** Primitives of the last paint, in drawing order. */
	private List m_drawn = new ArrayList();
	/** Primitives collected during a paint. */
	private List m_collect;
	private PgGeometryIf m_paintGeometry;
	/** Flag whether the view is fitted to the scene at the next paint. */
	private boolean m_bFit = true;
	/** View of the last fit: tilt angle, centre and scale. */
	private double m_angle, m_cx, m_cy, m_scale = 1.;
	private int m_fitWidth, m_fitHeight;

	/** One primitive: a polygon, polyline or point. */
	private static class Prim {
		PgGeometryIf geom;
		int elementInd = -1;
		int type;				// 0 polygon, 1 polyline, 2 point, 3 label
		String label;			// text of a label
		PdVector[] vertex;		// copies of the geometry's points
		double[][] view;		// rotated points
		int[] sx, sy;			// screen points
		double depth;
		Color color, edgeColor;
		Image image;			// texture of a polygon, or null
		double[][] tex;			// texture coordinates (u,v) of its corners
	}

	/** Create a display. */
	public PvDisplay() {
		setBackground(Color.white);
		setFocusable(true);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				requestFocus();
			}
			public void mouseClicked(MouseEvent e) {
				if (m_majorMode == MODE_INITIAL_PICK)
					pick(e.getX(), e.getY());
			}
		});
	}

	public Dimension getPreferredSize() {
		return new Dimension(400, 400);
	}

	public void addGeometry(PgGeometryIf geom) {
		if (geom == null)
			return;
		if (!m_geometry.contains(geom))
			m_geometry.addElement(geom);
		geom.addDisplay(this);
		m_bFit = true;
		repaint();
	}

	public void removeGeometry(PgGeometryIf geom) {
		m_geometry.removeElement(geom);
		if (geom != null)
			geom.removeDisplay(this);
		if (m_selGeometry == geom)
			m_selGeometry = null;
		repaint();
	}

	public boolean containsGeometry(PgGeometryIf geom) {
		return m_geometry.contains(geom);
	}

	public PgGeometryIf[] getGeometries() {
		PgGeometryIf[] geom = new PgGeometryIf[m_geometry.size()];
		m_geometry.copyInto(geom);
		return geom;
	}

	public PgGeometryIf[] getVisibleGeometries() {
		Vector vis = new Vector();
		for (int i = 0; i < m_geometry.size(); i++)
			if (((PgGeometryIf)m_geometry.elementAt(i)).isVisible())
				vis.addElement(m_geometry.elementAt(i));
		PgGeometryIf[] geom = new PgGeometryIf[vis.size()];
		vis.copyInto(geom);
		return geom;
	}

	public void selectGeometry(PgGeometryIf geom) {
		m_selGeometry = geom;
	}

	public PgGeometryIf getSelectedGeometry() {
		return m_selGeometry;
	}

	public String getSceneTitle() {
		return m_sceneTitle;
	}

	public void setSceneTitle(String title) {
		m_sceneTitle = title;
	}

	/** Paint the scene, fitted to the given size, into a new image; the display then repaints. */
	public BufferedImage getImage(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		render(image);
		repaint();
		return image;
	}

	/** Fit the view to the scene at the next paint. */
	public void fit() {
		m_bFit = true;
		repaint();
	}

	public boolean update(Object event) {
		repaint();
		return true;
	}

	/** The stand-in draws without depth cue, so switching it off needs nothing. */
	public void showDepthcue(boolean flag) {
		if (flag)
			PsDebug.warning("the stand-in display has no depth cue");
	}

	public void setMajorMode(int mode) {
		m_majorMode = mode;
	}

	/** Get the frame holding the display, or null. */
	public Frame getFrame() {
		for (Container c = getParent(); c != null; c = c.getParent())
			if (c instanceof Frame)
				return (Frame)c;
		return null;
	}

	public void addPickListener(PvPickListenerIf listener) {
		if (listener != null && !m_pickListener.contains(listener))
			m_pickListener.addElement(listener);
	}

	public void removePickListener(PvPickListenerIf listener) {
		m_pickListener.removeElement(listener);
	}

	public void fillPolygon(PdVector[] vertex, int elementInd, Color color, Color edgeColor) {
		Prim p = newPrim(0, vertex);
		p.elementInd = elementInd;
		p.color = color;
		p.edgeColor = edgeColor;
	}

	public void fillTexturedPolygon(PdVector[] vertex, int elementInd, PdVector[] texCoord, Image image, Color edgeColor) {
		Prim p = newPrim(0, vertex);
		p.elementInd = elementInd;
		p.edgeColor = edgeColor;
		p.image = image;
		p.tex = new double[vertex.length][2];
		for (int i = 0; i < vertex.length && i < texCoord.length; i++) {
			p.tex[i][0] = coord(texCoord[i], 0);
			p.tex[i][1] = coord(texCoord[i], 1);
		}
	}

	public void drawPolyline(PdVector[] vertex, Color color, boolean closed) {
		// One primitive a segment, so that each segment is sorted back to front by its own depth.
		int n = vertex.length;
		for (int i = 0; i + 1 < n || (closed && n > 2 && i < n); i++)
			newPrim(1, new PdVector[] {vertex[i], vertex[(i + 1) % n]}).color = color;
	}

	public void drawPoint(PdVector vertex, Color color) {
		Prim p = newPrim(2, new PdVector[] {vertex});
		p.color = color;
	}

	public void drawLabel(PdVector vertex, String label, Color color) {
		Prim p = newPrim(3, new PdVector[] {vertex});
		p.label = label;
		p.color = color;
	}

	private Prim newPrim(int type, PdVector[] vertex) {
		Prim p = new Prim();
		p.geom = m_paintGeometry;
		p.type = type;
		p.vertex = new PdVector[vertex.length];
		for (int i = 0; i < vertex.length; i++)
			p.vertex[i] = (PdVector)vertex[i].clone();
		if (m_collect != null)
			m_collect.add(p);
		return p;
	}

	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		int w = getWidth(), h = getHeight();
		if (w <= 0 || h <= 0)
			return;
		if (m_image == null || m_image.getWidth() != w || m_image.getHeight() != h)
			m_image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		render(m_image);
		g.drawImage(m_image, 0, 0, null);
	}

	/** Collect the primitives of the visible geometries and draw them back to front. */
	private synchronized void render(BufferedImage image) {
		List prims = new ArrayList();
		m_collect = prims;
		Object[] geom = m_geometry.toArray();
		for (int i = 0; i < geom.length; i++) {
			PgGeometryIf gi = (PgGeometryIf)geom[i];
			if (!gi.isVisible())
				continue;
			m_paintGeometry = gi;
			gi.paint(this);
		}
		m_collect = null;
		m_paintGeometry = null;
		project(prims, image.getWidth(), image.getHeight());
		Collections.sort(prims, new Comparator() {
			public int compare(Object a, Object b) {
				return Double.compare(((Prim)a).depth, ((Prim)b).depth);
			}
		});
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(getBackground());
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < prims.size(); i++)
			draw(g, (Prim)prims.get(i));
		g.dispose();
		m_drawn = prims;
	}

	/**
	 * Rotate the points into the view and map them to the image; the view is fitted to the scene
	 * after fit(), after a geometry was added and when the image size changes.
	 */
	private void project(List prims, int w, int h) {
		if (m_bFit || w != m_fitWidth || h != m_fitHeight)
			fitView(prims, w, h);
		double ca = Math.cos(m_angle), sa = Math.sin(m_angle);
		double size = 0., span = 0.;
		int numFaces = 0;
		for (int i = 0; i < prims.size(); i++) {
			Prim p = (Prim)prims.get(i);
			double dmin = Double.MAX_VALUE, dmax = -Double.MAX_VALUE;
			p.view = new double[p.vertex.length][3];
			p.depth = 0.;
			p.sx = new int[p.vertex.length];
			p.sy = new int[p.vertex.length];
			for (int j = 0; j < p.vertex.length; j++) {
				double x = coord(p.vertex[j], 0), y = coord(p.vertex[j], 1), z = coord(p.vertex[j], 2);
				double[] v = p.view[j];
				v[0] = x;
				v[1] = ca * y - sa * z;
				v[2] = sa * y + ca * z;
				p.depth += v[2] / p.vertex.length;
				dmin = Math.min(dmin, v[2]);
				dmax = Math.max(dmax, v[2]);
				size = Math.max(size, Math.abs(v[0]) + Math.abs(v[1]) + Math.abs(v[2]));
				p.sx[j] = (int)Math.round(w / 2. + m_scale * (v[0] - m_cx));
				p.sy[j] = (int)Math.round(h / 2. - m_scale * (v[1] - m_cy));
			}
			if (p.type == 0) {
				span += dmax - dmin;
				numFaces++;
			}
		}
		// Lines and points lie on top of the faces they border or run on: they come forward by the
		// mean depth span of the faces. Labels lie on top of everything.
		double lift = (numFaces > 0 ? span / numFaces : 0.) + 1.e-6 * Math.max(size, 1.);
		for (int i = 0; i < prims.size(); i++)
			((Prim)prims.get(i)).depth += ((Prim)prims.get(i)).type == 3 ? Double.MAX_VALUE
				: ((Prim)prims.get(i)).type * lift;
	}

	/** Choose the view angle, centre and scale that fit the scene into the image. */
	private void fitView(List prims, int w, int h) {
		double zmin = Double.MAX_VALUE, zmax = -Double.MAX_VALUE, size = 0.;
		for (int i = 0; i < prims.size(); i++) {
			Prim p = (Prim)prims.get(i);
			for (int j = 0; j < p.vertex.length; j++) {
				double z = coord(p.vertex[j], 2);
				zmin = Math.min(zmin, z);
				zmax = Math.max(zmax, z);
				size = Math.max(size, Math.abs(coord(p.vertex[j], 0)) + Math.abs(coord(p.vertex[j], 1)));
			}
		}
		// A flat scene is seen from the top, others from the given elevation.
		if (prims.isEmpty())
			return;
		double a = (zmax - zmin <= 1.e-9 * Math.max(size, 1.)) ? 0. : -(90. - ELEVATION) * Math.PI / 180.;
		double ca = Math.cos(a), sa = Math.sin(a);
		double xmin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE, ymin = Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
		for (int i = 0; i < prims.size(); i++) {
			Prim p = (Prim)prims.get(i);
			for (int j = 0; j < p.vertex.length; j++) {
				double x = coord(p.vertex[j], 0), y = ca * coord(p.vertex[j], 1) - sa * coord(p.vertex[j], 2);
				xmin = Math.min(xmin, x);
				xmax = Math.max(xmax, x);
				ymin = Math.min(ymin, y);
				ymax = Math.max(ymax, y);
			}
		}
		double dx = Math.max(xmax - xmin, 1.e-12), dy = Math.max(ymax - ymin, 1.e-12);
		m_angle = a;
		m_scale = Math.min((w - 2 * MARGIN) / dx, (h - 2 * MARGIN) / dy);
		m_cx = (xmin + xmax) / 2.;
		m_cy = (ymin + ymax) / 2.;
		m_fitWidth = w;
		m_fitHeight = h;
		m_bFit = false;
	}

	private static double coord(PdVector v, int i) {
		return i < v.getSize() ? v.m_data[i] : 0.;
	}

	private static void draw(Graphics2D g, Prim p) {
		if (p.type == 0) {
			if (p.image != null)
				drawTextured(g, p);
			else if (p.color != null) {
				g.setColor(shade(p.color, p.view));
				g.fillPolygon(p.sx, p.sy, p.sx.length);
			}
			if (p.edgeColor != null) {
				g.setColor(p.edgeColor);
				g.drawPolygon(p.sx, p.sy, p.sx.length);
			}
		} else if (p.type == 1) {
			g.setColor(p.color);
			g.drawPolyline(p.sx, p.sy, p.sx.length);
		} else if (p.type == 2) {
			g.setColor(p.color);
			g.fillRect(p.sx[0] - 1, p.sy[0] - 1, 3, 3);
		} else {
			g.setColor(p.color);
			g.drawString(p.label, p.sx[0] + 3, p.sy[0] - 3);
		}
	}

	/**
	 * Fill each triangle of a polygon's fan from the texture image: the image point (u*width,
	 * (1-v)*height) of a corner's texture coordinates goes to the corner on the screen.
	 */
	private static void drawTextured(Graphics2D g, Prim p) {
		int w = p.image.getWidth(null), h = p.image.getHeight(null);
		if (w <= 0 || h <= 0)
			return;
		Shape clip = g.getClip();
		for (int k = 1; k + 1 < p.sx.length; k++) {
			double ax = (p.tex[k][0] - p.tex[0][0]) * w, ay = -(p.tex[k][1] - p.tex[0][1]) * h;
			double bx = (p.tex[k + 1][0] - p.tex[0][0]) * w, by = -(p.tex[k + 1][1] - p.tex[0][1]) * h;
			if (Math.abs(ax * by - ay * bx) < 1.e-6) {
				// Corners on one line of the image, such as equal coordinates: widen the triangle
				// by half a pixel across the line, so that it takes the colours along the line.
				double la = Math.hypot(ax, ay), lb = Math.hypot(bx, by);
				if (la < 1.e-9 && lb < 1.e-9) {
					ax = .5;
					by = .5;
				} else if (la >= lb) {
					bx -= .5 * ay / la;
					by += .5 * ax / la;
				} else {
					ax -= .5 * by / lb;
					ay += .5 * bx / lb;
				}
			}
			AffineTransform img = new AffineTransform(ax, ay, bx, by, p.tex[0][0] * w, (1. - p.tex[0][1]) * h);
			AffineTransform scr = new AffineTransform(p.sx[k] - p.sx[0], p.sy[k] - p.sy[0],
				p.sx[k + 1] - p.sx[0], p.sy[k + 1] - p.sy[0], p.sx[0], p.sy[0]);
			try {
				scr.concatenate(img.createInverse());
			} catch (NoninvertibleTransformException e) {
				continue;
			}
			g.setClip(new Polygon(new int[] {p.sx[0], p.sx[k], p.sx[k + 1]}, new int[] {p.sy[0], p.sy[k], p.sy[k + 1]}, 3));
			g.drawImage(p.image, scr, null);
			g.setClip(clip);
		}
	}

	/** Darken a colour by the slope of the polygon to the view direction. */
	private static Color shade(Color c, double[][] v) {
		double nx = 0., ny = 0., nz = 0.;
		for (int i = 0; i < v.length; i++) {
			double[] a = v[i], b = v[(i + 1) % v.length];
			nx += (a[1] - b[1]) * (a[2] + b[2]);
			ny += (a[2] - b[2]) * (a[0] + b[0]);
			nz += (a[0] - b[0]) * (a[1] + b[1]);
		}
		double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
		double f = len == 0. ? 1. : 0.45 + 0.55 * Math.abs(nz) / len;
		return new Color((int)(c.getRed() * f), (int)(c.getGreen() * f), (int)(c.getBlue() * f), c.getAlpha());
	}

	/** Hand a pick at the screen point to the pick listeners. */
	private void pick(int x, int y) {
		List drawn = m_drawn;
		for (int i = drawn.size() - 1; i >= 0; i--) {
			Prim p = (Prim)drawn.get(i);
			if (p.type != 0 || p.elementInd < 0)
				continue;
			for (int k = 1; k + 1 < p.sx.length; k++) {
				double[] b = bary(x, y, p.sx[0], p.sy[0], p.sx[k], p.sy[k], p.sx[k + 1], p.sy[k + 1]);
				if (b == null || b[0] < -1.e-9 || b[1] < -1.e-9 || b[2] < -1.e-9)
					continue;
				PdBary bary = new PdBary(b[0], b[1], b[2]);
				PdVector pt = PdBary.getVertex(null, bary, p.vertex[0], p.vertex[k], p.vertex[k + 1]);
				PvPickEvent ev = new PvPickEvent(p.geom, p.elementInd, bary, pt);
				Object[] list = m_pickListener.toArray();
				for (int j = 0; j < list.length; j++)
					((PvPickListenerIf)list[j]).pickInitial(ev);
				return;
			}
		}
	}

	/** Barycentric coordinates of (x,y) in a screen triangle, or null if it is degenerate. */
	private static double[] bary(double x, double y, double x0, double y0, double x1, double y1, double x2, double y2) {
		double det = (x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0);
		if (det == 0.)
			return null;
		double b1 = ((x - x0) * (y2 - y0) - (x2 - x0) * (y - y0)) / det;
		double b2 = ((x1 - x0) * (y - y0) - (x - x0) * (y1 - y0)) / det;
		return new double[] {1. - b1 - b2, b1, b2};
	}
}
