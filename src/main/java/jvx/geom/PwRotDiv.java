package jvx.geom;

import java.awt.Color;
import java.awt.Image;

import jv.geom.PgElementEdge;
import jv.geom.PgElementSet;
import jv.geom.PgTexture;
import jv.geom.PgVectorField;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.vecmath.PdVector;

import jvx.numeric.PnLIC;
import jvx.project.PjWorkshop;

/**
 * Texture from the rotation or divergence of an element-based vector field on a triangulation.
 * The field, constant on each triangle, has the discrete divergence and rotation of the finite
 * element hat functions: at the vertices (conforming, linear on each triangle), at the edge
 * midpoints (non-conforming, linear on each triangle), each also as density per area, and on the
 * elements, from the flux and circulation of the field averaged across each edge.
 * <p>
 * Field types: 0 divergence at vertices, 1 its density, 2 rotation at vertices, 3 its density,
 * 4 divergence at edges, 5 its density, 6 rotation at edges, 7 its density, 8 divergence of
 * elements, 9 rotation of elements.
 */
public class PwRotDiv extends PjWorkshop {

	/** Length in pixels of the longest element side in a new texture image. */
	private static final int TEXTURE_SIZE = 32;

	/** The triangulation carrying the field. */
	protected PgElementSet m_elemset;
	/** The element-based field used. */
	protected PgVectorField m_field;
	/** Values of the scalar field at the vertices, edges or elements, null until computed. */
	protected PdVector m_scalarField;
	/** Index of the edge of each element side, side k opposite corner k: the place of values of edge types. */
	protected int[][] m_edgeOf;
	/** Type of the scalar field, 0..9. */
	protected int m_fieldType;
	/** Flag whether the existing texture image is coloured instead of a new one made. */
	protected boolean m_bColorExistentTexture;
	/** Minimum and maximum of the scalar field. */
	protected double m_min, m_max;
	/** Index of the used vector field in the geometry. */
	protected PuInteger m_vecindex;
	/** Hue of negative, zero and positive values. */
	protected PuDouble m_neg, m_zer, m_pos;
	/** Value shown in the hue of zero. */
	protected PuDouble m_middle;
	/** Distance from the middle value shown in the hue of negative or positive values. */
	protected PuDouble m_extension;

	/** Create a rotation and divergence workshop. */
	public PwRotDiv() {
		super(PsConfig.getMessage(51079));
		m_vecindex = new PuInteger(PsConfig.getMessage(54096), this);
		m_neg = new PuDouble(PsConfig.getMessage(54329), this);
		m_zer = new PuDouble(PsConfig.getMessage(54330), this);
		m_pos = new PuDouble(PsConfig.getMessage(54331), this);
		m_middle = new PuDouble(PsConfig.getMessage(54340), this);
		m_extension = new PuDouble(PsConfig.getMessage(54341), this);
		if (getClass() == PwRotDiv.class)
			init();
	}

	/** Set the default hues blue, green and red, and the middle 0. */
	public void init() {
		super.init();
		m_fieldType = 0;
		m_bColorExistentTexture = false;
		m_vecindex.setDefBounds(0, 0, 1, 1);
		m_vecindex.setDefValue(0);
		m_vecindex.init();
		m_neg.setDefBounds(0., 1., .01, .1);
		m_neg.setDefValue(.67);
		m_neg.init();
		m_zer.setDefBounds(0., 1., .01, .1);
		m_zer.setDefValue(.33);
		m_zer.init();
		m_pos.setDefBounds(0., 1., .01, .1);
		m_pos.setDefValue(0.);
		m_pos.init();
		m_middle.setDefBounds(-1., 1., .01, .1);
		m_middle.setDefValue(0.);
		m_middle.init();
		m_extension.setDefBounds(0., 2., .01, .1);
		m_extension.setDefValue(1.);
		m_extension.init();
	}

	/** Set the triangulation and use its first element-based vector field. */
	public void setGeometry(PgElementSet geom) {
		if (geom == null) {
			PsDebug.warning("missing geometry");
			return;
		}
		super.setGeometry(geom);
		m_elemset = geom;
		m_field = null;
		m_scalarField = null;
		int num = geom.getNumVectorFields();
		int ind = 0;
		while (ind < num && geom.getVectorField(ind).getBasedOn() != 1)
			ind++;
		m_vecindex.setBounds(0, Math.max(num - 1, 0), 1, 1);
		if (ind == num) {
			PsDebug.warning("geometry has no element-based vector field");
			return;
		}
		m_vecindex.setValue(ind);
		m_field = geom.getVectorField(ind);
		computeField();
	}

	/** Handle changes of the parameters: another vector field index selects that field. */
	public boolean update(Object event) {
		if (event == m_vecindex) {
			if (m_elemset == null || m_vecindex.getValue() >= m_elemset.getNumVectorFields())
				return true;
			PgVectorField vf = m_elemset.getVectorField(m_vecindex.getValue());
			if (vf.getBasedOn() != 1) {
				PsDebug.warning("vector field " + m_vecindex.getValue() + " is not element based");
				if (m_field != null)
					m_vecindex.setValue(m_elemset.getIndexOfVectorField(m_field));
				return true;
			}
			m_field = vf;
			computeField();
			return update(this);
		} else if (event == m_neg || event == m_zer || event == m_pos || event == m_middle
				   || event == m_extension)
			return true;
		return super.update(event);
	}

	/** Get the type of the scalar field, 0..9. */
	public int getFieldType() {
		return m_fieldType;
	}

	/** Set the type of the scalar field, 0..9, and compute it. */
	public void setFieldType(int type) {
		if (type < 0 || type > 9) {
			PsDebug.warning("field type out of range 0..9: " + type);
			return;
		}
		m_fieldType = type;
		computeField();
		update(this);
	}

	/** Get whether the existing texture image is coloured instead of a new one made. */
	public boolean getColorExistentTexture() {
		return m_bColorExistentTexture;
	}

	/** Set whether the existing texture image is coloured instead of a new one made. */
	public void setColorExistentTexture(boolean flag) {
		m_bColorExistentTexture = flag;
	}

	/** Get the maximum of the scalar field. */
	public double getMaximumValue() {
		return m_max;
	}

	/** Get the minimum of the scalar field. */
	public double getMinimumValue() {
		return m_min;
	}

	/**
	 * Compute the scalar field of the current type, its minimum and maximum, and centre the hues
	 * on 0, extended to the larger absolute value.
	 */
	protected void computeField() {
		if (m_elemset == null || m_field == null)
			return;
		PgElementSet geom = m_elemset;
		int noe = geom.getNumElements();
		if (geom.getDimOfElements() != 3 || geom.getDimOfVertices() != 3) {
			PsDebug.warning("geometry must be a triangulation in space");
			return;
		}
		if (m_field.getNumVectors() != noe) {
			PsDebug.warning("vector field has " + m_field.getNumVectors() + " vectors for " + noe + " elements");
			return;
		}
		if (geom.getNeighbours() == null)
			geom.makeNeighbour();
		PgElementEdge[] edge = geom.getEdgeList();
		int[][] edgeOf = new int[noe][3];
		for (int i = 0; i < edge.length; i++)
			for (int j = 0; j < edge[i].getSize(); j++)
				edgeOf[edge[i].getElements()[j]][edge[i].getNeighbourLocInd(j)] = i;
		m_edgeOf = edgeOf;
		boolean bRot = m_fieldType % 4 >= 2 || m_fieldType == 9;
		int n = m_fieldType < 4 ? geom.getNumVertices() : (m_fieldType < 8 ? edge.length : noe);
		double[] val = new double[n];
		double[] area = new double[n];
		PdVector[] v = geom.getVertices();
		PdVector normal = new PdVector(3), side = new PdVector(3), jSide = new PdVector(3);
		for (int e = 0; e < noe; e++) {
			int[] el = geom.getElement(e).m_data;
			PdVector vec = m_field.getVector(e);
			normal.cross(PdVector.subNew(v[el[1]], v[el[0]]), PdVector.subNew(v[el[2]], v[el[0]]));
			double a = normal.length() / 2.;
			if (!normal.normalize())
				continue;
			for (int k = 0; k < 3; k++) {
				// Side opposite corner k, counterclockwise, and its rotation by 90 degrees towards k.
				side.sub(v[el[(k + 2) % 3]], v[el[(k + 1) % 3]]);
				jSide.cross(normal, side);
				if (m_fieldType < 4) {
					val[el[k]] += bRot ? .5 * side.dot(vec) : -.5 * jSide.dot(vec);
					area[el[k]] += a / 3.;
				} else if (m_fieldType < 8) {
					val[edgeOf[e][k]] += bRot ? -side.dot(vec) : jSide.dot(vec);
					area[edgeOf[e][k]] += a / 3.;
				} else {
					// The field averaged across the side, its vector on a boundary side.
					int nb = geom.getNeighbour(e).m_data[k];
					PdVector avg = (PdVector)vec.clone();
					if (nb >= 0 && nb < m_field.getNumVectors()) {
						avg.add(m_field.getVector(nb));
						avg.multScalar(.5);
					}
					val[e] += (bRot ? side.dot(avg) : -jSide.dot(avg)) / a;
				}
			}
		}
		// Odd types below 8 are densities: the value per third of the adjacent elements' area.
		if (m_fieldType < 8 && m_fieldType % 2 == 1)
			for (int i = 0; i < n; i++)
				if (area[i] > 0.)
					val[i] /= area[i];
		m_scalarField = new PdVector(val);
		m_min = Double.POSITIVE_INFINITY;
		m_max = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < n; i++) {
			m_min = Math.min(m_min, val[i]);
			m_max = Math.max(m_max, val[i]);
		}
		if (n == 0)
			m_min = m_max = 0.;
		double ext = Math.max(Math.abs(m_min), Math.abs(m_max));
		if (ext < 1.e-12)
			ext = 1.;
		m_middle.setBounds(-ext, ext, ext / 100., ext / 10.);
		m_middle.setValue(0.);
		m_extension.setBounds(0., 2. * ext, ext / 100., ext / 10.);
		m_extension.setValue(ext);
	}

	/** Values of the scalar field at the corners of an element, linear in between. */
	private double[] getCornerValues(int e) {
		double[] f = new double[3];
		int[] el = m_elemset.getElement(e).m_data;
		for (int k = 0; k < 3; k++) {
			if (m_fieldType < 4)
				f[k] = m_scalarField.m_data[el[k]];
			else if (m_fieldType >= 8)
				f[k] = m_scalarField.m_data[e];
		}
		if (m_fieldType >= 4 && m_fieldType < 8) {
			// Values at the midpoints of the sides opposite the corners give the linear function.
			double[] m = new double[3];
			for (int k = 0; k < 3; k++)
				m[k] = m_scalarField.m_data[m_edgeOf[e][k]];
			for (int k = 0; k < 3; k++)
				f[k] = m[(k + 1) % 3] + m[(k + 2) % 3] - m[k];
		}
		return f;
	}

	/**
	 * Colour of a value: the hue runs from the zero hue at the middle value to the negative or
	 * positive hue at the middle minus or plus the extension, and stays there beyond.
	 */
	private int getColor(double s) {
		double ext = m_extension.getValue();
		double t = ext > 0. ? (s - m_middle.getValue()) / ext : 0.;
		t = Math.max(-1., Math.min(1., t));
		double hue = m_zer.getValue() + Math.abs(t) * ((t < 0. ? m_neg : m_pos).getValue() - m_zer.getValue());
		return Color.HSBtoRGB((float)hue, 1.f, 1.f);
	}

	/**
	 * Colour the elements by the scalar field into a new texture image, each element in its own
	 * place, or multiply the colours into the pixels of the existing texture image.
	 */
	public void makeTexture() {
		if (m_scalarField == null) {
			PsDebug.warning("no scalar field computed");
			return;
		}
		PgElementSet geom = m_elemset;
		int w, h;
		int[] pix;
		if (m_bColorExistentTexture) {
			Image img = geom.getTexture() == null ? null : geom.getTexture().getImage();
			if (!geom.hasElementTextures() || img == null) {
				PsDebug.warning("geometry has no texture image");
				return;
			}
			w = img.getWidth(null);
			h = img.getHeight(null);
			pix = w > 0 && h > 0 ? PwTexture.getPixels(img, w, h) : null;
			if (pix == null) {
				PsDebug.warning("cannot read the texture image");
				return;
			}
		} else {
			double[] p = PnLIC.makeElementTextureCoords(geom, TEXTURE_SIZE);
			if (p[0] < 1.e-10) {
				PsDebug.warning("no texture for degenerate elements");
				return;
			}
			w = (int)p[1];
			h = (int)p[2];
			pix = new int[w * h];
			java.util.Arrays.fill(pix, 0xFFFFFFFF);
			geom.setTexture(new PgTexture());
		}
		final int[] image = pix;
		PdVector[][] tex = geom.getElementTextures();
		for (int e = 0; e < geom.getNumElements(); e++) {
			final double[] f = getCornerValues(e);
			PwTexture.fillTriangle(tex[e], w, h, new PwTexture.PixelIf() {
				public void pixel(int ind, double[] b) {
					int c = getColor(b[0] * f[0] + b[1] * f[1] + b[2] * f[2]);
					int p = image[ind], res = p & 0xFF000000;
					for (int sh = 0; sh < 24; sh += 8)
						res |= ((p >> sh & 0xFF) * (c >> sh & 0xFF) / 255) << sh;
					image[ind] = res;
				}
			});
		}
		PwTexture.setImage(geom, pix, w, h);
	}

	/** Show the elements with their texture, and the panel that a texture exists. */
	public void makeEverythingVisible() {
		if (m_elemset == null)
			return;
		m_elemset.showElements(true);
		m_elemset.showElementTexture(true);
		update(this);
	}
}
