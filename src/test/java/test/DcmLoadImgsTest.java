/*
 * Checks that DcmVtkLib.loadImgs decodes DICOM pixel data into a BufferedImage for 8 and 16 bit
 * grey, RGB and baseline JPEG, and gives no image for JPEG-LS. The input files come from dcmtk
 * programs started by run, with dump2dcm building raw-pixel files from a header text. grey yields
 * the expected pattern, and assertPixels compares every pixel with an Expected function. The
 * external loader is initialised first, before any loadImgs call.
 */
package test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.DicomImage;
import elbelor.cmn.ExtCmdLoader;
import elbelor.dcm.DcmVtkLib;

/**
 * D2: DcmVtkLib.loadImgs → ExtCmdLoader → elbelor.ext.dcmload in lib/ (made by the build in the working folder).
 * Input files are made with dcmtk (dump2dcm, img2dcm, dcmcjpls).
 */
public class DcmLoadImgsTest {
	static final int W = 16, H = 12;

	@Test
	void loadImgsDecodesGreyRgbJpegAndRefusesJpegLs(@TempDir Path dir) throws Exception {
		assertTrue(ExtCmdLoader.getInstance().initalize());

		// 8 bit MONOCHROME2: shown as stored
		byte[] g8 = new byte[W * H];
		byte[] g16 = new byte[W * H * 2];
		for (int i = 0; i < W * H; i++) {
			g8[i] = (byte) grey(i % W, i / W);
			// Example for grey 10: stored 1050, rescaled 2 * 1050 - 100 = 2000, windowed to 10,
			// then shown as 245 because MONOCHROME1 inverts.
			int stored = grey(i % W, i / W) * 100 + 50;	// rescale 2, -100 → 200 * grey; window 0..51000 → grey
			// Little endian: the low byte comes first.
			g16[2 * i] = (byte) stored;
			g16[2 * i + 1] = (byte) (stored >> 8);
		}
		File f8 = dump2dcm(dir, "g8", g8, "MONOCHROME2", 8, "");
		// The extra elements are window centre and width, then rescale intercept and slope, which
		// give the 255 - grey expected below.
		File f16 = dump2dcm(dir, "g16", g16, "MONOCHROME1", 16,
				"(0028,1050) DS [25500.5]\n(0028,1051) DS [51001]\n(0028,1052) DS [-100]\n(0028,1053) DS [2]\n");
		List<DicomImage> imgs = new DcmVtkLib(f8).loadImgs(null);
		assertEquals(1, imgs.size());
		assertPixels(imgs.get(0).getBi(), (x, y) -> grey(x, y));
		imgs = new DcmVtkLib(f16).loadImgs(null);
		assertPixels(imgs.get(0).getBi(), (x, y) -> 255 - grey(x, y));

		// RGB (img2dcm from a 24 bit BMP)
		BufferedImage rgb = new BufferedImage(W, H, BufferedImage.TYPE_3BYTE_BGR);
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				rgb.setRGB(x, y, (x * 16) << 16 | (y * 20) << 8 | (x + y) * 8);
		File bmp = dir.resolve("rgb.bmp").toFile(), frgb = dir.resolve("rgb.dcm").toFile();
		ImageIO.write(rgb, "bmp", bmp);
		run("img2dcm", "-i", "BMP", bmp.getPath(), frgb.getPath());
		imgs = new DcmVtkLib(frgb).loadImgs(null);
		assertPixels(imgs.get(0).getBi(), (x, y) -> rgb.getRGB(x, y) & 0xFFFFFF);

		// JPEG baseline (img2dcm keeps the JPEG stream as its one frame): the same pixels as the JPEG file decoded
		File jpg = dir.resolve("rgb.jpg").toFile(), fjpg = dir.resolve("jpg.dcm").toFile();
		// JPEG is lossy, so the expected pixels are those of the written JPEG read back, not those
		// of rgb.
		ImageIO.write(rgb, "jpeg", jpg);
		BufferedImage jpgPixels = ImageIO.read(jpg);
		run("img2dcm", jpg.getPath(), fjpg.getPath());
		imgs = new DcmVtkLib(fjpg).loadImgs(null);
		assertPixels(imgs.get(0).getBi(), (x, y) -> jpgPixels.getRGB(x, y) & 0xFFFFFF);

		// JPEG-LS can not be decoded here: no image, no exception
		File fjls = dir.resolve("jls.dcm").toFile();
		run("dcmcjpls", f8.getPath(), fjls.getPath());
		imgs = new DcmVtkLib(fjls).loadImgs(null);
		// Both null and an empty list are accepted as "no image".
		assertTrue(imgs == null || imgs.isEmpty());
	}

	static int grey(int x, int y) {
		// Example: grey(15, 11) = (240 + 77) % 256 = 61.
		return (x * 16 + y * 7) % 256;
	}

	interface Expected {
		int value(int x, int y);
	}

	// grey: the 8 bit sample (getRGB of a grey image is gamma converted); colour: RGB

	static void assertPixels(BufferedImage bi, Expected e) {
		assertEquals(W, bi.getWidth());
		assertEquals(H, bi.getHeight());
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				assertEquals(e.value(x, y), bi.getRaster().getNumBands() == 1 ? bi.getRaster().getSample(x, y, 0) : bi.getRGB(x, y) & 0xFFFFFF, "pixel " + x + "," + y);
	}

	static File dump2dcm(Path dir, String name, byte[] pixels, String photometric, int bits, String extra) throws Exception {
		Path raw = dir.resolve(name + ".raw"), dump = dir.resolve(name + ".dump");
		Files.write(raw, pixels);
		// The pixel element takes its value from the raw file through "=". It is OB for 8 bits and
		// OW for 16. Bits stored equals bits allocated, high bit is one less, and pixels are
		// unsigned. The bit depth ends the SOPInstanceUID, so the two files differ.
		Files.writeString(dump, "(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [1.2.826.0.1.3680043.2.1143." + bits + "]\n"
				+ "(0028,0002) US 1\n(0028,0004) CS [" + photometric + "]\n(0028,0010) US " + H + "\n(0028,0011) US " + W + "\n"
				+ "(0028,0100) US " + bits + "\n(0028,0101) US " + bits + "\n(0028,0102) US " + (bits - 1) + "\n(0028,0103) US 0\n"
				+ extra + "(7fe0,0010) " + (bits == 8 ? "OB" : "OW") + " =" + raw + "\n");
		File dcm = dir.resolve(name + ".dcm").toFile();
		run("dump2dcm", dump.toString(), dcm.getPath());
		return dcm;
	}

	static void run(String... cmd) throws Exception {
		// stderr is merged into stdout and all of it is discarded; only the exit code is checked.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, p.waitFor(), String.join(" ", cmd));
	}
}
