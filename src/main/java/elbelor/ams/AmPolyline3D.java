/*
 * Keeps a polyline traced on several Z slices, stored in source coordinates and keyed by Z in
 * ascending order, and draws the slice for one Z on a JavaFX pane with a square handle at each
 * end. resetDest maps the stored list for a Z through the viewport to screen points. When that Z
 * has no list, it builds one by blending the nearest lower and upper slices. resetSorc maps the
 * edited screen points back and stores them under the current Z. Pointer editing runs select(x, y)
 * first, which records per-vertex offsets, then move, which applies them, while toJson and
 * fromJson flatten the slices into one point array where each point carries its Z.
 */
package elbelor.ams;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;

import elbelor.cmn.Viewport;
import elbelor.etc.Pair;
import elbelor.geom.Pt;

public class AmPolyline3D implements IAmObj {
    private double handleWidth = 10;

    @Override
    public AmGlobal.AM_SHAPE getShapeType() { return AmGlobal.AM_SHAPE.POLYLINE3D; }

    private Color color = Color.GREENYELLOW;
    @Override
    public Color getColor() { return this.color; }

    /**
     * Starts at three times the global width, the same width resetDest gives slices that have
     * stored points.
     */
    private double lineWidth = AmGlobal.getInstance().getAmLineWidth()*3;
    @Override
    public double getLineWidth() { return this.lineWidth; }

    private AmGlobal.AM_LINE_STYLE lineStyle = AmGlobal.getInstance().getAmLineStyle();
    @Override
    public AmGlobal.AM_LINE_STYLE getLineStyle() { return lineStyle; }

    private boolean selected = false;

    private String strName = "";
    @Override
    public String getName() { return strName; }
    @Override
    public void setName(String strName) { this.strName = strName; }

    private Boolean fromIView = false;
    @Override
    public Boolean fromIView() { return fromIView; }
    @Override
    public void setFromIView(Boolean fromiview) { this.fromIView = fromiview; }

    /**
     * Pointer-minus-vertex offsets, x then y for each vertex, filled by select(x, y) and read by
     * move, which needs at least as many entries as the polyline has coordinates.
     */
    List<Double> moveOffs = new ArrayList<>();
    private Pane opn = null;

    private boolean bAttach = false;

    private Polyline polyl = new Polyline();

    /**
     * Z of the slice on screen; -1 means none yet, which makes resetSorc do nothing and makes
     * resetDest clear the line when no Z is given.
     */
    private double curZ = -1;

    /**
     * Hit result of the last select(x, y), kept apart from selected, which holds the highlighted
     * state read by updateSelection.
     */
    private boolean bSel = false;
    private Rectangle hdpt1 = new Rectangle();
    private Rectangle hdpt2 = new Rectangle();

    /**
     * A TreeMap, so iteration runs in ascending Z, which findNearZ, getReconPoints and toJson rely
     * on.
     */
    Map<Double, List<Pt>> spts = new TreeMap<Double, List<Pt>>();
    /**
     * Returns the live map, so a caller's changes alter this object's slices.
     */
    public Map<Double, List<Pt>> getSorcPoints(){
        return spts;

    }

    /**
     * Copying into the TreeMap re-sorts a map given in any order, such as the HashMap built by
     * fromJson.
     */
    public void setSorcData(Map<Double, List<Pt>> pts){
        spts.clear();
        spts.putAll(pts);
    }

    public List<Pt> getSorcPoints(double z){
        if (spts.containsKey(z)){
            return spts.get(z);
        }
        return null;
    }

    /**
     * Also makes z the current slice; a null list is ignored and leaves curZ unchanged.
     */
    public void addSorcData(double z, List<Pt> pts){
        if (pts == null) return;
        curZ = z;
        spts.put(z, pts);
    }

    private double textUnitScale = 1.0; // 화면 배율
    @Override
    public double getZoomRate() { return textUnitScale; }
    @Override
    public void setZoomRate(double scaleMult) { textUnitScale = scaleMult; }

    private double pixelSpaceScale = 1.0;	 // mm to pixel scale rate
    @Override
    public double getPixelSpaceScale(){ return pixelSpaceScale; }
    @Override
    public void setPixelSpaceScale(double pixelSpaceScale){ this.pixelSpaceScale = pixelSpaceScale; }

    private double aspectRatio = 1.0;
    @Override
    public double getAspectRatio(){ return aspectRatio; }
    @Override
    public void setAspectRatio(double ratio) { aspectRatio = ratio; }


    public AmPolyline3D(){
        hdpt1.setWidth(handleWidth);
        hdpt1.setHeight(handleWidth);
        hdpt2.setWidth(handleWidth);
        hdpt2.setHeight(handleWidth);
    }

    /**
     * ps holds flat x, y screen coordinates and must contain at least one pair, since the handles
     * read its first and last pair; the points are appended to the polyline.
     */
    public void attach(Pane opn, double z, List<Double> ps){
        this.opn = opn;

        polyl.setStrokeWidth(lineWidth);

        // Dash lengths are derived from the current line width, so a dashed pattern is sized to
        // the stroke.
        if(!lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID)){
            polyl.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(this.lineStyle, lineWidth));
        }
        polyl.setStroke(color);
        polyl.getPoints().addAll(ps);
        opn.getChildren().add(polyl);

        hdpt1.setStrokeWidth(1);
        hdpt1.setStroke(color);
        hdpt1.setFill(null);

        hdpt2.setStrokeWidth(1);
        hdpt2.setStroke(color);
        hdpt2.setFill(null);

        curZ = z;

        // create handle points
        double sx, sy, ex, ey;
        // With t values the last pair sits at t-2 and t-1; for a single pair both handles land on
        // the same point.
        int t = polyl.getPoints().size();
        sx = polyl.getPoints().get(0);
        sy = polyl.getPoints().get(1);
        ex = polyl.getPoints().get(t-2);
        ey = polyl.getPoints().get(t-1);

        // create handle points
        double a = handleWidth;
        // Shifting by half the side centres each square on its vertex, e.g. a vertex at (40, 60)
        // with side 10 gives a square starting at (35, 55).
        hdpt1.setX(sx - a/2.0);
        hdpt1.setY(sy - a/2.0);
        hdpt1.setWidth(a);
        hdpt1.setHeight(a);
        hdpt2.setX(ex - a/2.0);
        hdpt2.setY(ey - a/2.0);
        hdpt2.setWidth(a);
        hdpt2.setHeight(a);

        opn.getChildren().add(hdpt1);
        opn.getChildren().add(hdpt2);

        bAttach = true;
    }

    @Override
    public void reattach(Pane opn){
        this.opn = opn;

        if (!bAttach){

            // The contains checks keep a node from being added twice, which a JavaFX pane rejects
            // with an exception.
            if (!opn.getChildren().contains(polyl)) opn.getChildren().add(polyl);
            if (!opn.getChildren().contains(hdpt1)) opn.getChildren().add(hdpt1);
            if (!opn.getChildren().contains(hdpt2)) opn.getChildren().add(hdpt2);
        }

        bAttach = true;
    }

    @Override
    public void detach(){

        // opn is null until attach or reattach has run, so removal is tied to the attached flag.
        if (bAttach) {
            opn.getChildren().remove(polyl);

            opn.getChildren().remove(hdpt1);
            opn.getChildren().remove(hdpt2);
        }

        bAttach = false;
    }

    @Override
    public void move(double x, double y) {
        int pcnt = polyl.getPoints().size();

        double dx, dy, sx, sy, ex, ey;
        for (int i = 0; i < pcnt -1; i+=2){
            dx = x - moveOffs.get(i);
            dy = y - moveOffs.get(i+1);

            polyl.getPoints().set(i, dx);
            polyl.getPoints().set(i+1, dy);
        }

        sx = polyl.getPoints().get(0);
        sy = polyl.getPoints().get(1);
        ex = polyl.getPoints().get(pcnt-2);
        ey = polyl.getPoints().get(pcnt-1);

        double a = 10;
        hdpt1.setX(sx - a/2.0);
        hdpt1.setY(sy - a/2.0);

        hdpt2.setX(ex - a/2.0);
        hdpt2.setY(ey - a/2.0);
    }


    @Override
    public void select(){
        hdpt1.setVisible(true);
        hdpt2.setVisible(true);
        selected = true;
    }

    @Override
    public boolean select(double x, double y) {
        bSel = false;

        // A detached line cannot be hit and keeps its previous offsets.
        if (!bAttach) { return false; }

        int cnt = polyl.getPoints().size();
        double px, py;

        moveOffs.clear();
        double a = 5;
        for (int i = 0; i < cnt -1; i+=2){
            px = polyl.getPoints().get(i);
            py = polyl.getPoints().get(i+1);

            moveOffs.add(x - px);
            moveOffs.add(y - py);

            if (x >= px - a && y >= py - a && x <= px + a && y <= py + a ){
                bSel = true;
                select();
            }
        }

        return bSel;
    }

    @Override
    public void deselect(){
        bSel = false;
        hdpt1.setVisible(false);
        hdpt2.setVisible(false);
        selected = false;
    }

    @Override
    public void updateSelection(){
        if (selected) {
            polyl.setStrokeWidth(lineWidth * 2);
            Effect effect = AmGlobal.getSelectionEffect();
            polyl.setEffect(effect);
            hdpt1.setEffect(effect);
            hdpt2.setEffect(effect);
        } else {
            polyl.setStrokeWidth(lineWidth);
            polyl.setEffect(null);
            hdpt1.setEffect(null);
            hdpt2.setEffect(null);
        }
    }

    @Override
    public void show(){
        polyl.setVisible(true);
    }

    @Override
    public void hide(){
        polyl.setVisible(false);
        hdpt1.setVisible(false);
        hdpt2.setVisible(false);
    }


    @Override
    public void resetSorc(Viewport vp){
        if (curZ < 0) return;

        List<Pt> pts = new ArrayList<>();

        double dx, dy;
        int cnt = polyl.getPoints().size();

        if (cnt == 0) return;

        // The ++i in the body plus the loop's i++ step by two, reading one x, y pair per pass.
        for (int i = 0; i < cnt-1; i++){
            dx = polyl.getPoints().get(i);
            dy = polyl.getPoints().get(++i);
            Pt pt = vp.dst2src(dx, dy, vp.getRotate90Count());
            pts.add(pt);
        }

        spts.put(curZ, pts);

    }

    @Override
    public void resetDest(Viewport vp, double z){
        // A negative z means redraw the current slice; any other z becomes the current slice.
        if (z < 0) {
            z = curZ;
        } else {
            curZ = z;
        }

        if (z < 0){
            polyl.getPoints().clear();
            return;
        }

        List<Pt> pts = null;

        // A stored slice is drawn at triple global width in green-yellow, while an interpolated
        // one uses the plain global width and color, so the two look different.
        if (spts.containsKey(z)) {
            pts = spts.get(z);
            if (pts == null) {
                polyl.getPoints().clear();
                return;
            }
            setLineWidth(AmGlobal.getInstance().getAmLineWidth()*3);
            setColor(Color.GREENYELLOW);

        } else {
            polyl.getPoints().clear();
            // Yields null when z has no stored slice on one side, which clears the line below.
            pts = interpolatedPoint(z);
            setLineWidth(AmGlobal.getInstance().getAmLineWidth());
            setColor(AmGlobal.getInstance().getAmColor());
        }

        if (pts == null){
            polyl.getPoints().clear();
            return;
        }


        polyl.getPoints().clear();

        for (Pt spt : pts){
            Pt dpt = vp.src2dst(spt.x, spt.y, vp.getRotate90Count());
            polyl.getPoints().add(dpt.x);
            polyl.getPoints().add(dpt.y);
        }


        // Handle placement reads the first and last pair, so at least one point must have been
        // drawn.
        int pcnt = polyl.getPoints().size();

        // create handle points
        double sx, sy, ex, ey ;
        sx = polyl.getPoints().get(0);
        sy = polyl.getPoints().get(1);
        ex = polyl.getPoints().get(pcnt-2);
        ey = polyl.getPoints().get(pcnt-1);

        double a = 10;
        hdpt1.setX(sx - a/2.0);
        hdpt1.setY(sy - a/2.0);

        hdpt2.setX(ex - a/2.0);
        hdpt2.setY(ey - a/2.0);

    }

    @Override
    public void setLineStyle(AmGlobal.AM_LINE_STYLE lnstyle){
        // Clears any old dash pattern before adding a new one sized from the current width, so
        // call this after setLineWidth when both change.
        this.lineStyle = lnstyle;

        if(lineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID)){
            polyl.getStrokeDashArray().clear();
        } else {
            polyl.getStrokeDashArray().clear();
            polyl.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(this.lineStyle, lineWidth));
        }

    }

    @Override
    public void setLineWidth(double d){
        this.lineWidth = d;
        polyl.setStrokeWidth(lineWidth);

        // Handles keep a 1-pixel outline whatever the line width.
        hdpt1.setStrokeWidth(1.0);
        hdpt2.setStrokeWidth(1.0);

    }

    @Override
    public void setColor(Color c){
        this.color = c;
        polyl.setStroke(color);
        hdpt1.setStroke(color);
        hdpt2.setStroke(color);
    }


    // 이해당 Z에 해당하는 두 값을 확인 함. 없으면 -1, -1을 가지게 됨
    // 이 Z는 'spts'에서 언급된 실제 Z값임
    private Pair<Double, Double> findNearZ(double z){
        // Walks keys in ascending order: the last key not above z is the lower bound and the first
        // key above z the upper; with keys 10, 20, 30, z = 25 gives (20, 30), z = 20 gives (20,
        // 30) and z = 35 gives (30, -1). The -1 sentinel relies on Z values being non-negative.
        Pair<Double, Double> result = new Pair<>();

        double nearLowerZ = -1;
        double nearUpperZ = -1;

        for (Iterator<Map.Entry<Double, List<Pt>>> itr = spts.entrySet().iterator(); itr.hasNext();){
            Map.Entry<Double, List<Pt>> entry = itr.next();

            if (entry.getKey() > z){
                nearUpperZ = entry.getKey();
                break;
            }

            nearLowerZ = entry.getKey();
        }

        result.set(nearLowerZ, nearUpperZ);

        return result;
    }


    // every gap point, it is missing, generate interpolated point list.
    public Map<Double, List<Pt>> getReconPoints(double gap){
        // With fewer than two slices there is nothing to fill, and the live map itself is returned
        // rather than a copy.
        if (spts.size() < 2) return spts;

        Map<Double, List<Pt>> result = new TreeMap<>();

        result.putAll(spts);

        Iterator<Map.Entry<Double, List<Pt>>> itr = result.entrySet().iterator();
        double minZ = itr.next().getKey();

        double maxZ = 0;
        while (itr.hasNext()){
            maxZ = itr.next().getKey();
        }

        // Steps from the lowest Z by gap up to but not including the highest; with keys 0 and 10
        // and gap 3 it adds 3, 6 and 9. gap must be positive for the loop to end, and a stepped Z
        // matches a stored key only by exact equality.
        for (double z = minZ + gap; z < maxZ; z += gap){
            if (!result.containsKey(z)){
                result.put(z, interpolatedPoint(z));
            }
        }

        return result;
    }

    // 같은 Z를 가진 리스트가 없는 경우 Z 기준 전과 후의 데이터를 비교하여 interpolation을 수행함.
    // 긴 리스트의 각 요소를 짧은 리스트의 비례 위치 요소와 보간함
    private List<Pt> interpolatedPoint(double z){
        Pair<Double, Double> nearZ = findNearZ(z);
        if (nearZ.getK() < 0 || nearZ.getV() < 0) return null;

        List<Pt> result = new ArrayList<>();
        List<Pt> lineLong = spts.get(nearZ.getK());
        List<Pt> lineShort = spts.get(nearZ.getV());

        // t is the fraction of the way from the lower to the upper slice; lower 10, upper 20 and z
        // 12.5 give t = 0.25.
        double t = Math.abs(nearZ.getK()-z) / Math.abs(nearZ.getK()-nearZ.getV());

        // When the lower list is shorter the lists swap and t becomes 1 - t, so t still measures
        // distance from lineLong; 0.25 becomes 0.75.
        if (lineLong.size() < lineShort.size()){
            List<Pt> temp = lineShort;
            lineShort = lineLong;
            lineLong = temp;

            t = 1.0 - t;
        }

        for (int n = 0; n < lineLong.size(); n++){
            // 짧은 리스트에서 사용할 인덱스 값을 가지고 옴
            int shortIndex = Math.round((float)n / lineLong.size() * lineShort.size());
            if (shortIndex < 0) shortIndex = 0;
            if (shortIndex >= lineShort.size()) shortIndex = lineShort.size()-1;

            // Cosine easing at t = 0.25 gives about 0.146 weight to the short list's point and
            // 0.854 to the long list's.
            Pt pt = CosineInterpolate(t, lineLong.get(n), lineShort.get(shortIndex));
            // Skips a point equal, by Pt.equals, to one already added, so the result may hold
            // fewer points than lineLong.
            if (!result.contains(pt)){
                result.add(pt);
            }
        }

        return result;
    }

    /**
     * Straight blend of the two points; t outside [0, 1] returns the nearer endpoint itself rather
     * than a new point.
     */
    private Pt LinearInterpolate(double t, Pt p1, Pt p2){
        // p1, p2 - points, t = [0,1]
        if (t < 0) return p1;
        if (t > 1) return p2;
        Pt result = new Pt();
        result.x = p1.x * (1-t) + p2.x * t;
        result.y = p1.y * (1-t) + p2.y * t;

        return result;
    }

    /**
     * Works like a straight blend but with weight (1 - cos(t·π)) / 2, which eases from 0 at t = 0
     * through 0.5 at t = 0.5 to 1 at t = 1.
     */
    private Pt CosineInterpolate(double t, Pt p1, Pt p2){
        // p1, p2 - points, t = [0,1]
        if (t < 0) return p1;
        if (t > 1) return p2;

        Pt result = new Pt();
        double calc = (1 - Math.cos(t * Math.PI)) / 2;

        result.x = (p1.x*(1-calc) + p2.x*calc);
        result.y = (p1.y*(1-calc) + p2.y*calc);
        return result;
    }

    /**
     * Cubic over four consecutive points whose curve runs from p2 at t = 0 to p3 at t = 1, with p1
     * and p4 shaping its slope; calc holds t squared, so each axis evaluates a0·t³ + a1·t² + a2·t
     * + a3.
     */
    private Pt CubicInterpolate(double t, Pt p1, Pt p2, Pt p3, Pt p4){
        // p1, p2, p3, p4 - points, t = [0,1]
        if (t < 0) return p2;
        if (t > 1) return p3;

        Pt result = new Pt();
        double calc = t * t;
        double a0,a1,a2,a3;

        a0 = p4.x - p3.x - p1.x + p2.x;
        a1 = p1.x - p2.x - a0;
        a2 = p3.x - p1.x;
        a3 = p2.x;

        result.x = a0*t*calc+(a1*calc)+(a2*t)+a3;

        a0 = p4.y - p3.y - p1.y + p2.y;
        a1 = p1.y - p2.y - a0;
        a2 = p3.y - p1.y;
        a3 = p2.y;

        result.y = a0*t*calc+(a1*calc)+(a2*t)+a3;

        return result;
    }

    @Override
    public JsonObject toJson(){
        JsonObject objData = new JsonObject();
        objData.addProperty("shape", getShapeType().toString());
        objData.addProperty("lnstyle", getLineStyle().name());
        objData.addProperty("lnwidth", getLineWidth());
        objData.addProperty("color", getColor().toString());

        JsonArray jsaPoints = new JsonArray();

        Map<Double, List<Pt>> ps = getSorcPoints();
        ps.forEach((z,pt) -> {
            for(Pt p : pt){
                JsonObject objPoint = new JsonObject();
                objPoint.addProperty("x",p.x);
                objPoint.addProperty("y",p.y);
                objPoint.addProperty("z",z);
                jsaPoints.add(objPoint);
            }
        });

        objData.add("points", jsaPoints);

        return objData;
    }

    @Override
    public boolean fromJson(JsonObject data){
        if (data == null){
            return false;
        }

        if (!data.has("shape")){
            return false;
        }

        try {
            AmGlobal.AM_SHAPE shape = AmGlobal.AM_SHAPE.valueOf(data.get("shape").getAsString());
            if ( shape != getShapeType() ){
                return false;
            }
        }catch (Exception e){
            return false;
        }

        if (data.has("ptstyle")){
            AmGlobal.AM_POINT_STYLE ptstyle = AmGlobal.AM_POINT_STYLE.valueOf(data.get("ptstyle").getAsString());
            if (ptstyle != null){
                setPointStyle(ptstyle);
            }
        }

        if (data.has("lnstyle")){
            AmGlobal.AM_LINE_STYLE linestyle =  AmGlobal.AM_LINE_STYLE.valueOf(data.get("lnstyle").getAsString());
            if (linestyle != null){
                setLineStyle(linestyle);
            }
        }

        if (data.has("lnwidth")){
            try {
                setLineWidth(data.get("lnwidth").getAsDouble());
            }catch (Exception e){}
        }

        if (data.has("color")){
            String scolor = data.get("color").getAsString();
            // Turns the 0x-prefixed form written by toJson into the #-prefixed form that
            // Color.valueOf parses.
            scolor =  scolor.replace("0x", "#");
            Color color = Color.valueOf(scolor);
            if (color != null){
                setColor(color);
            }
        }

        if (data.has("points")){
            JsonArray jsaPoints = data.get("points").getAsJsonArray();
            if (jsaPoints != null){
                // Groups points by z, keeping arrival order within each slice; setSorcData then
                // sorts the slices by Z.
                Map<Double, List<Pt>> pts = new HashMap<>();

                for (JsonElement jsePoint : jsaPoints){
                    JsonObject jsoPoint = jsePoint.getAsJsonObject();

                    // Points lacking x or y are skipped.
                    if (jsoPoint.has("x") && jsoPoint.has("y")) {
                        double x =jsoPoint.get("x").getAsDouble();
                        double y =jsoPoint.get("y").getAsDouble();
                        double z =jsoPoint.get("z").getAsDouble();

                        if (!pts.containsKey(z)){
                            pts.put(z, new ArrayList<>());
                        }

                        pts.get(z).add(new Pt(x, y));
                    }
                }

                setSorcData(pts);
                return true;
            }
        }

        // A document without points still counts as loaded and leaves the existing slices
        // untouched.
        return true;
    }
}
