package test;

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
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.VBox;

import com.google.gson.JsonObject;

import elbelor.cmn.Enums;
import elbelor.cmn.Enums.DigitalCertification;
import elbelor.cmn.OCRParsingUtil;
import elbelor.cmn.SegKey;
import elbelor.rpt.BaseReportData;
import elbelor.rpt.BaseReportMaker;
import elbelor.rpt.EditableArea;
import elbelor.rpt.MassBaseModel;
import elbelor.rpt.RMItem;
import elbelor.vm.StudyModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportTest {

	/** The mView program's way: a maker that turns its lesions into finding sentences and draws a breast schematic. */
	static class LesionReportMaker extends BaseReportMaker {
		final List<MassBaseModel> lesions;

		LesionReportMaker(StudyModel study, BaseReportData data, List<MassBaseModel> lesions) {
			this.study = study;
			this.reportdata = data;
			this.lesions = lesions;
			makeReport();
		}

		@Override
		protected void AnalyzeData() {
			int n = 0;
			for (MassBaseModel m : lesions) {
				String pos = m.getPosition().get();
				int lr = reportdata.leftRightPosition(pos, "L", "R");
				RMItem item = new RMItem(RMItem.Type.CONTEXT, "mass" + n++);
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
			breastimg = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
			return new RMItem(RMItem.Type.BREASTIMAGE, "breastimage");
		}
	}

	static MassBaseModel lesion(String position, String size, Enums.Nature nature, Enums.Category category, Enums.EchoPattern echo,
			Enums.Shape shape, EnumSet<Enums.SurroundingTissue> tissue, String comment, double malignancy) {
		return new MassBaseModel(Enums.AnatomicalPlane.AXIAL, size, size, nature, position, position, category, category, echo, shape,
				Enums.Orientation.PARALLEL, Enums.Margin.CIRCUMSCRIBED, Enums.LesionBoundary.ABRUPT_INTERFACE, Enums.AcousticPosterior.ENHANCEMENT,
				tissue, Enums.Calcification.EMPTY, Enums.LymphNode.EMPTY, Enums.Vascularity.EMPTY, comment, malignancy);
	}

	static final String RIGHT_FINDING = "1.2 x 0.8 cm, hypoechoic, irregular, parallel, circumscribed mass at the 10 o'clock, 3cm from nipple, enhancement, edema, category 4c. Biopsy advised.";

	static BaseReportData reportData() {
		return new BaseReportData("2024-01-02 10:30", Enums.ProposeOfStudy.SCREENING, Enums.BreastComposition.HEREROGENEOUS,
				Enums.DuctDilatration.NONE, "", "", "", "", "Follow up in 6 months.", "Dr. Kim", 6, true, false, true, "Dr. Kim");
	}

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
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
	}

	static <T> T fx(Callable<T> c) throws Exception {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return c.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, Platform::runLater).get(20, TimeUnit.SECONDS);
	}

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
		assertEquals(maker.getPages(), container.getChildren());
		List<String> shown = container.getChildren().stream().flatMap(p -> texts(p).stream()).collect(Collectors.toList());
		assertTrue(shown.contains("Ultrasound Examination Report"));
		assertTrue(shown.contains("Hong Gildong (P0001)"));
		assertTrue(shown.stream().anyMatch(t -> t.replaceAll("\\s+", " ").contains(RIGHT_FINDING)), shown.toString());
		assertTrue(shown.contains("Follow up in 6 months."));

		File pdf = new File(dir, "out/report.pdf");
		assertTrue(fx(() -> maker.PublishPDF(pdf.getPath(), DigitalCertification.verified)));
		Process p = new ProcessBuilder("pdftotext", "-layout", pdf.getPath(), "-").redirectErrorStream(true).start();
		String text = new String(p.getInputStream().readAllBytes()).replaceAll("\\s+", " ");
		assertEquals(0, p.waitFor());
		assertTrue(text.contains(RIGHT_FINDING), text);
		assertTrue(text.contains("0.5 x 0.4 cm, anechoic, oval, parallel, circumscribed cyst at the 2 o'clock, 1cm from nipple, enhancement, category 3."), text);
		assertTrue(text.contains("Sample Imaging Co.") && text.contains("This document is digitally signed.") && text.contains("Page 1 of 1"), text);

		String clip = fx(() -> maker.PublishClipboard() ? Clipboard.getSystemClipboard().getString() : null);
		assertNotNull(clip);
		assertTrue(clip.contains("Right breast") && clip.contains(RIGHT_FINDING), clip);
		assertTrue(clip.contains("Follow up in 6 months.") && clip.contains("Dr. Kim"), clip);
	}

	/** R2: the finding sentence, the report data and a lesion through JSON, OCR text of position/size/category, SegKey strings. */
	@Test
	void reportDataRoundTrips() {
		assertEquals("0.9 cm, isoechoic, round, not parallel, spiculated mass at subareolar area, shadowing, axillary, category 5.",
				BaseReportMaker.getBiRadsDescription(2, 0, 0, "0.9", Enums.Nature.MASS, Enums.Category.C5, Enums.EchoPattern.ISOECHOIC,
						Enums.Shape.ROUND, Enums.Orientation.NOT_PARALLEL, Enums.Margin.SPICULATED, Enums.LesionBoundary.ABRUPT_INTERFACE,
						Enums.AcousticPosterior.SHADOWING, Enums.Vascularity.EMPTY, Enums.Calcification.EMPTY, Enums.LymphNode.AXILLARY,
						null, true, false, false));

		BaseReportData data = new BaseReportData();
		JsonObject json = reportData().toJson();
		assertTrue(data.fromJson(json));
		assertEquals(json, data.toJson());

		MassBaseModel m = twoLesionReport().lesions.get(0);
		JsonObject mj = new JsonObject();
		m.saveJson(mj);
		MassBaseModel back = new MassBaseModel();
		assertTrue(back.loadJson(mj));
		JsonObject bj = new JsonObject();
		back.saveJson(bj);
		assertEquals(mj, bj);
		assertEquals(EnumSet.of(Enums.SurroundingTissue.EDEMA), back.getSurroundingTissueFlags());

		var pos = OCRParsingUtil.Position("L4-2-4A");
		assertEquals("L 4-2", pos.getK());
		assertEquals(Enums.Category.C4A, pos.getV());
		assertEquals(4, OCRParsingUtil.PositionDir("L4-2-4A"));
		assertEquals(2, OCRParsingUtil.PositionDistance("L4-2-4A"));
		assertEquals("R SA", OCRParsingUtil.Position("RSA3").getK());
		assertEquals(Enums.Category.C3, OCRParsingUtil.Position("RSA3").getV());
		assertEquals(0, OCRParsingUtil.PositionDistance("RSA3"));
		assertEquals("1.2 x 0.8", OCRParsingUtil.Size("1.2 x 0.8"));
		assertEquals("", OCRParsingUtil.Size("size 1.2"));
		assertEquals("4B", OCRParsingUtil.Category(" 4b"));

		SegKey key = new SegKey(Enums.MGViewPosition.LMLO, "1.2.840.1", "20240102101500", 7);
		String str = SegKey.key2str(key);
		assertEquals(key, SegKey.str2key(str));
		assertEquals(SegKey.EMPTY, SegKey.str2key(SegKey.key2str(null)));
	}
}
