/*
 * Backs a settings window for the diagnosis thresholds kept in Config under the bus/diagnosis
 * keys. initialize loads each group's stored values into either a slider paired with a text field
 * or a set of ordered spinners. It then wires each group's Default button, which reloads the
 * stored defaults, and its Save button, which writes the current values and calls Config.Save. A
 * slider and its text field mirror each other: slider changes are formatted into the field, and
 * Enter or focus loss pushes the typed text back into the slider. The birads and echo pattern
 * spinners keep a strict order by reverting any change that would meet or pass a neighbour.
 */
package elbelor.ctr;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import elbelor.cmn.Config;
import elbelor.fx.MyFxSceneController;
import elbelor.util.EtcUtil;

public class PopSetThresholdsController extends MyFxSceneController{
	
	@FXML
	ScrollPane fxScrollPane;
	
	@FXML
	Slider fxMalignancySlider;
	@FXML
	TextField fxMalignancyTextField;
	@FXML
	Button fxMalignancyDefaultBtn;
	@FXML
	Button fxMalignancySaveBtn;
	
	/**
	 * These four spinners hold the birads thresholds. The listeners in setBiRadsThresholds keep
	 * them in the strict descending order C5 > C4C > C4B > C4A, each within 0.01 to 0.99.
	 */
	@FXML
	Spinner<Double> C5;	
	@FXML
	Spinner<Double> C4C;	
	@FXML
	Spinner<Double> C4B;
	@FXML
	Spinner<Double> C4A;
	
	@FXML 
	Button fxBiRadsDefaultBtn;
	@FXML 
	Button fxBiRadsSaveBtn;	
		
	/**
	 * These spinners hold the echo pattern thresholds. They are kept in the strict ascending order
	 * anechoic < hypoechoic < isoechoic, each within 0.01 to 2.0.
	 */
	@FXML
	Spinner<Double> fxAnEchoic;
	@FXML
	Spinner<Double> fxHypoEchoic;
	@FXML
	Spinner<Double> fxIsoEchoic;
	
	@FXML 
	Button	fxEchoPatternDefaultBtn;
	@FXML 
	Button	fxEchoPatternSaveBtn;	
	
	@FXML
	Slider fxIrregularitySlider;
	@FXML
	Slider fxOvalitySlider;
	@FXML
	TextField fxIrregularityTextField;
	@FXML
	TextField fxOvalityTextField;
	@FXML 
	Button fxShapeDefaultBtn;
	@FXML 
	Button fxShapeSaveBtn;	
	
	
	
	@FXML
	Slider fxSizeRatioSlider;
	@FXML
	TextField fxSizeRatioTextField;
	@FXML
	Button fxOrientationDefaultBtn;
	@FXML
	Button fxOrientationSaveBtn;
	
	
	/**
	 * The margin sliders hold whole numbers: sharpness runs from 0 to 100 and the three counts
	 * from 0 to 10. They are saved through the "##" format in setMarginThresholds.
	 */
	@FXML
	Slider fxSharpnessSlider;
	@FXML
	TextField fxSharpnessTextField;
	@FXML
	Slider fxLobulateCountSlider;
	@FXML
	TextField fxLobulateCountTextField;
	@FXML
	Slider fxAngularCountSlider;
	@FXML
	TextField fxAngularCountTextField;
	@FXML
	Slider fxSpicularCountSlider;
	@FXML
	TextField fxSpicularCountTextField;
	@FXML
	Button fxMarginDefaultBtn;
	@FXML
	Button fxMarginSaveBtn;
	
	@FXML
	Slider fxHaloIntensitySlider;
	@FXML
	TextField fxHaloIntensityTextField;
	@FXML
	Button fxLesionBoundaryDefaultBtn;
	@FXML
	Button fxLesionBoundarySaveBtn;	
	
	
	@FXML
	Button fxCloseBtn;
	


    @Override
	public void initialize(URL location, ResourceBundle resources) {
    	// Stretches the content to the viewport width, so the pane only scrolls vertically.
    	fxScrollPane.setFitToWidth(true);
    	
    	setMalignancyThreshold();
    	setBiRadsThresholds();
    	setEchoPatternThresholds();
    	setShapeThresholds();
    	setOrientationThresholds();
    	setMarginThresholds();
    	setLesionBoundaryThresholds();
    	
    	// Closes the stage without writing anything. Only values already stored with a Save button
    	// are kept in Config.
    	fxCloseBtn.setOnAction(e -> {
    		getStage().close();
    	});

	}
    
    
    /**
     * Loads the malignancy threshold (range 0 to 1) into a slider and a text field, keeps the two
     * in sync, and binds the Default and Save buttons for the single key
     * bus/diagnosis/benignormalignant/malignancy.
     */
    private void setMalignancyThreshold () {
    	
    	String malignancy = Config.getInstance().getString("bus/diagnosis/benignormalignant/malignancy");
    	// The field shows the stored string as it is, and the slider gets its parsed value.
    	fxMalignancyTextField.setText(malignancy);
    	fxMalignancySlider.setValue(EtcUtil.safeCastDbl(malignancy)); 
    	fxMalignancySlider.setMax(1);
    	fxMalignancySlider.setMin(0);
    	
    	// This listener is added after the initial setValue, so loading the window does not
    	// reformat the stored text.
    	fxMalignancySlider.valueProperty().addListener(
        	new ChangeListener<Number> () {
				public void changed(ObservableValue<? extends Number> observable, 
						Number oldValue, Number newValue) {
					// The "#.##" pattern keeps at most two decimals and drops trailing zeros.
					// Moving the slider therefore rounds the field's text, and that text is what
					// Save stores.
					DecimalFormat df = new DecimalFormat("#.##");
		    		fxMalignancyTextField.setText( df.format(newValue));			
				}
        	}
        );
    	
    	fxMalignancyTextField.setOnKeyPressed(new EventHandler<KeyEvent>() {
    	    @Override
    	    public void handle(KeyEvent event) {
    	    	// Only Enter commits the typed text. Other keys just edit the field until it loses
    	    	// focus.
    	    	if(event.getCode() == KeyCode.ENTER ) {
    	    		fxMalignancySlider.setValue(EtcUtil.safeCastDbl(fxMalignancyTextField.getText()));
    	    		// Setting the slider can make its listener rewrite the field in "#.##" form,
    	    		// so the caret is moved to the end of the possibly new text.
    	    		fxMalignancyTextField.positionCaret(fxMalignancyTextField.getText().length());
	    	    }
    	    }
    	});
    	
        fxMalignancyTextField.focusedProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
            {
                // newValue is false when the field loses focus. Committing then keeps a typed
                // value that was never confirmed with Enter.
                if (!newValue)
                {
                	fxMalignancySlider.setValue(EtcUtil.safeCastDbl(fxMalignancyTextField.getText()));
                }
            }
        	}
        );
    	
    	
        // The text is set before the slider. If the default equals the current slider value, no
        // change event fires, so the field would otherwise keep stale text.
        fxMalignancyDefaultBtn.setOnAction( e -> {
    		String malignancyDefault = Config.getInstance().getStringDefault("bus/diagnosis/benignormalignant/malignancy");
        	// When no default is stored, both controls are left unchanged and only a trace entry
        	// is logged.
        	if( malignancyDefault != null) {
        		fxMalignancyTextField.setText( malignancyDefault );
        		fxMalignancySlider.setValue(EtcUtil.safeCastDbl(malignancyDefault));
            	
        	}
        	else {
				log.trace("get default from config is null");
			}
        });
        
        // Stores the field's text as typed, not the slider value. Text edited without Enter or
        // focus loss is still what gets saved.
        fxMalignancySaveBtn.setOnAction( e-> {
        	if( fxMalignancyTextField.getText() != null) {
        		Config.getInstance().setString("bus/diagnosis/benignormalignant/malignancy", fxMalignancyTextField.getText());
        		// Persists the change right after the key is set, so each Save button writes to
        		// storage on its own.
        		Config.getInstance().Save(null);		
            }
        	else {
				log.trace("textField.getText() null");
			}			
        });
    	
    	
    }
    
    
    /**
     * Builds the four birads spinners from stored values, wires listeners that revert any step
     * breaking C5 > C4C > C4B > C4A, and binds Default and Save. Each listener compares against
     * its neighbours' current values, so every neighbour needs a value factory before the user can
     * change anything.
     */
    private void setBiRadsThresholds() {
        // The arguments are min 0.01, max 0.99, initial value from Config, and a step of 0.01.
        SpinnerValueFactory.DoubleSpinnerValueFactory C5Vf = 
    	              new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 0.99, 
    	              EtcUtil.safeCastDbl(Config.getInstance().getString("bus/diagnosis/birads/C5")), 0.01);
    	C5.setValueFactory(C5Vf);
    	// The change is rejected when C5 would drop to C4C or below. For example, with C4C at
    	// 0.60, stepping C5 from 0.61 down to 0.60 puts it back to 0.61.
    	C5.valueProperty().addListener((obs, oldValue, newValue) -> {
    	    if (newValue <= C4C.getValue()) {
    	    	// Restoring oldValue fires this listener again, but oldValue already kept the
    	    	// order, so the second pass accepts it and the recursion stops.
    	    	C5.getValueFactory().setValue((oldValue));
    	    }
    	});
    	
        SpinnerValueFactory.DoubleSpinnerValueFactory C4CVf = 
    	           new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 0.99, 
    	           EtcUtil.safeCastDbl(Config.getInstance().getString("bus/diagnosis/birads/C4C")), 0.01);
    	C4C.setValueFactory(C4CVf);
        // C4C is bounded on both sides: it must stay below C5 and above C4B. Either failed check
        // restores the previous value.
        C4C.valueProperty().addListener((obs, oldValue, newValue) -> {
    	    if (newValue >= C5.getValue()) {
    	    	C4C.getValueFactory().setValue((oldValue));
    		}
    	    if (newValue <= C4B.getValue()) {
    	    	C4C.getValueFactory().setValue((oldValue));
    	    }    	    
    	});
    	
        SpinnerValueFactory.DoubleSpinnerValueFactory C4BVf = 
    	           new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 0.99, 
    	           EtcUtil.safeCastDbl(Config.getInstance().getString("bus/diagnosis/birads/C4B")), 0.01);
    	C4B.setValueFactory(C4BVf);
        // C4B must stay strictly between C4A and C4C.
        C4B.valueProperty().addListener((obs, oldValue, newValue) -> {
    	    if (newValue >= C4C.getValue()) {
    	    	C4B.getValueFactory().setValue((oldValue));
    	    }
    	    if (newValue <= C4A.getValue()) {
    	    	C4B.getValueFactory().setValue((oldValue));
    	    }    	    	
    	});
    	
        SpinnerValueFactory.DoubleSpinnerValueFactory C4AVf = 
    	           new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 0.99, 
    	           EtcUtil.safeCastDbl(Config.getInstance().getString("bus/diagnosis/birads/C4A")), 0.01);
    	C4A.setValueFactory(C4AVf);
        // C4A has only an upper neighbour. Its lower limit is the factory minimum of 0.01.
        C4A.valueProperty().addListener((obs, oldValue, newValue) -> {
    	    if (newValue >= C4B.getValue()) {
    	    	C4A.getValueFactory().setValue((oldValue));
    	    }    	    	
    	});	
    	
        
        // The defaults are read once, when the window is built, and the Default handler below uses
        // these captured values.
        double C5Default = EtcUtil.safeCastDbl(Config.getInstance().getStringDefault("bus/diagnosis/birads/C5"));
        double C4CDefault = EtcUtil.safeCastDbl(Config.getInstance().getStringDefault("bus/diagnosis/birads/C4C"));
        double C4BDefault = EtcUtil.safeCastDbl(Config.getInstance().getStringDefault("bus/diagnosis/birads/C4B"));
        double C4ADefault = EtcUtil.safeCastDbl(Config.getInstance().getStringDefault("bus/diagnosis/birads/C4A"));
        
        // Each setValue is still checked by the listeners against the neighbours' current values.
        // For example, with C5 at 0.70, C4C at 0.60 and C4B at 0.30, and defaults of 0.50 for C5
        // and 0.40 for C4C, the first pass rejects C5 (0.50 is not above 0.60) but accepts C4C.
        // The second pass then accepts C5, because 0.50 is above 0.40.
        fxBiRadsDefaultBtn.setOnAction( e -> {
        	// repeated so values rejected by the ordering checks get applied on a later pass
        	for(int i=0;i<3;i++) {
        		C5Vf.setValue(C5Default);
        		C4CVf.setValue(C4CDefault);
        		C4BVf.setValue(C4BDefault);
        		C4AVf.setValue(C4ADefault);
        	}
        });

        // Writes each spinner value as Double.toString text under its own key, then persists all
        // four at once.
        fxBiRadsSaveBtn.setOnAction( e -> {
    		Config.getInstance().setString("bus/diagnosis/birads/C5", C5.getValue().toString());
    		Config.getInstance().setString("bus/diagnosis/birads/C4C", C4C.getValue().toString());
    		Config.getInstance().setString("bus/diagnosis/birads/C4B", C4B.getValue().toString());
    		Config.getInstance().setString("bus/diagnosis/birads/C4A", C4A.getValue().toString());
        	Config.getInstance().Save(null);
        });
    }	
    
    
    /**
     * Builds the three echo pattern spinners (range 0.01 to 2.0, step 0.01) from stored values,
     * with listeners keeping anechoic < hypoechoic < isoechoic, and binds Default and Save.
     */
    private void setEchoPatternThresholds() {
    	
        SpinnerValueFactory.DoubleSpinnerValueFactory anEchoicVf = 
     	           new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 2.0, 
     	           EtcUtil.safeCastDbl(Config.getInstance().getString("bus/diagnosis/echopattern/anechoic")), 0.01);
     	fxAnEchoic.setValueFactory(anEchoicVf);
     	// Anechoic has only an upper neighbour, so it is rejected only when it reaches or passes
     	// hypoechoic.
     	fxAnEchoic.valueProperty().addListener((obs, oldValue, newValue) -> {
     	    if (newValue >= fxHypoEchoic.getValue()) {
     	    	fxAnEchoic.getValueFactory().setValue((oldValue));
     	    }
     	});    	
     	

        SpinnerValueFactory.DoubleSpinnerValueFactory hypoEchoicVf = 
     	           new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 2.0, 
     	           EtcUtil.safeCastDbl(Config.getInstance().getString("bus/diagnosis/echopattern/hypoechoic")), 0.01);
     	fxHypoEchoic.setValueFactory(hypoEchoicVf);
     	// Hypoechoic must stay strictly between anechoic and isoechoic. Either failed check
     	// restores the previous value.
     	fxHypoEchoic.valueProperty().addListener((obs, oldValue, newValue) -> {
     	    if (newValue <= fxAnEchoic.getValue()) {
     	    	fxHypoEchoic.getValueFactory().setValue((oldValue));
     	    }
     	    if (newValue >= fxIsoEchoic.getValue()) {
     	    	fxHypoEchoic.getValueFactory().setValue((oldValue));
     	    }     	    
     	});
     	
        SpinnerValueFactory.DoubleSpinnerValueFactory isoEchoicVf = 
     	          new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 2.0, 
     	          EtcUtil.safeCastDbl(Config.getInstance().getString("bus/diagnosis/echopattern/isoechoic")), 0.01);
     	fxIsoEchoic.setValueFactory(isoEchoicVf);
     	// Isoechoic has only a lower neighbour. Its upper limit is the factory maximum of 2.0.
     	fxIsoEchoic.valueProperty().addListener((obs, oldValue, newValue) -> {
     	    if (newValue <= fxHypoEchoic.getValue()) {
     	    	fxIsoEchoic.getValueFactory().setValue((oldValue));
     	    }    	    
     	}); 	
    	
        
        // The defaults are read once here and captured by the Default handler.
        double anEchoicDefault = EtcUtil.safeCastDbl(Config.getInstance().getStringDefault("bus/diagnosis/echopattern/anechoic"));
        double hypoEchoicDefault = EtcUtil.safeCastDbl(Config.getInstance().getStringDefault("bus/diagnosis/echopattern/hypoechoic"));
        double isoEchoicDefault = EtcUtil.safeCastDbl(Config.getInstance().getStringDefault("bus/diagnosis/echopattern/isoechoic"));
        
        // For example, with the spinners at 0.5, 0.6 and 0.7 and defaults of 0.5, 0.9 and 1.0, the
        // first pass rejects hypoechoic 0.9 because isoechoic is still 0.7, then isoechoic moves
        // to 1.0. The second pass then accepts 0.9.
        fxEchoPatternDefaultBtn.setOnAction( e -> {
        	// repeated so values rejected by the ordering checks get applied on a later pass
        	for(int i=0;i<2;i++) {
                 anEchoicVf.setValue(anEchoicDefault);
                 hypoEchoicVf.setValue(hypoEchoicDefault);
                 isoEchoicVf.setValue(isoEchoicDefault);
        	}
        });

        // Persists all three spinner values together as Double.toString text.
        fxEchoPatternSaveBtn.setOnAction( e -> {
    		Config.getInstance().setString("bus/diagnosis/echopattern/anechoic", fxAnEchoic.getValue().toString());
    		Config.getInstance().setString("bus/diagnosis/echopattern/hypoechoic", fxHypoEchoic.getValue().toString());
    		Config.getInstance().setString("bus/diagnosis/echopattern/isoechoic", fxIsoEchoic.getValue().toString());
        	Config.getInstance().Save(null);
        });    	
    }
    
    
    
    /**
     * Wires two slider and text field pairs, irregularity and ovality, with the same sync rules as
     * malignancy. Default and Save treat the pair as one unit.
     */
    private void setShapeThresholds () {
    	
    	String irregularity = Config.getInstance().getString("bus/diagnosis/shape/irregular");
    	fxIrregularityTextField.setText(irregularity);
    	fxIrregularitySlider.setValue(EtcUtil.safeCastDbl(irregularity)); 
    	// Only the maximum is set, so the minimum stays at the Slider default of 0.
    	fxIrregularitySlider.setMax(1);
    	
    	fxIrregularitySlider.valueProperty().addListener(
        	new ChangeListener<Number> () {
				public void changed(ObservableValue<? extends Number> observable, 
						Number oldValue, Number newValue) {
					DecimalFormat df = new DecimalFormat("#.##");
		    		fxIrregularityTextField.setText( df.format(newValue));			
				}
        	}
        );
    	
    	fxIrregularityTextField.setOnKeyPressed(new EventHandler<KeyEvent>() {
    	    @Override
    	    public void handle(KeyEvent event) {
    	    	if(event.getCode() == KeyCode.ENTER ) {
    	    		fxIrregularitySlider.setValue(EtcUtil.safeCastDbl(fxIrregularityTextField.getText()));
    	    		fxIrregularityTextField.positionCaret(fxIrregularityTextField.getText().length());
	    	    }
    	    }
    	});
    	
        fxIrregularityTextField.focusedProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
            {
                if (!newValue)
                {
                	fxIrregularitySlider.setValue(EtcUtil.safeCastDbl(fxIrregularityTextField.getText()));
                }
            }
        	}
        );
    	
    	
    	
    	// Ovality repeats the irregularity wiring with its own key, slider and field. Its range is
    	// also 0 to 1.
    	String ovality = Config.getInstance().getString("bus/diagnosis/shape/ovality");
    	fxOvalityTextField.setText(ovality);
    	fxOvalitySlider.setValue(EtcUtil.safeCastDbl(ovality)); 
    	fxOvalitySlider.setMax(1);
    	fxOvalitySlider.valueProperty().addListener(
        	new ChangeListener<Number> () {
				public void changed(ObservableValue<? extends Number> observable, 
						Number oldValue, Number newValue) {
					DecimalFormat df = new DecimalFormat("#.##");
		    		fxOvalityTextField.setText( df.format(newValue));			
				}
        	}
        );
    	
    	fxOvalityTextField.setOnKeyPressed(new EventHandler<KeyEvent>() {
    	    @Override
    	    public void handle(KeyEvent event) {
    	    	if(event.getCode() == KeyCode.ENTER ) {
    	    		fxOvalitySlider.setValue(EtcUtil.safeCastDbl(fxOvalityTextField.getText()));
    	    		fxOvalityTextField.positionCaret(fxOvalityTextField.getText().length());
	    	    }
    	    }
    	});
    	
        fxOvalityTextField.focusedProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
            {
                if (!newValue)
                {
                	fxOvalitySlider.setValue(EtcUtil.safeCastDbl(fxOvalityTextField.getText()));
                }
            }
        	}
        );
    	
    	
    	
        
        
        // Both defaults must be present. If either is null, neither control is changed.
        fxShapeDefaultBtn.setOnAction( e -> {
    		String irregularityDefault = Config.getInstance().getStringDefault("bus/diagnosis/shape/irregular");
    		String ovalityDefault = Config.getInstance().getStringDefault("bus/diagnosis/shape/ovality");
        	if( irregularityDefault != null && ovalityDefault != null) {
        		fxIrregularityTextField.setText( irregularityDefault );
            	fxOvalityTextField.setText( ovalityDefault );
        		fxIrregularitySlider.setValue(EtcUtil.safeCastDbl(irregularityDefault));
        		fxOvalitySlider.setValue(EtcUtil.safeCastDbl(ovalityDefault));
            	
        	}
        	else {
				log.trace("get default from config is null");
			}       	
        });

        // Saves both fields' text as typed, and only when both are non-null. Both keys are then
        // persisted together.
        fxShapeSaveBtn.setOnAction( e-> {
        	if( fxIrregularityTextField.getText() != null && fxOvalityTextField.getText() != null) {
        		
        		Config.getInstance().setString("bus/diagnosis/shape/irregular", fxIrregularityTextField.getText());
        		Config.getInstance().setString("bus/diagnosis/shape/ovality", fxOvalityTextField.getText());
        		Config.getInstance().Save(null);
        		
            }
        	else {
				log.trace("textField.getText() null");
			}
        	
        });    	
    	
    	
    }
    
    /**
     * Loads the size ratio into a slider ranging from 0 to 5, synced with its text field, and
     * binds Default and Save for the single orientation key.
     */
    private void setOrientationThresholds() {
    	
    	String sizeRatio = Config.getInstance().getString("bus/diagnosis/orientation/sizeratio");
    	fxSizeRatioTextField.setText(sizeRatio);
    	fxSizeRatioSlider.setValue(EtcUtil.safeCastDbl(sizeRatio)); 
    	fxSizeRatioSlider.setMax(5);
    	fxSizeRatioSlider.setMin(0);
    	
    	fxSizeRatioSlider.valueProperty().addListener(
        	new ChangeListener<Number> () {
				public void changed(ObservableValue<? extends Number> observable, 
						Number oldValue, Number newValue) {
					DecimalFormat df = new DecimalFormat("#.##");
		    		fxSizeRatioTextField.setText( df.format(newValue));			
				}
        	}
        );
    	
    	fxSizeRatioTextField.setOnKeyPressed(new EventHandler<KeyEvent>() {
    	    @Override
    	    public void handle(KeyEvent event) {
    	    	if(event.getCode() == KeyCode.ENTER ) {
    	    		fxSizeRatioSlider.setValue(EtcUtil.safeCastDbl(fxSizeRatioTextField.getText()));
    	    		fxSizeRatioTextField.positionCaret(fxSizeRatioTextField.getText().length());
	    	    }
    	    }
    	});
    	
        fxSizeRatioTextField.focusedProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
            {
                if (!newValue)
                {
                	fxSizeRatioSlider.setValue(EtcUtil.safeCastDbl(fxSizeRatioTextField.getText()));
                }
            }
        	}
        );
    	
        
        // The text is set before the slider so the field is correct even when the slider value
        // does not change.
        fxOrientationDefaultBtn.setOnAction( e -> {
    		String sizeRatioDefault = Config.getInstance().getStringDefault("bus/diagnosis/orientation/sizeratio");
        	if( sizeRatioDefault != null) {
        		fxSizeRatioTextField.setText( sizeRatioDefault );
        		fxSizeRatioSlider.setValue(EtcUtil.safeCastDbl(sizeRatioDefault));
            	
        	}
        	else {
				log.trace("get default from config is null");
			}
        });
        
        // Stores the field's text as typed, not the slider value.
        fxOrientationSaveBtn.setOnAction( e-> {
        	if( fxSizeRatioTextField.getText() != null) {
        		Config.getInstance().setString("bus/diagnosis/orientation/sizeratio", fxSizeRatioTextField.getText());
        		Config.getInstance().Save(null);
            }
        	else {
				log.trace("textField.getText() null");
			}
        });    	
    	
    	
    	
    }    

   /**
    * Wires four integer-valued slider and text field pairs for the margin thresholds: sharpness,
    * plus lobulate, angular and spicular counts. Unlike the other groups, Save stores the slider
    * values rather than the field text.
    */
   private void setMarginThresholds() {

	   // The "##" pattern shows whole numbers only and rounds with DecimalFormat's default
	   // HALF_EVEN mode: 42.6 becomes "43" and 42.5 becomes "42". It is shared by all four
	   // listeners and by Save.
	   DecimalFormat df = new DecimalFormat("##");
	   
    	String sharpness = Config.getInstance().getString("bus/diagnosis/margin/sharpness");
    	fxSharpnessTextField.setText(sharpness);
    	// The stored value must be a plain integer string. Integer.parseInt throws
    	// NumberFormatException on text such as "50.0" or on null, which would abort initialize
    	// before the remaining groups are wired.
    	fxSharpnessSlider.setValue(Integer.parseInt(sharpness)); 
    	fxSharpnessSlider.setMax(100);
    	fxSharpnessSlider.setMin(0);
    	fxSharpnessSlider.valueProperty().addListener(
        	new ChangeListener<Number> () {
				public void changed(ObservableValue<? extends Number> observable, 
						Number oldValue, Number newValue) {
		    		fxSharpnessTextField.setText( df.format(newValue));			
				}
        	}
        );
    	fxSharpnessTextField.setOnKeyPressed(new EventHandler<KeyEvent>() {
    	    @Override
    	    public void handle(KeyEvent event) {
    	    	if(event.getCode() == KeyCode.ENTER ) {
    	    		// The margin fields use the two-argument safeCastDbl form, passing the
    	    		// slider's current value as the second argument.
    	    		fxSharpnessSlider.setValue(EtcUtil.safeCastDbl(fxSharpnessTextField.getText(), fxSharpnessSlider.getValue()));
    	    		fxSharpnessTextField.positionCaret(fxSharpnessTextField.getText().length());
    	    	}
    	    }
    	});
        fxSharpnessTextField.focusedProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
            {
                if (!newValue)
                {
                	fxSharpnessSlider.setValue(EtcUtil.safeCastDbl(fxSharpnessTextField.getText(), fxSharpnessSlider.getValue()));
                }
            }
        	}
        );
        
        
    	// Lobulate count follows the sharpness pattern, with a range of 0 to 10.
    	String lobulateCount = Config.getInstance().getString("bus/diagnosis/margin/lobulatecount");
    	fxLobulateCountTextField.setText(lobulateCount);
    	fxLobulateCountSlider.setValue(Integer.parseInt(lobulateCount)); 
    	fxLobulateCountSlider.setMax(10);
    	fxLobulateCountSlider.setMin(0);
    	fxLobulateCountSlider.valueProperty().addListener(
        	new ChangeListener<Number> () {
				public void changed(ObservableValue<? extends Number> observable, 
						Number oldValue, Number newValue) {
		    		fxLobulateCountTextField.setText( df.format(newValue));			
				}
        	}
        );
    	fxLobulateCountTextField.setOnKeyPressed(new EventHandler<KeyEvent>() {
    	    @Override
    	    public void handle(KeyEvent event) {
    	    	if(event.getCode() == KeyCode.ENTER ) {
    	    		fxLobulateCountSlider.setValue(EtcUtil.safeCastDbl(fxLobulateCountTextField.getText(), fxLobulateCountSlider.getValue()));
    	    		fxLobulateCountTextField.positionCaret(fxLobulateCountTextField.getText().length());
    	    	}
    	    }
    	});
        fxLobulateCountTextField.focusedProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
            {
                if (!newValue)
                {
                	fxLobulateCountSlider.setValue(EtcUtil.safeCastDbl(fxLobulateCountTextField.getText(), fxLobulateCountSlider.getValue()));
                }
            }
        	}
        );

        
     	// Angular count follows the same pattern, with a range of 0 to 10.
     	String angularCount = Config.getInstance().getString("bus/diagnosis/margin/angularcount");
    	fxAngularCountTextField.setText(angularCount);
    	fxAngularCountSlider.setValue(Integer.parseInt(angularCount)); 
    	fxAngularCountSlider.setMax(10);
    	fxAngularCountSlider.setMin(0);
    	fxAngularCountSlider.valueProperty().addListener(
        	new ChangeListener<Number> () {
				public void changed(ObservableValue<? extends Number> observable, 
						Number oldValue, Number newValue) {
		    		fxAngularCountTextField.setText( df.format(newValue));			
				}
        	}
        );
    	fxAngularCountTextField.setOnKeyPressed(new EventHandler<KeyEvent>() {
    	    @Override
    	    public void handle(KeyEvent event) {
    	    	if(event.getCode() == KeyCode.ENTER ) {
    	    		fxAngularCountSlider.setValue(EtcUtil.safeCastDbl(fxAngularCountTextField.getText(), fxAngularCountSlider.getValue()));
    	    		fxAngularCountTextField.positionCaret(fxAngularCountTextField.getText().length());
    	    	}
    	    }
    	});
        fxAngularCountTextField.focusedProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
            {
                if (!newValue)
                {
                	fxAngularCountSlider.setValue(EtcUtil.safeCastDbl(fxAngularCountTextField.getText(), fxAngularCountSlider.getValue()));
                }
            }
        	}
        );

     	// Spicular count follows the same pattern, with a range of 0 to 10.
     	String spicularCount = Config.getInstance().getString("bus/diagnosis/margin/spicularcount");
    	fxSpicularCountTextField.setText(spicularCount);
    	fxSpicularCountSlider.setValue(Integer.parseInt(spicularCount)); 
    	fxSpicularCountSlider.setMax(10);
    	fxSpicularCountSlider.setMin(0);
    	fxSpicularCountSlider.valueProperty().addListener(
        	new ChangeListener<Number> () {
				public void changed(ObservableValue<? extends Number> observable, 
						Number oldValue, Number newValue) {
		    		fxSpicularCountTextField.setText( df.format(newValue));			
				}
        	}
        );
    	fxSpicularCountTextField.setOnKeyPressed(new EventHandler<KeyEvent>() {
    	    @Override
    	    public void handle(KeyEvent event) {
    	    	if(event.getCode() == KeyCode.ENTER ) {
    	    		fxSpicularCountSlider.setValue(EtcUtil.safeCastDbl(fxSpicularCountTextField.getText(), fxSpicularCountSlider.getValue()));
    	    		fxSpicularCountTextField.positionCaret(fxSpicularCountTextField.getText().length());
    	    	}
    	    }
    	});
        fxSpicularCountTextField.focusedProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
            {
                if (!newValue)
                {
                	fxSpicularCountSlider.setValue(EtcUtil.safeCastDbl(fxSpicularCountTextField.getText(), fxSpicularCountSlider.getValue()));
                }
            }
        	}
        );

    	
    	
    	 
	   // Unlike the other Default handlers, this one has no null check: all four defaults are read
	   // and applied unconditionally.
	   fxMarginDefaultBtn.setOnAction( e -> {
		   
	       	String sharpnessDefault = Config.getInstance().getStringDefault("bus/diagnosis/margin/sharpness");
	    	String lobulateCountDefault = Config.getInstance().getStringDefault("bus/diagnosis/margin/lobulatecount");
	       	String angularCountDefault = Config.getInstance().getStringDefault("bus/diagnosis/margin/angularcount");
	    	String spicularCountDefault = Config.getInstance().getStringDefault("bus/diagnosis/margin/spicularcount");

	        // All texts are set before the sliders, so a slider whose value does not change still
	        // shows its default text.
	        fxSharpnessTextField.setText( sharpnessDefault );
	        fxLobulateCountTextField.setText( lobulateCountDefault );
	        fxAngularCountTextField.setText( angularCountDefault );
	        fxSpicularCountTextField.setText( spicularCountDefault ); 
	    	
	        fxSharpnessSlider.setValue( EtcUtil.safeCastDbl(sharpnessDefault));
	        fxLobulateCountSlider.setValue( EtcUtil.safeCastDbl(lobulateCountDefault));
	        fxAngularCountSlider.setValue( EtcUtil.safeCastDbl(angularCountDefault));
	        fxSpicularCountSlider.setValue( EtcUtil.safeCastDbl(spicularCountDefault));    	    	    
	    } );
	   
	   // Saves each slider value through "##", not the field text. For example, a slider at 7.4 is
	   // stored as "7", which keeps the Integer.parseInt load above able to read it.
	   fxMarginSaveBtn.setOnAction( e-> {
		      Config.getInstance().setString("bus/diagnosis/margin/sharpness", df.format(fxSharpnessSlider.getValue()));
			  Config.getInstance().setString("bus/diagnosis/margin/lobulatecount", df.format(fxLobulateCountSlider.getValue()));
			  Config.getInstance().setString("bus/diagnosis/margin/angularcount", df.format(fxAngularCountSlider.getValue()));
			  Config.getInstance().setString("bus/diagnosis/margin/spicularcount", df.format(fxSpicularCountSlider.getValue()));
			  Config.getInstance().Save(null);	        
	    } );	   
	    
   }



/**
 * Loads the halo intensity into a slider ranging from 0 to 1, synced with its text field, and
 * binds Default and Save for the single lesion boundary key.
 */
private void setLesionBoundaryThresholds () {
    	
    	String haloIntensity = Config.getInstance().getString("bus/diagnosis/lesionboundary/halointensity");
    	fxHaloIntensityTextField.setText(haloIntensity);
    	fxHaloIntensitySlider.setValue(EtcUtil.safeCastDbl(haloIntensity)); 
    	fxHaloIntensitySlider.setMax(1);
    	fxHaloIntensitySlider.setMin(0);
    	
    	// This listener is added after the initial setValue, so loading does not reformat the
    	// stored text.
    	fxHaloIntensitySlider.valueProperty().addListener(
        	new ChangeListener<Number> () {
				public void changed(ObservableValue<? extends Number> observable, 
						Number oldValue, Number newValue) {
					DecimalFormat df = new DecimalFormat("#.##");
		    		fxHaloIntensityTextField.setText( df.format(newValue));			
				}
        	}
        );
    	
    	fxHaloIntensityTextField.setOnKeyPressed(new EventHandler<KeyEvent>() {
    	    @Override
    	    public void handle(KeyEvent event) {
    	    	if(event.getCode() == KeyCode.ENTER ) {
    	    		fxHaloIntensitySlider.setValue(EtcUtil.safeCastDbl(fxHaloIntensityTextField.getText()));
    	    		fxHaloIntensityTextField.positionCaret(fxHaloIntensityTextField.getText().length());
	    	    }
    	    }
    	});
    	
        fxHaloIntensityTextField.focusedProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
            {
                if (!newValue)
                {
                	fxHaloIntensitySlider.setValue(EtcUtil.safeCastDbl(fxHaloIntensityTextField.getText()));
                }
            }
        	}
        );
    	
    	
        // When the default is null, both controls stay unchanged and only a trace entry is logged.
        fxLesionBoundaryDefaultBtn.setOnAction( e -> {
    		String haloIntensityDefault = Config.getInstance().getStringDefault("bus/diagnosis/lesionboundary/halointensity");
        	if( haloIntensityDefault != null) {
        		fxHaloIntensityTextField.setText( haloIntensityDefault );
        		fxHaloIntensitySlider.setValue(EtcUtil.safeCastDbl(haloIntensityDefault));
            	
        	}
        	else {
				log.trace("get default from config is null");
			}
        });
        
        // Stores the field's text as typed, then persists it.
        fxLesionBoundarySaveBtn.setOnAction( e-> {
        	if( fxHaloIntensityTextField.getText() != null) {
        		Config.getInstance().setString("bus/diagnosis/lesionboundary/halointensity", fxHaloIntensityTextField.getText());
        		Config.getInstance().Save(null);
            }
        	else {
				log.trace("textField.getText() null");
			}
        });    	
    	
    	
    }    

}
