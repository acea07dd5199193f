/*
 * Mutable holder of two values of any types; either may be null, both start null with the empty
 * constructor, and toString prints "(k, v)".
 */
package elbelor.etc;

/**
 * 변경 가능한 두 값의 묶음
 */
public class Pair<K, V> {
	private K k = null;
	private V v = null;

	public Pair() {}
	public Pair(K k, V v) { this.k = k; this.v = v; }

	public K getK() { return k; }
	public V getV() { return v; }
	public void setK(K k) { this.k = k; }
	public void setV(V v) { this.v = v; }
	public void set(K k, V v) { this.k = k; this.v = v; }

	@Override
	public String toString() {
		return new StringBuilder("(").append(k).append(", ").append(v).append(")").toString();
	}
}
