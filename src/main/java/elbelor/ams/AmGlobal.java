/*
 * Keeps the drawing state for annotation-with-measurement objects in one shared instance and turns
 * pointer input into finished annotation objects. A drawing runs preCreateObjDrawBeg, then
 * preCreateObjDrawing on each pointer move, then preCreateObjDrawEnd, which checks a minimum size
 * and builds the matching IAmObj. Angles add a second phase through preCreateObjDrawing2 and
 * preCreateObjDrawEnd2. The dashed preview shape, helper lines and label are held in fields and
 * reused, so only one drawing can be in progress at a time. Static helpers supply geometry, dash
 * patterns and a factory, and the load and save methods move AnnMea lists through a server as
 * JSON, through legacy XML files, and out of a little-endian binary annotation file.
 */
package elbelor.ams;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javafx.scene.Node;
import javafx.scene.effect.Effect;
import javafx.scene.effect.Glow;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import elbelor.cmn.Config;
import elbelor.geom.Pt;
import elbelor.geom.Rc;
import elbelor.geom.Sz;
import elbelor.mod.HttpPostMessenger;
import elbelor.mod.HttpsPostMessenger;
import elbelor.mod.IPostMessenger;
import elbelor.util.EtcUtil;
import elbelor.util.JsonUtil;
import elbelor.util.SysUtil;
import elbelor.util.XmlUtil;
import elbelor.vm.ViewportMpr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 *AmGlobal \n
 * 현재 그려지는 AM의 상태를 저장하는 클래스 \n
 * 새로 그려진 직후의 AM을 저장 \n
 * Annotation with Measurement (수치측정 주석)에 관련한 수치를 계산 하는 기능을 수행 \n
 */
public class AmGlobal {
	/**
	 * Shared by the static load and save methods, which log failures at trace, warn or error level
	 * and return a result instead of throwing.
	 */
	protected static Logger log = LoggerFactory.getLogger(AmGlobal.class);

	/**
	 * Created eagerly when the class loads. Because the constructor is protected, other code
	 * reaches this state only through getInstance or a subclass.
	 */
	private static final AmGlobal instance = new AmGlobal();
	/**
	 * W1, W2 and W3 are the only widths getType2DashArray matches exactly; any other width falls
	 * back to the W1 dash patterns.
	 */
	public static final double AM_LINE_W1 = 1.0;
	public static final double AM_LINE_W2 = 3.0;
	public static final double AM_LINE_W3 = 5.0;
	/**
	 * Fractions of the area height that getAmFont multiplies by. The four steps are 1, 2, 3 and 4
	 * times 0.0375.
	 */
	public static final double AM_FONTRATIO1 = 0.0375;
	public static final double AM_FONTRATIO2 = 0.075;
	public static final double AM_FONTRATIO3 = 0.1125;
	public static final double AM_FONTRATIO4 = 0.150;

	/**
	 * Public fields that other code may read directly as well as through the accessors. As
	 * isDrawPolygonDrag shows, bDrawPolygonDrag only matters for the multi-point shapes.
	 */
	public boolean bShowMeasures = true;
	public boolean bDrawPolygonDrag = true;
	/**
	 * Tag copied onto each AmSegmentation when preCreateObjDrawEnd commits a SEGMENTATION shape.
	 */
	protected String strCurrentSegmentationTag = "";

	/**
	 * Instance field initializers run before this body, including templine, the sublines and
	 * preObjDashArr declared further down, so those objects already exist here.
	 */
	protected AmGlobal() {
		// Dash pattern of 1 on and 5 off, shared by every preview node; it gives the dotted look
		// that marks an unfinished shape.
		preObjDashArr.add(1.);
		preObjDashArr.add(5.);

		templine.setFill(null);
		templine.setStrokeWidth(AM_LINE_W1);
		templine.getStrokeDashArray().addAll(preObjDashArr);

		subline1.setFill(null);
		subline1.setStrokeWidth(AM_LINE_W1);
		subline1.getStrokeDashArray().addAll(preObjDashArr);

		subline2.setFill(null);
		subline2.setStrokeWidth(AM_LINE_W1);
		subline2.getStrokeDashArray().addAll(preObjDashArr);

		// The measure label keeps a fixed 13-point size, unlike finished text annotations, whose
		// size comes from getAmFont.
		subtext.setFont(Font.font("Arial", FontWeight.NORMAL, 13.));
	}

	public static AmGlobal getInstance() {
		return instance;
	}

	/**
	 *  enum AM_SHAPE \n
	 *  AM의 도형 종류를 나타낸다 \n
	 */
	public enum AM_SHAPE {
		/**
		 * POINT and TEXT have no preview case in preCreateObjDrawBeg. MAKESURFACE also has no case
		 * in createFactory or saveAms_legacy; in saveAms_legacy it is written with only a shape
		 * attribute.
		 */
		NONE, POINT, LINE, LINE4SEG3D, ARROW, RECT, CIRCLE, ELLIPSE, POLYLINE,
		POLYGON, ANG, TEXT, POLYLINE3D, SEGMENTATION, MAKESURFACE
	}

	/**
	 * enum AM_POINT_STYLE \n
	 * AM의 점의 종류를 나타낸다. \n
	 */
	public enum AM_POINT_STYLE
	{
		/**
		 * Each style pairs a display name, a glyph and a font whose size is set per glyph. NONE
		 * uses a space, and ChangeRandomAmPoint never picks it.
		 */
		NONE("None", ' ', Font.font("Arial", FontWeight.NORMAL, 24)),
		PLUS_SIGN("Plus Sign", '+', Font.font("Arial", FontWeight.NORMAL, 24)),
		MULT_X("Multiplication X" ,'\u2715', Font.font("Arial", FontWeight.NORMAL, 16)),
		HEAVY_VER("Heavy Vertical", '\u2503', Font.font("Arial", FontWeight.NORMAL, 14)),
		BLACK_TRI("Black Triangle", '\u25B2', Font.font("Arial", FontWeight.NORMAL, 14)),
		BLACK_SQUARE("Black Square", '\u25A0', Font.font("Arial", FontWeight.NORMAL, 20)),
		WHITE_SQUARE("White Square", '\u25A1', Font.font("Arial", FontWeight.NORMAL, 22)),
		BLACK_CIRCLE("Black Circle", '\u25CF', Font.font("Arial", FontWeight.NORMAL, 20)),
		WHITE_CIRCLE("White Circle", '\u25CB', Font.font("Arial", FontWeight.NORMAL, 22)),
		;
		private final char symbol;
		private final Font font;

		private final String symbolname;

		AM_POINT_STYLE(String symbolname, char symbol, Font font)
		{
			this.symbolname = symbolname;
			this.symbol = symbol;
			this.font = font;
		}

		public String symbolname() { return symbolname; }
		public char symbol() { return symbol; }
		public Font font() { return font; }
	}

	/**
	 * enum AM_LINE_STYLE \n
	 * AM의 선의 종류를 나타낸다. \n
	 */
	public enum AM_LINE_STYLE
	{
		/**
		 * The two broken styles get their dash patterns from getType2DashArray; SOLID gets an
		 * empty list there.
		 */
		SOLID,
		BROKEN1,
		BROKEN2,
	}

	public boolean isMeasuresVisible() { return bShowMeasures; }
	/**
	 * Shapes made by a single drag always report true, so the flag only changes behaviour for
	 * POLYLINE, POLYGON, POLYLINE3D, SEGMENTATION and the other unlisted values. When this returns
	 * false, tempObjCreate and tempObjDrawing show the dashed templine.
	 */
	public boolean isDrawPolygonDrag() {
		AM_SHAPE shape = getAmShape();
		if ( shape == AM_SHAPE.POINT || shape == AM_SHAPE.LINE ||
			 shape == AM_SHAPE.LINE4SEG3D || shape == AM_SHAPE.ARROW ||
			 shape == AM_SHAPE.RECT || shape == AM_SHAPE.CIRCLE || shape == AM_SHAPE.ELLIPSE ||
			 shape == AM_SHAPE.ANG || shape == AM_SHAPE.TEXT )
			return true;
		else
			return bDrawPolygonDrag;
	}
	public void setMeasuresVisible(boolean v) { bShowMeasures = v; }
	/**
	 * Acts only on an actual change. It removes any templine and any in-progress preview so that a
	 * drawing is not carried across modes.
	 */
	public void setDrawPolygonDrag(boolean v) {
		if (bDrawPolygonDrag != v) { bDrawPolygonDrag = v; tempObjClear(); preCreateObjClear(); }
	}
	public void setCurrentSegmentationTag(String strTag) { strCurrentSegmentationTag = strTag; }
	public String getCurrentSegmentationTag() { return strCurrentSegmentationTag; }

	/**
	 * preCreateObjDrawBeg overwrites this, and preCreateObjDrawing and preCreateObjDrawEnd branch
	 * on it.
	 */
	protected AM_SHAPE amShape = AM_SHAPE.NONE; 			//AM 도형의 종류를 저장
	protected AM_POINT_STYLE amPointStyle = AM_POINT_STYLE.WHITE_SQUARE;	//선의 끝점, 꺾임 점의 종류를 저장한다.
	protected AM_LINE_STYLE amLineStyle = AM_LINE_STYLE.SOLID;	//선의 모양을 저장한다.
	protected double amLineWidth = AM_LINE_W1;				//선의 두께를 저장한다.
	protected Color amColor = Color.CYAN;						//선의 색상을 저장한다.
	/**
	 * Used only for the LINE4SEG3D preview, which keeps this solid color instead of the dashed
	 * amColor stroke.
	 */
	protected Color colorLine4Seg3D = Color.ORANGE;
	protected String amFontFamily="Arial";
	protected FontWeight amFontWeight = FontWeight.NORMAL;
	protected double amTextSizeRatio = AM_FONTRATIO1;
	/**
	 * setAmPointStyle sets this together with the point style, and ChangeRandomAmPoint passes it
	 * through unchanged.
	 */
	protected boolean bRandomPoint = false;

	public AM_SHAPE getAmShape() { return amShape;}
	public AM_POINT_STYLE getAmPointStyle() { return amPointStyle;}
	public AM_LINE_STYLE getAmLineStyle() { return amLineStyle;}
	public double getAmLineWidth() { return amLineWidth;}
	public Color getAmColor() { return amColor;}
	public Color getAmColor4Seg3D() { return colorLine4Seg3D;}
	public String getAmFontFamily() { return amFontFamily;}
	public FontWeight getAmFontWeight() { return amFontWeight;}
	public double getAmTextSizeRatio() { return amTextSizeRatio;}

	/**
	 * Scales the text size with the area height and the zoom, then clamps it to 20 to 60. Example:
	 * areaHeight 800 with ratio 0.0375 gives 30. Zoom 1.5 makes 45, which is kept; zoom 3 makes
	 * 90, clamped to 60; zoom 0.5 makes 15, raised to 20.
	 */
	public Font getAmFont(double areaHeight, double zoomRatio)
	{
		//자식 뷰어 크기에 따라 폰트 크기가 변경되도록 자식 뷰어(또는 세부 영역)와의 비율을 설정한다.
		//용도별로 비율 상수(AM_FONTRATIO#)를 가지는데, 바꾸어서 사용하려면 AM을 감싸는 크기가 바뀔때마다
		//getter, setter 해주어야 한다.
		double txSize = areaHeight * getAmTextSizeRatio();

		String fs = getAmFontFamily();
		FontWeight fw = getAmFontWeight();
		return Font.font(fs, fw, Math.max(20, Math.min(60, txSize * zoomRatio)) );
	}
	public void setAmShape(AM_SHAPE v) { amShape= v;}
	/**
	 * Random mode is only a flag here; the random choice itself is made in ChangeRandomAmPoint.
	 */
	public void setAmPointStyle(AM_POINT_STYLE v, boolean bRandom) { amPointStyle = v; bRandomPoint = bRandom; }
	public boolean IsAmPointRandom() { return bRandomPoint;}
	public void setAmLineStyle(AM_LINE_STYLE v) { amLineStyle = v;}
	public void setAmLineWidth(double v) { amLineWidth = v;}
	public void setAmColor(Color v) { amColor = v;}
	public void setAmFontFamily(String v) { amFontFamily = v;}
	public void setAmFontWeight(FontWeight v) { amFontWeight = v;}
	public void setAmTextSizeRatio(double v) { amTextSizeRatio = v;}

	//======================
	// pre-create obj's
	//======================
	public static final double AM_HANDLE_W = 10;	//각종 핸들의 크기
	public static final double AM_LINE_STROKE_W = 1.;
	/**
	 * Fixed radius in pane pixels for the angle preview arc, independent of how long the reference
	 * lines are.
	 */
	public static final double AM_ARC_RADIUS = 20;
	/**
	 * Pane the preview nodes were added to. preCreateObjDrawBeg sets it and every later step uses
	 * it, so tempObjCreate and preCreateObjClear depend on a begin call having happened first.
	 */
	protected Pane tmpPn = null;
	/**
	 * preCreateObjClear and preCreateObjDrawEnd2 set this back to null. preCreateObjDrawEnd also
	 * clears it for every shape except the angle arc, which must stay for its second phase.
	 */
	protected Shape preCreateObj = null;					///< pre-create 중인 AM 객체
	public Shape getCurPreCreateObj() { return preCreateObj; }
	public boolean isDrawingPreCreateObj() { return (preCreateObj!=null); } 

	/**
	 * Rubber-band line from the last fixed point to the pointer, used only while isDrawPolygonDrag
	 * returns false.
	 */
	protected Line templine = new Line();

	/**
	 * Helper nodes reused across drawings: the two reference lines of an angle and the measure
	 * label. A JavaFX node has a single parent, so they serve one preview at a time and must be
	 * removed before the next begin adds them again.
	 */
	protected Line subline1 = new Line();				
	protected Line subline2 = new Line();
	protected Text subtext = new Text();
	List<Double> preObjDashArr = new ArrayList<>();

	/**
	 * Anchor of the current drag. The rectangle, circle and ellipse previews span the box from
	 * this point to the pointer.
	 */
	protected double tx1 = 0;
	protected double ty1 = 0;

	/**
	 * Starts a preview at (x, y). It records the shape, anchor and pane, adds the shape's node at
	 * zero size, then adds the templine if needed and applies the dashed preview style. POINT,
	 * TEXT, NONE and MAKESURFACE have no case, so no preview node is created for them.
	 */
	public void preCreateObjDrawBeg(AM_SHAPE shape, Pane pn, double x, double y) {
		amShape = shape;
		tx1 = x;
		ty1 = y;
		tmpPn = pn;
		// Set only for LINE4SEG3D, so that the shared dashed style at the end does not override
		// its solid 2-pixel stroke.
		boolean bCreateCustom = false;

		switch (shape) {
			case LINE: {
				Line line = new Line(); pn.getChildren().add(line); line.setStroke(amColor);
				line.setStartX(tx1); line.setStartY(ty1);
				line.setEndX(tx1); line.setEndY(ty1);
				preCreateObj = line;

				// The label is added only when measures are visible; preCreateObjDrawEnd and
				// preCreateObjClear remove it in either case.
				if (isMeasuresVisible())
				{
					pn.getChildren().add(subtext); subtext.setStroke(amColor);
					double x2 = line.getEndX(), y2 = line.getEndY();
					// The end equals the start at this point, so neither comparison holds. The
					// label therefore starts 20 pixels left of and 10 above the anchor, reading
					// 0.0 mm.
					double ox = x2 > x ? 10 : -20, oy = y2 > y ? 20 : -10;
					subtext.setLayoutX(x2 + ox);
					subtext.setLayoutY(y2 + oy);
					subtext.setText("0.0 mm");
				}

				break;
			}

			case LINE4SEG3D: {
				Line line = new Line(); pn.getChildren().add(line);
				line.setStartX(tx1); line.setStartY(ty1);
				line.setEndX(tx1); line.setEndY(ty1);
				bCreateCustom = true;

				line.setStroke(colorLine4Seg3D);
				line.setStrokeWidth(2.);
				// Clearing the dash array keeps this line solid. It is the only preview that skips
				// the shared dotted style.
				line.getStrokeDashArray().clear();
				preCreateObj = line;

				if (isMeasuresVisible())
				{
					pn.getChildren().add(subtext); subtext.setStroke(amColor);
					double x2 = line.getEndX(), y2 = line.getEndY();
					double ox = x2 > x ? 10 : -20, oy = y2 > y ? 20 : -10;
					subtext.setLayoutX(x2 + ox);
					subtext.setLayoutY(y2 + oy);
					subtext.setText("0.0 mm");
				}

				break;
			}
			case ARROW: {
				Line line = new Line(); pn.getChildren().add(line); line.setStroke(amColor);
				line.setStartX(tx1); line.setStartY(ty1);
				line.setEndX(tx1); line.setEndY(ty1);
				preCreateObj = line;
				break;
			}
			case RECT: {
				Rectangle rect = new Rectangle(); pn.getChildren().add(rect); rect.setStroke(amColor);
				rect.setX(tx1);
				rect.setY(ty1);
				rect.setWidth(0);
				rect.setHeight(0);
				preCreateObj = rect;
				break;
			}
			case CIRCLE: {
				Circle ccl = new Circle(); pn.getChildren().add(ccl); ccl.setStroke(amColor);
				ccl.setCenterX(tx1); ccl.setCenterY(ty1); ccl.setRadius(0);
				preCreateObj = ccl;
				break;
			}
			case ELLIPSE: {
				Ellipse ells = new Ellipse(); pn.getChildren().add(ells); ells.setStroke(amColor);
				ells.setCenterX(tx1); ells.setCenterY(ty1);
				ells.setRadiusX(0); ells.setRadiusY(0);
				preCreateObj = ells;
				break;
			}
			case POLYLINE: {
				Polyline polyl = new Polyline(); pn.getChildren().add(polyl); polyl.setStroke(amColor);
				preCreateObj = polyl;
				// Polylines and polygons start with the anchor as their first vertex, and each
				// later move appends one more.
				polyl.getPoints().addAll(x, y);
				break;
			}
			case POLYGON: {
				Polygon polyg = new Polygon(); pn.getChildren().add(polyg); polyg.setStroke(amColor);
				preCreateObj = polyg;
				polyg.getPoints().addAll(x, y);
				break;
			}
			// The angle starts as a zero-length arc of fixed radius with two reference lines
			// collapsed onto the anchor. drawTmpArc1 then stretches both lines together, and the
			// second phase swings only subline2.
			case ANG: {
				Arc arc = new Arc(); pn.getChildren().add(arc); arc.setStroke(amColor);
				arc.setCenterX(tx1); arc.setCenterY(ty1);
				arc.setStartAngle(0); arc.setLength(0);
				arc.setRadiusX(AM_ARC_RADIUS); arc.setRadiusY(AM_ARC_RADIUS);
				preCreateObj = arc;

				//각도 기준선을 그려준다. 다만 pre-create obj 는 아니다.
				pn.getChildren().add(subline1); subline1.setStroke(amColor);
				subline1.setStartX(tx1); subline1.setStartY(ty1);
				subline1.setEndX(tx1); subline1.setEndY(ty1);

				pn.getChildren().add(subline2); subline2.setStroke(amColor);
				subline2.setStartX(tx1); subline2.setStartY(ty1);
				subline2.setEndX(tx1); subline2.setEndY(ty1);

				// Unlike the line cases, the label is added to the pane whether or not measures
				// are shown; it is positioned and given text only when they are visible.
				pn.getChildren().add(subtext); subtext.setStroke(amColor);
				if (isMeasuresVisible()) {
					subtext.setLayoutX(tx1 + 10);
					subtext.setLayoutY(ty1 + 20);
					subtext.setText("0 °");
				}

				break;
			}
			case POLYLINE3D: {
				Polyline polyl = new Polyline(); pn.getChildren().add(polyl); polyl.setStroke(amColor);
				preCreateObj = polyl;
				polyl.getPoints().addAll(x, y);
				break;
			}
			case SEGMENTATION: {
				Polygon polyg = new Polygon(); pn.getChildren().add(polyg); polyg.setStroke(amColor);
				preCreateObj = polyg;
				polyg.getPoints().addAll(x, y);
				break;
			}
		}

		// Runs after the switch because tempObjCreate reads tmpPn and amShape, both set above.
		tempObjCreate(x, y);

		// Shared preview look of no fill, a 1-pixel stroke and the 1-5 dash pattern, applied once
		// the node exists.
		if (preCreateObj != null && !bCreateCustom ) {
			preCreateObj.setFill(null);
			preCreateObj.setStrokeWidth(AM_LINE_W1);
			preCreateObj.getStrokeDashArray().addAll(preObjDashArr);
		}
	}

	/**
	 * Routes each pointer move to the updater for the current shape, and does nothing once the
	 * preview has been cleared. Only the line, arrow and circle updaters receive the scale values,
	 * and of those only drawTmpLine turns them into a measure.
	 */
	public void preCreateObjDrawing(double x, double y,
			double zoomRate, double pixelSpaceScale, double aspectRatio) {
		if (preCreateObj != null) {
			switch (amShape) {
				case LINE: {
					drawTmpLine(x, y, zoomRate, pixelSpaceScale, aspectRatio);
					break;
				}
				case LINE4SEG3D: {
					drawTmpLine(x, y, zoomRate, pixelSpaceScale, aspectRatio);
					break;
				}
				case ARROW: {
					drawTmpLine(x, y, zoomRate, pixelSpaceScale, aspectRatio);
					break;
				}
				case RECT: {
					drawTmpRect(x, y);
					break;
				}
				case CIRCLE: {
					drawTmpCircle(x, y, zoomRate, pixelSpaceScale, aspectRatio);
					break;
				}
				case ELLIPSE: {
					drawTmpEllipse(x, y);
					break;
				}
				case POLYLINE: {
					drawTmpPolyline(x, y);
					break;
				}
				case POLYGON: {
					drawTmpPolygon(x, y);
					break;
				}
				// In the first angle phase the pointer drags the common end of both reference
				// lines. drawTmpArc2 is reached only through preCreateObjDrawing2.
				case ANG: {
					drawTmpArc1(x, y);
					break;
				}
				case POLYLINE3D: {
					drawTmpPolyline(x, y);
					break;
				}
				case SEGMENTATION: {
					drawTmpPolygon(x, y);
					break;
				}
			}
		}
	}

	//==========================
	// templine drawing
	//==========================
	public void tempObjCreate(double x, double y) {
		// The rubber-band line is added once and afterwards only moved; the contains check
		// prevents a second add of the same node.
		if ( isDrawPolygonDrag() == false ) {
			if ( tmpPn.getChildren().contains(templine) == false ) {
				tmpPn.getChildren().add(templine);
				templine.setStroke(amColor);
			}
			templine.setStartX(x);
			templine.setStartY(y);
			templine.setEndX(x);
			templine.setEndY(y);
		}
	}

	/**
	 * Moves only the free end; the start stays on the point given to tempObjCreate.
	 */
	public void tempObjDrawing(double x, double y) {
		if ( isDrawPolygonDrag() == false ) {
			templine.setEndX(x);
			templine.setEndY(y);
		}
	}

	/**
	 * Does nothing while drag mode is on or before any pane has been recorded.
	 */
	public void tempObjClear() {
		if ( isDrawPolygonDrag() == false ) {
			if ( tmpPn != null ) {
				if ( tmpPn.getChildren().contains(templine) ) {
					tmpPn.getChildren().remove(templine);
				}
			}
		}
	}

	/**
	 * Moves the line end to the pointer and, when measures are shown, relabels the line with its
	 * scaled length from the start. Example: start (0, 0), pointer (30, 40), aspect 1, zoom 2 and
	 * scale 0.5 give 50 / 2 * 0.5, shown as 12.50 mm.
	 */
	protected void drawTmpLine(double x, double y, double zoomRate, double pixelSpaceScale, double aspectRatio) {
		if (preCreateObj instanceof Line) {
			Line line = (Line) preCreateObj;
			line.setEndX(x);
			line.setEndY(y);

			if (isMeasuresVisible())
			{
				//measure text resides next to the end point.
				final double x1 = line.getStartX(), y1 = line.getStartY();
				double x2 = line.getEndX(), y2 = line.getEndY();
				// x2 was just set to x, so both comparisons are false and the label sits 20 pixels
				// left of and 10 above the pointer.
				double ox = x2 > x ? 10 : -20, oy = y2 > y ? 20 : -10;
				subtext.setLayoutX(x2 + ox);
				subtext.setLayoutY(y2 + oy);

				double dim = scaledDistance(x1, y1, x, y, zoomRate, pixelSpaceScale, aspectRatio);
				subtext.setText(String.format("%.02f mm", dim));
			}
		}
	}

	/**
	 * Goes through get2pointToRc so that dragging up or left still gives a positive width and
	 * height.
	 */
	protected void drawTmpRect(double x, double y) {
		if (preCreateObj instanceof Rectangle) {
			Rectangle rect = (Rectangle) preCreateObj;
			Rc rc = AmGlobal.get2pointToRc(tx1, ty1, x, y);
			rect.setX(rc.x);
			rect.setY(rc.y);
			rect.setWidth(rc.w);
			rect.setHeight(rc.h);
		}
	}

	/**
	 * Draws the largest circle that fits the drag box, centered in it. Example: anchor (0, 0) and
	 * pointer (40, 20) give center (20, 10) and radius min(20, 10) = 10. The scale arguments are
	 * not used here.
	 */
	protected void drawTmpCircle(double x, double y, double zoomRate, double pixelSpaceScale, double aspectRatio) {
		if (preCreateObj instanceof Circle) {
			Circle ccl = (Circle) preCreateObj;
			double rhor = Math.abs(x - tx1);
			double rver = Math.abs(y - ty1);
			double sx = Math.min(tx1, x);
			double sy = Math.min(ty1, y);
			ccl.setCenterX(sx + rhor/2);
			ccl.setCenterY(sy + rver/2);
			ccl.setRadius(Math.min(rhor/2, rver/2));
		}
	}

	/**
	 * Uses the same box as drawTmpCircle, but the radii follow both sides. Example: anchor (0, 0)
	 * and pointer (40, 20) give center (20, 10) with radii 20 and 10.
	 */
	protected void drawTmpEllipse(double x, double y) {
		if ( preCreateObj instanceof Ellipse ) {
			Ellipse ells = (Ellipse) preCreateObj;
			double rhor = Math.abs(x - tx1);
			double rver = Math.abs(y - ty1);
			double sx = Math.min(tx1, x);
			double sy = Math.min(ty1, y);
			ells.setCenterX(sx + rhor/2);
			ells.setCenterY(sy + rver/2);
			ells.setRadiusX(rhor/2); ells.setRadiusY(rver/2);
		}
	}

	/**
	 * First angle phase. Both reference lines share their start and end, so they overlap until
	 * preCreateObjDrawEnd fixes subline1. The label is moved, but its text stays as set at begin.
	 */
	protected void drawTmpArc1(final double x, final double y) {
		if ( preCreateObj != null ) {
			if (preCreateObj instanceof Arc) {
				subline1.setEndX(x); subline1.setEndY(y);
				subline2.setEndX(x); subline2.setEndY(y);
				
				double x21 = subline2.getStartX(), y21 = subline2.getStartY();
				double x22 = subline2.getEndX(), y22 = subline2.getEndY();
				// The label goes 10 pixels right when the start lies right of the end, otherwise
				// 20 left. It goes 20 below when the start lies below the end, otherwise 10 above.
				double ox = x21 > x22 ? 10 : -20, oy = y21 > y22 ? 20 : -10;
				subtext.setLayoutX(x21 + ox);
				subtext.setLayoutY(y21 + oy);
			}
		}
	}

	/**
	 * Second angle phase. It swings subline2 to the pointer and sets the arc length to the signed
	 * angle from subline1 to subline2. Y values are negated before slope2degree because screen y
	 * grows downward, so the degrees follow the counterclockwise convention that Arc angles use.
	 */
	protected void drawTmpArc2(final double x, final double y) {
		if ( preCreateObj != null ) {
			if (preCreateObj instanceof Arc) {
				subline2.setEndX(x); subline2.setEndY(y);

				double x11 = subline1.getStartX(), y11 = subline1.getStartY();
				double x12 = subline1.getEndX(), y12 = subline1.getEndY();
				double deg1 = slope2degree(x11, -y11, x12, -y12);

				double x21 = subline2.getStartX(), y21 = subline2.getStartY();
				double x22 = subline2.getEndX(), y22 = subline2.getEndY();
				double deg2 = slope2degree(x21, -y21, x22, -y22);

				Arc arc = (Arc) preCreateObj;
				double deg = 0.;
				//두 선분 사이의 각 중 작은 쪽을 택하도록, 필요하면 360 - deg 로 반대로 바꾸어준다.
				double degCandi1 = deg2 - deg1, degCandi2 = 360. - Math.abs(degCandi1);
				if (Math.abs(degCandi1) < degCandi2)
					deg = degCandi1;
				else
					deg = degCandi2 * (degCandi1 / Math.abs(degCandi1) * -1.);

				arc.setLength(deg);

				if (isMeasuresVisible())
				{
					double ox = x21 > x22 ? 10 : -20, oy = y21 > y22 ? 20 : -10;
					subtext.setLayoutX(x21 + ox);
					subtext.setLayoutY(y21 + oy);
					// The label shows the rounded magnitude, so both turning directions read the
					// same.
					subtext.setText(String.format("%d °", Math.abs(Math.round(deg))));
				}
			}
		}
	}

	/**
	 * Appends one vertex per pointer move, so vertex density follows how often move events arrive.
	 */
	protected void drawTmpPolyline(final double x, final double y) {
		if ( preCreateObj != null ) {
			if (preCreateObj instanceof Polyline) {
				Polyline polyl = (Polyline) preCreateObj;
				polyl.getPoints().addAll(x, y);
			}
		}
	}

	protected void drawTmpPolygon(final double x, final double y) {
		if ( preCreateObj != null ) {
			if (preCreateObj instanceof Polygon) {
				Polygon polyg = (Polygon) preCreateObj;
				polyg.getPoints().addAll(x, y);
			}
		}
	}

	/**
	 * Ends the drag. A preview below the minimum size is discarded and null is returned. Otherwise
	 * the matching annotation is built from the preview's pane coordinates, attached to opn, and
	 * the preview is cleared. Angles differ: the first call only fixes the arc and returns null,
	 * leaving the preview for preCreateObjDrawing2 and preCreateObjDrawEnd2.
	 */
	public IAmObj preCreateObjDrawEnd(Pane opn, double zoomRate, double pixelSpaceScale,
			double aspectRatio, double stackedImagePos) {
		IAmObj amo = null;

		if ( preCreateObj != null ) {
			if ( preCreateObj instanceof Arc ) {
				double x11 = subline1.getStartX();
				double y11 = subline1.getStartY();
				double x12 = subline1.getEndX();
				double y12 = subline1.getEndY();
				double dist = AmGlobal.scaledDistance(x11, y11, x12, y12, zoomRate, pixelSpaceScale, aspectRatio);
				// The limit of 10 is in scaled units from scaledDistance, not in pixels.
				if ( dist < 10. ) {
					preCreateObjClear();	//너무 적은 거리이면 arc 를 생성하지 않는다.
					return amo;
				}

				Arc arc = (Arc) preCreateObj;
				// The center and the start of subline2 are pinned to the start of subline1, and
				// the arc begins along subline1's direction with zero length.
				arc.setCenterX(x11); arc.setCenterY(y11);
				subline2.setStartX(x11); subline2.setStartY(y11);
				double deg = slope2degree(x11, -y11, x12, -y12);
				arc.setStartAngle(deg); arc.setLength(0.);
			}
			else {
				if ( preCreateObj instanceof Line ) {
					Line line = (Line) preCreateObj;
					double x1 = line.getStartX();
					double y1 = line.getStartY();
					double x2 = line.getEndX();
					double y2 = line.getEndY();
					double dist = AmGlobal.scaledDistance(x1, y1, x2, y2, zoomRate, pixelSpaceScale, aspectRatio);
					// The limit of 3 is in scaled units. With zoom 2, scale 0.5 and aspect 1, a
					// line needs at least 12 pixels to be kept.
					if ( dist < 3. ) {
						preCreateObjClear();	//너무 짧으면 그리지 않는다.
						return amo;
					}

					// All three of these previews are Line nodes, so the current shape decides
					// which class is built.
					if (amShape.equals(AM_SHAPE.ARROW)) {
						//화살표인 경우
						AmArrow amArrow = new AmArrow();
						amArrow.attach(opn, x1, y1, x2, y2);
						amo = amArrow;
					}
					else if (amShape.equals(AM_SHAPE.LINE4SEG3D)) {
						AmLine4Seg3D amLine= new AmLine4Seg3D(true);
						amLine.setZoomRate(zoomRate);
						amLine.setPixelSpaceScale(pixelSpaceScale);
						amLine.setAspectRatio(aspectRatio);
						amLine.attach(opn, x1, y1, x2, y2);
						amo = amLine;
					}
					else {
						//선
						AmLine amLine= new AmLine();
						amLine.setZoomRate(zoomRate);
						amLine.setPixelSpaceScale(pixelSpaceScale);
						amLine.setAspectRatio(aspectRatio);
						amLine.attach(opn, x1, y1, x2, y2);
						amo = amLine;
					}

					// The loop stops right after the removal, so the children list is not iterated
					// again after it changed.
					for (Node node : tmpPn.getChildren()) {
						if (node.equals(subtext)) {
							tmpPn.getChildren().remove(subtext);
							break;
						}
					}
				}
				else if ( preCreateObj instanceof Rectangle ) {
					Rectangle rect = (Rectangle) preCreateObj;
					double x = rect.getX();
					double y = rect.getY();
					double w = rect.getWidth();
					double h = rect.getHeight();
					// Unlike the line check, these limits are in pane pixels with no scale
					// applied.
					if (w < 3. || h < 3.) {
						preCreateObjClear();
						return amo;
					}

					AmRect amRect = new AmRect();
					amRect.attach(opn, x, y, w, h);
					amo = amRect;
				}
				else if ( preCreateObj instanceof Circle ) {
					Circle ccl = (Circle) preCreateObj;
					double cx = ccl.getCenterX();
					double cy = ccl.getCenterY();
					double r = ccl.getRadius();
					if (r < 3.) {
						preCreateObjClear();
						return amo;
					}

					AmCircle amCircle = new AmCircle();
					amCircle.attach(opn, cx, cy, r);
					amo = amCircle;
				}
				else if ( preCreateObj instanceof Ellipse ) {
					Ellipse ells = (Ellipse) preCreateObj;
					double cx = ells.getCenterX();
					double cy = ells.getCenterY();
					double rx = ells.getRadiusX();
					double ry = ells.getRadiusY();
					if ( rx < 3. || ry < 3. ) {
						preCreateObjClear();
						return amo;
					}

					AmEllipse amElls = new AmEllipse();
					amElls.attach(opn, cx, cy, rx, ry);
					amo = amElls;
				}
				else if ( preCreateObj instanceof Polyline ) {
					Polyline polyl = (Polyline) preCreateObj;
					List<Double> ps = polyl.getPoints();
					int t = ps.size();						//점이 4개보다 많을 때만 AM 객체를 만든다.
					// Points are stored as x, y pairs, so more than 8 numbers means at least 5
					// vertices. A shorter path returns null but is still cleared below.
					if (t > 8) {
						if ( getAmShape() == AM_SHAPE.POLYLINE3D ) {
							AmPolyline3D amPolyl3d = new AmPolyline3D();
							// POLYLINE3D is the only use of the stackedImagePos argument.
							amPolyl3d.attach(opn, stackedImagePos, ps);
							amo = amPolyl3d;
						}
						else {
							AmPolyline amPolyl = new AmPolyline();
							amPolyl.attach(opn, ps);
							amo = amPolyl;
						}
					}
				}
				else if ( preCreateObj instanceof Polygon ) {
					Polygon polyg = (Polygon) preCreateObj;
					List<Double> ps = polyg.getPoints();
					int t = ps.size();						//점이 4개보다 많을 때만 AM 객체를 만든다.
					if ( t > 8 ) {
						if ( getAmShape() == AM_SHAPE.SEGMENTATION ) {
							AmSegmentation amSegment = new AmSegmentation();
							// The tag that is current at commit time is stored on the new
							// segmentation.
							amSegment.setTag( getCurrentSegmentationTag() );
							amSegment.attach(opn, ps);
							amo = amSegment;
						}
						else {
							AmPolygon amPolyg = new AmPolygon();
							amPolyg.attach(opn, ps);
							amo = amPolyg;
						}
					}
				}

				// Reached for every shape except the angle arc, including polylines and polygons
				// too short to keep.
				preCreateObjClear();
			}
		}

		return amo;
	}

	/**
	 * Second-phase moves are ignored unless an angle preview is active.
	 */
	public void preCreateObjDrawing2(final double x, final double y) {
		if (preCreateObj != null && preCreateObj instanceof Arc)
			drawTmpArc2(x, y);
	}

	/**
	 * Commits the angle from the arc center and the ends of both reference lines. The AmArc is
	 * attached to the preview pane itself, and the helper nodes are removed here directly rather
	 * than through preCreateObjClear.
	 */
	public IAmObj preCreateObjDrawEnd2() {
		IAmObj amo = null;

		if (preCreateObj != null && tmpPn != null) {
			if (preCreateObj instanceof Arc) {
				Arc arc = (Arc) preCreateObj;
				double cx = arc.getCenterX();
				double cy = arc.getCenterY();
				double x12 = subline1.getEndX();
				double y12 = subline1.getEndY();
				double x22 = subline2.getEndX();
				double y22 = subline2.getEndY();

				AmArc amArc = new AmArc();
				amArc.attach(tmpPn, cx, cy, x12, y12, x22, y22);
				amo = amArc;
			}

			tmpPn.getChildren().remove(preCreateObj);
			tmpPn.getChildren().remove(subline1);
			tmpPn.getChildren().remove(subline2);
			tmpPn.getChildren().remove(subtext);
			preCreateObj = null;
		}

		return amo;
	}

	public void preCreateObjClear() {
		// The null check also guards tmpPn, which the same begin call sets together with
		// preCreateObj.
		if ( preCreateObj != null ) {
			// preCreateObj 도 제거해 주어야 다시 새로 object 를 만들 수 있다.
			tmpPn.getChildren().remove(subline1);
			tmpPn.getChildren().remove(subline2);
			tmpPn.getChildren().remove(subtext);
			tmpPn.getChildren().remove(preCreateObj);
			preCreateObj = null;
		}
	}

	/**
	 * Picks a point style at random, preferring styles that no POINT object in am already uses. It
	 * returns false when the current style is NONE or when the draw lands on the current style,
	 * and true after it has switched.
	 */
	public boolean ChangeRandomAmPoint(AnnMea am) {
		if ( getAmPointStyle() == AM_POINT_STYLE.NONE ) return false;
		List<AM_POINT_STYLE> pointStyles = new ArrayList<AM_POINT_STYLE>(EnumSet.allOf(AM_POINT_STYLE.class));
		if (pointStyles.contains(AM_POINT_STYLE.NONE)) pointStyles.remove(AM_POINT_STYLE.NONE);
		if ( am != null ) {
			for (IAmObj amo : am.getAmObjs()) {
				if (amo.getShapeType() != AM_SHAPE.POINT) continue;
				AmPoint amp = (AmPoint) amo;
				if (amp == null) continue;
				// Each style in use is removed from the pool. Once all eight non-NONE styles are
				// used, the pool refills and removal continues with the remaining points. Example:
				// nine points covering all eight styles refill after the eighth, and the ninth
				// removes one more, leaving seven.
				if (pointStyles.contains(amp.getPointStyle())) pointStyles.remove(amp.getPointStyle());
				if (pointStyles.isEmpty()) {
					pointStyles.addAll(new ArrayList<AM_POINT_STYLE>(EnumSet.allOf(AM_POINT_STYLE.class)));
					if (pointStyles.contains(AM_POINT_STYLE.NONE)) pointStyles.remove(AM_POINT_STYLE.NONE);
				}
			}
		}
		if ( pointStyles.isEmpty() ) return false;
		Random rand = new Random();
		int randomIndex = rand.nextInt(pointStyles.size());
		AM_POINT_STYLE selectedPStyle = pointStyles.get(randomIndex);
		// Callers see true only for an actual switch; repeating the current style changes nothing.
		if ( selectedPStyle == getAmPointStyle() ) return false;
		setAmPointStyle(selectedPStyle, IsAmPointRandom());
		return true;
	}

	//----------------------------------------------------------------------------------
	// factory
	//----------------------------------------------------------------------------------
	public static IAmObj createFactory(AM_SHAPE shape) {
		// Returns a new, empty object for the shape, while NONE and MAKESURFACE fall through to
		// null. LINE4SEG3D is built with the same true argument used when a drawn line is
		// committed.
		switch (shape) {
			case POINT:	return new AmPoint();
			case LINE:	return new AmLine();
			case LINE4SEG3D: return new AmLine4Seg3D(true);
			case ARROW:	return new AmArrow();
			case RECT:	return new AmRect();
			case CIRCLE:	return new AmCircle();
			case ELLIPSE:	return new AmEllipse();
			case POLYLINE:	return new AmPolyline();
			case POLYGON:	return new AmPolygon();
			case ANG:	return new AmArc();
			case TEXT:	return new AmText();
			case POLYLINE3D:	return new AmPolyline3D();
			case SEGMENTATION:	return new AmSegmentation();
		}

		return null;
	}

	//----------------------------------------------------------------------------------
	// util functions.
	//----------------------------------------------------------------------------------
	public static Effect getSelectionEffect() {
		// Builds a new Glow on each call, so nodes do not share one effect object. 0.9 is near the
		// top of the glow's 0-to-1 level range.
		final Glow glow = new Glow();
		glow.setLevel(0.9);

		return glow;
	}

	/**
	 * Width and height of the bounding box of the polygon's points, read as alternating x and y
	 * values. Example: points (0,0), (10,5) and (4,20) give 10 by 20. With no points the sentinels
	 * remain and both sizes come out as negative infinity.
	 */
	public static Sz getPolygonSize(Polygon poly) {
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

		boolean bOdd = false;
		List<Double> pts = poly.getPoints();
		for (Double d : pts) {
			if (!bOdd) {
				minX = Math.min(minX, d);
				maxX = Math.max(maxX, d);
				bOdd = true;
			} else {
				minY = Math.min(minY, d);
				maxY = Math.max(maxY, d);
				bOdd = false;
			}
		}
		double w = maxX - minX;
		double h = maxY - minY;

		return new Sz(w, h);
	}

	/**
	 * Returns the dash on and off lengths for the broken styles, longer for wider lines. SOLID
	 * matches no case and gets an empty list, which means a solid stroke. Widths are compared
	 * exactly, so a width such as 2.0 uses the W1 patterns. Example: W2 with BROKEN2 gives 12, 6.
	 */
	public static List<Double> getType2DashArray(AM_LINE_STYLE style, double lineWidth) {
		List<Double> dashArr = new ArrayList<Double>();

		if (lineWidth == AM_LINE_W1) {
			switch (style) {
				case BROKEN1: dashArr.add(2.); dashArr.add(4.); break;
				case BROKEN2: dashArr.add(6.); dashArr.add(3.); break;
			}
		}
		else if (lineWidth == AM_LINE_W2) {
			switch (style) {
			case BROKEN1: dashArr.add(2.); dashArr.add(8.); break;
			case BROKEN2: dashArr.add(12.); dashArr.add(6.); break;
		}
		}
		else if (lineWidth == AM_LINE_W3) {
			switch (style) {
			case BROKEN1: dashArr.add(2.); dashArr.add(12.); break;
			case BROKEN2: dashArr.add(24.); dashArr.add(12.); break;
		}
		}
		else {
			switch (style) {
				case BROKEN1: dashArr.add(2.); dashArr.add(4.); break;
				case BROKEN2: dashArr.add(6.); dashArr.add(3.); break;
			}
		}

		return dashArr;
	}

	public static Pt lineIntersection(Pt pt11, Pt pt12, Pt pt21, Pt pt22) {
		Pt pt = null;

		double nu = (pt11.y * pt12.x + pt21.x * pt12.y - pt11.x * pt12.y - pt21.y * pt12.x);
		double de = (pt22.y * pt12.x - pt22.x * pt12.y);
		double d = nu / de;

		pt = new Pt(pt11.x + d * pt12.x, pt11.y + d * pt12.y);

		return pt;
	}

	public static double slope2degree(double slope) {
		double radian = Math.sqrt(slope);
		return Math.toDegrees(radian);
	}

	/**
	 * Direction of the vector from (x1, y1) to (x2, y2) in degrees between -180 and 180, computed
	 * with atan2. Example: (0, 0) to (1, 1) gives 45. Callers negate y to use screen coordinates.
	 */
	public static double slope2degree(double x1, double y1, double x2, double y2) {
		return Math.toDegrees(Math.atan2(y2 - y1, x2 - x1)); }

	public static double Distance(double x1, double y1, double x2, double y2) { return Math.sqrt(DistanceSquare(x1, y1, x2, y2)); }

	/**
	 * Kept separate so that comparisons can skip the square root.
	 */
	public static double DistanceSquare(double x1, double y1, double x2, double y2) {
		return Math.pow(Math.abs(x2 - x1), 2) + Math.pow(Math.abs(y2 - y1), 2);
	}

	/**
	 * Compares squared values, so the gap is squared instead of taking a root. Example: gap 3
	 * accepts points whose squared distance to the segment is at most 9.
	 */
	public static boolean IsPointOnLineSegment(double x, double y, double x1, double y1, double x2, double y2, double gap) {
		double d = DistanceSquareToLineSegment(x, y, x1, y1, x2, y2); 
		gap = Math.pow(gap, 2);
		return d <= gap;
	}

	public static double DistanceToLineSegment(double x, double y, double x1, double y1, double x2, double y2) {
		return Math.sqrt(DistanceSquareToLineSegment(x, y, x1, y1, x2, y2));
	}

	/**
	 * Projects the point onto the segment with parameter t and clamps t to the ends. Example:
	 * point (5, 5) on segment (0, 0) to (10, 0) gives t = 0.5, nearest point (5, 0) and result 25.
	 * Point (-3, 4) gives t below 0 and the squared distance to (0, 0), also 25. A zero-length
	 * segment returns the squared distance to its one point.
	 */
	public static double DistanceSquareToLineSegment(double x, double y, double x1, double y1, double x2, double y2) {
		double t, d, d1, d2; 
		d1 = (x1 - x2); d2 = (y1 - y2); d = d1 * d1 + d2 * d2;

		if ( d <= 0. ) { return DistanceSquare(x, y, x1, y1); }
		t = ((x - x1) * (x2 - x1) + (y - y1) * (y2 - y1)) / DistanceSquare(x1, y1, x2, y2);
		if (t < 0.) { return DistanceSquare(x, y, x1, y1); }
		if (t > 1.) { return DistanceSquare(x, y, x2, y2); }
		return DistanceSquare(x, y, x1 + t * (x2 - x1), y1 + t * (y2 - y1));
	}
	
	/**
	 * Converts a pane distance to measured units. The x difference is stretched by aspectRatio,
	 * the length is divided by zoomRate and then multiplied by pixelSpaceScale. A zoomRate of 0
	 * gives infinity, or NaN for equal points.
	 */
	public static double scaledDistance(double x1, double y1, double x2, double y2, double zoomRate,
			double pixelSpaceScale, double aspectRatio) {
		return Math.sqrt( Math.pow(Math.abs(x2 * aspectRatio - x1 * aspectRatio), 2) +
				Math.pow(Math.abs(y2 - y1), 2) ) / zoomRate * pixelSpaceScale;
	}

	/**
	 * get2pointToRc \n
	 *  함수명 : get2pointToRc \n
	 * 입력 : 두 개의 좌표 (x1, y1), (x2, y2) \n
	 * 반환값 : 사각형(x1, y1, w, h) \n
	 * 가장 작은 좌표를 기준으로 사각형을 만들어 반환. \n
	 */
	public static Rc get2pointToRc(double x1, double y1, double x2, double y2) {
		double x = x1;
		double y = y1;
		// Example: (10, 20) and (4, 30) give x 4, y 20, w 6 and h 10.
		double w = Math.abs(x2 - x1);
		double h = Math.abs(y2 - y1);
		if (x1 > x2)
			x = x2;
		if (y1 > y2)
			y = y2;

		return new Rc(x, y, w, h);
	}

	//---------------------------------------------------------------------------------------
	// load & save
	//---------------------------------------------------------------------------------------
	public static boolean saveAms(String sessionid, List<AnnMea> ams) {
		// Header values come from the first element only, so the list must be non-empty and is
		// treated as one study and one worklist.
		String wkl = ams.get(0).getWkl();
		String stdinstuid = ams.get(0).getStdinstuid();
		JsonObject jsoData = toJson(ams);
		// The scheme of the configured server address picks the transport. Any scheme other than
		// http or https fails without sending anything.
		String strUrl = Config.getInstance().convertUrl(Config.getInstance().getString("common/server/Login_Report/connect", "http://203.0.113.10:7393"));
		IPostMessenger _iPostReport = null;
		if (strUrl.startsWith("http:"))
			_iPostReport = new HttpPostMessenger(strUrl, "/v1/annotation/save-annotation");
		else if (strUrl.startsWith("https:"))
			_iPostReport = new HttpsPostMessenger(strUrl, "/v1/annotation/save-annotation");
		else {
			log.trace("saveAms failed. Login_Report server url is neither http nor https");
			return false;
		}

		//jsoData에 추가정보 추가
		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", sessionid);
		jsonReq.addProperty("StudyInstanceUID", stdinstuid);
		jsonReq.addProperty("worklist", wkl);
		// Only the Image array of the toJson result is forwarded; the study and worklist values
		// added above stand in for its own fields.
		if (jsoData != null && jsoData.has("Image"))
			jsonReq.add("Image", jsoData.get("Image"));

		// Success needs a result field whose string is true in any letter case. Anything else,
		// including a missing field, returns false.
		JsonObject jsonResp = JsonUtil.jse2json_array_or_object(_iPostReport.requestPost(jsonReq));
		if (jsonResp == null) { log.trace("saveAms failed. response is null"); return false; }
		else if ( jsonResp.has("result") && jsonResp.get("result").getAsString().equalsIgnoreCase("true") ) return true;
		else { log.trace("saveAms failed. response result value is false"); return false; }
	}

	/**
	 * Writes one study's annotations as XML: an AnnMeaList root holding the study UID and
	 * worklist, one AnnMea per entry with srn, iin and the plane ordinal, and one AmObj per shape
	 * with style attributes and source coordinates to two decimals. Returns false for an empty
	 * list, and otherwise whatever XmlUtil.xmlSave returns.
	 */
	public static boolean saveAms_legacy(List<AnnMea> ams, String savedir) {
		if (ams.isEmpty()) return false;
		File amd = new File(savedir);
		if (!amd.exists()) amd.mkdirs();

		String wkl = ams.get(0).getWkl();
		String stdinstuid = ams.get(0).getStdinstuid();

		Document doc = XmlUtil.xmlCreate();	//선언
		Element root = doc.createElement("AnnMeaList");	//root 선언
		doc.appendChild(root);

		root.setAttribute("stdinstuid", stdinstuid);
		root.setAttribute("worklist", wkl);
		// Entries are written in list order, and the objects inside each one in the order
		// getAmObjs returns them.
		for (AnnMea am : ams) {
			int srn = am.getSrn();
			int iin = am.getIin();
			ViewportMpr.MPRPLANE pln = am.getPln();

			//<AnnMea> elment 생성
			Element eam = doc.createElement("AnnMea");
			eam.setAttribute("srn", Integer.toString(srn));
			eam.setAttribute("iin", Integer.toString(iin));
			// The plane is stored by ordinal and loadAms_legacy_imp indexes MPRPLANE.values() with
			// it, so reordering that enum changes how saved files load.
			eam.setAttribute("pln", Integer.toString(pln.ordinal()));
			for (IAmObj amo : am.getAmObjs()) {
				//iview annotation 인 경우에는 skip
				if (amo.fromIView()) continue;
				else if (amo.getShapeType() == AM_SHAPE.POLYLINE3D 
						&& ((AmPolyline3D) amo).getSorcPoints().size() == 0) continue;

				Element eamo = doc.createElement("AmObj");
				AM_SHAPE shape = amo.getShapeType();
				eamo.setAttribute("shape", shape.name());

				switch (shape)
				{
					case POINT: {
						AmPoint ampt = (AmPoint) amo;
						AM_POINT_STYLE ptstyle = ampt.getPointStyle(); Color c = ampt.getColor();
						eamo.setAttribute("ptstyle", ptstyle.name());
						// Color.toString gives a 0x-prefixed hex value; the loader turns it into
						// the # form before calling Color.valueOf.
						eamo.setAttribute("color", c.toString());
						Pt p = ampt.getSorcPt();
						Element esx = doc.createElement("sx");
						Element esy = doc.createElement("sy");
						esx.appendChild(doc.createTextNode(String.format("%.02f", p.x)));
						esy.appendChild(doc.createTextNode(String.format("%.02f", p.y)));
						eamo.appendChild(esx);
						eamo.appendChild(esy);
						break;
					}
					case LINE: {
						AmLine amln = (AmLine) amo;
						AM_POINT_STYLE ptstyle = amln.getPointStyle();
						AM_LINE_STYLE lnstyle = amln.getLineStyle();
						double lw = amln.getLineWidth();
						Color c = amln.getColor();
						eamo.setAttribute("ptstyle", ptstyle.name());
						eamo.setAttribute("lnstyle", lnstyle.name());
						eamo.setAttribute("lnwidth", Double.toString(lw));
						eamo.setAttribute("color", c.toString());
						Pt p1 = amln.getSorcPt1();
						Pt p2 = amln.getSorcPt2();

						Element esx1 = doc.createElement("sx1");
						Element esy1 = doc.createElement("sy1");
						Element esx2 = doc.createElement("sx2");
						Element esy2 = doc.createElement("sy2");
						esx1.appendChild(doc.createTextNode(String.format("%.02f", p1.x)));
						esy1.appendChild(doc.createTextNode(String.format("%.02f", p1.y)));
						esx2.appendChild(doc.createTextNode(String.format("%.02f", p2.x)));
						esy2.appendChild(doc.createTextNode(String.format("%.02f", p2.y)));
						eamo.appendChild(esx1);
						eamo.appendChild(esy1);
						eamo.appendChild(esx2);
						eamo.appendChild(esy2);
						break;
					}
					// Written with the same fields as LINE, and loadAms_legacy_imp reads
					// LINE4SEG3D back as a plain AmLine.
					case LINE4SEG3D: {
						AmLine amln = (AmLine) amo;
						AM_POINT_STYLE ptstyle = amln.getPointStyle();
						AM_LINE_STYLE lnstyle = amln.getLineStyle();
						double lw = amln.getLineWidth();
						Color c = amln.getColor();
						eamo.setAttribute("ptstyle", ptstyle.name());
						eamo.setAttribute("lnstyle", lnstyle.name());
						eamo.setAttribute("lnwidth", Double.toString(lw));
						eamo.setAttribute("color", c.toString());
						Pt p1 = amln.getSorcPt1();
						Pt p2 = amln.getSorcPt2();

						Element esx1 = doc.createElement("sx1");
						Element esy1 = doc.createElement("sy1");
						Element esx2 = doc.createElement("sx2");
						Element esy2 = doc.createElement("sy2");
						esx1.appendChild(doc.createTextNode(String.format("%.02f", p1.x)));
						esy1.appendChild(doc.createTextNode(String.format("%.02f", p1.y)));
						esx2.appendChild(doc.createTextNode(String.format("%.02f", p2.x)));
						esy2.appendChild(doc.createTextNode(String.format("%.02f", p2.y)));
						eamo.appendChild(esx1);
						eamo.appendChild(esy1);
						eamo.appendChild(esx2);
						eamo.appendChild(esy2);
						break;
					}
					case ARROW: {
						AmArrow amarw = (AmArrow) amo;
						AM_LINE_STYLE lnstyle = amarw.getLineStyle();
						double lw = amarw.getLineWidth();
						Color c = amarw.getColor();
						eamo.setAttribute("lnstyle", lnstyle.name());
						eamo.setAttribute("lnwidth", Double.toString(lw));
						eamo.setAttribute("color", c.toString());
						Pt p1 = amarw.getSorcPt1();
						Pt p2 = amarw.getSorcPt2();

						Element esx1 = doc.createElement("sx1");
						Element esy1 = doc.createElement("sy1");
						Element esx2 = doc.createElement("sx2");
						Element esy2 = doc.createElement("sy2");
						esx1.appendChild(doc.createTextNode(String.format("%.02f", p1.x)));
						esy1.appendChild(doc.createTextNode(String.format("%.02f", p1.y)));
						esx2.appendChild(doc.createTextNode(String.format("%.02f", p2.x)));
						esy2.appendChild(doc.createTextNode(String.format("%.02f", p2.y)));
						eamo.appendChild(esx1);
						eamo.appendChild(esy1);
						eamo.appendChild(esx2);
						eamo.appendChild(esy2);
						break;
					}
					case RECT: {
						AmRect amrc = (AmRect) amo;
						AM_LINE_STYLE lnstyle = amrc.getLineStyle();
						double lw = amrc.getLineWidth();
						Color c = amrc.getColor();
						eamo.setAttribute("lnstyle", lnstyle.name());
						eamo.setAttribute("lnwidth", Double.toString(lw));
						eamo.setAttribute("color", c.toString());
						// Stored as the left-top and right-bottom corners, not as an origin plus a
						// size.
						Pt p1 = amrc.getSorcLtPt();
						Pt p2 = amrc.getSorcRbPt();

						Element esx1 = doc.createElement("sx1");
						Element esy1 = doc.createElement("sy1");
						Element esx2 = doc.createElement("sx2");
						Element esy2 = doc.createElement("sy2");
						esx1.appendChild(doc.createTextNode(String.format("%.02f", p1.x)));
						esy1.appendChild(doc.createTextNode(String.format("%.02f", p1.y)));
						esx2.appendChild(doc.createTextNode(String.format("%.02f", p2.x)));
						esy2.appendChild(doc.createTextNode(String.format("%.02f", p2.y)));
						eamo.appendChild(esx1);
						eamo.appendChild(esy1);
						eamo.appendChild(esx2);
						eamo.appendChild(esy2);
						break;
					}
					case CIRCLE : {
						AmCircle amccl = (AmCircle) amo;
						AM_LINE_STYLE lnstyle = amccl.getLineStyle();
						double lw = amccl.getLineWidth();
						Color c = amccl.getColor();
						eamo.setAttribute("lnstyle", lnstyle.name());
						eamo.setAttribute("lnwidth", Double.toString(lw));
						eamo.setAttribute("color", c.toString());
						Pt p = amccl.getSorcCenterPt();
						double r = amccl.getSorcRadius();

						Element escx = doc.createElement("scx");
						Element escy = doc.createElement("scy");
						Element esr = doc.createElement("r");
						escx.appendChild(doc.createTextNode(String.format("%.02f", p.x)));
						escy.appendChild(doc.createTextNode(String.format("%.02f", p.y)));
						esr.appendChild(doc.createTextNode(String.format("%.02f", r)));
						eamo.appendChild(escx);
						eamo.appendChild(escy);
						eamo.appendChild(esr);
						break;
					}
					case ELLIPSE : {
						AmEllipse amels = (AmEllipse) amo;
						AM_LINE_STYLE lnstyle = amels.getLineStyle();
						double lw = amels.getLineWidth();
						Color c = amels.getColor();
						eamo.setAttribute("lnstyle", lnstyle.name());
						eamo.setAttribute("lnwidth", Double.toString(lw));
						eamo.setAttribute("color", c.toString());
						Pt p = amels.getSorcCenterPt();
						double srx = amels.getSorcRadiusX();
						double sry = amels.getSorcRadiusY();

						Element escx = doc.createElement("scx");
						Element escy = doc.createElement("scy");
						Element esrx = doc.createElement("srx");
						Element esry = doc.createElement("sry");
						escx.appendChild(doc.createTextNode(String.format("%.02f", p.x)));
						escy.appendChild(doc.createTextNode(String.format("%.02f", p.y)));
						esrx.appendChild(doc.createTextNode(String.format("%.02f", srx)));
						esry.appendChild(doc.createTextNode(String.format("%.02f", sry)));
						eamo.appendChild(escx);
						eamo.appendChild(escy);
						eamo.appendChild(esrx);
						eamo.appendChild(esry);
						break;
					}
					case POLYLINE : {
						AmPolyline ampll = (AmPolyline) amo;
						AM_LINE_STYLE lnstyle = ampll.getLineStyle();
						double lw = ampll.getLineWidth();
						Color c = ampll.getColor();
						eamo.setAttribute("lnstyle", lnstyle.name());
						eamo.setAttribute("lnwidth", Double.toString(lw));
						eamo.setAttribute("color", c.toString());
						List<Pt> ps = ampll.getSorcPoints();
						for (Pt p : ps) {
							Element ep = doc.createElement("pt");
							ep.setAttribute("x", String.format("%.02f", p.x));
							ep.setAttribute("y", String.format("%.02f", p.y));
							eamo.appendChild(ep);
						}
						break;
					}
					case POLYGON : {
						AmPolygon amplg = (AmPolygon) amo;
						AM_LINE_STYLE lnstyle = amplg.getLineStyle();
						double lw = amplg.getLineWidth();
						Color c = amplg.getColor();
						eamo.setAttribute("lnstyle", lnstyle.name());
						// Polygon and segmentation widths are written with two decimals while the
						// other shapes use Double.toString; the loader parses both with
						// safeCastDbl.
						eamo.setAttribute("lnwidth", String.format("%.02f", lw));
						eamo.setAttribute("color", c.toString());
						List<Pt> ps = amplg.getSorcPoints();
						for ( Pt p : ps ) {
							Element ep = doc.createElement("pt");
							ep.setAttribute("x", String.format("%.02f", p.x));
							ep.setAttribute("y", String.format("%.02f", p.y));
							eamo.appendChild(ep);
						}
						break;
					}
					case ANG : {
						AmArc amarc = (AmArc) amo;
						AM_LINE_STYLE lnstyle = amarc.getLineStyle();
						AM_POINT_STYLE ptstyle = amarc.getPointStyle();
						double lw = amarc.getLineWidth();
						Color c = amarc.getColor();
						eamo.setAttribute("ptstyle", ptstyle.name());
						eamo.setAttribute("lnstyle", lnstyle.name());
						eamo.setAttribute("lnwidth", Double.toString(lw));
						eamo.setAttribute("color", c.toString());
						Pt p = amarc.getSorcArcCenterPt();
						Pt le1 = amarc.getSorcLine1EndPt();
						Pt le2 = amarc.getSorcLine2EndPt();

						Element escx = doc.createElement("scx");
						Element escy = doc.createElement("scy");
						Element eslx1 = doc.createElement("slx1");
						Element esly1 = doc.createElement("sly1");
						Element eslx2 = doc.createElement("slx2");
						Element esly2 = doc.createElement("sly2");
						escx.appendChild(doc.createTextNode(String.format("%.02f", p.x)));
						escy.appendChild(doc.createTextNode(String.format("%.02f", p.y)));
						eslx1.appendChild(doc.createTextNode(String.format("%.02f", le1.x)));
						esly1.appendChild(doc.createTextNode(String.format("%.02f", le1.y)));
						eslx2.appendChild(doc.createTextNode(String.format("%.02f", le2.x)));
						esly2.appendChild(doc.createTextNode(String.format("%.02f", le2.y)));
						eamo.appendChild(escx);
						eamo.appendChild(escy);
						eamo.appendChild(eslx1);
						eamo.appendChild(esly1);
						eamo.appendChild(eslx2);
						eamo.appendChild(esly2);
						break;
					}
					case TEXT : {
						AmText amtx = (AmText) amo;
						String fmly = amtx.getFontFamily();
						double tszratio = amtx.getTextSizeRatio();
						// txsize is kept beside the ratio, using a reference height of 800. The
						// loader prefers txsizeratio and falls back to txsize / 800. Example:
						// ratio 0.0375 writes 30.0.
						double tsz = 800 * tszratio;
						Color c = amtx.getColor();
						eamo.setAttribute("font", fmly);
						eamo.setAttribute("txsizeratio", Double.toString(tszratio));
						eamo.setAttribute("txsize", Double.toString(tsz));
						eamo.setAttribute("color", c.toString());
						Pt p = amtx.getSorcPt();
						String s = amtx.getText();

						Element esx = doc.createElement("sx");
						Element esy = doc.createElement("sy");
						Element etxt = doc.createElement("text");
						esx.appendChild(doc.createTextNode(String.format("%.02f", p.x)));
						esy.appendChild(doc.createTextNode(String.format("%.02f", p.y)));
						etxt.appendChild(doc.createTextNode(s));
						eamo.appendChild(esx);
						eamo.appendChild(esy);
						eamo.appendChild(etxt);
						break;
					}
					case POLYLINE3D : {
						AmPolyline3D ampll3d = (AmPolyline3D) amo;
						AM_LINE_STYLE lnstyle = ampll3d.getLineStyle();
						double lw = ampll3d.getLineWidth();
						Color c = ampll3d.getColor();
						eamo.setAttribute("lnstyle", lnstyle.name());
						eamo.setAttribute("lnwidth", Double.toString(lw));
						eamo.setAttribute("color", c.toString());
						Map<Double, List<Pt>> ps = ampll3d.getSorcPoints();
						// Every point is written flat with its slice key as z, and the loader
						// regroups the points by that value.
						ps.forEach( (z, pt) -> {
							for (Pt p3 : pt) {
								Element ep = doc.createElement("pt");
								ep.setAttribute("x", String.format("%.02f", p3.x));
								ep.setAttribute("y", String.format("%.02f", p3.y));
								ep.setAttribute("z", String.format("%.02f", z));
								eamo.appendChild(ep);
							}
						});
						break;
					}
					case SEGMENTATION : {
						AmSegmentation amsegment = (AmSegmentation) amo;
						AM_LINE_STYLE lnstyle = amsegment.getLineStyle();
						double lw = amsegment.getLineWidth();
						Color c = amsegment.getColor();
						eamo.setAttribute("lnstyle", lnstyle.name());
						eamo.setAttribute("lnwidth", String.format("%.02f", lw));
						eamo.setAttribute("color", c.toString());
						eamo.setAttribute("tag", amsegment.getTag());		//tag 이름 저장
						List<Pt> ps = amsegment.getSorcPoints();
						for ( Pt p : ps ) {
							Element ep = doc.createElement("pt");
							ep.setAttribute("x", String.format("%.02f", p.x));
							ep.setAttribute("y", String.format("%.02f", p.y));
							eamo.appendChild(ep);
						}
						break;
					}
				}

				eam.appendChild(eamo);
			}

			root.appendChild(eam);
		}

		//save xml - MPR의 경우와 2d의 경우에 파일명이 다름.
		if(wkl.startsWith("MPR_")) {
			return XmlUtil.xmlSave(savedir + "\\" + SysUtil.validFilename("AM_" + stdinstuid + "_" + wkl + ".xml"), doc);
		}
		else {
			return XmlUtil.xmlSave(savedir + "\\" + SysUtil.validFilename("AM_" + stdinstuid + ".xml"), doc);
		}
	}

	/**
	 * Asks the server for the study's annotations and passes only a result object to fromJson. It
	 * falls back to loadAms_legacy when the scheme is unsupported, the response is null, result is
	 * an empty array, parsing throws, or result is missing or neither an array nor an object.
	 */
	public static List<AnnMea> loadAms(String sessionid, String wkl, String stdinstuid) {
		String strUrl = Config.getInstance().convertUrl(Config.getInstance().getString("common/server/Login_Report/connect", "http://203.0.113.10:7393"));
		IPostMessenger _iPostReport = null;
		if (strUrl.startsWith("http:"))
			_iPostReport = new HttpPostMessenger(strUrl, "/v1/annotation/load-annotation");
		else if (strUrl.startsWith("https:"))
			_iPostReport = new HttpsPostMessenger(strUrl, "/v1/annotation/load-annotation");
		else {
			log.trace("loadAms failed. Login_Report server url is neither http nor https");
			return loadAms_legacy(sessionid, wkl, stdinstuid);
		}

		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", sessionid);
		jsonReq.addProperty("StudyInstanceUID", stdinstuid);
		jsonReq.addProperty("worklist", wkl);

		// The request carries the same identifying fields as in saveAms, without Image.
		JsonObject jsonResp = JsonUtil.jse2json_array_or_object(_iPostReport.requestPost(jsonReq));
		if (jsonResp == null) {
			log.trace("loadAms failed. response is null");
			return loadAms_legacy(sessionid, wkl, stdinstuid);
		}

		try {
			if (jsonResp.has("result")) {
				JsonElement jseAsmData = jsonResp.get("result");
				// An empty array means the server holds nothing for this study, which sends the
				// call to the local XML files.
				if (jseAsmData.isJsonArray() && jseAsmData.getAsJsonArray().size() == 0)
					return loadAms_legacy(sessionid, wkl, stdinstuid);
				else if (jseAsmData.isJsonObject()) {
					JsonObject jsoAsmData = jseAsmData.getAsJsonObject();
					return fromJson(jsoAsmData);
				}
			}
		}
		catch (Exception e)  { log.trace("loadAms failed.", e); }

		return loadAms_legacy(sessionid, wkl, stdinstuid);
	}

	/**
	 * Reads the local XML files. When they yield annotations and the upload through saveAms
	 * succeeds, it deletes them so the server copy is used from then on. If the upload fails, the
	 * files stay and the loaded list is still returned.
	 */
	protected static List<AnnMea> loadAms_legacy(String sessionid, String wkl, String stdinstuid) {
		// The legacy folder is the configured cache directory plus an ams subfolder, and the same
		// folder is used for the deletions below.
		String samdir = Config.getInstance().getString("mView/file/cache/dir", "c:\\pacsdata") + "\\ams";
		List<AnnMea> result = loadAms_legacy_imp(wkl, stdinstuid, samdir);
		if (result != null && result.size() != 0) {
			// DB저장 및 현재 xml 파일을 삭제한다
			if (AmGlobal.saveAms(sessionid, result)) {
				//2d dcm 이면 file name에 worklist가 없음.
				String amPath = samdir + "\\AM_" + stdinstuid + ".xml";
				if (wkl.startsWith("MPR_")) {
					amPath = samdir + "\\AM_" + stdinstuid + "_" + wkl + ".xml";
				}
				File amf = new File(amPath); amf.delete();

				// Both possible file names are deleted as well, so neither the 2D name nor the MPR
				// name is left behind. File.delete on a missing file simply returns false.
				amPath = samdir + "\\AM_" + stdinstuid + "_" + wkl + ".xml";
				File amf2 = new File(amPath); amf2.delete();

				amPath = samdir + "\\AM_" + stdinstuid + ".xml";
				File amf3 = new File(amPath); amf3.delete();
			}
		}
		return result;
	}

	/// \b lamdir 의 xml 파일로 부터 Am 객체들을 읽어 들인다.
	public static List<AnnMea> loadAms_legacy_imp(String wkl, String stdinstuid, String lamdir) {
		// Always returns a list. It is empty when no file exists, when the root is missing, or
		// when the stored study UID differs from stdinstuid.
		List<AnnMea> ams = new ArrayList<AnnMea>();

		File amd = new File(lamdir);
		if (!amd.exists()) {
			amd.mkdirs();
		}

		Document doc = null;
		//2d dcm 이면 file name에 worklist가 없음.
		String amPath = lamdir + "\\AM_" + stdinstuid + ".xml";
		// The 2D name without the worklist is tried first. The worklist-specific name is read only
		// if that yields no document.
		boolean b = new File(amPath).exists();
		if (b) doc = XmlUtil.xmlLoad(amPath);
		if (doc == null) {
			amPath = lamdir + "\\AM_" + stdinstuid + "_" + wkl + ".xml";
			if (new File(amPath).exists()) doc = XmlUtil.xmlLoad(amPath);
		}
		if ( doc == null ) return ams;

		NodeList root = doc.getElementsByTagName("AnnMeaList");
		if (root == null) return ams;
		if (root.getLength() < 1) return ams;
		org.w3c.dom.Node rootNode = root.item(0);

		org.w3c.dom.Node attStdinstuid = rootNode.getAttributes().getNamedItem("stdinstuid");
		String valStdinstuid = attStdinstuid.getNodeValue();
		// Files belonging to another study are ignored rather than merged.
		if (stdinstuid.equals(valStdinstuid)) {
			NodeList elAms = rootNode.getChildNodes();

			for (int i = 0; i < elAms.getLength(); i++) {
				org.w3c.dom.Node elAm = rootNode.getChildNodes().item(i);
				if (elAm != null) {
					// Whitespace text nodes between elements have no children, so this skips them
					// together with empty AnnMea elements.
					if (!elAm.hasChildNodes())
						continue;

					org.w3c.dom.Node elSrn = elAm.getAttributes().getNamedItem("srn");
					org.w3c.dom.Node elIin = elAm.getAttributes().getNamedItem("iin");
					org.w3c.dom.Node elPln = elAm.getAttributes().getNamedItem("pln");
					org.w3c.dom.Node elVpn = elAm.getAttributes().getNamedItem("vpn");
					// srn and iin are required, and an entry missing either one is skipped.
					if ( elSrn == null || elIin == null ) continue;

					int srn = EtcUtil.safeCastInt(elSrn.getNodeValue());
					int iin = EtcUtil.safeCastInt(elIin.getNodeValue());
					if (elVpn != null) EtcUtil.safeCastInt(elVpn.getNodeValue());
					ViewportMpr.MPRPLANE pln = ViewportMpr.MPRPLANE.Undefined;
					// A missing pln attribute or an index outside the enum throws here and leaves
					// the plane Undefined.
					try {
						pln = ViewportMpr.MPRPLANE.values()[EtcUtil.safeCastInt(elPln.getNodeValue())];
					}
					catch (Exception e) {
						log.error("MPRPLANE parsing : ", e);
					}

					// Each AnnMea takes the worklist and study UID passed in, not values read from
					// the file.
					AnnMea am = new AnnMea(wkl, stdinstuid, srn, iin, pln);
					NodeList elObjs = elAm.getChildNodes();
					for (int j = 0; j < elObjs.getLength(); j++) {
						org.w3c.dom.Node elObj = elObjs.item(j);
						if ( elObj == null ) continue;
						// Skips text nodes, which carry no attributes.
						if (elObj.hasAttributes() == false) continue;

						NamedNodeMap elObjAttrs = elObj.getAttributes();
						org.w3c.dom.Node elPtstyle = elObjAttrs.getNamedItem("ptstyle");
						org.w3c.dom.Node elLnwidth = elObjAttrs.getNamedItem("lnwidth");
						org.w3c.dom.Node elLnstyle = elObjAttrs.getNamedItem("lnstyle");
						org.w3c.dom.Node elColor = elObjAttrs.getNamedItem("color");

						// Missing attributes fall back to width 1 and to empty strings. An empty
						// string means that setting is not applied below.
						double lnwidth = EtcUtil.safeCastDbl((elLnwidth != null ? elLnwidth.getNodeValue() : "1."));
						String sptstyle = elPtstyle != null ? elPtstyle.getNodeValue() : "";
						String slnstyle = elLnstyle != null ? elLnstyle.getNodeValue() : "";
						String scolor = elColor != null ? elColor.getNodeValue() : "";
						if ( !scolor.isEmpty() )
							scolor = scolor.replace("0x", "#");

						org.w3c.dom.Node elShape = elObj.getAttributes().getNamedItem("shape");
						String shape = elShape.getNodeValue();
						IAmObj amo = null;
						switch (shape) {
							case "POINT": {
								AmPoint amPoint = new AmPoint();

								double x = 0., y = 0.;
								NodeList elSvals = elObj.getChildNodes();
								for (int n = 0; n < elSvals.getLength(); n++) {
									org.w3c.dom.Node el = elSvals.item(n);
									// Unknown child elements are ignored and missing ones leave 0,
									// so a point without sx or sy loads at the origin.
									if (el.getNodeName().equals("sx")) {
										x = EtcUtil.safeCastDbl(el.getTextContent());
									}
									if (el.getNodeName().equals("sy")) {
										y = EtcUtil.safeCastDbl(el.getTextContent());
									}
								}
								amPoint.setSorcData(x, y);
								amo = amPoint;
								break;
							}

							case "LINEDIM":			//측정선. 이제는 AmLine 을 그대로 사용한다.
							case "LINE":
							case "LINESEG":
							// LINE4SEG3D entries also become a plain AmLine here rather than an
							// AmLine4Seg3D.
							case "LINE4SEG3D": {
								AmLine amLine = new AmLine();

								double x1 = 0., y1 = 0., x2 = 0., y2 = 0.;
								NodeList elSvals = elObj.getChildNodes();
								for (int n = 0; n < elSvals.getLength(); n++) {
									org.w3c.dom.Node el = elSvals.item(n);
									if (el.getNodeName().equals("sx1"))
										x1 = EtcUtil.safeCastDbl(el.getTextContent());
									if (el.getNodeName().equals("sy1"))
										y1 = EtcUtil.safeCastDbl(el.getTextContent());
									if (el.getNodeName().equals("sx2"))
										x2 = EtcUtil.safeCastDbl(el.getTextContent());
									if (el.getNodeName().equals("sy2"))
										y2 = EtcUtil.safeCastDbl(el.getTextContent());
								}

								amLine.setSorcData(x1, y1, x2, y2);
								amo = amLine;
								break;
							}

							case "ARROW": {
								AmArrow amArrow = new AmArrow();

								double x1 = 0., y1 = 0., x2 = 0., y2 = 0.;
								NodeList elSvals = elObj.getChildNodes();
								for (int n = 0; n < elSvals.getLength(); n++) {
									org.w3c.dom.Node el = elSvals.item(n);
									if (el.getNodeName().equals("sx1"))
										x1 = EtcUtil.safeCastDbl(el.getTextContent());
									if (el.getNodeName().equals("sy1"))
										y1 = EtcUtil.safeCastDbl(el.getTextContent());
									if (el.getNodeName().equals("sx2"))
										x2 = EtcUtil.safeCastDbl(el.getTextContent());
									if (el.getNodeName().equals("sy2"))
										y2 = EtcUtil.safeCastDbl(el.getTextContent());
								}

								amArrow.setSorcData(x1, y1, x2, y2);
								amo = amArrow;
								break;
							}

							case "RECT": {
								AmRect amRect = new AmRect();

								double x1 = 0., y1 = 0., x2 = 0., y2 = 0.;
								NodeList elSvals = elObj.getChildNodes();
								for (int n = 0; n < elSvals.getLength(); n++) {
									org.w3c.dom.Node el = elSvals.item(n);
									if (el.getNodeName().equals("sx1"))
										x1 = EtcUtil.safeCastDbl(el.getTextContent());
									if (el.getNodeName().equals("sy1"))
										y1 = EtcUtil.safeCastDbl(el.getTextContent());
									if (el.getNodeName().equals("sx2"))
										x2 = EtcUtil.safeCastDbl(el.getTextContent());
									if (el.getNodeName().equals("sy2"))
										y2 = EtcUtil.safeCastDbl(el.getTextContent());
								}

								amRect.setSorcData(x1, y1, x2, y2);
								amo = amRect;
								break;
							}

							case "CIRCLE": {
								AmCircle amCircle = new AmCircle();

								double cx = 0., cy = 0., r = 0.;
								NodeList elSvals = elObj.getChildNodes();
								for (int n = 0; n < elSvals.getLength(); n++) {
									org.w3c.dom.Node el = elSvals.item(n);
									if (el.getNodeName().equals("scx"))
										cx = EtcUtil.safeCastDbl(el.getTextContent());
									if (el.getNodeName().equals("scy"))
										cy = EtcUtil.safeCastDbl(el.getTextContent());
									if (el.getNodeName().equals("r"))
										r = EtcUtil.safeCastDbl(el.getTextContent());
								}

								amCircle.setSorcData(cx, cy, r);
								amo = amCircle;
								break;
							}

							case "ELLIPSE": {
								AmEllipse amElls = new AmEllipse();

								double cx = 0., cy = 0., rx = 0., ry = 0.;
								NodeList elSvals = elObj.getChildNodes();
								for (int n = 0; n < elSvals.getLength(); n++) {
									org.w3c.dom.Node el = elSvals.item(n);
									if (el.getNodeName().equals("scx"))
										cx = EtcUtil.safeCastDbl(el.getTextContent());
									if (el.getNodeName().equals("scy"))
										cy = EtcUtil.safeCastDbl(el.getTextContent());
									if (el.getNodeName().equals("srx"))
										rx = EtcUtil.safeCastDbl(el.getTextContent());
									if (el.getNodeName().equals("sry"))
										ry = EtcUtil.safeCastDbl(el.getTextContent());
								}

								amElls.setSorcData(cx, cy, rx, ry);
								amo = amElls;
								break;
							}

							case "POLYLINE": {
								AmPolyline amPolyl = new AmPolyline();

								List<Pt> pts = new ArrayList<Pt>();
								NodeList elSvals = elObj.getChildNodes();
								for (int n = 0; n < elSvals.getLength(); n++) {
									org.w3c.dom.Node el = elSvals.item(n);
									if (el.getNodeName().equals("pt")) {
										NamedNodeMap elAttrs = el.getAttributes();
										org.w3c.dom.Node elx = elAttrs.getNamedItem("x");
										org.w3c.dom.Node ely = elAttrs.getNamedItem("y");
										// A pt element lacking x or y is dropped, so the loaded
										// list can be shorter than the saved one.
										if ( elx == null || ely == null ) continue;
										double x = EtcUtil.safeCastDbl(elx.getNodeValue());
										double y = EtcUtil.safeCastDbl(ely.getNodeValue());
										pts.add(new Pt(x, y));
									}
								}

								amPolyl.setSorcData(pts);
								amo = amPolyl;
								break;
							}

							case "POLYGON": {
								AmPolygon amPolyg = new AmPolygon();

								List<Pt> pts = new ArrayList<Pt>();
								NodeList elSvals = elObj.getChildNodes();
								for (int n = 0; n < elSvals.getLength(); n++) {
									org.w3c.dom.Node el = elSvals.item(n);
									if (el.getNodeName().equals("pt")) {
										NamedNodeMap elAttrs = el.getAttributes();
										org.w3c.dom.Node elx = elAttrs.getNamedItem("x");
										org.w3c.dom.Node ely = elAttrs.getNamedItem("y");
										if ( elx == null || ely == null ) continue;
										double x = EtcUtil.safeCastDbl(elx.getNodeValue());
										double y = EtcUtil.safeCastDbl(ely.getNodeValue());
										pts.add(new Pt(x, y));
									}
								}

								amPolyg.setSorcData(pts);
								amo = amPolyg;
								break;
							}

							case "SEGMENTATION": {
								AmSegmentation amSegment = new AmSegmentation();
								org.w3c.dom.Node elTag = elObjAttrs.getNamedItem("tag");
								String strTag = elTag != null ? elTag.getNodeValue() : "";
								amSegment.setTag(strTag);

								List<Pt> pts = new ArrayList<Pt>();
								NodeList elSvals = elObj.getChildNodes();
								for (int n = 0; n < elSvals.getLength(); n++) {
									org.w3c.dom.Node el = elSvals.item(n);
									if (el.getNodeName().equals("pt")) {
										NamedNodeMap elAttrs = el.getAttributes();
										org.w3c.dom.Node elx = elAttrs.getNamedItem("x");
										org.w3c.dom.Node ely = elAttrs.getNamedItem("y");
										if ( elx == null || ely == null ) continue;
										double x = EtcUtil.safeCastDbl(elx.getNodeValue());
										double y = EtcUtil.safeCastDbl(ely.getNodeValue());
										pts.add(new Pt(x, y));
									}
								}

								amSegment.setSorcData(pts);
								amo = amSegment;
								break;
							}

							case "ANG": {
								AmArc amArc = new AmArc();

								// Read in the order saveAms_legacy writes them: the arc center
								// first, then the ends of the two lines.
								double cx = 0., cy = 0., x1 = 0, y1 = 0., x2 = 0., y2 = 0.;
								NodeList elSvals = elObj.getChildNodes();
								for (int n = 0; n < elSvals.getLength(); n++) {
									org.w3c.dom.Node el = elSvals.item(n);
									if (el.getNodeName().equals("scx"))
										cx = EtcUtil.safeCastDbl(el.getTextContent());
									if (el.getNodeName().equals("scy"))
										cy = EtcUtil.safeCastDbl(el.getTextContent());
									if (el.getNodeName().equals("slx1"))
										x1 = EtcUtil.safeCastDbl(el.getTextContent());
									if (el.getNodeName().equals("sly1"))
										y1 = EtcUtil.safeCastDbl(el.getTextContent());
									if (el.getNodeName().equals("slx2"))
										x2 = EtcUtil.safeCastDbl(el.getTextContent());
									if (el.getNodeName().equals("sly2"))
										y2 = EtcUtil.safeCastDbl(el.getTextContent());
								}

								amArc.setSorcData(cx, cy, x1, y1, x2, y2);
								amo = amArc;
								break;
							}

							case "TEXT": {
								AmText amTxt = new AmText();

								String s = "";
								double x = 0., y = 0.;
								NodeList elSvals = elObj.getChildNodes();
								for (int n = 0; n < elSvals.getLength(); n++) {
									org.w3c.dom.Node el = elSvals.item(n);
									if (el.getNodeName().equals("text"))
										s = el.getTextContent();
									if (el.getNodeName().equals("sx"))
										x = EtcUtil.safeCastDbl(el.getTextContent());
									if (el.getNodeName().equals("sy"))
										y = EtcUtil.safeCastDbl(el.getTextContent());
								}

								amTxt.setSorcData(s, x, y);

								org.w3c.dom.Node elFont = elObjAttrs.getNamedItem("font");
								if (elFont != null) {
									amTxt.setFontFamily(elFont.getNodeValue());
								}

								// The ratio wins when present. Entries with only txsize are
								// converted with the same reference of 800 used on save. Example:
								// txsize 30 gives 0.0375.
								org.w3c.dom.Node elTxszratio = elObjAttrs.getNamedItem("txsizeratio");
								if (elTxszratio != null) {
									double d = EtcUtil.safeCastDbl(elTxszratio.getNodeValue());
									amTxt.setTextSizeRatio(d);
								}
								else {
									org.w3c.dom.Node elTxsz = elObjAttrs.getNamedItem("txsize");
									if (elTxsz != null) {
										double dSize = EtcUtil.safeCastDbl(elTxsz.getNodeValue());
										double dTextSizeRatio = dSize / 800.;	//필요하면 각 AM 크기에 따라 조정한다.
										amTxt.setTextSizeRatio(dTextSizeRatio);
									}
								}

								amo = amTxt;
								break;
							}

							case "POLYLINE3D": {
								AmPolyline3D amPolyl3d = new AmPolyline3D();

								Map<Double, List<Pt>> pts = new HashMap<Double, List<Pt>>();
								NodeList elSvals = elObj.getChildNodes();
								for (int n = 0; n < elSvals.getLength(); n++) {
									org.w3c.dom.Node el = elSvals.item(n);
									if (el.getNodeName().equals("pt")) {
										NamedNodeMap elAttrs = el.getAttributes();
										org.w3c.dom.Node elx = elAttrs.getNamedItem("x");
										org.w3c.dom.Node ely = elAttrs.getNamedItem("y");
										org.w3c.dom.Node elz = elAttrs.getNamedItem("z");
										if ( elx == null || ely == null || elz == null ) continue;
										double x = EtcUtil.safeCastDbl(elx.getNodeValue());
										double y = EtcUtil.safeCastDbl(ely.getNodeValue());
										double z = EtcUtil.safeCastDbl(elz.getNodeValue());
										// Points are grouped by z in a HashMap, so slice order is
										// not kept, while the points within a slice stay in file
										// order.
										if (!pts.containsKey(z))
											pts.put(z, new ArrayList<Pt>());

										List<Pt> ptlist = pts.get(z);
										ptlist.add(new Pt(x, y));
									}
								}

								amPolyl3d.setSorcData(pts);
								amo = amPolyl3d;
								break;
							}

						}

						// Shape strings without a case leave amo null, and the entry is dropped.
						if (amo != null) {
							if ( !scolor.isEmpty() ) {
								// Repeats the replacement done above; scolor already holds the #
								// form.
								scolor = scolor.replace("0x", "#");
								Color color = Color.valueOf(scolor);
								if ( color != null )
									amo.setColor( color );
							}
							if ( !sptstyle.isEmpty() ) {
								// valueOf needs the exact enum name, as saveAms_legacy writes it.
								AM_POINT_STYLE ptstyle = AmGlobal.AM_POINT_STYLE.valueOf(sptstyle);
								if ( ptstyle != null )
									amo.setPointStyle(ptstyle);
							}
							if ( !slnstyle.isEmpty() ) {
								AM_LINE_STYLE lnstyle = AmGlobal.AM_LINE_STYLE.valueOf(slnstyle);
								if ( lnstyle != null )
									amo.setLineStyle(lnstyle);
							}

							// Applied to every shape, so objects saved without lnwidth get width
							// 1.
							amo.setLineWidth(lnwidth);

							am.addAmObj(amo);
						}
					}

					// AnnMea entries whose objects all failed to load are left out.
					if (am.getHasItemCnt() > 0)
						ams.add(am);
				}
			}
		}

		for (AnnMea am : ams) am.deselect();	//편집 상태를 해제해 준다.
		return ams;
	}

	/**
	 * Reads a binary annotation file: a little-endian int count, followed by that many records,
	 * each a type code plus a payload whose layout depends on the type. Objects are created with
	 * the fromIView flag, a fixed light green color and width W2, and are returned deselected.
	 * Reading stops early on an unknown type or on any exception, returning the objects read until
	 * then.
	 */
	public static List<IAmObj> loadIViewAms(String localPaths, String amFontFamily) {
		// A null or blank family falls back to Arial.
		if(amFontFamily==null || amFontFamily.isBlank())
			amFontFamily = "Arial";

		// Local enum mapping the file's numeric type codes. Codes 3 and 4 have no entry.
		enum TYPE {
			Text(0),
			Rect(1),
			Line(2),
			Elipse(5),
			Polygon(6),
			Arrow(7),
			Ployline(8),
			Length(9),
			Angle(10),
			CobbAngle(11),
			PelvicXA(12),
			IntersectionAngle(13),
			MiddleLine(14),
			Unknown(255);

			public static LinkedHashMap<Integer, TYPE> typeMapping = new LinkedHashMap<Integer, TYPE>();
			static {
				typeMapping.put(Text.getValue(), Text);
				typeMapping.put(Rect.getValue(), Rect);
				typeMapping.put(Line.getValue(), Line);
				typeMapping.put(Elipse.getValue(), Elipse);
				typeMapping.put(Polygon.getValue(), Polygon);
				typeMapping.put(Arrow.getValue(), Arrow);
				typeMapping.put(Ployline.getValue(), Ployline);
				typeMapping.put(Length.getValue(), Length);
				typeMapping.put(Angle.getValue(), Angle);
				typeMapping.put(CobbAngle.getValue(), CobbAngle);
				typeMapping.put(PelvicXA.getValue(), PelvicXA);
				typeMapping.put(IntersectionAngle.getValue(), IntersectionAngle);
				typeMapping.put(MiddleLine.getValue(), MiddleLine);
				typeMapping.put(Unknown.getValue(), Unknown);
			}

			private final int _value;
			TYPE(int Value) {
				this._value = Value;
			}

			public int getValue() {
				return _value;
			}

			/**
			 * Searches the mapping linearly. An unlisted code throws, and the caller catches that
			 * and keeps Unknown.
			 */
			public static TYPE getType(int value) {
				for (TYPE enumvalue : typeMapping.values()) {
					if (enumvalue.getValue() == value) {
						return enumvalue;
					}
				}
				throw new RuntimeException(String.
					format("There is no Type mapping with value (%d)", value));
			}
		}

		List<IAmObj> amObjs = new ArrayList<IAmObj>();			//아래의 코드는 파일을 읽다가 중간에 예외가 발생
		if (!EtcUtil.isFileExist(localPaths)) return amObjs;	//하더라도 읽은 값만 반환되는 코드를 가지고 있다.
		Color iviewColor = Color.LIGHTGREEN;			//색상, line width 설정
		double iviewLineWidth = AM_LINE_W2;
		FileInputStream read = null;
		DataInputStream dis = null;
		try {
			read   = new FileInputStream(new File(localPaths));
			dis = new DataInputStream(read);

			// 파일의 정수 값은 little-endian 으로 기록되어 있다.
			int count = Integer.reverseBytes(dis.readInt());
			// Example of the byte order: the bytes 03 00 00 00 come out of readInt as 0x03000000,
			// and reverseBytes turns that into 3.
			for (int n = 0; n < count; n++) {
				TYPE type = TYPE.Unknown;
				try {
					int readType = Integer.reverseBytes(dis.readInt());
					// On an unlisted code, type stays Unknown, which the default branch treats as
					// the end of readable data.
					type = TYPE.getType(readType);
				}
				catch (Exception e) { log.error("loadAms : ", e); }
				switch (type) {
					case Text : {
						int x = Integer.reverseBytes(dis.readInt());
						int y = Integer.reverseBytes(dis.readInt());
						Integer.reverseBytes(dis.readInt());	//사용하지 않는 값
						int y2 = Integer.reverseBytes(dis.readInt());
						int char_size = Integer.reverseBytes(dis.readInt());
						byte [] byteText = dis.readNBytes(char_size);
						// The character count is a byte count, and the text is decoded as EUC-KR.
						// The 4 bytes after the text are skipped.
						String strText = new String(byteText, "euc-kr");
						dis.readNBytes(4);
						// Splitting on any line break with limit -1 keeps trailing empty lines in
						// the count.
						String[] strTexts = strText.split("\\R", -1);

						// The per-line height is the box height divided by the line count and by
						// 1.5, then stored as a ratio of 800. Example: y 100, y2 220 and two lines
						// give 120 / 2 / 1.5 = 40, ratio 0.05. Math.max keeps the divisor at least
						// 1.
						double height = (double) (y2 - y) / Math.max(1, strTexts.length) / 1.5;

						double textsizeratio = height / 800.;
						log.trace("Zoom(height) = " + height + " (" + strText + ")");

						AmText amTxt = new AmText();
						amTxt.setFromIView(true);
						amTxt.setSorcData(strText, x, y);
						amTxt.setFontFamily(amFontFamily);
						amTxt.setFontWeight(FontWeight.NORMAL);
						amTxt.setColor( iviewColor );
						amTxt.setTextSizeRatio(textsizeratio);
						amTxt.deselect();

						amObjs.add(amTxt);
						break;
					}

					case Rect : {
						int x = Integer.reverseBytes(dis.readInt());
						int y = Integer.reverseBytes(dis.readInt());
						int x2 = Integer.reverseBytes(dis.readInt());
						int y2 = Integer.reverseBytes(dis.readInt());

						AmRect amRect = new AmRect();
						amRect.setFromIView(true);
						amRect.setSorcData(x, y, x2, y2);
						amRect.setColor( iviewColor );
						amRect.setLineWidth(iviewLineWidth);
						amRect.deselect();

						amObjs.add(amRect);
						break;
					}
					case Line : {
						int x = Integer.reverseBytes(dis.readInt());
						int y = Integer.reverseBytes(dis.readInt());
						int x2 = Integer.reverseBytes(dis.readInt());
						int y2 = Integer.reverseBytes(dis.readInt());

						AmLine amLine = new AmLine();
						amLine.setFromIView(true);
						amLine.setSorcData(x, y, x2, y2);
						// Lines and lengths load without end-point markers.
						amLine.setPointStyle(AM_POINT_STYLE.NONE);
						amLine.setColor( iviewColor );
						amLine.setLineWidth(iviewLineWidth);
						amLine.deselect();

						amObjs.add(amLine);
						break;
					}
					case Elipse : {
						int x = Integer.reverseBytes(dis.readInt());
						int y = Integer.reverseBytes(dis.readInt());
						int x2 = Integer.reverseBytes(dis.readInt());
						int y2 = Integer.reverseBytes(dis.readInt());

						AmEllipse amElls = new AmEllipse();
						amElls.setFromIView(true);
						// Converts the bounding box to a center and radii. Example: (10, 20) and
						// (30, 60) give center (20, 40) with radii 10 and 20.
						amElls.setSorcData( (x+x2)/2., (y+y2)/2., Math.abs(x2-x)/2., Math.abs(y2-y)/2. );
						amElls.setColor( iviewColor );
						amElls.setLineWidth(iviewLineWidth);
						amElls.deselect();

						amObjs.add(amElls);
						break;
					}
					case Polygon : {
						// The point count comes from the file. A zero or negative count skips the
						// loop and gives an empty polygon.
						int pointCount = Integer.reverseBytes(dis.readInt());

						List<Pt> pts = new ArrayList<Pt>();
						for (int p = 0; p < pointCount; p++) {
							int x = Integer.reverseBytes(dis.readInt());
							int y = Integer.reverseBytes(dis.readInt());

							pts.add(new Pt(x, y));
						}

						AmPolygon amPolyg = new AmPolygon();
						amPolyg.setFromIView(true);
						amPolyg.setSorcData(pts);
						amPolyg.setColor( iviewColor );
						amPolyg.setLineWidth(iviewLineWidth);
						amPolyg.deselect();

						amObjs.add(amPolyg);
						break;
					}
					case Arrow : {
						int x = Integer.reverseBytes(dis.readInt());
						int y = Integer.reverseBytes(dis.readInt());
						int x2 = Integer.reverseBytes(dis.readInt());
						int y2 = Integer.reverseBytes(dis.readInt());

						AmArrow amArrow = new AmArrow();
						amArrow.setFromIView(true);
						amArrow.setSorcData(x, y, x2, y2);
						amArrow.setColor( iviewColor );
						amArrow.setLineWidth(iviewLineWidth);
						amArrow.deselect();

						amObjs.add(amArrow);
						break;
					}
					case Ployline : {
						int pointCount = Integer.reverseBytes(dis.readInt());

						List<Pt> pts = new ArrayList<Pt>();
						for (int p = 0; p < pointCount; p++) {
							int x = Integer.reverseBytes(dis.readInt());
							int y = Integer.reverseBytes(dis.readInt());

							pts.add(new Pt(x, y));
						}

						AmPolyline amPolyl = new AmPolyline();
						amPolyl.setFromIView(true);
						amPolyl.setSorcData(pts);
						amPolyl.setColor( iviewColor );
						amPolyl.setLineWidth(iviewLineWidth);
						amPolyl.deselect();

						amObjs.add(amPolyl);
						break;
					}
					// Length records have the same layout as Line records and load the same way.
					case Length : {
						int x = Integer.reverseBytes(dis.readInt());
						int y = Integer.reverseBytes(dis.readInt());
						int x2 = Integer.reverseBytes(dis.readInt());
						int y2 = Integer.reverseBytes(dis.readInt());

						AmLine amLine = new AmLine();
						amLine.setFromIView(true);
						amLine.setSorcData(x, y, x2, y2);
						amLine.setPointStyle(AM_POINT_STYLE.NONE);
						amLine.setColor( iviewColor );
						amLine.setLineWidth(iviewLineWidth);
						amLine.deselect();

						amObjs.add(amLine);
						break;
					}
					case Angle : {
						int pointCount = Integer.reverseBytes(dis.readInt());

						List<Pt> pts = new ArrayList<Pt>();
						for (int p = 0; p < pointCount; p++) {
							int x = Integer.reverseBytes(dis.readInt());
							int y = Integer.reverseBytes(dis.readInt());

							pts.add(new Pt(x, y));
						}
						// Every point is read so that the stream stays aligned, but only a
						// three-point angle becomes an AmArc. Its first point is passed as the
						// center, in the order setSorcData expects.
						if (pointCount == 3) {
							AmArc amArc = new AmArc();
							amArc.setFromIView(true);
							amArc.setSorcData(pts.get(0).x, pts.get(0).y,
											  pts.get(1).x, pts.get(1).y, pts.get(2).x, pts.get(2).y);
							amArc.setColor( iviewColor );
							amArc.setLineWidth(iviewLineWidth);
							amArc.deselect();

							amObjs.add(amArc);
						}

						break;
					}
					case CobbAngle : {	//52 bytes 만큼 읽어주어야 한다.
						dis.readNBytes(52);	//사용하지 않으므로 skip 해준다.
						break;
					}
					case PelvicXA : {	//36 bytes 만큼 읽어주어야 한다.
						dis.readNBytes(36);
						break;
					}
					case IntersectionAngle : {	//36 bytes 만큼 읽어주어야 한다.
						dis.readNBytes(36);
						break;
					}
					case MiddleLine : {	//36 bytes 만큼 읽어주어야 한다.
						dis.readNBytes(36);
						break;
					}
					default: {
						log.warn("AmGlobal.loadIViewAms failed. Unknown annotation type no longer allows you to read files.");
						//type 을 알 수 없으면 다음 데이터의 위치를 알 수 없으므로 파일 읽기를 중단하고 읽은 값만 반환한다.
						return amObjs;
					}
				}
			}
		} catch (Exception e) { log.error("loadAms : ", e); }
		finally
		{
			// Closing dis also closes read, so the second close acts on a stream that is already
			// closed. Errors from either close are only logged.
			if (dis != null) try { dis.close(); } catch (Exception e) { log.error("loadAms : ", e); }
			if (read != null) try { read.close(); } catch (Exception e) { log.error("loadAms : ", e); }
		}

		return amObjs;
	}

	//----------------------------------------------------------------------------------------------
	// for network transfer
	//----------------------------------------------------------------------------------------------
	public synchronized static List<AnnMea> fromJson(JsonObject data) {
		// synchronized on the class, so fromJson and toJson never run at the same time. Each Image
		// element that is an object gets a fresh AnnMea with srn and iin -1 and an Undefined
		// plane, which AnnMea.fromJson fills in. Entries for which it returns false are dropped.
		List<AnnMea> ams = new ArrayList<AnnMea>();
		if (data == null) return ams;

		String stdinstuid = "";
		if (data.has("StudyInstanceUID")) stdinstuid = data.get("StudyInstanceUID").getAsString();
		String wkl = "";
		if (data.has("worklist")) wkl = data.get("worklist").getAsString();

		if ( data.has("Image") == false ) return ams;
		// An Image member that is not an array makes Gson's getAsJsonArray throw.
		JsonArray jsoArray = data.get("Image").getAsJsonArray();
		for ( JsonElement jseObj : jsoArray ) {
			if (jseObj == null) continue;
			if (jseObj.isJsonObject() == false) continue;
			JsonObject jsoObj = jseObj.getAsJsonObject();

			AnnMea am = new AnnMea(wkl, stdinstuid, -1, -1, ViewportMpr.MPRPLANE.Undefined);
			if ( am.fromJson(jsoObj) )
				ams.add(am);
		}

		return ams;
	}

	public synchronized static JsonObject toJson(List<AnnMea> ams) {
		// Returns null rather than an empty object for no input; saveAms handles that by sending
		// no Image field.
		if (ams == null || ams.size() == 0) return null;

		// Study and worklist come from the first entry only.
		String wkl = ams.get(0).getWkl();
		String stdinstuid = ams.get(0).getStdinstuid();

		JsonObject object = new JsonObject();
		object.addProperty("StudyInstanceUID", stdinstuid);
		object.addProperty("worklist", wkl);

		JsonArray jsoArray = new JsonArray();
		for (AnnMea am : ams)
			jsoArray.add( am.toJson() );

		// The Image array keeps the list order of ams.
		object.add("Image", jsoArray);
		return object;
	}
}
