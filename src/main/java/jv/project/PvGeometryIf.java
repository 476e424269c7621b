package jv.project;

import java.awt.Color;
import java.awt.Image;

import jv.vecmath.PdVector;

/**
 * Drawing interface of a display: a geometry's paint method hands its primitives to it. Points
 * have the geometry's vertex dimension; a display uses their first three coordinates.
 */
public interface PvGeometryIf {
	/** Fill the polygon of element elementInd with a colour (none if null), outlined if edgeColor is not null. */
	void fillPolygon(PdVector[] vertex, int elementInd, Color color, Color edgeColor);
	/** Fill the polygon of element elementInd from an image by the texture coordinates (u,v) of its corners, outlined if edgeColor is not null. */
	void fillTexturedPolygon(PdVector[] vertex, int elementInd, PdVector[] texCoord, Image image, Color edgeColor);
	/** Draw a polyline, closed if requested. */
	void drawPolyline(PdVector[] vertex, Color color, boolean closed);
	/** Draw a point. */
	void drawPoint(PdVector vertex, Color color);
	/** Draw a text label beside a point. */
	void drawLabel(PdVector vertex, String label, Color color);
}
