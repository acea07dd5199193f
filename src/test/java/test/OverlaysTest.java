/*
 * Tests overlay texts in two ways. The first drives an OverlayText that holds item sets per
 * modality and renders them against a synthetic CT viewport. The second drives the OverlayPreview
 * editor window with a JavaFX Robot and answered dialogs. Both tests build the viewport with
 * ctViewport, whose study fields and DICOM attributes produce the expected strings. In the editor
 * test, one OverlayText is shared by the window and the assertions, so every widget edit is
 * checked on the model itself. drag and answer poll with sleeps, so they need a showing stage and
 * a started toolkit.
 */
package test;

import static test.Synth.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;
import javafx.stage.Window;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums.ContentType;
import elbelor.cmn.Viewport;
import elbelor.dcm.DcmDataSet;
import elbelor.ol.OverlayItem;
import elbelor.ol.OverlayPreview;
import elbelor.ol.OverlayText;
import elbelor.ol.OverlayText.OverlayType;
import elbelor.vm.StudyModel;
import elbelor.vm.ViewportMpr.MPRPLANE;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** O1, O2: overlay texts of a viewport and their sets; the overlay editor window */
class OverlaysTest {

	@BeforeAll
	static void startFx() {
		// Platform.startup throws IllegalStateException if the toolkit is already running, so it
		// is called once for the class, before any Stage, Robot or node exists.
		Platform.startup(() -> {});
	}

	/** a CT study's 400x300 image in a 600x400 viewport (series 3) */
	static Viewport ctViewport() {
		// The hospital, manufacturer, patient ID, name, sex and age strings reappear verbatim in
		// the TOP_RIGHT overlay asserted below, so changing one here means changing the expected
		// string too.
		StudyModel smo = new StudyModel("A1", "1.2.3", "20240102", "101500", "P123", "Hong Gildong", "M", "19790101", "045Y",
				"CT", "CHEST", 1, "key", "Dr Kim", "Lee", EnumSet.noneOf(ContentType.class), "Mview Hospital", "ACME", "X1");
		Attributes attr = new Attributes();
		attr.setString(Tag.Manufacturer, VR.LO, "ACME");
		attr.setString(0x0008103E, VR.LO, "Chest PA");	// SeriesDescription
		attr.setString(0x00200037, VR.DS, "1\\0\\0\\0\\1\\0");	// ImageOrientationPatient: axial
		Viewport vp = new Viewport(smo, 600, 400);
		// With no windowing or zoom applied, the viewport renders Brightness and Contrast as 0%
		// and Zoom Rate as 100%, which is what the BOTTOM_RIGHT assertion expects.
		vp.setDcmImg(new DicomImage(new BufferedImage(400, 300, BufferedImage.TYPE_BYTE_GRAY), DcmDataSet.retrieveDataSet(attr, null), ""), true);
		// Series 3 appears as "Series : 3" in TOP_LEFT, while the instance number stays 0.
		vp.setSrn(3);
		return vp;
	}

	/**
	 * Reads the name under the "Name" key of toJson's object; an item whose JSON lacks that key
	 * would throw a NullPointerException here.
	 */
	static String name(OverlayItem item) {
		return item.toJson().get("Name").getAsString();
	}

	/** O1: Key, Tag and Text items at their positions; a set's items moved and deleted; sets kept as a JSON string and a file */
	@Test
	void overlayTextsAndSets(@TempDir Path tmp) throws Exception {
		Viewport vp = fx(OverlaysTest::ctViewport);
		OverlayText ot = new OverlayText();
		// The defaults are copied into a mutable list because four more items are added before the
		// list becomes the CT set.
		List<OverlayItem> items = new ArrayList<>(ot.defaultOverlays());
		// A Text item renders its value between its prefix and suffix, giving "[AI assisted]" at
		// BOTTOM_CENTER.
		OverlayItem note = new OverlayItem("Note", OverlayType.Text, "AI assisted", "[", "]", Pos.BOTTOM_CENTER);
		items.add(note);
		items.add(new OverlayItem("Orientation(Left)", OverlayType.Key, "Orientation(Left)", "", "", Pos.CENTER_LEFT));
		items.add(new OverlayItem("Orientation(Top)", OverlayType.Key, "Orientation(Top)", "", "", Pos.TOP_CENTER));
		items.add(new OverlayItem("Patient Birth Date", OverlayType.Key, "Patient Birth Date", "", "", Pos.CENTER_RIGHT));
		ot.setOverlays("CT", items);

		// Each position maps to its items' lines, joined by CRLF in list order; positions with no
		// items are absent from the map, as checked after the note is deleted.
		Map<String, String> ovl = ot.getOverlayString("CT", vp, MPRPLANE.Undefined);
		assertEquals("Series : 3\r\nInstance : 0", ovl.get("TOP_LEFT"));
		assertEquals("Mview Hospital\r\nACME\r\nP123\r\nHong Gildong\r\nM / 045Y", ovl.get("TOP_RIGHT"));
		assertEquals("Dr Kim\r\nLee\r\n[0] Chest PA\r\n20240102 101500\r\nCT", ovl.get("BOTTOM_LEFT"));
		assertEquals("Brightness : 0%\r\nContrast : 0%\r\nZoom Rate : 100%", ovl.get("BOTTOM_RIGHT"));
		assertEquals("[AI assisted]", ovl.get("BOTTOM_CENTER"));
		// For the axial orientation, rows run along +x and columns along +y, so the left edge
		// reads R and the top edge reads A.
		assertEquals("R", ovl.get("CENTER_LEFT"));
		assertEquals("A", ovl.get("TOP_CENTER"));
		assertEquals("19790101", ovl.get("CENTER_RIGHT"));
		vp.getImgCur().getDs().setValue("ImageOrientationPatient", "0.8,0.6,0,-0.48,0.64,-0.6");	// oblique: rows mostly +x, columns mostly +y
		// The row vector 0.8,0.6,0 is largest in x, so left stays R; the column vector
		// -0.48,0.64,-0.6 is largest in magnitude at y (0.64 against 0.6), so top stays A.
		Map<String, String> oblique = ot.getOverlayString("CT", vp, MPRPLANE.Undefined);
		assertEquals("R", oblique.get("CENTER_LEFT"), "the dominant axis, not the later smaller component");
		assertEquals("A", oblique.get("TOP_CENTER"));

		// Index 1 holds the Instance item of the defaults, which TOP_LEFT lists after Series.
		OverlayItem instance = items.get(1);
		assertTrue(ot.CanMoveUpOverlay("CT", instance) && ot.moveUpOverlay("CT", instance));
		assertEquals("Instance : 0\r\nSeries : 3", ot.getOverlayString("CT", vp, MPRPLANE.Undefined).get("TOP_LEFT"));
		assertFalse(ot.moveUpOverlay("CT", instance), "already first of its position");
		// Moving it down restores Series before Instance, which is the order the later round trip
		// compares.
		assertTrue(ot.moveDownOverlay("CT", instance));
		assertTrue(ot.deleteOverlay("CT", note));
		assertFalse(ot.getOverlayString("CT", vp, MPRPLANE.Undefined).containsKey("BOTTOM_CENTER"));
		// After its set is deleted, MR is no longer listed and reads back as the Default set.
		ot.deleteOverlays("MR");
		assertFalse(List.of(ot.getOverlayModalities()).contains("MR"));
		assertEquals(ot.getOverlays("Default"), ot.getOverlays("MR"), "a modality without a set gets the default one");

		// The set is restored twice, once from toJsonString's text and once from a saved file;
		// both copies must equal the CT items and render the same strings.
		OverlayText fromString = new OverlayText();
		assertTrue(fromString.fromJsonString(ot.toJsonString()));
		String file = tmp.resolve("overlay.json").toString();
		assertTrue(ot.Save(file));
		OverlayText fromFile = new OverlayText();
		assertTrue(fromFile.Load(file));
		for (OverlayText back : List.of(fromString, fromFile)) {
			assertEquals(ot.getOverlays("CT"), back.getOverlays("CT"));
			assertEquals(ot.getOverlayString("CT", vp, MPRPLANE.Undefined), back.getOverlayString("CT", vp, MPRPLANE.Undefined));
		}
	}

	/**
	 * Converts the local bounds to screen coordinates, which Robot.mouseMove needs; a node outside
	 * a showing window has no screen bounds, and this line would then throw.
	 */
	static Point center(Node n) throws Exception {
		return fx(() -> {
			Bounds b = n.localToScreen(n.getBoundsInLocal());
			return new Point(b.getCenterX(), b.getCenterY());
		});
	}

	record Point(double x, double y) {}

	/** drags with the mouse from one node to another */
	static void drag(Node from, Node to) throws Exception {
		// Presses at the source centre, moves in ten equal steps with 50 ms pauses, then releases;
		// the stepped moves give the scene a series of drag events, and the last 300 ms pause lets
		// the drop finish before the caller asserts.
		Robot robot = fx(Robot::new);
		Point a = center(from), b = center(to);
		fx(() -> { robot.mouseMove(a.x, a.y); robot.mousePress(MouseButton.PRIMARY); return null; });
		for (int i = 1; i <= 10; i++) {
			// t runs 0.1, 0.2 … 1.0, so the last move lands exactly on the target centre.
			double t = i / 10.;
			fx(() -> { robot.mouseMove(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t); return null; });
			Thread.sleep(50);
		}
		fx(() -> { robot.mouseRelease(MouseButton.PRIMARY); return null; });
		Thread.sleep(300);
	}

	/** presses a button of the dialog that an action of the window opened, after typing into its text field if given */
	static void answer(Runnable action, ButtonType button, String text) throws Exception {
		// runLater returns at once, so an action that blocks while its dialog is open does not
		// block this thread; the loop then polls every 100 ms, up to 100 times, for a showing
		// window whose root is a DialogPane.
		Platform.runLater(action);
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			boolean done = fx(() -> {
				for (Window w : Window.getWindows()) {
					if (!w.isShowing() || !(w.getScene().getRoot() instanceof DialogPane)) continue;
					DialogPane dp = (DialogPane) w.getScene().getRoot();
					// When text is given, the dialog must contain a .text-field; otherwise lookup
					// returns null and setText throws.
					if (text != null) ((TextField) dp.lookup(".text-field")).setText(text);
					((Button) dp.lookupButton(button)).fire();
					return true;
				}
				return false;
			});
			if (done) { fx(() -> null); return; }
		}
		// No dialog after about 10 s fails the test.
		throw new AssertionError("no dialog");
	}

	/** O2: the editor window: palette item dragged to the grid, edited, moved, deleted; new, clear, default, reset; changed fires */
	@Test
	void overlayEditorWindow() throws Exception {
		OverlayText ot = new OverlayText();
		Viewport vp = fx(OverlaysTest::ctViewport);
		// The preview is shown in a 960x640 stage so that its nodes have screen positions the
		// Robot can reach.
		OverlayPreview op = fx(() -> {
			OverlayPreview p = new OverlayPreview();
			p.setOverlayText(ot);
			Stage st = new Stage();
			st.setScene(new Scene(p, 960, 640));
			st.show();
			return p;
		});
		@SuppressWarnings("unchecked")
		ComboBox<String> sets = (ComboBox<String>) op.lookup("#cbLayouts");
		@SuppressWarnings("unchecked")
		ListView<OverlayItem> palette = (ListView<OverlayItem>) op.lookup("#olItems");
		GridPane grid = (GridPane) op.lookup("#preview");
		// The grid's children are VBoxes, one per position, told apart by their alignment; any
		// other kind of child would fail the cast.
		VBox topCenter = fx(() -> (VBox) grid.getChildren().stream().filter(n -> ((VBox) n).getAlignment() == Pos.TOP_CENTER).findFirst().get());
		VBox topLeft = fx(() -> (VBox) grid.getChildren().stream().filter(n -> ((VBox) n).getAlignment() == Pos.TOP_LEFT).findFirst().get());
		fx(() -> { sets.getSelectionModel().select("CT"); return null; });

		// The palette is virtualised, so Study Time may have no cell until it is scrolled into
		// view and laid out; its cell is then found among the .list-cell nodes by the item's name.
		ListCell<?> studyTime = fx(() -> {
			palette.scrollTo(palette.getItems().stream().filter(i -> name(i).equals("Study Time")).findFirst().get());
			palette.layout();
			return palette.lookupAll(".list-cell").stream().map(n -> (ListCell<?>) n)
					.filter(c -> c.getItem() != null && name((OverlayItem) c.getItem()).equals("Study Time")).findFirst().get();
		});
		// changed is cleared first, so the next assertion proves the drop set it.
		fx(() -> { op.changed.set(false); return null; });
		drag(studyTime, topCenter);
		assertTrue(op.changed.get());
		// The dropped item is appended as the last entry of the CT list.
		OverlayItem dropped = ot.getOverlays("CT").get(ot.getOverlays("CT").size() - 1);
		assertEquals("Study Time", name(dropped));
		assertEquals(Pos.TOP_CENTER, dropped.getPosition());
		// Each item at a position is shown as a TextField holding its name; the cast assumes every
		// child of topCenter is a TextField.
		TextField tf = (TextField) fx(() -> topCenter.getChildren().stream().filter(n -> ((TextField) n).getText().equals("Study Time")).findFirst().get());

		fx(() -> {
			tf.requestFocus();	// a click on the item selects it for editing
			op.changed.set(false);
			return null;
		});
		// Editing the prefix and suffix applies to the focused item at once and sets changed.
		fx(() -> {
			((TextField) op.lookup("#tfPrefix")).setText("Time ");
			((TextField) op.lookup("#tfSuffix")).setText(" h");
			return null;
		});
		assertTrue(op.changed.get());
		// TOP_CENTER holds the default set's top orientation letter A first, then the Study Time
		// value 101500 wrapped in the new prefix and suffix.
		assertEquals("A\r\nTime 101500 h", ot.getOverlayString("CT", vp, MPRPLANE.Undefined).get("TOP_CENTER"));

		List<String> topLeftNames = fx(() -> {
			// Focus chooses the item the Up button acts on; child 1 of TOP_LEFT is Instance No, so
			// Up moves it first.
			topLeft.getChildren().get(1).requestFocus();	// "Instance No"
			((Button) op.lookup("#btnUp")).fire();
			return ot.getOverlays("CT").stream().filter(i -> i.getPosition() == Pos.TOP_LEFT).map(OverlaysTest::name).collect(Collectors.toList());
		});
		assertEquals(List.of("Instance No", "Series No"), topLeftNames);
		// Down moves Instance No back below Series No; child 1 is then Instance No again, so
		// Delete removes it.
		fx(() -> {
			topLeft.getChildren().get(0).requestFocus();
			((Button) op.lookup("#btnDown")).fire();
			topLeft.getChildren().get(1).requestFocus();
			((Button) op.lookup("#btnDelete")).fire();
			return null;
		});
		assertEquals(List.of("Series No"), ot.getOverlays("CT").stream().filter(i -> i.getPosition() == Pos.TOP_LEFT).map(OverlaysTest::name).collect(Collectors.toList()));

		Button btnNew = (Button) op.lookup("#btnNewOverlays");
		// The new-set dialog is answered with the name Mammo, and the editor then selects the new,
		// empty set.
		answer(btnNew::fire, ButtonType.OK, "Mammo");
		assertEquals("Mammo", sets.getValue());
		assertTrue(ot.getOverlays("Mammo").isEmpty());
		// YES on the confirmation deletes the selected Mammo set.
		answer(((Button) op.lookup("#btnDeleteOverlays"))::fire, ButtonType.YES, null);
		assertFalse(List.of(ot.getOverlayModalities()).contains("Mammo"));

		fx(() -> { sets.getSelectionModel().select("CT"); return null; });
		// Clear empties the selected CT set, and Default refills it with a list equal to
		// defaultOverlays().
		answer(((Button) op.lookup("#btnClearOverlays"))::fire, ButtonType.YES, null);
		assertTrue(ot.getOverlays("CT").isEmpty());
		answer(((Button) op.lookup("#btnDefaultOverlays"))::fire, ButtonType.YES, null);
		assertEquals(ot.defaultOverlays(), ot.getOverlays("CT"));
		// A Custom set is added directly to the model; Reset, confirmed with OK, must remove it
		// and set changed again.
		ot.setOverlays("Custom", new ArrayList<>());
		fx(() -> { op.changed.set(false); return null; });
		answer(((Button) op.lookup("#btnResetOverlays"))::fire, ButtonType.OK, null);
		assertFalse(List.of(ot.getOverlayModalities()).contains("Custom"));
		assertTrue(op.changed.get());
	}
}
