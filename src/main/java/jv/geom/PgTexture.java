package jv.geom;

import java.awt.Image;

/**
 * Texture image of a geometry. An element set shows it on its elements through the texture
 * coordinates of their corners: u runs from the left (0) to the right (1) edge of the image and v
 * from the bottom (0) to the top (1).
 */
public class PgTexture {

	/** Image of the texture, or null. */
	protected Image m_image;

	/** Create a texture without image. */
	public PgTexture() {
	}

	/** Set the image of the texture. */
	public void setImage(Image image) {
		m_image = image;
	}

	/** Get the image of the texture, or null. */
	public Image getImage() {
		return m_image;
	}
}
