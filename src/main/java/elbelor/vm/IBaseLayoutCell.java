/*
 * Declares what a layout display cell must support: attaching to and detaching from a parent Pane
 * at a given rectangle, holding and releasing an IFinalViewport, drawing and resizing, handling
 * mouse, wheel and key input, and changing its view through pan, zoom, rotation, image stepping
 * and stack animation. The constants are shared scale factors and a 3D gap value available to
 * every implementation.
 */
package elbelor.vm;

import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;

import elbelor.cmn.Viewport;
import elbelor.geom.Rc;

public interface IBaseLayoutCell {
	/**
	 * Interface fields are implicitly public, static and final, so each implementing cell reads
	 * these same values and none can change them.
	 */
	static final double ZOOM_SENSITIVITY = 0.005;
	static final double ZOOM_WHEEL_SENSITIVITY = 0.0025;
	static final double BRIGHTNESS_CONTRAST_SENSITIVITY = 0.00125;
	static final double GAP_3D = 5;

	Rc getDrc();
	int getLcn();
	void setAlign(boolean align);
	boolean getAlign(boolean align);
	LayoutCellCaption getCaption();
	boolean attach(Pane parent, double x, double y, double w, double h);
	void detach();
	void createContextMenu();

	void setIvp(IFinalViewport ivp, boolean fit);
	IFinalViewport getIvp();
	void delIvp();
	Viewport getVp();
	void release();
	void clearEffect();
	void clearImage();

	void amReset();
	void draw(boolean force);
	void onDraw(Node layoutNode, boolean visible);
	void resizeRelocate(double x, double y, double w, double h);
	void onResize(double w, double h);

	void onMouseLbDn(MouseEvent e);
	void onMouseMbDn(MouseEvent e);
	void onMouseRbDn(MouseEvent e);
	void onMouseLbUp(MouseEvent e);
	void onMouseMbUp(MouseEvent e);
	void onMouseRbUp(MouseEvent e);
	void onMouseLbDragged(MouseEvent e);
	void onMouseMbDragged(MouseEvent e);
	void onMouseRbDragged(MouseEvent e);
	void onMouseMove(MouseEvent e);
	void onMouseDblClick(MouseEvent e);
	boolean onMouseWheel(ScrollEvent e);
	boolean onKeyDn(KeyEvent e);

	void click(double cx, double cy);
	void pan(double dx, double dy);
	void zoom(double movedPixels);
	void rotateCW();
	void rotateCCW();

	void setZoomRate(double zr);
	/**
	 * Overload that also takes a point (cx, cy) alongside the new zoom rate, unlike the
	 * single-argument form above.
	 */
	void setZoomRate(double zr, double cx, double cy);
	double getZoomRate();
	void setPan(double panX, double panY);
	double getPanX();
	double getPanY();
	void setPanX(double panX);
	void setPanY(double panY);
	void fitCur();
	void first();
	void last();
	Boolean prev();
	Boolean next();
	/**
	 * Takes a ratio and a maximum image index instead of an absolute position; the boxed Boolean
	 * return type allows a null result as well as true or false.
	 */
	Boolean pos(double ratio, int maxImgIndex);

	boolean isSyncCell();
	void setSyncCell(boolean sync);
	int getStackAniSpeed();
	boolean isStackAniRun();
	void stackAniRun();
	void stackAniPause();
	int getStackImgCnt();
	int getStackImgPos();
}
