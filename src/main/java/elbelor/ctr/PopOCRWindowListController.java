/*
 * Lists capture sources and lets the user pick one to run OCR on. setProcessList adds one list
 * item per entry, holding the entry's index as a string, plus a "Select" button whose id is that
 * same index. The cell factory turns each index back into a row: its number, the entry split on
 * "/Medical/" and rejoined with " ~ ", and its button. Pressing a button calls buttonEvent, which
 * splits the entry into a program part and a process part and captures a camera frame or a window.
 * It then hands the image to a single-line OCR_Tesseract along with the main stage, or shows an
 * error alert, and finally closes this window.
 */
package elbelor.ctr;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringJoiner;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

import elbelor.fx.MyFxSceneController;
import elbelor.jna.WindowTools;
import elbelor.mod.OCR_Tesseract;
import elbelor.util.EtcUtil;
import elbelor.util.VideoUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopOCRWindowListController extends MyFxSceneController {
    protected static Logger log = LoggerFactory.getLogger(PopOCRWindowListController.class);
    
	@FXML
	private ListView<String> processListView;
    @FXML
	private AnchorPane pgListWindow;

	/**
	 * Each entry has the form program + "/Medical/" + process. Its index matches its list item
	 * string and its button in check.
	 */
	private List<String> processList = new ArrayList<String>();
	private List<Button> check = new ArrayList<Button>();
    private OCR_Tesseract ocrBot = null;
    private Stage mainStage = null;
    
    public void setMainStage(Stage mainStage) {
		this.mainStage = mainStage;
	}
    
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		processListView.setCellFactory(param -> {
			ListCell<String> cell = new ListCell<String>() {
				@Override 
				public void updateItem(String name, boolean empty) {
					super.updateItem(name, empty);
					if(!empty) {
						// The item string is an index into processList and check; for example,
						// item "0" is shown as "1. ".
						int index = Integer.parseInt(name);
						Label listNum = new Label (Integer.toString(index+1)+ ". ");
						// split /Medical/ for separting Program part and process part
						String [] programName = processList.get(index).split("/Medical/");
						// StringJoiner is for concatenate program part and process part with " ~ "
						StringJoiner sj = new StringJoiner(" ~ ");
						for(int n=0; n<programName.length; n++) {
							sj.add(programName[n]);
						}
						Label processName = new Label(sj.toString());   
						listNum.setPrefWidth(40);
						processName.setPrefWidth(170);
						processName.setMaxWidth(Double.MAX_VALUE);
						processName.setWrapText(true);		// multi line 로 표시
						
						// The same Button instance is reused on every update, and its handler is
						// set again each time. A node can have only one parent, so placing it in a
						// new HBox takes it out of any older one.
						Button processOnBtn = check.get(index);
						processOnBtn.setOnAction((e) -> {
							Button btn = (Button)e.getSource();
							buttonEvent(btn);
						});
						HBox hbox = new HBox (listNum, processName, processOnBtn);
						HBox.setHgrow(processName, Priority.ALWAYS);	//Case 2: Wrap With Shrink
		                setGraphic(hbox);
					} else {
						// Empty cells get an empty HBox, so a recycled cell does not keep showing
						// an old row.
						HBox hbox = new HBox();
		                setGraphic(hbox);
					}
				}
			};
			return cell;
		});
	}
	
	public void buttonEvent(Button btn) {
		// Set Captured window 
		int btnId = Integer.parseInt(btn.getId());
		// Each click creates a new OCR instance and replaces the previous one.
		ocrBot = new OCR_Tesseract(OCR_Tesseract.OCRTYPE.singleLine);
		String processStr = processList.get(btnId);
		String program = processStr.split("/Medical/")[0];
		// The entry must contain "/Medical/"; otherwise index 1 is out of range.
		String process = processStr.split("/Medical/")[1];
		BufferedImage winImg=null;

		// A process part that starts with "CAMERA_DEVICE" marks a camera, and the program part is
		// passed to captureCamera as the device.
		if(process.startsWith("CAMERA_DEVICE")) {
			VideoUtil videoutil = new VideoUtil();
			winImg = videoutil.captureCamera(program, null);
		}
		else {
			winImg = WindowTools.capture(program, process);
		}
		
		if(winImg != null) {
			ocrBot.setCaptureArea(winImg, program, process, this.mainStage);
		} else {
			Alert captureError = new Alert(Alert.AlertType.ERROR);
			// The alert gets the shared owner window when there is one.
			if( EtcUtil.getOwner()!=null ) {
				captureError.initOwner(EtcUtil.getOwner());
			}
			captureError.setResizable(true);
	 		captureError.setTitle("OCR Patient's ID Error");
	 		captureError.setHeaderText("[PID OCR] Failed capture window");
	 		captureError.setContentText("Can't capture program: " + process);
	 		captureError.getButtonTypes().clear();
	 		captureError.getButtonTypes().add(ButtonType.OK);
	 		captureError.showAndWait();
		}
		
		// The window closes after a successful capture and also after the error alert is
		// dismissed, because showAndWait blocks until then.
		Stage stage = (Stage) btn.getScene().getWindow(); 
		stage.close();
	}
	
	/**
	 * Items and buttons are appended, with indexes counted from 0 of the given list.
	 */
	public void setProcessList(List<String> list) {
		List<String> listItems = processListView.getItems();
		for(int i=0; i<list.size(); i++) {
			String strKeyName = Integer.toString(i);
			listItems.add(strKeyName);
			Button btn = new Button();
			btn.setId(Integer.toString(i));
			btn.setText("Select");
			check.add(btn);
		}
		processList = list;
	}
}
