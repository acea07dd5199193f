/*
 * Pairs a decoded image with its DICOM data set and source path, and keeps one backup copy so
 * pixel edits can be undone. backup() deep-copies the current image only while no backup exists.
 * invert() and histoEqual() take that snapshot first and then compute from the backup, so repeated
 * calls start from the same original instead of stacking. restore() puts the backup back and
 * empties the slot. Equality and hashing use the SOPInstanceUID from the data set, and an image
 * with no pixels or zero size counts as invalid.
 */
package elbelor.cmn;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.util.Objects;

import elbelor.dcm.DcmDataSet;
import elbelor.img.ImgProc;

public class DicomImage {
	private DcmDataSet ds = null;
	private BufferedImage bi = null;
	// backup image
	private BufferedImage biBack = null;
	// image path
	private String filepath = "";
	
	public DicomImage(BufferedImage bi, DcmDataSet ds, String path)
	{
		setBi(bi);
		setDs(ds);
		setFilePath(path);
	}
	
	public DcmDataSet getDs() {
		return ds;
	}

	public void setDs(DcmDataSet ds) {
		this.ds = ds;
	}

	public BufferedImage getBi() {
		return bi;
	}

	public void setBi(BufferedImage bi) {
		this.bi = bi;
	}
	
	public String getFilePath() {
		return filepath;
	}

	/**
	 * A null path is stored as the empty string, so getFilePath never returns null.
	 */
	public void setFilePath(String path) {
		if (path == null)
		{
			this.filepath = "";
			return;
		}
		this.filepath = path;
	}
	
	public BufferedImage getBiBack() {
		return biBack;
	}

	public void setBiBack(BufferedImage biBack) {
		this.biBack = biBack;
	}
	
	@Override
	public boolean equals(Object o) {        

		if (this == o) {
			return true;
		}
		if (!(o instanceof DicomImage)) {
			return false;
		}
		
		DicomImage other = (DicomImage) o;
		
		// Validity is checked first: two images without pixels are equal, and a valid image never
		// equals an invalid one.
		if(!isValid() && !other.isValid())
			return true;
		else if(isValid() && !other.isValid())
			return false;
		else if(!isValid() && other.isValid())
			return false;
		
		// compare dicom tag first
		if((this.ds != null) && (other.getDs() != null))
		{
			// With both data sets present, the result rests only on the SOPInstanceUID, whatever
			// the pixels hold.
			return (this.getSopInstUid()).equals(other.getSopInstUid());
		}
		else if((this.bi != null) && (other.getBi() != null))
		{
			// instance hash code compare
			if(this.bi.hashCode() != other.getBi().hashCode())
			{
				return false;
			}
		}
		
		// Every other case ends here as not equal, including matching pixel hash codes.
		return false;
	 }

	 @Override
	 public int hashCode() {
	        return Objects.hash(getSopInstUid());
	 }

	 // an image without pixels counts as invalid
	 public boolean isValid() {
		 if(bi == null)
			 return false;
		 
		 if(bi.getWidth() == 0 || bi.getHeight() == 0)
			 return false;
		 
		 return true;
	 }
	 
	 // Back up original Bufferedimage
	 public boolean backup() {
		 if(!isValid())
			 return false;
		 
		 // original image exist 
		 if( getBiBack() != null )
		 {
			 // Only the first snapshot is kept, so the backup still holds the state from before
			 // the first edit.
			 return false;
		 }

	     ColorModel cm = getBi().getColorModel();
	     boolean bAlpha = cm.isAlphaPremultiplied();
	     // copyData(null) allocates a new raster, so later edits to the current image leave the
	     // backup untouched.
	     WritableRaster raster = getBi().copyData(null);
	     setBiBack(new BufferedImage(cm, raster, bAlpha, null));
	     
	     return true;
	 }
	 
	 // Restore original Bufferedimage
	 public boolean restore()
	 {
		 if( getBiBack() == null )
		 {
			 // With no backup yet, a snapshot of the current image is taken and false is returned;
			 // a later restore then returns to that state.
			 backup(); // default backup for restore()
			 return false;
		 }
		 
		 setBi(getBiBack());
		 setBiBack(null);

		 return true;
	 }

	 // Image Invert
	 public void invert()
	 {
		 // for restore
		 backup();
		 setBi(ImgProc.invert(getBiBack()));
	 }
	 
	 // Histogram Equalization
	 public void histoEqual()
	 {
		 // for restore
		 backup();
		 setBi(ImgProc.histogramEqualization(getBiBack()));
	 }
	 
	 /**
	  * Returns the empty string for an invalid image or one without a data set.
	  */
	 public String getSopInstUid()
	 {
		 if (!isValid() || getDs() == null)
			 return "";

		return getDs().findValue("SOPInstanceUID", "");
	 }
}
