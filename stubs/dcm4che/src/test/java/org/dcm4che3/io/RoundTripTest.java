// Test of the stand-in replacements for the dcm4che classes DicomOutputStream and
// DicomInputStream, written from the project's callers: write, read back, compare.
package org.dcm4che3.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Keyword;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.util.UIDUtils;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class RoundTripTest {

	@TempDir
	File dir;

	@ParameterizedTest
	@ValueSource(strings = { "1.2.840.10008.1.2", "1.2.840.10008.1.2.1", "1.2.840.10008.1.2.4.50" })
	void writeAndRead(String tsuid) throws Exception {
		Attributes ds = new Attributes();
		ds.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 192");
		ds.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.7");
		ds.setString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
		ds.setString(Tag.PatientName, VR.PN, "홍^길동");
		ds.setInt(Tag.Rows, VR.US, 2);
		Sequence seq = ds.newSequence(Tag.ReferencedSeriesSequence, 1);
		Attributes item = new Attributes();
		item.setString(Tag.SeriesInstanceUID, VR.UI, "1.2.3");
		seq.add(item);
		item.newSequence(Tag.ReferencedImageSequence, 0).add(new Attributes());
		if (tsuid.endsWith(".50")) {
			Fragments frags = ds.newFragments(Tag.PixelData, VR.OB, 2);
			frags.add(new byte[0]);
			frags.add(new byte[] { (byte) 0xFF, (byte) 0xD8, 1 });
		} else
			ds.setBytes(Tag.PixelData, VR.OW, new byte[] { 1, 2, 3, 4 });

		File f = new File(dir, "t.dcm");
		try (DicomOutputStream dos = new DicomOutputStream(f)) {
			dos.writeDataset(ds.createFileMetaInformation(tsuid), ds);
		}
		try (DicomInputStream dis = new DicomInputStream(f)) {
			Attributes fmi = dis.readFileMetaInformation();
			Attributes rd = dis.readDataset();
			assertEquals(tsuid, fmi.getString(Tag.TransferSyntaxUID));
			assertEquals(tsuid, dis.getTransferSyntax());
			assertEquals(ds.getString(Tag.SOPInstanceUID), fmi.getString(Tag.MediaStorageSOPInstanceUID));
			assertEquals("홍^길동", rd.getString(Tag.PatientName));
			assertArrayEquals(new String[] { "2" }, rd.getStrings(Tag.Rows));
			assertEquals(VR.US, rd.getVR(Tag.Rows));
			assertEquals("1.2.3", rd.getNestedDataset(Tag.ReferencedSeriesSequence).getString(Tag.SeriesInstanceUID));
			assertEquals(1, ((Sequence) rd.getNestedDataset(Tag.ReferencedSeriesSequence)
					.getValue(Tag.ReferencedImageSequence)).size());
			if (tsuid.endsWith(".50")) {
				Fragments frags = (Fragments) rd.getValue(Tag.PixelData);
				assertEquals(2, frags.size());
				assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 0 }, (byte[]) frags.get(1));
			} else
				assertArrayEquals(new byte[] { 1, 2, 3, 4 }, rd.getBytes(Tag.PixelData));
		}
		assertEquals("PatientName", Keyword.valueOf(Tag.PatientName));
	}
}
