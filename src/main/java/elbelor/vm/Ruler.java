/*
 * Builds a scale bar as JavaFX nodes: one horizontal ruler along the bottom of a drawing area and
 * one vertical ruler at its left or right edge, each about two thirds of that side long and
 * rounded to whole centimetres. The area size comes from resize, the physical size of one pixel
 * from setPixelSpace or the constructor, and the display scale from zoom; draw reads all of them
 * and appends nodes to the caller's list. draw picks a dotted style or a line style with optional
 * offset shadows. Both styles share the same sizing arithmetic and add millimetre marks only when
 * few centimetres are shown.
 */
package elbelor.vm;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import elbelor.fx.MyFxGui;
import elbelor.fx.MyFxGui.PosText;
import elbelor.geom.Rc;
import elbelor.geom.Sz;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ruler {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Drawing area in pixels. resize changes only its width and height, so x and y stay 0, and the
	 * edge tests measure from the area's left and top at the origin.
	 */
	private Rc dstRc = new Rc(0, 0, 100.0, 100.0);
	/**
	 * Scale from image pixels to screen pixels; draw skips both rulers when it is zero or
	 * negative.
	 */
	private double zoom = 1f;

	// pixel space
	private double psx = 1.0f;
	/**
	 * Physical size of one pixel in x and y. The ruler math treats it as millimetres per pixel,
	 * since ten divided by it gives pixels per centimetre.
	 */
	private double psy = 1.0f;

	// draw dimension unit
	private String dimUnit = "mm";

	public Sz getPixelSpace() {
		return new Sz(psx, psy);
	}

	public void setPixelSpace(double psx, double psy) {
		this.psx = psx;
		this.psy = psy;
	}

	public void setDimUnit(String unit) {
		dimUnit = unit;
	}

	public String getDimUnit() {
		return dimUnit;
	}

	public Ruler() {

	}

	public Ruler(double x, double y, String unit) {
		psx = x;
		psy = y;
		dimUnit = unit;
	}

	public void resize(double w, double h) {
		dstRc.w = w;
		dstRc.h = h;
	}

	/**
	 * Only stores the factor; nothing changes on screen until draw is called again.
	 */
	public void zoom(double d) {
		zoom = d;
	}

	public enum RULER_DRAW_TYPE {
		dot, line
	};

	/**
	 * Style used by draw; it is package-visible and defaults to the line style.
	 */
	RULER_DRAW_TYPE drawType = RULER_DRAW_TYPE.line;
	private RULER_SHADOW_TYPE drawShadow = RULER_SHADOW_TYPE.singleLine;
	/**
	 * Used by add_line: gapShadow is both the offset and the stroke width of each shadow copy.
	 */
	private double gapShadow = 1.0;
    protected enum RULER_SHADOW_TYPE {none, singleLine, doubleLine};
    private Color colorShadow = Color.BLACK;
    private Color colorShadow2 = Color.DIMGRAY;

	/**
	 * Any value other than line, including dot, goes to the dotted style. bRightAlign moves the
	 * vertical ruler from the left edge to the right edge.
	 */
	public void draw(List<Node> listNode, boolean bRightAlign) {
		switch (drawType) {
		case line:
			drawLineRuler(listNode, bRightAlign);
			break;
		default:
			drawDotRuler(listNode, bRightAlign);
			break;
		}
	}

	/**
	 * Dotted style: half-centimetre end caps and end ticks, a dot per centimetre and, when the
	 * ruler is short enough, smaller dots per millimetre, all appended straight to listNode.
	 */
	protected void drawDotRuler(List<Node> listNode, boolean bRightAlign) {
		final Font defaultFont = Font.font("Arial", FontWeight.NORMAL, 10);
		final double dw = dstRc.w;
		final double dh = dstRc.h;

		final double LEFTBORDER = 50.0;
		final double TOPBORDER = 50.0;
		final double RIGHTBORDER = 50.0;
		final double BOTTOMBORDER = 50.0;
		final double RULER_GAP = 15.0;
		final double DOT_SIZE_CM_SMALL = 2.0;
		final double DOT_SIZE_MM_BIG = 1.5;
		final double DOT_SIZE_MM_SMALL = 1.0;
		final double TICK_LENGTH = 3.0;
		final Color cmColor = Color.rgb(0, 255, 0);
		final Color mmColor = Color.MEDIUMSEAGREEN;

		// hcp and vcp are the largest centimetre counts that still get millimetre marks and a mm
		// label. A tall area (aspect below 0.75) lowers the horizontal limit to 1, and a wide one
		// (above 1.33) lowers the vertical limit to 1.
		int hcp = 2;
		int vcp = 2;

		// decide how many cm(mm) to show
		double aspect = (double) dw / (double) dh;
		if (aspect < 0.75) {
			hcp = 1;
			vcp = 2;
		} else if (aspect > 1.33) {
			hcp = 2;
			vcp = 1;
		}

		// draw horizontal ruler
		if (zoom > 0) {
			// Centimetre count: two thirds of the width is converted to millimetres, divided by
			// ten and truncated. Counts of five or more round down to a multiple of five, and the
			// result is at least 1. Example: width 600, zoom 1 and psx 0.1 give 400 px, 40 mm, 4
			// cm; psx 0.6 gives 240 mm, 24, then 20 cm.
			double tw = dw * 2 / 3;
			double rw = tw / zoom * psx;
			int uw = (int) (rw / 10);
			if (uw >= 5)
				uw = uw / 5 * 5;
			if (uw < 1)
				uw = 1;

			// draw cm
			double pw = 10 / psx * zoom;
			double hw = pw * uw;
			double hx = dw / 2.0 - hw / 2.0;
			double hy = dh - RULER_GAP;
			Line line = new Line(hx, hy, hx + pw / 2, hy);
			line.setStroke(cmColor);
			line.setStrokeWidth(1.0);
			listNode.add(line);
			Line line2 = new Line(hx + hw, hy, hx + hw - pw / 2, hy);
			line2.setStroke(cmColor);
			line2.setStrokeWidth(1.0);
			listNode.add(line2);

			Line lineVert = new Line(hx, hy - TICK_LENGTH, hx, hy + TICK_LENGTH);
			lineVert.setStroke(cmColor);
			lineVert.setStrokeWidth(1.0);
			listNode.add(lineVert);
			Line lineVert2 = new Line(hx + hw, hy - TICK_LENGTH, hx + hw,
					hy + TICK_LENGTH);
			lineVert2.setStroke(cmColor);
			lineVert2.setStrokeWidth(1.0);
			listNode.add(lineVert2);
			// vx is set before the edge test, so after the loop it holds the ruler's right end
			// even when that dot was skipped; the label is placed from it.
			double vx = 0;
			for (int i = 0; i <= uw; i++) {
				vx = hx + pw * i;
				// Marks within 50 px of either side of the area are dropped so they do not crowd
				// the edge.
				if (vx + RIGHTBORDER >= dstRc.x + dstRc.w
						|| vx - LEFTBORDER <= dstRc.x)
					continue;
				Circle circleVert = new Circle(vx, hy, DOT_SIZE_CM_SMALL);
				circleVert.setFill(cmColor);
				listNode.add(circleVert);
			}

			if (uw <= hcp) {
				// draw mm
				final int uww = uw * 10;
				final double ppw = 1.0 / psx * zoom;
				double vvx = 0;
				// Every tenth millimetre is skipped because it already has a centimetre dot;
				// half-centimetre positions (5, 15, ...) get the larger dot.
				for (int i = 1; i < uww; i++) {
					if (i % 10 != 0) {
						vvx = hx + ppw * i;
						if (vvx + RIGHTBORDER >= dstRc.x + dstRc.w
								|| vvx - LEFTBORDER <= dstRc.x)
							continue;
						double thickness = DOT_SIZE_MM_SMALL;
						if (i % 5 == 0) {
							thickness = DOT_SIZE_MM_BIG;
						}
						Circle circleMm = new Circle(vvx, hy, thickness);
						circleMm.setFill(mmColor);
						listNode.add(circleMm);
					}
				}

				// draw ruler text
				if (vx + 60 + RIGHTBORDER < dstRc.x + dstRc.w
						&& vx + 10 - LEFTBORDER > dstRc.x) {
					PosText ptxt = new PosText(String.format("%d %s",
							uww, "mm"), vx + 7, hy + 4);
					MyFxGui.shadowText(listNode, defaultFont, mmColor, null,
							ptxt);
				}
			} else {
				// Longer rulers get a centimetre label with a black shadow instead of millimetre
				// marks.
				if (vx + 60 + RIGHTBORDER < dstRc.x + dstRc.w
						&& vx + 10 - LEFTBORDER > dstRc.x) {
					PosText ptxt = new PosText(String.format("%d %s",
							uw, "cm"), vx + 7, hy + 4);
					MyFxGui.shadowText(listNode, defaultFont, cmColor,
							Color.BLACK, ptxt);
				}
			}
		}

		// draw vertical ruler
		if (zoom > 0) {
			// Same sizing as the horizontal ruler, using height and psy. The ruler sits 15 px
			// inside the left edge, or inside the right edge when bRightAlign is set.
			double th = dh * 2 / 3;
			double rh = th / zoom * psy;
			int uh = (int) (rh / 10);
			if (uh >= 5)
				uh = uh / 5 * 5;
			if (uh < 1)
				uh = 1;
			// draw cm
			double ph = 10 / psy * zoom;
			double vh = ph * uh;
			double vy = dh / 2.0 - vh / 2.0;
			double vx = RULER_GAP;
			if (bRightAlign) {
				vx = dw - RULER_GAP;
			}
			Line line = new Line(vx, vy, vx, vy + ph / 2);
			line.setStroke(cmColor);
			line.setStrokeWidth(1.0);
			listNode.add(line);
			Line line2 = new Line(vx, vy + vh, vx, vy + vh - ph / 2);
			line2.setStroke(cmColor);
			line2.setStrokeWidth(1.0);
			listNode.add(line2);

			Line lineVert = new Line(vx - TICK_LENGTH, vy,
					vx + TICK_LENGTH, vy);
			lineVert.setStroke(cmColor);
			lineVert.setStrokeWidth(1.0);
			listNode.add(lineVert);
			Line lineVert2 = new Line(vx - TICK_LENGTH, vy + vh,
					vx + TICK_LENGTH, vy + vh);
			lineVert2.setStroke(cmColor);
			lineVert2.setStrokeWidth(1.0);
			listNode.add(lineVert2);

			// hy ends at the bottom end of the ruler. The label is drawn 20 px below it only if
			// that point stays inside the area and clear of the top border.
			double hy = 0;
			for (int i = 0; i <= uh; i++) {
				hy = vy + ph * i;
				if (hy + BOTTOMBORDER >= dstRc.y + dstRc.h
						|| hy - TOPBORDER <= dstRc.y)
					continue;
				Circle circleHor = new Circle(vx, hy, DOT_SIZE_CM_SMALL);
				circleHor.setFill(cmColor);
				listNode.add(circleHor);
			}

			if (uh <= vcp) {
				// draw mm
				final int uhh = uh * 10;
				final double pph = 1.0 / psy * zoom;
				double hhy = 0;
				for (int i = 1; i < uhh; i++) {
					if (i % 10 != 0) {
						hhy = vy + pph * i;
						if (hhy + BOTTOMBORDER >= dstRc.y + dstRc.h
								|| hhy - TOPBORDER <= dstRc.y)
							continue;
						double thickness = DOT_SIZE_MM_SMALL;
						if (i % 5 == 0) {
							thickness = DOT_SIZE_MM_BIG;
						}
						Circle circleMm = new Circle(vx, hhy, thickness);
						circleMm.setFill(mmColor);
						listNode.add(circleMm);
					}
				}

				if (hy + 20 < dstRc.y + dstRc.h
						&& hy + 20 - TOPBORDER > dstRc.y) {
					PosText ptxt = new PosText(String.format("%d %s",
							uhh, "mm"), vx, hy + 20);
					MyFxGui.shadowVerticalText(listNode, defaultFont, mmColor,
							null, ptxt);
				}
			} else {
				if (hy + 20 < dstRc.y + dstRc.h
						&& hy + 20 - TOPBORDER > dstRc.y) {
					PosText ptxt = new PosText(String.format("%d %s",
							uh, "cm"), vx, hy + 20);
					MyFxGui.shadowVerticalText(listNode, defaultFont, cmColor,
							Color.BLACK, ptxt);
				}
			}
		}
	}
	
	/**
	 * Adds one segment to realNode and, depending on drawShadow, one or two offset copies to
	 * shadowNode. doubleLine falls through: it adds a copy shifted by twice gapShadow in
	 * colorShadow2, then the singleLine copy shifted by gapShadow in colorShadow; none adds no
	 * shadow. Example: with gap 1, a segment starting at (10,10) gets shadows starting at (12,12)
	 * and (11,11).
	 */
	private void add_line(List<Node> realNode, List<Node>shadowNode, double x1, double y1, double x2, double y2, double linewidth, Color color){
		Line line;
		
    	switch(drawShadow) {
    	case doubleLine:
           line = new Line(x1+2*gapShadow , y1+2*gapShadow, x2+2*gapShadow, y2+2*gapShadow);
           line.setStroke(colorShadow2);
           line.setStrokeWidth(gapShadow);
           shadowNode.add(line);
        	//no break;
    	case singleLine:
            line = new Line(x1+gapShadow , y1+gapShadow, x2+gapShadow, y2+gapShadow);
            line.setStroke(colorShadow);
            line.setStrokeWidth(gapShadow);
            shadowNode.add(line);
    		break;
    	case none:
    	default:
    		break;
    	}
		
		line = new Line(x1 , y1, x2 , y2);
		line.setStroke(color);
		line.setStrokeWidth(linewidth);
		realNode.add(line);
	}

	/**
	 * Line style: a solid base line per ruler with ticks crossing it and thinner ticks for
	 * millimetres, with shadows collected apart from the marks.
	 */
	protected void drawLineRuler(List<Node> listNode, boolean bRightAlign) {
		final Font defaultFont = Font.font("Arial", FontWeight.NORMAL, 10);
		final Color defaultStrokeColor = Color.MEDIUMSEAGREEN;


		// Shadows and real marks are kept apart so that, at the end, every shadow comes before
		// every real mark in listNode. Earlier children of a JavaFX parent paint beneath later
		// ones, so no shadow covers another segment's mark.
		List<Node> shadowNode = new ArrayList<Node>();
		List<Node> realNode = new ArrayList<Node>();
		

		final double dw = dstRc.w;
		final double dh = dstRc.h;

		final double LEFTBORDER = 50.0;
		final double TOPBORDER = 50.0;
		final double RIGHTBORDER = 50.0;
		final double BOTTOMBORDER = 50.0;
		final double RULER_GAP = 15.0;
		final double TICK_LENGTH = 3.0;
		final double MAIN_WIDTH = 1.0; 
		final double SUB_WIDTH = 0.25;
		final Color cmColor = Color.rgb(0, 255, 0);
		final Color mmColor = Color.MEDIUMSEAGREEN;
		
		int hcp = 2;
		int vcp = 2;

		// decide how many cm(mm) to show
		double aspect = (double) dw / (double) dh;
		if (aspect < 0.75) {
			hcp = 1;
			vcp = 2;
		} else if (aspect > 1.33) {
			hcp = 2;
			vcp = 1;
		}

		// draw horizontal ruler
		if (zoom > 0) {
			double tw = dw * 2 / 3;
			double rw = tw / zoom * psx;
			int uw = (int) (rw / 10);
			if (uw >= 5)
				uw = uw / 5 * 5;
			if (uw < 1)
				uw = 1;

				// draw cm
				double pw = 10 / psx * zoom;
				double hw = pw * uw;
				double hx = dw / 2.0 - hw / 2.0;
				double hy = dh - RULER_GAP;

				// A single base line over the full ruler length takes the place of the dotted
				// style's half-centimetre caps.
				add_line(realNode, shadowNode, hx, hy, hx + hw, hy, MAIN_WIDTH, defaultStrokeColor);

				double vx = 0;
				for (int i = 0; i <= uw; i++) {
					vx = hx + pw * i;
					if (vx + RIGHTBORDER >= dstRc.x + dstRc.w
							|| vx - LEFTBORDER <= dstRc.x)
						continue;
						
					add_line(realNode, shadowNode, vx, hy - TICK_LENGTH, vx , hy + TICK_LENGTH, MAIN_WIDTH, defaultStrokeColor);
				}

				if (uw <= hcp) {
					// draw mm
					final int uww = uw * 10;
					final double ppw = 1.0 / psx * zoom;
					double vvx = 0;
					for (int i = 1; i < uww; i++) {
						if (i % 10 != 0) {
							vvx = hx + ppw * i;
							if (vvx + RIGHTBORDER >= dstRc.x + dstRc.w
									|| vvx - LEFTBORDER <= dstRc.x)
								continue;
							
							add_line(realNode, shadowNode, vvx, hy - TICK_LENGTH, vvx , hy + TICK_LENGTH, SUB_WIDTH, defaultStrokeColor);
						}
					}

					// draw ruler text
					if (vx + 60 + RIGHTBORDER < dstRc.x + dstRc.w
							&& vx + 10 - LEFTBORDER > dstRc.x) {
						PosText ptxt = new PosText(String.format("%d %s",
								uww, "mm"), vx + 7, hy + 4);
						// The text shadow uses colorShadow unless shadows are off. The text goes
						// into realNode, so it sits above the line shadows.
						MyFxGui.shadowText(realNode, defaultFont, mmColor, 
								(drawShadow != RULER_SHADOW_TYPE.none)?colorShadow:null,
								ptxt);
					}
				} else {
					if (vx + 60 + RIGHTBORDER < dstRc.x + dstRc.w && vx + 10 - LEFTBORDER > dstRc.x) {
						PosText ptxt = new PosText(String.format("%d %s",
								uw, "cm"), vx + 7, hy + 4);
						
						MyFxGui.shadowText(realNode, defaultFont, cmColor, 
								(drawShadow != RULER_SHADOW_TYPE.none)?colorShadow:null,
								ptxt);
					}
				}
	
		}

		// draw vertical ruler
		if (zoom > 0) {
			double th = dh * 2 / 3;
			double rh = th / zoom * psy;
			int uh = (int) (rh / 10);
			if (uh >= 5)
				uh = uh / 5 * 5;
			if (uh < 1)
				uh = 1;
			// draw cm
			double ph = 10 / psy * zoom;
			double vh = ph * uh;
			double vy = dh / 2.0 - vh / 2.0;
			double vx = RULER_GAP;
			if (bRightAlign) {
				vx = dw - RULER_GAP;
			}

			// Vertical base line from the top end to the bottom end of the ruler.
			add_line(realNode, shadowNode, vx, vy, vx, vy + vh, MAIN_WIDTH, defaultStrokeColor);

			double hy = 0;
			for (int i = 0; i <= uh; i++) {
				hy = vy + ph * i;
				if (hy + BOTTOMBORDER >= dstRc.y + dstRc.h
						|| hy - TOPBORDER <= dstRc.y)
					continue;
				
				add_line(realNode, shadowNode, vx - TICK_LENGTH, hy, vx + TICK_LENGTH, hy, MAIN_WIDTH, defaultStrokeColor);
			}

			if (uh <= vcp) {
				// draw mm
				final int uhh = uh * 10;
				final double pph = 1.0 / psy * zoom;
				double hhy = 0;
				for (int i = 1; i < uhh; i++) {
					if (i % 10 != 0) {
						hhy = vy + pph * i;
						if (hhy + BOTTOMBORDER >= dstRc.y + dstRc.h
								|| hhy - TOPBORDER <= dstRc.y)
							continue;

						add_line(realNode, shadowNode, vx - TICK_LENGTH, hhy, vx + TICK_LENGTH, hhy, SUB_WIDTH, defaultStrokeColor);
					}
				}

				if (hy + 20 < dstRc.y + dstRc.h
						&& hy + 20 - TOPBORDER > dstRc.y) {
					PosText ptxt = new PosText(String.format("%d %s",
							uhh, "mm"), vx, hy + 20);
					MyFxGui.shadowVerticalText(realNode, defaultFont, mmColor, 
							(drawShadow != RULER_SHADOW_TYPE.none)?colorShadow:null,
							ptxt);
				}
			} else {
				if (hy + 20 < dstRc.y + dstRc.h
						&& hy + 20 - TOPBORDER > dstRc.y) {
					PosText ptxt = new PosText(String.format("%d %s",
							uh, "cm"), vx, hy + 20);
					MyFxGui.shadowVerticalText(realNode, defaultFont, cmColor, 
							(drawShadow != RULER_SHADOW_TYPE.none)?colorShadow:null,
							ptxt);
				}
			}
		}
		
		// Shadows first, then real nodes; swapping these two calls would paint shadows over the
		// ruler.
		listNode.addAll(shadowNode);
		listNode.addAll(realNode);
	}

}
