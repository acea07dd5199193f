/*
 * Extends the trackball camera style so that a left click picks the actor under the cursor,
 * highlights it by raising its diffuse and specular lighting with a white specular colour, and
 * reports the picked actor (or null) to an optional listener. Before the highlight is applied, the
 * actor's original property is deep-copied into lastPickedProperty. That copy is written back when
 * the selection changes, so at most one actor carries the highlight at a time.
 */
package elbelor.vtk;

import javafx.scene.paint.Color;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkActor;
import vtk.vtkInteractorStyleTrackballCamera;
import vtk.vtkPropPicker;
import vtk.vtkProperty;
import vtk.vtkRenderer;

/**
 * マウスイベントを拡張する
 * 
 * {@link vtkInteractorStyleTrackballCamera}を継承し、
 * 「左クリック」でActorを選択してハイライト表示する処理を追加している。
 * 選択されたActorは{@link GetPickedActorListener}を通じて外部に通知される。
 * 
 */
public class MouseInteractorHighLightActor extends vtkInteractorStyleTrackballCamera {

	protected Logger log = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * The actor that is currently highlighted, or null. pick compares against it so that clicking
	 * the same target again changes nothing.
	 */
	private vtkActor lastPickedActor = null;
	/**
	 * Holds a deep copy of the highlighted actor's original property for restoring later. The
	 * native object is released in finalize.
	 */
	private vtkProperty lastPickedProperty = new vtkProperty();
    Color colorPicked = new Color(1.0, 0, 0, 1.0);
    Color colorPickedSpecular = new Color(1.0, 1.0, 1.0, 1.0);

	/**
	 * 選択されたActorの情報を、外部に伝えるためのListener
	 */
	GetPickedActorListener lsnrGetPickedActor = null;
	public interface GetPickedActorListener {
		void setPickedActor(vtkActor actor) ;
	}
	/**
	 * Only one listener is kept, so a later call replaces the earlier one, and passing null turns
	 * notification off.
	 */
	public void setLsnrGetPickedActor(GetPickedActorListener lsnr) {
		lsnrGetPickedActor = lsnr;
	}

    /**
     * Setting the field to null after Delete keeps a second call from deleting the native object
     * twice.
     */
    public void finalize() {
        if (this.lastPickedProperty != null) {
            this.lastPickedProperty.Delete();
            this.lastPickedProperty = null;
        }
    }
    
	@Override
	public void OnLeftButtonDown() {
		// The click position is read outside the Swing call. The picker searches only the window's
		// first renderer.
		int[] clickPos = this.GetInteractor().GetEventPosition();
		vtkRenderer renderer = this.GetInteractor().GetRenderWindow().GetRenderers().GetFirstRenderer();	
		try {
			// invokeAndWait runs the picking, the highlighting and the listener callback on the
			// Swing event thread, and blocks until they finish.
			SwingUtilities.invokeAndWait(new Runnable() {	
				@Override
				public void run() {
			        vtkPropPicker picker = new vtkPropPicker();
			        picker.Pick(clickPos[0], clickPos[1], 0, renderer);
			        
			        // GetActor returns null when nothing lies under the cursor, which clears any
			        // current highlight.
			        pick(picker.GetActor());                     	          
			        if (lsnrGetPickedActor != null) {
						log.trace("style setPickedActor - " + lastPickedActor);
			    		// The listener is called even when the same actor is clicked again, and it
			    		// receives null after a click on empty space.
			    		lsnrGetPickedActor.setPickedActor(lastPickedActor);
			        }
				}
			});
		} catch (Exception ex) {
			// An interruption, or an exception thrown by the runnable, is logged and swallowed, so
			// the click has no further effect.
			log.trace("mouse pick segmentation : " + ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	public void pick(vtkActor newactor) {
	    // Without this early return, clicking the same actor twice would save its highlighted look
	    // as the "original" and lose the real one.
	    if (lastPickedActor == newactor) {
	        return;
	    }

	    // If we picked something before, reset its property
	    if (lastPickedActor != null) {
	        // The saved copy is written back into the old actor's own property object before the
	        // reference moves to the new actor.
	        lastPickedActor.GetProperty().DeepCopy(lastPickedProperty);
	    }
		
	    // If we picked something, save its property and highlight it
		lastPickedActor = newactor;
	    if (lastPickedActor != null) {
        	log.trace("Picked");
        	
			// The original must be saved before any Set call below modifies the property.
			this.lastPickedProperty.DeepCopy(lastPickedActor.GetProperty());
		    this.lastPickedActor.GetProperty().SetDiffuse(1.0);
		    this.lastPickedActor.GetProperty().SetSpecular(1.0);
		    this.lastPickedActor.GetProperty().SetSpecularColor(
		    			colorPickedSpecular.getRed(), colorPickedSpecular.getGreen(), colorPickedSpecular.getBlue());
		    this.lastPickedActor.GetProperty().SetSpecularPower(200.0) ;
	    } else {
	    	log.trace("No-Picked");
	    }
	}
	
}
