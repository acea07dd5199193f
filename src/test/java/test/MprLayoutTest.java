/*
 * Runs an MPR quad cell on a JavaFX stage over a synthetic volume of 8 slices and checks what the
 * screen and a capture show. MprView is a view model that holds one cell and one viewport and
 * reports them as current. MprCell lays its planes out in rectangles and sends zoom and pan to the
 * viewport of the selected plane. The test builds the study, attaches the cell, and creates a
 * ViewportMpr from the cell's plane rectangles before binding the two. It then checks image sizes,
 * pixel levels, section line colours and captions, scrolls to the next slice, and captures a plane
 * with an annotation, the ruler and the overlay. UI steps are wrapped in Synth.fx, and
 * Synth.settle is called after each step that changes the view.
 */
package test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Labeled;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Line;
import javafx.stage.Stage;

import elbelor.ams.AmRect;
import elbelor.ams.AnnMea;
import elbelor.cmn.Enums;
import elbelor.cmn.Viewport;
import elbelor.geom.Pt;
import elbelor.geom.Rc;
import elbelor.vm.IBaseLayoutCell;
import elbelor.vm.IFinalViewport;
import elbelor.vm.LayoutCellCaption;
import elbelor.vm.LayoutCellMprBase;
import elbelor.vm.LayoutViewModelBase;
import elbelor.vm.SeriesImageModel;
import elbelor.vm.StudyModel;
import elbelor.vm.ViewportMpr;

import org.junit.jupiter.api.Test;

import vtk.vtkNativeLibrary;

/** V3: an MPR cell in a pane, driven by its view model. */
class MprLayoutTest {

	/** the view model of a viewer with one MPR cell, as the mView program subclasses it */
	static class MprView extends LayoutViewModelBase {
		/**
		 * Builds the view model on the given pane and study through setupMprView, with no parent
		 * argument.
		 */
		MprView(AnchorPane apn, StudyModel smo) {
			super(null);
			setupMprView(apn, smo, "test");
		}

		/**
		 * Adds the cell and viewport before attach, because getLcCur and getIvpCur read index 0 of
		 * these lists.
		 */
		void show(IBaseLayoutCell lc, IFinalViewport ivp) {
			lcs.add(lc);
			ivps.add(ivp);
			attach();
		}

		@Override
		public AnnMea findAm(int srn, int iin, ViewportMpr.MPRPLANE plane) {
			// Returns the first annotation whose srn, iin and plane all match, or null when there
			// is none.
			return ams.stream().filter(am -> am.getSrn() == srn && am.getIin() == iin && am.getPln() == plane).findFirst().orElse(null);
		}

		@Override
		public IBaseLayoutCell getLcCur() {
			// The current cell is always the first one added, or null while none is shown.
			return lcs.isEmpty() ? null : lcs.get(0);
		}

		@Override
		public IFinalViewport getIvpCur() {
			return ivps.isEmpty() ? null : ivps.get(0);
		}
	}

	/** the MPR cell: planes laid out in their rectangles, the selected plane's viewport takes zoom and pan */
	static class MprCell extends LayoutCellMprBase {
		MprCell(LayoutViewModelBase vm) {
			super(vm, 0, MPRCELL_TYPE.MPR_QUAD, false);
		}

		@Override
		public void resizeRelocate(double x, double y, double w, double h) {
			// Every plane's image view, list pane and pane starts CH below its rectangle's top and
			// is CH shorter, leaving room for the caption; a rectangle at y 0 and 400 high with CH
			// 20 gives a view at y 20 that is 380 high.
			final double CH = LayoutCellCaption.getCaptionHeight();
			dstRc = new Rc(x, y, w, h);
			// Plane rectangles are recomputed on each resize, and index i of ivs, listApn, pns and
			// captions refers to planeRcs.get(i), so planeRcs needs an entry for every image view.
			planeRcs = genRcs(cellType, x, y, w, h, cellAlignRight);
			sizepn.resizeRelocate(x, y, w, h);
			gridApn.relocate(x, y);
			gridApn.setPrefSize(w, h);
			for (int i = 0; i < ivs.size(); i++) {
				Rc rc = planeRcs.get(i);
				ivs.get(i).relocate(rc.x, rc.y + CH);
				ivs.get(i).setFitWidth(rc.w);
				ivs.get(i).setFitHeight(rc.h - CH);
				listApn.get(i).relocate(rc.x, rc.y + CH);
				listApn.get(i).setPrefSize(rc.w, rc.h - CH);
				pns.get(i).relocate(rc.x, rc.y + CH);
				pns.get(i).setPrefSize(rc.w, rc.h - CH);
				updateCaptionLocation(i, rc);
			}
			// Layout ends with draw(true), while the zoom and pan methods below redraw with
			// draw(false).
			draw(true);
		}

		@Override
		protected Pt setCurPlane(double x, double y) {
			// A negative plane number (outside every plane) or the dddOdr plane returns null and
			// leaves planeSel as it was; otherwise the plane is selected and the point is changed
			// to that plane's viewport coordinates.
			int n = pos2PlaneNo(x, y);
			if (n < 0 || n == dddOdr)
				return null;
			planeSel = n;
			return posLy2VpDst(n, x, y);
		}

		/**
		 * Left button down only selects a plane, and the other button and drag handlers do
		 * nothing.
		 */
		@Override public void onMouseLbDn(MouseEvent e) { setCurPlane(e.getX(), e.getY()); }
		@Override public void onMouseLbUp(MouseEvent e) {}
		@Override public void onMouseRbUp(MouseEvent e) {}
		@Override public void onMouseMbUp(MouseEvent e) {}
		@Override public void onMouseLbDragged(MouseEvent e) {}
		@Override public void click(double x, double y) { getVp().click(x, y); }
		/**
		 * Each change goes to the viewport from getVp() and is followed by a redraw; setPanX and
		 * setPanY keep the other pan coordinate.
		 */
		@Override public void pan(double x, double y) { getVp().pan(x, y); draw(false); }
		@Override public void zoom(double d) { getVp().zoom(d); draw(false); }
		@Override public void setZoomRate(double z) { getVp().setZoomRate(z); draw(false); }
		@Override public void setZoomRate(double z, double x, double y) { getVp().setZoomRate(z, x, y); draw(false); }
		@Override public double getZoomRate() { return getVp().getZoomRate(); }
		@Override public void setPan(double x, double y) { getVp().setPan(x, y); draw(false); }
		@Override public void setPanX(double x) { setPan(x, getVp().getPanY()); }
		@Override public void setPanY(double y) { setPan(getVp().getPanX(), y); }
		@Override public void fitCur() { getVp().fit(false); draw(false); }
		@Override public int getStackAniSpeed() { return 100; }
		@Override protected void updateSegEdit() {}
		@Override public void createContextMenu() {}
		@Override public void onResize(double w, double h) {}
		@Override public LayoutCellCaption getCaption() { return captions.get(planeSel); }

		@Override
		public void detach() {
			// Removes from opn each node group the cell put there, then empties the image view,
			// list pane and pane lists.
			opn.getChildren().removeAll(ivs);
			opn.getChildren().removeAll(listApn);
			opn.getChildren().removeAll(pns);
			opn.getChildren().removeAll(captions);
			opn.getChildren().removeAll(gridApn, sizepn);
			ivs.clear();
			listApn.clear();
			pns.clear();
		}
	}

	/**
	 * A set of the stroke paints of the pane's direct Line children, so the checks test which
	 * colours are present, not how many lines use them.
	 */
	static Set<Paint> strokes(AnchorPane apn) {
		return apn.getChildren().stream().filter(n -> n instanceof Line).map(n -> ((Line) n).getStroke()).collect(Collectors.toSet());
	}

	/**
	 * Depth-first walk that collects the text of every Labeled node whose text is not null,
	 * recursing into each Parent's children.
	 */
	static List<String> texts(Node node, List<String> found) {
		if (node instanceof Labeled && ((Labeled) node).getText() != null)
			found.add(((Labeled) node).getText());
		if (node instanceof Parent)
			((Parent) node).getChildrenUnmodifiable().forEach(n -> texts(n, found));
		return found;
	}

	/** pixels of the capture in the area whose r, g, b pass the test */
	static int count(BufferedImage bi, int x0, int y0, int x1, int y1, RGB test) {
		// Counts pixels over the half-open area x0..x1-1, y0..y1-1; a pixel 0xFFC83232 splits into
		// r 200, g 50, b 50 for the test.
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++) {
				int p = bi.getRGB(x, y);
				if (test.is(p >> 16 & 0xff, p >> 8 & 0xff, p & 0xff))
					n++;
			}
		return n;
	}

	interface RGB {
		boolean is(int r, int g, int b);
	}

	@Test
	void cellShowsPlanesScrollsAndCaptures() throws Exception {
		Synth.startFx();
		// The VTK native libraries must load before ViewportMpr can build its volume.
		assertTrue(vtkNativeLibrary.LoadAllNativeLibraries());
		// series 1: 8 slices of 128x128 at 1 mm, each of one gray level (30, 40, ... 100)
		StudyModel smo = new StudyModel();
		// Slice z is filled with gray level 30 + 10z (30 for the first, 100 for the eighth), and
		// its tags (0028,0030) pixel spacing and (0018,0050) slice thickness are both 1 mm.
		for (int z = 0; z < 8; z++) {
			final int level = 30 + 10 * z;
			SeriesImageModel si = new SeriesImageModel("1.2", "1.2.1", "1.2.1." + z, 1, z + 1, Enums.MGViewPosition.Undefined, null);
			si.setDcmImg(Synth.gray(128, 128, (x, y) -> level), Synth.dataSet(0x00280030, "1\\1", 0x00180050, "1"), null);
			smo.getSis().add(si);
		}

		AnchorPane root = new AnchorPane();
		MprView vm = new MprView(root, smo);
		MprCell cell = new MprCell(vm);
		// The 800x800 stage is shown and the cell attached over all of it on the FX thread.
		Synth.fx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(root, 800, 800));
			stage.show();
			return cell.attach(root, 0, 0, 800, 800);
		});
		List<Rc> rcs = cell.getPlaneRcs();
		// The plane rectangles are passed in XY, YZ, ZX order so each plane's viewport gets its
		// own screen area.
		ViewportMpr mvp = new ViewportMpr(smo, 0, 1, rcs.get(cell.getPlaneOrderXy()), rcs.get(cell.getPlaneOrderYz()), rcs.get(cell.getPlaneOrderZx()));
		// The volume is set up from the centre slice's dataset, then built.
		mvp.updateFromDS(smo.getSis().getCenterDs());
		mvp.createMpr(null);
		Synth.fx(() -> {
			// Registers the cell and viewport as current, binds the viewport to the cell, and puts
			// the section cross at x 64, y 64, slice position 3.
			vm.show(cell, mvp);
			cell.setIvp(mvp, true);
			cell.setSectionPos(64, 64, 3);
			return null;
		});
		Synth.settle();

		int xy = cell.getPlaneOrderXy(), zy = cell.getPlaneOrderYz(), xz = cell.getPlaneOrderZx();
		// With 8 slices 1 mm apart, the sections are 8 wide or 8 high; at z position 3, counting
		// from the last slice (level 100), XY shows the slice of level 70.
		assertEquals("128x128 8x128 128x8", Synth.fx(() -> size(cell.getIv(xy)) + " " + size(cell.getIv(zy)) + " " + size(cell.getIv(xz))));
		// the XY plane shows slice 5 of 8 (the volume runs from the last slice up), crossed by the ZY and XZ sections
		assertEquals(70, Synth.fx(() -> cell.getIv(xy).getImage().getPixelReader().getArgb(60, 60) & 0xff));
		// Each section is drawn in the other two planes as a line of its own colour, and medium
		// sea green on XY is the ruler.
		assertTrue(Synth.fx(() -> strokes(cell.getApn(xy))).containsAll(Set.of(Color.CYAN, Color.MAGENTA, Color.MEDIUMSEAGREEN)), "section lines and ruler on XY");
		assertTrue(Synth.fx(() -> strokes(cell.getApn(zy))).containsAll(Set.of(Color.YELLOW, Color.MAGENTA)), "section lines on ZY");
		assertTrue(Synth.fx(() -> strokes(cell.getApn(xz))).containsAll(Set.of(Color.YELLOW, Color.CYAN)), "section lines on XZ");
		List<String> captions = Synth.fx(() -> texts(root, new ArrayList<>()));
		assertTrue(captions.containsAll(List.of("Axial(XY)", "(z: 3/8)", "Sagittal(YZ)", "(x: 64/128)", "Coronal(ZX)", "(y: 64/128)")), captions.toString());

		// the wheel turned towards the user over the XY plane shows the next slice
		Synth.fx(() -> {
			// A scroll event at scene point 200,200 (inside the XY plane) with vertical delta -40.
			Event.fireEvent(root, new ScrollEvent(ScrollEvent.SCROLL, 200, 200, 200, 200, false, false, false, false, false, false, 0, -40, 0, -40,
					ScrollEvent.HorizontalTextScrollUnits.NONE, 0, ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null));
			return null;
		});
		Synth.settle();
		assertEquals(4, mvp.getZpos());
		// Position 4 counted from the last slice is the fourth slice, level 30 + 10 * 3 = 60.
		assertEquals(60, Synth.fx(() -> cell.getIv(xy).getImage().getPixelReader().getArgb(60, 60) & 0xff));
		assertTrue(Synth.fx(() -> texts(root, new ArrayList<>())).contains("(z: 4/8)"));

		// a rectangle drawn over source pixels 20..60 of the plane shown (kept the way a 2D cell keeps it), then the capture
		Viewport vp = vm.getVpCur();
		BufferedImage bi = Synth.fx(() -> {
			// src2dst turns source pixels 20 and 60 into screen coordinates, so the rectangle
			// covers source 20..60 at any zoom.
			Pt d1 = vp.src2dst(20, 20, 0), d2 = vp.src2dst(60, 60, 0);
			AmRect rect = new AmRect();
			rect.setColor(Color.RED);
			rect.attach(cell.getPn(xy), d1.x, d1.y, d2.x - d1.x, d2.y - d1.y);
			// The annotation is keyed by this viewport's srn and iin with an Undefined plane,
			// registered with the view model, attached to the XY pane, and then given the
			// rectangle.
			AnnMea am = new AnnMea("test", "1.2", vp.getSrn(), vp.getIin(), ViewportMpr.MPRPLANE.Undefined);
			am.setViewport(vp);
			vm.addAm(am);
			am.attach(cell.getPn(xy), vp.getImn());
			am.addAmObj(rect);
			// The capture includes annotation, overlay and ruler, and comes back at source size,
			// 128x128.
			return vm.capture(EnumSet.of(Enums.CaptureInclude.annotation, Enums.CaptureInclude.overlay, Enums.CaptureInclude.ruler), vp);
		});
		assertEquals(128, bi.getWidth());
		assertEquals(128, bi.getHeight());
		// A strip around source row 20 where red must exceed green and blue by more than 60 in
		// over 20 of its 60 pixels.
		assertTrue(count(bi, 30, 19, 50, 22, (r, g, b) -> r - Math.max(g, b) > 60) > 20, "rectangle top edge");
		assertTrue(count(bi, 13, 50, 18, 78, (r, g, b) -> g - r > 40 && g - b > 20) > 20, "vertical ruler");
		// The slice is gray level 60, so pixels above 200 in every channel come from drawn text.
		assertTrue(count(bi, 0, 0, 128, 128, (r, g, b) -> Math.min(r, Math.min(g, b)) > 200) > 20, "overlay text");
	}

	static String size(ImageView iv) {
		return (int) iv.getImage().getWidth() + "x" + (int) iv.getImage().getHeight();
	}
}
