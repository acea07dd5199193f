/*
 * Builds the overlay caption strip for a layout cell. It holds a check box, a pages label, first,
 * play/pause and last buttons, a series description, a stack slider with an image-number label,
 * and a sync toggle. Callers push text, colours and slider ranges in through setters, and they
 * react to the controls through the exposed getters. A capture-phase mouse filter on the caption
 * finds the control under a click by its bounds and fires that control's action itself. It also
 * turns slider presses, drags and releases into slider values and switches the shared left-mouse
 * mode while the slider is held.
 */
package elbelor.vm;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

import elbelor.fx.MyFxGui;

import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Arranged as one HBox anchored inside this pane. On the left are the check box and pages label
 * above the navigation buttons. The center, which takes the spare width, holds the description
 * above the slider and image number. The sync toggle sits on the right.
 */
public class LayoutCellCaption extends AnchorPane {
	protected static Logger log = LoggerFactory.getLogger(LayoutCellCaption.class);

	static final double SPACE_H = 3;
	static final double SPACE_V = 1;
	static final double SLIDER_SPACE = 30;
	static final double MARGIN = 5;

	static final Color COLOR = Color.rgb(0, 255, 0);
	static final Font LABEL_FONT = Font.font("Arial", FontWeight.BOLD, 11);
	static final Font CHECK_FONT = Font.font("Arial", FontWeight.BOLD, 6);
	static final Font BUTTON_FONT = Font.font("Arial", FontWeight.BOLD, 14);

	static final double BUTTON_WIDTH = 15;
	static final double BUTTON_HEIGHT = 14;

	static final double SYNC_BUTTON_WIDTH = 30;
	static final double SYNC_BUTTON_HEIGHT = 24;
	/**
	 * Fixed height that callers read through getCaptionHeight to reserve room for the caption.
	 */
	static final double CAPTION_HEIGHT = 39;

	/**
	 * Chain and broken-chain icons for the sync toggle, loaded in initControl and swapped by
	 * setSync.
	 */
	ImageView ivCellSync = null;
	ImageView ivCellAsync = null;

	private HBox mainLayout;
	private CheckBox cellCheck;
	private Label lbImgNo;
	private Button btnFirst;
	private ToggleButton btnPlayPause;
	private Button btnLast;
	private Label lbSeriesDesc;
	private Label lbPages;
	private ToggleButton btnSync;
	private Slider sliderStack;

	private BooleanProperty setEventFilter = new SimpleBooleanProperty(false);
	public Boolean isSetEventFilter() { return setEventFilter.get(); }
	public void setEventFilter(Boolean bEventFilter) { setEventFilter.set(bEventFilter); }


	public static double getCaptionHeight() {
		return CAPTION_HEIGHT;
	}

	/**
	 * Controls are created first, then styled, then placed in the layout, and only then is the
	 * mouse filter installed, because each step uses the fields set by the one before.
	 */
	public LayoutCellCaption() {
		mainLayout = new HBox();

		cellCheck = new CheckBox();
		lbImgNo = new Label();

		btnFirst = new Button();
		btnPlayPause = new ToggleButton();
		btnLast = new Button();

		lbSeriesDesc = new Label();
		lbPages = new Label();

		btnSync = new ToggleButton();
		sliderStack = new Slider();

		initControl();
		createLayout();
		processMouseEvents();
	}

	/**
	 * Stacked state is read back from the slider's visibility rather than kept in a separate flag,
	 * so setStackedCell must keep the slider and the three navigation buttons visible or hidden
	 * together.
	 */
	public boolean isStackedCell() {
		return sliderStack.isVisible();
	}

	public void setStackedCell(boolean bStacked) {
		sliderStack.setVisible(bStacked);

		btnFirst.setVisible(bStacked);
		btnPlayPause.setVisible(bStacked);
		btnLast.setVisible(bStacked);
	}

	/**
	 * Sets the toggle's selection and then picks the glyph from that selection: the pause glyph
	 * while playing, the play glyph otherwise.
	 */
	public void setStackPlay(boolean bPlay) {
		btnPlayPause.setSelected(bPlay);
		if (btnPlayPause.isSelected())
			btnPlayPause.setText("⏸");
		else
			btnPlayPause.setText("⏵");	// "▶"
	}

	public boolean isCellCheckVisible() {
		return cellCheck.isVisible();
	}

	public void setCellCheckVisible(boolean visible) {
		cellCheck.setVisible(visible);
	}

	public boolean isSyncVisible() {
		return btnSync.isVisible();
	}

	public void setSyncVisible(boolean visible) {
		btnSync.setVisible(visible);
	}

	public boolean isCellChecked() {
		return cellCheck.isSelected();
	}

	/**
	 * x and y are in this caption's local coordinates. The check box bounds go from its own space
	 * to scene space and back into caption space, so the offsets of the nested HBox and VBox are
	 * included. Returns false without toggling when the check box is hidden or the point misses
	 * it.
	 */
	public boolean toggleCellChecked(double x, double y) {
		if (!isCellCheckVisible())
			return false;

		Bounds boundControl =  this.sceneToLocal(cellCheck.localToScene(cellCheck.getBoundsInLocal()));

		if (boundControl.contains(x, y)) {
			this.setCellCheck(!this.isCellChecked());
			return true;
		}
		else
			return false;
	}

	public void setCellCheck(boolean check) {
		cellCheck.setSelected(check);
	}

	/**
	 * Min and max are set before the value so the value is applied against the new range. While
	 * the user is dragging (valueChanging true), the value is left alone so an outside update does
	 * not pull the thumb away.
	 */
	public void setSliderRange(double min, double value, double max) {
		sliderStack.setMin(min);
		sliderStack.setMax(max);

		if ((sliderStack.valueChangingProperty().get() == false))
			sliderStack.setValue(value);
	}

	/**
	 * Color.toString gives "0x" plus eight hex digits (rrggbbaa); cutting two characters from each
	 * end keeps rrggbb. For example, Color.rgb(0, 255, 0) gives "0x00ff00ff", which becomes
	 * "00ff00" and is used as the label's CSS text fill.
	 */
	public void setImagenoColor(Color col) {
		String scolor = col.toString().toLowerCase();
		scolor = scolor.substring(2, scolor.length()-2);
		lbImgNo.setStyle("-fx-background-color: #00000000; -fx-text-fill: #"+ scolor +";");
	}
	public void setImageno(String strlabel) {
		lbImgNo.setText(strlabel);
	}

	public void setDescription(String strDesc) {
		lbSeriesDesc.setText(strDesc);
	}

	public void setPages(String strPages) {
		lbPages .setText(strPages);
	}

	/**
	 * The icon follows the selection after it is set: the chain icon when synced, the broken-chain
	 * icon when not.
	 */
	public void setSync(boolean bSync) {
		btnSync.setSelected(bSync);

		if (btnSync.isSelected())
			btnSync.setGraphic(ivCellSync);
		else
			btnSync.setGraphic(ivCellAsync);
	}

	public ToggleButton getSyncBtn() {
		return btnSync;
	}

	public Slider getStackSlider() {
		return sliderStack;
	}

	public CheckBox getCellCheck() {
		return cellCheck;
	}

	public Button getFirstBtn() {
		return btnFirst;
	}

	public Button getLastBtn() {
		return btnLast;
	}

	public ToggleButton getPlayPauseBtn() {
		return btnPlayPause;
	}

	/**
	 * setManaged(false) takes the check box and sync toggle out of layout so they free their
	 * space, rather than leaving blank gaps as setVisible(false) alone would.
	 */
	public void setLayout4MPR() {
		cellCheck.setVisible(false);
		cellCheck.setManaged(false);

		btnSync.setVisible(false);
		btnSync.setManaged(false);
	}

	private void initControl() {
		// Each icon is tried first under /ico and then under /res/ico. An exception from the first
		// load falls through to the second, and one from the second is ignored.
		try {
			ivCellSync = new ImageView(new Image("/ico/chain5_24.png"));
		} catch(Exception e) {
			try {
				ivCellSync = new ImageView(new Image("/res/ico/chain5_24.png"));
			} catch (Exception e1) { }
		}
		try {
			ivCellAsync = new ImageView(new Image("/ico/unchain5_24.png"));
		} catch(Exception e) {
			try {
				ivCellAsync = new ImageView(new Image("/res/ico/unchain5_24.png"));
			} catch (Exception e1) { }
		}

		// Same hex trimming as setImagenoColor, so COLOR becomes "00ff00" for the inline text-fill
		// styles below.
		String scolor = COLOR.toString().toLowerCase();
		scolor = scolor.substring(2, scolor.length()-2);

		cellCheck.setPadding(new Insets(0));

		cellCheck.setFont(CHECK_FONT);
		cellCheck.setStyle(".check-box > .box { -fx-padding: 3px; }");
		cellCheck.setPrefSize(BUTTON_WIDTH, BUTTON_HEIGHT);

		lbImgNo.setPadding(new Insets(0));
		lbImgNo.setFont(LABEL_FONT);
		lbImgNo.setStyle("-fx-background-color: #00000000; -fx-text-fill: #"+ scolor +";");
		lbImgNo.setPrefHeight(BUTTON_HEIGHT);

		lbSeriesDesc.setFont(LABEL_FONT);
		lbSeriesDesc.setStyle("-fx-background-color: #00000000; -fx-text-fill: #"+ scolor +";");
		lbSeriesDesc.setPrefHeight(BUTTON_HEIGHT);

		lbPages.setPadding(new Insets(0));
		lbPages.setFont(LABEL_FONT);
		lbPages.setStyle("-fx-background-color: #00000000; -fx-text-fill: #"+ scolor +";");
		lbPages.setPrefHeight(BUTTON_HEIGHT);

		btnFirst.setText("⏮");	// |◀◀
		btnFirst.setFont(BUTTON_FONT);
		btnFirst.setStyle("-fx-background-color: #00000000; -fx-text-fill: #"+ scolor +";");
		btnFirst.setPrefSize(BUTTON_WIDTH, BUTTON_HEIGHT);
		btnFirst.setPadding(new Insets(0));
		btnPlayPause.setText("⏵");
		btnPlayPause.setFont(BUTTON_FONT);
		btnPlayPause.setStyle("-fx-background-color: #00000000; -fx-text-fill: #"+ scolor +";");
		btnPlayPause.setPrefSize(BUTTON_WIDTH, BUTTON_HEIGHT);
		btnPlayPause.setPadding(new Insets(0));

		btnLast.setText("⏭");	// ▶▶|
		btnLast.setFont(BUTTON_FONT);
		btnLast.setStyle("-fx-background-color: #00000000; -fx-text-fill: #"+ scolor +";");
		btnLast.setPrefSize(BUTTON_WIDTH, BUTTON_HEIGHT);
		btnLast.setPadding(new Insets(0));

		// One ColorAdjust is shared by both sync icons; brightness 0.9 with no contrast, hue or
		// saturation change lightens them.
		ColorAdjust ca = new ColorAdjust();
		ca.setBrightness(0.9);
		ca.setContrast(0);
		ca.setHue(0);
		ca.setSaturation(0);
		ivCellSync.setEffect(ca);
		ivCellAsync.setEffect(ca);

		btnSync.setStyle("-fx-text-fill: #e0e0e0");
		btnSync.setStyle("-fx-background-color : #00000050");
		btnSync.setPrefWidth(SYNC_BUTTON_WIDTH);
		btnSync.setPrefHeight(SYNC_BUTTON_HEIGHT);
		btnSync.setGraphic(ivCellAsync);

		sliderStack.setId("fxSliderStack");
		// Max width is unbounded so the slider can take the spare width its HBox gives it.
		sliderStack.setMaxWidth(Double.MAX_VALUE);

		this.setMaxWidth(Double.MAX_VALUE);
	}

	private void createLayout() {
		// Children are cleared first so the caption holds only mainLayout after this runs.
		this.getChildren().clear();

		cellCheck.setFocusTraversable(true);
		cellCheck.setMouseTransparent(false);

		sliderStack.setFocusTraversable(true);
		sliderStack.setMouseTransparent(false);

		btnSync.setFocusTraversable(true);
		btnSync.setMouseTransparent(false);

		btnFirst.setFocusTraversable(true);
		btnFirst.setMouseTransparent(false);
		btnPlayPause.setFocusTraversable(true);
		btnPlayPause.setMouseTransparent(false);
		btnLast.setFocusTraversable(true);
		btnLast.setMouseTransparent(false);

		// The description can stretch across the center column and keeps its text centred there.
		lbSeriesDesc.setMaxWidth(Double.MAX_VALUE);
		lbSeriesDesc.setAlignment(Pos.CENTER);
		lbSeriesDesc.setTextAlignment(TextAlignment.CENTER);

		HBox lf = new HBox();
		lf.setSpacing(SPACE_H);
		lf.getChildren().addAll(cellCheck, lbPages);
		HBox ls = new HBox();
		ls.setSpacing(SPACE_H);
		ls.getChildren().addAll(btnFirst, btnPlayPause, btnLast);
		VBox left = new VBox();
		left.setSpacing(SPACE_V);
		left.getChildren().addAll(lf, ls);
		VBox.setVgrow(lf, Priority.NEVER);
		VBox.setVgrow(ls, Priority.NEVER);

		HBox cf = new HBox();
		cf.setSpacing(SPACE_H);
		cf.getChildren().addAll(sliderStack, lbImgNo);
		// The slider grows to fill the row while the image number keeps its preferred width.
		HBox.setHgrow(sliderStack, Priority.ALWAYS);
		HBox.setHgrow(lbImgNo, Priority.NEVER);
		VBox center = new VBox();
		center.setSpacing(SPACE_V);
		center.getChildren().addAll(lbSeriesDesc, cf);
		VBox.setVgrow(lf, Priority.NEVER);
		VBox.setVgrow(ls, Priority.NEVER);

		// SLIDER_SPACE is the gap between the three columns; the mouse filter also uses it as the
		// inset at each end of the slider track.
		mainLayout.setSpacing(SLIDER_SPACE);
		mainLayout.getChildren().addAll(left, center, btnSync);
		HBox.setHgrow(left, Priority.NEVER);
		HBox.setHgrow(center, Priority.ALWAYS);
		HBox.setHgrow(btnSync, Priority.NEVER);

		this.getChildren().add(mainLayout);
		MyFxGui.setAnchor(this, mainLayout, MARGIN);

		this.setStyle("-fx-background-color: #00000000;");
	}


	private void processMouseEvents() {
	    // A filter runs in the capture phase, before the child controls see the event. Only
	    // unconsumed events whose target is the caption pane itself are handled; the filter then
	    // works out by bounds which control lies under the point.
	    this.addEventFilter(MouseEvent.ANY, (e) -> {
            EventType<? extends MouseEvent> etype = e.getEventType();
            double x = e.getX();
            double y = e.getY();


        	if (e.isConsumed())
        		return;

        	if (e.getTarget() != this)
        		return;

			// Primary clicks are tested against first, last, check box, sync and play/pause in
			// that order, and the first hit consumes the event so no later control also fires. The
			// check box and the two toggles flip their selection before the ActionEvent, since a
			// fired ActionEvent alone leaves the selection unchanged.
			if ((etype == MouseEvent.MOUSE_CLICKED) && (e.getButton() == MouseButton.PRIMARY)) {
				if (!e.isConsumed()) {
					Bounds boundControl =  this.sceneToLocal(btnFirst.localToScene(btnFirst.getBoundsInLocal()));

					if (boundControl.contains(x, y)) {
						btnFirst.requestFocus();
						btnFirst.fireEvent(new ActionEvent());

						e.consume();
					}
				}
				if (!e.isConsumed()) {
					Bounds boundControl =  this.sceneToLocal(btnLast.localToScene(btnLast.getBoundsInLocal()));

					if (boundControl.contains(x, y)) {
						btnLast.requestFocus();
						btnLast.fireEvent(new ActionEvent());

						e.consume();
					}
				}
				if (!e.isConsumed()) {
					Bounds boundControl =  this.sceneToLocal(cellCheck.localToScene(cellCheck.getBoundsInLocal()));

					if (boundControl.contains(x, y)) {
						log.trace("before cellCheck : {}", cellCheck.isSelected());
						cellCheck.setSelected(!cellCheck.isSelected());
						log.trace("After cellCheck : {}", cellCheck.isSelected());
						cellCheck.requestFocus();
						cellCheck.fireEvent(new ActionEvent());

						e.consume();
					}
				}
				if (!e.isConsumed()) {
					Bounds boundControl =  this.sceneToLocal(btnSync.localToScene(btnSync.getBoundsInLocal()));

					if (boundControl.contains(x, y)) {
						btnSync.setSelected(!btnSync.isSelected());
						btnSync.requestFocus();
						btnSync.fireEvent(new ActionEvent());

						e.consume();
					}
				}
				if (!e.isConsumed()) {
					Bounds boundControl =  this.sceneToLocal(btnPlayPause.localToScene(btnPlayPause.getBoundsInLocal()));

					if (boundControl.contains(x, y)) {
						btnPlayPause.setSelected(!btnPlayPause.isSelected());
						btnPlayPause.requestFocus();
						btnPlayPause.fireEvent(new ActionEvent());

						e.consume();
					}
				}
			}
			if (!e.isConsumed()) {
        		Bounds boundSlider =  this.sceneToLocal(sliderStack.localToScene(sliderStack.getBoundsInLocal()));

				// Maps x onto the slider range, leaving SLIDER_SPACE out at each end of the track.
				// For example, with minX 100, width 260, x 230, min 0 and max 40: (230 - 100 - 30)
				// / (260 - 60) = 0.5, giving a value of 20. Points within SLIDER_SPACE of either
				// end give a percent below 0 or above 1.
				double sliderPercent = (x - boundSlider.getMinX() - SLIDER_SPACE) / (boundSlider.getWidth() - (SLIDER_SPACE*2));
				double sliderValue = (sliderPercent * (sliderStack.getMax() - sliderStack.getMin()) + sliderStack.getMin());

        		if ((etype == MouseEvent.MOUSE_PRESSED) && (e.getButton() == MouseButton.PRIMARY) && boundSlider.contains(x, y)) {
					log.trace("slider value={}, x={}, bound={}, slider range={}-{}-{}", sliderValue, x, boundSlider,  sliderStack.getMin(), sliderStack.getValue(), sliderStack.getMax());

        			// valueChanging is set before the value so setSliderRange stops overwriting
        			// the value until the release. The left mouse mode is switched to SRL while
        			// the slider is held.
        			sliderStack.setValueChanging(true);
        			sliderStack.setValue(sliderValue);

    				if ((etype == MouseEvent.MOUSE_PRESSED) && (e.getButton() == MouseButton.PRIMARY)) {
    					if (boundSlider.contains(x, y)) {
    						StageModeMgr.getInstance().setLeftMouseMode(StageModeMgr.MouseMode.SRL);
    					}
    				}
					e.consume();
        		}
    			else if (boundSlider.contains(x, y) && (etype == MouseEvent.MOUSE_DRAGGED)) {
					log.trace("slider value={}, x={}, bound={}, slider range={}-{}-{}", sliderValue, x, boundSlider,  sliderStack.getMin(), sliderStack.getValue(), sliderStack.getMax());
        			sliderStack.setValueChanging(true);
        			sliderStack.setValue(sliderValue);
					e.consume();
        		}
    			else if ((etype == MouseEvent.MOUSE_RELEASED) && (e.getButton() == MouseButton.PRIMARY) && boundSlider.contains(x, y)) {
					log.trace("slider value={}, x={}, bound={}, slider range={}-{}-{}", sliderValue, x, boundSlider,  sliderStack.getMin(), sliderStack.getValue(), sliderStack.getMax());
        			sliderStack.setValue(sliderValue);
        			sliderStack.setValueChanging(false);

    				if ((etype == MouseEvent.MOUSE_RELEASED) && (e.getButton() == MouseButton.PRIMARY)) {
        				StageModeMgr.getInstance().setLeftMouseMode(StageModeMgr.MouseMode.DFT);
        			}
				}
    			else if ((etype == MouseEvent.MOUSE_RELEASED) && (e.getButton() == MouseButton.PRIMARY) && StageModeMgr.getInstance().getLeftMouseMode(EnumSet.noneOf(StageModeMgr.Modifier.class)) == StageModeMgr.MouseMode.SRL) {
        			sliderStack.setValueChanging(false);
        			StageModeMgr.getInstance().setLeftMouseMode(StageModeMgr.MouseMode.DFT);
    			}
    		}
        });
	}
}
