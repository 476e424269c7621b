package jv.loader;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import jv.object.PsConfig;
import jv.object.PsDebug;

/**
 * Writer of images in the export types 52 GIF (through javax.imageio), 54 PPM (binary P6), 57 EPS
 * (the image at one point per pixel) and 58 PS (the image fitted into an A4 page).
 */
public final class PsImageWriter {

	/** Export type GIF. */
	public static final int GIF = 52;
	/** Export type PPM. */
	public static final int PPM = 54;
	/** Export type EPS. */
	public static final int EPS = 57;
	/** Export type PS. */
	public static final int PS = 58;

	private PsImageWriter() {}

	/** Write an image in an export type into a file; false with a warning on failure. */
	public static boolean write(BufferedImage image, int type, String fileName) {
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(fileName));
			try {
				if (type == GIF) {
					if (!ImageIO.write(image, "gif", out))
						throw new IOException("no GIF writer");
				} else if (type == PPM) {
					int w = image.getWidth(), h = image.getHeight();
					out.write(("P6\n" + w + " " + h + "\n255\n").getBytes(StandardCharsets.US_ASCII));
					for (int y = 0; y < h; y++) {
						for (int x = 0; x < w; x++) {
							int rgb = image.getRGB(x, y);
							out.write(rgb >> 16 & 255);
							out.write(rgb >> 8 & 255);
							out.write(rgb & 255);
						}
					}
				} else if (type == EPS || type == PS) {
					writePostScript(image, type == EPS, out);
				} else {
					PsDebug.warning("unknown image type = " + type);
					return false;
				}
				return true;
			} finally {
				out.close();
			}
		} catch (IOException e) {
			PsDebug.warning("cannot write " + fileName + ": " + e);
			new File(fileName).delete();
			return false;
		}
	}

	/** PostScript drawing the image by colorimage from hex data; EPS at its size, PS centred on an A4 page. */
	private static void writePostScript(BufferedImage image, boolean eps, OutputStream os) throws IOException {
		int w = image.getWidth(), h = image.getHeight();
		// Page and margin in points; PS scales the image into the page keeping its ratio.
		double scale = eps ? 1. : Math.min((595 - 72) / (double)w, (842 - 72) / (double)h);
		int sw = (int)Math.round(w * scale), sh = (int)Math.round(h * scale);
		int x0 = eps ? 0 : (595 - sw) / 2, y0 = eps ? 0 : (842 - sh) / 2;
		StringBuilder s = new StringBuilder();
		s.append(eps ? "%!PS-Adobe-3.0 EPSF-3.0\n" : "%!PS-Adobe-3.0\n");
		s.append("%%Creator: ").append(PsConfig.getProgram()).append(' ').append(PsConfig.getVersion()).append('\n');
		s.append("%%BoundingBox: ").append(x0).append(' ').append(y0).append(' ').append(x0 + sw).append(' ').append(y0 + sh).append('\n');
		if (!eps)
			s.append("%%Pages: 1\n");
		s.append("%%EndComments\n");
		if (!eps)
			s.append("%%Page: 1 1\n");
		s.append("gsave\n").append(x0).append(' ').append(y0).append(" translate\n");
		s.append(sw).append(' ').append(sh).append(" scale\n");
		s.append("/picstr ").append(3 * w).append(" string def\n");
		s.append(w).append(' ').append(h).append(" 8 [").append(w).append(" 0 0 -").append(h).append(" 0 ").append(h)
			.append("]\n{currentfile picstr readhexstring pop} false 3 colorimage\n");
		os.write(s.toString().getBytes(StandardCharsets.US_ASCII));
		final byte[] hex = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
		byte[] line = new byte[6 * w + 1];
		line[6 * w] = '\n';
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int rgb = image.getRGB(x, y);
				for (int c = 0; c < 3; c++) {
					int b = rgb >> (16 - 8 * c) & 255;
					line[6 * x + 2 * c] = hex[b >> 4];
					line[6 * x + 2 * c + 1] = hex[b & 15];
				}
			}
			os.write(line);
		}
		os.write(("grestore\n" + (eps ? "" : "showpage\n") + "%%EOF\n").getBytes(StandardCharsets.US_ASCII));
	}
}
