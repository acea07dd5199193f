/*
 * A vertical box that acts as a drop target and shows overlay entries, each as a read-only
 * TextField whose user data holds its OverlayItem. A dropped "OverlayItem@key@json" string is
 * parsed by AddOverlayItem, which builds the field through newItem. When setOverlayText has
 * supplied an OverlayText and a non-blank modality, the drop also registers the item in that model
 * and raises needUpdate. SetOverlayItem adds fields for existing items without touching the model.
 * Focus listeners on each field keep the selected property pointing at the focused field.
 */
package elbelor.ol;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.scene.control.TextField;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverlayVBox extends VBox {

	protected Logger log = LoggerFactory.getLogger(this.getClass());
	OverlayText ovvelayText;
	protected String modality;
	public void setOverlayText(OverlayText ovvelayText, String modality) {
		this.ovvelayText = ovvelayText;
		this.modality = modality;
	}

	/**
	 * Holds the currently focused field. Only the focus listener installed in newItem writes it,
	 * and it is cleared when that field loses focus.
	 */
	ObjectProperty<TextField> selected =  new SimpleObjectProperty<>(null);
	public ObjectProperty<TextField> getSelected(){
		return selected;
	}
	/**
	 * Only requests focus; the selected property then changes through the focus listener, not
	 * here.
	 */
	public void setSelected( TextField selected) {
		if(selected!=null) {
			selected.requestFocus();
		}
	}
	/**
	 * Raised whenever this box changes the OverlayText model; nothing in this class resets it to
	 * false.
	 */
	BooleanProperty needUpdate = new SimpleBooleanProperty(false);
	public OverlayVBox () {
		this.getStyleClass().add("OverlayPreviewHolder");

		OverlayVBox thisVBox = this;
		// Opacity at construction, restored when an accepted drag leaves the box.
		double opacity = this.getOpacity();

		this.setOnDragOver(event  -> {
	        // Accepts only string payloads with the OverlayItem@ prefix, and only from a source
	        // other than this box.
	        if (event.getGestureSource() != thisVBox && event.getDragboard().hasString()) {
	        	if(event.getDragboard().getString().startsWith("OverlayItem@")) {
					event.acceptTransferModes(TransferMode.COPY);
	        	}
	        }
			event.consume();
		});

		this.setOnDragEntered(event	-> {
	        if (event.getGestureSource() != thisVBox && event.getDragboard().hasString()) {
	        	if(event.getDragboard().getString().startsWith("OverlayItem@")) {
					setOpacity(0.3);
	        	}
	        }
		});	

		this.setOnDragExited(event	-> {
	        if (event.getGestureSource() != thisVBox && event.getDragboard().hasString()) {
	        	if(event.getDragboard().getString().startsWith("OverlayItem@")) {
					setOpacity(opacity);
	        	}
	        }
		}); 

		this.setOnDragDropped(event	-> {
			Dragboard db = event.getDragboard(); 
			boolean success = false;
			if (db.hasString()) { 
				// The payload must split on @ into exactly three parts, e.g.
				// OverlayItem@Text@{...} gives key Text and the JSON. A JSON part that itself
				// contains @ splits further, so the drop is refused.
				String[] strData = event.getDragboard().getString().split("@");
				if (strData.length == 3 && strData[0].compareTo("OverlayItem")==0 && !strData[1].isBlank()) {
					OverlayItem newitem = thisVBox.AddOverlayItem(strData[1], strData[2]);
					// A null item is not added to the model, but success is still true once the
					// format check has passed.
					if(newitem!=null && ovvelayText!=null && modality!=null && !modality.isBlank()) {
						ovvelayText.getOverlays(modality).add(newitem);
						needUpdate.set(true);
					}
					success = true;
				}
			}
			event.setDropCompleted(success);
			event.consume();
		});

		this.setOnDragDone(Event::consume);
	}

	
	/**
	 * Parses strData as JSON into an item placed at this box's alignment and appends a field for
	 * it. Blank data, or data that fromJson rejects, returns null but still adds a field with a
	 * default item. A parse exception returns null and adds nothing.
	 */
	public OverlayItem AddOverlayItem(String key, String strData) {
		OverlayItem overlayItem = null;
		if (!strData.isBlank()) {
    		overlayItem = new OverlayItem();
    		JsonObject jsonobject = null;
    		try {
    			jsonobject = (JsonObject)JsonParser.parseString(strData);
    			if(overlayItem.fromJson(jsonobject)) {
    				overlayItem.position = getAlignment();
    			}else {
    				overlayItem = null;
    			}
    		} catch (Exception e) {
    			log.trace("strData  is not JSON format : "+e.getMessage());
    			e.printStackTrace();
    			overlayItem = null;
    			return null;
    		}
    	}
		// For keys other than Text and DICOM Tag, asks the model to delete this item for the
		// modality before the drop handler adds it back. If a deletion is reported, needUpdate is
		// raised.
		if( key.compareTo("Text")!=0 && key.compareTo("DICOM Tag")!=0 && ovvelayText!=null && modality!=null && !modality.isBlank()) {
			if(ovvelayText.deleteOverlay(modality, overlayItem)) {
				needUpdate.set(true);
			}
		}
		
		getChildren().add(newItem(key, overlayItem));

    	return overlayItem;
	}
	/**
	 * The label depends on the type: the name for Tag, strkey for Key, and the literal Text for
	 * Text. A null item or any other type returns false and adds nothing.
	 */
	public boolean SetOverlayItem(OverlayItem item, boolean bSelect) {
		if(item ==null) 
			return false;
		TextField tf = null;
    	switch(item.type) {
		case Tag:
			tf = newItem(item.name,item);
			break;
		case Key:
			tf = newItem(item.strkey,item);
			break;
		case Text:
			tf = newItem("Text",item);
			break;
		default:
			return false;
    	}
		if(tf!=null) {
	    	getChildren().add(tf);
	    	if(bSelect){
				tf.requestFocus();
	    	}
		}
    	return true;
	}

	
	/**
	 * Measures text by laying it out in a throwaway Text node. With maxWidth 0, as newItem passes,
	 * the min gives 0, and a wrapping width of 0 means no wrapping, so the result is the unwrapped
	 * layout width rounded up. A positive maxWidth wraps the text at that width instead.
	 */
	protected double computeTextWidth(Font font, String text, double maxWidth) {
	    // Create helper text node. Its wrapping width will be also it's maximum computed width
	    // and the computed text width will be returned.
	    Text helper = new Text();

	    double DEFAULT_WRAPPING_WIDTH = helper.getWrappingWidth();
	    double DEFAULT_LINE_SPACING = helper.getLineSpacing();
	    String DEFAULT_TEXT = helper.getText();              
	    helper.getBoundsType();
	                              
	    helper.setText(text);
	    helper.setFont(font);
	           
	    helper.setWrappingWidth(0);
	    helper.setLineSpacing(0);
	    double width = Math.min(helper.prefWidth(-1), maxWidth);
	    helper.setWrappingWidth((int)Math.ceil(width));
	    width = Math.ceil(helper.getLayoutBounds().getWidth());

	    helper.setWrappingWidth(DEFAULT_WRAPPING_WIDTH);
	    helper.setLineSpacing(DEFAULT_LINE_SPACING);
	    helper.setText(DEFAULT_TEXT);                           
	    return width;
	}

	protected TextField newItem(String key, OverlayItem item) {

		TextField tf = new TextField(key);
    	tf.getStyleClass().add("overlayoreviewitem");
		tf.setEditable(false);
		//set prefWidth
		tf.setPrefWidth( computeTextWidth(tf.getFont(),tf.getText(),0)+10 ); 
    	tf.textProperty().addListener(new ChangeListener<String>() {
	    	  @Override
	    	  public void changed(ObservableValue<? extends String> observable,
	    	      String oldValue, String newValue) {
	    		  tf.setPrefWidth( computeTextWidth(tf.getFont(),tf.getText(),0)+10 ); 
	    	  }
    	});
    	tf.focusedProperty().addListener(new ChangeListener<Boolean>() {
	    	  @Override
	    	  public void changed(ObservableValue<? extends Boolean> observable,
	    	      Boolean oldValue, Boolean newValue) {
	    		  if(newValue)
	    			  selected.set(tf);
	    		  else {
	    			  if(selected.get()==tf)
	    				  selected.set(null);
	    		  }
	    	  }	    	  
	    });
    	// Without an item, one is made from the key. Text and DICOM Tag give empty Text and Tag
    	// items; any other key gives a Key item whose key is the label itself.
    	if(item==null) {
			if(key.compareTo("Text")==0) {
				item = new OverlayItem("Text", OverlayText.OverlayType.Text, "", "", "",getAlignment());
			}
			else if(key.compareTo("DICOM Tag")==0) {
				item = new OverlayItem("DICOM Tag", OverlayText.OverlayType.Tag, "", "", "",getAlignment());
			}else {
				item = new OverlayItem(key, OverlayText.OverlayType.Key, key, "", "",getAlignment());
			}
    	}
    	tf.setUserData(item);
    	
    	// Every new field requests focus, which makes it the selected field through the listener
    	// above if focus is granted.
    	this.setSelected(tf);
		return tf;
	}

}
