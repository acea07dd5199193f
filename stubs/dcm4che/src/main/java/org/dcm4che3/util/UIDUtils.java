// Stand-in replacement for the dcm4che class org.dcm4che3.util.UIDUtils,
// written from the project's callers (not from dcm4che sources).
package org.dcm4che3.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

public class UIDUtils {
	private UIDUtils() {}

	/** a new UID "2.25." followed by the decimal value of a random UUID (ISO/IEC 9834-8) */
	public static String createUID() {
		UUID uuid = UUID.randomUUID();
		byte[] b = ByteBuffer.allocate(16)
				.putLong(uuid.getMostSignificantBits())
				.putLong(uuid.getLeastSignificantBits())
				.array();
		return "2.25." + new BigInteger(1, b);
	}
}
