/*
 * Checks that PluginStubClt finds a PluginHost over RMI by stub name and port, and that the
 * returned stub answers study, view and image queries from the host's JSON setup. The image is
 * built from a test pattern and turned into DICOM by the img2dcm command with fixed tags. It is
 * then listed in host.json together with the plugin and view values the assertions expect.
 */
package test;

import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import elbelor.cmn.DicomImage;
import elbelor.geom.Sz;
import elbelor.img.ImgProc;
import elbelor.mview.plugin.IRmiStubPduPlugin;
import elbelor.mview.plugin.PluginStubClt;
import pluginhost.PluginHost;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// D8 : 플러그인이 mView plugin host (stand-in) 에 RMI 로 붙어 study 정보와 영상을 받는다
class PluginStubCltTest {

	@Test
	void lookupGivesHostStubAndItsAnswers(@TempDir Path tmp) throws Exception {
		BufferedImage bi = new BufferedImage(16, 8, BufferedImage.TYPE_BYTE_GRAY);
		// Each pixel value is x*16+y, from 0 up to 247 over the 16x8 image, so every pixel differs
		// and any swapped or shifted read fails the final comparison.
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 16; x++) bi.getRaster().setSample(x, y, 0, x * 16 + y);
		ImageIO.write(bi, "bmp", tmp.resolve("a.bmp").toFile());
		// img2dcm runs inside tmp and must exit with 0; the tags given here are the ones the stub
		// later returns.
		Process p = new ProcessBuilder("img2dcm", "-i", "BMP", "a.bmp", "a.dcm", "-k", "PatientID=P123", "-k", "PatientName=Hong^Gildong",
				"-k", "Modality=MG", "-k", "StudyInstanceUID=1.2.3", "-k", "SeriesInstanceUID=1.2.3.4", "-k", "PixelSpacing=0.1\\0.2")
				.directory(tmp.toFile()).inheritIO().start();
		Assertions.assertEquals(0, p.waitFor());

		int port;
		// Port 0 asks the OS for a free port; the port number is kept and the socket is closed so
		// the host can bind that port.
		try (ServerSocket ss = new ServerSocket(0)) { port = ss.getLocalPort(); }
		Files.writeString(tmp.resolve("host.json"), "{ \"port\": " + port + ", \"stubName\": \"MVWPLUGIN1\", \"files\": [\"a.dcm\"],"
				+ " \"plugin\": { \"pnm\": \"MassAI\", \"modality\": \"MG\", \"bodypart\": \"BREAST\" },"
				+ " \"view\": { \"stdinstuid\": \"1.2.3\", \"wkl\": \"LOCAL\", \"ubn\": 2 } }");
		PluginHost host = PluginHost.start(tmp.resolve("host.json"));
		try {
			PluginStubClt clt = PluginStubClt.getInstance();
			// An unknown stub name on the same port returns false rather than throwing.
			Assertions.assertFalse(clt.lookup("NOPLUGIN", port));
			Assertions.assertTrue(clt.lookup("MVWPLUGIN1", port));
			IRmiStubPduPlugin pdu = clt.getPduObj();

			Assertions.assertEquals("MG", pdu.plugin_getModality());
			Assertions.assertEquals("BREAST", pdu.plugin_getBodyPart());
			// The view comes back as a map equal to host.json's view object, with ubn as the
			// integer 2.
			Assertions.assertEquals(Map.of("stdinstuid", "1.2.3", "wkl", "LOCAL", "ubn", 2), pdu.plugin_getSelectedViewports2());
			// The returned name keeps both name parts but drops the caret from the DICOM value.
			Assertions.assertEquals("HongGildong", pdu.plugin_getPatientName());
			Assertions.assertEquals(List.of("1.2.3.4"), pdu.plugin_getListSrsinstuid());
			Sz sp = pdu.plugin_getPixelSpacing();
			// PixelSpacing 0.1\0.2 comes back as w 0.2 and h 0.1.
			Assertions.assertEquals(0.2, sp.w, 1e-9);
			Assertions.assertEquals(0.1, sp.h, 1e-9);

			DicomImage img = pdu.plugin_getDcmImg().getDcmImg();
			Assertions.assertEquals("P123", img.getDs().findValue("PatientID", ""));
			// The gray source is converted to TYPE_INT_BGR, so both images' getRGB arrays (16
			// values per row over 8 rows) can be compared whole.
			BufferedImage want = ImgProc.convert(bi, BufferedImage.TYPE_INT_BGR);
			Assertions.assertArrayEquals(want.getRGB(0, 0, 16, 8, null, 0, 16), img.getBi().getRGB(0, 0, 16, 8, null, 0, 16));
		} finally {
			// stop runs even when an assertion fails, so the host never outlives the test.
			host.stop();
		}
	}
}
