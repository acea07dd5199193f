/*
 * Checks that a remote DICOM node answers: the constructor builds one Device whose single
 * Connection is shared by an ApplicationEntity named with the calling AE title. echo reuses that
 * entity for every request by wrapping it in a dcm4che StoreSCU aimed at the called AE, host and
 * port. The executors passed to the two setters go to that same Device.
 */
package elbelor.dcm;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Device;
import org.dcm4che3.tool.storescu.StoreSCU;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DICOM C-ECHO SCU : PACS와의 연결(association)과 응답을 확인한다
 * (PACS echo 버튼, ServerChecker.checkMPACSServerAlive)
 */
public class CEchoSCU {
	protected static Logger log = LoggerFactory.getLogger(CEchoSCU.class);

	private final Device device;
	private final ApplicationEntity ae;

	/**
	 * @brief 호출하는 쪽(calling)의 AETitle로 Device, Connection, ApplicationEntity를 구성한다
	 */
	public CEchoSCU(String callingAET) {
		device = new Device("echoscu");

		Connection conn = new Connection();
		device.addConnection(conn);
		ae = new ApplicationEntity(callingAET);
		device.addApplicationEntity(ae);
		ae.addConnection(conn);
	}

	public void setExecutor(Executor executor) {
		device.setExecutor(executor);
	}

	public void setScheduledExecutor(ScheduledExecutorService scheduledExecutor) {
		device.setScheduledExecutor(scheduledExecutor);
	}

	/**
	 * @brief 대상 PACS에 C-ECHO를 보낸다. 성공하면 반환하고, 연결 실패나 거절이면 예외를 던진다
	 */
	public void echo(String calledAET, String host, int port) throws IOException, InterruptedException {
		// A new StoreSCU per call, so the called AE title, host and port of one echo do not carry
		// over to the next.
		StoreSCU scu = new StoreSCU(ae);
		scu.getAAssociateRQ().setCalledAET(calledAET);
		scu.getRemoteConnection().setHostname(host);
		scu.getRemoteConnection().setPort(port);

		// close runs in finally, so the association is released even when open or echo throws.
		try {
			scu.open();
			scu.echo();
			log.trace(new StringBuilder("echo succeeded : ").append(calledAET).append(" ").append(host).append(":").append(port).toString());
		} finally {
			scu.close();
		}
	}
}
