/*
 * Pairs separate width and height notifications into one onResizing(w, h) call made only after
 * both have changed since the last report. resize sets preferred sizes and pre-marks the dimension
 * that will not change, so a one-sided change still completes a pair. refresh moves the preferred
 * and actual sizes by one pixel around the last recorded values.
 */
package elbelor.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.layout.Region;

public class MyFxResizingTracker
{
	private Region rgn = null;
	private double pw = 0;
	private double ph = 0;
	/**
	 * Set when that dimension's listener fires and both cleared after each callback; a width
	 * change alone waits for a height change.
	 */
	private boolean bw = false;
	private boolean bh = false;
	
	public MyFxResizingTracker(Region rgn) { this.rgn = rgn; }
	
	public void tracking(IResizingTracker listener)
	{
        if (rgn != null) {
        	// width
        	rgn.widthProperty().addListener(new ChangeListener<Number>() {
        		@Override public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        			pw = (Double)newValue;
        			bw = true;
        			// The callback fires on whichever event completes the pair and carries both
        			// latest values.
        			if (bw == true && bh == true) {
        				listener.onResizing(pw, ph);
        				bw = false;
        				bh = false;
        			}
        	    }
        	});
        	
        	// height
        	rgn.heightProperty().addListener(new ChangeListener<Number>() {
        		@Override public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        			ph = (Double)newValue;
        			bh = true;
        			if (bw == true && bh == true) {
        				listener.onResizing(pw, ph);
        				bw = false;
        				bh = false;
        			}
        	    }
        	});
        }
	}

	public void resize(double w, double h) {
		bw = false;
		bh = false;
		// Rounding both recorded and requested sizes keeps subpixel differences from counting; for
		// example, 799.6 and 800.2 both become 800 and count as unchanged.
		pw = Math.round(pw);
		ph = Math.round(ph);
		w = Math.round(w);
		h = Math.round(h);
		// If both differ, two events are expected. If only one differs, the other flag is pre-set
		// so that single event triggers the callback. If neither differs, nothing is changed.
		if (pw != w && ph != h) { 
			rgn.setPrefWidth(w);
			rgn.setPrefHeight(h);
		}
		else if (pw != w && ph == h) { 
			bh = true;
			rgn.setPrefWidth(w);
		}
		else if (pw == w && ph != h) { 
			bw = true;
			rgn.setPrefHeight(h);
		}
	}
	
	public void refresh() {
		bw = false;
		bh = false;
		// Example with pw = 800 and ph = 600: the preferred size becomes 801 by 601 and the region
		// is resized to 799 by 599, with both flags cleared along the way.
		rgn.setPrefWidth(pw+1.);
		bw = false;
		rgn.setPrefHeight(ph+1.);	
		bh = false;
		rgn.resize(pw-1., ph-1.);
	}

	public interface IResizingTracker
	{
		public void onResizing(double w, double h);
	}


}
