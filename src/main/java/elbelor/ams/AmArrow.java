/*
 * Draws an arrow annotation on a JavaFX Pane as a Line plus two AmPoint handles: a circle at the
 * start and a triangle at the end. It keeps two coordinate sets. Screen positions (x1..y2) drive
 * the nodes, and source positions (sx1..sy2) are in image data coordinates. select(x, y) records
 * which part was hit in hit, and the following move calls act on that part. resetSorc maps screen
 * to source through a Viewport and resetDest rebuilds the screen geometry from source, so the
 * source points are what toJson saves and fromJson restores.
 */
package elbelor.ams;

import com.google.gson.JsonObject;

import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

import elbelor.ams.AmGlobal.AM_LINE_STYLE;
import elbelor.ams.AmGlobal.AM_POINT_STYLE;
import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.cmn.Viewport;
import elbelor.geom.Pt;

public class AmArrow implements IAmObj{
	/**
	 * Which part of the arrow the last select(x, y) hit; move uses it to choose between moving one
	 * end, both ends, or nothing.
	 */
	protected enum hitTest {
		none,	
		startPoint,	
		endPoint,	
		line	
	};		
	
	/**
	 * Style defaults are read from the AmGlobal singleton once, when the arrow is constructed.
	 */
	private Color color = AmGlobal.getInstance().getAmColor();
	private AM_LINE_STYLE lineStyle = AmGlobal.getInstance().getAmLineStyle();
	private double		lineWidth = AmGlobal.getInstance().getAmLineWidth();	
	private boolean 	selected = false;

	@Override
	public AmGlobal.AM_SHAPE getShapeType() {
		return AM_SHAPE.ARROW;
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

	// end point handles
	private AmPoint	hdpt1 = new AmPoint();
	private AmPoint hdpt2 = new AmPoint();
	private hitTest hit = hitTest.none;
	private Pane opn = null;
	/**
	 * Tracks whether the line and handles are currently children of opn; detach and reattach check
	 * it so nodes are not removed or added twice.
	 */
	private boolean	bAttach = false;
	
	// Screen Coord
	public Pt getPt1() {return new Pt(x1, y1);}
	public Pt getPt2() {return new Pt(x2, y2);}
	/**
	 * Slope in screen coordinates; for x1 == x2 the double division gives an infinity, or NaN when
	 * both points coincide.
	 */
	public double getSlop() {return (y2 - y1) / (x2 - x1);}
	/**
	 * Angle of the start-to-end direction in degrees, from -180 to 180, taken with atan2 on screen
	 * coordinates.
	 */
	public double getDegree() {	return Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));}
	/**
	 * Euclidean length of the segment; from (0,0) to (3,4) it is 5.
	 */
	public double getDistance() {return Math.sqrt( Math.pow(Math.abs(x2-x1), 2) + Math.pow( Math.abs(y2-y1), 2));};
	
	// Sorce (image real data) coord
	private double sx1=0, sy1=0;
	private double sx2=0, sy2=0;
	public Pt getSorcPt1() {return new Pt(sx1, sy1);}
	public Pt getSorcPt2() {return new Pt(sx2, sy2);}
	/**
	 * Sets only the source points; the screen positions and nodes change only when resetDest runs.
	 */
	public void setSorcData(double x1, double y1, double x2, double y2) {
		this.sx1 = x1; this.sy1 = y1;
		this.sx2 = x2; this.sy2 = y2;		
	}	
	
	/**
	 * Stored by setZoomRate and returned by getZoomRate; no other code in this class reads it.
	 */
	private double textUnitScale = 1.0;	
	@Override 
	public double getZoomRate() {
		return this.textUnitScale;
	}
	@Override 
	public void setZoomRate(double scaleMult) {
		this.textUnitScale = scaleMult;
	}
	
	/**
	 * Like textUnitScale, this and aspectRatio are only stored and returned here.
	 */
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
	
	private Line line = new Line(); 		
	private double x1 = 0, y1 = 0, x2 = 0, y2 = 0;	
	/**
	 * Handles start in the arrow's default styles: a circle at the start point and a triangle at
	 * the end point, which is later rotated to follow the line.
	 */
	public AmArrow(){
		hdpt1 = new AmPoint();
		hdpt2 = new AmPoint();
		hdpt1.setPointStyle(AM_POINT_STYLE.BLACK_CIRCLE);
		hdpt2.setPointStyle(AM_POINT_STYLE.BLACK_TRI);		
	}

	/**
	 * Places the arrow on opn with screen endpoints (x1, y1) and (x2, y2). Both handles attach in
	 * their current style and colour, and a fresh Line takes width, dash pattern and colour from
	 * the current fields. Point styles must be set before this call, since the rotation below
	 * checks them.
	 */
	public void attach(Pane opn, double x1, double y1, double x2, double y2) {		  
		this.opn = opn;
		this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2;	
		hdpt1.attach(opn, hdpt1.getPointStyle(), x1, y1, this.color);
		hdpt2.attach(opn, hdpt2.getPointStyle(), x2, y2, this.color);
		this.line = new Line();
		this.line.setStrokeWidth(lineWidth);	
		if(!lineStyle.equals(AM_LINE_STYLE.SOLID))
			this.line.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(lineStyle, lineWidth));
		this.line.setStroke(color);
		this.line.setStartX(x1);
		this.line.setStartY(y1);
		this.line.setEndX(x2);
		this.line.setEndY(y2);		
		opn.getChildren().add(line);
						  
		// Each handle that is a triangle is turned to follow the line, offset by -90 degrees at
		// the start and +90 at the end, so two triangles would face opposite ways.
		double deg = AmGlobal.slope2degree(x1, y1, x2, y2); 
		if(hdpt1.getPointStyle() == AM_POINT_STYLE.BLACK_TRI) hdpt1.rotate(deg - 90); 
		if(hdpt2.getPointStyle() == AM_POINT_STYLE.BLACK_TRI) hdpt2.rotate(deg + 90); 

		bAttach = true;
	}
	public void setPoint1Style(AM_POINT_STYLE style) {
		hdpt1.setPointStyle(style);
	}
	public void setPoint2Style(AM_POINT_STYLE style) {
		hdpt2.setPointStyle(style);
	}
	
	/**
	 * Re-adds the existing line and handles to opn without rebuilding them. When bAttach is false
	 * but the line is already in opn, bAttach is raised briefly so detach really removes the nodes
	 * first, which keeps them from being added twice. When already attached, only the stored pane
	 * changes.
	 */
	@Override
	public  void reattach(Pane opn) {
		this.opn = opn;	
		if(!bAttach) {
			if(opn.getChildren().contains(this.line)) {
				bAttach = true;
				detach();
			}
			opn.getChildren().add(line);
			hdpt1.reattach(opn);
			hdpt2.reattach(opn);
		}
		bAttach = true;
	}
	/**
	 * Removes the line and handles from the pane they were attached to; when not attached it
	 * removes nothing.
	 */
	@Override
	public void detach() {
		if(bAttach) {
			opn.getChildren().remove(line);	
			hdpt1.detach();
			hdpt2.detach();
		}
		bAttach = false; 
	}
	

	/**
	 * Applies a drag to the part recorded by the last select(x, y); with nothing hit it returns at
	 * once.
	 */
	@Override
	public void move(double x, double y) {
		if(hit == hitTest.none) return;
		
		if(hit == hitTest.startPoint) {
			hdpt1.move(x, y);
			this.x1 = x; this.y1 = y;	
			line.setStartX(this.x1);
			line.setStartY(this.y1);
		} else if(hit == hitTest.endPoint) {
			hdpt2.move(x, y);
			this.x2 = x; this.y2 = y;	
			line.setEndX(this.x2);
			line.setEndY(this.y2);
		} else if(hit == hitTest.line) {
			// A body drag subtracts the offsets stored at selection, so both ends shift with the
			// mouse: start x1 = 10 and a click at x = 30 give offset 20, and moving the mouse to
			// 50 puts x1 at 30.
			this.x1 = x - this.offsetbase_x1;
			this.y1 = y - this.offsetbase_y1;
			this.x2 = x - this.offsetbase_x2;
			this.y2 = y - this.offsetbase_y2;
			hdpt1.move(this.x1, this.y1);
			hdpt2.move(this.x2, this.y2);	
			line.setStartX(this.x1);
			line.setStartY(this.y1);
			line.setEndX(this.x2);
			line.setEndY(this.y2);			
		}
		
		double deg = AmGlobal.slope2degree(x1, y1, x2, y2); 
		hdpt2.rotate(deg + 90); 	// keep the arrow head aligned with the line
	}
	@Override
	public  void show() {
		this.line.setVisible(true);
		this.hdpt1.show();
		this.hdpt2.show();
	}
	@Override
	public  void hide() {
		this.line.setVisible(false);
		this.hdpt1.hide();
		this.hdpt2.hide();
	}
	
	/**
	 * Only flags the arrow as selected; the look changes on the next updateSelection call.
	 */
	@Override
	public  void select() {			
		selected = true;
	}	
	
	protected double offsetbase_x1 = 0, offsetbase_y1 = 0;
	protected double offsetbase_x2 = 0, offsetbase_y2 = 0;		
	/**
	 * Hit-tests screen point (x, y) in order: start handle, end handle, then the segment within 5
	 * pixels, so where handles overlap the start wins. Returns false with hit cleared when not
	 * attached or nothing is hit.
	 */
	@Override
	public  boolean select(double x, double y) {	
		hit = hitTest.none;
		if(!bAttach) { return false; }	
		
		if(hdpt1.select(x, y)){ 
			hit = hitTest.startPoint;	
			select();
			return true;
		} 

		if(hdpt2.select(x, y)){ 
			hit = hitTest.endPoint;	
			select();
			return true;
		} 	
		
		double gap = 5;	
		if(AmGlobal.IsPointOnLineSegment(x, y, this.x1 , this.y1, this.x2, this.y2, gap)) {
			hit = hitTest.line;
			// Offsets from each end to the click let move keep the click point fixed relative to
			// the arrow while dragging.
			offsetbase_x1 = x - this.x1;
			offsetbase_y1 = y - this.y1;
			offsetbase_x2 = x - this.x2;
			offsetbase_y2 = y - this.y2;	
			select();
			return true;		
		}	

		return false;	
	}
	
	/**
	 * Clearing hit makes later move calls do nothing until the next select(x, y).
	 */
	@Override
	public  void deselect() {
		hit = hitTest.none;
		hdpt1.deselect();
		hdpt2.deselect();			
		selected = false;
	}

	/**
	 * A selected arrow gets a doubled stroke, 2 becoming 4, plus the shared selection effect;
	 * otherwise width and effect are restored. The handles update their own look.
	 */
	@Override
	public  void updateSelection() {	
		if(selected) {
			line.setStrokeWidth(lineWidth*2.0);
			Effect effect = AmGlobal.getSelectionEffect();
			line.setEffect(effect);
		}else {
			line.setStrokeWidth(lineWidth);
			line.setEffect(null);
		}
		hdpt1.updateSelection();	
		hdpt2.updateSelection();	
	}

	/**
	 * Maps the current screen endpoints to source coordinates through the viewport, including its
	 * count of 90-degree rotations; run it after an edit so toJson saves the new position.
	 */
	@Override
	public  void resetSorc(Viewport vp) {		
		Pt s1 = vp.dst2src(x1, y1, vp.getRotate90Count()); 
		Pt s2 = vp.dst2src(x2, y2, vp.getRotate90Count()); 
		sx1 = s1.x; sy1 = s1.y; 
		sx2 = s2.x; sy2 = s2.y;
	}

	/**
	 * Inverse of resetSorc: maps the source points to screen with the viewport's current mapping,
	 * moves line and handles there, and re-aims the end triangle.
	 */
	@Override
	public  void resetDest(Viewport vp, double z) {
		Pt d1 = vp.src2dst(sx1, sy1, vp.getRotate90Count()); 
		Pt d2 = vp.src2dst(sx2, sy2, vp.getRotate90Count()); 
		x1 = d1.x; y1 = d1.y; 
		x2 = d2.x; y2 = d2.y;
		line.setStartX(x1);
		line.setStartY(y1);
		line.setEndX(x2);
		line.setEndY(y2);
		hdpt1.move(x1, y1);
		hdpt2.move(x2, y2);
		double deg = AmGlobal.slope2degree(x1, y1, x2, y2); 
		hdpt2.rotate(deg + 90); // keep the arrow head aligned with the line
	}

	/**
	 * Replaces the dash pattern; its lengths come from lineWidth as it stands at this call, and
	 * SOLID leaves the dash array empty.
	 */
	@Override
	public  void setLineStyle(AM_LINE_STYLE lnstyle) {
		this.lineStyle = lnstyle;
		this.line.getStrokeDashArray().clear();
		if(!lineStyle.equals(AM_LINE_STYLE.SOLID)) {
			this.line.getStrokeDashArray().addAll(AmGlobal.getType2DashArray(lineStyle, lineWidth));
		}		
	}
	@Override
	public  void setLineWidth(double d) {
		this.lineWidth = d;
		this.line.setStrokeWidth(lineWidth);
	}
	/**
	 * Colour goes to the line and both handles so they stay matched.
	 */
	@Override
	public  void setColor(Color c) {	
		this.color = c;
		this.line.setStroke(color);
		this.line.setFill(null);	
		hdpt1.setColor(c);
		hdpt2.setColor(c);		
	}
	/**
	 * Saves style and the source endpoints, not the screen ones, so the arrow can be placed again
	 * under any viewport through resetDest. Colour is JavaFX's Color.toString text, a hex string
	 * with a 0x prefix.
	 */
	@Override
	public JsonObject toJson() {
		JsonObject objData = new JsonObject();
		objData.addProperty("shape", this.getShapeType().toString());
		objData.addProperty("lnstyle", this.getLineStyle().name());
		objData.addProperty("lnwidth", this.getLineWidth());
		objData.addProperty("color", this.getColor().toString());
		
		Pt p1 = this.getSorcPt1();
		objData.addProperty("sx1", p1.x);
		objData.addProperty("sy1", p1.y);
		
		Pt p2 = this.getSorcPt2();
		objData.addProperty("sx2", p2.x);
		objData.addProperty("sy2", p2.y);
		
		return objData;
	}
	/**
	 * Restores a saved arrow; returns false for null data, a missing or unknown shape, or a shape
	 * other than ARROW. Style applies at once, but positions go only to the source points, so
	 * resetDest must follow to place the line on screen.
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
			// caught here, unlike the width below.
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
			// Color.toString writes hex with a 0x prefix, which is turned into the # form that
			// Color.valueOf parses.
			scolor = scolor.replace("0x", "#");
			Color color = Color.valueOf(scolor);
			if(color != null)
				setColor(color);
		}
		// Endpoints are taken only when all four keys are present; otherwise the source points
		// stay as they were.
		if(data.has("sx1")&&data.has("sy1")&&data.has("sx2")&&data.has("sy2")) {
			double x1 = data.get("sx1").getAsDouble();
			double y1 = data.get("sy1").getAsDouble();
			double x2 = data.get("sx2").getAsDouble();
			double y2 = data.get("sy2").getAsDouble();
			setSorcData(x1, y1, x2, y2);
		}
		return true;
	}
}
