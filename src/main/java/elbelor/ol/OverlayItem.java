/*
 * Holds one overlay text entry for an image viewport and turns it into the string to draw.
 * getOverlayString dispatches on type: Tag reads strkey as a name in the current image's DICOM
 * data set, Key maps a fixed set of names to study-model, viewport or data-set values, and Text
 * returns strkey itself. Each path returns prefix + value + suffix, or null when the value is
 * absent. fromJson and toJson carry the same six fields under matching property names, and
 * position is only stored, returned and serialized here.
 */
package elbelor.ol;

import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.StringJoiner;

import javafx.geometry.Pos;

import elbelor.cmn.Enums.MGViewPosition;
import elbelor.cmn.Viewport;
import elbelor.dcm.DcmDataSet;
import elbelor.ol.OverlayText.OverlayType;
import elbelor.util.EtcUtil;
import elbelor.vm.StudyModel;
import elbelor.vm.ViewportMpr.MPRPLANE;
import elbelor.vtk.vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public  class  OverlayItem {
    protected Logger log= LoggerFactory.getLogger(getClass());
    String              name                                    = "";
    /**
     * Every constructor runs init(), which resets this to Key, so the Text initializer here never
     * survives construction.
     */
    OverlayText.OverlayType type = OverlayText.OverlayType.Text;
    /**
     * Its meaning depends on type: a data-set name for Tag, one of the fixed names matched in
     * getOverlayKeyString for Key, or the literal text for Text.
     */
    String              strkey;
    String              prefix                                  = "";
    String              suffix                                  = "";
    Pos                 position                                = Pos.TOP_LEFT;

    public OverlayItem() { init(); }
    /**
     * init() runs first and then every field is overwritten with the arguments as given, so a null
     * name or strkey is stored and would make equals throw NullPointerException.
     */
    public OverlayItem(String name,OverlayType type,String strkey,String prefix,String suffix, Pos pos) {
        init();
        this.type           = type;
        this.name           = name;
        this.strkey         = strkey;
        this.prefix         = prefix;
        this.suffix         = suffix;
        this.position       = pos;
    }
    /**
     * fromJson calls this before reading, so any property missing from the JSON falls back to
     * these defaults rather than keeping the previous values.
     */
    protected void init() {
        this.name           = "";
        this.type           = OverlayType.Key;
        this.strkey         = "";
        this.prefix         = "";
        this.suffix         = "";
        this.position       = Pos.TOP_LEFT;
    }
    /**
     * Equality uses type, name and strkey, compared case-sensitively; prefix, suffix and position
     * are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OverlayItem)) return false;
        OverlayItem item = (OverlayItem) o;
        if(this.type == item.type
                && this.name.compareTo(item.name)  == 0
                && this.strkey.compareTo(item.strkey) == 0
        ) return true;
        return false;
    }
    /**
     * Hashes a subset of the fields equals compares, so equal items always get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.name,this.strkey);
    }
    public Pos getPosition( ) { return this.position; }
    /**
     * The plane argument is used only by the Key path, where it selects the anatomical mark.
     */
    public String getOverlayString(Viewport vp, MPRPLANE plane) {
        if(vp == null) return null;
        switch(this.type) {
        case Tag :      return getOverlayTagString(vp);
        case Key :      return getOverlayKeyString(vp,plane);
        case Text :     return getOverlayTextString(vp);
        }
        // Reached only for a type not handled by the three cases above.
        return null;
    }
    /**
     * Each following if compares strkey case-insensitively against one fixed name; the names are
     * all distinct, so at most one branch assigns value. If none match or the result is blank, the
     * method returns null.
     */
    protected String getOverlayKeyString(Viewport vp,MPRPLANE plane) {
        if(this.type != OverlayType.Key) {
            log.warn("Type must be OverlayType.Key");
            return null;
        }
        if(vp == null) return null;
        StudyModel smo = vp.getSmo();
        DcmDataSet ds = vp.getImgCur() != null ? vp.getImgCur().getDs() : null;
        // Both the study model and the current image's data set are required even for keys that
        // read only the viewport, such as Zoom Rate; past these checks the later smo != null tests
        // always hold.
        if(smo == null) return null;
        if(ds == null) return null;

        String value = "";
        // Series and instance numbers come from the viewport, not from the data set.
        if(this.strkey.compareToIgnoreCase("Series No") == 0)               value = Integer.toString(vp.getSrn());
        if(this.strkey.compareToIgnoreCase("Instance No") == 0)             value = Integer.toString(vp.getIin());

        if(this.strkey.compareToIgnoreCase("Referring Physician Name") == 0 && smo != null)      value = smo.getRefPhysicianName();
        if(this.strkey.compareToIgnoreCase("Operators Name") == 0           && smo != null)      value = smo.getOperatorName();
        // Date and time are joined with one space; string concatenation turns a null part into the
        // text "null".
        if(this.strkey.compareToIgnoreCase("Study Date Time") == 0          && smo != null)    {
            String sdate = smo.getStddt();
            String stime = smo.getStdtm();
            value = sdate + " " + stime;
        }
        if(this.strkey.compareToIgnoreCase("Study Date") == 0               && smo != null)    {
            String sdate = smo.getStddt();
            String stime = smo.getStdtm();
            // When the stored date already ends with a space plus the time, that text is removed:
            // date "D T" with time "T" gives "D". replace removes every occurrence, not only the
            // one at the end.
            if(sdate.endsWith(" " + stime)) value = sdate.replace(" " + stime,"");
            else value = sdate;
        }
        if(this.strkey.compareToIgnoreCase("Study Time") == 0               && smo != null)   {
            value = smo.getStdtm();
        }
        if(this.strkey.compareToIgnoreCase("Modality") == 0                 && smo != null)   value = smo.getModality();
        if(this.strkey.compareToIgnoreCase("BodyPart") == 0                 && smo != null)   value = smo.getBodypart();
        if(this.strkey.compareToIgnoreCase("Institution Name") == 0         && smo != null)   value = smo.getInstitutionName();
        if(this.strkey.compareToIgnoreCase("Patient ID") == 0               && smo != null)   value = smo.getPid();
        if(this.strkey.compareToIgnoreCase("Patient Name") == 0             && smo != null)   {
            // The modified name wins; the original name is used only when the modified one is
            // blank.
            value = smo.getModifiedName();
            if(value.isBlank()) value = smo.getPnm();
        }
        if(this.strkey.compareToIgnoreCase("Patient Gender") == 0           && smo != null)     {
            // A blank field leaves value empty, so the method returns null instead of just prefix
            // and suffix.
            if(!smo.getSex().isBlank()) value = smo.getSex();
        }
        if(this.strkey.compareToIgnoreCase("Patient Age") == 0              && smo != null)     {
            if(!smo.getAge().isBlank()) value = smo.getAge();
        }
        if(this.strkey.compareToIgnoreCase("Patient Birth Date") == 0       && smo != null)     {
            if(!smo.getBirthdate().isBlank()) value = smo.getBirthdate();
        }
        if(this.strkey.compareToIgnoreCase("Patient Gender + Age") == 0     && smo != null)     {
            // Shown when either part is non-blank, so sex "M" with a blank age gives "M / ".
            if(!(smo.getSex().isBlank() && smo.getAge().isBlank())) value = smo.getSex() + " / " + smo.getAge();
        }

        if(this.strkey.compareToIgnoreCase("Series Description") == 0 && smo != null) {
            // The instance number is put in brackets before the description: instance 3 with "AX"
            // gives "[3] AX". A missing description still yields "[3] ", which is not blank.
            String in       = Integer.toString(vp.getIin());
            String sd       = ds.findValue("SeriesDescription","");
            value   = String.format("[%s] %s",in,sd);
        }

        if(this.strkey.compareToIgnoreCase("Image Size") == 0) {
            // Width and height are printed with no decimals, e.g. 512.0 and 512.0 give "512 x
            // 512".
            value= String.format("%.0f x %.0f",vp.getOrgSz().w,vp.getOrgSz().h);
        }
        if(this.strkey.compareToIgnoreCase("Pixel Spacing") == 0) {
            // Four decimals each: 0.5 and 0.5 give "0.5000,0.5000".
            value = String.format("%.04f,%.04f",vp.getPixelSpacingX(),vp.getPixelSpacingY());
        }
        if(this.strkey.compareToIgnoreCase("Brightness") == 0) {
            // Scaled to a percentage and truncated toward zero: 0.756 gives "75"; contrast and
            // zoom below work the same way, so zoom 1.5 gives "150".
            value = Integer.toString((int)(vp.getBrightness() * 100.0));
        }
        if(this.strkey.compareToIgnoreCase("Contrast") == 0) {
            value = Integer.toString((int)(vp.getContrast() * 100.0));
        }
        if(this.strkey.compareToIgnoreCase("Zoom Rate") == 0) {
            value = Integer.toString((int)(vp.getRelativeZoomRate() * 100.0));
        }

        // Uses the first three comma-separated values of ImageOrientationPatient. The sign of x
        // picks R or L, then y replaces it only if |y| > |x|, then z only if |z| exceeds both. For
        // (0.2, -0.9, 0.1): x gives R, y gives P because 0.9 > 0.2, and z does not override, so P.
        // With fewer than three parts the indexing throws before any letter is set, so value stays
        // empty and null is returned.
        if(this.strkey.compareToIgnoreCase("Orientation(Left)") == 0) {
            value = "";
            try {
                String orientString = ds.findValue("ImageOrientationPatient","");
                String[] orientStrings = orientString.split(",");
                double ax = EtcUtil.safeCastDbl(orientStrings[0]);
                double ay = EtcUtil.safeCastDbl(orientStrings[1]);
                double az = EtcUtil.safeCastDbl(orientStrings[2]);
                if (ax > 0.0) {
                    value = "R";
                } else if (ax < 0.0) {
                    value = "L";
                }
                if (ay > Math.abs(ax)) {
                    value = "A";
                } else if (-ay > Math.abs(ax)) {
                    value = "P";
                }
                if (az > Math.max(Math.abs(ax), Math.abs(ay))) {
                    value = "I";
                } else if (-az > Math.max(Math.abs(ax), Math.abs(ay))) {
                    value = "S";
                }

            } catch(Exception ex) {

            }
        }
        // Same test as the left edge with each letter swapped to its opposite.
        if(this.strkey.compareToIgnoreCase("Orientation(Right)") == 0) {
            value = "";
            try {
                String orientString = ds.findValue("ImageOrientationPatient","");
                String[] orientStrings = orientString.split(",");
                double ax = EtcUtil.safeCastDbl(orientStrings[0]);
                double ay = EtcUtil.safeCastDbl(orientStrings[1]);
                double az = EtcUtil.safeCastDbl(orientStrings[2]);
                if (ax > 0.0) {
                    value = "L";
                } else if (ax < 0.0) {
                    value = "R";
                }
                if (ay > Math.abs(ax)) {
                    value = "P";
                } else if (-ay > Math.abs(ax)) {
                    value = "A";
                }
                if (az > Math.max(Math.abs(ax), Math.abs(ay))) {
                    value = "S";
                } else if (-az > Math.max(Math.abs(ax), Math.abs(ay))) {
                    value = "I";
                }

            } catch(Exception ex) {

            }
        }
        // Uses values four to six (indexes 3 to 5) of ImageOrientationPatient with the same
        // dominant-axis test and letters as the left edge.
        if(this.strkey.compareToIgnoreCase("Orientation(Top)") == 0) {
            value = "";
            try {
                String orientString = ds.findValue("ImageOrientationPatient","");
                String[] orientStrings = orientString.split(",");
                double bx = EtcUtil.safeCastDbl(orientStrings[3]);
                double by = EtcUtil.safeCastDbl(orientStrings[4]);
                double bz = EtcUtil.safeCastDbl(orientStrings[5]);
                if (bx > 0.0) {
                    value = "R";
                } else if (bx < 0.0) {
                    value = "L";
                }
                if (by > Math.abs(bx)) {
                    value = "A";
                } else if (-by > Math.abs(bx)) {
                    value = "P";
                }
                if (bz > Math.max(Math.abs(bx), Math.abs(by))) {
                    value = "I";
                } else if (-bz > Math.max(Math.abs(bx), Math.abs(by))) {
                    value = "S";
                }
            } catch(Exception ex) {

            }
        }
        // Same test as the top edge with each letter swapped to its opposite.
        if(this.strkey.compareToIgnoreCase("Orientation(Bottom)") == 0) {
            value = "";
            try {
                String orientString = ds.findValue("ImageOrientationPatient","");
                String[] orientStrings = orientString.split(",");
                double bx = EtcUtil.safeCastDbl(orientStrings[3]);
                double by = EtcUtil.safeCastDbl(orientStrings[4]);
                double bz = EtcUtil.safeCastDbl(orientStrings[5]);
                if (bx > 0.0) {
                    value = "L";
                } else if (bx < 0.0) {
                    value = "R";
                }
                if (by > Math.abs(bx)) {
                    value = "P";
                } else if (-by > Math.abs(bx)) {
                    value = "A";
                }
                if (bz > Math.max(Math.abs(bx), Math.abs(by))) {
                    value = "S";
                } else if (-bz > Math.max(Math.abs(bx), Math.abs(by))) {
                    value = "I";
                }
            } catch(Exception ex) {

            }
        }


        // Laterality then view position are concatenated, e.g. "L" and "CC" give "LCC"; ds is
        // already known to be non-null here.
        if(this.strkey.compareToIgnoreCase("Mammo Position") == 0) {
            if(ds != null) {
                String laterality   =  ds.findValue("ImageLaterality","");
                String position     = ds.findValue("ViewPosition","");
                if(!laterality.isBlank() || !position.isBlank()) {
                    value = laterality + position;
                }
            }
        }

        // Laterality plus view position must spell an MGViewPosition constant exactly; any other
        // combination makes valueOf throw, which is caught and leaves Undefined. The mark text
        // then comes from vtk3DUtil for this plane and the left edge; the next three blocks differ
        // only in the edge passed.
        if(this.strkey.compareToIgnoreCase("Anatomical Mark(Left)") == 0) {
            MGViewPosition  type    = MGViewPosition.Undefined;
            String laterality       =  ds.findValue("ImageLaterality","");
            String position         = ds.findValue("ViewPosition","");
            if(!laterality.isBlank() || !position.isBlank()) {
                try {
                    type = MGViewPosition.valueOf(laterality + position);
                } catch(Exception ex) {

                }
            }
            value = vtk3DUtil.getAnatomicalMark(type,plane,javafx.geometry.Pos.CENTER_LEFT);
        }
        if(this.strkey.compareToIgnoreCase("Anatomical Mark(Right)") == 0) {
            MGViewPosition  type    = MGViewPosition.Undefined;
            String laterality       =  ds.findValue("ImageLaterality","");
            String position         = ds.findValue("ViewPosition","");
            if(!laterality.isBlank() || !position.isBlank()) {
                try {
                    type = MGViewPosition.valueOf(laterality + position);
                } catch(Exception ex) {

                }
            }
            value = vtk3DUtil.getAnatomicalMark(type,plane,Pos.CENTER_RIGHT);
        }
        if(this.strkey.compareToIgnoreCase("Anatomical Mark(Top)") == 0) {
            MGViewPosition  type    = MGViewPosition.Undefined;
            String laterality       =  ds.findValue("ImageLaterality","");
            String position         = ds.findValue("ViewPosition","");
            if(!laterality.isBlank() || !position.isBlank()) {
                try {
                    type = MGViewPosition.valueOf(laterality + position);
                } catch(Exception ex) {

                }
            }
            value = vtk3DUtil.getAnatomicalMark(type,plane,Pos.TOP_CENTER);
        }
        if(this.strkey.compareToIgnoreCase("Anatomical Mark(Bottom)") == 0) {
            MGViewPosition  type    = MGViewPosition.Undefined;
            String laterality       =  ds.findValue("ImageLaterality","");
            String position         = ds.findValue("ViewPosition","");
            if(!laterality.isBlank() || !position.isBlank()) {
                try {
                    type = MGViewPosition.valueOf(laterality + position);
                } catch(Exception ex) {

                }
            }
            value = vtk3DUtil.getAnatomicalMark(type,plane,Pos.BOTTOM_CENTER);
        }

        // Blank results become null, so prefix and suffix are never drawn on their own.
        if(value.isBlank()) return null;
        return this.prefix + value + this.suffix;
    }
    /**
     * vp is dereferenced on the next line before its null check, so a null viewport must be
     * rejected by the caller; getOverlayString does this.
     */
    protected String getOverlayTagString(Viewport vp) {
        if(this.type != OverlayType.Tag) {
            log.warn("Type must be OverlayType.Tag");
            return null;
        }
        DcmDataSet ds       = vp.getImgCur() != null ? vp.getImgCur().getDs() : null;
        if(vp == null)  return null;
        if(ds == null) return null;
        // "NOVALUE" is the default that marks an absent name, so a value whose real text is
        // "NOVALUE" is also treated as absent. The value is trimmed, and a present but blank value
        // still returns prefix + suffix.
        String value = ds.findValue(this.strkey,"NOVALUE").trim();
        if(value.compareTo("NOVALUE") == 0) return null;
        return this.prefix + value + this.suffix;
    }
    /**
     * The viewport is not used; the text is strkey itself, and blank text gives null.
     */
    protected String getOverlayTextString(Viewport vp) {
        if(this.type != OverlayType.Text) {
            log.warn("Type must be OverlayType.Text");
            return null;
        }
        if(strkey.isBlank()) return null;
        return this.prefix  +strkey + this.suffix;
    }
    /**
     * Returns false only for null input. Type and Position go through valueOf and need exact
     * constant names; an unknown name throws out of this method with the item partly filled in.
     */
    public boolean fromJson(JsonObject data) {
        if(data == null) {
            log.trace("OverlayText fromJson : JsonObject is null");
            return false;
        }
        init();
        if(data.has("Type")       ) this.type          = OverlayType.valueOf(data.get("Type").getAsString());
        if(data.has("Name")       ) this.name         = data.get("Name").getAsString();
        if(data.has("Key")        ) this.strkey       = data.get("Key").getAsString();
        if(data.has("Prefix")     ) this.prefix       = data.get("Prefix").getAsString();
        if(data.has("Suffix")     ) this.suffix       = data.get("Suffix").getAsString();
        if(data.has("Position")   ) this.position     = Pos.valueOf(data.get("Position").getAsString());
        return true;
    }
    /**
     * Writes all six fields under the same property names fromJson reads.
     */
    public JsonObject toJson( ) {
        JsonObject object = new JsonObject();
        object.addProperty("Type",      this.type.toString());
        object.addProperty("Name",      this.name);
        object.addProperty("Key",       this.strkey);
        object.addProperty("Prefix",    this.prefix);
        object.addProperty("Suffix",    this.suffix);
        object.addProperty("Position",  this.position.toString());
        return object;
    }
    /**
     * The label in front of strkey changes with type, e.g. "Tag:" for Tag and "Text:" for Text.
     */
    @Override
    public String toString()  {
        StringJoiner sj = new StringJoiner(",");
        sj.add("Type:"+this.type.toString());
        sj.add("Name:"+this.name);
        if(this.type == OverlayType.Tag)       sj.add("Tag:" + this.strkey);
        else if(this.type == OverlayType.Key)  sj.add("Key:" + this.strkey);
        else if(this.type == OverlayType.Text) sj.add("Text:" + this.strkey);
        else    sj.add("KeyData:" + this.strkey);
        sj.add("Prefix:"+this.prefix);
        sj.add("Suffix:"+this.suffix);
        sj.add("Position:"+this.position.toString());
        return sj.toString();
    }
}
