/*
 * Reads, writes and checks DICOM files with dcmtk. makeDicom writes a dump2dcm header text for a
 * 3x2 8-bit grey image with a nested sequence, and can convert the result to implicit VR. run
 * starts a dcmtk program and fails the test on a non-zero exit or on output holding "E: ". The
 * tests cover keyword lookup in DcmDataSet, saving new pixels under an existing header, PDF
 * preview and PDF-to-DICOM, and a DicomImage passed through SerializableDicomImage serialisation.
 */
package test;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.DicomImage;
import elbelor.cmn.SerializableDicomImage;
import elbelor.dcm.DcmDataElement;
import elbelor.dcm.DcmDataSet;
import elbelor.dcm.DcmVtkLib;
import elbelor.rpt.PreviewPDFModel;
import elbelor.vm.SeriesImageModel;
import elbelor.vm.StudyModel;

/** D1, D4, D5, D8 (first part): DICOM files made with Debian's dcmtk, read, written and checked with dcmdump */
public class DicomFileTest {

	@TempDir
	Path dir;

	// a 3x2 8-bit image with a sequence, written by dump2dcm (explicit VR); with implicit, converted by dcmconv
	private File makeDicom(String name, boolean implicit) throws Exception {
		// The six pixel bytes fill 3 columns by 2 rows. The sequence item holds a
		// SeriesInstanceUID that exists nowhere else, so finding it proves the search goes into
		// sequences.
		String dump = String.join("\n",
				"(0002,0010) UI =LittleEndianExplicit",
				"(0008,0016) UI =SecondaryCaptureImageStorage",
				"(0008,0018) UI [1.2.3.4.5.6.3]",
				"(0008,1115) SQ (Sequence with undefined length)",
				"  (fffe,e000) na (Item with undefined length)",
				"    (0020,000e) UI [1.2.3.4.5.6.9]",
				"  (fffe,e00d) na (ItemDelimitationItem)",
				"(fffe,e0dd) na (SequenceDelimitationItem)",
				"(0010,0010) PN [Hong^Gildong]",
				"(0020,000d) UI [1.2.3.4.5.6.1]",
				"(0020,0013) IS [7]",
				"(0028,0002) US 1", "(0028,0004) CS [MONOCHROME2]", "(0028,0010) US 2", "(0028,0011) US 3",
				"(0028,0030) DS [0.5\\0.25]",
				"(0028,0100) US 8", "(0028,0101) US 8", "(0028,0102) US 7", "(0028,0103) US 0",
				"(7fe0,0010) OB 01\\02\\03\\04\\05\\06", "");
		File txt = dir.resolve(name + ".txt").toFile();
		Files.writeString(txt.toPath(), dump);
		File f = dir.resolve(name).toFile();
		// --write-file makes dump2dcm add the preamble and the file meta information.
		run("dump2dcm", "--write-file", txt.getPath(), f.getPath());
		if (implicit) {
			File ex = dir.resolve(name + ".ex").toFile();
			// The explicit file is moved aside so dcmconv can write the implicit version under the
			// name the caller gets.
			f.renameTo(ex);
			run("dcmconv", "+ti", "-e", ex.getPath(), f.getPath()); // implicit VR, sequences of undefined length
		}
		return f;
	}

	// runs a dcmtk program; its output if it ends without error
	private static String run(String... cmd) throws Exception {
		// Output is read to its end before waitFor, so a program writing a lot cannot block on a
		// full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		Assertions.assertEquals(0, p.waitFor(), out);
		Assertions.assertFalse(out.contains("E: "), out);
		return out;
	}

	private static byte[] pixelData(File f) throws Exception {
		try (DicomInputStream dis = new DicomInputStream(f)) {
			// The file meta is read first so readDataset starts at the dataset itself.
			dis.readFileMetaInformation();
			return dis.readDataset().getBytes(Tag.PixelData);
		}
	}

	@Test
	void D1_readHeaderByKeyword() throws Exception {
		// Explicit and implicit VR files must give the same values.
		for (File f : List.of(makeDicom("explicit.dcm", false), makeDicom("implicit.dcm", true))) {
			DcmVtkLib lib = new DcmVtkLib(f);
			Assertions.assertTrue(lib.isValid(), f.getName());
			DcmDataSet ds = lib.loadDataSet();
			// The component separator in the person name is dropped from the value.
			Assertions.assertEquals("HongGildong", ds.findValue("PatientName", ""));
			Assertions.assertEquals("1.2.3.4.5.6.1", ds.findValue("StudyInstanceUID", ""));
			// A multi-valued element's backslash becomes a comma.
			Assertions.assertEquals("0.5,0.25", ds.findValue("PixelSpacing", ""));
			Assertions.assertEquals("1.2.3.4.5.6.9", ds.findValue("SeriesInstanceUID", "")); // in the sequence item
			// getGr gives the group as four hex digits.
			Assertions.assertEquals("0020", ds.find("StudyInstanceUID").getGr());
		}
		File txt = dir.resolve("notdicom.dat").toFile();
		Files.writeString(txt.toPath(), "this is not a DICOM file at all, just some text");
		Assertions.assertFalse(new DcmVtkLib(txt).isDcmFile());
	}

	private static String layout(DcmDataSet ds) {
		// Joins the five pixel-format elements so a single assert checks them all.
		return String.join(" ", ds.findValue("SamplesPerPixel", ""), ds.findValue("PhotometricInterpretation", ""),
				ds.findValue("BitsAllocated", ""), ds.findValue("BitsStored", ""), ds.findValue("HighBit", ""));
	}

	@Test
	void D4_writeWithNewPixels() throws Exception {
		// the source header is a 16-bit colour one: the new files describe their own 8-bit pixels
		File header = makeDicom("header.dcm", false);
		// -nb keeps no backup. The header now claims 3 samples, RGB, 16/12/11 bits, so the asserts
		// can show that the output describes the image and not the header.
		run("dcmodify", "-nb", "-m", "(0028,0002)=3", "-m", "(0028,0004)=RGB", "-m", "(0028,0100)=16", "-m", "(0028,0101)=12", "-m", "(0028,0102)=11", header.getPath());
		BufferedImage gray = new BufferedImage(4, 5, BufferedImage.TYPE_BYTE_GRAY);
		// Samples 0, 10, ..., 190 in row-major order, 4 pixels per row.
		for (int i = 0; i < 20; i++)
			gray.getRaster().setSample(i % 4, i / 4, 0, i * 10);
		File out1 = dir.resolve("bi.dcm").toFile();
		DcmVtkLib.saveDcmWithBi(gray, header, out1);
		run("dcmdump", out1.getPath());
		DcmDataSet ds = new DcmVtkLib(out1).loadDataSet();
		Assertions.assertEquals("5", ds.findValue("Rows", ""));
		Assertions.assertEquals("4", ds.findValue("Columns", ""));
		Assertions.assertEquals("1 MONOCHROME2 8 8 7", layout(ds));
		byte[] px = pixelData(out1);
		for (int i = 0; i < 20; i++)
			Assertions.assertEquals(i * 10, px[i] & 0xFF);
		// a compressed header source: the raw pixels are written explicit VR little endian
		File rle = dir.resolve("rle.dcm").toFile();
		// dcmcrle writes an RLE-compressed copy to use as the header source.
		run("dcmcrle", makeDicom("plain.dcm", false).getPath(), rle.getPath());
		File out3 = dir.resolve("birle.dcm").toFile();
		DcmVtkLib.saveDcmWithBi(gray, rle, out3);
		// The output carries new uncompressed pixels, so its transfer syntax must be explicit VR
		// little endian.
		Assertions.assertTrue(run("dcmdump", out3.getPath()).contains("(0002,0010) UI =LittleEndianExplicit"));

		// an edited colour image of a viewer's series, saved under its own SOPInstanceUID
		BufferedImage rgb = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		rgb.setRGB(0, 0, 0x102030);
		rgb.setRGB(2, 1, 0xC0B0A0);
		DcmDataSet dsHeader = new DcmVtkLib(header).loadDataSet();
		// The new SOPInstanceUID must reach both the dataset and the file meta
		// (MediaStorageSOPInstanceUID).
		dsHeader.setValue("SOPInstanceUID", "1.2.3.4.5.6.33");
		SeriesImageModel sim = new SeriesImageModel();
		sim.setDcmImg(rgb, dsHeader, header.getPath());
		File out2 = dir.resolve("ds.dcm").toFile();
		DcmVtkLib.saveDcmWithDataSet(sim, header, out2);
		run("dcmdump", out2.getPath());
		DcmDataSet ds2 = new DcmVtkLib(out2).loadDataSet();
		Assertions.assertEquals("2", ds2.findValue("Rows", ""));
		Assertions.assertEquals("3", ds2.findValue("Columns", ""));
		Assertions.assertEquals("3 RGB 8 8 7", layout(ds2));
		Assertions.assertEquals("1.2.3.4.5.6.33", ds2.findValue("SOPInstanceUID", ""));
		Assertions.assertEquals("1.2.3.4.5.6.33", ds2.findValue("MediaStorageSOPInstanceUID", ""));
		byte[] px2 = pixelData(out2);
		// 3 x 2 pixels x 3 bytes = 18, interleaved RGB. Pixel (2,1) is the sixth and last, so its
		// bytes are 15..17.
		Assertions.assertEquals(18, px2.length);
		Assertions.assertArrayEquals(new byte[] { 0x10, 0x20, 0x30 }, Arrays.copyOfRange(px2, 0, 3));
		Assertions.assertArrayEquals(new byte[] { (byte) 0xC0, (byte) 0xB0, (byte) 0xA0 }, Arrays.copyOfRange(px2, 15, 18));
	}

	@Test
	void D5_pdfPreviewAndPdf2dcm() throws Exception {
		File pdf = dir.resolve("report.pdf").toFile();
		try (PDDocument doc = new PDDocument()) {
			// A 200x100 first page and an A4 second page, so numPages is 2.
			PDPage p1 = new PDPage(new PDRectangle(200, 100));
			doc.addPage(p1);
			doc.addPage(new PDPage(PDRectangle.A4));
			try (PDPageContentStream cs = new PDPageContentStream(doc, p1)) {
				cs.setNonStrokingColor(Color.RED);
				// PDF space starts at the lower left, so the square covers image rows 50..99.
				// Pixel (10, 90) is red, while (100, 10) near the top stays white.
				cs.addRect(0, 0, 50, 50); // lower left corner
				cs.fill();
			}
			doc.save(pdf);
		}
		PreviewPDFModel model = new PreviewPDFModel(pdf.getPath());
		Assertions.assertEquals(2, model.numPages());
		BufferedImage page = model.getBufferedImage(0);
		Assertions.assertEquals(200, page.getWidth());
		Assertions.assertEquals(100, page.getHeight());
		Assertions.assertEquals(0xFF0000, page.getRGB(10, 90) & 0xFFFFFF);
		Assertions.assertEquals(0xFFFFFF, page.getRGB(100, 10) & 0xFFFFFF);
		// The preview model is closed before the same PDF is read again for conversion.
		model.close();

		StudyModel smo = new StudyModel();
		smo.setPid("P001");
		smo.setPnm("Hong^Gildong");
		smo.setStdinstuid("1.2.3.4.5.6.1");
		smo.setStddt("2024-03-05");
		smo.setStdtm("14:30");
		smo.setModality("US");
		File image = makeDicom("image.dcm", false);
		SeriesImageModel sim = new SeriesImageModel();
		sim.setDcmImg(new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_GRAY), new DcmVtkLib(image).loadDataSet(), image.getPath());
		smo.getSis().add(sim);
		File dcm = dir.resolve("report.dcm").toFile();
		// Writes the PDF as encapsulated DICOM, taking study data from smo and the referenced
		// image from its series.
		Assertions.assertTrue(PreviewPDFModel.Pdf2dcm(smo, "1.2.3.4.5.6.77", 3, pdf.getPath(), dcm.getPath()));
		// "DICM" follows the 128-byte preamble at bytes 128..131.
		Assertions.assertEquals("DICM", new String(Files.readAllBytes(dcm.toPath()), 128, 4)); // preamble and file meta
		String dump = run("dcmdump", dcm.getPath());
		Assertions.assertTrue(dump.contains("(0008,0018) UI [1.2.3.4.5.6.3]"), dump); // the referenced image
		DcmDataSet ds = new DcmVtkLib(dcm).loadDataSet();
		Assertions.assertTrue(ds.isPDFDicom());
		// The test expects SeriesNumber 4, and the study date as eight digits without separators.
		Assertions.assertEquals("4", ds.findValue("SeriesNumber", ""));
		Assertions.assertEquals("20240305", ds.findValue("StudyDate", ""));
		byte[] bytes = Files.readAllBytes(pdf.toPath());
		byte[] doc;
		try (DicomInputStream dis = new DicomInputStream(dcm)) {
			doc = (byte[]) dis.readDataset().getValue(Tag.EncapsulatedDocument);
		}
		// an odd-length value is padded to even length
		Assertions.assertEquals(bytes.length + (bytes.length & 1), doc.length);
		// Example: a 1001-byte PDF becomes a 1002-byte value, and only the first 1001 bytes are
		// compared.
		Assertions.assertArrayEquals(bytes, Arrays.copyOf(doc, bytes.length));
	}

	@Test
	void D8_serializableDicomImageRoundTrip() throws Exception {
		File f = makeDicom("plugin.dcm", false);
		DcmDataSet ds = new DcmVtkLib(f).loadDataSet();
		BufferedImage gray = new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_GRAY);
		for (int i = 0; i < 6; i++)
			gray.getRaster().setSample(i % 3, i / 3, 0, 40 * i);
		DicomImage img = new DicomImage(gray, ds, f.getPath());
		// After invert, getBi holds 255 - v and getBiBack the original v.
		img.invert(); // the original is kept as backup image

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			// The wrapper is what gets serialised; getDcmImg rebuilds the DicomImage on reading.
			oos.writeObject(new SerializableDicomImage(img));
		}
		DicomImage back;
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
			back = ((SerializableDicomImage) ois.readObject()).getDcmImg();
		}
		List<DcmDataElement> des = ds.getDataElements();
		List<DcmDataElement> des2 = back.getDs().getDataElements();
		Assertions.assertEquals(des.size(), des2.size());
		// Elements are compared in order through their string form.
		for (int i = 0; i < des.size(); i++)
			Assertions.assertEquals(des.get(i).toString(), des2.get(i).toString());
		// findValue also takes a group and element pair instead of a keyword.
		Assertions.assertEquals("HongGildong", back.getDs().findValue("0010", "0010", ""));
		Assertions.assertEquals(f.getPath(), back.getFilePath());
		for (int i = 0; i < 6; i++) {
			int x = i % 3, y = i / 3, v = 40 * i;
			// Example for i = 5: the backup holds 200 and the shown image 55.
			Assertions.assertEquals(img.getBi().getRGB(x, y), back.getBi().getRGB(x, y));
			Assertions.assertEquals(v, back.getBiBack().getRaster().getSample(x, y, 0));
			Assertions.assertEquals(255 - v, back.getBi().getRaster().getSample(x, y, 0));
		}
	}
}
