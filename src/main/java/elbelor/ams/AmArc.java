/*
 * Draws and edits an angle measurement on a JavaFX pane: an arc at a vertex, two lines from the
 * vertex to two end points, a draggable handle at each end point and a text label showing the
 * angle in degrees. Each point is held twice, once in source coordinates (the s-prefixed fields,
 * which are what is saved to JSON) and once in pane coordinates, and a Viewport converts between
 * the two. `resetDest` rebuilds the screen nodes from source data, and `resetSorc` does the
 * reverse. `select(x, y)` records which part was hit and the pointer offsets, and the following
 * `move` calls read that state, so a hit test must come before any drag.
 */
package elbelor.ams;

import com.google.gson.JsonObject;

import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import elbelor.cmn.Viewport;
import elbelor.geom.Pt;

public class AmArc implements IAmObj {

  /**
   * Which part of the shape the last `select(x, y)` hit; `move` uses it to choose between moving
   * one end point and moving the whole shape.
   */
  protected enum hitTest {
    none, handle1, handle2, line
  };

  private Color color = AmGlobal.getInstance().getAmColor();
  protected AmGlobal.AM_POINT_STYLE pointStyle = AmGlobal.getInstance().getAmPointStyle();
  private AmGlobal.AM_LINE_STYLE lineStyle = AmGlobal.getInstance().getAmLineStyle();
  private double lineWidth = AmGlobal.getInstance().getAmLineWidth();
  private boolean selected = false; // if this object is selected
  // the measurement name of the AmObject.
  // user defined annotation
  private String strName = "";

  private Arc arc = new Arc();
  private Line line1 = new Line();
  private Line line2 = new Line();
  private AmPoint hdpt1 = new AmPoint();
  private AmPoint hdpt2 = new AmPoint();
  private hitTest hit = hitTest.none;
  private Text angtx = new Text();

  /**
   * Source coordinates of the vertex and the two line end points; these are the values serialised
   * by `toJson` and restored by `fromJson`.
   */
  private double scx = 0.0;
  private double scy = 0.0;
  private double slx1 = 0.0;
  private double sly1 = 0.0;
  private double slx2 = 0.0;
  private double sly2 = 0.0;
  /**
   * Pane coordinates of the same three points, derived from the source values by `resetDest` or
   * updated directly while dragging.
   */
  private double cx = 0.0;
  private double cy = 0.0;
  private double lx1 = 0.0;
  private double ly1 = 0.0;
  private double lx2 = 0.0;
  private double ly2 = 0.0;
  /**
   * Pointer minus point for each point, captured at hit time, so a drag keeps the shape's position
   * relative to the pointer; for example, vertex x 100 hit at 105 gives offset 5, and a pointer at
   * 125 later puts the vertex at 120.
   */
  protected double offsetbase_cx = 0.0;
  protected double offsetbase_cy = 0.0;
  protected double offsetbase_lx1 = 0.0;
  protected double offsetbase_ly1 = 0.0;
  protected double offsetbase_lx2 = 0.0;
  protected double offsetbase_ly2 = 0.0;

  public AmArc() {
  }

  @Override
  public AmGlobal.AM_SHAPE getShapeType() {
    return AmGlobal.AM_SHAPE.ANG;
  }

  @Override
  public AmGlobal.AM_LINE_STYLE getLineStyle() {
    return this.lineStyle;
  }

  @Override
  public double getLineWidth() {
    return this.lineWidth;
  }

  @Override
  public javafx.scene.paint.Color getColor() {
    return this.color;
  }

  @Override
  public String getName() {
    return strName;
  }

  @Override
  public void setName(String strName) {
    this.strName = strName;
  }

  public Pt getSorcArcCenterPt() {
    return new Pt(this.scx, this.scy);
  }

  public Pt getSorcLine1EndPt() {
    return new Pt(this.slx1, this.sly1);
  }

  public Pt getSorcLine2EndPt() {
    return new Pt(this.slx2, this.sly2);
  }

  /**
   * Stores source coordinates and passes each end point on to its handle; it does not touch the
   * screen nodes, so `resetDest` must run afterwards for the change to show.
   */
  public void setSorcData(double cx, double cy, double x1, double y1, double x2, double y2) {
    this.scx = cx;
    this.scy = cy;
    this.slx1 = x1;
    this.sly1 = y1;
    this.slx2 = x2;
    this.sly2 = y2;
    this.hdpt1.setSorcData(x1, y1);
    this.hdpt2.setSorcData(x2, y2);
  }

  /**
   * Converts the given pane points to source coordinates, then rebuilds the pane coordinates from
   * those source values, so both sets stay consistent with the current viewport.
   */
  public void setDestData(double cx, double cy, double x1, double y1, double x2, double y2, Viewport vp) {
    this.cx = cx;
    this.cy = cy;
    this.lx1 = x1;
    this.ly1 = y1;
    this.lx2 = x2;
    this.ly2 = y2;
    Pt sc = vp.dst2src(cx, cy, vp.getRotate90Count());
    Pt sp1 = vp.dst2src(x1, y1, vp.getRotate90Count());
    Pt sp2 = vp.dst2src(x2, y2, vp.getRotate90Count());
    this.setSorcData(sc.x, sc.y, sp1.x, sp1.y, sp2.x, sp2.y);
    this.resetDest(vp, 0.0);
    this.hdpt1.setSorcData(this.slx1, this.sly1);
    this.hdpt1.resetDest(vp, 0.0);
    this.hdpt2.setSorcData(this.slx2, this.sly2);
    this.hdpt2.resetDest(vp, 0.0);
  }

  private double zoomRate = 1.0;

  @Override
  public double getZoomRate() {
    return zoomRate;
  }

  @Override
  public void setZoomRate(double zoomRate) {
    this.zoomRate = zoomRate;
  }

  private double pixelSpaceScale = 1.0;

  @Override
  public double getPixelSpaceScale() {
    return pixelSpaceScale;
  }

  @Override
  public void setPixelSpaceScale(double pixelSpaceScale) {
    this.pixelSpaceScale = pixelSpaceScale;
  }

  private double aspectRatio = 1.0;

  @Override
  public double getAspectRatio() {
    return aspectRatio;
  }

  @Override
  public void setAspectRatio(double ratio) {
    aspectRatio = ratio;
  }

  private Boolean fromIView = false;

  @Override
  public Boolean fromIView() {
    return fromIView;
  }

  @Override
  public void setFromIView(Boolean fromiview) {
    this.fromIView = fromiview;
  }

  private Pane opn = null;
  private boolean bAttach = false;

  /**
   * Builds the on-screen parts for a new measurement at the given pane points; the arc node is
   * replaced here, while the two lines and the text are reused. Dash patterns are added only for
   * non-solid styles.
   */
  public void attach(Pane opn, double cx, double cy,
      double x1, double y1, double x2, double y2) {
    this.opn = opn;
    this.cx = cx;
    this.cy = cy;
    this.lx1 = x1;
    this.ly1 = y1;
    this.lx2 = x2;
    this.ly2 = y2;
    this.hdpt1.attach(opn, pointStyle, x1, y1, this.color);
    this.hdpt2.attach(opn, pointStyle, x2, y2, this.color);

    arc = new Arc();
    arc.setStroke(this.color);
    arc.setStrokeWidth(this.lineWidth);
    if (!this.lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID)) {
      arc.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(lineStyle, lineWidth));
    }
    arc.setFill(null);
    opn.getChildren().add(arc);
    arc.setCenterX(cx);
    arc.setCenterY(cy);
    // `resetArc` reads `cx`, `cy` and the line end fields, so it runs after they are assigned
    // above.
    resetArc();

    line1.setStroke(this.color);
    line2.setStroke(this.color);
    line1.setStrokeWidth(this.lineWidth);
    line2.setStrokeWidth(this.lineWidth);
    if (!this.lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID)) {
      line1.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(lineStyle, lineWidth));
      line2.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(lineStyle, lineWidth));
    }
    opn.getChildren().add(line1);
    opn.getChildren().add(line2);
    line1.setStartX(cx);
    line1.setStartY(cy);
    line1.setEndX(x1);
    line1.setEndY(y1);
    line2.setStartX(cx);
    line2.setStartY(cy);
    line2.setEndX(x2);
    line2.setEndY(y2);

    // set angle text
    angtx.setFont(Font.font("Arial", FontWeight.NORMAL, 13));
    angtx.setStroke(this.color);
    opn.getChildren().add(angtx);
    resetAngText();

    bAttach = true;
  }

  @Override
  public void reattach(Pane opn) {
    // detach from mother canvas
    if (opn == null) {
      this.bAttach = true;
      this.detach();
      return;
    }

    this.opn = opn;
    if (!bAttach) {
      // JavaFX rejects a node added twice to the same children list, so any parts still on this
      // pane are removed before being added again.
      if (opn.getChildren().contains(arc) ||
          hdpt1.isattached(opn) ||
          hdpt2.isattached(opn) ||
          opn.getChildren().contains(line1) ||
          opn.getChildren().contains(line2) ||
          opn.getChildren().contains(angtx)) {
        this.bAttach = true;
        this.detach(); // Delete overlapping components
      }
      // attach to the mother canvas
      this.hdpt1.reattach(opn);
      this.hdpt2.reattach(opn);
      opn.getChildren().add(arc);
      opn.getChildren().add(line1);
      opn.getChildren().add(line2);
      opn.getChildren().add(angtx);
      resetArc();
      resetAngText();
    }
    bAttach = true;
  }

  @Override
  public void detach() {
    // detach from mother canvas
    if (bAttach && opn != null) {
      this.hdpt1.detach();
      this.hdpt2.detach();
      opn.getChildren().remove(arc);
      opn.getChildren().remove(line1);
      opn.getChildren().remove(line2);
      opn.getChildren().remove(this.angtx);
    }
    bAttach = false;
  }

  @Override
  public void move(double x, double y) {
    // Without a prior successful hit test, dragging does nothing.
    if (this.hit == hitTest.none) {
      return;
    }
    // Dragging a handle moves only that end point; the vertex stays put, so the angle changes.
    if (this.hit == hitTest.handle1) {
      // control point 1
      hdpt1.move(x, y);
      lx1 = x;
      ly1 = y;
      line1.setEndX(x);
      line1.setEndY(y);
    } else if (this.hit == hitTest.handle2) {
      // control point 2
      hdpt2.move(x, y);
      lx2 = x;
      ly2 = y;
      line2.setEndX(x);
      line2.setEndY(y);
    } else if (this.hit == hitTest.line) {
      // line
      double tx = x - offsetbase_cx;
      double ty = y - offsetbase_cy;
      cx = tx;
      cy = ty;
      tx = x - offsetbase_lx1;
      ty = y - offsetbase_ly1;
      lx1 = tx;
      ly1 = ty;
      tx = x - offsetbase_lx2;
      ty = y - offsetbase_ly2;
      lx2 = tx;
      ly2 = ty;

      hdpt1.move(lx1, ly1);
      hdpt2.move(lx2, ly2);

      arc.setCenterX(cx);
      arc.setCenterY(cy);

      line1.setStartX(cx);
      line1.setStartY(cy);
      line1.setEndX(lx1);
      line1.setEndY(ly1);
      line2.setStartX(cx);
      line2.setStartY(cy);
      line2.setEndX(lx2);
      line2.setEndY(ly2);
    }
    // Runs for both handle and whole-shape drags, because either can change the start angle, the
    // sweep or the label position.
    resetArc(); // recalculate start angle and arc angle
    resetAngText();// reset text position
  }

  @Override
  public void show() {
    this.arc.setVisible(true);
    this.line1.setVisible(true);
    this.line2.setVisible(true);
    this.angtx.setVisible(true);
  }

  @Override
  public void hide() {
    this.arc.setVisible(false);
    this.line1.setVisible(false);
    this.line2.setVisible(false);
    this.angtx.setVisible(false);
  }

  @Override
  public void select() {
    selected = true;
    this.hdpt1.show();
    this.hdpt2.show();
    this.hdpt1.select();
    this.hdpt2.select();
  }

  /**
   * Handles are tested before the lines and the arc, so a click near an end point grabs the handle
   * rather than moving the whole shape. Returns false, with `hit` cleared, when the shape is not
   * on a pane.
   */
  @Override
  public boolean select(double x, double y) {
    hit = hitTest.none;
    if (!bAttach) {
      return false;
    }
    if (hdpt1.select(x, y)) {
      hit = hitTest.handle1;
      select();
      return true;
    }

    if (hdpt2.select(x, y)) {
      hit = hitTest.handle2;
      select();
      return true;
    }
    // test each line
    double gap = 5.0;
    if (AmGlobal.IsPointOnLineSegment(x, y, cx, cy, lx1, ly1, gap) ||
        AmGlobal.IsPointOnLineSegment(x, y, cx, cy, lx2, ly2, gap) ||
        arc.intersects(x, y, 1, 1)) {
      hit = hitTest.line;
      // Offsets are captured only for a body hit; handle drags use absolute positions instead.
      offsetbase_cx = x - cx;
      offsetbase_cy = y - cy;
      offsetbase_lx1 = x - lx1;
      offsetbase_ly1 = y - ly1;
      offsetbase_lx2 = x - lx2;
      offsetbase_ly2 = y - ly2;
      select();
      return true;
    }
    return false;
  }

  @Override
  public void deselect() {
    hit = hitTest.none;
    hdpt1.deselect();
    hdpt2.deselect();
    hdpt1.hide();
    hdpt2.hide();
    selected = false;
  }

  @Override
  public void updateSelection() {
    hdpt1.updateSelection();
    hdpt2.updateSelection();
    // A selected shape is drawn at twice its line width with the shared selection effect;
    // deselecting restores the plain width and clears the effect.
    if (this.selected) {
      this.arc.setStrokeWidth(this.lineWidth * 2);
      this.line1.setStrokeWidth(this.lineWidth * 2);
      this.line2.setStrokeWidth(this.lineWidth * 2);
      final Effect effect = AmGlobal.getSelectionEffect();
      this.arc.setEffect(effect);
      this.line1.setEffect(effect);
      this.line2.setEffect(effect);
    } else {
      this.arc.setStrokeWidth(this.lineWidth);
      this.line1.setStrokeWidth(this.lineWidth);
      this.line2.setStrokeWidth(this.lineWidth);
      this.arc.setEffect(null);
      this.line1.setEffect(null);
      this.line2.setEffect(null);
    }
  }

  @Override
  public void resetSorc(Viewport vp) {
    double cx = arc.getCenterX();
    double cy = arc.getCenterY();
    Pt sc = vp.dst2src(cx, cy, vp.getRotate90Count());
    this.scx = sc.x;
    this.scy = sc.y;
    Pt pt1 = vp.dst2src(line1.getEndX(), line1.getEndY(), vp.getRotate90Count());
    Pt pt2 = vp.dst2src(line2.getEndX(), line2.getEndY(), vp.getRotate90Count());
    this.slx1 = pt1.x;
    this.sly1 = pt1.y;
    this.slx2 = pt2.x;
    this.sly2 = pt2.y;
    this.hdpt1.setSorcData(this.slx1, this.sly1);
    this.hdpt2.setSorcData(this.slx2, this.sly2);
  }

  @Override
  public void resetDest(Viewport vp, double z) {
    Pt dc = vp.src2dst(this.scx, this.scy, vp.getRotate90Count());
    this.cx = dc.x;
    this.cy = dc.y;
    Pt pt1 = vp.src2dst(this.slx1, this.sly1, vp.getRotate90Count());
    Pt pt2 = vp.src2dst(this.slx2, this.sly2, vp.getRotate90Count());
    this.lx1 = pt1.x;
    this.ly1 = pt1.y;
    this.lx2 = pt2.x;
    this.ly2 = pt2.y;

    line1.setStartX(this.cx);
    line1.setStartY(this.cy);
    line1.setEndX(this.lx1);
    line1.setEndY(this.ly1);
    line2.setStartX(this.cx);
    line2.setStartY(this.cy);
    line2.setEndX(this.lx2);
    line2.setEndY(this.ly2);
    hdpt1.resetDest(vp, z);
    hdpt2.resetDest(vp, z);

    arc.setCenterX(this.cx);
    arc.setCenterY(this.cy);
    resetArc();
    resetAngText();
  }

  @Override
  public AmGlobal.AM_POINT_STYLE getPointStyle() {
    return pointStyle;
  }

  @Override
  public void setPointStyle(AmGlobal.AM_POINT_STYLE ptstyle) {
    this.pointStyle = ptstyle;
    this.hdpt1.setPointStyle(ptstyle);
    this.hdpt2.setPointStyle(ptstyle);
  }

  @Override
  public void setLineStyle(AmGlobal.AM_LINE_STYLE lnstyle) {
    this.lineStyle = lnstyle;
    // The dash arrays are cleared in both branches so that repeated style changes replace the
    // pattern instead of appending to it.
    if (this.lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID)) {
      arc.getStrokeDashArray().clear();
      line1.getStrokeDashArray().clear();
      line2.getStrokeDashArray().clear();
    } else {
      arc.getStrokeDashArray().clear();
      line1.getStrokeDashArray().clear();
      line2.getStrokeDashArray().clear();
      arc.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(lineStyle, this.lineWidth));
      line1.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(lineStyle, this.lineWidth));
      line2.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(lineStyle, this.lineWidth));
    }
  }

  @Override
  public void setLineWidth(double d) {
    this.lineWidth = d;
    arc.setStrokeWidth(this.lineWidth);
    line1.setStrokeWidth(this.lineWidth);
    line2.setStrokeWidth(this.lineWidth);
  }

  @Override
  public void setColor(Color c) {
    this.color = c;
    arc.setStroke(this.color);
    line1.setStroke(this.color);
    line2.setStroke(this.color);
    this.hdpt1.setColor(c);
    this.hdpt2.setColor(c);
    // set angle text
    angtx.setStroke(this.color);
    arc.setFill(null);
  }

  private void resetArc() {
    double deg1 = AmGlobal.slope2degree(cx, -cy, lx1, -ly1);
    double deg2 = AmGlobal.slope2degree(cx, -cy, lx2, -ly2);
    // choose smaller arc angle
    // two candidate
    double degCandi1 = deg2 - deg1;
    // The other way round the circle; for example, deg1 350 and deg2 10 give candidates -340 and
    // 20.
    double degCandi2 = 360.0 - Math.abs(degCandi1);
    double deg = 0.0;
    // Continuing the example, 340 is not less than 20, so the sweep becomes 20 times the inverted
    // sign of -340, which is +20, going from 350 to 10. A zero difference takes this first branch,
    // so the division below never sees zero.
    if (Math.abs(degCandi1) < degCandi2) {
      deg = degCandi1;
    } else {
      deg = degCandi2 * (degCandi1 / Math.abs(degCandi1) * -1.0);
    }
    // set start angle and arc angle
    arc.setStartAngle(deg1);
    arc.setLength(deg);
    arc.setRadiusX(20.0);
    arc.setRadiusY(20.0);
  }

  private void resetAngText() {
    double deg = arc.getLength();
    double cx = arc.getCenterX();
    double cy = arc.getCenterY();
    double ex2 = line2.getEndX();
    double ey2 = line2.getEndY();
    double ox = cx > ex2 ? 10 : -20;
    double oy = cy > ey2 ? 20 : -10;
    angtx.setLayoutX(cx + ox);
    angtx.setLayoutY(cy + oy);
    // The sweep can be negative, so it is rounded and then made absolute; a sweep of -44.6 shows
    // as 45.
    angtx.setText(String.format("%d \u00b0", Math.abs(Math.round(deg))));
    // Visibility follows the global measures flag each time the label is refreshed, which
    // overrides `show` and `hide` for the text.
    angtx.setVisible(AmGlobal.getInstance().isMeasuresVisible());
  }

  /**
   * Only source coordinates are written, so a saved shape does not depend on the zoom or rotation
   * at the time it was saved.
   */
  @Override
  public JsonObject toJson() {
    JsonObject objData = new JsonObject();
    // shape
    objData.addProperty("shape", this.getShapeType().toString());
    // point style
    objData.addProperty("ptstyle", this.getPointStyle().name());
    // line style
    objData.addProperty("lnstyle", this.getLineStyle().name());
    // line width
    objData.addProperty("lnwidth", this.getLineWidth());
    // color
    objData.addProperty("color", this.getColor().toString());

    // geometry
    Pt p = this.getSorcArcCenterPt();
    Pt ple1 = this.getSorcLine1EndPt();
    Pt ple2 = this.getSorcLine2EndPt();
    objData.addProperty("scx", p.x);
    objData.addProperty("scy", p.y);
    objData.addProperty("slx1", ple1.x);
    objData.addProperty("sly1", ple1.y);
    objData.addProperty("slx2", ple2.x);
    objData.addProperty("sly2", ple2.y);

    return objData;
  }

  @Override
  public boolean fromJson(JsonObject data) {
    if (data == null) {
      return false;
    }

    // shape
    if (!data.has("shape")) {
      return false;
    } else {
      try {
        AmGlobal.AM_SHAPE shape = AmGlobal.AM_SHAPE.valueOf(data.get("shape").getAsString());
        if (shape != this.getShapeType()) {
          return false;
        }
      } catch (Exception e) {
        return false;
      }
    }

    // point style
    if (data.has("ptstyle")) {
      AmGlobal.AM_POINT_STYLE ptstyle = AmGlobal.AM_POINT_STYLE.valueOf(data.get("ptstyle").getAsString());
      if (ptstyle == null) {
        ; // use default
      } else {
        this.setPointStyle(ptstyle);
      }
    }

    // line style
    if (data.has("lnstyle")) {
      AmGlobal.AM_LINE_STYLE linestyle = AmGlobal.AM_LINE_STYLE.valueOf(data.get("lnstyle").getAsString());
      if (linestyle == null) {
        ; // use default
      } else {
        this.setLineStyle(linestyle);
      }
    }

    // line width
    if (data.has("lnwidth")) {
      try {
        this.setLineWidth(data.get("lnwidth").getAsDouble());
      } catch (Exception e) {
        ; // use default
      }
    }

    // color
    if (data.has("color")) {
      String scolor = data.get("color").getAsString();
      scolor = scolor.replace("0x", "#");
      Color color = Color.valueOf(scolor);
      if (color == null) {
        ;// use default
      } else {
        this.setColor(color);
      }
    }

    // geometry
    if (data.has("scx") && data.has("scy") &&
        data.has("slx1") && data.has("sly1") &&
        data.has("slx2") && data.has("sly2")) {
      double scx = data.get("scx").getAsDouble();
      double scy = data.get("scy").getAsDouble();
      double slx1 = data.get("slx1").getAsDouble();
      double sly1 = data.get("sly1").getAsDouble();
      double slx2 = data.get("slx2").getAsDouble();
      double sly2 = data.get("sly2").getAsDouble();
      this.setSorcData(scx, scy, slx1, sly1, slx2, sly2);
    }

    return true;
  }
}
