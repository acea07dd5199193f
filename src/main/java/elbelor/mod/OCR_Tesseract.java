/*
 * Reads a patient ID from a chosen window or camera with Tesseract OCR, and lets the user pick
 * that source and its capture rectangle. doOCR drives the main path: capture() grabs the
 * configured window or camera frame and outlines the rectangle on screen for window sources, then
 * cropCaptured cuts that rectangle out. preProcess optionally trims and enlarges the crop, and
 * process runs Tesseract, retrying on a binarized copy when the first pass is blank. The
 * recognized text is saved to Config as the search patient ID and, if enabled, the images are
 * written to a cache folder. The single Tesseract instance is built in the constructor and reused
 * by each process call.
 */
package elbelor.mod;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;

import elbelor.cmn.Config;
import elbelor.ctr.PopCaptureArea;
import elbelor.ctr.PopOCRWindowListController;
import elbelor.etc.Pair;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.img.ImgProc;
import elbelor.jna.WindowTools;
import elbelor.jni.NativeUtil;
import elbelor.util.EtcUtil;
import elbelor.util.ScreenPositionUtil;
import elbelor.util.SysUtil;
import elbelor.util.VideoUtil;

import net.sourceforge.tess4j.ITessAPI.TessPageSegMode;
import net.sourceforge.tess4j.Tesseract;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCR_Tesseract {
	protected static Logger log = LoggerFactory.getLogger(OCR_Tesseract.class);
	Tesseract tesseract = null;

	/**
	 * The language is always "eng"; type only chooses the page segmentation mode.
	 */
	public OCR_Tesseract(OCRTYPE type) {
		initTesseract("eng", type);
	}
	
	/**
	 * 윈도형 프로그램의 창 및 카메라 장치 선택을 위해 목록을 팝업 형태로 화면에 표시 
	 * @param mainStage 현재 윈도(stage)
	 */
	public void setOCRWindow(Stage mainStage) {
		try {
			// Window names form the base list; camera entries are then pushed in front of them.
			List<String> initProcess = WindowTools.getListWindowName();

			VideoUtil videoutil = new VideoUtil();
			List<String> devices = videoutil.getCameraDevices();
			// Each device is inserted at index 0, so cameras end up ahead of all windows and in
			// reverse of their device order.
			for (String device : devices) {
				initProcess.add(0, String.format("%s/Medical/CAMERA_DEVICE", device));
			}
			
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/elbelor/vw/PopOCRWindowList.fxml"));
			Parent root1 = (Parent)fxmlLoader.load();
			PopOCRWindowListController pgList = fxmlLoader.getController();
			pgList.setMainStage(mainStage);
			pgList.setProcessList(initProcess);
			Scene sc = new Scene(root1);

			Stage stage2 = new Stage();
			stage2.initModality(Modality.WINDOW_MODAL);
			stage2.setTitle("Select open your application");
			stage2.setScene(sc);
			stage2.show();
		} catch (Exception ex) {
			// Failures are only logged, so the user sees no popup and no message.
			log.trace("create : " + ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Opens a popup owned by mainStage, sized to the image but clamped to 90% of the screen's
	 * visual bounds. For example, a 2000x1000 image on a 1920x1080 visual area gives sw 1728 and
	 * sh 972, so the popup is 1728x972. With no screen found the full image size is used.
	 */
	public void setCaptureArea(BufferedImage bi, String programStr, String processStr, Stage mainStage) {
		int biWidth = bi.getWidth();
		int biHeight = bi.getHeight();
		Screen screen = ScreenPositionUtil.getStageScreen(mainStage);
		if (screen != null) {
			final double SCALE_RATIO = 0.9;
			double sw = screen.getVisualBounds().getWidth() * SCALE_RATIO;
			double sh = screen.getVisualBounds().getHeight() * SCALE_RATIO;
			if (biWidth > sw || biHeight > sh) {
				biWidth = (int) Math.min(bi.getWidth(), sw);
				biHeight = (int) Math.min(bi.getHeight(), sh);
			}
		}
		Stage stg = new Stage();
		stg.initOwner(mainStage);
		stg.setTitle("Set OCR capture area");
		stg.setResizable(true);
		URL css = getClass().getResource("/dialogbox.css");
		URL fxml = getClass().getResource("/elbelor/vw/PopCaptureArea.fxml");
		PopCaptureArea popupCaptureArea = (PopCaptureArea) MyFxSceneController.create(fxml, stg, biWidth, biHeight, css, false);
		
		// afterInit runs before the image, program/process names and the current rectangle from
		// Config are handed to the controller.
		popupCaptureArea.afterInit();
		popupCaptureArea.setOCRdata(programStr, processStr, SwingFXUtils.toFXImage(bi, null), Config.getInstance().getCapturePidRc());
		// Blocks until the user closes the popup.
		stg.showAndWait();
	}
	
	/**
	 * Stroke width and red RGB colour of the outline drawn by drawCapturedArea through
	 * NativeUtil.drawRectangle.
	 */
	final int CAPTURE_AREA_STROKE_WIDTH = 4;
	final int CAPTURE_AREA_COLOR_R = 255;
	final int CAPTURE_AREA_COLOR_G = 0;
	final int CAPTURE_AREA_COLOR_B = 0;
	/**
	 * 요청시 ID읽기영역을 캡쳐하여 컨텍스트 메뉴에 미리보기로 표시
	 * @param btn
	 */
	public void setOCRContextMenu(Button btn) {		
		if (btn == null)
			return;
		ContextMenu contextMenu = new ContextMenu();
		btn.setContextMenu(contextMenu);
		
		// The menu is rebuilt on every request with a fresh capture, so the preview shows the
		// current state; for window sources capture() also draws the outline on screen.
		btn.setOnContextMenuRequested(e -> {
			contextMenu.getItems().clear();
			BufferedImage bi = capture();
			if (bi != null && bi.getWidth() > 0 && bi.getHeight() > 0) {
				ImageView iv = new ImageView();
				iv.setImage(SwingFXUtils.toFXImage(bi, null));
				// Fit size equals image size, so the preview is shown at 1:1.
				iv.setFitWidth(bi.getWidth());
				iv.setFitHeight(bi.getHeight());
				MenuItem itemPreview = new MenuItem("", iv);
				contextMenu.getItems().add(itemPreview);
			} else {
				MenuItem itemPreview = new MenuItem("No preview enabled");
				contextMenu.getItems().add(itemPreview);
			}
			contextMenu.show(btn, e.getScreenX(), e.getScreenY());
			e.consume();
		});
	}

	/**
	 * 
	 * @return Patient ID
	 */
	public String doOCR() {
		// Returns the recognized text, or "" on any failure. Error boxes go through
		// Platform.runLater, so the method can run off the FX thread.
		Config cfg = Config.getInstance();
		String process = cfg.getString("mView/ocr/capture/pid/targetprocess");
		
		// Only the process setting is checked here; capture() also requires the program setting
		// and returns null without it.
		if (process == null || process.equals("")) {
			Platform.runLater(() -> {
				MyFxAlert.showErrBox("OCR Search failed.\nOCR process and " + "area are not set.\nClick the OCR Patient ID button to set.");
			});
			return "";
		}
		try {
			BufferedImage captured = capture();
			if (captured == null) {
				log.warn("Failed to capture screen for OCR.");
				Platform.runLater(() -> {
					MyFxAlert.showErrBox("OCR Search failed.\nFailed to capture screen for OCR.");
				});
				return "";
			}
			
			// Preprocessing is switched by config; when it is off, preProcessed is the same object
			// as captured.
			BufferedImage preProcessed = null;
			if (Config.getInstance().getBoolean("mView/ocr/preprocess", false))
				preProcessed = preProcess(captured);
			else preProcessed = captured;
			if (preProcessed == null) {
				log.warn("Failed to preprocess for OCR.");
				Platform.runLater(() -> {
					MyFxAlert.showErrBox("OCR Search failed.\nFailed to pre-process for OCR.");
				});
				return "";
			}

			String strRecogText = process(preProcessed);
			if (strRecogText == null || strRecogText.isBlank()) {
				log.warn("Failed to OCR.");
				Platform.runLater(() -> {
					MyFxAlert.showErrBox("OCR Search failed.\nFailed to OCR.");
				});
				return "";
			}
			log.trace("tesseract read text - {}", strRecogText);
			
			// The text is stored as the search patient ID and the config is saved before any
			// images are written.
			cfg.setString("mView/search/patientid", strRecogText);
			cfg.Save(null);
			
			// capture image store
			if (cfg.getBoolean("mView/ocr/storecapture", false)) {
				storeCaptured(strRecogText, captured, preProcessed);
			}
			return strRecogText;
		} catch (Exception e) {
			log.trace("readPatientIDfromOCR failed", e);
			Platform.runLater(() -> {
				MyFxAlert.showErrBox("OCR Search failed.\n" + e.getLocalizedMessage());
			});
			return "";
		}
	}
	
	/**
	 * Trims to the text region, doubles the size, then adds a 50-pixel border. For example, a crop
	 * trimmed to 80x14 becomes 160x28 and then 260x128. getTextArea returns a grey image, so the
	 * later steps also work on grey.
	 */
	private BufferedImage preProcess(BufferedImage bi) {
		//
		// 이미지 전처리
		//
		if (bi == null || bi.getWidth() * bi.getHeight() <= 0) {
			// Null or empty images are passed through unchanged.
			return bi;
		}
		bi = getTextArea(bi);
		bi = ImgProc.resize(bi, bi.getWidth() * 2 , bi.getHeight() * 2);
		bi = expandBorder(bi, 50);
		return bi;
	}
	
	private String process(BufferedImage bi) {
		//
		// OCR
		//
		if (bi == null || bi.getWidth() * bi.getHeight() <= 0) {
			log.warn("OCR_Tesseract doOCR failed. bi is empty");
			return "";
		}
		String strResult = "";
		try {
			// Tesseract exceptions are logged and leave strResult as "", which triggers the
			// binarized retry.
			strResult = tesseract.doOCR(bi);
		} catch (Exception e) {
			log.warn("OCR_Tesseract doOCR failed.", e);
		}
		if (strResult == null)
			strResult = "";
		// Second attempt on a black-and-white copy, made only when the first pass gave nothing but
		// whitespace.
		if (strResult.isBlank()) {
			// binarized image
			try {
				strResult = tesseract.doOCR(binarizeImage(bi));
			} catch (Exception e) {
				log.warn("OCR_Tesseract doOCR (binarized) failed.", e);
			}
		}
		if (strResult == null)
			strResult = "";

		// Only spaces and newlines are removed, so "12 345\n" becomes "12345"; tabs or other
		// whitespace stay.
		String strTrim = strResult.replace(" ", "");
		strTrim = strTrim.replace("\n", "");
		return strTrim;
	}
	
	/**
	 * Files are named "<yyyyMMdd_HHmmss>_<text>_captured.png" in an OcrCapture folder under the
	 * cache dir. The text is passed through SysUtil.validFilename first.
	 */
	private void storeCaptured(String strRecogText, BufferedImage captured, BufferedImage preProcessed) {
		// capture image store
		try {
			String storedir = Config.getInstance().getString("mView/file/cache/dir", "c:\\pacsdata") + "\\OcrCapture";
			String curdate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
			String ocr = SysUtil.validFilename(strRecogText);
			File theDir = new File(storedir);
			theDir.mkdirs();
			if (captured != null) {
				String storeFile = storedir + "\\" + curdate + "_" + ocr + "_captured.png";
				ImgProc.saveImgFile(captured, "png", storeFile);
			}
			// The preprocessed image is saved only when preprocessing is on; otherwise it would
			// duplicate the captured image.
			if (Config.getInstance().getBoolean("mView/ocr/preprocess", false) && preProcessed != null) {
				String storeFile = storedir + "\\" + curdate + "_" + ocr + "_preprocessed.png";
				ImgProc.saveImgFile(preProcessed, "png", storeFile);							
			}
			
			// remove old files
			EtcUtil.removeOldDateFiles(storedir + "\\", 30);
		} catch (Exception e) {
			// Failures are logged at trace level and do not affect the OCR result already
			// returned.
			log.trace("doOCR - store capture failed.", e);
		}
	}
	
	/**
	 * Crops to the text using per-row and per-column gradient sums of grey levels, where a sum of
	 * 0 means a flat line. Step one cuts off everything above the first flat row (none found keeps
	 * row 0). Step two moves the top to one row above the first non-flat row after row 0. Step
	 * three does the same for the left edge. Steps four and five scan from the bottom and right,
	 * keeping the last non-flat line plus one more. width, height and raster are reset after each
	 * crop, so later scans use subimage coordinates.
	 */
	private static BufferedImage getTextArea(BufferedImage bi) {
		log.trace("getTextArea");
		if (bi == null) {
			log.trace("getTextArea : input image is null.");
			return null;
		}
		if (bi.getType() != BufferedImage.TYPE_BYTE_GRAY) {
			bi = ImgProc.convert(bi, BufferedImage.TYPE_BYTE_GRAY);
		}
		BufferedImage biResult = null;
		Raster raster = bi.getRaster();

		int width = bi.getWidth();
		int height = bi.getHeight();
		
		int [] arrColorPrev = new int[1];
		int [] arrColor = new int[1];
		int iFlatY = 0;
		for(int y=0; y<height; y++) {
			int gradSum = 0;
			for (int x=1; x<width; x++) {
				arrColorPrev = raster.getPixel(x-1, y, arrColorPrev);
				arrColor = raster.getPixel(x  , y, arrColor);
				int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]);
				gradSum += iGrad;
			}
			if (gradSum == 0) {
				iFlatY = y;
				break;
			}
		}
		
		biResult = bi.getSubimage(0, iFlatY, width, height - iFlatY);
		raster = biResult.getRaster();
		width = biResult.getWidth();
		height = biResult.getHeight();
		
		int iTextY = 0;
		for(int y=0; y<height; y++) {
			int gradSum = 0;
			for (int x=1; x<width; x++) {
				arrColorPrev = raster.getPixel(x-1, y, arrColorPrev);
				arrColor = raster.getPixel(x  , y, arrColor);
				int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]);
				gradSum += iGrad;
			}
			// y > 0 keeps at least one flat row above the text; if every row is flat, iTextY stays
			// 0.
			if (gradSum != 0 && y > 0) {
				iTextY = y - 1;
				break;
			}
		}
		int iTextX = 0;
		for (int x=0; x<width; x++) {
			int gradSum = 0;
			for(int y=1; y<height; y++) {
				arrColorPrev = raster.getPixel(x, y-1, arrColorPrev);
				arrColor = raster.getPixel(x  , y, arrColor);
				int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]);
				gradSum += iGrad;
			}
			if (gradSum != 0 && x > 0) {
				iTextX = x - 1;
				break;
			}
		}
		biResult = biResult.getSubimage(iTextX, iTextY, width - iTextX, height - iTextY);
		raster = biResult.getRaster();
		width = biResult.getWidth();
		height = biResult.getHeight();
		
		int iTextBottom = height - 1;
		for(int y=height - 1; y>=0; y--) {
			int gradSum = 0;
			for (int x=1; x<width; x++) {
				arrColorPrev = raster.getPixel(x-1, y, arrColorPrev);
				arrColor = raster.getPixel(x  , y, arrColor);
				int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]);
				gradSum += iGrad;
			}
			if (gradSum != 0 && y < height - 1) {
				// The crop height is y + 2, so row y and the one below it are kept. For example,
				// text ending at row 20 of 30 gives height 22.
				iTextBottom = y + 2;
				break;
			}
		}
		int iTextRight = width - 1;
		for (int x=width - 1; x>=0; x--) {
			int gradSum = 0;
			for(int y=1; y<height; y++) {
				arrColorPrev = raster.getPixel(x, y-1, arrColorPrev);
				arrColor = raster.getPixel(x  , y, arrColor);
				int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]);
				gradSum += iGrad;
			}
			if (gradSum != 0 && x < width - 1) {
				iTextRight = x + 2;
				break;
			}
		}
		// Both edges are used as sizes from the origin, since the top-left was already cropped
		// away.
		biResult = biResult.getSubimage(0, 0, iTextRight, iTextBottom);
		return biResult;
	}
	
	/**
	 * Tessdata is looked up under the working directory with a Windows path separator.
	 */
	private void initTesseract(String strLeng, OCRTYPE type) {
		//
		// Tesseract init
		//
		tesseract = new Tesseract();
		tesseract.setDatapath(System.getProperty("user.dir") + "\\tessdata");
		tesseract.setLanguage(strLeng);
		
		switch (type) {
		case singleLine:
			tesseract.setPageSegMode(TessPageSegMode.PSM_SINGLE_LINE);
			break;
		default:
			tesseract.setPageSegMode(TessPageSegMode.PSM_AUTO);
			break;
		}
		 
		// With numberonly set, Tesseract can only emit the digits 0 to 9.
		if (Config.getInstance().getBoolean("mView/ocr/numberonly", false))
			tesseract.setTessVariable("tessedit_char_whitelist", "0123456789");	// only numbers
		// Turns off Tesseract's system and frequent-word dictionaries, so results are not pulled
		// toward English words.
		tesseract.setTessVariable("load_system_dawg", "F");	// word check off 
		tesseract.setTessVariable("load_freq_dawg", "F");	// word check off
	}
	
	/**
	 * Draws the image into a grey buffer and then into a 1-bit buffer. Java2D's drawImage does the
	 * conversion; no explicit threshold is chosen.
	 */
	public static BufferedImage binarizeImage(BufferedImage img_param) {
		BufferedImage img_grey = new BufferedImage(
				img_param.getWidth(),
				img_param.getHeight(),
				BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g1 = img_grey.createGraphics();
		g1.drawImage(img_param, 0, 0, null);
		g1.dispose();

		BufferedImage image = new BufferedImage(
				img_grey.getWidth(),
				img_grey.getHeight(),
				BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g2 = image.createGraphics();
		g2.drawImage(img_grey, 0, 0, null);
		g2.dispose();
		return image;
	}
	
	/**
	 * 지정한 폭만큼 이미지 상하좌우 테두리를 확장해서 그림
	 * @param img
	 * @param thickness 추가할 테두리 두께(픽셀 수)
	 * @return
	 */
    private static BufferedImage expandBorder (BufferedImage img, int thickness) {
        BufferedImage biResult = new BufferedImage(
        		img.getWidth() + thickness * 2, 
        		img.getHeight()+ thickness * 2, img.getType());
        Graphics g = biResult.getGraphics();
        // The border takes the top-left pixel's colour so it blends with the background. The
        // result keeps img's type; for example, 160x28 with thickness 50 gives 260x128.
        g.setColor(new Color(img.getRGB(0, 0)));
        g.fillRect(0,  0, biResult.getWidth(), biResult.getHeight());
        g.drawImage(img, thickness, thickness, null);
        g.dispose();        

        return biResult;
    }
    
    /**
     * singleLine maps to PSM_SINGLE_LINE; any other value uses PSM_AUTO.
     */
    public enum OCRTYPE {
		singleLine,
		fullAuto
	}
    
	/**
	 * 캡쳐한 영역을 화면에 사각틀로 표시
	 * @param winLeft
	 * @param winTop
	 * @param hwnd 
	 * @param rcCapture
	 */
	private void drawCapturedArea(int winLeft, int winTop, int hwnd, Rectangle2D rcCapture) {
		log.trace("drawCapturedArea : winleft={}, wintop={}, rcCapture={}", winLeft, winTop, rcCapture);
		if (rcCapture == null)
			return;

		// DPI Scaling 이 100% 가 아닌 경우, ELBELOR 자체 Display 로 reference 한 좌퓨를
		// 다른 화면으로 확장한 display(scaling 이 1이 아닌 경우)를 화면에 그릴 때
		// 좌표변환해서 그려야 함
		double dRation = 1.0;
		try {
			double dRationSW = NativeUtil.getDpiScaling(hwnd);
			
			int cx = (int) (winLeft + rcCapture.getMinX() + rcCapture.getWidth() / 2.0);
			int cy = (int) (winTop + rcCapture.getMinY() + rcCapture.getHeight() / 2.0);
			double dRationScreen = ScreenPositionUtil.getDisplayScaleFactor(cx, cy);
			dRation = dRationScreen / dRationSW;
		} catch (Exception e) {
			dRation = 1.0;
		}
		try {
			int x = (int) Math.round(rcCapture.getMinX()* dRation + winLeft);
			int y = (int) Math.round(rcCapture.getMinY()* dRation + winTop);
			int w = (int) Math.round(rcCapture.getWidth() * dRation);
			int h = (int) Math.round(rcCapture.getHeight()* dRation);
			log.trace("CaptureArea : DisplayScale {}, area {},{}, w{}, h{}", dRation, x, y, w, h);
			NativeUtil.drawRectangle(x, y, w, h, CAPTURE_AREA_STROKE_WIDTH,
					CAPTURE_AREA_COLOR_R, CAPTURE_AREA_COLOR_G, CAPTURE_AREA_COLOR_B);
		} catch (Exception e) {
			// Drawing failures are logged only and do not stop the capture.
			log.warn("NativeUtil.drawRectangle failed", e);
		}
	}
	
	/** 
	 * 캡쳐된 원본 전체화면에서 ID읽기영역만 그리기위해 잘라냄
	 * @param bi 원본 전체화면이미지(캡쳐된)
	 * @return ID읽기영역만 추출된 이미지
	 */
	private BufferedImage cropCaptured(BufferedImage bi, int winLeft, int winTop) {
		if (bi == null) {
			log.warn("cropForPidOcr source image is null");
			return null;
		}
		BufferedImage bi2;
		
		Config cfg = Config.getInstance();
		Rectangle2D rcCapture = cfg.getCapturePidRc();
		log.trace("crop for PID OCR Image : rect {},{}~{},{}",
				rcCapture.getMinX(), rcCapture.getMinY(), rcCapture.getWidth(), rcCapture.getHeight());
		try {

			bi2 = bi.getSubimage((int)rcCapture.getMinX(), (int)rcCapture.getMinY(), 
					(int)rcCapture.getWidth(), (int)rcCapture.getHeight());
		} catch (Exception e) {
			log.warn("cropForPidOcr failed", e);
			log.warn("cropForPidOcr image is null");
			return null;
		}
		
		return bi2;
	}
	
	/**
	 * 캡쳐된 원본 윈도우에서 ID읽기영역만 잘라낸 이미지
	 * @return ID읽기영역만 잘라낸 이미지
	 */
	private BufferedImage capture() {
		Config cfg = Config.getInstance();
		String process = "";
		String program = "";
		process = cfg.getString("mView/ocr/capture/pid/targetprocess");
		program = cfg.getString("mView/ocr/capture/pid/targetprogram");

		log.trace("process_vm: " + process + " / Program_vm: " + program); 
		try {

			// Without both settings nothing is captured and null is returned.
			if (process.isBlank() || program.isBlank()) {
				return null;
			}

			// 전체 윈도우 이미지 capture
			BufferedImage winImg = null;
			int winLeft = 0;
			int winTop = 0;

			// Camera sources use the program setting as the device name, keep origin 0,0 and draw
			// no outline.
			if (process.startsWith("CAMERA_DEVICE")) {
				// capture from camera device instead of take screen from specified window name
				VideoUtil videoutil = new VideoUtil();
				winImg = videoutil.captureCamera(program, null);
			} else {
				// capture from specific window
				winImg = WindowTools.capture(program, process);
				// The window origin is used only to place the on-screen outline; the crop works in
				// image coordinates.
				Pair<Integer, Integer> topleft = WindowTools.topleftWindow(program, process);
				winLeft = topleft.getK().intValue();
				winTop = topleft.getV().intValue();

				// 캡쳐영역 표시 (ID읽기영역)
				Rectangle2D rcCapture = cfg.getCapturePidRc();
				int hwnd = WindowTools.findWindow(program);
				drawCapturedArea(winLeft, winTop, hwnd, rcCapture);
			}
			return cropCaptured(winImg, winLeft, winTop);
			
		} catch (Exception e) {
			log.warn("biPatientId exception ", e);
			return null;
		}
	}
}
