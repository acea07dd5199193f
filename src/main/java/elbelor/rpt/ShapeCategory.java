/*
 * Draws a small rounded badge that shows a lesion's AI result as text over a colored rectangle.
 * The score constructor reads the display mode from Config and turns the score into a percentage,
 * a benign/malignant class or a BI-RADS category. It stores the result in the matching field and
 * in commonText, then calls _create, which builds the label, rectangle and border region from that
 * field. The category constructor skips the score and always uses BI-RADS. Both constructors
 * register a listener so that later changes to textAlignment realign the three children.
 */
package elbelor.rpt;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.TextAlignment;

import java.util.Locale;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.Enums.AIResultDisplayMode;
import elbelor.cmn.Enums.BMCategory;
import elbelor.cmn.Enums.Category;
import elbelor.util.EtcUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShapeCategory extends StackPane {
	
    // logger
    protected Logger log = LoggerFactory.getLogger(this.getClass());
    
	// public properties
    public SimpleObjectProperty<Pos>        textAlignment  = new SimpleObjectProperty<Pos>(Pos.TOP_CENTER);
	
    // instance properties
    private Enums.Category category;
    private Enums.BMCategory bm;
    
    /**
     * Formatted percentage such as "45.7%" in Malignancy mode. _create strips the percent sign
     * from it in place, so afterwards it holds only the number, while the label keeps the sign.
     */
    private String malignancy;
    private Label text = new Label();
    private DropShadow dropShadow = new DropShadow();
    private Region rgn = new Region();
    private Rectangle    rect = new Rectangle();
    /**
     * Decides which field _create reads and which colors and borders it uses; defaults to BI-RADS.
     */
    private AIResultDisplayMode displayMode = AIResultDisplayMode.BIRADs;
    /**
     * Text returned by getCommonText. It stays empty when the badge is built from a Category, and
     * it is null in Malignancy mode when the score is not positive.
     */
    private String commonText = "";
    
    /** Creation by malignancy score
     * @param score malignancy score
     * @param isTableCell smaller shape, always visible
     */
    public ShapeCategory(double score, boolean isTableCell) {
    	
		// Diagnosis Display Mode - BI-RADS, Benign/Malignant or Malignancy
		displayMode = AIResultDisplayMode.BIRADs; 
        // Any failure reading or parsing the configured mode falls back to BI-RADS.
        try {
			displayMode = AIResultDisplayMode.getType(Config.getInstance().getString("bus/diagnosis/displaymode"));
		} catch (Exception e) {
			displayMode = AIResultDisplayMode.BIRADs; 
		}
     
        double malignancy = score;
        // Hidden until the end of the constructor, where it is shown only for a positive score or
        // inside a table cell, so an unscored lesion draws nothing outside tables.
        setVisible(false);
        int width = 40;
        int height = 30;
        if(isTableCell) {
        	width = 30;
        	height = 20;
        }
        
        Category category;
        switch(displayMode) {
		case Malignancy :
			String malForDisplay = null;
	        // The score is a fraction, so 0.4567 is formatted as "45.7%". Locale.ROOT keeps the
	        // decimal separator a period so _create can parse the number back. A score of zero or
	        // less leaves the text null.
	        if (malignancy > 0.) { 
	        	malForDisplay = String.format(Locale.ROOT, "%.1f", (malignancy*100.)) + "%";
				   log.trace("malignancy : {}", malignancy);
	        }
	        this.malignancy = malForDisplay;
	        this.commonText = malForDisplay;
	        // Five pixels wider to fit the percentage text.
	        _create(width + 5, height);
			break;
			
		case BenignMalignant :
			BMCategory bmCategory = BMCategory.N;
			double malignancyThreshold = EtcUtil.safeCastDbl( Config.getInstance().getString("bus/diagnosis/benignormalignant/malignancy"));
	        // Scores strictly between zero and the configured threshold are benign, scores at or
	        // above it are malignant, and anything else stays N.
	        if (malignancy > 0. && malignancy < malignancyThreshold) bmCategory = BMCategory.B;
	        else if (malignancy >= malignancyThreshold) bmCategory = BMCategory.M;
	        if (malignancy > 0.) {
	        	log.trace("malignancy : {}, malignancy threshold : {}", malignancy, malignancyThreshold);	        	
	        }
	        
	        this.bm = (bmCategory);
	        this.commonText = bmCategory.toString();
	        _create(width, height);
	        break; 
	        
		case BIRADs:
		default:
			// C3 is the fallback when the score exceeds none of the thresholds.
			category = Category.C3;			
	        double c5Th = EtcUtil.safeCastDbl( Config.getInstance().getString("bus/diagnosis/birads/C5"));
	        double c4cTh = EtcUtil.safeCastDbl( Config.getInstance().getString("bus/diagnosis/birads/C4C"));
	        double c4bTh = EtcUtil.safeCastDbl( Config.getInstance().getString("bus/diagnosis/birads/C4B"));
	        double c4aTh = EtcUtil.safeCastDbl( Config.getInstance().getString("bus/diagnosis/birads/C4A"));
	        // Checked from the highest category down with strict comparisons, so the first
	        // threshold exceeded wins. With a C4B threshold of 0.3 and a C4C threshold of 0.6, a
	        // score of 0.45 gives C4B, and a score of exactly 0.6 also gives C4B.
	        if (malignancy>c5Th) category = Category.C5;
	        else if (malignancy>c4cTh) category = Category.C4C;
	        else if (malignancy>c4bTh) category = Category.C4B;
	        else if (malignancy>c4aTh) category = Category.C4A;		
	        if (malignancy > 0.) {
	        	log.trace("malignancy : {}, category(BI-RADS) thresholds : {},{},{},{}", malignancy, c5Th, c4cTh, c4bTh, c4aTh);	        	
	        }
	        
	        this.category = category;
	        this.commonText = category.toString();
	        _create(width, height);	
	        break; 			
		}
        
        
        if (malignancy > 0.) setVisible(true);
        else if(isTableCell) setVisible(true);
        
        
        // Re-aligns all three children whenever textAlignment changes after construction.
        textAlignment.addListener( new ChangeListener<Pos>() {
            @Override public void changed(ObservableValue<? extends Pos> observable, Pos oldValue, Pos newValue) {
                setAlignment( rect, newValue );
                setAlignment( rgn, newValue );
                setAlignment( text, newValue );
            }
        });  
        
    }
    
    
    /** Creation by Category
     * @param cat
     */
    public ShapeCategory( Category cat ){
        
        // Always BI-RADS, without reading Config, so the category alone decides the text and
        // color. The pane stays visible and commonText stays empty.
        category = cat ;
        displayMode = AIResultDisplayMode.BIRADs;
        _create( 30, 20 );
        
        textAlignment.addListener( new ChangeListener<Pos>() {
            @Override public void changed(ObservableValue<? extends Pos> observable, Pos oldValue, Pos newValue) {
                setAlignment( rect, newValue );
                setAlignment( rgn, newValue );
                setAlignment( text, newValue );
            }
        });        
        
    }
    
  
    /**
     * Fills the label, rectangle and border from whichever of malignancy, bm or category the
     * display mode selects, so the constructor must set that field first. Each call rebuilds the
     * children from scratch.
     */
    protected void _create( double width, double height )
    {
    	switch(displayMode) {
		case Malignancy :
			// May be null when the score was not positive, which gives an empty label.
			text.setText(malignancy);
			text.setTextFill(Color.BLACK);
			break;
			
		case BenignMalignant:			
			text.setText(bm.toString());
			break;

		case BIRADs:
		default:
			text.setText(category.toString());
			break;		
    	}    

        // text property
        text.setTextAlignment( TextAlignment.CENTER );
        text.setAlignment( Pos.CENTER );
        text.setPrefWidth( width );
        // A white offset shadow keeps dark text readable on colored fills; setIsSelected inverts
        // it.
        dropShadow.setOffsetX(1.5);
        dropShadow.setOffsetY(1.5);
        dropShadow.setColor(Color.WHITE);
        text.setEffect( dropShadow );
        text.setCache( true );
        
        // rectangle property
        rect.setWidth( width );
        rect.setHeight( height );
        // Arc sizes scale with the dimensions, so the corners stay rounded in proportion.
        rect.setArcWidth( width * 0.5);
        rect.setArcHeight( height *0.7);
        
    	switch(displayMode) {
		case Malignancy :
			
			// The threshold, 50.0 by default, is compared against the percentage number, not the
			// raw fraction.
			double threshold = Config.getInstance().getDouble("bus/clinicaltrial/malignancythreshold", 50.0);			
			if (this.malignancy != null) {
				// Stripping the sign lets "72.3%" parse as 72.3, which is above 50 and gives a
				// gray fill; 50 or below gives light gray. With no score the rectangle keeps its
				// default fill.
				this.malignancy = this.malignancy.replace("%", "");
				double dMalignancy = Double.parseDouble(this.malignancy);
				
				boolean isMalignancyOverThreshold = ((threshold < dMalignancy) ? true : false);						
				Color malCol = (isMalignancyOverThreshold ? Color.GRAY : Color.LIGHTGRAY);
				rect.setFill( malCol );
			}
			
			break;
			
		case BenignMalignant:
	        rect.setFill( bm.getColor() );
			break;

		case BIRADs:
		default:
	        rect.setFill( category.getColor() );
			break;		
    	}
                    

        // border region 
        rgn.setPrefSize( width, text.getBoundsInLocal().getHeight() );
        rgn.setMaxSize(width, text.getBoundsInLocal().getHeight());
        
        // border style
    	switch(displayMode) {
		case Malignancy :
			rgn.setStyle( "-fx-border-style: solid; -fx-border-width: 0.2; -fx-border-color: transparent;");	
			break;
			
		case BenignMalignant:
	        // Light or missing fills get a thin black border so the badge still shows against a
	        // white background. The check compares against the Color constants by reference.
	        if ((bm.getColor() == null) || (bm.getColor() == Color.WHITE) || (bm.getColor() == Color.TRANSPARENT)) rgn.setStyle( "-fx-border-style: solid; -fx-border-width: 0.2; -fx-border-color: black;"); 
	        else  rgn.setStyle( "-fx-border-style: solid; -fx-border-width: 0.2; -fx-border-color: transparent;");
			break;

		case BIRADs:
		default:
	        // Same border rule as the benign/malignant case, applied to the BI-RADS category
	        // color.
	        if ((category.getColor() == null) || (category.getColor() == Color.WHITE) || (category.getColor() == Color.TRANSPARENT)) rgn.setStyle( "-fx-border-style: solid; -fx-border-width: 0.2; -fx-border-color: black;"); 
	        else  rgn.setStyle( "-fx-border-style: solid; -fx-border-width: 0.2; -fx-border-color: transparent;");
			break;		
    	}			

        
        // structure
        this.getChildren().clear();
        this.getChildren().addAll( rect, rgn, text );
        setAlignment( rect, textAlignment.get() );
        setAlignment( rgn, textAlignment.get() );
        setAlignment( text, textAlignment.get() );

    }


    public void setIsSelected( Boolean isSelected ){
        
    	// Selected gives white text with a black shadow; unselected restores black text with the
    	// white shadow.
    	text.setTextFill( (isSelected) ? Color.WHITE       : Color.BLACK      );
        dropShadow.setColor( (isSelected) ? Color.BLACK       : Color.WHITE      );

    }    
    
	public String getCommonText() {
		return this.commonText;
	}
    
}
