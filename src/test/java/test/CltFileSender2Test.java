/*
 * Sends DICOM files by C-STORE through CltFileSender2 to a storescp on localhost
 * (DicomNetTest.Storescp) and checks what arrives. send turns the sender's listener callback into
 * a CompletableFuture, so the test thread waits for the error code handed to end. The test first
 * sends two DICOM files plus a .bmp path no file is written to, and expects code 0 with exactly
 * the two SOPInstanceUIDs received. It then sends to a port where nothing listens and expects a
 * positive code with the file left in place.
 */
package test;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import elbelor.dcm.CltFileSender2;

import org.dcm4che3.data.Tag;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** D6: C-STORE with CltFileSender2 to Debian dcmtk's storescp on localhost */
class CltFileSender2Test {

	@TempDir
	File dir;

	/** sends the files, returns the error code the listener's end got */
	static int send(int port, List<String> files, boolean deleteAfterSend) throws Exception {
		// end may be called on another thread; get blocks until it is, or throws TimeoutException
		// after 30 seconds.
		CompletableFuture<Integer> end = new CompletableFuture<>();
		new CltFileSender2("STORESCP", "localhost", port).send(files, deleteAfterSend, new CltFileSender2.ICltFileSenderListener() {
			@Override public void beg() {}
			@Override public void end(int err) { end.complete(err); }
		});
		return end.get(30, TimeUnit.SECONDS);
	}

	@Test
	void sendStoresTheFiles() throws Exception {
		File a = DicomNetTest.makeDicom(dir, "a"), b = DicomNetTest.makeDicom(dir, "b");
		File notDicom = new File(dir, "a.bmp");
		try (DicomNetTest.Storescp scp = new DicomNetTest.Storescp(new File(dir, "scp"))) {
			// Code 0 is expected although the third path is not a DICOM file, and only two files
			// may reach the output folder.
			Assertions.assertEquals(0, send(scp.port, new ArrayList<>(List.of(a.getPath(), b.getPath(), notDicom.getPath())), false));
			List<String> received = new ArrayList<>();
			for (File f : scp.out.listFiles())
				received.add(DicomNetTest.read(f).getString(Tag.SOPInstanceUID));
			Assertions.assertEquals(2, received.size());
			Assertions.assertTrue(received.contains(DicomNetTest.read(a).getString(Tag.SOPInstanceUID)));
			Assertions.assertTrue(received.contains(DicomNetTest.read(b).getString(Tag.SOPInstanceUID)));
		}
		// Port 0 lets the system pick a free port; closing the socket at once leaves a port that
		// refuses connections.
		try (ServerSocket s = new ServerSocket(0)) {
			int closed = s.getLocalPort();
			s.close();
			// a failed send keeps the files even with deleteAfterSend
			Assertions.assertTrue(send(closed, new ArrayList<>(List.of(a.getPath())), true) > 0);
			// The file still exists because the send failed.
			Assertions.assertTrue(a.exists());
		}
	}
}
