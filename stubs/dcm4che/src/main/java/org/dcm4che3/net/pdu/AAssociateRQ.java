// Stand-in replacement for the dcm4che class org.dcm4che3.net.pdu.AAssociateRQ,
// written from the project's callers (not from dcm4che sources).
package org.dcm4che3.net.pdu;

/** The A-ASSOCIATE-RQ to send: called and calling AE titles. */
public class AAssociateRQ {

	private String calledAET;
	private String callingAET;

	public String getCalledAET() {
		return calledAET;
	}

	public void setCalledAET(String calledAET) {
		this.calledAET = calledAET;
	}

	public String getCallingAET() {
		return callingAET;
	}

	public void setCallingAET(String callingAET) {
		this.callingAET = callingAET;
	}
}
