/*
 * A text field styled as a label that sizes itself to its text width plus a 15 px margin. It stays
 * hidden until its text first changes, then becomes visible. A single primary click turns on
 * editing only when there is text. When text goes from empty to blank it grabs focus and selects
 * everything, and Enter drops focus instead of propagating.
 */
package elbelor.rpt;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

public class EditableLabel extends TextField {
    private final double RIGHT_MARGIN = 15;

    protected MassBaseModel curModel = null;
    public MassBaseModel getCurModel() { return curModel; }
    public void setCurModel(MassBaseModel curModel) { this.curModel = curModel; }

    public EditableLabel(double x, double y) {
        relocate(x, y);

        getStyleClass().add("editable-label");
        setPrefWidth(RIGHT_MARGIN);
        // A new field has empty text, so the label starts invisible.
        setVisible(!getText().isEmpty());
        setEditable(true);

        setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if ( mouseEvent.getButton().equals(MouseButton.PRIMARY)
                        && mouseEvent.getClickCount() == 1 ) {
                    boolean bEditable = isEditable();

                    // This only acts when the field is not yet editable. The event is consumed and
                    // the caret moved to the end only if editing actually turned on.
                    if ( !bEditable ) {
                        setEditable( !getText().isEmpty());
                        if ( bEditable != isEditable()) {
                            mouseEvent.consume();
                            positionCaret(getText().length());
                        }
                    }
                }
            }
        });

        textProperty().addListener((observable, oldTextString, newTextString) -> {
            // Any text change, even to empty, makes the field visible.
            setVisible(true);
            final Text theText = new Text(newTextString);
            theText.setFont(getFont());
            double width = theText.getBoundsInLocal().getWidth();

            // The width is recomputed from the new text in the current font on each change.
            setPrefWidth(width+RIGHT_MARGIN);

            Platform.runLater(() -> {
                layout();

                // Going from empty to blank text, such as a single space, focuses and selects it,
                // so the next keystroke replaces it.
                if ( oldTextString.isEmpty() && newTextString.isBlank()) {
                    requestFocus();
                    selectAll();
                }
            });
        });

        addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if ( e.getCode() == KeyCode.ENTER ) {
                // Enter is consumed so it does not reach other handlers, and the focus change is
                // deferred until after the key event.
                e.consume();
                Platform.runLater(() -> setFocused(false));
            }
        });

        // Deferred because the field is not yet in a scene during construction.
        Platform.runLater(this::requestFocus);
    }

}
