/*
 * Lets the user choose how AI results are displayed and stores that choice under
 * "bus/diagnosis/displaymode". initialize preselects the stored mode and falls back to BIRADs when
 * reading or parsing it throws. The apply button saves the selected string and closes the window.
 */
package elbelor.ctr;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.fx.MyFxSceneController;

public class PopSetAiResultDisplayModeController extends MyFxSceneController {
	
	@FXML
	ComboBox<String> fxModeComboBox;
	
	@FXML
	Button fxApplyAndCloseBtn;
	
	List<String> modes = new ArrayList<>();
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		fxModeComboBox.getItems().addAll(Enums.AIResultDisplayMode.getStrings());
		Enums.AIResultDisplayMode previousMode = Enums.AIResultDisplayMode.BIRADs;
		try {
			previousMode = Enums.AIResultDisplayMode.getType(Config.getInstance().getString("bus/diagnosis/displaymode"));
		} 
		catch(Exception e) {
			previousMode = Enums.AIResultDisplayMode.BIRADs;
		}
		fxModeComboBox.setValue(previousMode.toString());
	}
	
	@FXML 
	private void fxApplyAndCloseBtnButtonAction() {
		// The value is stored as its displayed string, the same form that getType parses when the
		// dialog opens again.
		String curMode = fxModeComboBox.getValue();
		Config.getInstance().setString("bus/diagnosis/displaymode", curMode);
		// Save writes the change out so it survives a restart.
		Config.getInstance().Save(null);
		getStage().close();
	}
}
