package elbelor.jna;

import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinGDI;

/**
 * Add missed constants to JNA WinGDI class
 */
public interface WinGDIExtra extends WinGDI {

	 /**
	  * Raster-operation code that copies the source rectangle directly onto the destination.
	  */
	 public static final WinDef.DWORD SRCCOPY = new WinDef.DWORD(0x00CC0020);
}
