package elbelor.geom;

import javafx.geometry.Pos;

import elbelor.vm.SeriesImageModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps between source pixels and a destination view. z is the zoom, px/py the pan in destination
 * pixels, and vx/vy/vw/vh the visible part in source pixels.
 */
public class Coordinate implements Cloneable{
	protected Logger log = LoggerFactory.getLogger(getClass());
	
	//dest 목적지(화면영역) hor/ver 비율 중요 = 목적지(윈도우) 가로 세로 비율에 따라 맞춤의 기준이 되는 방향성이 정해짐
	protected double ow = 0.0;
	protected double oh = 0.0;		// orginal 원본 크기

	protected double vx = 0.0;
	protected double vy = 0.0;
	protected double vw = 0.0;
	protected double vh = 0.0;		// 원본 픽셀 단위로 환산된 보이는 영역

	protected double px = 0.0;
	protected double py = 0.0;		// pan
	

	protected double dw = 0.0;
	protected double dh = 0.0;		// dest destination 목적지의 크기(수정되기도 하고, 리사이징시점의 크기일수도 있다.)
	protected double zw = 0.0;
	protected double zh = 0.0;		// (pixel rate) * original
	protected double shpw = 0.0;	// H/W of original
	protected double dhpw = 0.0;	// H/W of desinaton

	protected double MAX_ZOOM = 10.0;                  // 최대 zoom rate
    protected double MIN_ZOOM = 0.1;                   // 최저 zoom rate
    protected double PANNING_LIMIT = 0.9;              // Panning 시 최대 고려 비율

    protected double z = 1.0;                          // zoom      1=non-zoom(1화소=1pixel)
//////////////////////////////////////////////////////////////////////////////////////////////////////

    // 좌표 기준이 되는 위치
    // 1. 중앙 기준(디폴트) = COORD_ANCHOR_N           /////////////////////////////////////////////////////////
    // 2. 우측 고정형 = COORD_ANCHOR_R
    // 3. 좌측 고정형 = COORD_ANCHOR_L
	public static final int COORD_ANCHOR_N = 0;
	public static final int COORD_ANCHOR_R = 1;
	public static final int COORD_ANCHOR_L = 2;
	private int coordAnchor = COORD_ANCHOR_N;


    final public double getPosX () { return px; }
    final public double getPosY () { return py; }
    final public double getDstW () { return dw; }
    final public double getDstH () { return dh; }
    final public double getVwpX () { return  vx; }
    final public double getVwpY () { return  vy; }
    final public double getVwpW () { return  vw; }
    final public double getVwpH () { return  vh; }
    final public double getOrgW () { return ow; }
    final public double getOrgH () { return oh; }
    final public double getZoomW () { return zw; }
    final public double getZoomH () { return zh; }
    final public Sz getOrgSz(){return new Sz(ow, oh);}
    final public Sz getDstSz(){return new Sz(dw, dh);}
    final public Pt getVwpXy(){return new Pt(vx, vy);}
    final public Sz getVwpSz(){return new Sz(vw, vh);}
    final public double getZoomRate () {return z;}

    // 현재 COORD_ANCHOR 값을 반환한다.
    public int getCoordinateAnchor(){return coordAnchor;}

    // 좌표 변환의 기준이 되는 위치 설정
    public void setCoordinateAnchor(int n){coordAnchor = n;}

    // 유효성 체크
    public boolean isValid()
	{
		// Negative sizes cannot reach here because every setter clamps to 0.
		if(dw==0.0 || dh==0.0) return false;
		if(ow==0.0 || oh==0.0) return false;
		return true;
	}

    /**
	 * ptCenter를 기준으로 dRotateDeg만큼 ptSource를 회전시킨다.
	 * @param ptCenter 
	 * @param ptSource
	 * @param dRotateDeg 회전시키고자 하는 값(deg) 
	 * @return 회전된 좌표, 인자가 null이면 null
	 */
	private static Pt rotateAroundPt(Pt ptCenter, Pt ptSource, double dRotateDeg)
	{
		// Null in gives null out.
		if(ptCenter==null || ptSource==null) return null;		

		double dRotateRad = Math.toRadians(dRotateDeg);
		double x1 = ptSource.x - ptCenter.x;
		double y1 = ptSource.y - ptCenter.y;

		double x2 = x1 * Math.cos(dRotateRad) - y1 * Math.sin(dRotateRad);
		double y2 = x1 * Math.sin(dRotateRad) + y1 * Math.cos(dRotateRad);

		return new Pt(x2 + ptCenter.x, y2 + ptCenter.y);
	}

    // 목적지 W, H 설정(dhpw는 목적지 H와 W 사이의 비율)
	public void setDest(double w, double h){
		dw = Math.max(0.0, w);
		dh = Math.max(0.0, h);
		dhpw = dw == 0.0 ? 0.0 : dh/dw;
	}

    // 원본의 크기 적용(fit = true이면 맞춤, false이면 1:1)
	public void setSorc(double w, double h, boolean fit){
		ow = Math.max(0.0, w);
		oh = Math.max(0.0, h);
		shpw = ow == 0.0 ? 0.0 : oh/ow;
		if (fit) {
			fit(false);	// 적당히 채우기
		}
		else {
			original();	// 1:1 맞춤
		}
	}
		
	// 원본의 가로 세로 비율과 destination의 가로 세로 비율을 비교하여 어떤 비율의 채움이 적당한가를 표시한다.
	public boolean isSuitableFitHor(){
		// A larger H/W for the destination than for the source means width is the limiting side. A
		// 800x600 destination (0.75) and a 1000x500 source (0.5) fit horizontally with z=0.8.
		return dhpw > shpw;
	}

	// 적합 비율 채움
	// fitVertOnly : true이면 수직 기준, false이면 비율에 따라 수직 또는 수평 기준 선택
	public void fit(boolean fitVertOnly) {		
		if(fitVertOnly) fitVer();
		else{
			if (dhpw > shpw) fitHor();
			else fitVer();
		}		
	}
	
	//수평 방향 맞춤
	public void fitHor() {
		px = py = 0.0;
		vw = Math.max(0.0, dw);
		z = ow == 0.0 ? 0.0 : vw/ow;
		// Clamped to [MIN_ZOOM, MAX_ZOOM], so a zero source size ends as 0.1, not 0.
		z = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
		coordinate();
	}	
	
	// 수직 방향 맞춤(fit(true)와 동일 기능)
	public void fitVer() {
		px = py = 0.0;
		vh = Math.max(0.0, dh);
		z = oh == 0.0 ? 0.0 : vh/oh;
		z = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
		coordinate();
	}

	public double getRelativeZoomRate()
	{
		// Equals zh/dh; for oh=500, z=2 and dh=600 it is 1000/600.
		if (vh == 0.0) return 0.0;
		return oh / vh;
	}

	//실제 크기로 보기(배율 1배)
	public void original() {
		px = py = 0.0;
		z = 1.0;
		coordinate();
	}
	
	  
	//Zoom in/out
    public void zoom(double z) {
		z = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
		this.z = z;
		coordinate();
	}

    /***
     * Panning
     * @param dox origin x offset
     * @param doy origin y offser
     */
    public void pan(double dox, double doy) {
		// The offset is subtracted, so a move of +dox lowers px. The result is then clamped by
		// coordinate().
		px -= dox; py -= doy;
		coordinate();
	}
	  
    /**
     * Panning
     * @param dox
     * @param doy
     */
    public void setPan(double dox, double doy) {
		this.px = dox; this.py = doy;
		coordinate();
	}
	  
    /**
     * Panning
     * @param pos
     */
    public void setPan(Pos pos) {
	    switch(pos) {
	      case TOP_LEFT:
	    	// Under the centre anchor, (dw-zw)/2 aligns the image's left edge with the view's left
	    	// edge.
	    	px = (dw-zw)*0.5; py = (dh-zh)*0.5;
	    	break;
	      case TOP_CENTER:
	    	px = 0.0; py = (dh-zh)*0.5;
	    	break;
	      case TOP_RIGHT:
	    	px = (zw-dw)*0.5; py = (dh-zh)*0.5;
	    	break;
	      case CENTER_LEFT:
	      case BASELINE_LEFT:
	    	px = (dw-zw)*0.5; py = 0.0;
	    	break;
	      case CENTER:
	      case BASELINE_CENTER:
	    	px = 0.0; py = 0.0;
	    	break;
	      case CENTER_RIGHT:
	      case BASELINE_RIGHT:
	    	px = (zw-dw)*0.5; py = 0.0;
	    	break;
	      case BOTTOM_LEFT:
	    	px = (dw-zw)*0.5; py = (zh-dh)*0.5;
	    	break;
	      case BOTTOM_CENTER:
	    	px = 0.0; py = (zh-dh)*0.5;
	    	break;
	      case BOTTOM_RIGHT:
	    	px = (zw-dw)*0.5; py = (zh-dh)*0.5;
	    	break;
	      // Positions not listed leave the pan unchanged and skip the recomputation.
	      default:
	    	return;
	    }
	    coordinate();
	}

    public double getPanX() {return px;}

    public double getPanY() {return py;}

    //// <resize event handling>
    /**
     * Destination Viewport resize 이벤트를 처리한다.
     * @param w
     * @param h
     * @param fit 여기에 따라 fit 또는 pan/zoom을 선택한다.
     * @param fitVertOnly
     */
	public void resize(double w, double h, boolean fit, boolean fitVertOnly){
		// Same as setDest, then it either refits or keeps the current zoom and pan.
		this.dw = Math.max(0.0, w);
		this.dh = Math.max(0.0, h);
		dhpw = this.dw == 0.0 ? 0.0 : this.dh/this.dw;
		if(fit){
			fit(fitVertOnly);
		}else coordinate();
	}
	
	// panning 제한 처리, viewport 계산
	private final void coordinate(){
		// Only the horizontal pan is limited, and only while the zoomed width is at least the
		// destination width. The vertical pan is never limited here.
		zw = z*ow;		// 배율 적용
		zh = z*oh;
		if (dw > zw) {
			// do nothing
			}
		else {

			if(coordAnchor == COORD_ANCHOR_R)
			{ // panning 좌우계산(우측 고정)
				// The right anchor keeps px at or above dw-zw; the left anchor keeps it at or
				// below zw-dw.
				if(px < (dw - zw))
				{
					px = (dw - zw);
				}
			}
			else if(coordAnchor == COORD_ANCHOR_L)
			{ // panning 좌우계산(좌측 고정)

				if(px > (zw -dw))
				{
					px = (zw -dw);
				}
			}else{ // panning 좌우계산(중앙기준)
				// With the centre anchor, px may not exceed (zw-dw)/2. For zw=2000 and dw=800 that
				// is 600, which puts the image's right edge at the view's right edge. There is no
				// lower limit.
				if(px > (zw -(zw+dw)/2)) {
					px = (zw -(zw+dw)/2);
				}
			}
		}
		if(coordAnchor == COORD_ANCHOR_R)
		{
			vx = (zw-dw+px)/z;	// left of src
		}
		else if(coordAnchor == COORD_ANCHOR_L)
		{
			vx = (px)/z;	// left of src
		}
		else
		{
			// 중앙처리
			vx = ((zw-dw)*0.5+px)/z;	// left of src
		}
		vy = ((zh-dh)*0.5+py)/z;	// top of src
		vw = Math.max(0.0, dw/z);
		vh = Math.max(0.0, dh/z);
	}
	
	public Pt dst2src (double x, double y, int iRotate90Count) {
		Pt ptNew = null;

		// Positive counts turn clockwise on screen, since y grows downward.
		double dRotateDeg = +iRotate90Count * 90.0;
		double i, j;

		// The pivot is the source centre mapped into destination coordinates. The rotated point is
		// then converted back with the same anchor offsets coordinate() uses.
		ptNew = rotateAroundPt(new Pt((ow / 2.0 - vx) * z, (oh / 2.0 - vy) * z), new Pt(x, y), dRotateDeg);
	
		i = (((zw-dw)*0.5+px) + ptNew.x) / z;	// dst to src
		if (coordAnchor == COORD_ANCHOR_R)
		{	// 우측 고정 역산
			i = ((zw - dw + px) + ptNew.x) / z;	// dst to src
		}
		else if (coordAnchor == COORD_ANCHOR_L)
		{   // 좌측 고정 역산
			i = ((px) + ptNew.x) / z;	// dst to src
		}

		j = (((zh-dh)*0.5+py) + ptNew.y) / z;	// dst to src

		int absRotCount = Math.abs(iRotate90Count);

		// Only a single quarter turn gets the mirror and the (oh-ow)/2 shift for swapped width and
		// height. Counts of 0, 2 or more use the rotated point as is.
		if (absRotCount == 1)
		{
			double offset = (oh - ow) / 2.0;
			i = ow - i + offset;
			j = oh - j - offset;
		}

		return new Pt(i, j);
	}

	public Pt src2dst (double x, double y, int iRotate90Count) {

	 	Pt ptNew = null;

		//원본의 중심을 잡는다.
		double dRotateDeg = +iRotate90Count * 90.0;

		ptNew = rotateAroundPt(new Pt(ow/2.0, oh/2.0), new Pt(x, y), dRotateDeg);	

		int absRotCount = Math.abs(iRotate90Count);

		if(absRotCount == 1)
		{
			// The shift's sign follows the direction of rotation.
			double offset = (oh - ow) / 2.0 * (iRotate90Count/absRotCount);
			ptNew.x = ptNew.x - offset;
			ptNew.y = ptNew.y - offset;
		}

		double i = (ptNew.x - vx) * z;
		double j = (ptNew.y - vy) * z;

		return new Pt(i, j);
	}

	public double getSrcRight() {
		// Uses the centre-anchor offset whatever the anchor. The result is capped at ow but not at
		// 0.
		double w = ((zw+dw)*0.5+px)/z;
		return w>ow ? ow : w;
	}

	public double getSrcBottom() {
		double h = ((zh+dh)*0.5+py)/z;
		return h>oh ? oh : h;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Shallow copy. All state is primitive, and the logger is shared.
		return super.clone(); 
	}

	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("org("+ow+":"+oh+")");
		sb.append(", ");
		sb.append("viewport("+vx+","+vy+","+vw+":"+vh+")");
		sb.append(", ");
		sb.append("pan("+px+","+py+")");
		sb.append(", ");
		sb.append("zoom("+z+")");
		sb.append(", ");
		sb.append("dest("+dw+":"+dh+")");
		sb.append(isSuitableFitHor()?", hor":", ver");
		return sb.toString();
	}
	
	/**
	 * Get SeriesImageModel (overridable, null by default)
	 * @param iin
	 * @return
	 */
	public SeriesImageModel getSi(int iin) {
		return null;
	}
}
