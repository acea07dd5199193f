// Stand-in replacement for the dcm4che class org.dcm4che3.data.Sequence,
// written from the project's callers (not from dcm4che sources).
package org.dcm4che3.data;

import java.util.ArrayList;

/** The items of a sequence (SQ) value; created by Attributes.newSequence. */
public class Sequence extends ArrayList<Attributes> {
	private static final long serialVersionUID = 1L;

	private final Attributes parent;

	Sequence(Attributes parent, int initialCapacity) {
		super(initialCapacity);
		this.parent = parent;
	}

	@Override
	public boolean add(Attributes item) {
		item.setParent(parent);
		return super.add(item);
	}

	@Override
	public void add(int index, Attributes item) {
		item.setParent(parent);
		super.add(index, item);
	}
}
