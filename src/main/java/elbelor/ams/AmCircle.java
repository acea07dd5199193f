/*
 * Draws a circle annotation on a JavaFX Pane with a small handle circle and a dashed radius line,
 * which show while the shape is selected and let the user resize it. select(x, y) decides whether
 * a press grabbed the handle or the disk, and move then either changes the radius or drags the
 * center. Geometry is kept twice. Screen center and radius drive the nodes. Source center and
 * radius in image data coordinates come from resetSorc, go back to screen values through
 * resetDest, and are what toJson and fromJson carry.
 */
package elbelor.ams;

import com.google.gson.JsonObject;

import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;

import elbelor.ams.AmGlobal.AM_LINE_STYLE;
import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.cmn.Viewport;
import elbelor.geom.Pt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmCircle implements IAmObj{
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Width of the radius handle; the constructor sets the handle's radius to half of it, 5.
	 */
	private double			handleWidth = 10;
	private Color			color =  AmGlobal.getInstance().getAmColor();	
	private AM_LINE_STYLE	lineStyle = AmGlobal.getInstance().getAmLineStyle();	
	private	double			lineWidth = AmGlobal.getInstance().getAmLineWidth();
	private boolean 		selected = false;
	
	@Override
	public  AmGlobal.AM_SHAPE getShapeType() {
		return AM_SHAPE.CIRCLE;
	}
	@Override
	public  AM_LINE_STYLE getLineStyle() {
		return lineStyle;
	}
	@Override
	public  double getLineWidth() {
		return lineWidth;
	}
	@Override
	public  Color getColor() {
		return color;
	}
	
	private String strName = "";
	@Override
	public String getName() {
		return this.strName;
	}
	@Override
	public void setName(String strName) {
		this.strName = strName;		
	}	
	
	private Boolean fromIView = false;	
	@Override
	public Boolean fromIView() {
		return  this.fromIView;
	}
	@Override
	public void setFromIView(Boolean fromiview) {
		this.fromIView = fromiview;
	}	
	
	/**
	 * The visible outline; cx, cy and r hold its screen geometry and resetTransform copies them
	 * onto it.
	 */
	private Circle circle = new Circle();
	// Screen Coord
	private double r=0;
	private double cx = 0, cy = 0;
	public Pt getCpt() {return new Pt(cx, cy);}
	public double getCx() {return cx;}
	public double getCy() {return cy;}
	public double getR() {return r;}

	private Line	r_line = new Line();
	private	Circle 	r_hdpt = new Circle(); 
	/**
	 * True when the last select(x, y) grabbed the handle, so move resizes instead of dragging.
	 */
	private boolean hdSel = false;
	private double	moveOffsX = 0, moveOffsY = 0;  // mouse offset from circle center point
	private Pane	opn = null;
	private boolean	bAttach = false;	
	
	// Sorce (image real data) coord
	private double scx=0, scy=0;
	private double sr=0;
	public Pt getSorcCenterPt() {return new Pt(scx, scy);}
	public double getSorcRadius() {return this.sr;}	
	/**
	 * Sets only the source values; screen geometry follows when resetDest runs.
	 */
	public void setSorcData(double cx, double cy, double r) {
		this.scx=cx; this.scy=cy; this.sr=r;
	}
	
	/**
	 * Only stored and returned, like pixelSpaceScale and aspectRatio below; resetSorc and
	 * resetDest scale the radius by the viewport's zoom rate, not this field.
	 */
	private double zoomRate = 1.0;
	@Override 
	public double getZoomRate() {
		return this.zoomRate;
	}
	@Override 
	public void setZoomRate(double zoomRate) {
		this.zoomRate = zoomRate;
	}	
	
	private double pixelSpaceScale = 1.0;
	@Override 
	public double getPixelSpaceScale() {
		return this.pixelSpaceScale;
	}
	@Override 
	public void setPixelSpaceScale(double pixelSpaceScale) {
		this.pixelSpaceScale = pixelSpaceScale;
	}		
	
	private double aspectRatio = 1.0;
	@Override 
	public double getAspectRatio() {
		return this.aspectRatio;
	}
	@Override 
	public void setAspectRatio(double ratio) {
		this.aspectRatio = ratio;
	}	
	
	public AmCircle(){
		r_hdpt.setRadius(handleWidth/2);
	}
	
	/**
	 * Places the circle on opn with screen center (cx, cy) and radius r; the handle starts at the
	 * top of the circle, (cx, cy - r), since screen y grows downward.
	 */
	public void attach(Pane opn, double cx, double cy, double r) {
		this.opn = opn;	
		this.cx = cx; this.cy = cy; this.r = r;
		
		r_hdpt.setStrokeWidth(1);
		r_hdpt.setStroke(color);
		r_hdpt.setFill(null);
		r_hdpt.setCenterX(cx);
		r_hdpt.setCenterY(cy - r);
		r_hdpt.setRadius(5);		
		opn.getChildren().add(r_hdpt);
	
		// The radius line ends at -90 degrees, the same top point as the handle, rounded to whole
		// pixels: cx = 100.4, cy = 50, r = 20 gives (100, 30).
		int x2 = (int)Math.round((double)cx + (double)r  * Math.cos(Math.toRadians( -90.0) ));
		int y2 = (int)Math.round((double)cy + (double)r  * Math.sin(Math.toRadians( -90.0) ));
		r_line.setStrokeWidth(1);	
		// The radius line is always BROKEN1 at width 1, with dash lengths sized from lineWidth,
		// whatever the circle's own style.
		r_line.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(AM_LINE_STYLE.BROKEN1, lineWidth));
		r_line.setStroke(color);
		r_line.setStartX(cx);
		r_line.setStartY(cy);
		r_line.setEndX(x2);
		r_line.setEndY(y2);		
		opn.getChildren().add(r_line);		
		
		circle.setStrokeWidth(lineWidth);
		if(!lineStyle.equals(AM_LINE_STYLE.SOLID))
			circle.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(lineStyle, lineWidth));
		circle.setStroke(color);
		circle.setFill(null);
		circle.setCenterX(cx);
		circle.setCenterY(cy);
		circle.setRadius(r);
		// Nodes are added handle, line, circle, so the outline is drawn over the other two.
		opn.getChildren().add(circle);				
					
		bAttach = true;
	}
	
	/**
	 * Re-adds the three existing nodes. If any of them is still in opn while bAttach is false,
	 * bAttach is raised so detach removes all three first, preventing duplicate children.
	 */
	@Override
	public  void reattach(Pane opn) {
		this.opn = opn;	
		if(!bAttach) {
			if(opn.getChildren().contains(circle)||opn.getChildren().contains(r_hdpt)||opn.getChildren().contains(r_line)) {
				bAttach = true;
				detach();
			}
			opn.getChildren().add(circle);		
			opn.getChildren().add(r_hdpt);	
			opn.getChildren().add(r_line);		
		}
		bAttach = true;
	}
	@Override
	public void detach() {
		if(bAttach) {
			opn.getChildren().remove(circle);	
			opn.getChildren().remove(r_hdpt);
			opn.getChildren().remove(r_line);
		}
		bAttach = false; 
	}	

	/**
	 * Copies the screen fields cx, cy and r onto the outline node; move and resetDest call it
	 * after changing those fields.
	 */
	public void resetTransform() {
		circle.setCenterX(cx);
		circle.setCenterY(cy);
		circle.setRadius(r);	
	}	
	
	@Override
	public  void move(double x, double y) {
		// Handle drag: the handle follows the mouse and the radius becomes the distance from the
		// center, so center (0,0) and mouse (30,40) give r = 50; the radius line then points at
		// the mouse, not the top.
		if(hdSel) {
			r_hdpt.setCenterX(x);
			r_hdpt.setCenterY(y);	
			r = AmGlobal.Distance(cx, cy, x, y);;
			circle.setRadius(r);		
			resetTransform();
			r_line.setStartX(cx);
			r_line.setStartY(cy);		
			r_line.setEndX(x);
			r_line.setEndY(y);
		} else {
			// A body drag keeps the press offset from select, so the center moves as far as the
			// mouse, and the handle and radius line go back to the top of the circle.
			cx = x - moveOffsX;	//center move by mouse offset 
			cy = y - moveOffsY;
			resetTransform();
			r_hdpt.setCenterX(cx);
			r_hdpt.setCenterY(cy - r);			
			double hx = r_hdpt.getCenterX();
			double hy = r_hdpt.getCenterY();
			r_line.setStartX(cx);
			r_line.setStartY(cy);		
			r_line.setEndX(hx);
			r_line.setEndY(hy);
		}
	}
	/**
	 * Shows only the outline; the handle and radius line appear through select and disappear
	 * through deselect or hide.
	 */
	@Override
	public void show() {
		circle.setVisible(true);
	}
	@Override
	public void hide() {
		circle.setVisible(false);	
		r_hdpt.setVisible(false);	
		r_line.setVisible(false);
	}
	
	@Override
	public void select() {			
		r_hdpt.setVisible(true);	
		r_line.setVisible(true);		
		selected = true;
	}		
	
	/**
	 * Hit-tests screen point (x, y). The handle is checked first, within its radius of 5, then
	 * anywhere inside the disk, not just on the outline. A disk hit stores the offset from the
	 * center for move, and any hit shows the handle and line through select().
	 */
	@Override
	public boolean select(double x, double y) {
		hdSel = false;
		if(!bAttach) { return false; }		

		boolean b = false;
		double d1 = AmGlobal.Distance(r_hdpt.getCenterX(),r_hdpt.getCenterY(), x,y);
		double hr = r_hdpt.getRadius();
		if(d1 <= hr){
			hdSel = true;
			b = true;
		}else {
			double d2 = AmGlobal.Distance(cx,cy, x,y);
			if(d2 <= r){ 
				moveOffsX = x - cx;
				moveOffsY = y - cy;
				b = true;
			};
		} 
		if(b) select();
		return b;			
	}
	/**
	 * Clears handle mode and offsets and hides the handle and radius line.
	 */
	@Override
	public void deselect() {
		hdSel = false;
		moveOffsX = 0;
		moveOffsY = 0;			
		r_hdpt.setVisible(false);	
		r_line.setVisible(false);			
		selected = false;
	}
	
	/**
	 * A selected circle gets a doubled outline stroke and the selection effect on all three nodes;
	 * otherwise width and effects are restored.
	 */
	@Override
	public void updateSelection() {	
		if(selected) {
			circle.setStrokeWidth(lineWidth*2.0);
			Effect effect = AmGlobal.getSelectionEffect();
			circle.setEffect(effect);
			r_line.setEffect(effect);
			r_hdpt.setEffect(effect);
		}else {
			circle.setStrokeWidth(lineWidth);
			circle.setEffect(null);
			r_line.setEffect(null);
			r_hdpt.setEffect(null);
		}
	}
	/**
	 * Reads center and radius from the outline node and maps them to source coordinates; the
	 * radius is divided by the viewport zoom rate, so r = 50 at zoom 2 is stored as 25.
	 */
	@Override
	public void resetSorc(Viewport vp) {
		double cx = circle.getCenterX();
		double cy = circle.getCenterY();			
		double r = circle.getRadius();
		Pt s = vp.dst2src( cx, cy, vp.getRotate90Count() );
		this.scx = s.x;
		this.scy = s.y;
		double z = vp.getZoomRate();
		this.sr = r/z;
	}	
	@Override
	public void resetDest(Viewport vp, double z) {
		Pt dc = vp.src2dst(this.scx, this.scy, vp.getRotate90Count());
		this.cx = dc.x; this.cy = dc.y;
		double zm = vp.getZoomRate();
		r = this.sr * zm;
		this.resetTransform();
					
		r_line.setStartX(cx);
		r_line.setStartY(cy);		
		r_line.setEndX(cx);
		r_line.setEndY(cy-r);	
		
		r_hdpt.setCenterX(cx);
		r_hdpt.setCenterY(cy-r);	
	}
	/**
	 * Only the outline's dash pattern changes; lengths follow lineWidth at this call, and SOLID
	 * leaves it empty.
	 */
	@Override
	public  void setLineStyle(AM_LINE_STYLE lnstyle) {		
		this.lineStyle = lnstyle;
		this.circle.getStrokeDashArray().clear();
		if(!lineStyle.equals(AM_LINE_STYLE.SOLID)) {
			this.circle.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(lineStyle, lineWidth));
		}
	}
	/**
	 * Only the outline takes the new width; the handle and radius line stay at 1.
	 */
	@Override
	public  void setLineWidth(double d) {
		lineWidth = d;
		circle.setStrokeWidth(lineWidth);
		r_hdpt.setStrokeWidth(1);
		r_line.setStrokeWidth(1);
	}
	@Override
	public  void setColor(Color c) {	
		color = c;
		circle.setStroke(c);
		r_hdpt.setStroke(c);
		r_line.setStroke(c);
		circle.setFill(null);
		r_hdpt.setFill(null);
		r_line.setFill(null);		
	}
	/**
	 * Saves style and source geometry; the key r holds the source radius, not the screen radius.
	 */
	@Override
	public JsonObject toJson() {
		JsonObject objData = new JsonObject();
		objData.addProperty("shape", this.getShapeType().toString());
		objData.addProperty("lnstyle", this.getLineStyle().name());
		objData.addProperty("lnwidth", this.getLineWidth());
		objData.addProperty("color", this.getColor().toString());
		
		Pt p = this.getSorcCenterPt();
		double r = this.getSorcRadius();
		objData.addProperty("scx", p.x);
		objData.addProperty("scy", p.y);
		objData.addProperty("r", r);
		
		return objData;
	}
	/**
	 * Accepts only CIRCLE data, returning false for null, a missing or unknown shape, or another
	 * shape. Position goes only to the source values, so resetDest must run to place the circle on
	 * screen.
	 */
	@Override
	public boolean fromJson(JsonObject data) {
		if(data == null) return false;
		
		if(!data.has("shape")) return false;
		try {
			AM_SHAPE shape = AM_SHAPE.valueOf(data.get("shape").getAsString());
			if(shape != this.getShapeType()) return false;
		}catch(Exception e) {
			return false;
		}		
		////////////////////////////////////////////////
		// Style
		if(data.has("lnstyle")) {
			// An unknown style name makes valueOf throw IllegalArgumentException, which is not
			// caught here.
			AM_LINE_STYLE linestyle = AM_LINE_STYLE.valueOf(data.get("lnstyle").getAsString());
			if(linestyle != null)
				setLineStyle(linestyle);
		}		
		if(data.has("lnwidth")) {
			try {
				setLineWidth(data.get("lnwidth").getAsDouble());
			}catch(Exception e) {} // ignore
		}
		if(data.has("color")) {
			String scolor = data.get("color").getAsString();
			// The 0x prefix from Color.toString becomes # so Color.valueOf can parse it.
			scolor = scolor.replace("0x", "#");
			Color color = Color.valueOf(scolor);
			if(color != null)
				setColor(color);
		}
		// Center and radius are applied only when all three keys exist; otherwise the source
		// values stay as they were.
		if(data.has("scx")&&data.has("scy")&&data.has("r")) {
			double cx = data.get("scx").getAsDouble();
			double cy = data.get("scy").getAsDouble();
			double r = data.get("r").getAsDouble();
			setSorcData(cx, cy, r);
		}
		return true;
	}
}
