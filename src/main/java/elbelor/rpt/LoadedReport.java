/*
 * Wraps a string map of report fields with read access that falls back to an empty string for
 * missing keys. The setters ignore null or blank input, so they can add or replace a value but
 * never clear one. toString, equals and hashCode all work through the same getters, so equality
 * covers writer, created, signature, pem, version and report data.
 */
package elbelor.rpt;

import java.util.HashMap;
import java.util.Objects;
import java.util.StringJoiner;

public class LoadedReport {
    HashMap<String,String> mapReport = new HashMap<String,String>();

    public LoadedReport( HashMap<String,String> mapReport ) {
        // The map is stored as given and not copied, so setter writes also show up in the caller's
        // map.
        this.mapReport = mapReport;
    }

    public String getReportWriter() {
        // containsKey is checked first. A key present with a null value therefore returns null,
        // not "".
        if ( mapReport.containsKey("writer"))
            return mapReport.get("writer");
        return "";
    }

    public String getReport() {
        if ( mapReport.containsKey("ReportData"))
            return mapReport.get("ReportData");
        return "";
    }

    public String getSignature() {
        if ( mapReport.containsKey("certSignature"))
            return mapReport.get("certSignature");
        return "";
    }
    public String getPem() {
        if ( mapReport.containsKey("certPem"))
            return mapReport.get("certPem");
        return "";
    }
    public String getCreated() {
        if ( mapReport.containsKey("created"))
            return mapReport.get("created");
        return "";
    }
    public String getVersion() {
        if ( mapReport.containsKey("version"))
            return mapReport.get("version");
        return "";
    }

    public void setPem( String strPem ) {
        if ( strPem == null || strPem.isBlank())
            return;

        mapReport.put("certPem",strPem);
    }
    public void setSignature( String strSignature ) {
        if ( strSignature == null || strSignature.isBlank())
            return;

        mapReport.put("certSignature",strSignature);
    }
    public void setCreated( String strCreated ) {
        if ( strCreated == null || strCreated.isBlank())
            return;

        mapReport.put("created",strCreated);
    }

    /**
     * Null, blank or unknown keys all yield "".
     */
    public String find(String strKey) {
        if (strKey == null || strKey.isBlank())
            return "";

        if (mapReport.containsKey(strKey))
            return mapReport.get(strKey);

        return "";
    }

    @Override
    public String toString() {
        StringJoiner sj = new StringJoiner(",");
        sj.add(String.format("writer=%s",getReportWriter()));
        sj.add(String.format("created=%s",getCreated()));
        sj.add(String.format("version=%s",getVersion()));
        // certificate=yes requires both a non-blank signature and a non-blank PEM.
        boolean bCertificate = !getSignature().isBlank() && !getPem().isBlank();
        sj.add(String.format("certificate=%s", bCertificate ? "yes" : "no"));
        return sj.toString();
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // This hashes the same six getter values that equals compares, so equal reports hash
        // alike.
        hash += (mapReport != null ? Objects.hash(getReportWriter(), getCreated(), getSignature(), getPem(), getVersion(), getReport()) : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof LoadedReport) {
            LoadedReport other = (LoadedReport)object;
            // The comparison goes through getters, so a missing key and an empty-string value
            // count as equal.
            if ( !this.getReportWriter().equals(other.getReportWriter()) )
                return false;
            if ( !this.getCreated().equals(other.getCreated()) )
                return false;
            if ( !this.getSignature().equals(other.getSignature()) )
                return false;
            if ( !this.getPem().equals(other.getPem()) )
                return false;
            if ( !this.getVersion().equals(other.getVersion()) )
                return false;
            if ( !this.getReport().equals(other.getReport()) )
                return false;

            return true;
        }
        return false;
    }
}
