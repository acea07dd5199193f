/*
 * Reports a region's size once resizing has settled, not on every change. The width and height
 * listeners record the latest values in pw and ph and fold them into one number in sizeChangeProp.
 * The first change while idle starts a background thread that polls until two samples in a row
 * match. It then posts onResized to the FX thread and clears the busy flag. Call tracking once
 * with the listener before resizing begins; refresh reapplies the last recorded size.
 */
package elbelor.fx;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.layout.Region;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyFxResizedTracker
{
	protected Logger log = LoggerFactory.getLogger(getClass());
	
	private Region rgn = null;
	/**
	 * volatile because these are written by the FX listeners and read and written by the polling
	 * thread.
	 */
	private volatile double pw = 0;
	private volatile double ph = 0;
	private volatile double pwOld = 0;
	private volatile double phOld = 0;

	/**
	 * True from the start of a polling thread until it finishes, so a burst of changes starts only
	 * one thread.
	 */
	private boolean bResizing = false;
	/**
	 * Combines width and height into one value, for example 800 by 600 gives 8000600, so a single
	 * listener sees a change in either dimension.
	 */
	private DoubleProperty sizeChangeProp = new SimpleDoubleProperty(0);
	
	private IResizedTracker listener = null;
	/**
	 * Milliseconds, used by every Thread.sleep here, including the sleeps on the FX thread inside
	 * the listeners.
	 */
	protected final int RESIZE_TIME_INTERVAL = 1;
	private boolean bDebug = false;
	public void setDebug(boolean b) { bDebug = b; }
	
	public MyFxResizedTracker(Region rgn) { this.rgn = rgn; }
	
	public void tracking(final IResizedTracker listener)
	{
		this.listener = listener;
        if (this.rgn != null) {
        	// width
        	this.rgn.widthProperty().addListener(new ChangeListener<Number>() {
        		@Override public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        			try {
						Thread.sleep(RESIZE_TIME_INTERVAL);
					} catch (InterruptedException e) {
			            log.trace(new StringBuilder().append("MyFxResizedTracker.tracking : ").append(e.getMessage()).toString());
					}
        			// widthProperty carries Double values, so the cast holds.
        			pw = (Double)newValue;
        			// The property's listener fires only when the combined number actually
        			// changes.
        			sizeChangeProp.set(pw*10000 + ph);
        			if (bDebug)
        				log.trace(new StringBuilder().append("MyFxResizedTracker.tracking() : w_prop(").append((int)pw).append(",").append((int)ph).append(")").toString());
        		} 
        	});
        	
        	// height
        	this.rgn.heightProperty().addListener(new ChangeListener<Number>() {
        		@Override public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        			try {
						Thread.sleep(RESIZE_TIME_INTERVAL);
					} catch (InterruptedException e) {
			            log.trace(new StringBuilder().append("MyFxResizedTracker.tracking : ").append(e.getMessage()).toString());
			            e.printStackTrace();
					}
        			ph = (Double)newValue;
        			sizeChangeProp.set(pw*10000 + ph);
        			if (bDebug)
        				log.trace(new StringBuilder().append("MyFxResizedTracker.tracking() : h_prop(").append((int)pw).append(",").append((int)ph).append(")").toString());
        		} 
        	});
        	
        	// size change prop
        	sizeChangeProp.addListener(new ChangeListener<Number>() {
        		@Override public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        			// Later changes only update pw and ph, which the running thread picks up.
        			if (bResizing == false)
        				beginTracking();
        		} 
        	});        	
        }
	}
	
	
	private void beginTracking() {
		bResizing = true;
		
    	if (bDebug)
    		log.trace(new StringBuilder().append("MyFxResizedTracker.beginTracking() tracking beg...").toString());

		final Thread thread = new Thread(new Runnable() {
			@Override public void run() {
    			// Each pass copies the current size into pwOld and phOld and sleeps. The loop
    			// exits once no listener changed pw or ph during that sleep, so a drag keeps it
    			// running until the size holds still for one interval.
    			while (chkResizingEnd() == false) {
    				if (bDebug)
    					log.trace(new StringBuilder().append("MyFxResizedTracker.beginTracking() : tracking (").append((int)pw).append(",").append((int)ph).append(")").toString());
    				pwOld = pw;
    				phOld = ph;
    	        	try {
    					Thread.sleep(RESIZE_TIME_INTERVAL*1);
    				} catch (InterruptedException e) {
    		            log.trace(new StringBuilder().append("MyFxResizedTracker.tracking : ").append(e.getMessage()).toString());
    				}
    			}
    	    	if (bDebug)
    	    		log.trace(new StringBuilder().append("MyFxResizedTracker.beginTracking() tracking end...").toString());
    			// The callback runs on the FX thread and reads pw and ph when it executes.
    			Platform.runLater(() -> {
    				listener.onResized(pw, ph);
    			});
    			// The old values are synced to the settled size, and bResizing is cleared last so
    			// the next change starts a fresh pass.
    			pwOld = pw;
				phOld = ph;
				bResizing = false;
			}
		});		
		thread.start();
        
	}

	
	private boolean chkResizingEnd() {
		// Exact double equality: any difference, however small, keeps tracking going.
		return (pw == pwOld && ph == phOld);
	}

	
	public void refresh() {
		// Applies the last recorded size straight to the region.
		rgn.resize(pw, ph);
	}


	public interface IResizedTracker {
		public void onResized(double w, double h);
	}
}
