/*
 * Builds a StudyModel from synthetic data and checks four things: its age text, the series
 * collection it holds, the thumbnail drawn from that collection, and the icon cells it gives a
 * study table. Three images in two series are added out of order, and sortSrIm orders them before
 * counts, lookups and the thumbnail are read. The table part runs on the JavaFX thread through
 * Synth.fx. It shows a real Stage so that cells get created, then records each cell's icon widths
 * and whether an effect is set.
 */
package test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Scene;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums.ContentType;
import elbelor.cmn.Enums.MGViewPosition;
import elbelor.cmn.Enums.ReportType;
import elbelor.vm.SeriesImageModel;
import elbelor.vm.SeriesImages;
import elbelor.vm.StudyModel;

import org.junit.jupiter.api.Test;

/** V5: the study model of a loaded study and its row in the study table. */
class StudyModelTest {

	@Test
	void studyGivesAgeThumbnailSeriesAndIconCells() throws Exception {
		// Synth.startFx accepts a toolkit that another test class has already started.
		Synth.startFx();
		StudyModel smo = new StudyModel();
		// A yyyyMMdd birthday of 40 years and one day ago gives age 40.
		smo.setBirthday(LocalDate.now().minusYears(40).minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE));
		assertEquals("40", smo.getAge());
		// A DICOM age string such as 045Y gives 45, without the leading zero.
		smo.setBirthday("045Y");
		assertEquals("45", smo.getAge());

		// series 2 (two images, one file holding both) read before series 1 (one 320x120 image)
		SeriesImages sis = smo.getSis();
		// Each pair is a series number and an image number: series 2 image 1, series 2 image 2,
		// then series 1 image 1.
		int[][] series = { { 2, 1 }, { 2, 2 }, { 1, 1 } };
		for (int[] s : series) {
			String uid = "1.2." + s[0];
			// Series 1 gets a 320x120 image and series 2 gets 64x64 images, all pixels 200. Each
			// data set carries its series and SOP instance UIDs.
			DicomImage di = Synth.dicomImage(Synth.gray(s[0] == 1 ? 320 : 64, s[0] == 1 ? 120 : 64, (x, y) -> 200),
					Synth.dataSet(0x0020000E, uid, 0x00080018, uid + "." + s[1]));
			// Both series 2 images name the same file, which hasMultiSeqInOneFile checks below.
			SeriesImageModel si = new SeriesImageModel("1.2", uid, uid + "." + s[1], s[0], s[1], MGViewPosition.Undefined,
					s[0] == 2 ? "multi.dcm" : "one.dcm");
			si.setDcmImg(di);
			sis.add(si);
		}
		// After sorting, series 1 comes first, so getSrnLst is ascending and getBi(0) is the same
		// image as get1stBi.
		sis.sortSrIm();
		assertEquals(List.of(1, 2), sis.getSrnLst());
		assertEquals(2, sis.srCnt());
		assertEquals(3, sis.imCnt());
		assertEquals("1.2.2", sis.getSrn2Srinstuid(2));
		assertEquals(2, sis.getDcmImgs(2, MGViewPosition.Undefined).size());
		assertTrue(sis.hasMultiSeqInOneFile("multi.dcm"));
		// With these three images, the centre data set has SOP instance UID 1.2.2.1.
		assertEquals("1.2.2.1", sis.getCenterDs().findValue("SOPInstanceUID", ""));
		assertSame(sis.getBi(0), sis.get1stBi());

		// the thumbnail: 160x140 on dark gray, the 320x120 image fitted in the middle (160x60)
		BufferedImage thumb = sis.getThumbnail();
		// Fitting 320x120 into a width of 160 halves it to 160x60. Centred in a height of 140, it
		// fills rows 40 to 99, so row 30 is background and row 70 is image.
		assertEquals(160, thumb.getWidth());
		assertEquals(140, thumb.getHeight());
		assertEquals(0x323232, thumb.getRGB(80, 30) & 0xffffff);
		// Only the low byte is compared, which is enough for a gray pixel of 200 against the 0x80
		// threshold.
		assertTrue((thumb.getRGB(80, 70) & 0xff) > 0x80, "image in the middle");
		// Deleting by series instance UID removes series 1 and leaves only series 2.
		sis.del("1.2.1");
		assertEquals(List.of(2), sis.getSrnLst());

		// the study table shows one 16 px icon per content / report type (memo and annotation icons inverted)
		smo.setContentTypes(EnumSet.of(ContentType.Memo, ContentType.Annotation, ContentType.BUSAIResult));
		smo.setReportTypes(EnumSet.of(ReportType.ReportCert));
		List<String> cells = Synth.fx(() -> {
			TableView<StudyModel> table = new TableView<>();
			TableColumn<StudyModel, EnumSet<ContentType>> content = new TableColumn<>("Content");
			content.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().getContentTypes()));
			TableColumn<StudyModel, EnumSet<ReportType>> report = new TableColumn<>("Report");
			report.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().getReportTypes()));
			assertTrue(StudyModel.setupContentTypeIcon(content));
			assertTrue(StudyModel.setupReportTypeIcon(report));
			table.getColumns().add(content);
			table.getColumns().add(report);
			table.getItems().add(smo);
			Stage stage = new Stage();
			stage.setScene(new Scene(table, 400, 200));
			// The stage must be shown and laid out before the table creates the cells that
			// lookupAll finds.
			stage.show();
			table.layout();
			// Only cells whose graphic is an HBox are kept. Each one becomes its icon widths
			// joined by commas, with inverse added where an effect is set.
			List<String> found = table.lookupAll(".table-cell").stream().map(n -> (TableCell<?, ?>) n)
					.filter(c -> c.getGraphic() instanceof HBox)
					.map(c -> ((HBox) c.getGraphic()).getChildren().stream()
							.map(iv -> ((ImageView) iv).getImage().getWidth() + (((ImageView) iv).getEffect() != null ? " inverse" : ""))
							.collect(Collectors.joining(",")))
					.collect(Collectors.toList());
			// The stage is closed before returning so that no window stays open after the test.
			stage.close();
			return found;
		});
		// The icon order follows the EnumSet's iteration, which is the enum declaration order.
		assertEquals(List.of("16.0 inverse,16.0 inverse,16.0", "16.0"), cells);
	}
}
