/*
 * Holds one query/retrieve server entry: a description, AE title, IP, port and protocol, with the
 * protocol defaulting to Move. isValid requires a non-blank AE title and IP and a positive port.
 * The description is not checked. Two entries count as equal when their descriptions match
 * ignoring case, or when IP, port and AE title all match.
 */
package elbelor.mod;

import elbelor.cmn.Enums;

public class QRServerModel {
	private String qrn = "";			// description
	private String aet = "";
	private String ip = "";
	private int port = 0;
	private Enums.QRProtocol protocol = Enums.QRProtocol.Move;
	
	public String getQrn() { return qrn; }
	public String getAet() { return aet; }
	public String getIp() { return ip; }
	public int getPort() { return port; }
	public Enums.QRProtocol getProtocol() { return protocol; }
	
	public void setQrn(String s) { qrn = s; }
	public void setAet(String s) { aet = s; }
	public void setIp(String s) { ip = s; }
	public void setPort(int n) { port = n; }
	public void setProtocol(Enums.QRProtocol protocol) { this.protocol = protocol; } 
	
	public QRServerModel() {
	}
	
	public QRServerModel(String qrn, String aet, String ip, int port, Enums.QRProtocol protocol) {
		this.qrn = qrn;
		this.aet = aet;
		this.ip = ip;
		this.port = port;
		this.protocol = protocol;
	}
	
	public boolean isValid() {
		if (aet.isBlank()) return false;
		if (ip.isBlank()) return false;
		if (port <= 0) return false;
		return true;
	}
	
	@Override
	public String toString() {
		// For example, qrn "Main", aet "AE1", ip "host" and port 104 give "[Main] AE1, host:104".
		return String.format("[%s] %s, %s:%d", getQrn(), getAet(), getIp(), getPort());
	}
	
    @Override 
    public boolean equals(Object o){ 
        if(!(o instanceof QRServerModel)) return false ; 

        QRServerModel svr = (QRServerModel)o;
        // Returns false only when the descriptions differ and the address triple also differs. Two
        // entries both named "main" are equal whatever their addresses.
        if (!svr.qrn.equalsIgnoreCase(qrn)
        		&& !(svr.ip.equalsIgnoreCase(ip) && svr.port == port && svr.aet.equalsIgnoreCase(aet))) 
        	return false;
        return true; 
    }

}
