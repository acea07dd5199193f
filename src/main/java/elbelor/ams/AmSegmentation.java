/*
 * Keeps a polygon annotation in two coordinate spaces: source points in spts and screen points in
 * the JavaFX Polygon's flat x,y list, with a small square handle drawn at the first vertex. attach
 * builds the polygon from screen values and adds it with the handle to a pane; resetDest maps spts
 * to the screen through Viewport.src2dst, and resetSorc maps the screen points back with dst2src.
 * A drag works as a pair: select(x,y) records per-vertex offsets from the press point in moveOffs,
 * then move(x,y) subtracts them so the shape follows the pointer. Style comes from direct setters
 * or tag presets, and toJson/fromJson store style and source points.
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
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;

import elbelor.cmn.Viewport;
import elbelor.geom.Pt;

/**
 * Free-style segmentation (Polygon) annotation class
 */
public class AmSegmentation implements IAmObj
{
    /** the width of the handle */
    private double nHandleWidth = 10;
    
    /** color */
    private Color       nColor   = AmGlobal.getInstance().getAmColor();

    /** line type */
    private AmGlobal.AM_LINE_STYLE nLineStyle = AmGlobal.getInstance().getAmLineStyle();
    
    /** line width */
    private double      nLineWidth = AmGlobal.getInstance().getAmLineWidth();
    
    /** selection flag */
    private boolean     selected = false;
    
    /** classification tag */
    private String      strTag   = "";
    /**
     * fromJson rejects any object whose "shape" value differs from this constant, and toJson
     * writes this constant's toString as that value.
     */
    @Override
    public AmGlobal.AM_SHAPE getShapeType()
    {
        return AmGlobal.AM_SHAPE.SEGMENTATION;
    }

    @Override
    public AmGlobal.AM_LINE_STYLE getLineStyle()
    {
        return nLineStyle;
    }

    @Override
    public double getLineWidth()
    {
        return nLineWidth;
    }

    @Override
    public Color getColor()
    {
        return nColor;
    }
    
    /** Name */
    private String      strName = "";
    @Override
    public String getName()
    {
        return strName;
    }

    @Override
    public void setName(String strName)
    {
        this.strName = strName;
    }
    
    /** Get classification tag */
    public String getTag()
    {
        return strTag;
    }
    
    /** Set classification tag */
    public void setTag(String strTag)
    {
        // The tag is stored before the preset is applied because updateStyleWithTag reads strTag;
        // a tag with no preset resets color, width and style to the global defaults, replacing any
        // custom values.
        this.strTag = strTag; 
        updateStyleWithTag();
    }
    
    /** Created from image view or data set */
    private Boolean     fromIView = false; 
    @Override
    public Boolean fromIView()
    {
        return fromIView;
    }

    @Override
    public void setFromIView(Boolean fromiview)
    {
        fromIView = fromiview; 
    }
    // ***********************************************************************
    //    DATA declaration
    // ***********************************************************************
    // List of final coordinate offset for move operation
    List<Double>       moveOffs   = new ArrayList<Double>();
    
    // Parent Pane
    private Pane        opn = null;                 // parent node
    
    // Controls
    private boolean     bAttach = false;            // attached into parent node
    /**
     * Vertices are held flat as x0,y0,x1,y1,…; the fill is set to null, so only the outline is
     * drawn.
     */
    private Polygon     polyg   = new Polygon();    // polygon primitive
    
    // Selection management
    private boolean     bSel = false;
    /**
     * Square handle centered on the first vertex; select(x,y) shows it on a hit and deselect hides
     * it.
     */
    private Rectangle   hdpt = new Rectangle();             // handle rectangle
    
    // VIEW <=> DATA
    private List<Pt>   spts = new ArrayList<Pt>();      // source data (points)
    /**
     * Returns the internal list itself, so changes a caller makes to it change the stored source
     * points.
     */
    public List<Pt> getSorcPoints()
    {
        return spts;
    }
    /**
     * Copies the given points into the internal list; the polygon on screen keeps its old vertices
     * until resetDest runs.
     */
    public void setSorcData(List<Pt> pts)
    {
        spts.clear();
        spts.addAll(pts);
    }
    
    /** Original Screen Factor */
    private double nZoomRate = 1.0;
    @Override
    public double getZoomRate()
    {
        return nZoomRate;
    }
    
    @Override
    public void setZoomRate(double scaleMult)
    {
        nZoomRate = scaleMult;
    }
    
    /** pixel space scale factor */
    private double nPixelSpaceScale = 1.0;
    @Override
    public double getPixelSpaceScale()
    {
        return nPixelSpaceScale;
    }
    
    @Override
    public void setPixelSpaceScale(double pixelSpaceScale)
    {
        nPixelSpaceScale = pixelSpaceScale;
    }
    
    /** ratio of Width/Height */
    private double nAspectRatio = 1.0;
    @Override
    public double getAspectRatio()
    {
        return nAspectRatio;
    }

    @Override
    public void setAspectRatio(double ratio)
    {
        nAspectRatio = ratio;
    }
    
    
    // ***********************************************************************
    //    CONSTRUCTOR
    // ***********************************************************************
    /** Constructor */
    public AmSegmentation()
    {
        // Gives the handle its size here so it has dimensions even when only reattach, and never
        // attach, is used.
        hdpt.setWidth(nHandleWidth);
        hdpt.setHeight(nHandleWidth);
    }
    
    // ***********************************************************************
    //    CONTROL
    // ***********************************************************************
    /**
     * attach itself to the parent pane
     * @param pn         the target parent pane
     * @param ps         the list of incoming points that will be assigned into this polygon
     */
    public void attach(Pane pn, List<Double> ps)
    {
        // first, save the parent pane
        opn = pn;
        
        // polygon
        polyg.setStrokeWidth(nLineWidth);
        // Solid lines need no dash array; every other style gets dash lengths derived from both
        // the style and the current width.
        if (nLineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID) == false)
        {
            polyg.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(nLineStyle, nLineWidth));
        }
        polyg.setStroke(nColor);
        polyg.setFill(null);
        
        // put points from source data
        polyg.getPoints().addAll(ps);
        
        // add polygon into parent pane
        pn.getChildren().add(polyg);
        
        // handlers
        hdpt.setStrokeWidth(1.0);
        hdpt.setStroke(nColor);
        hdpt.setFill(null);
        // The point list needs at least one x,y pair; with fewer values these get calls throw
        // IndexOutOfBoundsException.
        double sx = polyg.getPoints().get(0);
        double sy = polyg.getPoints().get(1);
        double handleSize = nHandleWidth;
        // Centers the handle on the first vertex: a vertex at (100,50) with width 10 puts the
        // corner at (95,45).
        hdpt.setX(sx - handleSize / 2);
        hdpt.setY(sy - handleSize / 2);
        hdpt.setWidth(handleSize);
        hdpt.setHeight(handleSize);
        pn.getChildren().add(hdpt);
        
        // update status
        bAttach = true;
    }
    
    /** Reattach itself to the parent pane */
    @Override
    public void reattach(Pane pn)
    {
        // first, save the parent pane
        opn = pn;

        // add object into parent pane
        if (bAttach == false)
        {
            // If the nodes are already children while the flag says detached, the flag is set so
            // detach really removes them; JavaFX rejects adding the same node twice to one parent.
            if (pn.getChildren().contains(polyg) || pn.getChildren().contains(hdpt))
            {
                bAttach = true;
                detach();
            }
            
            
            pn.getChildren().add(polyg);
            pn.getChildren().add(hdpt);
        }
        
        // update status
        bAttach = true;
    }
    
    /** Detach itself from the parent pane */
    @Override
    public void detach()
    {
        // remove object
        if (bAttach == true)
        {
            // Removes from the pane saved by the last attach or reattach, so opn must be set
            // whenever bAttach is true.
            opn.getChildren().remove(polyg);
            opn.getChildren().remove(hdpt);
        }
        
        // update status
        bAttach = false;
    }
    
    /** Move the object with specified (x,y) */
    @Override
    public void move(double x, double y)
    {
        int pcnt = polyg.getPoints().size();
        // Each vertex becomes pointer minus its saved offset, for example a vertex (100,50)
        // pressed at (110,60) stores (10,10), and moving to (130,70) puts it at (120,60); moveOffs
        // must come from select(x,y) with the same vertex count.
        for(int i = 0; i < pcnt - 1; i+=2)
        {
            double dx = x - moveOffs.get(i);
            double dy = y - moveOffs.get(i + 1);
            polyg.getPoints().set(i, dx);
            polyg.getPoints().set(i + 1, dy);
        }
        
        // The handle is repositioned after the vertices move so it stays on the first vertex.
        double sx = polyg.getPoints().get(0);
        double sy = polyg.getPoints().get(1);
        double handleSize = 10;
        hdpt.setX(sx - handleSize / 2);
        hdpt.setY(sy - handleSize / 2);
    }
    
    /** Select the object */
    @Override
    public void select()
    {
        selected = true;
    }
    /** Test if selected by screen point and force to select it if selected */
    @Override
    public boolean select(double x, double y)
    {
        // The hit flag is cleared on every test, so a miss leaves bSel false even if an earlier
        // call hit.
        bSel = false;
        if (bAttach == false)
        {
            return false;
        }
        
        // check if it was clicked (watch the borders)
        if (polyg.intersects(x, y, 1, 1) == true)
        {
            // Hit test uses a 1×1 box at the pointer against the polygon shape.
            bSel = true;
            hdpt.setVisible(true);      // show handle
        }
        
        // Now if it's selected, build up the offsets 
        if (bSel == true)
        {
            // check offsets, each points
            int cnt = polyg.getPoints().size();
            // Offsets are rebuilt from the current vertices on each hit, so a later move is
            // measured from this press point.
            moveOffs.clear();
            
            // calculate them
            for(int i = 0; i < cnt - 1; i+=2)
            {
                double px = polyg.getPoints().get(i);
                double py = polyg.getPoints().get(i + 1);
                moveOffs.add(x - px);
                moveOffs.add(y - py);
            }
            
            // update
            select();
        }
        return bSel;
    }
    
    /** Deselect the object */
    @Override
    public void deselect()
    {
        // Clears both the hit flag and the selection flag; updateSelection must run afterwards to
        // drop the wider stroke and effect.
        bSel = false;
        hdpt.setVisible(false);
        selected = false;
    }
    
    /** Update selection status */
    @Override
    public void updateSelection()
    {
        // A selected polygon is drawn at double width, for example 2.0 becomes 4.0, and both nodes
        // get the shared selection effect.
        if (selected)
        {
            polyg.setStrokeWidth(nLineWidth * 2);
            Effect effect = AmGlobal.getSelectionEffect();
            polyg.setEffect(effect);
            hdpt.setEffect(effect);
        }
        else
        {
            polyg.setStrokeWidth(nLineWidth);
            polyg.setEffect(null);
            hdpt.setEffect(null);
        }
    }   
    
    /** Show the object */
    @Override
    public void show()
    {
        // Only the polygon is shown; the handle keeps whatever visibility selection last gave it.
        polyg.setVisible(true);
    }
    
    /** Hide the object */
    @Override
    public void hide()
    {
        polyg.setVisible(false);
        hdpt.setVisible(false);
    }
    /**
     * Reset source (data) point from dest point 
     */
    @Override
    public void resetSorc(Viewport vp)
    {
        // for points
        spts.clear();
        int cnt = polyg.getPoints().size();
        // The index advances twice per pass (i++ in the header and ++i in the body), so each pass
        // reads one x,y pair; the viewport's quarter-turn count is passed so rotation is undone.
        for (int i = 0; i < cnt - 1; i++)
        {
            double dx = polyg.getPoints().get(i);
            double dy = polyg.getPoints().get(++i);
            Pt pt = vp.dst2src(dx, dy, vp.getRotate90Count());
            spts.add(pt);
        }
    }
    /**
     * Reset destination (UI) point from source (data) point at current zoom ratio
     */
    @Override
    public void resetDest(Viewport vp, double z)
    {
        // Apply origin screen offset while point transfer
        polyg.getPoints().clear();
        // Rebuilds the screen vertices from scratch from the source points, using the viewport's
        // current rotation count.
        for (Pt spt : spts)
        {
            // data -> UI view
            Pt dpt = vp.src2dst(spt.x, spt.y, vp.getRotate90Count());
            polyg.getPoints().add(dpt.x);
            polyg.getPoints().add(dpt.y);
        }
        
        // handle rectangle
        List<Double> listPoints = polyg.getPoints();
        // With no source points there is no first vertex, so the handle is left where it was.
        if (listPoints.size() <= 0)
        {
            return;
        }
        double sx = listPoints.get(0);
        double sy = listPoints.get(1);
        double handleSize = 10;
        hdpt.setX(sx - handleSize / 2);
        hdpt.setY(sy - handleSize / 2);
    }
    
    /** Set line style */
    @Override
    public void setLineStyle(AmGlobal.AM_LINE_STYLE lnstyle)
    {
        nLineStyle = lnstyle;
        // The dash array is cleared before refilling so dashes never accumulate; dash lengths use
        // the width at this moment and are not recomputed by a later setLineWidth.
        if (nLineStyle.equals(AmGlobal.AM_LINE_STYLE.SOLID))
        {
            // clear and empty
            polyg.getStrokeDashArray().clear();
        }
        else
        {
            // set
            polyg.getStrokeDashArray().clear();
            polyg.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(nLineStyle, nLineWidth));
        }
    }
    
    /** Set line width */
    @Override
    public void setLineWidth(double width)
    {
        // Only the polygon takes the new width; the handle outline is kept at 1.0.
        nLineWidth = width;
        polyg.setStrokeWidth(nLineWidth);
        hdpt.setStrokeWidth(1.0);
    }

    /** Set color */
    @Override
    public void setColor(Color newColor)
    {
        // Fill stays null on both nodes so only outlines take the new color.
        nColor = newColor;
        polyg.setStroke(nColor);
        polyg.setFill(null);
        hdpt.setStroke(nColor);
        hdpt.setFill(null);
    }

    /** Apply the preset style for the classification tag */
    public void updateStyleWithTag()
    {
        // Matching ignores case, so "Benign" and "BENIGN" pick the same preset.
        switch (strTag.toLowerCase())
        {
        case "malignant":
            // Each preset sets color, then width, then style, so the dash array (empty for solid)
            // is built with the new width.
            setColor(Color.rgb(252, 252, 252, 1.0));
            setLineWidth(2.0);
            setLineStyle(AmGlobal.AM_LINE_STYLE.SOLID);
            return;

        case "benign":
            setColor(Color.rgb(168, 168, 168, 1.0));
            setLineWidth(2.0);
            setLineStyle(AmGlobal.AM_LINE_STYLE.SOLID);
            return;
            
        case "disease":
            setColor(Color.WHITE);
            setLineWidth(2.0);
            setLineStyle(AmGlobal.AM_LINE_STYLE.SOLID);
            return;
        }
        
        // default
        setColor(AmGlobal.getInstance().getAmColor());
        setLineWidth(AmGlobal.getInstance().getAmLineWidth());
        setLineStyle(AmGlobal.getInstance().getAmLineStyle());
    }
    
    @Override
    public JsonObject toJson()
    {
        // Only source points are written, not screen points, so saved data does not depend on
        // zoom, pan or rotation.
        JsonObject objData = new JsonObject();
        
        // properties
        objData.addProperty("shape", this.getShapeType().toString());  // shape type
        objData.addProperty("lnstyle", this.getLineStyle().name());
        objData.addProperty("lnwidth", this.getLineWidth());
        // JavaFX Color.toString gives a "0x"-prefixed hex string, which fromJson converts back.
        objData.addProperty("color", this.getColor().toString());
        objData.addProperty("tag", this.getTag());
        
        // points
        JsonArray jsaPoints = new JsonArray();
        List<Pt> ps = this.getSorcPoints();
        for (Pt p : ps)
        {
            JsonObject objPoint = new JsonObject();
            objPoint.addProperty("x", p.x);
            objPoint.addProperty("y", p.y);
            jsaPoints.add(objPoint);
        }
        objData.add("points", jsaPoints);

        // finished
        return objData;
    }

    @Override
    public boolean fromJson(JsonObject data)
    {
        // parameter check
        if (data == null)
        {
            // Null input or a missing "shape" fails at once, before any property is changed.
            return false;
        }
        if (data.has("shape") == false)
        {
            return false;
        }
        
        // property check
        try
        {
            // An unknown shape name makes valueOf throw, which is caught and reported as failure
            // like a mismatched shape.
            AmGlobal.AM_SHAPE shape = AmGlobal.AM_SHAPE.valueOf(data.get("shape").getAsString());
            if (shape != this.getShapeType())
            {
                return false;
            }
        }
        catch(Exception e)
        {
            return false;
        }
        
        // properties
        if (data.has("ptstyle"))
        {
            AmGlobal.AM_POINT_STYLE ptstyle = AmGlobal.AM_POINT_STYLE.valueOf(data.get("ptstyle").getAsString());
            if (ptstyle != null)
            {
                this.setPointStyle(ptstyle);
            }
        }
        if (data.has("lnstyle"))
        {
            AmGlobal.AM_LINE_STYLE linestyle = AmGlobal.AM_LINE_STYLE.valueOf(data.get("lnstyle").getAsString());
            if (linestyle != null)
            {
                this.setLineStyle(linestyle);
            }
        }
        if (data.has("lnwidth"))
        {
            // A non-numeric width is ignored and the current width is kept.
            try
            {
                this.setLineWidth(data.get("lnwidth").getAsDouble());
            }
            catch(Exception e)
            {
            }
        }
        if (data.has("color"))
        {
            String scolor = data.get("color").getAsString();
            // Swapping "0x" for "#" turns the stored string into the web hex form that
            // Color.valueOf accepts.
            scolor = scolor.replace("0x", "#");
            Color color = Color.valueOf(scolor);
            if (color != null)
            {
                this.setColor(color);
            }
        }
        if (data.has("tag"))
        {
            // Assigns the field directly, so the tag's preset style is not applied and the color,
            // width and style read above stay in effect.
            this.strTag = data.get("tag").getAsString();
        }
        
        // points
        if (data.has("points"))
        {
            // Entries lacking x or y are skipped; the read points replace the source list, and the
            // screen polygon changes only when resetDest runs.
            JsonArray jsaPoints = data.get("points").getAsJsonArray();
            if (jsaPoints != null)
            {
                List<Pt> ps = new ArrayList<Pt>();
                for (JsonElement jsePoint : jsaPoints)
                {
                    JsonObject jsoPoint = jsePoint.getAsJsonObject();
                    if (jsoPoint.has("x") && jsoPoint.has("y"))
                    {
                        double x = jsoPoint.get("x").getAsDouble();
                        double y = jsoPoint.get("y").getAsDouble();
                        ps.add(new Pt(x, y));
                    }
                }
                this.setSorcData(ps);
                return true;    // succeed
            }
        }
        
        // finish
        return true;    // partial succeeded
    }
}
