package test;

import static test.Synth.fx;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import elbelor.cmn.Config;
import elbelor.ctr.PopOCRWindowListController;
import elbelor.mod.OCR_Tesseract;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C1: patient-ID OCR from a camera, its stand-in an image file that OpenCV opens in place of the device */
class OcrTesseractTest {

	@TempDir
	File dir;

	/** the shown window of that title (polled: it opens from a nested event loop) */
	static Window window(String title) throws Exception {
		for (int i = 0; i < 100; i++) {
			// The window list is read on the FX thread.
			Window w = fx(() -> Window.getWindows().stream().filter(x -> x instanceof Stage && title.equals(((Stage) x).getTitle())).findFirst().orElse(null));
			// Polls up to 100 times at 100 ms, about 10 s.
			if (w != null) return w;
			Thread.sleep(100);
		}
		throw new AssertionError(title + " not shown");
	}

	static void mouse(Canvas c, javafx.event.EventType<MouseEvent> type, double x, double y) {
		Point2D p = c.localToScene(x, y);
		// Positions are scene coordinates; the canvas gets them back in local ones. The fifth flag
		// marks the primary button held, as a press and drag need.
		Event.fireEvent(c, new MouseEvent(type, p.getX(), p.getY(), p.getX(), p.getY(), MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, false, false, false, null));
	}

	/** the data folder of Debian's tesseract, as tesseract itself names it */
	static Path tessdata() throws Exception {
		Process p = new ProcessBuilder("tesseract", "--list-langs").redirectErrorStream(true).start();
		// The first quoted string in the output is taken as the data folder.
		Matcher m = Pattern.compile("\"(.+)\"").matcher(new String(p.getInputStream().readAllBytes()));
		Assertions.assertTrue(m.find(), "tesseract --list-langs");
		return Paths.get(m.group(1));
	}

	@Test
	void cameraAreaToPatientId() throws Exception {
		// OCR_Tesseract reads its data from <working folder>\tessdata, the path built the Windows way
		Path data = Paths.get(System.getProperty("user.dir") + "\\tessdata");
		// Removes a link left by an earlier run; createSymbolicLink fails if the name already
		// exists.
		Files.deleteIfExists(data);
		Files.createSymbolicLink(data, tessdata());

		// the camera stand-in: a monitor showing a name and, lower right, the patient ID
		BufferedImage screen = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = screen.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 640, 360);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 36));
		g.drawString("NAME DOE JOHN", 20, 60);
		// Baseline 250 at x 320: the 36 pt ID lies inside the 310,205 250x60 area dragged below,
		// and the name above it lies outside.
		g.drawString("AB20241117", 320, 250);
		g.dispose();
		File camera = new File(dir, "camera.png");
		ImageIO.write(screen, "png", camera);

		Platform.startup(() -> {});
		Config cfg = Config.getInstance();	// back to the defaults, whatever an earlier run saved
		cfg.setString("mView/search/patientid", "");
		cfg.setCapturePidRc(new Rectangle2D(0, 0, 1920, 1080));
		// the window-list dialog, loaded as setOCRWindow loads it, with a window and the camera
		List<String> list = new ArrayList<>(List.of("Viewer - study/Medical/viewer.exe", camera.getPath() + "/Medical/CAMERA_DEVICE"));
		Stage listStage = fx(() -> {
			Stage main = new Stage();	// the mView window
			main.setScene(new Scene(new StackPane(), 300, 200));
			main.show();
			FXMLLoader loader = new FXMLLoader(OCR_Tesseract.class.getResource("/elbelor/vw/PopOCRWindowList.fxml"));
			Parent root = loader.load();
			PopOCRWindowListController ctr = loader.getController();
			ctr.setMainStage(main);
			ctr.setProcessList(list);
			Stage stg = new Stage();
			stg.initModality(Modality.WINDOW_MODAL);
			stg.setTitle("Select open your application");
			stg.setScene(new Scene(root));
			stg.show();
			return stg;
		});
		List<String> shown = fx(() -> listStage.getScene().getRoot().lookupAll(".label").stream().map(n -> ((Label) n).getText()).toList());
		Assertions.assertEquals(List.of("1. ", "Viewer - study ~ viewer.exe", "2. ", camera.getPath() + " ~ CAMERA_DEVICE"), shown);

		// Select on the camera: the capture-area dialog opens on its image
		Platform.runLater(() -> listStage.getScene().getRoot().lookupAll(".button").stream().filter(n -> "1".equals(n.getId())).forEach(n -> ((Button) n).fire()));
		Stage area = (Stage) window("Set OCR capture area");
		Canvas canvas = fx(() -> (Canvas) area.getScene().getRoot().lookup("#canvas"));
		// The canvas is as wide as the 640 px image, so canvas coordinates are image pixels.
		Assertions.assertEquals(640.0, (double) fx(canvas::getWidth));
		fx(() -> {
			// Press at 310,205 and release at 560,265 give the area 310,205 250x60 checked below.
			mouse(canvas, MouseEvent.MOUSE_PRESSED, 310, 205);
			mouse(canvas, MouseEvent.MOUSE_DRAGGED, 560, 265);
			mouse(canvas, MouseEvent.MOUSE_RELEASED, 560, 265);
			return null;
		});
		// runLater again, since Confirm opens the information dialog in a nested loop.
		Platform.runLater(() -> ((Button) area.getScene().getRoot().lookup("#btnConfirm")).fire());
		DialogPane done = (DialogPane) window("Infomation").getScene().getRoot();
		Assertions.assertEquals("Capture area setup complete", fx(done::getContentText));
		fx(() -> { ((Button) done.lookupButton(ButtonType.OK)).fire(); return null; });
		// Waits up to 10 s for both dialogs to close.
		for (int i = 0; i < 100 && fx(() -> area.isShowing() || listStage.isShowing()); i++)
			Thread.sleep(100);
		Assertions.assertFalse(fx(() -> area.isShowing() || listStage.isShowing()));

		Assertions.assertEquals(camera.getPath() + " CAMERA_DEVICE 310,205 250x60",
				cfg.getString("mView/ocr/capture/pid/targetprogram") + " " + cfg.getString("mView/ocr/capture/pid/targetprocess") + " "
				+ cfg.getInt("mView/ocr/capture/pid/x", -1) + "," + cfg.getInt("mView/ocr/capture/pid/y", -1) + " "
				+ cfg.getInt("mView/ocr/capture/pid/w", -1) + "x" + cfg.getInt("mView/ocr/capture/pid/h", -1));

		// doOCR captures from the camera, crops the area and reads the ID there
		Assertions.assertEquals("AB20241117", new OCR_Tesseract(OCR_Tesseract.OCRTYPE.singleLine).doOCR());
		// Cleared above, so this value can only come from this doOCR call.
		Assertions.assertEquals("AB20241117", cfg.getString("mView/search/patientid"));
	}
}
