package jv.objectGui;

import java.awt.Canvas;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

/**
 * Label showing a text on several lines: it breaks at newlines and wraps words at the label's
 * width, or at a default width before the label is laid out.
 */
public class PsMultiLineLabel extends Canvas {

	/** Width at which the text wraps before the label has a width of its own. */
	protected static final int DEFAULT_WIDTH = 320;
	/** Margin around the text in pixels. */
	protected static final int MARGIN = 4;

	/** Text of the label. */
	protected String m_text;
	/** Width the preferred size was computed for. */
	private int m_wrapWidth = -1;

	/** Create a label with a text. */
	public PsMultiLineLabel(String text) {
		m_text = text == null ? "" : text;
	}

	/** Set the text and lay the label out again. */
	public void setText(String text) {
		m_text = text == null ? "" : text;
		invalidate();
		repaint();
	}

	/** Size holding the wrapped lines at the current width. */
	public Dimension getPreferredSize() {
		FontMetrics fm = getFontMetrics(getLabelFont());
		int width = getWidth() > 0 ? getWidth() : DEFAULT_WIDTH;
		m_wrapWidth = width;
		Vector lines = wrap(fm, width - 2 * MARGIN);
		int w = 0;
		for (int i = 0; i < lines.size(); i++)
			w = Math.max(w, fm.stringWidth((String)lines.elementAt(i)));
		return new Dimension(w + 2 * MARGIN, lines.size() * fm.getHeight() + 2 * MARGIN);
	}

	/** Same as the preferred size. */
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	/** Lay the container out again when a new width changes the wrapping. */
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		if (m_wrapWidth >= 0 && width > 0 && width != m_wrapWidth) {
			FontMetrics fm = getFontMetrics(getLabelFont());
			if (wrap(fm, width - 2 * MARGIN).size() * fm.getHeight() + 2 * MARGIN != height) {
				m_wrapWidth = width;
				invalidate();
				final Container parent = getParent();
				if (parent != null)
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							parent.validate();
						}
					});
			}
		}
	}

	/** Draw the wrapped lines. */
	public void paint(Graphics g) {
		Font font = getLabelFont();
		g.setFont(font);
		g.setColor(getForeground());
		FontMetrics fm = g.getFontMetrics();
		Vector lines = wrap(fm, getWidth() - 2 * MARGIN);
		int y = MARGIN + fm.getAscent();
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String)lines.elementAt(i), MARGIN, y);
			y += fm.getHeight();
		}
	}

	private Font getLabelFont() {
		Font font = getFont();
		return font != null ? font : new Font("Dialog", Font.PLAIN, 12);
	}

	/** Break the text at newlines and wrap each paragraph at the width in pixels. */
	private Vector wrap(FontMetrics fm, int width) {
		Vector lines = new Vector();
		String[] paragraphs = m_text.split("\n", -1);
		for (int p = 0; p < paragraphs.length; p++) {
			String[] words = paragraphs[p].trim().split("\\s+");
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < words.length; i++) {
				if (words[i].length() == 0)
					continue;
				if (line.length() > 0 && fm.stringWidth(line + " " + words[i]) > width) {
					lines.addElement(line.toString());
					line.setLength(0);
				}
				if (line.length() > 0)
					line.append(' ');
				line.append(words[i]);
			}
			lines.addElement(line.toString());
		}
		return lines;
	}
}
