package test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Rectangle2D;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.ImageView;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Viewport;

import org.junit.jupiter.api.Test;

/** V1: a viewport with a stack of images shown in an ImageView. */
class ViewportTest {

	@Test
	void stepsZoomsPansRotatesAndAdjusts() throws Exception {
		Synth.startFx();
		// three 200x100 slices, gray level 40, 120, 200; pixel spacing 0.25 mm x 0.5 mm, 3 mm thick
		List<DicomImage> imgs = new ArrayList<>();
		for (int n = 0; n < 3; n++) {
			int level = 40 + 80 * n;
			imgs.add(Synth.dicomImage(Synth.gray(200, 100, (x, y) -> level),
					Synth.dataSet(0x00280030, "0.25\\0.5", 0x00180050, "3", 0x00080018, "1.2.3." + n)));
		}
		Viewport vp = new Viewport(null, 400, 400);
		vp.addDcmImgs(imgs);
		assertEquals(3, vp.getImgCnt());
		assertEquals(0.5, vp.getPixelSpacingX(), "PixelSpacing lists the row (vertical) spacing first");
		assertEquals(0.25, vp.getPixelSpacingY());
		assertEquals(3.0, vp.getSliceThickness());
		// 400 / 200 = 2, and the 100 rows become 200, which fits in 400.
		assertEquals(2.0, vp.getZoomRate(), 1e-9, "fitted to the 400 wide view");

		Synth.fx(() -> {
			ImageView iv = new ImageView();
			vp.firstImg(iv);
			assertEquals(40, level(iv));
			assertTrue(vp.nextImg(iv));
			assertEquals(120, level(iv));
			vp.lastImg(iv);
			assertEquals(200, level(iv));
			assertFalse(vp.nextImg(iv));
			assertTrue(vp.prevImg(iv));
			assertEquals(120, level(iv));

			// zoom by the mouse wheel delta, then drag 40 px to the right: the image shows 20 source pixels further left
			vp.zoom(Math.log(2) / Math.log(1.001));
			assertEquals(4.0, vp.getZoomRate(), 1e-9);
			double vx = vp.getVwpX();
			vp.click(100, 100);
			vp.pan(140, 100);
			// At zoom 4, a 40 px drag is 40 / 4 = 10 source pixels.
			assertEquals(vx - 10, vp.getVwpX(), 1e-9);
			vp.setBrightness(0.3);
			vp.setContrast(-2);
			vp.setVp(iv);
			// 400 view pixels / zoom 4 = 100 source pixels on each side.
			assertEquals(new Rectangle2D(vp.getVwpX(), vp.getVwpY(), 100, 100), iv.getViewport());
			ColorAdjust ca = (ColorAdjust) iv.getEffect();
			assertEquals(0.3, ca.getBrightness(), 1e-9);
			// The -2 given is held to -1, the low end of the ColorAdjust contrast range.
			assertEquals(-1.0, ca.getContrast(), 1e-9);

			// turning turns every slice and fits the turned image again
			vp.rotateCW();
			vp.setImg(iv);
			assertEquals(1, vp.getRotate90Count());
			// 200x100 turned a quarter is 100x200. The fit is now by height: 400 / 200 = 2.
			assertEquals(100.0, iv.getImage().getWidth());
			assertEquals(200.0, vp.getImgFirst().getBi().getHeight());
			assertEquals(2.0, vp.getZoomRate(), 1e-9);
			return null;
		});
	}

	private static int level(ImageView iv) {
		// The image is gray, so the blue byte at (5, 5) equals the level.
		return iv.getImage().getPixelReader().getArgb(5, 5) & 0xff;
	}
}
