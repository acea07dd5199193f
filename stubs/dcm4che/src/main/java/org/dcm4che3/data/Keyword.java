// Stand-in replacement for the dcm4che class org.dcm4che3.data.Keyword,
// written from the project's callers (not from dcm4che sources).
package org.dcm4che3.data;

public class Keyword {
	private Keyword() {}

	/** DICOM keyword of the tag, e.g. "PatientName" for 0x00100010; "" if not known */
	public static String valueOf(int tag) {
		return ElementDictionary.keywordOf(tag);
	}
}
