/*
 * Abstract base for a JavaFX cell that shows the XY, ZY and XZ planes of one ViewportMpr side by
 * side, with a fourth slot (dddOdr) kept as an area but given no nodes. attach builds, for each
 * plane slot, an ImageView, an overlay AnchorPane, an annotation Pane and a caption, and registers
 * gridApn, whose redraw runs onDraw. draw only records per-plane image flags and schedules that
 * redraw on the FX thread. Mouse, wheel, key and slider handlers change the section positions or
 * the selected plane's zoom, pan, rotation and brightness, then call updateSegEdit, draw and often
 * amReset. planeSel and the slot indexes steer nearly every method.
 */
package elbelor.vm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.text.FontWeight;

import elbelor.ams.AmGlobal;
import elbelor.ams.AmText;
import elbelor.ams.AnnMea;
import elbelor.ams.IAmObj;
import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.Viewport;
import elbelor.etc.Pair;
import elbelor.fx.MyFxAnchorPane;
import elbelor.fx.MyFxResizingTracker;
import elbelor.geom.Pt;
import elbelor.geom.Rc;
import elbelor.vtk.vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nearly every drawing and annotation method indexes ivs, listApn, pns and captions by slot
 * number, so attach (or chageMprCellType) must have filled those lists before setIvp, draw,
 * amReset or the mouse handlers are used.
 */
public abstract class LayoutCellMprBase implements IBaseLayoutCell {
	/**
	 * Keyed by getClass(), so log lines carry the concrete subclass name rather than this base
	 * class.
	 */
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * Every use casts this to ViewportMpr, so only that type may be assigned; null means nothing
	 * is shown, and most handlers return early on it.
	 */
	protected IFinalViewport ivp = null;

	/**
	 * Passed negated to Inflate on every area in genRcs, in the same units as the cell
	 * coordinates.
	 */
	final double GAP = 2.0;
	
	// order of the planes within the cell
	protected int xyOdr = 0;
	/**
	 * These are slot indexes into planeRcs, captions and the node lists: by default XY is slot 0,
	 * XZ slot 1, ZY slot 2 and the unrendered 3D slot 3. attach skips dddOdr when filling ivs,
	 * listApn and pns, so a list index equals the slot only while dddOdr is the highest slot, as
	 * with the default.
	 */
	protected int yzOdr = 2;
	protected int zxOdr = 1;
	protected int dddOdr = 3;
	
	public IFinalViewport getIvp() { return ivp; }
	/**
	 * Returns the plane viewport for planeSel; it is null with no ivp and also when planeSel is
	 * the 3D slot or any slot not matched by the three orders.
	 */
	public Viewport getVp() {
		Viewport vp = null;
		if (ivp != null) {
			ViewportMpr mvp = (ViewportMpr)ivp;
			if (this.planeSel == xyOdr) vp = mvp.getVpXy();
			if (this.planeSel == yzOdr) vp = mvp.getVpYz();
			if (this.planeSel == zxOdr) vp = mvp.getVpZx();
		}
		return vp;
	}

	public int getPlaneOrderXy() { return xyOdr; }
	public int getPlaneOrderYz() { return yzOdr; }
	public int getPlaneOrderZx() { return zxOdr; }
	public int getPlaneOrder3D() { return dddOdr; }

	// should be careful with the viewport assignment order (XY, Z_Y, X_Z, 3D)
	public void setPlaneOrder(int xyn, int yzn, int zxn, int dddn) {
		// Stored without checks; the four values must be distinct slot numbers below
		// planeRcs.size(), because planeType returns the first match and the node lists are
		// indexed with them.
		xyOdr = xyn;
		yzOdr = yzn;
		zxOdr = zxn;
		dddOdr = dddn;
	}

	// ================== following part is related to cell layout ===========
	public ViewportMpr.MPRPLANE plane(int planetype) {
		// Maps plane type 0, 1, 2 to XY, ZY, XZ; any other value, including the -1 from planeType,
		// gives Undefined, which drawRuler and drawOverlayControl treat as nothing to draw.
		if (planetype == 0) return ViewportMpr.MPRPLANE.XY;
		else if (planetype == 1) return ViewportMpr.MPRPLANE.ZY;
		else if (planetype == 2) return ViewportMpr.MPRPLANE.XZ;
		else return ViewportMpr.MPRPLANE.Undefined;
	}
	
	/**
	 * Reverse of planeOrder. With the defaults, planeType(2) finds yzOdr and returns 1, so
	 * plane(1) is ZY; planeType(3) hits no plane order and returns -1. If two orders were equal,
	 * XY is matched before YZ and YZ before ZX.
	 */
	public int planeType(int planeorder) {
		if (planeorder == getPlaneOrderXy()) return 0;
		else if (planeorder == getPlaneOrderYz()) return 1;
		else if (planeorder == getPlaneOrderZx()) return 2;
		else return -1;
	}
	
	/**
	 * Returns -1 for any type other than 0, 1 or 2; callers must not use that as a list index.
	 */
	public int planeOrder(int planetype) {
		if (planetype == 0) return getPlaneOrderXy();
		else if (planetype == 1) return getPlaneOrderYz();
		else if (planetype == 2) return getPlaneOrderZx();
		else return -1;
	}
	// ================== above part is related to cell layout ===========
	
	protected LayoutViewModelBase vm = null;
	/**
	 * Outer pane given to attach; every node this cell creates, and the temporary text field, is
	 * added to its children.
	 */
	protected Pane opn = null;
	protected int lcn = 0;
	/**
	 * Cell area set by attach; genRcs output shares its coordinates, and drawMprGrid subtracts
	 * dstRc.x and dstRc.y to draw in gridApn's own space.
	 */
	protected Rc dstRc = null;
	/**
	 * Only setAlign and getAlign touch this; genRcs lays out by cellAlignRight, which comes from
	 * the constructor.
	 */
	protected boolean bRightAlign = false;
	
	/**
	 * Added to opn before any plane node so it sits lowest; attach treats its presence in a pane
	 * as already attached, pnRszTracker watches it, and chageMprCellType reads its layout and size
	 * to rebuild.
	 */
	protected Pane sizepn = new Pane();
	/**
	 * One caption per slot, created on demand by updateCaptionLocation and indexed by slot in
	 * drawOverlayControl.
	 */
	protected List<LayoutCellCaption> captions = new ArrayList<>();
	/**
	 * Forwards size changes of sizepn to onResize through the callback registered in attach.
	 */
	protected MyFxResizingTracker pnRszTracker = new MyFxResizingTracker(sizepn);	
	/**
	 * ivs, listApn and pns are parallel: entry i holds the image, the overlay pane cleared on each
	 * redraw, and the annotation pane of the same slot; chageMprCellType stores null in all three
	 * for planes hidden in full mode.
	 */
	protected List<ImageView> ivs = new ArrayList<ImageView>();
	protected List<AnchorPane> listApn = new ArrayList<AnchorPane>();
	protected List<Pane> pns = new ArrayList<Pane>();
	/**
	 * Added to opn last so it is topmost; its redraw callback is the only caller of onDraw besides
	 * the caption slider.
	 */
	protected MyFxAnchorPane gridApn = new MyFxAnchorPane();
	
	/**
	 * setIvp gives each ruler the same pixel spacing, and drawRuler resizes and zooms the one for
	 * the plane being drawn.
	 */
	protected Ruler rulerXy = new Ruler();
	protected Ruler rulerYz = new Ruler();
	protected Ruler rulerZx = new Ruler();
	
	public Rc getDrc() { return dstRc; }
	public int getLcn() { return lcn; }

	@Override
	public void setAlign(boolean bRight) { bRightAlign = bRight; }

	@Override
	public boolean getAlign(boolean bRight) { return bRightAlign; }

	/**
	 * A plane index at or past the list size returns null instead of throwing; a negative index
	 * still throws from List.get.
	 */
	public ImageView getIv(int plane) {
		return plane < ivs.size() ? ivs.get(plane) : null;
	}

	public AnchorPane getApn(int plane) {
		return plane < listApn.size() ? listApn.get(plane) : null;
	}

	public Pane getPn(int plane) {
		return plane < listApn.size() ? pns.get(plane) : null;
	}
	
	/**
	 * Chooses the genRcs layout; starts as MPR_ORTH, is replaced by the constructor and again by
	 * chageMprCellType.
	 */
	protected MPRCELL_TYPE cellType = MPRCELL_TYPE.MPR_ORTH;
	protected boolean cellAlignRight = false;
	/**
	 * Four areas from genRcs, one per slot including the 3D slot, used for hit tests, caption
	 * placement and the grid outlines.
	 */
	protected List<Rc> planeRcs = new ArrayList<>();
	/**
	 * Selected slot; getVp, the wheel, keys, slider, rotation and annotation handlers act only on
	 * the plane in this slot.
	 */
	protected int planeSel = 0;
	protected ContextMenu amCtxMenu = new ContextMenu();
	/**
	 * Per-plane image reload flags read by the gridApn callback; onDraw maps flag 0 to XY, 1 to ZX
	 * and 2 to YZ, while scrollFrame and updateSliderValue set the flag at the slot index, which
	 * coincide under the default orders. Flag 3 is never read by onDraw.
	 */
	protected boolean[] bImgUpdate = new boolean[4];
	/**
	 * Per-slot press point in plane-local coordinates, written on middle and right presses; the
	 * brightness drag measures its offsets from the entry for planeSel.
	 */
	protected Pt[] mouseclkpt = new Pt[4];
	/**
	 * Section line picked by checkSelectSectLn; drawIndicator draws it with the thicker stroke,
	 * and a non-click setSectionPos moves only the position it names.
	 */
	protected SECTLN sectLnSel = SECTLN.NONE;
	/**
	 * Layout position of the last middle or right press; pan and zoom drags measure against it,
	 * and amTextAreaClick places the new text field there.
	 */
	protected double mouseclickX = 0.0;
	protected double mouseclickY = 0.0;
	/**
	 * Zoom rate when the zoom drag began; the drag adds its offset to this, not to the current
	 * rate, so the result does not compound.
	 */
	protected double dZoomRateDn = 0.0;
	/**
	 * Pan values when the pan drag began; onMouseDraggedPan adds the mouse offset to these.
	 */
	protected double dPanX = 0.0;
	protected double dPanY = 0.0;
	/**
	 * Each holds the annotation set found by amReset for its plane at the current section, or null
	 * when that section has none.
	 */
	protected AnnMea amXy = null;		// this one is used to carry ams.
	protected AnnMea amYz = null;
	protected AnnMea amZx = null;
	/**
	 * When true, rotateCW and rotateCCW reload the annotations with amReset instead of rescaling
	 * the attached ones.
	 */
	protected boolean bAmReset = false;
	/**
	 * Set on every amDrag call and cleared at the end of amUnclick; amUnclick only finishes a
	 * drawn shape when it is true.
	 */
	protected boolean amDragging = false;
	/**
	 * Each value names a plane and the axis whose section line it is, for example XY_X is the x
	 * section line drawn on the XY plane.
	 */
	protected enum SECTLN { NONE, XY_X, XY_Y, YZ_Y, YZ_Z, ZX_Z, ZX_X }
	/**
	 * Layouts built by genRcs: quadrants, one large area with a side column and bottom row, a
	 * large area with a vertical or horizontal strip of three, or one area shared by all planes.
	 */
	public enum MPRCELL_TYPE { MPR_QUAD, MPR_ORTH, MPR_LADV, MPR_LADH, MPR_FULL }
	// used to detect a click without drag on a text annotation
	private double amDragStartX = -1.0;
	private double amDragStartY = -1.0;
	/**
	 * Distance from the drag start to the latest drag point; staying at 0 tells amUnclick the
	 * selected text was clicked, not moved.
	 */
	private double amDragDist = 0.0;
	/**
	 * Single field shared by text creation and text editing; null whenever no edit is open,
	 * because amTextAreaUnclick removes it and clears the reference.
	 */
	protected TextField amTmpTxf = null;
	/**
	 * Drag start copied here by amUnclick before amTextAreaEdit places the field.
	 */
	private double editPosX = 0.0;
	private double editPosY = 0.0;
	/**
	 * Position handed to AmText.attach when the typed text is committed; set when the field is
	 * opened.
	 */
	protected double amtx_x = 0.0;
	protected double amtx_y = 0.0;

	/**
	 * Returns the field itself, so callers see the list that genRcs last produced and any later
	 * replacement only on their next call.
	 */
	public List<Rc> getPlaneRcs() { return planeRcs; }

	public int getPlaneSel() { return planeSel; }

	/**
	 * Only stores the settings; no nodes or areas exist until attach. Each press point starts at
	 * (-10, -10).
	 */
	public LayoutCellMprBase(LayoutViewModelBase vm, int lcn, MPRCELL_TYPE cellType, boolean cellAlignRight) {
		this.lcn = lcn;
		this.cellType = cellType;
		this.cellAlignRight = cellAlignRight;
		this.vm = vm;
		for (int i = 0; i < 4; i++) {
			mouseclkpt[i] = new Pt(-10.0, -10.0);
		}
		// autofix to make sure context menu are shown on screen.
		amCtxMenu.setAutoFix(true);
		amCtxMenu.setAutoHide(true);
	}
	
	@Override
	public boolean attach(Pane opn, double x, double y, double w, double h) {
		// Attaching again to the same pane returns false and builds nothing; a pane that already
		// holds sizepn is also refused.
		if (this.opn == opn) {
			log.trace("LayotuCellMprBase.attach - already attached");
			return false;
		}
		this.opn = opn;
		if (opn.getChildren().contains(sizepn)) {
			log.trace("LayotuCellMprBase.attach - already attached");
			return false;
		}

		// sizepn goes in before the plane nodes so those are stacked above it; planeRcs is then
		// generated from the given area.
		opn.getChildren().add(sizepn);
		dstRc = new Rc(x, y, w, h);
		planeRcs = genRcs(cellType, dstRc.x, dstRc.y, dstRc.w, dstRc.h, cellAlignRight);
		
		// For every slot except dddOdr the image, overlay pane and annotation pane are added in
		// that stacking order, followed by the caption. Their positions are not set here;
		// resizeRelocate at the end of attach is left to place them.
		for (int n = 0 ; n < planeRcs.size(); n++) {
			if (n != dddOdr) {
				final ImageView iv = new ImageView();
				final AnchorPane apn = new AnchorPane();
				final Pane pn = new Pane();
				ivs.add(iv);
				listApn.add(apn);
				pns.add(pn);
				opn.getChildren().add(iv);
				opn.getChildren().add(apn);
				opn.getChildren().add(pn);
				Rc rc = planeRcs.get(n);
				
				LayoutCellCaption caption = updateCaptionLocation(n, rc);
				caption.setLayout4MPR();
				opn.getChildren().add(caption);
				// The flag on the caption stops chageMprCellType from adding a second filter for
				// the same caption.
				if (!caption.isSetEventFilter())
				{
					// forward mouse events over the caption to the caption itself
					opn.addEventFilter(MouseEvent.ANY, e-> {
						// The filter sits on opn, so event coordinates and the caption's
						// bounds-in-parent share opn's space. An event inside the caption but
						// aimed elsewhere is copied, fired at the caption and consumed, so the
						// cell's own handlers beneath never see it; events already aimed at the
						// caption pass untouched.
						if (e.getTarget() != caption && ((Bounds)caption.boundsInParentProperty().get()).contains(e.getX(), e.getY())) {
							MouseEvent event = e.copyFor(e.getSource(), caption);
							caption.fireEvent(event);
							e.consume();
						}
					});
					caption.setEventFilter(true);
				}
			}
		}

		// track resizing of the pane to redraw the related mpr images
		LayoutCellMprBase lc = this;
		// Resizes of sizepn reach onResize through this callback, which is where subclasses
		// re-place the plane nodes.
		pnRszTracker.tracking(new MyFxResizingTracker.IResizingTracker() {			
			@Override
			public void onResizing(double w, double h) {
				lc.onResize(w, h);
			}
		});
		
		// add dynamic drawn image to outer pane as the most upper layer.
		gridApn.react(new MyFxAnchorPane.IAnchorPaneReact() {			
			@Override
			public void onDraw(List<Node> listNode, double cw, double ch) {
				// The flags are whatever draw last wrote into bImgUpdate, so a redraw reloads
				// images only for the planes a draw call asked for.
				lc.onDraw(bImgUpdate[0], bImgUpdate[1], bImgUpdate[2], bImgUpdate[3]);
			}
		});		
		// Added after every plane node and caption so the grid outlines lie above them.
		opn.getChildren().add(gridApn);

		// initialize the context menu
		createContextMenu();

		// resizeRelocate places the nodes just created; attach returns true only after that call.
		this.resizeRelocate(x, y, w, h);
		return true;
	}

	protected List<Rc> genRcs(MPRCELL_TYPE celltype, double dx, double dy, double dw, double dh, boolean cellright) {
		List<Rc> rcs = new ArrayList<Rc>();
		
		// A quarter of the cell on each axis sizes the side strips. For example MPR_ORTH,
		// left-aligned, with dx = 0, dy = 0, dw = 800, dh = 600 gives sidew 200 and sideh 150, so
		// slot 0 is (200, 0, 600, 450), slot 1 (0, 0, 200, 450), slot 2 (200, 450, 600, 150) and
		// slot 3 (0, 450, 200, 150) before Inflate.
		final double sidew = dw / 4.0;
		final double sideh = dh / 4.0;
		
		switch (celltype) {
		// Right-aligned puts the large slot-0 area at the left edge and the side column at the
		// right; left-aligned mirrors that.
		case MPR_ORTH:
			// the major is the large image on left or right
			if (cellright) {
				Rc rc0 = new Rc(dx, dy, dw - sidew, dh - sideh);
				Rc rc1 = new Rc(dx + dw - sidew, dy, sidew, dh - sideh);
				Rc rc2 = new Rc(dx, dy + dh - sideh, dw - sidew, sideh);
				Rc rc3 = new Rc(dx + dw - sidew, dy + dh - sideh, sidew, sideh);
				rcs.add(rc0); rcs.add(rc1); rcs.add(rc2); rcs.add(rc3);
			} else {
				Rc rc0 = new Rc(dx + sidew, dy, dw - sidew, dh - sideh);
				Rc rc1 = new Rc(dx , dy, sidew, dh - sideh);
				Rc rc2 = new Rc(dx + sidew, dy + dh - sideh, dw - sidew, sideh);
				Rc rc3 = new Rc(dx , dy + dh - sideh, sidew, sideh);
				rcs.add(rc0); rcs.add(rc1); rcs.add(rc2); rcs.add(rc3);
			}
			break;
		// Slot 0 takes the top three quarters at full width; the bottom quarter is split into
		// three equal parts, so dw = 900 gives three 300-wide areas at x 0, 300 and 600.
		case MPR_LADH:
			// the major is the upper bar
			Rc rc0 = new Rc(dx , dy, dw, dh - sideh);
			Rc rc1 = new Rc(dx , dy + dh - sideh, dw / 3.0, sideh);
			Rc rc2 = new Rc(dx + dw / 3.0, dy + dh - sideh, dw / 3.0, sideh);
			Rc rc3 = new Rc(dx + dw * 2.0 / 3.0, dy + dh - sideh, dw / 3.0, sideh);
			rcs.add(rc0); rcs.add(rc1); rcs.add(rc2); rcs.add(rc3);
			break;
		// Slot 0 takes three quarters of the width at full height; the remaining column is split
		// into three equal heights, so dh = 600 gives areas at y 0, 200 and 400.
		case MPR_LADV:
			// the major is the large image on left or right
			if (cellright) {
				rc0 = new Rc(dx, dy, dw - sidew, dh);
				rc1 = new Rc(dx + dw - sidew, dy, sidew, dh / 3.0);
				rc2 = new Rc(dx + dw - sidew, dy + dh / 3.0, sidew, dh / 3.0);
				rc3 = new Rc(dx + dw - sidew, dy + dh * 2.0 / 3.0, sidew, dh / 3.0);
				rcs.add(rc0); rcs.add(rc1); rcs.add(rc2); rcs.add(rc3);
			} else {
				rc0 = new Rc(dx + sidew, dy, dw - sidew, dh);
				rc1 = new Rc(dx , dy, sidew, dh / 3.0);
				rc2 = new Rc(dx , dy + dh / 3.0, sidew, dh / 3.0);
				rc3 = new Rc(dx , dy + dh * 2.0 / 3.0, sidew, dh / 3.0);
				rcs.add(rc0); rcs.add(rc1); rcs.add(rc2); rcs.add(rc3);
			}
			break;
		// All four slots get the whole cell; pos2PlaneNo therefore returns slot 0 for any point
		// inside, and IsPosOnCell returns planeSel instead of testing areas.
		case MPR_FULL:
			// all planes share the whole cell area
			rc0 = new Rc(dx , dy, dw, dh);
			rc1 = new Rc(dx , dy, dw, dh);
			rc2 = new Rc(dx , dy, dw, dh);
			rc3 = new Rc(dx , dy, dw, dh);
			rcs.add(rc0); rcs.add(rc1); rcs.add(rc2); rcs.add(rc3);
			break;
		// Each slot gets one quadrant in the order top-left, top-right, bottom-left, bottom-right,
		// so with the defaults XY is top-left and the 3D slot bottom-right.
		case MPR_QUAD:
			rc0 = new Rc(dx , dy, dw / 2.0, dh / 2.0);
			rc1 = new Rc(dx + dw / 2.0,  dy, dw / 2.0, dh / 2.0);
			rc2 = new Rc(dx , dy + dh / 2.0, dw / 2.0, dh / 2.0);
			rc3 = new Rc(dx + dw / 2.0, dy + dh / 2.0, dw / 2.0, dh / 2.0);
			rcs.add(rc0); rcs.add(rc1); rcs.add(rc2); rcs.add(rc3);
			break;
		// Used only for a value with no case above; every current MPRCELL_TYPE has its own case.
		default:
			rc0 = new Rc(dx + sidew, dy, dw - sidew, dh - sideh);
			rc1 = new Rc(dx + sidew, dy + dh - sideh, dw - sidew, sideh);
			rc2 = new Rc(dx , dy, sidew, dh - sideh);
			rc3 = new Rc(dx , dy + dh - sideh, sidew, sideh);
			rcs.add(rc0); rcs.add(rc1); rcs.add(rc2); rcs.add(rc3);
			break;
		}
		
		// Applied to every area after layout, with GAP negated on both axes.
		for (Rc rc : rcs) {
			rc.Inflate(-GAP, -GAP);
		}
		
		return rcs;
	}
	
	/**
	 * Returns -1.0 when no viewport is set, otherwise the value from the ViewportMpr.
	 */
	protected double getSliceThickness() {
		if (ivp == null)
			return -1.0;
		ViewportMpr vpMpr = (ViewportMpr)ivp;
		return vpMpr.getSliceThickness();
	}

	// if img is updated, need to load current viewport's image to images, the viewport is used to draw
	@Override
	public void setIvp(IFinalViewport ivp, boolean imgUpdate) {
		// The reference is stored before the null check, so passing null clears the viewport and
		// skips both the image hookup and the redraw.
		this.ivp = ivp;

		if (ivp == null)
			return;

		ViewportMpr mvp = (ViewportMpr)ivp;

		Viewport vpxy = mvp.getVpXy();
		Viewport vpzx = mvp.getVpZx();
		Viewport vpyz = mvp.getVpYz();
		// Images are reloaded into the ImageViews only when imgUpdate is true, while setVp below
		// runs every time; the size checks avoid indexing ivs before attach has filled it.
		if (imgUpdate) {
			// image of viewportMpr is separated as xy zx yz images.
			if (ivs.size() > xyOdr)
				vpxy.setImg(ivs.get(xyOdr));
			if (ivs.size() > zxOdr)
				vpzx.setImg(ivs.get(zxOdr));
			if (ivs.size() > yzOdr)
				vpyz.setImg(ivs.get(yzOdr));
		}
		if (ivs.size() > xyOdr)
			vpxy.setVp(ivs.get(xyOdr));
		if (ivs.size() > zxOdr)
			vpzx.setVp(ivs.get(zxOdr));
		if (ivs.size() > yzOdr)
			vpyz.setVp(ivs.get(yzOdr));
		
		// All three rulers get the reciprocal of the resample scale on both axes; a scale of 2.0,
		// for example, gives each ruler a spacing of 0.5.
		double resampleScale = vtk3DUtil.getResampleScale(mvp.getPixelSpacingX(), mvp.getPixelSpacingY(), mvp.getSliceThickness());
		double pixelSpacingScale = 1.0 / resampleScale;
		// vp ruler ratio
		rulerXy.setPixelSpace(pixelSpacingScale, pixelSpacingScale);
		rulerYz.setPixelSpace(pixelSpacingScale, pixelSpacingScale);
		rulerZx.setPixelSpace(pixelSpacingScale, pixelSpacingScale);
		// trigger draw.
		draw(true);
	}

	@Override
	public void delIvp() {
		// Only drops the reference: the viewport is not released and no redraw is scheduled,
		// unlike release and setIvp.
		this.ivp = null;
	}

	@Override
	public void release() {
		// The viewport is released before the subclass detach runs, and vm and ivp are cleared
		// last, so detach can still reach both.
		if (ivp != null) {
			ivp.finalImpl_release();
		}
		
		detach();

		vm = null;
		ivp = null;
	}

	@Override
	public void clearEffect() {
		// Removes effects only; the images stay in place.
		for (ImageView iv : ivs)
			iv.setEffect(null);
	}

	@Override
	public void clearImage() {
		// Skips null entries, which chageMprCellType stores for the planes hidden in full mode.
		for (ImageView iv : ivs) {
			if (iv == null)
				continue;
			iv.setEffect(null);
			iv.setImage(null);
		}
	}

	@Override
	public void draw(boolean imgUpdate) {
		// for draw again
		Arrays.fill(bImgUpdate, imgUpdate);
		// The flags are written now but read only when the FX thread runs redraw, so a second draw
		// call before then overwrites them and only the last call's flags take effect.
		Platform.runLater( ()->gridApn.redraw());
	}

	/**
	 * Argument order follows onDraw's mapping: the first flag is XY, the second ZX, the third YZ,
	 * and the fourth is kept but not read by onDraw.
	 */
	protected void draw(boolean imgUpdate0, boolean imgUpdate1, boolean imgUpdate2, boolean imgUpdate3) {
		// for draw again
		bImgUpdate[0] = imgUpdate0;
		bImgUpdate[1] = imgUpdate1;
		bImgUpdate[2] = imgUpdate2;
		bImgUpdate[3] = imgUpdate3;		
		Platform.runLater( ()->gridApn.redraw());
	}
	
	/**
	 * Builds a dash pattern that leaves a gap of jumpDist centred on the crossing point, measured
	 * along the line from its start. For a line from 0 to 400 crossing at 150 with jump 15, the
	 * first dash is 150 - 7.5 - 0 = 142.5, then a 15 gap, then a dash of 400 that runs past the
	 * end. A crossing within 7.5 of the start clamps the first dash to 0.
	 */
	protected static Line lineJumpGenerator(Line line, double pt01, double pt02, double pt11, double jumpDist) {
		// calculate the solid position
		double lineJumpHalf = jumpDist / 2.0;
		double jumpBegin1 = pt11 - lineJumpHalf - pt01;
		jumpBegin1 = (jumpBegin1 < 0) ? 0.0 : jumpBegin1;							
		line.getStrokeDashArray().addAll(jumpBegin1, jumpDist, pt02);			
		return line;
	}

	@Override
	public void onDraw(Node node, boolean imgUpdate) {
		// not used on the MPR cell, drawing is done by onDraw(boolean, boolean, boolean, boolean)
		log.trace("LayoutCellMpr.onDraw() not used on MPR cell...");
	}

	// draws the section lines of the other planes on each plane
	protected void drawIndicator() {
		// With no viewport there is nothing to intersect; the same two stage modes that block
		// picking in checkSelectSectLn also hide the lines here.
		if (ivp == null)
			return;
		
		if (StageModeMgr.getInstance().getStageMode() == StageModeMgr.StageMode.SGA ||
			StageModeMgr.getInstance().getStageMode() == StageModeMgr.StageMode.SGE)
			return;
			
		// Lengths and positions are read once; each plane branch copies them into locals, so the
		// axis swaps for one plane's rotation do not affect the others.
		ViewportMpr mvp = (ViewportMpr)ivp;
		int xlenPixel = mvp.getXlen();
		int xposPixel = mvp.getXpos();
		int ylenPixel = mvp.getYlen();
		int yposPixel = mvp.getYpos();
		int zlenPixel = mvp.getZlen();
		int zposPixel = mvp.getZpos();
		// Gap left at each crossing in lineJumpGenerator, with the plain and the selected stroke
		// widths next.
		double lineJump = 15.0;
		double defaultStrokeWidth = 1.0;
		double selectStrokeWidth = 2.0;
		Color xyStrokeColor = Color.YELLOW;
		Color zxStrokeColor = Color.MAGENTA;
		Color yzStrokeColor = Color.CYAN;
		
		// The view-position type decides which axes are mirrored before drawing; checkSelectSectLn
		// and setSectionPos apply the same mirrors so that hit tests and moves match what is
		// drawn.
		Enums.MGViewPosition type = mvp.getSegKey().getType();

		// Walks the slots that have nodes; null panes, stored for hidden planes in full mode, are
		// skipped.
		for (int i = 0; i < ivs.size(); i++) {
			AnchorPane apn = listApn.get(i);
			if (apn == null)
				continue;
			
			// The pane's translation and preferred size form the box into which every line end is
			// clamped below.
			double cx = apn.getTranslateX();
			double cy = apn.getTranslateY();
			double cw = apn.getPrefWidth();
			double ch = apn.getPrefHeight();
			List<Node> listNode = apn.getChildren();
			
			if (i == xyOdr) {
				// XY plane: x section is a vertical line, y section a horizontal line
				Viewport vp = mvp.getVpXy();
				if (vp == null || !vp.isValid())
					continue;
				
				// x is the horizontal axis and y the vertical one of the XY image.
				int xlen = xlenPixel, xpos = xposPixel;
				int ylen = ylenPixel, ypos = yposPixel;
				
				// For these view positions the x section is mirrored, e.g. xlen 512 and xpos 100
				// give 412.
				if (type == Enums.MGViewPosition.RCC ||
						type == Enums.MGViewPosition.RMLO ||
						type == Enums.MGViewPosition.RAP){
					xpos = xlen - xpos;
				}
				
				Pt pt11 = null, pt12 = null, pt21 = null, pt22 = null;
	        	// A quarter turn swaps the axis lengths, and the horizontal position becomes
	        	// round(xlen / 2 + (xlen / 2 - yposPixel)), which is xlen - yposPixel: with
	        	// ylenPixel 400 as the new xlen and yposPixel 100 it is 300.
	        	if (vp.getRotate90Count() == 1) {
	        		xlen = ylenPixel;
	        		ylen = xlenPixel;
	        		xpos = (int)Math.round(xlen / 2.0 + (xlen / 2.0 - yposPixel));
	        		ypos = xposPixel;
	        	} else if (vp.getRotate90Count() == 2 || vp.getRotate90Count() == -2) {
	        		// Half turn: each position is reflected about the centre, len/2 - (pos -
	        		// len/2) = len - pos, e.g. 512 and 100 give 412.
	        		xpos = (int)Math.round(xlen / 2.0 - (xposPixel - xlen / 2.0));
	        		ypos = (int)Math.round(ylen / 2.0 - (yposPixel - ylen / 2.0));
	        	} else if (vp.getRotate90Count() == -1) {
	        		// Quarter turn the other way: lengths swap again, the x value is taken as is
	        		// and the y value reflected.
	        		xlen = ylenPixel;
	        		ylen = xlenPixel;
	        		xpos = yposPixel;
	        		ypos = (int)Math.round(ylen / 2.0 + (ylen / 2.0 - xposPixel));
	        	}				
				
				if (vp.getRotate90Count()%2 == 0) {
					pt11 = new Pt(xpos, 0.0);
					pt12 = new Pt(xpos, ylen - 0.0);
					pt21 = new Pt(0.0, ypos);
					pt22 = new Pt(xlen - 0.0, ypos);
				} else {
					pt11 = new Pt(0.0, ypos);
					pt12 = new Pt(xlen - 0.0, ypos);					
					pt21 = new Pt(xpos, 0.0);
					pt22 = new Pt(xpos, ylen - 0.0);
				}
				// update point
				pt11 = vp.src2dst(pt11.x, pt11.y, 0);
				pt12 = vp.src2dst(pt12.x, pt12.y, 0);
				pt21 = vp.src2dst(pt21.x, pt21.y, 0);
				pt22 = vp.src2dst(pt22.x, pt22.y, 0);
				
				// verify the range of points within cell image
				pt11.x = pt11.x < cx ? cx : (pt11.x > cx+cw ? cx+cw : pt11.x);
				pt11.y = pt11.y < cy ? cy : (pt11.y > cy+ch ? cy+ch : pt11.y);
				pt12.x = pt12.x < cx ? cx : (pt12.x > cx+cw ? cx+cw : pt12.x);
				pt12.y = pt12.y < cy ? cy : (pt12.y > cy+ch ? cy+ch : pt12.y);
				pt21.x = pt21.x < cx ? cx : (pt21.x > cx+cw ? cx+cw : pt21.x);
				pt21.y = pt21.y < cy ? cy : (pt21.y > cy+ch ? cy+ch : pt21.y);
				pt22.x = pt22.x < cx ? cx : (pt22.x > cx+cw ? cx+cw : pt22.x);
				pt22.y = pt22.y < cy ? cy : (pt22.y > cy+ch ? cy+ch : pt22.y);
				
				Line line1 = new Line(pt11.x, pt11.y, pt12.x, pt12.y);
				line1.setStroke(yzStrokeColor);
				// The line picked through sectLnSel is drawn at width 2, the others at 1.
				line1.setStrokeWidth(sectLnSel == SECTLN.XY_X ? selectStrokeWidth : defaultStrokeWidth);
				Line line2 = new Line(pt21.x, pt21.y, pt22.x, pt22.y);
				line2.setStroke(zxStrokeColor);
				line2.setStrokeWidth(sectLnSel == SECTLN.XY_Y ? selectStrokeWidth : defaultStrokeWidth);
				
				if (vp.getRotate90Count()%2 == 0) {
					line1 = lineJumpGenerator(line1, pt11.y, pt12.y, pt21.y, lineJump);
					line2 = lineJumpGenerator(line2, pt21.x, pt22.x, pt11.x, lineJump);
				} else {
					line1 = lineJumpGenerator(line1, pt11.x, pt12.x, pt21.x, lineJump);
					line2 = lineJumpGenerator(line2, pt21.y, pt22.y, pt11.y, lineJump);
				}
				// These lines go into the overlay pane that onDraw cleared, so they last only
				// until the next redraw.
				listNode.add(line1);
				listNode.add(line2);
			} else if (i == zxOdr) {
				// ZX plane: x section and z section lines
				Viewport vp = mvp.getVpZx();
				// ZX plane: x runs horizontally and z vertically; z is mirrored for LCC, RAP and
				// LMLO, and x for RCC, RMLO and RAP.
				if (vp == null || !vp.isValid())
					continue;

				int xlen = xlenPixel, xpos = xposPixel;
				int zlen = zlenPixel, zpos = zposPixel;

				if (type == Enums.MGViewPosition.LCC ||
					type == Enums.MGViewPosition.RAP ||
					type == Enums.MGViewPosition.LMLO){
					zpos = zlen - zpos;
				}		

				if (type == Enums.MGViewPosition.RCC ||
						type == Enums.MGViewPosition.RMLO ||
						type == Enums.MGViewPosition.RAP){
					xpos = xlen - xpos;
				}				
				
				Pt pt11 = null, pt12 = null, pt21 = null, pt22 = null;
				// 90
	        	if (vp.getRotate90Count() == 1) {
	        		// Quarter turn: lengths swap and the z position, reflected as xlen -
	        		// zposPixel, becomes the horizontal value.
	        		xlen = zlenPixel;
	        		zlen = xlenPixel;
	        		xpos = (int)Math.round(xlen / 2.0 + (xlen / 2.0 - zposPixel));
	        		zpos = xposPixel;
	        	// 180
	        	} else if (vp.getRotate90Count() == 2 || vp.getRotate90Count() == -2) {
	        		// This branch uses integer halves: xlen 511 and xposPixel 100 give 255 - (100
	        		// - 255) = 410.
	        		xpos = xlen / 2 - (xposPixel - xlen / 2);
	        		zpos = (int)Math.round(zlen / 2.0 - (zposPixel - zlen / 2.0));
	        	// 270
	        	} else if (vp.getRotate90Count() == -1) {
	        		xlen = zlenPixel;
	        		zlen = xlenPixel;
	        		xpos = zposPixel;
	        		zpos = (int)Math.round(zlen / 2.0 + (zlen / 2.0 - xposPixel));
	        	}				
				
	        	// 0 or 180
				if (vp.getRotate90Count()%2 == 0) {
					pt11 = new Pt(xpos, 0.0);
					pt12 = new Pt(xpos, zlen - 0.0);
					pt21 = new Pt(0.0, zpos);
					pt22 = new Pt(xlen - 0.0, zpos);
				// 90, 270
				} else {
					pt11 = new Pt(0.0, zpos);
					pt12 = new Pt(xlen - 0.0, zpos);					
					pt21 = new Pt(xpos, 0.0);
					pt22 = new Pt(xpos, zlen - 0.0);
				}
				// Mapped and clamped the same way as on the XY plane.
				pt11 = vp.src2dst(pt11.x, pt11.y, 0);
				pt12 = vp.src2dst(pt12.x, pt12.y, 0);
				pt21 = vp.src2dst(pt21.x, pt21.y, 0);
				pt22 = vp.src2dst(pt22.x, pt22.y, 0);
				
				pt11.x = pt11.x < cx ? cx : (pt11.x > cx+cw ? cx+cw : pt11.x);
				pt11.y = pt11.y < cy ? cy : (pt11.y > cy+ch ? cy+ch : pt11.y);
				pt12.x = pt12.x < cx ? cx : (pt12.x > cx+cw ? cx+cw : pt12.x);
				pt12.y = pt12.y < cy ? cy : (pt12.y > cy+ch ? cy+ch : pt12.y);
				pt21.x = pt21.x < cx ? cx : (pt21.x > cx+cw ? cx+cw : pt21.x);
				pt21.y = pt21.y < cy ? cy : (pt21.y > cy+ch ? cy+ch : pt21.y);
				pt22.x = pt22.x < cx ? cx : (pt22.x > cx+cw ? cx+cw : pt22.x);
				pt22.y = pt22.y < cy ? cy : (pt22.y > cy+ch ? cy+ch : pt22.y);

				// dashed lines with a gap at the crossing point
				Line line1 = new Line(pt11.x, pt11.y, pt12.x, pt12.y);
				// The x section is drawn in the ZY colour and the z section in the XY colour,
				// matching the planes they stand for.
				line1.setStroke(yzStrokeColor);
				line1.setStrokeWidth(sectLnSel == SECTLN.ZX_X ? selectStrokeWidth : defaultStrokeWidth);
				Line line2 = new Line(pt21.x, pt21.y, pt22.x, pt22.y);
				line2.setStroke(xyStrokeColor);
				line2.setStrokeWidth(sectLnSel == SECTLN.ZX_Z ? selectStrokeWidth : defaultStrokeWidth);
				if (vp.getRotate90Count()%2 == 0) {
					line1 = lineJumpGenerator(line1, pt11.y, pt12.y, pt21.y, lineJump);
					line2 = lineJumpGenerator(line2, pt21.x, pt22.x, pt11.x, lineJump);
				} else {
					line1 = lineJumpGenerator(line1, pt11.x, pt12.x, pt21.x, lineJump);
					line2 = lineJumpGenerator(line2, pt21.y, pt22.y, pt11.y, lineJump);
				}
				listNode.add(line1);
				listNode.add(line2);
			} else if (i == yzOdr) {
				// YZ plane: z section and y section lines
				Viewport vp = mvp.getVpYz();
				// ZY plane: z runs horizontally and y vertically; only RAP mirrors z here, and x
				// is never mirrored because it is not shown on this plane.
				if (vp == null || !vp.isValid())
					continue;
				
				int ylen = ylenPixel, ypos = yposPixel;
				int zlen = (int)Math.round(zlenPixel), zpos = (int)Math.round(zposPixel);

				if (type == Enums.MGViewPosition.RAP){
					zpos = zlen - zpos;
				}		

				Pt pt11 = null, pt12 = null, pt21 = null, pt22 = null;
				// Quarter turn: lengths swap and the y position, reflected as zlen - yposPixel,
				// becomes the horizontal value.
				if (vp.getRotate90Count() == 1) {
					zlen = ylenPixel;
					ylen = zlenPixel;
					zpos = (int)Math.round(zlen / 2.0 + (zlen / 2.0 - yposPixel));
					ypos = zposPixel;
	        	} else if (vp.getRotate90Count() == 2 || vp.getRotate90Count() == -2) {
	        		zpos = (int)(zlen / 2.0 - (zposPixel - zlen / 2.0));
	        		ypos = (int)Math.round(ylen / 2.0 - (yposPixel - ylen / 2.0));
	        	} else if (vp.getRotate90Count() == -1) {
	        		zlen = ylenPixel;
	        		ylen = zlenPixel;
	        		zpos = yposPixel;
	        		ypos = (int)(ylen / 2.0 + (ylen / 2.0 - zposPixel));
	        	}				

				if (vp.getRotate90Count()%2 == 0) {
					pt11 = new Pt(zpos, 0.0);
					pt12 = new Pt(zpos, ylen - 0.0);
					pt21 = new Pt(0.0, ypos);
					pt22 = new Pt(zlen - 0.0, ypos);
				} else {
					pt11 = new Pt(0.0, ypos);
					pt12 = new Pt(zlen - 0.0, ypos);					
					pt21 = new Pt(zpos, 0.0);
					pt22 = new Pt(zpos, ylen - 0.0);
				}
				pt11 = vp.src2dst(pt11.x, pt11.y, 0);
				pt12 = vp.src2dst(pt12.x, pt12.y, 0);
				pt21 = vp.src2dst(pt21.x, pt21.y, 0);
				pt22 = vp.src2dst(pt22.x, pt22.y, 0);

				pt11.x = pt11.x < cx ? cx : (pt11.x > cx+cw ? cx+cw : pt11.x);
				pt11.y = pt11.y < cy ? cy : (pt11.y > cy+ch ? cy+ch : pt11.y);
				pt12.x = pt12.x < cx ? cx : (pt12.x > cx+cw ? cx+cw : pt12.x);
				pt12.y = pt12.y < cy ? cy : (pt12.y > cy+ch ? cy+ch : pt12.y);
				pt21.x = pt21.x < cx ? cx : (pt21.x > cx+cw ? cx+cw : pt21.x);
				pt21.y = pt21.y < cy ? cy : (pt21.y > cy+ch ? cy+ch : pt21.y);
				pt22.x = pt22.x < cx ? cx : (pt22.x > cx+cw ? cx+cw : pt22.x);
				pt22.y = pt22.y < cy ? cy : (pt22.y > cy+ch ? cy+ch : pt22.y);

				// The z section uses the XY colour and the y section the XZ colour.
				Line line1 = new Line(pt11.x, pt11.y, pt12.x, pt12.y);
				line1.setStroke(xyStrokeColor);
				line1.setStrokeWidth(sectLnSel == SECTLN.YZ_Z ? selectStrokeWidth : defaultStrokeWidth);
				Line line2 = new Line(pt21.x, pt21.y, pt22.x, pt22.y);
				line2.setStroke(zxStrokeColor);
				line2.setStrokeWidth(sectLnSel == SECTLN.YZ_Y ? selectStrokeWidth : defaultStrokeWidth);

				if (vp.getRotate90Count()%2 == 0) {
					line1 = lineJumpGenerator(line1, pt11.y, pt12.y, pt21.y, lineJump);
					line2 = lineJumpGenerator(line2, pt21.x, pt22.x, pt11.x, lineJump);
				} else {
					line1 = lineJumpGenerator(line1, pt11.x, pt12.x, pt21.x, lineJump);
					line2 = lineJumpGenerator(line2, pt21.y, pt22.y, pt11.y, lineJump);
				}
				listNode.add(line1);
				listNode.add(line2);
			}

		}		
	}
	
	/**
	 * The slot is turned into a plane through planeType and plane; the 3D slot and unknown slots
	 * return without drawing.
	 */
	protected void drawRuler(int planeOrder, List<Node> listChildren, Rc rect) {
		if (ivp == null)
			return;
		
		ViewportMpr mvp = (ViewportMpr)ivp;
		Viewport vp = null;
		Ruler ruler = null;
		ViewportMpr.MPRPLANE plane = plane(planeType(planeOrder));
		switch (plane)
		{
		case XY:
			vp = mvp.getVpXy();
			ruler = rulerXy;
			break;
		case ZY:
			vp = mvp.getVpYz();
			ruler = rulerYz;
			break;
		case XZ:
			vp = mvp.getVpZx();
			ruler = rulerZx;
			break;
		default:
			return;
		}
		// The ruler always takes the rect size, takes the zoom only from a valid viewport, and is
		// drawn only while the showruler setting, default true, is on.
		ruler.resize(rect.w, rect.h);
		if (vp != null && vp.isValid())
			ruler.zoom(vp.getZoomRate());
		
		if (Config.getInstance().getBoolean("mView/mpr/cell/showruler", true)) 
			ruler.draw(listChildren, false);
	}

	// updates the caption of the plane (plane name, image number, slider)
	protected void drawOverlayControl(int planeOrder, List<Node> listChildren, Rc rect) {
		// With no viewport every caption is hidden and nothing else is updated.
		if (ivp == null) {
			for (LayoutCellCaption caption : captions)
			{
				caption.setVisible(false);
			}
			return;
		}
		
		// context: (ViewPortMpr, Mpr Plane vp, Mpr Plane)
		ViewportMpr mvp = (ViewportMpr)ivp;
		Enums.MGViewPosition type = mvp.getSegKey().getType();
		// The slot decides which plane the caption describes; the 3D slot maps to Undefined and
		// returns in the switch below.
		ViewportMpr.MPRPLANE plane = plane(planeType(planeOrder));
		
		{
			Color xyStrokeColor = Color.YELLOW;
			Color zxStrokeColor = Color.MAGENTA;
			Color yzStrokeColor = Color.CYAN;
			int len = 0;
			int pos = 0;
			String strPlaneName = "";
			String strImageNo = "";
			Color stokrColor = Color.WHITE;

			// Each caption shows the position along the axis the plane is stepped through: XY
			// shows z, ZY shows x, XZ shows y, e.g. "(z: 12/80)" for zpos 12 of 80.
			switch (plane)
			{
			case XY:
				len = mvp.getZlen();
				pos = mvp.getZpos();
				mvp.getVpXy();
				strPlaneName = vtk3DUtil.getPlaneName(type, plane);
				strImageNo = String.format("(z: %d/%d)", pos, len);
				stokrColor = xyStrokeColor;
				break;
			case ZY:
				len = mvp.getXlen();
				pos = mvp.getXpos();
				mvp.getVpYz();
				strPlaneName = vtk3DUtil.getPlaneName(type, plane);
				strImageNo = String.format("(x: %d/%d)", pos, len);
				stokrColor = yzStrokeColor;
				break;
			case XZ:
				len = mvp.getYlen();
				pos = mvp.getYpos();
				mvp.getVpZx();
				strPlaneName = vtk3DUtil.getPlaneName(type, plane);
				strImageNo = String.format("(y: %d/%d)", pos, len);
				stokrColor = zxStrokeColor;
				break;
			default:
				return;
			}

			// Captions are indexed by slot. The slider gets 0.0, pos and len - 1, and the play
			// indicator is on only for the selected slot while the stack animation runs.
			LayoutCellCaption caption = captions.get(planeOrder);
			if (caption != null) {
				caption.setVisible(true);
				caption.setSliderRange(0.0, pos, len - 1);
				caption.setImagenoColor(stokrColor);
				caption.setImageno(strImageNo);
				caption.setPages(strPlaneName);
				caption.setStackPlay(isStackAniRun() && (planeOrder == planeSel));
			}
		}
	}

	/**
	 * Empty here; subclasses can add per-plane text to the overlay pane list.
	 */
	protected void drawOverlayText(int planeOrder, List<Node> listChildren, Rc rect) {
	}

	// draws each plane's image, overlays and rulers, then the indicators and the grid
	protected void onDraw(boolean imgUpdate0, boolean imgUpdate1, boolean imgUpdate2, boolean imgUpdate3) {
		// Without a viewport the plane loop is skipped, but the indicator and grid calls below
		// still run; the indicator then returns at once.
		if (ivp != null) {
			ViewportMpr mvp = (ViewportMpr)ivp;

			// draw each plane's result.
			for (int i = 0; i < ivs.size(); i++) {
				// Loops over slots that have nodes; null entries from full mode are skipped.
				ImageView iv = ivs.get(i);
				AnchorPane apn = listApn.get(i);
				if (iv == null || apn == null)
					continue;

				double cw = apn.getPrefWidth();
				double ch = apn.getPrefHeight();
				List<Node> listNode = apn.getChildren();
				// Clearing removes the previous overlays, rulers and section lines, which is why
				// drawIndicator runs only after this loop; nothing else added to these panes
				// survives a redraw.
				listNode.clear();

				Viewport vp = null;
				boolean imgupdate = false;
				// Picks the viewport and the matching flag for this slot; a slot matching no plane
				// keeps vp null, so its image is left alone but its overlays are still drawn.
				if (i == xyOdr) {
					vp = mvp.getVpXy();
					imgupdate = imgUpdate0; 
				} else if (i == zxOdr) {
					vp = mvp.getVpZx();
					imgupdate = imgUpdate1; 
				} else if (i == yzOdr) {
					vp = mvp.getVpYz();
					imgupdate = imgUpdate2; 
				}

				// The image is reloaded only when its flag is set, while setVp is applied on every
				// redraw.
				if (vp != null && vp.isValid()) {
					if (imgupdate)
						vp.setImg(iv);
					vp.setVp(iv);
				}

				// Overlay, text and ruler all get the full pane in pane-local coordinates starting
				// at (0, 0).
				Rc rectOverlayCtrl = new Rc(0.0, 0.0, cw, ch);
				drawOverlayControl(i, listNode, rectOverlayCtrl);
				Rc rectOverlayText = new Rc(0.0, 0.0, cw, ch);
				drawOverlayText(i, listNode, rectOverlayText);
				Rc rectRuler = new Rc(0.0, 0.0, cw, ch);
				drawRuler(i, listNode, rectRuler);
			}			
		}

		// draw the indicator on each pane
		drawIndicator();
		// draw the mpr layout grid
		drawMprGrid();
	}

	// when plane is changed, this should be updated.
	public void drawMprGrid() {
		// we need to draw lines of each plane grid.
		List<Node> listNode = gridApn.getChildren();
		// gridApn is rebuilt from scratch on every call, so this must run after any change to
		// planeRcs or planeSel for the outlines to follow.
		listNode.clear();

		int n = 0;
		Rc rcCur = null;
		// One outline per area, the 3D slot included, shifted by dstRc so it is drawn in gridApn's
		// own space.
		for (Rc rc : planeRcs) {
			if (n == planeSel)
				rcCur = rc;
			
			Rectangle rect = new Rectangle(rc.x - dstRc.x, rc.y - dstRc.y, rc.w, rc.h);
			// Outlines ignore the mouse so clicks reach the planes beneath.
			rect.setMouseTransparent(true);	
			rect.setStroke(Color.rgb(70, 70, 70));
			rect.setStrokeWidth(0.5);
			rect.setFill(Color.TRANSPARENT);
			listNode.add(rect);

			n++;
		}
		
		// highlight the selected plane.
		if (rcCur != null) {
			// The selected area gets a white outline inset by 1 on each side: area (200, 0, 600,
			// 450) with dstRc at the origin gives (201, 1, 598, 448).
			Rectangle rect = new Rectangle(rcCur.x + 1.0 - dstRc.x, rcCur.y + 1.0 - dstRc.y, rcCur.w - 2.0, rcCur.h - 2.0);
			rect.setMouseTransparent(true);	
			rect.setStroke(Color.WHITE);
			rect.setStrokeWidth(1.0);
			rect.setFill(Color.TRANSPARENT);
			listNode.add(rect);
		}
	}

	// section lines can't be selected in the segmentation modes.
	protected SECTLN checkSelectSectLn(ViewportMpr mvp, double x, double y){
		// Returns NONE unless the point is inside the selected plane's image and within tolerance
		// of one of its two section lines; if both lines are in range the second check wins.
		SECTLN sectln = SECTLN.NONE;
		
		StageModeMgr.StageMode stageMode = StageModeMgr.getInstance().getStageMode();
		if(stageMode == StageModeMgr.StageMode.SGA || stageMode == StageModeMgr.StageMode.SGE)
			return sectln;
		
		// These asserts run only when assertions are enabled; otherwise a missing viewport or key
		// fails with a NullPointerException below.
		assert(mvp != null);
		assert(mvp.getSegKey() != null);
		
		Enums.MGViewPosition type = mvp.getSegKey().getType();
		// Hit distance; without rotation or with a half turn it is compared in screen units, after
		// a quarter turn in source units, so the screen distance then changes with zoom.
		int tolerance = 7;

		// x and y are compared with the selected plane's drawn image, so callers pass plane-local
		// points.
		if (planeSel == xyOdr) {
			Viewport vpxy = mvp.getVpXy();
			if(isPosInSrcLim(vpxy, x, y)) {				
				int xpos = mvp.getXpos();
				int ypos = mvp.getYpos();
				double xlen = mvp.getXlen();
				double ylen = mvp.getYlen();
				double dx = 0.0, dy = 0.0;
				
				// The same mirror as drawIndicator is applied so the hit test matches the drawn
				// line, e.g. xlen 512 and xpos 100 test against 412.
				if(type == Enums.MGViewPosition.RCC 
						|| type == Enums.MGViewPosition.RMLO 
						|| type == Enums.MGViewPosition.RAP){
					xpos = (int)Math.round(xlen - xpos);
				}
				
				// Without a quarter turn the section positions are mapped to screen and compared
				// with the mouse: dx 240 and mouse x 245 differ by 5, within 7, so XY_X is chosen.
				if (vpxy.getRotate90Count()%2 == 0) {
					dx = vpxy.src2dst(xpos, 0, vpxy.getRotate90Count()).x;
					dy = vpxy.src2dst(0, ypos, vpxy.getRotate90Count()).y;
				
					if(x >= dx-tolerance && x <= dx+tolerance){
						sectln = SECTLN.XY_X;
					}
					
					if(y >= dy-tolerance && y <= dy+tolerance){
						sectln = SECTLN.XY_Y;
					}
				} else if (vpxy.getRotate90Count() == 1) {
					// After a quarter turn the mouse is mapped back to source instead: its screen
					// y gives a horizontal source value and its x a vertical one, with y reflected
					// as ylen - dy before comparing with the positions.
					Pt px = vpxy.dst2src(0, y, 0);
					Pt py = vpxy.dst2src(x, 0, 0);
					dx = (int)Math.round(px.y);
					dy = (int)Math.round(py.x);					
					dy = (int)Math.round(ylen - dy);
					
					if(xpos >= dx-tolerance && xpos <= dx+tolerance){
						sectln = SECTLN.XY_X;
					}
					
					if(ypos >= dy-tolerance && ypos <= dy+tolerance){
						sectln = SECTLN.XY_Y;
					}
				} else if (vpxy.getRotate90Count() == -1) {
					// The opposite quarter turn reflects x instead of y.
					Pt px = vpxy.dst2src(0, y, 0);
					Pt py = vpxy.dst2src(x, 0, 0);
					dx = (int)Math.round(px.y);
					dx = (int)Math.round(xlen - dx);
					dy = (int)Math.round(py.x);					
					
					if(xpos >= dx-tolerance && xpos <= dx+tolerance){
						sectln = SECTLN.XY_X;
					}
					
					if(ypos >= dy-tolerance && ypos <= dy+tolerance){
						sectln = SECTLN.XY_Y;
					}
				}
			}
		} else if (planeSel == zxOdr) {
			Viewport vpzx = mvp.getVpZx();
			// ZX plane, mirrored and compared the same way, with z on the vertical axis.
			if(isPosInSrcLim(vpzx, x, y)) {								
				int zpos = (int)Math.round(mvp.getZpos());
				int xpos = mvp.getXpos();
				double xlen = mvp.getXlen();
				double zlen = Math.round(mvp.getZlen());
				double dz = 0.0, dx = 0.0;
				
				// Same z and x mirrors as drawIndicator uses for this plane.
				if(type == Enums.MGViewPosition.LCC || type == Enums.MGViewPosition.RAP || type == Enums.MGViewPosition.LMLO){
					zpos = (int)Math.round(zlen - zpos);
				}
				
				if(type == Enums.MGViewPosition.RCC || type == Enums.MGViewPosition.RMLO || type == Enums.MGViewPosition.RAP){
					xpos = (int)Math.round(xlen - xpos);
				}
				
				if (vpzx.getRotate90Count()%2 == 0) {
					dx = vpzx.src2dst(xpos, 0, vpzx.getRotate90Count()).x;
					dz = vpzx.src2dst(0, zpos, vpzx.getRotate90Count()).y;
					
					if(x >= dx-tolerance && x <= dx+tolerance){
						sectln = SECTLN.ZX_X;
					}
					
					if(y >= dz-tolerance && y <= dz+tolerance){
						sectln = SECTLN.ZX_Z;
					}
				} else if (vpzx.getRotate90Count() == 1) {
					Pt px = vpzx.dst2src(0, y, 0);
					Pt pz = vpzx.dst2src(x, 0, 0);
					dx = (int)Math.round(px.y);
					dz = (int)Math.round(pz.x);
					dz = (int)Math.round(zlen - dz);
					
					if(xpos >= dx-tolerance && xpos <= dx+tolerance){
						sectln = SECTLN.ZX_X;
					}

					if(zpos >= dz-tolerance && zpos <= dz+tolerance){
						sectln = SECTLN.ZX_Z;
					}
				} else if (vpzx.getRotate90Count() == -1) {
					Pt px = vpzx.dst2src(0, y, 0);
					Pt pz = vpzx.dst2src(x, 0, 0);
					dx = (int)Math.round(px.y);
					dx = (int)Math.round(xlen - dx);
					dz = (int)Math.round(pz.x);
					
					if(xpos >= dx-tolerance && xpos <= dx+tolerance){
						sectln = SECTLN.ZX_X;
					}

					if(zpos >= dz-tolerance && zpos <= dz+tolerance){
						sectln = SECTLN.ZX_Z;
					}
				}
			}
		} else if (planeSel == yzOdr) {
			Viewport vpyz = mvp.getVpYz();
			// ZY plane: z on the horizontal axis, mirrored only for RAP.
			if(isPosInSrcLim(vpyz, x, y)) {						
				int ypos = mvp.getYpos();
				int zpos = mvp.getZpos();
				double ylen = mvp.getYlen();
				double zlen = mvp.getZlen();
				double dz = 0.0, dy = 0.0;
				
				if(type == Enums.MGViewPosition.RAP){
					zpos = (int)Math.round(zlen - zpos);
				}
				
				if (vpyz.getRotate90Count()%2 == 0) {
					dz = vpyz.src2dst(zpos, 0, vpyz.getRotate90Count()).x;
					dy = vpyz.src2dst(0, ypos, vpyz.getRotate90Count()).y;
					
					if(x >= dz-tolerance && x <= dz+tolerance){
						sectln = SECTLN.YZ_Z;
					}
					
					if(y >= dy-tolerance && y <= dy+tolerance){
						sectln = SECTLN.YZ_Y;
					}
				} else if (vpyz.getRotate90Count() == 1) {
					Pt pz = vpyz.dst2src(0, y, 0);
					Pt py = vpyz.dst2src(x, 0, 0);
					dz = (int)Math.round(pz.y);
					dy = (int)Math.round(py.x);					
					dy = (int)Math.round(ylen - dy);
					
					if(zpos >= dz-tolerance && zpos <= dz+tolerance){
						sectln = SECTLN.YZ_Z;
					}
					if(ypos >= dy-tolerance && ypos <= dy+tolerance){
						sectln = SECTLN.YZ_Y;
					}
				} else if (vpyz.getRotate90Count() == -1) {
					Pt pz = vpyz.dst2src(0, y, 0);
					Pt py = vpyz.dst2src(x, 0, 0);
					dz = (int)Math.round(pz.y);
					dz = (int)Math.round(zlen - dz);
					dy = (int)Math.round(py.x);					
					
					if(zpos >= dz-tolerance && zpos <= dz+tolerance){
						sectln = SECTLN.YZ_Z;
					}
					if(ypos >= dy-tolerance && ypos <= dy+tolerance){
						sectln = SECTLN.YZ_Y;
					}
				}
			}
		}
		// NONE also results when planeSel is the 3D slot, since no branch matches it.
		return sectln;
	}
	
	/**
	 * Returns the first area holding the point, or -1; the 3D slot counts too, and in full mode
	 * the first slot always wins because every area is identical.
	 */
	protected int pos2PlaneNo(double x, double y) {
		int n = -1;
		for (int i = 0; i < planeRcs.size(); i++) {
			Rc rc = planeRcs.get(i);
			if (rc.ptInRc(x, y)) {
				n = i;
				break;
			}
		}
		
		return n;
	}
	
	/**
	 * Uses dstRc, so it needs attach or chageMprCellType to have run.
	 */
	protected Pt posVpDst2Ly(double x, double y) {
		Pt pt = null;
		Rc drc = getDrc();
		pt = drc.ptToOut(x, y);
		return pt;
	}
	
	/**
	 * Converts a layout point into the plane's pane space: subtracts the area origin and the
	 * caption band. With area origin (200, 0) and caption height h, layout (250, 40) becomes (50,
	 * 40 - h). A slot outside planeRcs gives null.
	 */
	protected Pt posLy2VpDst(int lyn, double x, double y) {
		Pt pt = null;
		if (lyn < 0 || lyn >= planeRcs.size())
			return pt;
		
		final double CAPTION_HEIGHT = LayoutCellCaption.getCaptionHeight();

		pt = new Pt();
		Rc rc = planeRcs.get(lyn);
		pt.x = x - rc.x;
		pt.y = y - rc.y - CAPTION_HEIGHT;
		return pt;
	}
	
	/**
	 * Holds a point inside the mapped image corners, src2dst of (0, 0) and (orgW - 1, orgH - 1),
	 * then raises negatives to 0; a corner at (10, 10) turns (4, 50) into (10, 50).
	 */
	protected Pt posInSrcLim(Viewport vp, double dx, double dy) {
		Pt limlt = vp.src2dst(0, 0, 0);
		Pt limrb = vp.src2dst(vp.getOrgW() - 1.0, vp.getOrgH() - 1.0, 0);
		dx = dx < limlt.x ? limlt.x : (dx > limrb.x ? limrb.x : dx);
		dy = dy < limlt.y ? limlt.y : (dy > limrb.y ? limrb.y : dy);
		dx = dx < 0.0 ? 0.0 : dx;
		dy = dy < 0.0 ? 0.0 : dy;
		return new Pt(dx, dy);
	}
	
	/**
	 * Same corners as posInSrcLim, with both ends inclusive.
	 */
	protected boolean isPosInSrcLim(Viewport vp, double dx, double dy) {
		Pt limlt = vp.src2dst(0, 0, 0);
		Pt limrb = vp.src2dst(vp.getOrgW() - 1.0, vp.getOrgH() - 1.0, 0);
		
		if(dx >= limlt.x && dx <= limrb.x && dy >= limlt.y && dy <= limrb.y)
			return true;
		
		return false;
	}
	
	@Override
	public void onMouseRbDragged(MouseEvent e) {
		// The right-button mode comes from the current modifier keys; modes other than pan, zoom
		// and brightness do nothing on drag.
		EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
		StageModeMgr.MouseMode rbmouseMode = StageModeMgr.getInstance().getRightMouseMode(modifier);
		
		if (rbmouseMode == StageModeMgr.MouseMode.PAN)
			onMouseDraggedPan(e);
		else if (rbmouseMode == StageModeMgr.MouseMode.ZOOM)
			onMouseDraggedZoom(e);
		else if (rbmouseMode == StageModeMgr.MouseMode.BRT)
			onMouseDraggedBrightness(e);
	}

	// ============ related to adjust =======
	protected void onMouseDnBrightness(MouseEvent e) {
		// The backup lets each drag step restore the starting values and apply the whole offset
		// from the press, so values do not accumulate between mouse events.
		Viewport vp = getVp();
		if (vp != null) {
			vp.backupBrightnessContrast();
		}		
	}
	
	// sets the section positions; (-1, -1, -1) re-applies the current positions.
	public void setSectionPos(double xPos, double yPos, double zPos) {
		
		// Needs a viewport; with ivp null the first call below throws. Inputs are in unresampled
		// units and multiplied by the resample scale.
		ViewportMpr mvp = (ViewportMpr)ivp;
		double xlen = mvp.getXlen();
		double ylen = mvp.getYlen();
		double zlen = mvp.getZlen();

		int xposCur = mvp.getXpos();
		int yposCur = mvp.getYpos();
		int zposCur = mvp.getZpos();
		
		double resampleScale = vtk3DUtil.getResampleScale(mvp.getPixelSpacingX(), mvp.getPixelSpacingY(), mvp.getSliceThickness());
		
		// Reusing the current positions means dividing by the scale here so the multiplication
		// below gives them back.
		if(xPos == -1.0 && yPos == -1.0 && zPos == -1.0){
			xPos = xposCur/resampleScale;	xposCur = -1;
			yPos = yposCur/resampleScale;	yposCur = -1;
			zPos = zposCur/resampleScale;	zposCur = -1;
		}

		// Scaled, rounded and clamped to 0..len: with scale 2, xPos 30.4 becomes 60.8 and then 61;
		// a value over xlen becomes xlen.
		int xnPos = Math.max(0, (int) Math.round(Math.min(xlen, xPos*resampleScale)));
		int ynPos = Math.max(0, (int) Math.round(Math.min(ylen, yPos*resampleScale)));
		int znPos = Math.max(0, (int) Math.round(Math.min(zlen, zPos*resampleScale)));

		mvp.setXpos(xnPos);
		mvp.setYpos(ynPos);
		mvp.setZpos(znPos);
		// Segmentation state, the redraw and the annotations all follow the new positions, in that
		// order.
		updateSegEdit();
		draw(true);
		amReset();
	}

	protected boolean setSectionPos(double x, double y, boolean clickEnable) {
		// Takes a layout point and needs ivp and a selected plane viewport. Returns false only for
		// an invalid planeSel or an unconvertible point; a point outside the area, or one that
		// changes nothing, still returns true.
		ViewportMpr mvp = (ViewportMpr)ivp;
		Viewport vp = getVp();
		
		if (planeSel < 0 || planeSel >= planeRcs.size())
			return false;

		Enums.MGViewPosition type = mvp.getSegKey().getType();

		Rc rcCur = planeRcs.get(planeSel);
		// Only a point inside the selected area is acted on; it is then made plane-local for the
		// image bounds checks.
		if (rcCur.ptInRc(x, y)) {
			Pt pt = posLy2VpDst(planeSel, x, y);
			if (pt == null)
				return false;					
			
			boolean bSectionMoving = false;

			// on click, both section positions of the selected plane move to the clicked point;
			// otherwise only the selected section line is moved.
			if(clickEnable){
				// On click the selected plane's two sections both jump to the point, provided the
				// selected viewport is that plane's and the point lies inside its image.
				if(getPlaneSel() == xyOdr){
					if(vp.equals(mvp.getVpXy()) && isPosInSrcLim(vp, pt.x, pt.y)){
						double sx=0.0, sy=0.0;
						double xlen = mvp.getXlen();
						double ylen = mvp.getYlen();
						int xpos1 = mvp.getXpos();
						int xpos2 = 0;
						int ypos1 = mvp.getYpos();
						int ypos2 = 0;
						
						// Without a quarter turn the screen point maps straight back to the source
						// x and y.
						if(vp.getRotate90Count()%2 == 0){
							sx = vp.dst2src(pt.x, 0, vp.getRotate90Count()).x;
							sy = vp.dst2src(0, pt.y, vp.getRotate90Count()).y;
							xpos2 = (int)Math.round(sx);
							ypos2 = (int)Math.round(sy);
						} else if(vp.getRotate90Count() == 1){
							// After a quarter turn the axes swap: the screen y gives the x
							// section, the screen x gives y, and y is reflected as ylen minus the
							// value.
							sx = vp.dst2src(0, pt.y, 0).y;
							sy = vp.dst2src(pt.x, 0, 0).x;
							xpos2 = (int)Math.round(sx);
							ypos2 = (int)Math.round(sy);
							ypos2 = (int)Math.round(ylen) - ypos2;
						} else if(vp.getRotate90Count() == -1){
							sx = vp.dst2src(0, pt.y, 0).y;
							sy = vp.dst2src(pt.x, 0, 0).x;
							xpos2 = (int)Math.round(sx);
							xpos2 = (int)Math.round(xlen) - xpos2;
							ypos2 = (int)Math.round(sy);
						}
						
						// Written only when the position changed; for right-side views the stored
						// value is mirrored back, so a point mapping to 100 with xlen 512 stores
						// 412, undoing the mirror used when drawing.
						if(xpos1 != xpos2){
							if(type == Enums.MGViewPosition.RCC 
									|| type == Enums.MGViewPosition.RMLO 
									|| type == Enums.MGViewPosition.RAP){
								mvp.setXpos((int)Math.round(xlen-xpos2));
							} else {
								mvp.setXpos(xpos2);
							}
							bSectionMoving = true;
						}
						
						// y is never mirrored on the XY plane.
						if(ypos1 != ypos2){
							mvp.setYpos(ypos2);
							bSectionMoving = true;
						}
						
					}							
				} else if(getPlaneSel() == yzOdr){
					// ZY plane: the horizontal source axis is z, mirrored back only for RAP.
					if(vp.equals(mvp.getVpYz()) && isPosInSrcLim(vp, pt.x, pt.y)){						
						double sy=0.0, sz=0.0;
						double ylen = mvp.getYlen();
						double zlen = mvp.getZlen();
						int ypos1 = mvp.getYpos();
						int ypos2 = 0;
						int zpos1 = mvp.getZpos();
						int zpos2 = 0;

						if(vp.getRotate90Count()%2 == 0){
							sz = vp.dst2src(pt.x, 0, vp.getRotate90Count()).x;
							sy = vp.dst2src(0, pt.y, vp.getRotate90Count()).y;
							ypos2 = (int)Math.round(sy);
							zpos2 = (int)Math.round(sz);
						} else if(vp.getRotate90Count() == 1){
							sz = vp.dst2src(0, pt.y, 0).y;
							sy = vp.dst2src(pt.x, 0, 0).x;
							zpos2 = (int)Math.round(sz);
							ypos2 = (int)Math.round(sy);
							ypos2 = (int)Math.round(ylen) - ypos2;
						} else if(vp.getRotate90Count() == -1){
							sz = vp.dst2src(0, pt.y, 0).y;
							sy = vp.dst2src(pt.x, 0, 0).x;
							zpos2 = (int)Math.round(sz);
							zpos2 = (int)Math.round(zlen) - zpos2;
							ypos2 = (int)Math.round(sy);
						}
						
						if(ypos1 != ypos2){
							mvp.setYpos(ypos2);
							bSectionMoving = true;
						}
						
						if(zpos1 != zpos2){
							if(type == Enums.MGViewPosition.RAP){
								mvp.setZpos((int)Math.round(zlen - zpos2));
							} else {
								mvp.setZpos(zpos2);
							}
							bSectionMoving = true;
						}
					}
				} else if(getPlaneSel() == zxOdr){
					// ZX plane: z is mirrored back for LCC, RAP and LMLO and x for RCC, RMLO and
					// RAP, the same sets drawIndicator uses.
					if(vp.equals(mvp.getVpZx()) && isPosInSrcLim(vp, pt.x, pt.y)){
						double sz=0.0, sx=0.0;
						double zlen = mvp.getZlen();
						double xlen = mvp.getXlen();
						int zpos1 = mvp.getZpos();
						int zpos2 = 0;
						int xpos1 = mvp.getXpos();
						int xpos2 = 0;

						if(vp.getRotate90Count()%2 == 0){
							sx = vp.dst2src(pt.x, 0, vp.getRotate90Count()).x;
							sz = vp.dst2src(0, pt.y, vp.getRotate90Count()).y;
							xpos2 = (int)Math.round(sx);
							zpos2 = (int)Math.round(sz);
						} else if(vp.getRotate90Count() == 1){
							sx = vp.dst2src(0, pt.y, 0).y;
							sz = vp.dst2src(pt.x, 0, 0).x;
							xpos2 = (int)Math.round(sx);
							zpos2 = (int)Math.round(sz);
							zpos2 = (int)Math.round(zlen) - zpos2;
						} else if(vp.getRotate90Count() == -1){
							sx = vp.dst2src(0, pt.y, 0).y;
							sz = vp.dst2src(pt.x, 0, 0).x;
							xpos2 = (int)Math.round(sx);
							xpos2 = (int)Math.round(xlen) - xpos2;
							zpos2 = (int)Math.round(sz);
						}
						
						if(zpos1 != zpos2){
							if(type == Enums.MGViewPosition.LCC 
									|| type == Enums.MGViewPosition.RAP
									|| type == Enums.MGViewPosition.LMLO){
								mvp.setZpos((int)Math.round(zlen - zpos2));
							} else {
								mvp.setZpos(zpos2);
							}
							bSectionMoving = true;
						}
						
						if(xpos1 != xpos2){
							if(type == Enums.MGViewPosition.RCC 
									|| type == Enums.MGViewPosition.RMLO 
									|| type == Enums.MGViewPosition.RAP){
								mvp.setXpos((int)Math.round(xlen - xpos2));
							} else {
								mvp.setXpos(xpos2);
							}
							bSectionMoving = true;
						}
						
					}							
				}
			} else {
				// Without a click only the axis of the picked section line moves, using the same
				// mapping as the click branch for that axis.
				if(sectLnSel.equals(SECTLN.XY_X)){
					if(vp.equals(mvp.getVpXy()) && isPosInSrcLim(vp, pt.x, pt.y)){
						double sx = 0.0;
						double xlen = mvp.getXlen();
						int xpos1 = mvp.getXpos();
						int xpos2 = 0;

						// No rotation or a half turn: screen x maps to source x; after a quarter
						// turn the screen y is used, reflected for the -1 turn.
						if(vp.getRotate90Count()%2 == 0){
							sx = vp.dst2src(pt.x, 0, vp.getRotate90Count()).x;
							xpos2 = (int)Math.round(sx);
						} else if(vp.getRotate90Count() == 1){
							sx = vp.dst2src(0, pt.y, 0).y;
							xpos2 = (int)Math.round(sx);
						} else if(vp.getRotate90Count() == -1){
							sx = vp.dst2src(0, pt.y, 0).y;
							xpos2 = (int)Math.round(sx);
							xpos2 = (int)Math.round(xlen) - xpos2;
						}
						
						if(xpos1 != xpos2){
							if(type == Enums.MGViewPosition.RCC 
									|| type == Enums.MGViewPosition.RMLO 
									|| type == Enums.MGViewPosition.RAP){
								mvp.setXpos(mvp.getXlen()-xpos2);
							} else {
								mvp.setXpos(xpos2);
							}
							bSectionMoving = true;
						}
					}
				} else if(sectLnSel.equals(SECTLN.XY_Y)){
					// The y section is taken from screen y, or from screen x after a quarter turn,
					// reflected for the +1 turn.
					if(vp.equals(mvp.getVpXy()) && isPosInSrcLim(vp, pt.x, pt.y)){
						double sy = 0.0;
						double ylen = mvp.getYlen();
						int ypos1 = mvp.getYpos();
						int ypos2 = 0;

						if(vp.getRotate90Count()%2 == 0){
							sy = vp.dst2src(0, pt.y, vp.getRotate90Count()).y;
							ypos2 = (int)Math.round(sy);
						} else if(vp.getRotate90Count() == 1){
							sy = vp.dst2src(pt.x, 0, 0).x;
							ypos2 = (int)Math.round(sy);
							ypos2 = (int)Math.round(ylen) - ypos2;
						} else if(vp.getRotate90Count() == -1){
							sy = vp.dst2src(pt.x, 0, 0).x;
							ypos2 = (int)Math.round(sy);
						}
						
						if(ypos1 != ypos2){
							mvp.setYpos(ypos2);
							bSectionMoving = true;
						}
					}
				} else if(sectLnSel.equals(SECTLN.YZ_Y)){
					// Same y mapping as on the XY plane, applied to the ZY viewport.
					if(vp.equals(mvp.getVpYz()) && isPosInSrcLim(vp, pt.x, pt.y)){				
						double sy = 0.0;
						double ylen = mvp.getYlen();
						int ypos1 = mvp.getYpos();
						int ypos2 = 0;

						if(vp.getRotate90Count()%2 == 0){
							sy = vp.dst2src(0, pt.y, vp.getRotate90Count()).y;
							ypos2 = (int)Math.round(sy);
						} else if(vp.getRotate90Count() == 1){
							sy = vp.dst2src(pt.x, 0, 0).x;
							ypos2 = (int)Math.round(sy);
							ypos2 = (int)Math.round(ylen) - ypos2;
						} else if(vp.getRotate90Count() == -1){
							sy = vp.dst2src(pt.x, 0, 0).x;
							ypos2 = (int)Math.round(sy);
						}

						if(ypos1 != ypos2){
							mvp.setYpos(ypos2);
							bSectionMoving = true;
						}
					}
				} else if(sectLnSel.equals(SECTLN.YZ_Z)){
					// z runs horizontally here, so it comes from screen x unless a quarter turn
					// swaps the axes.
					if(vp.equals(mvp.getVpYz()) && isPosInSrcLim(vp, pt.x, pt.y)){				
						double sz = 0.0;
						double zlen = mvp.getZlen();
						int zpos1 = mvp.getZpos();
						int zpos2 = 0;

						if(vp.getRotate90Count()%2 == 0){
							sz = vp.dst2src(pt.x, 0, vp.getRotate90Count()).x;
							zpos2 = (int)Math.round(sz);
						} else if(vp.getRotate90Count() == 1){
							sz = vp.dst2src(0, pt.y, 0).y;
							zpos2 = (int)Math.round(sz);
						} else if(vp.getRotate90Count() == -1){
							sz = vp.dst2src(0, pt.y, 0).y;
							zpos2 = (int)Math.round(sz);
							zpos2 = (int)Math.round(zlen) - zpos2;
						}

						if(zpos1 != zpos2){
							if(type == Enums.MGViewPosition.RAP){
								mvp.setZpos(mvp.getZlen()-zpos2);
							} else {
								mvp.setZpos(zpos2);
							}
							bSectionMoving = true;
						}
					}
				} else if(sectLnSel.equals(SECTLN.ZX_Z)){
					// z runs vertically on ZX, so it comes from screen y unless a quarter turn
					// swaps the axes.
					if(vp.equals(mvp.getVpZx()) && isPosInSrcLim(vp, pt.x, pt.y)){				
						double sz = 0.0;
						double zlen = mvp.getZlen();
						int zpos1 = mvp.getZpos();
						int zpos2 = 0;

						if(vp.getRotate90Count()%2 == 0){
							sz = vp.dst2src(0, pt.y, vp.getRotate90Count()).y;
							zpos2 = (int)Math.round(sz);
						} else if(vp.getRotate90Count() == 1){
							sz = vp.dst2src(pt.x, 0, 0).x;
							zpos2 = (int)Math.round(sz);
							zpos2 = (int)Math.round(zlen) - zpos2;
						} else if(vp.getRotate90Count() == -1){
							sz = vp.dst2src(pt.x, 0, 0).x;
							zpos2 = (int)Math.round(sz);
						}

						if(zpos1 != zpos2){
							if(type == Enums.MGViewPosition.LCC 
									|| type == Enums.MGViewPosition.RAP
									|| type == Enums.MGViewPosition.LMLO){
								mvp.setZpos(mvp.getZlen()-zpos2);
							} else {
								mvp.setZpos(zpos2);
							}
							bSectionMoving = true;
						}
					}
				} else if(sectLnSel.equals(SECTLN.ZX_X)){
					// Same x mapping as on the XY plane, applied to the ZX viewport.
					if(vp.equals(mvp.getVpZx()) && isPosInSrcLim(vp, pt.x, pt.y)){
						double sx = 0.0;
						double xlen = mvp.getXlen();
						int xpos1 = mvp.getXpos();
						int xpos2 = 0;
						
						if(vp.getRotate90Count()%2 == 0){
							sx = vp.dst2src(pt.x, 0, vp.getRotate90Count()).x;
							xpos2 = (int)Math.round(sx);
						} else if(vp.getRotate90Count() == 1){
							sx = vp.dst2src(0, pt.y, 0).y;
							xpos2 = (int)Math.round(sx);
						} else if(vp.getRotate90Count() == -1){
							sx = vp.dst2src(0, pt.y, 0).y;
							xpos2 = (int)Math.round(sx);
							xpos2 = (int)Math.round(xlen) - xpos2;
						}
						
						if(xpos1 != xpos2){
							if(type == Enums.MGViewPosition.RCC 
									|| type == Enums.MGViewPosition.RMLO 
									|| type == Enums.MGViewPosition.RAP){
								mvp.setXpos(mvp.getXlen()-xpos2);
							} else {
								mvp.setXpos(xpos2);
							}
							bSectionMoving = true;
						}
					}
				}
			}
			
			// A redraw with image reload, segmentation update and annotation reload happen only
			// when a position actually changed.
			if(bSectionMoving){
				updateSegEdit();
				draw(true);
				amReset();
			}
		}			
		
		return true;
	}
	
	protected void onMouseDraggedPan(MouseEvent e) {
		ViewportMpr mvp = (ViewportMpr)ivp;
		if (mvp == null)
			return;
		
		Viewport vp = getVp();
		if (vp == null)
			return;
		
		if (planeSel < 0 || planeSel >= planeRcs.size())
			return;

		// Only used to reject an invalid slot; the pan itself works on raw layout coordinates.
		Pt pt = posLy2VpDst(planeSel, e.getX(), e.getY());
		if (pt == null)
			return;					

		// New pan is the pan at press plus the mouse offset in the opposite direction: dragging 30
		// to the right from pan 0 gives -30.
		double panX = dPanX + (mouseclickX - e.getX());
		double panY = dPanY + (mouseclickY - e.getY());
		vp.setPan(panX, panY);
		updateSegEdit();
		draw(true);
		
		// keep the annotations aligned with the panned image.
		double resampleScale = vtk3DUtil.getResampleScale(mvp.getPixelSpacingX(), mvp.getPixelSpacingY(), mvp.getSliceThickness());
		// After a pan the annotations of the selected plane are rescaled with the reciprocal of
		// the resample scale on both axes.
		double pixelSpacing = 1.0 / resampleScale;
		if (planeSel == xyOdr) {
			if(amXy != null) amXy.resetDestByZoomPan(pixelSpacing, pixelSpacing);
		} else if (planeSel == yzOdr) {
			if(amYz != null) amYz.resetDestByZoomPan(pixelSpacing, pixelSpacing);
		} else if (planeSel == zxOdr) {
			if(amZx != null) amZx.resetDestByZoomPan(pixelSpacing, pixelSpacing);
		}
	}

	protected void onMouseDraggedZoom(MouseEvent e) {
		ViewportMpr mvp = (ViewportMpr)ivp;
		if (mvp == null)
			return;
		
		Viewport vp = getVp();
		if (vp == null)
			return;

		// Zoom grows by 0.005 per pixel dragged upward from the press: from 1.0, 100 pixels up
		// gives 1.5, and dragging down shrinks it. The press point, made plane-local, anchors the
		// zoom.
		double dZoomRate = dZoomRateDn + (mouseclickY - e.getY()) * 0.005;
		Pt ptDn = posLy2VpDst(planeSel, mouseclickX, mouseclickY);
		vp.setZoomRate(dZoomRate, ptDn.x, ptDn.y);

		// keep the annotations aligned with the zoomed image.
		if (planeSel == xyOdr) {
			// Each plane rescales its annotations with its own pair of spacings: XY uses x and y,
			// ZY uses slice thickness and y, XZ uses x and slice thickness.
			if(amXy != null) amXy.resetDestByZoomPan(mvp.getPixelSpacingX(), mvp.getPixelSpacingY());
		} else if (planeSel == yzOdr) {
			if(amYz != null) amYz.resetDestByZoomPan(getSliceThickness(), mvp.getPixelSpacingY());
		} else if (planeSel == zxOdr) {
			if(amZx != null) amZx.resetDestByZoomPan(mvp.getPixelSpacingX(), getSliceThickness());
		}
		
		// draw(false) repaints without reloading any plane image.
		updateSegEdit();
		draw(false);
	}
	
	protected void onMouseDraggedBrightness(MouseEvent e) {
		Viewport vp = getVp();
		if (vp != null) {
			Pt pt = posLy2VpDst(planeSel, e.getX(), e.getY());
			if (pt == null)
				return;

			// left - right: contrast, up - down: brightness
			double dx = pt.x - mouseclkpt[planeSel].x;
			// Offsets are taken from the press point of the selected slot, with y flipped so
			// dragging up is positive.
			double dy = mouseclkpt[planeSel].y - pt.y;
			// Restoring first means the whole offset is applied to the values at press time: 80
			// pixels up adds 0.1 to brightness and 40 pixels right adds 0.05 to contrast.
			vp.restoreBrightnessContrast();
			double dorg = vp.getBrightness();
			double d = dy * 0.00125 + dorg;
			vp.setBrightness(d);
			dorg = vp.getContrast();
			d = dx * 0.00125 + dorg;
			vp.setContrast(d);
			// Indexes ivs by planeSel directly, so it relies on list index and slot being equal.
			vp.setVp(ivs.get(planeSel));
		}
	}
	// ============ end related to adjust =======
	
	//判断现在位置是否在cell上，如果是，判断选择了哪一个plane
	protected int IsPosOnCell(double x,double y){
		// Returns the slot whose area holds the point, never the 3D slot; in full mode all areas
		// coincide, so the selected slot is returned whatever the point, and -1 otherwise.
		if(cellType != MPRCELL_TYPE.MPR_FULL){
			for(int i=0 ;i<planeRcs.size();i++){
				if(i != dddOdr){
					Rc rc = planeRcs.get(i);
					if(rc.ptInRc(x, y)){
						return i;
					}
				}
			}
		}else{
			return planeSel;
		}
		return -1;
	}
	
	// when drawing a shape, the temporary shape follows the mouse.
	@Override
	public void onMouseMove(MouseEvent e) {
		AmGlobal amg = null;
		// Only acts while the left button is in annotation mode; setCurPlane gives the plane-local
		// point or null outside any plane.
		if (StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.AMS)) {
			amg = AmGlobal.getInstance();
			AmGlobal.AM_SHAPE annShape = amg.getAmShape();
			Pt pt = setCurPlane(e.getX(), e.getY());
			if (pt != null)
			{
				// Angles use their own pre-create drawing step; other shapes follow the mouse only
				// while pre-creating and not during a polygon drag.
				if(annShape.equals(AmGlobal.AM_SHAPE.ANG)){
					if(amg.isDrawingPreCreateObj())
						amg.preCreateObjDrawing2(pt.x, pt.y);
				} else {
					if(amg.isDrawingPreCreateObj() && !amg.isDrawPolygonDrag())
						amMove(pt.x, pt.y);		
				}
			}
		}
	}

	@Override
	public void onMouseDblClick(MouseEvent e) {
		// In annotation mode a double click finishes the current shape unless a polygon drag is in
		// progress; in pan or zoom mode it fits the selected plane.
		EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
		StageModeMgr.MouseMode lbmouseMode = StageModeMgr.getInstance().getLeftMouseMode(modifier);

		if(StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.AMS)){
			if(!AmGlobal.getInstance().isDrawPolygonDrag())
				amUnclick();
		} else if (lbmouseMode == StageModeMgr.MouseMode.PAN || lbmouseMode == StageModeMgr.MouseMode.ZOOM) {
			Viewport vp = getVp();
			if (vp != null) {
				// After fitting, the selected plane's annotations are rescaled the same way as
				// after a pan, and the image is not reloaded.
				vp.fit(false);
				ViewportMpr mvp = (ViewportMpr)ivp;
				double resampleScale = vtk3DUtil.getResampleScale(mvp.getPixelSpacingX(), mvp.getPixelSpacingY(), mvp.getSliceThickness());
				double pixelSpacing = 1.0 / resampleScale;
				if (planeSel == xyOdr) {
					if(amXy != null) amXy.resetDestByZoomPan(pixelSpacing, pixelSpacing);
				} else if (planeSel == yzOdr) {
					if(amYz != null) amYz.resetDestByZoomPan(pixelSpacing, pixelSpacing);
				} else if (planeSel == zxOdr) {
					if(amZx != null) amZx.resetDestByZoomPan(pixelSpacing, pixelSpacing);
				}

				updateSegEdit();
				draw(false);
			}
		} else {
			StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.SEL);
		}
	}

	@Override
	public boolean onMouseWheel(ScrollEvent e) {
		// Returns false with no viewport so the event can be handled elsewhere; only ZOOM zooms,
		// every other wheel mode scrolls slices.
		if (ivp == null)
			return false;

		EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
		StageModeMgr.WheelMode wheelmode = StageModeMgr.getInstance().getWheelMode(modifier);
		switch (wheelmode) {
		case ZOOM:
			return onMouseWheelZoom(e);
		default:
			return onMouseWheelScroll(e);
		}
	}
	
	protected boolean onMouseWheelZoom(ScrollEvent e) {
		ViewportMpr mvp = (ViewportMpr)ivp;
		if (mvp == null)
			return false;
		
		Viewport vp = getVp();
		if (vp == null)
			return false;

		double x = e.getX();
		double y = e.getY();

		// Both wheel axes are averaged, then 0.0025 zoom per unit is added: deltaY 40 and deltaX 0
		// give 20 and +0.05. The mouse position, made plane-local, anchors the zoom.
		double delta = (e.getDeltaY() + e.getDeltaX()) * 0.5;
		double dZoomRate = vp.getZoomRate() + delta * 0.0025;
		Pt ptDn = posLy2VpDst(planeSel, x, y);
		vp.setZoomRate(dZoomRate, ptDn.x, ptDn.y);
		
		// keep the annotations aligned with the zoomed image.
		if (planeSel == xyOdr) {
			if(amXy != null) amXy.resetDestByZoomPan(mvp.getPixelSpacingX(), mvp.getPixelSpacingY());
		} else if (planeSel == yzOdr) {
			if(amYz != null) amYz.resetDestByZoomPan(getSliceThickness(), mvp.getPixelSpacingY());
		} else if (planeSel == zxOdr) {
			if(amZx != null) amZx.resetDestByZoomPan(mvp.getPixelSpacingX(), getSliceThickness());
		}
		
		updateSegEdit();
		draw(false);
		return true;
	}
	
	protected boolean onMouseWheelScroll(ScrollEvent e) {
		double delta = e.getDeltaY();
		// A scroll with no vertical part, such as a purely horizontal one, is ignored; a negative
		// delta steps to the next slice.
		if (delta == 0)
			return false;
		
		// Wheel steps always move one slice.
		return scrollFrame(delta < 0, 1);
	}
	
	// moves the section of the selected plane by gap slices
	protected boolean scrollFrame(boolean bNext, int gap) {
		// Steps the section of the selected plane by gap: XY moves zpos, ZX moves ypos, ZY moves
		// xpos; returns false only without a viewport.
		ViewportMpr mvp = (ViewportMpr)ivp;
		if (mvp == null)
			return false;
			
		boolean[] bupd = new boolean[4];
		for (int i = 0; i < 3; i++)
			bupd[i] = false;

		// The selected viewport's zoom and pan are read before the position changes and written
		// back afterwards, so the new slice keeps them.
		double zoomrate = 1.0;
		double panx = 0.0;
		double pany = 0.0;
		Viewport vp = getVp();
		if (vp != null) {
			zoomrate = vp.getZoomRate();
			panx = vp.getPanX();
			pany = vp.getPanY();
		}
		
		if (planeSel == xyOdr) {
			int zpos = mvp.getZpos();
			if (!bNext) {
				zpos -= gap;
			} else if (bNext) {
				zpos += gap;
			}
			// The image for the new slice is loaded straight into the ImageView, and the slot's
			// flag marks it for the coming redraw.
			mvp.setZpos(zpos);
			Viewport vpxy = mvp.getVpXy();
			vpxy.setZoomRate(zoomrate);
			vpxy.setPan(panx, pany);
			vpxy.setImg(ivs.get(xyOdr));
			vpxy.setVp(ivs.get(xyOdr));
			bupd[xyOdr] = true;
		} else if (planeSel == zxOdr) {
			int ypos = mvp.getYpos();
			if (!bNext) {
				ypos -= gap;
			} else if (bNext) {
				ypos += gap;
			}
			mvp.setYpos(ypos);
			Viewport vpzx = mvp.getVpZx();
			vpzx.setZoomRate(zoomrate);
			vpzx.setPan(panx, pany);
			vpzx.setImg(ivs.get(zxOdr));
			vpzx.setVp(ivs.get(zxOdr));
			bupd[zxOdr] = true;
		} else if (planeSel == yzOdr) {
			int xpos = mvp.getXpos();
			if (!bNext) {
				xpos -= gap;
			} else if (bNext) {
				xpos += gap;
			}
			mvp.setXpos(xpos);
			Viewport vpyz = mvp.getVpYz();
			vpyz.setZoomRate(zoomrate);
			vpyz.setPan(panx, pany);
			vpyz.setImg(ivs.get(yzOdr));
			vpyz.setVp(ivs.get(yzOdr));
			bupd[yzOdr] = true;
		}

		updateSegEdit();
		// Only the stepped plane's flag is set, so the other planes redraw their overlays without
		// reloading images; amReset then loads the annotations for the new section.
		draw(bupd[0], bupd[1], bupd[2], bupd[3]);
		amReset();
		return true;
	}

	@Override
	public void onMouseMbDn(MouseEvent e) {
		// The press point is saved before the viewport check so later drag math always has a base.
		mouseclickX = e.getX();
		mouseclickY = e.getY();		

		Viewport vp = getVp();
		if (vp == null)
			return;

		// setCurPlane supplies the plane-local point, and pressing outside every plane leaves the
		// press point and the drag bases unchanged.
		Pt pt = setCurPlane(e.getX(), e.getY());
		if (pt == null)
			return;					
		
		mouseclkpt[planeSel].x = pt.x;
		mouseclkpt[planeSel].y = pt.y;

		// The middle-button mode decides which base is captured: a brightness backup, the zoom
		// rate, or the pan.
		EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
		StageModeMgr.MouseMode mbmouseMode = StageModeMgr.getInstance().getMiddleMouseMode(modifier);
		if (mbmouseMode == StageModeMgr.MouseMode.BRT)
			onMouseDnBrightness(e);
		else if (mbmouseMode == StageModeMgr.MouseMode.ZOOM)
			dZoomRateDn = vp.getZoomRate();
		else if (mbmouseMode == StageModeMgr.MouseMode.PAN) {
			dPanX = vp.getPanX();
			dPanY = vp.getPanY();
		}
	}

	@Override
	public void onMouseMbDragged(MouseEvent e) {
		// Same dispatch as the right-button drag, using the middle-button mode.
		EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
		StageModeMgr.MouseMode mbmouseMode = StageModeMgr.getInstance().getMiddleMouseMode(modifier);
		
		if (mbmouseMode == StageModeMgr.MouseMode.PAN)
			onMouseDraggedPan(e);
		else if (mbmouseMode == StageModeMgr.MouseMode.ZOOM)
			onMouseDraggedZoom(e);
		else if (mbmouseMode == StageModeMgr.MouseMode.BRT)
			onMouseDraggedBrightness(e);
	}

	@Override
	public abstract void onMouseMbUp(MouseEvent e);

	@Override
	public void onMouseRbDn(MouseEvent e) {
		// Same as the middle press, using the right-button mode.
		mouseclickX = e.getX();
		mouseclickY = e.getY();		

		Viewport vp = getVp();
		if (vp == null)
			return;

		Pt pt = setCurPlane(e.getX(), e.getY());
		if (pt == null)
			return;					
		
		mouseclkpt[planeSel].x = pt.x;
		mouseclkpt[planeSel].y = pt.y;

		EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
		StageModeMgr.MouseMode rbmouseMode = StageModeMgr.getInstance().getRightMouseMode(modifier);
		if (rbmouseMode == StageModeMgr.MouseMode.BRT)
			onMouseDnBrightness(e);
		else if (rbmouseMode == StageModeMgr.MouseMode.ZOOM)
			dZoomRateDn = vp.getZoomRate();
		else if (rbmouseMode == StageModeMgr.MouseMode.PAN) {
			dPanX = vp.getPanX();
			dPanY = vp.getPanY();
		}		
	}

	@Override
	public double getPanX() {
		// The cell reports no pan of its own; pan values live on the plane viewports.
		return -1.0;
	}

	@Override
	public double getPanY() {
		return -1.0;
	}

	@Override
	public void rotateCW() {
		// Only the selected plane's viewport is rotated; the 3D slot rotates nothing but still
		// triggers the annotation update and redraw.
		if (ivp == null)
			return;

		ViewportMpr mvp = (ViewportMpr)ivp;
		if (planeSel == yzOdr) {
			Viewport vp = mvp.getVpYz();
			vp.rotateCW();
		} else if (planeSel == zxOdr) {
			Viewport vp = mvp.getVpZx();
			vp.rotateCW();
		} else if (planeSel == xyOdr) {
			Viewport vp = mvp.getVpXy();
			vp.rotateCW();
		}
		
		// With bAmReset the annotations are reloaded; otherwise all three sets are rescaled with
		// their plane spacings.
		if(bAmReset)
			this.amReset();
		else {
			// keep the annotations aligned with the rotated image.
			if(amXy != null) amXy.resetDestByZoomPan(mvp.getPixelSpacingX(), mvp.getPixelSpacingY());
			if(amYz != null) amYz.resetDestByZoomPan(getSliceThickness(), mvp.getPixelSpacingY());
			if(amZx != null) amZx.resetDestByZoomPan(mvp.getPixelSpacingX(), getSliceThickness());			
		}
		// draw(true) reloads every plane image after the rotation.
		updateSegEdit();
		draw(true);
	}

	@Override
	public void rotateCCW() {
		if (ivp == null)
			return;

		ViewportMpr mvp = (ViewportMpr)ivp;
		if (planeSel == yzOdr) {
			Viewport vp = mvp.getVpYz();
			vp.rotateCCW();
		} else if (planeSel == zxOdr) {
			Viewport vp = mvp.getVpZx();
			vp.rotateCCW();
		} else if (planeSel == xyOdr) {
			Viewport vp = mvp.getVpXy();
			vp.rotateCCW();
		}
		// Same annotation handling as rotateCW.
		if(bAmReset)
			this.amReset();
		else {
			// keep the annotations aligned with the rotated image.
			if(amXy != null) amXy.resetDestByZoomPan(mvp.getPixelSpacingX(), mvp.getPixelSpacingY());
			if(amYz != null) amYz.resetDestByZoomPan(getSliceThickness(), mvp.getPixelSpacingY());
			if(amZx != null) amZx.resetDestByZoomPan(mvp.getPixelSpacingX(), getSliceThickness());			
		}
		updateSegEdit();
		draw(true);
	}

	@Override
	public abstract void resizeRelocate(double x, double y, double w, double h);

	@Override
	public void first() {
		// updateSliderValue handles a missing viewport itself, so no check is needed here.
		updateSliderValue(0);
	}
	
	@Override
	public void last() {
		// Passing the full length relies on updateSliderValue clamping to len - 1: zlen 80 ends at
		// slice 79.
		if (ivp == null)
			return;

		ViewportMpr mvp = (ViewportMpr)ivp;
		if (planeSel == xyOdr) {
			updateSliderValue(mvp.getZlen());
		} else if (planeSel == zxOdr) {
			updateSliderValue(mvp.getYlen());
		} else if (planeSel == yzOdr) {
			updateSliderValue(mvp.getXlen());
		}
	}
	
	@Override
	public Boolean prev() {
		// One slice back along the selected plane's axis; at slice 0 the clamp keeps it at 0, and
		// true is still returned.
		if (ivp == null)
			return false;

		ViewportMpr mvp = (ViewportMpr)ivp;
		if (planeSel == xyOdr) {
			return updateSliderValue(mvp.getZpos() - 1);
		} else if (planeSel == zxOdr) {
			return updateSliderValue(mvp.getYpos() - 1);
		} else if (planeSel == yzOdr) {
			return updateSliderValue(mvp.getXpos() - 1);
		}
		return false;
	}

	@Override
	public Boolean next() {
		// One slice forward; past the end the clamp keeps it at len - 1.
		if (ivp == null)
			return false;

		ViewportMpr mvp = (ViewportMpr)ivp;
		if (planeSel == xyOdr) {
			return updateSliderValue(mvp.getZpos() + 1);
		} else if (planeSel == zxOdr) {
			return updateSliderValue(mvp.getYpos() + 1);
		} else if (planeSel == yzOdr) {
			return updateSliderValue(mvp.getXpos() + 1);
		}
		return false;
	}

	@Override
	public Boolean pos(double percent, int planeOrder) {
		// Position is the rounded fraction of the length: 0.5 of 80 slices gives 40, and 1.0 gives
		// 80, clamped to 79.
		if (ivp == null)
			return false;

		ViewportMpr mvp = (ViewportMpr)ivp;
		if (planeSel == xyOdr) {
			int zpos = (int)Math.round(mvp.getZlen() * percent);
			return updateSliderValue(zpos);
		} else if (planeSel == zxOdr) {
			int ypos = (int)Math.round(mvp.getYlen() * percent);
			return updateSliderValue(ypos);
		} else if (planeSel == yzOdr) {
			int xpos = (int)Math.round(mvp.getXlen() * percent);
			return updateSliderValue(xpos);
		}
		return false;
	}
	
	// zooms around the current section crossing of the selected plane
	public void setZoomRateWithPosition(double z)
	{
		// Zooms the selected plane about the point where its two section lines cross, using the
		// mirrors of the current view position; needs a viewport.
		ViewportMpr mvp = (ViewportMpr)ivp;
		double xlen = mvp.getXlen();
		mvp.getYlen();
		double zlen = mvp.getZlen();

		double xposCur = mvp.getXpos();
		double yposCur = mvp.getYpos();
		double zposCur = mvp.getZpos();
		
		Enums.MGViewPosition type = mvp.getSegKey().getType();
		Pt ptDst;
		// ZY: the anchor is (z, y) mapped through the viewport with its rotation count.
		if (planeSel == yzOdr) {
			if (type == Enums.MGViewPosition.RAP){
				zposCur = zlen - zposCur;
			}
			ptDst = mvp.getVpYz().src2dst(zposCur, yposCur, mvp.getVpYz().getRotate90Count());
			setZoomRate(z, ptDst.x, ptDst.y);
		} else if (planeSel == zxOdr) {
			if (type == Enums.MGViewPosition.LCC || 
					type == Enums.MGViewPosition.RAP) {
				zposCur = zlen - zposCur;
			}
			
			if (type == Enums.MGViewPosition.RCC || 
					type == Enums.MGViewPosition.RMLO || 
					type == Enums.MGViewPosition.RAP){
				xposCur = xlen - xposCur;
			}				
			
			// ZX: the anchor is (x, z) after the z and x mirrors just applied.
			ptDst =  mvp.getVpZx().src2dst(xposCur, zposCur, mvp.getVpZx().getRotate90Count());
			setZoomRate(z, ptDst.x, ptDst.y);
		} else if (planeSel == xyOdr) {
			if (type == Enums.MGViewPosition.RCC || 
					type == Enums.MGViewPosition.RMLO || 
					type == Enums.MGViewPosition.RAP){
				xposCur = xlen - xposCur;
			}				
			
			ptDst = mvp.getVpXy().src2dst(xposCur, yposCur, mvp.getVpXy().getRotate90Count());
			setZoomRate(z, ptDst.x, ptDst.y);
		} else {
			// The 3D slot has no crossing, so the zoom is set without an anchor.
			setZoomRate(z);
		}
	}
	
	// sets the section of the selected plane to pos, clamped to the stack
	protected boolean updateSliderValue(int pos) {
		// Clamps pos to 0..len - 1 along the selected plane's axis: zlen 80 turns 95 into 79 and
		// -3 into 0. Returns true whenever a viewport is set.
		if (ivp == null)
			return false;
		
		ViewportMpr mvp = (ViewportMpr)ivp;
		
		boolean[] bupd = new boolean[4];
		for (int i = 0; i < 3; i++)
			bupd[i] = false;

		// The selected plane's zoom and pan are carried onto the plane whose section moves, as in
		// scrollFrame.
		double zoomrate = 1.0;
		double panx = 0.0;
		double pany = 0.0;
		Viewport vp = getVp();
		if (vp != null) {
			zoomrate = vp.getZoomRate();
			panx = vp.getPanX();
			pany = vp.getPanY();
		}
		
		if (planeSel == xyOdr) {
			int zpos = (int)Math.min((double)mvp.getZlen() - 1, Math.max(0, Math.round(pos)));
			// The image is reloaded only when the position really changes; the segmentation
			// update, redraw and annotation reload below run either way.
			if (mvp.getZpos() != zpos) {
				mvp.setZpos(zpos);
				Viewport vpxy = mvp.getVpXy();
				vpxy.setZoomRate(zoomrate);
				vpxy.setPan(panx, pany);
				vpxy.setImg(ivs.get(xyOdr));
				vpxy.setVp(ivs.get(xyOdr));
				bupd[xyOdr] = true;
			}
		} else if (planeSel == zxOdr) {
			int ypos = (int)Math.min((double)mvp.getYlen() - 1, Math.max(0, Math.round(pos)));
			 if (mvp.getYpos() != ypos) {
				mvp.setYpos(ypos);
				Viewport vpzx = mvp.getVpZx();
				vpzx.setZoomRate(zoomrate);
				vpzx.setPan(panx, pany);
				vpzx.setImg(ivs.get(zxOdr));
				vpzx.setVp(ivs.get(zxOdr));
				bupd[zxOdr] = true;
			 }
		} else if (planeSel == yzOdr) {
			int xpos = (int)Math.min((double)mvp.getXlen() - 1, Math.max(0, Math.round(pos)));
			if (mvp.getXpos() != xpos) {
				mvp.setXpos(xpos);
				Viewport vpyz = mvp.getVpYz();
				vpyz.setZoomRate(zoomrate);
				vpyz.setPan(panx, pany);
				vpyz.setImg(ivs.get(yzOdr));
				vpyz.setVp(ivs.get(yzOdr));
				bupd[yzOdr] = true;
			}
		}
		
		updateSegEdit();
		draw(bupd[0], bupd[1], bupd[2], bupd[3]);
		amReset();
		return true;
	}
	
	public abstract void onMouseLbDn(MouseEvent e);
	public abstract void onMouseLbUp(MouseEvent e);
	public abstract void onMouseRbUp(MouseEvent e);
	public abstract void onMouseLbDragged(MouseEvent e);
	protected abstract Pt setCurPlane(double x, double y);
	
	@Override
	public boolean onKeyDn(KeyEvent e) {
		// Only key presses are handled. Arrow keys step 1 slice, 10 with Shift or 100 with
		// Control, Shift winning when both are held.
		if (e.getEventType().equals(KeyEvent.KEY_PRESSED))
		{
			switch (e.getCode())
			{
			case SPACE:
				log.trace("LayoutViewModel3d - onKeyDn {}" ,e.getCode());
				// Space, End and Home go to vm with this cell; they return false when vm is null
				// so the key can be handled elsewhere.
				if (vm != null) {
					if (isStackAniRun())
						vm.stackAniPause();
					else
						vm.stackAniRun(this);
					return true;
				}
				break;
			case END:
				log.trace("LayoutViewModel3d - onKeyDn {}", e.getCode());
				if (vm != null) {
					vm.stackAniLast(this);
					return true;
				}
				break;
			case HOME:
				log.trace("LayoutViewModel3d - onKeyDn {}",e.getCode());
				if (vm != null) {
					vm.stackAniFirst(this);
					return true;
				}
				break;
			case LEFT:
			case UP:
				log.trace("LayoutViewModel3d - onKeyDn {}",e.getCode());
				// Arrow keys report the key as handled even when scrollFrame does nothing.
				scrollFrame(false, (e.isShiftDown() ? 10 : (e.isControlDown() ? 100 : 1)));
				return true;
			case RIGHT:
			case DOWN:
				log.trace("LayoutViewModel3d - onKeyDn {}",e.getCode());
				scrollFrame(true, (e.isShiftDown() ? 10 : (e.isControlDown() ? 100 : 1)));
				return true;
			default:
				break;
			}
		}
		return false;
	}
	
	public abstract void click(double x, double y);

	public abstract void pan(double panx, double pany);
	
	public abstract void zoom(double zoomRate);
	
	public abstract void setZoomRate(double zoomRate);

	public abstract void setZoomRate(double zoomRate, double x, double y);

	public abstract double getZoomRate();
	
	public abstract void setPan(double panx, double pany);

	public abstract void fitCur();
	
	@Override
	public boolean isSyncCell() {
		// This cell never takes part in cell sync, and setSyncCell ignores its argument.
		return false;
	}
	
	@Override
	public void setSyncCell(boolean b) {
		
	}
	
	@Override
	public boolean isStackAniRun() {
		// These three only read and write bStackAniRun; stepping the stack is done elsewhere.
		return bStackAniRun;
	}
	
	@Override
	public void stackAniRun() {
		bStackAniRun = true;
	}
	
	@Override
	public void stackAniPause() {
		bStackAniRun = false;
	}
	
	@Override
	public int getStackImgCnt() {
		// Count along the axis the selected plane steps through: zlen for XY, xlen for ZY, ylen
		// for XZ; 0 without a viewport or for the 3D slot.
		if (ivp != null) {
			ViewportMpr mvp = (ViewportMpr)ivp;
			if (planeSel == xyOdr) {
				return mvp.getZlen();
			} else if (planeSel == yzOdr) {
				return mvp.getXlen();
			} else if (planeSel == zxOdr) {
				return mvp.getYlen();
			}			
		}
		return 0;
	}
	
	@Override
	public int getStackImgPos() {
		// Position on the same axis as getStackImgCnt.
		if (ivp != null) {
			ViewportMpr mvp = (ViewportMpr)ivp;
			if (planeSel == xyOdr) {
				return mvp.getZpos();
			} else if (planeSel == yzOdr) {
				return mvp.getXpos();
			} else if (planeSel == zxOdr) {
				return mvp.getYpos();
			}			
		}
		return 0;
	}
	
	@Override
	public abstract int getStackAniSpeed();

	protected boolean bStackAniRun = false;

	protected void amClear() {
		// Each attached set is detached before the references are dropped, so no annotation nodes
		// stay in the plane panes.
		if (amXy != null)
			amXy.detach();
		if (amYz != null)
			amYz.detach();
		if (amZx != null)
			amZx.detach();
		amXy = null;
		amYz = null;
		amZx = null;
	}
	
	// reattaches the annotations of the current sections to the plane panes.
	@Override
	public void amReset()
	{
		// Clearing first detaches the sets of the previous sections before those for the current
		// sections are looked up.
		amClear();
		
		if (this.ivp != null) {
			// Needs vm and all three plane panes; with a plane hidden in full mode its pns entry
			// is null.
			int srn = ivp.getSrn();
			Pane pnxy = pns.get(xyOdr);
			Pane pnyz = pns.get(yzOdr);
			Pane pnzx = pns.get(zxOdr);

			ViewportMpr mvp = (ViewportMpr)ivp;
			int posz = mvp.getZpos(), posx = mvp.getXpos(), posy = mvp.getYpos();

			// Each set is looked up with the value from ivp.getSrn() and the section index of the
			// axis that plane steps through: XY by zpos, ZY by xpos, XZ by ypos.
			amXy = vm.findAm(srn, posz, ViewportMpr.MPRPLANE.XY);
			amYz = vm.findAm(srn, posx, ViewportMpr.MPRPLANE.ZY);
			amZx = vm.findAm(srn, posy, ViewportMpr.MPRPLANE.XZ);

			// Each set found is tied to its plane viewport and attached to that plane's pane at
			// the same index it was found with.
			if (amXy != null) {
				amXy.setViewport(mvp.getVpXy());
				amXy.attach(pnxy, posz);
			}
			if (amYz != null) {
				amYz.setViewport(mvp.getVpYz());
				amYz.attach(pnyz, posx);
			}
			if (amZx != null) {
				amZx.setViewport(mvp.getVpZx());
				amZx.attach(pnzx, posy);
			}
		}
	}

	protected void amClick(double x, double y) {
		// Only logs a warning.
		log.warn("LayoutCellMprBase.amClick(): This function is not implemented.");
	}
	
	protected void amDrag(double x, double y) {
		// Moves the selected annotation object, or extends the shape being pre-created, on the
		// selected plane; x and y are plane-local.
		if (ivp == null)
			return;

		ViewportMpr mvp = (ViewportMpr)ivp;
		
		Viewport vp = null;
		AnnMea am = null;
		if (planeSel == xyOdr) {
			vp = mvp.getVpXy();
			am = amXy;
		} else if (planeSel == yzOdr) {
			vp = mvp.getVpYz();
			am = amYz;
		} else if (planeSel == zxOdr) {
			vp = mvp.getVpZx();
			am = amZx;
		}
				
		// The scale is read from the viewport picked above, so planeSel must be one of the three
		// planes.
		double resampleScale = vtk3DUtil.getResampleScale(vp.getPixelSpacingX(), vp.getPixelSpacingY(), vp.getSliceThickness());
		double pixelSpacingScale = 1.0 / resampleScale;
		double ratio = 1.0;
		amDragging = true;
		
		// Pre-creation uses the point held inside the image; moving a selected object uses the raw
		// point.
		Pt limpt = posInSrcLim(vp, x, y);
		IAmObj amo = null;
		if (am != null) {
			amo = am.getSelectedAmObj();
		}
		
		// at dragging time, it should be moving.
		if (amo != null) {
			// The first drag call stores the start point; later calls store the straight-line
			// distance from it: start (100, 100) to (103, 104) gives 5.
			if (amDragStartX > 0.0 && amDragStartY > 0.0)
				amDragDist = Math.sqrt((y - amDragStartY) * (y - amDragStartY) + (x - amDragStartX) * (x - amDragStartX));
			else {
				amDragStartX = x;
				amDragStartY = y;
			}
			am.move(x, y);
		} else {
			// create obj, to make sure the obj can be refreshed to show.
			AmGlobal amg = AmGlobal.getInstance();
			// Without a selected object a drag only draws while a shape is being pre-created.
			if (amg.isDrawingPreCreateObj()) 
			{
				amg.preCreateObjDrawing(limpt.x, limpt.y, vp.getZoomRate(), pixelSpacingScale, ratio);
				amg.tempObjCreate(limpt.x, limpt.y);
			}
		}
	}

	protected void amMove(double x, double y)
	{
		if (ivp == null)
			return;
		
		Viewport vp = null;
		ViewportMpr mvp =(ViewportMpr)ivp;
		if (planeSel == xyOdr) {
			vp = mvp.getVpXy();
		} else if (planeSel == yzOdr) {
			vp = mvp.getVpYz();
		} else if (planeSel == zxOdr) {
			vp = mvp.getVpZx();
		}
		// The temporary shape follows the point held inside the image, or nothing happens without
		// a viewport.
		Pt limpt = posInSrcLim(vp, x, y);
		
		AmGlobal amg = AmGlobal.getInstance();
		amg.tempObjDrawing(limpt.x, limpt.y);
	}

	// finishes a drawn shape, or edits a selected text annotation clicked without dragging.
	protected void amUnclick() {
		// Ends a left-button gesture in annotation mode: finishes a dragged shape, clears an
		// undragged one, or opens text editing on a selected text that was clicked without moving.
		if (ivp != null) {
			ViewportMpr mvp =(ViewportMpr)ivp;
			AnnMea am = null;
			Viewport vp = null;
			int pos = 0;
			ViewportMpr.MPRPLANE pln = ViewportMpr.MPRPLANE.Undefined;
			if (planeSel == xyOdr) {
				vp = mvp.getVpXy();
				am = amXy;
				pos = mvp.getZpos();
				pln = ViewportMpr.MPRPLANE.XY;
			} else if (planeSel == yzOdr) {
				vp = mvp.getVpYz();
				am = amYz;
				pos = mvp.getXpos();
				pln = ViewportMpr.MPRPLANE.ZY;
			} else if (planeSel == zxOdr) {
				vp = mvp.getVpZx();
				am = amZx;
				pos = mvp.getYpos();
				pln = ViewportMpr.MPRPLANE.XZ;
			} else {
				return;
			}

			// Scale values used when the finished shape is converted.
			double resampleScale = vtk3DUtil.getResampleScale(vp.getPixelSpacingX(), vp.getPixelSpacingY(), vp.getSliceThickness());
			double pixelSpacingScale = 1.0 / resampleScale;
			double ratio = 1.0;
			
			AmGlobal amg = AmGlobal.getInstance();
			
			IAmObj amo = null;
			if (am != null) {
				amo = am.getSelectedAmObj();
			}

			// New shapes are made only when nothing is selected, so dragging a selected object
			// never creates one.
			if (amo == null) {	// only when no selection, create dragging obj.
				// create obj
				String wkl = vm.getWkl();
				String stdinstuid = vm.getSmo().getStdinstuid();
				Shape preShape = amg.getCurPreCreateObj();
				
				// A shape is finished only after a drag and only while pre-creation is active;
				// without a drag the temporary and pre-created objects are discarded.
				if(amDragging){
					if(amg.isDrawingPreCreateObj()){
						amo = amg.preCreateObjDrawEnd(pns.get(planeSel), vp.getZoomRate(), pixelSpacingScale, ratio, pos);

						// Arcs end drawing without being added to any annotation set.
						if(!(preShape instanceof Arc)){
							// When this section has no set yet, one is made for this plane and
							// section, registered through vm, and amReset reloads the plane
							// annotations before the object is added.
							if (am == null) {
								int srn = ivp.getSrn();
								am = new AnnMea(wkl, stdinstuid, srn, pos, pln);
								log.trace("LayoutCellMpr.amUnclick() am.getPln() = " + am.getPln());
								am.setViewport(vp);
								vm.addAm(am);
								amReset();
							}
							am.addAmObj(amo);
						}
					}
				} else {
					amg.tempObjClear();
					amg.preCreateObjClear();
				}
			} else if(amDragDist == 0.0){
				// edit the text annotation when clicked without moving
				AmGlobal.AM_SHAPE annShape = amg.getAmShape();
				// Only text objects with the text tool active are edited; if the object's text is
				// empty at this point it is deleted from the set.
				if(annShape.equals(AmGlobal.AM_SHAPE.TEXT) && amo instanceof AmText){
					editPosX = amDragStartX;
					editPosY = amDragStartY;
					amTextAreaEdit((AmText)amo);
					if(((AmText)amo).getText().isEmpty()){
						am.delAmObj(amo);
					}
				}
			}
			// The drag start and distance are reset after every release so the next gesture starts
			// fresh.
			amDragStartX = -1.0;
			amDragStartY = -1.0;
			amDragDist = 0.0;
		}
		// Cleared even when no viewport is set.
		amDragging = false;
	}
	
	// 新增文本框
	protected void amTextAreaClick(String s, double dx, double dy) {
		// 先判断文本框是否存在
		if (this.amTmpTxf == null) {
			// The field is reused if one already exists, and is only added and wired when it is
			// not yet a child of opn, so repeated calls do not stack listeners.
			this.amTmpTxf = new TextField(s);
			amTmpTxf.setId("amTextInput");
		}
		boolean bhas = false;
		for(Node node: opn.getChildren()){
			if(node.equals(this.amTmpTxf)){
				bhas =true;
				break;
			}
		}
		
		// get pos, viewport
	    if (ivp != null) {	    	
			ViewportMpr mvp = (ViewportMpr)ivp;			
			
			Viewport vp = null;
			int pos = -1;
			ViewportMpr.MPRPLANE pln = ViewportMpr.MPRPLANE.Undefined;
			if (planeSel == xyOdr) {
				vp = mvp.getVpXy();
				pos = mvp.getZpos();
				pln = ViewportMpr.MPRPLANE.XY;
			} else if (planeSel == yzOdr) {
				vp = mvp.getVpYz();
				pos = mvp.getXpos();
				pln = ViewportMpr.MPRPLANE.ZY;
			} else if (planeSel == zxOdr) {
				vp = mvp.getVpZx();
				pos = mvp.getYpos();
				pln = ViewportMpr.MPRPLANE.XZ;
			} else {
				return;
			}
			
			// Only the three planes accept text; the 3D slot returns before anything is added.
			if(vp != null && pos > -1 && pln != ViewportMpr.MPRPLANE.Undefined){
				AmGlobal amg = AmGlobal.getInstance();
				double z = vp.getZoomRate();
				
		      	if(!bhas){	
					// 默认放在最前面
					opn.getChildren().add(amTmpTxf);
					// Font follows the image height and current zoom, while dx and dy are kept for
					// the AmText and the field itself is placed at the last press position.
					amTmpTxf.setFont(amg.getAmFont(vp.getOrgH(), z));
					// position
					amtx_x = dx;
					amtx_y = dy;
					Pt pt = new Pt(mouseclickX, mouseclickY);
					amTmpTxf.setLayoutX(pt.x);
					amTmpTxf.setLayoutY(pt.y);
					
					// Focus is requested on a later FX pulse, after the field has joined the
					// scene.
					Platform.runLater(() -> amTmpTxf.requestFocus());
					
					amTmpTxf.setOnKeyPressed(new EventHandler<KeyEvent>() {
						@Override
						public void handle(KeyEvent ke) {
							// Enter commits and Escape discards. When the committed field is
							// removed and loses focus, the listener below runs again, but amTmpTxf
							// is then null, so an empty string comes back and no second text is
							// made.
							if (ke.getCode().equals(KeyCode.ENTER)) {
								amTextAreaClosenCreateAmText(z, true);
							// when Escape, close and doesn't add AMTEXT.
							} else if(ke.getCode().equals(KeyCode.ESCAPE)){
								amTextAreaClosenCreateAmText(z, false);
							}
						}
					});
					
					// 监听焦点
					amTmpTxf.focusedProperty().addListener(new ChangeListener<Boolean>() {
	
						@Override
						public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
								Boolean newValue) {
							// Losing focus commits, the same as Enter.
							if (newValue == false) {
								amTextAreaClosenCreateAmText(z, true);
							}
						}
					});
		      	}
			}
	    }
	}
	
	private void amTextAreaClosenCreateAmText(double zoomrate, Boolean createAmText){
		// Styling values are read from the global settings before the field is removed.
		AmGlobal amg = AmGlobal.getInstance();
		double txSizeRatio = amg.getAmTextSizeRatio();
		String fs = amg.getAmFontFamily();
		FontWeight fw = amg.getAmFontWeight();
		Color c = amg.getAmColor();
		
		String ss = "";
		// Always removes the field; a cancelled or empty input creates no annotation.
		ss = amTextAreaUnclick(ss);
		// a cancelled or empty input creates no text annotation.
		if(!ss.isEmpty() && createAmText){
			// get pos, viewport
		    if (ivp != null) {
				// Picks the set, viewport and section for the selected plane, as in amUnclick.
				ViewportMpr mvp = (ViewportMpr)ivp;			
				
				AnnMea am = null;
				Viewport vp = null;
				int pos = -1;
				ViewportMpr.MPRPLANE pln = ViewportMpr.MPRPLANE.Undefined;
				if (planeSel == xyOdr) {
					vp = mvp.getVpXy();
					am = amXy;
					pos = mvp.getZpos();
					pln = ViewportMpr.MPRPLANE.XY;
				} else if (planeSel == yzOdr) {
					vp = mvp.getVpYz();
					am = amYz;
					pos = mvp.getXpos();
					pln = ViewportMpr.MPRPLANE.ZY;
				} else if (planeSel == zxOdr) {
					vp = mvp.getVpZx();
					am = amZx;
					pos = mvp.getYpos();
					pln = ViewportMpr.MPRPLANE.XZ;
				} else {
					return;
				}
				
				if(vp != null && pos > -1 && pln != ViewportMpr.MPRPLANE.Undefined){
					// When this section has no set yet, one is made and registered first, and
					// amReset reloads the plane annotations.
					if (am == null)
					{
						String wkl = vm.getWkl();
						String stdinstuid = vm.getSmo().getStdinstuid();
						int srn = ivp.getSrn();
						am = new AnnMea(wkl, stdinstuid, srn, pos, pln);
						am.setViewport(vp);
						vm.addAm(am);
						amReset();
					}
					
					AmText amText = new AmText();
					// The text is attached to the selected plane's pane at amtx_x and amtx_y,
					// using the zoom captured when the field was opened.
					amText.attach(pns.get(planeSel), ss, amtx_x, amtx_y, zoomrate);
					amText.setFontFamily(fs);
					amText.setTextSizeRatio(txSizeRatio);
					amText.setFontWeight(fw);
					amText.setColor(c);
					am.addAmObj(amText);
				}
		    }
		}
	}
	private void amTextAreaEdit(AmText amTxtObj){
		// 先判断文本框是否存在
		if (this.amTmpTxf == null) {
			// When a field is made here it starts with the object's current text; an existing one
			// is reused with its own text.
			this.amTmpTxf = new TextField(amTxtObj.getText());
			amTmpTxf.setId("amTextInput");
		}
		
		boolean bhas = false;
		for(Node node: opn.getChildren()){
			if(node.equals(this.amTmpTxf)){
				bhas =true;
				break;
			}
		}
		
		// Only the three planes can be edited; the 3D slot returns before anything is shown.
		if(ivp != null){
			ViewportMpr mvp = (ViewportMpr)ivp;
				
			Viewport vp = null;
			if (planeSel == xyOdr) {
				vp = mvp.getVpXy();
				mvp.getZpos();
			} else if (planeSel == yzOdr) {
				vp = mvp.getVpYz();
				mvp.getXpos();
			} else if (planeSel == zxOdr) {
				vp = mvp.getVpZx();
				mvp.getYpos();
			} else {
				return;
			}
			
			if(vp != null){
				AmGlobal amg = AmGlobal.getInstance();
				double z = vp.getZoomRate();
				
			  	if(!bhas){	
					// 默认放在最前面
					opn.getChildren().add(amTmpTxf);
					amTmpTxf.setFont(amg.getAmFont(vp.getOrgH(), z));
					// position
					amtx_x = editPosX;
					// The edit point is converted with posVpDst2Ly before placing the field.
					amtx_y = editPosY;
					
					Pt pt = this.posVpDst2Ly(amtx_x, amtx_y);
					amTmpTxf.setLayoutX(pt.x);
					amTmpTxf.setLayoutY(pt.y);
					
					// Caret placement and focus wait for the next FX pulse, once the field is in
					// the scene.
					Platform.runLater(() -> {
						amTmpTxf.positionCaret(amTmpTxf.getText().length());
						amTmpTxf.requestFocus();
					});
					
					amTmpTxf.setOnKeyPressed(new EventHandler<KeyEvent>() {
						@Override
						public void handle(KeyEvent ke) {
							// Enter writes the field's text into the object.
							if (ke.getCode().equals(KeyCode.ENTER)) {
								amTxtObj.setText(amTextAreaUnclick(amTxtObj.getText()));
							// when Escape, close and keep the text unchanged.
							} else if(ke.getCode().equals(KeyCode.ESCAPE)){
								// Escape throws the returned text away; the following focus loss
								// finds amTmpTxf null, so amTextAreaUnclick hands back the
								// object's own text and setText leaves it unchanged.
								amTextAreaUnclick("");
							}
						}
					});
					
					// 监听焦点
					amTmpTxf.focusedProperty().addListener(new ChangeListener<Boolean>() {
	
						@Override
						public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
								Boolean newValue) {
							if (newValue == false) {
								amTxtObj.setText(amTextAreaUnclick(amTxtObj.getText()));
							}
						}
					});
			  	}
			}
		}
	}
	
	// removes the text field and returns its text, or original when there is none.
	protected String amTextAreaUnclick(String original){
		// With no field open the given text is returned as is, which the edit path relies on to
		// keep text unchanged.
		String s = original;
		
		if(amTmpTxf != null){
			s = amTmpTxf.getText();

			// The loop stops right after removing the field, so the iterator is not advanced over
			// the changed list.
			for(Node node: opn.getChildren()){
				if(node.equals(this.amTmpTxf)){
					opn.getChildren().remove(this.amTmpTxf);
					break;
				}
			}
		}
		
		// Cleared in every case, marking that no edit is open.
		amTmpTxf = null;
		return s;
	}
	
	protected abstract void updateSegEdit();
	
	@Override
	public abstract void detach();

	@Override
	public abstract void createContextMenu();
	
	protected LayoutCellCaption updateCaptionLocation(int nOrder, Rc rc)
	{
		// Creates a caption when the list has no entry for nOrder yet, then sets layout and size
		// in both cases. A new caption is appended, so slots must be passed in ascending order
		// without gaps, which holds while dddOdr is the last slot.
		final double CAPTION_HEIGHT = LayoutCellCaption.getCaptionHeight();

		if (captions.size() <= nOrder)
		{
			LayoutCellCaption caption = new LayoutCellCaption();
			registerLayoutCellCaptionEvents(nOrder, caption);
			caption.setLayoutX(rc.x);
			caption.setLayoutY(rc.y);
			caption.setPrefWidth(rc.w);
			caption.setMinHeight(CAPTION_HEIGHT);
			caption.setPrefHeight(CAPTION_HEIGHT);
			caption.setMaxHeight(CAPTION_HEIGHT);
			captions.add(caption);
		}
		
		LayoutCellCaption caption = captions.get(nOrder);
		if (caption != null)
		{
			caption.setLayoutX(rc.x);
			caption.setLayoutY(rc.y);
			caption.setPrefWidth(rc.w);
			caption.setMinHeight(CAPTION_HEIGHT);
			caption.setPrefHeight(CAPTION_HEIGHT);
			caption.setMaxHeight(CAPTION_HEIGHT);
		}

		return caption;
	}

	protected void registerLayoutCellCaptionEvents(int nOrder, LayoutCellCaption caption)
	{
		// Captions in this cell hide their cell-check and sync controls.
		caption.setCellCheckVisible(false);
		caption.setSyncVisible(false);
		// The first, last and play/pause buttons are forwarded to vm with this cell; play/pause
		// checks the animation flag to choose between pausing and running.
		caption.getFirstBtn().setOnAction(e-> {
			if (vm != null)
				vm.stackAniFirst(this);
		});
		caption.getLastBtn().setOnAction(e-> {
			if (vm != null)
				vm.stackAniLast(this);
		});
		caption.getPlayPauseBtn().setOnAction(e-> {
			if (vm != null) {
				if (isStackAniRun()) {
					vm.stackAniPause();
				} else {
					vm.stackAniRun(this);
				}
			}
		});		
		
		caption.getStackSlider().valueProperty().addListener(e-> {
			// only react while the user changes the slider
			if (!caption.getStackSlider().valueChangingProperty().get())
				return;
			// The slider value is divided by its span: range 0 to 79 with value 40 gives about
			// 0.506, passed on through vm with this slot.
			double percent = caption.getStackSlider().getValue() / (caption.getStackSlider().getMax() - caption.getStackSlider().getMin());
			if (vm != null) {
				log.trace("slider percent ={}", percent);
				vm.stackPos(this, percent, nOrder);
				// The redraw is run directly with all image flags set, not scheduled through draw.
				onDraw(true, true, true, true);
			}
			// Resetting valueChanging after each handled change means later changes are acted on
			// only when the slider reports valueChanging true again.
			caption.getStackSlider().setValueChanging(false);
		});
	}
	
	@Override
	public abstract void onResize(double w, double h);
	
	// rebuilds the plane views for the new cell type
	public void chageMprCellType(MPRCELL_TYPE celltype) {
		// No work when the type is unchanged. detach must leave ivs, listApn, pns and captions
		// empty, since the rebuild below appends in slot order.
		if (cellType.equals(celltype))
			return;

		final double CAPTION_HEIGHT = LayoutCellCaption.getCaptionHeight();
		cellType = celltype;
		detach();

		// The cell size is taken from sizepn, which tracked the pane, rather than from the area
		// given to attach.
		double x = sizepn.getLayoutX();
		double y = sizepn.getLayoutY();
		double w = sizepn.getWidth();
		double h = sizepn.getHeight();
		dstRc.resize(x, y, w, h);
		sizepn.setLayoutX(x);
		sizepn.setLayoutY(y);
		// Areas are regenerated for the new type with the constructor's alignment.
		planeRcs = genRcs(cellType, dstRc.x, dstRc.y, dstRc.w, dstRc.h, cellAlignRight);

		for (int i = 0; i < planeRcs.size(); i++) {
			Rc rc = planeRcs.get(i);
			if (i == dddOdr)
				continue;

			// In full mode only the selected plane gets nodes; the others get null entries so list
			// index and slot stay aligned.
			if (cellType == MPRCELL_TYPE.MPR_FULL && getPlaneSel() != i) {
				// only the selected plane is shown in full mode
				ivs.add(null);
				listApn.add(null);
				pns.add(null);
				captions.add(null);
			} else {
				final ImageView iv = new ImageView();
				final AnchorPane apn = new AnchorPane();
				final Pane pn = new Pane();
				ivs.add(iv);
				listApn.add(apn);
				pns.add(pn);
				opn.getChildren().add(iv);
				opn.getChildren().add(apn);
				opn.getChildren().add(pn);
				// Image, overlay and annotation panes start below the caption band: area (200, 0,
				// 600, 450) with caption height 24 gives panes at (200, 24) sized 600 by 426.
				iv.setLayoutX(rc.x);
				iv.setLayoutY(rc.y + CAPTION_HEIGHT);
				iv.setFitWidth(rc.w);
				iv.setFitHeight(rc.h - CAPTION_HEIGHT);
				apn.setLayoutX(rc.x);
				apn.setLayoutY(rc.y + CAPTION_HEIGHT);
				apn.setPrefWidth(rc.w);
				apn.setPrefHeight(rc.h - CAPTION_HEIGHT);
				pn.setLayoutX(rc.x);
				pn.setLayoutY(rc.y + CAPTION_HEIGHT);
				pn.setPrefWidth(rc.w);
				pn.setPrefHeight(rc.h - CAPTION_HEIGHT);
				// The annotation pane is clipped to its own size so annotations do not spill into
				// neighbouring planes.
				pn.setClip(new Rectangle(0.0, 0.0, rc.w, rc.h - CAPTION_HEIGHT));

				LayoutCellCaption caption = updateCaptionLocation(i, rc);
				opn.getChildren().add(caption);
				if (!caption.isSetEventFilter())
				{
					// forward mouse events over the caption to the caption itself
					opn.addEventFilter(MouseEvent.ANY, e-> {
						if (e.getTarget() != caption && ((Bounds)caption.boundsInParentProperty().get()).contains(e.getX(), e.getY())) {
							MouseEvent event = e.copyFor(e.getSource(), caption);
							caption.fireEvent(event);
							e.consume();
						}
					});
					caption.setEventFilter(true);
				}
			}
		}

		// gridApn is added again after the plane nodes so it stays on top, and its redraw callback
		// is registered again.
		opn.getChildren().add(gridApn);
		LayoutCellMprBase lc = this;
		gridApn.react(new MyFxAnchorPane.IAnchorPaneReact() {			
			@Override
			public void onDraw(List<Node> listNode, double cw, double ch) {
				lc.onDraw(bImgUpdate[0], bImgUpdate[1], bImgUpdate[2], bImgUpdate[3]);
			}
		});
		gridApn.setLayoutX(x);
		gridApn.setLayoutY(y);
		gridApn.setPrefWidth(w);
		gridApn.setPrefHeight(h);
		// Reconnects the plane viewports to the new ImageViews and reloads their images before the
		// size refresh and the redraw.
		setIvp(ivp, true);
		pnRszTracker.refresh();
		draw(true);
	}
	
	protected boolean onMouseLbDnOverlayControl(Pt pt) {
		// handle the click event to MPR overlaycontrol
		Rc firstbt = new Rc(10.0, 18.0, 20.0, 28.0);
		// Three fixed areas checked with ptInRc in order: first, play/pause, last; they do not
		// depend on the plane size, and true is returned when one is hit.
		Rc runbt = new Rc(30.0, 18.0, 20.0, 28.0);
		Rc lastbt = new Rc(50.0, 18.0, 20.0, 28.0);
		if (firstbt.ptInRc(pt.x, pt.y)) {
			vm.stackAniFirst(this);
			return true;
		} else if (runbt.ptInRc(pt.x, pt.y)) {
			if (bStackAniRun) {
				vm.stackAniPause();
			} else {
				vm.stackAniRun(this);				
			}
			return true;
		} else if (lastbt.ptInRc(pt.x, pt.y)) {
			vm.stackAniLast(this);
			return true;
		}
		return false;
	}
	
	protected Pair<AnnMea, IAmObj> getSelectedAmObj() {
		// Looks the set up through vm for the selected plane's current section instead of using
		// amXy, amYz or amZx; returns null when there is no viewport, the 3D slot is selected, no
		// set exists, or nothing is selected.
		if (ivp != null) {
			ViewportMpr mvp = (ViewportMpr)ivp;
			
			int srn = ivp.getSrn();
			int pos = -1;
			ViewportMpr.MPRPLANE pln = ViewportMpr.MPRPLANE.Undefined;
			if (planeSel == xyOdr) {
				pos = mvp.getZpos();
				pln = ViewportMpr.MPRPLANE.XY;
			} else if (planeSel == yzOdr) {
				pos = mvp.getXpos();
				pln = ViewportMpr.MPRPLANE.ZY;
			} else if (planeSel == zxOdr) {
				pos = mvp.getYpos();
				pln = ViewportMpr.MPRPLANE.XZ;
			}
			 
			if (pos > -1 && pln != ViewportMpr.MPRPLANE.Undefined) {
				AnnMea am = vm.findAm(srn, pos, pln);
				if (am != null) {
					IAmObj amo = am.getSelectedAmObj();
					if (amo != null)
						return new Pair<AnnMea, IAmObj>(am, amo);
				}
			}
		}
		return null;	
	}
}
