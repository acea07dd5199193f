/*
 * Builds and shows JavaFX alert dialogs through static methods: information, error, warning, an
 * OK/Cancel confirmation, and an information box with a button that opens the folder containing a
 * file. Every dialog gets the same window setup: resizable, owned by EtcUtil.getOwner() when that
 * returns a window, an icon tried from two classpath paths, and kept on top. The timed variants
 * replace the content with a message label plus a countdown label. They then start a daemon thread
 * that ticks once a second, pushes label updates to the FX thread with Platform.runLater, and ends
 * the dialog when the count runs out. The error, until-checked and confirm boxes block with
 * showAndWait; the others return right after show.
 */
package elbelor.fx;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.StringJoiner;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

import elbelor.util.EtcUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyFxAlert
{
	/**
	 * Used only by the "Open folder" button handler in showOpenBox.
	 */
	protected static Logger log = LoggerFactory.getLogger(MyFxAlert.class);
	/**
	 * Countdown lengths in seconds for the nSec parameters; 0 leaves a box open until the user
	 * closes it, because only nSec > 0 starts the timer.
	 */
	public static int NORMAL_WAIT = 20;
	public static int INFINITE_WAIT = 0;
	
	//
	// msg box
	//
	public static void showMsgBox(String msg, int nSec) {
		// Non-blocking information box; with nSec > 0 it closes itself after nSec seconds,
		// otherwise it stays until dismissed.
		Alert alert = new Alert(AlertType.INFORMATION);
		alert.setResizable(true);
		// initOwner has to happen before the dialog is shown; when no owner is available the alert
		// stays unowned.
		if (EtcUtil.getOwner() != null)
			alert.initOwner(EtcUtil.getOwner());
		// The dialog's window is a Stage, which allows the icon and always-on-top settings below.
		Stage stage = (Stage)alert.getDialogPane().getScene().getWindow();
		// If Image rejects the first path with IllegalArgumentException the second is tried; if
		// that fails too, the stage keeps its default icon.
		try {
			stage.getIcons().add(new Image("/ico/msg.png"));
		} catch (IllegalArgumentException e) { try {
			stage.getIcons().add(new Image("/res/ico/msg.png"));
		} catch (IllegalArgumentException ex) {} }
		stage.setAlwaysOnTop(true);
		stage.toFront();
		alert.setTitle("Infomation");
		// A null header removes the header area, so only the content shows.
		alert.setHeaderText(null);
		alert.setContentText(msg);
		
		// With a countdown, the DialogPane shows this VBox instead of the content text set above:
		// the message, a separator and a "close in N second(s)." label.
		if (nSec > 0) {
			VBox vbox = new VBox();
			vbox.setSpacing(15);
			Label labelmsg = new Label(msg);
			labelmsg.setWrapText(true);
			// An unbounded max size lets the message label grow with the resizable dialog.
			labelmsg.setMaxWidth(Double.MAX_VALUE);
			labelmsg.setMaxHeight(Double.MAX_VALUE);
			vbox.getChildren().add(labelmsg);
			vbox.getChildren().add(new Separator());
			Label label = new Label(new StringBuilder().append("close in ").append(nSec).append(" second(s).").toString());
			label.setFont(new Font(11));
			label.setAlignment(Pos.CENTER_RIGHT);
			label.setTextAlignment(TextAlignment.RIGHT);
			label.setMaxWidth(Double.MAX_VALUE);
			label.setWrapText(true);
			vbox.getChildren().add(label);
			alert.getDialogPane().setContent(vbox);
			VBox.setMargin(vbox, new Insets(5, 5, 5, 5));
	
			// Each tick sleeps one second and stops early if the user already closed the alert.
			// Otherwise it posts the remaining count to the FX thread. For nSec = 3, the label
			// reads 2, 1 and 0 after the first, second and third seconds, and then close is
			// posted.
			Thread thread = new Thread(() -> {
				try {
					for (int sec = 0; sec < nSec; sec++) {
						Thread.sleep(1000);
						if (alert.isShowing() == false)
							break;
						// The lambda needs a fixed copy of this tick's count, because sec keeps
						// changing.
						final int nRemains = nSec - sec - 1;
						// Label and focus changes must run on the JavaFX application thread, not
						// on this worker.
						Platform.runLater(() -> {
							label.setText(new StringBuilder().append("close in ").append(nRemains).append(" second(s).").toString());
							alert.getDialogPane().requestFocus();
						});
					}
					// A box the user already dismissed is not closed again.
					if (alert.isShowing() == true) {
						Platform.runLater(() -> { alert.close(); });
					}
				} catch (Exception exp) { exp.printStackTrace(); }			
			});
			// As a daemon thread, a pending countdown does not keep the JVM alive after the
			// application exits.
			thread.setDaemon(true);
			thread.start();						
		}
		// show returns at once, so the caller continues while the countdown runs.
		alert.show();
	}

	public static void showMsgBoxUntilChecked(String msg) {
		// Same setup as showMsgBox without a countdown, but the call blocks until the user
		// dismisses the box.
		Alert alert = new Alert(AlertType.INFORMATION);
		alert.setResizable(true);
		if (EtcUtil.getOwner() != null)
			alert.initOwner(EtcUtil.getOwner());
		Stage stage = (Stage)alert.getDialogPane().getScene().getWindow();
		try {
			stage.getIcons().add(new Image("/ico/msg.png"));
		} catch (IllegalArgumentException e) { try {
			stage.getIcons().add(new Image("/res/ico/msg.png"));
		} catch (IllegalArgumentException ex) {} }
		stage.setAlwaysOnTop(true);
		stage.toFront();
		alert.setTitle("Infomation");
		alert.setHeaderText(null);
		alert.setContentText(msg);
		// showAndWait blocks the caller and is only allowed on the JavaFX application thread.
		alert.showAndWait();
	}
	
	//
	// error box
	//
	public static void showErrBox(String err) {
		// Blocking error dialog with the shared window setup; returns once the user closes it.
		Alert alert = new Alert(AlertType.ERROR);
		alert.setResizable(true);
		if (EtcUtil.getOwner() != null)
			alert.initOwner(EtcUtil.getOwner());
		Stage stage = (Stage)alert.getDialogPane().getScene().getWindow();
		try {
			stage.getIcons().add(new Image("/ico/msg.png"));
		} catch (IllegalArgumentException e) { try {
			stage.getIcons().add(new Image("/res/ico/msg.png"));
		} catch (IllegalArgumentException ex) {} }
		stage.setAlwaysOnTop(true);
		stage.toFront();
		alert.setTitle("Error!!!");
		alert.setHeaderText(null);
		alert.setContentText(err);
		alert.showAndWait();
	}	

	//
	// warning box
	//
	public static void showWarningBox(String wng, int nSec) {
		// Warning version of showMsgBox with the same countdown content, thread and nSec rules;
		// showOpenBox also uses it to report a folder that could not be opened.
		Alert alert = new Alert(AlertType.WARNING);
		alert.setResizable(true);
		if (EtcUtil.getOwner() != null)
			alert.initOwner(EtcUtil.getOwner());
		Stage stage = (Stage)alert.getDialogPane().getScene().getWindow();
		try {
			stage.getIcons().add(new Image("/ico/msg.png"));
		} catch (IllegalArgumentException e) { try {
			stage.getIcons().add(new Image("/res/ico/msg.png"));
		} catch (IllegalArgumentException ex) {} }
		stage.setAlwaysOnTop(true);
		stage.toFront();
		alert.setTitle("Warning!!!");
		alert.setHeaderText(null);
		alert.setContentText(wng);

		if (nSec > 0) {
			VBox vbox = new VBox();
			vbox.setSpacing(15);
			Label labelmsg = new Label(wng);
			labelmsg.setWrapText(true);
			labelmsg.setMaxWidth(Double.MAX_VALUE);
			labelmsg.setMaxHeight(Double.MAX_VALUE);
			vbox.getChildren().add(labelmsg);
			vbox.getChildren().add(new Separator());
			Label label = new Label(new StringBuilder().append("close in ").append(nSec).append(" second(s).").toString());
			label.setFont(new Font(11));
			label.setAlignment(Pos.CENTER_RIGHT);
			label.setTextAlignment(TextAlignment.RIGHT);
			label.setMaxWidth(Double.MAX_VALUE);
			label.setWrapText(true);
			vbox.getChildren().add(label);
			alert.getDialogPane().setContent(vbox);
			VBox.setMargin(vbox, new Insets(5, 5, 5, 5));

			// Same one-second loop as in showMsgBox: it exits early if the box is gone and
			// otherwise posts the remaining count.
			Thread thread = new Thread(() -> {
				try {
					for (int sec = 0; sec < nSec; sec++) {
						Thread.sleep(1000);
						if (alert.isShowing() == false)
							break;
						final int nRemains = nSec - sec - 1;
						Platform.runLater(() -> {
							label.setText(new StringBuilder().append("close in ").append(nRemains).append(" second(s).").toString());
							alert.getDialogPane().requestFocus();
						});
					}
					if (alert.isShowing() == true) {
						Platform.runLater(() -> { alert.close(); });
					}
				} catch (Exception exp) { exp.printStackTrace(); }			
			});
			thread.setDaemon(true);
			thread.start();						
		}
		alert.show();
	}

	//
	// confirm box
	//
	public static boolean showConfirmBox(String title, String conf) {
		// Created with the text and exactly two buttons, OK and Cancel; no header is set here, so
		// the alert keeps its default header.
		Alert alert = new Alert(AlertType.WARNING, conf, ButtonType.OK, ButtonType.CANCEL);
		alert.setResizable(true);
		if (EtcUtil.getOwner() != null)
			alert.initOwner(EtcUtil.getOwner());
		Stage stage = (Stage)alert.getDialogPane().getScene().getWindow();
		try {
			stage.getIcons().add(new Image("/ico/msg.png"));
		} catch (IllegalArgumentException e) { try {
			stage.getIcons().add(new Image("/res/ico/msg.png"));
		} catch (IllegalArgumentException ex) {} }
		stage.setAlwaysOnTop(true);
		stage.toFront();
		alert.setTitle(title);
		// Blocks until the user picks a button.
		Optional<ButtonType> rs = alert.showAndWait();
		// Comparing by identity works because the alert's buttons are the ButtonType.OK and CANCEL
		// constants passed to the constructor; any other result gives false.
		if (rs.get() == ButtonType.OK)
			return true;
		else
			return false;
	}
	
	
	//
	// msg box with open button
	//
	public static void showOpenBox(String msg, String filepath, int nSec) {
		// Information box with an extra "Open folder" button; the optional countdown works as in
		// showMsgBox.
		Alert alert = new Alert(AlertType.INFORMATION);
		ButtonType okButtonType = ButtonType.OK;
		ButtonType openButtonType = new ButtonType("Open folder", ButtonBar.ButtonData.OTHER);
        // setAll replaces the default button set, so the bar holds exactly OK and "Open folder".
        alert.getButtonTypes().setAll(okButtonType, openButtonType);
		alert.setResizable(true);
		if (EtcUtil.getOwner() != null)
			alert.initOwner(EtcUtil.getOwner());
		Stage stage = (Stage)alert.getDialogPane().getScene().getWindow();
		try {
			stage.getIcons().add(new Image("/ico/msg.png"));
		} catch (IllegalArgumentException e) { try {
			stage.getIcons().add(new Image("/res/ico/msg.png"));
		} catch (IllegalArgumentException ex) {} }
		stage.setAlwaysOnTop(true);
		stage.toFront();
		alert.setTitle("Infomation");
		alert.setHeaderText(null);
		alert.setContentText(msg);
		
		if (nSec > 0) {
			VBox vbox = new VBox();
			vbox.setSpacing(15);
			Label labelmsg = new Label(msg);
			labelmsg.setWrapText(true);
			labelmsg.setMaxWidth(Double.MAX_VALUE);
			labelmsg.setMaxHeight(Double.MAX_VALUE);
			vbox.getChildren().add(labelmsg);
			vbox.getChildren().add(new Separator());
			Label label = new Label(new StringBuilder().append("close in ").append(nSec).append(" second(s).").toString());
			label.setFont(new Font(11));
			label.setAlignment(Pos.CENTER_RIGHT);
			label.setTextAlignment(TextAlignment.RIGHT);
			label.setMaxWidth(Double.MAX_VALUE);
			label.setWrapText(true);
			vbox.getChildren().add(label);
			alert.getDialogPane().setContent(vbox);
			VBox.setMargin(vbox, new Insets(5, 5, 5, 5));
	
			Thread thread = new Thread(() -> {
				try {
					for (int sec = 0; sec < nSec; sec++) {
						Thread.sleep(1000);
						if (alert.isShowing() == false)
							break;
						final int nRemains = nSec - sec - 1;
						Platform.runLater(() -> {
							label.setText(new StringBuilder().append("close in ").append(nRemains).append(" second(s).").toString());
							alert.getDialogPane().requestFocus();
						});
					}
					if (alert.isShowing() == true) {
						// Unlike the other countdowns, this one ends by setting the dialog result
						// to OK instead of calling close.
						Platform.runLater(() -> { alert.setResult(ButtonType.OK); });
					}
				} catch (Exception exp) { exp.printStackTrace(); }			
			});
			thread.setDaemon(true);
			thread.start();						
		}
		alert.show();
		
		// The handler is attached after show; lookupButton returns the Button node the pane
		// created for openButtonType.
		DialogPane dialogPane = alert.getDialogPane();
        Button btnOpen = (Button)dialogPane.lookupButton(openButtonType);
        btnOpen.setOnAction((event) -> {
            log.trace("Open clicked. path = {}", filepath);
            // Opens the directory that contains filepath, not the file itself.
            File parentfolder = new File(filepath).getParentFile();
            try {
        		// Desktop.open hands the directory to the platform's default handler; an
        		// IOException becomes a warning box instead of propagating.
        		Desktop.getDesktop().open(parentfolder);
    		} catch (IOException e) {
    			// Two lines joined with the platform line separator; the warning closes itself
    			// after NORMAL_WAIT (20) seconds.
    			StringJoiner sj = new StringJoiner(System.lineSeparator());
    			sj.add(new StringBuilder().append("Failed to open directory : ").append(parentfolder.getAbsolutePath()).toString());
    			sj.add(new StringBuilder().append("Error : ").append(e.getMessage()).toString());
    			showWarningBox(sj.toString(), NORMAL_WAIT);
    		}
        });
	}	
}
