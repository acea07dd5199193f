/*
 * Controls a draggable popup of six checkboxes, loaded from surroundingTissue.fxml, for choosing a
 * lesion's surrounding-tissue findings. The selections live in sur_data as 0/1 flags indexed by
 * tissue number. Each checkbox listener writes one slot, setTissue loads the slots from an EnumSet
 * and ticks the boxes, and getTissue turns the slots back into an EnumSet. After the window is
 * shown, afterInit makes it close itself and raise lostFocused when it loses focus.
 */
package elbelor.rpt;

import java.net.URL;
import java.util.EnumSet;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import elbelor.cmn.Enums;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TissueWindow implements Initializable {

	protected static Logger log = LoggerFactory.getLogger(TissueWindow.class);

	@FXML
	private CheckBox tissueChkidx0;
	@FXML
	private CheckBox tissueChkidx1;
	@FXML
	private CheckBox tissueChkidx2;
	@FXML
	private CheckBox tissueChkidx3;
	@FXML
	private CheckBox tissueChkidx4;
	@FXML
	private CheckBox tissueChkidx5;
	@FXML
	private AnchorPane checkBoxSetPane;
	
	
	/**
	 * Window being dragged, looked up again from the pane's scene on each mouse event.
	 */
	private Stage stage = null;
	/**
	 * Press point within the scene, kept so that dragging moves the window without the grab point
	 * jumping away from the cursor.
	 */
	private double xOffset = 0;
	private double yOffset = 0;

	/**
	 * Value kept for the caller; nothing in this class reads it.
	 */
	private int pos = 0;
	/**
	 * One slot per tissue number. The checkboxes write slots 1 to 6, and slot 0 is set only by
	 * setTissue.
	 */
	private int sur_data[] = new int[7];

	/**
	 * Set true when the window loses focus and closes, so callers can listen for it.
	 */
	public BooleanProperty lostFocused = new SimpleBooleanProperty();

	/**
	 * Returns the loader unloaded; loading it creates this controller and runs initialize.
	 */
	public static FXMLLoader CreateTissueWindowLoader() {
		URL urlResource = TissueWindow.class.getClassLoader().getResource("res/surroundingTissue.fxml");
		
		
		log.trace("TissueWindow fxml url = {}", urlResource);
		FXMLLoader fxmlLoader = new FXMLLoader(urlResource);
		return fxmlLoader;
	}

	private void stageDragableMoveWindow() {
		checkBoxSetPane.setOnMousePressed(event -> {
			xOffset = event.getSceneX();
			yOffset = event.getSceneY();
		});
		checkBoxSetPane.setOnMouseDragged(event -> {

			stage = (Stage) checkBoxSetPane.getScene().getWindow();
			// Screen position minus the in-scene press offset keeps the same point of the window
			// under the cursor. Opacity drops to 0.8 while the window moves.
			stage.setX(event.getScreenX() - xOffset);
			stage.setY(event.getScreenY() - yOffset);
			stage.setOpacity(0.8f);

		});

		checkBoxSetPane.setOnDragDone(event -> {
			stage = (Stage) checkBoxSetPane.getScene().getWindow();
			stage.setOpacity(1f);
		});

		// Restores full opacity when the mouse is released.
		checkBoxSetPane.setOnMouseReleased(event -> {
			stage = (Stage) checkBoxSetPane.getScene().getWindow();
			stage.setOpacity(1f);
		});

	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		stageDragableMoveWindow();

		// Each checkbox mirrors its state into the sur_data slot one above its own index.
		tissueChkidx0.selectedProperty().addListener((a, oldVal, newVal) -> {
			this.sur_data[1] = ((newVal) ? 1 : 0);
		});

		tissueChkidx1.selectedProperty().addListener((a, oldVal, newVal) -> {
			this.sur_data[2] = ((newVal) ? 1 : 0);
		});

		tissueChkidx2.selectedProperty().addListener((a, oldVal, newVal) -> {
			this.sur_data[3] = ((newVal) ? 1 : 0);
		});

		tissueChkidx3.selectedProperty().addListener((a, oldVal, newVal) -> {
			this.sur_data[4] = ((newVal) ? 1 : 0);
		});

		tissueChkidx4.selectedProperty().addListener((a, oldVal, newVal) -> {
			this.sur_data[5] = ((newVal) ? 1 : 0);
		});

		tissueChkidx5.selectedProperty().addListener((a, oldVal, newVal) -> {
			this.sur_data[6] = ((newVal) ? 1 : 0);
		});

	}

	public void afterInit() {
		// Needs the pane to be in a scene attached to a window, so call this after the window is
		// set up; getScene returns null before that.
		Stage stage2 = (Stage) checkBoxSetPane.getScene().getWindow();
		if (stage2 != null) {
			stage2.focusedProperty().addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> ov, Boolean onHidden, Boolean onShown) {
					// The second argument is the old value, so this branch runs when focus goes
					// from true to false.
					if (onHidden) {
						lostFocused.set(true);
						stage2.close();
					}
				}
			});

		}
	}

	public void setTissue(EnumSet<Enums.SurroundingTissue> tissues_flags) {
		// Clears all slots first. A null set therefore leaves sur_data empty but returns before
		// the checkboxes are updated.
		for (int j = 0; j < this.sur_data.length; j++)
			this.sur_data[j] = 0;
		if(tissues_flags == null) return;
		for (Enums.SurroundingTissue tissue : tissues_flags)
			this.sur_data[tissue.ordinal()] = 1;

		tissueChkidx0.selectedProperty()
				.set((this.sur_data[Enums.SurroundingTissue.DUCT_CHANGES.getValue()] == 1) ? true : false);
		tissueChkidx1.selectedProperty()
				.set((this.sur_data[Enums.SurroundingTissue.COOPERS_LIGAMENT_CHANGES.getValue()] == 1) ? true : false);
		tissueChkidx2.selectedProperty().set((this.sur_data[Enums.SurroundingTissue.EDEMA.getValue()] == 1) ? true : false);
		tissueChkidx3.selectedProperty().set(
				(this.sur_data[Enums.SurroundingTissue.ARCHITECTURAL_DISTORTION.getValue()] == 1) ? true : false);
		tissueChkidx4.selectedProperty()
				.set((this.sur_data[Enums.SurroundingTissue.SKIN_THICKENING.getValue()] == 1) ? true : false);
		tissueChkidx5.selectedProperty().set(
				(this.sur_data[Enums.SurroundingTissue.SKIN_RETRACTION_IRREGULARITY.getValue()] == 1) ? true : false);

	}

	public EnumSet<Enums.SurroundingTissue> getTissue() {
		EnumSet<Enums.SurroundingTissue> tissue_flags = EnumSet.noneOf(Enums.SurroundingTissue.class);
		// Slots whose number getType rejects are logged and skipped.
		for (int j = 0; j < this.sur_data.length; j++)
			try {
				if (this.sur_data[j] > 0)
					tissue_flags.add(Enums.SurroundingTissue.getType(j));
			} catch (Exception e) {
				log.trace("surrounding tissue type : {}", e.getMessage());
				e.printStackTrace();
			}
		// An empty selection is reported as EMPTY rather than as an empty set.
		if (tissue_flags.isEmpty() == true)
			tissue_flags.add(Enums.SurroundingTissue.EMPTY);

		return tissue_flags;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public int getPos() {
		return this.pos;
	}

}
