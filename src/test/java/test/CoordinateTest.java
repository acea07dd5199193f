package test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import elbelor.geom.Coordinate;
import elbelor.geom.Pt;

import org.junit.jupiter.api.Test;

/** G1: image to screen and back. */
class CoordinateTest {

	/**
	 * A 200x120 image shown turned by 90 degrees steps (the viewport then holds the turned image), fitted, zoomed and
	 * panned in a 400x300 view: each image point lands where the turned image shows it, and comes back exactly.
	 */
	@Test
	void imageToScreenAndBackAtEachRotation() {
		final double W = 200, H = 120;
		double[][] pts = { { 0, 0 }, { 30, 40 }, { W, H }, { 150, 7 } };
		for (int rot = -2; rot <= 1; rot++) {
			// Java's remainder keeps the sign (-1 % 2 is -1), so odd turns are tested with != 0,
			// not == 1.
			boolean turned = rot % 2 != 0;
			Coordinate c = new Coordinate();
			c.setDest(400, 300);
			c.setSorc(turned ? H : W, turned ? W : H, true);
			// Unturned: min(400/200, 300/120) = 2. Turned, the source is 120x200: min(400/120,
			// 300/200) = 1.5.
			assertEquals(turned ? 300 / W : 400 / W, c.getZoomRate(), 1e-9, "fit");
			// The checks scale by 1.7 alone, so zoom sets the rate rather than multiplying the fit
			// rate.
			c.zoom(1.7);
			c.pan(13, -7);
			for (double[] p : pts) {
				// where the turned image holds the point (x, y) of the image
				double u = rot == 0 ? p[0] : rot == 1 ? H - p[1] : rot == -1 ? p[1] : W - p[0];
				double v = rot == 0 ? p[1] : rot == 1 ? p[0] : rot == -1 ? W - p[0] : H - p[1];
				Pt d = c.src2dst(p[0], p[1], rot);
				assertEquals((u - c.getVwpX()) * 1.7, d.x, 1e-9, "screen x, rotation " + rot);
				assertEquals((v - c.getVwpY()) * 1.7, d.y, 1e-9, "screen y, rotation " + rot);
				Pt s = c.dst2src(d.x, d.y, rot);
				assertEquals(p[0], s.x, 1e-9, "back x, rotation " + rot);
				assertEquals(p[1], s.y, 1e-9, "back y, rotation " + rot);
			}
		}
	}
}
