/*
 * Builds one temporary zip archive for the whole class and checks JarResources against it in two
 * ways. The archive holds a 23893-byte random entry and a 37x21 GIF. The first way launches the
 * class in a separate JVM on the current class path and compares its printed text and exit code.
 * The second loads the GIF straight from the archive as a PsImage. Both tests read the static
 * m_jar, so makeJar has to run first, which @BeforeClass ensures.
 */
package jvx.rsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import jv.objectGui.PsImage;

public class JarResourcesTest {

	/**
	 * Shared by every test; the file is removed when the JVM exits.
	 */
	private static File m_jar;

	/** A jar with a 23893-byte entry, read in several chunks, and a 37x21 GIF image. */
	@BeforeClass
	public static void makeJar() throws Exception {
		m_jar = File.createTempFile("res", ".jar");
		m_jar.deleteOnExit();
		BufferedImage img = new BufferedImage(37, 21, BufferedImage.TYPE_INT_RGB);
		img.setRGB(3, 4, 0xff0000);
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		ImageIO.write(img, "gif", gif);
		byte[] big = new byte[23893];
		// The fixed seed 1 gives the same bytes on every run, so the expected length and contents
		// never change.
		new Random(1).nextBytes(big);
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(m_jar))) {
			put(zos, "data/big.bin", big);
			put(zos, "img/pic.gif", gif.toByteArray());
		}
	}

	private static void put(ZipOutputStream zos, String name, byte[] data) throws Exception {
		zos.putNextEntry(new ZipEntry(name));
		zos.write(data);
		zos.closeEntry();
	}

	/** Run the command line and return its exit code and output. */
	private static String[] run(String... args) throws Exception {
		// The first four slots hold the java executable, -cp, the class path and the main class,
		// and the caller's arguments follow from index 4; two arguments give a 6-entry command.
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "jvx.rsrc.JarResources";
		System.arraycopy(args, 0, cmd, 4, args.length);
		// Merging stderr into stdout puts error text into the same captured string. Reading all
		// output before waitFor keeps the child from stalling on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Slot 0 holds the exit status as text and slot 1 the trimmed output.
		return new String[] {String.valueOf(p.waitFor()), out.trim()};
	}

	@Test
	public void commandPrintsTrueLengthsMissingEntriesAndUsage() throws Exception {
		String jar = m_jar.getPath();
		assertEquals("Found data/big.bin (length=23893).", run(jar, "data/big.bin")[1]);
		assertEquals("Could not find nothing.txt.", run(jar, "nothing.txt")[1]);
		// "data" is only a prefix of the entry name "data/big.bin", and it must not count as a
		// match.
		assertEquals("Could not find data.", run(jar, "data")[1]);
		String[] usage = run(jar);
		// Given only the archive path, the command exits with status 1 and prints a usage line.
		assertEquals("1", usage[0]);
		assertTrue(usage[1].startsWith("usage:"));
	}

	@Test
	public void imageFromArchiveHasItsSize() {
		PsImage image = JarResources.getImageFromArchive("img/pic.gif", m_jar.getPath());
		assertEquals(37, image.getWidth());
		assertEquals(21, image.getHeight());
		// The second call must return the very same object, not an equal one, so loaded images are
		// reused.
		assertTrue(JarResources.getImageFromArchive("img/pic.gif", m_jar.getPath()) == image);
	}
}
