/*
 * Tests two settings dialogs and the comment preset dialog by loading their FXML views into new
 * Stages and driving their controls directly. Every UI step goes through fx, which runs it on the
 * JavaFX thread and waits for the result. saved then reads the settings file back, so each check
 * sees what Config wrote to disk and not only its in-memory value.
 */
package elbelor.ctr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.fx.MyFxSceneController;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportDialogsTest {

	@BeforeAll
	static void startFx() {
		try {
			// startup throws IllegalStateException if another test class in this JVM already
			// started the toolkit; that case is ignored.
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		// Otherwise, closing the last dialog would end the FX toolkit, and later fx calls would
		// never run.
		Platform.setImplicitExit(false);		// the dialogs close; the program's main window would stay
	}

	static <T> T fx(Callable<T> c) throws Exception {
		// Platform::runLater is the executor, so the supplier runs on the FX thread; checked
		// exceptions are wrapped so they surface through get, which gives up after 20 s.
		return CompletableFuture.supplyAsync(() -> {
			try {
				return c.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, Platform::runLater).get(20, TimeUnit.SECONDS);
	}

	/** Opens a dialog the way the mView program does: its view in a new window. */
	static <T extends MyFxSceneController> T open(String view) throws Exception {
		return fx(() -> {
			@SuppressWarnings("unchecked")
			T ctr = (T) MyFxSceneController.create(ReportDialogsTest.class.getResource("/elbelor/vw/" + view + ".fxml"), new Stage(), 0, 0, null, false);
			ctr.getStage().show();
			ctr.afterInit();
			return ctr;
		});
	}

	/** The value of a setting as the settings file holds it (Config writes its file beside the working folder, named the Windows way). */
	static String saved(String key) throws Exception {
		// The file is a tree of nodes with "key", "value" and "children" fields, named with a
		// backslash after the working directory path.
		JsonElement node = JsonParser.parseString(Files.readString(Paths.get(System.getProperty("user.dir") + "\\config.json")));
		// Example: "bus/diagnosis/margin/sharpness" descends through the children keyed bus,
		// diagnosis, margin, then sharpness, whose value is returned.
		for (String part : key.split("/"))
			for (JsonElement child : node.getAsJsonObject().getAsJsonArray("children"))
				if (child.getAsJsonObject().get("key").getAsString().equals(part)) {
					node = child;
					break;
				}
		return ((JsonObject) node).get("value").getAsString();
	}

	/** R5: the thresholds dialog (slider to field, Save, Default) and the AI display-mode dialog. */
	@Test
	void diagnosisSettingsDialogs() throws Exception {
		PopSetThresholdsController thresholds = open("PopSetThresholds");
		// Setting the slider updates the text field, which is read back in the same FX task.
		assertEquals("0.3", fx(() -> { thresholds.fxMalignancySlider.setValue(0.3); return thresholds.fxMalignancyTextField.getText(); }));
		assertEquals("40", fx(() -> { thresholds.fxSharpnessSlider.setValue(40); return thresholds.fxSharpnessTextField.getText(); }));
		fx(() -> {		// not a number, Enter: the margin stays 40 and Save stores 40
			thresholds.fxSharpnessTextField.setText("abc");
			// A synthetic Enter key press makes the dialog parse the field text.
			thresholds.fxSharpnessTextField.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
			return null;
		});
		fx(() -> {
			thresholds.C4B.getValueFactory().setValue(0.2);
			// The saved C4A of 0.02 asserted below shows the earlier value was kept.
			thresholds.C4A.getValueFactory().setValue(0.3);		// above 4B: refused, stays
			// Each group has its own Save button, and each writes only its group's keys.
			thresholds.fxMalignancySaveBtn.fire();
			thresholds.fxMarginSaveBtn.fire();
			thresholds.fxBiRadsSaveBtn.fire();
			return null;
		});
		assertEquals("0.3", saved("bus/diagnosis/benignormalignant/malignancy"));
		assertEquals("40", saved("bus/diagnosis/margin/sharpness"));
		assertEquals("0.2", saved("bus/diagnosis/birads/C4B"));
		assertEquals("0.02", saved("bus/diagnosis/birads/C4A"));

		// The Default buttons put the controls back to 0.02 malignancy, 25 sharpness and 0.1 for
		// C4B, as asserted next.
		fx(() -> { thresholds.fxMalignancyDefaultBtn.fire(); thresholds.fxMarginDefaultBtn.fire(); thresholds.fxBiRadsDefaultBtn.fire(); return null; });
		assertEquals(0.02, thresholds.fxMalignancySlider.getValue());
		assertEquals("0.02", thresholds.fxMalignancyTextField.getText());
		assertEquals("25", thresholds.fxSharpnessTextField.getText());
		assertEquals(0.1, thresholds.C4B.getValue());
		fx(() -> { thresholds.fxCloseBtn.fire(); return null; });
		assertFalse(thresholds.getStage().isShowing());

		// Set before opening, so the combo box starts on BIRADs.
		Config.getInstance().setString("bus/diagnosis/displaymode", Enums.AIResultDisplayMode.BIRADs.toString());
		PopSetAiResultDisplayModeController mode = open("PopSetAiResultDisplayMode");
		assertEquals(Enums.AIResultDisplayMode.BIRADs.toString(), mode.fxModeComboBox.getValue());
		fx(() -> { mode.fxModeComboBox.setValue(Enums.AIResultDisplayMode.Malignancy.toString()); mode.fxApplyAndCloseBtn.fire(); return null; });
		assertEquals("Malignancy", Config.getInstance().getString("bus/diagnosis/displaymode"));
		assertEquals("Malignancy", saved("bus/diagnosis/displaymode"));
		assertFalse(mode.getStage().isShowing());
	}

	static Button button(CommentWriteController ctr, String id) {
		// The buttons share a scene with the comment list, so any list's scene serves for the id
		// lookup.
		return (Button) ctr.comment_listView.getScene().lookup("#" + id);
	}

	static void click(Node n) {
		// Edit, Delete and Submit are triggered with this synthetic primary single click, while
		// Add is triggered with fire().
		Event.fireEvent(n, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null));
	}

	/** Opens the comment preset dialog as the mView program's BUS report does. */
	static CommentWriteController openCommentWrite() throws Exception {
		return fx(() -> {
			// Loaded with a plain FXMLLoader rather than open(); busOrAbus is set before setList
			// so the BUS template settings fill the three lists.
			FXMLLoader loader = new FXMLLoader(ReportDialogsTest.class.getResource("/elbelor/vw/CommentWrite.fxml"));
			Stage stage = new Stage();
			stage.setScene(new Scene(loader.load()));
			CommentWriteController ctr = loader.getController();
			ctr.busOrAbus = CommentWriteController.BusOrAbus.bus;
			ctr.setList();
			stage.show();
			return ctr;
		});
	}

	/** Adds a preset to a list the way the user does: focus the list, Add, then type over the placeholder. */
	static void addPreset(CommentWriteController ctr, ListView<String> list, String text) throws Exception {
		// Focus is requested in its own FX task before Add runs, so Add acts on this list.
		fx(() -> { list.requestFocus(); return null; });
		fx(() -> {
			button(ctr, "add_comment_btn").fire();
			// Add inserts a placeholder row, which is found by its text and put into edit mode.
			int i = list.getItems().indexOf("comment preset을 입력해 주세요.");
			list.getSelectionModel().select(i);
			click(button(ctr, "edit_comment_btn"));
			list.edit(list.getSelectionModel().getSelectedIndex());
			return null;
		});
		TextField field = null;
		// The cell's TextField appears only after a layout pass, so it is polled up to 50 times at
		// 50 ms.
		for (int i = 0; i < 50 && field == null; i++) {
			Thread.sleep(50);
			field = fx(() -> (TextField) list.lookup(".text-field"));
		}
		final TextField editor = field;
		fx(() -> {
			editor.setText(text);
			// An ActionEvent on the editor commits the edit, replacing the placeholder with the
			// text.
			editor.fireEvent(new ActionEvent());
			return null;
		});
	}

	/** R4: presets for comment, breast and axilla added, edited and deleted, saved to the settings and shown again. */
	@Test
	void commentPresets() throws Exception {
		// Each preset is stored followed by "//", so "Follow up in 6 months.//" yields one item
		// and an empty string yields none.
		Config.getInstance().setString("bus/reportdata/commenttemplete", "Follow up in 6 months.//");
		Config.getInstance().setString("bus/reportdata/breasttemplete", "");
		Config.getInstance().setString("bus/reportdata/axillatemplete", "");
		CommentWriteController ctr = openCommentWrite();
		assertEquals(List.of("Follow up in 6 months."), ctr.comment_listView.getItems());

		addPreset(ctr, ctr.comment_listView, "Recommend biopsy.");
		addPreset(ctr, ctr.breast_listView, "No suspicious mass.");
		addPreset(ctr, ctr.axilla_listView, "No enlarged lymph node.");
		fx(() -> {
			ctr.comment_listView.requestFocus();
			ctr.comment_listView.getSelectionModel().select("Follow up in 6 months.");
			click(button(ctr, "delete_comment_btn"));
			return null;
		});
		assertEquals(List.of("Recommend biopsy."), ctr.comment_listView.getItems());
		fx(() -> {		// Delete with no breast row selected removes nothing
			ctr.breast_listView.requestFocus();
			ctr.breast_listView.getSelectionModel().clearSelection();
			click(button(ctr, "delete_comment_btn"));
			return null;
		});
		assertEquals(List.of("No suspicious mass."), ctr.breast_listView.getItems());
		// The breast setting is already on disk before Submit, so adding a preset saves at once.
		assertEquals("No suspicious mass.//", saved("bus/reportdata/breasttemplete"));
		// Submit closes the window and leaves all three settings saved, as checked next.
		fx(() -> { click(button(ctr, "submit_btn")); return null; });
		assertFalse(ctr.comment_listView.getScene().getWindow().isShowing());
		assertEquals("Recommend biopsy.//", saved("bus/reportdata/commenttemplete"));
		assertEquals("No suspicious mass.//", saved("bus/reportdata/breasttemplete"));
		assertEquals("No enlarged lymph node.//", saved("bus/reportdata/axillatemplete"));

		// A fresh dialog rebuilds its lists from the saved settings.
		CommentWriteController again = openCommentWrite();
		assertEquals(List.of("Recommend biopsy."), again.comment_listView.getItems());
		assertEquals(List.of("No suspicious mass."), again.breast_listView.getItems());
		assertEquals(List.of("No enlarged lymph node."), again.axilla_listView.getItems());
	}
}
