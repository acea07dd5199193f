/*
 * Models one measurement line segment drawn on a JavaFX pane, with a draggable handle at each end
 * and a text label that shows its scaled length. Every end point is held twice: as destination
 * coordinates (x1..y2) that drive the drawn nodes, and as source coordinates (sx1..sy2) that a
 * Viewport converts to and from through resetSorc and resetDest. attach or reattach puts the line,
 * handles and label on a pane; select(x, y) records which part was hit; move then drags that part.
 * Serialization stores only the source coordinates and the styles.
 */
package elbelor.ams;

import com.google.gson.JsonObject;

import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import elbelor.ams.AmGlobal.AM_LINE_STYLE;
import elbelor.ams.AmGlobal.AM_POINT_STYLE;
import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.cmn.Viewport;
import elbelor.geom.Pt;

public class AmLine implements IAmObj
{
	protected enum hitTest { none, startPoint, endPoint, line };

	/**
	 * Style defaults are read from the AmGlobal singleton when each instance is created.
	 */
	protected Color color = AmGlobal.getInstance().getAmColor();
	protected AmGlobal.AM_POINT_STYLE pointStyle = AmGlobal.getInstance().getAmPointStyle();
	protected AmGlobal.AM_LINE_STYLE lineStyle = AmGlobal.getInstance().getAmLineStyle();
	protected double lineWidth = AmGlobal.getInstance().getAmLineWidth();
	protected boolean selected = false;
	protected AmPoint hdpt1 = new AmPoint();
	protected AmPoint hdpt2 = new AmPoint();
	/**
	 * Set by select(x, y) and read by move; while it is none, move does nothing.
	 */
	protected hitTest hit = hitTest.none;
	protected Text dimtx = new Text();
	protected Pane opn = null;
	/**
	 * True while line, handles and label are children of opn; detach removes them only when this
	 * is set.
	 */
	protected boolean bAttach = false;
	// sx1, sy1, sx2, sy2 are source coordinates (independent of the viewport)
	protected double sx1 = 0.0;
	protected double sy1 = 0.0;
	protected double sx2 = 0.0;
	protected double sy2 = 0.0;
	private String strName = "";		// 通过name区分图上的items
	private Boolean fromIView = false;


	@Override
	public AM_SHAPE getShapeType()
	{
		return AM_SHAPE.LINE;
	}

	@Override
	public AM_POINT_STYLE getPointStyle()
	{
		return pointStyle;
	}

	@Override
	public AM_LINE_STYLE getLineStyle() {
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

	@Override
	public String getName() {
		return strName;
	}

	@Override
	public void setName(String strName) {
		this.strName = strName;
	}

	@Override
	public Boolean fromIView() {
		return this.fromIView;
	}

	@Override
	public void setFromIView(Boolean fromiview) {
		this.fromIView = fromiview;
	}

	public Pt getPt1()
	{
		return new Pt(x1, y1);
	}

	public Pt getPt2()
	{
		return new Pt(x2, y2);
	}

	/**
	 * A vertical segment (x1 == x2) gives an infinite or NaN result under double division.
	 */
	public double getSlop()
	{
		return (y2 - y1) / (x2 - x1);
	}

	public double getDegree()
	{
		return Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
	}

	public double getScaledDistance()
	{
		// Measured on the destination coordinates, corrected by this object's zoom, pixel spacing
		// and aspect ratio.
		return AmGlobal.scaledDistance(x1, y1, x2, y2, zoomRate, pixelSpaceScale, aspectRatio);
	}

	public boolean isSelected()
	{
		return this.selected;
	}

	protected double zoomRate = 1.0;
	@Override
	public double getZoomRate()
	{
		return zoomRate;
	}

	@Override
	public void setZoomRate(double zoomRate)
	{
		this.zoomRate = zoomRate;
	}

	protected double pixelSpaceScale = 1.0;
	@Override
	public double getPixelSpaceScale()
	{
		return pixelSpaceScale;
	}

	@Override
	public void setPixelSpaceScale(double pixelSpaceScale)
	{
		this.pixelSpaceScale = pixelSpaceScale;
	}

	protected double aspectRatio = 1.0;
	@Override
	public double getAspectRatio()
	{
		return aspectRatio;
	}
	@Override
	public void setAspectRatio(double ratio)
	{
		this.aspectRatio = ratio;
	}

	public Pt getSorcPt1()
	{
		return new Pt(sx1, sy1);
	}

	public Pt getSorcPt2()
	{
		return new Pt(sx2, sy2);
	}

	public void setSorcData(double x1, double y1, double x2, double y2)
	{
		this.sx1 = x1;
		this.sy1 = y1;
		this.sx2 = x2;
		this.sy2 = y2;
	}

	/**
	 * The new destination points are converted to source with resetSorc, then resetDest converts
	 * them back and pushes the result to the line, the handles and the label.
	 */
	public void setDestData(double x1, double y1, double x2, double y2, Viewport vp)
	{
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.resetSorc(vp);
		this.resetDest(vp, 0.0);
	}

	// sorc data is independent of transaction matrix
	public void attach(Pane opn, double x1, double y1, double x2, double y2)
	{
		this.opn = opn;

		this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2;
		hdpt1.attach(opn, this.pointStyle, x1, y1, this.color);
		hdpt2.attach(opn, this.pointStyle, x2, y2, this.color);

		line.setStrokeWidth(lineWidth);
		// A SOLID style leaves the dash array empty.
		if (!lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID)) {
			line.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(lineStyle, lineWidth));
		}
		line.setStroke(color);

		line.setStartX(x1);
		line.setStartY(y1);
		line.setEndX(x2);
		line.setEndY(y2);

		// BLACK_TRI handles get rotations 180 degrees apart, e.g. deg 30 gives -60 and 120;
		// HEAVY_VER gets deg-180 and deg+180, which differ by a full turn.
		if (this.pointStyle.equals(AM_POINT_STYLE.BLACK_TRI))
		{
			double deg = AmGlobal.slope2degree(x1, y1, x2, y2);
			this.hdpt1.rotate(deg-90);
			this.hdpt2.rotate(deg+90);
		}
		else if (this.pointStyle.equals(AM_POINT_STYLE.HEAVY_VER))
		{
			double deg = AmGlobal.slope2degree(x1, y1, x2, y2);
			this.hdpt1.rotate(deg-180);
			this.hdpt2.rotate(deg+180);
		}

		opn.getChildren().add(line);
		bAttach = true;

		// attach dim text to pane
		this.dimtx.setFont(Font.font("Arial", FontWeight.NORMAL, 13));
		this.dimtx.setStroke(this.color);
		opn.getChildren().add(this.dimtx);
		resetDimText();
	}
	@Override
	public void reattach(Pane opn)
	{
		if (opn == null)
		{
			// bAttach is forced true so detach really removes the nodes from the old pane before
			// clearing the flag.
			bAttach = true;	// force detach
			this.detach();
			return;
		}

		this.opn = opn;
		if (!bAttach)
		{
			// Nodes left on the pane while bAttach was false are removed first, so they are not
			// added twice.
			if (opn.getChildren().contains(line) || opn.getChildren().contains(dimtx))
			{
				bAttach = true;	// force detach of stale nodes
				this.detach();
			}

			bAttach = true;
			opn.getChildren().add(line);
			hdpt1.reattach(opn);
			hdpt2.reattach(opn);

			// re-attach dim text to pane
			opn.getChildren().add(this.dimtx);
			resetDimText();
		}
	}
	@Override
	public void detach()
	{
		if (bAttach && opn != null)
		{
			opn.getChildren().remove(line);
			hdpt1.detach();
			hdpt2.detach();

			// remove dim text from pane
			opn.getChildren().remove(this.dimtx);
		}
		bAttach = false;
	}

	@Override
	public void move(double x, double y)
	{
		if (this.hit == hitTest.none) {
			return;
		}
		if (this.hit == hitTest.startPoint) {
			hdpt1.move(x, y);
			this.x1 = x;
			this.y1 = y;
			line.setStartX(x1);
			line.setStartY(y1);
		}
		else if (this.hit == hitTest.endPoint) {
			hdpt2.move(x, y);
			this.x2 = x;
			this.y2 = y;
			line.setEndX(x2);
			line.setEndY(y2);
		}
		else if (this.hit == hitTest.line) {
			// The stored offsets keep the grab point at the same place on the segment while both
			// ends move with it.
			this.x1 = x - offsetbase_x1;
			this.y1 = y - offsetbase_y1;
			this.x2 = x - offsetbase_x2;
			this.y2 = y - offsetbase_y2;

			hdpt1.move(x1, y1);
			hdpt2.move(x2, y2);
			line.setStartX(x1);
			line.setStartY(y1);
			line.setEndX(x2);
			line.setEndY(y2);
		}

		// do rotate
		AM_POINT_STYLE ptstyle = this.hdpt1.getPointStyle();
		if (ptstyle.equals(AM_POINT_STYLE.BLACK_TRI))
		{
			double deg = AmGlobal.slope2degree(x1, y1, x2, y2);
			this.hdpt1.rotate(deg-90);
			this.hdpt2.rotate(deg+90);
		}
		else if (ptstyle.equals(AM_POINT_STYLE.HEAVY_VER))
		{
			double deg = AmGlobal.slope2degree(x1, y1, x2, y2);
			this.hdpt1.rotate(deg-180);
			this.hdpt2.rotate(deg+180);
		}
		resetDimText();
	}
	@Override
	public void show()
	{
		line.setVisible(true);
		dimtx.setVisible(AmGlobal.getInstance().isMeasuresVisible());
	}
	@Override
	public void hide()
	{
		line.setVisible(false);
		dimtx.setVisible(false);
	}
	@Override
	public void select()
	{
		this.selected = true;
		hdpt1.show();
		hdpt2.show();
		hdpt1.select();
		hdpt2.select();
	}
	@Override
	public boolean select(double x, double y)
	{
		// Reset first, so a miss leaves move as a no-op.
		hit = hitTest.none;
		if (!bAttach) {
			return false;
		}

		// End handles are tested before the segment, so a click on a handle drags only that end.
		if (hdpt1.select(x, y)) {
			hit = hitTest.startPoint;
			select();
			return true;
		}
		if (hdpt2.select(x, y)) {
			hit = hitTest.endPoint;
			select();
			return true;
		}
		// Tolerance for a click on the segment body.
		double gap = 5.0;
		if (AmGlobal.IsPointOnLineSegment(x, y, x1, y1, x2, y2, gap)) {
			hit = hitTest.line;
			// Example: a click at (60,40) on a segment from (50,40) to (100,40) stores offsets
			// (10,0) and (-40,0); moving to (70,40) then gives ends (60,40) and (110,40).
			offsetbase_x1 = x - x1;
			offsetbase_y1 = y - y1;
			offsetbase_x2 = x - x2;
			offsetbase_y2 = y - y2;
			this.select();
			return true;
		}
		return false;
	}
	@Override
	public void deselect()
	{
		hit = hitTest.none;
		hdpt1.deselect();
		hdpt2.deselect();
		hdpt1.hide();
		hdpt2.hide();
		this.selected = false;
	}

	@Override
	public void updateSelection()
	{
		if (this.selected)
		{
			// A selected line is drawn at twice its width with the shared selection effect.
			line.setStrokeWidth(this.lineWidth * 2);	// double bold
			Effect effect = AmGlobal.getSelectionEffect();
			line.setEffect(effect);
		}
		else
		{
			line.setStrokeWidth(this.lineWidth);	// soft style
			line.setEffect(null);
		}

		hdpt1.updateSelection();
		hdpt2.updateSelection();
	}

	// re-calculate source data from destination location
	@Override
	public void resetSorc(Viewport vp)
	{
		// Uses the current destination points and the viewport's quarter-turn rotation count.
		Pt s1 = vp.dst2src(this.x1, this.y1, vp.getRotate90Count());
		Pt s2 = vp.dst2src(this.x2, this.y2, vp.getRotate90Count());
		this.sx1 = s1.x;
		this.sy1 = s1.y;
		this.sx2 = s2.x;
		this.sy2 = s2.y;
	}

	// re-calculate destination location from source data
	@Override
	public void resetDest(Viewport vp, double z)
	{
		// Overwrites x1..y2 from the source points, so any destination change not first saved
		// through resetSorc is lost.
		Pt d1 = vp.src2dst(this.sx1, this.sy1, vp.getRotate90Count());
		Pt d2 = vp.src2dst(this.sx2, this.sy2, vp.getRotate90Count());
		this.x1 = d1.x;
		this.y1 = d1.y;
		this.x2 = d2.x;
		this.y2 = d2.y;

		// change all input point location
		this.line.setStartX(x1);
		this.line.setStartY(y1);
		this.line.setEndX(x2);
		this.line.setEndY(y2);
		this.hdpt1.move(x1, y1);
		this.hdpt2.move(x2, y2);

		// do rotate
		AM_POINT_STYLE ptstyle = this.hdpt1.getPointStyle();
		if (ptstyle.equals(AM_POINT_STYLE.BLACK_TRI))
		{
			double deg = AmGlobal.slope2degree(x1, y1, x2, y2);
			this.hdpt1.rotate(deg-90);
			this.hdpt2.rotate(deg+90);
		}
		else if (ptstyle.equals(AM_POINT_STYLE.HEAVY_VER))
		{
			double deg = AmGlobal.slope2degree(x1, y1, x2, y2);
			this.hdpt1.rotate(deg-180);
			this.hdpt2.rotate(deg+180);
		}
		resetDimText();
	}

	@Override
	public void setLineStyle(AM_LINE_STYLE lnstyle)
	{
		this.lineStyle = lnstyle;
		if (lineStyle.equals(AM_LINE_STYLE.SOLID))
		{
			line.getStrokeDashArray().clear();
		}
		else
		{
			// setAll replaces any earlier dash pattern; the dash lengths are derived from the
			// current lineWidth.
			line.getStrokeDashArray().setAll(AmGlobal.getType2DashArray(lineStyle, lineWidth));
		}
	}

	@Override
	public void setLineWidth(double d) {
		this.lineWidth = d;
		this.line.setStrokeWidth(lineWidth);
	}

	@Override
	public void setColor(Color c) {
		// The same colour goes to the line, both handles and the label.
		this.color = c;
		this.line.setStroke(this.color);
		this.line.setFill(this.color);
		this.hdpt1.setColor(this.color);
		this.hdpt2.setColor(this.color);
		this.dimtx.setStroke(this.color);
	}

	@Override
	public void setPointStyle(AM_POINT_STYLE ptstyle)
	{
		this.pointStyle = ptstyle;
		this.hdpt1.setPointStyle(ptstyle);
		this.hdpt2.setPointStyle(ptstyle);
	}

	protected void resetDimText()
	{
		final double OFFSET_X = 10;
		final double OFFSET_Y = 20;
		// alwayse put dim text at (x1, y1)
		double x1 = line.getStartX();
		double y1 = line.getStartY();
		double x2 = line.getEndX();
		double y2 = line.getEndY();
		double dim = AmGlobal.scaledDistance(x1, y1, x2, y2, zoomRate, pixelSpaceScale, aspectRatio);
		// The label is shifted 10 right when the start lies right of the end, else 20 left; 20
		// down when the start lies below the end, else 10 up. Example: start (100,100) and end
		// (50,200) put the label at (110,90).
		double ox = (x1 > x2) ? OFFSET_X : -OFFSET_X - OFFSET_X;
		double oy = (y1 > y2) ? OFFSET_Y : -OFFSET_Y/2;

		// set dim text layout
		this.dimtx.setLayoutX(x1 + ox);		// put text at (x1 + offX, y1 + offY)
		this.dimtx.setLayoutY(y1 + oy);
		// Two decimals with an "mm" suffix, e.g. "12.35 mm".
		this.dimtx.setText(String.format("%.02f mm", dim));
		this.dimtx.setVisible(AmGlobal.getInstance().isMeasuresVisible());
	}


	//### IAmObj JSon Data
	//  {"shape":"LINE", "ptstyle":"CENTER_X", "lnstyle":"SOLID", "lnwidth":5, "color":"BLACK", "sx1":11, "sy1":22, "sx2":33, "sy2":44}
	@Override
	public JsonObject toJson()
	{
		// Only source coordinates are written, so the saved data does not depend on the viewport.
		JsonObject objData = new JsonObject();
		objData.addProperty("shape", this.getShapeType().toString());
		objData.addProperty("ptstyle", this.getPointStyle().name());
		objData.addProperty("lnstyle", this.getLineStyle().name());
		objData.addProperty("lnwidth", this.getLineWidth());
		// JavaFX Color.toString yields a "0x"-prefixed hex value, which fromJson converts back.
		objData.addProperty("color", this.getColor().toString());
		Pt p1 = this.getSorcPt1(); Pt p2 = this.getSorcPt2();
		objData.addProperty("sx1", p1.x);
		objData.addProperty("sy1", p1.y);
		objData.addProperty("sx2", p2.x);
		objData.addProperty("sy2", p2.y);

		return objData;
	}

	@Override
	public boolean fromJson(JsonObject data)
	{
		if (data == null) {
			return false;
		}
		if (!data.has("shape")) {
			return false;
		}

		// A missing, unknown or different shape rejects the whole object before anything is
		// applied.
		try {
			AM_SHAPE shape = AM_SHAPE.valueOf(data.get("shape").getAsString());
			if (shape != this.getShapeType()) {
				return false;
			}
		}
		catch (Exception e) {
			return false;
		}

		if (data.has("ptstyle")) {
			// valueOf throws on an unknown name rather than returning null.
			AM_POINT_STYLE ptstyle = AM_POINT_STYLE.valueOf(data.get("ptstyle").getAsString());
			if (ptstyle != null) {
				this.setPointStyle(ptstyle);
			}
		}
		if (data.has("lnstyle")) {
			AM_LINE_STYLE linestyle = AM_LINE_STYLE.valueOf(data.get("lnstyle").getAsString());
			if (linestyle != null) {
				this.setLineStyle(linestyle);
			}
		}
		if (data.has("lnwidth")) {
			try {
				this.setLineWidth(data.get("lnwidth").getAsDouble());
			}
			catch (Exception e) {}
		}
		if (data.has("color")) {
			String scolor = data.get("color").getAsString();
			// Turns the "0x" form written by toJson into the "#" form that Color.valueOf parses.
			scolor = scolor.replace("0x", "#");
			Color color = Color.valueOf(scolor);
			if (color != null)
				this.setColor(color);
		}
		// Source points are applied only when all four keys exist; destination points and nodes
		// stay as they are until resetDest is called.
		if (data.has("sx1") && data.has("sy1") && data.has("sx2") && data.has("sy2")) {
			double sx1 = data.get("sx1").getAsDouble();
			double sy1 = data.get("sy1").getAsDouble();
			double sx2 = data.get("sx2").getAsDouble();
			double sy2 = data.get("sy2").getAsDouble();
			this.setSorcData(sx1, sy1, sx2, sy2);
		}

		return true;
	}


	///////////////////////////////////////////////////////////////////
	//### AmLine attributes
	protected Line line = new Line();
	// x1, y1, x2, y2 are destination (viewport) coordinates
	protected double x1 = 0.0;
	protected double y1 = 0.0;
	protected double x2 = 0.0;
	protected double y2 = 0.0;

	// offsets from the grab point to both ends while dragging the whole line
	protected double offsetbase_x1 = 0.0;
	protected double offsetbase_y1 = 0.0;
	protected double offsetbase_x2 = 0.0;
	protected double offsetbase_y2 = 0.0;

}
