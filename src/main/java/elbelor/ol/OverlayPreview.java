/*
 * A JavaFX control that loads its own layout from FXML and edits named sets of overlay items
 * stored in an OverlayText. The combo box lists the set names. Selecting a name redraws eight
 * OverlayVBox holders placed around a 3x3 grid, and each item of the chosen set goes into the
 * holder whose alignment matches its position. Clicking an item in a holder loads it into the text
 * fields, and their listeners write edits straight back into that item. Edits raise the public
 * changed flag. overlayText starts null, so setOverlayText must be called before the set handlers
 * are used.
 */
package elbelor.ol;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import elbelor.fx.MyFxAlert;
import elbelor.util.EtcUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as both the FXML root and its controller, so the handler names and fx:id fields here must
 * match the FXML file.
 */
public class OverlayPreview extends HBox {
    protected Logger log=LoggerFactory.getLogger(this.getClass());
	
	@FXML private Button btnDeleteOverlays;
	@FXML protected GridPane preview;
	
	@FXML private ComboBox<String> cbLayouts;
	@FXML protected ListView<OverlayItem> olItems;
	
	@FXML private Label selectedName;

	@FXML private HBox hboxText;
	@FXML private HBox hboxPrefix;
	@FXML private HBox hboxSuffix;
	@FXML private Label lbText;
    @FXML	private TextField tfText;
	@FXML	private TextField tfPrefix;
	@FXML	private TextField tfSuffix;

	@FXML private Button btnUp;
	@FXML private Button btnDown;
	@FXML private Button btnDelete; 
	
    /**
     * Raised whenever a set or an item is edited, and never cleared here, so an owner can watch or
     * reset it to track unsaved edits.
     */
    public BooleanProperty changed=new SimpleBooleanProperty(false);
    /**
     * Supplies the set names and the item lists, and receives every change; it stays null until
     * setOverlayText is called.
     */
    OverlayText overlayText=null;
    /**
     * Maps each of the eight edge and corner alignments to its preview holder; filled by
     * initPreview and read by onChangeOverlay.
     */
    Map<Pos, OverlayVBox> holders = new HashMap<Pos, OverlayVBox>();
    
    /**
     * initLayout must run first because FXML loading injects the controls that initPreview and the
     * list setup use. The combo listener is added last, after the controls exist.
     */
    public OverlayPreview() { 
        initLayout();
        initPreview();

        initAllOverlayItems();
        fillAllOverlayItems();
        
        // Any selection change in the combo box, including the ones fillLayouts causes, redraws
        // the preview with no item highlighted.
        cbLayouts.getSelectionModel().selectedItemProperty().addListener( (e,o,n)->onChangeOverlay(null));
    }
    
    /**
     * Cancelling the dialog leaves the Optional empty and changes nothing. A name already returned
     * by getOverlayModalities is refused with a warning. Otherwise an empty list is stored under
     * the new name, and fillLayouts selects it, which redraws the preview through the combo
     * listener.
     */
    @FXML	void onNewOverlayTexts() {
        TextInputDialog td = new TextInputDialog("New overlay text");
        td.setHeaderText("Please enter the name of the overlay text you want to create.");
        td.setContentText("Enter overlay text name");
        td.getEditor().setPromptText("name of the overlay text");       
        td.getEditor().setText("");
        
        Optional<String> rs=td.showAndWait();
        if( rs.isPresent()) { 
            List<String> names = List.of(overlayText.getOverlayModalities());
            if( names.contains(rs.get())) {
                MyFxAlert.showWarningBox( String.format("Name of overlay text(%s) is already exist.", rs.get()), MyFxAlert.NORMAL_WAIT);
                return;
            }
            overlayText.setOverlays(rs.get(),new ArrayList<OverlayItem>());
            
            fillLayouts(rs.get());
            changed.set(true);
        }
    }
    /**
     * The set named exactly "Default" cannot be deleted. After deletion, fillLayouts("") tries to
     * reselect the removed name, fails, and falls back to the first remaining set.
     */
    @FXML	void onDeleteOverlayTexts() {
        String keySelected=cbLayouts.getSelectionModel().getSelectedItem();
        
        if( keySelected.compareTo("Default") == 0) { 
            MyFxAlert.showWarningBox( "Default set of overlay cannot be deleted", MyFxAlert.NORMAL_WAIT);
            return;
        }
        Alert alert = new Alert(Alert.AlertType.WARNING);
        if( EtcUtil.getOwner() != null )    alert.initOwner(EtcUtil.getOwner());
        alert.setResizable(true);
        alert.setTitle("Confirm");
        alert.setHeaderText(String.format("Delete current set of overlay(%s)",keySelected));
        alert.setContentText(String.format("Would you like to delete the current set of overlay(%s)?",keySelected));
        // The stock buttons are replaced with YES and NO, and NO is made the default button, so
        // pressing Enter cancels the destructive action.
        alert.getButtonTypes().clear();;
        alert.getButtonTypes().addAll(new ButtonType[] {ButtonType.YES,ButtonType.NO });
        Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
        yesButton.setDefaultButton(false);
        Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
        noButton.setDefaultButton(true);
        
        Optional<ButtonType> result= alert.showAndWait();
        if( result.get() == ButtonType.YES) {
            overlayText.deleteOverlays(keySelected);
            fillLayouts("");
            changed.set(true);
        }
	}
    /**
     * The set keeps its name but gets a fresh empty list. fillLayouts then reselects the same key,
     * so the preview redraws with empty holders.
     */
    @FXML void onClearOverlayText() {
        String keySelected=cbLayouts.getSelectionModel().getSelectedItem();
        Alert alert = new Alert(Alert.AlertType.WARNING);
        if( EtcUtil.getOwner() != null )    alert.initOwner(EtcUtil.getOwner());
        alert.setResizable(true);
        alert.setTitle("Confirm");
        alert.setHeaderText(String.format("Clear current set of overlay(%s) and make empty",keySelected));
        alert.setContentText(String.format("Would you like to clear overlays and make empty the current set of overlay(%s)?",keySelected));
        alert.getButtonTypes().clear();;
        alert.getButtonTypes().addAll(new ButtonType[] {ButtonType.YES,ButtonType.NO });
        Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
        yesButton.setDefaultButton(false);
        Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
        noButton.setDefaultButton(true);
        
        Optional<ButtonType> result= alert.showAndWait();
        if( result.get() == ButtonType.YES) {
            overlayText.setOverlays(keySelected,new ArrayList<OverlayItem>());
            fillLayouts(keySelected);
            changed.set(true);
        }
    }

    /**
     * Replaces the selected set's items with whatever overlayText.defaultOverlays() returns, and
     * keeps the set name.
     */
    @FXML void onSetDefaultOverlayText() { 
        String keySelected=cbLayouts.getSelectionModel().getSelectedItem();
        Alert alert = new Alert(Alert.AlertType.WARNING);
        if( EtcUtil.getOwner() != null )    alert.initOwner(EtcUtil.getOwner());
        alert.setResizable(true);
        alert.setTitle("Confirm");
        alert.setHeaderText(String.format("Clear current set of overlay(%s) and fill default overlays",keySelected));
        alert.setContentText(String.format("Would you like to clear and fill default overlays the current set of overlay(%s)?",keySelected));
        alert.getButtonTypes().clear();;
        alert.getButtonTypes().addAll(new ButtonType[] {ButtonType.YES,ButtonType.NO });
        Button yesButton = (Button) alert.getDialogPane().lookupButton(ButtonType.YES);
        yesButton.setDefaultButton(false);
        Button noButton = (Button) alert.getDialogPane().lookupButton(ButtonType.NO);
        noButton.setDefaultButton(true);
        
        Optional<ButtonType> result= alert.showAndWait();
        if( result.get() == ButtonType.YES) {
            overlayText.setOverlays(keySelected,overlayText.defaultOverlays());
            fillLayouts(keySelected);
            changed.set(true);
        }
    }
	
	
	/**
	 * After overlayText.clear(), fillLayouts("") rebuilds the combo from the names that remain. It
	 * keeps the current name if that name still exists, or else picks the first one.
	 */
	@FXML	void onResetOverlayTexts() { 
        if( !MyFxAlert.showConfirmBox("Reset Overlay Texts", "Would you like to clear ALL overlays and initalize to the latest saved?")) return; 
        overlayText.clear();
        fillLayouts("");
        changed.set(true);
        
	}
	/**
	 * The item being edited is the one stored as selectedName's userData by selectedItemTextField.
	 * The redraw and the changed flag happen only when moveUpOverlay reports a move. The item is
	 * passed to onChangeOverlay so its holder shows it selected again.
	 */
	@FXML void onSelectedUp() { 
	    String keySelected=cbLayouts.getSelectionModel().getSelectedItem();
	    OverlayItem overlayItem = (OverlayItem) selectedName.getUserData();
        if( overlayItem == null ) return;
        if( overlayText.moveUpOverlay(keySelected,overlayItem)) {
            onChangeOverlay(overlayItem);
            changed.set(true);
        }
	}
	/**
	 * Mirrors onSelectedUp, using moveDownOverlay.
	 */
	@FXML void onSelectedDown() { 
	    String keySelected=cbLayouts.getSelectionModel().getSelectedItem();
	    OverlayItem overlayItem = (OverlayItem) selectedName.getUserData();
        if( overlayItem == null ) return;
        if( overlayText.moveDownOverlay(keySelected,overlayItem)) {
            onChangeOverlay(overlayItem);
            changed.set(true);
        }
    }
	/**
	 * Removes the item from the list that getOverlays returns, matching by equals, then redraws
	 * with nothing selected, which also hides the editor.
	 */
	@FXML void onSelectedDelete() { 
	    String keySelected=cbLayouts.getSelectionModel().getSelectedItem();
	    OverlayItem overlayItem = (OverlayItem) selectedName.getUserData();
	    List<OverlayItem> curOverlays=overlayText.getOverlays(keySelected);
        if( curOverlays == null || overlayItem == null ) return;
        curOverlays.remove(overlayItem);
        onChangeOverlay(null);
        changed.set(true);
	}
	
	/**
	 * Entry point for supplying the data. fillLayouts("") keeps any current combo selection if
	 * that name exists, or else selects the first set, and the combo listener then draws the
	 * preview.
	 */
	public void setOverlayText(OverlayText overlayText) {
	    this.overlayText=overlayText;
	    fillLayouts("");
	}
	
	/**
	 * With setRoot and setController both set to this, the FXML must declare an fx:root of a
	 * compatible type. If load throws, the error is only logged and printed, so construction
	 * continues with the injected fields left unset.
	 */
	protected void initLayout() {
	    URL urlFxml = getClass().getResource("/elbelor/ol/OverlayPreview.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader(urlFxml);
      	fxmlLoader.setRoot(this);
      	fxmlLoader.setController(this);
        try {
        	fxmlLoader.load();
        } catch (Exception e) {
        	log.trace("fxmlLoader failed. " + e.getMessage());
            e.printStackTrace();
        }
	}
	
	/**
	 * Builds one holder per alignment. The parallel row and column arrays place them on the grid,
	 * with GridPane.add taking the column before the row. For example, n=3 puts CENTER_LEFT at
	 * column 0, row 1, and n=4 puts CENTER_RIGHT at column 2, row 1, which leaves the centre cell
	 * empty.
	 */
	protected void initPreview() { 
	    holders.clear();
	    
	    Pos[] alignment = {Pos.TOP_LEFT, Pos.TOP_CENTER, Pos.TOP_RIGHT,
	            Pos.CENTER_LEFT, Pos.CENTER_RIGHT,
	            Pos.BOTTOM_LEFT, Pos.BOTTOM_CENTER, Pos.BOTTOM_RIGHT
	    };
	    int[] row = new int[] { 0,0,0,1,1,2,2,2};
	    int[] column = new int[] { 0, 1, 2, 0, 2, 0, 1, 2};
	    
	    for (int n = 0; n < alignment.length; n++) {
	        OverlayVBox overlayholder = new OverlayVBox();
	        overlayholder.setAlignment(alignment[n]);
	        overlayholder.setOpacity(0.64);
	        overlayholder.setPadding( new Insets(5,5,5,5));
	    	VBox.setMargin(overlayholder,new Insets(5,5,5,5));
	        preview.add( overlayholder, column[n], row[n]);
	        // Keyed by the alignment just set. Items whose position is not one of these eight,
	        // such as the Pos.CENTER used by the palette entries, find no holder in
	        // onChangeOverlay and are not drawn.
	        holders.put(overlayholder.getAlignment(), overlayholder);
	        
	        // A holder publishes the clicked TextField here, and that field carries its
	        // OverlayItem as userData. A null value is ignored, so clearing a holder's selection
	        // does not hide the editor.
	        overlayholder.selected.addListener(new ChangeListener<TextField>() {
	            @Override
	            public void changed(ObservableValue<? extends TextField> ob, TextField o, TextField n) {
	                if( n == null) return;
	                selectedItemTextField(n);
	            }
	        });
	        // The holder raises needUpdate to ask for a redraw. The listener sets it back to false
	        // first, because setting true on a property that is already true fires no change, so
	        // later requests would be lost. The nested false event returns at once.
	        overlayholder.needUpdate.addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> ob, Boolean o, Boolean n) {
                    if( n == false) return;
                    overlayholder.needUpdate.set(false);
                    onChangeOverlay(null);
                    changed.set(true);
                }
            });
	    }

	    // The three text listeners write into the item held by selectedName. selectedItemTextField
	    // stores that item before it fills the fields, so the fill writes the new item's own
	    // values back to it rather than into the previously selected item. Such fills can also
	    // raise changed.
	    tfText.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> ob, String o, String n) {
                OverlayItem overlayItem = (OverlayItem) selectedName.getUserData();
                if( overlayItem == null ) return;
                overlayItem.strkey=n;
                changed.set(true);
            }
	    });          
        tfPrefix.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> ob, String o, String n) {
                OverlayItem overlayItem = (OverlayItem) selectedName.getUserData();
                if( overlayItem == null ) return;
                overlayItem.prefix=n;
                changed.set(true);
            }
        });  
        
	    tfSuffix.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> ob, String o, String n) {
                OverlayItem overlayItem = (OverlayItem) selectedName.getUserData();
                if( overlayItem == null ) return;
                overlayItem.suffix=n;
                changed.set(true);
            }
        });    

	    // The icons must be on the classpath, because getResource returns null for a missing
	    // resource and toString would then throw during construction.
	    URL imgurl = this.getClass().getResource( "/res/ico/up_16.png");
	    ImageView iv = new ImageView(imgurl.toString());
	    iv.setPreserveRatio(false);
	    iv.setPickOnBounds(true);
	    btnUp.setGraphic(iv);
        URL imgurl1 = this.getClass().getResource( "/res/ico/down_16.png");
	    ImageView iv1 = new ImageView (imgurl1.toString());
	    iv1.setPreserveRatio(false);
	    iv1.setPickOnBounds(true);
	    btnDown.setGraphic(iv1);
	    URL imgurl2 = this.getClass().getResource( "/res/ico/remove_16.png");
	    ImageView iv2 = new ImageView(imgurl2.toString());
	    iv2.setPreserveRatio(false);
	    iv2.setPickOnBounds(true);
	    btnDelete.setGraphic(iv2);
	    
	    // Starts with the editor hidden and the move and delete buttons disabled.
	    selectedItemTextField( null);
	}

    /**
     * A field without an OverlayItem in its userData, or a null field, hides every editor control,
     * disables the buttons and clears the current item. Otherwise the item is recorded in
     * selectedName and its values are copied into the fields.
     */
    protected void selectedItemTextField(TextField tf) {
        selectedName.setVisible(tf != null && tf.getUserData() != null);

        hboxText.setVisible(tf != null && tf.getUserData() != null);
        hboxPrefix.setVisible(tf != null && tf.getUserData() != null);
        hboxSuffix.setVisible(tf != null && tf.getUserData() != null);

        btnUp.setVisible(  tf != null && tf.getUserData() != null);
        btnUp.setDisable(  tf == null || tf.getUserData() == null);
        
        btnDown.setVisible(  tf != null && tf.getUserData() != null);
        btnDown.setDisable(  tf == null || tf.getUserData() == null);
        
        btnDelete.setVisible(tf != null && tf.getUserData() != null);
        btnDelete.setDisable(tf == null || tf.getUserData() == null);
        if( tf == null || tf.getUserData() == null) {
            selectedName.setUserData(null);
            return;
        }

        OverlayItem overlayItem = (OverlayItem) tf.getUserData();
        if( overlayItem == null ) {
            selectedName.setVisible(false);
            selectedName.setUserData(null);
            
            hboxText.setVisible(false);
            hboxPrefix.setVisible(false);
            hboxSuffix.setVisible(false);
            
            btnUp.setVisible(true);
            btnUp.setDisable(true);
            btnDown.setVisible(true);
            btnDown.setDisable(true);
            btnDelete.setVisible(true);
            btnDelete.setDisable(true);
            return;
        }
        
        selectedName.setUserData(overlayItem);
        selectedName.setText("[" + overlayItem.name + "] ");

        // For Key items only the prefix and suffix rows stay visible. For Tag and Text items the
        // label in front of the first field is set to match the type.
        if( overlayItem.type == OverlayText.OverlayType.Tag)     lbText.setText("Tag : ");
        else if( overlayItem.type == OverlayText.OverlayType.Text)  lbText.setText("Text : ");
        else if( overlayItem.type == OverlayText.OverlayType.Key)   hboxText.setVisible(false);
        
        tfText.setText(overlayItem.strkey);
        tfPrefix.setText(overlayItem.prefix);
        tfSuffix.setText(overlayItem.suffix);

        // Move buttons are enabled only when OverlayText says the item can move within the
        // currently selected set.
        String keySelected=cbLayouts.getSelectionModel().getSelectedItem();
        btnUp.setDisable(!overlayText.CanMoveUpOverlay(keySelected,overlayItem));
        btnDown.setDisable(!overlayText.CanMoveDownOverlay(keySelected,overlayItem));
   }
    /**
     * Refreshing on each width change makes the cells lay out again at the new width. Cells are
     * drawn by OverlayListCell.
     */
    protected void initAllOverlayItems() { 
        olItems.widthProperty().addListener((v,o,n)->olItems.refresh() );
        olItems.setCellFactory(p -> new OverlayListCell());        
    }
    /**
     * Fills the fixed palette of available items. Each group opens with an entry named "-----" of
     * type Text whose key holds the group title, such as "Patient" or "Series". Every entry uses
     * Pos.CENTER, which has no holder in the preview.
     */
    protected void fillAllOverlayItems(){
        olItems.getItems().clear();
        olItems.getItems().add( new OverlayItem("-----",OverlayText.OverlayType.Text, "General", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Text",OverlayText.OverlayType.Text, "", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("DICOM Tag",OverlayText.OverlayType.Tag, "", "", "",Pos.CENTER) );
        
        olItems.getItems().add( new OverlayItem("-----",OverlayText.OverlayType.Text, "Patient", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Patient ID",OverlayText.OverlayType.Key, "Patient ID", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Patient Name",OverlayText.OverlayType.Key, "Patient Name", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Patient Birth Date",OverlayText.OverlayType.Key, "Patient Birth Date", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Patient Gender",OverlayText.OverlayType.Key, "Patient Gender", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Patient Gender + Age",OverlayText.OverlayType.Key, "Patient Gender + Age", "", "",Pos.CENTER) );
        
        olItems.getItems().add( new OverlayItem("-----",OverlayText.OverlayType.Text, "Study", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Study Date",OverlayText.OverlayType.Tag, "StudyDate", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Study Time",OverlayText.OverlayType.Key, "Study Time", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Study Date Time",OverlayText.OverlayType.Key, "Study Date Time", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Study Modality",OverlayText.OverlayType.Key, "Modality", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Study ID",OverlayText.OverlayType.Tag, "StudyID", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Study Bodypart",OverlayText.OverlayType.Key, "BodyPart", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Study Description",OverlayText.OverlayType.Tag, "StudyDescription", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Study View Position",OverlayText.OverlayType.Tag, "ViewPosition", "", "",Pos.CENTER) );

        olItems.getItems().add( new OverlayItem("-----",OverlayText.OverlayType.Text, "Series", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Series No",OverlayText.OverlayType.Key, "Series No", "Series : ", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Series Description",OverlayText.OverlayType.Key, "Series Description", "", "",Pos.CENTER) );
        
        olItems.getItems().add( new OverlayItem("-----",OverlayText.OverlayType.Text, "Image", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Instance No",OverlayText.OverlayType.Key, "Instance No", "Instance : ", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Institution Name",OverlayText.OverlayType.Key, "Institution Name", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Manufacturer",OverlayText.OverlayType.Tag, "Manufacturer", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Manufacturer Model Name",OverlayText.OverlayType.Tag, "ManufacturerModelName", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Referring Physician Name",OverlayText.OverlayType.Key, "Referring Physician Name", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Operators Name",OverlayText.OverlayType.Key, "Operators Name", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Brightness",OverlayText.OverlayType.Key, "Brightness", "Brightness : ", "%",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Contrast",OverlayText.OverlayType.Key, "Contrast", "Contrast : ", "%",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Zoom Rate",OverlayText.OverlayType.Key, "Zoom Rate", "Zoom : ", "%",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Image Size",OverlayText.OverlayType.Key, "Image Size", "", " px",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Pixel Spacing",OverlayText.OverlayType.Key, "Pixel Spacing", "", " mm",Pos.CENTER) );
      
        olItems.getItems().add( new OverlayItem("-----",OverlayText.OverlayType.Text, "CT/MR", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Orientation(Top)",OverlayText.OverlayType.Key, "Orientation(Top)", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Orientation(Bottom)",OverlayText.OverlayType.Key, "Orientation(Bottom)", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Orientation(Left)",OverlayText.OverlayType.Key, "Orientation(Left)", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Orientation(Right)",OverlayText.OverlayType.Key, "Orientation(Right)", "", "",Pos.CENTER) );

        olItems.getItems().add( new OverlayItem("-----",OverlayText.OverlayType.Text, "MPR", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Anatomical Mark(Top)",OverlayText.OverlayType.Key, "Anatomical Mark(Top)", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Anatomical Mark(Bottom)",OverlayText.OverlayType.Key, "Anatomical Mark(Bottom)", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Anatomical Mark(Left)",OverlayText.OverlayType.Key, "Anatomical Mark(Left)", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Anatomical Mark(Right)",OverlayText.OverlayType.Key, "Anatomical Mark(Right)", "", "",Pos.CENTER) );
        
        olItems.getItems().add( new OverlayItem("-----",OverlayText.OverlayType.Text, "Etc", "", "",Pos.CENTER) );
        olItems.getItems().add( new OverlayItem("Mammo Position",OverlayText.OverlayType.Key, "Mammo Position", "", "",Pos.CENTER) );
       
    }

    /**
     * A null or blank key means keep the current selection. For example, with sets Default and CT
     * and CT selected, fillLayouts("") reselects CT; if CT has just been deleted, select finds no
     * match, the index stays below 0, and index 0 ("Default") is chosen. The items are cleared
     * before the null check, so without overlayText the combo ends up empty. Each clear and select
     * fires the combo listener and redraws.
     */
    protected void fillLayouts( String selectKey) {
        String prevSelectedKey = selectKey;
        if( prevSelectedKey == null  || prevSelectedKey.isBlank()) prevSelectedKey=cbLayouts.getSelectionModel().getSelectedItem();
        
        cbLayouts.getItems().clear();
        if( overlayText == null ) return;
    
        for(String name : overlayText.getOverlayModalities() ) { 
            cbLayouts.getItems().add(name);
        }
        
        cbLayouts.getSelectionModel().select(prevSelectedKey);
        if( cbLayouts.getSelectionModel().selectedIndexProperty().get() < 0 && cbLayouts.getItems().size() > 0)
            cbLayouts.getSelectionModel().select(0);
    }

    /**
     * The first pass empties every holder and binds it to an empty key, and hides the editor, so
     * the preview stays blank when there is no overlayText or no list for the selected name. The
     * second pass binds the holders to the selected key. Each item then goes to the holder for its
     * position, and only the item equal to selItem is flagged as selected.
     */
    protected void onChangeOverlay(OverlayItem selItem) {
        // Enabled before the early returns, so the button stays enabled when no list is found. It
        // is disabled below only when the selected set is "Default".
        btnDeleteOverlays.setDisable(false);
        for( OverlayVBox holder : holders.values()  ) {
            holder.getChildren().clear();
            holder.setOverlayText(overlayText, "");
        }
        
        selectedItemTextField(null);
        
        if( overlayText == null ) return;
        
        String keySelected=cbLayouts.getSelectionModel().getSelectedItem();
        List<OverlayItem> overlays = overlayText.getOverlays(keySelected);
        if( overlays == null ) return;
        
        btnDeleteOverlays.setDisable( keySelected != null && keySelected.compareTo("Default") == 0);

        for( OverlayVBox holder : holders.values()  ) {
            holder.setOverlayText(overlayText, keySelected);
        }
        
        if( overlays.size() == 0 ) return;
        
        for( OverlayItem item : overlays ) {
            OverlayVBox holder = holders.get(item.getPosition());
            if( holder == null) continue;
            
            holder.SetOverlayItem(item,selItem != null && selItem.equals(item));
        }
    }
}
