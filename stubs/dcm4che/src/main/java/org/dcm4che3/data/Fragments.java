// Stand-in replacement for the dcm4che class org.dcm4che3.data.Fragments,
// written from the project's callers (not from dcm4che sources).
package org.dcm4che3.data;

import java.util.ArrayList;

/**
 * The items of an encapsulated (undefined length) value such as compressed
 * PixelData: each is a byte[], the first one being the basic offset table.
 */
public class Fragments extends ArrayList<Object> {
	private static final long serialVersionUID = 1L;

	Fragments(int initialCapacity) {
		super(initialCapacity);
	}
}
