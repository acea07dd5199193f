/*
 * Abstract base for a view model that owns a list of viewports and a list of layout cells laid out
 * on an anchor pane. attach wires the pane's mouse and scroll handlers, and each one routes the
 * event to the cell returned by getLcCur. In this class getLcCur returns null, so subclasses must
 * supply the current cell for anything to reach a cell. Stack animation runs on a java.util.Timer
 * thread that posts each step to the JavaFX thread. setupMprView must run before attach, and
 * detach calls clearLcs and then clearVps. capture renders one viewport's image, with optional
 * annotation, overlay and ruler, into a BufferedImage.
 */
package elbelor.vm;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import elbelor.ams.AnnMea;
import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.Viewport;
import elbelor.fx.MyFxAnchorPane;
import elbelor.fx.MyFxController;
import elbelor.fx.MyFxGui;
import elbelor.geom.Rc;
import elbelor.ol.OverlayText;
import elbelor.vtk.vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LayoutViewModelBase {
	
	protected Logger log = LoggerFactory.getLogger(getClass());
	
	protected LayoutCellMprBase.MPRCELL_TYPE cellType = LayoutCellMprBase.MPRCELL_TYPE.MPR_ORTH;
	public LayoutCellMprBase.MPRCELL_TYPE getCellType() {
		return cellType;
	}
	public void setCellType(LayoutCellMprBase.MPRCELL_TYPE cellType) {
		this.cellType = cellType;
	}
	protected LayoutCellMprBase.MPRCELL_TYPE cellTypeBeforeFull = null;
	
	protected AnchorPane apn = null;
	protected StudyModel smo = null;
	protected String wkl = null;
	/**
	 * Grid overlay pane. attach adds it to apn and clearLcs removes it, so whether apn contains it
	 * controls whether attach runs again.
	 */
	protected MyFxAnchorPane gridApn = new MyFxAnchorPane();
	
	public AnchorPane getApn() {
		return apn;
	}
	
	public StudyModel getSmo() {
		return smo;
	}

	public String getWkl() {
		return wkl;
	}
	
	/**
	 * Delegates to the controller passed to the constructor; a null controller makes this throw
	 * NullPointerException.
	 */
	public Stage getStage() {
		return ownerCtr.getStage();
	}
	
	public void clearImages() {
		if (smo != null) {
			// Dropping the reference afterwards makes a repeated call a no-op until setStudyModel
			// or setupMprView supplies a new model.
			smo.clearImages();
			smo = null;
		}
	}
	
	public LayoutViewModelBase(MyFxController ctr) {
		ownerCtr = ctr;
	}
	
	/**
	 * Must run before attach, which dereferences apn without a null check.
	 */
	protected void setupMprView(AnchorPane apn, StudyModel smo, String wkl) {
		this.apn = apn;
		this.smo = smo;
		this.wkl = wkl;
	}
	
	public void setStudyModel(StudyModel smo) {
		this.smo = smo;
	}
	
	/**
	 * Linear scan that stops at the first viewport with this series number; an empty list gives
	 * false.
	 */
	public boolean hasSrnVp(int srn) {
		for (IFinalViewport ivp:ivps) {
			if (ivp.getSrn() == srn) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Idempotent: once gridApn is a child of apn, a second call returns before re-registering any
	 * handler. The setOnXxx calls replace whatever handlers apn had before.
	 */
	protected void attach() {
		// attach grid pane
		if (apn.getChildren().contains(gridApn)) return;
		gridApn.react(new MyFxAnchorPane.IAnchorPaneReact() {
			@Override
			public void onDraw(List<Node> listNode, double cw, double ch) {
				onDrawGrid(listNode, cw, ch);
			}
		});
		apn.getChildren().add(gridApn);
		
		// mouse press
		apn.setOnMousePressed(e->{
			MouseButton mb = e.getButton();
			if (mb.equals(MouseButton.PRIMARY)) {
				onMouseLbDn(e);
			} else if (mb.equals(MouseButton.MIDDLE)) {
				onMouseMbDn(e);
			} else if (mb.equals(MouseButton.SECONDARY)) {
				onMouseRbDn(e);
			}
		});
		
		// mouse drag
		apn.setOnMouseDragged(e->{
			MouseButton mb = e.getButton();
			if (mb.equals(MouseButton.PRIMARY)) {
				onMouseLbDragged(e);
			} else if (mb.equals(MouseButton.SECONDARY)) {
				onMouseRbDragged(e);
			} else if (mb.equals(MouseButton.MIDDLE)) {
				onMouseMbDragged(e);
			}
		});
		
		// mouse move
		apn.setOnMouseMoved(e->{
			onMouseMove(e);
		});
		
		// mouse release
		apn.setOnMouseReleased(e->{
			// The generic up hook runs for every button before the button-specific one.
			onMouseUp(e);
			
			MouseButton mb = e.getButton();
			if (mb.equals(MouseButton.PRIMARY)) {
				onMouseLbUp(e);
			} else if (mb.equals(MouseButton.MIDDLE)) {
				onMouseMbUp(e);
			} else if (mb.equals(MouseButton.SECONDARY)) {
				onMouseRbUp(e);
			}
		});
		
		apn.setOnMouseClicked(e->{
			// Only a click count of exactly 2 counts; a third rapid click reports 3 and is
			// ignored.
			if (e.getClickCount() == 2) {
				onMouseDblClick(e);
			}
		});
		
		apn.setOnScroll(e->{
			onMouseWheel(e);
		});
	}
	
	protected MyFxController ownerCtr = null;
	
	/**
	 * Runs on the Timer's background thread, so every cell change is posted with
	 * Platform.runLater. Position and count come from the driving cell, and any other cell with
	 * its own animation running takes the same step. For example, with t=10 a position of 8
	 * advances to 9, and a position of 9 wraps to the first image.
	 */
	class StackAniTmTask extends TimerTask
	{
		@Override
		public void run() {
			if (stackanilc == null) return;
			// A paused animation stops here, although a tick already past this check can still
			// post one more step.
			if (!bStackAniRun) return;
			
			int t = stackanilc.getStackImgCnt();
			int c = stackanilc.getStackImgPos();
			
			// advance while not at the end, otherwise wrap to the first image
			if (c < t-1)
			{
				Iterator<IBaseLayoutCell> lcitr = lcs.iterator();
				while (lcitr.hasNext()==true)
				{
					IBaseLayoutCell lc = lcitr.next();
					if (lc.equals(stackanilc)) {
						Platform.runLater(()->lc.next());
					} else {
						if (lc.isStackAniRun()) {
							Platform.runLater(()->lc.next());
						}
					}
				}
			} 
			else
			{
				Iterator<IBaseLayoutCell> lcitr = lcs.iterator();
				while (lcitr.hasNext()==true)
				{
					IBaseLayoutCell lc = lcitr.next();
					if (lc.equals(stackanilc)) {
						Platform.runLater(()->lc.first());
					} else {
						if (lc.isStackAniRun()) {
							Platform.runLater(()->lc.first());
						}
					}
				}
			}
		}
	}
	
	public void detach() {
		clearLcs();
		clearVps();
	}
	
	/**
	 * Orders viewports by ascending viewport number; equal numbers compare as 0, so
	 * Collections.sort keeps their existing order.
	 */
	public class SortVpnAsc implements Comparator<IFinalViewport> {
		@Override
		public int compare(IFinalViewport ivp1, IFinalViewport ivp2) {
			int n1 = ivp1.getVpn();
			int n2 = ivp2.getVpn();
			return n1 < n2 ? -1 : n1 > n2 ? 1 : 0;
		}
	}
	
	protected List<IFinalViewport> ivps = Collections.synchronizedList(new ArrayList<IFinalViewport>());
	/**
	 * Position in lcs matters: getLc indexes it directly, and setMgPan pairs each cell with its
	 * neighbour.
	 */
	protected List<IBaseLayoutCell> lcs = Collections.synchronizedList(new ArrayList<IBaseLayoutCell>());
	
	public IntegerProperty loadTotProp = new SimpleIntegerProperty(0);
	public IntegerProperty loadCntProp = new SimpleIntegerProperty(0);
	public boolean cancelFlag = false;
	
	/**
	 * Set when a left drag leaves the current cell's display rectangle, and cleared on left
	 * release.
	 */
	protected IFinalViewport dragIvp = null;
	// mouse state
	protected boolean lbClick = false;
	protected boolean lbDragging = false;
	protected double lbclickX = 0.0;
	protected double lbclickY = 0.0;
	
	protected boolean rbClick = false;
	protected boolean rbDragging = false;
	protected double rbclickX = 0.0;
	protected double rbclickY = 0.0;
	
	protected double prevZoomRate = -1.0;
	/**
	 * Record the arguments of the last setMgPan call that found a neighbour cell.
	 */
	protected double prevPanX = 0.0;
	protected double prevPanY = 0.0;
	protected Enums.MgLaterality prevLaterality = Enums.MgLaterality.DEFAULT;
	
	/**
	 * The default logs a warning and adds no nodes, so subclasses override it to draw their grid.
	 */
	protected void onDrawGrid(List<Node> listNode, double cw, double ch) {
		log.warn("LayoutViewModelBase::onDrawGrid : not implemented for interface");
	}
	
	public void rotateCW() {
		if (lcs.isEmpty() || ivps.isEmpty())
			return;
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {
			lc.rotateCW();
		}
	}
	
	public void rotateCCW() {
		if (lcs.isEmpty() || ivps.isEmpty())return;
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {
			lc.rotateCCW();
		}
	}
	
	/**
	 * The press point and flag are stored before the emptiness check, so the drag threshold is
	 * measured from here even when no cells exist yet.
	 */
	protected void onMouseLbDn(MouseEvent e) {
		lbClick = true;
		lbclickX = e.getX();
		lbclickY= e.getY();
		
		if (lcs.isEmpty() || ivps.isEmpty())return;
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {
			lc.onMouseLbDn(e);
		}
	}
	
	/**
	 * In PAN or ZOOM mode the threshold and the emptiness check are skipped. Otherwise a drag is
	 * ignored while the pointer stays under 20 px from the press point on both axes. For example,
	 * a press at (100,100) then a move to (115,118) is ignored, while (100,120) starts dragging
	 * because dy is not below 20. After that the event goes to the current cell only inside its
	 * display rectangle; outside it, the current viewport is kept in dragIvp.
	 */
	protected void onMouseLbDragged(MouseEvent e) {
		
		int MOUSE_DRAG_THRESHOLD = 20;
		
		EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
		StageModeMgr.MouseMode lbmouseMode = StageModeMgr.getInstance().getLeftMouseMode(modifier);
		
		if (lbmouseMode == StageModeMgr.MouseMode.PAN
			|| lbmouseMode == StageModeMgr.MouseMode.ZOOM) {
		} else {
			if (!lbDragging) {
				if ((Math.abs(e.getX() - lbclickX) < MOUSE_DRAG_THRESHOLD) && (Math.abs(e.getY() - lbclickY) < MOUSE_DRAG_THRESHOLD)) {
					return;
				}
				lbDragging = true;
			}
			
			if (lcs.isEmpty() || ivps.isEmpty())return;
		}
		
		IBaseLayoutCell lc = getLcCur();
		if (lc != null && lbClick) {
			Rc rc = lc.getDrc();
			if (rc.ptInRc(e.getX(), e.getY())) {
				lc.onMouseLbDragged(e);
			} else {
				IFinalViewport ivp = getIvpCur();
				if (ivp != null) {
					this.dragIvp = ivp;
				} else {
					return;
				}
			}
		}
	}	

	protected void onMouseUp(MouseEvent e) {	
	}
	
	protected void onMouseLbUp(MouseEvent e) {
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {
			lc.onMouseLbUp(e);
		} 
		// Drag state is reset even when there is no current cell, so the next press starts clean.
		dragIvp = null;
		
		lbClick = false;
		lbDragging = false;
	}
	
	protected void onMouseMbDn(MouseEvent e) {
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {
			lc.onMouseMbDn(e);
		}
	}

	protected void onMouseMbDragged(MouseEvent e) {
		if (lcs.isEmpty() || ivps.isEmpty())return;
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {
			Rc rc = lc.getDrc();
			if (rc.ptInRc(e.getX(), e.getY())) {
				lc.onMouseMbDragged(e);
			}
		}
	}	
	

	protected void onMouseMbUp(MouseEvent e) {
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {
			lc.onMouseMbUp(e);
		}
	}
	
	protected void onMouseRbDn(MouseEvent e) {
		rbClick = true;
		rbclickX = e.getX();
		rbclickY = e.getY();
		
		if (lcs.isEmpty() || ivps.isEmpty())return;
		
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {
			lc.onMouseRbDn(e);
		}
	}

	protected void onMouseRbDragged(MouseEvent e) {
		if (lcs.isEmpty() || ivps.isEmpty())return;

		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {
			Rc rc = lc.getDrc();
			if (rc.ptInRc(e.getX(), e.getY())) {
				lc.onMouseRbDragged(e);
			}
		}
	}
	
	protected void onMouseRbUp(MouseEvent e) {
		
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {
			lc.onMouseRbUp(e);
		}
	}

	protected void onMouseMove(MouseEvent e) {
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {
			lc.onMouseMove(e);
		}
	}
	
	protected void onMouseDblClick(MouseEvent e) {
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {
			lc.onMouseDblClick(e);
		}
	}
	
	protected void onMouseWheel(ScrollEvent e) {
		
		// Unlike the other handlers, this only requires cells and does not check for viewports.
		if (lcs.isEmpty()) return;

		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {
			lc.onMouseWheel(e);
		}
	}
	
	/**
	 * When the current cell is a sync cell and any button maps to PAN under the event's modifiers,
	 * every sync cell gets the same pan; otherwise only the current cell moves. The
	 * non-short-circuit | evaluates all three comparisons and gives the same truth value as ||.
	 * getLcCur must return a cell here, because isSyncCell is called on it without a null check.
	 */
	public void setPanSyncLayoutCells(MouseEvent e, double x, double y)
	{
		EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
		
		StageModeMgr.MouseMode lbmouseMode = StageModeMgr.getInstance().getLeftMouseMode(modifier);
		StageModeMgr.MouseMode rbmouseMode = StageModeMgr.getInstance().getRightMouseMode(modifier);
		StageModeMgr.MouseMode mbmouseMode = StageModeMgr.getInstance().getMiddleMouseMode(modifier);
		
		IBaseLayoutCell lc = getLcCur();
		
		if (lc.isSyncCell() && (lbmouseMode == StageModeMgr.MouseMode.PAN
			| rbmouseMode == StageModeMgr.MouseMode.PAN
			| mbmouseMode == StageModeMgr.MouseMode.PAN))
		{
			Iterator<IBaseLayoutCell> itr = lcs.iterator();
			while (itr.hasNext()) {
				IBaseLayoutCell sc = itr.next();
				
				if (sc.isSyncCell()) {
					sc.setPan(x, y);
				}
			}
		} else {
			lc.setPan(x, y);
		}
	}
	
	/**
	 * Pairs the current cell with its right neighbour for MGRIGHT or its left neighbour for
	 * MGLEFT, and mirrors the horizontal pan onto the neighbour if it is a sync cell. For example,
	 * with lcs [A,B], current A, MGRIGHT and x=30, A gets (30,y) and B gets (-30,y). Without a
	 * neighbour (first cell with MGLEFT, last with MGRIGHT, any other laterality, or a current
	 * cell not in lcs) nothing is panned and the prev fields keep their old values.
	 */
	public void setMgPan(double x, double y, Enums.MgLaterality laterality) {
		
		IBaseLayoutCell reflectCell = null;
		IBaseLayoutCell currentCell = getLcCur();
		
		for(int i = 0; i < lcs.size(); i++) {
			if(lcs.get(i).equals(currentCell)) {
				if(laterality == Enums.MgLaterality.MGRIGHT)
					reflectCell = i < lcs.size()-1 ? lcs.get(i+1) : null;
				else if(laterality == Enums.MgLaterality.MGLEFT)
					reflectCell = i > 0 ? lcs.get(i-1) : null;
				break;
			}
		}
		
		if(reflectCell == null) return;
		
		currentCell.setPan(x, y);

		if (reflectCell != null && reflectCell.isSyncCell()) {
			reflectCell.setPan(-x, y);
		}
		
		prevPanX = x;
		prevPanY = y;
		prevLaterality = laterality;
	}
	
	public void sortVpnAsc() {
		Collections.sort(ivps, new SortVpnAsc());
	}
	
	public void onSyncFit() {
		fitLayoutSync();
	}
	
	/**
	 * Same sync-or-single rule as pan syncing; the current cell must be non-null.
	 */
	protected void fitLayoutSync() {
		IBaseLayoutCell lc = getLcCur();
		
		if (lc.isSyncCell()) {
			Iterator<IBaseLayoutCell> itr = lcs.iterator();
			while (itr.hasNext()) {
				IBaseLayoutCell sc = itr.next();
				
				if (sc.isSyncCell()) {
					sc.fitCur();
				}
			}
		} else {
			lc.fitCur();
		}
	}
	
	/**
	 * Each cell is released before the list is emptied. Removing gridApn lets a later attach pass
	 * its contains check and register the handlers again.
	 */
	protected void clearLcs() {
		Iterator<IBaseLayoutCell> lcitr = lcs.iterator();
		while (lcitr.hasNext()) {
			IBaseLayoutCell lc = lcitr.next();
			lc.release();
		}
		lcs.clear();
		
		// gridApn restore
		if (apn != null) {
		apn.getChildren().remove(gridApn);
		}
	}
	
	/**
	 * Cells drop their viewport references first, then each viewport is released and the list
	 * emptied.
	 */
	public void clearVps() {

		Iterator<IBaseLayoutCell> lcitr = lcs.iterator();
		while (lcitr.hasNext()) {
			IBaseLayoutCell lc = lcitr.next();
			lc.delIvp();
		}
		
		Iterator<IFinalViewport> vpitr = ivps.iterator();
		while (vpitr.hasNext()) {
			IFinalViewport vp = vpitr.next();
			vp.finalImpl_release();
		}
		ivps.clear();
	}
	
	/**
	 * Only the upper bound is checked: an index at or past the size gives null, while a negative
	 * index reaches List.get, which throws.
	 */
	public IBaseLayoutCell getLc(int ln) {
		IBaseLayoutCell lc = null;
		if (ln < lcs.size()) {
			lc = lcs.get(ln);
		}
		return lc;
	}
	
	/**
	 * The base version logs and returns null, so every handler that null-checks the cell does
	 * nothing until a subclass overrides this.
	 */
	public IBaseLayoutCell getLcCur() {
		log.warn("LayoutViewModelBase::getLcCur : not implemented for interface");
		return null;
	}
	
	public List<IBaseLayoutCell> getLcs() {
		return lcs;
	}
	
	public Viewport getVpCur() {
		Viewport vp = null;
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {
			vp = lc.getVp();
		}
		return vp;
	}
	
	/**
	 * Builds a new list by casting each viewport to Viewport; an element of another class throws
	 * ClassCastException.
	 */
	public List<Viewport> getListVp(){
		
		List<Viewport> listVp = new ArrayList<>();
		
		for (int i = 0; i < ivps.size(); i++) {
			listVp.add ((Viewport) ivps.get(i));
		}
		return listVp;
	}
	
	/**
	 * Checks both bounds and returns null outside 0..size-1.
	 */
	public IFinalViewport getIvp(int vn) {
		IFinalViewport ivp = null;
		if (vn > -1 && vn < ivps.size()) {
			ivp = ivps.get(vn);
		}
		return ivp;
	}
	
	public List<IFinalViewport> getListIvp() {
		// Returns the live list, not a copy, so callers' changes affect this model.
		return ivps;
	}
	
	public IFinalViewport getIvpCur() {
		log.warn("LayoutViewModelBase::getIvpCur : not implemented for interface");
		return null;
	}
	
	public void drawLcs(boolean imgUpdate) {
		Iterator<IBaseLayoutCell> itr = lcs.iterator();
		while (itr.hasNext()) {
			IBaseLayoutCell lc = itr.next();
			lc.draw(imgUpdate);
		}
	}
	
	public void drawCur(boolean imgUpdate) {
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) {
			lc.draw(imgUpdate);
		}
	}
	
	public void resizeVps() {
		log.warn("LayoutViewModelBase::resizeVps : not implemented for interface");
	}
	
	protected List<AnnMea> ams = Collections.synchronizedList(new ArrayList<AnnMea>());
	public List<AnnMea> getAms() {
		return ams;
	}
	public void deselectAms() {
		Iterator<AnnMea> itr = ams.iterator();
		while (itr.hasNext()) {
			AnnMea am = itr.next();
			am.deselect();
		}
	}
	
	/**
	 * Each annotation deletes its contents before the list is emptied.
	 */
	public void relaseAms() {
		Iterator<AnnMea> itr = ams.iterator();
		while (itr.hasNext()) {
			AnnMea am = itr.next();
			am.delAll();
		}
		ams.clear();
	}
	
	public void addAm(AnnMea am) {
		ams.add(am);
	}
	public void delAm(AnnMea am) {
		ams.remove(am);
	}

	/**
	 * Annotations are detached from their panes even when there are no viewports; cell annotation
	 * reset happens only once viewports exist.
	 */
	protected void resetAm() {
		
		// ams pane reset
		for (int i = 0; i < ams.size(); i++) {
			AnnMea am = ams.get(i);
			am.detach();
		}
		
		if (ivps.isEmpty()) return;
		
		// lcs
		Iterator<IBaseLayoutCell> lcitr = lcs.iterator();
		while (lcitr.hasNext()) {
			IBaseLayoutCell lc = lcitr.next();
			lc.amReset();
		}
	}
	
	public boolean onKeyDn(KeyEvent ke) {
		log.trace("LayoutViewModelBase");
		
		IBaseLayoutCell lc = getLcCur();
		// With no current cell the key is reported as not handled.
		if (lc == null) return false;
		return lc.onKeyDn(ke);
	}
		
	protected boolean bStackAniRun = false;
	protected IBaseLayoutCell stackanilc = null;
	protected Timer stackanitm = null;
	
	/**
	 * Pausing first cancels any earlier timer, so at most one timer is running afterwards. The
	 * driving cell and every sync cell start on the JavaFX thread, and the timer ticks at the
	 * driving cell's speed in milliseconds, first after one period. java.util.Timer rejects a
	 * period of zero or less with IllegalArgumentException.
	 */
	public void stackAniRun(IBaseLayoutCell lc) {
		
		stackAniPause();
		
		bStackAniRun = true;
		stackanilc = lc;
		Platform.runLater(()->{
			lc.stackAniRun();
			
			Iterator<IBaseLayoutCell> lcitr = lcs.iterator();
			while (lcitr.hasNext()==true)
			{
				IBaseLayoutCell tmp = lcitr.next();
				if (tmp.isSyncCell() == true)
				{
					tmp.stackAniRun();
				}
			}
		});
 
		int msec = lc.getStackAniSpeed();
	 
	 	stackanitm = new Timer();
	 	stackanitm.scheduleAtFixedRate(new StackAniTmTask(), msec, msec);
	 
	}
	
	public void stackAniPause() {

		// The flag is cleared before cancelling, so a tick already queued on the timer thread
		// returns early.
		bStackAniRun = false;
		
		if (stackanitm != null) {
			stackanitm.cancel();
			
			// Every cell is told to pause and redraw without updating its image, not just the
			// cells that were animating.
			Iterator<IBaseLayoutCell> lcitr = lcs.iterator();
			while (lcitr.hasNext()==true)
			{
				IBaseLayoutCell lc = lcitr.next();			
				
				Platform.runLater(()->{
					lc.stackAniPause();
					lc.draw(false);
				});
			}
		}
		
		stackanitm = null;
		stackanilc = null;
	}
	
	/**
	 * Pauses only this cell and jumps it to its first image; a running timer is left alone.
	 */
	public void stackAniFirst(IBaseLayoutCell lc) {
		if (lc == null) return;
		lc.stackAniPause();
		lc.first();
		lc.draw(true);
	}
	
	public void stackAniLast(IBaseLayoutCell lc) {
		if (lc == null) return;
		lc.stackAniPause();
		lc.last();
		lc.draw(true);
	}
	
	/**
	 * The assert runs only with -ea, so the null check below still guards normal runs.
	 */
	public void stackPos(IBaseLayoutCell lc, double percent, int planeOrder)
	{		
		assert(lc != null);
		
		if (lc == null) return;
		
		// Clamps to [0,1]: 1.3 becomes 1.0 and -0.2 becomes 0.0.
		percent = Math.min(1.0, Math.max(0.0, percent));
		stackAniPause();
		lc.pos(percent, planeOrder);
		lc.draw(true);
	}
	
	/**
	 * For modality MG, each series' laterality and view position strings are joined (for example
	 * "L"+"CC" gives "LCC"). The mapped view position is stored only on the first series matching
	 * each entry of order; a second "LCC" series finds chk[1] already set and is skipped. The list
	 * is then sorted by index in order, then by image number. A series whose stored position is
	 * not in order gets order.length and sorts after the rest. Other modalities sort by image
	 * number alone. smo must be set.
	 */
	public void sortStudyModelList(List<SeriesImageModel> listSi) {
		boolean[] chk;
		Enums.MGViewPosition[] order;
		if(listSi == null || listSi.isEmpty()) return;
		
		
		if(smo.getModality().equals("MG")) {
			chk = new boolean[Enums.MGViewPosition.values().length];
			order = new Enums.MGViewPosition[]
		  	{
		  		Enums.MGViewPosition.RCC,
		  		Enums.MGViewPosition.LCC,
		  		Enums.MGViewPosition.RMLO,
		  		Enums.MGViewPosition.LMLO,
		  		Enums.MGViewPosition.RAP,
		  		Enums.MGViewPosition.LAP,
		  		Enums.MGViewPosition.Undefined,
		  	};
			String laterality = "";
			String position = "";
			for(SeriesImageModel si : listSi) {
				laterality = si.getDs().findValue("ImageLaterality","");
				position = si.getDs().findValue("ViewPosition", "");
				Enums.MGViewPosition mgViewPosition = vtk3DUtil.getmgViewPosition(laterality,position);
				
				String MG_Position = si.getDs().findValue("ImageLaterality","");
				MG_Position += si.getDs().findValue("ViewPosition", "");
				
				for (int i=0; i<order.length; i++)
				{
					if (MG_Position.equals(order[i].name()) && !chk[i]) {
						chk[i] = true;
						si.setmgViewPosition(mgViewPosition);
					}
				}
			}
			listSi.sort(Comparator.comparingInt((SeriesImageModel si1) -> {
				for (int i=0; i<order.length; i++)
				{
					if (order[i].equals(si1.getmgViewPosition()))
					{
						return i;
					}
				}
				return order.length;
			}).thenComparingInt(SeriesImageModel::getImgno));
		} else {
			listSi.sort((s1, s2) -> {return s1.getImgno() - s2.getImgno();});
		}
	}
	
	/**
	 * Subclasses look up the annotation set for a series, image number and plane, or return null.
	 */
	public abstract AnnMea findAm(int srn, int iin, ViewportMpr.MPRPLANE plane);
	/**
	 * Builds an off-screen pane at the image's native size, adds the requested layers, snapshots
	 * it and converts the result back to AWT. It returns null when vp is null or has no current
	 * image. Node.snapshot must be called on the JavaFX application thread.
	 */
	public BufferedImage capture(EnumSet<Enums.CaptureInclude> include, Viewport vp) 
	{
		if (vp == null) {
			return null;
		}
		BufferedImage bi = null;
		
		if (vp.getImgCur() != null) {
			bi = vp.getImgCur().getBi();
		}
		if (bi == null) {
			return null;
		}
		
		int srn = vp.getSrn();
		int iin = vp.getIin();
		
		Rectangle rect = new Rectangle(0, 0, bi.getWidth(), bi.getHeight());
		Rc rc = new Rc(0, 0, bi.getWidth(), bi.getHeight());
		
		// capture viewport (for ~restore)
		Viewport captureVp = new Viewport(vp.getSmo(), (int)bi.getWidth(), (int)bi.getHeight());
		captureVp.setPixelSpacingX(vp.getPixelSpacingX());
		captureVp.setPixelSpacingY(vp.getPixelSpacingY());
		
		captureVp.setSorc(bi.getWidth(), bi.getHeight(), false);
		captureVp.setDest(bi.getWidth(), bi.getHeight());

		// capture canvas pane
		AnchorPane apn = new AnchorPane();
		apn.setPrefWidth(bi.getWidth());
		apn.setPrefHeight(bi.getHeight());
		
		// image view
		ImageView iv = new ImageView();
		iv.setLayoutX(0.0f);
		iv.setLayoutY(0.0f);
		iv.setFitWidth(bi.getWidth());
		iv.setFitHeight(bi.getHeight());
		iv.setImage(SwingFXUtils.toFXImage(bi, null));
		apn.getChildren().add(iv);
		
		// anno
		AnnMea am = findAm(srn, iin, ViewportMpr.MPRPLANE.Undefined);
		// The annotation's previous pane and viewport are saved so it can be put back on screen
		// after the snapshot.
		Pane prevAttachedPane = null;
		Viewport prev_vp = null;
		if (include.contains(Enums.CaptureInclude.annotation)==true && am != null) {
			
			prevAttachedPane = am.getAttachedPane(); 
			prev_vp = am.getViewport();
			
			if (prevAttachedPane != null) {
				am.detach();
			}
			am.setViewport(captureVp);
			am.attach(apn, vp.getImn());
		}

		// overlay
		if (include.contains(Enums.CaptureInclude.overlay))
		{
			Font textFont = Config.getInstance().getFont("mView/overlay/font");
			Color textColor = Config.getInstance().getColor("mView/overlay/textcolor", Color.WHITE);
			Color backColor = Color.BLACK;
			
			OverlayText overlayText = new OverlayText();
			// Keys must be names of javafx.geometry.Pos constants, since Pos.valueOf throws
			// IllegalArgumentException for any other string.
			Map<String, String> overlays = overlayText.getOverlayString(vp.getSmo() != null?vp.getSmo().getModality() : "Default", vp, ViewportMpr.MPRPLANE.Undefined);
			for (Map.Entry<String, String> entry:overlays.entrySet()) {
				Pos position = Pos.valueOf(entry.getKey());
				
				MyFxGui.shadowMultilineText(apn.getChildren(), 
						textFont, 
						textColor, 
						backColor, 
						entry.getValue(), 
						Rc.Inflate(rc, -10.0f, 0), 
						position);
			}
		}
		
		// ruler
		if (include.contains(Enums.CaptureInclude.ruler))
		{
			Ruler ruler = new Ruler();
			double psx = vp.getPixelSpacingX();
			double psy = vp.getPixelSpacingY();
			ruler.setPixelSpace(psx, psy);
			ruler.resize(bi.getWidth(), bi.getHeight());
			// The capture is at native size, so the ruler uses a zoom of 1.
			ruler.zoom(1.0f);
			ruler.draw(apn.getChildren(), false);
		}	
		
		// Clipping to the image rectangle keeps text or annotations past the edges from enlarging
		// the snapshot.
		apn.setClip(rect);
		WritableImage wi = apn.snapshot(null, null);
	
		// The annotation is detached from the capture pane and given back its saved viewport and
		// pane.
		if (include.contains(Enums.CaptureInclude.annotation)==true && am != null) {
			am.detach();
			if (prev_vp != null) {
				am.setViewport(prev_vp);
			}
			if (prevAttachedPane != null) {
				am.attach(prevAttachedPane, vp.getImn());
			}
		}
		
		return SwingFXUtils.fromFXImage(wi, null);
	}
}
