package jv.loader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * Reader of geometry files in the formats OBJ (Wavefront: lines "v x y z" and "f i j k ...",
 * indices from 1 or negative from the end, "i/t/n" taking i) and OFF (Object File Format: the
 * keyword OFF, optionally with prefixes C, N or ST, the counts of vertices, faces and edges, then
 * one vertex and one face "n i1 ... in" per line, indices from 0). Extra entries such as colours
 * and all other statements are skipped. A file of another extension is read as OFF if it starts
 * with that keyword, else as OBJ. A file with faces gives an element set, one without a point set,
 * named after the file.
 */
public class PgLoader {

	/** Extensions of the supported formats, in lower case. */
	private static final String[] FORMATS = {"obj", "off"};

	/** Check whether a file name has the extension of a supported format. */
	public static boolean isSupported(String fileName) {
		return getFormat(fileName) != null;
	}

	/** Get the supported format of a file name in lower case, or null. */
	private static String getFormat(String fileName) {
		if (fileName == null)
			return null;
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
		String name = fileName.replace('\\', '/');
		name = name.substring(name.lastIndexOf('/') + 1);
		name = name.lastIndexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.'));
		try (InputStream in = fileName.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:/.*")
				? new URL(fileName).openStream() : new FileInputStream(fileName)) {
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
		} catch (IOException e) {
			PsDebug.warning("cannot read " + fileName + ": " + e);
			return null;
		}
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
			PsDebug.warning("too few numbers" + (lineNr > 0 ? " in line " + lineNr : "") + ": " + String.join(" ", tok));
			return null;
		}
		double[] res = new double[num];
		try {
			for (int i = 0; i < num; i++)
				res[i] = Double.parseDouble(tok[first + i]);
		} catch (NumberFormatException e) {
			PsDebug.warning("bad number" + (lineNr > 0 ? " in line " + lineNr : "") + ": " + String.join(" ", tok));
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
