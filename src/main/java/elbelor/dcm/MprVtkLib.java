/*
 * Builds a 3D VTK volume from a list of DICOM slice images and cuts axial, ZY and XZ planar slices
 * from it as BufferedImages. Callers load slices with setSliceImages or addSliceImage, set voxel
 * spacing with setAspect, then call createVolume before any slicing. createVolume copies each
 * slice's pixels into one VTK scalar array, may apply a median filter, and records the slice
 * extents that xlen, ylen and zlen report. The volume is held in a field shared by every method
 * until release deletes it.
 */
package elbelor.dcm;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.etc.ProgressListener;
import elbelor.img.ImgProc;
import elbelor.vm.ViewportMpr;
import elbelor.vtk.vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkImageData;
import vtk.vtkImageMedian3D;
import vtk.vtkIntArray;
import vtk.vtkMatrix4x4;
import vtk.vtkPointData;
import vtk.vtkUnsignedCharArray;

public class MprVtkLib {
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * Declared but not read by any method here.
	 */
	final static int VTK_LINEAR_INTERPOLATION = 1;

	protected vtkImageData volume = null;
	protected double pixelspacingX = 1.0;
	protected double pixelspacingY = 1.0;
	protected double sliceThickness = 1.0;
	/**
	 * Extents of the sliced images along x, y and z; they stay 1 until createVolume measures real
	 * slices.
	 */
	protected int[] imgExt = { 1, 1, 1 };
	protected boolean bApplyMedianToVolume = false;
	protected List<DicomImage> dcmImgs = new ArrayList<>();

	/**
	 * Frees the native VTK volume and nulls the field so hasVolume reports false afterwards.
	 */
	public void release() {
		if(null != volume) {
			volume.Delete(); volume = null;
		}
	}
	public void setAspect(double pxlspcx, double pxlspcy, double thickness) {
		pixelspacingX = pxlspcx;
		pixelspacingY = pxlspcy;
		sliceThickness = thickness;
	}
	/** 
	 * Axial 축상 이미지를 생성함 
	 * @param z  z축 위치
	 * @return XY 평면 슬라이스 이미지
	 */
	public BufferedImage z2xy(int z) {
		// Slices with view position Undefined whatever type createVolume was given; volume must
		// already exist.
		vtkMatrix4x4 m = vtk3DUtil.CreateSliceMatrix(Enums.MGViewPosition.Undefined, ViewportMpr.MPRPLANE.XY, z, volume);
		vtkImageData slicedata = vtk3DUtil.sliceImage(volume, m);
		BufferedImage slice = vtk3DUtil.vtkImageData2BufferedImage(slicedata, volume);
		return slice;
	}
	/**
	 * ZY 평면 슬라이스 이미지를 생성함
	 * @param x x축 slice 위치
	 * @return ZY 평면 슬라이스 이미지
	 */
	public BufferedImage x2yz(int x) {
		vtkMatrix4x4 m = vtk3DUtil.CreateSliceMatrix(Enums.MGViewPosition.Undefined, ViewportMpr.MPRPLANE.ZY, x, volume);
		vtkImageData slicedata = vtk3DUtil.sliceImage(volume, m);
		BufferedImage slice = vtk3DUtil.vtkImageData2BufferedImage(slicedata, volume);
		return slice;
	}
	/**
	 * XZ 평면 슬라이스 이미지를 생성함
	 * @param y y축 slice 위치
	 * @return XZ 평면 슬라이스 이미지
	 */
	public BufferedImage y2zx(int y) {
		vtkMatrix4x4 m = vtk3DUtil.CreateSliceMatrix(Enums.MGViewPosition.Undefined, ViewportMpr.MPRPLANE.XZ, y, volume);
		vtkImageData slicedata = vtk3DUtil.sliceImage(volume, m);
		BufferedImage slice = vtk3DUtil.vtkImageData2BufferedImage(slicedata, volume);
		return slice;
	}
	/**
	 * x축 길이
	 */
	public int xlen() {
		return imgExt[0];
	}
	/**
	 * y축 길이
	 */
	public int ylen() {
		return imgExt[1];
	}
	/**
	 * z축 길이 
	 */
	public int zlen() {
		return imgExt[2];
	}
	public boolean hasVolume() {
		if(null != volume) return true;		
		return false;
	}
	
	/**
	 * Replaces the stored slices with a copy of the given list's elements, so later changes to the
	 * caller's list are not seen.
	 */
	public void setSliceImages(List<DicomImage> dcmImgs) {
		this.dcmImgs.clear();
		for(DicomImage dcmImg: dcmImgs) {
			this.dcmImgs.add(dcmImg);
		}
	}
	public void addSliceImage(DicomImage dcmImg) {
		dcmImgs.add(dcmImg);
	}
	
	public vtkImageData getVolume() {
		if(!hasVolume()) return null;
		return volume;
	}
	public DcmDataSet getDs() {
		if(dcmImgs.isEmpty() || !hasVolume()) return null;
		
		int size = dcmImgs.size();
		// Picks the middle slice, e.g. size 5 gives index 2 and size 1 gives index 0; the clamps
		// keep the index in range.
		int nMid = Math.min(size-1, Math.max(0, size/2));
		
		DicomImage dcmImg = dcmImgs.get(nMid);
		if(dcmImg == null) return null;
		
		return dcmImg.getDs();
	}
	/** 메디안 필터를 vtk 볼륨에 적용 */
	private static vtkImageData applyVtkImageMedian3D(
			vtkImageData vol
			, int[] kernalSize3D )
	{
		// Returns null when the volume is null or the kernel does not have exactly three sizes.
		if(null==vol) return null;
		if(kernalSize3D.length != 3) return null;
		
		vtkImageMedian3D vtkMed = new vtkImageMedian3D();
		vtkMed.SetInputData(vol);
		vtkMed.SetKernelSize(kernalSize3D[0],kernalSize3D[1],kernalSize3D[2]);
		vtkMed.Update();
		// The filter output replaces the input reference; the caller must delete the old volume
		// itself.
		vol = (vtkImageData)vtkMed.GetOutput();
		vtkMed.Delete();
		return vol;
	}
	
	/**
	 * Volume 생성 함수 
	 */
	public boolean createVolume(Enums.MGViewPosition type, ProgressListener lsnr) {
		// Reverses the stored list in place, so slice order is flipped for getDs and for any later
		// call.
		Collections.reverse(dcmImgs);
		int w = dcmImgs.get(0).getBi().getWidth();
		int h = dcmImgs.get(0).getBi().getHeight();
		int d = dcmImgs.size();
		// Computed in double so the product itself cannot overflow int, e.g. 512*512*9000 =
		// 2,359,296,000 exceeds Integer.MAX_VALUE and is rejected; after this check the int
		// products below stay in range.
		double size = (double) w * h * d;

		if (size > Integer.MAX_VALUE) {
			log.warn("volume size is too big");
			if( lsnr != null) lsnr.failed("volume size is too big");
			return false;
		}

		if( lsnr != null) lsnr.beg();
		
		volume = new vtkImageData();
		int imgNum = 0;
		int numChn = dcmImgs.get(0).getBi().getRaster().getNumBands();
		volume.SetDimensions(w, h, d);
		volume.SetSpacing(pixelspacingX,pixelspacingY,sliceThickness);
		vtkPointData pointData = volume.GetPointData();
		// Colour slices become one packed RGB int per voxel; single-band slices become one
		// unsigned byte per voxel. Other band counts leave the volume without scalars.
		if (numChn >= 3) { // color
			long ms_beg = System.currentTimeMillis();
			// 모든슬라이스에 대한 벡터 어레이 목록 추가 
			vtkIntArray va = new vtkIntArray();
			va.Resize(w * h * d);
			// 하나의 슬라이스에 대한 어레이 
			vtkIntArray vaImg = new vtkIntArray();
			for (DicomImage dcmImg : dcmImgs) {
				BufferedImage biConv = ImgProc.convert(dcmImg.getBi(), BufferedImage.TYPE_INT_RGB);
				int[] ai = ((DataBufferInt) biConv.getRaster().getDataBuffer()).getData();
				vaImg.SetJavaArray(ai);
				// 모든 슬라이스 array 에 슬라이스 어레이 내용을 복사 
				// Description: Insert tuples from a data array 
				//  into this data array using the indice specified.
				va.InsertTuples(imgNum * w * h, w*h, 0, vaImg);
				ai = null;

				if(imgNum % 100==0) System.gc();

				++imgNum;
				// Reports progress as the fraction of slices copied, reaching 1.0 after the last
				// slice.
				if( lsnr != null) lsnr.run( (double)imgNum / (double)d);
			}
			vaImg.Delete();
			pointData.SetScalars(va);
			
			va.Delete();
			
			double sec_elps = (System.currentTimeMillis() - ms_beg)/1000.0;
			log.trace("MprVtkImpl.createVolume takes " 
					+ sec_elps 
					+ " sec. slice size = " + dcmImgs.size());
		} 
		else if (numChn == 1) {
			vtkUnsignedCharArray va = new vtkUnsignedCharArray();
			va.Resize(w * h * d);
			vtkUnsignedCharArray vaImg = new vtkUnsignedCharArray();
			for (DicomImage dcmImg : dcmImgs) {
				BufferedImage biConv = null;
				// Already-gray 8-bit images are used directly, avoiding a conversion copy.
				if (dcmImg.getBi().getType() == BufferedImage.TYPE_BYTE_GRAY)
					biConv = dcmImg.getBi();
				else
					biConv = ImgProc.convert(dcmImg.getBi(), BufferedImage.TYPE_BYTE_GRAY);

				byte[] ab = ((DataBufferByte) biConv.getRaster().getDataBuffer()).getData();
				vaImg.SetJavaArray(ab);
				va.InsertTuples(imgNum * w * h, w*h, 0, vaImg);
				ab = null;
				if(imgNum%100==0) System.gc();

				++imgNum;
				if( lsnr != null) lsnr.run( (double)imgNum / (double)d);
			}
			vaImg.Delete();
			pointData.SetScalars(va);
			va.Delete();
		}
		System.gc();

		if(bApplyMedianToVolume) {
			log.trace("MprVtkImpl.createVolume(): Apply median filter to all MPR volume!");
			vtkImageData unfiltered = volume;
			// Kernel 3 by 1 by 3 smooths across x and z (between slices) but not along y.
			volume = applyVtkImageMedian3D( volume, new int[]{3,1,3} );
			// The unfiltered volume is deleted only when the filter produced a new object.
			if(unfiltered != volume) unfiltered.Delete();
		}
		
		vtkMatrix4x4 m = vtk3DUtil.CreateSliceMatrix(type, ViewportMpr.MPRPLANE.XY, 0, volume);
		BufferedImage slice = vtk3DUtil.vtkImageData2BufferedImage(vtk3DUtil.sliceImage(volume, m), volume);
		// Width and height of an XY slice at position 0 give the x and y extents.
		if(null != slice) { imgExt[0] = slice.getWidth(); imgExt[1] = slice.getHeight(); }
		
		vtkMatrix4x4 m1 = vtk3DUtil.CreateSliceMatrix(type, ViewportMpr.MPRPLANE.XZ, 0, volume);
		BufferedImage slice1 = vtk3DUtil.vtkImageData2BufferedImage(vtk3DUtil.sliceImage(volume, m1), volume);
		// Height of an XZ slice gives the z extent, which reflects the sliced image rather than
		// the slice count.
		if(null != slice1) { imgExt[2] = slice1.getHeight(); }
		int[] dim = volume.GetDimensions();
		double[] bound = volume.GetBounds();
		log.trace("MprVtkImple.createVolume() : the volume creation is complete!!!" + " w:" + dim[0] + " h:" + dim[1] + " d:" + dim[2]);
		log.trace(String.format("volume bound : %.1f, %.1f,  %.1f, %.1f,  %.1f, %.1f",bound[0],bound[1],bound[2],bound[3],bound[4],bound[5]));
		pointData.Delete();
		return true;
	}

}
