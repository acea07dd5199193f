/*
 * Draws a closed polygon outline as a JavaFX Polygon, with a small square handle centred on its
 * first vertex; both nodes are added to and removed from a Pane together. Screen vertices live in
 * the Polygon's flat x,y list, while spts holds the matching source points, and resetSorc and
 * resetDest convert between the two through a Viewport. select(x,y) hit-tests and also records
 * each vertex's offset from the cursor in moveOffs. move reuses those offsets, so a drag must
 * begin with select(x,y). toJson and fromJson carry line style, width, color and the source
 * points.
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

import elbelor.ams.AmGlobal.AM_LINE_STYLE;
import elbelor.ams.AmGlobal.AM_POINT_STYLE;
import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.cmn.Viewport;
import elbelor.geom.Pt;

public class AmPolygon implements IAmObj
{
	/**
	 * Side length of the square handle drawn on the first vertex.
	 */
	private double handleWidth = 10.0;

	@Override
	public AM_SHAPE getShapeType()
	{
		return AM_SHAPE.POLYGON;
	}

	private Color color = AmGlobal.getInstance().getAmColor();
	private AM_LINE_STYLE lineStyle = AmGlobal.getInstance().getAmLineStyle();
	private double lineWidth = AmGlobal.getInstance().getAmLineWidth();

	@Override
	public AM_LINE_STYLE getLineStyle()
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

	private String strName = "";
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

	private Boolean fromIView = false;
	@Override
	public Boolean fromIView()
	{
		return fromIView;
	}

	@Override
	public void setFromIView(Boolean fromiview)
	{
		this.fromIView = fromiview;
	}

	/**
	 * Cursor-minus-vertex offsets, in the same flat x,y order as the polygon points; filled by
	 * select(x,y) and read by move.
	 */
	List<Double> moveOffs = new ArrayList<Double>();

	private Pane opn = null;
	private boolean bAttach = false;
	private Polygon polyg = new Polygon();

	// Point handle.
	private boolean bSel = false;
	private Rectangle hdpt = new Rectangle();

	// Source data.
	private List<Pt> spts = new ArrayList<Pt>();

	/**
	 * Returns the backing list itself, so changes made by the caller alter this polygon's source
	 * points.
	 */
	public List<Pt> getSorcPoints()
	{
		return spts;
	}

	/**
	 * Copies the elements into the existing list, so later changes to the caller's list do not
	 * reach this one; screen points change only on resetDest.
	 */
	public void setSorcData(List<Pt> pts)
	{
		spts.clear();
		spts.addAll(pts);
	}

	private double textUnitScale = 1.0;
	@Override
	public double getZoomRate()
	{
		return textUnitScale;
	}

	@Override
	public void setZoomRate(double scaleMult)
	{
		textUnitScale = scaleMult;
	}

	private double pixelSpaceScale = 1.0;
	@Override
	public double getPixelSpaceScale() { return pixelSpaceScale; }

	@Override
	public void setPixelSpaceScale(double pixelSpaceScale)
	{
		this.pixelSpaceScale = pixelSpaceScale;
	}

	private double aspectRatio = 1.0;

	@Override
	public double getAspectRatio()
	{
		return aspectRatio;
	}

	@Override
	public void setAspectRatio(double ratio)
	{
		aspectRatio = ratio;
	}

	public AmPolygon()
	{
		hdpt.setWidth(handleWidth);
		hdpt.setHeight(handleWidth);
	}

	/**
	 * ps is a flat x,y list appended to the polygon's points. It needs at least one pair, because
	 * the handle is centred on the first pair. A dash pattern is added only for non-solid styles.
	 */
	public void attach(Pane opn, List<Double> ps)
	{
		this.opn = opn;

		polyg.setStrokeWidth(lineWidth);
		if (!lineStyle.equals(AM_LINE_STYLE.SOLID))
		{
			polyg.getStrokeDashArray().addAll(
				AmGlobal.getType2DashArray(lineStyle, lineWidth));
		}
		polyg.setStroke(color);
		polyg.setFill(null);
		polyg.getPoints().addAll(ps);
		opn.getChildren().add(polyg);

		hdpt.setStrokeWidth(1);
		hdpt.setStroke(color);
		hdpt.setFill(null);

		double sx = polyg.getPoints().get(0);
		double sy = polyg.getPoints().get(1);
		double a = handleWidth;
		hdpt.setX(sx-a/2); hdpt.setY(sy-a/2);
		hdpt.setWidth(a); hdpt.setHeight(a);
		opn.getChildren().add(hdpt);

		bAttach = true;
	}

	@Override
	public void reattach(Pane opn)
	{
		this.opn = opn;
		if (!bAttach)
		{
			// If either node is already in the pane while the flag says unattached, forcing the
			// flag on and detaching removes both, so the adds below never insert a node twice.
			if (opn.getChildren().contains(polyg)
				||
				opn.getChildren().contains(hdpt))
			{
				bAttach = true; detach();
			} 

			opn.getChildren().add(polyg);
			opn.getChildren().add(hdpt);
		}

		bAttach = true;
	}

	@Override
	public void detach()
	{
		if (bAttach)
		{
			opn.getChildren().remove(polyg);
			opn.getChildren().remove(hdpt);
		}

		bAttach = false;
	}

	@Override
	public void move(double x, double y)
	{
		// Each vertex becomes the cursor minus its recorded offset, so the shape moves rigidly
		// with the cursor. Example: vertex (100,100) selected at (103,98) has offset (3,-2);
		// moving to (203,198) puts it at (200,200). moveOffs must hold as many values as the
		// polygon has coordinates.
		int pcnt = polyg.getPoints().size();
		for (int i=0; i<pcnt-1; i+=2)
		{
			double dx = x - moveOffs.get(i);
			double dy = y - moveOffs.get(i+1);

			polyg.getPoints().set(i, dx);
			polyg.getPoints().set(i+1, dy);
		}

		// Update handle point.
		double sx = polyg.getPoints().get(0);
		double sy = polyg.getPoints().get(1);
		double a = 10;
		hdpt.setX(sx-a/2); hdpt.setY(sy-a/2);
	}


	private boolean selected = false;
	@Override
	public void select()
	{
		selected = true;
	}

	@Override
	public boolean select(double x, double y)
	{
		bSel = false;

		if (!bAttach) return false;

		int cnt = polyg.getPoints().size();
		if (cnt < 2) return false;

		// Cleared only after the attach and size checks, so an early return leaves the previous
		// offsets in place.
		moveOffs.clear();
		int i = 0;

		double a = 5;

		// prev starts at the first vertex, so on the first pass the edge has zero length and the
		// length test skips it.
		double prevx = polyg.getPoints().get(0);
		double prevy = polyg.getPoints().get(1);
		double dsquare = Math.pow(5,2);
		// The extra i++ in the body makes each pass handle one x,y pair. Offsets are recorded for
		// every vertex even after a hit, because move needs all of them.
		for (i=0; i<cnt-1; i++)
		{
			double px = polyg.getPoints().get(i);
			double py = polyg.getPoints().get(i+1);
			i++;

			moveOffs.add(x-px);
			moveOffs.add(y-py);

			if (!bSel)
			{
				// A hit is a vertex within 5 units on each axis, or an edge from the previous
				// vertex within distance 5 (squared 25). Edges of length 5 or less are not tested
				// as segments.
				if (x >= px-a && y >= py-a && x <= px+a && y <= py+a)
				{
					bSel = true; select();
				}

				if (dsquare < AmGlobal.DistanceSquare(px, py, prevx, prevy))
				{
					double d = AmGlobal.DistanceSquareToLineSegment(x, y, px, py, prevx, prevy);
					if (d < dsquare)
					{
						bSel = true; select();
					}
				}
			}

			prevx = px; prevy = py;
		}

		// After the loop, prev holds the last vertex, so the closing edge back to the first vertex
		// is tested here.
		double px = polyg.getPoints().get(0);
		double py = polyg.getPoints().get(1);

		if (!bSel)
		{
			// Closed polygon.
			if (x >= px-a && y >= py-a && x <= px+a && y <= py+a)
			{
				bSel = true; select();
			}

			if (dsquare < AmGlobal.DistanceSquare(px, py, prevx, prevy))
			{
				double d = AmGlobal.DistanceSquareToLineSegment(x, y, px, py, prevx, prevy);
				if (d < dsquare)
				{
					bSel = true; select();
				}
			}
		}

		return bSel;
	}

	@Override
	public void deselect()
	{
		// Clears both selection flags and hides the handle; show makes only the outline visible
		// again.
		bSel = false;
		hdpt.setVisible(false);

		selected = false;
	}

	@Override
	public void updateSelection()
	{
		if (selected)
		{
			// The selected outline is drawn at twice the line width, so width 2 becomes 4, and it
			// shares the selection effect with the handle.
			polyg.setStrokeWidth(lineWidth*2);
			Effect effect = AmGlobal.getSelectionEffect();
			polyg.setEffect(effect);
			hdpt.setEffect(effect);
		}
		else
		{
			polyg.setStrokeWidth(lineWidth);
			polyg.setEffect(null);
			hdpt.setEffect(null);
		}
	}

	@Override
	public void show()
	{
		polyg.setVisible(true);
	}

	@Override
	public void hide()
	{
		polyg.setVisible(false);
		hdpt.setVisible(false);
	}

	@Override
	public void resetSorc(Viewport vp)
	{
		spts.clear();

		int cnt = polyg.getPoints().size();
		// The ++i reads y and steps past it, so each pass converts one vertex; spts is rebuilt
		// from scratch.
		for (int i=0; i<cnt-1; i++)
		{
			double dx = polyg.getPoints().get(i);
			double dy = polyg.getPoints().get(++i);

			Pt pt = vp.dst2src(dx, dy, vp.getRotate90Count());
			spts.add(pt);
		}
	}

	@Override
	public void resetDest(Viewport vp, double z)
	{
		// Screen points are replaced entirely from the source points. With no source points the
		// polygon is left empty and the handle is not moved.
		polyg.getPoints().clear();

		for (Pt spt : spts)
		{
			Pt dpt = vp.src2dst(spt.x, spt.y, vp.getRotate90Count());
			polyg.getPoints().add(dpt.x);
			polyg.getPoints().add(dpt.y);
		}


		// Handle
		List<Double> listPoints = polyg.getPoints();
		if (listPoints.size() <= 0) return;
		double sx = listPoints.get(0);
		double sy = listPoints.get(1);
		double a = 10;
		hdpt.setX(sx-a/2); hdpt.setY(sy-a/2);
	}

	@Override
	public void setLineStyle(AM_LINE_STYLE lnstyle)
	{
		// Both branches clear the dash array first, so repeated calls do not stack patterns. The
		// pattern is computed from the lineWidth held at this call.
		lineStyle = lnstyle;
		if (lineStyle.equals(AM_LINE_STYLE.SOLID))
		{
			polyg.getStrokeDashArray().clear();
		}
		else
		{
			polyg.getStrokeDashArray().clear();
			polyg.getStrokeDashArray().addAll(
				AmGlobal.getType2DashArray(lineStyle, lineWidth));
		}
	}

	@Override
	public void setLineWidth(double d)
	{
		lineWidth = d;
		polyg.setStrokeWidth(lineWidth);
		hdpt.setStrokeWidth(1);
	}

	@Override
	public void setColor(Color c)
	{
		color = c;
		polyg.setStroke(color);
		polyg.setFill(null);

		hdpt.setStroke(color);
		hdpt.setFill(null);
	}

	@Override
	public JsonObject toJson()
	{
		JsonObject objData = new JsonObject();

		objData.addProperty("shape", getShapeType().toString());
		objData.addProperty("lnstyle", getLineStyle().name());
		objData.addProperty("lnwidth", getLineWidth());
		objData.addProperty("color", getColor().toString());

		// Source points are saved rather than screen points, so stored data does not depend on the
		// viewport; each point is an object with x and y.
		JsonArray jsaPoints = new JsonArray();
		List<Pt> ps = getSorcPoints();
		for (Pt p : ps)
		{
			JsonObject objPoint = new JsonObject();
			objPoint.addProperty("x", p.x);
			objPoint.addProperty("y", p.y);

			jsaPoints.add(objPoint);
		}
		objData.add("points", jsaPoints);

		return objData;
	}

	@Override
	public boolean fromJson(JsonObject data)
	{
		if (data == null) return false;

		if (!data.has("shape")) return false;
		try
		{
			AM_SHAPE shape = AM_SHAPE.valueOf(data.get("shape").getAsString());
			if (shape != getShapeType()) return false;
		}
		catch (Exception e)
		{
			return false;
		}

		if (data.has("ptstyle"))
		{
			AM_POINT_STYLE ptstyle = AM_POINT_STYLE.valueOf(data.get("ptstyle").getAsString());
			if (ptstyle != null)
			{
				setPointStyle(ptstyle);
			}
		}

		if (data.has("lnstyle"))
		{
			AM_LINE_STYLE linestyle = AM_LINE_STYLE.valueOf(data.get("lnstyle").getAsString());
			if (linestyle != null)
			{
				setLineStyle(linestyle);
			}
		}

		// A width that cannot be read as a number is ignored and the current width is kept. Line
		// style is applied before this, so its dash pattern uses the width held before this call.
		if (data.has("lnwidth"))
		{
			try
			{
				setLineWidth(data.get("lnwidth").getAsDouble());
			}
			catch (Exception e2) {}
		}

		if (data.has("color"))
		{
			String scolor = data.get("color").getAsString();
			scolor = scolor.replace("0x", "#");
			Color color = Color.valueOf(scolor);
			if (color != null)
			{
				setColor(color);
			}
		}

		// Point entries missing x or y are skipped. The result replaces the source points, and the
		// outline changes only when resetDest runs.
		if (data.has("points"))
		{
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
						ps.add(new Pt(x,y));
					}
				}
				setSorcData(ps); return true;
			}
		}
		
		return true;
	}
}
