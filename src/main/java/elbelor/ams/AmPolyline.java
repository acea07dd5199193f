/*
 * Wraps a JavaFX Polyline as an annotation object. It keeps its vertices twice: in source
 * coordinates (spts) and in display coordinates (the polyline's flat x,y list). It converts
 * between the two through a Viewport and draws two hollow square handles on the first and last
 * vertex. attach must run first, because it sets the pane and adds the nodes. select(x,y) records
 * a per-vertex offset that move then uses for dragging, and resetSorc/resetDest keep the two point
 * lists in step. Style starts from AmGlobal defaults and can be changed by the setters or by
 * fromJson, while toJson saves style and source points.
 */
package elbelor.ams;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;

import elbelor.ams.AmGlobal.AM_LINE_STYLE;
import elbelor.ams.AmGlobal.AM_POINT_STYLE;
import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.cmn.Viewport;
import elbelor.geom.Pt;

// 역할 : Polyline 을 AnnSet Object 로 다루기 위해,
//       IAmObj 의 구현한 class

public class AmPolyline implements IAmObj {

    /**
     * Side length in pixels of each square handle; handles are centred on an end vertex by
     * subtracting half of it from the vertex position.
     */
    private double handleWidth = 10.0;

    //////////////////////////////////////////////////////
    //
    // override IAmObj
    //
    //////////////////////////////////////////////////////

    ///////////////////////////////////////////
    // type
    // 
    @Override 
    public AM_SHAPE getShapeType() {
        return AM_SHAPE.POLYLINE;
    }


    ///////////////////////////////////////////
    // acc attribute
    // 
    private Color color = AmGlobal.getInstance().getAmColor();

    /**
     * lineStyle and lineWidth are copied from AmGlobal's current defaults once, when the object is
     * built.
     */
    private AM_LINE_STYLE lineStyle = AmGlobal.getInstance().getAmLineStyle();
    private double lineWidth = AmGlobal.getInstance().getAmLineWidth();

    @Override
    public AM_LINE_STYLE getLineStyle() { return lineStyle; }

    @Override 
    public double getLineWidth() { return lineWidth; }

    @Override 
    public Color getColor() { return color; }



    ///////////////////////////////////////////
    // name  
    // 
    private String strName = "";

    @Override
    public String getName() { return strName; }    

    @Override
    public void setName(String strName) { this.strName = strName; }



    //////////////////////////////////
    //
    // from IView attribute
    //
    private Boolean fromIView = false;

    @Override
    public Boolean fromIView() { return fromIView; }

    @Override
    public void setFromIView(Boolean fromiview) { fromIView = fromiview; }



    //////////////////////////////////////////////////////
    // Normal 
    //////////////////////////////////////////////////////

    // move offset
    List<Double> moveOffs = new ArrayList<Double>();

    // 공용 
    private Pane        opn    = null;
    /**
     * bAttach tells detach whether the three nodes were added to opn; opn itself keeps its value
     * after detach.
     */
    private boolean     bAttach = false;
    /**
     * The polyline's points are a flat list x0,y0,x1,y1,...; every loop below walks it in pairs.
     */
    private Polyline    polyl = new Polyline();
    /**
     * bSel holds the result of the last hit test in select(x,y), while the separate selected field
     * is what updateSelection reads.
     */
    private boolean bSel = false; 
    private Rectangle  hdpt1 = new Rectangle(); 
    private Rectangle  hdpt2 = new Rectangle();  


    // source data
    List<Pt> spts = new ArrayList<Pt>();
    List<Pt> getSorcPoints() { return spts; }
    /**
     * The given elements are copied into spts, so later changes to the caller's list do not change
     * this object's point list.
     */
    public void setSorcData(List<Pt> pts) { spts.clear(); spts.addAll(pts); } 

    // display scale
    private double textUnitScale = 1.0;
    @Override
    public double getZoomRate() { return textUnitScale; }
    @Override
    public void setZoomRate(double scaleMult) { textUnitScale = scaleMult; }


    // pixelSpaceScale
    private double pixelSpaceScale = 1.0;
    @Override
    public double getPixelSpaceScale() { return pixelSpaceScale; }
    @Override
    public void setPixelSpaceScale(double pixelSpaceScale) { this.pixelSpaceScale = pixelSpaceScale; }


    // aspect ratio
    private double aspectRatio = 1.0;
    @Override
    public double getAspectRatio() { return aspectRatio; }
    @Override
    public void setAspectRatio(double ratio) { aspectRatio = ratio; }


    // 생성자 
    public AmPolyline() {
        // Handles get their size here so they are sized before attach, which sets the same size
        // again.
        hdpt1.setWidth(handleWidth);
        hdpt1.setHeight(handleWidth); 
        hdpt2.setWidth(handleWidth);
        hdpt2.setHeight(handleWidth); 
    }



    //////////////////////////////////////////////////////
    //
    // attach / detach
    //
    //////////////////////////////////////////////////////

    // attach 
    public void attach(Pane opn, List<Double> ps) {
        // ps is a flat x,y list in display coordinates and needs at least one pair, because the
        // handle code reads indexes 0, 1, t-2 and t-1 and an empty list throws
        // IndexOutOfBoundsException; with a single pair both handles sit on the same point.
        this.opn = opn;

        // 속성 설정 
        polyl.setStrokeWidth(lineWidth);
        // A dash pattern is added only for non-solid styles, taken from AmGlobal and scaled by the
        // current line width.
        if(!lineStyle.equals(AM_LINE_STYLE.SOLID))
            polyl.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(lineStyle,lineWidth));
        polyl.setStroke(color);     

        // 주요 정보 설정 
        polyl.getPoints().addAll(ps);
        opn.getChildren().add(polyl);

        // handle dot
        hdpt1.setStrokeWidth(1.0);
        hdpt1.setStroke(color);
        // A null fill draws the handles as hollow outlines in the line colour.
        hdpt1.setFill(null);
        hdpt2.setStrokeWidth(1.0);
        hdpt2.setStroke(color);
        hdpt2.setFill(null);

        // Point 정보 설정  
        int t = polyl.getPoints().size();
        // Example: points [10,20,30,40,50,60] give t=6, start (10,20) and end (50,60); with a=10,
        // hdpt1 is placed at (5,15) and hdpt2 at (45,55).
        double sx = polyl.getPoints().get(0); 
        double sy = polyl.getPoints().get(1);
        double ex = polyl.getPoints().get(t-2); 
        double ey = polyl.getPoints().get(t-1);
        double a = handleWidth;

        hdpt1.setX(sx-a/2.0); hdpt1.setY(sy-a/2.0); hdpt1.setWidth(a); hdpt1.setHeight(a); 
        hdpt2.setX(ex-a/2.0); hdpt2.setY(ey-a/2.0); hdpt2.setWidth(a); hdpt2.setHeight(a); 
        opn.getChildren().add(hdpt1);
        opn.getChildren().add(hdpt2);
        bAttach = true;
    }

    @Override
    public void reattach(Pane opn) {

        // 다른 pane 으로 이동 
        this.opn = opn;

        // 새롭게 설정된 것 처럼 동작하게 만들기 
        if(!bAttach) {
            // A node that is already a child of the new pane is removed first by forcing bAttach
            // true and calling detach, because JavaFX rejects adding the same child twice.
            if( opn.getChildren().contains(polyl) ||
                opn.getChildren().contains(hdpt1) ||
                opn.getChildren().contains(hdpt2) )
            {
                bAttach = true;
                detach();
            }
            // 다시 추가 설정
            opn.getChildren().add(polyl);
            opn.getChildren().add(hdpt1);
            opn.getChildren().add(hdpt2);
        }
        // When the object was already attached, only the pane reference changes here.
        bAttach = true;
    }


    // detach 
    @Override
    public void detach() {

        // The guard lets detach run before attach without touching a null opn, and a second detach
        // call does nothing.
        if(bAttach) {
            opn.getChildren().remove(polyl);
            opn.getChildren().remove(hdpt1);
            opn.getChildren().remove(hdpt2);
        }
        bAttach = false;
    }





    //////////////////////////////////////////////////////
    //
    // move / select / deselect
    //
    //////////////////////////////////////////////////////

    // 이동 
    @Override
    public void move(double x, double y) {
        // Each vertex becomes the cursor position minus the offset select(x,y) stored for it, so
        // moveOffs must hold one pair per vertex from a hit test on these same points. Example:
        // vertex (10,20) clicked at (12,25) stores (2,5); a cursor at (40,40) puts the vertex at
        // (38,35).
        int pcnt = polyl.getPoints().size();

        for(int i = 0; i < pcnt-1; i+=2) {
            double dx = x - moveOffs.get(i);
            double dy = y - moveOffs.get(i+1);
            polyl.getPoints().set(i, dx);
            polyl.getPoints().set(i+1, dy);
        }

        // select 된 상태의 handle dot 의 모습 
        double sx = polyl.getPoints().get(0); 
        double sy = polyl.getPoints().get(1);
        double ex = polyl.getPoints().get(pcnt-2); 
        double ey = polyl.getPoints().get(pcnt-1);
        // Handles are re-centred on the moved end vertices.
        double a = 10.0;

        hdpt1.setX(sx-a/2.0); hdpt1.setY(sy-a/2.0);
        hdpt2.setX(ex-a/2.0); hdpt2.setY(ey-a/2.0);

    }


    @Override
    public void select() {
        // Only the handles and the flag change here; the thicker stroke and effect appear when
        // updateSelection is called.
        hdpt1.setVisible(true);
        hdpt2.setVisible(true);
        selected = true;
    }



    @Override
    public boolean select(double x, double y) {
        // Hit test: returns false when not attached or with fewer than two values. A hit is a
        // cursor inside a 5 px box around a vertex, or within 5 px of the segment from the
        // previous vertex, compared as squared distances against 25. Offsets are recorded for
        // every vertex even after a hit, since move needs the full list.
        bSel = false; 
        if(!bAttach) return false; 

        int cnt = polyl.getPoints().size();
        if(cnt<2) return false;

        // reset;
        moveOffs.clear();

        // Point or Line check 
        int i = 0;
        double a = 5.0, dsquare;
        double px, py, prevx, prevy;
        prevx = polyl.getPoints().get(0);
        prevy = polyl.getPoints().get(1);
        dsquare = Math.pow(5.0,2.0);

        for(i = 0; i < cnt-1; i+=2) {
            px = polyl.getPoints().get(i); 
            py = polyl.getPoints().get(i+1);

            // Offsets are cursor minus vertex, so move gets each vertex back by subtracting them
            // from the new cursor position.
            moveOffs.add(x-px);
            moveOffs.add(y-py);

            if(!bSel) {
                if(x >= px-a && y >= py-a && x <= px+a && y <= py+a)
                    { bSel = true; this.select(); }

                // Segments no longer than 5 px are skipped and left to the vertex box test; at i=0
                // the previous point equals the current one, so that length is zero.
                if(dsquare < AmGlobal.DistanceSquare(px,py,prevx,prevy)){
                    double d = AmGlobal.DistanceSquareToLineSegment(x,y,px,py,prevx,prevy);
                    if(d<dsquare) { bSel = true; this.select(); }
                }
            }
            prevx = px; prevy = py; 
        }

        return bSel;
    }


    @Override
    public void deselect() {
        // Hides the handles and clears both flags; the normal stroke returns only after
        // updateSelection.
        bSel = false; 
        hdpt1.setVisible(false);
        hdpt2.setVisible(false);
        selected = false;
    }


    private boolean selected = false;

    // Selection 
    @Override
    public void updateSelection() {
        // Selected shapes draw at double width (width 2 draws as 4) with AmGlobal's selection
        // effect on the line and both handles.
        if(selected) {
            polyl.setStrokeWidth(lineWidth*2.0);
            Effect effect = AmGlobal.getSelectionEffect();
            polyl.setEffect(effect);
            hdpt1.setEffect(effect);
            hdpt2.setEffect(effect);
        }
        else {
            polyl.setStrokeWidth(lineWidth);
            polyl.setEffect(null);
            hdpt1.setEffect(null);
            hdpt2.setEffect(null);
        }
    }



    // show / hide 
    @Override
    public void show() {
        // visible 설정 
        polyl.setVisible(true);
    }


    // show / hide 
    @Override
    public void hide() {
        // visible 설정 
        polyl.setVisible(false);
        // hide also hides the handles, but show restores only the line; handle visibility is set
        // by select and deselect.
        hdpt1.setVisible(false);
        hdpt2.setVisible(false);
    }



    //////////////////////////////////////////////////////
    //
    // set/re-set points 
    //
    //////////////////////////////////////////////////////

    // source data 재 설정 
    @Override
    public void resetSorc(Viewport vp) {

        // Rebuilds spts from the current display points using dst2src with the viewport's
        // 90-degree rotation count; call it after the display points change (for example after
        // move) so toJson saves the new geometry.
        spts.clear();
        int cnt = polyl.getPoints().size();
        double dx, dy;

        // i advances twice per pass, once by ++i in the body and once by i++, so each pass reads
        // one x,y pair.
        for( int i = 0; i < cnt-1; i++) {
            dx = polyl.getPoints().get(i);
            dy = polyl.getPoints().get(++i);

            Pt pt = vp.dst2src(dx, dy, vp.getRotate90Count());
            spts.add(pt);
        }

    }



    // geometry 데이터 재 설정
    @Override
    public void resetDest(Viewport vp, double z) {

        // Rebuilds the display points from spts through src2dst, the reverse of resetSorc.
        polyl.getPoints().clear();
        for(Pt spt : spts) {

            Pt dpt = vp.src2dst(spt.x, spt.y, vp.getRotate90Count());
            polyl.getPoints().add(dpt.x);
            polyl.getPoints().add(dpt.y);
        }


        // 다시 설정 

        // select 된 상태의 handle dot 의 모습 
        int pcnt = polyl.getPoints().size();
        // With no source points the list stays empty and the handles keep their previous
        // positions.
        if(pcnt < 2) return;
        double sx = polyl.getPoints().get(0); 
        double sy = polyl.getPoints().get(1);
        double ex = polyl.getPoints().get(pcnt-2); 
        double ey = polyl.getPoints().get(pcnt-1);
        double a = 10.0;

        hdpt1.setX(sx-a/2.0); hdpt1.setY(sy-a/2.0);
        hdpt2.setX(ex-a/2.0); hdpt2.setY(ey-a/2.0);

    }



    //////////////////////////////////////////////////////
    //
    // 수정 
    //
    //////////////////////////////////////////////////////

    @Override
    public void setLineStyle(AM_LINE_STYLE lnstyle) {
        // The old dash pattern is cleared first so switching styles replaces it instead of
        // appending to it.
        lineStyle = lnstyle;
        // 이전 dash 패턴 제거 후 새로 설정
        polyl.getStrokeDashArray().clear();
        if(!lineStyle.equals(AM_LINE_STYLE.SOLID))
            polyl.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(lineStyle,lineWidth));
    }

    @Override
    public void setLineWidth(double d) {
        // Handle outlines stay 1 px whatever the line width.
        lineWidth = d;
        polyl.setStrokeWidth(lineWidth);
        hdpt1.setStrokeWidth(1.0);
        hdpt2.setStrokeWidth(1.0);      
    }

    @Override 
    public void setColor(Color c) {
        // The colour is applied to the handles too, so they match the line.
        color = c;
        polyl.setStroke(color);
        hdpt1.setStroke(color);
        hdpt2.setStroke(color);
    }


    @Override
    public JsonObject toJson() {
    
        JsonObject objData = new JsonObject();
        // Saves shape, the line style by enum name, width, colour and the source points in spts,
        // not the displayed ones; run resetSorc first if the display points have changed.
        objData.addProperty("shape", getShapeType().toString());
        objData.addProperty("lnstyle", getLineStyle().name());
        objData.addProperty("lnwidth", getLineWidth());
        // Color.toString gives a "0x"-prefixed hex string, which fromJson turns back into "#" form
        // before parsing.
        objData.addProperty("color", getColor().toString());


        // point data
        JsonArray jsaPoints = new JsonArray();
        List<Pt> ps = getSorcPoints();
        for(Pt p : ps) {

            JsonObject objPoint = new JsonObject();
            objPoint.addProperty("x", p.x);
            objPoint.addProperty("y", p.y);
            jsaPoints.add(objPoint);
        }
        objData.add("points", jsaPoints);

        return objData;
    }


    /**
     * Returns false for null input, a missing shape key or a shape other than POLYLINE; every
     * other key is optional. A bad lnwidth is ignored, but bad ptstyle, lnstyle or color values
     * throw to the caller. Only spts is set, so resetDest is needed to update the display.
     */
    @Override
    public boolean fromJson(JsonObject data) {

        // null 
        if(data == null) return false;


        // shape 여부 
        if( !data.has("shape") ) return false;
        try {
            AM_SHAPE shape = AM_SHAPE.valueOf(data.get("shape").getAsString());
            if(shape != this.getShapeType()) return false;
        } catch(Exception ex) {
            return false;
        }


        // point style
        if( data.has("ptstyle") ) {
            AM_POINT_STYLE ptstyle = AM_POINT_STYLE.valueOf(data.get("ptstyle").getAsString());
            if(ptstyle != null)
                setPointStyle(ptstyle);
        }


        // line style 
        if( data.has("lnstyle") ) {
            AM_LINE_STYLE linestyle = AM_LINE_STYLE.valueOf(data.get("lnstyle").getAsString());
            if(linestyle != null)
                setLineStyle(linestyle);
        }
        // line width
        if( data.has("lnwidth") ) {
            try {
                // A width that cannot be read as a number is skipped and the previous width is
                // kept.
                setLineWidth(data.get("lnwidth").getAsDouble());
            } catch(Exception ex) {
            }
        }


        // color 
        if( data.has("color") ) {
            String scolor = data.get("color").getAsString();
            scolor = scolor.replace("0x", "#");
            Color color = Color.valueOf(scolor);
            if(color != null) 
                setColor(color);
        }

            
        // point data
        if( data.has("points") ) {
            // Point entries lacking x or y are skipped, so the loaded list can be shorter than the
            // array.
            JsonArray jsaPoints = data.get("points").getAsJsonArray();
            if(jsaPoints != null) {

                List<Pt> ps = new ArrayList<Pt>();
                for(JsonElement jsePoint : jsaPoints) {
                    JsonObject jsoPoint = jsePoint.getAsJsonObject();

                    // 정보가 없으면 넘어가... 
                    if( jsoPoint.has("x") && jsoPoint.has("y") ) {
                        double x = jsoPoint.get("x").getAsDouble();
                        double y = jsoPoint.get("y").getAsDouble();
                        ps.add( new Pt(x,y) );
                    }
                }

                // point data 를 설정 
                setSorcData(ps);
            } 
        }

        // true means the shape matched; it does not mean any points were loaded.
        return true;
    }

}
