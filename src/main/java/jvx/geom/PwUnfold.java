package jvx.geom;

import java.awt.Color;
import java.util.Enumeration;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Vector;

import jv.anim.PsAnimation;
import jv.anim.PsTimeEvent;
import jv.anim.PsTimeListenerIf;
import jv.geom.PgElementSet;
import jv.geom.PgPolygonSet;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;
import jv.vecmath.PdVector;
import jv.vecmath.PuMath;

import jvx.project.PjWorkshop;

/**
 * Unfolding of a surface into the plane. The elements are laid out along a spanning tree of the
 * element graph: each element is turned about the edge it shares with its parent into the plane
 * of the parent. An element that would overlap elements already laid out is left for another
 * parent, and where none is left a new part starts. The animation turns all elements about their
 * hinges, from the folded surface at the minimum time to the flat net at the maximum time. The
 * surface is cut along the edges that are not hinges; the splices show which cut edges belong
 * together. Improve tries other trees in the background and keeps one with fewer parts.
 */
public class PwUnfold extends PjWorkshop implements PsTimeListenerIf, Runnable {

	/** Element set being unfolded, the workshop geometry. */
	protected PgElementSet m_geom;
	/** Element set as it was given, folded. */
	protected PgElementSet m_original;
	/** Animation from folded (minimum time) to unfolded (maximum time). */
	protected PsAnimation m_anim;
	/** Flag whether the splices are shown. */
	protected boolean m_showSplice;
	/** Flag whether frames are scaled to the diameters of m_diamBB. */
	protected boolean m_bAutoFit;
	/**
	 * Bounding-box diameters of the first and the last frame; with auto fit the frames between are
	 * scaled to diameters in between. A last diameter 0 stands for the natural size of the net.
	 */
	protected double[] m_diamBB = new double[2];
	/** Flag whether the fixed element keeps its place and the net lies in its plane. */
	protected boolean m_bFixElement;
	/** Element kept fixed if fixing is enabled. */
	protected int m_fixedElement;
	/** 1 if larger elements are laid out first, 0 for breadth first. */
	protected int m_weight;
	/** Flag whether the geometry shows the flat net. */
	protected boolean m_isFlat;
	/** Flag whether the geometry shows the last frame of the current layout. */
	protected boolean m_isUnfold;
	/** Number of parts of the unfolding, 0 if not known. */
	protected int m_numOfParts;
	/** Flag whether the improving thread has ended. */
	protected volatile boolean m_bStopped = true;
	/** Thread improving the layout, or null. */
	protected transient Thread m_thread;
	/** Lines joining the two sides of each cut edge. */
	protected PgPolygonSet m_splices;

	/** Current layout, null if not computed. */
	protected Layout m_layout;
	/** Flag whether the geometry holds the cut mesh of the current layout. */
	protected boolean m_bCutMesh;
	/** Centre and unit normal of each element of the original. */
	protected double[][] m_centre, m_normal;
	/** Mean edge length of the original. */
	protected double m_edgeLength;

	/**
	 * Layout of the elements: the tree, hinge angles, the final poses of the part roots and the
	 * vertices of the cut mesh.
	 */
	protected static class Layout {
		/** Root element. */
		int root;
		/** Flag whether the root is the fixed element. */
		boolean fixed;
		/** Parent of each element, -1 for the root of a part. */
		int[] parent;
		/** Elements in the order laid out, parents first. */
		int[] order;
		/** Part of each element. */
		int[] part;
		/** Number of parts. */
		int numParts;
		/** Hinge of each element with its parent: original vertices a, b and the angle. */
		int[] hingeA, hingeB;
		double[] angle;
		/** Rotation axis and angle turning a part root into the net plane. */
		double[][] rootAxis;
		double[] rootAngle;
		/** Place of the centre of a part root in the net. */
		double[][] rootPlace;
		/** Vertex of the cut mesh at each element corner. */
		int[][] corner;
		/** Original vertex of each vertex of the cut mesh. */
		int[] newToOld;
		/** Cut edges with two sides: element, slot, element, slot. */
		int[][] cut;
	}

	/** Create the workshop. */
	public PwUnfold() {
		super(PsConfig.getMessage(51025));
		m_anim = new PsAnimation();
		m_anim.setName(PsConfig.getMessage(51025));
		m_anim.setTimeInterval(0., 1., 0.02, 0.1);
		m_anim.setRepeat(0);
		m_anim.addTimeListener(this);
		m_splices = new PgPolygonSet(3);
		m_splices.setName("Splices");
		m_splices.showVertices(false);
		m_splices.setGlobalPolygonColor(new Color(0, 160, 0));
		if (getClass() == PwUnfold.class)
			init();
	}

	/** Stop, fold and lay out the surface anew with default settings. */
	public void init() {
		super.init();
		stop();
		stopAnimation();
		m_showSplice = false;
		m_bAutoFit = false;
		m_bFixElement = false;
		m_fixedElement = 0;
		m_weight = 0;
		m_layout = null;
		if (m_geom != null) {
			m_diamBB[0] = m_original.getDiameter();
			m_diamBB[1] = 0.;
			m_anim.setTime(m_anim.getMinTime());
			timestep(m_anim.getMinTime());
		}
	}

	/** Set the element set to unfold and lay it out. */
	public void setGeometry(PgGeometry geom) {
		if (!(geom instanceof PgElementSet) || geom.getDimOfVertices() < 3) {
			PsDebug.warning("unfolding needs an element set in dimension 3");
			return;
		}
		super.setGeometry(geom);
		m_geom = (PgElementSet)geom;
		if (m_geom.getNeighbours() == null)
			m_geom.makeNeighbour();
		m_original = (PgElementSet)m_geom.clone();
		int numEl = m_original.getNumElements();
		m_centre = new double[numEl][3];
		m_normal = new double[numEl][3];
		double len = 0.;
		int num = 0;
		for (int e = 0; e < numEl; e++) {
			int[] el = m_original.getElement(e).m_data;
			for (int k = 0; k < el.length; k++) {
				double[] a = m_original.getVertex(el[k]).m_data, b = m_original.getVertex(el[(k + 1) % el.length]).m_data;
				for (int d = 0; d < 3; d++)
					m_centre[e][d] += a[d] / el.length;
				m_normal[e][0] += (a[1] - b[1]) * (a[2] + b[2]);
				m_normal[e][1] += (a[2] - b[2]) * (a[0] + b[0]);
				m_normal[e][2] += (a[0] - b[0]) * (a[1] + b[1]);
				len += PdVector.dist(m_original.getVertex(el[k]), m_original.getVertex(el[(k + 1) % el.length]));
				num++;
			}
			normalize(m_normal[e]);
		}
		m_edgeLength = num > 0 && len > 0. ? len / num : 1.;
		m_diamBB[0] = m_original.getDiameter();
		m_diamBB[1] = 0.;
		m_bCutMesh = false;
		m_isUnfold = false;
		m_isFlat = false;
		adopt(computeLayout(null));
	}

	/** Check whether the splices are shown. */
	public boolean isShowingSplices() {
		return m_showSplice;
	}

	/** Show or hide the splices, the lines joining the two sides of each cut edge. */
	public void showSplices(boolean flag) {
		m_showSplice = flag;
		if (m_geom == null)
			return;
		double s = (m_anim.getTime() - m_anim.getMinTime()) / Math.max(1.e-12, m_anim.getMaxTime() - m_anim.getMinTime());
		updateSplices(poses(m_layout, s));
	}

	/** Check whether the fixed element keeps its place. */
	public boolean isEnabledFixingElement() {
		return m_bFixElement;
	}

	/** Let the fixed element keep its place, the net lying in its plane, or not. */
	public void setEnabledFixingElement(boolean flag) {
		m_bFixElement = flag;
	}

	/** Get the element kept fixed if fixing is enabled. */
	public int getFixedElement() {
		return m_fixedElement;
	}

	/** Stop the animation. */
	public void stopAnimation() {
		m_anim.stop();
	}

	/** Show the frame at a time of the animation. */
	public boolean setTime(PsTimeEvent event) {
		timestep(event.getTime());
		return true;
	}

	/** Get the animation. */
	public PsAnimation getAnimation() {
		return m_anim;
	}

	/** Set the animation. */
	public void setAnimation(PsAnimation anim) {
		m_anim = anim;
	}

	/**
	 * Compute the frame at a time: the folded surface at the minimum time, the net at the maximum
	 * time, each element turned about its hinge by the fraction of the time in between.
	 */
	public synchronized void timestep(double time) {
		if (m_geom == null)
			return;
		if (m_layout == null || m_layout.fixed != m_bFixElement || (m_bFixElement && m_layout.root != m_fixedElement))
			adopt(computeLayout(null));
		double s = (time - m_anim.getMinTime()) / Math.max(1.e-12, m_anim.getMaxTime() - m_anim.getMinTime());
		s = Math.max(0., Math.min(1., s));
		double[][] pose = poses(m_layout, s);
		if (s == 0.) {
			m_geom.copy(m_original);
			m_bCutMesh = false;
		} else {
			if (!m_bCutMesh)
				makeCutMesh();
			int[][] corner = m_layout.corner;
			for (int e = 0; e < corner.length; e++) {
				int[] el = m_original.getElement(e).m_data;
				for (int k = 0; k < el.length; k++)
					apply(pose[e], m_original.getVertex(el[k]).m_data, m_geom.getVertex(corner[e][k]).m_data);
			}
		}
		if (m_bAutoFit)
			fitDiameter(s);
		if (m_geom.hasElementNormals())
			m_geom.makeElementNormals();
		if (m_geom.hasVertexNormals())
			m_geom.makeVertexNormals();
		m_isFlat = s >= 1.;
		m_isUnfold = s >= 1.;
		updateSplices(pose);
		update(this);
	}

	/** Scale the frame about its centre to the diameter between the first and last diameter. */
	private void fitDiameter(double s) {
		double last = m_diamBB[1] > 0. ? m_diamBB[1] : naturalDiameter(m_layout);
		double target = (1. - s) * m_diamBB[0] + s * last;
		PdVector[] b = m_geom.getBounds();
		double diam = m_geom.getDiameter();
		if (b == null || !(diam > 0.))
			return;
		for (int i = 0; i < m_geom.getNumVertices(); i++) {
			double[] p = m_geom.getVertex(i).m_data;
			for (int d = 0; d < p.length; d++) {
				double c = 0.5 * (b[0].m_data[d] + b[1].m_data[d]);
				p[d] = c + (p[d] - c) * target / diam;
			}
		}
	}

	/** Replace the vertices and elements of the geometry by the cut mesh of the layout. */
	private void makeCutMesh() {
		m_geom.copy(m_original);
		m_geom.removeBoundaries();
		m_geom.removeAllVectorFields();
		int[] newToOld = m_layout.newToOld;
		m_geom.setNumVertices(newToOld.length);
		for (int i = 0; i < newToOld.length; i++) {
			m_geom.getVertex(i).copyArray(m_original.getVertex(newToOld[i]));
			if (m_original.hasVertexColors())
				m_geom.setVertexColor(i, m_original.getVertexColor(newToOld[i]));
			if (m_original.hasVertexTextures())
				m_geom.setVertexTexture(i, m_original.getVertexTexture(newToOld[i]));
		}
		for (int e = 0; e < m_layout.corner.length; e++)
			System.arraycopy(m_layout.corner[e], 0, m_geom.getElement(e).m_data, 0, m_layout.corner[e].length);
		m_geom.makeNeighbour();
		m_bCutMesh = true;
	}

	/** Show the splices at the given poses in the displays of the geometry, or remove them. */
	private void updateSplices(double[][] pose) {
		Vector disp = new Vector();
		for (Enumeration en = m_geom.getDisplays(); en.hasMoreElements(); )
			disp.addElement(en.nextElement());
		if (m_display != null && !disp.contains(m_display))
			disp.addElement(m_display);
		if (!m_showSplice || pose == null) {
			removeSplices();
			return;
		}
		int[][] cut = m_layout.cut;
		m_splices.setNumVertices(2 * cut.length);
		m_splices.setNumPolygons(cut.length);
		double[] p = new double[3], q = new double[3];
		for (int i = 0; i < cut.length; i++) {
			for (int j = 0; j < 2; j++) {
				int e = cut[i][2 * j], k = cut[i][2 * j + 1];
				int[] el = m_original.getElement(e).m_data;
				apply(pose[e], m_original.getVertex(el[(k + 1) % el.length]).m_data, p);
				apply(pose[e], m_original.getVertex(el[(k + 2) % el.length]).m_data, q);
				double[] m = m_splices.getVertex(2 * i + j).m_data;
				for (int d = 0; d < 3; d++)
					m[d] = 0.5 * (p[d] + q[d]);
			}
			m_splices.setPolygon(i, 2 * i, 2 * i + 1);
		}
		for (int i = 0; i < disp.size(); i++) {
			PvDisplayIf d = (PvDisplayIf)disp.elementAt(i);
			if (!d.containsGeometry(m_splices))
				d.addGeometry(m_splices);
		}
		m_splices.update(m_splices);
	}

	/** Remove the splices from all displays. */
	private void removeSplices() {
		Vector disp = new Vector();
		for (Enumeration en = m_splices.getDisplays(); en.hasMoreElements(); )
			disp.addElement(en.nextElement());
		for (int i = 0; i < disp.size(); i++)
			((PvDisplayIf)disp.elementAt(i)).removeGeometry(m_splices);
	}

	/** Take a layout as the current one. */
	protected synchronized void adopt(Layout layout) {
		m_layout = layout;
		m_numOfParts = layout.numParts;
		m_bCutMesh = false;
		m_isUnfold = false;
		m_diamBB[1] = naturalDiameter(layout);
	}

	/** Bounding-box diameter of the net of a layout at its natural size. */
	private double naturalDiameter(Layout layout) {
		double[][] pose = poses(layout, 1.);
		double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
		double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
		double[] p = new double[3];
		for (int e = 0; e < pose.length; e++) {
			int[] el = m_original.getElement(e).m_data;
			for (int k = 0; k < el.length; k++) {
				apply(pose[e], m_original.getVertex(el[k]).m_data, p);
				for (int d = 0; d < 3; d++) {
					min[d] = Math.min(min[d], p[d]);
					max[d] = Math.max(max[d], p[d]);
				}
			}
		}
		double sum = 0.;
		for (int d = 0; d < 3; d++)
			sum += max[d] > min[d] ? (max[d] - min[d]) * (max[d] - min[d]) : 0.;
		return Math.sqrt(sum);
	}

	/**
	 * Poses of the elements at the fraction s of the unfolding, each a rotation matrix and a
	 * translation in 12 numbers. The part roots move rigidly into their places in the net, the
	 * other elements turn about their hinges by s times their hinge angles.
	 */
	protected double[][] poses(Layout layout, double s) {
		if (layout == null)
			return null;
		int numEl = layout.parent.length;
		double[][] pose = new double[numEl][];
		for (int i = 0; i < layout.order.length; i++) {
			int e = layout.order[i];
			int p = layout.parent[e];
			if (p < 0) {
				// x -> R(x - c) + c + s (place - c)
				double[] r = rotation(layout.rootAxis[e], s * layout.rootAngle[e]);
				double[] c = m_centre[e];
				double[] t = new double[3];
				for (int d = 0; d < 3; d++)
					t[d] = c[d] + s * (layout.rootPlace[e][d] - c[d]) - (r[3 * d] * c[0] + r[3 * d + 1] * c[1] + r[3 * d + 2] * c[2]);
				pose[e] = compose(r, t);
			} else {
				double[] a = m_original.getVertex(layout.hingeA[e]).m_data;
				double[] b = m_original.getVertex(layout.hingeB[e]).m_data;
				pose[e] = mult(pose[p], hinge(a, b, s * layout.angle[e]));
			}
		}
		return pose;
	}

	/**
	 * Lay out the elements part by part. With a random generator the roots and the order in which
	 * candidates are tried are random, else the search is breadth first from the fixed element or
	 * element 0, or from larger elements first if m_weight is 1.
	 */
	protected Layout computeLayout(Random rnd) {
		int numEl = m_original.getNumElements();
		Layout lay = new Layout();
		lay.fixed = m_bFixElement && m_fixedElement >= 0 && m_fixedElement < numEl;
		lay.root = lay.fixed ? m_fixedElement : (rnd != null && numEl > 0 ? rnd.nextInt(numEl) : 0);
		lay.parent = new int[numEl];
		lay.part = new int[numEl];
		lay.order = new int[numEl];
		lay.hingeA = new int[numEl];
		lay.hingeB = new int[numEl];
		lay.angle = new double[numEl];
		lay.rootAxis = new double[numEl][];
		lay.rootAngle = new double[numEl];
		lay.rootPlace = new double[numEl][];
		java.util.Arrays.fill(lay.part, -1);
		// Frame of the net plane: origin, normal and two axes.
		double[] origin, nrm, ax1 = new double[3], ax2;
		if (lay.fixed) {
			origin = m_centre[lay.root].clone();
			nrm = m_normal[lay.root].clone();
			int[] el = m_original.getElement(lay.root).m_data;
			double[] a = m_original.getVertex(el[0]).m_data, b = m_original.getVertex(el[1]).m_data;
			for (int d = 0; d < 3; d++)
				ax1[d] = b[d] - a[d];
			double dot = dotp(ax1, nrm);
			for (int d = 0; d < 3; d++)
				ax1[d] -= dot * nrm[d];
			normalize(ax1);
		} else {
			PdVector[] bounds = m_original.getBounds();
			origin = new double[3];
			for (int d = 0; d < 3; d++)
				origin[d] = bounds == null ? 0. : 0.5 * (bounds[0].m_data[d] + bounds[1].m_data[d]);
			nrm = new double[] {0., 0., 1.};
			ax1 = new double[] {1., 0., 0.};
		}
		ax2 = cross(nrm, ax1);
		double eps = 1.e-6 * m_edgeLength;
		Vector partBox = new Vector();
		int numOrder = 0;
		long counter = 0;
		// Random layouts take the neighbours of each element from another slot on.
		int shift = rnd != null ? rnd.nextInt(4) : 0;
		// and half of them search depth first.
		int sign = rnd != null && rnd.nextBoolean() ? -1 : 1;
		int next = lay.root;
		while (next >= 0) {
			int part = lay.numParts++;
			int root = next;
			// Turn the root into the net plane about its centre; its place follows with the part.
			double[] axis = cross(m_normal[root], nrm);
			double sin = Math.sqrt(dotp(axis, axis)), cos = dotp(m_normal[root], nrm);
			if (sin < 1.e-12) {
				axis = cos > 0. ? new double[] {1., 0., 0.} : perpendicular(nrm);
				sin = 0.;
			} else
				normalize(axis);
			lay.rootAxis[root] = axis;
			lay.rootAngle[root] = Math.atan2(sin, cos);
			lay.rootPlace[root] = origin.clone();
			double[] rootPose = compose(rotation(axis, lay.rootAngle[root]), new double[3]);
			double[] rc = new double[3];
			apply(rootPose, m_centre[root], rc);
			for (int d = 0; d < 3; d++)
				rootPose[9 + d] = lay.rootPlace[root][d] - rc[d];
			double[][] pose = new double[numEl][];
			Vector placed = new Vector();
			double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
			PriorityQueue queue = new PriorityQueue(16, new java.util.Comparator() {
				public int compare(Object x, Object y) {
					return Double.compare(((double[])x)[0], ((double[])y)[0]);
				}
			});
			// Place the root, then candidates (key, element, parent, slot of the parent).
			double[] first = {0., root, -1, -1};
			queue.add(first);
			while (!queue.isEmpty()) {
				double[] cand = (double[])queue.poll();
				int f = (int)cand[1], p = (int)cand[2], k = (int)cand[3];
				if (lay.part[f] >= 0)
					continue;
				double[] fPose;
				if (p < 0)
					fPose = rootPose;
				else {
					int[] pel = m_original.getElement(p).m_data;
					int a = pel[(k + 1) % pel.length], b = pel[(k + 2) % pel.length];
					double ang = hingeAngle(p, f, a, b);
					fPose = mult(pose[p], hinge(m_original.getVertex(a).m_data, m_original.getVertex(b).m_data, ang));
					lay.hingeA[f] = a;
					lay.hingeB[f] = b;
					lay.angle[f] = ang;
				}
				double[][] poly = flat(f, fPose, origin, ax1, ax2);
				if (p >= 0 && overlaps(poly, placed, eps))
					continue;
				placed.addElement(poly);
				double[] pb = (double[])poly[poly.length - 1];
				box[0] = Math.min(box[0], pb[0]);
				box[1] = Math.min(box[1], pb[1]);
				box[2] = Math.max(box[2], pb[2]);
				box[3] = Math.max(box[3], pb[3]);
				pose[f] = fPose;
				lay.part[f] = part;
				lay.parent[f] = p;
				lay.order[numOrder++] = f;
				int[] nb = m_original.getNeighbour(f).m_data;
				for (int i = 0; i < nb.length; i++) {
					int j = (i + shift) % nb.length;
					if (nb[j] < 0 || lay.part[nb[j]] >= 0)
						continue;
					double key = m_weight == 1 ? -m_original.getAreaOfElement(nb[j]) : sign * counter++;
					queue.add(new double[] {key, nb[j], f, j});
				}
			}
			partBox.addElement(box);
			next = -1;
			double best = Double.MAX_VALUE;
			for (int e = 0; e < numEl; e++) {
				if (lay.part[e] >= 0)
					continue;
				double key = rnd != null ? rnd.nextDouble() : e;
				if (key < best) {
					best = key;
					next = e;
				}
			}
		}
		arrangeParts(lay, partBox, ax1, ax2);
		makeCorners(lay);
		return lay;
	}

	/**
	 * Move the parts apart in rows in the net plane, the first part staying; without a fixed
	 * element the net is centred at the centre of the surface.
	 */
	private void arrangeParts(Layout lay, Vector partBox, double[] ax1, double[] ax2) {
		int num = partBox.size();
		double[][] off = new double[num][2];
		double gap = m_edgeLength;
		double[] b0 = (double[])partBox.elementAt(0);
		double area = 0., width = b0[2] - b0[0];
		for (int i = 0; i < num; i++) {
			double[] b = (double[])partBox.elementAt(i);
			area += (b[2] - b[0] + gap) * (b[3] - b[1] + gap);
			width = Math.max(width, b[2] - b[0]);
		}
		double rowWidth = Math.max(width, 1.5 * Math.sqrt(area));
		double x = b0[2] + gap, y = b0[1], rowHeight = b0[3] - b0[1];
		for (int i = 1; i < num; i++) {
			double[] b = (double[])partBox.elementAt(i);
			if (x + b[2] - b[0] > b0[0] + rowWidth) {
				x = b0[0];
				y += rowHeight + gap;
				rowHeight = 0.;
			}
			off[i][0] = x - b[0];
			off[i][1] = y - b[1];
			x += b[2] - b[0] + gap;
			rowHeight = Math.max(rowHeight, b[3] - b[1]);
		}
		if (!lay.fixed) {
			double[] all = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
			for (int i = 0; i < num; i++) {
				double[] b = (double[])partBox.elementAt(i);
				all[0] = Math.min(all[0], b[0] + off[i][0]);
				all[1] = Math.min(all[1], b[1] + off[i][1]);
				all[2] = Math.max(all[2], b[2] + off[i][0]);
				all[3] = Math.max(all[3], b[3] + off[i][1]);
			}
			for (int i = 0; i < num; i++) {
				off[i][0] -= 0.5 * (all[0] + all[2]);
				off[i][1] -= 0.5 * (all[1] + all[3]);
			}
		}
		for (int e = 0; e < lay.parent.length; e++) {
			if (lay.parent[e] >= 0)
				continue;
			double[] o = off[lay.part[e]];
			for (int d = 0; d < 3; d++)
				lay.rootPlace[e][d] += o[0] * ax1[d] + o[1] * ax2[d];
		}
	}

	/** Vertices of the cut mesh: corners at the same vertex are one vertex across each hinge. */
	private void makeCorners(Layout lay) {
		int numEl = lay.parent.length;
		int[] start = new int[numEl + 1];
		for (int e = 0; e < numEl; e++)
			start[e + 1] = start[e] + m_original.getElement(e).getSize();
		int[] rep = new int[start[numEl]];
		for (int i = 0; i < rep.length; i++)
			rep[i] = i;
		Vector cut = new Vector();
		for (int e = 0; e < numEl; e++) {
			int[] el = m_original.getElement(e).m_data;
			int[] nb = m_original.getNeighbour(e).m_data;
			for (int k = 0; k < el.length; k++) {
				int f = nb[k];
				if (f < 0)
					continue;
				int[] fl = m_original.getElement(f).m_data;
				int a = el[(k + 1) % el.length], b = el[(k + 2) % el.length];
				if (!isHinge(lay, f, e, a, b) && !isHinge(lay, e, f, a, b)) {
					if (e < f)
						cut.addElement(new int[] {e, k, f, slot(f, e, el, k)});
					continue;
				}
				for (int j = 0; j < fl.length; j++)
					for (int i = 1; i <= 2; i++)
						if (fl[j] == el[(k + i) % el.length])
							PuMath.union(rep, start[e] + (k + i) % el.length, start[f] + j);
			}
		}
		int[] newInd = new int[rep.length];
		java.util.Arrays.fill(newInd, -1);
		Vector old = new Vector();
		lay.corner = new int[numEl][];
		for (int e = 0; e < numEl; e++) {
			int[] el = m_original.getElement(e).m_data;
			lay.corner[e] = new int[el.length];
			for (int k = 0; k < el.length; k++) {
				int r = PuMath.find(rep, start[e] + k);
				if (newInd[r] < 0) {
					newInd[r] = old.size();
					old.addElement(Integer.valueOf(el[k]));
				}
				lay.corner[e][k] = newInd[r];
			}
		}
		lay.newToOld = new int[old.size()];
		for (int i = 0; i < lay.newToOld.length; i++)
			lay.newToOld[i] = ((Integer)old.elementAt(i)).intValue();
		lay.cut = new int[cut.size()][];
		cut.copyInto(lay.cut);
	}

	/** Check whether the edge (a,b) is the hinge of a child element with its parent. */
	private static boolean isHinge(Layout lay, int child, int parent, int a, int b) {
		return lay.parent[child] == parent
			&& ((lay.hingeA[child] == a && lay.hingeB[child] == b) || (lay.hingeA[child] == b && lay.hingeB[child] == a));
	}

	/** Slot of element f across which element e lies, e sharing its edge k with f. */
	private int slot(int f, int e, int[] el, int k) {
		int[] nb = m_original.getNeighbour(f).m_data;
		int[] fl = m_original.getElement(f).m_data;
		int a = el[(k + 1) % el.length], b = el[(k + 2) % el.length];
		for (int j = 0; j < nb.length; j++) {
			int p = fl[(j + 1) % fl.length], q = fl[(j + 2) % fl.length];
			if (nb[j] == e && ((p == a && q == b) || (p == b && q == a)))
				return j;
		}
		return 0;
	}

	/**
	 * Angle turning element f about its edge (a,b) with element p into the plane of p, on the
	 * other side of the edge.
	 */
	private double hingeAngle(int p, int f, int a, int b) {
		double[] pa = m_original.getVertex(a).m_data, pb = m_original.getVertex(b).m_data;
		double[] u = {pb[0] - pa[0], pb[1] - pa[1], pb[2] - pa[2]};
		if (!normalize(u))
			return 0.;
		double[] wp = new double[3], wf = new double[3];
		for (int d = 0; d < 3; d++) {
			wp[d] = -(m_centre[p][d] - pa[d]);
			wf[d] = m_centre[f][d] - pa[d];
		}
		double dp = dotp(wp, u), df = dotp(wf, u);
		for (int d = 0; d < 3; d++) {
			wp[d] -= dp * u[d];
			wf[d] -= df * u[d];
		}
		if (!normalize(wp) || !normalize(wf))
			return 0.;
		return Math.atan2(dotp(u, cross(wf, wp)), dotp(wf, wp));
	}

	/**
	 * Corners of an element at a pose in coordinates of the net plane, followed by its bounding
	 * box {xmin, ymin, xmax, ymax}.
	 */
	private double[][] flat(int e, double[] pose, double[] origin, double[] ax1, double[] ax2) {
		int[] el = m_original.getElement(e).m_data;
		double[][] poly = new double[el.length + 1][];
		double[] p = new double[3];
		double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
		for (int k = 0; k < el.length; k++) {
			apply(pose, m_original.getVertex(el[k]).m_data, p);
			for (int d = 0; d < 3; d++)
				p[d] -= origin[d];
			poly[k] = new double[] {dotp(p, ax1), dotp(p, ax2)};
			box[0] = Math.min(box[0], poly[k][0]);
			box[1] = Math.min(box[1], poly[k][1]);
			box[2] = Math.max(box[2], poly[k][0]);
			box[3] = Math.max(box[3], poly[k][1]);
		}
		poly[el.length] = box;
		return poly;
	}

	/** Check whether a flat element overlaps one of the placed ones by more than eps. */
	private static boolean overlaps(double[][] poly, Vector placed, double eps) {
		double[] box = poly[poly.length - 1];
		for (int i = 0; i < placed.size(); i++) {
			double[][] q = (double[][])placed.elementAt(i);
			double[] qb = q[q.length - 1];
			if (box[0] >= qb[2] - eps || qb[0] >= box[2] - eps || box[1] >= qb[3] - eps || qb[1] >= box[3] - eps)
				continue;
			for (int j = 1; j < poly.length - 2; j++)
				for (int k = 1; k < q.length - 2; k++)
					if (trianglesOverlap(new double[][] {poly[0], poly[j], poly[j + 1]},
						new double[][] {q[0], q[k], q[k + 1]}, eps))
						return true;
		}
		return false;
	}

	/** Check whether the interiors of two triangles overlap by more than eps, by separating axes. */
	private static boolean trianglesOverlap(double[][] s, double[][] t, double eps) {
		for (int tri = 0; tri < 2; tri++) {
			double[][] r = tri == 0 ? s : t;
			for (int i = 0; i < 3; i++) {
				double nx = r[(i + 1) % 3][1] - r[i][1], ny = r[i][0] - r[(i + 1) % 3][0];
				double len = Math.sqrt(nx * nx + ny * ny);
				if (len == 0.)
					return false;
				nx /= len;
				ny /= len;
				double smin = Double.MAX_VALUE, smax = -Double.MAX_VALUE, tmin = Double.MAX_VALUE, tmax = -Double.MAX_VALUE;
				for (int j = 0; j < 3; j++) {
					double ps = s[j][0] * nx + s[j][1] * ny, pt = t[j][0] * nx + t[j][1] * ny;
					smin = Math.min(smin, ps);
					smax = Math.max(smax, ps);
					tmin = Math.min(tmin, pt);
					tmax = Math.max(tmax, pt);
				}
				if (smax <= tmin + eps || tmax <= smin + eps)
					return false;
			}
		}
		return true;
	}

	/** Start improving the layout in the background. */
	public synchronized void start() {
		if (m_thread != null || m_geom == null)
			return;
		m_bStopped = false;
		m_thread = new Thread(this, "unfold improve");
		m_thread.setDaemon(true);
		m_thread.start();
	}

	/** Stop improving. */
	public synchronized void stop() {
		m_thread = null;
	}

	/** Try random layouts until one part is reached or stopped, keeping those with fewer parts. */
	public void run() {
		Thread me = Thread.currentThread();
		Random rnd = new Random();
		try {
			while (m_thread == me && m_geom != null && m_numOfParts > 1) {
				Layout lay = computeLayout(rnd);
				synchronized (this) {
					if (m_thread != me || m_geom == null || lay.numParts >= m_numOfParts
						|| lay.fixed != m_bFixElement || (lay.fixed && lay.root != m_fixedElement))
						continue;
					adopt(lay);
					timestep(m_anim.getTime());
				}
			}
		} finally {
			synchronized (this) {
				if (m_thread == me)
					m_thread = null;
				m_bStopped = true;
			}
			update(this);
		}
	}

	/** Stop improving and the animation, then restore the surface, fit its displays and close. */
	public void cancel() {
		stop();
		stopAnimation();
		Vector disp = new Vector();
		if (m_geom != null)
			for (Enumeration en = m_geom.getDisplays(); en.hasMoreElements(); )
				disp.addElement(en.nextElement());
		synchronized (this) {
			super.cancel();
		}
		for (int i = 0; i < disp.size(); i++)
			((PvDisplayIf)disp.elementAt(i)).fit();
	}

	/** Stop improving and the animation, remove the splices and close. */
	public void close() {
		stop();
		stopAnimation();
		removeSplices();
		super.close();
		m_geom = null;
	}

	private static double[] compose(double[] r, double[] t) {
		double[] m = new double[12];
		System.arraycopy(r, 0, m, 0, 9);
		System.arraycopy(t, 0, m, 9, 3);
		return m;
	}

	/** Pose x -> A(B x). */
	private static double[] mult(double[] a, double[] b) {
		double[] m = new double[12];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++)
				m[3 * i + j] = a[3 * i] * b[j] + a[3 * i + 1] * b[3 + j] + a[3 * i + 2] * b[6 + j];
			m[9 + i] = a[3 * i] * b[9] + a[3 * i + 1] * b[10] + a[3 * i + 2] * b[11] + a[9 + i];
		}
		return m;
	}

	/** Rotation about the line through a and b by an angle, as pose. */
	private static double[] hinge(double[] a, double[] b, double angle) {
		double[] u = {b[0] - a[0], b[1] - a[1], b[2] - a[2]};
		normalize(u);
		double[] r = rotation(u, angle);
		double[] t = new double[3];
		for (int d = 0; d < 3; d++)
			t[d] = a[d] - (r[3 * d] * a[0] + r[3 * d + 1] * a[1] + r[3 * d + 2] * a[2]);
		return compose(r, t);
	}

	/** Rotation matrix about a unit axis, row by row. */
	private static double[] rotation(double[] u, double angle) {
		double c = Math.cos(angle), s = Math.sin(angle), v = 1. - c;
		return new double[] {
			c + u[0] * u[0] * v, u[0] * u[1] * v - u[2] * s, u[0] * u[2] * v + u[1] * s,
			u[1] * u[0] * v + u[2] * s, c + u[1] * u[1] * v, u[1] * u[2] * v - u[0] * s,
			u[2] * u[0] * v - u[1] * s, u[2] * u[1] * v + u[0] * s, c + u[2] * u[2] * v};
	}

	private static void apply(double[] m, double[] x, double[] res) {
		double x0 = x[0], x1 = x[1], x2 = x[2];
		for (int i = 0; i < 3; i++)
			res[i] = m[3 * i] * x0 + m[3 * i + 1] * x1 + m[3 * i + 2] * x2 + m[9 + i];
	}

	private static double dotp(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	private static double[] cross(double[] a, double[] b) {
		return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
	}

	private static boolean normalize(double[] a) {
		double len = Math.sqrt(dotp(a, a));
		if (len < 1.e-15)
			return false;
		for (int d = 0; d < 3; d++)
			a[d] /= len;
		return true;
	}

	/** A unit vector perpendicular to a unit vector. */
	private static double[] perpendicular(double[] n) {
		double[] a = Math.abs(n[0]) < 0.9 ? new double[] {1., 0., 0.} : new double[] {0., 1., 0.};
		double[] p = cross(n, a);
		normalize(p);
		return p;
	}
}
