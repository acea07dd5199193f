/*
 * Holds the findings for one breast lesion as JavaFX properties: plane, size and position text,
 * nature, two categories, a set of enum descriptors, a surrounding-tissue flag set, a comment and
 * a malignancy score, plus ten column-visibility flags. Every constructor and both load methods
 * funnel their values through the protected set() method, so its order of assignments and its
 * position-based category override apply on every path. saveJson and loadJson write and read one
 * flat JsonObject with fixed keys; most descriptor enums travel as integer values converted with
 * each enum's getType. loadJson_legacy reads the same keys but tries categories as strings first.
 */
package elbelor.rpt;

import com.google.gson.JsonObject;

import java.util.EnumSet;
import java.util.StringJoiner;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import elbelor.cmn.Enums;
import elbelor.cmn.IJsonArchive;
import elbelor.cmn.OCRParsingUtil;
import elbelor.etc.Pair;
import elbelor.util.EtcUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MassBaseModel implements IJsonArchive {
    /**
     * Created from getClass(), so a subclass logs under its own class name rather than this one.
     */
    protected Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * Both raw fields sit beside their edited counterparts; when loadJson finds no rawsize or
     * rawposition key, it fills the raw value with the size or position text.
     */
    protected StringProperty RawSize = new SimpleStringProperty("");
    protected StringProperty RawPosition = new SimpleStringProperty("");
    protected StringProperty Size = new SimpleStringProperty("");
    protected StringProperty Position = new SimpleStringProperty("");
    /**
     * The ten _B flags start true and are saved and loaded as table column visibility options; a
     * key missing from the JSON also loads as true.
     */
    protected BooleanProperty Echo_pattern_B = new SimpleBooleanProperty(true);
    protected BooleanProperty Shape_B = new SimpleBooleanProperty(true);
    protected BooleanProperty Orientation_B = new SimpleBooleanProperty(true);
    protected BooleanProperty Margin_B = new SimpleBooleanProperty(true);
    protected BooleanProperty Lesion_boundary_B = new SimpleBooleanProperty(true);
    protected BooleanProperty Acoustic_posterior_B = new SimpleBooleanProperty(true);
    protected BooleanProperty Surrounding_tissue_B = new SimpleBooleanProperty(true);
    protected BooleanProperty Calcifications_B = new SimpleBooleanProperty(true);
    protected BooleanProperty Lymph_nodes_B = new SimpleBooleanProperty(true);
    protected BooleanProperty Vascularity_B = new SimpleBooleanProperty(true); 
    /**
     * Unlike the column flags, SAArea_B, AXArea_B and Checked start false and never go into the
     * JSON written by saveJson.
     */
    protected BooleanProperty SAArea_B = new SimpleBooleanProperty(false);
    protected BooleanProperty AXArea_B = new SimpleBooleanProperty(false);
    protected BooleanProperty Checked = new SimpleBooleanProperty(false);
    protected StringProperty SegmentComment = new SimpleStringProperty("");
    protected ObjectProperty<Enums.Nature> Nature_2 = new SimpleObjectProperty<Enums.Nature>(Enums.Nature.MASS);
    protected ObjectProperty<Enums.AnatomicalPlane> AnatomicalPlane_2 = new SimpleObjectProperty<Enums.AnatomicalPlane>(Enums.AnatomicalPlane.AXIAL);
    protected ObjectProperty<Enums.EchoPattern> EchoPattern_2 = new SimpleObjectProperty<Enums.EchoPattern>(Enums.EchoPattern.EMPTY);
    protected ObjectProperty<Enums.Shape> Shape_2 = new SimpleObjectProperty<Enums.Shape>(Enums.Shape.EMPTY);
    protected ObjectProperty<Enums.Orientation> Orientation_2 = new SimpleObjectProperty<Enums.Orientation>(Enums.Orientation.EMPTY);
    protected ObjectProperty<Enums.Margin> Margin_2 = new SimpleObjectProperty<Enums.Margin>(Enums.Margin.EMPTY);
    protected ObjectProperty<Enums.LesionBoundary> LesionBoundary_2 = new SimpleObjectProperty<Enums.LesionBoundary>(Enums.LesionBoundary.EMPTY);
    protected ObjectProperty<Enums.AcousticPosterior> AcousticPosterior_2 = new SimpleObjectProperty<Enums.AcousticPosterior>(Enums.AcousticPosterior.EMPTY);
    /**
     * The set object inside this property is handed out and mutated in place by the tissue getters
     * and setters, so code holding it sees those changes directly.
     */
    protected ObjectProperty<EnumSet<Enums.SurroundingTissue>> SurroundingTissue_flags = new SimpleObjectProperty<EnumSet<Enums.SurroundingTissue>>(
    		                                                                                                                                                 EnumSet.noneOf(Enums.SurroundingTissue.class));
    protected ObjectProperty<Enums.Calcification> Calcifications = new SimpleObjectProperty<Enums.Calcification>(Enums.Calcification.EMPTY);                                  
    protected ObjectProperty<Enums.LymphNode> LymphNodes = new SimpleObjectProperty<Enums.LymphNode>(Enums.LymphNode.EMPTY);
    protected ObjectProperty<Enums.Vascularity> Vascularity_2 = new SimpleObjectProperty<Enums.Vascularity>(Enums.Vascularity.EMPTY);
    /**
     * ModifiableCategory may differ from Category_2: set() overrides it with any category found in
     * the position text, and getMergedCategory shows both side by side.
     */
    protected ObjectProperty<Enums.Category> ModifiableCategory = new SimpleObjectProperty<Enums.Category>(Enums.Category.C0);
    protected ObjectProperty<Enums.Category> Category_2 = new SimpleObjectProperty<Enums.Category>(Enums.Category.C0);
    /**
     * A plain double rather than a property, so nothing is notified when it changes; setMalignancy
     * and set() are its only writers.
     */
    private double malignancy = 0.;

	/**
	 * Passes every argument to set(), so the position-based category override and the tissue-flag
	 * handling already apply at construction.
	 */
	public MassBaseModel(Enums.AnatomicalPlane anatomicalPlane, String rawsize, String size, Enums.Nature nature, String rawposition, String position,
			             Enums.Category modifiableCategory, Enums.Category category, Enums.EchoPattern echo_pattern, Enums.Shape shape, 
			             Enums.Orientation orientation, Enums.Margin margin, Enums.LesionBoundary lesion_boundary,
			             Enums.AcousticPosterior acoustic_posterior, EnumSet<Enums.SurroundingTissue> surrounding_tissue_flags,
			             Enums.Calcification calcifications, Enums.LymphNode lymph_nodes, Enums.Vascularity vascularity, 
			             String comment, double malignancy) 
			                 {
    	set(anatomicalPlane,rawsize,size,nature,rawposition,position,modifiableCategory,category,echo_pattern,shape,orientation,margin,
    		lesion_boundary,acoustic_posterior,surrounding_tissue_flags,
    		calcifications,lymph_nodes,vascularity,comment,malignancy);
		
	}

	public MassBaseModel(MassBaseModel model) {
		// Takes the other model's live tissue EnumSet from its getter and stores that same object,
		// so both models share one flag set after the copy.
		this(model.getAnatomicalPlane(),model.getRawSize().get(),model.getSizeAsMm_UserDefined().get(),model.getNature(),model.getRawPosition().get(),model.getPosition().get(),
	 		model.getModifiableCategory(),model.getCategory(),model.getEchoPattern(),model.getShape(),model.getOrientation(),model.getMargin(),model.getLesionBoundary(),
	 		model.getAcousticPosterior(), model.getSurroundingTissueFlags(), model.getCalcifications(),
	 		model.getLymphNodes(), model.getVascularity(), model.getSegmentComment(),model.getMalignancy());
	}

	public MassBaseModel() {
		// A null tissue set makes setSurroundingTissueFlags store an empty set; EMPTY is only
		// added the first time getSurroundingTissueFlags is called.
		this(Enums.AnatomicalPlane.AXIAL, "", "", Enums.Nature.MASS, "", "",
				Enums.Category.C0, Enums.Category.C0,Enums.EchoPattern.EMPTY, Enums.Shape.EMPTY, Enums.Orientation.EMPTY, Enums.Margin.EMPTY, 
			 Enums.LesionBoundary.EMPTY,Enums.AcousticPosterior.EMPTY, null, Enums.Calcification.EMPTY, 
			 Enums.LymphNode.EMPTY, Enums.Vascularity.EMPTY, "", 0.);
	}

	/**
	 * Assigns every field, then reparses the position; the override has to come after
	 * setModifiableCategory, or the passed value would overwrite the parsed one.
	 */
	protected void set(Enums.AnatomicalPlane anatomicalPlane, String rawsize, String size, Enums.Nature nature, String rawposition, String position, 
			           Enums.Category modifiableCategory, Enums.Category category, Enums.EchoPattern echo_pattern, 
			           Enums.Shape shape, Enums.Orientation orientation, Enums.Margin margin, Enums.LesionBoundary lesion_boundary,
			           Enums.AcousticPosterior acoustic_posterior,EnumSet<Enums.SurroundingTissue> surrounding_tissue_flag,
			           Enums.Calcification calcifications, Enums.LymphNode lymph_nodes,
			           Enums.Vascularity vascularity, String comment, double malignancy) {
		setAnatomicalPlane(anatomicalPlane);	
		// Writes through the property directly because setSizeAsMm_UserDefined takes a
		// StringProperty, not a String.
		getSizeAsMm_UserDefined().set(size);
		setRawSize(rawsize);
		setNature(nature);
		setRawPosition(rawposition);
		// The String is wrapped only to fit setPosition's StringProperty parameter, which copies
		// the value into the existing Position property.
		setPosition(new SimpleStringProperty(position));
		setModifiableCategory(modifiableCategory);
		setCategory(category);		
		setEchoPattern(echo_pattern);	
		setShape(shape);	
		setOrientation(orientation);	
		setMargin(margin);	
		setLesionBoundary(lesion_boundary);	
		setAcousticPosterior(acoustic_posterior);	
		// The passed set is mutated and then stored as is, not copied.
		setSurroundingTissueFlags(surrounding_tissue_flag);	
		setCalcifications(calcifications);	
		setLymphNodes(lymph_nodes);	
		setVascularity(vascularity);
		setSegmentComment(comment);
		// Assigns the field directly, bypassing setMalignancy, so a zero here does not force the
		// category to C3.
		this.malignancy = malignancy;
		
		// a category parsed from the position text overrides the modifiable category
		final Pair<String, Enums.Category> result = OCRParsingUtil.Position(position);
		
		// A parsed C0 leaves the modifiableCategory argument in place; any other parsed category
		// replaces it, even one the caller passed explicitly.
		if (result.getV() != Enums.Category.C0)
		    setModifiableCategory(result.getV());
				
	}
	
	/**
	 * Copies all values from another model.
	 * @param model
	 */
	public void set(MassBaseModel model) {
		set(model.getAnatomicalPlane(),model.getRawSize().get(),model.getSizeAsMm_UserDefined().get(),model.getNature(),model.getRawPosition().get(),model.getPosition().get(),
		 		model.getModifiableCategory(),model.getCategory(),model.getEchoPattern(),model.getShape(),model.getOrientation(),model.getMargin(),model.getLesionBoundary(),
		 		model.getAcousticPosterior(),model.getSurroundingTissueFlags(), model.getCalcifications(),
		 		model.getLymphNodes(), model.getVascularity(), model.getSegmentComment(), model.getMalignancy());
	}
	
	/**
	 * Each _B getter returns the live property so views can bind to it.
	 */
	public BooleanProperty getEcho_pattern_B() {
		return Echo_pattern_B;
	}

	/**
	 * Copies only the value into the existing property, so listeners and bindings already attached
	 * to Echo_pattern_B stay connected; the same holds for the other _B setters below.
	 */
	public void setEcho_pattern_B(BooleanProperty echo_pattern_B) {
		Echo_pattern_B.set(echo_pattern_B.get());
	}

	public BooleanProperty getShape_B() {
		return Shape_B;
	}

	public void setShape_B(BooleanProperty shape_B) {
		Shape_B.set(shape_B.get());
	}

	public BooleanProperty getOrientation_B() {
		return Orientation_B;
	}

	public void setOrientation_B(BooleanProperty orientation_B) {
		Orientation_B.set(orientation_B.get());
	}

	public BooleanProperty getMargin_B() {
		return Margin_B;
	}

	public void setMargin_B(BooleanProperty margin_B) {
		Margin_B.set(margin_B.get());;
	}

	public BooleanProperty getLesion_boundary_B() {
		return Lesion_boundary_B;
	}

	public void setLesion_boundary_B(BooleanProperty lesion_boundary_B) {
		Lesion_boundary_B.set(lesion_boundary_B.get());
	}

	public BooleanProperty getAcoustic_posterior_B() {
		return Acoustic_posterior_B;
	}

	public void setAcoustic_posterior_B(BooleanProperty acoustic_posterior_B) {
		Acoustic_posterior_B.set(acoustic_posterior_B.get());
	}

	public BooleanProperty getSurrounding_tissue_B() {
		return Surrounding_tissue_B;
	}

	public void setSurrounding_tissue_B(BooleanProperty surrounding_tissue_B) {
		Surrounding_tissue_B.set(surrounding_tissue_B.get());
	}

	public BooleanProperty getCalcifications_B() {
		return Calcifications_B;
	}

	public void setCalcifications_B(BooleanProperty calcifications_B) {
		Calcifications_B.set(calcifications_B.get());
	}

	public BooleanProperty getLymph_nodes_B() {
		return Lymph_nodes_B;
	}

	public void setLymph_nodes_B(BooleanProperty lymph_nodes_B) {
		Lymph_nodes_B.set(lymph_nodes_B.get());
	}

	/**
	 * SAArea_B has a copying setter, while its counterpart AXArea_B further down is replaced
	 * outright by its setter.
	 */
	public BooleanProperty getSAArea_B() {
		return SAArea_B;
	}

	public void setSAArea_B(BooleanProperty saArea_B) {
		SAArea_B.set(saArea_B.get());
	}

	public BooleanProperty getVascularity_B() {
		return Vascularity_B;
	}

	public void setVascularity_B(BooleanProperty vascularity_B) {
		Vascularity_B.set(vascularity_B.get());
	}
	
	
	public BooleanProperty getAXArea_B() {
		return this.AXArea_B;
	}

	/**
	 * Returns the plain string value, unlike most getters here, which return the property itself.
	 */
	public String getSegmentComment() {
		return SegmentComment.getValue();
	}
	
	public void setSegmentComment(String comment) {
		this.SegmentComment.set(comment);
	}
	
	public Enums.AnatomicalPlane getAnatomicalPlane() {
		return AnatomicalPlane_2.get();
	}
	
	public void setAnatomicalPlane(Enums.AnatomicalPlane anatomical_Plane) {
		AnatomicalPlane_2.set(anatomical_Plane);
	}

	public StringProperty getRawSize() {
		return RawSize;
	}
	
	/**
	 * Copies the value into the existing RawSize property, as set() and the load methods rely on.
	 */
	public void setRawSize(String rawsize) {
		this.getRawSize().set(rawsize);
	}

	public StringProperty getSizeAsMm_UserDefined() {
		return Size;
	}
	
	/**
	 * Takes a property but only reads its current value; no binding between the two properties is
	 * made.
	 */
	public void setSizeAsMm_UserDefined(StringProperty size) {
		Size.set(size.get());
	}	

	public Enums.Nature getNature() {
		return Nature_2.get();
	}
	
	
	public ObjectProperty<Enums.Nature> getNatureProperty() {
		return Nature_2;
	}

	public void setNature(Enums.Nature nature) {
		Nature_2.set(nature);
	}

	public StringProperty getRawPosition() {
		return RawPosition;
	}


	public void setRawPosition(String rawposition) {
		this.getRawPosition().set(rawposition);
	}

	public StringProperty getPosition() {
		return Position;
	}

	/**
	 * Copies the value; the Position property object itself is never replaced.
	 */
	public void setPosition(StringProperty position) {
		Position.set(position.get());
	}

	public void setModifiableCategory(Enums.Category modifiableCategory) {
		this.ModifiableCategory.set(modifiableCategory);;		
	}
	
	public Enums.Category getModifiableCategory() {
		return this.ModifiableCategory.get();		
	}

	public ObjectProperty<Enums.Category> getModifiableCategoryProperty()  {
		return this.ModifiableCategory;		
	}
	
	/**
	 * Builds "<modifiable> (<category>)" from each enum's toString; for example, if they print as
	 * A and B, the result is "A (B)".
	 */
	public String getMergedCategory() {
		return this.getModifiableCategory().toString()+" ("+this.getCategory().toString()+")";
	}

	
	public Enums.Category getCategory() {
		return Category_2.get();
	}

	public void setCategory(Enums.Category category) {
		Category_2.set(category);
	}
	
	/**
	 * Returns the boxed form of the primitive field.
	 */
	public Double getMalignancy() {
		return malignancy;
	}
	
	/**
	 * A score of exactly zero also sets the category to C3; any other value leaves the category
	 * alone. loadJson calls this with 0. before set(), so that C3 is later overwritten by the
	 * loaded category.
	 */
	public void setMalignancy(Double malignancy) {
		if (malignancy == 0)
			this.setCategory(Enums.Category.C3);
		
		// Unboxed into the primitive field, so a null argument would fail with a
		// NullPointerException at the comparison above.
		this.malignancy=malignancy;
	}
	
	public Enums.EchoPattern getEchoPattern() {
		return EchoPattern_2.get();
	}
	public ObjectProperty<Enums.EchoPattern> getEchoPatternProperty() {
		return EchoPattern_2;
	}

	public void setEchoPattern(Enums.EchoPattern echo_pattern) {
		EchoPattern_2.set(echo_pattern);;
	}

	public Enums.Shape getShape() {
		return Shape_2.get();
	}
	public ObjectProperty<Enums.Shape> getShapeProperty() {
		return Shape_2;
	}

	public void setShape(Enums.Shape shape) {
		Shape_2.set(shape);
	}

	public Enums.Orientation getOrientation() {
		return Orientation_2.get();
	}
	public ObjectProperty<Enums.Orientation> getOrientationProperty() {
		return Orientation_2;
	}

	public void setOrientation(Enums.Orientation orientation) {
		Orientation_2.set(orientation);;
	}

	public Enums.Margin getMargin() {
		return Margin_2.get();
	}
	public ObjectProperty<Enums.Margin> getMarginProperty() {
		return Margin_2;
	}

	public void setMargin(Enums.Margin margin) {
		Margin_2.set(margin);
	}

	public Enums.LesionBoundary getLesionBoundary() {
		return LesionBoundary_2.get();
	}
	
	public ObjectProperty<Enums.LesionBoundary> getLesionBoundaryProperty() {
		return LesionBoundary_2;
	}

	public void setLesionBoundary(Enums.LesionBoundary lesion_boundary) {
		LesionBoundary_2.set(lesion_boundary);
	}

	public Enums.AcousticPosterior getAcousticPosterior() {
		return AcousticPosterior_2.get();
	}

	public ObjectProperty<Enums.AcousticPosterior> getAcousticPosteriorProperty() {
		return AcousticPosterior_2;
	}

	public void setAcousticPosterior(Enums.AcousticPosterior acoustic_posterior) {
		AcousticPosterior_2.set(acoustic_posterior);
	}
	
	// EMPTY is kept in the set only when no other flag is present
	public EnumSet<Enums.SurroundingTissue> getSurroundingTissueFlags() {
		// Normalises the live set in place before returning it, not a copy: for example {EMPTY, X}
		// becomes {X}, and an empty set becomes {EMPTY}.
		SurroundingTissue_flags.get().remove(Enums.SurroundingTissue.EMPTY);
		if (SurroundingTissue_flags.get().size() == 0)
			SurroundingTissue_flags.get().add(Enums.SurroundingTissue.EMPTY);
		return SurroundingTissue_flags.get();
	}
	public ObjectProperty<EnumSet<Enums.SurroundingTissue>> getSurroundingTissueProperty() {
		return SurroundingTissue_flags;
	}

	/**
	 * Null is the one path that stores a set without EMPTY; otherwise the caller's set is edited
	 * and stored as the same object.
	 */
	public void setSurroundingTissueFlags(EnumSet<Enums.SurroundingTissue> surrounding_tissue_flag) {
		if (surrounding_tissue_flag == null){
			SurroundingTissue_flags.set(EnumSet.noneOf(Enums.SurroundingTissue.class));
			return;
		}
		// Removing before the size check keeps EMPTY from standing beside real flags: {EMPTY, X}
		// is stored as {X}.
		surrounding_tissue_flag.remove(Enums.SurroundingTissue.EMPTY);
		if (surrounding_tissue_flag.size() == 0)
			surrounding_tissue_flag.add(Enums.SurroundingTissue.EMPTY);
		
		SurroundingTissue_flags.set(surrounding_tissue_flag);
	}
	/**
	 * Surrounding tissue flags as a comma-separated string.
	 */
    public String getSurroundingTissueString() {
    	// This is the stored set itself, so the removal of EMPTY below also changes the model's
    	// set until the next getSurroundingTissueFlags call adds it back.
    	EnumSet<Enums.SurroundingTissue> SurroundingTissue = this.getSurroundingTissueFlags();
		if (SurroundingTissue == null)
			return Enums.EMPTYSTRING;
		
  	    SurroundingTissue.remove(Enums.SurroundingTissue.EMPTY);
	    // A set holding only EMPTY yields Enums.EMPTYSTRING rather than the short form of EMPTY.
	    if (SurroundingTissue.size() == 0)
	    	return Enums.EMPTYSTRING;

	    // The flags are joined in EnumSet iteration order, which is the enum's declaration order,
	    // each in its toStringShort form.
	    final StringJoiner sj = new StringJoiner(",");
	    for (Enums.SurroundingTissue tissue : SurroundingTissue) {
	        sj.add(tissue.toStringShort());
	    }
	    return sj.toString();
    }
    
    
    /**
     * Sets the surrounding tissue flags from a comma-separated string.
     * @param tissue_value
     */
	public void setSurroundingTissueString(String tissue_value) {
		// Null and "" both end as {EMPTY}, because setSurroundingTissueFlags adds EMPTY to the
		// empty set passed here.
		if (tissue_value == null || tissue_value.isEmpty()) {
			final EnumSet<Enums.SurroundingTissue> empty_flags = EnumSet.noneOf(Enums.SurroundingTissue.class);
			this.setSurroundingTissueFlags(empty_flags);
			return;
		}
		
		// Tokens go to getType exactly as split, without trimming; for "X,bad,Y", if "bad" throws,
		// it is logged and skipped and the set holds only the flags for X and Y.
		String[] values = tissue_value.split(",");		
		EnumSet<Enums.SurroundingTissue> temp_flags = EnumSet.noneOf(Enums.SurroundingTissue.class);
		for(int i=0; i<values.length; i++) {
			try {
				temp_flags.add(Enums.SurroundingTissue.getType(values[i]));
			} catch(Exception e) {
				log.trace("setSurroundingTissueString : " + e.getMessage());
				e.printStackTrace();
			}
		}
		
		// An input whose every token fails still ends as {EMPTY} through the normalisation in
		// setSurroundingTissueFlags.
		setSurroundingTissueFlags(temp_flags);
	}
	
	public Enums.Calcification getCalcifications() {
		return Calcifications.get();
	}
	public ObjectProperty<Enums.Calcification> getCalcificationsProperty() {
		return Calcifications;
	}

	public void setCalcifications(Enums.Calcification calcifications) {
		Calcifications.set(calcifications);
	}
	
	public Enums.LymphNode getLymphNodes() {
		return LymphNodes.get();
	}	
	public ObjectProperty<Enums.LymphNode> getLymphNodesProperty() {
		return LymphNodes;
	}
	public void setLymphNodes(Enums.LymphNode lymph_nodes) {
		LymphNodes.set(lymph_nodes);
	}
	
	public Enums.Vascularity getVascularity() {
		return Vascularity_2.get();
	}	
	public ObjectProperty<Enums.Vascularity> getVascularityProperty() {
		return Vascularity_2;
	}
	public void setVascularity(Enums.Vascularity vascularity) {
		Vascularity_2.set(vascularity);
	}

	public BooleanProperty getChecked() {
		return Checked;
	}

	/**
	 * Unlike the _B setters, this stores the caller's property object itself, so listeners
	 * attached to the previous Checked property no longer see changes made through the model.
	 */
	public void setChecked(BooleanProperty checked) {
		Checked = checked;
	}

	/**
	 * Replaces the property object just as setChecked does, rather than copying the value into the
	 * existing one.
	 */
	public void setAXArea_B(BooleanProperty axArea_B) {
		AXArea_B = axArea_B;
	}

	/**
	 * Save as Json 
	 * @param modelObj
	 */
	@Override
	public boolean saveJson(JsonObject modelObj) {
		// A null target returns false and writes nothing; otherwise every key is written and the
		// result is always true.
		if(modelObj == null) return false;
		// Enums are written through getValue(), which loadJson reads back as an integer via
		// Integer.parseInt and each enum's getType.
		modelObj.addProperty("anatomical_plane", getAnatomicalPlane().getValue());		
		modelObj.addProperty("size", getSizeAsMm_UserDefined().get());
		modelObj.addProperty("rawsize", getRawSize().get());	
		modelObj.addProperty("position", getPosition().get());
		modelObj.addProperty("rawposition", getRawPosition().get());
		modelObj.addProperty("nature", this.getNature().getValue());
		modelObj.addProperty("modifiableCategory", this.getModifiableCategory().getValue());
		modelObj.addProperty("category", this.getCategory().getValue());
		modelObj.addProperty("echo_pattern", getEchoPattern().getValue());
		modelObj.addProperty("shape", getShape().getValue());
		modelObj.addProperty("orientation", getOrientation().getValue());
		modelObj.addProperty("margin", getMargin().getValue());
		modelObj.addProperty("lesion_boundary", getLesionBoundary().getValue());
		modelObj.addProperty("acoustic_posterior", getAcousticPosterior().getValue());
		// getSurroundingTissueFlags normalises the set first, so a model with no flags writes the
		// conversion of {EMPTY}.
		modelObj.addProperty("tissue", Enums.convertSurroundingTissue(getSurroundingTissueFlags()));
		modelObj.addProperty("calcifications", this.getCalcifications().getValue());
		modelObj.addProperty("lymph_nodes", this.getLymphNodes().getValue());
		modelObj.addProperty("vascularity", this.getVascularity().getValue());
		// Written as a JSON number; loadJson reads it back as a string before converting it to a
		// double.
		modelObj.addProperty("malignancy", this.getMalignancy());
		// table column visibility options
		modelObj.addProperty("echopatternColumnCheck", getEcho_pattern_B().get());
		modelObj.addProperty("shapeColumnCheck", getShape_B().get());
		modelObj.addProperty("orientationColumnCheck", getOrientation_B().get());
		modelObj.addProperty("marginColumnCheck", getMargin_B().get());
		modelObj.addProperty("lesionBoundaryColumnCheck", getLesion_boundary_B().get());
		modelObj.addProperty("acousticPosteriorColumnCheck", getAcoustic_posterior_B().get());
		modelObj.addProperty("surroundingTissueColumnCheck", getSurrounding_tissue_B().get());
		modelObj.addProperty("calcificationsColumnCheck", getCalcifications_B().get());
		modelObj.addProperty("lymphNodesColumnCheck", getLymph_nodes_B().get());
		modelObj.addProperty("vascularityColumnCheck", getVascularity_B().get());
		
		// The comment is stored as is; on load every double-quote character in it is removed.
		modelObj.addProperty("segmentComment", getSegmentComment());
	
		return true;
	}
	
	/**
	 * Load Json
	 * @param modelObj
	 */
	@Override
	public boolean loadJson(JsonObject modelObj) {
		// Keys read without a has() check are required: Gson returns null for a missing member, so
		// the getAsString call on it throws out of this method instead of returning false.
		if(modelObj == null) return false;

		// toString() yields the JSON text of the element, so both a number 2 and a string "2" end
		// up as "2" once the quotes are stripped.
		String strAnatomicalPlane = (modelObj.get("anatomical_plane")).toString().replace("\"", "");
		String strSize = modelObj.get("size").getAsString().replace("\"", "");
		// Starts as the size text so that files without a rawsize key, or with an unreadable one,
		// get the size as raw size.
		String strRawSize = strSize;
		try {
			if (modelObj.has("rawsize")) {
				strRawSize = modelObj.get("rawsize").getAsString().replace("\"", "");
			}
		} catch (Exception ex) {
			log.trace("read rawsize failed", ex);
		}
				
		String strPosition = modelObj.get("position").getAsString().replace("\"", "");
		// Same fallback as for the raw size: the position text is used when rawposition is absent
		// or unreadable.
		String strRawPosition = strPosition;
		try {
			if (modelObj.has("rawposition")) {
				strRawPosition = modelObj.get("rawposition").getAsString().replace("\"", "");
			}
		} catch (Exception ex) {
			log.trace("read rawposition failed", ex);
		}
		
		String strNature = modelObj.get("nature").getAsString().replace("\"", "");
		
		// category is read as int first, then as string
		Enums.Category category = Enums.Category.C0;
		// The integer form is tried first; if getAsInt throws, for example on a non-numeric
		// string, the string form is parsed instead, and if both fail the category stays C0.
		try {
			int nCategory = modelObj.get("category").getAsInt();
			category = Enums.Category.getType(nCategory);
		}
		catch (Exception e)
		{
			log.trace("read category int failed", e);
			try {
				final String sCategory = modelObj.get("category").getAsString();
				category = Enums.Category.getType(sCategory);
			}
			catch (Exception ex)
			{
				log.trace("read category string failed", ex);
			}			
		}			
		
		// A C0 result is logged as a failure only when the stored text is neither blank nor "0",
		// since those two inputs leave C0 without anything having gone wrong.
		if (category == Enums.Category.C0 && !modelObj.get("category").getAsString().isBlank() && !modelObj.get("category").getAsString().equals("0"))
			log.warn("Read Category failed : {}", modelObj.get("category").getAsString());
		
		Enums.Category modifiableCategory = Enums.Category.C0;
		// Same int-then-string order as for category, but without a fallback to category when the
		// key is absent.
		try {
			int nCategory = modelObj.get("modifiableCategory").getAsInt();
			modifiableCategory = Enums.Category.getType(nCategory);
		}
		catch (Exception e)
		{
			log.trace("read modifiableCategory int failed", e);
			try {
				String sCategory = modelObj.get("modifiableCategory").getAsString();
				modifiableCategory = Enums.Category.getType(sCategory);
			}
			catch (Exception ex)
			{
				log.trace("read modifiableCategory string failed", ex);
			}			
		}			
		
		// Warns on any C0 result, including one stored on purpose, unlike the category check
		// above.
		if (modifiableCategory == Enums.Category.C0) 
			log.warn("Read modifiableCategory failed : {}", modelObj.get("modifiableCategory"));
			
		String strEchoPattern = modelObj.get("echo_pattern").getAsString().replace("\"", "");
		String strShape = modelObj.get("shape").getAsString().replace("\"", "");
		String strOrientation = modelObj.get("orientation").getAsString().replace("\"", "");;
		String strMargin = modelObj.get("margin").getAsString().replace("\"", "");;
		String strLesionBoundary = modelObj.get("lesion_boundary").getAsString().replace("\"", "");;
		String strAcousticPosterior = modelObj.get("acoustic_posterior").getAsString().replace("\"", "");;
		// Tissue is kept as text here and converted to a flag set after the column flags are read.
		String strTissue = modelObj.get("tissue").getAsString().replace("\"", "");;
		String strCalcifications = modelObj.get("calcifications").getAsString().replace("\"", "");;
		String strLymphNodes = modelObj.get("lymph_nodes").getAsString().replace("\"", "");;
		String strVascularity = modelObj.get("vascularity").getAsString().replace("\"", "");;
		String strSegmentComment = "";
		// Only the comment and a few other keys are optional; the plain getAsString calls above
		// are not guarded.
		if (modelObj.has("segmentComment"))
			strSegmentComment = modelObj.get("segmentComment").getAsString().replace("\"","");
		
		// Integer.parseInt throws NumberFormatException on any non-numeric text, which leaves this
		// method before set() is called, so the model keeps its previous values.
		Enums.AnatomicalPlane anatomicalPlane = Enums.AnatomicalPlane.getType(Integer.parseInt(strAnatomicalPlane));
		Enums.Nature nature = Enums.Nature.getType(Integer.parseInt(strNature));
		Enums.EchoPattern echoPattern = Enums.EchoPattern.getType(Integer.parseInt(strEchoPattern));
		Enums.Shape shape = Enums.Shape.getType(Integer.parseInt(strShape));
		Enums.Orientation orientation = Enums.Orientation.getType(Integer.parseInt(strOrientation));		
		Enums.Margin margin = Enums.Margin.getType(Integer.parseInt(strMargin));	
		Enums.LesionBoundary lesionBoundary = Enums.LesionBoundary.getType(Integer.parseInt(strLesionBoundary));
		Enums.AcousticPosterior acousticPosterior = Enums.AcousticPosterior.getType(Integer.parseInt(strAcousticPosterior));
		Enums.Calcification calcification = Enums.Calcification.getType(Integer.parseInt(strCalcifications));
		Enums.LymphNode lymphNode = Enums.LymphNode.getType(Integer.parseInt(strLymphNodes));
		Enums.Vascularity vascularity = Enums.Vascularity.getType(Integer.parseInt(strVascularity));
		// Resets the score for files without a malignancy key; as a side effect this sets the
		// category to C3 until set() writes the loaded category.
		setMalignancy(0.);
		
		if (modelObj.has("malignancy")) {
			String strMalignancy = modelObj.get("malignancy").getAsString().replace("\"", "");
			// safeCastDbl is given 0. as its fallback, and a resulting zero again routes through
			// the C3 branch of setMalignancy.
			this.setMalignancy(EtcUtil.safeCastDbl(strMalignancy,0.));
		}
		
		// table column visibility options, shown by default
		boolean echopatternChk = true;
		boolean shapeChk = true;
		boolean orientationChk = true;
		boolean marginChk = true;
		boolean lesionBoundaryChk = true;
		boolean acousticPosteriorChk = true;
		boolean surroundingTissueChk = true;
		boolean calcificationsChk = true;
		boolean lymphNodesChk = true;
		boolean vascularityChk = true;
		// One try covers all ten reads: if one getAsBoolean throws, the flags read before it keep
		// their loaded values and every flag after it stays true.
		try {
			if (modelObj.has("echopatternColumnCheck")) {			
				echopatternChk = modelObj.get("echopatternColumnCheck").getAsBoolean();
			}
			if (modelObj.has("shapeColumnCheck")) {
				shapeChk = modelObj.get("shapeColumnCheck").getAsBoolean();		
			}
			if (modelObj.has("orientationColumnCheck")) {
				orientationChk = modelObj.get("orientationColumnCheck").getAsBoolean();
			}
			if (modelObj.has("marginColumnCheck")) {
				marginChk = modelObj.get("marginColumnCheck").getAsBoolean();
			}
			if (modelObj.has("lesionBoundaryColumnCheck")) {
				lesionBoundaryChk = modelObj.get("lesionBoundaryColumnCheck").getAsBoolean();
			}
			if (modelObj.has("acousticPosteriorColumnCheck")) {
				acousticPosteriorChk = modelObj.get("acousticPosteriorColumnCheck").getAsBoolean();
			}
			if (modelObj.has("surroundingTissueColumnCheck")) {
				surroundingTissueChk = modelObj.get("surroundingTissueColumnCheck").getAsBoolean();
			}
			if (modelObj.has("calcificationsColumnCheck")) {
				calcificationsChk = modelObj.get("calcificationsColumnCheck").getAsBoolean();
			}
			if (modelObj.has("lymphNodesColumnCheck")) {
				lymphNodesChk = modelObj.get("lymphNodesColumnCheck").getAsBoolean();
			}
			if (modelObj.has("vascularityColumnCheck")) {
				vascularityChk = modelObj.get("vascularityColumnCheck").getAsBoolean();
			}
		} catch (Exception ex) {
			log.trace("get checks : " + ex.getMessage());
			ex.printStackTrace();
		}

		// Parentheses are stripped and whitespace trimmed before conversion, so "(A,B)" is passed
		// on as "A,B".
		String newText = strTissue.replace("(", "").replace(")","");
		newText = newText.trim();
		EnumSet<Enums.SurroundingTissue> tissue_flags = Enums.convertSurroundingTissue(newText);
 		
		// The malignancy passed here is the field just set above, so set() writes the same value
		// back unchanged.
		this.set(anatomicalPlane,strRawSize,strSize,nature,strRawPosition,strPosition,modifiableCategory,category,echoPattern,shape,orientation,margin,lesionBoundary,
				acousticPosterior,tissue_flags,calcification,lymphNode,vascularity,strSegmentComment,malignancy);
		// The column flags are applied after set(), which does not touch them; each new property
		// only carries a value into the existing one.
		setEcho_pattern_B(new SimpleBooleanProperty(echopatternChk));
		setShape_B(new SimpleBooleanProperty(shapeChk));
		setOrientation_B(new SimpleBooleanProperty(orientationChk));
		setMargin_B(new SimpleBooleanProperty(marginChk));
		setLesion_boundary_B(new SimpleBooleanProperty(lesionBoundaryChk));
		setAcoustic_posterior_B(new SimpleBooleanProperty(acousticPosteriorChk));
		setSurrounding_tissue_B(new SimpleBooleanProperty(surroundingTissueChk));
		setCalcifications_B(new SimpleBooleanProperty(calcificationsChk));
		setLymph_nodes_B(new SimpleBooleanProperty(lymphNodesChk));
		setVascularity_B(new SimpleBooleanProperty(vascularityChk));
		
		// Reaching this line always returns true; parse errors on required keys leave earlier
		// through an exception rather than returning false.
		return true;
	}

	/**
	 * Legacy Load Json
	 * 
	 * Reads categories as strings first; a missing modifiableCategory falls back to the category.
	 * @param modelObj
	 */
	public boolean loadJson_legacy(JsonObject modelObj) {
		// Matches loadJson except in how the two categories and the malignancy are read.
		if(modelObj == null) return false;

		String strAnatomicalPlane = (modelObj.get("anatomical_plane")).toString().replace("\"", "");
		String strSize = modelObj.get("size").getAsString().replace("\"", "");
		String strRawSize = strSize;
		try {
			if (modelObj.has("rawsize")) {
				strRawSize = modelObj.get("rawsize").getAsString().replace("\"", "");
			}
		} catch (Exception ex) {
			log.trace("read rawsize failed", ex);
		}
				
		String strPosition = modelObj.get("position").getAsString().replace("\"", "");
		String strRawPosition = strPosition;
		try {
			if (modelObj.has("rawposition")) {
				strRawPosition = modelObj.get("rawposition").getAsString().replace("\"", "");
			}
		} catch (Exception ex) {
			log.trace("read rawposition failed", ex);
		}
		
		String strNature = modelObj.get("nature").getAsString().replace("\"", "");
		
		// Only the string form is tried for category; there is no integer fallback here.
		Enums.Category category = Enums.Category.C0;		
		try {
			final String sCategory = modelObj.get("category").getAsString();
			category = Enums.Category.getType(sCategory);
		} catch (Exception e) {
			log.trace("read category string failed", e);
		}		
		
		if (category == Enums.Category.C0 && !modelObj.get("category").getAsString().isBlank() && !modelObj.get("category").getAsString().equals("0"))
			log.warn("Read Category failed : {}", modelObj.get("category").getAsString());
		
		Enums.Category modifiableCategory = Enums.Category.C0;
		try {
			// When modifiableCategory is absent, the category just read is copied into it.
			if (modelObj.has("modifiableCategory")) {
				final String sCategory = modelObj.get("modifiableCategory").getAsString();
				modifiableCategory = Enums.Category.getType(sCategory);
				
			} else {
				modifiableCategory = category;
			}
		} catch (Exception e) {
			log.trace("read modifiableCategory string failed", e);
			// The reverse order of loadJson: the integer form is tried only after the string form
			// has thrown.
			try {
				
				final int nCategory = modelObj.get("modifiableCategory").getAsInt();
				modifiableCategory = Enums.Category.getType(nCategory);
			} catch (Exception ex) {
				log.trace("read modifiableCategory int failed", ex);
			}			
		}		
		
		// Also warns when the key is absent and the copied category is C0, because the check looks
		// only at the result.
		if (modifiableCategory == Enums.Category.C0) 
			log.warn("Read modifiableCategory failed : {}", modelObj.get("modifiableCategory"));
		
		String strEchoPattern = modelObj.get("echo_pattern").getAsString().replace("\"", "");
		String strShape = modelObj.get("shape").getAsString().replace("\"", "");
		String strOrientation = modelObj.get("orientation").getAsString().replace("\"", "");;
		String strMargin = modelObj.get("margin").getAsString().replace("\"", "");;
		String strLesionBoundary = modelObj.get("lesion_boundary").getAsString().replace("\"", "");;
		String strAcousticPosterior = modelObj.get("acoustic_posterior").getAsString().replace("\"", "");;
		String strTissue = modelObj.get("tissue").getAsString().replace("\"", "");;
		String strCalcifications = modelObj.get("calcifications").getAsString().replace("\"", "");;
		String strLymphNodes = modelObj.get("lymph_nodes").getAsString().replace("\"", "");;
		String strVascularity = modelObj.get("vascularity").getAsString().replace("\"", "");;
		String strSegmentComment = "";
		if (modelObj.has("segmentComment"))
			strSegmentComment = modelObj.get("segmentComment").getAsString().replace("\"","");
	
		// Same parsing as in loadJson: non-numeric text throws before set() and leaves the model
		// unchanged.
		Enums.AnatomicalPlane anatomicalPlane = Enums.AnatomicalPlane.getType(Integer.parseInt(strAnatomicalPlane));
		Enums.Nature nature = Enums.Nature.getType(Integer.parseInt(strNature));
		Enums.EchoPattern echoPattern = Enums.EchoPattern.getType(Integer.parseInt(strEchoPattern));
		Enums.Shape shape = Enums.Shape.getType(Integer.parseInt(strShape));
		Enums.Orientation orientation = Enums.Orientation.getType(Integer.parseInt(strOrientation));		
		Enums.Margin margin = Enums.Margin.getType(Integer.parseInt(strMargin));	
		Enums.LesionBoundary lesionBoundary = Enums.LesionBoundary.getType(Integer.parseInt(strLesionBoundary));
		Enums.AcousticPosterior acousticPosterior = Enums.AcousticPosterior.getType(Integer.parseInt(strAcousticPosterior));
		Enums.Calcification calcification = Enums.Calcification.getType(Integer.parseInt(strCalcifications));
		Enums.LymphNode lymphNode = Enums.LymphNode.getType(Integer.parseInt(strLymphNodes));
		Enums.Vascularity vascularity = Enums.Vascularity.getType(Integer.parseInt(strVascularity));
		
		// table column visibility options, shown by default
		boolean echopatternChk = true;
		boolean shapeChk = true;
		boolean orientationChk = true;
		boolean marginChk = true;
		boolean lesionBoundaryChk = true;
		boolean acousticPosteriorChk = true;
		boolean surroundingTissueChk = true;
		boolean calcificationsChk = true;
		boolean lymphNodesChk = true;
		boolean vascularityChk = true;
		// As in loadJson, one failing getAsBoolean leaves all later flags at true.
		try {
			if (modelObj.has("echopatternColumnCheck")) {			
				echopatternChk = modelObj.get("echopatternColumnCheck").getAsBoolean();
			}
			if (modelObj.has("shapeColumnCheck")) {
				shapeChk = modelObj.get("shapeColumnCheck").getAsBoolean();		
			}
			if (modelObj.has("orientationColumnCheck")) {
				orientationChk = modelObj.get("orientationColumnCheck").getAsBoolean();
			}
			if (modelObj.has("marginColumnCheck")) {
				marginChk = modelObj.get("marginColumnCheck").getAsBoolean();
			}
			if (modelObj.has("lesionBoundaryColumnCheck")) {
				lesionBoundaryChk = modelObj.get("lesionBoundaryColumnCheck").getAsBoolean();
			}
			if (modelObj.has("acousticPosteriorColumnCheck")) {
				acousticPosteriorChk = modelObj.get("acousticPosteriorColumnCheck").getAsBoolean();
			}
			if (modelObj.has("surroundingTissueColumnCheck")) {
				surroundingTissueChk = modelObj.get("surroundingTissueColumnCheck").getAsBoolean();
			}
			if (modelObj.has("calcificationsColumnCheck")) {
				calcificationsChk = modelObj.get("calcificationsColumnCheck").getAsBoolean();
			}
			if (modelObj.has("lymphNodesColumnCheck")) {
				lymphNodesChk = modelObj.get("lymphNodesColumnCheck").getAsBoolean();
			}
			if (modelObj.has("vascularityColumnCheck")) {
				vascularityChk = modelObj.get("vascularityColumnCheck").getAsBoolean();
			}
		} catch (Exception ex) {
			log.trace("get checks : " + ex.getMessage());
			ex.printStackTrace();
		}

		String newText = strTissue.replace("(", "").replace(")","");
		newText = newText.trim();
		// The same conversion loadJson uses, so "(A,B)" and "A,B" give the same flag set.
		EnumSet<Enums.SurroundingTissue> tissue_flags = Enums.convertSurroundingTissue(newText);
 		
		// The malignancy argument is the field's current value; set() assigns it directly and the
		// C3 rule of setMalignancy does not apply.
		this.set(anatomicalPlane,strRawSize,strSize,nature,strRawPosition,strPosition,modifiableCategory,category,echoPattern,shape,orientation,margin,lesionBoundary,
				acousticPosterior,tissue_flags,calcification,lymphNode,vascularity,strSegmentComment,malignancy);
		// Applied after set() for the same reason as in loadJson: set() never writes the column
		// flags.
		setEcho_pattern_B(new SimpleBooleanProperty(echopatternChk));
		setShape_B(new SimpleBooleanProperty(shapeChk));
		setOrientation_B(new SimpleBooleanProperty(orientationChk));
		setMargin_B(new SimpleBooleanProperty(marginChk));
		setLesion_boundary_B(new SimpleBooleanProperty(lesionBoundaryChk));
		setAcoustic_posterior_B(new SimpleBooleanProperty(acousticPosteriorChk));
		setSurrounding_tissue_B(new SimpleBooleanProperty(surroundingTissueChk));
		setCalcifications_B(new SimpleBooleanProperty(calcificationsChk));
		setLymph_nodes_B(new SimpleBooleanProperty(lymphNodesChk));
		setVascularity_B(new SimpleBooleanProperty(vascularityChk));
		
		// Returns true on every path that gets this far; failures on required keys escape as
		// exceptions.
		return true;
	}
	
}
