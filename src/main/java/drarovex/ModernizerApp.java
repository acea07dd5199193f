/*
 * Runs a JavaFX updater window. It allows only one running copy, checks that required library
 * classes can be loaded, reloads logback settings from a file in the working directory, and builds
 * the controller from FXML. Stage close, show and hide events are forwarded to the controller.
 * When launched with the Check_Update argument, it hands that mode to the controller and returns
 * without showing the stage. Otherwise it restores the saved window position and shows the stage.
 * If a second copy is launched, the callback finds this window by its title and brings it to the
 * front with Win32 calls.
 */
package drarovex;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.io.FileInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import elbelor.cmn.Config;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.jna.User32Extra;
import elbelor.util.EtcUtil;
import elbelor.util.ScreenPositionUtil;
import elbelor.util.SingleInstanceChecker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModernizerApp extends Application {
    /**
     * Static so that the uncaught-exception handler installed in main can use it before any
     * instance exists.
     */
    protected static Logger	log = LoggerFactory.getLogger(ModernizerApp.class);

    private ModernizerController	modernizerCtr = null;
	/**
	 * Lets onFirstShown run only on the first shown event; every later show calls only
	 * onShown(true).
	 */
	private boolean		bFirstShown = true;

	//---------------------------------------------------------------------------------------------------------
    public static void main(String[] args) {
    	// Any thread without its own handler ends up here, so its exception is logged at trace
    	// level and also printed to stderr.
    	Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {		
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				log.trace("uncaughtException : {}",  e);
				e.printStackTrace();
			}
		});
		
        // Blocks until the JavaFX application exits; JavaFX creates the instance and calls start
        // on its application thread.
        launch(args);
    }

    //---------------------------------------------------------------------------------------------------------
	@Override
	public void start(Stage stg) throws Exception {
		// The method reference is the callback for a second launch; when this is not the only
		// instance, start shows a message and returns without showing the stage.
		if (!SingleInstanceChecker.INSTANCE.isOnlyInstance(ModernizerApp::otherInstanceTriedToLaunch, false)) {
			MyFxAlert.showMsgBox("mView modernizer already running, exiting...", MyFxAlert.NORMAL_WAIT);
            return;
        }

		// Runs before logsetting, so a missing-library alert appears before logback classes are
		// touched.
		checkLibrary();

        logsetting();

        URL fxml = getClass().getResource("/drarovex/Modernizer.fxml");
        URL css  = getClass().getResource("/res/modernizer.css");

        // Null means the FXML or its controller could not be built; the error alert below is then
        // the only window, and start returns.
        modernizerCtr = (ModernizerController) MyFxSceneController.create(fxml, stg, 800, 280, css, true);
        if (modernizerCtr == null) {
        	String s = new StringBuilder("Failed to create controller. Check ").append( fxml.toString() ).append("and it's controller").toString();

        	Alert runtimeErrorAlert = new Alert(Alert.AlertType.ERROR);
			runtimeErrorAlert.setResizable(true);
			// The alert is given an owner only when EtcUtil supplies one; otherwise it has no
			// owner.
			if( EtcUtil.getOwner() != null ) {
				runtimeErrorAlert.initOwner(EtcUtil.getOwner());
			}
			runtimeErrorAlert.setTitle("Run error");
			runtimeErrorAlert.setHeaderText("error");
			runtimeErrorAlert.setContentText(s);
			runtimeErrorAlert.showAndWait();
        	return;
        }
        stg.setTitle("mView modernizer");

    	// Saves the position under the same key that is read before stg.show(), but only when the
    	// string is not blank, and then lets the controller shut down.
    	stg.setOnCloseRequest( new EventHandler<WindowEvent>() {
    		@Override
    		public void handle(WindowEvent we) {
    			String strPosition = ScreenPositionUtil.getStagePosition(stg);
    			if(!strPosition.isBlank()) {
    				Config.getInstance().setString("modernizer/geometry/position", strPosition);
    				Config.getInstance().Save(null);
    			}

    			modernizerCtr.closeApp();
    		}
    	});
        stg.setOnShown( new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent we) {
				if( bFirstShown ) {
					modernizerCtr.onFirstShown();
					bFirstShown = false;
				}

				modernizerCtr.onShown(true);
			}
        });
        // Pairs with the shown handler, so the controller always receives false while the stage is
        // hidden.
        stg.setOnHiding( new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent we) {
	        	modernizerCtr.onShown(false);
			}
		});

        List<String> parameters = getParameters().getRaw();

        // Exact, case-sensitive match. For example, launching with Check_Update sets the parameter
        // and returns here, skipping afterInit, position restore and stg.show().
        if( parameters.contains("Check_Update") ) {
        	modernizerCtr.setParameter(ModernizerController.RUN_PARAMETER.check_update);
        	return;
        }

    	modernizerCtr.afterInit();

    	// Restored before show so the window opens where it was when last closed.
    	String strPosition = Config.getInstance().getString("modernizer/geometry/position");
    	ScreenPositionUtil.setStagePosition(strPosition, stg);
        stg.show();
    }

	//----------------------------------------------------------------------------------------------
	// other instance
	//----------------------------------------------------------------------------------------------
    private static void otherInstanceTriedToLaunch() {
    	System.err.println("Deiconified because other instance tried to start.");

    	{
	    	WinDef.HWND hwnd_other_mview = User32Extra.INSTANCE.FindWindow(null, "mView modernizer");
			if (hwnd_other_mview != null) {
				WinUser.WINDOWPLACEMENT lpwndpi = new WinUser.WINDOWPLACEMENT();
				User32Extra.INSTANCE.GetWindowPlacement(hwnd_other_mview, lpwndpi);
				// Only a hidden or minimized window is restored, and it comes back maximized; a
				// window that is already visible keeps its size.
				if( lpwndpi.showCmd == WinUser.SW_HIDE
				 || lpwndpi.showCmd == WinUser.SW_SHOWMINIMIZED
				 || lpwndpi.showCmd == WinUser.SW_MINIMIZE
				) {
					// 최소화이면
					User32Extra.INSTANCE.ShowWindow(hwnd_other_mview, WinUser.SW_SHOWMAXIMIZED);
				}

				User32Extra.INSTANCE.SetForegroundWindow(hwnd_other_mview);
				User32Extra.INSTANCE.SetActiveWindow(hwnd_other_mview);

				// Title bar 깜빡임
				WinUser.FLASHWINFO pfwi = new WinUser.FLASHWINFO();
				pfwi.hWnd = hwnd_other_mview;
				pfwi.dwFlags = WinUser.FLASHW_ALL;
				// FLASHW_ALL flashes both the caption and the taskbar button, 10 times at 50 ms
				// per flash.
				pfwi.dwTimeout = 50;
				pfwi.uCount = 10;
				// Win32 requires cbSize to hold the structure's byte size before the call.
				pfwi.cbSize = pfwi.size();
				User32Extra.INSTANCE.FlashWindowEx(pfwi);

			}
    	}
    }

	//----------------------------------------------------------------------------------------------
    private void checkLibrary() {
    	Map<String, String> classmap = new HashMap<>();
    			classmap.put("org.slf4j.LoggerFactory", "slf4j-api-1.7.36.jar slf4j-nop-1.7.36.jar");
    			classmap.put("ch.qos.logback.classic.Logger", "logback-core-1.2.11.jar logback-classic-1.2.11.jar");
    			classmap.put("org.update4j.Configuration", "update4j-1.5.9.jar");

    	// Declared outside the loop so the catch block can report the entry that failed.
    	String class_name = "";
    	String library_name = "";

    	try {
    	for(Map.Entry<String, String> entry : classmap.entrySet() ) {
    		class_name = entry.getKey();
    		library_name = entry.getValue();
    		// With initialize set to false the class is only located, and its static initializers
    		// do not run. The first missing class ends the loop; with several missing, HashMap
    		// order decides which one is reported.
    		Class.forName(class_name, false, getClass().getClassLoader());
    	}
    	} catch(ClassNotFoundException e) {
    		log.trace(new StringBuilder("no library : ").append(class_name).toString());

        	Alert alert = new Alert(Alert.AlertType.ERROR);

    		if( EtcUtil.getOwner() != null ) {
    			alert.initOwner(EtcUtil.getOwner());
    		}
    		alert.setResizable(true);
    		alert.setTitle("mView modernizer : No library");
			alert.setHeaderText(new StringBuilder("Cannot call '").append(class_name).append("' class").toString());
			alert.setContentText(new StringBuilder("The '").append(library_name).append("' file does not exist").toString());
    		alert.showAndWait();
    	}
    }

	//----------------------------------------------------------------------------------------------
    protected void logsetting() {
		try {
			// The cast only succeeds when logback is the active SLF4J binding.
			LoggerContext lc = (LoggerContext)LoggerFactory.getILoggerFactory();
			JoranConfigurator jc = new JoranConfigurator();
			FileInputStream logConfigStream = new FileInputStream( new StringBuilder(String.valueOf(System.getProperty("user.dir"))).append("\\modernizer_log_config.xml").toString() );

			// Clears the current logback configuration before the file is applied.
			lc.reset();
			jc.setContext(lc);
			jc.doConfigure(logConfigStream);

			logConfigStream.close();
		} catch (Exception e) {
		}

		// Runs whether or not the configuration step succeeded.
		EtcUtil.removeOldLog("c:/pacsdata/log/draroVex_LOG/", 30);
    }
}
