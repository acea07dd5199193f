/*
 * A combo-box table cell with the same optional horizontal freeze as the checkbox variant. It
 * translates itself, the matching header and the row comment node by the scroll bar value, and
 * re-applies that on each scroll change. The items go to the combo box and the flag only decides
 * whether freezing is scheduled.
 */
package elbelor.rpt;

import javafx.application.Platform;
import javafx.scene.AccessibleAttribute;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableRow;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.layout.Region;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockedComboBoxTableCell<T, S>  extends ComboBoxTableCell<T, S> {
    protected Logger log = LoggerFactory.getLogger(getClass());

    public LockedComboBoxTableCell(boolean freeze, S... items) {
        super(items);

        // Scheduled on the FX queue because the table and column are not attached during
        // construction.
        if ( freeze)
            freezeCell();
    }

    private void freezeCell() {
        Platform.runLater(() -> {
            try {
                ScrollBar scrollBar = (ScrollBar)getTableView().queryAccessibleAttribute(AccessibleAttribute.HORIZONTAL_SCROLLBAR);
                // Lookup relies on the header node having the column's id as its CSS id.
                Region headerNode = (Region)getTableView().lookup("#" + getTableColumn().getId());

                double scrollValue = scrollBar.getValue();
                // Matches the current scroll position before any scroll event arrives.
                CelltoFront(scrollValue);

                scrollBar.valueProperty().addListener((ob,o,n) -> {
                    double value = n.doubleValue();
                    headerNode.setTranslateX(value);
                    headerNode.toFront();
                    CelltoFront(value);
                });
            } catch (Exception e) {
                log.trace("freezeCell : " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    private void CelltoFront(double offset) {
        setTranslateX(offset);
        // toFront keeps the frozen cell painted above neighbouring cells that scroll underneath
        // it.
        toFront();

        TableRow<?> row = getTableRow();
        // Only a CommentTableRow carries a comment node to move along.
        if ( row instanceof  CommentTableRow ) {
            Node node = ((CommentTableRow)getTableRow()).getSelectedRowContent();
            if ( node != null ) {
                node.setTranslateX(offset);
                node.toFront();
            }
        }
    }

}
