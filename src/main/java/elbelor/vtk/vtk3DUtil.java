/*
 * Static helpers that turn a view position and an MPR plane into VTK reslice matrices, plane names
 * and edge letters, cut 2D RGBA slices and colored mask overlays out of a volume, and convert the
 * results to AWT or JavaFX images. A typical path is getmgViewPosition on two header strings, then
 * CreateSliceMatrix or CreateMaskMatrix for a slice index, then sliceImage or sliceMask with that
 * matrix, then vtkImageData2BufferedImage or convert for display. getResampleScale links these
 * steps: slice indices and display resampling are both measured in units of the mean voxel
 * spacing. Further helpers build ruled surfaces, polydata stencils and a small capped mesh, and
 * read and write comma-separated points and bounds. The only shared state is the static logger.
 */
package elbelor.vtk;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Pos;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import elbelor.cmn.Enums;
import elbelor.cmn.Enums.MGViewPosition;
import elbelor.etc.TimeSpan;
import elbelor.geom.Pt;
import elbelor.util.EtcUtil;
import elbelor.vm.ViewportMpr.MPRPLANE;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkAlgorithmOutput;
import vtk.vtkAppendPolyData;
import vtk.vtkCellArray;
import vtk.vtkCleanPolyData;
import vtk.vtkCylinderSource;
import vtk.vtkDataArray;
import vtk.vtkImageData;
import vtk.vtkImageResample;
import vtk.vtkImageReslice;
import vtk.vtkImageResliceToColors;
import vtk.vtkImageStencil;
import vtk.vtkImageStencilData;
import vtk.vtkIntArray;
import vtk.vtkLine;
import vtk.vtkLookupTable;
import vtk.vtkMatrix4x4;
import vtk.vtkPNGWriter;
import vtk.vtkPointData;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataNormals;
import vtk.vtkPolyDataToImageStencil;
import vtk.vtkRuledSurfaceFilter;
import vtk.vtkSTLWriter;
import vtk.vtkTransform;
import vtk.vtkTransformFilter;
import vtk.vtkUnsignedCharArray;

public class vtk3DUtil {
	/**
	 * Shared by all static methods; most failure paths log here at trace or warn level before
	 * returning null.
	 */
	protected static Logger log = LoggerFactory.getLogger(vtk3DUtil.class);

	public static final Color TRANSPARENT_COLOR = Color.black;
	final static int VTK_LINEAR_INTERPOLATION = 1;

	/**
	 * VTK's scalar type id for unsigned char, passed to AllocateScalars in convert_abgr together
	 * with a component count of 4.
	 */
	public static final int VTK_UNSIGNED_CHAR = 3;

	public static String getPlaneName(Enums.MGViewPosition type, MPRPLANE plane) {

		// Any type other than Undefined, including null, uses this first table, in which XY is
		// labelled sagittal and ZY coronal.
		if (type != Enums.MGViewPosition.Undefined) {
			if (plane == MPRPLANE.XY)
				return "Sagittal(XY)";
			else if (plane == MPRPLANE.XZ)
				return "Axial(ZX)";
			else if (plane == MPRPLANE.ZY)
				return "Coronal(YZ)";
		}

		// Reached for Undefined, and also when a defined type's plane matched none of the three
		// cases above; a plane outside XY, XZ and ZY falls through to "Undefined".
		if (plane == MPRPLANE.XY)
			return "Axial(XY)";
		else if (plane == MPRPLANE.XZ)
			return "Coronal(ZX)";
		else if (plane == MPRPLANE.ZY)
			return "Sagittal(YZ)";

		return "Undefined";
		
	}
	
	//PatientOrientation, 상, 하, 좌, 우를 알려줌.
	public static String getAnatomicalMark(MGViewPosition type, MPRPLANE plane, Pos pos) {

		// Looks up one letter by type, then plane, then edge position. Only TOP_CENTER,
		// BOTTOM_CENTER, CENTER_LEFT and CENTER_RIGHT have letters. Any other Pos, an Undefined
		// type or an unmatched plane breaks out to the empty string at the end. Switching on a
		// null type, or on a null plane for the six listed types, throws NullPointerException.
		switch (type) {

		// Within each left/right pair (LCC/RCC, LMLO/RMLO, LAP/RAP), a plane's top and bottom
		// letters are the same and only the side letters may differ. For example, XY here gives P
		// on the left and A on the right, while RCC gives A and P.
		case LCC:

			switch (plane) {
			case XY:

				if (pos == Pos.TOP_CENTER)
					return "S";
				else if (pos == Pos.BOTTOM_CENTER)
					return "I";
				else if (pos == Pos.CENTER_LEFT)
					return "P";
				else if (pos == Pos.CENTER_RIGHT)
					return "A";
				
				break;

			case ZY:
				if (pos == Pos.TOP_CENTER)
					return "S";
				else if (pos == Pos.BOTTOM_CENTER)
					return "I";
				else if (pos == Pos.CENTER_LEFT)
					return "M";
				else if (pos == Pos.CENTER_RIGHT)
					return "L";
				
				break;
			case XZ:
				if (pos == Pos.TOP_CENTER)
					return "L";
				else if (pos == Pos.BOTTOM_CENTER)
					return "M";
				else if (pos == Pos.CENTER_LEFT)
					return "A";
				else if (pos == Pos.CENTER_RIGHT)
					return "P";
				
				break;
			default:
				break;
			} // plane inner switch
			// This break leaves the outer switch, so an unmatched position reaches the
			// empty-string return instead of falling into the RCC case.
			break;

		case RCC:
			switch (plane) {
			case XY:

				if (pos == Pos.TOP_CENTER)
					return "S";
				else if (pos == Pos.BOTTOM_CENTER)
					return "I";
				else if (pos == Pos.CENTER_LEFT)
					return "A";
				else if (pos == Pos.CENTER_RIGHT)
					return "P";
				
				break;

			case ZY:
				if (pos == Pos.TOP_CENTER)
					return "S";
				else if (pos == Pos.BOTTOM_CENTER)
					return "I";
				else if (pos == Pos.CENTER_LEFT)
					return "L";
				else if (pos == Pos.CENTER_RIGHT)
					return "M";
				
				break;
			case XZ:
				if (pos == Pos.TOP_CENTER)
					return "L";
				else if (pos == Pos.BOTTOM_CENTER)
					return "M";
				else if (pos == Pos.CENTER_LEFT)
					return "A";
				else if (pos == Pos.CENTER_RIGHT)
					return "P";
				
				break;
			default:
				break;
			} // plane inner switch
			break;

		case LMLO:

			switch (plane) {
			case XY:

				if (pos == Pos.TOP_CENTER)
					return "M";
				else if (pos == Pos.BOTTOM_CENTER)
					return "L";
				else if (pos == Pos.CENTER_LEFT)
					return "P";
				else if (pos == Pos.CENTER_RIGHT)
					return "A";
				
				break;

			case ZY:
				if (pos == Pos.TOP_CENTER)
					return "M";
				else if (pos == Pos.BOTTOM_CENTER)
					return "L";
				else if (pos == Pos.CENTER_LEFT)
					return "I";
				else if (pos == Pos.CENTER_RIGHT)
					return "S";
				
				break;
			case XZ:
				if (pos == Pos.TOP_CENTER)
					return "S";
				else if (pos == Pos.BOTTOM_CENTER)
					return "I";
				else if (pos == Pos.CENTER_LEFT)
					return "P";
				else if (pos == Pos.CENTER_RIGHT)
					return "A";
				
				break;
			default:
				break;
			} // plane inner switch
			break;

		case RMLO:

			switch (plane) {
			case XY:

				if (pos == Pos.TOP_CENTER)
					return "M";
				else if (pos == Pos.BOTTOM_CENTER)
					return "L";
				else if (pos == Pos.CENTER_LEFT)
					return "A";
				else if (pos == Pos.CENTER_RIGHT)
					return "P";
				
				break;

			case ZY:
				if (pos == Pos.TOP_CENTER)
					return "M";
				else if (pos == Pos.BOTTOM_CENTER)
					return "L";
				else if (pos == Pos.CENTER_LEFT)
					return "I";
				else if (pos == Pos.CENTER_RIGHT)
					return "S";
				
				break;
			case XZ:
				if (pos == Pos.TOP_CENTER)
					return "S";
				else if (pos == Pos.BOTTOM_CENTER)
					return "I";
				else if (pos == Pos.CENTER_LEFT)
					return "A";
				else if (pos == Pos.CENTER_RIGHT)
					return "P";
				
				break;
			default:
				break;
			} // plane inner switch
			break;

		case LAP:

			switch (plane) {
			case XY:

				if (pos == Pos.TOP_CENTER)
					return "P";
				else if (pos == Pos.BOTTOM_CENTER)
					return "A";
				else if (pos == Pos.CENTER_LEFT)
					return "M";
				else if (pos == Pos.CENTER_RIGHT)
					return "L";
				
				break;

			case ZY:
				if (pos == Pos.TOP_CENTER)
					return "P";
				else if (pos == Pos.BOTTOM_CENTER)
					return "A";
				else if (pos == Pos.CENTER_LEFT)
					return "S";
				else if (pos == Pos.CENTER_RIGHT)
					return "I";
				
				break;
			case XZ:
				if (pos == Pos.TOP_CENTER)
					return "S";
				else if (pos == Pos.BOTTOM_CENTER)
					return "I";
				else if (pos == Pos.CENTER_LEFT)
					return "M";
				else if (pos == Pos.CENTER_RIGHT)
					return "L";
				
				break;
			default:
				break;
			} // plane inner switch
			break;

		case RAP:

			switch (plane) {
			case XY:

				if (pos == Pos.TOP_CENTER)
					return "P";
				else if (pos == Pos.BOTTOM_CENTER)
					return "A";
				else if (pos == Pos.CENTER_LEFT)
					return "L";
				else if (pos == Pos.CENTER_RIGHT)
					return "M";
				
				break;

			case ZY:
				if (pos == Pos.TOP_CENTER)
					return "P";
				else if (pos == Pos.BOTTOM_CENTER)
					return "A";
				else if (pos == Pos.CENTER_LEFT)
					return "S";
				else if (pos == Pos.CENTER_RIGHT)
					return "I";
				
				break;
			case XZ:
				if (pos == Pos.TOP_CENTER)
					return "S";
				else if (pos == Pos.BOTTOM_CENTER)
					return "I";
				else if (pos == Pos.CENTER_LEFT)
					return "L";
				else if (pos == Pos.CENTER_RIGHT)
					return "M";
				
				break;
			default:
				break;
			} // plane inner switch
			break;

		}

		// Returned for Undefined or any other type, and for any position or plane that has no
		// letter.
		return "";
	}

	/**
	 * Builds the reslice axes for one slice. The rotation comes from getMetrix for the type and
	 * plane, and the translation column places the slice pos steps from the image origin along the
	 * plane's normal axis, one step being the mean voxel spacing. Returns null for a null image or
	 * an unknown plane. Each call returns a new matrix.
	 */
	public static vtkMatrix4x4 CreateSliceMatrix(MGViewPosition type, MPRPLANE plane, int pos,
			vtkImageData img) {
		
		if (img == null)
			return null;
		double[] spacing = img.GetSpacing();
		double[] origin = img.GetOrigin();
		// With spacing 0.1, 0.1, 0.1 the scale is 3 / 0.3 = 10, so pos 50 on XY puts the slice at
		// origin z + 5.
		double resampleScale = vtk3DUtil.getResampleScale(spacing[0], spacing[1], spacing[2]);
		// Only the normal-axis entry is replaced below; the two in-plane translation entries keep
		// the value 1, and the fourth element is never written into the matrix.
		double[] slicePosition = { 1, 1, 1, 1 };

		vtkMatrix4x4 returnMat = getMetrix(type, plane);
		if (returnMat == null)
			return null;

		switch (plane) {

		case XY:
			// pos is an int but resampleScale is a double, so the division is done in floating
			// point and fractional offsets are kept.
			slicePosition[2] = origin[2] + pos / resampleScale;
			break;
		case ZY:
			slicePosition[0] = origin[0] + pos / resampleScale;
			break;
		case XZ:
			slicePosition[1] = origin[1] + pos / resampleScale;
			break;
		default:
			return null;
		}

		// Column 3 of the reslice axes is the slice origin in world coordinates; rows 0 to 2 of
		// that column hold x, y and z.
		returnMat.SetElement(0, 3, slicePosition[0]);
		returnMat.SetElement(1, 3, slicePosition[1]);
		returnMat.SetElement(2, 3, slicePosition[2]);

		// Marks the matrix as changed, so a VTK filter already holding it re-executes on its next
		// update.
		returnMat.Modified();
		return returnMat;
	}

	/**
	 * Dispatches to one fixed rotation table per type. Undefined and any other value use the
	 * undefined table, so for XY, ZY or XZ the result is never null. A null type throws
	 * NullPointerException from the switch.
	 */
	protected static vtkMatrix4x4 getMetrix(MGViewPosition type, MPRPLANE plane) {
		switch (type) {
		case LCC:
			return (getMetrix_lcc(plane));
		case RCC:
			return (getMetrix_rcc(plane));
		case LMLO:
			return (getMetrix_lmlo(plane));
		case RMLO:
			return (getMetrix_rmlo(plane));
		case LAP:
			return (getMetrix_lap(plane));
		case RAP:
			return (getMetrix_rap(plane));
		default:
			return (getMetrix_undefined(plane));
		}
	}

	/**
	 * Each array is row-major for DeepCopy, and the reslice filter reads the first three columns
	 * as the output x axis, the output y axis and the slice normal. In this table XY keeps y but
	 * negates both x and the normal.
	 */
	protected static vtkMatrix4x4 getMetrix_rcc(MPRPLANE plane) {

		double[] xyElements = { 
				-1, 0, 0, 0, 
				0, 1, 0, 0, 
				0, 0, -1, 0,
				0, 0, 0, 1 };

		double[] zxElements = { 
				-1, 0, 0, 0, 
				0, 0, 1, 0, 
				0, 1, 0, 0,
				0, 0, 0, 1 };

		double[] yzElements = { 
				0, 0, -1, 0, 
				0, 1, 0, 0, 
				1, 0, 0, 0,
				0, 0, 0, 1 };

		// A fresh matrix is made on every call, so a caller can overwrite its translation column
		// without affecting other views.
		vtkMatrix4x4 returnMat = new vtkMatrix4x4();

		switch (plane) {
		case XY:
			returnMat.DeepCopy(xyElements);
			break;
		case ZY:
			returnMat.DeepCopy(yzElements);
			break;
		case XZ:
			returnMat.DeepCopy(zxElements);
			break;
		default:
			return null;
		}

		return returnMat;

	}

	/**
	 * XY is the identity. XZ gives the columns (1,0,0), (0,0,-1) and (0,1,0), so output x follows
	 * volume x, output y runs along negative z, and the normal is volume y.
	 */
	protected static vtkMatrix4x4 getMetrix_lcc(MPRPLANE plane) {

		double[] xyElements = { 
				1, 0, 0, 0, 
				0, 1, 0, 0, 
				0, 0, 1, 0,
				0, 0, 0, 1 };

		double[] zxElements = { 
				1, 0, 0, 0, 
				0, 0, 1, 0, 
				0, -1, 0, 0,
				0, 0, 0, 1 };

		double[] yzElements = { 
				0, 0, 1, 0, 
				0, 1, 0, 0, 
				-1, 0, 0, 0,
				0, 0, 0, 1 };

		vtkMatrix4x4 returnMat = new vtkMatrix4x4();

		switch (plane) {
		case XY:
			returnMat.DeepCopy(xyElements);
			break;
		case ZY:
			returnMat.DeepCopy(yzElements);
			break;
		case XZ:
			returnMat.DeepCopy(zxElements);
			break;
		default:
			return null;
		}

		return returnMat;

	}

	protected static vtkMatrix4x4 getMetrix_rmlo(MPRPLANE plane) {

		double[] xyElements = {
				-1, 0, 0, 0, 
				0, 1, 0, 0, 
				0, 0, 1, 0,
				0, 0, 0, 1 };
		
		double[] zxElements = {
				-1, 0, 0, 0, 
				0, 0, 1, 0, 
				0, 1, 0, 0,
				0, 0, 0, 1 };
		
		double[] yzElements = {
				0, 0, 1, 0, 
				0, 1, 0, 0, 
				-1, 0, 0, 0,
				0, 0, 0, 1 };

		vtkMatrix4x4 returnMat = new vtkMatrix4x4();

		switch (plane) {
		case XY:
			returnMat.DeepCopy(xyElements);
			break;
		case ZY:
			returnMat.DeepCopy(yzElements);
			break;
		case XZ:
			returnMat.DeepCopy(zxElements);
			break;
		default:
			return null;
		}

		return returnMat;

	}

	/**
	 * Compared with the undefined table, XZ here negates both output y and the normal: the columns
	 * are (1,0,0), (0,0,-1) and (0,-1,0).
	 */
	protected static vtkMatrix4x4 getMetrix_lmlo(MPRPLANE plane) {

		double[] xyElements = {
				1, 0, 0, 0, 
				0, 1, 0, 0, 
				0, 0, 1, 0,
				0, 0, 0, 1 };
		
		double[] zxElements = {
				1, 0, 0, 0, 
				0, 0, -1, 0, 
				0, -1, 0, 0,
				0, 0, 0, 1 };
		
		double[] yzElements = {
				0, 0, 1, 0, 
				0, 1, 0, 0, 
				1, 0, 0, 0,
				0, 0, 0, 1 };

		vtkMatrix4x4 returnMat = new vtkMatrix4x4();

		switch (plane) {
		case XY:
			returnMat.DeepCopy(xyElements);
			break;
		case ZY:
			returnMat.DeepCopy(yzElements);
			break;
		case XZ:
			returnMat.DeepCopy(zxElements);
			break;
		default:
			return null;
		}

		return returnMat;

	}

	protected static vtkMatrix4x4 getMetrix_rap(MPRPLANE plane) {
		
		double[] xyElements = {
				-1, 0, 0, 0, 
				0, 1, 0, 0, 
				0, 0, 1, 0,
				0, 0, 0, 1 };
		
		double[] zxElements = {
				-1, 0, 0, 0, 
				0, 0, 1, 0, 
				0, -1, 0, 0,
				0, 0, 0, 1 };
		
		double[] yzElements = {
				0, 0, 1, 0, 
				0, 1, 0, 0, 
				-1, 0, 0, 0,
				0, 0, 0, 1 };

		vtkMatrix4x4 returnMat = new vtkMatrix4x4();

		switch (plane) {
		case XY:
			returnMat.DeepCopy(xyElements);
			break;
		case ZY:
			returnMat.DeepCopy(yzElements);
			break;
		case XZ:
			returnMat.DeepCopy(zxElements);
			break;
		default:
			return null;
		}

		return returnMat;

	}

	/**
	 * All three planes hold the same values as getMetrix_undefined.
	 */
	protected static vtkMatrix4x4 getMetrix_lap(MPRPLANE plane) {
		
		double[] xyElements = {
				1, 0, 0, 0, 
				0, 1, 0, 0, 
				0, 0, 1, 0,
				0, 0, 0, 1 };
		
		double[] zxElements = {
				1, 0, 0, 0, 
				0, 0, 1, 0, 
				0, 1, 0, 0,
				0, 0, 0, 1 };
		
		double[] yzElements = {
				0, 0, -1, 0, 
				0, 1, 0, 0, 
				1, 0, 0, 0,
				0, 0, 0, 1 };

		vtkMatrix4x4 returnMat = new vtkMatrix4x4();

		switch (plane) {
		case XY:
			returnMat.DeepCopy(xyElements);
			break;
		case ZY:
			returnMat.DeepCopy(yzElements);
			break;
		case XZ:
			returnMat.DeepCopy(zxElements);
			break;
		default:
			return null;
		}

		return returnMat;

	}

	/**
	 * Used by both getMetrix and getMaskMetrix for Undefined and for any type without its own
	 * table. ZY gives the columns (0,0,1), (0,1,0) and (-1,0,0), so output x follows volume z and
	 * the normal runs along negative x.
	 */
	protected static vtkMatrix4x4 getMetrix_undefined(MPRPLANE plane) {

		double[] xyElements = {
				1, 0, 0, 0, 
				0, 1, 0, 0, 
				0, 0, 1, 0,
				0, 0, 0, 1 };
		
		double[] zxElements = {
				1, 0, 0, 0, 
				0, 0, 1, 0, 
				0, 1, 0, 0,
				0, 0, 0, 1 };
		
		double[] yzElements = {
				0, 0, -1, 0, 
				0, 1, 0, 0, 
				1, 0, 0, 0,
				0, 0, 0, 1 };

		vtkMatrix4x4 returnMat = new vtkMatrix4x4();

		switch (plane) {
		case XY:
			returnMat.DeepCopy(xyElements);
			break;
		case ZY:
			returnMat.DeepCopy(yzElements);
			break;
		case XZ:
			returnMat.DeepCopy(zxElements);
			break;
		default:
			return null;
		}

		return returnMat;

	}

	/**
	 * Uses the same steps and translation as CreateSliceMatrix, but takes its rotation from the
	 * mask tables. For RAP and LAP those tables match the image tables. For LCC, RCC, LMLO and
	 * RMLO exactly one plane differs in sign, so an image slice and a mask slice built from the
	 * same inputs can differ in orientation.
	 */
	public static vtkMatrix4x4 CreateMaskMatrix(MGViewPosition type, MPRPLANE plane, int pos, vtkImageData img) {
		if (img == null)
			return null;
		double[] spacing = img.GetSpacing();
		double[] origin = img.GetOrigin();

		double[] slicePosition = { 1, 1, 1, 1 };
		double resampleScale = vtk3DUtil.getResampleScale(spacing[0], spacing[1], spacing[2]);
		
		// 1. generate
		vtkMatrix4x4 returnMat = getMaskMetrix(type, plane);
		if (returnMat == null)
			return null;

		switch (plane) {

		case XY:
			slicePosition[2] = origin[2] + pos / resampleScale;
			break;
		case ZY:
			slicePosition[0] = origin[0] + pos / resampleScale;
			break;
		case XZ:
			slicePosition[1] = origin[1] + pos / resampleScale;
			break;
		default:
			return null;
		}
		
		
		returnMat.SetElement(0, 3, slicePosition[0]);
		returnMat.SetElement(1, 3, slicePosition[1]);
		returnMat.SetElement(2, 3, slicePosition[2]);

		
		returnMat.Modified();
		return returnMat;
	}

	/**
	 * Any type outside the six falls back to getMetrix_undefined, the same table the image path
	 * uses.
	 */
	protected static vtkMatrix4x4 getMaskMetrix(MGViewPosition type, MPRPLANE plane) {
		switch (type) {
		case LCC:
			return (getMaskMetrix_lcc(plane));
		case RCC:
			return (getMaskMetrix_rcc(plane));
		case LMLO:
			return (getMaskMetrix_lmlo(plane));
		case RMLO:
			return (getMaskMetrix_rmlo(plane));
		case LAP:
			return (getMaskMetrix_lap(plane));
		case RAP:
			return (getMaskMetrix_rap(plane));
		default:
			return (getMetrix_undefined(plane));
		}
	}

	/**
	 * Differs from getMetrix_rcc only in XY, where the normal stays +z instead of -z.
	 */
	protected static vtkMatrix4x4 getMaskMetrix_rcc(MPRPLANE plane) {
		double[] xyElements = {
				-1, 0, 0, 0, 
				0, 1, 0, 0, 
				0, 0, 1, 0,
				0, 0, 0, 1 };
		
		double[] zxElements = {
				-1, 0, 0, 0, 
				0, 0, 1, 0, 
				0, 1, 0, 0,
				0, 0, 0, 1 };
		
		double[] yzElements = {
				0, 0, -1, 0, 
				0, 1, 0, 0, 
				1, 0, 0, 0,
				0, 0, 0, 1 };

		vtkMatrix4x4 returnMat = new vtkMatrix4x4();

		switch (plane) {
		case XY:
			returnMat.DeepCopy(xyElements);
			break;
		case ZY:
			returnMat.DeepCopy(yzElements);
			break;
		case XZ:
			returnMat.DeepCopy(zxElements);
			break;
		default:
			return null;
		}

		return returnMat;

	}

	/**
	 * Differs from getMetrix_lcc only in ZY: the columns here are (0,0,1), (0,1,0), (-1,0,0),
	 * against (0,0,-1), (0,1,0), (1,0,0) there.
	 */
	protected static vtkMatrix4x4 getMaskMetrix_lcc(MPRPLANE plane) {
		
		double[] xyElements = {
				1, 0, 0, 0, 
				0, 1, 0, 0, 
				0, 0, 1, 0,
				0, 0, 0, 1 };
		
		double[] zxElements = {
				1, 0, 0, 0, 
				0, 0, 1, 0, 
				0, -1, 0, 0,
				0, 0, 0, 1 };
		
		double[] yzElements = {
				0, 0, -1, 0, 
				0, 1, 0, 0, 
				1, 0, 0, 0,
				0, 0, 0, 1 };

		vtkMatrix4x4 returnMat = new vtkMatrix4x4();

		switch (plane) {
		case XY:
			returnMat.DeepCopy(xyElements);
			break;
		case ZY:
			returnMat.DeepCopy(yzElements);
			break;
		case XZ:
			returnMat.DeepCopy(zxElements);
			break;
		default:
			return null;
		}

		return returnMat;


	}

	/**
	 * Differs from getMetrix_rmlo only in ZY, where the last row holds +1 in the x column instead
	 * of -1; this flips the output x axis.
	 */
	protected static vtkMatrix4x4 getMaskMetrix_rmlo(MPRPLANE plane) {
		
		double[] xyElements = {
				-1, 0, 0, 0, 
				0, 1, 0, 0, 
				0, 0, 1, 0,
				0, 0, 0, 1 };
		
		double[] zxElements = {
				-1, 0, 0, 0, 
				0, 0, 1, 0, 
				0, 1, 0, 0,
				0, 0, 0, 1 };
		
		double[] yzElements = {
				0, 0, 1, 0, 
				0, 1, 0, 0, 
				1, 0, 0, 0,
				0, 0, 0, 1 };

		vtkMatrix4x4 returnMat = new vtkMatrix4x4();

		switch (plane) {
		case XY:
			returnMat.DeepCopy(xyElements);
			break;
		case ZY:
			returnMat.DeepCopy(yzElements);
			break;
		case XZ:
			returnMat.DeepCopy(zxElements);
			break;
		default:
			return null;
		}

		return returnMat;
	}

	/**
	 * Differs from getMetrix_lmlo only in XZ, where the normal runs along +y instead of -y.
	 */
	protected static vtkMatrix4x4 getMaskMetrix_lmlo(MPRPLANE plane) {

		double[] xyElements = {
				1, 0, 0, 0, 
				0, 1, 0, 0, 
				0, 0, 1, 0,
				0, 0, 0, 1 };
		
		double[] zxElements = {
				1, 0, 0, 0, 
				0, 0, 1, 0, 
				0, -1, 0, 0,
				0, 0, 0, 1 };
		
		double[] yzElements = {
				0, 0, 1, 0, 
				0, 1, 0, 0, 
				1, 0, 0, 0,
				0, 0, 0, 1 };

		vtkMatrix4x4 returnMat = new vtkMatrix4x4();

		switch (plane) {
		case XY:
			returnMat.DeepCopy(xyElements);
			break;
		case ZY:
			returnMat.DeepCopy(yzElements);
			break;
		case XZ:
			returnMat.DeepCopy(zxElements);
			break;
		default:
			return null;
		}

		return returnMat;
	}

	/**
	 * Holds the same values as getMetrix_rap in all three planes, and the LAP mask table below
	 * likewise matches getMetrix_lap.
	 */
	protected static vtkMatrix4x4 getMaskMetrix_rap(MPRPLANE plane) {

		double[] xyElements = {
				-1, 0, 0, 0, 
				0, 1, 0, 0, 
				0, 0, 1, 0,
				0, 0, 0, 1 };
		
		double[] zxElements = {
				-1, 0, 0, 0, 
				0, 0, 1, 0, 
				0, -1, 0, 0,
				0, 0, 0, 1 };
		
		double[] yzElements = {
				0, 0, 1, 0, 
				0, 1, 0, 0, 
				-1, 0, 0, 0,
				0, 0, 0, 1 };

		vtkMatrix4x4 returnMat = new vtkMatrix4x4();

		switch (plane) {
		case XY:
			returnMat.DeepCopy(xyElements);
			break;
		case ZY:
			returnMat.DeepCopy(yzElements);
			break;
		case XZ:
			returnMat.DeepCopy(zxElements);
			break;
		default:
			return null;
		}

		return returnMat;

	}

	protected static vtkMatrix4x4 getMaskMetrix_lap(MPRPLANE plane) {
		

		double[] xyElements = {
				1, 0, 0, 0, 
				0, 1, 0, 0, 
				0, 0, 1, 0,
				0, 0, 0, 1 };
		
		double[] zxElements = {
				1, 0, 0, 0, 
				0, 0, 1, 0, 
				0, 1, 0, 0,
				0, 0, 0, 1 };
		
		double[] yzElements = {
				0, 0, -1, 0, 
				0, 1, 0, 0, 
				1, 0, 0, 0,
				0, 0, 0, 1 };

		vtkMatrix4x4 returnMat = new vtkMatrix4x4();

		switch (plane) {
		case XY:
			returnMat.DeepCopy(xyElements);
			break;
		case ZY:
			returnMat.DeepCopy(yzElements);
			break;
		case XZ:
			returnMat.DeepCopy(zxElements);
			break;
		default:
			return null;
		}

		return returnMat;

	}

	/**
	 * Reslices the volume into one 2D RGBA image along the given axes, with cubic interpolation.
	 * It keeps the volume's own spacing, so each output pixel matches the voxel size. Returns null
	 * for a null or empty volume or a null matrix. Update runs the filter at once, so the returned
	 * image is already filled.
	 */
	protected static vtkImageData CreateToolOfCuttingVolume(vtkImageData vol, vtkMatrix4x4 inputMat) {
		if (vol == null)
			return null;
		if (inputMat == null)
			return null;

		if (vol == null || vol.GetNumberOfPoints() == 0) {
			return null;
		}

		vtkImageResliceToColors toolOfSlice = new vtkImageResliceToColors();
		toolOfSlice.SetInputData(vol);
		double[] spacing = vol.GetSpacing();
		toolOfSlice.SetOutputSpacing(spacing);
		toolOfSlice.SetResliceAxes(inputMat);
		toolOfSlice.SetOutputDimensionality(2);
		toolOfSlice.SetInterpolationModeToCubic();
		toolOfSlice.SetOutputFormatToRGBA();
		toolOfSlice.Update();

		return toolOfSlice.GetOutput();

	}

	/**
	 * Produces an RGBA overlay for one slice of a mask. Voxels inside the stencil keep their
	 * volume values and all others become 0; the result is resliced with mat, and a lookup table
	 * turns 0 into full transparency and other values into the opaque mask color. Returns null
	 * when mask, mat or the volume is null, or when the volume is empty. The stencil is applied on
	 * the volume's own grid, so a mask built from that volume, as addPolydata2Volume builds it,
	 * lines up voxel for voxel.
	 */
	public static vtkImageData sliceMask(vtkImageStencilData mask, vtkImageData vol, vtkMatrix4x4 mat,
																							javafx.scene.paint.Color maskColor) {

		if (mask == null)
			return null;
		if (mat == null)
			return null;

		if (vol == null || vol.GetNumberOfPoints() == 0) {
			return null;
		}
		// JavaFX color channels already lie in 0..1, the range vtkLookupTable entries use. Alpha
		// is forced to 1, so the mask is opaque whatever maskColor's opacity is.
		double maskcolor4[] = {maskColor.getRed(), maskColor.getGreen(), maskColor.getBlue(), 1.0 };
		double transparent4[] = { 0, 0, 0, 0 };
		
		
		vtkImageStencil imgstenc = new vtkImageStencil();
		imgstenc.SetInputData(vol);
		imgstenc.SetStencilData(mask);
		// ReverseStencilOff keeps the voxels inside the stencil; those outside take the all-zero
		// background.
		imgstenc.ReverseStencilOff();
		imgstenc.SetBackgroundColor(0.0,0.0,0.0,0.0);
		
		
		
		// Mask slice
		vtkImageReslice slice = new vtkImageReslice();
		slice.SetInputConnection(imgstenc.GetOutputPort());

		double[] spacing = mask.GetSpacing();
		slice.SetOutputSpacing(spacing);
		slice.SetResliceAxes(mat);
		slice.SetOutputDimensionality(2);
		slice.SetInterpolationModeToLinear();
		// Also emits a stencil of the output pixels that were sampled from inside the input; the
		// color step below uses it to blank the rest.
		slice.GenerateStencilOutputOn();

		
		
				
		// Color the slice
        // create lookup table : index 0 transparent, the rest opaque mask color
		vtkLookupTable table = new vtkLookupTable();
		// With the default 256 entries and this range, scalars below about 1/256 fall into entry
		// 0. Larger scalars, with those above 1 clamped to the last entry, get the mask color.
		table.SetRange(0.0, 1.0);
        table.SetRampToLinear();
        
		// after build, set lookuptable
		table.Build();		
		table.SetTableValue(0, transparent4);
		// Every entry from 1 upward gets the same opaque color, so the overlay is binary rather
		// than graded by mask value.
		for(int n=1;n<table.GetNumberOfTableValues();n++) {
			table.SetTableValue(n, maskcolor4);			
		}
		
		
		vtkImageResliceToColors slicecolor = new vtkImageResliceToColors();
		slicecolor.SetLookupTable(table);
		slicecolor.SetOutputFormatToRGBA();
		slicecolor.SetInputConnection(slice.GetOutputPort());
		// Output pixels outside the reslice stencil take the transparent background instead of a
		// looked-up color.
		slicecolor.SetStencilData(slice.GetStencilOutput());
		slicecolor.SetBackgroundColor(0.0,0.0,0.0,0.0);
		slicecolor.Update();

		return slicecolor.GetOutput();
	}

	/**
	 * Thin public entry to CreateToolOfCuttingVolume, with the same null returns.
	 */
	public static vtkImageData sliceImage(vtkImageData vol, vtkMatrix4x4 mat) {
		vtkImageData img =CreateToolOfCuttingVolume(vol, mat);
		return img;
	}

	
	/**
	 * Scales a resliced image so that each pixel covers the same physical size, then copies its
	 * scalars into a BufferedImage whose type follows the array type and length. vol supplies only
	 * the spacing. On success, img and its point data and scalars are released with Delete, so the
	 * caller must not use img afterwards. The early null returns leave img untouched.
	 */
	public static BufferedImage vtkImageData2BufferedImage(vtkImageData img, vtkImageData vol) {
		
		if (vol == null || img == null)
			return null;
		
		BufferedImage bi = null;

		double[] volSpacing = vol.GetSpacing();
		double resampleScale = vtk3DUtil.getResampleScale(volSpacing[0], volSpacing[1], volSpacing[2]);

		vtkImageResample resample = new vtkImageResample();
		resample.SetInputData(img);
		// Each factor is the axis spacing times 3 / (sum of spacings), that is, the spacing
		// divided by the mean spacing. For spacings 0.1, 0.1 and 1.0 the scale is 3 / 1.2 = 2.5,
		// giving factors 0.25, 0.25 and 2.5. Isotropic spacing gives 1 on every axis and leaves
		// the size unchanged.
		resample.SetAxisMagnificationFactor(0, volSpacing[0] * resampleScale);
		resample.SetAxisMagnificationFactor(1, volSpacing[1] * resampleScale);
		resample.SetAxisMagnificationFactor(2, volSpacing[2] * resampleScale);
		resample.Update();
		vtkImageData changedImg = resample.GetOutput();
		// The spacing is reset to 1 so that, after the physical scaling above, the result is
		// treated as plain pixels.
		changedImg.SetSpacing(1, 1, 1);

		int[] dims = changedImg.GetDimensions();

		vtkPointData pointData = changedImg.GetPointData();
		vtkDataArray data = pointData.GetScalars();

		if (data == null || data.GetNumberOfTuples() == 0)
			return null;

		// Int scalars are copied one int per pixel into a packed RGB raster of dims[0] by dims[1].
		if (data instanceof vtkIntArray) {
			int[] array = ((vtkIntArray) data).GetJavaArray();
			bi = new BufferedImage(dims[0], dims[1], BufferedImage.TYPE_INT_RGB);
			bi.getRaster().setDataElements(0, 0, dims[0], dims[1], array);
		} else if (data instanceof vtkUnsignedCharArray) {
			byte[] array = ((vtkUnsignedCharArray) data).GetJavaArray();
			// The component count is inferred from the array length alone, using only the first
			// two dimensions. Three bytes per pixel gives a three-byte image, four gives a
			// four-byte image with alpha, and any other length is treated as one gray byte per
			// pixel.
			if (array.length == dims[0] * dims[1] * 3) {
				bi = new BufferedImage(dims[0], dims[1], BufferedImage.TYPE_3BYTE_BGR);
			} else if (array.length == dims[0] * dims[1] * 4) {
				bi = new BufferedImage(dims[0], dims[1], BufferedImage.TYPE_4BYTE_ABGR);
			} else {
				bi = new BufferedImage(dims[0], dims[1], BufferedImage.TYPE_BYTE_GRAY);
			}

			bi.getRaster().setDataElements(0, 0, dims[0], dims[1], array);
		} else {
			// Any other scalar array type ends here with a warning and a null result.
			log.warn("Not supported. Not implemented yet");
			return null;
		}

		data.Delete();
		pointData.Delete();
		img.Delete();
		return bi;
	}

	/**
	 * Maps a point given in another frame into volume coordinates. The input's second and third
	 * components swap roles, x and the new z are shifted by half the volume size except for LAP,
	 * and then axes are mirrored by side and view. Bounds follow VTK order: xmin, xmax, ymin,
	 * ymax, zmin, zmax. With bounds 0..100, 0..80, 0..40 and LCC, point (10, 5, 20) first becomes
	 * (60, 20, 25), and y then mirrors to 80 - 20, giving (60, 60, 25). RCC also mirrors x and z,
	 * giving (40, 60, 15).
	 */
	public static double[] convertFromMammouS(MGViewPosition type, double[] pt, double[] volumeBound) {

		double[] volCenter = { 0, 0, 0 };
		double[] volSize = { 0, 0, 0 };

		// These are half the extents, not midpoints; they equal the bound center only when the
		// lower bounds are 0.
		volCenter[0] = (volumeBound[1] - volumeBound[0]) * 0.5;
		volCenter[1] = (volumeBound[3] - volumeBound[2]) * 0.5;
		volCenter[2] = (volumeBound[5] - volumeBound[4]) * 0.5;

		volSize[0] = (volumeBound[1] - volumeBound[0]);
		volSize[1] = (volumeBound[3] - volumeBound[2]);
		volSize[2] = (volumeBound[5] - volumeBound[4]);

		double[] resultPos = new double[3];

		if(type == Enums.MGViewPosition.LAP) resultPos[0] = pt[0];
		else resultPos[0] = pt[0] + volCenter[0];		
		resultPos[1] = pt[2];
		if(type == Enums.MGViewPosition.LAP) resultPos[2] = pt[1];
		else resultPos[2] = pt[1] + volCenter[2];
		
		// Only the R types mirror x across the volume width.
		if (type == Enums.MGViewPosition.RAP || type == Enums.MGViewPosition.RMLO || type == Enums.MGViewPosition.RCC) {
			resultPos[0] = volSize[0] - resultPos[0];
		}

		// Every defined type mirrors y; Undefined keeps y = pt[2].
		if (type == Enums.MGViewPosition.RAP || type == Enums.MGViewPosition.LAP
				|| type == Enums.MGViewPosition.RMLO || type == Enums.MGViewPosition.LMLO
				|| type == Enums.MGViewPosition.RCC || type == Enums.MGViewPosition.LCC) {
			resultPos[1] = volSize[1] - resultPos[1];
		}

		// Only RMLO, LAP and RCC mirror z across the volume depth.
		if (type == Enums.MGViewPosition.RMLO || type == Enums.MGViewPosition.LAP || type == Enums.MGViewPosition.RCC) {
			resultPos[2] = volSize[2] - resultPos[2];
		}

		log.trace(String.format("convertFromMammouS source point : %.1f,%.1f,%.1f converted : %.1f,%.1f,%.1f",
				pt[0], pt[1], pt[2], resultPos[0], resultPos[1], resultPos[2]));

		return resultPos;
	}

	/**
	 * Goes through an in-memory PNG: VTK encodes the image, ImageIO decodes the bytes, and
	 * SwingFXUtils wraps the result as a JavaFX Image. A null argument trips the assert when
	 * assertions are enabled and otherwise returns null. A decoding IOException is printed and
	 * also returns null.
	 */
	public static Image convert(vtkImageData imgdata) {
		assert (imgdata != null);
		if (imgdata == null)
			return null;

		vtkPNGWriter writer = new vtkPNGWriter();
		writer.SetInputData(imgdata);
		// The writer writes into GetResult instead of a file, so no file name is needed.
		writer.SetWriteToMemory(1);
		writer.Write();

		vtkUnsignedCharArray result = writer.GetResult();

		byte[] ret_ja = result.GetJavaArray();
		InputStream is = new ByteArrayInputStream(ret_ja);

		try {
			BufferedImage newBi = ImageIO.read(is);
			Image img = SwingFXUtils.toFXImage(newBi, null);
			return img;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Dispatches on the image type. Only TYPE_BYTE_GRAY and TYPE_4BYTE_ABGR are handled; any other
	 * type returns null, and a null image throws NullPointerException.
	 */
	public static vtkImageData convert(BufferedImage img) {

		if (img.getType() == BufferedImage.TYPE_BYTE_GRAY) {
			return convert_gray(img);
		} else if (img.getType() == BufferedImage.TYPE_4BYTE_ABGR) {
			return convert_abgr(img);
		}

		return null;
	}

	/**
	 * Copies one sample per pixel into a byte array in row order at index y * w + x, and wraps it
	 * as a single-component w by h by 1 image. Samples above 127 become negative Java bytes, but
	 * the bit pattern is kept, so VTK reads them back as 0..255.
	 */
	private static vtkImageData convert_gray(BufferedImage img) {
		if (img.getType() != BufferedImage.TYPE_BYTE_GRAY) {
			log.warn("BufferedImage -> vtkImageData : only gray implemented. color not implemented yet");
			return null;
		}

		int w = img.getWidth();
		int h = img.getHeight();

		Raster rasterSource = img.getRaster();

		int px[] = new int[1];
		byte pxd[] = new byte[w * h];

		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				px = rasterSource.getPixel(x, y, px);
				pxd[(y * w) + x] = (byte) px[0];
			}
		}

		vtkUnsignedCharArray pxdata = new vtkUnsignedCharArray();
		pxdata.SetJavaArray(pxd);

		vtkImageData data = new vtkImageData();
		data.GetPointData().SetScalars(pxdata);
		// Dimensions and extent are set after the scalars, and the array length w * h has to agree
		// with them.
		data.SetDimensions(w, h, 1);
		data.SetExtent(0, w - 1, 0, h - 1, 0, 0);

		return data;

	}

	/**
	 * getPixel returns the samples of a TYPE_4BYTE_ABGR pixel in band order R, G, B, A, so the
	 * bytes land in the R, G, B, A order of a four-component VTK array. Pixel (x, y) starts at
	 * byte (y * w + x) * 4.
	 */
	private static vtkImageData convert_abgr(BufferedImage img) {
		if (img.getType() != BufferedImage.TYPE_4BYTE_ABGR) {
			log.warn("BufferedImage -> vtkImageData : only gray implemented. color not implemented yet");
			return null;
		}

		int w = img.getWidth();
		int h = img.getHeight();

		Raster rasterSource = img.getRaster();

		int px[] = new int[4];
		byte pxd[] = new byte[w * h * 4];

		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				px = rasterSource.getPixel(x, y, px);
				pxd[((y * w) + x) * 4] = (byte) px[0];
				pxd[((y * w) + x) * 4 + 1] = (byte) px[1];
				pxd[((y * w) + x) * 4 + 2] = (byte) px[2];
				pxd[((y * w) + x) * 4 + 3] = (byte) px[3];
			}
		}

		vtkUnsignedCharArray pxdata = new vtkUnsignedCharArray();
		// A component count of 4 makes the array read as w * h four-byte tuples rather than w * h
		// * 4 single bytes.
		pxdata.SetNumberOfComponents(4);
		pxdata.SetJavaArray(pxd);

		vtkImageData data = new vtkImageData();
		// Allocates a four-component unsigned char buffer, which the next line replaces with
		// pxdata.
		data.AllocateScalars(VTK_UNSIGNED_CHAR, 4);
		data.GetPointData().SetScalars(pxdata);
		data.SetDimensions(w, h, 1);
		data.SetExtent(0, w - 1, 0, h - 1, 0, 0);

		return data;

	}

	/**
	 * Copies the pixel data into a new raster and pairs it with the same color model and
	 * premultiplied flag, so edits to the copy do not reach bi. Properties are not carried over.
	 */
	static BufferedImage deepCopy(BufferedImage bi) {
		ColorModel cm = bi.getColorModel();
		boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
		WritableRaster raster = bi.copyData(null);
		return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
	}

	/**
	 * Turns contours keyed by height into a ruled surface. The map is copied into a TreeMap so
	 * heights come out in ascending order, each height becomes one polyline at that z, and
	 * vtkRuledSurfaceFilter spans successive polylines. Only the output port is returned, so
	 * nothing runs until a consumer such as the STL writer updates the pipeline. A null key makes
	 * the TreeMap copy throw.
	 */
	public static vtkAlgorithmOutput createRuledSurface(Map<Double, List<Pt>> input) {
		TreeMap<Double, List<Pt>> data = new TreeMap<>();
		data.putAll(input);
		input = null;
		System.gc();

		vtkPoints points = new vtkPoints();
		vtkCellArray lines = new vtkCellArray();

		Iterator<Double> keys = data.keySet().iterator();
		while (keys.hasNext()) {
			Double z = keys.next();

			List<Pt> pts = data.get(z);

			vtkLine oneline = new vtkLine();
			// At most the first 20 points of each contour are used; with 25 points at some z,
			// points 20 to 24 are dropped. An empty list still adds a line with no points.
			int nMaxSize = Math.min(pts.size(), 20);
			for (int n = 0; n < nMaxSize; n++) {				
				long ptID = points.InsertNextPoint(pts.get(n).x, pts.get(n).y, z); 
				oneline.GetPointIds().InsertNextId(ptID);				
			}

			// Lines are added in ascending z, and the filter joins each line to the next one
			// inserted, so the TreeMap order decides which contours are connected.
			lines.InsertNextCell(oneline);

			oneline = null;
			System.gc();
		}

		vtkPolyData polydata = new vtkPolyData();
		polydata.SetPoints(points);
		polydata.SetLines(lines);

		vtkRuledSurfaceFilter ruledSurfaceFilter = new vtkRuledSurfaceFilter();
		ruledSurfaceFilter.SetInputData(polydata);
		// Resample mode rebuilds each strip between two lines as a 10 by 10 grid of points instead
		// of using the input points directly.
		ruledSurfaceFilter.SetResolution(10, 10);
		ruledSurfaceFilter.SetRuledModeToResample();

		return ruledSurfaceFilter.GetOutputPort();
	}

	/**
	 * Runs the surface pipeline through a binary STL writer; Write returns 1 on success, and any
	 * other value yields false.
	 */
	public static boolean createRuledSurface(Map<Double, List<Pt>> input, String stlPath) {

		vtkSTLWriter stlWriter = new vtkSTLWriter();
		stlWriter.SetFileTypeToBinary();
		stlWriter.SetFileName(stlPath);
		stlWriter.SetInputConnection(createRuledSurface(input));
		return stlWriter.Write() == 1;
	}

	/**
	 * Converts a closed surface into an image stencil on the volume's grid, for use with sliceMask
	 * on that same volume. Returns null with a trace message when either input is null.
	 */
	public static vtkImageStencilData addPolydata2Volume(vtkPolyData polydata, vtkImageData volume) {

		if (polydata == null) {
			log.trace("addPolydata2Volume failed : polydata is null");
			return null;
		}

		if (volume == null) {
			log.trace("addPolydata2Volume failed : volume is null");
			return null;
		}

		TimeSpan ts = new TimeSpan();
		ts.beg("addPolydata2Volume");

		vtkPolyDataToImageStencil pol2stenc = new vtkPolyDataToImageStencil();
		pol2stenc.SetTolerance(0);
		pol2stenc.SetInputData(polydata);
		pol2stenc.SetOutputOrigin(volume.GetOrigin());
		pol2stenc.SetOutputSpacing(1, 1, 1);
		pol2stenc.SetOutputSpacing(volume.GetSpacing());
		pol2stenc.SetOutputWholeExtent(volume.GetExtent());
		// SetInformationInput takes origin, spacing and extent from the volume when the stencil is
		// produced.
		pol2stenc.SetInformationInput(volume);
		pol2stenc.Update();

		ts.elapsed("make stencil");

		ts.end();

		return pol2stenc.GetOutput();
	}

	/**
	 * Builds a small capped mesh: a thin disc of radius 5 and height 0.07, with a post of radius 2
	 * and height 2 standing on it, merged into one polydata with computed normals.
	 * vtkCylinderSource centers each cylinder on the origin along the y axis, so the post is
	 * lifted by (2 + 0.07) / 2 = 1.035, which puts its bottom at y = 0.035, the disc's top face.
	 */
	public static vtkPolyData makeNipple() {
		vtkCylinderSource base = new vtkCylinderSource();
		base.SetRadius(5);
		base.SetHeight(0.07);
		base.SetResolution(20);
		base.CappingOn();
		vtkCylinderSource nipple = new vtkCylinderSource();
		nipple.SetRadius(2);
		nipple.SetHeight(2);
		nipple.SetResolution(20);
		nipple.CappingOn();

		vtkTransform trans = new vtkTransform();
		trans.Translate(0, (nipple.GetHeight() + base.GetHeight()) / 2, 0);

		vtkTransformFilter trfilter = new vtkTransformFilter();
		trfilter.SetInputConnection(nipple.GetOutputPort());
		trfilter.SetTransform(trans);
		trfilter.Update();

		vtkAppendPolyData append = new vtkAppendPolyData();
		append.AddInputConnection(base.GetOutputPort());
		append.AddInputConnection(trfilter.GetOutputPort());

		// Merges coincident points from the two appended pieces before the normals are computed.
		vtkCleanPolyData clean = new vtkCleanPolyData();
		clean.SetInputConnection(append.GetOutputPort());

		vtkPolyDataNormals normal = new vtkPolyDataNormals();
		normal.SetInputConnection(clean.GetOutputPort());
		// Update runs the whole chain, so the returned polydata is already filled.
		normal.Update();
		return normal.GetOutput();
	}

	/**
	 * Parses "x,y,z" into three doubles after stripping double quotes; fields after the third are
	 * ignored. A blank string or fewer than three fields trips the assert when assertions are on
	 * and returns null when they are off. A null string throws NullPointerException. Any exception
	 * while parsing a field is logged and turns into null. For example, "1.5,2,3" gives {1.5, 2.0,
	 * 3.0}.
	 */
	public static double[] str2point3d(String pt3dString) {
		assert (!pt3dString.isBlank());
		if (pt3dString.isBlank())
			return null;

		pt3dString = pt3dString.replace("\"", ""); // 반점처리 되어 있을 경우
		String[] splits = pt3dString.split(",");
		assert (splits.length >= 3);
		if (splits.length < 3)
			return null;

		double[] pt = new double[3];
		try {
			pt[0] = EtcUtil.safeCastDbl(splits[0]);
			pt[1] = EtcUtil.safeCastDbl(splits[1]);
			pt[2] = EtcUtil.safeCastDbl(splits[2]);
		} catch (Exception e) {
			log.trace("str2point3d parseDouble failed. : " + e.getMessage());
			e.printStackTrace();
			return null;
		}

		return pt;
	}

	/**
	 * Writes the form str2point3d reads back. Null or a length other than 3 gives an empty string;
	 * otherwise %f writes six decimals per value, so {1, 2.5, 3} becomes
	 * "1.000000,2.500000,3.000000".
	 */
	public static String point3d2str(double[] pt3d) {

		if (pt3d == null || pt3d.length != 3)
			return "";

		assert (pt3d != null);
		assert (pt3d.length == 3);

		return String.format("%f,%f,%f", pt3d[0], pt3d[1], pt3d[2]);
	}

	/**
	 * Follows the same parsing rules as str2point3d, but for six values in the order bound2str
	 * writes them; fields after the sixth are ignored.
	 */
	public static double[] str2bound(String boundString) {
		assert (!boundString.isBlank());
		if (boundString.isBlank())
			return null;

		boundString = boundString.replace("\"", ""); // 반점처리 되어 있을 경우
		String[] splits = boundString.split(",");
		assert (splits.length >= 6);
		if (splits.length < 6)
			return null;

		double[] bound = new double[6];
		try {

			for (int n = 0; n < 6; n++) {
				bound[n] = EtcUtil.safeCastDbl(splits[n]);
			}

		} catch (Exception e) {
			log.trace("str2bound parseDouble failed. : " + e.getMessage());
			e.printStackTrace();
			return null;
		}

		return bound;
	}

	/**
	 * Writes six %f values in array order, the form str2bound reads back; null or any other length
	 * gives an empty string.
	 */
	public static String bound2str(double[] bound) {

		if (bound == null || bound.length != 6)
			return "";

		assert (bound != null);
		assert (bound.length == 6);

		return String.format("%f,%f,%f,%f,%f,%f", bound[0], bound[1], bound[2], bound[3], bound[4], bound[5]);
	}
	
	/**
	 * Upper-cases both strings, then requires the laterality to contain exactly one of L and R.
	 * The view is matched by substring in the order CC, MLO, AP, and the first match wins. For
	 * example, "l" with "mlo" gives LMLO, while a laterality of "LR", a null argument, or a view
	 * containing none of the substrings gives Undefined.
	 */
	public static MGViewPosition getmgViewPosition(String imageLaterality, String viewPosition) {
		
		if(imageLaterality == null || viewPosition == null) return MGViewPosition.Undefined;
		imageLaterality = imageLaterality.toUpperCase();
		viewPosition = viewPosition.toUpperCase();
		
		if(imageLaterality.contains("L") && !imageLaterality.contains("R")){
			
			if(viewPosition.contains("CC")) return MGViewPosition.LCC;						
			else if(viewPosition.contains("MLO")) return MGViewPosition.LMLO;			
			else if(viewPosition.contains("AP")) {
				return MGViewPosition.LAP;
			}
		} 

		if(imageLaterality.contains("R") && !imageLaterality.contains("L")){
			
			if(viewPosition.contains("CC")) return MGViewPosition.RCC;						
			else if(viewPosition.contains("MLO")) return MGViewPosition.RMLO;			
			else if(viewPosition.contains("AP")) {
				return MGViewPosition.RAP;
			}
			
		} 
		
		return MGViewPosition.Undefined;		
	}
	
	/**
	 * Returns the reciprocal of the mean of the three spacings, so dividing a step count by it
	 * turns steps into world distance in units of the mean spacing. Spacings 0.5, 0.5 and 2.0 give
	 * 3 / 3.0 = 1.0, and 0.1 on every axis gives 10. A non-positive sum returns 1.0 instead of
	 * dividing by zero or giving a negative scale.
	 */
	public static double getResampleScale(double pixelspacing_x, double pixelspacing_y, double sliceThickness) {

		double calc = (pixelspacing_x + pixelspacing_y + sliceThickness);
		if (calc <= 0) {
			return 1.0;
		}

		return 3.0 / calc;

	}

}
