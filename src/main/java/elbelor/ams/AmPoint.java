/*
 * Draws a single point marker as one JavaFX Text glyph on a Pane, choosing the character and font
 * from the point style. It keeps two positions: the screen position pos_x/pos_y used for drawing,
 * and the source position sx/sy used for storage. resetSorc derives the source point from the
 * screen one through a Viewport, and resetDest does the reverse and redraws. Every placement
 * change ends in resetTransform, which rebuilds the glyph's transforms. toJson and fromJson carry
 * only shape, style, color and the source point.
 */
package elbelor.ams;

import com.google.gson.JsonObject;

import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

import elbelor.ams.AmGlobal.AM_LINE_STYLE;
import elbelor.ams.AmGlobal.AM_POINT_STYLE;
import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.cmn.Viewport;
import elbelor.geom.Pt;

public class AmPoint implements IAmObj
{
	private AM_POINT_STYLE pointStyle = AmGlobal.getInstance().getAmPointStyle();

	@Override
	public AM_POINT_STYLE getPointStyle() { return pointStyle; }

	@Override
	public AM_SHAPE getShapeType()
	{
		return AM_SHAPE.POINT;
	}

	@Override
	public AM_LINE_STYLE getLineStyle()
	{
		return AmGlobal.getInstance().getAmLineStyle();
	}

	@Override
	public double getLineWidth()
	{
		return 1;
	}

	private Color color = AmGlobal.getInstance().getAmColor();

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
	 * Reads pointStyle, which is declared earlier and so already holds the global default when
	 * this initializer runs.
	 */
	private char point_c = pointStyle.symbol();
	private Text symbol = new Text();
	private double pos_x = 0.0;
	private double pos_y = 0.0;
	private double rotate_deg = 0.0;

	public Pt getPt()
	{
		return new Pt(pos_x,pos_y);
	}

	public double getX()
	{
		return pos_x;
	}

	public double getY()
	{
		return pos_y;
	}

	public void setX(double x)
	{
		move(x, pos_y);
	}

	public void setY(double y)
	{
		move(pos_x, y);
	}


	/**
	 * bAttach records whether the glyph was added to opn; detach only touches opn while it is
	 * true.
	 */
	private Pane opn = null;
	private boolean bAttach = false;

	// Source point.
	private double sx = 0.0;
	private double sy = 0.0;

	public Pt getSorcPt()
	{
		return new Pt(sx,sy);
	}

	public void setSorcData(double x, double y)
	{
		sx = x;
		sy = y;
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

	/**
	 * Text and font are set before resetTransform because it measures the text bounds to centre
	 * the glyph.
	 */
	public void attach(Pane opn, AM_POINT_STYLE pointStyle, double x, double y, Color color)
	{
		this.opn = opn;
		this.pointStyle = pointStyle;
		point_c = pointStyle.symbol();
		pos_x = x; pos_y = y;

		symbol.setText(String.valueOf(point_c));
		symbol.setFont(pointStyle.font());
		symbol.setFill(color);
		symbol.setWrappingWidth(0);
		symbol.setLineSpacing(0);

		opn.getChildren().add(symbol);

		bAttach = true;
		resetTransform();
	}

	@Override
	public void reattach(Pane opn)
	{
		// opn is set first so the detach below removes from this pane. If the flag says unattached
		// but the pane already holds the glyph, forcing the flag on and detaching removes it, so
		// the add that follows does not put the same node in the pane twice, which JavaFX rejects.
		this.opn = opn;
		if (!bAttach)
		{
			if (opn.getChildren().contains(symbol))
			{
				bAttach = true; detach();
			} 

			symbol.setText(String.valueOf(point_c));
			opn.getChildren().add(symbol);
		}

		bAttach = true;
	}

	public boolean isattached(Pane opn)
	{
		if (opn == null) return false;

		return opn.getChildren().contains(symbol);
	}

	@Override
	public void detach()
	{
		if (bAttach)
		{
			opn.getChildren().remove(symbol);
		}

		bAttach = false;
	}


	/**
	 * Offsets place the glyph's visual centre on (pos_x, pos_y). px centres it horizontally, and
	 * py, a per-style fraction of the text height, shifts the baseline down. Example with the
	 * default fraction, width 12 and height 18: px=-6 and py=6, so the glyph is translated to
	 * (pos_x-6, pos_y+6).
	 */
	public void resetTransform()
	{
		symbol.getTransforms().clear();

		double tw = symbol.getBoundsInLocal().getWidth();
		double th = symbol.getBoundsInLocal().getHeight();
		double px = -tw/2;
		double py = th/3;
		
		if (pointStyle.equals(AM_POINT_STYLE.BLACK_TRI))
		{
			 py = th*4/7;
		}
		else if (pointStyle.equals(AM_POINT_STYLE.BLACK_SQUARE))
		{
			py = th/5;
		}
		else if (pointStyle.equals(AM_POINT_STYLE.WHITE_SQUARE))
		{
			py = th/5;
		}
		else if (pointStyle.equals(AM_POINT_STYLE.BLACK_CIRCLE))
		{
			py = th/4;
		}
		else if (pointStyle.equals(AM_POINT_STYLE.WHITE_CIRCLE))
		{
			py = th/4;
		}

		Translate t = new Translate(pos_x+px, pos_y+py);

		// to rotate at center, set pivot point
		double pivot_x = -px;
		double pivot_y = -py;

		Rotate r = new Rotate(rotate_deg);
		r.setPivotX(pivot_x);
		r.setPivotY(pivot_y);

		symbol.getTransforms().addAll(t,r);
	}

	@Override
	public void move(double x, double y)
	{
		pos_x = x; pos_y = y;
		resetTransform();
	}

	public void rotate(double deg)
	{
		rotate_deg = deg;
		resetTransform();
	}

	public void transform(double x, double y, double deg)
	{
		pos_x = x; pos_y = y;
		rotate_deg = deg;
		resetTransform();
	}

	public void transform(double x, double y, double deg, double scale_rate)
	{
		pos_x = x; pos_y = y;
		rotate_deg = deg;
		resetTransform();
	}

	@Override
	public void show()
	{
		symbol.setVisible(true);
	}

	@Override
	public void hide()
	{
		symbol.setVisible(false);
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
		// Hits a square reaching 5 units each side of the point, edges included. For a point at
		// (100,50), a click at (105,46) hits and one at (106,50) misses. A miss leaves selected
		// unchanged; only deselect clears it.
		if (!bAttach) return false;

		// Set margin. 
		boolean isSelected = 
			( (x >= pos_x-5) && (x <= pos_x+5) && (y >= pos_y-5) && (y <= pos_y+5) );

		if (isSelected) selected = true;

		return isSelected;
	}

	@Override
	public void deselect()
	{
		selected = false;
	}

	@Override
	public void updateSelection()
	{
		if (selected)
		{
			Effect effect = AmGlobal.getSelectionEffect();
			symbol.setEffect(effect);
		}
		else
		{
			symbol.setEffect(null);
		}
	}


	@Override
	public void resetSorc(Viewport vp)
	{
		// This is the inverse of resetDest, using the viewport's current getRotate90Count value.
		Pt pt = vp.dst2src(pos_x, pos_y, vp.getRotate90Count());
		sx = pt.x; sy = pt.y;
	}

	@Override
	public void resetDest(Viewport vp, double z)
	{
		Pt pt = vp.src2dst(sx, sy, vp.getRotate90Count());
		pos_x = pt.x; pos_y = pt.y;
		resetTransform();
	}

	@Override
	public void setLineStyle(AM_LINE_STYLE lnstyle)
	{

	}

	@Override
	public void setLineWidth(double d)
	{

	}

	@Override
	public void setColor(Color c)
	{
		color = c;
		symbol.setFill(color);
	}

	@Override
	public void setPointStyle(AM_POINT_STYLE ptstyle)
	{
		pointStyle = ptstyle;
		symbol.setFont(pointStyle.font());
		point_c = pointStyle.symbol();
	}

	@Override
	public JsonObject toJson()
	{
		// The source point is saved rather than the screen position, so stored data does not
		// depend on the viewport.
		JsonObject objData = new JsonObject();

		objData.addProperty("shape", getShapeType().toString());
		objData.addProperty("ptstyle", getPointStyle().name());

		objData.addProperty("color", getColor().toString());

		Pt p = getSorcPt();
		objData.addProperty("sx", p.x);
		objData.addProperty("sy", p.y);

		return objData;
	}

	@Override
	public boolean fromJson(JsonObject data)
	{
		// Fails only on null data, a missing or unreadable shape, or a shape other than POINT;
		// every other field is optional.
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

		if (data.has("color"))
		{
			String scolor = data.get("color").getAsString();
			// Color.toString writes a 0x-prefixed hex string; the prefix is rewritten to # before
			// Color.valueOf parses it.
			scolor = scolor.replace("0x", "#");
			Color color = Color.valueOf(scolor);
			if (color != null)
			{
				setColor(color);
			}
		}

		// Only the source point changes here, and only when both values are present; the glyph
		// moves once resetDest maps it to the screen.
		if (data.has("sx") && data.has("sy"))
		{
			double sx = data.get("sx").getAsDouble();
			double sy = data.get("sy").getAsDouble();
			setSorcData(sx, sy);
		}

		return true;
	}
}
