/*
 * Abstract base for FXML controllers. create loads an FXML file, takes the controller that
 * FXMLLoader instantiated, and gives it the root node, the stage and an owner controller. Each
 * construction also records a per-class instance number in a static map that all subclasses share,
 * keyed by class name. Subclasses implement initialize, which FXMLLoader calls during load, and
 * afterInit, which nothing in this class calls.
 */
package elbelor.fx;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MyFxController implements Initializable
{
	protected static Logger log = LoggerFactory.getLogger(MyFxController.class);

	// typical tab offset
	public static final int _TAP_HIDE_OFFSET = 35;

	//
	// create
	//
	public static MyFxController create(URL fxml, Stage stg, Initializable ownerctr)
	{
		// Stays null when loading throws IOException, which is only logged; the FXML's controller
		// must be a MyFxController subclass for the cast below.
		MyFxController ctr = null;
		Parent root = null;
		
		FXMLLoader loader = new FXMLLoader();
		// Setting the location lets relative references in the FXML resolve against the file's URL
		// while it loads from the stream.
		loader.setLocation(fxml);
		loader.setBuilderFactory( new JavaFXBuilderFactory() );
		try {
			root = loader.load(fxml.openStream());
		} catch (IOException e) {
			log.warn(new StringBuilder().append("create :").append(e.getMessage()).toString());
		}
		if (root != null) {
			ctr = (MyFxController)loader.getController();
			// These setters run after load, so inside initialize the root, stage and owner are
			// still null.
			ctr.setRoot(root);
			ctr.setStage(stg);
			ctr.setOwnerController(ownerctr);
		}
		else
			log.warn("create : Parent is empty(null)");
		
		return ctr;
	}	
	
	//
	// members
	//
	protected Parent root = null;
	protected Stage stg = null;
	protected Initializable ownerctr = null;
	/**
	 * Maps a class name to the last instance number handed out. Each new instance overwrites the
	 * value for its class, so the map holds one number per class and never shrinks.
	 */
	protected static Map<String, Integer> instances = Collections.synchronizedMap(new HashMap<>());
	protected int instanceNo = 0;
	public void setRoot(Parent prt) { root = prt; }
	public void setStage(Stage stg) { this.stg = stg; }
	public void setOwnerController(Initializable ctr) { ownerctr = ctr; }
	public Parent getRoot() { return root; }
	public Stage getStage() { return stg; }
	public Initializable getOwnerController() { return ownerctr; }
	public int getInstanceNo() { return instanceNo; }


	@Override
	public abstract void initialize(URL location, ResourceBundle resources);

	public abstract void afterInit();
	
	
	//
	// constructor
	//
	public MyFxController() {
		// getClass gives the runtime subclass, so numbering is per concrete controller class.
		String className = getClass().getName();
		// Example: the first controller of a class gets 1 and the map stores 1; the next one gets
		// 2.
		instanceNo = getNextInstanceNo();
		instances.put(className, instanceNo);
	}
	protected int getNextInstanceNo() {
		// Takes the largest value stored for this class name, or 0 if there is none, so the first
		// instance gets 1.
		int n = 0;
		Iterator<Map.Entry<String, Integer>> itr = instances.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, Integer> et = itr.next();
			if (et.getKey().equals(getClass().getName()) == true) {
				int tmp = et.getValue();
				if (tmp > n) 
					n = tmp;
			}
		}
		return n+1;
	}

	/**
	 * Returns the last number assigned for this class, which counts constructions rather than live
	 * instances.
	 */
	public int getInstanceCnt() {
		int n = 0;
		Iterator<Map.Entry<String, Integer>> itr = instances.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, Integer> et = itr.next();
			if (et.getKey().equals(getClass().getName()) == true)
				n = et.getValue();
		}
		return n;
	}
}
