/*
 * Builds a small orientation-marker overlay. A vtkOrientationMarkerWidget shows, in the lower-left
 * corner of the view, an assembly of a view image, a base image, a grey outline, a marker image
 * and three coloured plane outlines. The constructor wires the pipeline once. updateType then
 * loads PNG resources for a view position, reslices them into a slab with Z from ZMIN to ZMAX,
 * places the marker at a corner, and calls makeTransform, which rotates the images and stores the
 * rotated extent in calc_ext. updateMaxFrames and updatePos map a data-space position onto
 * calc_ext to move the three planes. attach and detach switch the widget on and off on the Swing
 * event thread.
 */
package elbelor.vtk;

import java.awt.Color;
import java.io.File;

import javax.swing.SwingUtilities;

import elbelor.cmn.Enums;
import elbelor.util.EtcUtil;

import vtk.vtkActor;
import vtk.vtkAssembly;
import vtk.vtkImageActor;
import vtk.vtkImageData;
import vtk.vtkImageReslice;
import vtk.vtkMatrix4x4;
import vtk.vtkOrientationMarkerWidget;
import vtk.vtkOutlineFilter;
import vtk.vtkPNGReader;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;
import vtk.vtkRenderWindowInteractor;
import vtk.vtkTransform;

/**
 * FX版のオリエンテーションマーカー
 * 
 */
public class MyFxVtkNaviMarker {

	/**
	 * {@link vtkOrientationMarkerWidget}
	 */
	vtkOrientationMarkerWidget widget = new vtkOrientationMarkerWidget() ;
	
	/**
	 * {@link vtkAssembly}
	 */
	vtkAssembly assemble = new vtkAssembly() ;
	/**
	 * {@link vtkImageActor}
	 */
	vtkImageActor imageActor = new vtkImageActor() ;
	/**
	 * {@link vtkImageReslice}
	 */
	vtkImageReslice imageReslice = new vtkImageReslice() ;
	/**
	 * {@link vtkTransform}
	 */
	vtkTransform trans = new vtkTransform() ;
	/**
	 * {@link vtkImageActor}
	 */
	vtkImageActor markerActor = new vtkImageActor() ;

	/**
	 * The base image is placed by transbase, which adds a Z shift to trans, rather than by trans
	 * itself.
	 */
	vtkImageActor baseActor = new vtkImageActor() ;
	/**
	 * {@link vtkImageReslice}
	 */
	vtkImageReslice baseReslice = new vtkImageReslice() ;
	/**
	 * {@link vtkTransform}
	 */
	vtkTransform transbase = new vtkTransform() ;

	/**
	 * X,Y,Z方向の平面
	 */
	vtkOutlineFilter[] planes = new vtkOutlineFilter[] {
		new vtkOutlineFilter(), new vtkOutlineFilter(), new vtkOutlineFilter()
	} ;
	/**
	 * Outline colours for the X, Y and Z planes, by the same index as planes. makepipeline scales
	 * them from 0–255 to 0–1.
	 */
	final Color[] colorPlanes = { Color.CYAN, Color.MAGENTA, Color.YELLOW } ;
	
	/**
	 * 画像のX/Y/Z方向のエクステント
	 */
	int[] extent = new int[6] ;
	/**
	 * 変換後のX/Y/Z方向のエクステント
	 */
	int[] calc_ext = new int[6] ; 
	/**
	 * X/Y/Z方向の最大値
	 */
	double[] maxframes = new double[3] ;
	
	/**
	 * 正常であるFLAG
	 */
	boolean isValid = false ;

	/**
	 * Zスライスの最少値
	 */
	final int ZMIN = - 19 ;
	/**
	 * Zスライスの最大値
	 */
	final int ZMAX = 20 ;

	/**
	 * コンストラクタ
	 */
	public MyFxVtkNaviMarker() {
		// Only the pipeline is connected here. No image is loaded until updateType supplies reader
		// output.
		makepipeline() ;
		
	}
	
	/**
	 * 正常であるかを返す
	 */
	public boolean isValid() { return isValid; }

	/**
	 * 表示位置の更新
	 */
	public void updateType(Enums.MGViewPosition type) {
		String imgpath = "" ;
		// An unmatched type sets isValid to false but still continues with the base image, so the
		// marker shows something.
		switch (type) {
		case LCC  : imgpath = "res/img/navigation-LCC.png"  ; break ;
		case RCC  : imgpath = "res/img/navigation-RCC.png"  ; break ;
		case LMLO : imgpath = "res/img/navigation-LMLO.png" ; break ;
		case RMLO : imgpath = "res/img/navigation-RMLO.png" ; break ;
		case LAP  : imgpath = "res/img/navigation-LAP.png" ; break ;
		case RAP  : imgpath = "res/img/navigation-RAP.png" ; break ;
		default : isValid = false ; 
			imgpath = "res/img/navigation-Base.png"  ;
		}

		// 読み込みと前準備
		vtkPNGReader pngReader = new vtkPNGReader() ;
		try {
			// If the resource cannot be resolved, the method returns early and the reslices and
			// actors keep their previous inputs.
			File fileSliceImg = EtcUtil.getResourceAsFile(imgpath) ;
			pngReader.SetFileName(fileSliceImg.getAbsolutePath()) ;
		} catch (Exception ex) { ex.printStackTrace() ; isValid = false ; return ; }

		pngReader.Update(); 
		vtkImageData image = pngReader.GetOutput();

		// A reader output with no points is treated as unreadable, so the method stops before
		// extent is overwritten.
		if (image == null || image.GetNumberOfPoints() == 0) { isValid = false ; return ; }

		// extent is ordered {xmin, xmax, ymin, ymax, zmin, zmax}. Replacing Z with -19..20 gives a
		// 40-slice output that the transforms and planes work in.
		extent = image.GetExtent();
		extent[4] = ZMIN ;
		extent[5] = ZMAX ;
		
		imageReslice.SetInputConnection(pngReader.GetOutputPort());
		imageReslice.SetInputData(image) ;
		imageReslice.SetOutputExtent(extent) ;
		imageReslice.Modified() ;
		imageReslice.Update() ;

		// 読み込みと前準備
		String baseimgpath = "res/img/navigation-Base.png"  ;
		vtkPNGReader pngBaseReader = new vtkPNGReader() ;
		try {
			File fileBaseImg = EtcUtil.getResourceAsFile(baseimgpath) ;
			pngBaseReader.SetFileName(fileBaseImg.getAbsolutePath()) ;
		} catch (Exception ex) { ex.printStackTrace() ; isValid = false ; return ; }
		
		pngBaseReader.Update(); 
		vtkImageData imageBase = pngBaseReader.GetOutput();

		if (imageBase == null || imageBase.GetNumberOfPoints() == 0) { isValid = false ; return ; }
		
		baseReslice.SetInputConnection(pngBaseReader.GetOutputPort());
		// The base image is resliced to the view image's extent, not its own, so the two line up.
		baseReslice.SetOutputExtent(extent) ;
		baseReslice.Modified() ;
		baseReslice.Update() ;

		// 読み込みと前準備
		String markimgpath = "res/img/marker.png"  ;
		vtkPNGReader pngMarkerReader = new vtkPNGReader() ;
		try {
			File fileMarkImg = EtcUtil.getResourceAsFile(markimgpath) ;
			pngMarkerReader.SetFileName(fileMarkImg.getAbsolutePath()) ;
		} catch (Exception ex) { ex.printStackTrace() ; isValid = false ; return ; }

		pngMarkerReader.Update(); 
		vtkImageData imageMarker = pngMarkerReader.GetOutput();

		if (imageMarker == null || imageMarker.GetNumberOfPoints() == 0) { isValid = false ; return ; }
		
		markerActor.GetMapper().SetInputConnection(pngMarkerReader.GetOutputPort());
		
		// markBounds is {xmin, xmax, ymin, ymax, …}. Subtracting half the width and half the
		// height centres the marker on the chosen corner. For LCC with extent x 0..99 and y 0..79
		// and a marker 20 by 10, pos is (-10, 74, -19).
		double[] markBounds = markerActor.GetBounds() ;
		double[] pos = new double[3] ;
		switch (type) {
		case LCC  : 
			pos[0] = extent[0] - (markBounds[1] - markBounds[0]) * 0.5 ;
			pos[1] = extent[3] - (markBounds[3] - markBounds[2]) * 0.5 ;
			pos[2] = extent[4] ;
			break ;
		case RCC  : 
			pos[0] = extent[1] - (markBounds[1] - markBounds[0]) * 0.5 ;
			pos[1] = extent[2] - (markBounds[3] - markBounds[2]) * 0.5 ;
			pos[2] = extent[4] ;
			break ;
		case LMLO : 
			pos[0] = extent[0] - (markBounds[1] - markBounds[0]) * 0.5 ;
			pos[1] = extent[3] - (markBounds[3] - markBounds[2]) * 0.5 ;
			pos[2] = extent[4] ;
			break ;
		case RMLO : 
			pos[0] = extent[1] - (markBounds[1] - markBounds[0]) * 0.5 ;
			pos[1] = extent[2] - (markBounds[3] - markBounds[2]) * 0.5 ;
			pos[2] = extent[4] ;
			break ;
		case LAP : 
			pos[0] = extent[0] - (markBounds[1] - markBounds[0]) * 0.5 ;
			pos[1] = extent[2] - (markBounds[3] - markBounds[2]) * 0.5 ;
			pos[2] = extent[5] ;
			break ;
		case RAP : 
			pos[0] = extent[0] - (markBounds[1] - markBounds[0]) * 0.5 ;
			pos[1] = extent[3] - (markBounds[3] - markBounds[2]) * 0.5 ;
			pos[2] = extent[5] ;
			break ;
		default : 
			pos[0] = extent[0] - (markBounds[1] - markBounds[0]) * 0.5 ;
			pos[1] = extent[2] - (markBounds[3] - markBounds[2]) * 0.5 ;
			pos[2] = extent[4] ;
			break ;
		}
		// This position is in image coordinates before rotation, because markerActor also uses
		// trans.
		markerActor.SetPosition(pos) ;

		// 変換
		makeTransform(type) ;
		
	}
	
	/**
	 * 表示位置に応じて、各Actorにかかる変換用のTransformを設定する
	 */
	protected void makeTransform(Enums.MGViewPosition type) {
		// center holds half of each span, not the midpoint. With Z from -19 to 20, center[2] is
		// 19.5, so the extra -ZMIN in the next translation moves the slab to -19.5..19.5, centred
		// on zero.
		double[] center = new double[] { (extent[1] - extent[0]) / 2.0, 
				(extent[3] - extent[2]) / 2.0, (extent[5] - extent[4]) / 2.0 } ;
		trans.Identity();
		// PostMultiply applies each later operation after the previous ones, so the order is: move
		// to the centre, rotate, then move back.
		trans.PostMultiply();
		trans.Translate(- center[0], - center[1], - center[2] - ZMIN);

		switch (type) {
		case LCC :
			trans.RotateX(90);
			break ;
		case RCC :
			trans.RotateX(90);
			trans.RotateY(180);
			break ;
		case LMLO :
			trans.RotateX(-90);
			break ;
		case RMLO :
			trans.RotateX(-90);
			trans.RotateY(180);
			break ;
		case LAP :
			trans.RotateX(90);
			break ;
		case RAP :
			trans.RotateX(90);
			break ;
		default :
			break ;
		}
		trans.Translate(center[0], center[1], center[2]);
		trans.Modified();
		trans.Update() ;
		
		// SetMatrix replaces the earlier state, so the shift does not build up over repeated
		// calls. vtkTransform defaults to pre-multiply, so this shift acts along the image's own Z
		// before the rotation.
		transbase.SetMatrix(trans.GetMatrix());
		if (type == Enums.MGViewPosition.LCC || type == Enums.MGViewPosition.RCC
				|| type == Enums.MGViewPosition.RAP || type == Enums.MGViewPosition.LAP ) {
			transbase.Translate(0, 0, - center[2]);
		} else if (type == Enums.MGViewPosition.RMLO || type == Enums.MGViewPosition.LMLO) {
			transbase.Translate(0, 0, center[2]);
		} else {
			transbase.Translate(0, 0, - center[2]);
		}
		transbase.Modified();
		transbase.Update() ;

		// Every rotation is a multiple of 90°, so mapping the min and max corners is enough to get
		// the rotated box. Their order can flip, however. For LCC with extent 0..99, 0..79 and
		// -19..20, the corners map to (0, 59, -20) and (99, 20, 59), so Y must be swapped to
		// 20..59.
		vtkMatrix4x4 mat = trans.GetMatrix();

		double[] org = { extent[0], extent[2], extent[4], 1 } ;
		double[] trg = mat.MultiplyPoint(org) ;
		
		calc_ext[0] = (int) Math.round(trg[0]) ;
		calc_ext[2] = (int) Math.round(trg[1]) ;
		calc_ext[4] = (int) Math.round(trg[2]) ;

		org = new double[] { extent[1], extent[3], extent[5], 1 } ;
		trg = mat.MultiplyPoint(org) ;
		calc_ext[1] = (int) Math.round(trg[0]) ;
		calc_ext[3] = (int) Math.round(trg[1]) ;
		calc_ext[5] = (int) Math.round(trg[2]) ;

		// These swaps keep each min no larger than its max, which updatePos relies on for clamping
		// and for computing sizes.
		if (calc_ext[1] < calc_ext[0]) {
			int temp = calc_ext[0] ;
			calc_ext[0] = calc_ext[1] ;
			calc_ext[1] = temp ;
		}
		if (calc_ext[3] < calc_ext[2]) {
			int temp = calc_ext[2] ;
			calc_ext[2] = calc_ext[3] ;
			calc_ext[3] = temp ;
		}
		if (calc_ext[5] < calc_ext[4]) {
			int temp = calc_ext[4] ;
			calc_ext[4] = calc_ext[5] ;
			calc_ext[5] = temp ;
		}

	}
	
	/**
	 * オリエンテーションマーカー用（オリエンテーションマーカーのVTKパイプライン）
	 */
	protected void makepipeline() {
		
		imageActor.GetMapper().SetInputConnection(imageReslice.GetOutputPort());
		imageActor.SetUserTransform(trans);
		
		markerActor.SetUserTransform(trans);

		baseActor.GetMapper().SetInputConnection(baseReslice.GetOutputPort());
		baseActor.SetUserTransform(transbase);

		// Now, create the outline for this 2D slice.
		vtkOutlineFilter outline = new vtkOutlineFilter() ;
		outline.SetInputConnection(imageReslice.GetOutputPort());
		vtkPolyDataMapper outlineMapper = new vtkPolyDataMapper() ;
		outlineMapper.SetInputConnection(outline.GetOutputPort());
		
		vtkActor outlineActor = new vtkActor();
		outlineActor.SetMapper(outlineMapper);
		outlineActor.GetProperty().SetColor(0.5, 0.5, 0.5) ;
		outlineActor.SetUserTransform(trans);
		outlineActor.Modified();
		
		assemble.AddPart(baseActor);
		assemble.AddPart(imageActor);
		assemble.AddPart(outlineActor) ;
		assemble.AddPart(markerActor) ;
		
		// Each plane gets its own mapper and actor. The planes have no input until updatePos
		// supplies points.
		for (int n = 0; n < planes.length; n++) {
			vtkPolyDataMapper planeMapper = new vtkPolyDataMapper() ;
			planeMapper.SetInputConnection(planes[n].GetOutputPort());
			vtkActor planeActor = new vtkActor();
			planeActor.SetMapper(planeMapper);
			planeActor.GetProperty().SetColor(colorPlanes[n].getRed() / 255.0, 
					colorPlanes[n].getGreen() / 255.0, colorPlanes[n].getBlue() / 255.0) ;
			planeActor.GetProperty().SetLineWidth(1.2f) ;
			planeActor.Modified();
			assemble.AddPart(planeActor) ;		
		}
		
		widget.SetOrientationMarker(assemble);
		// The marker occupies the lower-left corner of the render window: x from 0 to 0.25 and y
		// from 0.02 to 0.25.
		widget.SetViewport(0.0, 0.02, 0.25, 0.25);
		widget.SetOutlineColor(0, 0, 0);

		// The widget has just been created and has no interactor yet, so enabling is left to
		// attach.
		if (widget.GetInteractor() != null) {
			widget.SetEnabled(0);		
			widget.InteractiveOff() ;
		}
		
		isValid = true ;
		
	}
	
	/**
	 * X/Y/Z方向の最大値を更新
	 */
	public void updateMaxFrames(double mx, double my, double mz) {
		
		// These are the data-space sizes along X, Y and Z. updatePos divides them by the marker's
		// box size to get data units per marker unit.
		maxframes[0] = mx ;
		maxframes[1] = my ;
		maxframes[2] = mz ;
		
	}
	
	/**
	 * 現在位置の更新
	 */
	public void updatePos(double x, double y, double z) {

		int width = calc_ext[1] - calc_ext[0] + 1 ;
		int height = calc_ext[3] - calc_ext[2] + 1 ;
		int depth = calc_ext[5] - calc_ext[4] + 1 ;

		if (width <= 0 || height <= 0 || depth <= 0) {
			return ;
		}

		// For example, with maxframes[0] = 512 and a width of 100, the step is 5.12. With x = 256
		// and calc_ext[0] = 0, the plane then sits at 50.
		double[] step = new double[] { maxframes[0] / width, 
				maxframes[1] / height, maxframes[2] / depth } ;
		
		{
			// The position is clamped to the box and then truncated toward zero. The X plane is a
			// rectangle spanning the full Y and Z ranges at pos.
			int pos = (int) Math.min(calc_ext[1], Math.max(calc_ext[0], calc_ext[0] + x / step[0])) ;
			
			vtkPoints point = new vtkPoints() ;
			point.InsertNextPoint(pos, calc_ext[2], calc_ext[4]) ;
			point.InsertNextPoint(pos, calc_ext[3], calc_ext[4]) ;
			point.InsertNextPoint(pos, calc_ext[3], calc_ext[5]) ;
			point.InsertNextPoint(pos, calc_ext[2], calc_ext[5]) ;
	
			vtkPolyData polyData = new vtkPolyData() ;
			polyData.SetPoints(point) ;
			// A new polydata is built on every call. The outline filter draws the bounding box of
			// the four points, which is the flat rectangle.
			planes[0].SetInputData(polyData) ;
			planes[0].Update();
		}

		{
			int pos = (int) Math.min(calc_ext[3], Math.max(calc_ext[2], calc_ext[2] + y / step[1])) ;
			
			vtkPoints point = new vtkPoints() ;
			point.InsertNextPoint(calc_ext[0], pos, calc_ext[4]) ;
			point.InsertNextPoint(calc_ext[1], pos, calc_ext[4]) ;
			point.InsertNextPoint(calc_ext[1], pos, calc_ext[5]) ;
			point.InsertNextPoint(calc_ext[0], pos, calc_ext[5]) ;
	
			vtkPolyData polyData = new vtkPolyData() ;
			polyData.SetPoints(point) ;
			planes[1].SetInputData(polyData) ;
			planes[1].Update();
		}

		{
			int pos = (int) Math.min(calc_ext[5], Math.max(calc_ext[4], calc_ext[4] + z / step[2])) ;
	
			vtkPoints point = new vtkPoints() ;
			point.InsertNextPoint(calc_ext[0], calc_ext[2], pos) ;
			point.InsertNextPoint(calc_ext[1], calc_ext[2], pos) ;
			point.InsertNextPoint(calc_ext[1], calc_ext[3], pos) ;
			point.InsertNextPoint(calc_ext[0], calc_ext[3], pos) ;
	
			vtkPolyData polyData = new vtkPolyData() ;
			polyData.SetPoints(point) ;
			planes[2].SetInputData(polyData) ;
			planes[2].Update();
		}

	}

	/**
	 * Orientationマーカーの貼りつけ
	 */
	public void attach(final vtkRenderWindowInteractor iren) {
        // invokeLater returns before the widget is enabled. InteractiveOff stops the marker from
        // being moved or resized with the mouse.
        SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				widget.SetInteractor(iren);
				widget.SetEnabled(1);
				widget.InteractiveOff() ;
			}
		});		
		
	}
	/**
	 * Orientationマーカーの剥がし
	 */
	public void detach() {
        // Only the widget is disabled; the interactor stays set, so a later attach turns the
        // marker back on.
        SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				widget.SetEnabled(0);
			}
		});
		
	}
	
}
