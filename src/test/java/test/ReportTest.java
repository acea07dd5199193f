/*
 * Checks the report layer of the program from end to end. A subclass of BaseReportMaker turns two
 * lesion models into finding items, and the tests do the following with them: lay the report out
 * in JavaFX pages, write it as a PDF and to the clipboard, round-trip report data, lesion models
 * and SegKey strings through JSON and text, and drive the report widgets in a shown window. JavaFX
 * work is wrapped in Synth.fx calls whose results are asserted on. The JavaFX toolkit is started
 * once before all tests, and the widget test changes the shared Config singleton.
 */
package test;

import static test.Synth.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.AccessibleAttribute;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import com.google.gson.JsonObject;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.Enums.DigitalCertification;
import elbelor.cmn.OCRParsingUtil;
import elbelor.cmn.SegKey;
import elbelor.rpt.BaseReportData;
import elbelor.rpt.BaseReportMaker;
import elbelor.rpt.CommentTableRow;
import elbelor.rpt.EditableArea;
import elbelor.rpt.EditableLabel;
import elbelor.rpt.LoadedReport;
import elbelor.rpt.LockedTableCell;
import elbelor.rpt.MassBaseModel;
import elbelor.rpt.RMItem;
import elbelor.rpt.ReportComboCell;
import elbelor.rpt.ShapeCategory;
import elbelor.rpt.TissueWindow;
import elbelor.vm.StudyModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportTest {

	/** The mView program's way: a maker that turns its lesions into finding sentences and draws a breast schematic. */
	static class LesionReportMaker extends BaseReportMaker {
		/**
		 * Lesions in the order given; AnalyzeData names their items mass0, mass1 and so on in this
		 * order.
		 */
		final List<MassBaseModel> lesions;

		/**
		 * makeReport is called last, so study, reportdata and lesions are all set before the
		 * report is built from them.
		 */
		LesionReportMaker(StudyModel study, BaseReportData data, List<MassBaseModel> lesions) {
			this.study = study;
			this.reportdata = data;
			this.lesions = lesions;
			makeReport();
		}

		@Override
		protected void AnalyzeData() {
			// Counter for item ids; the post-increment gives the first lesion mass0 and the second
			// mass1.
			int n = 0;
			for (MassBaseModel m : lesions) {
				String pos = m.getPosition().get();
				// A result of 1 sends the item to the left list and any other value to the right
				// one; R2 shows leftRightPosition giving 2 for a right position such as Rt lower.
				int lr = reportdata.leftRightPosition(pos, "L", "R");
				RMItem item = new RMItem(RMItem.Type.CONTEXT, "mass" + n++);
				// The sentence takes the clock direction and nipple distance from the position
				// code (R10-3-4C gives 10 and 3, the 10 o'clock, 3cm of RIGHT_FINDING), the
				// user-defined size and each descriptor. Two flags tell whether the position is SA
				// or AX. The segment comment is appended, which adds Biopsy advised. after the
				// category.
				item.text.set(getBiRadsDescription(lr, OCRParsingUtil.PositionDir(pos), OCRParsingUtil.PositionDistance(pos),
						m.getSizeAsMm_UserDefined().get(), m.getNature(), m.getModifiableCategory(), m.getEchoPattern(), m.getShape(),
						m.getOrientation(), m.getMargin(), m.getLesionBoundary(), m.getAcousticPosterior(), m.getVascularity(),
						m.getCalcifications(), m.getLymphNodes(), new ArrayList<>(m.getSurroundingTissueFlags()),
						OCRParsingUtil.IsPositionSA(pos), OCRParsingUtil.IsPositionAX(pos), false) + GetSegmentComment(m.getSegmentComment()));
				item.font.set(SmallFont);
				item.indent.set(4);
				(lr == 1 ? mass_desc_left : mass_desc_right).add(item);
			}
		}

		@Override
		protected RMItem MakeBreastImage() {
			// The schematic is an all-black 200 by 120 RGB image, which is enough for the layout
			// and the PDF to have an image to place.
			breastimg = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
			return new RMItem(RMItem.Type.BREASTIMAGE, "breastimage");
		}
	}

	/**
	 * Builds an axial lesion in which the two size arguments share one value, as do the two
	 * position arguments and the two category arguments. Orientation, margin, boundary and
	 * posterior features are fixed, and calcification, lymph node and vascularity are empty. A
	 * null tissue set is accepted, as the cyst in twoLesionReport shows.
	 */
	static MassBaseModel lesion(String position, String size, Enums.Nature nature, Enums.Category category, Enums.EchoPattern echo,
			Enums.Shape shape, EnumSet<Enums.SurroundingTissue> tissue, String comment, double malignancy) {
		return new MassBaseModel(Enums.AnatomicalPlane.AXIAL, size, size, nature, position, position, category, category, echo, shape,
				Enums.Orientation.PARALLEL, Enums.Margin.CIRCUMSCRIBED, Enums.LesionBoundary.ABRUPT_INTERFACE, Enums.AcousticPosterior.ENHANCEMENT,
				tissue, Enums.Calcification.EMPTY, Enums.LymphNode.EMPTY, Enums.Vascularity.EMPTY, comment, malignancy);
	}

	/**
	 * The expected right-lesion sentence gives, in order: size, echo, shape, orientation, margin,
	 * nature, clock position and distance, posterior feature, tissue, category and comment. It is
	 * matched after whitespace is collapsed.
	 */
	static final String RIGHT_FINDING = "1.2 x 0.8 cm, hypoechoic, irregular, parallel, circumscribed mass at the 10 o'clock, 3cm from nipple, enhancement, edema, category 4c. Biopsy advised.";

	/**
	 * Report data shared by the tests. R2 needs its toJson output to survive fromJson unchanged.
	 * Its conclusion text, which includes non-ASCII characters, is looked for in the pages, the
	 * PDF, the clipboard and the republished page.
	 */
	static BaseReportData reportData() {
		return new BaseReportData("2024-01-02 10:30", Enums.ProposeOfStudy.SCREENING, Enums.BreastComposition.HEREROGENEOUS,
				Enums.DuctDilatration.NONE, "", "", "", "", "Follow up in 6 months. 6개월 후 추적 검사.", "Dr. Kim", 6, true, false, true, "Dr. Kim");
	}

	/**
	 * Builds a fresh maker on each call, holding a right category 4C mass with edema and a
	 * comment, and a left category 3 cyst with no tissue set.
	 */
	static LesionReportMaker twoLesionReport() {
		StudyModel study = new StudyModel("A1", "1.2.3", "20240102", "101500", "P0001", "Hong Gildong", "F", "19700101", "054Y",
				"US", "BREAST", 2, "k", "Dr. Lee", "op", EnumSet.noneOf(Enums.ContentType.class), "Clinic", "Maker", "Model");
		return new LesionReportMaker(study, reportData(), List.of(
				lesion("R10-3-4C", "1.2 x 0.8", Enums.Nature.MASS, Enums.Category.C4C, Enums.EchoPattern.HYPOECHOIC, Enums.Shape.IRREGULAR,
						EnumSet.of(Enums.SurroundingTissue.EDEMA), "Biopsy advised", 0.62),
				lesion("L2-1-3", "0.5 x 0.4", Enums.Nature.CYST, Enums.Category.C3, Enums.EchoPattern.ANECHOIC, Enums.Shape.OVAL,
						null, "", 0.05)));
	}

	@BeforeAll
	static void startFx() {
		// Platform.startup throws IllegalStateException when the toolkit is already running, for
		// example when another test class started it, so that case is ignored.
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
	}

	/**
	 * Collects Label texts depth first, descending into every Parent including the labels
	 * themselves; text held in other node types, such as Text, is not collected.
	 */
	static List<String> texts(Node n) {
		List<String> out = new ArrayList<>();
		if (n instanceof Label)
			out.add(((Label) n).getText());
		if (n instanceof javafx.scene.Parent)
			for (Node c : ((javafx.scene.Parent) n).getChildrenUnmodifiable())
				out.addAll(texts(c));
		return out;
	}

	/** R1: the report of two lesions laid out in pages, written as PDF (text with its footer) and put on the clipboard. */
	@Test
	void publishesPagesPdfAndClipboard(@TempDir File dir) throws Exception {
		LesionReportMaker maker = twoLesionReport();
		maker.showBound.set(true);

		VBox container = new VBox();
		assertTrue(fx(() -> maker.Publish(container)));
		// Publish fills the container with exactly the maker's pages, in the same order.
		assertEquals(maker.getPages(), container.getChildren());
		List<String> shown = container.getChildren().stream().flatMap(p -> texts(p).stream()).collect(Collectors.toList());
		assertTrue(shown.contains("Ultrasound Examination Report"));
		assertTrue(shown.contains("Hong Gildong (P0001)"));
		// Whitespace is collapsed so that line breaks or repeated spaces inside a label do not
		// break the match.
		assertTrue(shown.stream().anyMatch(t -> t.replaceAll("\\s+", " ").contains(RIGHT_FINDING)), shown.toString());
		assertTrue(shown.contains("Follow up in 6 months. 6개월 후 추적 검사."));

		// The out subdirectory does not exist in the fresh temporary directory, so a successful
		// PublishPDF has to create it.
		File pdf = new File(dir, "out/report.pdf");
		assertTrue(fx(() -> maker.PublishPDF(pdf.getPath(), DigitalCertification.verified)));
		// The external pdftotext command writes the text, with its layout kept, to standard output
		// (the trailing -). Standard error is merged into that output so any message ends up in
		// the assertion text. All output is read before waitFor, and exit code 0 is required.
		Process p = new ProcessBuilder("pdftotext", "-layout", pdf.getPath(), "-").redirectErrorStream(true).start();
		String text = new String(p.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).replaceAll("\\s+", " ");
		assertEquals(0, p.waitFor());
		assertTrue(text.contains(RIGHT_FINDING), text);
		assertTrue(text.contains("0.5 x 0.4 cm, anechoic, oval, parallel, circumscribed cyst at the 2 o'clock, 1cm from nipple, enhancement, category 3."), text);
		assertTrue(text.contains("Follow up in 6 months. 6개월 후 추적 검사."), text);
		// The footer carries an organisation line, the signed-document notice for verified
		// certification, and the page count; both findings fit on one page.
		assertTrue(text.contains("Sample Imaging Co.") && text.contains("This document is digitally signed.") && text.contains("Page 1 of 1"), text);

		// The clipboard is read only if PublishClipboard reports success; otherwise the null fails
		// the next assertion.
		String clip = fx(() -> maker.PublishClipboard() ? Clipboard.getSystemClipboard().getString() : null);
		assertNotNull(clip);
		assertTrue(clip.contains("Right breast") && clip.contains(RIGHT_FINDING), clip);
		assertTrue(clip.contains("Follow up in 6 months.") && clip.contains("Dr. Kim"), clip);

		// an image item of two images: each in a pane of its own on the page
		RMItem pics = new RMItem(RMItem.Type.IMAGE, "pics");
		// Two flat 40 by 30 gray images, each with its own value for the same tag, are added under
		// the item that Find returns for body.
		for (int i = 0; i < 2; i++)
			pics.addImage(Synth.dicomImage(Synth.gray(40, 30, (x, y) -> 100), Synth.dataSet(0x00080018, "1.2.9." + i)));
		maker.Find("body").addChild(pics);
		assertTrue(fx(() -> maker.Publish(container)));
		// Counts the AnchorPanes on all pages that hold a node whose user data starts with
		// pics_image, so two images must yield two separate holders and not one shared pane.
		long holders = fx(() -> container.getChildren().stream().flatMap(pg -> ((VBox) pg).getChildren().stream())
				.filter(n -> n instanceof AnchorPane && ((AnchorPane) n).getChildren().stream().anyMatch(c -> String.valueOf(c.getUserData()).startsWith("pics_image"))).count());
		assertEquals(2, holders);

		// nothing to publish: no PDF, and no exception
		maker.Clear();
		// After Clear there is nothing to lay out, and PublishPDF reports false without throwing.
		assertFalse(fx(() -> maker.PublishPDF(new File(dir, "empty.pdf").getPath(), DigitalCertification.verified)));
	}

	/** R2: the finding sentence, the report data and a lesion through JSON, OCR text of position/size/category, SegKey strings. */
	@Test
	void reportDataRoundTrips() {
		// Side 2 is right. Direction and distance of 0 with the SA flag set give subareolar area
		// in place of a clock position. Null tissue adds nothing, and the axillary lymph node adds
		// axillary after the posterior feature.
		assertEquals("0.9 cm, isoechoic, round, not parallel, spiculated mass at subareolar area, shadowing, axillary, category 5.",
				BaseReportMaker.getBiRadsDescription(2, 0, 0, "0.9", Enums.Nature.MASS, Enums.Category.C5, Enums.EchoPattern.ISOECHOIC,
						Enums.Shape.ROUND, Enums.Orientation.NOT_PARALLEL, Enums.Margin.SPICULATED, Enums.LesionBoundary.ABRUPT_INTERFACE,
						Enums.AcousticPosterior.SHADOWING, Enums.Vascularity.EMPTY, Enums.Calcification.EMPTY, Enums.LymphNode.AXILLARY,
						null, true, false, false));

		// An empty BaseReportData filled from the JSON must serialize back to an equal object, so
		// fromJson has to read every field that toJson writes.
		BaseReportData data = new BaseReportData();
		JsonObject json = reportData().toJson();
		assertTrue(data.fromJson(json));
		assertEquals(json, data.toJson());

		// The same round trip for a lesion: saveJson, loadJson into a default model, then saveJson
		// again and compare the JSON. The tissue EnumSet is also checked on its own.
		MassBaseModel m = twoLesionReport().lesions.get(0);
		JsonObject mj = new JsonObject();
		m.saveJson(mj);
		MassBaseModel back = new MassBaseModel();
		assertTrue(back.loadJson(mj));
		JsonObject bj = new JsonObject();
		back.saveJson(bj);
		assertEquals(mj, bj);
		assertEquals(EnumSet.of(Enums.SurroundingTissue.EDEMA), back.getSurroundingTissueFlags());
		// no malignancy score: the category stays as given, in a copy and by default
		MassBaseModel noScore = lesion("R10-3", "1.2", Enums.Nature.MASS, Enums.Category.C4B, Enums.EchoPattern.EMPTY, Enums.Shape.EMPTY, null, "", 0.);
		assertEquals(Enums.Category.C4B, new MassBaseModel(noScore).getCategory());
		assertEquals(Enums.Category.C0, new MassBaseModel().getCategory());
		// EnumSet2String writes one character per ContentType in index order, O for a member and X
		// otherwise, so iViewMemo at index 2 gives XXOXXXXX.
		assertEquals(Enums.ContentType.iViewMemo, Enums.ContentType.getType(2));
		assertEquals("XXOXXXXX", Enums.ContentType.EnumSet2String(EnumSet.of(Enums.ContentType.iViewMemo)));

		// Position splits a code into a side-and-location key and a category. L4-2-4A gives L 4-2
		// and C4A, with direction 4 and distance 2. RSA3 gives R SA and C3, with distance 0.
		var pos = OCRParsingUtil.Position("L4-2-4A");
		assertEquals("L 4-2", pos.getK());
		assertEquals(Enums.Category.C4A, pos.getV());
		assertEquals(4, OCRParsingUtil.PositionDir("L4-2-4A"));
		assertEquals(2, OCRParsingUtil.PositionDistance("L4-2-4A"));
		assertEquals("R SA", OCRParsingUtil.Position("RSA3").getK());
		assertEquals(Enums.Category.C3, OCRParsingUtil.Position("RSA3").getV());
		assertEquals(0, OCRParsingUtil.PositionDistance("RSA3"));
		// Size returns only a string that is a size on its own, so size 1.2 gives empty; Category
		// trims and upper-cases, so  4b becomes 4B.
		assertEquals("1.2 x 0.8", OCRParsingUtil.Size("1.2 x 0.8"));
		assertEquals("", OCRParsingUtil.Size("size 1.2"));
		assertEquals("4B", OCRParsingUtil.Category(" 4b"));
		assertEquals(2, data.leftRightPosition("Rt lower", "L", "R"));

		// SegKey round-trips through its string form, and a null key writes a string that reads
		// back as SegKey.EMPTY.
		SegKey key = new SegKey(Enums.MGViewPosition.LMLO, "1.2.840.1", "20240102101500", 7);
		String str = SegKey.key2str(key);
		assertEquals(key, SegKey.str2key(str));
		assertEquals(SegKey.EMPTY, SegKey.str2key(SegKey.key2str(null)));
	}

	/** R3: the report widgets in a window. */
	@Test
	void reportWidgetsInAWindow() throws Exception {
		// Column 1 holds the text the row factory shows under each row; the second row has an
		// empty one, for the row-height comparison below.
		String[][] rows = { { "R10-3", "Biopsy advised", "a", "b", "c", "d", "e", "f" }, { "L2-1", "", "a", "b", "c", "d", "e", "f" } };
		TableView<String[]> table = new TableView<>(FXCollections.observableArrayList(rows));
		for (int c = 0; c < 8; c++) {
			final int col = c;
			TableColumn<String[], String> tc = new TableColumn<>("col" + c);
			tc.setId("col" + c);
			// Eight columns of 120 pixels (960 in all) are wider than the 400-pixel window, which
			// leaves room for the 200-pixel sideways scroll below.
			tc.setPrefWidth(120);
			tc.setCellValueFactory(f -> new SimpleStringProperty(f.getValue()[col]));
			// Only the first column uses LockedTableCell(true); it is the cell expected to stay in
			// place while the table scrolls.
			if (c == 0)
				tc.setCellFactory(x -> new LockedTableCell<>(true));
			table.getColumns().add(tc);
		}
		table.setMinHeight(200);
		// Each row gets its own EditableLabel, refilled from column 1 whenever the row shows
		// another item, because the table reuses row cells.
		table.setRowFactory(tv -> {
			EditableLabel comment = new EditableLabel(0, 0);
			CommentTableRow<String[]> row = new CommentTableRow<>(comment);
			row.itemProperty().addListener((o, a, item) -> comment.setText(item == null ? "" : item[1]));
			return row;
		});
		LesionReportMaker maker = twoLesionReport();
		maker.editable.set(true);
		VBox page = new VBox();
		ComboBox<LoadedReport> reports = new ComboBox<>();
		Stage stage = fx(() -> {
			// ShapeCategory reads the display mode from Config when it is constructed. With
			// malignancy 0.6, the first shows the BI-RADS label 4C and the second shows 60.0%. The
			// mode is then set back to BIRADs for the rest of the test.
			Config.getInstance().setString("bus/diagnosis/displaymode", Enums.AIResultDisplayMode.BIRADs.toString());
			ShapeCategory birads = new ShapeCategory(0.6, false);
			Config.getInstance().setString("bus/diagnosis/displaymode", Enums.AIResultDisplayMode.Malignancy.toString());
			ShapeCategory score = new ShapeCategory(0.6, false);
			Config.getInstance().setString("bus/diagnosis/displaymode", Enums.AIResultDisplayMode.BIRADs.toString());
			maker.Publish(page);
			reports.setCellFactory(lv -> new ReportComboCell());
			reports.setButtonCell(new ReportComboCell());
			Stage s = new Stage();
			s.setScene(new Scene(new VBox(new HBox(8, birads, score, new ShapeCategory(Enums.Category.C4A)), table, reports, new ScrollPane(page)), 400, 600));
			s.show();
			return s;
		});
		// Gives the shown window time to lay out and paint before its nodes are measured.
		Thread.sleep(300);
		// Child 2 of each ShapeCategory is taken as its label; the third one, built straight from
		// C4A, shows 4A.
		assertEquals(List.of("4C", "60.0%", "4A"), fx(() -> ((HBox) ((VBox) stage.getScene().getRoot()).getChildren().get(0)).getChildren().stream()
				.map(n -> ((Label) ((ShapeCategory) n).getChildren().get(2)).getText()).collect(Collectors.toList())));

		// locked cells and their row's comment stay in place while the table scrolls sideways; the other cells move
		CommentTableRow<?> row = fx(() -> (CommentTableRow<?>) table.lookupAll(".table-row-cell").stream()
				.filter(r -> ((CommentTableRow<?>) r).getIndex() == 0).findFirst().get());
		// The comment row is the rendered row for item 0, found among the table's row cells by
		// index.
		EditableLabel comment = (EditableLabel) row.getSelectedRowContent();
		Node locked = fx(() -> row.lookupAll(".table-cell").stream().filter(c -> c instanceof LockedTableCell).findFirst().get());
		Node moving = fx(() -> row.lookupAll(".table-cell").stream().filter(c -> "a".equals(((TableCell<?, ?>) c).getItem())).findFirst().get());
		double[] before = fx(() -> new double[] { locked.localToScene(0, 0).getX(), moving.localToScene(0, 0).getX(), comment.localToScene(0, 0).getX() });
		// The horizontal scroll bar, reached through the accessibility attribute, is moved to 200
		// pixels.
		fx(() -> { ((ScrollBar) table.queryAccessibleAttribute(AccessibleAttribute.HORIZONTAL_SCROLLBAR)).setValue(200); return null; });
		Thread.sleep(200);
		double[] after = fx(() -> new double[] { locked.localToScene(0, 0).getX(), moving.localToScene(0, 0).getX(), comment.localToScene(0, 0).getX() });
		// Within half a pixel, the locked cell and the comment keep their scene x, while the plain
		// cell moves left by the full 200.
		assertEquals(before[0], after[0], 0.5);
		assertEquals(before[2], after[2], 0.5);
		assertEquals(before[1] - 200, after[1], 0.5);

		// the comment is shown under its row, which is taller than a row without one
		assertEquals("Biopsy advised", comment.getText());
		assertTrue(comment.isVisible());
		// The comment must start more than 10 pixels below the top of the locked cell and end
		// within the row's height, give or take one pixel.
		assertTrue(fx(() -> comment.getBoundsInParent().getMinY() > locked.getBoundsInParent().getMinY() + 10 && comment.getBoundsInParent().getMaxY() <= row.getHeight() + 1));
		double plainRowHeight = fx(() -> table.lookupAll(".table-row-cell").stream().filter(r -> ((CommentTableRow<?>) r).getIndex() == 1).map(r -> ((CommentTableRow<?>) r).getHeight()).findFirst().get());
		assertTrue(row.getHeight() > plainRowHeight, row.getHeight() + " / " + plainRowHeight);

		// EditableLabel: a click on a read-only label with text makes it editable; typed text widens it
		fx(() -> { comment.setEditable(false); Event.fireEvent(comment, click()); comment.selectAll(); comment.replaceSelection("Recheck in 3 months"); return null; });
		assertTrue(comment.isEditable());
		assertTrue(comment.getPrefWidth() > new Text("Recheck in 3 months").getLayoutBounds().getWidth());

		// EditableArea: a click on an editable report text opens the edit dialog; OK adds the text to the report item
		EditableArea area = fx(() -> (EditableArea) page.lookupAll(".editable-area").stream().filter(n -> "comment".equals(n.getUserData())).findFirst().get());
		// The click is queued with runLater and not waited for. The loop then polls every 100 ms,
		// up to 50 times, for a showing window whose root is a DialogPane.
		Platform.runLater(() -> Event.fireEvent(area, click()));
		DialogPane dialog = null;
		for (int i = 0; i < 50 && dialog == null; i++) {
			Thread.sleep(100);
			dialog = fx(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
					.map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null));
		}
		final DialogPane pane = dialog;
		assertNotNull(pane, "edit dialog");
		// The dialog's second text area takes the added text. OK must store it in the item's
		// additional_text and set needUpdate. Republishing then shows it appended to the
		// conclusion, and its leading space gives 검사. Recheck.
		fx(() -> { ((TextArea) pane.lookupAll(".text-area").toArray()[1]).setText(" Recheck in 3 months."); ((Button) pane.lookupButton(ButtonType.OK)).fire(); return null; });
		Thread.sleep(200);
		assertEquals(" Recheck in 3 months.", maker.Find("comment").additional_text.get());
		assertTrue(maker.needUpdate.get());
		fx(() -> maker.Publish(page));
		assertTrue(fx(() -> texts(page)).contains("Follow up in 6 months. 6개월 후 추적 검사. Recheck in 3 months."));

		// ReportComboCell: a certified v1 report and a legacy report, each with its icon, date and writer
		HashMap<String, String> v1 = new HashMap<>(java.util.Map.of("writer", "Dr. Kim", "created", "2024-01-02 10:30", "version", "v1", "certSignature", "c2ln", "certPem", "pem"));
		HashMap<String, String> legacy = new HashMap<>(java.util.Map.of("writer", "Dr. Lee", "created", "2023-05-06 09:00"));
		fx(() -> reports.getItems().addAll(new LoadedReport(v1), new LoadedReport(legacy)));
		for (HashMap<String, String> r : List.of(v1, legacy)) {
			fx(() -> { reports.getSelectionModel().select(r == v1 ? 0 : 1); return null; });
			Thread.sleep(100);
			String[] shown = fx(() -> new String[] { reports.getButtonCell().getText(), ((ImageView) reports.getButtonCell().getGraphic()).getImage().getUrl() });
			assertEquals(r.get("created") + " " + r.get("writer"), shown[0]);
			assertTrue(shown[1].endsWith(r == v1 ? "/ico/report_cert_16.png" : "/ico/report_16.png"), shown[1]);
		}

		// TissueWindow: the set shown as its check boxes, a box checked by the user read back
		FXMLLoader loader = TissueWindow.CreateTissueWindowLoader();
		EnumSet<Enums.SurroundingTissue> read = fx(() -> {
			Parent root = loader.load();
			TissueWindow tissue = loader.getController();
			Stage s = new Stage();
			s.setScene(new Scene(root));
			s.show();
			tissue.afterInit();
			tissue.setTissue(EnumSet.of(Enums.SurroundingTissue.EDEMA, Enums.SurroundingTissue.SKIN_THICKENING));
			assertEquals(List.of(false, false, true, false, true, false), root.lookupAll(".check-box").stream().map(c -> ((CheckBox) c).isSelected()).collect(Collectors.toList()));
			((CheckBox) root.lookup("#tissueChkidx0")).fire();
			return tissue.getTissue();
		});
		assertEquals(EnumSet.of(Enums.SurroundingTissue.DUCT_CHANGES, Enums.SurroundingTissue.EDEMA, Enums.SurroundingTissue.SKIN_THICKENING), read);
	}

	/**
	 * A single click at (1, 1) with the primary button, the primary button down and the event
	 * marked as synthesized, used to trigger the click handlers of the label and the area.
	 */
	static MouseEvent click() {
		return new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null);
	}
}
