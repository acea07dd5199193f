package test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import elbelor.cmn.DicomImage;
import elbelor.img.ImgProc;

import org.junit.jupiter.api.Test;

/** I1: image processing on small synthetic images. */
class ImgProcTest {

	/** 3x3 gray levels 10..90 (row by row) in an RGB image */
	static BufferedImage levels() {
		BufferedImage bi = new BufferedImage(3, 3, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 9; i++)
			bi.setRGB(i % 3, i / 3, new Color(10 * (i + 1), 10 * (i + 1), 10 * (i + 1)).getRGB());
		return bi;
	}

	/** first band of every pixel, row by row */
	static int[] px(BufferedImage bi) {
		return bi.getRaster().getSamples(0, 0, bi.getWidth(), bi.getHeight(), 0, (int[]) null);
	}

	@Test
	void functionsAndDicomImageOperationsGiveTheExpectedPixels() {
		BufferedImage g = levels();
		assertArrayEquals(new int[] { 245, 235, 225, 215, 205, 195, 185, 175, 165 }, px(ImgProc.invert(g)));
		assertArrayEquals(new int[] { 70, 40, 10, 80, 50, 20, 90, 60, 30 }, px(ImgProc.rotate_90cw(g)));
		assertArrayEquals(new int[] { 30, 60, 90, 20, 50, 80, 10, 40, 70 }, px(ImgProc.rotate_90ccw(g)));
		assertArrayEquals(new int[] { 90, 80, 70, 60, 50, 40, 30, 20, 10 }, px(ImgProc.rotate_180(g)));
		assertArrayEquals(new int[] { 30, 20, 10, 60, 50, 40, 90, 80, 70 }, px(ImgProc.flip_hor(g)));
		assertArrayEquals(new int[] { 70, 80, 90, 40, 50, 60, 10, 20, 30 }, px(ImgProc.flip_ver(g)));
		assertArrayEquals(new int[] { 110, 120, 130, 140, 150, 160, 170, 180, 190 }, px(ImgProc.brightness(g, 100)));
		assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 0, 12, 32, 52 }, px(ImgProc.contrast(g, 100)));
		assertEquals(Math.round(Math.sqrt(50 / 255.0) * 255.0), px(ImgProc.gammaCorrection(g, 0.5))[4]);
		assertEquals(50, px(ImgProc.mean(g))[4]);
		assertEquals(50, px(ImgProc.median(g))[4]);
		assertEquals(5.5 * 50 - 20 - 40 - 60 - 80, px(ImgProc.sharpen(g))[4]);
		assertArrayEquals(new int[] { 20, 40, 60, 80, 100, 120, 140, 160, 180 }, px(ImgProc.add(g, g)));
		assertEquals(0, ImgProc.count(ImgProc.sub(g, g)));
		assertEquals(9, ImgProc.count(g));
		assertArrayEquals(new int[] { 10, 20, 30, 40, 50, 60, 70, 80, 90 }, px(ImgProc.dif(ImgProc.add(g, g), g)));
		assertArrayEquals(px(g), px(ImgProc.str2bi(ImgProc.bi2str(g))));
		// a file that cannot be written, or a format with no writer, is not reported as saved
		String out = System.getProperty("java.io.tmpdir") + "/imgproc-save.png";
		assertTrue(ImgProc.saveImgFile(g, "png", out));
		assertTrue(new File(out).delete());
		assertFalse(ImgProc.saveImgFile(g, "png", out + "/in-a-file.png"));
		assertFalse(ImgProc.saveImgFile(g, "nosuchformat", out));

		// a red pixel: gray level, and its colour turned to green and to blue keeping hue saturation and intensity
		BufferedImage red = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		red.setRGB(0, 0, 0xc83232);
		assertEquals((int) (0.299 * 200 + 0.587 * 50 + 0.114 * 50), px(ImgProc.grayscale(red))[0]);
		assertEquals(0x32c832, ImgProc.colorChannel(red, 120).getRGB(0, 0) & 0xffffff);
		assertEquals(0x3232c8, ImgProc.colorChannel(red, 240).getRGB(0, 0) & 0xffffff);
		assertEquals(0x3232c8, ImgProc.convertBGR2RGB(red).getRGB(0, 0) & 0xffffff);

		// DicomImage: each operation works from the kept original, restore brings it back
		DicomImage di = new DicomImage(g, null, "x.dcm");
		di.invert();
		assertArrayEquals(new int[] { 245, 235, 225, 215, 205, 195, 185, 175, 165 }, px(di.getBi()));
		assertArrayEquals(px(g), px(di.getBiBack()));
		// histogram equalization works from the kept original, all 9 levels spread over 0..255
		di.histoEqual();
		assertArrayEquals(new int[] { 28, 56, 85, 113, 141, 170, 198, 226, 255 }, px(di.getBi()));
		assertTrue(di.restore());
		assertArrayEquals(px(g), px(di.getBi()));
		assertNull(di.getBiBack());
		// restore without a backup keeps the image and takes a backup
		assertFalse(di.restore());
		assertArrayEquals(px(g), px(di.getBiBack()));
	}
}
