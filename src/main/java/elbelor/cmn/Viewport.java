package elbelor.cmn;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Rectangle2D;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.ImageView;

import elbelor.dcm.DcmDataSet;
import elbelor.geom.Coordinate;
import elbelor.geom.Pt;
import elbelor.img.ImgProc;
import elbelor.util.EtcUtil;
import elbelor.vm.IFinalViewport;
import elbelor.vm.SeriesImageModel;
import elbelor.vm.SeriesImages;
import elbelor.vm.StudyModel;
import elbelor.vtk.vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Viewport 좌표계정보와 DicomImage를 갖는 클래스. 좌표계 조작 및 여기서 히스토그램, 밝기 명암 등을 비롯한 이미지 처리를 수행.
 * */
public class Viewport extends Coordinate implements IFinalViewport {
	protected Logger log = LoggerFactory.getLogger(getClass());

	private final int GC_PATIENCY = 33;

	protected StudyModel smo = null; // study model object
	
	// series() 해야 하므로 기본적으로  null 로 초기화 되는 데, 이때 pxlspc_x, pxlspc_y, thickness 에 대한 기본값으로 0.1, 0.1, 1.0 을 넣어야 하므로 여기서 기본값을 지정함.
	protected int vpn = -1;		// view index number of dashboard
	protected int srn = -1;		// select index number of a cell in viewport..
	protected double pxlspc_x = 0.1; // pixelspacing x
	protected double pxlspc_y = 0.1; // pixelspacing y
	protected double thickness = 1.0;
	protected boolean fitVertOnly = false;

	protected int imn = 0; // 현재 이미지 번호.


	
	private int workAfterGc = 0;
	private int rotate90Count = 0;
	
	protected SegKey key = SegKey.EMPTY;
	

	protected boolean bIsMammous2Data = false;
	
	

	public 
	StudyModel 	
	getSmo() { return smo; }

	public 
	void 		setVpn(int n) { vpn = n; }
	
	public 
	int 		getVpn() { return vpn; }

	
	public int getSrn() { return srn; }
	public void setSrn(int n) { srn = n; }

	
	
	public 
	void 		setFitVertOnly(boolean b) { 
	    // Mammography data never uses vertical-only fit. The flag is set in updateFromDS, so that
	    // must run before this call for the rule to apply.
	    if (bIsMammous2Data) fitVertOnly = false; else fitVertOnly = b; 
	}
	
	public 
	boolean 	getFitVertOnly() { return fitVertOnly; }
	
	public 
	double 		getPixelSpacingX() { return pxlspc_x; }
	
	public 
	double 		getPixelSpacingY() { return pxlspc_y; }
	
	public 
	double 		getSliceThickness() { return thickness; }


	public 
	void 		setPixelSpacingX(double d) { pxlspc_x = d; }
	
	public 
	void 		setPixelSpacingY(double d) { pxlspc_y = d; }
	
	public 
	void 		setSliceThickness(double d) { thickness  = d; }


	public 
	int 		getRotate90Count() { return rotate90Count; }

	public 
	int 		getImgCnt() { return dcmImages.size(); }
	
	
	public 
	boolean 	hasImg() { return dcmImages.size() > 0; }  // check if the image is assigned
	
	public 
	boolean 	isStack() { return dcmImages.size() > 1; }  // check if image is stack
	
	public 
	List<DicomImage> getImgs() { return dcmImages; }
	
	public 
	DicomImage 	getImgFirst() { if (dcmImages.size() > 0) return dcmImages.get(0); return null; }
	
	public 
	DicomImage 	getImg(int n) { if (n < dcmImages.size()) return dcmImages.get(n); return null; }
	
	public 
	DicomImage 	getImgCur() { if (imn >=0 && imn < dcmImages.size()) return dcmImages.get(imn); return null; } // get current image
	
	public 
	int 		getImn() { return imn; }


	
	protected List<DicomImage> dcmImages = new ArrayList<DicomImage>();
	
	
	// 일정 횟수 이상 이미지를 교체하면 GC 를 요청한다.
	private void gcManage() { workAfterGc++; if (workAfterGc > GC_PATIENCY) { System.gc(); workAfterGc = 0; } }
	
	

	public 
	SegKey 		getSegKey() { return key; }
	
	public 
	void 		setSegKey(SegKey key) { this.key = key; }
	
	public 
	boolean 	isMammous2Data() { return bIsMammous2Data; }
	

	// mx, my 는 화면에 대한 마우스 좌표이다.
	protected double mx = 0, my = 0;  // origin of mouse

	protected Enums.MgLaterality mgLaterality = Enums.MgLaterality.DEFAULT;

	
	
	/**
	 * 주 이미지 외 thumb 미니 이미지를 갖게 됨.
	 * */
	protected BufferedImage thumb = null;
	
	
	protected BufferedImage temp = null;		// brightness/contrast 조정시 필요한 backup
	
	
	

	///////////////////////////////////////////////////////////////////////
	//
	// constructors
	//
	///////////////////////////////////////////////////////////////////////
	
	
	public 
	Viewport(StudyModel smo, double w, double h) { 
		this.smo = smo; 
		super.resize(w, h, true, false);	// (cx,cy): ImageView 의  중심 (100,100) -> 100*0.5 (50,50) 
	}
	
	
	
	
	///////////////////////////////////////////////////////////////////////
	//
	// public method  
	//
	///////////////////////////////////////////////////////////////////////

	
	/**
	 * Viewport 를 새로운  이미지로 교체 하고, Viewport 특성을 맞춤시킨다. (pxlspc, thickness...) 
	 * Viewport 의 크기를 새로운 이미지에 맞춘다. 
	 * @param dcmImg	이미지로 새로 바꾸려는 이미지
	 */
	public 
	void changeDcmImage(DicomImage dcmImg) {
	    
	    // Zoom and pan are kept only if an image was already shown and the new image has the same
	    // pixel size. Otherwise the view is refitted.
	    boolean bExitBis = dcmImages.size() > 0;  
	    
		// The list is cleared before the null and validity checks, so invalid input leaves the
		// viewport empty.
		dcmImages.clear(); // dcmImg 로 새롭게 시작. (1장만 들어가는 모드)
		if (dcmImg == null) return;
		if (!dcmImg.isValid()) return; // error
		
		dcmImages.add(dcmImg); // 실제 put 한다.
		updateFromDS(dcmImg.getDs()); // Viewport 가 dataset 를 참조해서 pixelspcx/y/thickness 구하여 저장한다. 더불어 bodypart 가 읽혀지는 데 mamo 일때 bIsMammous2Data=true가 된다. 
		

		int nw = dcmImg.getBi().getWidth();
		int nh = dcmImg.getBi().getHeight();
		
		
		// ow/oh still hold the previous image's size here, so this comparison must stay before
		// they are overwritten below.
		if (ow != nw) bExitBis = false;
        if (oh != nh) bExitBis = false;
        
		// shpw is the height-to-width ratio and is 0 when the width is 0.
		ow = nw; oh = nh; shpw = ow == 0 ? 0 : oh / ow; 
		
		
		if (!bExitBis) fit(false);  // 이미지 크기가 바뀌었거나 처음이면 다시 맞춘다.

		
		
	}
	
	
	/**
	 * 이미지 전체를 뷰포트에 맞춤 시킨다.(오직 1장에 대해서만... 처리)
	 * */
	public 
	void setDcmImg(DicomImage dcmImg, boolean fit) {
		dcmImages.clear();
		if (dcmImg == null) return; // 예외적으로, 빈 이미지 이다.  
		if (!dcmImg.isValid()) return; // error
		
		dcmImages.add(dcmImg); // 실제 put 한다.
		
		updateFromDS(dcmImg.getDs()); // Viewport 가 dataset 를 참조해서 pixelspcx/y/thickness 구하여 저장한다. 더불어 bodypart 가 읽혀지는 데 mamo 일때 bIsMammous2Data=true가 된다. 
		

		// sorc 가 변경되었다! -> static data 의 사본을 만들자! 아래의 setSorc 에서 backup 을 수행한다.
		setSorc(dcmImg.getBi().getWidth(), dcmImg.getBi().getHeight(), fit);
	}
	
		

	

	/** sims 의 vp용 이미지들을 들일 때 사용. */
	public 
	void setDcmImgs(List<DicomImage> dcmImgs) {		// 사본을 가지므로 함수파라메터에 final이 불필요
		dcmImages.clear();		// 일단 깨끗히... 
		if (dcmImgs == null) return; // 예외적으로, 빈 이미지 리스트 이다.
		dcmImages.addAll(dcmImgs);


		// dataset 찾기
		if (!dcmImages.isEmpty()) {
			// 후보중 하나에서 말이지..
			updateFromDS(dcmImages.get(0).getDs()); // Viewport 가 dataset 를 참조해서 pixelspcx/y/thickness 구하여 저장한다. 더불어 bodypart 가 읽혀지는 데 mamo 일때 bIsMammous2Data=true가 된다. 
			// The dataset and size come from the first image only, which assumes the rest of the
			// stack matches it.
			setSorc(dcmImages.get(0).getBi().getWidth(), dcmImages.get(0).getBi().getHeight(), true);  // 현재는 fit 은 그냥 true로 한다.
		}
		

	}
	
	
	
	

	/** 여러장이 이미지를 읽어서 넣는다.*/
	public 
	void addDcmImg(DicomImage dcmImg) {
		
		if (dcmImg == null) return; // 예외적으로, 빈 이미지 이다.
		if (!dcmImg.isValid()) return; // error
		
		
		dcmImages.add(dcmImg); // 실제 put 한다.
		updateFromDS(dcmImg.getDs()); // Viewport 가 dataset 를 참조해서 pixelspcx/y/thickness 구하여 저장한다. 더불어 bodypart 가 읽혀지는 데 mamo 일때 bIsMammous2Data=true가 된다. 
		
		

		// sorc 가 변경되었다! -> static data 의 사본을 만들자! 아래의 setSorc 에서 backup 을 수행한다.
		setSorc(dcmImg.getBi().getWidth(), dcmImg.getBi().getHeight(), true);  // 현재는 fit 은 그냥 true로 한다.
	}
	

	
	/** 여러장이 이미지를 읽어서 넣는다.*/
	public 
	void addDcmImgs(List<DicomImage> dcmImgs) {

		if (!dcmImgs.isEmpty()) {
			dcmImages.addAll(dcmImgs);
			updateFromDS(dcmImages.get(0).getDs()); // Viewport 가 dataset 를 참조해서 pixelspcx/y/thickness 구하여 저장한다. 더불어 bodypart 가 읽혀지는 데 mamo 일때 bIsMammous2Data=true가 된다. 
			setSorc(dcmImages.get(0).getBi().getWidth(), dcmImages.get(0).getBi().getHeight(), true);  // 현재는 fit 은 그냥 true로 한다.
		}
	}
	
	
////////////////////////////////////////////////////////////////////////	

	
	
	
	public
	void setVp(ImageView iv) {
		if (iv == null) return;
		double x = this.getVwpX();
		double y = this.getVwpY();
		// Negative sizes are clamped because Rectangle2D rejects a negative width or height.
		double w = Math.max(0, this.getVwpW());
		double h = Math.max(0, this.getVwpH());
		iv.setPreserveRatio(true); // 이것을 false로 하면 w, h 가 배로 확대된다.
		iv.setViewport( new Rectangle2D(x, y, w, h) ); 
		
		this.setColorAdjust(iv);
	}
	
    
	
	/** 
	 * 현재 이미지 번호가 지정하는 이미지를 지정한 이미지뷰에서 보여준다. */ 
	public
	void setImg(ImageView iv) {
		if (iv == null) return;
		// An imn past the end of the list shows no image instead of throwing.
		if (imn < dcmImages.size()) iv.setImage( SwingFXUtils.toFXImage(dcmImages.get(imn).getBi(), null) ); else iv.setImage(null);
		gcManage();
		
	}
	
	
	
	/** first image */
	public
	void firstImg(ImageView iv) {
		// imn is reset even when no ImageView is given.
		imn = 0;
		if (iv == null) return;
		if (this.hasImg()) { iv.setImage( SwingFXUtils.toFXImage(dcmImages.get(0).getBi(), null) );
				setSorc(dcmImages.get(0).getBi().getWidth(), dcmImages.get(0).getBi().getHeight(), true); 
		} else iv.setImage(null);
		gcManage();
	}
	
	
	/** previous image */
	public
	Boolean prevImg(ImageView iv) {
		Boolean result = false;
		if (iv == null) return result;
		if (imn > 0) { 
			result = true;
			--imn;
			iv.setImage( SwingFXUtils.toFXImage(dcmImages.get(imn).getBi(), null) ); 
		}
		gcManage();
		return result;
	}
	
	
	/** next image */
	public
	Boolean nextImg(ImageView iv) {
		Boolean result = false;
		if (iv == null) return result;
		if (imn < (dcmImages.size() - 1)) {
			result = true;
			++imn;
			iv.setImage( SwingFXUtils.toFXImage(dcmImages.get(imn).getBi(), null) ); 
		}
		gcManage();
		return result;
	}
	
	/** Position(ratio) 를 입력받아 해당 이미지를 뿌린다. */
	public
	Boolean posImg(ImageView iv, double percent) {
		
		Boolean result = false;
		if (iv == null) return result;
		
		if (dcmImages.isEmpty()) return result;
		// The ratio is mapped onto the stack size and rounded. For example, 0.5 of 10 images gives
		// index 5, and 1.0 gives 10, which is clamped to 9 below.
		int newimn = (int) Math.round(percent * dcmImages.size());
		
		if (newimn < 0) newimn = 0; else if (newimn >= dcmImages.size()) newimn = dcmImages.size() - 1;
		
		if (imn != newimn) {
			result = true;
			imn = newimn;
			iv.setImage( SwingFXUtils.toFXImage(dcmImages.get(imn).getBi(), null) );
		}
		
		gcManage();
		
		return result;
	}
	
	
	/** last image */
	public
	void lastImg(ImageView iv) { 
		if (iv == null) return;
		int imgCnt = dcmImages.size();
		if (imgCnt > 0) {
			imn = imgCnt - 1;
			iv.setImage( SwingFXUtils.toFXImage(dcmImages.get(imn).getBi(), null) ); 
		}
		gcManage();
	}
	
	
	public
	void release() { 
		dcmImages.clear(); 
	}

	
	public
	void click(double x, double y) { mx = x; my = y; }  // click 시점 화면좌표를 origin 으로 한다.

	
	public	
	void	pan(double x, double y) { 
	
		double offsx = x - mx, offsy = y - my;
		super.pan(offsx, offsy);
		// The origin is moved to the current point so each drag event pans only by its own
		// increment.
		mx = x; my = y; 
	}
	
	
	@Override
	public	
	void	setPan(double x, double y) { 
		super.setPan(x, y);
		// The mouse origin follows the explicit pan position so a later pan() continues from it.
		mx = x; my = y; 
	}
	

	
	@Override
	public	
	void	fit(boolean fitVertOnly) { 
		super.fit(fitVertOnly);
	}
	
	

	public
	void	zoom(double delta) {
		
		// The zoom is exponential in delta: delta 0 keeps the rate, delta 100 multiplies it by
		// about 1.105, and a negative delta zooms out.
		double zoffs = Math.pow(1.001, delta);
		double z = super.getZoomRate() * zoffs;
		
		super.zoom(z);
	}
	
	public
	void	setZoomRate(double delta) {

		super.zoom(delta);
				
	}
	
	
	/** 지정한 화면 좌표를 기준으로 확대한다. 좌표계 기준점이 1, 2 일 때는 단순 확대. */
	public
	void	setZoomRate(double delta, double dx, double dy) {
		
		// For anchor 1 or 2 the zoom ignores the cursor point.
		if (getCoordinateAnchor() == 1 || getCoordinateAnchor() == 2) {
			setZoomRate(delta);
			return;
		}
		
		// The screen point is mapped into source coordinates before zooming and back afterwards.
		// Panning by the difference keeps that source point under the cursor.
		Pt src = dst2src(dx, dy, getRotate90Count());
						
		super.zoom(delta);
				
		Pt nd = src2dst(src.x, src.y, getRotate90Count());
				
		double diffx = dx - nd.x;
		double diffy = dy - nd.y;
		
		// pan() measures from mx/my, so passing mx/my plus the difference shifts the view by
		// exactly diffx/diffy.
		pan(mx + diffx, my + diffy); // ans 의 후보들중에 하나가 pan 되도록한다.
	}
	
	
	/** 현재 뷰포트상의 좌표 사각과 동일한 결과를 만든다. */
	public	
	void	setZoomArea(double dx, double dy, double dw, double dh) {
		
		// This guards the divisions below against a zero or negative current size.
		if (this.dw <= 0 || this.dh <= 0) return;
		
		double deltaw = dw / this.dw;
		double deltah = dh / this.dh;

		// 현재 ans 의 확대되어져 있는 기준크기에 대한 상대확대율을 구한다.
		double delta = Math.max(deltaw, deltah);
		
		log.trace("setZoomArea zoomrate : w{} h{}, zoom {}", deltaw, deltah, delta);

		// 이제 zoomrate 을 설정하자
		setZoomRate(delta, dx + dw * 0.5, dy + dh * 0.5);
	}
	
	
			
	public
	void	rotateCW() {
	
		if (dcmImages.isEmpty()) return;
		// All images in the stack are rotated so they keep the same orientation. The count is
		// updated once per call, not per image.
		for (int i = 0; i < dcmImages.size(); i++) dcmImages.get(i).setBi( ImgProc.rotate_90cw(dcmImages.get(i).getBi()) ); 

		// Falls back to the first image when imn is out of range. The list is non-empty here.
		DicomImage cur = getImgCur() != null ? getImgCur() : getImgFirst();
	    setSorc(cur.getBi().getWidth(), cur.getBi().getHeight(), true);  // 현재는 fit 은 그냥 true로 한다.
		
		// Normalises the counter into -2..1: after a CW step 1 stays 1, 2 becomes -2 and 3 becomes
		// -1, so two quarter turns in either direction both read -2. Adding 6 keeps the left
		// operand of % non-negative for any count from -6 upward.
		++rotate90Count; rotate90Count = ((rotate90Count + 6) % 4) - 2;  // 테스트 필요
	}

	

	public
	void	rotateCCW() {

		if (dcmImages.isEmpty()) return;
		for (int i = 0; i < dcmImages.size(); i++) dcmImages.get(i).setBi( ImgProc.rotate_90ccw(dcmImages.get(i).getBi()) ); 
		
		DicomImage cur = getImgCur() != null ? getImgCur() : getImgFirst();
		setSorc(cur.getBi().getWidth(), cur.getBi().getHeight(), true);  // 현재는 fit 은 그냥 true로 한다.
		
		// Same normalisation as rotateCW: after a CCW step -1 stays -1, -2 stays -2 and -3 becomes
		// 1.
		--rotate90Count; rotate90Count = ((rotate90Count + 6) % 4) - 2;  // 테스트 필요
	}
	

	

	
///////////////////////////////////////////////////////////////
//
// color adjustment	
//
///////////////////////////////////////////////////////////////
	
	protected double caBrightness = 0;     // 밝기 조정도(brightness, contrast)
	protected double caContrast = 0;
	
	protected boolean hasBackupBrightnessContrast = false; // backup 기능을 사용하였는지 아닌지 판분.
	
	protected double caBrightness_backup = 0;     // 밝기 조정도(brightness, contrast)
	protected double caContrast_backup = 0;

	
	
	public 
	double 	getBrightness() { return caBrightness; }		// color adust
	
	public
	void 	setBrightness(double d) { caBrightness = d > +1 ? +1 : (d < -1 ? -1 : d); } // -1, +1 사이로 제한

	public 
	double 	getContrast() { return caContrast; }
	
	public
	void 	setContrast(double d) { caContrast = d > +1 ? +1 : (d < -1 ? -1 : d); }
	
	// 이것은 뷰포트 데이터와 연관된 기능이다.
	
	public
	void 	backupBrightnessContrast() {
		caBrightness_backup = caBrightness;
		caContrast_backup = caContrast;
		hasBackupBrightnessContrast = true;
	}
	
	public
	void 	restoreBrightnessContrast() {
		// This only acts after a backup. The flag is never cleared, so repeated restores keep
		// reusing the last backup.
		if (!hasBackupBrightnessContrast) return;
		
		caBrightness = caBrightness_backup;
		caContrast = caContrast_backup;
		
	}
	
	
	protected 
	void	setColorAdjust(ImageView iv) {
		
		ColorAdjust ca = new ColorAdjust();
		// ColorAdjust defaults to 0, so only non-zero values are set. A fresh effect replaces the
		// previous one on every call.
		if     (caBrightness != 0) ca.setBrightness(caBrightness);
		if       (caContrast != 0) ca.setContrast(caContrast);
		
		iv.setEffect(ca);
	}

	
///////////////////////////////////////////////////////////////
//
// image processing 
//
///////////////////////////////////////////////////////////////
	
	
	
	/** 보존 */
	public
	void		backup() { 
		for (DicomImage dcmImg : dcmImages) dcmImg.backup();
	}
	
	/** 원상복구 */
	public
	void		restore() { 
		// backup 과 별개이다.
		caBrightness = 0;
		caContrast = 0;
		
		for (DicomImage dcmImg : dcmImages) dcmImg.restore();
	}
	
	/** invert image */
	public
	void		invert() { for (DicomImage dcmImg : dcmImages) dcmImg.invert(); }
	
	/** histogram equalization */
	public
	void		histoEqual() { for (DicomImage dcmImg : dcmImages) dcmImg.histoEqual(); }
	
	
	
	/** DcmDataSet 로부터 viewport 의 정보를 추출해서 내 멤버변수화는 메서드 */
	public
	void 		updateFromDS(DcmDataSet ds) {
		if (ds == null) {
			log.trace("updateFromDS failed. ds is empty");
			return;
		}
		
		int stCnt;
		String pxlspc = ds.findValue("PixelSpacing", "");
		double dThickness = 0;
		if (!pxlspc.isEmpty()) {
			StringTokenizer st = new StringTokenizer(pxlspc, "\\,");
			stCnt = st.countTokens();
			if (stCnt > 1) {
				String sx = null, sy = null, tk = null;
				// DICOM PixelSpacing lists row spacing (vertical, y) before column spacing (x), so
				// the first token goes to y. The delimiters are a backslash or a comma.
				if (st.hasMoreTokens()) sy = st.nextToken();
				if (st.hasMoreTokens()) sx = st.nextToken();
				// An optional third token is kept as a thickness that is used only when neither
				// SliceThickness nor SpacingBetweenSlices is present.
				if (st.hasMoreTokens()) tk = st.nextToken();
				pxlspc_x = EtcUtil.safeCastDbl(sx); pxlspc_y = EtcUtil.safeCastDbl(sy);
				// A zero spacing falls back to the same 0.1 default as the field initialisers.
				pxlspc_x = pxlspc_x ==0 ? 0.1 : pxlspc_x;
				pxlspc_y = pxlspc_y ==0 ? 0.1 : pxlspc_y;
				// A negative third token counts as absent (0).
				if (tk != null) { dThickness = EtcUtil.safeCastDbl(tk); dThickness = dThickness <=0 ? 0 : dThickness; }
			} else {
				// treat error
				pxlspc_x = 0.1; pxlspc_y = 0.1;
			}
		} else {
			// PixelSpacing 이 없으면 PhysicalDeltaX/Y 로 시도
			String strPhysicalDeltaX = ds.findValue("PhysicalDeltaX", "");
			String strPhysicalUnitsX = ds.findValue("PhysicalUnitsXDirection", "");
			String strPhysicalDeltaY = ds.findValue("PhysicalDeltaY", "");
			String strPhysicalUnitsY = ds.findValue("PhysicalUnitsYDirection", "");
			
			double dUnitMultX = 1, dUnitMultY = 1; 
			// A PhysicalUnits value of 3 denotes centimetres, so the delta is scaled by 10 to
			// millimetres to match PixelSpacing. For example, 0.02 becomes 0.2.
			if (!strPhysicalUnitsX.isEmpty()) if (strPhysicalUnitsX.equals("3")) dUnitMultX = 10; 
			if (!strPhysicalUnitsY.isEmpty()) if (strPhysicalUnitsY.equals("3")) dUnitMultY = 10; 
			if (!strPhysicalDeltaX.isEmpty()) { pxlspc_x = EtcUtil.safeCastDbl(strPhysicalDeltaX) * dUnitMultX; pxlspc_x = pxlspc_x ==0 ? 0.1 : pxlspc_x; }
			if (!strPhysicalDeltaY.isEmpty()) { pxlspc_y = EtcUtil.safeCastDbl(strPhysicalDeltaY) * dUnitMultY; pxlspc_y = pxlspc_y ==0 ? 0.1 : pxlspc_y; }	
		}
		
		
		
		String slicethk = ds.findValue("SliceThickness", "");
		
		if (slicethk.isEmpty()) slicethk = ds.findValue("SpacingBetweenSlices", "");
		
		if (!slicethk.isEmpty()) {
			// A zero thickness falls back to 1.
			thickness = EtcUtil.safeCastDbl(slicethk); thickness = thickness ==0 ? 1 : thickness;
		} else {
			// dThickness is still 0 unless PixelSpacing carried a positive third token, so the
			// thickness stays unchanged otherwise.
			if (dThickness > 0) thickness = dThickness;
		}
		
		
		
		

		String strBodypart = ds.findValue("BodyPartExamined", "");
		// Exact, case-insensitive match on the whole body-part value.
		bIsMammous2Data = strBodypart.compareToIgnoreCase("BREAST-MAMMOUS") == 0;
		


		String laterality = ds.findValue("ImageLaterality", "");
		String position = ds.findValue("ViewPosition", "");
		Enums.MGViewPosition type = vtk3DUtil.getmgViewPosition(laterality, position);
		String srsinstuid = ds.findValue("SeriesInstanceUID", "NoValue");
		String srsdatetime = ds.findValue("SeriesDate", "")+" "+ds.findValue("SeriesTime", "");
	
		// With both tags missing the concatenation is a single space, so isBlank is needed here
		// rather than isEmpty.
		if (srsdatetime.isBlank()) srsdatetime = ds.findValue("StudyDate", "")+" "+ds.findValue("StudyTime", "");
		
		int instanceNo = EtcUtil.safeCastInt(ds.findValue("InstanceNumber", "0"));


		setSegKey(new SegKey(type, srsinstuid, srsdatetime, instanceNo));
	}
	
	

	
	
	//  ----------------------------------------------------------------------
	@Override
	public 
	void addIin(int n) { return; }
	
	@Override
	public int getIin() { return 0; }

	@Override
	public int getIin(int i) { return 0; }

	@Override
	public void finalImpl_release() { log.warn("No implemented. Must be implemented in child class."); }
	
	@Override
	public void finalImpl_resize(double w, double h, boolean fit) { super.resize(w, h, fit, fitVertOnly); }

	@Override
	public void finalImpl_fit() { super.fit(getFitVertOnly()); }
	//  ----------------------------------------------------------------------
	
	
	public 
	Enums.MgLaterality getMgLaterality() { return mgLaterality; }

	public void setMgLaterality(Enums.MgLaterality mgLaterality) { this.mgLaterality = mgLaterality; }

	
	public
	BufferedImage 	getThumb() { return thumb; }
	
	public
	void 			setThumb(BufferedImage thumb) { this.thumb = thumb; }


	/** 
	 * 현재 지정된 series 의 iin 번 이미지에 대한 SeriesImageModel 반환. 
	 * */
	public
	SeriesImageModel getSi(int iin) {

		if (getSmo() == null) return null;
		SeriesImages sis = getSmo().getSis();
		if (sis == null) return null;
		
		// An entry must match both the selected series number (srn) and the image number.
		for (SeriesImageModel si : sis.getSims()) { if (getSrn() != si.getSrsno()) continue; if (iin == si.getImgno()) return si; }
		return null;
	}
	
	
	
	/** 
	 * 현재 지정된 series 의 현재 이미지에 대한 SeriesImageModel 반환. 
	 * */
	public
	SeriesImageModel getCurrentSi() {

		if (getSmo() == null) return null;
		SeriesImages sis = getSmo().getSis();
		if (sis == null) return null;
		
		// In this class getIin always returns 0, so this matches image 0 of the selected series
		// unless a subclass overrides it.
		for (SeriesImageModel si : sis.getSims()) { if (getSrn() != si.getSrsno()) continue; if (getIin() == si.getImgno()) return si; }
		return null;
	}

	
	

	
}
