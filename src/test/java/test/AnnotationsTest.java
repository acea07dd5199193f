/*
 * Tests annotations end to end: shapes are made through AmGlobal's drag calls on a JavaFX Pane
 * over a Viewport showing a synthetic DICOM image, then edited and redrawn through AnnMea. They
 * are also serialized to JSON, stored through a local ReportServer, and read from a legacy XML
 * file and from the binary format loadIViewAms reads. Screen points become image points through
 * the viewport's zoom rate and pixel spacing, so checks either inspect the drawn nodes or map
 * image points back with src2dst. AmGlobal is one shared instance whose drag state runs from begin
 * through end, so each drag's calls must come in that order.
 */
package test;

import static test.Synth.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.text.Text;

import elbelor.ams.AmArc;
import elbelor.ams.AmGlobal;
import elbelor.ams.AmGlobal.AM_LINE_STYLE;
import elbelor.ams.AmGlobal.AM_POINT_STYLE;
import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.ams.AmLine;
import elbelor.ams.AmPoint;
import elbelor.ams.AmPolyline3D;
import elbelor.ams.AmRect;
import elbelor.ams.AmSegmentation;
import elbelor.ams.AmText;
import elbelor.ams.AnnMea;
import elbelor.ams.IAmObj;
import elbelor.cmn.Config;
import elbelor.cmn.DicomImage;
import elbelor.cmn.Viewport;
import elbelor.dcm.DcmDataSet;
import elbelor.geom.Pt;
import elbelor.mod.HttpPostMessenger;
import elbelor.vm.ViewportMpr.MPRPLANE;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import reportserver.ReportServer;

/** A1-A3: annotations drawn with AmGlobal on a Pane over a Viewport, edited with AnnMea, kept as JSON, on the server and in files */
class AnnotationsTest {

	@BeforeAll
	static void startFx() {
		Platform.startup(() -> {});
	}

	/** a viewport of the given size showing a 400x300 synthetic image of 0.5 mm pixels (600x400: zoom 4/3) */
	static Viewport viewport(double w, double h) {
		Attributes attr = new Attributes();
		attr.setString(0x00280030, VR.DS, "0.5\\0.5");	// PixelSpacing
		Viewport vp = new Viewport(null, w, h);
		// For a 600x400 viewport the fit ratios are 600/400 = 1.5 and 400/300 ≈ 1.33; the smaller
		// one, 4/3, is the zoom.
		vp.setDcmImg(new DicomImage(new BufferedImage(400, 300, BufferedImage.TYPE_BYTE_GRAY), DcmDataSet.retrieveDataSet(attr, null), ""), true);
		return vp;
	}

	/** a mouse drag from the first point through the others, as the viewer hands it to AmGlobal */
	static IAmObj draw(Pane pn, Viewport vp, AM_SHAPE shape, double z, double... xy) {
		AmGlobal g = AmGlobal.getInstance();
		// The aspect ratio is X spacing over Y spacing, 1 here, and is passed with zoom and Y
		// spacing to every move and to the end call.
		double zr = vp.getZoomRate(), ps = vp.getPixelSpacingY(), ar = vp.getPixelSpacingX() / vp.getPixelSpacingY();
		g.preCreateObjDrawBeg(shape, pn, xy[0], xy[1]);
		// The first pair starts the drag and each later pair is one move, so xy must have an even
		// length.
		for (int i = 2; i < xy.length; i += 2) g.preCreateObjDrawing(xy[i], xy[i + 1], zr, ps, ar);
		// The end call returns null when no object results, such as a polygon from two points or
		// the first stage of an angle.
		return g.preCreateObjDrawEnd(pn, zr, ps, ar, z);
	}

	/** an angle: centre, end of the first arm (first drag), end of the second arm (second drag) */
	static IAmObj drawAngle(Pane pn, Viewport vp, double cx, double cy, double x1, double y1, double x2, double y2) {
		assertEquals(null, draw(pn, vp, AM_SHAPE.ANG, -1, cx, cy, x1, y1));
		AmGlobal.getInstance().preCreateObjDrawing2(x2, y2);
		return AmGlobal.getInstance().preCreateObjDrawEnd2();
	}

	/** an image's annotations: every shape drawn on its pane, with some styles changed, and a text and a point */
	static AnnMea everyShape(String stdinstuid, Viewport vp) {
		Pane pn = new Pane();
		AnnMea am = new AnnMea("wkl", stdinstuid, 2, 5, MPRPLANE.Undefined);
		am.setViewport(vp);
		// Five points are ten coordinates, the point count the drawn Polyline and Polygon nodes
		// are checked against.
		double[] five = { 50, 200, 60, 220, 80, 230, 100, 220, 110, 200 };
		am.addAmObj(draw(pn, vp, AM_SHAPE.LINE, -1, 100, 100, 160, 180));
		am.addAmObj(draw(pn, vp, AM_SHAPE.ARROW, -1, 300, 50, 390, 50));
		am.addAmObj(draw(pn, vp, AM_SHAPE.RECT, -1, 100, 200, 180, 260));
		am.addAmObj(draw(pn, vp, AM_SHAPE.CIRCLE, -1, 300, 150, 360, 210));
		am.addAmObj(draw(pn, vp, AM_SHAPE.ELLIPSE, -1, 200, 100, 280, 140));
		am.addAmObj(draw(pn, vp, AM_SHAPE.POLYLINE, -1, five));
		am.addAmObj(draw(pn, vp, AM_SHAPE.POLYGON, -1, five));
		am.addAmObj(draw(pn, vp, AM_SHAPE.SEGMENTATION, -1, five));
		// The 3D polyline belongs to slice 10; every other shape passes -1.
		am.addAmObj(draw(pn, vp, AM_SHAPE.POLYLINE3D, 10, five));
		am.addAmObj(drawAngle(pn, vp, 300, 200, 380, 200, 300, 120));
		AmText tx = new AmText();
		tx.setTextSizeRatio(AmGlobal.AM_FONTRATIO2);
		tx.attach(pn, "note", 30, 40, vp.getZoomRate());
		am.addAmObj(tx);
		AmPoint pt = new AmPoint();
		pt.attach(pn, AM_POINT_STYLE.PLUS_SIGN, 12, 34, Color.YELLOW);
		am.addAmObj(pt);
		// Indexes follow add order: 0 is the line, 2 the rectangle, 4 the ellipse and 7 the
		// segmentation.
		List<IAmObj> objs = am.getAmObjs();
		objs.get(0).setColor(Color.RED);
		objs.get(0).setPointStyle(AM_POINT_STYLE.BLACK_TRI);
		objs.get(2).setLineStyle(AM_LINE_STYLE.BROKEN1);
		objs.get(4).setLineWidth(AmGlobal.AM_LINE_W3);
		return am;
	}

	static <T extends Node> boolean has(Pane pn, Class<T> c, Predicate<T> p) {
		return pn.getChildren().stream().filter(c::isInstance).map(c::cast).anyMatch(p);
	}

	/**
	 * Transformed coordinates are compared with a 1e-6 tolerance instead of exact equality.
	 */
	static boolean near(double a, double b) { return Math.abs(a - b) < 1e-6; }

	static boolean near(Pt a, Pt b) { return near(a.x, b.x) && near(a.y, b.y); }

	/** A1: every shape drawn by mouse on the pane, the line with its length in mm, the angle with its degrees; no drawing guide left */
	@Test
	void drawsEachShape() throws Exception {
		fx(() -> {
			Viewport vp = viewport(600, 400);
			Pane pn = new Pane();
			AmGlobal.getInstance().setCurrentSegmentationTag("mass");

			// the length shows while the line is dragged, and goes with the drawing
			AmGlobal.getInstance().preCreateObjDrawBeg(AM_SHAPE.LINE, pn, 100, 100);
			AmGlobal.getInstance().preCreateObjDrawing(160, 180, vp.getZoomRate(), vp.getPixelSpacingY(), 1);
			// The drag (100,100) to (160,180) is 60 by 80, so 100 screen px; at zoom 4/3 that is
			// 75 image px, and 75 × 0.5 mm = 37.50 mm.
			assertTrue(has(pn, Text.class, t -> t.getText().equals("37.50 mm")));
			// Clearing removes the preview line and its length label from the pane.
			AmGlobal.getInstance().preCreateObjClear();
			assertTrue(pn.getChildren().isEmpty());
			assertTrue(draw(pn, vp, AM_SHAPE.LINE, -1, 100, 100, 130, 140, 160, 180) instanceof AmLine);
			assertTrue(has(pn, Text.class, t -> t.getText().equals("37.50 mm")), "100 px at zoom 4/3 of 0.5 mm pixels");
			assertEquals(AM_SHAPE.ARROW, draw(pn, vp, AM_SHAPE.ARROW, -1, 300, 50, 400, 50).getShapeType());
			assertTrue(has(pn, Line.class, l -> l.getStartX() == 300 && l.getEndX() == 400));
			// Dragged from bottom right to top left, the rectangle still comes out at x 100, y
			// 200, 80 by 60.
			assertEquals(AM_SHAPE.RECT, draw(pn, vp, AM_SHAPE.RECT, -1, 180, 260, 100, 200).getShapeType());
			assertTrue(has(pn, Rectangle.class, r -> r.getX() == 100 && r.getY() == 200 && r.getWidth() == 80 && r.getHeight() == 60));
			// The drag is the diagonal of the bounding square: 400..460 and 250..310 give centre
			// (430,280) and radius 30; the ellipse below gives centre x 440 and radii 40 and 20
			// the same way.
			assertEquals(AM_SHAPE.CIRCLE, draw(pn, vp, AM_SHAPE.CIRCLE, -1, 400, 250, 460, 310).getShapeType());
			assertTrue(has(pn, Circle.class, c -> c.getCenterX() == 430 && c.getCenterY() == 280 && c.getRadius() == 30));
			assertEquals(AM_SHAPE.ELLIPSE, draw(pn, vp, AM_SHAPE.ELLIPSE, -1, 400, 100, 480, 140).getShapeType());
			assertTrue(has(pn, Ellipse.class, e -> e.getCenterX() == 440 && e.getRadiusX() == 40 && e.getRadiusY() == 20));
			double[] five = { 50, 300, 60, 320, 80, 330, 100, 320, 110, 300 };
			assertEquals(AM_SHAPE.POLYLINE, draw(pn, vp, AM_SHAPE.POLYLINE, -1, five).getShapeType());
			assertEquals(AM_SHAPE.POLYGON, draw(pn, vp, AM_SHAPE.POLYGON, -1, five).getShapeType());
			assertEquals("mass", ((AmSegmentation) draw(pn, vp, AM_SHAPE.SEGMENTATION, -1, five)).getTag());
			assertEquals(AM_SHAPE.POLYLINE3D, draw(pn, vp, AM_SHAPE.POLYLINE3D, 10, five).getShapeType());
			// Of the four five-point shapes, two draw as Polyline and two as Polygon.
			assertEquals(2, pn.getChildren().stream().filter(n -> n instanceof Polyline && ((Polyline) n).getPoints().size() == 10).count());
			assertEquals(2, pn.getChildren().stream().filter(n -> n instanceof Polygon && ((Polygon) n).getPoints().size() == 10).count());
			assertEquals(null, draw(pn, vp, AM_SHAPE.POLYGON, -1, 50, 50, 60, 60), "too few points make no polygon");

			assertTrue(drawAngle(pn, vp, 300, 200, 400, 200, 300, 100) instanceof AmArc);
			// The arms run along +x and -y from (300,200), so the angle is 90 degrees.
			assertTrue(has(pn, Text.class, t -> t.getText().equals("90 \u00b0")));
			// The drawing guides are the strokes dashed 1,5; none may remain once the angle is
			// done.
			assertFalse(has(pn, Shape.class, s -> s.getStrokeDashArray().equals(List.of(1., 5.))), "the dashed drawing guides are gone");
			return null;
		});
	}

	/** A2: click-select, move, delete, hide/show; after rotation, zoom and pan every shape sits on the same image pixels; a 3D polyline between two slices */
	@Test
	void editsAndRedrawsInPlace() throws Exception {
		fx(() -> {
			Viewport vp = viewport(600, 400);
			Pane pn = new Pane();
			AnnMea am = new AnnMea("wkl", "1.2.3", 1, 1, MPRPLANE.Undefined);
			am.setViewport(vp);
			am.attach(pn, -1);
			AmLine line = (AmLine) draw(pn, vp, AM_SHAPE.LINE, -1, 100, 100, 200, 100);
			AmRect rect = (AmRect) draw(pn, vp, AM_SHAPE.RECT, -1, 250, 150, 330, 210);
			IAmObj circle = draw(pn, vp, AM_SHAPE.CIRCLE, -1, 400, 250, 460, 310);
			for (IAmObj o : List.of(line, rect, circle)) am.addAmObj(o);

			// The select point (150,103) is the start of the move below.
			assertSame(line, am.select(150, 103), "a click 3 px beside the line");
			// Moving from (150,103) to (170,113) shifts the line by (20,10), so its ends (100,100)
			// and (200,100) go to (120,110) and (220,110), compared in image coordinates through
			// dst2src.
			am.move(170, 113);
			assertTrue(near(vp.dst2src(120, 110, 0), line.getSorcPt1()) && near(vp.dst2src(220, 110, 0), line.getSorcPt2()));
			assertSame(circle, am.select(430, 280));
			AmRect upLeft = new AmRect();
			// Negative width and height extend the rectangle up and left, to (50,60), so (70,80)
			// lies inside.
			upLeft.attach(new Pane(), 100, 100, -50, -40);
			assertTrue(upLeft.select(70, 80), "a click inside a rectangle drawn up and left");
			// The selected object is the circle picked last.
			am.delAmObj(am.getSelectedAmObj());
			assertFalse(has(pn, Circle.class, c -> c.getRadius() == 30));
			assertEquals(2, am.getHasItemCnt());
			am.setbVisible(false);
			assertFalse(has(pn, Shape.class, Node::isVisible));
			am.setbVisible(true);
			assertTrue(has(pn, Line.class, Node::isVisible) && has(pn, Rectangle.class, Node::isVisible));

			vp.rotateCW();
			vp.setZoomRate(2.0);
			vp.click(300, 200);
			vp.pan(260, 170);
			// Recomputes every shape's screen points from its image points for the rotation, zoom
			// and pan just applied.
			am.resetDestByZoomPan(vp.getPixelSpacingX(), vp.getPixelSpacingY());
			// image pixel (x, y) now lies at (300 - y, x) of the rotated 300x400 bitmap
			Pt p1 = vp.src2dst(300 - line.getSorcPt1().y, line.getSorcPt1().x, 0), p2 = vp.src2dst(300 - line.getSorcPt2().y, line.getSorcPt2().x, 0);
			assertTrue(has(pn, Line.class, l -> near(l.getStartX(), p1.x) && near(l.getStartY(), p1.y) && near(l.getEndX(), p2.x) && near(l.getEndY(), p2.y)));
			Pt lt = rect.getSorcLtPt(), rb = rect.getSorcRbPt();
			// Under (x, y) to (300 - y, x), the screen top-left comes from image (lt.x, rb.y) and
			// the bottom-right from (rb.x, lt.y).
			Pt c1 = vp.src2dst(300 - rb.y, lt.x, 0), c2 = vp.src2dst(300 - lt.y, rb.x, 0);
			assertTrue(has(pn, Rectangle.class, r -> near(r.getX(), c1.x) && near(r.getY(), c1.y) && near(r.getWidth(), c2.x - c1.x) && near(r.getHeight(), c2.y - c1.y)));

			AmPolyline3D p3 = (AmPolyline3D) draw(pn, vp, AM_SHAPE.POLYLINE3D, 10, 100, 100, 110, 100, 120, 100, 130, 100, 140, 100);
			am.addAmObj(p3);
			List<Pt> upper = new ArrayList<>();
			// The contour for slice 20 is slice 10's contour shifted by (+20, +40).
			for (Pt p : p3.getSorcPoints(10.)) upper.add(new Pt(p.x + 20, p.y + 40));
			p3.addSorcData(20., upper);
			am.attach(pn, 15.);
			// Halfway between the two contours, point 2 is shifted by (+10, +20); its x and y are
			// entries 4 and 5 of the flat point list.
			Pt mid = vp.src2dst(p3.getSorcPoints(10.).get(2).x + 10, p3.getSorcPoints(10.).get(2).y + 20, vp.getRotate90Count());
			assertTrue(has(pn, Polyline.class, l -> l.getPoints().size() == 10 && near(l.getPoints().get(4), mid.x) && near(l.getPoints().get(5), mid.y)),
					"slice 15 shows the contour half way between slices 10 and 20");
			return null;
		});
	}

	/** A3: JSON round trip of every shape with its style; save/load on the report server stand-in, the legacy XML fallback, an iView annotation file */
	@Test
	void keepsAnnotations(@TempDir Path tmp) throws Exception {
		// Ten dragged shapes plus the text and the point make the 12 objects counted after the
		// round trip.
		List<AnnMea> ams = fx(() -> List.of(everyShape("1.2.3", viewport(600, 400))));
		IAmObj seg = ams.get(0).getAmObjs().get(7);
		fx(() -> { seg.setColor(Color.BLUE); seg.setLineWidth(AmGlobal.AM_LINE_W3); seg.setLineStyle(AM_LINE_STYLE.BROKEN2); return null; });
		JsonObject json = AmGlobal.toJson(ams);
		List<AnnMea> back = fx(() -> AmGlobal.fromJson(json));
		assertEquals(12, back.get(0).getHasItemCnt());
		AmSegmentation segBack = (AmSegmentation) back.get(0).getAmObjs().get(7);
		assertEquals(List.of(Color.BLUE, AmGlobal.AM_LINE_W3, AM_LINE_STYLE.BROKEN2), List.of(segBack.getColor(), segBack.getLineWidth(), segBack.getLineStyle()),
				"the segmentation keeps its saved style, not its tag's preset");
		// Serializing the restored objects gives back identical JSON, so the round trip keeps
		// every field written.
		assertEquals(json, AmGlobal.toJson(back));

		ReportServer srv = new ReportServer("tesseract").start(0, -1);
		try {
			JsonObject login = new JsonObject();
			login.addProperty("id", "reader1");
			// Posting an id to the login path returns the sessionId that saveAms and loadAms use.
			String session = new HttpPostMessenger(srv.httpUrl(), "/v1/oauth/login").requestPost(login).getAsJsonObject().get("sessionId").getAsString();
			Config.getInstance().setString("common/server/Login_Report/connect", srv.httpUrl());
			String cache = tmp.resolve("cache").toString();
			Config.getInstance().setString("mView/file/cache/dir", cache);

			assertTrue(AmGlobal.saveAms(session, ams));
			assertEquals(json, AmGlobal.toJson(fx(() -> AmGlobal.loadAms(session, "wkl", "1.2.3"))));

			// the server holds none of study 1.2.4: its annotations come from the legacy XML file, which then moves to the server
			List<AnnMea> legacy = fx(() -> List.of(everyShape("1.2.4", viewport(400, 300))));	// zoom 1: whole pixels, as the XML keeps 2 decimals
			// The legacy XML goes under the cache directory with Windows-style separators, in a
			// file named after the study.
			assertTrue(AmGlobal.saveAms_legacy(legacy, cache + "\\ams"));
			File xml = new File(cache + "\\ams\\AM_1.2.4.xml");
			assertTrue(xml.exists());
			assertEquals(AmGlobal.toJson(legacy), AmGlobal.toJson(fx(() -> AmGlobal.loadAms(session, "wkl", "1.2.4"))));
			assertFalse(xml.exists());
			// With the XML gone, this second load must come from the server.
			assertEquals(AmGlobal.toJson(legacy), AmGlobal.toJson(fx(() -> AmGlobal.loadAms(session, "wkl", "1.2.4"))));
		} finally {
			srv.stop();
		}

		// iView: little-endian count, then type and values of each item
		byte[] txt = "판독 소견".getBytes("EUC-KR");
		// The buffer is little-endian, and 200 bytes covers all four items.
		ByteBuffer bb = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
		// The count is 4 while only 3 objects come back, because the type-11 item is skipped.
		bb.putInt(4);
		bb.putInt(1).putInt(10).putInt(20).putInt(110).putInt(80);	// Rect
		// A type-11 item is followed by 52 bytes of its own, all skipped.
		bb.putInt(11).put(new byte[52]);	// CobbAngle, skipped
		// The checks below expect centre (50,50) and second-arm end (50,0) from these values.
		bb.putInt(10).putInt(3).putInt(50).putInt(50).putInt(100).putInt(50).putInt(50).putInt(0);	// Angle
		// The text's byte length comes before its EUC-KR bytes, which loadIViewAms must decode
		// back to the same string.
		bb.putInt(0).putInt(30).putInt(40).putInt(0).putInt(70).putInt(txt.length).put(txt).putInt(0);	// Text
		Path iv = tmp.resolve("iview.ann");
		// Only the bytes up to the buffer position are written to the file.
		Files.write(iv, Arrays.copyOf(bb.array(), bb.position()));
		List<IAmObj> objs = fx(() -> AmGlobal.loadIViewAms(iv.toString(), null));
		assertEquals(3, objs.size());
		AmRect rc = (AmRect) objs.get(0);
		// The rectangle keeps corners (10,20) and (110,80) and is flagged as read from this
		// format.
		assertTrue(rc.fromIView() && near(rc.getSorcLtPt(), new Pt(10, 20)) && near(rc.getSorcRbPt(), new Pt(110, 80)));
		AmArc arc = (AmArc) objs.get(1);
		assertTrue(near(arc.getSorcArcCenterPt(), new Pt(50, 50)) && near(arc.getSorcLine2EndPt(), new Pt(50, 0)));
		assertEquals("판독 소견", ((AmText) objs.get(2)).getText());
	}
}
