// Stand-in replacement for the dcm4che class org.dcm4che3.net.ApplicationEntity,
// written from the project's callers (not from dcm4che sources).
package org.dcm4che3.net;

import java.util.ArrayList;
import java.util.List;

/** An application entity of a Device: its AE title (the calling AE title of its associations) and connections. */
public class ApplicationEntity {

	private final String aeTitle;
	private Device device;
	private final List<Connection> conns = new ArrayList<>();

	/**
	 * Unlike dcm4che, which throws IllegalArgumentException for a called AE title of more than 16
	 * characters, this setter takes any length.
	 */
	public ApplicationEntity(String aeTitle) {
		this.aeTitle = aeTitle;
	}

	public String getAETitle() {
		return aeTitle;
	}

	public Device getDevice() {
		return device;
	}

	void setDevice(Device device) {
		this.device = device;
	}

	/**
	 * Unlike dcm4che, there is no check that conn belongs to this AE's device.
	 */
	public void addConnection(Connection conn) {
		conns.add(conn);
	}
}
