/*
 * Turns geometries into text in the formats that PgLoader.saveGeometry can write, and writes
 * display options as a JVD scene. write keeps only the point sets, in their given order, and
 * dispatches on the extension to one writer per format. All writers share the number helpers num,
 * xyz and entries, and read faces through numElements and element. Formats with global vertex
 * numbering keep a running offset, the sum of the vertex counts of the earlier geometries. JVX and
 * HTML reuse esc and writeAuthors, and HTML embeds the OBJ writer's output.
 */
package jv.loader;

import java.awt.Color;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgVectorField;
import jv.number.PuString;
import jv.object.PsConfig;
import jv.project.PgGeometryIf;
import jv.rsrc.PsAuthorInfo;
import jv.rsrc.PsGeometryInfo;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * Writers of geometry files, each in the plainest form of its format. Point sets contribute their
 * vertices, element sets also their faces; formats of a single mesh (BYU, FE, OBJ, OFF) join all
 * geometries into one, with vertex indices shifted. Numbers are written as floats while
 * PuString.m_bConvertDoubleToFloat is set. Only JVX writes the data fields chosen in the loader.
 */
final class PgGeometryWriter {

	/**
	 * Holds only static methods, so no instance is ever made.
	 */
	private PgGeometryWriter() {}

	/** Write geometries in a format given by its lower-case extension; false if unknown. */
	static boolean write(String format, PgGeometryIf[] geom, PgLoader loader, PrintWriter out) {
		// Geometries that are not point sets are dropped here. With none left, each writer prints
		// only its framing lines; BYU, for example, writes "0 0 0 0".
		PgPointSet[] ps = pointSets(geom);
		if ("byu".equals(format))
			writeByu(ps, out);
		else if ("fe".equals(format))
			writeFe(ps, out);
		else if ("jvx".equals(format))
			writeJvx(ps, loader, out);
		else if ("mgs".equals(format))
			writeMgs(ps, out);
		else if ("mpl".equals(format))
			writeMpl(ps, out);
		else if ("obj".equals(format))
			writeObj(ps, out);
		else if ("off".equals(format))
			writeOff(ps, loader.getDisplayOption(), out);
		else if ("stl".equals(format))
			writeStl(ps, out);
		else if ("wrl".equals(format))
			writeWrl(ps, out);
		else if ("html".equals(format))
			writeHtml(ps, loader.getDisplayOption(), out);
		else
			return false;
		// Every known format reaches this line; the caller then checks the writer for errors.
		return true;
	}

	/** The point sets among the geometries, element sets included. */
	private static PgPointSet[] pointSets(PgGeometryIf[] geom) {
		List list = new ArrayList();
		// A null array yields an empty result, because the loop condition tests it first.
		for (int i = 0; geom != null && i < geom.length; i++)
			if (geom[i] instanceof PgPointSet)
				list.add(geom[i]);
		// The order of the input is kept, and the vertex offsets in the writers depend on it.
		return (PgPointSet[])list.toArray(new PgPointSet[list.size()]);
	}

	/** A number, as float if PuString.m_bConvertDoubleToFloat is set. */
	static String num(double d) {
		// Float output is shorter but less precise: one third prints as 0.33333334 rather than
		// 0.3333333333333333. Either way, values below 0.001 come out in E notation, such as
		// 1.0E-4.
		return PuString.m_bConvertDoubleToFloat ? Float.toString((float)d) : Double.toString(d);
	}

	/** Three coordinates of a vector separated by sep, missing ones 0. */
	private static String xyz(PdVector v, String sep) {
		StringBuilder s = new StringBuilder();
		// Pads or truncates to exactly three values: a planar vertex (1, 2) prints as "1.0 2.0
		// 0.0", and a fourth coordinate is dropped.
		for (int i = 0; i < 3; i++)
			s.append(i > 0 ? sep : "").append(num(i < v.getSize() ? v.m_data[i] : 0.));
		return s.toString();
	}

	/** All entries of a vector separated by blanks. */
	private static String entries(PdVector v) {
		StringBuilder s = new StringBuilder();
		// Unlike xyz, this keeps every coordinate, so JVX preserves the real dimension of its
		// vectors.
		for (int i = 0; i < v.getSize(); i++)
			s.append(i > 0 ? " " : "").append(num(v.m_data[i]));
		return s.toString();
	}

	/**
	 * A plain point set counts as having zero faces, so every face loop below skips it.
	 */
	private static int numElements(PgPointSet ps) {
		return ps instanceof PgElementSet ? ((PgElementSet)ps).getNumElements() : 0;
	}

	/**
	 * Copies exactly the element's size into a plain array; the indices stay local to the
	 * geometry.
	 */
	private static int[] element(PgPointSet ps, int e) {
		PiVector el = ((PgElementSet)ps).getElement(e);
		int[] f = new int[el.getSize()];
		System.arraycopy(el.m_data, 0, f, 0, f.length);
		return f;
	}

	/** Undirected edges of the faces of all geometries, by global vertex indices, in order of appearance. */
	private static HashMap edges(PgPointSet[] ps, List list) {
		// The map goes from an edge key to the edge's position in list. The list holds each edge
		// as {a, b}, in the direction it was first met.
		HashMap map = new HashMap();
		for (int g = 0, off = 0; g < ps.length; off += ps[g++].getNumVertices()) {
			for (int e = 0; e < numElements(ps[g]); e++) {
				int[] f = element(ps[g], e);
				for (int k = 0; k < f.length; k++) {
					// Joins each corner to the next and wraps from the last corner back to the
					// first. The offset turns local indices into global ones.
					long a = f[k] + off, b = f[(k + 1) % f.length] + off;
					// The smaller index goes into the upper 32 bits, so both directions share one
					// key: 3 to 1 and 1 to 3 both give 1 << 32 | 3. Each pair stays distinct while
					// indices are non-negative and below 2^32.
					Long key = Long.valueOf(Math.min(a, b) << 32 | Math.max(a, b));
					// A repeated edge keeps the number and direction of its first occurrence. FE
					// relies on this to sign its face loops.
					if (!map.containsKey(key)) {
						map.put(key, Integer.valueOf(list.size()));
						list.add(new long[] {a, b});
					}
				}
			}
		}
		return map;
	}

	/** Movie.BYU: counts of parts, vertices, faces and index entries, part ranges, vertices, faces with the last index negative. */
	private static void writeByu(PgPointSet[] ps, PrintWriter out) {
		// nc totals all index entries over all faces. parts counts only the geometries that have
		// faces.
		int nv = 0, nf = 0, nc = 0, parts = 0;
		for (int g = 0; g < ps.length; g++) {
			nv += ps[g].getNumVertices();
			nf += numElements(ps[g]);
			for (int e = 0; e < numElements(ps[g]); e++)
				nc += element(ps[g], e).length;
			if (numElements(ps[g]) > 0)
				parts++;
		}
		out.println(parts + " " + nv + " " + nf + " " + nc);
		// Ranges hold 1-based face numbers. first grows by each geometry's face count, so faces of
		// 4 and 2 give "1 4" and "5 6". Geometries without faces add nothing and print no range.
		for (int g = 0, first = 1; g < ps.length; first += numElements(ps[g++]))
			if (numElements(ps[g]) > 0)
				out.println(first + " " + (first + numElements(ps[g]) - 1));
		for (int g = 0; g < ps.length; g++)
			for (int i = 0; i < ps[g].getNumVertices(); i++)
				out.println(xyz(ps[g].getVertex(i), " "));
		// BYU counts from 1 and marks the end of a face by negating its last index. A
		// first-geometry triangle 0, 1, 2 therefore prints as "1 2 -3".
		for (int g = 0, off = 1; g < ps.length; off += ps[g++].getNumVertices()) {
			for (int e = 0; e < numElements(ps[g]); e++) {
				int[] f = element(ps[g], e);
				StringBuilder s = new StringBuilder();
				for (int k = 0; k < f.length; k++)
					s.append(k > 0 ? " " : "").append(k == f.length - 1 ? -(f[k] + off) : f[k] + off);
				out.println(s);
			}
		}
	}

	/** Surface Evolver: numbered vertices, edges, and faces as loops of signed edge numbers. */
	private static void writeFe(PgPointSet[] ps, PrintWriter out) {
		// The comment names only the first geometry; an empty input gives "// ".
		out.println("// " + (ps.length > 0 ? ps[0].getName() : ""));
		out.println("vertices");
		// n numbers vertices across all geometries from 1. This matches the global index plus one
		// that the edge lines use.
		for (int g = 0, n = 1; g < ps.length; g++)
			for (int i = 0; i < ps[g].getNumVertices(); i++)
				out.println((n++) + " " + xyz(ps[g].getVertex(i), " "));
		List list = new ArrayList();
		HashMap map = edges(ps, list);
		out.println();
		out.println("edges");
		// Edge i+1 runs from ed[0]+1 to ed[1]+1, in the direction it was first met.
		for (int i = 0; i < list.size(); i++) {
			long[] ed = (long[])list.get(i);
			out.println((i + 1) + " " + (ed[0] + 1) + " " + (ed[1] + 1));
		}
		out.println();
		out.println("faces");
		// Each face side is looked up by the same key and offsets as in edges, so the lookup
		// always finds it. Say edge 5 is stored as 1 to 2: a side running 2 to 1 then writes -5.
		for (int g = 0, off = 0, n = 1; g < ps.length; off += ps[g++].getNumVertices()) {
			for (int e = 0; e < numElements(ps[g]); e++) {
				int[] f = element(ps[g], e);
				StringBuilder s = new StringBuilder().append(n++);
				for (int k = 0; k < f.length; k++) {
					long a = f[k] + off, b = f[(k + 1) % f.length] + off;
					int ind = ((Integer)map.get(Long.valueOf(Math.min(a, b) << 32 | Math.max(a, b)))).intValue();
					long[] ed = (long[])list.get(ind);
					s.append(' ').append(ed[0] == a ? ind + 1 : -(ind + 1));
				}
				out.println(s);
			}
		}
	}

	/** Mathematica: Graphics3D of a list of polygons given by their corner points. */
	private static void writeMgs(PgPointSet[] ps, PrintWriter out) {
		out.println("Graphics3D[{");
		boolean first = true;
		for (int g = 0; g < ps.length; g++) {
			for (int e = 0; e < numElements(ps[g]); e++) {
				int[] f = element(ps[g], e);
				// Polygons are separated by a comma and newline, with nothing before the first
				// one.
				StringBuilder s = new StringBuilder(first ? "" : ",\n").append("Polygon[{");
				for (int k = 0; k < f.length; k++)
					s.append(k > 0 ? "," : "").append('{').append(xyz(ps[g].getVertex(f[k]), ",").replace("E", "*^")).append('}');
				out.print(s.append("}]"));
				first = false;
			}
		}
		// This ends the last polygon's line. With no faces, an empty line is left between the
		// brackets.
		out.println();
		out.println("}]");
	}

	/** Maple: PLOT3D of POLYGONS, each a list of corner points. */
	private static void writeMpl(PgPointSet[] ps, PrintWriter out) {
		out.println("PLOT3D(POLYGONS(");
		boolean first = true;
		for (int g = 0; g < ps.length; g++) {
			for (int e = 0; e < numElements(ps[g]); e++) {
				int[] f = element(ps[g], e);
				// Builds the same polygon lists as MGS, in Maple's square brackets, without any
				// exponent rewriting.
				StringBuilder s = new StringBuilder(first ? "" : ",\n").append('[');
				for (int k = 0; k < f.length; k++)
					s.append(k > 0 ? "," : "").append('[').append(xyz(ps[g].getVertex(f[k]), ",")).append(']');
				out.print(s.append(']'));
				first = false;
			}
		}
		out.println();
		out.println("), STYLE(PATCH));");
	}

	/** Wavefront OBJ: per geometry an object with its vertices "v" and faces "f", indices from 1. */
	private static void writeObj(PgPointSet[] ps, PrintWriter out) {
		// Indices start at 1 and run over the whole file. If the first geometry has 4 vertices,
		// vertex 0 of the second is written as 5.
		for (int g = 0, off = 1; g < ps.length; off += ps[g++].getNumVertices()) {
			out.println("o " + ps[g].getName());
			for (int i = 0; i < ps[g].getNumVertices(); i++)
				out.println("v " + xyz(ps[g].getVertex(i), " "));
			for (int e = 0; e < numElements(ps[g]); e++) {
				int[] f = element(ps[g], e);
				StringBuilder s = new StringBuilder("f");
				for (int k = 0; k < f.length; k++)
					s.append(' ').append(f[k] + off);
				out.println(s);
			}
		}
	}

	/** OFF: keyword, the scene name as comment, counts of vertices, faces and edges, vertices, faces "n i1 .. in" from 0. */
	private static void writeOff(PgPointSet[] ps, PvDisplayOption option, PrintWriter out) {
		int nv = 0, nf = 0;
		for (int g = 0; g < ps.length; g++) {
			nv += ps[g].getNumVertices();
			nf += numElements(ps[g]);
		}
		out.println("OFF");
		if (option != null && option.getName() != null)
			out.println("# " + option.getName());
		// The edge count comes from edges, so each undirected edge over all geometries counts
		// once; the list itself is discarded.
		out.println(nv + " " + nf + " " + edges(ps, new ArrayList()).size());
		for (int g = 0; g < ps.length; g++)
			for (int i = 0; i < ps[g].getNumVertices(); i++)
				out.println(xyz(ps[g].getVertex(i), " "));
		// OFF counts from 0, so the offset starts at zero.
		for (int g = 0, off = 0; g < ps.length; off += ps[g++].getNumVertices()) {
			for (int e = 0; e < numElements(ps[g]); e++) {
				int[] f = element(ps[g], e);
				StringBuilder s = new StringBuilder().append(f.length);
				for (int k = 0; k < f.length; k++)
					s.append(' ').append(f[k] + off);
				out.println(s);
			}
		}
	}

	/** ASCII STL: one solid of triangles, polygons split into fans, with the unit normal of each. */
	private static void writeStl(PgPointSet[] ps, PrintWriter out) {
		// The solid is named after the first geometry only, and the same name closes it at
		// endsolid.
		String name = ps.length > 0 ? ps[0].getName() : "";
		out.println("solid " + name);
		for (int g = 0; g < ps.length; g++) {
			for (int e = 0; e < numElements(ps[g]); e++) {
				int[] f = element(ps[g], e);
				// Splits each face into a fan around corner 0: a pentagon gives the triangles
				// (0,1,2), (0,2,3) and (0,3,4). Faces with fewer than three corners produce
				// nothing.
				for (int k = 1; k + 1 < f.length; k++) {
					double[] a = coords(ps[g].getVertex(f[0])), b = coords(ps[g].getVertex(f[k])), c = coords(ps[g].getVertex(f[k + 1]));
					// The normal is the cross product (b-a) x (c-a), so its direction follows the
					// order of the corners.
					double[] n = {
						(b[1] - a[1]) * (c[2] - a[2]) - (b[2] - a[2]) * (c[1] - a[1]),
						(b[2] - a[2]) * (c[0] - a[0]) - (b[0] - a[0]) * (c[2] - a[2]),
						(b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0])};
					double len = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
					// A degenerate triangle has length zero and keeps its zero normal, which
					// avoids a division by zero.
					for (int i = 0; i < 3 && len > 0.; i++)
						n[i] /= len;
					out.println("  facet normal " + num(n[0]) + " " + num(n[1]) + " " + num(n[2]));
					out.println("    outer loop");
					out.println("      vertex " + xyz(ps[g].getVertex(f[0]), " "));
					out.println("      vertex " + xyz(ps[g].getVertex(f[k]), " "));
					out.println("      vertex " + xyz(ps[g].getVertex(f[k + 1]), " "));
					out.println("    endloop");
					out.println("  endfacet");
				}
			}
		}
		out.println("endsolid " + name);
	}

	private static double[] coords(PdVector v) {
		// Like xyz, this pads missing coordinates with 0.
		double[] c = new double[3];
		for (int i = 0; i < 3 && i < v.getSize(); i++)
			c[i] = v.m_data[i];
		return c;
	}

	/** VRML 2.0: a shape per geometry, an IndexedFaceSet for an element set, else a PointSet. */
	private static void writeWrl(PgPointSet[] ps, PrintWriter out) {
		out.println("#VRML V2.0 utf8");
		// Each geometry becomes its own shape, so its face indices stay local and start at 0.
		for (int g = 0; g < ps.length; g++) {
			boolean faces = numElements(ps[g]) > 0;
			out.println("Shape {");
			out.println("  appearance Appearance { material Material { } }");
			out.println(faces ? "  geometry IndexedFaceSet {" : "  geometry PointSet {");
			// In VRML, solid FALSE turns off back-face culling, so both sides of each face are
			// drawn.
			if (faces)
				out.println("    solid FALSE");
			out.println("    coord Coordinate {");
			out.println("      point [");
			for (int i = 0; i < ps[g].getNumVertices(); i++)
				out.println("        " + xyz(ps[g].getVertex(i), " ") + ",");
			out.println("      ]");
			out.println("    }");
			if (faces) {
				out.println("    coordIndex [");
				for (int e = 0; e < numElements(ps[g]); e++) {
					int[] f = element(ps[g], e);
					StringBuilder s = new StringBuilder("      ");
					for (int k = 0; k < f.length; k++)
						s.append(f[k]).append(' ');
					out.println(s.append("-1,"));
				}
				out.println("    ]");
			}
			out.println("  }");
			out.println("}");
		}
	}

	/** Text with the XML and HTML special characters replaced. */
	static String esc(String s) {
		if (s == null)
			return "";
		// The ampersand is replaced first, so the entities added afterwards are not escaped a
		// second time: "<" becomes "&lt;", not "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Authors as XML elements, nothing for none. */
	static void writeAuthors(PsAuthorInfo info, String indent, PrintWriter out) {
		if (info == null || info.getNumAuthors() == 0)
			return;
		// The first four entries of each author array map to these tags in order, and empty
		// entries are left out.
		String[] tag = {"firstname", "lastname", "organization", "email"};
		out.println(indent + "<authors>");
		for (int i = 0; i < info.getNumAuthors(); i++) {
			String[] a = info.getAuthor(i);
			StringBuilder s = new StringBuilder(indent + "\t<author>");
			for (int k = 0; k < tag.length; k++)
				if (!PuString.isEmpty(a[k]))
					s.append('<').append(tag[k]).append('>').append(esc(a[k])).append("</").append(tag[k]).append('>');
			out.println(s.append("</author>"));
		}
		out.println(indent + "</authors>");
	}

	/**
	 * JVX, an XML model: per geometry its title, authors, description, points with normals,
	 * colours and texture coordinates, faces with normals, colours and texture coordinates of
	 * their corners, and vector fields, each data set only if its tag is set in the loader.
	 */
	private static void writeJvx(PgPointSet[] ps, PgLoader loader, PrintWriter out) {
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<jvx-model>");
		// The header takes the current time, so writing the same model twice gives different text.
		if (loader.hasTag(PgLoader.DATA_HEADER))
			out.println("\t<meta generator=\"" + esc(PsConfig.getProgram() + " " + PsConfig.getVersion())
				+ "\" date=\"" + new java.util.Date() + "\"/>");
		out.println("\t<geometries>");
		for (int g = 0; g < ps.length; g++) {
			PgPointSet p = ps[g];
			// dim reports the vertex dimension. The points below use entries and so carry all of
			// their coordinates.
			out.println("\t\t<geometry name=\"" + esc(p.getName()) + "\" dim=\"" + p.getDimOfVertices() + "\">");
			if (loader.hasTag(PgLoader.DATA_HEADER) && p.getTitle() != null)
				out.println("\t\t\t<title>" + esc(p.getTitle()) + "</title>");
			if (loader.hasTag(PgLoader.DATA_AUTHOR))
				writeAuthors(p.getAuthorInfo(), "\t\t\t", out);
			PsGeometryInfo info = p.getGeometryInfo();
			if (loader.hasTag(PgLoader.DATA_INFO) && info != null) {
				out.println("\t\t\t<description>");
				if (!PuString.isEmpty(info.getAbstract()))
					out.println("\t\t\t\t<abstract>" + esc(info.getAbstract()) + "</abstract>");
				if (!PuString.isEmpty(info.getDetail()))
					out.println("\t\t\t\t<detail>" + esc(info.getDetail()) + "</detail>");
				out.println("\t\t\t</description>");
			}
			int nv = p.getNumVertices();
			out.println("\t\t\t<points num=\"" + nv + "\">");
			for (int i = 0; i < nv; i++)
				out.println("\t\t\t\t<p>" + entries(p.getVertex(i)) + "</p>");
			out.println("\t\t\t</points>");
			// Each optional field needs both its loader tag and data present in the geometry.
			if (loader.hasTag(PgLoader.DATA_NORMALS) && p.hasVertexNormals())
				writeVectors("pointNormals", "n", p.getVertexNormals(), nv, out);
			if (loader.hasTag(PgLoader.DATA_COLORS) && p.hasVertexColors()) {
				Color[] c = new Color[nv];
				for (int i = 0; i < nv; i++)
					c[i] = p.getVertexColor(i);
				writeColors("pointColors", c, out);
			}
			if (loader.hasTag(PgLoader.DATA_TEXTURE) && p.hasVertexTextures())
				writeVectors("pointTextures", "t", p.getVertexTextures(), nv, out);
			// Faces, together with their normals, colours and textures, are written only for
			// element sets that have at least one element.
			if (p instanceof PgElementSet && ((PgElementSet)p).getNumElements() > 0)
				writeFaces((PgElementSet)p, loader, out);
			// The tag sits in the loop condition, so no vector fields are written without
			// DATA_VECTORS.
			for (int f = 0; loader.hasTag(PgLoader.DATA_VECTORS) && f < p.getNumVectorFields(); f++) {
				PgVectorField vf = p.getVectorField(f);
				out.println("\t\t\t<vectorField name=\"" + esc(vf.getName()) + "\" basedOn=\""
					+ (vf.getBasedOn() == 1 ? "element" : "vertex") + "\">");
				for (int i = 0; i < vf.getNumVectors(); i++)
					out.println("\t\t\t\t<v>" + entries(vf.getVector(i)) + "</v>");
				out.println("\t\t\t</vectorField>");
			}
			out.println("\t\t</geometry>");
		}
		out.println("\t</geometries>");
		out.println("</jvx-model>");
	}

	private static void writeFaces(PgElementSet es, PgLoader loader, PrintWriter out) {
		int nf = es.getNumElements();
		out.println("\t\t\t<faces num=\"" + nf + "\">");
		for (int e = 0; e < nf; e++) {
			int[] f = element(es, e);
			StringBuilder s = new StringBuilder("\t\t\t\t<f>");
			for (int k = 0; k < f.length; k++)
				s.append(k > 0 ? " " : "").append(f[k]);
			out.println(s.append("</f>"));
		}
		out.println("\t\t\t</faces>");
		if (loader.hasTag(PgLoader.DATA_NORMALS) && es.hasElementNormals())
			writeVectors("faceNormals", "n", es.getElementNormals(), nf, out);
		if (loader.hasTag(PgLoader.DATA_COLORS) && es.hasElementColors()) {
			Color[] c = new Color[nf];
			for (int e = 0; e < nf; e++)
				c[e] = es.getElementColor(e);
			writeColors("faceColors", c, out);
		}
		// Each face's <t> joins the texture vectors of its corners. A null entry for a face gives
		// an empty <t>.
		PdVector[][] tex = es.getElementTextures();
		if (loader.hasTag(PgLoader.DATA_TEXTURE) && tex != null) {
			out.println("\t\t\t<faceTextures num=\"" + nf + "\">");
			for (int e = 0; e < nf; e++) {
				StringBuilder s = new StringBuilder("\t\t\t\t<t>");
				for (int k = 0; tex[e] != null && k < tex[e].length; k++)
					s.append(k > 0 ? " " : "").append(entries(tex[e][k]));
				out.println(s.append("</t>"));
			}
			out.println("\t\t\t</faceTextures>");
		}
	}

	private static void writeVectors(String tag, String item, PdVector[] v, int num, PrintWriter out) {
		out.println("\t\t\t<" + tag + " num=\"" + num + "\">");
		// Writes the first num vectors. Callers pass the vertex or element count, so v must hold
		// at least that many.
		for (int i = 0; i < num; i++)
			out.println("\t\t\t\t<" + item + ">" + entries(v[i]) + "</" + item + ">");
		out.println("\t\t\t</" + tag + ">");
	}

	private static void writeColors(String tag, Color[] c, PrintWriter out) {
		out.println("\t\t\t<" + tag + " num=\"" + c.length + "\">");
		for (int i = 0; i < c.length; i++)
			out.println("\t\t\t\t<c>" + c[i].getRed() + " " + c[i].getGreen() + " " + c[i].getBlue() + "</c>");
		out.println("\t\t\t</" + tag + ">");
	}

	/**
	 * HTML page of the scene: its title and authors, then per geometry its name, title,
	 * description, counts and the geometry as OBJ text.
	 */
	private static void writeHtml(PgPointSet[] ps, PvDisplayOption option, PrintWriter out) {
		// The title is the display name, else the first geometry's title, else that geometry's
		// name, else empty.
		String title = option != null && option.getName() != null ? option.getName()
			: ps.length > 0 ? (ps[0].getTitle() != null ? ps[0].getTitle() : ps[0].getName()) : "";
		// The authors likewise come from the display options, falling back to those of the first
		// geometry.
		PsAuthorInfo author = option != null && option.getAuthorInfo() != null ? option.getAuthorInfo()
			: ps.length > 0 ? ps[0].getAuthorInfo() : null;
		out.println("<!DOCTYPE html>");
		out.println("<html>");
		out.println("<head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title></head>");
		out.println("<body>");
		out.println("<h1>" + esc(title) + "</h1>");
		for (int i = 0; author != null && i < author.getNumAuthors(); i++) {
			String[] a = author.getAuthor(i);
			StringBuilder s = new StringBuilder();
			for (int k = 0; k < a.length; k++)
				if (!PuString.isEmpty(a[k]))
					s.append(s.length() > 0 ? (k == 1 ? " " : ", ") : "").append(esc(a[k]));
			out.println("<p>" + s + "</p>");
		}
		for (int g = 0; g < ps.length; g++) {
			out.println("<h2>" + esc(ps[g].getName()) + "</h2>");
			if (ps[g].getTitle() != null)
				out.println("<p>" + esc(ps[g].getTitle()) + "</p>");
			PsGeometryInfo info = ps[g].getGeometryInfo();
			if (info != null && !PuString.isEmpty(info.getAbstract()))
				out.println("<p>" + esc(info.getAbstract()) + "</p>");
			if (info != null && !PuString.isEmpty(info.getDetail()))
				out.println("<p>" + esc(info.getDetail()) + "</p>");
			out.println("<p>" + ps[g].getNumVertices() + " vertices, " + numElements(ps[g]) + " elements</p>");
			// The OBJ text is collected in a string so it can be escaped. Since it holds a single
			// geometry, its indices restart at 1.
			java.io.StringWriter obj = new java.io.StringWriter();
			PrintWriter pw = new PrintWriter(obj);
			writeObj(new PgPointSet[] {ps[g]}, pw);
			pw.flush();
			out.println("<pre>");
			out.print(esc(obj.toString()));
			out.println("</pre>");
		}
		out.println("</body>");
		out.println("</html>");
	}

	/** JVD, an XML scene: per display its name, size, authors and the names of its geometries. */
	static void writeJvd(PvDisplayOption[] option, PrintWriter out) {
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<jvd>");
		// A null array writes an empty jvd element, and null displays are skipped.
		for (int d = 0; option != null && d < option.length; d++) {
			PvDisplayOption o = option[d];
			if (o == null)
				continue;
			out.println("\t<display name=\"" + esc(o.getName()) + "\" width=\"" + o.getSize().width
				+ "\" height=\"" + o.getSize().height + "\">");
			writeAuthors(o.getAuthorInfo(), "\t\t", out);
			String[] name = o.getGeometryNames();
			// Each geometry name gets its visibility, and only the one at getSelected() gets the
			// selected attribute.
			for (int i = 0; i < name.length; i++)
				out.println("\t\t<geometry name=\"" + esc(name[i]) + "\" visible=\"" + o.isVisible(i) + "\""
					+ (i == o.getSelected() ? " selected=\"true\"" : "") + "/>");
			out.println("\t</display>");
		}
		out.println("</jvd>");
	}
}
