/*
 * Builds a resampled 3D volume from a series' DICOM slices and shows three orthogonal slices of it
 * in three child viewports. createMpr gathers the images, keeps only one image size, thins them if
 * the volume would be too large, and hands them to mprVtk to build the volume. setXpos, setYpos
 * and setZpos clamp an index, cut the slice from that volume, rotate it to match the target
 * child's rotation count and swap it into that child. The volume must exist before these setters
 * run, because they read the axis lengths from mprVtk. Spacing, resize and fit calls are passed on
 * to the children with an equal spacing on all three axes.
 */
package elbelor.vm;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.stream.Collectors;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Viewport;
import elbelor.dcm.DcmDataSet;
import elbelor.dcm.MprVtkLib;
import elbelor.etc.ProgressListener;
import elbelor.geom.Rc;
import elbelor.img.ImgProc;
import elbelor.vtk.vtk3DUtil;

import vtk.vtkImageData;

/**
 * MPR画像をxy, yz, 及び zx画像として保持する
 */
public class ViewportMpr extends Viewport {

	public enum MPRPLANE {
		XY, ZY, XZ, Undefined
	};

	/**
	 * Owns the volume and cuts every slice from it; release frees it.
	 */
	protected MprVtkLib mprVtk = new MprVtkLib();

	/**
	 * vpXy shows slices taken at zpos, vpYz slices at xpos, vpZx slices at ypos.
	 */
	protected Viewport vpXy = null;
	protected Viewport vpYz = null;
	protected Viewport vpZx = null;
	/**
	 * Placement rectangles on dest; each child's height is the rectangle height minus the caption
	 * band.
	 */
	protected Rc rcXy = null;
	protected Rc rcYz = null;
	protected Rc rcZx = null;

	/**
	 * Current slice indices, kept within 0 to length-1 of their axis by the setters.
	 */
	protected int xpos = 0;
	protected int ypos = 0;
	protected int zpos = 0;

	@Override
	public void updateFromDS(DcmDataSet ds) {
		super.updateFromDS(ds);
		// The resampled volume uses equal spacing on every axis, so each child gets
		// 1/resampleScale; a scale of 2.0 gives 0.5.
		double resampleScale = vtk3DUtil.getResampleScale(getPixelSpacingX(), getPixelSpacingY(), getSliceThickness());
		double pixelSpacing = 1.0 / resampleScale;
		if (getVpXy() != null) {
			// The child reads the data set first, then its spacing is overwritten, so the data
			// set's own spacing does not remain.
			getVpXy().updateFromDS(ds);
			getVpXy().setPixelSpacingX(pixelSpacing);
			getVpXy().setPixelSpacingY(pixelSpacing);
			getVpXy().setSliceThickness(pixelSpacing);
		}
		if (getVpYz() != null) {
			getVpYz().updateFromDS(ds);
			getVpYz().setPixelSpacingX(pixelSpacing);
			getVpYz().setPixelSpacingY(pixelSpacing);
			getVpYz().setSliceThickness(pixelSpacing);
		}
		if (getVpZx() != null) {
			getVpZx().updateFromDS(ds);
			getVpZx().setPixelSpacingX(pixelSpacing);
			getVpZx().setPixelSpacingY(pixelSpacing);
			getVpZx().setSliceThickness(pixelSpacing);
		}
	}

	@Override
	public void setCoordinateAnchor(int n) {
		// For this data flag the anchor is always 0, whatever n is.
		if (bIsMammous2Data) {
			super.setCoordinateAnchor(0);
		} else {
			super.setCoordinateAnchor(n);
		}
	}

	public Rc getRcXy() {
		return rcXy;
	}

	public Rc getRcYz() {
		return rcYz;
	}

	public Rc getRcZx() {
		return rcZx;
	}

	public Viewport getVpXy() {
		return vpXy;
	}

	public Viewport getVpYz() {
		return vpYz;
	}

	public Viewport getVpZx() {
		return vpZx;
	}

	public vtkImageData getVolume() {
		if (!mprVtk.hasVolume()) {
			return null;
		}
		return mprVtk.getVolume();
	}

	public DcmDataSet getDs() {
		if (smo == null || smo.getSis() == null) {
			log.trace("DcmDataSet is null. smo is null");
			return null;
		}
		return smo.getSis().getCenterDs();
	}

	public int getXlen() {
		return mprVtk.xlen();
	}

	public int getYlen() {
		return mprVtk.ylen();
	}

	public int getZlen() {
		return mprVtk.zlen();
	}

	public int getXpos() {
		return xpos;
	}

	public int getYpos() {
		return ypos;
	}

	public int getZpos() {
		return zpos;
	}

	//
	// Rc: dest上での配置位置
	public ViewportMpr(StudyModel smo, int vpn, int srn, Rc rcxy, Rc rcyz, Rc rczx) {
		// The parent gets a 1x1 destination; drawing happens in the three children.
		super(smo, 1.0, 1.0);
		this.smo = smo;
		this.vpn = vpn;
		this.srn = srn;

		this.rcXy = rcxy;
		this.rcYz = rcyz;
		this.rcZx = rczx;

		// The rectangles are dereferenced here, so the constructor needs all three to be non-null.
		vpXy = new Viewport(smo, rcXy.w, rcXy.h - LayoutCellCaption.getCaptionHeight());
		vpYz = new Viewport(smo, rcYz.w, rcYz.h - LayoutCellCaption.getCaptionHeight());
		vpZx = new Viewport(smo, rcZx.w, rcZx.h - LayoutCellCaption.getCaptionHeight());
	}

	@Override
	public void release() {
		clearVps();
		mprVtk.release();
	}

	private void clearVps() {
		if (vpXy != null) {
			vpXy.release();
		}
		if (vpYz != null) {
			vpYz.release();
		}
		if (vpZx != null) {
			vpZx.release();
		}
	}

	//
	// 配置領域の変更がある場合に呼び出される
	public void resetVpsByRcs(Rc rcxy, Rc rcyz, Rc rczx) {

		rcXy = rcxy;
		rcYz = rcyz;
		rcZx = rczx;

		// A null rectangle leaves that child as it was; an existing child is resized and a missing
		// one is created.
		if (rcXy != null) {
			if (vpXy != null) {
				vpXy.setDest(rcXy.w, rcXy.h - LayoutCellCaption.getCaptionHeight());
			} else {
				vpXy = new Viewport(smo, rcXy.w, rcXy.h - LayoutCellCaption.getCaptionHeight());
			}
		}
		if (rcYz != null) {
			if (vpYz != null) {
				vpYz.setDest(rcYz.w, rcYz.h - LayoutCellCaption.getCaptionHeight());
			} else {
				vpYz = new Viewport(smo, rcYz.w, rcYz.h - LayoutCellCaption.getCaptionHeight());
			}
		}
		if (rcZx != null) {
			if (vpZx != null) {
				vpZx.setDest(rcZx.w, rcZx.h - LayoutCellCaption.getCaptionHeight());
			} else {
				vpZx = new Viewport(smo, rcZx.w, rcZx.h - LayoutCellCaption.getCaptionHeight());
			}
		}
		// Cuts the slices again at the stored positions so new or resized children get images;
		// this needs a built volume.
		setZpos(zpos);
		setXpos(xpos);
		setYpos(ypos);
	}

	/**
	 * Passes the flag straight to the children and, unlike finalImpl_fit, leaves their spacing
	 * unchanged.
	 */
	@Override
	public void fit(boolean fitVertOnly) {
		if (vpXy != null) {
			vpXy.fit(fitVertOnly);
		}
		if (vpYz != null) {
			vpYz.fit(fitVertOnly);
		}
		if (vpZx != null) {
			vpZx.fit(fitVertOnly);
		}
	}

	public void createMpr(ProgressListener lsnr) {

		// Stops at the first step that fails; succeeded is sent only when all three steps pass.
		if (!createMpr_prepare(lsnr)) {
			return;
		}

		if (!mprVtk.createVolume(getSegKey().getType(), lsnr)) {
			return;
		}

		if (!createMpr_postprocess(lsnr)) {
			return;
		}

		if (lsnr != null) {
			lsnr.succeeded(this);
		}
	}

	protected boolean createMpr_prepare(ProgressListener lsnr) {
		List<DicomImage> dcmImgs = smo.getSis().getDcmImgs(srn, getSegKey().getType());
		if (dcmImgs.isEmpty()) {
			if (lsnr != null) {
				lsnr.failed("image is empty");
			}
			return false;
		}

		this.dcmImages = dcmImgs;

		// drop中間画像
		// 幅、高さを抜き出して、その横と縦を数える
		// 横x高さx枚数が大きすぎるならば、間引く
		double w = 0;
		double h = 0;
		double n = 0;
		for (DicomImage dcmImg : dcmImgs) {
			if (w == dcmImg.getBi().getWidth() && h == dcmImg.getBi().getHeight()) {
				if (n > 2) { // 過去のデータを見る。合計3枚程度が上限
					break;
				}
				n++;
			}
			w = dcmImg.getBi().getWidth();
			h = dcmImg.getBi().getHeight();
		}

		// 中間にあるものを抜き出す。
		final double constw = w;
		final double consth = h;
		// Images of any other size are dropped from the volume.
		dcmImgs = dcmImgs.stream()
				.filter(dcmImg -> dcmImg.getBi().getWidth() == constw && (dcmImg.getBi().getHeight() == consth))
				.collect(Collectors.toList());

		// The voxel count is computed as a double so it cannot overflow int; 512x512x10000 is
		// about 2.6e9, above Integer.MAX_VALUE.
		double size = w * h * dcmImgs.size();
		if (size > Integer.MAX_VALUE) {
			log.warn("volume size is too big");
			// 間引きを発生させる。

			int[] index = { 0 };
			dcmImgs = dcmImgs.stream().filter(c -> (index[0]++ % 2) == 0).collect(Collectors.toList());
			// Doubling the thickness keeps the volume's z extent after half the slices are
			// removed.
			setSliceThickness(getSliceThickness() * 2.0);
		}

		mprVtk.setSliceImages(dcmImgs);
		mprVtk.setAspect(pxlspc_x, pxlspc_y, thickness);
		return true;
	}

	/**
	 * Hook for subclasses; here it always succeeds.
	 */
	protected boolean createMpr_postprocess(ProgressListener lsnr) {
		return true;
	}

	public void setXpos(int pos) {
		// Clamps the index, so with xlen 256 a pos of 300 becomes 255 and -5 becomes 0.
		int xlen = mprVtk.xlen();
		xpos = pos;
		if (xpos < 0) {
			xpos = 0;
		} else if (xpos > xlen - 1) {
			xpos = xlen - 1;
		}
		BufferedImage bi = mprVtk.x2yz(xpos);

		// -1 rotates counter-clockwise, 1 clockwise, 0 leaves the slice as is, and any other count
		// rotates it 180 degrees.
		switch (vpYz.getRotate90Count()) {
		case -1:
			bi = ImgProc.rotate_90ccw(bi);
			break;
		case 0:
			break;
		case 1:
			bi = ImgProc.rotate_90cw(bi);
			break;
		default:
			bi = ImgProc.rotate_180(bi);
		}

		// Wraps the slice with the volume's data set and replaces the child's current image.
		vpYz.changeDcmImage(new DicomImage(bi, mprVtk.getDs(), null));
	}

	public void setYpos(int pos) {
		int ylen = mprVtk.ylen();
		ypos = pos;
		if (ypos < 0) {
			ypos = 0;
		} else if (ypos > ylen - 1) {
			ypos = ylen - 1;
		}
		BufferedImage bi = mprVtk.y2zx(ypos);

		// Rotates the ZX slice with the same mapping as the other two setters, using vpZx's count.
		switch (vpZx.getRotate90Count()) {
		case -1:
			bi = ImgProc.rotate_90ccw(bi);
			break;
		case 0:
			break;
		case 1:
			bi = ImgProc.rotate_90cw(bi);
			break;
		default:
			bi = ImgProc.rotate_180(bi);
		}
		vpZx.changeDcmImage(new DicomImage(bi, mprVtk.getDs(), null));
	}

	public void setZpos(int pos) {
		int zlen = mprVtk.zlen();
		zpos = pos;
		if (zpos < 0) {
			zpos = 0;
		} else if (zpos > zlen - 1) {
			zpos = zlen - 1;
		}
		BufferedImage bi = mprVtk.z2xy(zpos);
		// Rotates the XY slice with the same mapping, using vpXy's count.
		switch (vpXy.getRotate90Count()) {
		case -1:
			bi = ImgProc.rotate_90ccw(bi);
			break;
		case 0:
			break;
		case 1:
			bi = ImgProc.rotate_90cw(bi);
			break;
		default:
			bi = ImgProc.rotate_180(bi);
		}
		vpXy.changeDcmImage(new DicomImage(bi, mprVtk.getDs(), null));
	}

	@Override
	public void finalImpl_release() {
		// Same cleanup as release: children first, then the volume.
		clearVps();
		mprVtk.release();
	}

	@Override
	public void finalImpl_resize(double w, double h, boolean fit) {
		// Each child is sized from its stored rectangle minus the caption, and the fitVertOnly
		// field is used.
		double CAPTION_HEIGHT = LayoutCellCaption.getCaptionHeight();
		double pixelSpacing = 1.0 / vtk3DUtil.getResampleScale(super.getPixelSpacingX(), super.getPixelSpacingY(), super.getSliceThickness());

		if (vpXy != null && rcXy != null) {
			vpXy.setPixelSpacingX(pixelSpacing);
			vpXy.setPixelSpacingY(pixelSpacing);
			vpXy.setSliceThickness(pixelSpacing);
			vpXy.resize(rcXy.w, rcXy.h - CAPTION_HEIGHT, fit, fitVertOnly);
		}
		if (vpYz != null && rcYz != null) {
			vpYz.setPixelSpacingX(pixelSpacing);
			vpYz.setPixelSpacingY(pixelSpacing);
			vpYz.setSliceThickness(pixelSpacing);
			vpYz.resize(rcYz.w, rcYz.h - CAPTION_HEIGHT, fit, fitVertOnly);
		}
		if (vpZx != null && rcZx != null) {
			vpZx.setPixelSpacingX(pixelSpacing);
			vpZx.setPixelSpacingY(pixelSpacing);
			vpZx.setSliceThickness(pixelSpacing);
			vpZx.resize(rcZx.w, rcZx.h - CAPTION_HEIGHT, fit, fitVertOnly);
		}
	}

	@Override
	public void finalImpl_fit() {
		log.trace("ViewportMpr.finalImpl_fit");
		// The spacing is set again before fitting so each child's fit uses the resampled spacing.
		double pixelSpacing = 1.0 / vtk3DUtil.getResampleScale(super.getPixelSpacingX(), super.getPixelSpacingY(), super.getSliceThickness());
		if (vpXy != null) {
			vpXy.setPixelSpacingX(pixelSpacing);
			vpXy.setPixelSpacingY(pixelSpacing);
			vpXy.setSliceThickness(pixelSpacing);
			vpXy.fit(fitVertOnly);
		}
		if (vpYz != null) {
			vpYz.setPixelSpacingX(pixelSpacing);
			vpYz.setPixelSpacingY(pixelSpacing);
			vpYz.setSliceThickness(pixelSpacing);
			vpYz.fit(fitVertOnly);
		}
		if (vpZx != null) {
			vpZx.setPixelSpacingX(pixelSpacing);
			vpZx.setPixelSpacingY(pixelSpacing);
			vpZx.setSliceThickness(pixelSpacing);
			vpZx.fit(fitVertOnly);
		}
	}
}
