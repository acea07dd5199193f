/*
 * Holds one study's header data (patient, study, equipment and origin fields) as JavaFX properties
 * so that table views can bind to it, plus the study's image containers, file path lists and a
 * thumbnail. Text setters normalise input before storing it, and setBirthday also derives the age
 * from the birth date it is given. Equality and hashing use only modality, body part, study
 * instance UID, study date and study time, all compared without regard to letter case. Two static
 * helpers install cell factories that draw a study's content-type and report-type sets as rows of
 * small icons in a table column.
 */
package elbelor.vm;

import java.awt.image.BufferedImage;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.StringJoiner;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import elbelor.cmn.Enums.ContentType;
import elbelor.cmn.Enums.ReportType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudyModel {
    /**
     * Shared by every instance; setBirthday and the content-type icon cells write parse and load
     * failures to it at trace level.
     */
    protected static Logger log = LoggerFactory.getLogger(StudyModel.class);

    /**
     * Every text property starts as "", and most setters turn null into "" and trim, so getters
     * return "" rather than null unless the full constructor or an unguarded setter stores null.
     */
    private StringProperty acsno = new SimpleStringProperty("");
    private StringProperty stdinstuid = new SimpleStringProperty("");
    private StringProperty stddt = new SimpleStringProperty("");
    private StringProperty stdtm = new SimpleStringProperty("");
    private StringProperty stddttm = new SimpleStringProperty("");
    private StringProperty pid = new SimpleStringProperty("");
    private StringProperty pnm = new SimpleStringProperty("");
    private StringProperty sex = new SimpleStringProperty("");
    private StringProperty age = new SimpleStringProperty("");
    private StringProperty birthdate = new SimpleStringProperty("");
    private StringProperty modality = new SimpleStringProperty("");
    private StringProperty bodypart = new SimpleStringProperty("");
    private IntegerProperty imgcnt = new SimpleIntegerProperty(0);
    private StringProperty stdkey = new SimpleStringProperty("");
    private StringProperty refPhysicianName = new SimpleStringProperty("");
    private StringProperty operatorName = new SimpleStringProperty("");

    /**
     * Starts as an empty set, not null, so hasContentType, addContentType and the other set
     * helpers work on a fresh instance without any setter call first.
     */
    private ObjectProperty<EnumSet<ContentType>> contentTypes = new SimpleObjectProperty<>(EnumSet.noneOf(ContentType.class));
    private ObjectProperty<EnumSet<ReportType>> reportTypes = new SimpleObjectProperty<>(EnumSet.noneOf(ReportType.class));

    private StringProperty institutionName = new SimpleStringProperty("");
    private StringProperty manufacturer = new SimpleStringProperty("");
    private StringProperty manufacturerModelName = new SimpleStringProperty("");

    /**
     * Stays null until setUserReportShow is called, so callers of getUserReportShow must handle
     * null.
     */
    private List<HashMap<String, String>> _mapUserReportShow = null;
    private StringProperty modifiedName = new SimpleStringProperty("");

    /**
     * A plain String, not a property, with no null or trim handling in its setter.
     */
    private String iViewReportKey = "";

    /**
     * Both lists are created once and handed out by reference through their getters, so callers
     * fill and read them directly; clearLocalPaths empties the same list instead of replacing it.
     */
    private List<String> remotePaths = new ArrayList<>();
    private List<String> localPaths = new ArrayList<>();

    /**
     * Read by hasExternalPath and replaced by clearImages; it is kept separately from
     * seriesImageModels, which has its own setter and getter.
     */
    private SeriesImages sis = new SeriesImages();
    private List<SeriesImageModel> seriesImageModels = new ArrayList<>();

    public String getAcsno() {
        return acsno.get();
    }

    public String getStdinstuid() {
        return stdinstuid.get();
    }

    public String getStddt() {
        return stddt.get();
    }

    public String getStdtm() {
        return stdtm.get();
    }

    public String getStddttm() {
        return stddttm.get();
    }

    public String getPid() {
        return pid.get();
    }

    public String getPnm() {
        return pnm.get();
    }

    public String getSex() {
        return sex.get();
    }

    public String getBirthdate() {
        return birthdate.get();
    }

    public String getAge() {
        return age.get();
    }

    public String getModality() {
        return modality.get();
    }

    public String getBodypart() {
        return bodypart.get();
    }

    public int getImgcnt() {
        return imgcnt.get();
    }

    public String getStdkey() {
        return stdkey.get();
    }

    public String getRefPhysicianName() {
        return refPhysicianName.get();
    }

    public String getOperatorName() {
        return operatorName.get();
    }

    public EnumSet<ContentType> getContentTypes() {
        return contentTypes.get();
    }

    /**
     * True only if this exact type is in the current set.
     */
    public boolean hasContentType(ContentType type) {
        return contentTypes.get().contains(type);
    }

    /**
     * True as soon as any one of the given types is in the current set, so an empty argument
     * always gives false; for example, asking for {A, B} when the study holds {B} returns true on
     * B.
     */
    public boolean hasContentType(EnumSet<ContentType> types) {
        for (ContentType type : types) {
            if (contentTypes.get().contains(type)) {
                return true;
            }
        }
        return false;
    }

    public EnumSet<ReportType> getReportTypes() {
        return reportTypes.get();
    }

    public boolean hasReportType(ReportType type) {
        return reportTypes.get().contains(type);
    }

    /**
     * Same any-overlap test as hasContentType, applied to the report-type set.
     */
    public boolean hasReportType(EnumSet<ReportType> types) {
        for (ReportType type : types) {
            if (reportTypes.get().contains(type)) {
                return true;
            }
        }
        return false;
    }

    public String getInstitutionName() {
        return institutionName.get();
    }

    public String getManufacturer() {
        return manufacturer.get();
    }

    public String getManufacturerModelname() {
        return manufacturerModelName.get();
    }

    public List<HashMap<String, String>> getUserReportShow() {
        return _mapUserReportShow;
    }

    public String getModifiedName() {
        return modifiedName.get();
    }

    /**
     * Matches the body part without regard to case, and setBodypart trims, so " breast-mammous "
     * set through the setter also matches; null or blank gives false.
     */
    public Boolean isMammousN() {
        if (bodypart.get() == null || bodypart.get().isBlank()) {
            return false;
        }
        if (bodypart.get().compareToIgnoreCase("BREAST-MAMMOUS") == 0) {
            return true;
        }
        return false;
    }

    /**
     * Scans the image models in sis and stops at the first one whose external path is non-blank;
     * no models, or only null or blank paths, give false.
     */
    public boolean hasExternalPath(){
        if ( sis == null ){
            return false;
        }
        for ( SeriesImageModel si : sis.getSims()){
            if ( (si.getExternalPath()!= null) && (!si.getExternalPath().isBlank())){
                return true;
            }
        }
        return false;       
    }
    
    /**
     * This and the following trimming setters map null to "" before trimming, so for example "
     * A123 " is stored as "A123".
     */
    public void setAcsno(String acsno) {
        this.acsno.set((acsno == null) ? "" : acsno.trim());
    }

    public void setStdinstuid(String stdinstuid) {
        this.stdinstuid.set((stdinstuid == null) ? "" : stdinstuid.trim());
    }

    public void setStddt(String stddt) {
        this.stddt.set((stddt == null) ? "" : stddt.trim());
    }

    public void setStdtm(String stdtm) {
        this.stdtm.set((stdtm == null) ? "" : stdtm.trim());
    }

    public void setStddttm(String stddttm) {
        this.stddttm.set((stddttm == null) ? "" : stddttm.trim());
    }

    public void setPid(String pid) {
        this.pid.set((pid == null) ? "" : pid.trim());
    }

    public void setPnm(String pnm) {
        this.pnm.set((pnm == null) ? "" : pnm.trim());
    }

    public void setSex(String sex) {
        this.sex.set((sex == null) ? "" : sex.trim());
    }

    public void setAge(String age) {
        this.age.set((age == null) ? "" : age.trim());
    }

    /**
     * Stores the raw text (untrimmed) and derives the age from it by length: 8 or more characters
     * are read as yyyyMMdd, fewer than 6 as an age number with optional 'y', and 6 or 7 characters
     * give an empty age.
     */
    public void setBirthday(String birthdate) {
        if (birthdate == null) {
            this.birthdate.set("");
            setAge(null);
        } else {
            this.birthdate.set(birthdate);
            // Only the first eight characters are used; "19850315" gives year 1985, month 3, day
            // 15, and the age is the number of whole years from that date to today.
            if (birthdate.length() >= 8) {
                try {
                    int day = Integer.parseInt(birthdate.substring(6, 8));
                    int month = Integer.parseInt(birthdate.substring(4, 6));
                    int year = Integer.parseInt(birthdate.substring(0, 4));
                    // A year below 1000 is moved into the 2000s, so "00120315" is treated as
                    // 2012-03-15.
                    if (year < 1000) {
                        year += 2000;
                    }
                    LocalDate birthDate = LocalDate.of(year, month, day);
                    LocalDate curDate = LocalDate.now();
                    String ageText = String.format("%d", Period.between(birthDate, curDate).getYears());
                    setAge(ageText);
                } catch (Exception ex) {
                    log.trace("rstAge is not number : ", ex);
                    setAge("");
                }
            } else {
                if (birthdate.length() < 6) {
                    String rstAge = birthdate;
                    // Lower-casing first lets both 'Y' and 'y' be removed, so "045Y" becomes
                    // "045", parses to 45 and is stored as "45" without the leading zero.
                    rstAge = rstAge.toLowerCase().replace("y", "");
                    int changeAge;
                    try {
                        changeAge = Integer.parseInt(rstAge);
                        rstAge = Integer.toString(changeAge);
                    } catch (Exception ex) {
                        log.trace("rstAge is not number : ", ex);
                        rstAge = "";
                    }
                    setAge(rstAge);
                } else {
                    setAge("");
                }
            }
        }

    }

    public void setModality(String modality) {
        this.modality.set((modality == null) ? "" : modality.trim());
    }

    public void setBodypart(String bodypart) {
        this.bodypart.set((bodypart == null) ? "" : bodypart.trim());
    }

    public void setImgcnt(int imgcnt) {
        this.imgcnt.set(imgcnt);
    }

    public void setStdkey(String stdkey) {
        this.stdkey.set((stdkey == null) ? "" : stdkey.trim());
    }

    /**
     * Unlike the trimming setters, this and the next setter only replace null with "" and keep
     * surrounding spaces.
     */
    public void setRefPhysicianName(String refPhysicianName) {
        this.refPhysicianName.set((refPhysicianName == null) ? "" : refPhysicianName);
    }

    public void setOperatorName(String operatorName) {
        this.operatorName.set((operatorName == null) ? "" : operatorName);
    }

    /**
     * Stores the given set object itself, so later addContentType, removeContentType and
     * clearContentType calls change the caller's set too.
     */
    public void setContentTypes(EnumSet<ContentType> contentTypes) {
        this.contentTypes.set(contentTypes);
    }

    /**
     * Changes the set already held by the property in place; the property keeps the same set
     * object and its set method is not called.
     */
    public void addContentType(ContentType type) {
        this.contentTypes.get().add(type);
    }

    public void removeContentType(ContentType type) {
        this.contentTypes.get().remove(type);
    }

    public void clearContentType() {
        this.contentTypes.get().clear();
    }

    public void setReportTypes(EnumSet<ReportType> reportTypes) {
        this.reportTypes.set(reportTypes);
    }

    public void addReportType(ReportType type) {
        this.reportTypes.get().add(type);
    }

    public void removeReportType(ReportType type) {
        this.reportTypes.get().remove(type);
    }

    public void clearReportType() {
        this.reportTypes.get().clear();
    }

    /**
     * Replaces null with "" but does not trim.
     */
    public void setInstitutionName(String institutionName) {
        this.institutionName.set((institutionName == null) ? "" : institutionName);
    }

    /**
     * Stores the value exactly as passed, null included, as does setManufacturerModelName.
     */
    public void setManufacturer(String manufacturer) {
        this.manufacturer.set(manufacturer);
    }

    public void setManufacturerModelName(String setManufacturerModelName) {
        this.manufacturerModelName.set(setManufacturerModelName);
    }

    /**
     * Keeps the caller's list reference; no copy is made.
     */
    public void setUserReportShow(List<HashMap<String, String>> userReportShow) {
        this._mapUserReportShow = userReportShow;
    }

    public void setModifiedName(String modifiedName) {
        this.modifiedName.set((modifiedName == null) ? "" : modifiedName.trim());
    }

    public String getiViewReportKey() {
        return iViewReportKey;
    }

    public void setiViewReportKey(String iViewReportKey) {
        this.iViewReportKey = iViewReportKey;
    }

    public SeriesImages getSis() {
        return sis;
    }

    public List<String> getRemotePaths() {
        return remotePaths;
    }

    public List<String> getLocalPaths() {
        return localPaths;
    }

    /**
     * Null until setThumb is called.
     */
    private BufferedImage thumb = null;

    public void setThumb(BufferedImage bi) {
        thumb = bi;
    }

    public BufferedImage getThumb() {
        return thumb;
    }

    /**
     * Lets the current SeriesImages clear its images first, then swaps in a new empty one, so any
     * reference a caller took earlier from getSis still points at the old, cleared object.
     */
    public void clearImages() {
        sis.clearImages();
        sis = new SeriesImages();
    }

    public void clearLocalPaths() {
        localPaths.clear();
    }

    public List<SeriesImageModel> getSeriesImageModels() {
        return seriesImageModels;
    }

    /**
     * Replaces the list reference that getSeriesImageModels returns.
     */
    public void setSeriesImageModels(List<SeriesImageModel> models) {
        this.seriesImageModels = models;
    }

    public StudyModel() {

    }

    /**
     * Copies every argument straight into its property with no trimming, null replacement or age
     * derivation, so birthdate and age are kept as two independent values here; report types,
     * paths, images and the thumbnail keep their defaults.
     */
    public StudyModel(String acsno, String stdinstuid, String stddt, String stdtm,
            String pid,
            String pnm, String sex, String birthdate, String age,
            String modality, String bodypart, int imgcnt, String stdkey,
            String refPhysicianName, String operatorName, 
            EnumSet<ContentType> contentTypes,
            String institutionName, String manufacturer, String manufacturerModelname) {
        this.acsno.set(acsno);
        this.stdinstuid.set(stdinstuid);
        this.stddt.set(stddt);
        this.stdtm.set(stdtm);
        this.pid.set(pid);
        this.pnm.set(pnm);
        this.sex.set(sex);
        this.birthdate.set(birthdate);
        this.age.set(age);
        this.modality.set(modality);
        this.bodypart.set(bodypart);
        this.imgcnt.set(imgcnt);
        this.stdkey.set(stdkey);
        this.refPhysicianName.set(refPhysicianName);
        this.operatorName.set(operatorName);
        this.contentTypes.set(contentTypes);       
        this.institutionName.set(institutionName);
        this.manufacturer.set(manufacturer);
        this.manufacturerModelName.set(manufacturerModelname);
    }

    /**
     * Two studies are equal when modality, body part, study instance UID, study date and study
     * time all match ignoring case; patient, accession and other fields are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StudyModel)) {
            return false;
        }
        StudyModel smo = (StudyModel) obj;
        if (this.getModality().compareToIgnoreCase(smo.getModality()) != 0) {
            return false;
        }
        if (this.getBodypart().compareToIgnoreCase(smo.getBodypart()) != 0) {
            return false;
        }
        if (this.getStdinstuid().compareToIgnoreCase(smo.getStdinstuid()) != 0) {
            return false;
        }
        if (this.getStddt().compareToIgnoreCase(smo.getStddt()) != 0) {
            return false;
        }
        if (this.getStdtm().compareToIgnoreCase(smo.getStdtm()) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Combines the same five fields that equals compares, in the same order, with the usual
     * 31-multiplier scheme.
     */
    @Override
    public int hashCode() {
        int h = ciHash(getModality());
        h = 31 * h + ciHash(getBodypart());
        h = 31 * h + ciHash(getStdinstuid());
        h = 31 * h + ciHash(getStddt());
        h = 31 * h + ciHash(getStdtm());
        return h;
    }

    /**
     * Folds each code point through upper case and then lower case before hashing, so strings that
     * differ only in letter case hash alike and the hash agrees with the case-insensitive equals.
     */
    private static int ciHash(String s) {
        if (s == null) {
            return 0;
        }
        return s.codePoints().map(cp -> Character.toLowerCase(Character.toUpperCase(cp)))
                .reduce(0, (a, b) -> 31 * a + b);
    }

    /**
     * Joins the labelled fields with commas, giving for example "Name:X,Patient
     * ID:Y,Modality:CT,...".
     */
    @Override
    public String toString() {
        StringJoiner sj = new StringJoiner(",");
        sj.add(new StringBuilder("Name:").append(getPnm()).toString());
        sj.add(new StringBuilder("Patient ID:").append(getPid()).toString());
        sj.add(new StringBuilder("Modality:").append(getModality()).toString());
        sj.add(new StringBuilder("BodyParts:").append(getBodypart()).toString());
        // The date and time go into one field joined by ", ", so that field adds a comma of its
        // own inside the joined result.
        sj.add(new StringBuilder("Study Date Time:").append(getStddt()).append(", ").append(getStdtm()).toString());
        sj.add(new StringBuilder("Study Instance UID:").append(getStdinstuid()).toString());
        return sj.toString();
    }
    
    
    /**
     * Returns false and changes nothing when the column is null; otherwise installs the icon cell
     * factory and returns true.
     */
    public static boolean setupContentTypeIcon(TableColumn<StudyModel, EnumSet<ContentType>> tc ){
        if ( tc == null ){
            return false;
        }else{
            // Table cells are reused while scrolling, so each cell redraws its whole graphic on
            // every updateItem call instead of keeping old icons.
            tc.setCellFactory(tableCell -> {
                TableCell<StudyModel, EnumSet<ContentType>> cell = new TableCell<StudyModel, EnumSet<ContentType>>() {
                    @Override
                    protected void updateItem(EnumSet<ContentType> item, boolean empty) {
                        super.updateItem(item, empty);
                        // Empty rows and rows without a set must clear both text and graphic, or a
                        // reused cell would keep showing another study's icons.
                        if (item == null || empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            // A new container is built on each update, so icons from the previous
                            // item are never mixed in.
                            HBox iconContainer = new HBox();
                            iconContainer.setSpacing(5); // 图标之间的间距
                            iconContainer.setAlignment(Pos.CENTER); // 居中对齐
                            
                            // An EnumSet iterates in the enum's declaration order, so icons always
                            // appear in that fixed order whatever order the types were added in.
                            item.forEach(contentType -> {
                                try {
                                    ImageView imageView = new ImageView(new Image(getClass().getResource(contentType.getIconResource()).toString()));
                                    imageView.setPreserveRatio(true);
                                    imageView.setFitWidth(16); // 图标大小根据需要调整
                                    // Types flagged for inverse icons get brightness 0.9 with
                                    // saturation 0, which pushes the image towards a light grey
                                    // with no colour.
                                    if (contentType.isIconInverse()){
                                        ColorAdjust ca = new ColorAdjust();
                                        ca.setBrightness(0.9);
                                        ca.setContrast(0);
                                        ca.setHue(0);
                                        ca.setSaturation(0);
                                        imageView.setEffect(ca);                                    
                                    }
                                    // The tooltip shows the enum constant's toString text.
                                    Tooltip.install(imageView, new Tooltip(contentType.toString()));
                                    iconContainer.getChildren().add(imageView);
                                } catch (Exception e) {
                                    log.trace("setupContentTypeIcon {} icon failed.",contentType,e);
                                }
                            });
                            // Centres the icon row inside the cell as well as inside the
                            // container.
                            setAlignment(Pos.CENTER); // 设置居中对齐
                            setGraphic(iconContainer);
                        }
                    }
                };
                return cell;
            });
            return true;
        }
    }

    /**
     * Installs the same kind of icon cell for report types, with the same null-column check and
     * boolean result, but applies no colour effect to any icon.
     */
    public static boolean setupReportTypeIcon(TableColumn<StudyModel, EnumSet<ReportType>> tc ){
        if ( tc == null ){
            return false;
        }
        
        tc.setCellFactory(tableCell -> {
            TableCell<StudyModel, EnumSet<ReportType>> cell = new TableCell<StudyModel, EnumSet<ReportType>>() {
                @Override
                protected void updateItem(EnumSet<ReportType> item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item == null || empty) {
                        setText(null);
                        setGraphic(null);
                    } else {
                        HBox iconContainer = new HBox();
                        iconContainer.setSpacing(5); // 图标之间的间距
                        iconContainer.setAlignment(Pos.CENTER); // 居中对齐
    
                        // Icons follow the enum's declaration order, each with a 16-pixel fit
                        // width and its type's toString text as tooltip.
                        item.forEach(reportType -> {
                            ImageView imageView = new ImageView(new Image(getClass().getResource(reportType.getIconResource()).toString()));
                            imageView.setPreserveRatio(true);
                            imageView.setFitWidth(16); // 图标大小根据需要调整
                            Tooltip.install(imageView, new Tooltip(reportType.toString()));
                            iconContainer.getChildren().add(imageView);
                        });
                        setAlignment(Pos.CENTER); // 设置居中对齐
                        setGraphic(iconContainer);
                    }
                }
            };
            return cell;
        });
        return true;
    }
}
