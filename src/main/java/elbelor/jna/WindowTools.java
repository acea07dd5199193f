package elbelor.jna;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.GDI32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinGDI;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.ptr.IntByReference;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import elbelor.etc.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that find, capture and position top-level windows. Windows are identified by
 * "caption/Medical/process" entries from getListWindowName.
 */
public class WindowTools extends JFrame {

	protected static Logger log = LoggerFactory.getLogger(WindowTools.class);
	
	private static final long serialVersionUID = 1L;
	
	
	
	/**
	 * capture a image of target application. 
	 * @param programStr - String program name
	 * @param processStr - String process name
	 * @return captured image, or null if capturing failed
	 */
	public static BufferedImage capture(String programStr, String processStr) {
		List<String> pidProgramList = new ArrayList<String>();
		pidProgramList = getListWindowName();
		BufferedImage image = null;

		String strWinProgramName;
		String[] pidSplit;
		
		
		if (pidProgramList.size() == 0) {
			log.warn("WindowTools.capture failed. Program list is empty");
			return null;
		}
		
		// Two passes: an exact caption match first, then a process-name match. The first window
		// that yields an image wins, trying GDI before Robot.
		for (int i = 0; i < pidProgramList.size(); i++) {

			// The caption is the text before the first "/Medical/". Entries that split into fewer
			// than two parts are skipped.
			pidSplit = pidProgramList.get(i).split("/Medical/");

			if (pidSplit.length >= 2) {

				strWinProgramName = pidSplit[0];
				
				if (strWinProgramName.equals(programStr)) {
					// First, capture by gdi method
					image = captureWindowGdi(strWinProgramName);
					if (image == null) {
						// Second, if gdi capturing fails, capture by robot method
						image = captureWindowRobot(strWinProgramName);
					}
					if (image != null) {
						log.info("WindowTools.capture success. capture by caption {}", strWinProgramName);
						return image;
					}
				}
			}
		}
		
		// No window matched by caption, so fall back to matching by process name
		final String JAVA_BIN_NAME = "javaw.exe";
		// Every Java window shares the javaw.exe process, so a process-name match would take
		// whichever Java window comes first.
		if (image == null && (! processStr.equals(JAVA_BIN_NAME))) { 
			String strWinProcessName;
			for (int i = 0; i < pidProgramList.size(); i++) {

				pidSplit = pidProgramList.get(i).split("/Medical/");

				if (pidSplit.length >= 2) {

					strWinProgramName = pidSplit[0];
					strWinProcessName = pidSplit[1];

					if (processStr.equals(strWinProcessName)) {
						log.trace("strWinProgramName: " + strWinProgramName + " / strWinProcessName: " + strWinProcessName);
						if (!strWinProgramName.contains("GDI")) {

							// First, capture by gdi method
							image = captureWindowGdi(strWinProgramName);

							if (image == null) {
								// Second, if gdi capturing fails, capture by robot method
								image = captureWindowRobot(strWinProgramName);
							}

							if (image != null) {
								log.info("WindowTools.capture success. capture by {}'s current caption {}", strWinProcessName, strWinProgramName);
								return image;
							}
						}
					}
				}
			}
		}
		
		log.warn("WindowTools.capture failed. captured image is null");
		return null;
	}
	
	/**
	 * get window name(caption) of all visible top-level windows of non-service processes
	 * @return list of String window names with format [caption/Medical/process name] 
	 */
	public static List<String> getListWindowName() {

		final List<String> listWindowName = new ArrayList<String>();
		final List<String> pidList = new ArrayList<String>();
		final List<String> processesTitle = new ArrayList<String>();
		final List<String> processesList = new ArrayList<String>();

		// tasklist columns are assumed to be image name, PID and session name once runs of spaces
		// are collapsed. A line with fewer than three fields throws, and the catch then returns
		// the list as built so far.
		try {
			// "tasklist" lists the running processes without a header line
			final Process p = Runtime.getRuntime().exec("tasklist.exe /nh");

			final BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = input.readLine()) != null) {
				if (!line.trim().equals("")) {
					line = line.replaceAll("\\s{2,}", " "); // substitute several(at least 2) whitespaces to just one
					final String[] splitLine = line.split(" "); // split into image name, pid and session name
					final String processType = splitLine[2]; // session name
					// Processes in the Services session are dropped, so only interactive-session
					// windows are listed.
					if (!processType.equals("Services")) { 
						processesTitle.add(splitLine[0]);
						pidList.add(splitLine[1]);
						processesList.add(splitLine[0] + "/Split/" + splitLine[1]);
					}
				}
			}

			// Enumerate the existing top-level windows with the callback below
			User32.INSTANCE.EnumWindows(new WinUser.WNDENUMPROC() {
				@Override
				public boolean callback(WinDef.HWND hwnd, Pointer arg1) {
					// Captions longer than 511 chars are cut off, so exact caption matches fail
					// for them. Native.toString stops at the first NUL.
					char[] windowText = new char[512];
					User32.INSTANCE.GetWindowText(hwnd, windowText, 512);
					String wText = Native.toString(windowText);

					// get the PID of the process owning the window
					IntByReference pidByRef = new IntByReference(0);
					User32.INSTANCE.GetWindowThreadProcessId(hwnd, pidByRef);
					int pid = pidByRef.getValue();

					if (pidList.contains(Integer.toString(pid))) {
						// If a PID somehow appears twice, indexOf picks the first process name.
						int idx = pidList.indexOf(Integer.toString(pid));
						String process = processesTitle.get(idx);

						// skip system windows ('MSCTFIME UI', 'Default IME' for instance) and other unwanted captions
						if (!wText.equals("MSCTFIME UI") && !wText.equals("Default IME") && !wText.equals("")
								&& !wText.contains("GDI") && !wText.contains("Kakao") && !wText.contains("Service")
								&& !wText.contains("Chrome") && !process.equals("explorer.exe") && !process.equals("")) {
							WinDef.RECT bounds = new WinDef.RECT();
							User32Extra.INSTANCE.GetClientRect(hwnd, bounds);
							int width = bounds.right - bounds.left;
							int height = bounds.bottom - bounds.top;
							// Windows with an empty client area, such as minimized ones, are left
							// out.
							if(width > 0 && height > 0)
								listWindowName.add(wText + "/Medical/" + processesTitle.get(idx));
						}
					}
					// Returning true keeps EnumWindows going over every top-level window.
					return true;
				}
			}, null);

		} catch (final Exception ex) {
			log.trace("getListWindowName : " + ex.getMessage());
			ex.printStackTrace();
		}
		return listWindowName;

	}
	
    /**
     * Static so the anonymous callback can set it. find resets it at the start of each call.
     */
    private static boolean result = false;
		
	/**
	 * True if any top-level window's caption equals findWindow exactly.
	 */
	public static boolean find(String findWindow) {
		
		final List<String> pidList = new ArrayList<String>();
		final List<String> processesTitle = new ArrayList<String>();
		final List<String> processesList = new ArrayList<String>();
		result = false;

		try {
			final Process p = Runtime.getRuntime().exec("tasklist.exe /nh");
			final BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = input.readLine()) != null) {
				if (!line.trim().equals("")) {
					line = line.replaceAll("\\s{2,}", " ");
					final String[] splitLine = line.split(" "); 
					final String processType = splitLine[2];
					if (!processType.equals("Services")) {
						processesTitle.add(splitLine[0]);
						pidList.add(splitLine[1]);
						processesList.add(splitLine[0] + "/Split/" + splitLine[1]);
					}
				}
			}

			User32.INSTANCE.EnumWindows(new WinUser.WNDENUMPROC() {
				@Override
				public boolean callback(WinDef.HWND hwnd, Pointer arg1) {
					char[] windowText = new char[512];
					User32.INSTANCE.GetWindowText(hwnd, windowText, 512);
					String wText = Native.toString(windowText);
					if(wText.equals(findWindow)) {
						result = true;
					}
					return true;
				}
			}, null);

		} catch (final Exception ex) {
			log.trace("getListWindowName : " + ex.getMessage());
			ex.printStackTrace();
		}
		
		return result;
		
	}
	
	/**
	 * Close window application
	 * @param strWinProcessName
	 */
	public static void closeWindow(String strWinProcessName) {
		final int WM_CLOSE = 0x0010;
		// PostMessage does not wait, so the same window may still be found and sent WM_CLOSE
		// again. After five posts the loop stops whether or not the window is gone. The argument
		// is matched as a window caption.
		for (int retry = 0; retry < 5; ++retry) {			
			WinDef.HWND hWnd = User32.INSTANCE.FindWindow(null, strWinProcessName);			
			if (hWnd == null)
				break;			
			User32.INSTANCE.PostMessage(hWnd, WM_CLOSE, null, null);
		}
	}	
	
	/**
	 * bring application to the foreground and get its top-left x,y coordinate
	 * @param programStr -  String program name
	 * @param processStr -  String process name
	 * @return integer pair of  x,y coordinate, or null if no window matched
	 */
	public static Pair<Integer, Integer> topleftWindow(String programStr, String processStr) {

		List<String> pidProgramList = new ArrayList<String>();
		pidProgramList = getListWindowName();
		
		String strWinProgramName;
		String[] pidSplit;

		if (pidProgramList.size() == 0) {
			log.warn("WindowTools.topleftWindow failed. Program list is empty");
			return null;
		}
		
		for (int i = 0; i < pidProgramList.size(); i++) {

			pidSplit = pidProgramList.get(i).split("/Medical/");

			if (pidSplit.length >= 2) {

				strWinProgramName = pidSplit[0];

				if (strWinProgramName.equals(programStr)) {
					// The helper returns (0, 0) on failure, while this method returns null only
					// when no entry matched.
					return _topleftWindow(strWinProgramName);
				}
			}
		}

		// No window matched by caption, so fall back to matching by process name
		if (! processStr.equals("javaw.exe")) { 
			String strWinProcessName;
			for (int i = 0; i < pidProgramList.size(); i++) {

				pidSplit = pidProgramList.get(i).split("/Medical/");

				if (pidSplit.length >= 2) {

					strWinProgramName = pidSplit[0];
					strWinProcessName = pidSplit[1];

					if (processStr.equals(strWinProcessName)) {
						log.trace("strWinProgramName: " + strWinProgramName + " / strWinProcessName: " + strWinProcessName);
						if (!strWinProgramName.contains("GDI")) {
							return _topleftWindow(strWinProgramName);
						}
					}
				}
			}
		}
		
		log.warn("WindowTools.topleftWindow failed. topleftWindow is (0, 0)");
		return null;
	}
	
	/**
	 * find window by title and return its handle
	 * @param windowTitle
	 * @return window handle as int, or 0 if not found
	 */
	public static int findWindow(String windowTitle) {

		try {						
			WinDef.HWND hwnd = User32.INSTANCE.FindWindow(null, windowTitle);
			
			if (hwnd == null) {
				return 0;
			}
			Pointer p = hwnd.getPointer(); 
			long lHwnd = Pointer.nativeValue(p); 
			
			// Only the low 32 bits of the handle value are kept. 0 means not found or an
			// exception.
			return (int) lHwnd;			
		}
		catch (final Exception ex) {
			log.trace("findWindow exception", ex);
		}
		return 0;
	}

	
	/**
	 * get top-left x, y coordinate of window
	 * @param windowTitle  String Window Title
	 * @return pair of top-left integer x,y
	 */
	private static Pair<Integer, Integer> _topleftWindow(String windowTitle) {

		try {						
			WinDef.HWND hwnd = User32.INSTANCE.FindWindow(null, windowTitle);
			
			if (hwnd != null) {
				User32.INSTANCE.SetForegroundWindow(hwnd);
				WinDef.RECT rect = new WinDef.RECT();
				User32.INSTANCE.GetWindowRect(hwnd, rect);
				// Screen coordinates of the outer window rectangle, frame included.
				return new Pair<>(rect.left, rect.top);					
			}
		}
		catch (final Exception ex) {
			log.trace("topleftWindow exception", ex);
		}
		log.warn("topleftWindow - failed");
		return new Pair<>(0, 0);
	}
		
	/**
	 *  capture application using robot method
	 * @param windowTitle  String Window Title
	 * @return captured image 
	 */
	public static BufferedImage captureWindowRobot(String windowTitle) {
	    try {
	        WinDef.HWND hwnd = User32.INSTANCE.FindWindow(null, windowTitle);
	        // Looked up before the target is raised, so that window can be put back in front after
	        // the capture.
	        WinDef.HWND hwnd_now = User32.INSTANCE.FindWindow(null, "m V i e w");
	        if (hwnd != null) {
	      		// Robot grabs screen pixels, so the target must be on top. Anything still
	      		// overlapping its rectangle is captured too.
	      		User32.INSTANCE.SetForegroundWindow(hwnd);
	
	            Robot robot = new Robot();
	            WinDef.RECT rect = new WinDef.RECT();
	            User32.INSTANCE.GetWindowRect(hwnd, rect);
	            
	            int width = rect.right - rect.left;
	            int height = rect.bottom - rect.top;
	            
	            Rectangle windowRect = new Rectangle(rect.left, rect.top, width, height);
	            BufferedImage bi = robot.createScreenCapture(windowRect);
	            
	            if(bi != null && bi.getWidth() > 0 && bi.getHeight() > 0) {
	            	
	            	log.trace("captureWindowRobot success : {}", windowTitle);
	            }
	            
	    		if(hwnd_now != null)
	    			User32.INSTANCE.SetForegroundWindow(hwnd_now);
	    		
	            // The size check only affects logging; bi is returned either way.
	            return bi;
	            
	        } else {
	            log.trace("captureWindowRobot - Window not found: " +  windowTitle);
	        }
	    } catch (AWTException e) {
	        log.trace("captureWindowRobot exception", e);
	    }
	    log.warn("captureWindowRobot - failed");
	    return null;
	}
	
	
	/**
	 * capture application using gdi method
	 * @param windowTitle  String Window Title
	 * @return captured image 
	 */	
	public static BufferedImage captureWindowGdi(String windowTitle) {

        final int SW_MINIMIZE = 6;
        final int SW_SHOWNOACTIVATE = 4;  
		BufferedImage bi = null;

        // Retrieves a handle to the top-level window whose window name matches the specified string.
        WinDef.HWND hWnd = User32.INSTANCE.FindWindow(null, windowTitle);
    
        // minimize the window, then show it again without activating it
        User32.INSTANCE.ShowWindow(hWnd, SW_MINIMIZE);
        // Minimizing and then showing with SW_SHOWNOACTIVATE restores the window without taking
        // focus. The sleep below gives it time to repaint.
        User32.INSTANCE.ShowWindow(hWnd, SW_SHOWNOACTIVATE); 
        
		try {
			Thread.sleep(500);  // wait before capturing
		} catch (InterruptedException e) {
			e.printStackTrace();
		}


		// Retrieves the device context (DC) for the client area of the window.
		WinDef.HDC hdcWindow = User32.INSTANCE.GetDC(hWnd); 

		// Creates a memory device context (DC) compatible with the specified device.
		WinDef.HDC hdcMemDC = GDI32.INSTANCE.CreateCompatibleDC(hdcWindow);

		// Retrieve the dimensions of the bounding rectangle of the whole window, which PrintWindow draws.
		WinDef.RECT bounds = new WinDef.RECT();
		// PrintWindow with flag 0 draws the whole window, so the bitmap is sized to the window
		// rect rather than the client rect.
		User32.INSTANCE.GetWindowRect(hWnd, bounds);

		int width = bounds.right - bounds.left;
		int height = bounds.bottom - bounds.top;

		// Creates a bitmap compatible with the device that is associated with the specified device context.
		WinDef.HBITMAP hBitmap = GDI32.INSTANCE.CreateCompatibleBitmap(hdcWindow, width, height);

		// Select the compatible bitmap into the compatible memory DC.
		// The return value is a handle to the object being replaced. 
		WinNT.HANDLE hOld = GDI32.INSTANCE.SelectObject(hdcMemDC, hBitmap);

		// The PrintWindow function copies a visual window into the specified device context (DC). 0 for entire window
		boolean success = User32.INSTANCE.PrintWindow(hWnd, hdcMemDC, 0); 
		
		// Select hOld back into the compatible memory DC.
	    GDI32.INSTANCE.SelectObject(hdcMemDC, hOld); 

		// Deletes the device context
	    GDI32.INSTANCE.DeleteDC(hdcMemDC);

	    // top-down 32-bit uncompressed bitmap
	    WinGDI.BITMAPINFO bmi = new WinGDI.BITMAPINFO();
	    bmi.bmiHeader.biWidth = width;
	    // A negative height makes a top-down DIB, so row 0 is the top row as BufferedImage
	    // expects. A positive height would flip the image vertically.
	    bmi.bmiHeader.biHeight = -height;
	    bmi.bmiHeader.biPlanes = 1;
	    // 32 bits gives one int per pixel, so the buffer needs width*height*4 bytes, e.g. 800×600
	    // → 1,920,000.
	    bmi.bmiHeader.biBitCount = 32;
	    bmi.bmiHeader.biCompression = WinGDI.BI_RGB;

		// By now hBitmap is deselected from the memory DC, as GetDIBits requires. A zero or
		// negative size, or a failed PrintWindow, yields null.
		if (width > 0 && height > 0 && success) {
	        Memory buffer = new Memory(width * height * 4);
	        GDI32.INSTANCE.GetDIBits(hdcWindow, hBitmap, 0, height, buffer, bmi, WinGDI.DIB_RGB_COLORS);

	        // Create a BufferedImage and get the data
	        bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	        // BI_RGB 32-bit pixels lie in memory as B,G,R,x. Read as little-endian ints they form
	        // 0x??RRGGBB, which TYPE_INT_RGB reads ignoring the top byte.
	        bi.setRGB(0, 0, width, height, buffer.getIntArray(0, width * height), 0, width);

	        log.trace("captureWindowGdi success");
		}
		else {
			log.warn("captureWindowGdi failed");
		}

        // Deleted only after GetDIBits has copied its bits. This runs on the failure path as well.
        GDI32.INSTANCE.DeleteObject(hBitmap);
        // Released against the same hWnd that GetDC was called with.
        User32.INSTANCE.ReleaseDC(hWnd, hdcWindow);
		
		return bi;

	}
	


}
