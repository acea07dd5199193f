/*
 * A wrapping label that shows stored text with a first-line or hanging indent. setOriginalText
 * keeps the raw text, convertIndent reshapes it, and the result becomes the displayed text. When
 * the label is editable, a primary click looks up the report item keyed by the user data and opens
 * a dialog showing its original and additional text. Confirming writes the additional text back
 * through the report maker and raises its needUpdate flag.
 */
package elbelor.rpt;

import java.util.Optional;
import java.util.StringJoiner;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class EditableArea extends Label {
    double WIDTH_CORRECTION_VALUE = 1.1;
    private static PseudoClass EDITABLE_PSEUDO_CLASS = PseudoClass.getPseudoClass("editable");

    BooleanProperty editable = new SimpleBooleanProperty(false);
    SimpleStringProperty originaltext = new SimpleStringProperty("");
    /**
     * The sign picks the mode: positive prefixes that many spaces, negative indents continuation
     * lines by the absolute value, and zero leaves the text unchanged. The default of -2 gives a
     * hanging indent of two spaces.
     */
    SimpleDoubleProperty firstlineIndent = new SimpleDoubleProperty(-2);

    public int getFirstlineIndent() {
        // The double property is truncated to int here.
        return (int) firstlineIndent.get();
    }

    public void setFirstlineIndent(int indent) {
        firstlineIndent.set(indent);
    }

    public void setEditable(boolean editable) {
        this.editable.set(editable);
    }

    public boolean isEditable() { return editable.get(); }

    protected BaseReportMaker reportMaker = null;
    public BaseReportMaker getReportMaker() {
        return reportMaker;
    }
    public void setReportMaker(BaseReportMaker reportMaker) {
        this.reportMaker = reportMaker;
    }

    public EditableArea() {
        getStyleClass().add("editable-area");

        // Keeps the :editable CSS pseudo-class in step with the property.
        editable.addListener(e -> pseudoClassStateChanged(EDITABLE_PSEUDO_CLASS, editable.get()));

        setWrapText(true);
        setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if ( !isEditable() )
                    return;

                if ( mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                    if ( reportMaker == null )
                        return;

                    // The user data serves as the item key, so it must be non-null whenever the
                    // label is editable and has a report maker.
                    RMItem ri = reportMaker.Find(getUserData().toString());
                    if ( ri == null )
                        return;

                    // Dialog
                    Dialog<String> dialog = new Dialog<>();
                    dialog.setTitle("Edit report content");

                    final DialogPane dialogPane = dialog.getDialogPane();
                    dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

                    Label textOrigin = new Label("Original content");
                    TextArea textAreaOrigin = new TextArea(ri.getOriginalText());
                    textAreaOrigin.setPrefHeight(50);
                    textAreaOrigin.setEditable(false);
                    Label textChanged = new Label("Additional content");
                    TextArea textArea = new TextArea(ri.additional_text.get());
                    textArea.setPrefHeight(50);
                    // Puts the caret at the end so typing appends to the existing additional text.
                    textArea.positionCaret(textArea.getText().length());
                    dialogPane.setContent(new VBox(10,textOrigin, textAreaOrigin, textChanged, textArea));

                    // Deferred so the focus request runs inside the dialog's nested event loop,
                    // after the pane is showing.
                    Platform.runLater(() -> textArea.requestFocus());

                    // Cancel, or closing the window, converts to null, which gives an empty
                    // Optional and skips the update.
                    dialog.setResultConverter(button -> { if ( button == ButtonType.OK) return textArea.getText(); return null;});

                    Optional<String> optionalResult = dialog.showAndWait();
                    optionalResult.ifPresent( text -> {
                        // OK always writes and flags an update, even when the text is unchanged.
                        reportMaker.UpdateAdditionalText( getUserData().toString(), text);
                        reportMaker.needUpdate.set(true);
                    });
                    // Only the dialog path consumes the click; the early returns leave it to
                    // propagate.
                    mouseEvent.consume();
                }
            }
        });
    }

    public EditableArea(String strText) {
        this();
        setOriginalText(strText);
    }

    public void setOriginalText(String strText) {
        // The indent is applied when the text is set, so a later change to firstlineIndent shows
        // only after this is called again.
        originaltext.set(strText);
        setText(convertIndent());
    }

    protected String convertIndent() {
        String ori = originaltext.get();
        // For example, an indent of 3 turns "abc" into "   abc"; an indent of -2 wraps with
        // two-space continuation lines.
        if ( getFirstlineIndent() > 0 ) {
            String strIndent = "";
            for ( int n=0; n<getFirstlineIndent(); n++)
                strIndent += " ";

            return strIndent + ori;
        } else if ( getFirstlineIndent() < 0 ) {
            return convertFirstlineIndent(ori,Math.abs(getFirstlineIndent()));
        }
        return ori;
    }

    protected String convertFirstlineIndent(String strText, int indent) {
        final double WIDTH_CORRECTION_VALUE = 1.1;
        // Any negative max width, such as the computed or preferred-size sentinels, becomes
        // unbounded, so lines are only re-indented and never wrapped.
        double limitWidthFirst = getMaxWidth();
        if ( limitWidthFirst < 0 )
            limitWidthFirst = Double.POSITIVE_INFINITY;
        double limitWidthSecond = limitWidthFirst;

        String strIndent = "";
        for ( int n = 0; n < Math.abs(indent); n++)
            strIndent += " ";

        // The indent's width in the label font is measured so continuation lines get that much
        // less room than the first line.
        Text theTextSpace = new Text(strIndent);
        theTextSpace.setFont(getFont());
        theTextSpace.maxWidth(limitWidthFirst);
        Bounds spaceBounds = theTextSpace.getBoundsInLocal();
        limitWidthSecond = limitWidthFirst - spaceBounds.getWidth();

        // Splits on any line break and rejoins with the platform line separator.
        String[] lines = strText.split("\\R");
        StringJoiner sj = new StringJoiner(System.lineSeparator());
        for (int n = 0; n < lines.length; n++) {
            double limitWidth = (n==0) ? limitWidthFirst : limitWidthSecond;

            Text theText = new Text(lines[n]);
            theText.setFont(getFont());
            theText.maxWidth(limitWidth);
            final Bounds textBounds = theText.getBoundsInLocal();
            double width = textBounds.getWidth();

            // Only lines wider than their limit are word-wrapped; lines that fit are copied, with
            // continuation lines prefixed by the indent.
            if (width > limitWidth) {
                // Checking whether the given string fills more than the given width.
                String[] words = lines[n].split(" ");
                String tempString = "";
                int linec = 0;
                double calcwidth = 0;
                for ( String word: words) {
                    limitWidth = (n==0 && linec == 0) ? limitWidthFirst : limitWidthSecond;
                    theText.maxWidth(limitWidth);
                    theText.setText(tempString+word+" ");
                    // The measured width is inflated by 10% so wrapping starts early. With a limit
                    // of 200, a measured 180 becomes 198 and fits, while 190 becomes 209 and
                    // wraps.
                    calcwidth = theText.getBoundsInLocal().getWidth() * WIDTH_CORRECTION_VALUE;
                    // The overflowing word starts a new indented piece. A single word wider than
                    // the limit still ends up alone on its own piece.
                    if (calcwidth > limitWidth) {
                        linec++;
                        // The blank check stops an empty line from being emitted when the very
                        // first word already overflows.
                        if ( !tempString.isBlank())
                            sj.add(tempString);

                        tempString = strIndent + word;
                        tempString += " ";
                    } else {
                        tempString += word;
                        tempString += " ";
                    }
                }
                // Only the last piece loses its trailing space; earlier pieces are added with it.
                if ( tempString.endsWith(" ") )
                    tempString = tempString.substring(0,tempString.length()-1);
                if ( !tempString.isBlank())
                    sj.add(tempString);
            } else {
                if ( n==0)
                    sj.add(lines[n]);
                else
                    sj.add(strIndent+lines[n]);

            }
        }

        return sj.toString();
    }
}
