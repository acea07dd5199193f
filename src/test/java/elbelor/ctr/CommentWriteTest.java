package elbelor.ctr;

import static elbelor.ctr.ReportDialogsTest.fx;
import static elbelor.ctr.ReportDialogsTest.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import elbelor.cmn.Config;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommentWriteTest {

	@BeforeAll
	static void startFx() {
		ReportDialogsTest.startFx();
	}

	static Button button(CommentWriteController ctr, String id) {
		return (Button) ctr.comment_listView.getScene().lookup("#" + id);
	}

	static void click(Node n) {
		Event.fireEvent(n, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null));
	}

	/** Opens the comment preset dialog as the mView program's BUS report does. */
	static CommentWriteController openCommentWrite() throws Exception {
		return fx(() -> {
			FXMLLoader loader = new FXMLLoader(CommentWriteTest.class.getResource("/elbelor/vw/CommentWrite.fxml"));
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
		fx(() -> { list.requestFocus(); return null; });
		fx(() -> {
			button(ctr, "add_comment_btn").fire();
			int i = list.getItems().indexOf("comment preset을 입력해 주세요.");
			list.getSelectionModel().select(i);
			click(button(ctr, "edit_comment_btn"));
			list.edit(list.getSelectionModel().getSelectedIndex());
			return null;
		});
		TextField field = null;
		for (int i = 0; i < 50 && field == null; i++) {
			Thread.sleep(50);
			field = fx(() -> (TextField) list.lookup(".text-field"));
		}
		final TextField editor = field;
		fx(() -> {
			editor.setText(text);
			editor.fireEvent(new ActionEvent());
			return null;
		});
	}

	/** R4: presets for comment, breast and axilla added, edited and deleted, saved to the settings and shown again. */
	@Test
	void commentPresets() throws Exception {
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
		fx(() -> { click(button(ctr, "submit_btn")); return null; });
		assertFalse(ctr.comment_listView.getScene().getWindow().isShowing());
		assertEquals("Recommend biopsy.//", saved("bus/reportdata/commenttemplete"));
		assertEquals("No suspicious mass.//", saved("bus/reportdata/breasttemplete"));
		assertEquals("No enlarged lymph node.//", saved("bus/reportdata/axillatemplete"));

		CommentWriteController again = openCommentWrite();
		assertEquals(List.of("Recommend biopsy."), again.comment_listView.getItems());
		assertEquals(List.of("No suspicious mass."), again.breast_listView.getItems());
		assertEquals(List.of("No enlarged lymph node."), again.axilla_listView.getItems());
	}
}
