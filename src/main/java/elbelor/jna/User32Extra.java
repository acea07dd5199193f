package elbelor.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.win32.W32APIOptions;

/**
 * Add missed expanded methods to JNA User32 class
 */
public interface User32Extra extends User32 {
    /**
     * Bound to user32 with JNA's default Win32 options, which choose the W or A function variant
     * and the matching string type.
     */
    User32Extra INSTANCE = Native.load("user32", User32Extra.class, W32APIOptions.DEFAULT_OPTIONS );

    /** @see JNA doc of original interface */
    WinDef.HDC GetWindowDC(WinDef.HWND hwnd);
    /** @see JNA doc of original interface */
    boolean GetClientRect(WinDef.HWND hwnd, WinDef.RECT rect);
    
	/** @see JNA doc of original interface */
    boolean EnumWindows(WNDENUMPROC lpEnumFunc, Pointer arg);

	/** @see JNA doc of original interface */
    public int GetWindowTextW(WinDef.HWND hWnd, char[] lpString, int nMaxCount); 

	/**
	 * HWND, BOOL and WINDOWPLACEMENT resolve through nested types inherited from User32.
	 */
	public boolean ShowWindow(HWND hWnd, int nCmdShow);
	
	public boolean SetForegroundWindow(HWND hWnd);
	
	public HWND SetActiveWindow(HWND hWnd);
	
	public boolean FlashWindowEx(WinUser.FLASHWINFO winInfo);
	
	public BOOL GetWindowPlacement(HWND hWnd, WINDOWPLACEMENT lpwndpl);
}
