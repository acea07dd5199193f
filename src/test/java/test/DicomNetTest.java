/*
 * Checks C-ECHO against a real dcmtk storescp process on a free local port, checks the PACS
 * liveness test pointed at that port, and checks a save, clear and reload round trip of the
 * query/retrieve server list. Storescp finds a free port, starts the process and returns only once
 * the port accepts connections. Closing it destroys the process, so the later echo and liveness
 * checks run against a stopped server. makeDicom and read build DICOM files with img2dcm and parse
 * them with dcm4che.
 */
package test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.dcm.CEchoSCU;
import elbelor.mod.QRServers;
import elbelor.mod.ServerChecker;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** D6 (and S3 PACS): C-ECHO and the server list against Debian dcmtk's storescp on localhost */
class DicomNetTest {

	/**
	 * JUnit gives each test a fresh temporary folder, and the storescp output folder is made
	 * inside it.
	 */
	@TempDir
	File dir;

	/** dcmtk storescp on a free localhost port, storing into its folder */
	static class Storescp implements AutoCloseable {
		final int port;
		final File out;
		final Process proc;

		Storescp(File out) throws Exception {
			this.out = out;
			out.mkdirs();
			// Binding to port 0 lets the OS choose a free port, and the socket is closed again
			// before storescp is told to listen on it.
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			// The output is discarded so that the child process never blocks writing to an unread
			// pipe.
			proc = new ProcessBuilder("storescp", "--output-directory", out.getPath(), String.valueOf(port))
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			// Tries to connect up to 100 times, 50 ms apart (about 5 seconds), and returns on the
			// first accepted connection, so a built Storescp is known to be listening.
			for (int i = 0; i < 100; i++) {
				try (Socket s = new Socket("localhost", port)) {
					return;
				} catch (IOException e) {
					Thread.sleep(50);
				}
			}
			throw new IOException("storescp did not start");
		}

		@Override
		public void close() throws Exception {
			proc.destroy();
			// Waits at most 5 seconds for the process to end, then returns whether or not it has.
			proc.waitFor(5, TimeUnit.SECONDS);
		}
	}

	/** a DICOM file made by dcmtk img2dcm from a BMP image, with the given attributes (key=value) */
	static File makeDicom(File dir, String name, String... keys) throws Exception {
		// A 16x16 image with one coloured pixel at (3, 4), written as BMP because img2dcm is run
		// with "-i BMP".
		BufferedImage bi = new BufferedImage(16, 16, BufferedImage.TYPE_3BYTE_BGR);
		bi.setRGB(3, 4, 0xFF8040);
		File bmp = new File(dir, name + ".bmp");
		ImageIO.write(bi, "bmp", bmp);
		File dcm = new File(dir, name + ".dcm");
		List<String> cmd = new ArrayList<>(List.of("img2dcm", "-i", "BMP"));
		// Each key becomes its own "-k key" argument pair ahead of the input and output paths.
		for (String k : keys) {
			cmd.add("-k");
			cmd.add(k);
		}
		cmd.add(bmp.getPath());
		cmd.add(dcm.getPath());
		// inheritIO shows img2dcm's messages in the test output, and the test fails unless the
		// exit code is 0.
		Assertions.assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		return dcm;
	}

	static Attributes read(File f) throws IOException {
		try (DicomInputStream in = new DicomInputStream(f)) {
			return in.readDataset();
		}
	}

	@Test
	void echoAndPacsCheck() throws Exception {
		// The single-thread executor is handed to the SCU and shut down in the finally block.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		CEchoSCU scu = new CEchoSCU("MVIEW");
		scu.setExecutor(executor);
		try (Storescp scp = new Storescp(new File(dir, "scp"))) {
			scu.echo("STORESCP", "localhost", scp.port);
			Config.getInstance().setString("common/server/PACS/connect", "http://localhost:" + scp.port);
			// The liveness check must also set the shared isMPACSServerAlive flag, which the next
			// line reads.
			Assertions.assertTrue(ServerChecker.checkMPACSServerAlive().getK());
			Assertions.assertTrue(ServerChecker.isMPACSServerAlive.get());
			// Closed inside the try so the remaining checks see a stopped server;
			// try-with-resources then calls close again.
			scp.close();
			Assertions.assertThrows(IOException.class, () -> scu.echo("STORESCP", "localhost", scp.port));
			Assertions.assertFalse(ServerChecker.checkMPACSServerAlive().getK());
			Assertions.assertFalse(ServerChecker.isMPACSServerAlive.get());
		} finally {
			executor.shutdown();
		}
	}

	@Test
	void serverListRoundTrip() {
		QRServers svrs = QRServers.getInstance();
		// One Get entry; saveJson writes it, delAll empties the list, and loadJson must bring it
		// back with the same toString form "[name] AE, host:port" and protocol.
		svrs.add("LOCAL_SCP", "STORESCP", "localhost", 11112, Enums.QRProtocol.Get);
		svrs.saveJson();
		svrs.delAll();
		svrs.loadJson();
		Assertions.assertEquals("[LOCAL_SCP] STORESCP, localhost:11112", String.valueOf(svrs.get("LOCAL_SCP")));
		Assertions.assertEquals(Enums.QRProtocol.Get, svrs.get("LOCAL_SCP").getProtocol());
		// The path to Servers.json in the working folder is built with a backslash separator.
		new File(System.getProperty("user.dir") + "\\Servers.json").delete();
	}
}
