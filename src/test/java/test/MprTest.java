package test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import elbelor.cmn.Enums;
import elbelor.geom.Rc;
import elbelor.vm.SeriesImageModel;
import elbelor.vm.StudyModel;
import elbelor.vm.ViewportMpr;

import org.junit.jupiter.api.Test;

import vtk.vtkNativeLibrary;

/** V2: MPR volume from a stack of slices and its three orthogonal slices. */
class MprTest {

	/** value of the synthetic volume at voxel (x, y) of slice z */
	static int voxel(int x, int y, int z) {
		// Stays within one byte: the largest voxel, (7, 5, 3), is 140 + 25 + 90 = 255. Being
		// linear in z, a value halfway between two slices is exactly their mean.
		return 20 * x + 5 * y + 30 * z;
	}

	/** series 1 of a study: 4 slices of 8x6 pixels, 0.5 mm pixels, 2 mm apart */
	static StudyModel study() {
		StudyModel smo = new StudyModel();
		for (int z = 0; z < 4; z++) {
			final int slice = z;
			SeriesImageModel si = new SeriesImageModel("1.2", "1.2.1", "1.2.1." + z, 1, z + 1, Enums.MGViewPosition.Undefined, null);
			si.setDcmImg(Synth.gray(8, 6, (x, y) -> voxel(x, y, slice)),
					Synth.dataSet(0x00280030, "0.5\\0.5", 0x00180050, "2", 0x00080018, "1.2.1." + z), null);
			smo.getSis().add(si);
		}
		return smo;
	}

	@Test
	void volumeGivesTheThreeSlicesAtTheirPositions() {
		// The VTK native libraries must be loaded before any VTK object is made, so the test fails
		// here if they cannot load.
		assertTrue(vtkNativeLibrary.LoadAllNativeLibraries());
		StudyModel smo = study();
		Rc rc = new Rc(0, 0, 300, 300);
		ViewportMpr mvp = new ViewportMpr(smo, 0, 1, rc, rc, rc);
		mvp.updateFromDS(smo.getSis().getCenterDs());
		mvp.createMpr(null);
		assertEquals(1.0, mvp.getVpXy().getPixelSpacingX(), 1e-9, "isotropic: 3 / (0.5 + 0.5 + 2) mm");
		mvp.finalImpl_fit();
		assertEquals(1.0, mvp.getVpYz().getPixelSpacingY(), 1e-9);

		// 1 px per mm: 8 x 0.5 mm wide (0..3.5 mm), 6 x 0.5 mm high, 4 slices x 2 mm deep (0..6 mm)
		assertEquals(4, mvp.getXlen());
		assertEquals(3, mvp.getYlen());
		assertEquals(7, mvp.getZlen());

		// the volume runs from the last slice (z = 0 mm) to the first (z = 6 mm)
		mvp.setZpos(2);
		mvp.setXpos(1);
		mvp.setYpos(99);
		assertEquals(2, mvp.getYpos(), "clamped to the last row");
		BufferedImage xy = mvp.getVpXy().getImgCur().getBi();
		BufferedImage zy = mvp.getVpYz().getImgCur().getBi();
		BufferedImage xz = mvp.getVpZx().getImgCur().getBi();
		assertEquals("4x3 7x3 4x7", size(xy) + " " + size(zy) + " " + size(xz));
		// z 2 mm is slice index 2, and x and y 1 mm are pixel 2 at 0.5 mm per pixel: 40 + 10 + 60
		// = 110.
		assertEquals(voxel(2, 2, 2), level(xy, 1, 1), "XY at z 2 mm: slice 3 of 4");
		assertEquals(voxel(2, 4, 0), level(zy, 6, 2), "ZY at x 1 mm: last slice at z 6 mm");
		assertEquals(voxel(6, 4, 3), level(xz, 3, 0), "XZ at y 2 mm: first slice at z 0 mm");
		// z 3 mm lies halfway between the slices at 2 mm (index 2) and 4 mm (index 1): (80 + 50) /
		// 2 = 65.
		assertEquals((voxel(0, 4, 2) + voxel(0, 4, 1)) / 2, level(xz, 0, 3), "between two slices");
		mvp.setZpos(6);
		assertEquals(voxel(2, 2, 0), level(mvp.getVpXy().getImgCur().getBi(), 1, 1));
		assertEquals(4, mvp.getVpXy().getOrgW());
		mvp.release();
	}

	private static String size(BufferedImage bi) {
		return bi.getWidth() + "x" + bi.getHeight();
	}

	private static int level(BufferedImage bi, int x, int y) {
		// The low byte of the packed ARGB value is the blue component, which is the level on a
		// gray image.
		return bi.getRGB(x, y) & 0xff;
	}
}
