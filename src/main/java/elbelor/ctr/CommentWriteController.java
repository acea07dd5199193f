/*
 * Backs a draggable popup where three lists of report preset text (comment, breast and axilla) are
 * loaded from the shared Config, edited and stored again. setList reads each list from a
 * "//"-joined config string and drops blank and repeated entries. The add, delete and edit buttons
 * act on whichever list last held focus, which is tracked in focusedNode. save_properties writes
 * the lists back under a key prefix chosen by busOrAbus, so that field has to be set before
 * loading or saving. Adding puts a placeholder row into the focused list and refuses further adds
 * there while that row remains; submit saves and closes, and cancel only closes.
 */
package elbelor.ctr;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import elbelor.cmn.Config;
import elbelor.mod.ReportArchiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommentWriteController implements Initializable{
	/**
	 * Names the preset areas a caller can target through setInsertText; here the value is only
	 * stored in insertMenu.
	 */
	public enum Target{
		rightBreast, leftBreast, rightAxilla, leftAxilla, comment, rowComment
	}
	/**
	 * Chooses the config key prefix: bus maps to "bus" and abus to "abus3d" in every method that
	 * reads or writes Config.
	 */
	public enum BusOrAbus{
		bus, abus
	}

	protected Logger log = LoggerFactory.getLogger(getClass());
	
	@FXML
	protected ListView<String> comment_listView;
	@FXML
	protected ListView<String> breast_listView;
	@FXML
	protected ListView<String> axilla_listView;
	@FXML
	private Button add_comment_btn;
	@FXML
	private Button delete_comment_btn;
	@FXML
	private Button edit_comment_btn;
	@FXML
	private Button submit_btn;
	@FXML
	private Button cancel_btn;
	@FXML
	private AnchorPane comment_allpane;
	@FXML
	private Label systemMessage;
	@FXML
	private VBox commentVbox;

	/**
	 * These observable lists back the three ListViews, and they are what save_properties and
	 * templete_update serialize, not the views themselves.
	 */
	protected ObservableList<String> arrayListCommentItems = FXCollections.observableArrayList();
	protected ObservableList<String> arrayListBreastItems = FXCollections.observableArrayList();
	protected ObservableList<String> arrayListAxillaItems = FXCollections.observableArrayList();
	private TextArea txtAddItem = new TextArea();
	/**
	 * Each list gets a new TextArea whenever setList or the add button adds an item to the
	 * matching item list.
	 */
	protected List<TextArea> commentTextareaList = new ArrayList<TextArea>();
	protected List<TextArea> breastTextareaList = new ArrayList<TextArea>();
	protected List<TextArea> axillaTextareaList = new ArrayList<TextArea>();
	
	/**
	 * Index of the row last acted on; it stays null until a button handler sets it.
	 */
	protected Integer selectedIdx;
	protected Integer editIdx = 0;
	/**
	 * Recomputed at the start of every add click from the focused list only, so a placeholder left
	 * in one list does not block adding to another.
	 */
	protected Integer insertIdx = 0;	//1 : 편집되지 않은 placeholder가 있음 / 0 : 추가 가능
	private Node editNode;
	/**
	 * Keeps its last value when focus moves to a button, which is how the buttons know which list
	 * to act on.
	 */
	protected String focusedNode = "comment";	//기본값 : comment 노드 / breast값, axilla값일때 동작
	protected Target insertMenu;
	/**
	 * Pointer position inside the scene at mouse press, kept so that dragging moves the window
	 * without a jump.
	 */
	private double xOffset = 0.0;
    private double yOffset = 0.0;
    private Stage stage = null;
	public ReportArchiver reportArchiver = null;
	/**
	 * Has to be set before setList, save_properties or templete_update run; save_properties
	 * returns early when it is unset.
	 */
	protected BusOrAbus busOrAbus;

	public void setTextAreaNode(Node node) {	//listNode객체값 setter
		this.editNode = node;
	}
	public Node getTextAreaNode() {				//listNode객체값 getter
		return this.editNode;
	}
	public void setInsertText(Target menu) {	//insertMenu 값 setter
		this.insertMenu = menu;
	}
	
	/**
	 * With the press at scene x 40 and the pointer later at screen x 500, the window's x becomes
	 * 460, so the grabbed point stays under the pointer.
	 */
	private void stageDragableMoveWindow() {	//팝업창이 유동적으로 바뀌게 해주는 매소드
		//event 생성
		comment_allpane.setOnMousePressed(((event)->{
			xOffset = event.getSceneX();
			yOffset = event.getSceneY();
		}));
		comment_allpane.setOnMouseDragged(((event)->{
			// The window is looked up on each event rather than at init, because the scene is not
			// yet attached to a stage while FXML loading calls initialize.
			stage = (Stage) comment_allpane.getScene().getWindow();
			stage.setX(event.getScreenX() - xOffset);
			stage.setY(event.getScreenY() - yOffset);
			// Dims the window while it is dragged; the release handler restores full opacity.
			stage.setOpacity(0.8f);
		}));
		comment_allpane.setOnDragDone(((event)->{
			stage = (Stage) comment_allpane.getScene().getWindow();
			stage.setOpacity(1.0f);
		}));
		comment_allpane.setOnMouseReleased(((event)->{
			stage = (Stage) comment_allpane.getScene().getWindow();
			stage.setOpacity(1.0f);
		}));
	}
	
	/**
	 * Appends "//" after every item, so ["A","B"] is stored as "A//B//". setList splits on "//",
	 * and String.split drops the trailing empty piece, giving back ["A","B"]. An empty list is
	 * stored as "". Newlines are stripped before storing, so a multi-line item comes back as one
	 * line.
	 */
	public void save_properties() {
		log.trace("save properties excute");
		String commentTmp = "";
		String breastTmp = "";
		String axillaTmp = "";
		String plugiName = null;
		for(int i=0;i<arrayListCommentItems.size();i++){
			String text = arrayListCommentItems.get(i).toString();
			commentTmp = commentTmp + text +"//";
		}
		for(int i=0;i<arrayListBreastItems.size();i++){
			String text = arrayListBreastItems.get(i).toString();
			breastTmp = breastTmp + text +"//";
		}
		for(int i=0;i<arrayListAxillaItems.size();i++){
			String text = arrayListAxillaItems.get(i).toString();
			axillaTmp = axillaTmp + text +"//";
		}
		// Returns before touching Config when busOrAbus is unset, so nothing is written or saved.
		if(busOrAbus==BusOrAbus.bus) {plugiName="bus";}
		else if(busOrAbus==BusOrAbus.abus) {plugiName="abus3d";}
		else {log.error("busOrAbus null");return;}
		// These three key paths are the same ones setList reads from.
		Config.getInstance().setString(plugiName+"/reportdata/commenttemplete",commentTmp.replaceAll("\n", ""));
		Config.getInstance().setString(plugiName+"/reportdata/breasttemplete",breastTmp.replaceAll("\n", ""));
		Config.getInstance().setString(plugiName+"/reportdata/axillatemplete",axillaTmp.replaceAll("\n", ""));
		// Persists all three keys in one call, after every key has been set.
		Config.getInstance().Save(null);
	}

	@Override
	public void initialize(URL arg0, ResourceBundle arg1) {
		//DragableWindow
		stageDragableMoveWindow();

		txtAddItem.setEditable(true);  //텍스트가 편집가능하도록
		// The three listeners only record the last list to gain focus; losing focus leaves
		// focusedNode unchanged.
		comment_listView.focusedProperty().addListener(((ov,onHidden,onShown)->{
			if(comment_listView.isFocused()) {
				this.focusedNode = "comment";
			}
		}));
		breast_listView.focusedProperty().addListener(((ov,onHidden,onShown)->{
			if(breast_listView.isFocused()) {
				this.focusedNode = "breast";
			}
		}));
		axilla_listView.focusedProperty().addListener(((ov,onHidden,onShown)->{
			if(axilla_listView.isFocused()) {
				this.focusedNode = "axilla";
			}
		}));
		
		add_comment_btn.setOnAction((e)->{
			String placeHolder = "comment preset을 입력해 주세요.";
			log.trace("focusedNode: "+focusedNode);
			if(focusedNode == "comment") {
				if(arrayListCommentItems.size()<1 || arrayListCommentItems==null) {
					this.insertIdx = 0;
				}
				// Stops at the first placeholder match with insertIdx at 1; a list without the
				// placeholder ends at 0, and an empty list skips the loop and allows the add.
				for(int i=0; i< arrayListCommentItems.size();i++) {
					if(arrayListCommentItems.get(i).equals(placeHolder)){
						this.insertIdx = 1;
						break;
					}else {
						this.insertIdx = 0;
					}
				}
			}
			else if(focusedNode == "breast") {
				if(arrayListBreastItems.size()<1 || arrayListBreastItems==null) {
					this.insertIdx = 0;
				}
				for(int i=0; i< arrayListBreastItems.size();i++) {
					if(arrayListBreastItems.get(i).equals(placeHolder)){
						this.insertIdx = 1;
						break;
					}else {
						this.insertIdx = 0;
					}
				}
			}
			else if(focusedNode == "axilla") {
				if(arrayListAxillaItems.size()<1 || arrayListAxillaItems==null) {
					this.insertIdx = 0;
				}
				for(int i=0; i< arrayListAxillaItems.size();i++) {
					if(arrayListAxillaItems.get(i).equals(placeHolder)){
						this.insertIdx = 1;
						break;
					}else {
						this.insertIdx = 0;
					}
				}
			}

			//아래는 리스트에 새값을 추가하는 구문
			if(this.insertIdx == 0) {
				SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd_HHmmss");
				Date date = new Date();
				formatter.format(date);
				String text = null;
				
				// Inserts the placeholder right after the selected row, or at the end when nothing
				// is selected. For example, with "B" selected in ["A","B","C"], indexOf gives 1,
				// so the placeholder lands at index 2.
				if(focusedNode == "comment") {
					if(comment_listView.getSelectionModel().getSelectedItem() !=null) {
						text = comment_listView.getSelectionModel().getSelectedItem();
						// indexOf finds the first equal entry, so with duplicate texts the insert
						// follows the first copy, which may not be the selected row.
						this.selectedIdx = arrayListCommentItems.indexOf(text)+1;
						// Detaching and then reattaching the items makes the ListView redraw after
						// the insert.
						comment_listView.setItems(null);
						TextArea textArea = new TextArea();
						this.commentTextareaList.add(textArea);
						arrayListCommentItems.add(selectedIdx, placeHolder);
						comment_listView.setItems(arrayListCommentItems);
						// Keeps the new placeholder selected, so that an edit click acts on it
						// next.
						comment_listView.getSelectionModel().select(selectedIdx);
					}else {
						// With no selection selectedIdx equals the size, so add(size, …) appends
						// at the end.
						this.selectedIdx = arrayListCommentItems.size();
						comment_listView.setItems(null);
						TextArea textArea = new TextArea();
						this.commentTextareaList.add(textArea);
						arrayListCommentItems.add(selectedIdx, placeHolder);
						comment_listView.setItems(arrayListCommentItems);
					}
				}else if(focusedNode == "breast") {
					if(breast_listView.getSelectionModel().getSelectedItem() !=null) {
						text = breast_listView.getSelectionModel().getSelectedItem();
						this.selectedIdx = arrayListBreastItems.indexOf(text)+1;
						breast_listView.setItems(null);
						TextArea textArea = new TextArea();
						this.breastTextareaList.add(textArea);
						arrayListBreastItems.add(selectedIdx, placeHolder);
						breast_listView.setItems(arrayListBreastItems);
						breast_listView.getSelectionModel().select(selectedIdx);
					}else {
						this.selectedIdx = arrayListBreastItems.size();
						breast_listView.setItems(null);
						TextArea textArea = new TextArea();
						this.breastTextareaList.add(textArea);
						arrayListBreastItems.add(selectedIdx, placeHolder);
						breast_listView.setItems(arrayListBreastItems);
					}
				}else if(focusedNode == "axilla") {
					if(axilla_listView.getSelectionModel().getSelectedItem() !=null) {
						text = axilla_listView.getSelectionModel().getSelectedItem();
						this.selectedIdx = arrayListAxillaItems.indexOf(text)+1;
						axilla_listView.setItems(null);
						TextArea textArea = new TextArea();
						this.axillaTextareaList.add(textArea);
						arrayListAxillaItems.add(selectedIdx, placeHolder);
						axilla_listView.setItems(arrayListAxillaItems);
						axilla_listView.getSelectionModel().select(selectedIdx);
					}else {
						this.selectedIdx = arrayListAxillaItems.size();
						axilla_listView.setItems(null);
						TextArea textArea = new TextArea();
						this.axillaTextareaList.add(textArea);
						arrayListAxillaItems.add(selectedIdx, placeHolder);
						axilla_listView.setItems(arrayListAxillaItems);
					}
				}else {
					// Reached only when focusedNode holds some other value; this branch inserts at
					// the selected row's own index rather than after it.
					if(comment_listView.getSelectionModel().getSelectedItem() !=null) {
						text = comment_listView.getSelectionModel().getSelectedItem();
						this.selectedIdx = arrayListCommentItems.indexOf(text);
						axilla_listView.setItems(null);
						TextArea textArea = new TextArea();
						this.commentTextareaList.add(textArea);
						arrayListCommentItems.add(selectedIdx, placeHolder);
						comment_listView.setItems(arrayListCommentItems);
						comment_listView.getSelectionModel().select(selectedIdx);
					}else {
						this.selectedIdx = arrayListCommentItems.size();
						comment_listView.setItems(null);
						TextArea textArea = new TextArea();
						this.commentTextareaList.add(textArea);
						arrayListCommentItems.add(selectedIdx, placeHolder);
						comment_listView.setItems(arrayListCommentItems);
					}
				}
				// Marks the placeholder as pending, so a second click shows the message instead of
				// adding another row.
				this.editIdx = 0;
				this.insertIdx = 1;
			}else if(this.insertIdx == 1) {
				systemMessage.setText("기존에 추가하고 편집되지 않은 comment를 편집해 주세요");
				systemMessage.setStyle("-fx-text-fill: red;");
				//3초 후 메시지 삭제
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						try {
							Platform.runLater(
									()->{systemMessage.setText("");
									systemMessage.setStyle("");
							});
						} catch (Exception ex) {
							log.trace("systemMessage : " +ex.getMessage());
							ex.printStackTrace();
						}
					}
				};
				// The delayed task runs off the JavaFX thread, so the label is cleared through
				// Platform.runLater after 3000 ms. shutdown() stops new work but, under the
				// executor's default policy, still runs the task already scheduled.
				ScheduledExecutorService service = Executors.newScheduledThreadPool(2);
				service.schedule(runnable, 3000, TimeUnit.MILLISECONDS);
				service.shutdown();
			}
		});
		
		// With nothing selected, getSelectedIndex() is -1. The comment branch then throws from
		// remove and the catch logs it, while the breast and axilla branches skip the removal.
		delete_comment_btn.setOnMouseClicked((e)->{
			log.trace("selectedIdx: "+selectedIdx);
			if(focusedNode == "comment"){
				try {
					String text = comment_listView.getSelectionModel().getSelectedItem();
					this.selectedIdx = arrayListCommentItems.indexOf(text);
					arrayListCommentItems.remove(comment_listView.getSelectionModel().getSelectedIndex());
					comment_listView.setItems(null);
					comment_listView.setItems(arrayListCommentItems);
					comment_listView.getSelectionModel().select(comment_listView.getSelectionModel().getSelectedIndex());
				} catch (Exception ex) {
					log.trace("Not selected comment list : "+ex.getMessage());
					ex.printStackTrace();
				}
			}else if(focusedNode == "breast"){
				try {
					String text = breast_listView.getSelectionModel().getSelectedItem();
					this.selectedIdx = arrayListBreastItems.indexOf(text);
					if(breast_listView.getSelectionModel().getSelectedIndex() >= 0) {
						arrayListBreastItems.remove(breast_listView.getSelectionModel().getSelectedIndex());
					}
					breast_listView.setItems(null);
					breast_listView.setItems(arrayListBreastItems);
					breast_listView.getSelectionModel().select(breast_listView.getSelectionModel().getSelectedIndex());
				} catch (Exception ex) {
					log.trace("breast list : "+ ex.getMessage());
					ex.printStackTrace();
					// On any failure the breast list is emptied and detached from its view; the
					// axilla branch below does the same.
					arrayListBreastItems.clear();
					breast_listView.setItems(null);
				}
			}else if(focusedNode == "axilla"){
				try {
					String text = axilla_listView.getSelectionModel().getSelectedItem();
					this.selectedIdx = arrayListAxillaItems.indexOf(text);
					if(axilla_listView.getSelectionModel().getSelectedIndex() >= 0) {
						arrayListAxillaItems.remove(axilla_listView.getSelectionModel().getSelectedIndex());
					}
					axilla_listView.setItems(null);
					axilla_listView.setItems(arrayListAxillaItems);
					axilla_listView.getSelectionModel().select(axilla_listView.getSelectionModel().getSelectedIndex());
				} catch (Exception ex) {
					log.trace("axilla list : "+ ex.getMessage());
					ex.printStackTrace();
					arrayListAxillaItems.clear();
					axilla_listView.setItems(null);
				}
			}
			// Writes to Config only when no list contains two equal entries; otherwise the
			// deletion stays in memory until submit saves.
			if(!duplicate_value_check()) {
				save_properties();
			}
		});

		// Refreshes the focused list and re-selects the current row; when nothing is selected and
		// the list has exactly one item, that item is selected.
		edit_comment_btn.setOnMouseClicked((e)->{
			if(focusedNode == "comment") {
				String text = comment_listView.getSelectionModel().getSelectedItem();
				this.selectedIdx = arrayListCommentItems.indexOf(text);
				if(this.selectedIdx == -1 && arrayListCommentItems.size() == 1) {
					this.selectedIdx = 0;
				}
				this.editIdx = 0;
				comment_listView.setItems(null);
				comment_listView.setItems(arrayListCommentItems);
				comment_listView.getSelectionModel().select(selectedIdx);
			}else if(focusedNode == "breast") {
				String text = breast_listView.getSelectionModel().getSelectedItem();
				this.selectedIdx = arrayListBreastItems.indexOf(text);
				if(this.selectedIdx == -1 && arrayListBreastItems.size() == 1) {
					this.selectedIdx = 0;
				}
				this.editIdx = 0;
				breast_listView.setItems(null);
				breast_listView.setItems(arrayListBreastItems);
				breast_listView.getSelectionModel().select(selectedIdx);
			}else if(focusedNode == "axilla") {
				String text = axilla_listView.getSelectionModel().getSelectedItem();
				this.selectedIdx = arrayListAxillaItems.indexOf(text);
				if(this.selectedIdx == -1 && arrayListAxillaItems.size() == 1) {
					this.selectedIdx = 0;
				}
				this.editIdx = 0;
				axilla_listView.setItems(null);
				axilla_listView.setItems(arrayListAxillaItems);
				axilla_listView.getSelectionModel().select(selectedIdx);
			}else {
				String text = comment_listView.getSelectionModel().getSelectedItem();
				this.selectedIdx = arrayListCommentItems.indexOf(text);
				if(this.selectedIdx == -1 && arrayListCommentItems.size() == 1) {
					this.selectedIdx = 0;
				}
				this.editIdx = 0;
				comment_listView.setItems(null);
				comment_listView.setItems(arrayListCommentItems);
				comment_listView.getSelectionModel().select(selectedIdx);
			}
			return;
		});
		
		// Saves before closing, so if save_properties throws, the error is logged and the window
		// stays open.
		submit_btn.setOnMouseClicked((ActionEvent)->{
			try {
				save_properties();
				Stage stage = (Stage) submit_btn.getScene().getWindow();
				stage.close();
			} catch (Exception e) {
				log.trace("submit : "+e.getMessage());
				e.printStackTrace();
			}
		});
		
		// Closes without calling save_properties, so edits since the last save are not written.
		cancel_btn.setOnMouseClicked((ActionEvent)->{
			try {
				Stage stage = (Stage) cancel_btn.getScene().getWindow();
				stage.close();
			} catch (Exception e) {
				log.trace("cancel : "+e.getMessage());
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Clears the text and the red style that the add handler puts on systemMessage.
	 */
	public void system_message_clear(){
		systemMessage.setText("");
		systemMessage.setStyle("");
	}
	
	/**
	 * Puts "//" before each item, so ["A","B"] becomes "//A//B". When setList reads this back, the
	 * leading empty piece is removed as blank by duplicate_value_delete. Unlike save_properties,
	 * it keeps newlines inside items.
	 */
	public void templete_update() {
		String commentTmp = "";
		String breastTmp = "";
		String axillaTmp = "";
		String plugiName = null;
		for(int i=0;i<arrayListCommentItems.size();i++){
			commentTmp = commentTmp+"//"+arrayListCommentItems.get(i).toString();
		}
		for(int i=0;i<arrayListBreastItems.size();i++){
			breastTmp = breastTmp+"//"+arrayListBreastItems.get(i).toString();
		}
		for(int i=0;i<arrayListAxillaItems.size();i++){
			axillaTmp = axillaTmp+"//"+arrayListAxillaItems.get(i).toString();
		}
		if(busOrAbus==BusOrAbus.bus) {plugiName="bus";}
		else if(busOrAbus==BusOrAbus.abus) {plugiName="abus3d";}
		else {log.error("busOrAbus null");}
		Config.getInstance().setString(plugiName+"/reportdata/commenttemplete",commentTmp);
		Config.getInstance().setString(plugiName+"/reportdata/breasttemplete",breastTmp);
		Config.getInstance().setString(plugiName+"/reportdata/axillatemplete",axillaTmp);
		Config.getInstance().Save(null);
	}

	/**
	 * Appends to the current items rather than replacing them; calling it twice adds the stored
	 * items again before the duplicate pass removes the repeats. An unset key yields "", and split
	 * returns [""], which duplicate_value_delete then removes as blank.
	 */
	public void setList() {
		try {
			String plugiName = null;
			if(busOrAbus==BusOrAbus.bus) {plugiName="bus";}
			else if(busOrAbus==BusOrAbus.abus) {plugiName="abus3d";}
			else {log.error("busOrAbus null");}
			String[] commentArr = Config.getInstance().getString( plugiName + "/reportdata/commenttemplete", "").split("//");
			String[] breastArr = Config.getInstance().getString( plugiName + "/reportdata/breasttemplete", "").split("//");
			String[] axillaArr = Config.getInstance().getString( plugiName + "/reportdata/axillatemplete", "").split("//");
			
			ArrayList<String> commentTemplete = new ArrayList<String>(Arrays.asList(commentArr));
			ArrayList<String> breastTemplete = new ArrayList<String>(Arrays.asList(breastArr));
			ArrayList<String> axillaTemplete = new ArrayList<String>(Arrays.asList(axillaArr));

			for(int i=0; i<commentTemplete.size();i++) {
				TextArea commentTextarea = new TextArea();
				arrayListCommentItems.add(commentTemplete.get(i));
				this.commentTextareaList.add(commentTextarea);
				log.trace("commentTemplete : "+commentTemplete.get(i));
			}
			for(int i=0; i<breastTemplete.size();i++) {
				TextArea breastTextarea = new TextArea();
				arrayListBreastItems.add(breastTemplete.get(i));
				this.breastTextareaList.add(breastTextarea);
				log.trace("breastTemplete : "+breastTemplete.get(i));
			}
			for(int i=0; i<axillaTemplete.size();i++) {
				TextArea axillaTextarea = new TextArea();
				arrayListAxillaItems.add(axillaTemplete.get(i));
				this.axillaTextareaList.add(axillaTextarea);
				log.trace("axillaTemplete : "+axillaTemplete.get(i));
			}
			// The views are bound to the same observable lists, so the removals made next appear
			// without another setItems.
			comment_listView.setItems(arrayListCommentItems);
			breast_listView.setItems(arrayListBreastItems);
			axilla_listView.setItems(arrayListAxillaItems);
			duplicate_value_delete();
		} catch (Exception io) {
			log.trace("cancel : "+io.getMessage());
			io.printStackTrace();
		}
	}
	
	//중복되거나 빈 항목을 뒤에서부터 삭제
	public void duplicate_value_delete() {
		// Walks each list from the end so that removing index i leaves the unvisited lower indexes
		// in place. An entry is removed when any other entry equals it or it is blank, so only the
		// first of several equal entries survives: ["A","B","A"] becomes ["A","B"].
		boolean result = false;
		for(int i=arrayListCommentItems.size()-1;i >= 0;i--) {
			result = false;
			String baseText = arrayListCommentItems.get(i);
			for(int j=0;j<arrayListCommentItems.size();j++) {
				if(i==j) {
					continue;
				}else {
					String checkText = arrayListCommentItems.get(j);
					if(baseText.equals(checkText)){
						result=true;
						break;
					}
				}
			}
			if(result || baseText.isBlank()) {
				arrayListCommentItems.remove(i);
			}
		}
		for(int i=arrayListBreastItems.size()-1;i >= 0;i--) {
			result = false;
			String baseText = arrayListBreastItems.get(i);
			for(int j=0;j<arrayListBreastItems.size();j++) {
				if(i==j) {
					continue;
				}else {
					String checkText = arrayListBreastItems.get(j);
					if(baseText.equals(checkText)){
						result=true;
						break;
					}
				}
			}
			if(result || baseText.isBlank()) {
				arrayListBreastItems.remove(i);
			}
		}
		for(int i=arrayListAxillaItems.size()-1;i >= 0;i--) {
			result = false;
			String baseText = arrayListAxillaItems.get(i);
			for(int j=0;j<arrayListAxillaItems.size();j++) {
				if(i==j) {
					continue;
				}else {
					String checkText = arrayListAxillaItems.get(j);
					if(baseText.equals(checkText)){
						result=true;
						break;
					}
				}
			}
			if(result || baseText.isBlank()) {
				arrayListAxillaItems.remove(i);
			}
		}
	}
	
	/**
	 * Returns true as soon as any of the three lists holds two equal entries. result carries over
	 * between the lists, so once it is true, each later list stops after its first outer pass.
	 */
	public boolean duplicate_value_check() {
		boolean result = false;
		for(int i=0;i<arrayListCommentItems.size();i++) {
			for(int j=0;j<arrayListCommentItems.size();j++) {
				if(i==j) {
					continue;
				}else {
					String baseText = arrayListCommentItems.get(i);
					String checkText = arrayListCommentItems.get(j);
					if(baseText.equals(checkText)){
						result=true;
						break;
					}
				}
			}
			if(result) {
				break;
			}
		}
		for(int i=0;i<arrayListBreastItems.size();i++) {
			for(int j=0;j<arrayListBreastItems.size();j++) {
				if(i==j) {
					continue;
				}else {
					String baseText = arrayListBreastItems.get(i);
					String checkText = arrayListBreastItems.get(j);
					if(baseText.equals(checkText)){
						result=true;
						break;
					}
				}
			}
			if(result) {
				break;
			}
		}
		for(int i=0;i<arrayListAxillaItems.size();i++) {
			for(int j=0;j<arrayListAxillaItems.size();j++) {
				if(i==j) {
					continue;
				}else {
					String baseText = arrayListAxillaItems.get(i);
					String checkText = arrayListAxillaItems.get(j);
					if(baseText.equals(checkText)){
						result=true;
						break;
					}
				}
			}
			if(result) {
				break;
			}
		}
		return result;
	}
	
	protected int stageOnChk = 0;
	
	/**
	 * Stores the given position string under the commentdialogposition key for the chosen mode.
	 * The parameter, not the field busOrAbus, selects the prefix, and Config is saved even when
	 * neither mode matches.
	 */
	public void commentWindowPoint(String value, BusOrAbus busOrAbus) {
		try {
			if(busOrAbus == BusOrAbus.bus) {
				Config.getInstance().setString("bus/position/commentdialogposition", value);
			}
			else if(busOrAbus == BusOrAbus.abus) {
				Config.getInstance().setString("abus3d/position/commentdialogposition", value);
			}
			else {log.error("busOrAbus null");}
		    Config.getInstance().Save(null);
		} catch (Exception e) {
			log.trace("comment : "+e.getMessage());
			e.printStackTrace();
		}
	}
}
