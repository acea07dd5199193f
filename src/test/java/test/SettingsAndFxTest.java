/*
 * Checks Config's typed settings through a save and load round trip and a reset to defaults, then
 * builds JavaFX parts. These are a window made from FXML, a toggle split menu button, a date
 * picker's day cells and converter, and a message box that closes by itself. The toolkit is
 * started once before the tests. Node creation and changes mostly go through fx, which runs a
 * supplier on the JavaFX thread and waits for its value.
 */
package test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import drarovex.ModernizerController;
import elbelor.cmn.Config;
import elbelor.cmn.Hotkey;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxGui;
import elbelor.fx.MyFxSceneController;
import elbelor.fx.MyFxToggleSplitMenuButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SettingsAndFxTest {

	@BeforeAll
	static void startFx() {
		// Platform.startup throws if the toolkit is already running, so this class must be the
		// first in its JVM to start JavaFX.
		Platform.startup(() -> {});
	}

	/**
	 * Platform::runLater serves as the executor, so the supplier runs on the JavaFX thread. get
	 * waits at most 20 seconds, then throws TimeoutException; if the supplier threw, get throws
	 * ExecutionException.
	 */
	private static <T> T fx(Supplier<T> s) throws Exception {
		return CompletableFuture.supplyAsync(s, Platform::runLater).get(20, TimeUnit.SECONDS);
	}

	/** E1: typed values and their defaults survive Save and Load; a hotkey setting reads back as the key. */
	@Test
	void typedSettingsSaveAndLoad() throws Exception {
		Config cfg = Config.getInstance();
		// Each setter takes the value and then the default. ResetToDefault later brings back the
		// second argument, e.g. 1 for Test/int and BLUE for Test/color.
		cfg.setInt("Test/int", 7, 1);
		cfg.setDouble("Test/double", 2.5, 1.0);
		cfg.setBoolean("Test/bool", true, false);
		cfg.setColor("Test/color", Color.RED, Color.BLUE);
		Path json = Files.createTempFile("config", ".json");
		assertTrue(cfg.Save(json.toString()));
		assertTrue(Files.readString(json).contains("Test"));
		assertTrue(cfg.Load(json.toString()));
		assertEquals(7, cfg.getInt("Test/int", 0));
		assertEquals(2.5, cfg.getDouble("Test/double", 0));
		assertTrue(cfg.getBoolean("Test/bool", false));
		assertEquals(Color.RED, cfg.getColor("Test/color", Color.BLACK));
		assertEquals(0, cfg.getInt("Test/bool", 0), "a value of another type gives the caller's default");
		assertTrue(cfg.ResetToDefault());
		assertEquals(1, cfg.getInt("Test/int", 0));
		assertEquals(Color.BLUE, cfg.getColor("Test/color", Color.BLACK));

		// The zoom fit hotkey is expected to read back as F3 with the constructor's last flag set.
		// fromString gives null when the key name is unknown.
		assertEquals(new Hotkey(KeyCode.F3, false, false, true), Hotkey.fromString(cfg.getString("mView/hotkey/zoom fit")));
		assertNull(Hotkey.fromString("Control+NoSuchKey"));
	}

	/** E2: a window from FXML with its controller; the toggle split menu button and the date picker cells. */
	@Test
	void windowFromFxmlAndBuilders() throws Exception {
		// Runs on the JavaFX thread because it makes a Stage. The returned controller's class
		// shows which controller the FXML names.
		MyFxSceneController ctr = fx(() -> MyFxSceneController.create(getClass().getResource("/drarovex/Modernizer.fxml"), new Stage(), 800, 280,
				getClass().getResource("/res/modernizer.css"), true));
		assertTrue(ctr instanceof ModernizerController);
		assertEquals(2, ((TabPane) ctr.getRoot()).getTabs().size());
		// A stylesheet URL in place of FXML must give null rather than throw. This call makes no
		// Stage and runs off the JavaFX thread.
		assertNull(MyFxSceneController.create(getClass().getResource("/res/modernizer.css"), null, 0, 0, null, false));

		MyFxToggleSplitMenuButton btn = fx(() -> MyFxGui.makeToggleSplitMenuButton(null, "Zoom", 80, 40));
		assertFalse(btn.isSelected());
		// fire() goes through fx so that the selection change happens on the JavaFX thread before
		// isSelected is read.
		fx(() -> { btn.fire(); return null; });
		assertTrue(btn.isSelected());
		assertTrue(btn.getPseudoClassStates().stream().anyMatch(p -> p.getPseudoClassName().equals("selected")));

		DatePicker picker = fx(() -> { DatePicker p = new DatePicker(); MyFxGui.setupDatePicker(p); return p; });
		// 2024-03-03 is a Sunday. The cell comes straight from the day cell factory and updateItem
		// is called by hand, as the picker's popup would do.
		DateCell sunday = fx(() -> { DateCell c = picker.getDayCellFactory().call(picker); c.updateItem(LocalDate.of(2024, 3, 3), false); return c; });
		assertEquals(Color.RED, sunday.getTextFill());
		// Only the parse of an ISO date is checked exactly; the formatted text is only required to
		// be non-null.
		assertEquals(LocalDate.of(2024, 3, 3), picker.getConverter().fromString("2024-03-03"));
		assertNotNull(picker.getConverter().toString(LocalDate.of(2024, 3, 3)));

		// a message box with its icon, closed by itself after its seconds
		Stage box = fx(() -> { MyFxAlert.showMsgBox("Saved.", 1); return (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage s && "Infomation".equals(s.getTitle())).findFirst().get(); });
		// The box is found among the open windows by its title. Its one icon must have loaded
		// without error.
		assertEquals(1, box.getIcons().size());
		assertFalse(box.getIcons().get(0).isError());
		// Polls up to 50 times at 100 ms, about 5 seconds, for a box shown with 1 second to close
		// itself.
		for (int i = 0; i < 50 && box.isShowing(); i++)
			Thread.sleep(100);
		assertFalse(box.isShowing());
	}
}
