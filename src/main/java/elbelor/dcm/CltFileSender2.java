/*
 * Sends a list of DICOM files to a remote storage endpoint over one association, running on a
 * background daemon thread. A worker builds a dcm4che Device, ApplicationEntity and StoreSCU aimed
 * at the configured called AE title, host and port. It filters the list, then scans, sends and
 * closes. The StoreSCU and both executors are fields shared with reset(). The listener gets
 * end(err) with 0 for success, 2 for an open or send failure, 3 for a setup failure, or 4 when no
 * StoreSCU exists. Files are deleted only when asked and err is 0.
 */
package elbelor.dcm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.tool.storescu.StoreSCU;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * dicom client (storescu)에 의해 단방향 전송을 수행한다
 *
 */
public class CltFileSender2 {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	private String aet ;		// PACS의 AETitle
	private String ip ; 		// PACS의 Address
	private int port = -1; 		// PACS의 Port

	private List<String> fileList = null;
	private ICltFileSenderListener lsner = null;

	ExecutorService executorService = null;
    ScheduledExecutorService scheduledExecutorService = null;
    StoreSCU main = null;

    /**
     *
     * @brief 전송 대상 PACS의 AETitle, Address, Port를 설정한다
     */
	public CltFileSender2(String aet, String ip, int port) {
		this.aet = aet;
		this.ip = ip;
		this.port = port;
	}

	public void reset() {
		// Closes the association first, then stops both executors; shutdownNow interrupts tasks
		// still running.
		if (main!=null) try { if (main!=null) main.close(); } catch(Exception e) { e.printStackTrace();} // 현재 연결을 닫고, 정지 한다
		if (executorService != null) executorService.shutdownNow();
		if (scheduledExecutorService != null) scheduledExecutorService.shutdownNow();

		main = null;
		executorService = null;
		scheduledExecutorService = null;
	}

	/**
	 *
	 * @brief 파일을 전송한다
	 * @param fileList 전송할 파일 리스트
	 */
	public void send(List<String> fileList, boolean deleteAfterSend, ICltFileSenderListener lsner) {
		this.fileList = fileList;
		this.lsner = lsner;
		// A null or empty list returns before any thread starts, so the listener is never called.
		if (fileList == null || fileList.size() == 0) {
			log.trace("send failed. filelist is empty");
			return ;
		}

		Thread tr = new Thread(new Runnable() {

			@Override
			public void run() {
				int err = 0;
				// A StoreSCU left from an earlier run is torn down first, because reset() nulls
				// the executor fields that are rebuilt next.
				if (main != null) reset();

				executorService = Executors.newSingleThreadExecutor();
	            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

		        try {
		            Device device = new Device("storescu");

		            Connection conn = new Connection();
		            device.addConnection(conn);
		            ApplicationEntity ae = new ApplicationEntity("STORESCU");
		            device.addApplicationEntity(ae);
		            ae.addConnection(conn);

		            main = new StoreSCU(ae);

		            AAssociateRQ rq = main.getAAssociateRQ();
		            Connection remote = main.getRemoteConnection();

		            // 	PACS의 정보를 Storescu에 설정한다
		            rq.setCalledAET(aet);
		            remote.setHostname(ip);
		            remote.setPort(port);

		            main.setAttributes(new Attributes());

		            // 파일 경로를 검증한다
		            DcmVtkLib dcmVtk = new DcmVtkLib();
		            Iterator<String> iter = fileList.iterator();
		            // Entries that fail DcmVtkLib validation or do not exist on disk are removed
		            // from the caller's own list. Later scanning and deletion therefore see only
		            // the kept paths.
		            while (iter.hasNext()) {
		            	File fileDCM = new File(iter.next());
		            	dcmVtk.setFile(fileDCM);

		            	// error가 존재하면 파일을 리스트에서 뺀다
		            	if (!dcmVtk.isValid() || fileDCM.exists() == false) iter.remove();
		            }
		            main.scanFiles(fileList);

		            // PACS에 전송을 수행한다
					device.setExecutor(executorService);
	            	device.setScheduledExecutor(scheduledExecutorService);

	            	// beg() is reached only after setup succeeds, but end(err) runs on every path
	            	// once the thread starts.
	            	if (lsner != null) lsner.beg();
					try {
						if (main != null) {
							main.open();
							main.sendFiles();
						} else err = 4;
					} catch (Exception e) {
						// Any open or send exception becomes err 2; the finally block still closes
						// the association.
						err = 2;
					} finally {
						try { if (main != null) main.close(); } catch(Exception e) { e.printStackTrace();}
					}
					log.trace("END");

				} catch (Exception e) {
					log.trace("storescu : " + e.getMessage());
					e.printStackTrace();
					// Failures while building the device or scanning files land here as err 3,
					// skipping beg().
					err = 3;
		        } finally {
		        	// 자원을 해제한다
		        	if (executorService != null)
		        		executorService.shutdown();

			        if (scheduledExecutorService != null)
			        	scheduledExecutorService.shutdown();

		            // 전송한 파일을 디스크에서 제거한다
		    		if (deleteAfterSend && err == 0)
		    			removeAllFiles(fileList);
		        }

				if (lsner != null) lsner.end(err);
			}
		});
		 // As a daemon, the worker does not keep the JVM alive, and send() returns immediately.
		 tr.setDaemon(true);
		 tr.start();
	}

	private void removeAllFiles(List<String> ls) {
		for (String s : ls) {
			Path path = Paths.get(s);
			try {
				// A path that is already gone is not an error; an IOException is printed and the
				// loop moves on to the next file.
				Files.deleteIfExists(path);
				log.trace("deleted : " + path);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public interface ICltFileSenderListener {
		void beg();
		void end (int err);
	}
}
