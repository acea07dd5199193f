package elbelor.fx;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyFxSceneController extends MyFxController {
	
	protected static Logger log = LoggerFactory.getLogger(MyFxSceneController.class);
	
	// 크기 추적 스레드의 확인 간격(ms)
	protected final int RESIZE_TIME_INTERVAL = 10;

	//// <생성함수>
	/**
	 * Scene 하위 컨트롤러가 필요할 때 생성합니다. 크기, css 설정이 이루어집니다.
	 * @param fxml : fxml 파일
	 * @param stg : Stage
	 * @param w : Scene 크기 설정
	 * @param h : Scene 크기 설정
	 * @param css : null일 수 있습니다.
	 * @param useResizeTracker : true일 때 scn_w, scn_h 변화를 추적합니다. 
	 * @return 생성된 컨트롤러, 로드 실패 시 null
	 */
	public static MyFxSceneController create(URL fxml, Stage stg, double w, double h, URL css, boolean useResizeTracker){		
        MyFxSceneController ctr = null;
        Parent root = null;
        FXMLLoader loader = new FXMLLoader();
		loader.setLocation(fxml);
		loader.setBuilderFactory(new JavaFXBuilderFactory());
		try {
		    root = loader.load(fxml.openStream());
		} catch (IOException e) {
			log.trace("create : "+e.getMessage());
			e.printStackTrace();
		}
		
		// Wiring happens only after a successful load. On failure the stage is left as it was and
		// null is returned.
		if(root!=null && loader!=null){
		   	ctr = loader.getController();
        	ctr.setRoot(root);	
        	ctr.setStage(stg);
            Scene scn = null;
            // Both sizes must be positive to fix the size; otherwise the scene takes the root's
            // preferred size.
            if((w>0.0 && h>0.0)) scn = new Scene(root, w, h);
            else scn = new Scene(root);
            if(css!=null) scn.getStylesheets().add(css.toExternalForm());        
        	stg.setScene(scn);
        	ctr.setScene(scn);
        	ctr.setUseResizeTracker(useResizeTracker);
        	final MyFxSceneController finalctrl = ctr; 
        	// These replace any shown or hidden handlers already set on the stage.
        	stg.setOnShown(new EventHandler <WindowEvent>(){
				@Override
				public void handle(WindowEvent event) {
					finalctrl.onShown(true);
				}
			});
        	stg.setOnHidden(new EventHandler <WindowEvent>(){
				@Override
				public void handle(WindowEvent event) {
					finalctrl.onShown(false);
				}
			});
	    }
		 
        log.trace("fxml: "+fxml.getPath());
        return ctr;
	}
	
	private Scene scn = null;
	public void setScene(Scene scn){this.scn = scn;}
	public Scene getScene(){return scn;}
	protected double scn_w = 0.0;
	protected double scn_h = 0.0;
	private double oldScnW = 0.0;
	private double oldScnH = 0.0;
	private boolean scnResizing = false;
	
	// 기본값은 false입니다. 크기변화를 추적할 필요가 없으면 디폴트로 두는 것이 좋습니다.
	// Scene 생성 시 true로 전환해야 합니다.
	private boolean bUseResizeTracker = false;
	public void setUseResizeTracker(boolean b) {bUseResizeTracker = b;}

	// scn_w, scn_h의 변화를 감지 1. Scene Resizing
	// if scnSizeChangeProp is changed -> onScnResizing called, size tracking begins
	private DoubleProperty scnSizeChangeProp = new SimpleDoubleProperty(0.0);
	// scn_w, scn_h의 변화를 감지 2. Scene Resizing Aspect
	// if scnAspectChangeProp is changed -> onScnAspectChanged called
	private BooleanProperty scnAspectChangeProp = new SimpleBooleanProperty(false);
	
	public boolean getScnResizing() {return scnResizing;}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		log.warn("MyFxSceneController.initialize(): This function is not implemented.");
	}
	
	@Override
	public void afterInit(){
		// 최초 시점 설정
		scn_w = oldScnW =  scn.getWidth();
		scn_h = oldScnH =  scn.getHeight();
				
		// 크기 변화 추적
		if(bUseResizeTracker) {
			// 폭 변화 관찰
			scn.widthProperty().addListener(new ChangeListener<Number>() {
			    @Override 
			    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
			    	scn_w = (double)newValue;
			    	// Width and height are packed into one number so a single listener reacts to
			    	// either; 800x600 gives 8000600, and a change in either size changes it.
			    	scnSizeChangeProp.set(scn_w*10000+scn_h);	// 폭과 높이를 한 값으로 합쳐 크기 변화 인식
			    }
			});
			// 높이 변화 관찰
			scn.heightProperty().addListener(new ChangeListener<Number>() {
			    @Override 
			    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
			    	scn_h = (double)newValue;
			    	scnSizeChangeProp.set(scn_w*10000+scn_h);	// 폭과 높이를 한 값으로 합쳐 크기 변화 인식 
			    }
			});
			
			scnSizeChangeProp.addListener(new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
					// The flag keeps only one tracking thread running. Changes that arrive while
					// it runs only update scn_w and scn_h, which that thread polls.
					if(!scnResizing){
						scnResizing = true;	// size tracking begin	
						onScnResizing();	// Overridable function
						beginSizeTracking();// size tracking thread				
					}
				}
			});
			
			// 초기 panel size
			scnAspectChangeProp.set(scn_w<scn_h);
			scnAspectChangeProp.addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
					onScnAspectChanged(newValue);
				}});
		}
	}
	
    //// <크기 변화 제어>
	public void onShown(boolean bShow) {
		log.trace("@Overridable function : {} onShown {}", this.getClass(), bShow);
	};
	
	private void beginSizeTracking(){
		new Thread(new Runnable(){
			public void run() {
				// Polls every RESIZE_TIME_INTERVAL ms and stops at the first poll where the size
				// matches the previous poll, so resizing counts as finished after about 10 ms
				// without change.
				do{
					if(chkScnResizingEnd()){
						// The end handler is posted to the FX thread; this tracking thread never
						// touches the scene graph itself.
						Platform.runLater(()->onScnResized());	// trigger end event handler
						oldScnW = scn_w; oldScnH = scn_h;
						scnResizing = false;
						break;
					}
					oldScnW = scn_w;
					oldScnH = scn_h;
					try {Thread.sleep(RESIZE_TIME_INTERVAL);
					} catch (InterruptedException e) {
						log.trace("create : "+e.getMessage());
						e.printStackTrace();}
				}while(true);			
			}
		}).start();
	}
	
	/**
	 * True when neither width nor height moved since the previous poll.
	 */
	private synchronized boolean chkScnResizingEnd(){return !(scn_w!=oldScnW || scn_h!=oldScnH);}
	
	// Overridable
	protected void onScnResizing(){
		log.warn("MyFxSceneController.onScnResizing(): This function is not implemented.");
	}
	// Overridable
	protected void onScnResized(){scnAspectChangeProp.set(scn_w<scn_h);}
	// Overridable
	protected void onScnAspectChanged(boolean b){log.trace("MyFxSceneController.onScnAspectChanged("+b+")");}
	
	/**
	 * Needs the root to sit in a scene whose window is a Stage.
	 */
	protected void sizeRefresh(){
		Scene scn = getRoot().getScene();
		Stage stg = ((Stage)scn.getWindow());
		double width = scn.getWidth();
		stg.setWidth(width);
	}

}
