/*
 * Identifies an image segment by view position, series instance UID, series date-time and instance
 * number, and converts it to and from a delimited string. key2str writes the four parts joined by
 * "@@@@", and str2key splits them back in the same order, so both must keep the same delimiter and
 * order. The shared EMPTY instance stands for a missing key in both directions. equals and
 * hashCode let keys serve in hash maps and sets.
 */
package elbelor.cmn;

import java.util.Objects;
import java.util.StringJoiner;

import elbelor.util.EtcUtil;

public class SegKey {
    private Enums.MGViewPosition    type = Enums.MGViewPosition.Undefined;
    private String      srsinstuid = "undefined_series_instance_uid_0020_000e";
    private String      seriesdatetime = "series_date_time___if_empty_set_study_date_time";
    private int         instanceNo = 0;

    /**
     * Sentinel with instance number -1; key2str recognises it only by identity and writes it as
     * "EMPTY_SEGKEY", which str2key maps back to this same instance.
     */
    public static final SegKey      EMPTY = new SegKey(Enums.MGViewPosition.Undefined, "undefined", "undefined", -1);

    public SegKey(Enums.MGViewPosition type, String srsinstuid, String seriesdatetime, int instanceNo) {
        this.type = type;
        this.srsinstuid = srsinstuid;
        this.seriesdatetime = seriesdatetime;
        this.instanceNo = instanceNo;
    }

    public Enums.MGViewPosition getType() { return type; }
    public String getSrsInstUID() { return srsinstuid; }
    public String getSeriesDateTime() { return seriesdatetime; }
    public int getInstanceNo() { return instanceNo; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SegKey)) return false;

        SegKey other = (SegKey) o;

        // All four parts must match, and both string parts are compared ignoring case.
        if ((this.type == other.type) &&
                (this.srsinstuid.compareToIgnoreCase(other.srsinstuid) == 0) &&
                (this.seriesdatetime.compareToIgnoreCase(other.seriesdatetime) == 0) &&
                (this.instanceNo == other.instanceNo)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The series date-time is left out of the hash, so keys that differ only in it share a
        // bucket while equals still tells them apart.
        return Objects.hash(type, srsinstuid, instanceNo);
    }

    @Override
    public String toString() {
        StringJoiner sj = new StringJoiner("_");
        sj.add(new StringBuilder("Type=").append(type).toString());
        sj.add(new StringBuilder("SeriesUID=").append(srsinstuid).toString());
        sj.add(new StringBuilder("Series DateTime=").append(seriesdatetime).toString());
        sj.add(new StringBuilder("InstainceNo=").append(instanceNo).toString());
        return sj.toString();
    }

    // ---------------- Class Methods -------------------------

    public static String key2str(SegKey key) {
        // A null key is written the same as EMPTY. Example: type Undefined, UID "1.2.3", date-time
        // "dt" and number 5 give "Undefined@@@@1.2.3@@@@dt@@@@5".
        if (key == null || key == EMPTY) {
            return "EMPTY_SEGKEY";
        } else {
            return String.format("%s@@@@%s@@@@%s@@@@%d",
                    key.getType().toString(), key.getSrsInstUID(), key.getSeriesDateTime(), key.getInstanceNo());
        }
    }

    public static SegKey str2key(String strvalue) {
        // With assertions disabled, a blank string does not fail here but reaches the EMPTY return
        // below.
        assert (strvalue.isBlank() == false);

        if (strvalue.isBlank() || strvalue.compareTo("EMPTY_SEGKEY") == 0) {
            return EMPTY;
        }

        // Double quotes are removed anywhere in the string, not only at the ends.
        strvalue = strvalue.replace("\"", "");

        String[] splits = strvalue.split("@@@@");
        // Three parts are accepted so that a string without an instance number still parses. For
        // example, "Undefined@@@@1.2.3@@@@dt" yields instance number 0; any other part count gives
        // EMPTY.
        if (splits.length != 3 && splits.length != 4) {
            return EMPTY;
        }
        // A name that is not a constant of the enum makes valueOf throw IllegalArgumentException,
        // which propagates to the caller.
        Enums.MGViewPosition type = Enums.MGViewPosition.valueOf(splits[0]);
        int instanceNo = 0;
        if (splits.length == 4) {
            instanceNo = EtcUtil.safeCastInt(splits[3]);
        }

        return new SegKey(type, splits[1], splits[2], instanceNo);
    }

}
