package elbelor.ams;

import com.google.gson.JsonObject;

import javafx.scene.control.Label;
import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.transform.Scale;

import elbelor.cmn.Viewport;
import elbelor.geom.Pt;
import elbelor.geom.Rc;

/**
 * Text annotation class
 */
public class AmText implements IAmObj
{
    /** font family */
    private String      fontFamily = AmGlobal.getInstance().getAmFontFamily();
    
    /** font weight */
    private FontWeight  fontWeight = AmGlobal.getInstance().getAmFontWeight();
    
    /** text size ratio */
    private double      txSizeRatio = AmGlobal.getInstance().getAmTextSizeRatio();
    
    /** text size */
    private double      txSize      = 30.0;
    
    /** color */
    private Color       color = AmGlobal.getInstance().getAmColor();

    /** line type */
    private AmGlobal.AM_LINE_STYLE lineStyle = AmGlobal.getInstance().getAmLineStyle();
    
    /** line width */
    private double      lineWidth = AmGlobal.getInstance().getAmLineWidth();
    
    /** created from image view or data set */
    private Boolean     fromIView = false; 
    
    /** Name */
    private String      strName = "";
    /** selection flag */
    private boolean     selected = false;
        
    // ***********************************************************************
    //    DATA declaration
    // ***********************************************************************
    // Controls
    private Label       lbl     = new Label();          // label control
    
    // Selection management
    private boolean     bSel = false;                   // is selected
    /**
     * Pointer offset from the label's layout origin, captured by select(x, y) and used by move.
     */
    private double      moveOffsX = 0;                  // moving offset x
    private double      moveOffsY = 0;                  // moving offset y
    /**
     * Outline drawn around the label. It is hidden except while selected.
     */
    private AmRect      border    = new AmRect();       // outline rectangle
    
    // Attached parent
    private Pane        opn = null;                     // parent node
    private boolean     bAttach = false;                // attached into parent node

    
    // VIEW <=> DATA
    private double      sx  = 0.0;                      // source data (start point)
    private double      sy  = 0.0;                      // source data (start point)
    
    /** font family */
    @Override
    public String getFontFamily()
    {
        return fontFamily;
    }
    
    /** font weight */
    @Override
    public FontWeight getFontWeight()
    {
        return fontWeight;
    }
    
    /** text size ratio */
    @Override
    public double getTextSizeRatio()
    {
        return txSizeRatio;
    }

    @Override
    public AmGlobal.AM_SHAPE getShapeType()
    {
        return AmGlobal.AM_SHAPE.TEXT;
    }

    @Override
    public AmGlobal.AM_LINE_STYLE getLineStyle()
    {
        return lineStyle;
    }

    @Override
    public double getLineWidth()
    {
        return lineWidth;
    }

    @Override
    public Color getColor()
    {
        return color;
    }
    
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
    
    
    public String getText()
    {
        return lbl.getText();
    }
    
    public void setText(String text)
    {
        lbl.setText(text);
    }
    
    protected void updateBorder()
    {
        if (bAttach == false)
        {
            return;
        }
        // The label's width and height are unscaled. The zoom Scale is applied separately below.
        double dx = lbl.getLayoutX(); 
        double dy = lbl.getLayoutY(); 
        double dw = lbl.getWidth(); 
        double dh = lbl.getHeight(); 
        
        // Removed before re-attaching so the outline is never added to the pane twice.
        border.detach();     // remove from parent pane first
        if (lbl.getTransforms().isEmpty() == true)
        {
            border.attach(opn, dx, dy, dw, dh);
        }
        else
        {
            // The first transform is always a Scale here, because attach and resetDest add only
            // Scale transforms.
            Scale scale = (Scale)lbl.getTransforms().get(0);
            if (scale != null)
            {
                // Mxx is used for both sides since the label is scaled uniformly. A 100 x 20 label
                // at zoom 1.5 gets a 150 x 30 outline.
                border.attach(opn, dx, dy, dw * scale.getMxx(), dh * scale.getMxx());
            }
        }
    }

    
    public Pt getSorcPt()
    {
        return new Pt(sx, sy);
    }
    /**
     * Sets only the source point. The label is moved on the next resetDest.
     */
    public void setSorcData(String text, double x, double y)
    {
        lbl.setText(text);
        sx = x; 
        sy = y; 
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
    
    /** Pixel space scale factor */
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
    public AmText()
    {
        // The outline starts hidden and deselected until the text is selected.
        border.deselect();
        border.hide();
    }
    
    // ***********************************************************************
    //    CONTROL
    // ***********************************************************************
    /**
     * attach itself to the parent pane
     * @param op         the target parent pane
     * @param text       the label text
     * @param x          the start point of X
     * @param y          the start point of Y
     * @param zoom       the scale applied to the label
     */
    public void attach(Pane op, String text, double x, double y, double zoom)
    {
        // save the parent pane
        opn = op;
        
        // Label
        String scolor = color.toString().toLowerCase();
        // Lower-cased "0xrrggbbaa" with the "0x" and the two opacity digits cut off leaves
        // "rrggbb". For example "0xff8000ff" becomes "ff8000", so the text fill is drawn opaque.
        scolor = scolor.substring(2, scolor.length() - 2);
        lbl.setStyle("-fx-background-color: #00005500; -fx-text-fill: #" + scolor + ";");
        lbl.setFont(Font.font(fontFamily, fontWeight, txSize));
        lbl.setText(text);
        
        // add label into parent pane
        op.getChildren().add(lbl);
        lbl.setLayoutX(x);
        lbl.setLayoutY(y);
        
        // scale it
        Scale scale = new Scale(zoom, zoom);
        // Pivot at the top-left keeps the layout position as the anchor. This matches the outline
        // and hit box, which scale width and height from that corner.
        scale.setPivotX(0);
        scale.setPivotY(0);
        lbl.getTransforms().add(scale);
        
        // update status
        bAttach = true;
        // The flag must be set first, because updateBorder does nothing while detached.
        updateBorder();
    }
    
    /** Reattach itself to the parent pane */
    @Override
    public void reattach(Pane op)
    {
        // save the parent pane
        opn = op;

        // add object into parent pane
        if (bAttach == false)
        {
            // Already a child although flagged detached. Detaching first avoids adding the same
            // label to the child list twice.
            if (op.getChildren().contains(lbl))
            {
                bAttach = true;
                detach();
            }
            
            // add label into parent pane
            op.getChildren().add(lbl);
        }
        
        // update status
        bAttach = true;
        updateBorder();
    }
    
    /** Detach itself from the parent pane */
    @Override
    public void detach()
    {
        // remove label
        if (bAttach == true)
        {
            opn.getChildren().remove(lbl);
        }
        
        // update status
        bAttach = false;
        
        // The outline is removed even when the label was not attached.
        border.detach();    // remove from parent pane
    }
    
    /** Move the object with specified (x,y) */
    @Override
    public void move(double x, double y)
    {
        // Keeps the pointer at the same spot on the label where it was grabbed.
        lbl.setLayoutX(x - moveOffsX);
        lbl.setLayoutY(y - moveOffsY);
        
        updateBorder();
    }
    
    /** Select the object */
    @Override
    public void select()
    {
        selected = true;
        border.show();
    }
    /** Test if selected by screen point and force to select it if selected */
    @Override
    public boolean select(double x, double y)
    {
        bSel = false;
        if (bAttach == false)
        {
            return false;
        }
        
        // check if it was clicked (watch the borders)
        double dx = lbl.getLayoutX(); 
        double dy = lbl.getLayoutY(); 
        double dw = lbl.getWidth(); 
        double dh = lbl.getHeight(); 
        Rc rc = new Rc(dx, dy, dw, dh);
        
        // The hit box uses the scaled size so it matches what is drawn.
        if (!lbl.getTransforms().isEmpty())
        {
            Scale scale = (Scale)lbl.getTransforms().get(0);
            if (scale != null)
            {
                rc = new Rc(dx, dy, dw * scale.getMxx(), dh * scale.getMxx());
            }
        }
        
        if (rc.ptInRc(x, y) == true)
        {
            // mouse down point
            moveOffsX = x - dx;
            moveOffsY = y - dy;

            // update status
            bSel = true;
            select();
            border.show();
        }
        
        return bSel;
    }
    
    /** Show the object */
    @Override
    public void show()
    {
        lbl.setVisible(true);
    }
    
    /** Hide the object */
    @Override
    public void hide()
    {
        lbl.setVisible(false);
        border.hide();
    }
    
    /** Deselect the object */
    @Override
    public void deselect()
    {
        // update status
        String text = lbl.getText(); 
        boolean dontcare = text.isEmpty();
        bSel = false;
        selected = false;
       
        // remove border
        border.hide();
    }
    
    /** Update selection status */
    @Override
    public void updateSelection()
    {
        if (selected)
        {
            Effect effect = AmGlobal.getSelectionEffect();
            lbl.setEffect(effect);
        }
        else
        {
            lbl.setEffect(null);
        }
    }
    

    /**
     * Reset source (data) point from dest point 
     */
    @Override
    public void resetSorc(Viewport vp)
    {
        // Reset Source (data) point
        double x = lbl.getLayoutX();
        double y = lbl.getLayoutY();
        // Converted with the viewport's current quarter-turn count, so the stored point does not
        // depend on on-screen rotation.
        Pt s = vp.dst2src(x, y, vp.getRotate90Count());
        sx = s.x;
        sy = s.y;
        
        // content
        txSize = vp.getOrgH() * this.txSizeRatio;
        lbl.setFont(Font.font(fontFamily, fontWeight, txSize));
        
        // border
        updateBorder();
    }
    
    /**
     * Reset destination (UI) point from source (data) point at current zoom ratio
     */
    @Override
    public void resetDest(Viewport vp, double z)
    {
        // Reset Destination point
        Pt d =  vp.src2dst(sx, sy, vp.getRotate90Count());
        lbl.setLayoutX(d.x);
        lbl.setLayoutY(d.y);
        
        // scale it
        lbl.getTransforms().clear();
        // The viewport's zoom is used and the z argument is not.
        double zm = vp.getZoomRate(); 
        Scale scale = new Scale(zm, zm);
        lbl.getTransforms().add(scale);
        
        // content
        txSize = vp.getOrgH() * this.txSizeRatio;
        lbl.setFont(Font.font(fontFamily, fontWeight, txSize));
        
        // border
        updateBorder();
    }

    /** Set line style */
    @Override
    public void setLineStyle(AmGlobal.AM_LINE_STYLE lnstyle)
    {
    }
    
    /** Set line width */
    @Override
    public void setLineWidth(double width)
    {
    }

    /** Set color */
    @Override
    public void setColor(Color newColor)
    {
        // Same conversion as in attach: the color's hex digits without the "0x" prefix and
        // opacity, as the text fill.
        color = newColor; 
        String scolor = color.toString().toLowerCase();
        scolor = scolor.substring(2, scolor.length() - 2);
        lbl.setStyle("-fx-background-color: #00005500; -fx-text-fill: #" + scolor + ";");
    }
    
    /** Set font family name (such as "Lucida Console", "DejaVu Sans") */
    @Override
    public void setFontFamily(String family)
    {
        fontFamily = family;
        lbl.setFont(Font.font(fontFamily, fontWeight, txSize));
    }
    
    /** Set font weight (such as "normal", "light", "bold") */
    @Override
    public void setFontWeight(FontWeight weight)
    {
        fontWeight = weight;
        lbl.setFont(Font.font(fontFamily, fontWeight, txSize));
    }

    /** Set text size ratio against drawing canvas (ratio for pixelscale) */
    @Override
    public void setTextSizeRatio(double ratio)
    {
        txSizeRatio = ratio;
        // The font is rebuilt with the current size. The new ratio only takes effect on the next
        // resetSorc or resetDest.
        lbl.setFont(Font.font(fontFamily, fontWeight, txSize));
    }
    
    @Override
    public JsonObject toJson()
    {
        JsonObject objData = new JsonObject();
        
        // properties
        objData.addProperty("shape", this.getShapeType().toString());  // shape type
        objData.addProperty("font", this.getFontFamily());
        objData.addProperty("txsizeratio", this.getTextSizeRatio());
        // Scaled by the same factor fromJson divides by, so the ratio survives a round trip: 0.03
        // is written as 24.
        objData.addProperty("txsize", this.getTextSizeRatio() * 800);
        objData.addProperty("color", this.getColor().toString());
        
        // source point
        Pt p = this.getSorcPt();
        String text = this.getText();
        objData.addProperty("sx", p.x);
        objData.addProperty("sy", p.y);
        objData.addProperty("text", text);

        // finished
        return objData;
    }

    @Override
    public boolean fromJson(JsonObject data)
    {
        // parameter check
        if (data == null)
        {
            return false;
        }
        if (data.has("shape") == false)
        {
            return false;
        }
        
        // property check
        try
        {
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
        if (data.has("font"))
        {
            this.setFontFamily(data.get("font").getAsString());
        }
        if (data.has("txsizeratio"))
        {
            try
            {
                this.setTextSizeRatio(data.get("txsizeratio").getAsDouble());
            }
            catch(Exception e)
            {
            }
        }
        // Read after txsizeratio, so when both keys exist the value derived from txsize wins.
        if (data.has("txsize"))
        {
            try
            {
                double dSize = data.get("txsize").getAsDouble();
                this.setTextSizeRatio(dSize / 800.0);
            }
            catch (Exception e)
            {
            }
        }
        if (data.has("color"))
        {
            String scolor = data.get("color").getAsString();
            scolor = scolor.replace("0x", "#");
            Color color = Color.valueOf(scolor);
            if (color != null)
            {
                this.setColor(color);
            }
        }
        
        // Source point
        if (data.has("sx") && data.has("sy") && data.has("text"))
        {
            double sx   = data.get("sx").getAsDouble();
            double sy   = data.get("sy").getAsDouble();
            String text = data.get("text").getAsString();
            this.setSorcData(text, sx, sy);
        }
        
        // finish
        return true;    // partial succeeded
    }
}
