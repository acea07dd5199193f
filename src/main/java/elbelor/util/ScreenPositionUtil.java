/*
 * Places JavaFX stages and dialogs on the connected screens and persists their positions through
 * the Config singleton. Most lookups test a point against each Screen's bounds in
 * getScreenContaining, and getStageScreen uses the window's center point. The save methods write
 * comma-separated coordinates under fixed Config keys and call Save. The matching load and restore
 * methods read those values back and move the window, falling back to the screen that contains the
 * origin. getStagePosition builds a ten-field string that setStagePosition parses by index, so the
 * field order in both must stay aligned.
 */
package elbelor.util;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.geom.AffineTransform;
import java.util.StringJoiner;

import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Dialog;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import elbelor.cmn.Config;
import elbelor.geom.Pt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenPositionUtil {
	protected static Logger log = LoggerFactory.getLogger(ScreenPositionUtil.class);
	
	/**
	 * These values choose Config keys, but only bus and abus have keys in saveScreenPosition and
	 * restoreScreenPosition; other values store nothing there and make restore do nothing.
	 */
	public enum PluginName { bus, abus, modernizer, reportcollector };
	// 입력된 좌표가 있는 화면 Screen을 반환한다. 입니다.
	private static Screen getScreenContaining(double x, double y) {
	  // 사용 가능한 모든 화면을 반복합니다.
	  for (Screen screen : Screen.getScreens()) {
	    Rectangle2D bounds = screen.getBounds();

	    // 화면이 지정된 좌표를 포함하면 이를 반환합니다.
	    if (bounds.contains(x, y)) {
	      // Screens are tested in Screen.getScreens() order, so where bounds overlap the first
	      // match wins.
	      return screen;
	    }
	  }

	  // 지정된 좌표가 있는 화면을 찾을 수 없으면 null을 반환합니다.
	  return null;
	}
	
	/**
	 * 표시 설정의 크기 변경 비율을 알아냅니다.
	 * @param minx 화면 좌상단의 x 좌표
	 * @param miny 화면 좌상단의 y 좌표
	 * @return 표시 설정 크기 변경 비율
	 */
	public static double getDisplayScaleFactor(double minx, double miny) {
		 GraphicsEnvironment ge = null;
	     ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
	     GraphicsDevice[] screenDevices = ge.getScreenDevices();
		 for (GraphicsDevice device : screenDevices) {
	         GraphicsConfiguration gc = device.getDefaultConfiguration();
	         // The point is tested against AWT device bounds, and the result averages the default
	         // transform's X and Y scale; for example, 1.25 and 1.25 give 1.25.
	         if (gc.getBounds().contains(minx, miny)) {
	             AffineTransform transform = gc.getDefaultTransform();
	             double scaleX = transform.getScaleX();
	             double scaleY = transform.getScaleY();
	             System.out.println("Screen: " + device.getIDstring());
	             System.out.println("Scale factor X: " + scaleX);
	             System.out.println("Scale factor Y: " + scaleY);
	             return (scaleX + scaleY) / 2.0;
	         }
	     }
	     
	     // No AWT device contains the point, so the result is 1.0, meaning no scaling.
	     return 1.0;
	}
	
	public static void saveLoginPopUpPosition(Stage stg) {
		Pt currentScreenCenter = new Pt(0.0, 0.0);
		Screen currentScreen = getStageScreen(stg);
		// Nothing is saved when the stage's center lies off every screen.
		if(currentScreen != null) {
			Rectangle2D screenBounds = currentScreen.getBounds();
			Scene sc = stg.getScene();
            Window window = sc.getWindow();
            
            currentScreenCenter.x = screenBounds.getMinX() + screenBounds.getWidth()/2;
            // The horizontal center is the middle of the screen, and the vertical one sits at 40%
            // of the height; for example, minY 0 and height 1000 give 1000/2*4/5 = 400 before half
            // the window height is subtracted.
            currentScreenCenter.y = screenBounds.getMinY() + screenBounds.getHeight()/2 * 4 / 5;
            
            currentScreenCenter.x -= (window.getWidth() / 2);
            currentScreenCenter.y -= (window.getHeight() / 2);
            // Stored as "x,y", which is the format loadLoginPopUpPosition splits.
            Config.getInstance().setString("mView/geometry/loginpopupposition",currentScreenCenter.x+","+currentScreenCenter.y);
            Config.getInstance().Save(null);
		}
		
	}
	
	public static void loadLoginPopUpPosition(Stage stg) {
		String logInPopUpPosition = Config.getInstance().getString("mView/geometry/loginpopupposition");
		
		if(logInPopUpPosition != null && !logInPopUpPosition.isBlank()) {
			String[] logInPopUpPositions = logInPopUpPosition.split(",");
			
			// A value without a comma leaves the window where it is.
			if (logInPopUpPositions.length >= 2) {
				stg.getScene().getWindow().setX(EtcUtil.safeCastDbl(logInPopUpPositions[0]));
				stg.getScene().getWindow().setY(EtcUtil.safeCastDbl(logInPopUpPositions[1]));
			}
		}
	}
	
	// Stage가 위치한 화면의 좌상단을 찾아서 저장합니다.
	public static Pt saveScreenPosition(Stage stg, PluginName pn) {
		// The result stays (0,0) when no screen holds the stage's center.
		Pt result = new Pt(0.0, 0.0);
		try {
			Screen currentScreen = ScreenPositionUtil.getStageScreen(stg);
			if (currentScreen != null) {
				Rectangle2D screenBounds = currentScreen.getBounds();
				// The one-pixel offset puts the saved point strictly inside the screen's bounds,
				// so getScreenContaining in restoreScreenPosition maps it back to this screen.
				result.x = screenBounds.getMinX() + 1;
				result.y = screenBounds.getMinY() + 1;
				
				if (pn.equals(PluginName.bus)) {
					Config.getInstance().setString("bus/position/screenposition",result.x+","+result.y);
				} else if (pn.equals(PluginName.abus)) {
					Config.getInstance().setString("abus3d/position/screenposition",result.x+","+result.y);
				}
				
				Config.getInstance().Save(null);
			}
			
		} catch(Exception e) {
			ScreenPositionUtil.log.trace("saveScreenPosition failed. ",e);	
		}
		
		return result;
	}
	
	// config에 저장된 사각형의 좌상단이 위치할 곳을 찾아서 복원합니다.
	public static void restoreScreenPosition(Stage stg, Dialog dlg, boolean center, PluginName pn) {
		try {
			String screenPos = null;
			if (pn.equals(PluginName.bus)) {
				screenPos = Config.getInstance().getString("bus/position/screenposition", "0,0");
			} else if (pn.equals(PluginName.abus)) {
				screenPos = Config.getInstance().getString("abus3d/position/screenposition", "0,0");
			}
			
			// screenPos stays null for plugins other than bus and abus, and the method then does
			// nothing.
			if (screenPos != null) {
			    String[] pos = screenPos.split(",");
			    // At least two fields are assumed; a value without a comma throws
			    // ArrayIndexOutOfBoundsException, which the catch below handles.
			    double x = EtcUtil.safeCastDbl(pos[0]);
			    double y = EtcUtil.safeCastDbl(pos[1]);
			    
			    Screen screen = getScreenContaining(x, y);
			    // A saved screen that is no longer connected falls back to the screen containing
			    // the origin; if none contains it either, getBounds throws and the catch handles
			    // it.
			    if (screen == null) {
			    	screen = getScreenContaining(0,0);
			    }
			    Rectangle2D screenBounds = screen.getBounds();
			    double stageWidth = stg != null ? stg.getWidth() : 0;
			    double stageHeight = stg != null ? stg.getHeight() : 0;
			    double targetX = screenBounds.getMinX();
			    double targetY = screenBounds.getMinY();
			    
			    // The dialog's size takes precedence over the stage's size when both are given.
			    if (dlg != null) {
			    	stageWidth = dlg.getWidth();
			    	stageHeight = dlg.getHeight();
			    }
			    
			    // A NaN size, for example before the window is laid out, is treated as 0, so
			    // centering then puts the top-left corner at the screen's midpoint.
			    if (Double.isNaN(stageWidth)) stageWidth = 0;
			    if (Double.isNaN(stageHeight)) stageHeight = 0;
			    
				if(center) {
					// For example, a screen spanning 0 to 1920 and a 800-wide stage give targetX =
					// (1920 - 800) / 2 = 560.
					targetX = targetX + (screenBounds.getWidth() - stageWidth) / 2;
					targetY = targetY + (screenBounds.getHeight() - stageHeight) / 2;
				}

			    // When both a stage and a dialog are given, both move to the same point.
			    if (stg != null) {
			    	stg.setX(targetX);
			    	stg.setY(targetY);
			    }
			    if (dlg != null) {
			    	dlg.setX(targetX);
			    	dlg.setY(targetY);
			    }
			}
		} catch (Exception e) {
		
			 e.printStackTrace();
		}
	}
	
	// pt가 현재 연결되어있는 screen안에 있는지 판단합니다.
	public static boolean decideInScreen(Pt pt) {
		Screen screen = null;

		// The result is true only when some screen contains pt, because the fallback screen for
		// the origin is reached only after pt matched no screen.
		screen = getScreenContaining(pt.x, pt.y);

		try {
			if (screen == null) {
				screen = getScreenContaining(0, 0);
			}
			Rectangle2D screenBounds = screen.getBounds();
			return screenBounds.contains(pt.x, pt.y);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}	
	
	public static boolean setStagePosition(String position, Stage stg ) {
		if (stg == null) {
			EtcUtil.log.warn("setStagePosition. stage is null");
			return false;
		}
		
		if (position == null || position.isBlank()) {
			EtcUtil.log.warn("setStagePosition. position string is null");
			return false;
		}
		
		
		// getStagePosition ends with the "End" field, so split keeps the empty flag fields in the
		// middle; for example, "10.0,20.0,800.0,600.0,,,,Showing,,End" yields 10 parts.
		String[] posarry = position.split(",");
		if(posarry.length != 10) {
			EtcUtil.log.warn("setStagePosition. position string is invalid. position = {}",position);
			return false;
		}
		
		double x = EtcUtil.safeCastDbl(posarry[0]);
		if(Double.isNaN(x)) {
			x= (double) 0;
		}
		
		double y = EtcUtil.safeCastDbl(posarry[1]);
		if(Double.isNaN(y)) {
			y= (double) 0;
		}
		double w = EtcUtil.safeCastDbl(posarry[2]);
		if(Double.isNaN(w)) {
			w= (double) 0;
		}
		double h = EtcUtil.safeCastDbl(posarry[3]);
		if(Double.isNaN(h)) {
			h= (double) 0;
		}
		
		double cx = x + (w/2);
		double cy = y + (h/2);
		// The position is rejected only when the center and all four corners lie off every screen;
		// a window partly on screen is accepted.
		if( ScreenPositionUtil.getScreenContaining(cx, cy) == null && ScreenPositionUtil.getScreenContaining(x, y) == null 
			&&  ScreenPositionUtil.getScreenContaining(x+w, y) == null &&  ScreenPositionUtil.getScreenContaining(x, y+h) == null
			&&  ScreenPositionUtil.getScreenContaining(x+w, y+h) == null )
		{
			EtcUtil.log.warn("setStagePosition. position is out of screens. position = {}",position);
			return false;
		}
		
		// The stage is hidden before being moved and resized, and the state flags are applied
		// before it is shown or kept hidden according to field 7.
		stg.hide();
		stg.setX(x);
		stg.setY(y);
		stg.setWidth(w);
		stg.setHeight(h);

		// Fields 4 to 6 hold the flag names written by getStagePosition, or are empty when the
		// flag was off.
		boolean bMaximized = posarry[4].compareToIgnoreCase("Maximized") == 0;
		boolean bIconified = posarry[5].compareToIgnoreCase("Iconified") == 0;
		boolean bFullScreen= posarry[6].compareToIgnoreCase("FullScreen") == 0;
		if(bIconified) {stg.setIconified(true);}
		if(bMaximized) {stg.setMaximized(true);}
		if(bFullScreen) {stg.setFullScreen(true);}
		if(posarry[7].compareToIgnoreCase("Hiding") == 0) {
			stg.hide();
		}
		else {
			stg.show();
		}
		// Always-on-top is set explicitly either way, so a stage without "OnTop" in field 8 loses
		// that flag.
		stg.setAlwaysOnTop(posarry[8].compareToIgnoreCase("OnTop") == 0);
		stg.requestFocus();
		return true;
	}
	
	public static boolean setDialogPosition(String position, Dialog dlg,  boolean bCenter) {
		if (dlg == null) {
			EtcUtil.log.warn("setDialogPosition. dialog is null");
			return false;
		}
		
		if (position == null || position.isBlank()) {
			EtcUtil.log.warn("setDialogPosition. position string is null");
			return false;
		}
	
		String[] posarry = position.split(",");
		// Exactly nine fields are required here, and the position is then checked using only the
		// center and two opposite corners.
		if(posarry.length != 9) {
			EtcUtil.log.warn("setDialogPosition. position string is invalid. position = {}",position);
			return false;
		}
				
		double x = EtcUtil.safeCastDbl(posarry[0]);
		if(Double.isNaN(x)) {
			x= (double) 0;
		}
		
		double y = EtcUtil.safeCastDbl(posarry[1]);
		if(Double.isNaN(y)) {
			y= (double) 0;
		}
		double w = EtcUtil.safeCastDbl(posarry[2]);
		if(Double.isNaN(w)) {
			w= (double) 0;
		}
		double h = EtcUtil.safeCastDbl(posarry[3]);
		if(Double.isNaN(h)) {
			h= (double) 0;
		}
		
		double cx = x + (w/2);
		double cy = y + (h/2);
		if( ScreenPositionUtil.getScreenContaining(cx, cy) == null && ScreenPositionUtil.getScreenContaining(x, y) == null 
			&&  ScreenPositionUtil.getScreenContaining(x+w, y+h) == null )
		{
			EtcUtil.log.warn("setStagePosition. position is out of screens. position = {}",position);
			return false;
		}
		
		dlg.setX(x);
		dlg.setY(y);

		dlg.setWidth(w);
		dlg.setHeight(h);
		
		// Any value in field 7 other than "Showing" hides the dialog.
		if (posarry[7].compareToIgnoreCase("Showing") != 0) {
			dlg.hide();
		}
		
		// 저장된 대화 상자 크기를 가지고 새로운 위치를 계산합니다. 
		if(bCenter) {
			// The screen comes from the saved top-left corner, not the center, and the origin's
			// screen is the fallback.
			Screen screen = ScreenPositionUtil.getScreenContaining(x, y);
		    if (screen == null) {
		    	screen = getScreenContaining(0,0);
		    }
		    Rectangle2D screenBounds = screen.getBounds();
		    // For example, a screen at minX 1920 with width 1920 and a dialog 400 wide give x =
		    // 1920 + (1920 - 400) / 2 = 2680.
		    x = screenBounds.getMinX() + (screenBounds.getWidth() - w) / 2;
		    y = screenBounds.getMinY() + (screenBounds.getHeight() - h) / 2;
		    dlg.setX(x);
	    	dlg.setY(y);
		}
		
		return true;
	}
	
	// Stage stg의 위치/사이즈 정보를 문자열로 반환합니다.
	public static String getStagePosition(Stage stg) {
		if (stg == null) {
			return "";
		}
		
		Scene sc = stg.getScene();
		Window win = sc.getWindow();
		boolean bMaximized = stg.isMaximized();
		boolean bIconified = stg.isIconified();
		boolean bFullScreen = stg.isFullScreen();
		boolean bShowing = stg.isShowing();
		boolean bOnTop = stg.isAlwaysOnTop();

		StringJoiner sj = new StringJoiner(",");
		sj.add(Double.toString(win.getX()));														// 0
		sj.add(Double.toString(win.getY()));														// 1
		sj.add(Double.toString(win.getWidth()));													// 2
		sj.add(Double.toString(win.getHeight()));													// 3
		sj.add(bMaximized ? "Maximized" : "");														// 4
		sj.add(bIconified ? "Iconified" : "");														// 5
		sj.add(bFullScreen ? "FullScreen" : "");													// 6
		sj.add(bShowing ? "Showing" : "Hiding");													// 7
		sj.add(bOnTop ? "OnTop" : "");																// 8
		// This trailing sentinel keeps the field count fixed at ten, because split drops trailing
		// empty strings.
		sj.add("End");																				// 9
		
		return sj.toString();
	}
	
	public static Screen getStageScreen(Stage stg) {
		if (stg == null) {
			return null;
		}
		
		Scene sc = stg.getScene();
		Window win = sc.getWindow();
		
		// The screen is chosen by the window's center, so the result is null when the center lies
		// off every screen.
		double stageCenterX = win.getX() + win.getWidth()/2;
		double stageCenterY = win.getY() + win.getHeight()/2;
		
		return getScreenContaining(stageCenterX, stageCenterY);
	}
	
	public static boolean setStageCenter(Stage stg) {
		if (stg == null) {
			EtcUtil.log.warn("setStageCenter. stage is null");
			return false;
		}
		
		double x = stg.getX();
		double y = stg.getY();
		double w = stg.getWidth();
		double h = stg.getHeight();

		double cx = x + (w/2);
		double cy = y + (h/2);
		
		// The screen is chosen by the stage's current center, and the stage keeps its width and
		// height.
		Screen screen = ScreenPositionUtil.getScreenContaining(cx, cy);
		if (screen == null) {
			EtcUtil.log.warn("setStageCenter. screen is null");
			return false;
		}
		
		double screenx = screen.getBounds().getMinX();
		double screeny = screen.getBounds().getMinY();
		
		double screenwidth = screen.getBounds().getWidth();
		double screenheight = screen.getBounds().getHeight();
		
		x = screenx + (screenwidth - w)/2;
		y = screeny + (screenheight - h)/2;
		
		// The stage is hidden while it moves and is shown and focused again afterwards, so a
		// hidden stage becomes visible.
		stg.hide();
		stg.setX(x);
		stg.setY(y);
		stg.setWidth(w);
		stg.setHeight(h);

		stg.show();
		stg.requestFocus();
		
		return true;
	}
	
}
