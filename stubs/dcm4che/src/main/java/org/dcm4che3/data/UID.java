// Stand-in replacement for the dcm4che class org.dcm4che3.data.UID,
// written from the project's callers (not from dcm4che sources).
package org.dcm4che3.data;

public class UID {
	private UID() {}

	/**
	 * Only this constant exists, unlike dcm4che's UID, which defines all standard UIDs.
	 */
	public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
}
