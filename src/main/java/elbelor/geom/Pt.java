package elbelor.geom;

import java.io.Serializable;

public class Pt implements Cloneable, Serializable
{
	private static final long serialVersionUID = 1L;

	//// <멤버변수>
	public double x = 0.0;
	public double y = 0.0;

	//// <생성자>
	public Pt(){}
	public Pt(double x, double y){this.x = x; this.y = y;}

	//// <기능함수>
	/**
	 * ptInRc (double dx, double dy, double dw, double dh)
	 * @param dx
	 * @param dy
	 * @param dw
	 * @param dh
	 * @return
	 */
	public boolean ptInRc (double dx, double dy, double dw, double dh) {
		// Half-open: points on the left or top edge are inside, and points on the right or bottom
		// edge are outside.
		return  x >= dx && x < dx + dw && y >= dy && y < dy + dh;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public static double distance(Pt pt1, Pt pt2)
	{
		double dx = Math.abs(pt1.x-pt2.x);
		double dy = Math.abs(pt1.y-pt2.y);
		// Euclidean distance; (0,0) to (3,4) gives 5.
		return Math.sqrt(dx*dx+dy*dy);
	}

	/**
	 * 좌표값을 문자열로 반환한다.
	 * 원점으로부터 X축,Y축 좌표
	 * @return
	 */
	@Override
	public String toString(){return String.format("%.1f,%.1f", x, y);}
}
