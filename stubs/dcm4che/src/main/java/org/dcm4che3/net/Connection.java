// Stand-in replacement for the dcm4che class org.dcm4che3.net.Connection,
// written from the project's callers (not from dcm4che sources).
package org.dcm4che3.net;

/** A network connection of a Device: host name and port (the remote peer's, for StoreSCU). */
public class Connection {

	public static final int NOT_LISTENING = -1;

	private String hostname;
	private int port = NOT_LISTENING;

	public Connection() {
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public String toString() {
		return hostname + ":" + port;
	}
}
