package jv.loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsDebug;
import jv.object.PsUtil;
import jv.project.PgGeometry;
import jv.project.PgGeometryIf;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * Reader of geometry files in the formats OBJ (Wavefront: lines "v x y z" and "f i j k ...",
 * indices from 1 or negative from the end, "i/t/n" taking i), OFF (Object File Format: the
 * keyword OFF, optionally with prefixes C, N or ST, the counts of vertices, faces and edges, then
 * one vertex and one face "n i1 ... in" per line, indices from 0) and JVX (the XML model that
 * saveGeometry writes: per geometry element its points "p" and faces "f"). Extra entries such as
 * colours and all other statements are skipped. A file of another extension is read as OFF if it
 * starts with that keyword, else as OBJ. A file with faces gives an element set, one
 * without a point set, named after the file. A file "name.ext.zip" is read from its first entry.
 * <p>
 * An instance saves geometries in the formats BYU, FE, JVX, MGS, MPL, OBJ, OFF, STL, WRL and
 * HTML, and displays as JVD; JVX writes the data fields whose tags are set.
 */
public class PgLoader {

	/** Extensions of the supported formats, in lower case. */
	private static final String[] FORMATS = {"obj", "off", "jvx"};

	/** Tag of the data field header: generator and titles. */
	public static final int DATA_HEADER = 0;
	/** Tag of the data field authors. */
	public static final int DATA_AUTHOR = 1;
	/** Tag of the data field description. */
	public static final int DATA_INFO = 2;
	/** Tag of the data field normals. */
	public static final int DATA_NORMALS = 3;
	/** Tag of the data field colours. */
	public static final int DATA_COLORS = 4;
	/** Tag of the data field texture coordinates. */
	public static final int DATA_TEXTURE = 5;
	/** Tag of the data field vector fields. */
	public static final int DATA_VECTORS = 6;

	/** Flags of the data fields written, indexed by the DATA_* tags. */
	private final boolean[] m_tag = new boolean[7];
	/** Options of the display written with OFF and HTML, or null. */
	private PvDisplayOption m_displayOption;

	/** Create a loader which writes no data fields. */
	public PgLoader() {
	}

	/** Set or clear the tag of a data field written by saveGeometry. */
	public void setTag(int tag, boolean flag) {
		if (tag < 0 || tag >= m_tag.length) {
			PsDebug.warning("unknown data field = " + tag);
			return;
		}
		m_tag[tag] = flag;
	}

	/** Check whether the tag of a data field is set. */
	public boolean hasTag(int tag) {
		return tag >= 0 && tag < m_tag.length && m_tag[tag];
	}

	/** Set the display options written with the next geometries, or null for none. */
	public void setDisplayOption(PvDisplayOption option) {
		m_displayOption = option;
	}

	/** Get the display options, or null. */
	public PvDisplayOption getDisplayOption() {
		return m_displayOption;
	}

	/**
	 * Write geometries into a file in the format of its extension; a name ending in ".zip" gives
	 * a zip archive holding the file without this ending. False with a warning on failure.
	 */
	public boolean saveGeometry(PgGeometryIf[] geom, String fileName) {
		String name = unzipped(fileName);
		int dot = name.lastIndexOf('.');
		String format = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
		try {
			PrintWriter out = open(fileName);
			try {
				if (!PgGeometryWriter.write(format, geom, this, out)) {
					PsDebug.warning("cannot write format " + format + " of " + fileName);
					return false;
				}
				if (out.checkError())
					throw new IOException("write error");
				return true;
			} finally {
				out.close();
			}
		} catch (IOException e) {
			PsDebug.warning("cannot write " + fileName + ": " + e);
			return false;
		}
	}

	/** Write display options into a JVD file; false with a warning on failure. */
	public boolean saveDisplay(PvDisplayOption[] option, String fileName) {
		try {
			PrintWriter out = open(fileName);
			try {
				PgGeometryWriter.writeJvd(option, out);
				if (out.checkError())
					throw new IOException("write error");
				return true;
			} finally {
				out.close();
			}
		} catch (IOException e) {
			PsDebug.warning("cannot write " + fileName + ": " + e);
			return false;
		}
	}

	/** The file name without an ending ".zip". */
	private static String unzipped(String fileName) {
		return fileName.toLowerCase(Locale.ROOT).endsWith(".zip") ? fileName.substring(0, fileName.length() - 4) : fileName;
	}

	/** Open a UTF-8 writer on a file, inside a zip entry if the name ends in ".zip". */
	private static PrintWriter open(String fileName) throws IOException {
		OutputStream os = new FileOutputStream(fileName);
		if (!unzipped(fileName).equals(fileName)) {
			ZipOutputStream zip = new ZipOutputStream(os);
			zip.putNextEntry(new ZipEntry(new File(unzipped(fileName)).getName()));
			os = zip;
		}
		return new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
	}

	/** Check whether a file name has the extension of a supported format. */
	public static boolean isSupported(String fileName) {
		return getFormat(fileName) != null;
	}

	/** Get the supported format of a file name in lower case, or null. */
	private static String getFormat(String fileName) {
		if (fileName == null)
			return null;
		fileName = unzipped(fileName);
		int dot = fileName.lastIndexOf('.');
		String ext = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
		for (int i = 0; i < FORMATS.length; i++)
			if (FORMATS[i].equals(ext))
				return ext;
		return null;
	}

	/**
	 * Read the geometries of a file, given by a path or a URL (with a protocol such as file: or
	 * http:). Null with a warning if the format is unknown or the file cannot be read.
	 */
	public static PgGeometry[] load(String fileName) {
		String format = getFormat(fileName);
		String name = PsUtil.getFileBaseName(unzipped(fileName));
		try {
			InputStream file = fileName.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:/.*")
				? new URL(fileName).openStream() : new FileInputStream(fileName);
			try {
				InputStream in = file;
				if (!unzipped(fileName).equals(fileName)) {
					in = new ZipInputStream(file);
					if (((ZipInputStream)in).getNextEntry() == null)
						throw new IOException("empty zip archive");
				}
				if ("jvx".equals(format))
					return readJvx(in, name);
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				if (format == null) {
					// Other extensions, such as .bd, are read by content: OFF after its keyword, else OBJ.
					reader.mark(1 << 16);
					String[] tok = nextLine(reader);
					format = tok != null && tok[0].matches("(ST)?C?N?OFF") ? "off" : "obj";
					reader.reset();
				}
				PgPointSet geom = "obj".equals(format) ? readObj(reader) : readOff(reader);
				if (geom == null)
					return null;
				geom.setName(name);
				return new PgGeometry[] {geom};
			} finally {
				file.close();
			}
		} catch (IOException e) {
			PsDebug.warning("cannot read " + fileName + ": " + e);
			return null;
		}
	}

	/**
	 * Read a JVX file: a geometry of each element "geometry", named by its attribute name (else
	 * after the file), with the points "p" and faces "f"; null with a warning on bad content.
	 */
	private static PgGeometry[] readJvx(InputStream in, String fileName) throws IOException {
		NodeList list;
		try {
			list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("geometry");
		} catch (Exception e) {
			PsDebug.warning("bad XML: " + e);
			return null;
		}
		PgGeometry[] geom = new PgGeometry[list.getLength()];
		for (int g = 0; g < geom.length; g++) {
			Element el = (Element)list.item(g);
			ArrayList vertices = new ArrayList(), faces = new ArrayList();
			NodeList p = el.getElementsByTagName("p");
			for (int i = 0; i < p.getLength(); i++) {
				double[] v = numbers(split(p.item(i).getTextContent()), 0, 3, 0);
				if (v == null)
					return null;
				vertices.add(v);
			}
			NodeList f = el.getElementsByTagName("f");
			for (int i = 0; i < f.getLength(); i++) {
				String[] tok = split(f.item(i).getTextContent());
				double[] ind = numbers(tok, 0, tok.length, 0);
				if (ind == null || ind.length < 3) {
					PsDebug.warning("face " + i + " has fewer than three vertices");
					return null;
				}
				int[] face = new int[ind.length];
				for (int k = 0; k < face.length; k++)
					face[k] = (int)ind[k];
				faces.add(face);
			}
			PgPointSet ps = make(vertices, faces);
			if (ps == null)
				return null;
			ps.setName(el.getAttribute("name").length() > 0 ? el.getAttribute("name") : fileName);
			geom[g] = ps;
		}
		return geom;
	}

	/** Read an OBJ file; null with a warning on bad content. */
	private static PgPointSet readObj(BufferedReader in) throws IOException {
		ArrayList vertices = new ArrayList(), faces = new ArrayList();
		String line;
		int lineNr = 0;
		while ((line = in.readLine()) != null) {
			lineNr++;
			String[] tok = split(line);
			if (tok.length == 0)
				continue;
			if (tok[0].equals("v")) {
				double[] v = numbers(tok, 1, 3, lineNr);
				if (v == null)
					return null;
				vertices.add(v);
			} else if (tok[0].equals("f")) {
				if (tok.length < 4) {
					PsDebug.warning("face with fewer than three vertices in line " + lineNr);
					return null;
				}
				int[] f = new int[tok.length - 1];
				for (int k = 1; k < tok.length; k++) {
					String ind = tok[k].indexOf('/') < 0 ? tok[k] : tok[k].substring(0, tok[k].indexOf('/'));
					try {
						int i = Integer.parseInt(ind);
						f[k - 1] = i < 0 ? vertices.size() + i : i - 1;
					} catch (NumberFormatException e) {
						PsDebug.warning("bad vertex index " + tok[k] + " in line " + lineNr);
						return null;
					}
				}
				faces.add(f);
			}
		}
		return make(vertices, faces);
	}

	/** Read an OFF file; null with a warning on bad content. */
	private static PgPointSet readOff(BufferedReader in) throws IOException {
		String[] tok = nextLine(in);
		if (tok == null || !tok[0].matches("(ST)?C?N?OFF")) {
			PsDebug.warning("file does not start with OFF");
			return null;
		}
		if (tok.length == 1)
			tok = nextLine(in);
		else
			tok = java.util.Arrays.copyOfRange(tok, 1, tok.length);
		double[] count = tok == null ? null : numbers(tok, 0, 2, 0);
		if (count == null || count[0] < 0 || count[1] < 0) {
			PsDebug.warning("missing numbers of vertices and faces");
			return null;
		}
		ArrayList vertices = new ArrayList(), faces = new ArrayList();
		for (int i = 0; i < (int)count[0]; i++) {
			tok = nextLine(in);
			double[] v = tok == null ? null : numbers(tok, 0, 3, 0);
			if (v == null) {
				PsDebug.warning("vertex " + i + " is missing or bad");
				return null;
			}
			vertices.add(v);
		}
		for (int i = 0; i < (int)count[1]; i++) {
			tok = nextLine(in);
			double[] n = tok == null ? null : numbers(tok, 0, 1, 0);
			if (n == null || n[0] < 3 || tok.length < 1 + (int)n[0]) {
				PsDebug.warning("face " + i + " is missing or has fewer than three vertices");
				return null;
			}
			int[] f = new int[(int)n[0]];
			double[] ind = numbers(tok, 1, f.length, 0);
			if (ind == null)
				return null;
			for (int k = 0; k < f.length; k++)
				f[k] = (int)ind[k];
			faces.add(f);
		}
		return make(vertices, faces);
	}

	/** Split a line into tokens, dropping a comment from '#' on. */
	private static String[] split(String line) {
		int hash = line.indexOf('#');
		String s = (hash < 0 ? line : line.substring(0, hash)).trim();
		return s.length() == 0 ? new String[0] : s.split("\\s+");
	}

	/** The tokens joined by single spaces, for a warning. */
	private static String line(String[] tok) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < tok.length; i++)
			s.append(i == 0 ? "" : " ").append(tok[i]);
		return s.toString();
	}

	/** Tokens of the next line that is neither empty nor a comment, or null at the end. */
	private static String[] nextLine(BufferedReader in) throws IOException {
		String line;
		while ((line = in.readLine()) != null) {
			String[] tok = split(line);
			if (tok.length > 0)
				return tok;
		}
		return null;
	}

	/** Parse num numbers from token first on; null with a warning if they are missing or bad. */
	private static double[] numbers(String[] tok, int first, int num, int lineNr) {
		if (tok.length < first + num) {
			PsDebug.warning("too few numbers" + (lineNr > 0 ? " in line " + lineNr : "") + ": " + line(tok));
			return null;
		}
		double[] res = new double[num];
		try {
			for (int i = 0; i < num; i++)
				res[i] = Double.parseDouble(tok[first + i]);
		} catch (NumberFormatException e) {
			PsDebug.warning("bad number" + (lineNr > 0 ? " in line " + lineNr : "") + ": " + line(tok));
			return null;
		}
		return res;
	}

	/** Build an element set, or a point set if there are no faces; null if an index is out of range. */
	private static PgPointSet make(ArrayList vertices, ArrayList faces) {
		int nv = vertices.size();
		PgPointSet geom = faces.isEmpty() ? new PgPointSet(3) : new PgElementSet(3);
		geom.setNumVertices(nv);
		for (int i = 0; i < nv; i++) {
			double[] v = (double[])vertices.get(i);
			geom.setVertex(i, new PdVector(v[0], v[1], v[2]));
		}
		if (faces.isEmpty())
			return geom;
		PgElementSet es = (PgElementSet)geom;
		es.setNumElements(faces.size());
		for (int e = 0; e < faces.size(); e++) {
			int[] f = (int[])faces.get(e);
			for (int k = 0; k < f.length; k++) {
				if (f[k] < 0 || f[k] >= nv) {
					PsDebug.warning("face " + e + " refers to vertex " + f[k] + " of " + nv);
					return null;
				}
			}
			PiVector el = new PiVector(f.length);
			System.arraycopy(f, 0, el.m_data, 0, f.length);
			es.setElement(e, el);
		}
		es.assureDimOfElements();
		return es;
	}
}
