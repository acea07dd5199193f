/*
 * Tests DcmVtkLib's loaders for encapsulated PDF, video and multi-frame files. Each test builds
 * its input with outside tools (PDFBox and pdf2dcm, ffmpeg and dcm4che's writer, dump2dcm) and
 * calls the loader with a cache folder under the temp folder. It then checks the returned
 * DicomImage list and, where the loader writes one, the file named by getExternalPath. darkPixels
 * and meanDiff are pixel measures shared by the tests.
 */
package test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.DicomImage;
import elbelor.dcm.DcmVtkLib;
import elbelor.util.VideoUtil;

/**
 * D3: encapsulated PDF (dcmtk pdf2dcm), video (ffmpeg MPEG-2 program stream in encapsulated fragments)
 * and multi-frame (dcmtk dump2dcm) DICOM files through DcmVtkLib.loadPdf / loadVideo / loadMultiFrame.
 * The cache folder is given as the caller gives it; the code appends Windows style "\dump\..." to it.
 */
public class DcmPdfVideoTest {

	@Test
	void loadPdfExtractsAndRendersPages(@TempDir Path dir) throws Exception {
		File pdf = dir.resolve("report.pdf").toFile();
		try (PDDocument doc = new PDDocument()) {
			for (int n = 1; n <= 2; n++) {
				PDPage page = new PDPage();
				doc.addPage(page);
				// Each page gets "Page n" in 48 point bold text, so rendered pages hold many dark
				// pixels.
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.beginText();
					cs.setFont(PDType1Font.HELVETICA_BOLD, 48);
					cs.newLineAtOffset(72, 600);
					cs.showText("Page " + n);
					cs.endText();
				}
			}
			doc.save(pdf);
		}
		if (pdf.length() % 2 == 1)	// DICOM pads an odd value with a byte: keep the PDF even to compare it whole
			Files.write(pdf.toPath(), "\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
		File dcm = dir.resolve("pdf.dcm").toFile();
		DcmLoadImgsTest.run("pdf2dcm", pdf.getPath(), dcm.getPath());

		DcmVtkLib lib = new DcmVtkLib(dcm);
		List<DicomImage> pages = lib.loadPdf(null, dir.resolve("cache").toString(), null);
		// The PDF written out by loadPdf must match the source byte for byte.
		assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(Path.of(lib.getExternalPath())));
		assertEquals(2, pages.size());
		for (DicomImage page : pages) {
			assertEquals(612, page.getBi().getWidth());	// US letter at 72 dpi
			// The 500 dark-pixel threshold shows that text was drawn on an otherwise white page.
			assertTrue(darkPixels(page.getBi()) > 500, "page text rendered");
		}
	}

	@Test
	void loadVideoGivesCentreFrameOrAllFrames(@TempDir Path dir) throws Exception {
		File mpg = dir.resolve("src.mpg").toFile(), centre = dir.resolve("centre.png").toFile();
		// Nine frames of ffmpeg's test pattern at 96x64, 10 fps, MPEG-2 video in an MPEG program
		// stream.
		DcmLoadImgsTest.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=96x64:rate=10", "-frames:v", "9",
				"-c:v", "mpeg2video", "-q:v", "2", "-f", "mpeg", mpg.getPath());
		// select=eq(n\,4) picks frame index 4, the middle of 0..8, as reference; the comma is
		// escaped for the filter graph syntax.
		DcmLoadImgsTest.run("ffmpeg", "-v", "error", "-i", mpg.getPath(), "-vf", "select=eq(n\\,4)", "-frames:v", "1", centre.getPath());

		// MPEG-2 stream in three even-sized fragments after an empty offset table
		byte[] stream = Files.readAllBytes(mpg.toPath());
		Attributes ds = new Attributes();
		ds.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.77.1.4.1");	// Video Photographic Image Storage
		ds.setString(Tag.SOPInstanceUID, VR.UI, "1.2.826.0.1.3680043.2.1143.77");
		ds.setInt(Tag.Rows, VR.US, 64);
		ds.setInt(Tag.Columns, VR.US, 96);
		// Initial capacity 4: the empty offset table plus three fragments.
		Fragments frags = ds.newFragments(Tag.PixelData, VR.OB, 4);
		frags.add(new byte[0]);
		// Division binds before & ~1, which clears the low bit. For a 10000-byte stream, cut1 =
		// 3333 & ~1 = 3332 and cut2 = 6666 & ~1 = 6666.
		int cut1 = stream.length / 3 & ~1, cut2 = 2 * stream.length / 3 & ~1;
		frags.add(Arrays.copyOfRange(stream, 0, cut1));
		frags.add(Arrays.copyOfRange(stream, cut1, cut2));
		frags.add(Arrays.copyOfRange(stream, cut2, stream.length));
		File dcm = dir.resolve("video.dcm").toFile();
		try (DicomOutputStream dos = new DicomOutputStream(dcm)) {
			// The transfer syntax goes only into the file meta information; the dataset itself
			// carries no codec details.
			dos.writeDataset(ds.createFileMetaInformation("1.2.840.10008.1.2.4.100"), ds);	// MPEG2 Main Profile / Main Level
		}

		String cache = dir.resolve("cache").toString();
		// With false only the centre frame comes back; with true every frame does, using the same
		// cache folder.
		List<DicomImage> one = new DcmVtkLib(dcm).loadVideo(null, cache, false, null);
		List<DicomImage> all = new DcmVtkLib(dcm).loadVideo(null, cache, true, null);
		assertEquals(1, one.size());
		assertEquals(9, all.size());
		// A mean difference below 3 per channel allows for decoder rounding differences.
		assertTrue(meanDiff(one.get(0).getBi(), ImageIO.read(centre)) < 3, "centre frame as ffmpeg decodes it");
		// The single centre frame must equal frame 4 of the full list exactly.
		assertEquals(0, meanDiff(one.get(0).getBi(), all.get(4).getBi()));
	}

	@Test
	void loadMultiFrameWritesVideoAtFrameRate(@TempDir Path dir) throws Exception {
		// 6 frames of 32x24, frame k all grey 30 + 40k, 12 frames per second
		byte[] pixels = new byte[6 * 32 * 24];
		// i / (32 * 24) is the frame index k, so the frames hold 30, 70, 110, 150, 190, 230.
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (byte) (30 + 40 * (i / (32 * 24)));
		Path raw = dir.resolve("mf.raw"), dump = dir.resolve("mf.dump");
		Files.write(raw, pixels);
		// (0008,2144) gives the 12 fps rate and (0028,0008) the six frames.
		Files.writeString(dump, "(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [1.2.826.0.1.3680043.2.1143.6]\n"
				+ "(0008,2144) IS [12]\n(0028,0002) US 1\n(0028,0004) CS [MONOCHROME2]\n(0028,0008) IS [6]\n(0028,0010) US 24\n(0028,0011) US 32\n"
				+ "(0028,0100) US 8\n(0028,0101) US 8\n(0028,0102) US 7\n(0028,0103) US 0\n(7fe0,0010) OB =" + raw + "\n");
		File dcm = dir.resolve("mf.dcm").toFile();
		DcmLoadImgsTest.run("dump2dcm", dump.toString(), dcm.getPath());

		DcmVtkLib lib = new DcmVtkLib(dcm);
		List<DicomImage> centre = lib.loadMultiFrame(null, dir.resolve("cache").toString(), null);
		String info = new VideoUtil().getMediaInfo(lib.getExternalPath());
		// The written video must keep the frame size, the frame count and the frame rate from the
		// header.
		assertTrue(info.contains(": 32x24, frames=6, fps=12.0"), info);
		assertEquals(1, centre.size());
		// The centre pixel should be near 150, the value of frame 3; a tolerance of 8 allows for
		// video encoding loss.
		assertEquals(150, centre.get(0).getBi().getRaster().getSample(16, 12, 0), 8);	// frame 3 of 0..5
	}

	static int darkPixels(BufferedImage bi) {
		int n = 0;
		for (int y = 0; y < bi.getHeight(); y++)
			for (int x = 0; x < bi.getWidth(); x++)
				if ((bi.getRGB(x, y) & 0xFF) < 128) n++;
		return n;
	}

	static double meanDiff(BufferedImage a, BufferedImage b) {
		assertEquals(a.getWidth(), b.getWidth());
		assertEquals(a.getHeight(), b.getHeight());
		long sum = 0;
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				for (int s = 0; s < 24; s += 8)
					sum += Math.abs((a.getRGB(x, y) >> s & 0xFF) - (b.getRGB(x, y) >> s & 0xFF));
		// Mean absolute difference per channel and pixel; 0 means identical RGB.
		return (double) sum / (3 * a.getWidth() * a.getHeight());
	}
}
