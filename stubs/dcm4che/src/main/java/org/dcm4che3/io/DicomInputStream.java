// Stand-in replacement for the dcm4che class org.dcm4che3.io.DicomInputStream,
// written from the project's callers (not from dcm4che sources).
package org.dcm4che3.io;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/**
 * Reads DICOM files: optional 128-byte preamble and "DICM", optional file meta
 * information (group 0002, explicit VR little endian), then the data set in explicit
 * or implicit VR little endian as the transfer syntax says (guessed from the first
 * element if there is no file meta information). Sequences and items may have
 * defined or undefined length; a value of undefined length other than SQ/UN
 * (encapsulated pixel data) is read as Fragments.
 */
public class DicomInputStream extends FilterInputStream {

	private static final long UNTIL_EOF = -1;
	private static final long UNTIL_DELIMITER = -2;
	private static final int NO_STOP = -1;

	private final long fileLength;
	private final byte[] buf = new byte[12];
	private long pos;
	private boolean explicitVR;
	private String tsuid;
	private Attributes fmi;
	private boolean fmiRead;

	public DicomInputStream(File file) throws IOException {
		super(new BufferedInputStream(new FileInputStream(file), 65536));
		fileLength = file.length();
		try {
			guessEncoding();
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	/** UID of the transfer syntax of the data set */
	public String getTransferSyntax() {
		return tsuid;
	}

	/** the group 0002 elements; null if the file has none */
	public Attributes readFileMetaInformation() throws IOException {
		if (fmiRead)
			return fmi;
		fmiRead = true;
		long tag = peekTag();
		if (tag < 0 || (tag >>> 16) != 0x0002)
			return null;
		boolean explicit = explicitVR;
		explicitVR = true;
		fmi = new Attributes();
		while ((tag = peekTag()) >= 0 && (tag >>> 16) == 0x0002)
			readElement(fmi, UNTIL_EOF);
		String ts = fmi.getString(Tag.TransferSyntaxUID);
		if (ts == null) {
			explicitVR = explicit;
			return fmi;
		}
		// Explicit VR big endian and deflated are refused here, unlike dcm4che's DicomInputStream,
		// which reads both.
		if (DicomOutputStream.EXPLICIT_VR_BE.equals(ts) || DicomOutputStream.DEFLATED.equals(ts))
			throw new IOException("transfer syntax not supported: " + ts);
		tsuid = ts;
		explicitVR = !DicomOutputStream.IMPLICIT_VR_LE.equals(ts);
		return fmi;
	}

	/** the data set (without file meta information) up to the end of the file */
	public Attributes readDataset() throws IOException {
		return readDataset(NO_STOP);
	}

	/** the data set (without file meta information) up to, not including, PixelData */
	public Attributes readDatasetUntilPixelData() throws IOException {
		return readDataset(Tag.PixelData);
	}

	private Attributes readDataset(int stopTag) throws IOException {
		readFileMetaInformation();
		Attributes attrs = new Attributes();
		long tag;
		while ((tag = peekTag()) >= 0 && (stopTag == NO_STOP || Integer.compareUnsigned((int) tag, stopTag) < 0))
			readElement(attrs, UNTIL_EOF);
		return attrs;
	}

	// preamble and "DICM", or else a first element of group 0002 or 0008 (explicit or implicit VR)
	private void guessEncoding() throws IOException {
		in.mark(132);
		byte[] b = new byte[132];
		int n = in.readNBytes(b, 0, b.length);
		explicitVR = true;
		tsuid = DicomOutputStream.EXPLICIT_VR_LE;
		if (n == 132 && b[128] == 'D' && b[129] == 'I' && b[130] == 'C' && b[131] == 'M') {
			pos = 132;
			return;
		}
		in.reset();
		int group = n >= 8 ? (b[0] & 0xFF | (b[1] & 0xFF) << 8) : -1;
		if (group != 0x0002 && group != 0x0008)
			throw new IOException("not a DICOM stream");
		if (group == 0x0008 && VR.valueOf((b[4] & 0xFF) << 8 | (b[5] & 0xFF)) == null) {
			explicitVR = false;
			tsuid = DicomOutputStream.IMPLICIT_VR_LE;
		}
	}

	// the next tag without consuming it; -1 at the end of the file
	private long peekTag() throws IOException {
		in.mark(4);
		int n = in.readNBytes(buf, 0, 4);
		in.reset();
		if (n == 0)
			return -1;
		if (n < 4)
			throw new EOFException();
		return Integer.toUnsignedLong(tag(buf, 0));
	}

	// elements of an item: until the item delimiter or the given length
	private void readElements(Attributes attrs, long length) throws IOException {
		long end = pos + length;
		while (length == UNTIL_DELIMITER || pos < end)
			if (!readElement(attrs, length))
				break;
	}

	// one element into attrs; false at an item delimiter
	private boolean readElement(Attributes attrs, long length) throws IOException {
		readFully(buf, 0, 8);
		int tag = tag(buf, 0);
		if (tag == DicomOutputStream.ITEM_DELIMITATION && length == UNTIL_DELIMITER)
			return false;
		if (tag == DicomOutputStream.ITEM_DELIMITATION || tag == DicomOutputStream.SEQUENCE_DELIMITATION)
			return true; // stray delimiter: ignored
		if (tag == DicomOutputStream.ITEM)
			throw new IOException("unexpected item at " + (pos - 8));
		VR vr;
		long len;
		if (explicitVR) {
			vr = VR.valueOf((buf[4] & 0xFF) << 8 | (buf[5] & 0xFF));
			if (vr == null)
				throw new IOException(String.format("unknown VR at %d for (%04X,%04X)", pos - 8, tag >>> 16, tag & 0xFFFF));
			if (vr.headerLength() == 12) {
				readFully(buf, 8, 4);
				len = Integer.toUnsignedLong(int32(buf, 8));
			} else
				len = buf[6] & 0xFF | (buf[7] & 0xFF) << 8;
		} else {
			// Implicit VR comes from the tag alone here, while dcm4che also uses the private
			// creator for private tags.
			vr = (tag & 0xFFFF) == 0 ? VR.UL : ElementDictionary.vrOf(tag);
			len = Integer.toUnsignedLong(int32(buf, 4));
		}
		if (len == DicomOutputStream.UNDEFINED_LENGTH) {
			if (vr == VR.SQ || vr == VR.UN) {
				boolean explicit = explicitVR;
				if (vr == VR.UN)
					explicitVR = false; // UN of undefined length: a sequence in implicit VR
				readItems(attrs.newSequence(tag, 0), UNTIL_DELIMITER);
				explicitVR = explicit;
			} else
				readFragments(attrs.newFragments(tag, vr, 0));
		} else if (vr == VR.SQ)
			readItems(attrs.newSequence(tag, 0), len);
		else
			attrs.setBytes(tag, vr, readBytes(len));
		return true;
	}

	private void readItems(Sequence seq, long length) throws IOException {
		long end = pos + length;
		while (length == UNTIL_DELIMITER || pos < end) {
			readFully(buf, 0, 8);
			int tag = tag(buf, 0);
			long len = Integer.toUnsignedLong(int32(buf, 4));
			if (tag == DicomOutputStream.SEQUENCE_DELIMITATION)
				break;
			if (tag != DicomOutputStream.ITEM)
				throw new IOException("item expected at " + (pos - 8));
			Attributes item = new Attributes();
			seq.add(item);
			readElements(item, len == DicomOutputStream.UNDEFINED_LENGTH ? UNTIL_DELIMITER : len);
		}
	}

	private void readFragments(Fragments frags) throws IOException {
		while (true) {
			readFully(buf, 0, 8);
			int tag = tag(buf, 0);
			long len = Integer.toUnsignedLong(int32(buf, 4));
			if (tag == DicomOutputStream.SEQUENCE_DELIMITATION)
				break;
			if (tag != DicomOutputStream.ITEM)
				throw new IOException("fragment item expected at " + (pos - 8));
			frags.add(readBytes(len));
		}
	}

	private byte[] readBytes(long len) throws IOException {
		if (pos + len > fileLength)
			throw new EOFException("value length " + len + " at " + pos + " beyond end of file");
		byte[] b = new byte[(int) len];
		readFully(b, 0, b.length);
		return b;
	}

	private void readFully(byte[] b, int off, int len) throws IOException {
		if (in.readNBytes(b, off, len) < len)
			throw new EOFException();
		pos += len;
	}

	private static int tag(byte[] b, int off) {
		return (b[off] & 0xFF | (b[off + 1] & 0xFF) << 8) << 16 | b[off + 2] & 0xFF | (b[off + 3] & 0xFF) << 8;
	}

	private static int int32(byte[] b, int off) {
		return b[off] & 0xFF | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
	}
}
