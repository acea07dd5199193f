/*
 * SplitMenuButton that acts as a toggle: each ACTION event flips a boolean property, and a
 * listener mirrors that property into the :selected CSS pseudo class so style sheets can mark the
 * pressed state.
 */
package elbelor.fx;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.css.PseudoClass;
import javafx.scene.control.SplitMenuButton;

/**
 * 누를 때마다 선택 상태가 바뀌는 SplitMenuButton (선택되면 :selected pseudo class)
 */
public class MyFxToggleSplitMenuButton extends SplitMenuButton {
	private static final PseudoClass SELECTED = PseudoClass.getPseudoClass("selected");

	private final BooleanProperty selected = new SimpleBooleanProperty(false);

	public MyFxToggleSplitMenuButton() {
		super();
		// Setting the property from code, such as setSelected(true), updates the pseudo class the
		// same way a click does.
		selected.addListener((obs, o, n) -> pseudoClassStateChanged(SELECTED, n));
		addEventHandler(javafx.event.ActionEvent.ACTION, e -> setSelected(!isSelected()));
	}

	public BooleanProperty selectedProperty() { return selected; }
	public boolean isSelected() { return selected.get(); }
	public void setSelected(boolean b) { selected.set(b); }
}
