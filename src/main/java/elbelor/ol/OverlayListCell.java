/*
 * A ListView cell for OverlayItem that shows the item's name, draws items named "-----" as a
 * horizontal separator (captioned with strkey when strkey is not blank), and lets every other item
 * be dragged out as a copy. The drag payload is the string "OverlayItem@" + name + "@" + the
 * item's toJson output as text, with a snapshot of the cell as the drag image.
 */
package elbelor.ol;

import com.google.gson.Gson;

import javafx.geometry.Bounds;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.StrokeLineCap;

import elbelor.util.JsonUtil;

public class OverlayListCell extends ListCell<OverlayItem> {
    public OverlayListCell() {
        // Adds a style class so stylesheets can target these cells.
        getStyleClass().add("OverlayListCell");
        OverlayListCell                 thisCell       = this;
        this.setOnDragDetected(event -> {
            // Empty cells and separators never start a drag; this also guarantees that getItem()
            // below is not null.
            if(!this.isDraggable()) return;
            Dragboard                   dragboard   = this.startDragAndDrop(TransferMode.COPY);
            ClipboardContent            content     = new ClipboardContent();
            Gson                        gson        = JsonUtil.createGson();
            String                      strData     = gson.toJson(this.getItem().toJson());

            content.putString("OverlayItem@"+this.getItem().name + "@" + strData);

            dragboard.setContent(content);

            // The cell's own snapshot is the drag image, offset by half its size so it sits
            // centred on the pointer; a 200 x 24 cell gives offsets 100 and 12.
            WritableImage               img         = thisCell.snapshot(null,null);
            dragboard.setDragView(img);
            dragboard.setDragViewOffsetX(img.getWidth() / 2.0);
            dragboard.setDragViewOffsetY(img.getHeight() / 2.0);
            event.consume();
        });
    }
    /**
     * False for an empty cell or for a separator, whose name is "-----" compared
     * case-insensitively.
     */
    public boolean isDraggable() {
        OverlayItem item = this.getItem();
        if(item == null) return false;
        if(item.name.compareToIgnoreCase("-----") == 0) return false;
        return true;
    }
    @Override
    public void updateItem(OverlayItem item, boolean empty) {
        // The base update must run first so that the item and empty state are set before the
        // graphic is built.
        super.updateItem(item,empty);
        if (empty) {
            // Cells are reused, so both text and graphic are cleared, or an old item's content
            // would remain.
            setGraphic(null);
            setText(null);
        } else if(item.name.compareToIgnoreCase("-----") == 0) {
            setText(null);
            Bounds      bounds      = this.getBoundsInLocal();
            HBox        hbox        = new HBox();
            hbox.setSpacing(5);
            hbox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            // No caption: one line from the cell's left bound to the list width minus 20, at least
            // 10; a 300-wide list ends the line at 280.
            if(item.strkey.isBlank()) {
                Line    lineSeperate    = new Line();
                lineSeperate.setStartX(bounds.getMinX());
                lineSeperate.setStartY(0.0);
                lineSeperate.setEndX(Math.max(10.0, this.getListView().getWidth() - 20.0));
                lineSeperate.setEndY(0.0);
                lineSeperate.setStrokeWidth(2.0);
                lineSeperate.setStrokeLineCap(StrokeLineCap.ROUND);
                lineSeperate.setFill(Color.BLACK);
                hbox.getChildren().addAll(lineSeperate);
            } else {
                Label   label   = new Label(item.strkey);
                label.setAlignment(javafx.geometry.Pos.CENTER);

                Line    lineSeperate1    = new Line();
                lineSeperate1.setStartX(bounds.getMinX());
                lineSeperate1.setStartY(0.0);
                lineSeperate1.setEndX(10.0);
                lineSeperate1.setEndY(0.0);
                lineSeperate1.setStrokeWidth(2.0);
                lineSeperate1.setStrokeLineCap(StrokeLineCap.ROUND);
                lineSeperate1.setFill(Color.BLACK);

                Line    lineSeperate2    = new Line();
                // The second line starts after the first line, the label and two spacing gaps,
                // measured from their local bounds before the box is laid out.
                lineSeperate2.setStartX(bounds.getMinX() + lineSeperate1.getBoundsInLocal().getWidth() +label.getBoundsInLocal().getWidth() + hbox.getSpacing() * 2 );
                lineSeperate2.setStartY(0.0);
                // The end is the list width minus this start minus 40, clamped to at least 10.
                lineSeperate2.setEndX(Math.max(10.0, this.getListView().getWidth() - lineSeperate2.getStartX() - 40.0));
                lineSeperate2.setEndY(0.0);
                lineSeperate2.setStrokeWidth(2.0);
                lineSeperate2.setStrokeLineCap(StrokeLineCap.ROUND);
                lineSeperate2.setFill(Color.BLACK);

                hbox.getChildren().addAll(lineSeperate1,label,lineSeperate2);
            }
            setGraphic(hbox);
        } else {
            // The graphic is cleared because this cell may have shown a separator before it was
            // reused.
            setGraphic(null);
            setText(item.name);
        }
    }
}
