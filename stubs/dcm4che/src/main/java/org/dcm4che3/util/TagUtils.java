// Stand-in replacement for the dcm4che class org.dcm4che3.util.TagUtils,
// written from the project's callers (not from dcm4che sources).
package org.dcm4che3.util;

public class TagUtils {
	private TagUtils() {}

	public static int groupNumber(int tag) {
		return tag >>> 16;
	}

	public static int elementNumber(int tag) {
		return tag & 0xFFFF;
	}
}
