/*
 * Probes and reserves local TCP ports with ServerSocket. The static isPortOpen tries to bind a
 * port and releases it at once; it returns true when binding fails, so true means occupied.
 * findRestPort uses that probe to walk upward through ports. An instance holds one bound socket:
 * open binds and keeps it, getPort reports its port or -1, and close releases it.
 */
package elbelor.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortOccupancy {

	protected static Logger log = LoggerFactory.getLogger(PortOccupancy.class);

	private ServerSocket ss = null;

	public int getPort() {
		return (ss != null ? ss.getLocalPort() : -1);
	}

	public static boolean isPortOpen(int port) {
		boolean occupied = false;
		ServerSocket socket = null;
		try {
			socket = new ServerSocket(port);
		} catch (IOException e) {
			log.trace(new StringBuilder("isPortOpen : ").append(e.getMessage()).toString());
			e.printStackTrace();
			// Any bind failure, such as a permission error and not only a port in use, is counted
			// as occupied.
			occupied = true;
		}
		if (!occupied) {
			try {
				// Reached only after a successful bind; closing frees the port again, so the probe
				// does not keep it reserved.
				socket.close();
			} catch (SocketException se) {
				log.trace(new StringBuilder("isPortOpen.close : ").append(se.getMessage()).toString());
				se.printStackTrace();
			} catch (IOException e) {
				log.trace(new StringBuilder("isPortOpen.close : ").append(e.getMessage()).toString());
				e.printStackTrace();
			}
		}
		return occupied;
	}

	public static int findRestPort(int portbeg) {
		// Starting at 5000, if 5000 and 5002 are occupied and 5004 is free, the result is 5004,
		// and odd ports in between are never tried. Once port reaches 65535 or more, the loop
		// stops and returns that value without probing it.
		int port = portbeg;
		/* while the port is occupied, step forward by two */
		while (port < 65535 && isPortOpen(port))
			port += 2;
		return port;
	}

	public boolean open(int port) {
		boolean opened = false;
		try {
			// The bound socket stays in ss until close, so the port remains reserved for this
			// instance.
			ss = new ServerSocket(port);
			opened = true;
			log.trace(new StringBuilder("PortOccupancy.open(2) : port ").append(port).append(" is open...").toString());
		} catch (IOException e) {
			log.trace(new StringBuilder("open :").append(e.getMessage()).toString());
			e.printStackTrace();
		}
		return opened;
	}

	public void close() {
		if (null != ss) {
			// The port is read before closing so the log line can still report it.
			int port = ss.getLocalPort();
			if (null != ss) {
				try {
					ss.close();
				} catch (IOException e) {
					log.trace(new StringBuilder("close : ").append(e.getMessage()).toString());
					e.printStackTrace();
				}
			}
			log.trace(new StringBuilder("PortOccupancy.close() : port ").append(port).append(" is closing...").toString());
		}
	}
}
