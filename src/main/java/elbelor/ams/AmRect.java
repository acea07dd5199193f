/*
 * Keeps one axis-aligned rectangle drawn on a JavaFX Pane, together with eight small square
 * handles used to resize it. The box is held twice. Display coordinates (rcx, rcy, rcw, rch) drive
 * the on-screen Rectangle and the handle positions. Source coordinates (sx1..sy2) are converted to
 * and from display space through a Viewport by resetSorc and resetDest. A typical cycle is attach
 * to place the nodes, select(x, y) to pick a handle or the body, repeated move calls while
 * dragging, then resetSorc to store the result, with updateSelection applying the selected look.
 * toJson and fromJson carry only the style and the source coordinates.
 */
package elbelor.ams;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import elbelor.ams.AmGlobal.AM_LINE_STYLE;
import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.cmn.Viewport;
import elbelor.geom.Pt;
import elbelor.geom.Rc;

/**
 * Handles are indexed clockwise from the top-left corner: 0 top-left, 1 top-middle, 2 top-right, 3
 * right-middle, 4 bottom-right, 5 bottom-middle, 6 bottom-left, 7 left-middle. move and its handle
 * switching rely on this numbering.
 */
public class AmRect implements IAmObj {

    /**
     * Side length of each square handle in display units. Every handle is placed at its anchor
     * point minus half this value so the square is centred on the point, e.g. an anchor at x = 100
     * gives a handle spanning 95 to 105.
     */
    private double handleWidth = 10.0;

    /**
     * 形状类型
     * 
     * @return 矩形 {AM_SHAPE.RECT}
     */
    @Override
    public AM_SHAPE getShapeType() {
        return AM_SHAPE.RECT;
    }

    /**
     * Read from the AmGlobal defaults once, at construction. Afterwards only setLineStyle or
     * fromJson change it.
     */
    private AM_LINE_STYLE lineStyle = AmGlobal.getInstance().getAmLineStyle();

    /**
     * 获取Shape的线型
     * 
     * @return 线型
     */
    @Override
    public AM_LINE_STYLE getLineStyle() {
        return lineStyle;
    }

    private double lineWidth = AmGlobal.getInstance().getAmLineWidth();

    /**
     * 获取Shape的线宽
     * 
     * @return 线宽
     */
    @Override
    public double getLineWidth() {
        return lineWidth;
    }

    /**
     * Used for both the outline and the handle strokes. Fills stay null, so only outlines are
     * drawn.
     */
    private Color color = AmGlobal.getInstance().getAmColor();

    /**
     * 获取Shape的颜色
     * 
     * @return 颜色
     */
    @Override
    public Color getColor() {
        return color;
    }

    private String strName = "";

    /**
     * 获取Shape的名称
     * 
     * @return 名称
     */
    @Override
    public String getName() {
        return strName;
    }

    /**
     * 设置Shape的名称
     * 
     * @param strName 形状的名称
     */
    @Override
    public void setName(String strName) {
        this.strName = strName;
    }

    /**
     * Boxed flag, stored and returned as given. No other code here reads it.
     */
    private Boolean fromIView = false;

    /**
     * 获取Shape的标记
     * 
     * @return true:Shape来源与IView false:Shape非来源与IView
     */
    @Override
    public Boolean fromIView() {
        return fromIView;
    }

    /**
     * 设置Shape的来源
     * 
     * @param fromiview true:Shape来源与IView false:Shape非来源与IView
     */
    @Override
    public void setFromIView(Boolean fromiview) {
        this.fromIView = fromiview;
    }

    /**
     * The visible outline. After attach, move and resetDest its geometry mirrors rcx, rcy, rcw and
     * rch.
     */
    private Rectangle rect = new Rectangle();
    /**
     * Display-space box as top-left corner plus width and height. attach, move and resetDest keep
     * the width and height non-negative, which the hit test in select(x, y) and the edge
     * comparisons in move depend on.
     */
    private double rcx = 0;
    private double rcy = 0;
    private double rcw = 0;
    private double rch = 0;

    /**
     * 获取X坐标值
     * 
     * @return X坐标值
     */
    public double getX() {
        // Display-space value in the Pane's coordinates, not a source coordinate.
        return rcx;
    }

    /**
     * 获取Y坐标值
     * 
     * @return Y坐标值
     */
    public double getY() {
        return rcy;
    }

    /**
     * 获取W坐标值
     * 
     * @return W坐标值
     */
    public double getW() {
        return rcw;
    }

    /**
     * 获取H坐标值
     * 
     * @return H坐标值
     */
    public double getH() {
        return rch;
    }

    /**
     * 获取矩形区域
     * 
     * @return 矩形区域
     */
    public Rc getRc() {
        // Builds a new Rc on each call from the display box.
        return new Rc(rcx, rcy, rcw, rch);
    }

    /**
     * The eight handle squares, created in the constructor. A list index here is the value stored
     * in hdSel.
     */
    private List<Rectangle> hdpts = new ArrayList<>();
    /**
     * Index of the handle being dragged, or -1 when the body or nothing was grabbed. It is set by
     * select(x, y), switched by move when a drag passes the opposite edge, and reset by deselect.
     */
    private int hdSel = -1;
    /**
     * Pointer position relative to the box's top-left corner at the moment the body was grabbed,
     * so dragging keeps that point under the pointer.
     */
    private double moveOffsX = 0.0;
    private double moveOffsY = 0.0;

    /**
     * Pane the nodes were last added to. detach removes from this pane, so attach or reattach must
     * run before it.
     */
    private Pane opn = null;
    /**
     * True while rect and the handles are children of opn. It guards against adding the same nodes
     * twice, which JavaFX rejects as duplicate children.
     */
    private boolean bAttach = false;

    /**
     * Source-space corners. (sx1, sy1) is mapped from the display top-left and (sx2, sy2) from the
     * display bottom-right, as resetSorc computes them.
     */
    private double sx1 = 0.0;
    private double sy1 = 0.0;
    private double sx2 = 0.0;
    private double sy2 = 0.0;

    public Pt getSorcLtPt() {
        return new Pt(sx1, sy1);
    }

    public Pt getSorcRbPt() {
        return new Pt(sx2, sy2);
    }

    /**
     * Only stores the values. The on-screen box does not change until resetDest maps them back to
     * display space.
     */
    public void setSorcData(double x1, double y1, double x2, double y2) {
        this.sx1 = x1;
        this.sy1 = y1;
        this.sx2 = x2;
        this.sy2 = y2;
    }

    /**
     * Within this class it is only read and written by getZoomRate and setZoomRate.
     */
    private double textUnitScale = 1d;

    /**
     * 图形的缩放比例(一般可理解为物理比例）
     * 
     * @return 缩放比例
     */
    @Override
    public double getZoomRate() {
        return textUnitScale;
    }

    /**
     * 设置图形的缩放比例(一般可理解为物理比例）
     * 
     * @param scaleMult 缩放比例
     */
    @Override
    public void setZoomRate(double scaleMult) {
        textUnitScale = scaleMult;
    }

    /**
     * Stored and returned only; no geometry in this class uses it.
     */
    private double pixelSpaceScale = 1.0;

    @Override
    public double getPixelSpaceScale() {
        return pixelSpaceScale;
    }

    @Override
    public void setPixelSpaceScale(double pixelSpaceScale) {
        this.pixelSpaceScale = pixelSpaceScale;
    }

    /**
     * Stored and returned only. The rectangle's proportions come from rcw and rch, not from this
     * value.
     */
    private double aspectRatio = 1d;

    /**
     * 获取图形的纵横比例 ( 点图的时候，点所占纵横的比例）
     * 
     * @return 纵横比例
     */
    @Override
    public double getAspectRatio() {
        return aspectRatio;
    }

    /**
     * 设置图形的纵横比例
     * 
     * @param ratio 纵横比例
     */
    @Override
    public void setAspectRatio(double ratio) {
        aspectRatio = ratio;
    }

    /**
     * Creates the eight handles with their size only. Stroke, colour and position are set by
     * attach, and nothing is added to a pane yet.
     */
    public AmRect() {
        for (int i = 0; i < 8; i++) {
            Rectangle hdpt = new Rectangle();
            hdpt.setWidth(handleWidth);
            hdpt.setHeight(handleWidth);
            hdpts.add(hdpt);
        }
    }

    /**
     * 将图形的图元添加到显示界面上，并显示指定信息
     * 
     * @param opn Layer画布
     * @param x   原点X
     * @param y   原点Y
     * @param w   宽
     * @param h   高
     */
    public void attach(Pane opn, double x, double y, double w, double h) {
        // The pane is stored first so later detach and reattach act on the same pane.
        this.opn = opn;
        // A box dragged up or left arrives with a negative size. Shifting the origin by it and
        // flipping the sign gives the same box, e.g. x = 50, w = -20 becomes x = 30, w = 20.
        if (w < 0) {
            x += w;
            w = -w;
        }
        if (h < 0) {
            y += h;
            h = -h;
        }
        rcx = x;
        rcy = y;
        rcw = w;
        rch = h;

        // Each handle gets a 1-unit outline in the shape colour and is centred on its anchor:
        // corners at the box corners, middles at the edge midpoints.
        hdpts.get(0).setStrokeWidth(1);
        hdpts.get(0).setStroke(color);
        hdpts.get(0).setFill(null);
        hdpts.get(0).setX(x - handleWidth / 2);
        hdpts.get(0).setY(y - handleWidth / 2);
        hdpts.get(0).setWidth(handleWidth);
        hdpts.get(0).setHeight(handleWidth);
        // Nodes are added only on the first attach. Later calls just reposition the existing
        // nodes.
        if (!bAttach)
            opn.getChildren().add(hdpts.get(0));

        hdpts.get(1).setStrokeWidth(1);
        hdpts.get(1).setStroke(color);
        hdpts.get(1).setFill(null);
        hdpts.get(1).setX(x + w / 2 - handleWidth / 2);
        hdpts.get(1).setY(y - handleWidth / 2);
        hdpts.get(1).setWidth(handleWidth);
        hdpts.get(1).setHeight(handleWidth);
        if (!bAttach)
            opn.getChildren().add(hdpts.get(1));

        hdpts.get(2).setStrokeWidth(1);
        hdpts.get(2).setStroke(color);
        hdpts.get(2).setFill(null);
        hdpts.get(2).setX(x + w - handleWidth / 2);
        hdpts.get(2).setY(y - handleWidth / 2);
        hdpts.get(2).setWidth(handleWidth);
        hdpts.get(2).setHeight(handleWidth);
        if (!bAttach)
            opn.getChildren().add(hdpts.get(2));

        hdpts.get(3).setStrokeWidth(1);
        hdpts.get(3).setStroke(color);
        hdpts.get(3).setFill(null);
        hdpts.get(3).setX(x + w - handleWidth / 2);
        hdpts.get(3).setY(y + h / 2 - handleWidth / 2);
        hdpts.get(3).setWidth(handleWidth);
        hdpts.get(3).setHeight(handleWidth);
        if (!bAttach)
            opn.getChildren().add(hdpts.get(3));

        hdpts.get(4).setStrokeWidth(1);
        hdpts.get(4).setStroke(color);
        hdpts.get(4).setFill(null);
        hdpts.get(4).setX(x + w - handleWidth / 2);
        hdpts.get(4).setY(y + h - handleWidth / 2);
        hdpts.get(4).setWidth(handleWidth);
        hdpts.get(4).setHeight(handleWidth);
        if (!bAttach)
            opn.getChildren().add(hdpts.get(4));

        hdpts.get(5).setStrokeWidth(1);
        hdpts.get(5).setStroke(color);
        hdpts.get(5).setFill(null);
        hdpts.get(5).setX(x + w / 2 - handleWidth / 2);
        hdpts.get(5).setY(y + h - handleWidth / 2);
        hdpts.get(5).setWidth(handleWidth);
        hdpts.get(5).setHeight(handleWidth);
        if (!bAttach)
            opn.getChildren().add(hdpts.get(5));

        hdpts.get(6).setStrokeWidth(1);
        hdpts.get(6).setStroke(color);
        hdpts.get(6).setFill(null);
        hdpts.get(6).setX(x - handleWidth / 2);
        hdpts.get(6).setY(y + h - handleWidth / 2);
        hdpts.get(6).setWidth(handleWidth);
        hdpts.get(6).setHeight(handleWidth);
        if (!bAttach)
            opn.getChildren().add(hdpts.get(6));

        hdpts.get(7).setStrokeWidth(1);
        hdpts.get(7).setStroke(color);
        hdpts.get(7).setFill(null);
        hdpts.get(7).setX(x - handleWidth / 2);
        hdpts.get(7).setY(y + h / 2 - handleWidth / 2);
        hdpts.get(7).setWidth(handleWidth);
        hdpts.get(7).setHeight(handleWidth);
        if (!bAttach)
            opn.getChildren().add(hdpts.get(7));

        rect.setX(x);
        rect.setY(y);
        rect.setWidth(w);
        rect.setHeight(h);
        rect.setStrokeWidth(lineWidth);
        // Solid lines keep an empty dash array. Other styles get a pattern that AmGlobal derives
        // from the style and the current line width.
        if (!lineStyle.equals(AM_LINE_STYLE.SOLID))
            rect.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(lineStyle, lineWidth));
        rect.setStroke(color);
        rect.setFill(null);
        // Width and height were already made non-negative above, so this leaves the node unchanged
        // here.
        rect = Normalize(rect);
        if (!bAttach)
            opn.getChildren().add(rect);

        // Set last, so every add above ran while the first-call guard was still false.
        bAttach = true;
    }

    /***
     * 将矩形的属性转换为正常坐标(去除负值）
     * 
     * @param rect 矩形
     * @return 矩形
     */
    public static Rectangle Normalize(Rectangle rect) {
        // Flips a negative size the same way attach does, e.g. x = 10, width = -4 becomes x = 6,
        // width = 4. The given Rectangle is changed in place and returned.
        if (rect.getWidth() < 0) {
            rect.setX(rect.getX() + rect.getWidth());
            rect.setWidth(-rect.getWidth());
        }
        if (rect.getHeight() < 0) {
            rect.setY(rect.getY() + rect.getHeight());
            rect.setHeight(-rect.getHeight());
        }
        return rect;
    }

    /**
     * 将图形的图元再次添加到显示界面上
     * 
     * @param opn Layer画布
     */
    @Override
    public void reattach(Pane opn) {
        // Geometry is not recomputed here; the nodes keep the positions they already had.
        this.opn = opn;
        if (!bAttach) {
            // If the outline is still a child of this pane while the flag says detached, the flag
            // is forced true so detach really removes the nodes before they are added again below.
            if (opn.getChildren().contains(rect)) {
                bAttach = true;
                detach();
            }
            opn.getChildren().add(Normalize(rect));
            for (Rectangle hdpt : hdpts)
                opn.getChildren().add(hdpt);
        }
        bAttach = true;
    }

    /**
     * 将图形的图元从显示界面上移除
     */
    @Override
    public void detach() {
        // When already detached nothing is removed, so a second detach call only leaves the flag
        // false.
        if (bAttach) {
            opn.getChildren().remove(rect);
            for (Rectangle hdpt : hdpts)
                opn.getChildren().remove(hdpt);
        }
        bAttach = false;
    }

    /**
     * 移动图形
     * 
     * @param x 原点X
     * @param y 原点Y
     */
    @Override
    public void move(double x, double y) {
        // A handle drag reshapes the box. Otherwise the whole box is translated by the grab offset
        // recorded in select(x, y).
        if (hdSel > -1) {
            // l, t, r and b start as the current edges, and each branch moves only the edges the
            // selected handle controls. rcx..rch still hold the box from before this step, so the
            // tests compare the pointer with the previous opposite edge.
            double l = rect.getX();
            double t = rect.getY();
            double r = rect.getX() + rect.getWidth();
            double b = rect.getY() + rect.getHeight();
            // Corner handles move two edges. If the pointer passes the opposite edge, the pointer
            // sets that edge instead, the dragged edge stays where the last step left it, and
            // hdSel switches to the handle now under the pointer. For example, handle 0 pulled
            // right past the right edge continues as handle 2.
            if (hdSel == 0) {
                if (x > rcx + rcw && y > rcy + rch) {
                    r = x;
                    b = y;
                    hdSel = 4;
                } else {
                    if (x >= rcx + rcw) {
                        r = x;
                        hdSel = 2;
                    } else {
                        l = x;
                    }
                    if (y >= rcy + rch) {
                        b = y;
                        hdSel = 6;
                    } else {
                        t = y;
                    }
                }
            } else if (hdSel == 1) {
                // Middle handles move one edge. Handle 1 pushed below the bottom edge sets the
                // bottom from the pointer, keeps the top where it was, and continues as handle 5.
                if (y > rcy + rch) {
                    b = y;
                    hdSel = 5;
                } else {
                    t = y;
                }
            } else if (hdSel == 2) {
                if (x < rcx && y > rcy + rch) {
                    l = x;
                    b = y;
                    hdSel = 6;
                } else {
                    if (x < rcx) {
                        l = x;
                        hdSel = 0;
                    } else {
                        r = x;
                    }
                    if (y > rcy + rch) {
                        b = y;
                        hdSel = 4;
                    } else {
                        t = y;
                    }
                }
            } else if (hdSel == 3) {
                // Example: the box is at x = 10 with width 2 (right edge 12) while handle 3 is
                // dragged left. A pointer at x = 5 is left of 10, so l = 5 and r stays 12, giving
                // x = 5 and width 7, and dragging continues as handle 7.
                if (x < rcx) {
                    l = x;
                    hdSel = 7;
                } else {
                    r = x;
                }
            } else if (hdSel == 4) {
                if (x < rcx && y < rcy) {
                    l = x;
                    t = y;
                    hdSel = 0;
                } else {
                    if (x < rcx) {
                        l = x;
                        hdSel = 6;
                    } else {
                        r = x;
                    }
                    if (y < rcy) {
                        t = y;
                        hdSel = 2;
                    } else {
                        b = y;
                    }
                }
            } else if (hdSel == 5) {
                if (y < rcy) {
                    t = y;
                    hdSel = 1;
                } else {
                    b = y;
                }
            } else if (hdSel == 6) {
                if (x > rcx + rcw && y < rcy) {
                    r = x;
                    t = y;
                    hdSel = 2;
                } else {
                    if (x > rcx + rcw) {
                        r = x;
                        hdSel = 4;
                    } else {
                        l = x;
                    }
                    if (y < rcy) {
                        t = y;
                        hdSel = 0;
                    } else {
                        b = y;
                    }
                }
            } else if (hdSel == 7) {
                if (x > rcx + rcw) {
                    r = x;
                    hdSel = 3;
                } else {
                    l = x;
                }
            }
            // In every branch above, l and t end no greater than r and b, so rcx and rcy stay the
            // top-left corner. Abs keeps the size non-negative.
            rcx = l;
            rcy = t;
            rcw = Math.abs(r - l);
            rch = Math.abs(b - t);

            rect.setX(rcx);
            rect.setY(rcy);
            rect.setWidth(rcw);
            rect.setHeight(rch);

            // Every handle is recentred on its anchor of the new box, using the same layout as
            // attach.
            hdpts.get(0).setX(rcx - handleWidth / 2);
            hdpts.get(0).setY(rcy - handleWidth / 2);

            hdpts.get(1).setX(rcx + rcw / 2 - handleWidth / 2);
            hdpts.get(1).setY(rcy - handleWidth / 2);

            hdpts.get(2).setX(rcx + rcw - handleWidth / 2);
            hdpts.get(2).setY(rcy - handleWidth / 2);

            hdpts.get(3).setX(rcx + rcw - handleWidth / 2);
            hdpts.get(3).setY(rcy + rch / 2 - handleWidth / 2);

            hdpts.get(4).setX(rcx + rcw - handleWidth / 2);
            hdpts.get(4).setY(rcy + rch - handleWidth / 2);

            hdpts.get(5).setX(rcx + rcw / 2 - handleWidth / 2);
            hdpts.get(5).setY(rcy + rch - handleWidth / 2);

            hdpts.get(6).setX(rcx - handleWidth / 2);
            hdpts.get(6).setY(rcy + rch - handleWidth / 2);

            hdpts.get(7).setX(rcx - handleWidth / 2);
            hdpts.get(7).setY(rcy + rch / 2 - handleWidth / 2);
        } else {
            // Body drag example: with grab offset 30 (box at x = 100, grabbed at x = 130), a
            // pointer at x = 200 puts the box at x = 170. Width and height are untouched.
            rcx = x - moveOffsX;
            rcy = y - moveOffsY;

            rect.setX(rcx);
            rect.setY(rcy);

            hdpts.get(0).setX(rcx - handleWidth / 2);
            hdpts.get(0).setY(rcy - handleWidth / 2);

            hdpts.get(1).setX(rcx + rcw / 2 - handleWidth / 2);
            hdpts.get(1).setY(rcy - handleWidth / 2);

            hdpts.get(2).setX(rcx + rcw - handleWidth / 2);
            hdpts.get(2).setY(rcy - handleWidth / 2);

            hdpts.get(3).setX(rcx + rcw - handleWidth / 2);
            hdpts.get(3).setY(rcy + rch / 2 - handleWidth / 2);

            hdpts.get(4).setX(rcx + rcw - handleWidth / 2);
            hdpts.get(4).setY(rcy + rch - handleWidth / 2);

            hdpts.get(5).setX(rcx + rcw / 2 - handleWidth / 2);
            hdpts.get(5).setY(rcy + rch - handleWidth / 2);

            hdpts.get(6).setX(rcx - handleWidth / 2);
            hdpts.get(6).setY(rcy + rch - handleWidth / 2);

            hdpts.get(7).setX(rcx - handleWidth / 2);
            hdpts.get(7).setY(rcy + rch / 2 - handleWidth / 2);
        }
    }

    /**
     * 显示图形的图元
     */
    @Override
    public void show() {
        // Only the outline is made visible. Handles become visible through select.
        rect.setVisible(true);
    }

    /**
     * 隐藏图形
     */
    @Override
    public void hide() {
        // Hides the handles as well, without changing the selected flag.
        rect.setVisible(false);
        for (Rectangle hdpt : hdpts)
            hdpt.setVisible(false);
    }

    /**
     * 选择图形 重置各图元表示选择状态
     */
    @Override
    public void select() {
        // Only shows the handles and sets the flag. The thicker stroke and the effect appear when
        // updateSelection runs.
        for (Rectangle hdpt : hdpts)
            hdpt.setVisible(true);

        selected = true;
    }

    /**
     * 选择指定坐标的图形上的原点或者图形
     * 
     * @param x 原点X
     * @param y 原点Y
     */
    @Override
    public boolean select(double x, double y) {
        // Cleared first so a miss leaves no handle selected from an earlier hit.
        hdSel = -1;
        // Nodes that are not on a pane cannot be hit, so nothing is selected.
        if (!bAttach)
            return false;
        boolean b = false;
        int n = 0;
        // Handles are tested in index order with inclusive bounds, and the first hit wins. Since
        // handles overlap the box edges, a click near a corner picks the handle rather than the
        // body.
        for (Rectangle hdpt : hdpts) {
            if (x >= hdpt.getX() && y >= hdpt.getY() && x <= hdpt.getX() + hdpt.getWidth()
                    && y <= hdpt.getY() + hdpt.getHeight()) {
                hdSel = n;
                break;
            }
            n++;
        }
        if (hdSel > -1)
            b = true;
        else {
            // The body test uses the display box with its edges included. The offset it records is
            // what move uses to translate the box.
            if (x >= rcx && x <= rcx + rcw && y >= rcy && y <= rcy + rch) {
                moveOffsX = x - rcx;
                moveOffsY = y - rcy;
                b = true;
            }
        }
        // Any hit, on a handle or the body, also runs select() so the handles show and the flag is
        // set.
        if (b)
            select();
        return b;
    }

    /**
     * 取消选择图形 重置各图元表示非选择状态
     */
    @Override
    public void deselect() {
        // With the offsets cleared, a later move without a fresh select(x, y) puts the top-left
        // corner at the pointer.
        hdSel = -1;
        moveOffsX = 0.0;
        moveOffsY = 0.0;
        for (Rectangle hdpt : hdpts)
            hdpt.setVisible(false);

        selected = false;
    }

    /**
     * Read only by updateSelection. select and deselect change it without touching the outline.
     */
    private boolean selected = false;

    /**
     * 更新图形的选择状态 选择的图形 其线宽相应加倍 其图元添加选择效果
     */
    @Override
    public void updateSelection() {
        if (selected)
        {
            // Example: a line width of 2 draws as 4 while selected and back to 2 after deselect.
            // The same effect object from AmGlobal is set on the outline and on every handle.
            rect.setStrokeWidth(lineWidth * 2);
            Effect effect =AmGlobal.getSelectionEffect();
            rect.setEffect(effect);
            for (Rectangle hdpt : hdpts)
                hdpt.setEffect(effect);
        } else
        {
            rect.setStrokeWidth(lineWidth);
            rect.setEffect(null);
            for (Rectangle hdpt : hdpts)
                hdpt.setEffect(null);
        }
    }

    /**
     * 重设源数据
     * 
     * @param vp Viewport
     */
    @Override
    public void resetSorc(Viewport vp) {
        // Both display corners are mapped back with the viewport's getRotate90Count value, so the
        // stored source corners depend on the view's rotation at the time of the call.
        Pt s1 = vp.dst2src(rcx, rcy, vp.getRotate90Count());
        Pt s2 = vp.dst2src(rcx + rcw, rcy + rch, vp.getRotate90Count());
        sx1 = s1.x;
        sy1 = s1.y;
        sx2 = s2.x;
        sy2 = s2.y;
    }

    /**
     * 重设显示数据
     * 
     * @param vp    Viewport
     * @param scale 图形的缩放比例(一般可理解为物理比例）
     */
    @Override
    public void resetDest(Viewport vp, double scale) {
        // Maps the stored source corners forward to display space.
        Pt d1 = vp.src2dst(sx1, sy1, vp.getRotate90Count());
        Pt d2 = vp.src2dst(sx2, sy2, vp.getRotate90Count());
        rcx = Math.min(d1.x, d2.x); // after a rotation the two corners are no longer top-left and bottom-right
        rcy = Math.min(d1.y, d2.y);
        // Example: corners mapping to (80, 10) and (20, 40) give rcx = 20, rcy = 10, rcw = 60 and
        // rch = 30.
        rcw = Math.abs(d2.x - d1.x);
        rch = Math.abs(d2.y - d1.y);
        rect.setX(rcx);
        rect.setY(rcy);
        rect.setWidth(rcw);
        rect.setHeight(rch);

        // Handles are repositioned with the same layout attach uses, and their visibility is left
        // as it was.
        hdpts.get(0).setX(rcx - handleWidth / 2);
        hdpts.get(0).setY(rcy - handleWidth / 2);

        hdpts.get(1).setX(rcx + rcw / 2 - handleWidth / 2);
        hdpts.get(1).setY(rcy - handleWidth / 2);

        hdpts.get(2).setX(rcx + rcw - handleWidth / 2);
        hdpts.get(2).setY(rcy - handleWidth / 2);

        hdpts.get(3).setX(rcx + rcw - handleWidth / 2);
        hdpts.get(3).setY(rcy + rch / 2 - handleWidth / 2);

        hdpts.get(4).setX(rcx + rcw - handleWidth / 2);
        hdpts.get(4).setY(rcy + rch - handleWidth / 2);

        hdpts.get(5).setX(rcx + rcw / 2 - handleWidth / 2);
        hdpts.get(5).setY(rcy + rch - handleWidth / 2);

        hdpts.get(6).setX(rcx - handleWidth / 2);
        hdpts.get(6).setY(rcy + rch - handleWidth / 2);

        hdpts.get(7).setX(rcx - handleWidth / 2);
        hdpts.get(7).setY(rcy + rch / 2 - handleWidth / 2);
    }

    /**
     * 设置图形的线型
     * 
     * @param ls 线型
     */
    @Override
    public void setLineStyle(AM_LINE_STYLE ls) {
        // setAll replaces any earlier pattern instead of appending to it, and a solid style clears
        // the pattern.
        lineStyle = ls;
        if (lineStyle.equals(AM_LINE_STYLE.SOLID))
            rect.getStrokeDashArray().clear();
        else
            rect.getStrokeDashArray().setAll(AmGlobal.getType2DashArray(lineStyle, lineWidth));
    }

    /**
     * 设置图形的线宽
     * 
     * @param w 线宽
     */
    @Override
    public void setLineWidth(double w) {
        // Handles keep a fixed 1-unit stroke whatever the line width. While selected, this sets
        // the plain width, and the doubled width returns on the next updateSelection call.
        lineWidth = w;
        rect.setStrokeWidth(lineWidth);
        for (Rectangle rc : hdpts)
            rc.setStrokeWidth(1);
    }

    /**
     * 设置图形的颜色
     * 
     * @param c 颜色
     */
    @Override
    public void setColor(Color c) {
        // Fill stays null on every node, so the rectangle remains an outline.
        color = c;
        rect.setStroke(c);
        rect.setFill(null);
        for (Rectangle rc : hdpts) {
            rc.setStroke(c);
            rc.setFill(null);
        }
    }

    @Override
    public JsonObject toJson()
    {
        // Only style and source coordinates are written; the display box, name and flags are not.
        // A loaded shape therefore needs resetDest before it is placed on screen.
        JsonObject objData=new JsonObject();
        objData.addProperty("shape", getShapeType().toString());
        objData.addProperty("lnstyle", getLineStyle().name());
        objData.addProperty("lnwidth", getLineWidth());
        // JavaFX Color.toString gives hex text starting with "0x", which fromJson turns back into
        // a web colour.
        objData.addProperty("color", getColor().toString());
        Pt p1 = getSorcLtPt();
        Pt p2 = getSorcRbPt();
        objData.addProperty("sx1", p1.x);
        objData.addProperty("sy1", p1.y);
        objData.addProperty("sx2", p2.x);
        objData.addProperty("sy2", p2.y);
        return objData;
    }

    @Override
    public boolean fromJson(JsonObject data)
    {
        // Rejects null data, a missing or unknown shape name, and any shape other than a
        // rectangle. All remaining keys are optional.
        if(data==null) return false;
        if(!data.has("shape")) return false;
        try {
            AM_SHAPE shape=AmGlobal.AM_SHAPE.valueOf(data.get("shape").getAsString());
            if(shape!=this.getShapeType()) return false;
        } catch (Exception e) {
            return false;
        }

        // A style name is applied through setLineStyle, so the dash array is rebuilt as well.
        if(data.has("lnstyle"))
        {
            AM_LINE_STYLE linestyle = AM_LINE_STYLE.valueOf(data.get("lnstyle").getAsString());
            if (linestyle != null)
                this.setLineStyle(linestyle);
        }

        // A width that cannot be read as a number is ignored, and the current width is kept.
        if(data.has("lnwidth"))
        {
            try {
                this.setLineWidth(data.get("lnwidth").getAsDouble());
            } catch (Exception e) {
            }
        }

        if(data.has("color"))
        {
            String scolor=data.get("color").getAsString();
            // Rewrites the "0x" prefix written by toJson into "#", a form Color.valueOf parses.
            scolor=scolor.replace("0x", "#");
            Color color=Color.valueOf(scolor);
            if(color !=null)
                this.setColor(color);
        }

        // Coordinates are taken only when all four keys are present, so a partial set leaves the
        // old corners. They reach the screen only after resetDest.
        if(data.has("sx1") && data.has("sy1") && data.has("sx2") && data.has("sy2"))
        {
            double sx1=data.get("sx1").getAsDouble();
            double sy1=data.get("sy1").getAsDouble();
            double sx2=data.get("sx2").getAsDouble();
            double sy2=data.get("sy2").getAsDouble();
            this.setSorcData(sx1, sy1, sx2, sy2);
        }

        // Returns true once the shape type matched, whether or not the optional keys were present.
        return true;
    }
}
