/*
 * Width and height as public doubles, both 0.0 by default; clone is Object's field copy, which
 * suffices because both fields are primitives.
 */
package elbelor.geom;

import java.io.Serializable;

public class Sz implements Cloneable, Serializable
{
	private static final long serialVersionUID = 1L;

	//// <멤버변수>
	public double w = 0.0;
	public double h = 0.0;

	//// <생성자>
	public Sz(){}
	public Sz(double w, double h){this.w = w; this.h = h;}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public String toString() {
		return new StringBuilder("Sz(").append(w).append(", ").append(h).append(")").toString();
	}
}
