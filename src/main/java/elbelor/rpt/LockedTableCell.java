/*
 * A plain table cell that shows String items as text and can optionally freeze its column
 * horizontally. Freezing waits for the FX queue, then offsets the cell, its column header and the
 * row's comment node by the horizontal scroll value, both immediately and on each change. Errors
 * during setup are caught and logged at trace level.
 */
package elbelor.rpt;

import javafx.application.Platform;
import javafx.scene.AccessibleAttribute;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.layout.Region;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockedTableCell<T, S> extends TableCell<T, S> {
    protected Logger log = LoggerFactory.getLogger(getClass());

    public LockedTableCell( boolean freeze ) {
        super();

        if (freeze)
            freezeCell();
    }

    @Override
    public void updateItem(S item, boolean empty) {
        super.updateItem(item, empty);
        // Empty cells and null items clear both text and graphic, so a reused cell shows nothing
        // stale.
        if (empty || item == null) {
            setText(null);
            setGraphic(null);
        } else {
            // Only String items are shown, as the cell text; other item types leave text and
            // graphic as they were.
            if ( item instanceof String )
                setText((String)item);
        }
    }


    private void freezeCell() {
        Platform.runLater(() -> {
            try {
                // The scroll bar comes from the table's accessibility attribute, and a cast or
                // null failure falls into the catch below.
                ScrollBar scrollBar = (ScrollBar)getTableView().queryAccessibleAttribute(AccessibleAttribute.HORIZONTAL_SCROLLBAR);
                Region headerNode = (Region)getTableView().lookup("#" + getTableColumn().getId());

                double scrollValue = scrollBar.getValue();
                CelltoFront(scrollValue);

                // The header is repositioned by every frozen cell's listener, each with the same
                // offset.
                scrollBar.valueProperty().addListener((ob,o,n) -> {
                    double value = n.doubleValue();
                    headerNode.setTranslateX(value);
                    headerNode.toFront();
                    CelltoFront(value);
                });
            } catch (Exception e) {
                log.trace("freezeCell :" + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    private void CelltoFront(double offset) {
        // The translation equals the scroll value, so the cell stays at the same on-screen x while
        // the content scrolls.
        setTranslateX(offset);
        toFront();

        TableRow<?> row = getTableRow();
        // Rows of other types have no comment node, so only the cell is moved for them.
        if ( row instanceof  CommentTableRow ) {
            Node node = ((CommentTableRow)getTableRow()).getSelectedRowContent();
            if ( node != null ) {
                node.setTranslateX(offset);
                node.toFront();
            }
        }
    }

}
