/*
 * Loads the nativeUtil library at class initialization and exposes native DPI-scaling lookup and
 * RGBA rectangle drawing.
 */
package elbelor.jni;

public class NativeUtil {
	static {
		System.loadLibrary("nativeUtil");
		System.out.println("NativeUtil static - loadLibrary");
	}
	
	public static native float getDpiScaling(int dpiIndex);

	public static native void drawRectangle(int posX, int posY, int width, int height, int r, int g, int b, int a);
}
