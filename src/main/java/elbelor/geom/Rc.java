/*
 * Rc holds an axis-aligned rectangle as a top-left corner (x, y) with width w and height h in
 * doubles. It offers hit testing, conversion between outer coordinates and ones relative to the
 * corner, tolerant equality, growth and clipping. getCroppedRC passes its result through
 * getRcCorrection, so a clip comes back with non-negative width and height.
 */
package elbelor.geom;

import java.io.Serializable;

import elbelor.util.EtcUtil;

public class Rc implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;
	//// <멤버변수>
	public double x = 0.0;
	public double y = 0.0;
	public double w = 0.0;
	public double h = 0.0;
	//// <생성자>
	public Rc(double x, double y, double w, double h){ resize(x, y, w, h); }
	public Rc(Rc ref){resize(ref.x, ref.y, ref.w, ref.h); }
	//// <기능함수>
	public void resize (double x, double y, double w, double h)
	{
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}	
	// dx, dy 좌표가 사각 내부 범위에 있는가 (i = 0 ~ w-1, j = 0 ~ h-1)
	public boolean ptInRc (double dx, double dy) {
		// Half-open test: a point on the left or top edge is inside, one at x+w or y+h is not;
		// e.g. Rc(0,0,10,10) holds (0,0) but not (10,5).
		return dx >= x && dx < x+w && dy >= y && dy < y+h;
	}

	/** ptToOut
	 * inner(0, 0)을 기준으로 출력좌표계 환산
	 * @param px
	 * @param py
	 * @return
	 */
	public Pt ptToOut(double px, double py) {return new Pt(x+px, y+py);}
	
	/** ptToIn
	 * 출력좌표를 inner(0, 0) 기준 좌표계로 환산
	 * @param px
	 * @param py
	 * @return
	 */
	public Pt ptToIn(double px, double py) {return new Pt(px-x, py-y);}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	@Override
	public String toString(){
		return String.format("(%d,%d) w=%d, h=%d", (int)x, (int)y, (int)w, (int)h);
	}	
	@Override
	public boolean equals(Object obj)
	{
		// Each field must match within this tolerance, so rectangles that differ only by rounding
		// noise still compare equal.
		double epsilon = 1.0E-6;
	    if (!(obj instanceof Rc)) return false;
	    Rc otherRc = (Rc)obj;
	    if(!EtcUtil.doubleEqual(x, otherRc.x, epsilon)) return false;
	    if(!EtcUtil.doubleEqual(y, otherRc.y, epsilon)) return false;
	    if(!EtcUtil.doubleEqual(w, otherRc.w, epsilon)) return false;
	    if(!EtcUtil.doubleEqual(h, otherRc.h, epsilon)) return false;
	    return true;
	}

	// 좌우로 dGapX만큼, 위아래로 dGapY만큼 영역을 확장한다.
	public void Inflate(double dGapX, double dGapY)
	{
		// Moves the corner out by the gap and adds it on both sides, so Rc(10,10,4,4) with gaps 2
		// and 1 becomes (8,9,8,6); negative gaps shrink it.
		x -= dGapX;
		y -= dGapY;
		w += (dGapX * 2.0);
		h += (dGapY * 2.0);
	}

	/**
	 * Same growth as the instance method, but rc is left unchanged and a new Rc is returned.
	 */
	public static Rc Inflate(Rc rc, double dGapX, double dGapY)
	{
		double dX, dY, dW, dH;

		dX = rc.x - dGapX;
		dY = rc.y - dGapY;
		dW = rc.w + dGapX * 2.0;
		dH = rc.h + dGapY * 2.0;
		
		return new Rc(dX, dY, dW, dH);
	}

	static public Rc getRcCorrection(Rc rc)
	{
		double dX, dY, dW, dH;
		dX = rc.x;
		dY = rc.y;
		dW = rc.w;
		dH = rc.h;

		// A negative width means x is the right edge; shifting x by it and flipping the sign keeps
		// the same span, e.g. x=10,w=-4 becomes x=6,w=4.
		if(dW < 0.0)
		{
			dX += dW;
			dW *= -1.0;
		}

		if(dH < 0.0)
		{
			dY += dH;
			dH *= -1.0;
		}
		return new Rc(dX, dY, dW, dH);
	}

	/**
	 * 대상 영역(sourceRc)을 특정 영역(cropArea) 내에서 클립한다.
	 * @param sourceRc
	 * @param cropArea
	 * @return
	 */
	public static Rc getCroppedRC(Rc sourceRc, Rc cropArea)
	{
		double l,r,t,b;
		double cropl, cropr, cropt, cropb;
		l = sourceRc.x;
		r = sourceRc.x + sourceRc.w;
		t = sourceRc.y;
		b = sourceRc.y + sourceRc.h;

		cropl = cropArea.x;
		cropr = cropArea.x + cropArea.w;
		cropt = cropArea.y;
		cropb = cropArea.y + cropArea.h;

		// Each edge is bounded into the crop span, so a source lying wholly outside collapses to
		// zero width or height on the crop border.
		l = EtcUtil.doubleBound(cropl, l, cropr);
		r = EtcUtil.doubleBound(cropl, r, cropr);
		t = EtcUtil.doubleBound(cropt, t, cropb);
		b = EtcUtil.doubleBound(cropt, b, cropb);

		return Rc.getRcCorrection(new Rc(l, t, r-l, b-t));
	}
}
