/*
 * Embeds a VTK vtkCanvas in JavaFX by placing it, at a fixed size, in a hidden SwingNode and
 * showing its rendered frames in an ImageView stacked on top. After renderStart, a Swing Timer
 * polls a synchronized set of flags: init applies the default camera and renders, need renders,
 * and never holds rendering back. Each render draws the canvas, copies the window through
 * vtkWindowToImageFilter, encodes it as PNG in memory, decodes it with ImageIO and hands the FX
 * image to the ImageView on the FX thread. JavaFX mouse, scroll and key events on the ImageView
 * are converted to AWT events, forwarded to the canvas and mark the view for update. Props are
 * tracked in four lists (main, sub, overlay text and pickable), and most list changes are queued
 * to the Swing thread.
 */
package elbelor.vtk;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.embed.swing.SwingNode;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.StackPane;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkActor;
import vtk.vtkCamera;
import vtk.vtkCanvas;
import vtk.vtkMath;
import vtk.vtkNativeLibrary;
import vtk.vtkPNGWriter;
import vtk.vtkProp;
import vtk.vtkRenderWindowInteractor;
import vtk.vtkTextActor;
import vtk.vtkUnsignedCharArray;
import vtk.vtkWindowToImageFilter;

/**
 * MyFxVtkPane.java
 * 
 * vtkCanvas 를 JavaFX 컴포넌트로 사용 .
 */

public class MyFxVtkPane extends StackPane {

	protected static Logger log = LoggerFactory.getLogger(MyFxVtkPane.class);

	static {
		// LoadAllNativeLibraries returns false when any library fails; each missing one is only
		// logged at trace level and class loading continues.
		if (!vtkNativeLibrary.LoadAllNativeLibraries()) {
			for (vtkNativeLibrary lib : vtkNativeLibrary.values()) {
				if (!lib.IsLoaded()) {
					log.trace(lib.GetLibraryName() + " not loaded");
				}
			}
		}
		vtkNativeLibrary.DisableOutputWindow(null);
	}

	private String name = "";
	private vtkCanvas canvas3D = new vtkCanvas();
	private MouseInteractorHighLightActor style = new MouseInteractorHighLightActor();
	SwingNode swingNode = new SwingNode();
	private ImageView iv = new ImageView();

	/**
	 * Stays null until renderStart; isRenderStarted, getTimer and renderPause all read its
	 * nullness.
	 */
	private Timer timerUpdate = null; // update view image
	/**
	 * Milliseconds between timer ticks, also used as the timer's initial delay.
	 */
	private int updateInterval = 250;
	/**
	 * Start time of the render in progress, 0 when idle; updateImage_imp skips a call made less
	 * than MAXIMUM_UPDATE_DELAY after this stamp, e.g. a render started at 10000 blocks a call at
	 * 11500 but not one at 12100.
	 */
	private long check_rendering = 0;
	private long MAXIMUM_UPDATE_DELAY = 2000; // 2 seconds
	/**
	 * Used by setCameraDistance when it is given zero or a negative length.
	 */
	private double DEFAULT_CAMERA_DISTANCE = 20;
	/**
	 * Records only the factor of the last zoomCamera call, not the product of all calls;
	 * resetCamera sets it back to 1.0.
	 */
	private double zoomFactor = 1.0;
	/**
	 * The canvas always renders at this size; the ImageView scales the frame to the pane.
	 */
	Dimension CANVAS_SIZE = new Dimension(1080, 720);

	/**
	 * Set by the interactor style's pick listener registered in addEvents; callers can observe it
	 * for picked actors.
	 */
	protected ObjectProperty<vtkActor> pickedActor = new SimpleObjectProperty<vtkActor>();

	public ObjectProperty<vtkActor> getPickedActor() {
		return pickedActor;
	}

	public MyFxVtkPane() {
		init();
	}

	private void init() {

		setMinSize(1, 1);
		canvas3D.GetRenderer().SetAutomaticLightCreation(1);
		canvas3D.GetRenderer().GradientBackgroundOn();
		double[] bkcol = { 0.05, 0.05, 0.05 };
		double[] bkcol2 = { 0.2, 0.2, 0.2 };
		canvas3D.GetRenderer().SetBackground(bkcol);
		canvas3D.GetRenderer().SetBackground2(bkcol2);

		canvas3D.setSize(CANVAS_SIZE);
		// The interactor may be null, in which case the highlight style is not installed.
		vtkRenderWindowInteractor interactor = canvas3D
				.getRenderWindowInteractor();
		if (interactor != null) {
			interactor.SetInteractorStyle(style);
		}
		// Depth peeling needs alpha bit planes and no multisampling, so both are set before the
		// peeling options below.
		canvas3D.GetRenderWindow().SetAlphaBitPlanes(1);
		canvas3D.GetRenderWindow().SetMultiSamples(0);

		// enabling depth peeling
		canvas3D.GetRenderer().SetUseDepthPeeling(1);
		// Peeling stops after 50 layers or once fewer than 10 percent of pixels change between
		// passes.
		canvas3D.GetRenderer().SetMaximumNumberOfPeels(50);
		canvas3D.GetRenderer().SetOcclusionRatio(.1);

		// Stops the interactor from rendering on its own; frames are drawn only by updateImage_imp
		// on the timer tick.
		canvas3D.getRenderWindowInteractor().SetEnableRender(false);
		/*
		 * the swing node only hosts the canvas and stays hidden; the image
		 * view shows the rendered image and receives the input.
		 */
		getChildren().add(swingNode);
		swingNode.setVisible(false);
		swingNode.setFocusTraversable(false);
		getChildren().add(iv);
		iv.setFocusTraversable(false);
		iv.setVisible(true);
		iv.autosize();

		// The fixed 1080x720 frame keeps its ratio, so a pane of a different shape shows empty
		// bands.
		iv.setPreserveRatio(true);

		// The canvas fills a BorderLayout panel, which becomes the SwingNode content.
		JPanel jcomp = new JPanel();
		jcomp.setLayout(new BorderLayout());
		jcomp.add(canvas3D, BorderLayout.CENTER);
		swingNode.setContent(jcomp);
		jcomp.setMaximumSize(CANVAS_SIZE);
		jcomp.setMinimumSize(CANVAS_SIZE);
		iv.toFront();
	}

	/**
	 * Called only from renderStart, after its already-started guard, so the handlers are
	 * registered once; calling it again would forward each event twice.
	 */
	private void addEvents() {
		log.trace("3d pane - add event handler");
		/*
		 * mouse&key event send from imageview to canvas !
		 */

		iv.addEventHandler(MouseEvent.MOUSE_CLICKED, (e) -> {
			// A primary click also drives the style's left-button handler between a pause and a
			// resume, which queues a redraw; every click is then forwarded to the canvas whatever
			// the button.
			if (e.getButton() == MouseButton.PRIMARY) {
				renderPause();
				style.OnLeftButtonDown();
				renderResume();
			}
			canvas3D.mouseClicked(convertMouseEvent(e));
		});

		iv.addEventHandler(MouseEvent.MOUSE_PRESSED,
				(e) -> canvas3D.mousePressed(convertMouseEvent(e)));
		iv.addEventHandler(MouseEvent.MOUSE_DRAGGED,
				(e) -> canvas3D.mouseDragged(convertMouseEvent(e)));
		iv.addEventHandler(MouseEvent.MOUSE_RELEASED,
				(e) -> canvas3D.mouseReleased(convertMouseEvent(e)));
		iv.addEventHandler(MouseEvent.MOUSE_MOVED,
				(e) -> canvas3D.mouseMoved(convertMouseEvent(e)));
		iv.addEventHandler(MouseEvent.MOUSE_ENTERED,
				(e) -> canvas3D.mouseEntered(convertMouseEvent(e)));

		iv.addEventHandler(MouseEvent.MOUSE_EXITED,
				(e) -> canvas3D.mouseExited(convertMouseEvent(e)));
		// Scroll events take their own conversion path because AWT needs a MouseWheelEvent.
		iv.addEventHandler(ScrollEvent.SCROLL, (e) -> mouseWheelEvent(e));
		iv.addEventHandler(KeyEvent.KEY_TYPED,
				(e) -> canvas3D.keyTyped(convertKeyEvent(e)));
		iv.addEventHandler(KeyEvent.KEY_PRESSED,
				(e) -> canvas3D.keyPressed(convertKeyEvent(e)));
		iv.addEventHandler(KeyEvent.KEY_RELEASED,
				(e) -> canvas3D.keyReleased(convertKeyEvent(e)));

		// Key-typed events that reach the hidden SwingNode are forwarded too.
		swingNode.addEventHandler(KeyEvent.KEY_TYPED,
				(e) -> canvas3D.keyTyped(convertKeyEvent(e)));

		/*
		 * pick actor event from style
		 */
		style.setLsnrGetPickedActor(new MouseInteractorHighLightActor.GetPickedActorListener() {
			@Override
			public void setPickedActor(vtkActor picked) {
				log.trace("style.listener setPickedActor - " + picked);
				// Publishes the picked actor so listeners on pickedActor see each pick.
				MyFxVtkPane.this.pickedActor.set(picked);
			}
		});
	}

	public void updateImage() {
		// Only queues a request; the render happens on the next timer tick, and nothing is drawn
		// before renderStart.
		needUpdateFlags.add(needUpdate.need);
	}

	/*
	 * render Image
	 */
	protected void updateImage_imp() {
		// Guards against overlapping renders; a stamp older than MAXIMUM_UPDATE_DELAY is ignored,
		// so a render that never reset it cannot block forever.
		if (check_rendering > 0) {
			if ((System.currentTimeMillis() - check_rendering) < MAXIMUM_UPDATE_DELAY)
				return;
		}

		check_rendering = System.currentTimeMillis();
		// A pane with no size yet is skipped; the timer has already cleared the flags, so that
		// request is dropped until the next update is queued.
		if (getWidth() <= 0.0 || getHeight() <= 0.0) {
			check_rendering = 0;
			return;
		}

		try {
			canvas3D.Render();
			vtkWindowToImageFilter w2if = new vtkWindowToImageFilter();
			w2if.SetInput(canvas3D.GetRenderWindow());
			// RGBA keeps the alpha channel that the alpha bit planes provide.
			w2if.SetInputBufferTypeToRGBA();
			w2if.Update();
			writer.SetInputData(w2if.GetOutput());
			// The shared PNG writer encodes into memory; GetResult then holds the PNG bytes that
			// ImageIO decodes.
			writer.SetWriteToMemory(1);
			writer.Write();
			vtkUnsignedCharArray result = writer.GetResult();
			byte[] ret_ja = result.GetJavaArray();
			InputStream is = new ByteArrayInputStream(ret_ja);
			BufferedImage newBi = ImageIO.read(is);
			Image img = SwingFXUtils.toFXImage(newBi, null);
			
			/*
			 * skip empty images.
			 */
			
			if( img.getWidth() != 0.0 && img.getHeight() != 0.0 ) {
				// The timer runs on the Swing thread, so the ImageView change is posted to the FX
				// application thread.
				Platform.runLater(() -> iv.setImage(img));
			}
		} catch (Exception e) {
			// Any failure is only printed; the stamp is still reset below so later ticks can
			// render.
			e.printStackTrace();
		}
		check_rendering = 0;
	}

	/*
	 * setSize is ignored; the canvas size is fixed.
	 */

	@Override
	public boolean isResizable() {
		// Reported as resizable so the parent can size the pane; the canvas keeps CANVAS_SIZE.
		return true;
	}

	public void setSize(int w, int h) {
	}

	public vtkCanvas getCanvas3D() {
		return this.canvas3D;
	}

	/**
	 * Returns null until renderStart has been called.
	 */
	public Timer getTimer() {
		return this.timerUpdate;
	}

	/**
	 * main actors are not removed by clearAllActor()
	 */

	List<vtkProp> mainActors = new ArrayList<vtkProp>();
	/**
	 * Non-pickable props added through addSubActor; only removeSubActor and clearSubActor take
	 * them out.
	 */
	List<vtkProp> subActors = new ArrayList<vtkProp>();

	/**
	 * add main actor. this will not be removed by clearAllActor.
	 * 
	 * @param actor actor to add, not pickable
	 */

	public void addMainActor(final vtkProp actor) {
		// Checked only when assertions are enabled.
		assert (actor != null);

		// The renderer and list changes run later on the Swing thread, the same thread the update
		// timer fires on.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// A prop already in the pickable actors list is not added again.
				if (actors.contains(actor) == false) {
					renderPause();
					canvas3D.GetRenderer().AddActor(actor);
					// Main actors are never pickable, so the style cannot select them.
					actor.PickableOff();
					mainActors.add(actor);
					renderResume();
				}
			}
		});

	}

	public void removeMainActor(final vtkProp actor) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (mainActors.contains(actor)) {
					renderPause();
					// Removes from the renderer only if the renderer still holds the prop, yet
					// drops it from the list either way.
					if (canvas3D.GetRenderer().HasViewProp(actor) != 0) {
						canvas3D.GetRenderer().RemoveActor(actor);
					}

					mainActors.remove(actor);
					// The interactor style is installed again after each removal.
					vtkRenderWindowInteractor interactor = canvas3D
							.getRenderWindowInteractor();
					if (interactor != null) {
						interactor.SetInteractorStyle(style);
					}
					// render() lifts any pause and queues a redraw.
					render();

				}
			}
		});

	}

	/**
	 * Called only from finalize.
	 */
	private void clearMainActor() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
                // An empty list returns before pausing, so no redraw is queued.
                if(mainActors.isEmpty()) return;
				renderPause();
				for (vtkProp actor : mainActors) {
					if (canvas3D.GetRenderer().HasViewProp(actor) != 0) {
						canvas3D.GetRenderer().RemoveActor(actor);
					}
				}
				mainActors.clear();
				renderResume();
			}
		});

	}

	/**
	 * Same rules as addMainActor, but the prop goes to subActors.
	 */
	public void addSubActor(final vtkProp actor) {
		assert (actor != null);

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (actors.contains(actor) == false) {
					renderPause();
					canvas3D.GetRenderer().AddActor(actor);
					actor.PickableOff();
					subActors.add(actor);
					renderResume();
				}
			}
		});

	}

	public void removeSubActor(final vtkProp actor) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Same steps as removeMainActor, applied to subActors.
				if (subActors.contains(actor)) {
					renderPause();
					if (canvas3D.GetRenderer().HasViewProp(actor) != 0) {
						canvas3D.GetRenderer().RemoveActor(actor);
					}
					subActors.remove(actor);
					vtkRenderWindowInteractor interactor = canvas3D
							.getRenderWindowInteractor();
					if (interactor != null) {
						interactor.SetInteractorStyle(style);
					}
					render();

				}
			}
		});

	}

	public void clearSubActor() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
                // An empty list returns early, so no redraw is queued.
                if(subActors.isEmpty()) return;
				renderPause();
				for (vtkProp actor : subActors) {
					if (canvas3D.GetRenderer().HasViewProp(actor) != 0) {
						canvas3D.GetRenderer().RemoveActor(actor);
					}
				}
				subActors.clear();
				renderResume();
			}
		});

	}

	/*
	 * text actors not added to actors( clearAllActor will not remove these text
	 * actors)
	 */
	List<vtkTextActor> overlayActors = new ArrayList<vtkTextActor>();

	/**
	 * add a non-pickable overlay text actor.
	 */
	public void addOverlayTextActor(final vtkTextActor actor) {
		assert (actor != null);

		// Only the renderer add is queued to the Swing thread; PickableOff, the list append and
		// renderResume run at once on the caller's thread.
		if (actors.contains(actor) == false) {
			renderPause();
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					canvas3D.GetRenderer().AddActor(actor);
				}
			});
			actor.PickableOff();
			overlayActors.add(actor);
			renderResume();
		}
	}

	public void clearOverlayTextActor() {
        // The emptiness check runs on the caller's thread, while the renderer removal and list
        // clear run later on the Swing thread.
        if(overlayActors.isEmpty()) return;
        renderPause();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				for (vtkTextActor actor : overlayActors) {
					if (canvas3D.GetRenderer().HasViewProp(actor) != 0) {
						canvas3D.GetRenderer().RemoveActor(actor);
					}
				}
				overlayActors.clear();
			}
		});
        
		renderResume();
	}

	/**
	 * Pickable props from addActor, and the only list clearAllActor empties.
	 */
	List<vtkProp> actors = new ArrayList<vtkProp>();

	public void addActor(final vtkProp actor) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Pause and resume happen even for a duplicate, so a redraw is queued either way.
				renderPause();
				if (actors.contains(actor) == false) {
					canvas3D.GetRenderer().AddActor(actor);
					// Pickable so the interactor style can select these props.
					actor.PickableOn();
					actors.add(actor);
				}
				renderResume();
			}
		});
	}

	public void removeActor(final vtkProp actor) {

		// The membership test, renderer check and list removal run on the caller's thread; only
		// RemoveActor is deferred.
		if (actors.contains(actor) == false) {
			return;
		}
		renderPause();
		if (canvas3D.GetRenderer().HasViewProp(actor) != 0)
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					canvas3D.GetRenderer().RemoveActor(actor);
				}
			});
		actors.remove(actor);
		renderResume();
	}

	public void clearAllActor() {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
                // An empty list returns before pausing, so no redraw is queued.
                if(actors.isEmpty()) return;
                    renderPause();
                    for (vtkProp actor : actors) {
                        if (canvas3D.GetRenderer().HasViewProp(actor) != 0) {
                            canvas3D.GetRenderer().RemoveActor(actor);
                        }
                    }
                    actors.clear();
                    renderResume();
            }
		});

	}

	/**
	 * Axis-aligned view positions: N places the camera on the negative side of the axis, P on the
	 * positive side.
	 */
	public static enum CameraDir {
		NX, PX, NY, PY, NZ, PZ
	}

	public void setCamera(CameraDir dir) {
		vtkCamera cam = null;
		if (canvas3D.GetRenderer() == null)
			return;
		cam = canvas3D.GetRenderer().GetActiveCamera();
		if (cam == null)
			return;

		// Without main actors there are no bounds to centre on, so the camera is left unchanged.
		if (mainActors.isEmpty())
			return;

		// Bounds start inverted so the first actor's xmin, xmax, ymin, ymax, zmin and zmax replace
		// them; e.g. x ranges [0,2] and [1,5] merge to [0,5], centre x 2.5.
		double[] bounds = new double[] { Double.MAX_VALUE, -Double.MAX_VALUE,
				Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE,
				-Double.MAX_VALUE };
		for (vtkProp mainactor : mainActors) {
			double[] bnds = mainactor.GetBounds();
			bounds[0] = Math.min(bounds[0], bnds[0]);
			bounds[1] = Math.max(bounds[1], bnds[1]);
			bounds[2] = Math.min(bounds[2], bnds[2]);
			bounds[3] = Math.max(bounds[3], bnds[3]);
			bounds[4] = Math.min(bounds[4], bnds[4]);
			bounds[5] = Math.max(bounds[5], bnds[5]);
		}

		double[] center = { (bounds[1] + bounds[0]) / 2,
				(bounds[3] + bounds[2]) / 2, (bounds[5] + bounds[4]) / 2 };
		// The camera keeps its current distance and moves to that distance from the bounds centre.
		double distance = cam.GetDistance();

		switch (dir) {
		case NX:
			cam.SetPosition(center[0] - distance, center[1], center[2]);
			// The up vector is scaled by the distance; its direction is minus Y.
			cam.SetViewUp(0, -distance, 0);
			break;
		case PX:
			cam.SetPosition(center[0] + distance, center[1], center[2]);
			cam.SetViewUp(0, -distance, 0);
			break;
		case NY:
			cam.SetPosition(center[0], center[1] - distance, center[2]);
			cam.SetViewUp(0, 0, distance);
			break;
		case PY:
			cam.SetPosition(center[0], center[1] + distance, center[2]);
			cam.SetViewUp(0, 0, distance);
			break;
		case NZ:
			cam.SetPosition(center[0], center[1], center[2] - distance);
			cam.SetViewUp(0, -distance, 0);
			break;
		case PZ:
			cam.SetPosition(center[0], center[1], center[2] + distance);
			cam.SetViewUp(0, -distance, 0);
			break;
		}
		// Refits the view through the canvas and sets zoomFactor back to 1.0.
		resetCamera();
	}

	public void setCamera(double[] pos, double[] up) {
		if (pos == null || pos.length != 3)
			return;

		double[] position = { pos[0], pos[1], pos[2] };
		double[] upvector = new double[3];

		// A missing or wrong-length up vector falls back to (0, -1, 0).
		if (up == null || up.length != 3) {
			upvector[0] = 0.0;
			upvector[1] = -1;
			upvector[2] = 0.0;
		} else {
			upvector[0] = up[0];
			upvector[1] = up[1];
			upvector[2] = up[2];
		}

		vtkCamera cam = null;
		if (canvas3D.GetRenderer() == null)
			return;
		cam = canvas3D.GetRenderer().GetActiveCamera();
		if (cam == null)
			return;

		if (mainActors.isEmpty())
			return;

		// make the up vector orthogonal to the view direction
		vtkMath vtkmath = new vtkMath();
		// Only the copy is normalized; pos keeps its length.
		vtkmath.Normalize(position);
		double[] tempAxis = new double[3];
		// Two cross products make the up vector perpendicular to the view direction, e.g. pos
		// (0,0,1) with up (0,-1,0) gives tempAxis (-1,0,0) and then up (0,-1,0).
		vtkmath.Cross(upvector, position, tempAxis);
		vtkmath.Cross(pos, tempAxis, upvector);
		// The camera looks at the origin from a unit distance along pos, and resetCamera then
		// refits the view.
		cam.SetFocalPoint(0.0, 0.0, 0.0);
		cam.SetPosition(position);
		cam.SetViewUp(upvector);
		resetCamera();
	}

	public void setDefaultCameraPos() {
		// Run by the first timer tick while the init flag is set, then zoomed in by 2.
		setCamera(new double[] { 50.60, -147.70, -181.50 }, new double[] { -0.0, -0.9, 0.4 });
		zoomCamera(2.0);
	}

	public void resetCamera() {
		log.trace("3D resetCamera");
		canvas3D.resetCamera();
		zoomFactor = 1.0;
	}

	public void zoomCamera(double factor) { // 1.0 -> not zoom
		vtkCamera cam = null;
		if (canvas3D.GetRenderer() == null)
			return;
		cam = canvas3D.GetRenderer().GetActiveCamera();
		if (cam == null)
			return;
		// The factor is relative to the current view: 1.0 leaves it unchanged and values above 1
		// zoom in. No redraw is queued here.
		zoomFactor = factor;
		cam.Zoom(factor);
	}

	public double getZoomCameraFactor() {
		return zoomFactor;
	}

	/**
	 * change length between focus pos and camera pos . zero or less is back to
	 * default length
	 * 
	 * @param length distance from the focal point
	 */
	public void setCameraDistance(double length) {
		if (length <= 0.0)
			length = this.DEFAULT_CAMERA_DISTANCE;

		vtkCamera cam = null;
		if (canvas3D.GetRenderer() == null)
			return;
		cam = canvas3D.GetRenderer().GetActiveCamera();

		double[] camFocal = cam.GetFocalPoint(); // 초점 .
		double[] camPos = cam.GetPosition(); // camera 위치
		// Unit vector from the focal point to the camera; the new position lies at the requested
		// length along it, e.g. focal (0,0,0), position (0,0,5), length 20 gives (0,0,20).
		double[] vec = new double[] { camPos[0] - camFocal[0],
				camPos[1] - camFocal[1], camPos[2] - camFocal[2] };

		vtkMath vtkmath = new vtkMath();
		vtkmath.Normalize(vec);

		double[] newCamPos = { camFocal[0], camFocal[1], camFocal[2] };
		for (int n = 0; n < 3; n++) {
			newCamPos[n] += (length * vec[n]);
		}

		cam.SetPosition(newCamPos);
	}

	public void setFocus() {
		// Key handlers sit on the ImageView, so it must hold focus to receive keys.
		if (!iv.focusedProperty().get()) {
			iv.requestFocus();
		}
	}

	public boolean isRenderStarted() {
		if (timerUpdate != null)
			return true;
		else
			return false;
	}

	public void renderStart() {

		// Makes renderStart idempotent, which also keeps addEvents from registering handlers
		// twice.
		if (timerUpdate != null) {
			log.trace("already render started!!!");
			return;
		}
		log.trace("3d pane - render start");
		/*
		 * important !! bind image view size to MyFxVtkPane !
		 */

		iv.fitWidthProperty().bind(widthProperty());
		iv.fitHeightProperty().bind(heightProperty());

		
		addEvents();

		/*
		 * refresh rate 
		 */
		timerUpdate = new Timer(updateInterval, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// synchronizedSet locks on itself, so holding that lock keeps other threads' add
				// and remove calls out of this check-and-clear.
				synchronized (needUpdateFlags) {
					// While paused the flags are kept, so a pending request is rendered on the
					// first tick after resume.
					if (needUpdateFlags.contains(needUpdate.never))
						return;

					// The set starts with init, so the first tick after start applies the default
					// camera before rendering.
					if (needUpdateFlags.contains(needUpdate.init)) {
						needUpdateFlags.clear();
						setDefaultCameraPos();
						updateImage_imp();
					} else if (needUpdateFlags.contains(needUpdate.need)) {
						needUpdateFlags.clear();
						updateImage_imp();
					}
				}
			}
		});
		timerUpdate.setInitialDelay(updateInterval);
		timerUpdate.start();

	}

	public void render() {
		renderResume();
	}
	
	
	public void setDesiredUpdateRate(double rate) {
		canvas3D.GetRenderWindow().SetDesiredUpdateRate(rate);
	}

	/**
	 * Before renderStart this does nothing, so a pause cannot be left standing before the timer
	 * exists.
	 */
	public void renderPause() {
		if (timerUpdate == null)
			return;
		needUpdateFlags.add(needUpdate.never);
	}

	public void renderResume() {
		// Pauses do not nest: one resume lifts any number of pauses and always queues a redraw.
		needUpdateFlags.remove(needUpdate.never);
		needUpdateFlags.add(needUpdate.need);

	}

	/**
	 * never blocks the timer's work, init asks for the default camera plus a render, and need asks
	 * for a render.
	 */
	protected enum needUpdate {
		never, init, need
	}

	private Set<needUpdate> needUpdateFlags = Collections.synchronizedSet(EnumSet
			.of(needUpdate.init));

	/**
	 * One writer is reused by each render.
	 */
	vtkPNGWriter writer = new vtkPNGWriter();

	public BufferedImage capture() {
		// Captures what the ImageView shows, at its fitted size; snapshot must be called on the FX
		// application thread.
		WritableImage wi = iv.snapshot(new SnapshotParameters(), null);
		return SwingFXUtils.fromFXImage(wi, null);

	}

	@Override
	public void finalize() {
		// The clear calls only queue work to the Swing thread; the timer is then stopped and the
		// flags emptied.
		try {
			clearAllActor();
			clearMainActor();
			clearSubActor();
			clearOverlayTextActor();
			super.finalize();
			needUpdateFlags.add(needUpdate.never);
			if (timerUpdate != null && timerUpdate.isRunning())
				timerUpdate.stop();
			needUpdateFlags.clear();
		} catch (Throwable e) {

			log.trace("finalize : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/*
	 * convert FX event to awt event for vtkCanvas
	 */

	private void mouseWheelEvent(ScrollEvent e) {

		int modifiers = 0;
		// 0 is MouseWheelEvent.WHEEL_UNIT_SCROLL.
		int scrollType = 0;
		int scrollAmount = (int) e.getTouchCount();
		// The cast applies to getDeltaY before negation, and the sign is inverted, e.g. deltaY 40
		// becomes rotation -40.
		int wheelRotation = (int) e.getDeltaY() * -1;

		if (e.isShiftDown())
			modifiers += InputEvent.SHIFT_DOWN_MASK;
		if (e.isAltDown())
			modifiers += InputEvent.ALT_DOWN_MASK;
		if (e.isControlDown())
			modifiers += InputEvent.CTRL_DOWN_MASK;

		MouseWheelEvent mwe = new MouseWheelEvent(canvas3D, 0,
				System.currentTimeMillis(), modifiers, (int) e.getX(),
				(int) e.getY(), e.getTouchCount(), false, scrollType,
				scrollAmount, wheelRotation);
		canvas3D.mouseWheelMoved(mwe);
		// Each wheel step queues a redraw.
		needUpdateFlags.add(needUpdate.need);

		java.awt.event.MouseEvent event = new java.awt.event.MouseEvent(canvas3D, 0,
				System.currentTimeMillis(), modifiers, 0, 0, 1,
				false);
		canvas3D.mouseReleased(event);

	}

	private synchronized java.awt.event.MouseEvent convertMouseEvent(MouseEvent e) {

		// Modifier masks are summed; for example Ctrl with the secondary button gives
		// CTRL_DOWN_MASK plus BUTTON3_DOWN_MASK.
		int modifiers = 0;
		// -1 : no button, 0 : primary, 1 : middle, 2 : secondary
		int button = -1;

		if (e.getButton() == MouseButton.PRIMARY)
			button = 0;
		if (e.getButton() == MouseButton.MIDDLE)
			button = 1;
		if (e.getButton() == MouseButton.SECONDARY)
			button = 2;

		if (e.isShiftDown())
			modifiers += InputEvent.SHIFT_DOWN_MASK;
		if (e.isAltDown())
			modifiers += InputEvent.ALT_DOWN_MASK;
		if (e.isControlDown())
			modifiers += InputEvent.CTRL_DOWN_MASK;

		// Only the button named by this event is reported as held down.
		if (e.getButton() == MouseButton.PRIMARY)
			modifiers += InputEvent.BUTTON1_DOWN_MASK;
		if (e.getButton() == MouseButton.MIDDLE)
			modifiers += InputEvent.BUTTON2_DOWN_MASK;
		if (e.getButton() == MouseButton.SECONDARY)
			modifiers += InputEvent.BUTTON3_DOWN_MASK;

		java.awt.event.MouseEvent event = new java.awt.event.MouseEvent(canvas3D, button,
				System.currentTimeMillis(), modifiers, (int) e.getX(),
				(int) e.getY(), e.getClickCount(), false);

		// Events whose button is NONE, such as plain moves, do not queue a redraw.
		if (button != -1)
			needUpdateFlags.add(needUpdate.need);

		return event;
	}

	private java.awt.event.KeyEvent convertKeyEvent(KeyEvent e) {
		int id = 0;
		long when = System.currentTimeMillis();
		int modifiers = 0;
		if (e.isShiftDown())
			modifiers += InputEvent.SHIFT_DOWN_MASK;
		if (e.isControlDown())
			modifiers += InputEvent.CTRL_DOWN_MASK;
		if (e.isAltDown())
			modifiers += InputEvent.ALT_DOWN_MASK;

		// pressed and released keys have no character: their text and code tell the key
		char keychar = (char) (e.getText().isEmpty() ? e.getCharacter() : e.getText()).charAt(0);
		// Typed keys use the character value as the key code, e.g. 'r' gives 114; pressed and
		// released keys use the JavaFX KeyCode's code.
		int keycode = e.getEventType() == KeyEvent.KEY_TYPED ? Integer.valueOf(keychar) : e.getCode().getCode();

		log.trace("3dpane " + getName() + " key event " + keycode);
		java.awt.event.KeyEvent event = new java.awt.event.KeyEvent(canvas3D, id, when, modifiers, keycode,
				keychar);
		// Every forwarded key event queues a redraw.
		needUpdateFlags.add(needUpdate.need);
		return event;
	}

	@Override
	public String toString() {
		// Reports layout position, preferred size, the fixed canvas size and the size of each
		// actor list for logging.
		return String.format(
				"%s - geo %dx%dx%dx%d  visible %s"
						+ "  canvas size %d x %d "
						+ "(MainActor %d, SubActor %d, overlay %d, actor %d)",
				super.toString(), (int) getLayoutX(), (int) getLayoutY(),
				(int) getPrefWidth(), (int) getPrefHeight(), isVisible() ? "T"
						: "F", canvas3D.getSize().width,
				canvas3D.getSize().height, mainActors.size(), subActors.size(),
				overlayActors.size(), actors.size());
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
