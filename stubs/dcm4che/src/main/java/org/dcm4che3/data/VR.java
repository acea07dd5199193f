// Stand-in replacement for the dcm4che class org.dcm4che3.data.VR,
// written from the project's callers (not from dcm4che sources).
package org.dcm4che3.data;

/**
 * DICOM value representations. Each one knows its header length in explicit VR
 * little endian, its padding byte and, for binary ones, the size of one value.
 */
public enum VR {
	AE(8, ' ', 0), AS(8, ' ', 0), AT(8, 0, 4), CS(8, ' ', 0), DA(8, ' ', 0),
	DS(8, ' ', 0), DT(8, ' ', 0), FD(8, 0, 8), FL(8, 0, 4), IS(8, ' ', 0),
	LO(8, ' ', 0), LT(8, ' ', 0), OB(12, 0, 1), OD(12, 0, 8), OF(12, 0, 4),
	OL(12, 0, 4), OV(12, 0, 8), OW(12, 0, 2), PN(8, ' ', 0), SH(8, ' ', 0),
	SL(8, 0, 4), SQ(12, 0, -1), SS(8, 0, 2), ST(8, ' ', 0), SV(12, 0, 8),
	TM(8, ' ', 0), UC(12, ' ', 0), UI(8, 0, 0), UL(8, 0, 4), UN(12, 0, 1),
	UR(12, ' ', 0), US(8, 0, 2), UT(12, ' ', 0), UV(12, 0, 8);

	private final int headerLength;
	private final int paddingByte;
	private final int valueSize;

	VR(int headerLength, int paddingByte, int valueSize) {
		this.headerLength = headerLength;
		this.paddingByte = paddingByte;
		this.valueSize = valueSize;
	}

	/** 8 (2-byte length) or 12 (2 reserved bytes and 4-byte length) in explicit VR */
	public int headerLength() { return headerLength; }

	/** byte appended to odd-length values: space for text, NUL for UI and binary */
	public int paddingByte() { return paddingByte; }

	/** the two ASCII characters as big-endian int, e.g. 0x4F42 for OB */
	public int code() { return (name().charAt(0) << 8) | name().charAt(1); }

	/** size in bytes of one binary value; 0 for character strings, -1 for SQ */
	int valueSize() { return valueSize; }

	boolean isStringType() { return valueSize == 0; }

	/** text VRs hold one value, backslash included, and keep leading spaces */
	boolean isTextType() { return this == LT || this == ST || this == UT || this == UR; }

	/**
	 * An unknown code gives null in this stub, while dcm4che's VR.valueOf logs a warning and
	 * returns UN.
	 */
	public static VR valueOf(int code) {
		for (VR vr : values())
			if (vr.code() == code)
				return vr;
		return null;
	}
}
