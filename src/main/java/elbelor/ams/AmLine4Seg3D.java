/*
 * Makes a line variant whose editable flag, fixed at construction, decides its look and whether it
 * can be selected or dragged. Editable lines are solid and 2 wide; others are BROKEN1 dashes, 1
 * wide, and clear their own selection on any select attempt. The label text is supplied from
 * outside through setMeasureText instead of being computed from the length.
 */
package elbelor.ams;

import javafx.scene.paint.Color;

public class AmLine4Seg3D extends AmLine
{
	////////////////////////////////////////////////////////////////////////////////////////////
	// style of AmLine4Seg3D
	public enum L4S3D_STYLE { NORMAL, LONGEST, SHORTEST };


	////////////////////////////////////////////////////////////////////////////////////////////
	// attributes of AmLine4Seg3D
	protected boolean editable = true;
	protected boolean measureVisible = false;
	/**
	 * This field hides AmLine.color; the constructor passes it to setColor, which also stores it
	 * in the inherited field used by the drawing.
	 */
	protected Color color = AmGlobal.getInstance().getAmColor4Seg3D();
	protected L4S3D_STYLE style = L4S3D_STYLE.NORMAL;


	////////////////////////////////////////////////////////////////////////////////////////////
	// measure text
	public void setMeasureText(String val, L4S3D_STYLE style)
	{
		// The label is shown only for editable lines with non-blank text; the change takes effect
		// when resetDimText next runs, e.g. from attach, move or resetDest.
		this.measureVisible = this.editable && (val != null && !val.isBlank());
		dimtx.setText((val == null) ? "" : val);
		this.style = style;
	}


	////////////////////////////////////////////////////////////////////////////////////////////
	// editable
	public boolean isEditable()
	{
		return this.editable;
	}
	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}
	public AmLine4Seg3D(boolean editable)
	{
		this.setEditable(editable);
		if (this.isEditable())
		{
			this.setColor(this.color);
			this.setLineStyle(AmGlobal.AM_LINE_STYLE.SOLID);
			this.setLineWidth(2.0);
		}
		else
		{
			this.setColor(this.color);
			this.setLineStyle(AmGlobal.AM_LINE_STYLE.BROKEN1);
			this.setLineWidth(1.0);
		}
	}

	// overrides
	@Override
	public void move(double x, double y)
	{
		// Non-editable lines ignore drags.
		if (!this.isEditable())
			return;
		super.move(x, y);
	}
	@Override
	public void select()
	{
		if (!this.isEditable())
		{
			this.deselect();
			return;
		}
		super.select();
	}
	@Override
	public boolean select(double x, double y)
	{
		if (!this.isEditable())
		{
			this.deselect();
			return false;
		}
		return super.select(x, y);
	}

	// display dimension text
	@Override
	protected void resetDimText()
	{
		final double OFFSET_X = 10;
		final double OFFSET_Y = 20;
		// put dim text near the right-hand end point (lower one if vertical)
		double x1 = this.line.getStartX();
		double y1 = this.line.getStartY();
		double x2 = this.line.getEndX();
		double y2 = this.line.getEndY();
		// Starts at the start point, used when it lies right of the end.
		double ox = x1;
		double oy = y1;
		// Example: start (10,50) and end (40,20) use (40,20), placing the label at (50,40).
		if (x1 < x2)
		{
			ox = x2; oy = y2;						// use(x2, y2)
		}
		else if (x1 == x2)
		{
			// For a vertical line the larger y is used, the lower end in JavaFX screen
			// coordinates.
			ox = x1; oy = (y1 > y2) ? y1 : y2;		// use max of (y1, y2)
		}

		// set dim text layout
		this.dimtx.setLayoutX(ox + OFFSET_X);		// put text at (ox + offX, oy + offY)
		this.dimtx.setLayoutY(oy + OFFSET_Y);
		this.dimtx.setVisible(this.measureVisible);
	}
}
