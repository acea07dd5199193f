/*
 * Shows a VTK pane in a JavaFX stage, holding a translucent box with a red sphere inside and an
 * orientation marker. It checks the rendered pixels, picking by mouse clicks, camera placement and
 * key forwarding. It also checks the vtk3DUtil conversions and the STL ruled surface. Rendered
 * output is read back with capture and counted by colour. Mouse and key events go to the pane's
 * ImageView, and camera calls run on the Swing event thread through invokeAndWait.
 */
package test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import javax.swing.SwingUtilities;

import elbelor.cmn.Enums;
import elbelor.geom.Pt;
import elbelor.vtk.MyFxVtkNaviMarker;
import elbelor.vtk.MyFxVtkPane;
import elbelor.vtk.vtk3DUtil;

import org.junit.jupiter.api.Test;

import vtk.vtkActor;
import vtk.vtkCubeSource;
import vtk.vtkImageData;
import vtk.vtkPolyDataAlgorithm;
import vtk.vtkPolyDataMapper;
import vtk.vtkSphereSource;

/** V4: the 3D pane, the orientation marker and the VTK helpers. */
class Vtk3dTest {

	/**
	 * The mapper takes the source's output port, so the actor draws whatever the source produces.
	 */
	static vtkActor actor(vtkPolyDataAlgorithm source) {
		vtkPolyDataMapper mapper = new vtkPolyDataMapper();
		mapper.SetInputConnection(source.GetOutputPort());
		vtkActor actor = new vtkActor();
		actor.SetMapper(mapper);
		return actor;
	}

	static void click(ImageView iv, double x, double y) {
		// Press, release and click are fired at one point, with x and y used as both local and
		// screen coordinates.
		for (EventType<MouseEvent> t : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED))
			Event.fireEvent(iv, new MouseEvent(t, x, y, x, y, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, true, null));
	}

	/** pixels of the rendered view in the area, of a colour near (r, g, b) */
	static int count(BufferedImage bi, int x0, int y0, int x1, int y1, int r, int g, int b) {
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++) {
				int c = bi.getRGB(x, y);
				// A pixel counts when the summed channel differences are under 120. Against 230,
				// 50, 50, a pixel of 240, 20, 20 differs by 10+30+30 = 70 and counts, while 255,
				// 0, 0 differs by 125 and does not.
				if (Math.abs((c >> 16 & 0xff) - r) + Math.abs((c >> 8 & 0xff) - g) + Math.abs((c & 0xff) - b) < 120)
					n++;
			}
		return n;
	}

	@Test
	void paneMarkerAndUtilities() throws Exception {
		Synth.startFx();
		MyFxVtkPane pane = Synth.fx(() -> {
			MyFxVtkPane p = new MyFxVtkPane();
			Stage stage = new Stage();
			stage.setScene(new Scene(p, 1080, 720));
			stage.show();
			return p;
		});
		// a translucent box (the main actor) around a red ball that can be picked
		vtkCubeSource box = new vtkCubeSource();
		box.SetXLength(40);
		box.SetYLength(30);
		box.SetZLength(20);
		vtkActor body = actor(box);
		body.GetProperty().SetOpacity(0.3);
		vtkSphereSource ball = new vtkSphereSource();
		ball.SetRadius(5);
		vtkActor red = actor(ball);
		red.GetProperty().SetColor(1, 0, 0);
		// The box is added as the main actor and the ball as an ordinary actor; the clicks below
		// expect only the ball to be picked.
		pane.addMainActor(body);
		pane.addActor(red);

		MyFxVtkNaviMarker marker = new MyFxVtkNaviMarker();
		marker.updateType(Enums.MGViewPosition.LCC);
		// The marker frame of 40 by 30 by 20 matches the box, and the position (20, 15, 10) is its
		// centre.
		marker.updateMaxFrames(40, 30, 20);
		marker.updatePos(20, 15, 10);
		assertTrue(marker.isValid());
		marker.attach(pane.getCanvas3D().getRenderWindowInteractor());

		ImageView iv = Synth.fx(() -> (ImageView) pane.getChildren().get(1));
		// Records for each image change whether it ran on the FX thread; the list is copy-on-write
		// so that changes coming from any thread can be added.
		List<Boolean> setOnFx = new CopyOnWriteArrayList<>();
		Synth.fx(() -> { iv.imageProperty().addListener((o, a, b) -> setOnFx.add(Platform.isFxApplicationThread())); return null; });
		Synth.fx(() -> { pane.renderStart(); return null; });
		// Polls up to 100 times at 100 ms for the first rendered frame.
		for (int i = 0; i < 100 && Synth.fx(() -> iv.getImage()) == null; i++)
			Thread.sleep(100);
		Image shown = Synth.fx(() -> iv.getImage());
		assertNotNull(shown, "rendered into the image view");
		assertEquals(1080, shown.getWidth());
		BufferedImage view = Synth.fx(() -> pane.capture());
		// The 80 by 80 area around the centre (540, 360) must hold over 3000 reddish pixels out of
		// its 6400.
		assertTrue(count(view, 500, 320, 580, 400, 230, 50, 50) > 3000, "red ball in the middle");
		// the marker in the lower left corner: its cyan, magenta and yellow section planes
		assertTrue(count(view, 0, 540, 270, 720, 0, 255, 255) > 0, "cyan plane");
		assertTrue(count(view, 0, 540, 270, 720, 255, 255, 0) > 0, "yellow plane");

		// a click on the ball picks (and highlights) it, a click beside it lets it go
		Synth.fx(() -> { click(iv, 540, 360); return null; });
		assertSame(red, pane.getPickedActor().get());
		assertEquals(1.0, red.GetProperty().GetSpecular());
		Synth.fx(() -> { click(iv, 20, 20); return null; });
		assertNull(pane.getPickedActor().get());
		assertEquals(0.0, red.GetProperty().GetSpecular());

		// looking from +x
		SwingUtilities.invokeAndWait(() -> pane.setCamera(MyFxVtkPane.CameraDir.PX));
		double[] cam = pane.getCanvas3D().GetRenderer().GetActiveCamera().GetPosition();
		// From PX, the camera lies on the positive x axis beyond 20, which is the box's half
		// length along x.
		assertTrue(cam[0] > 20 && Math.abs(cam[1]) < 1e-6 && Math.abs(cam[2]) < 1e-6);
		pane.updateImage();
		// Waits for updateImage to put a new Image object into the view, compared by identity with
		// the first one.
		for (int i = 0; i < 50 && Synth.fx(() -> iv.getImage()) == shown; i++)
			Thread.sleep(100);
		assertTrue(Synth.fx(() -> iv.getImage()) != shown, "shown again");
		assertFalse(setOnFx.contains(false), "the image view is set on the FX thread");
		// farther away, still looking from +x at the same point
		SwingUtilities.invokeAndWait(() -> pane.setCameraDistance(50));
		double[] focal = pane.getCanvas3D().GetRenderer().GetActiveCamera().GetFocalPoint();
		// The camera's x offset from the unchanged focal point must be exactly the requested 50.
		assertEquals(50, pane.getCanvas3D().GetRenderer().GetActiveCamera().GetPosition()[0] - focal[0], 1e-6);
		// a pressed key reaches VTK's interactor
		Synth.fx(() -> { Event.fireEvent(iv, new KeyEvent(KeyEvent.KEY_PRESSED, KeyEvent.CHAR_UNDEFINED, "k", KeyCode.K, false, false, false, false)); return null; });
		assertEquals('k', pane.getCanvas3D().getRenderWindowInteractor().GetKeyCode());

		// vtk3DUtil: two outlines, at z 0 and z 5: the surface between them
		File stl = File.createTempFile("ruled", ".stl");
		Map<Double, List<Pt>> outlines = Map.of(0.0, List.of(new Pt(0, 0), new Pt(10, 0), new Pt(10, 10)),
				5.0, List.of(new Pt(0, 0), new Pt(12, 0), new Pt(12, 12)));
		assertTrue(vtk3DUtil.createRuledSurface(outlines, stl.getPath()));
		// Binary STL has an 80-byte header, then a little-endian triangle count at byte 80, then
		// 50 bytes per triangle. So the file length must be 84 + 50 * count.
		ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(stl.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		int triangles = data.getInt(80);
		assertTrue(triangles > 0);
		assertEquals(84 + 50 * triangles, data.capacity());
		for (int t = 0; t < triangles; t++)
			for (int v = 0; v < 3; v++) {
				// Vertex v starts after the 12-byte normal, at 12 bytes per vertex. Its x must lie
				// in 0..12 and its z in 0..5, the extents of the outlines.
				int at = 84 + 50 * t + 12 + 12 * v;
				assertTrue(data.getFloat(at) >= 0 && data.getFloat(at) <= 12 && data.getFloat(at + 8) >= 0 && data.getFloat(at + 8) <= 5);
			}
		stl.delete();

		// BufferedImage to vtkImageData, row y at VTK's y; vtkImageData to an image, drawn the VTK way (y up)
		BufferedImage gray = Synth.gray(4, 3, (x, y) -> 10 * x + 100 * y);
		vtkImageData img = vtk3DUtil.convert(gray);
		assertArrayEquals(new int[] { 4, 3, 1 }, img.GetDimensions());
		assertEquals(210.0, img.GetScalarComponentAsDouble(1, 2, 0, 0));
		Image fxImg = Synth.fx(() -> vtk3DUtil.convert(img));
		assertEquals(4, fxImg.getWidth());
		// Back to an image, y points up: VTK row 2 lands on image row 0 and row 0 on row 2, so (1,
		// 0) reads 210 and (1, 2) reads 10.
		assertEquals(210, fxImg.getPixelReader().getArgb(1, 0) & 0xff);
		assertEquals(10, fxImg.getPixelReader().getArgb(1, 2) & 0xff);
		// a 4BYTE_ABGR image: one tuple a pixel, R, G, B, A
		BufferedImage abgr = new BufferedImage(2, 2, BufferedImage.TYPE_4BYTE_ABGR);
		// ARGB 0x40102030 puts alpha 0x40 and red, green, blue 0x10, 0x20, 0x30 at (1, 0), which
		// is tuple 1 in row order and is read back as R, G, B, A.
		abgr.setRGB(1, 0, 0x40102030);
		vtkImageData rgba = vtk3DUtil.convert(abgr);
		assertEquals(4, rgba.GetPointData().GetScalars().GetNumberOfTuples());
		assertArrayEquals(new double[] { 0x10, 0x20, 0x30, 0x40 }, rgba.GetPointData().GetScalars().GetTuple4(1));
	}
}
