// Stand-in replacement for the dcm4che class org.dcm4che3.io.DicomOutputStream,
// written from the project's callers (not from dcm4che sources).
package org.dcm4che3.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/**
 * Writes DICOM Part-10 files: 128-byte preamble, "DICM", file meta information
 * (explicit VR little endian, with its group length), then the data set in explicit
 * VR little endian, or implicit VR little endian if the file meta information says so.
 * Sequences and items are written with undefined length; odd values are padded.
 */
public class DicomOutputStream extends FilterOutputStream {

	static final String IMPLICIT_VR_LE = "1.2.840.10008.1.2";
	static final String EXPLICIT_VR_LE = "1.2.840.10008.1.2.1";
	static final String EXPLICIT_VR_BE = "1.2.840.10008.1.2.2";
	static final String DEFLATED = "1.2.840.10008.1.2.1.99";
	static final int ITEM = 0xFFFEE000;
	static final int ITEM_DELIMITATION = 0xFFFEE00D;
	static final int SEQUENCE_DELIMITATION = 0xFFFEE0DD;
	static final long UNDEFINED_LENGTH = 0xFFFFFFFFL;

	private final byte[] buf = new byte[12];
	private boolean explicitVR = true;

	/** a file written in explicit VR little endian until file meta information says otherwise */
	public DicomOutputStream(File file) throws IOException {
		super(new BufferedOutputStream(new FileOutputStream(file)));
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	/** preamble, "DICM" and the group 0002 elements of fmi; selects the data set encoding */
	public void writeFileMetaInformation(Attributes fmi) throws IOException {
		String tsuid = fmi.getString(Tag.TransferSyntaxUID);
		// Explicit VR big endian and deflated are refused here, unlike dcm4che's
		// DicomOutputStream, which writes both.
		if (EXPLICIT_VR_BE.equals(tsuid) || DEFLATED.equals(tsuid))
			throw new IOException("transfer syntax not supported: " + tsuid);
		write(new byte[128]);
		write(new byte[] { 'D', 'I', 'C', 'M' });
		explicitVR = true;
		long groupLength = 0;
		for (int tag : fmi.tags())
			if (isMetaElement(tag))
				groupLength += explicitVR(fmi.getVR(tag), paddedLength(fmi.getBytes(tag))).headerLength()
						+ paddedLength(fmi.getBytes(tag));
		writeHeader(Tag.FileMetaInformationGroupLength, VR.UL, 4);
		writeInt((int) groupLength);
		for (int tag : fmi.tags())
			if (isMetaElement(tag))
				writeAttribute(tag, fmi.getVR(tag), fmi.getValue(tag));
		explicitVR = !IMPLICIT_VR_LE.equals(tsuid);
	}

	/** file meta information (if fmi is not null) followed by the data set */
	public void writeDataset(Attributes fmi, Attributes dataset) throws IOException {
		if (fmi != null)
			writeFileMetaInformation(fmi);
		dataset.writeTo(this);
	}

	/** one element; value is a byte[], a Sequence, Fragments or null (empty) */
	public void writeAttribute(int tag, VR vr, Object value) throws IOException {
		if (value instanceof Sequence) {
			writeHeader(tag, VR.SQ, UNDEFINED_LENGTH);
			for (Attributes item : (Sequence) value) {
				writeHeader(ITEM, null, UNDEFINED_LENGTH);
				item.writeTo(this);
				writeHeader(ITEM_DELIMITATION, null, 0);
			}
			writeHeader(SEQUENCE_DELIMITATION, null, 0);
		} else if (value instanceof Fragments) {
			writeHeader(tag, vr, UNDEFINED_LENGTH);
			for (Object frag : (Fragments) value) {
				byte[] b = frag instanceof byte[] ? (byte[]) frag : new byte[0];
				writeHeader(ITEM, null, paddedLength(b));
				writePadded(b, 0);
			}
			writeHeader(SEQUENCE_DELIMITATION, null, 0);
		} else {
			byte[] b = value instanceof byte[] ? (byte[]) value : new byte[0];
			writeHeader(tag, explicitVR(vr, paddedLength(b)), paddedLength(b));
			writePadded(b, vr.paddingByte());
		}
	}

	private static boolean isMetaElement(int tag) {
		return (tag >>> 16) == 0x0002 && tag != Tag.FileMetaInformationGroupLength;
	}

	private static int paddedLength(byte[] b) {
		return b == null ? 0 : b.length + (b.length & 1);
	}

	// a value too long for the 2-byte length of its VR is written as UN
	private VR explicitVR(VR vr, long length) {
		return explicitVR && vr.headerLength() == 8 && length > 0xFFFF ? VR.UN : vr;
	}

	private void writePadded(byte[] b, int padding) throws IOException {
		if (b == null)
			return;
		write(b);
		if ((b.length & 1) != 0)
			write(padding);
	}

	// tag, then in explicit VR the VR code and a 2- or 4-byte length, else a 4-byte length;
	// items and delimiters (vr null) have no VR
	private void writeHeader(int tag, VR vr, long length) throws IOException {
		putShort(0, tag >>> 16);
		putShort(2, tag);
		int n;
		if (vr == null || !explicitVR) {
			putInt(4, (int) length);
			n = 8;
		} else if (vr.headerLength() == 8) {
			buf[4] = (byte) (vr.code() >> 8);
			buf[5] = (byte) vr.code();
			putShort(6, (int) length);
			n = 8;
		} else {
			buf[4] = (byte) (vr.code() >> 8);
			buf[5] = (byte) vr.code();
			putShort(6, 0);
			putInt(8, (int) length);
			n = 12;
		}
		write(buf, 0, n);
	}

	private void writeInt(int v) throws IOException {
		putInt(0, v);
		write(buf, 0, 4);
	}

	private void putShort(int off, int v) {
		buf[off] = (byte) v;
		buf[off + 1] = (byte) (v >> 8);
	}

	private void putInt(int off, int v) {
		putShort(off, v);
		putShort(off + 2, v >> 16);
	}
}
