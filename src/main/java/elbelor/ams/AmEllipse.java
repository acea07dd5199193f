/*
 * An editable ellipse annotation drawn on a JavaFX Pane. attach adds an Ellipse plus four square
 * handles at its left, top, right and bottom extremes. select(x, y) hit-tests a click and either
 * picks a handle or records a drag offset, and move then resizes one radius or translates the
 * whole shape. Display geometry (cx, cy, rx, ry) and source-image geometry (scx, scy, srx, sry)
 * are kept apart: resetSorc maps display to source through a Viewport and resetDest maps back.
 * toJson and fromJson carry only style and source-image values, and the display geometry is
 * recomputed from them only by resetDest.
 */
package elbelor.ams;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Rectangle;

import elbelor.cmn.Viewport;
import elbelor.geom.Pt;

public class AmEllipse implements IAmObj {

	@Override
	public AmGlobal.AM_SHAPE getShapeType() {
		return AmGlobal.AM_SHAPE.ELLIPSE;
	}
	
	/**
	 * Side length of each square handle in pane pixels; it is not scaled by zoom.
	 */
	private double handleWidth = 10.; 
	/**
	 * Style defaults are read from the AmGlobal singleton when the object is constructed, so each
	 * new ellipse takes the current global settings.
	 */
	private javafx.scene.paint.Color color = AmGlobal.getInstance().getAmColor();
	private AmGlobal.AM_LINE_STYLE lineStyle = AmGlobal.getInstance().getAmLineStyle();
	private double lineWidth = AmGlobal.getInstance().getAmLineWidth(); 
	private boolean selected = false;
	@Override
	public AmGlobal.AM_LINE_STYLE getLineStyle() {
		return lineStyle;
	}

	@Override
	public double getLineWidth() {
		return lineWidth;
	}

	@Override
	public Color getColor() {
		return color;
	}

	/*
	 * Object name
	 */
	private String strName = "";
	@Override
	public String getName () {
		return strName;
	}
	@Override
	public void setName(String strName) {
		this.strName = strName;
	}
	/**
	 * Adopts IView note
	 */
	private Boolean fromIView = false;
	@Override
	public Boolean fromIView() {
		return fromIView;
	}
	@Override
	public void setFromIView(Boolean fromiview) {
		fromIView = fromiview;
	}
	
	/**
	 * attach replaces this instance with a new Ellipse built from the current color, lineStyle and
	 * lineWidth fields.
	 */
	private Ellipse ells = new Ellipse();
	
	/**
	 * Display (pane) coordinates: centre and the two radii.
	 */
	private double cx = 0, cy = 0, rx = 0, ry = 0;
	public double getCx () { return cx; }
	public double getCy () { return cy; }
	public double getRx () { return rx; }
	public double getRy () { return ry; }
	/**
	 * Offset from the centre to the clicked point, recorded by select(x, y) so a body drag keeps
	 * the grabbed point under the cursor.
	 */
	private double moveOffsX = 0, moveOffsY = 0;
	
	/**
	 * Handle order is 0 left, 1 top, 2 right, 3 bottom; move swaps entries when a handle crosses
	 * the centre so that this order is kept.
	 */
	private List<Rectangle> hdpts = new ArrayList<Rectangle>();
	/**
	 * Index of the handle being dragged, or -1 when the body or nothing is grabbed.
	 */
	private int hdSel = -1; 
	private Pane opn = null;
	/**
	 * True while ells and the handles are children of opn; detach and reattach use it to avoid
	 * double removal or addition.
	 */
	private boolean bAttach = false;
	// Source image coordinates
	private double scx = 0, scy = 0, srx = 0, sry = 0;
	public Pt getSorcCenterPt() { return new Pt (scx, scy); }
	public double getSorcRadiusX() { return srx; }
	public double getSorcRadiusY() { return sry; }
	public void setSorcData (double cx, double cy, double rx, double ry) {
		scx = cx; scy = cy;
		srx = rx; sry = ry;
	}
	//  zoom rate
	private double textUnitScale = 1;
	@Override
	public double getZoomRate() {return textUnitScale;}
	@Override
	public void setZoomRate(double scaleMult){textUnitScale = scaleMult;}
	/*
	 * Pixel space scaling ratio in object coordinate system (default 1.)
	 */
	private double pixelSpaceScale = 1.;
	@Override
	public double getPixelSpaceScale() { return pixelSpaceScale; }
	@Override
	public void setPixelSpaceScale(double pixelSpaceScale) { this.pixelSpaceScale = pixelSpaceScale; }
	/**
	 * Aspect ratio of source image
	 */
	private double aspectRatio = 1.0;
	@Override
	public double getAspectRatio() { return aspectRatio; }
	@Override
	public void setAspectRatio(double ratio) { aspectRatio = ratio; }
	

	public AmEllipse() {
		// Handles are only sized here; attach positions, styles and adds them.
		for (int i = 0; i < 4; i++) {
			Rectangle hdpt = new Rectangle();
			hdpt.setWidth(handleWidth);
			hdpt.setHeight(handleWidth);
			hdpts.add(hdpt);
		}
	}
	
	/**
	 * Each handle is centred on an ellipse extreme. For example, cx=100, rx=40 and handleWidth=10
	 * give the left handle x=100-40-5=55, so it spans 55..65 around the point x=60.
	 */
	public void attach(Pane opn, double cx, double cy, double rx, double ry) {
		this.opn = opn;
		this.cx = cx; this.cy = cy; this.rx = rx; this.ry = ry;
		
		hdpts.get(0).setStrokeWidth(1.);
		hdpts.get(0).setStroke(color);
		hdpts.get(0).setFill(null);
		hdpts.get(0).setX(cx - rx - handleWidth / 2);
		hdpts.get(0).setY(cy - handleWidth / 2);
		hdpts.get(0).setWidth(handleWidth);
		hdpts.get(0).setHeight(handleWidth);
		opn.getChildren().add(hdpts.get(0));	

		hdpts.get(1).setStrokeWidth(1.);
		hdpts.get(1).setStroke(color);
		hdpts.get(1).setFill(null);
		hdpts.get(1).setX(cx - handleWidth / 2);
		hdpts.get(1).setY(cy - ry - handleWidth / 2);
		hdpts.get(1).setWidth(handleWidth);
		hdpts.get(1).setHeight(handleWidth);
		opn.getChildren().add(hdpts.get(1));
		
		hdpts.get(2).setStrokeWidth(1.);
		hdpts.get(2).setStroke(color);
		hdpts.get(2).setFill(null);
		hdpts.get(2).setX(cx + rx - handleWidth / 2);
		hdpts.get(2).setY(cy - handleWidth / 2);
		hdpts.get(2).setWidth(handleWidth);
		hdpts.get(2).setHeight(handleWidth);
		opn.getChildren().add(hdpts.get(2));

		hdpts.get(3).setStrokeWidth(1.);
		hdpts.get(3).setStroke(color);
		hdpts.get(3).setFill(null);
		hdpts.get(3).setX(cx - handleWidth / 2);
		hdpts.get(3).setY(cy + ry - handleWidth / 2);
		hdpts.get(3).setWidth(handleWidth);
		hdpts.get(3).setHeight(handleWidth);
		opn.getChildren().add(hdpts.get(3));

		ells = new Ellipse();
		ells.setCenterX(cx);
		ells.setCenterY(cy);
		ells.setRadiusX(rx);
		ells.setRadiusY(ry);
		ells.setStrokeWidth(lineWidth);
		// SOLID needs no dash array; other styles get a pattern from AmGlobal that is scaled by
		// lineWidth.
		if (!lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID))
			ells.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(lineStyle, lineWidth));
		ells.setStroke(color);
		ells.setFill(null);
		opn.getChildren().add(ells); 
		
		bAttach = true;
	}
	@Override
	public void reattach(Pane opn) {
		this.opn = opn;
		// If ells is still in the pane, bAttach is forced true so that detach really removes the
		// old children before they are added again, which avoids duplicate children.
		if (!bAttach) {
			if (opn.getChildren().contains(ells)) {
				bAttach = true;
				detach();
			}
			opn.getChildren().add(ells);
			for (Rectangle rc : hdpts) {
				opn.getChildren().add(rc);			
			}
		}
		// This is set even when the object was already attached, in which case nothing is added.
		bAttach = true;
	}
	@Override
	public void detach() {
		// Removal is skipped when not attached, so opn is never touched before the first attach or
		// reattach.
		if (bAttach) {
			opn.getChildren().remove(ells);
			for (Rectangle rc : hdpts) {
				opn.getChildren().remove(rc);			
			}
		}
		bAttach = false;
	}
	
	@Override
	public void move(double x, double y) {
		// A handle drag changes only the radius on that handle's axis; the centre stays fixed and
		// the opposite handle is mirrored.
		if (hdSel > -1) {
			Rectangle hdpt = hdpts.get(hdSel); 
			if (hdSel == 0) {
				// Example: cx=100 and the left handle dragged to x=70 gives rx=30 and handle x=65,
				// and the right handle is then set to 100+30-5=125.
				rx = Math.abs(cx - x);
				hdpt.setX(x - handleWidth / 2);
				// When the handle crosses the centre, the list entries are swapped so that index 0
				// stays on the left, and hdSel follows the dragged rectangle.
				if (hdpt.getX() > cx) {
					Collections.swap(hdpts, 0, 2);
					hdSel = 2;
				}
				hdpts.get(2).setX(cx + rx - handleWidth / 2);
			} else if (hdSel == 1) {
				ry = Math.abs(cy - y);
				hdpt.setY(y - handleWidth / 2);
				if (hdpt.getY() > cy) {
					Collections.swap(hdpts, 1, 3);
					hdSel = 3;
				}
				hdpts.get(3).setY(cy + ry - handleWidth / 2);
			} else if (hdSel == 2) {
				rx = Math.abs(cx - x);
				hdpt.setX(x - handleWidth / 2);
				if (hdpt.getX() < cx) {
					Collections.swap(hdpts, 2, 0);
					hdSel = 0;
				}
				hdpts.get(0).setX(cx - rx - handleWidth / 2);
			} else if (hdSel == 3) {
				ry = Math.abs(cy - y);
				hdpt.setY(y - handleWidth / 2);
				if (hdpt.getY() < cy) {
					Collections.swap(hdpts, 3, 1);
					hdSel = 1;
				}
				hdpts.get(1).setY(cy - ry - handleWidth / 2);
			}
			ells.setRadiusX(rx);
			ells.setRadiusY(ry);
		} else {
			// In a body drag, the new centre keeps the offset recorded at click time, and all four
			// handles are repositioned around it.
			cx = x - moveOffsX; cy = y - moveOffsY;
			ells.setCenterX(cx); ells.setCenterY(cy);

			hdpts.get(0).setX(cx - rx - handleWidth / 2);
			hdpts.get(0).setY(cy - handleWidth / 2);
			hdpts.get(1).setX(cx - handleWidth / 2);
			hdpts.get(1).setY(cy - ry - handleWidth / 2);
			hdpts.get(2).setX(cx + rx - handleWidth / 2);
			hdpts.get(2).setY(cy - handleWidth / 2);
			hdpts.get(3).setX(cx - handleWidth / 2);
			hdpts.get(3).setY(cy + ry - handleWidth / 2);
		}
	}
	
	@Override
	public void show() { ells.setVisible(true); }
	@Override
	public void hide() {
		ells.setVisible(false); 
		for (Rectangle rc : hdpts)
			rc.setVisible(false);
	}
	
	@Override
	public void select() {
		for (Rectangle rc : hdpts) // Handle points appear
			rc.setVisible(true);
		selected = true;
	}
	@Override
	public boolean select(double x, double y) { // Mouse clicking	
		// hdSel is reset first so that a miss leaves no handle selected.
		hdSel = -1;
		if (!bAttach) return false;
		boolean b = false;
		int n = 0;
		for (Rectangle rc : hdpts) {
			// The hit box reaches half a handle width further left and up than the rectangle. For
			// a handle at x=55 with width 10, clicks from x=50 to x=65 hit it.
			if (x >= rc.getX() - handleWidth / 2 && y >= rc.getY() - handleWidth / 2 &&
				x <= rc.getX() + rc.getWidth() && y <= rc.getY() + rc.getHeight()) { 
				hdSel = n;
				break;
			}
			n ++;
		}
		// Handles are tested before the body. The body test uses the ellipse's bounding box, so
		// corner clicks outside the curve also select.
		if (hdSel > -1)
			b = true;
		else if (x >= cx - rx && x <= cx + rx && y >= cy - ry && y <= cy + ry) {
			// hdSel stays -1 here, so a following move translates the shape instead of resizing
			// it.
			moveOffsX = x - cx; moveOffsY = y - cy;
			b = true;
		}
		if (b)
			select();
		return b; 
	}
	@Override
	public void deselect() {
		hdSel = -1;
		moveOffsX = 0; moveOffsY = 0;
		for (Rectangle rc : hdpts) 
			rc.setVisible(false);
		selected = false;
	}
	@Override
	public void updateSelection() { // Updates the display of the selection status.
		if (selected) {
			// Selection doubles the stroke width and applies the shared effect to the ellipse and
			// handles; this only reflects the selected flag, so it must run after select or
			// deselect.
			ells.setStrokeWidth(lineWidth * 2); 
			Effect effect = AmGlobal.getSelectionEffect();
			ells.setEffect(effect);
			for (Rectangle rc : hdpts) 
				rc.setEffect(effect);
		} else { 
			ells.setStrokeWidth(lineWidth); 
			ells.setEffect(null);
			for (Rectangle rc : hdpts) 
				rc.setEffect(null);
		}
	}
	
	@Override
	public void resetSorc (Viewport vp) {
		// The centre is mapped into source-image coordinates using the viewport's current
		// quarter-turn count.
		Pt s = vp.dst2src(cx, cy, vp.getRotate90Count()); 
		scx = s.x; scy = s.y;
		double z = vp.getZoomRate();
		
		// An odd count of quarter turns swaps the image axes, so the radii are exchanged. Example:
		// rx=40, ry=20, zoom 2 and one turn give srx=10, sry=20.
		if (vp.getRotate90Count() % 2 == 0) {
			srx = rx / z; sry = ry / z;
		} else {
			srx = ry / z; sry = rx / z;
		}
	}

	@Override
	public void resetDest(Viewport vp, double z) {
		// This is the inverse of resetSorc: display radii are source radii times the viewport
		// zoom, with the same axis swap, and then the shape and handles are redrawn.
		Pt dc = vp.src2dst(scx, scy, vp.getRotate90Count());
		cx = dc.x; cy = dc.y;
		
		double zm = vp.getZoomRate();
		
		if (vp.getRotate90Count() % 2 == 0) {
			rx = srx * zm; ry = sry * zm;
		} else {
			rx = sry * zm; ry = srx * zm;
		}
		ells.setCenterX(cx);
		ells.setCenterY(cy);
		ells.setRadiusX(rx);
		ells.setRadiusY(ry);

		hdpts.get(0).setX(cx - rx - handleWidth / 2);
		hdpts.get(0).setY(cy - handleWidth / 2);
		hdpts.get(1).setX(cx - handleWidth / 2);
		hdpts.get(1).setY(cy - ry - handleWidth / 2);
		hdpts.get(2).setX(cx + rx - handleWidth / 2);
		hdpts.get(2).setY(cy - handleWidth / 2);
		hdpts.get(3).setX(cx - handleWidth / 2);
		hdpts.get(3).setY(cy + ry - handleWidth / 2);
	}

	/**
	 * Changes the line style in real time.
	 */
	@Override
	public void setLineStyle(AmGlobal.AM_LINE_STYLE lnstyle) {
		lineStyle = lnstyle;
		// The dash array is cleared before refilling so that patterns from earlier styles do not
		// accumulate.
		if (lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID))
			ells.getStrokeDashArray().clear();
		else {
			ells.getStrokeDashArray().clear();
			ells.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(lineStyle, lineWidth));
		}
	}

	@Override
	public void setLineWidth(double d) {
		lineWidth = d;
		ells.setStrokeWidth(lineWidth);
		// Handles keep a 1-pixel outline whatever the ellipse line width is.
		for (Rectangle rc : hdpts)
			rc.setStrokeWidth(1.);
	}

	/**
	 * Changes the color in real time.
	 */
	@Override
	public void setColor(Color c) {
		color = c;
		ells.setStroke(c);
		ells.setFill(null);
		for (Rectangle rc : hdpts) {
			rc.setStroke(c);
			rc.setFill(null); 
		}
	}
	
	@Override
	public JsonObject toJson() {
		JsonObject objData = new JsonObject();
		objData.addProperty("shape", getShapeType().toString());
		objData.addProperty("lnstyle", getLineStyle().name());
		objData.addProperty("lnwidth", getLineWidth());
		objData.addProperty("color", getColor().toString());

		Pt p = getSorcCenterPt();
		double srx = getSorcRadiusX();
		double sry = getSorcRadiusY();
		objData.addProperty("scx", p.x);
		objData.addProperty("scy", p.y);
		objData.addProperty("srx", srx);
		objData.addProperty("sry", sry);

		return objData;
	}
	@Override
	public boolean fromJson (JsonObject data) {
		AmGlobal.AM_SHAPE shape;
		if (data == null) return false;
		if (!data.has("shape")) return false; 
		try {
			// The stored shape must be ELLIPSE; an unknown name makes valueOf throw, and that is
			// reported as failure.
			shape = AmGlobal.AM_SHAPE.valueOf(data.get("shape").getAsString());
			if (shape != getShapeType()) return false;
		} catch (Exception e) {
			return false;
		}
		
		if (data.has("lnstyle")) {
			// An unknown style name makes valueOf throw IllegalArgumentException, which is not
			// caught here and leaves the method.
			AmGlobal.AM_LINE_STYLE linestyle = 
					AmGlobal.AM_LINE_STYLE.valueOf(data.get("lnstyle").getAsString());
			if (linestyle != null)
				setLineStyle(linestyle);
		}
		if (data.has("lnwidth")) {
			try {
				setLineWidth(data.get("lnwidth").getAsDouble()); 
			} catch (Exception e) {}
		}
		if (data.has("color")) {
			String scolor = data.get("color").getAsString();
			// The "0x" prefix written by toJson is turned into "#" so that Color.valueOf parses it
			// as a web hex color.
			scolor = scolor.replace("0x", "#");
			Color color = Color.valueOf(scolor);
			if (color != null)
				setColor(color);
		}
		// Source geometry is applied only when all four keys exist; otherwise the earlier values
		// remain, and the method still returns true.
		if (data.has("scx") && data.has("scy") &&
			data.has("srx") && data.has("sry")) {
			double scx = data.get("scx").getAsDouble();
			double scy = data.get("scy").getAsDouble();
			double srx = data.get("srx").getAsDouble();
			double sry = data.get("sry").getAsDouble();
			setSorcData(scx, scy, srx, sry);
		}
		return true;
	}
}
