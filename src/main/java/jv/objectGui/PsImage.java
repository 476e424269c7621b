package jv.objectGui;

import java.awt.Canvas;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import jv.object.PsConfig;

/**
 * Named image. An image given by name is read from that file, relative to the code base.
 */
public class PsImage {

	/** Name of the image. */
	protected String m_name;
	/** The image. */
	protected Image m_image;

	/** Create an image read from the file of the given name, relative to the code base. */
	public PsImage(String name) {
		m_name = name;
		try {
			if (PsConfig.isApplication())
				m_image = Toolkit.getDefaultToolkit().getImage(new File(name).isAbsolute() ? name
					: new File(System.getProperty("user.dir"), name).getPath());
			else
				m_image = Toolkit.getDefaultToolkit().getImage(new URL(PsConfig.getCodeBase() + name));
		} catch (MalformedURLException e) {
			m_image = null;
		}
	}

	/** Create a named image from an image. */
	public PsImage(Image image, String name) {
		m_image = image;
		m_name = name;
	}

	/** Wait until the image is loaded; false if it could not be loaded. */
	public boolean loadImage() {
		if (m_image == null)
			return false;
		MediaTracker tracker = new MediaTracker(new Canvas());
		tracker.addImage(m_image, 0);
		try {
			tracker.waitForID(0);
		} catch (InterruptedException e) {
			return false;
		}
		return !tracker.isErrorID(0) && m_image.getWidth(null) > 0;
	}

	/** Get the width of the loaded image, -1 if unknown. */
	public int getWidth() {
		return m_image == null ? -1 : m_image.getWidth(null);
	}

	/** Get the height of the loaded image, -1 if unknown. */
	public int getHeight() {
		return m_image == null ? -1 : m_image.getHeight(null);
	}
}
