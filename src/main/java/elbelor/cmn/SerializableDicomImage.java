/*
 * Holds a DicomImage in serializable form: its main and optional back image wrapped as
 * SerializableBi, the file path, and every data element except pixel data flattened into one
 * separator-joined string. The constructor does the flattening, and getDcmImg reverses it by
 * parsing each string into a DcmDataElement and building a new DicomImage. Both sides rely on the
 * same six-field order and separator. An element that fails in either direction is logged at trace
 * level and skipped, and the rest of the conversion continues.
 */
package elbelor.cmn;

import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import elbelor.dcm.DcmDataElement;
import elbelor.dcm.DcmDataSet;
import elbelor.img.SerializableBi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerializableDicomImage implements Serializable {
    private static final long serialVersionUID = 4786586609656316465L;

    protected static Logger log = LoggerFactory.getLogger(SerializableDicomImage.class);

    /**
     * One entry per data element, with fields in the order tag, group, element, VR, length, value;
     * it stays null when the source image had no data set.
     */
    private List<String> sdes = null;
    private SerializableBi sbi = null;
    private SerializableBi sbiBack = null;
    private String filepath = null;
   
    
    final String DS_SEPERATOR = "-DS_SEP-";
    
    public SerializableDicomImage(DicomImage dcmImg) {
        // A null or invalid image leaves every field null, so getDcmImg on this object returns
        // null.
        if (dcmImg == null || dcmImg.isValid() == false) {
            return;
        }
        sbi = new SerializableBi(dcmImg.getBi());
        if (dcmImg.getBiBack() != null) {
            sbiBack = new SerializableBi(dcmImg.getBiBack());
        }
        
        DcmDataSet ds = dcmImg.getDs();
        if (ds != null) {
            sdes = new ArrayList<>();
            List<DcmDataElement> des = ds.getDataElements();
            for (DcmDataElement de : des) {
                try {
                    if (de.getTg().contains("PixelData")) {
                        // PixelData is kept as the image itself, not in the serialized DS
                        log.trace("DS contains pixelData");
                        continue;
                    }
                    
                    StringJoiner sj = new StringJoiner(DS_SEPERATOR);
                    sj.add(de.getTg());
                    sj.add(de.getGr());
                    sj.add(de.getEl());
                    sj.add(de.getVr());
                    sj.add(Integer.toString(de.getVl()));
                    sj.add(de.getVa());                  
                    
                    sdes.add(sj.toString());
                
                } catch (Exception e) {
                    // Only the element that threw is dropped; the loop goes on with the others.
                    log.trace("SerializableDicomImage DcmDataElement to string failed", e);
                }
                
            }
        }
        this.filepath = dcmImg.getFilePath();
    }
    
    public DicomImage getDcmImg() {
        BufferedImage bi = null;
        BufferedImage biBack = null;
        if (sbi != null) {
            bi = sbi.getBi();
        }
        if (sbiBack != null) {
            biBack = sbiBack.getBi();
        }      
        
        DcmDataSet ds = null;
        // An empty list, as when the data set held only pixel data, leaves ds null and so makes
        // this method return null.
        if (sdes != null && sdes.isEmpty() == false) {
            List<DcmDataElement> des = new ArrayList<>();
            
            for (String onesdes : sdes)
            {
                if (onesdes.isBlank()) {
                    continue;
                }

                // keep trailing empty fields such as an empty value
                String[] split = onesdes.split(DS_SEPERATOR, -1);
                // A value that itself contains the separator splits into more than six parts, and
                // that element is dropped.
                if (split.length != 6) {
                    continue;
                }
                
                try {
                    DcmDataElement dde = new DcmDataElement();
                    dde.setTg(split[0]);
                    // Group and element are parsed as hexadecimal; a number format failure in any
                    // numeric field drops just that element through the catch below.
                    dde.setGr(Integer.parseInt(split[1], 16));
                    dde.setEl(Integer.parseInt(split[2], 16));
                    dde.setVr(split[3]);
                    dde.setVl(Integer.parseInt(split[4]));
                    dde.setVa(split[5]);
                    des.add(dde);
                } catch (Exception e) {
                    log.trace("SerializableDicomImage string to DcmDataElement failed",e);
                }
            }
            
            ds = new DcmDataSet();
            ds.setDataElements(des);
        }
        
        // No DicomImage is built without both the main image and a data set; a missing back image
        // alone is allowed.
        if (bi == null || ds == null) {
            return null;
        }
        DicomImage dcmImg = new DicomImage(bi, ds, this.filepath);
        if (biBack != null) {
            dcmImg.setBiBack(biBack);
        }
        return dcmImg;
    }

    

}
