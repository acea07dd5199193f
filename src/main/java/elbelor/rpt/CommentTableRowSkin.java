/*
 * Lays out a CommentTableRow so that the row's selected-row content node sits as an extra child
 * under the normal cells. The max and preferred heights grow by that node's height, but a Label or
 * EditableLabel with empty text adds nothing. layoutChildren places the node from the base row
 * height, which it measures without the added content. computeMinHeight also resets the row's top
 * padding each time it runs, so the padding follows the current content.
 */
package elbelor.rpt;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.skin.TableRowSkin;

public class CommentTableRowSkin<T> extends TableRowSkin<T> {
    protected CommentTableRow<T> row;

    public CommentTableRowSkin(CommentTableRow<T> row) {
        super(row);

        this.row = row;

        // The 2 px bottom padding stays fixed, while computeMinHeight rewrites the top value on
        // every pass.
        row.setPadding(new Insets(0,0,2,0));
        // The content node is added only if the row already has one at construction time.
        if (row.getSelectedRowContent() != null) {
            this.getChildren().add(row.getSelectedRowContent());
        }
    }

    /**
     * With WHOLE_HEIGHT and PADDING_TOP both 0, every branch of computeMinHeight adds 0 height and
     * sets a top padding of 0.
     */
    protected final int WHOLE_HEIGHT = 0;
    protected final int PADDING_TOP = 0;
    /**
     * layoutChildren gives the content a fixed box: 75 px in from the left, 20 px high, with its
     * top 8 px above the base row bottom.
     */
    protected final int COMMENT_HEIGHT = 20;
    protected final int COMMENT_BOTTOM_GAP = 8;
    protected final int COMMENT_LEFT_GAP = 75;

    @Override
    protected double computeMaxHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        double addedHeight = 0;
        Node n = this.row.getSelectedRowContent();
        if ( n != null ) {
            if ( n instanceof Label ) {
                // Empty text adds no height, so the row shrinks back to its base size. For
                // example, a base of 24 with a 20-high non-empty label gives 44.
                if (((Label)n).getText().isEmpty()) {
                    addedHeight = 0;
                } else {
                    addedHeight = this.row.getSelectedRowContent().maxHeight(width);
                }
            } else if ( n instanceof EditableLabel ) {
                if (((EditableLabel)n).getText().isEmpty()) {
                    addedHeight = 0;
                } else {
                    addedHeight = this.row.getSelectedRowContent().maxHeight(width);
                }
            } else {
                addedHeight = this.row.getSelectedRowContent().maxHeight(width);
            }
        }
        return  super.computeMaxHeight(width, topInset, rightInset, bottomInset, leftInset) + addedHeight;
    }

    @Override
    protected double computeMinHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        int addedHeight = WHOLE_HEIGHT;
        Node node = this.row.getSelectedRowContent();
        if ( node != null ) {
            addedHeight = 0;

            if ( node instanceof Label ) {
                String text = ((Label)node).getText();
                if ( text == null)
                    addedHeight = WHOLE_HEIGHT;
                else if ( text != null && text.isEmpty()) {
                    addedHeight = WHOLE_HEIGHT;
                }
            }
            if ( node instanceof EditableLabel ) {
                String text = ((EditableLabel)node).getText();
                if (text == null ) {
                    addedHeight = WHOLE_HEIGHT;
                } else if ( text != null && text.isEmpty()) {
                    addedHeight = WHOLE_HEIGHT;
                }
            }
        }
        // This runs on every min-height computation, so the padding follows the content's current
        // text.
        this.row.setPadding(new Insets(PADDING_TOP - addedHeight,0,2,0));
        return  super.computeMinHeight(width, topInset, rightInset, bottomInset, leftInset) + addedHeight;
    }

    @Override
    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        double addedHeight = 0;
        Node n = this.row.getSelectedRowContent();
        if ( n != null ) {
            if ( n instanceof Label ) {
                if (((Label)n).getText().isEmpty()) {
                    addedHeight = 0;
                } else {
                    addedHeight = this.row.getSelectedRowContent().prefHeight(width);
                }
            } else if ( n instanceof EditableLabel ) {
                if (((EditableLabel)n).getText().isEmpty()) {
                    addedHeight = 0;
                } else {
                    addedHeight = this.row.getSelectedRowContent().prefHeight(width);
                }
            } else {
                addedHeight = this.row.getSelectedRowContent().prefHeight(width);
            }
        }
        return  super.computePrefHeight(width, topInset, rightInset, bottomInset, leftInset) + addedHeight;
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        // This calls the super version to get the row height without the comment. For example,
        // with y=0, a base of 24 and w=500, the content lands at x=75, y=16, 425 wide and 20 high.
        double rowHeight = super.computePrefHeight(w, snappedTopInset(), snappedRightInset(), snappedBottomInset(), snappedLeftInset());

        super.layoutChildren(x, y, w, h);

        Node content = this.row.getSelectedRowContent();
        if (content != null) {
            content.resizeRelocate(COMMENT_LEFT_GAP, y + rowHeight - COMMENT_BOTTOM_GAP, w - COMMENT_LEFT_GAP, COMMENT_HEIGHT);
        }
    }
}
