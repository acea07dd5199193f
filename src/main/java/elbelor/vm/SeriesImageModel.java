/*
 * Holds one image of a series: three identifier strings, series and image numbers, a combined key,
 * a view position, file paths and the loaded DicomImage. getBi and getDs return null until a valid
 * DicomImage is attached with either setDcmImg. ubdno is computed only by the full constructor and
 * by resetUbdno, not by setSrsno or setImgno. After changing either number, call resetUbdno to
 * keep the key in step.
 */
package elbelor.vm;

import java.awt.image.BufferedImage;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.dcm.DcmDataSet;

public class SeriesImageModel {
    
	private String stdinstuid = null;
	private String srsinstuid = null;
	private String sopinstuid = null;

	private int srsno = 0;
	private int imgno = 0;
	/**
	 * Combined key: series 3, image 12 gives 30012. Ordering by it orders by series and then by
	 * image, as long as image numbers stay below 10000.
	 */
	private int ubdno = 0; // srsno * 10000 + imgno

	private Enums.MGViewPosition mgViewPosition = Enums.MGViewPosition.Undefined;

	/**
	 * setExternalPath stores an empty string for null, so getExternalPath never returns null.
	 */
	private StringProperty pathExternal = new SimpleStringProperty("");
	
	
	private String fpath = null;
	private String fpath2 = null;
	
	private DicomImage dcmImg = null;
	
	private boolean isBlank = false;
 	public String getStdinstuid() { return stdinstuid; }  
 	public String getSrsinstuid() { return srsinstuid; }
	public String getSopinstuid() { return sopinstuid; }
	public int getSrsno() { return srsno; }
	public int getImgno() { return imgno; }
	public int getUbdno() { return ubdno; }
	public String getFpath() { return fpath; }	
	public String getFpath2() { return fpath2; }
	public DicomImage getDcmImg() { return dcmImg; }
	
	
	/**
	 * Returns null both when no image is attached and when the attached one reports itself
	 * invalid, so the result alone cannot tell these cases apart.
	 */
	public BufferedImage getBi() { 
		if (dcmImg != null && dcmImg.isValid()) {
			return dcmImg.getBi();
		} else {
			return null;
		}
	}
	public DcmDataSet getDs() { 
		if (dcmImg != null && dcmImg.isValid()) {
			return dcmImg.getDs();
		} else {
			return null;
		} 
	}
	public Enums.MGViewPosition getmgViewPosition() { return (mgViewPosition); }
	
	public String getExternalPath() { return pathExternal.get(); }
	public void setExternalPath(String s) { pathExternal.set((s!=null)?s:""); }

	/**
	 * Identifier setters trim surrounding whitespace and keep null as null.
	 */
	public void setStdinstuid(String s) { stdinstuid = (s!=null)?s.trim():null; }
	public void setSrsinstuid(String s) { srsinstuid = (s!=null)?s.trim():null; }
	public void setSopinstuid(String s) { sopinstuid = (s!=null)?s.trim():null; }
	public void setSrsno(int n) { srsno = n; }
	public void setImgno(int n) { imgno = n; }
	/**
	 * Recomputes the key from the current srsno and imgno and returns it.
	 */
	public int resetUbdno(int n) { 
		ubdno = srsno*10000 + imgno;
		return ubdno;
	}
	/**
	 * Stored as given, unlike the constructor, which trims the path.
	 */
	public void setFpath(String s) { fpath = s; }
	public void setFpath2(String s) { fpath2 = s; }
	public void setDcmImg(DicomImage dicimg) { dcmImg = dicimg; }
	/**
	 * Wraps the three values in a new DicomImage, replacing any image already attached.
	 */
	public void setDcmImg(BufferedImage bi, DcmDataSet ds, String filepath){ dcmImg = new DicomImage(bi,ds,filepath); }
	public boolean getIsBlank() { return isBlank; }
	public void setIsBlank(boolean isBlank) { this.isBlank = isBlank; }
	public void setmgViewPosition(Enums.MGViewPosition mgViewPosition) { this.mgViewPosition = mgViewPosition; }
	

	public SeriesImageModel() {}
	
	/**
	 * Trims the identifiers and the path and derives ubdno. fpath2 and the image stay null, and
	 * the external path stays empty.
	 */
	public SeriesImageModel(
			String stdinstuid, String srsinstuid, String sopinstuid,
			int srsno, int imgno,
			Enums.MGViewPosition mgViewPosition, String fpath
			) {
		this.stdinstuid = (stdinstuid!=null)?stdinstuid.trim():null;
		this.srsinstuid = (srsinstuid!=null)?srsinstuid.trim():null;
		this.sopinstuid = (sopinstuid!=null)?sopinstuid.trim():null;
		this.srsno = srsno;
		this.imgno = imgno;
		this.ubdno = srsno*10000 + imgno;
		this.mgViewPosition = mgViewPosition;
		this.fpath = (fpath!=null)?fpath.trim():null;
	}

	
}
