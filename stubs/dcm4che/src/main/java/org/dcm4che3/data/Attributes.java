// Stand-in replacement for the dcm4che class org.dcm4che3.data.Attributes,
// written from the project's callers (not from dcm4che sources).
package org.dcm4che3.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.dcm4che3.io.DicomOutputStream;

/**
 * A DICOM data set: elements sorted by tag, each with its VR and a value that is
 * a byte[] (little endian; as read, or as set without padding),
 * a Sequence or Fragments.
 */
public class Attributes {

	private static final String IMPLEMENTATION_CLASS_UID = "2.25.28893262288446305600007524751468951844";
	private static final String IMPLEMENTATION_VERSION_NAME = "STUB_DCM4CHE_526";

	private static class Element {
		final VR vr;
		final Object value;

		Element(VR vr, Object value) {
			this.vr = vr;
			this.value = value;
		}
	}

	private final TreeMap<Integer, Element> elements = new TreeMap<>(Integer::compareUnsigned);
	private Attributes parent;

	public Attributes() {
	}

	void setParent(Attributes parent) {
		this.parent = parent;
	}

	/** the tags of this data set (not of nested items), ascending */
	public int[] tags() {
		int[] tags = new int[elements.size()];
		int i = 0;
		for (Integer tag : elements.keySet())
			tags[i++] = tag;
		return tags;
	}

	public VR getVR(int tag) {
		Element e = elements.get(tag);
		return e != null ? e.vr : null;
	}

	/** byte[], Sequence or Fragments; null if the tag is not present */
	public Object getValue(int tag) {
		Element e = elements.get(tag);
		return e != null ? e.value : null;
	}

	/** raw value bytes; null if not present or if the value is a Sequence or Fragments */
	public byte[] getBytes(int tag) {
		Object v = getValue(tag);
		return v instanceof byte[] ? (byte[]) v : null;
	}

	/** first item of a sequence; null if not a sequence or empty */
	public Attributes getNestedDataset(int tag) {
		Object v = getValue(tag);
		if (v instanceof Sequence && !((Sequence) v).isEmpty())
			return ((Sequence) v).get(0);
		return null;
	}

	/** first value as string; null if not present or empty */
	public String getString(int tag) {
		String[] ss = getStrings(tag);
		return ss != null && ss.length > 0 ? ss[0] : null;
	}

	/**
	 * Values as strings: text split at backslash and trimmed, numbers in decimal
	 * (OB and UN give one number per byte), AT as GGGGEEEE; null if not present
	 * or if the value is a Sequence or Fragments.
	 */
	public String[] getStrings(int tag) {
		Element e = elements.get(tag);
		if (e == null || !(e.value instanceof byte[]))
			return null;
		byte[] b = (byte[]) e.value;
		if (e.vr.isStringType())
			return toStrings(e.vr, decode(b, tag == Tag.SpecificCharacterSet ? StandardCharsets.ISO_8859_1 : charset()));
		return binaryToStrings(e.vr, b);
	}

	public void setString(int tag, VR vr, String value) {
		if (!vr.isStringType())
			throw new IllegalArgumentException("setString with VR " + vr);
		String s = value != null ? value : "";
		Charset cs = tag == Tag.SpecificCharacterSet ? StandardCharsets.ISO_8859_1 : charset();
		put(tag, vr, s.getBytes(cs));
	}

	public void setInt(int tag, VR vr, int... values) {
		if (vr == VR.IS || vr == VR.DS) {
			StringBuilder sb = new StringBuilder();
			for (int v : values)
				sb.append(sb.length() > 0 ? "\\" : "").append(v);
			put(tag, vr, sb.toString().getBytes(StandardCharsets.US_ASCII));
			return;
		}
		int size;
		switch (vr) {
		case US: case SS: case OW: size = 2; break;
		case UL: case SL: case OL: case AT: size = 4; break;
		default: throw new IllegalArgumentException("setInt with VR " + vr);
		}
		ByteBuffer bb = ByteBuffer.allocate(values.length * size).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : values) {
			if (vr == VR.AT)
				bb.putShort((short) (v >>> 16)).putShort((short) v);
			else if (size == 2)
				bb.putShort((short) v);
			else
				bb.putInt(v);
		}
		put(tag, vr, bb.array());
	}

	public void setBytes(int tag, VR vr, byte[] b) {
		put(tag, vr, b != null ? b : new byte[0]);
	}

	/** copies the elements of other into this data set, replacing those of the same tag */
	public void addAll(Attributes other) {
		for (Map.Entry<Integer, Element> me : other.elements.entrySet())
			put(me.getKey(), me.getValue().vr, me.getValue().value);
	}

	/** a new empty sequence as value of the tag, replacing any previous value */
	public Sequence newSequence(int tag, int initialCapacity) {
		Sequence seq = new Sequence(this, initialCapacity);
		put(tag, VR.SQ, seq);
		return seq;
	}

	/** a new empty list of fragments (encapsulated value) of the tag, replacing any previous value */
	public Fragments newFragments(int tag, VR vr, int initialCapacity) {
		Fragments frags = new Fragments(initialCapacity);
		put(tag, vr, frags);
		return frags;
	}

	/** file meta information (group 0002) for this data set stored in the given transfer syntax */
	public Attributes createFileMetaInformation(String tsuid) {
		Attributes fmi = new Attributes();
		fmi.setBytes(Tag.FileMetaInformationVersion, VR.OB, new byte[] { 0, 1 });
		fmi.setString(Tag.MediaStorageSOPClassUID, VR.UI, getString(Tag.SOPClassUID));
		fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, getString(Tag.SOPInstanceUID));
		fmi.setString(Tag.TransferSyntaxUID, VR.UI, tsuid);
		// These are fixed strings in this stub; dcm4che takes both from its own implementation
		// constants.
		fmi.setString(Tag.ImplementationClassUID, VR.UI, IMPLEMENTATION_CLASS_UID);
		fmi.setString(Tag.ImplementationVersionName, VR.SH, IMPLEMENTATION_VERSION_NAME);
		return fmi;
	}

	/** writes the elements, except group lengths (gggg,0000), in the stream's encoding */
	public void writeTo(DicomOutputStream out) throws IOException {
		for (Map.Entry<Integer, Element> me : elements.entrySet()) {
			int tag = me.getKey();
			if ((tag & 0xFFFF) == 0)
				continue;
			out.writeAttribute(tag, me.getValue().vr, me.getValue().value);
		}
	}

	private void put(int tag, VR vr, Object value) {
		elements.put(tag, new Element(vr, value));
	}

	// character set of text values, from (0008,0005) here or in an enclosing data set
	private Charset charset() {
		// Only ISO_IR 192 (UTF-8) and IR 149 (EUC-KR) are told apart here, and every other term
		// decodes as ISO-8859-1. dcm4che maps many more character sets and switches between them
		// at ISO 2022 escapes, which this stub just drops.
		for (Attributes a = this; a != null; a = a.parent) {
			Element e = a.elements.get(Tag.SpecificCharacterSet);
			if (e == null || !(e.value instanceof byte[]))
				continue;
			String scs = new String((byte[]) e.value, StandardCharsets.ISO_8859_1);
			if (scs.contains("ISO_IR 192"))
				return StandardCharsets.UTF_8;
			if (scs.contains("IR 149"))
				return Charset.forName("EUC-KR");
			break;
		}
		return StandardCharsets.ISO_8859_1;
	}

	// drops ISO 2022 escape sequences (ESC, intermediate bytes, final byte), then decodes
	private static String decode(byte[] b, Charset cs) {
		ByteArrayOutputStream out = null;
		for (int i = 0; i < b.length; i++) {
			if (b[i] == 0x1B && out == null) {
				out = new ByteArrayOutputStream(b.length);
				out.write(b, 0, i);
			}
			if (out == null)
				continue;
			if (b[i] == 0x1B) {
				while (i + 1 < b.length && b[i + 1] >= 0x20 && b[i + 1] <= 0x2F)
					i++;
				i++; // final byte
			} else
				out.write(b[i]);
		}
		return new String(out != null ? out.toByteArray() : b, cs);
	}

	private static String[] toStrings(VR vr, String s) {
		if (vr.isTextType())
			return new String[] { stripTrailing(s) };
		s = stripTrailing(s);
		if (s.isEmpty())
			return new String[0];
		String[] ss = s.split("\\\\", -1);
		for (int i = 0; i < ss.length; i++)
			ss[i] = ss[i].trim();
		return ss;
	}

	private static String stripTrailing(String s) {
		int end = s.length();
		while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\0'))
			end--;
		return s.substring(0, end);
	}

	private static String[] binaryToStrings(VR vr, byte[] b) {
		int size = Math.max(1, vr.valueSize());
		ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		String[] ss = new String[b.length / size];
		for (int i = 0; i < ss.length; i++) {
			switch (vr) {
			case US: case OW: ss[i] = Integer.toString(bb.getShort() & 0xFFFF); break;
			case SS: ss[i] = Short.toString(bb.getShort()); break;
			case UL: case OL: ss[i] = Integer.toUnsignedString(bb.getInt()); break;
			case SL: ss[i] = Integer.toString(bb.getInt()); break;
			case FL: case OF: ss[i] = Float.toString(bb.getFloat()); break;
			case FD: case OD: ss[i] = Double.toString(bb.getDouble()); break;
			case SV: case OV: ss[i] = Long.toString(bb.getLong()); break;
			case UV: ss[i] = Long.toUnsignedString(bb.getLong()); break;
			case AT: ss[i] = String.format("%04X%04X", bb.getShort() & 0xFFFF, bb.getShort() & 0xFFFF); break;
			default: ss[i] = Integer.toString(bb.get() & 0xFF); break; // OB, UN
			}
		}
		return ss;
	}
}
