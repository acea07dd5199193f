/*
 * Keeps one process-wide RMI client link to a plugin stub. lookup builds an rmi URL on localhost
 * from a stub name and port, resolves it through the RMI registry and caches the result, and a
 * flag records whether the latest lookup succeeded. Callers check isConnected before using
 * getPduObj, because a failed lookup leaves any previously cached stub in place.
 */
package elbelor.mview.plugin;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginStubClt {

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Created eagerly, so every caller of getInstance shares the same stub, name, port and
	 * connection flag.
	 */
	private static final PluginStubClt instance = new PluginStubClt();

	public static PluginStubClt getInstance() {
		return instance;
	}

	private IRmiStubPduPlugin pduObj = null;

	public IRmiStubPduPlugin getPduObj() {
		return pduObj;
	}

	private String stubnm = "MVWPLUGIN1";

	public String getStubName() {
		return stubnm;
	}

	private int rmiport = 32311;

	public int getRmiPort() {
		return rmiport;
	}

	private boolean bCon = false;

	/**
	 * Marks the link as lost without discarding the cached stub or the stored name and port.
	 */
	public void setBConFalse() {
		log.trace("setBCon : false...");
		bCon = false;
	}

	public boolean isConnected() {
		log.trace("checking isConnected : {}", bCon);
		return bCon;
	}

	public boolean lookup(String stubnm, int rmiport) {
		bCon = false;
		this.stubnm = stubnm;
		this.rmiport = rmiport;
		try {
			String lookupstr = new StringBuilder("rmi://localhost:").append(Integer.toString(rmiport)).append("/").append(stubnm).toString();
			pduObj = (IRmiStubPduPlugin) Naming.lookup(lookupstr);
			log.trace(new StringBuilder("PluginStubClt.lookup() lookupstr = ").append(lookupstr).toString());
			bCon = true;
		} catch (MalformedURLException | NotBoundException mnbe) {
			log.error("lookup : ", mnbe);
		} catch (Exception e) {
			log.error("PluginStubClt Connect Error :", e);
		}
		return bCon;
	}

	public void release() {
	}

}
