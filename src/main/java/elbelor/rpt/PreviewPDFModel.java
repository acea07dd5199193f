/*
 * Wraps one PDFBox document to preview PDF pages as AWT or JavaFX images, and separately converts
 * a PDF file into a DICOM file that holds the PDF bytes. Loading, through the constructor or
 * loadPDF, sets the document and the renderer together, and close() clears both. Every render
 * method returns null while no renderer is set, and IO failures during loading or rendering are
 * rethrown as UncheckedIOException. Pdf2dcm is static and shares no state with the preview: it
 * copies patient, study and series values from a StudyModel, lists the referenced images, embeds
 * the file bytes and writes the dataset.
 */
package elbelor.rpt;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import javax.imageio.ImageIO;

import elbelor.dcm.DcmDataSet;
import elbelor.util.VideoUtil;
import elbelor.vm.SeriesImageModel;
import elbelor.vm.StudyModel;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.util.UIDUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreviewPDFModel {
    protected static Logger log = LoggerFactory.getLogger(PreviewPDFModel.class);
    /**
     * Base resolution that getImage multiplies by the zoom factor: zoom 1.0 renders at 72 DPI and
     * zoom 2.0 at 144 DPI.
     */
    final float DEFAULT_DPI = 72.0f;
    private PDDocument document = null;
    private PDFRenderer renderer = null;
    /**
     * Becomes true only after loadPDF has created both the document and the renderer, and close()
     * resets it.
     */
    boolean bLoaded = false;
    
    public PreviewPDFModel() {
        
    }

    /**
     * Loads at once, so a bad path makes construction throw UncheckedIOException.
     */
    public PreviewPDFModel(String path) {
       loadPDF(path);
    }
    
    /**
     * Returns 0 when nothing is loaded, including after close() or a failed load.
     */
    public int numPages() {
        if(document == null) {
           return 0;
        }else {
           return document.getPages().getCount();
        }
    }
    
    /**
     * Returns the model to the unloaded state; an error while closing is only printed and the
     * fields are still cleared, so a second call only resets bLoaded.
     */
    public void close() {
        if(renderer !=null) {
            renderer = null;
        }
        if(document != null) {
            try {
                document.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            document = null;
        }
        bLoaded = false;
    }
    
    /**
     * Renders the zero-based page at PDFRenderer's default scale, which matches 72 DPI, and
     * returns null if no PDF is loaded.
     */
    public BufferedImage getBufferedImage(int pageNumber) {
        if(renderer == null) return null;
        try {
            BufferedImage pageImage =  renderer.renderImage(pageNumber);
            return pageImage;
        }catch(IOException ex) {
            ex.printStackTrace();;
            throw new UncheckedIOException(
                    "PreviewPDFModel throws IOException : " + ex.getMessage(), ex);
        }
    }
    /**
     * Builds a preview of page 0: the page is rendered, a PDF icon loaded from the classpath is
     * drawn in its middle, and a hint text is drawn in the area that starts at twice the icon
     * height.
     */
    public BufferedImage getFirstpageBufferedImage() {
        if(renderer == null) return null;
        try {
            BufferedImage pageImage =  renderer.renderImage(0);
            Graphics2D g = (Graphics2D)pageImage.getGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.black);
           
            //load icon
            URL urlImage = this.getClass().getClassLoader().getResource("res/img/pdf.png");
            BufferedImage imgPlayIcon = ImageIO.read(urlImage);
            // Centers the icon; for a 612-pixel-wide page and a 64-pixel icon, x = (612 - 64) / 2
            // = 274.
            int centerx = (int)((pageImage.getWidth() - imgPlayIcon.getWidth(null))/2.0);
            int centery = (int)((pageImage.getHeight() - imgPlayIcon.getHeight(null))/2.0);
            g.drawImage(imgPlayIcon, centerx, centery, null);
            // The text area runs over the full width, from twice the icon height down to the
            // bottom edge; how the text is placed inside it is left to
            // VideoUtil.drawCenteredString.
            VideoUtil.drawCenteredString(g, "Use the right-click menu \nto open with external viewer",
                new Rectangle(0, imgPlayIcon.getHeight(null)*2,  pageImage.getWidth(), pageImage.getHeight()-imgPlayIcon.getHeight(null)*2),
                    new Font("Arial", Font.PLAIN, 24));
            // Disposing only releases the graphics context; the drawing stays in pageImage, which
            // is returned.
            g.dispose();
            return pageImage;
        }catch(IOException ex) {
            ex.printStackTrace();;
            throw new UncheckedIOException(
                    "PreviewPDFModel throws IOException : " + ex.getMessage(), ex);
        }
    }
    
    /**
     * Renders at DEFAULT_DPI times zoom and converts the result to a JavaFX Image; returns null
     * when nothing is loaded.
     */
    public Image getImage(int pageNumber, float zoom) {
        if(renderer == null) return null;
        BufferedImage pageImage = null;
        try {
            pageImage =  renderer.renderImageWithDPI(pageNumber, DEFAULT_DPI*zoom);
        }catch(IOException ex) {
            ex.printStackTrace();;
            throw new UncheckedIOException(
                    "PreviewPDFModel throws IOException : " + ex.getMessage(), ex);
        }
        return SwingFXUtils.toFXImage(pageImage, null);
    }
    
    /**
     * The fit size equals the image's own size, so the view shows the page at the rendered zoom;
     * it needs a loaded PDF, because getImage returns null otherwise.
     */
    public VBox getImageViewer(int pageNumber, float zoom) {
        ImageView imageView = new ImageView();
        imageView.setPreserveRatio(true);
        Image image  = getImage(pageNumber, zoom);
        imageView.setImage(image);
        imageView.setFitWidth(image.getWidth());
        imageView.setFitHeight(image.getHeight());
        VBox vbox = new VBox();
        vbox.getChildren().add(imageView);
        return vbox;
    }
    /**
     * The document and renderer are assigned before bLoaded, so bLoaded being true means both were
     * created.
     */
    public void loadPDF(String path) {
        try {
            document = PDDocument.load(new File(path));
            renderer = new PDFRenderer(document);
            bLoaded = true;
        }catch(IOException ex) {
            // Resets the model to the unloaded state before the exception propagates, so
            // numPages() then returns 0 and the render methods return null.
            close();
            throw new UncheckedIOException(
                    String.format("PreviewPDFModel throws IOException. path = %s",path), ex);
        }
    }
    
    /**
     * Returns false without writing when smo, the series UID or the PDF path is missing, or when
     * the PDF file does not exist, and also when building or writing fails; true means the dataset
     * was written to strDCMpath.
     */
    public static boolean Pdf2dcm(StudyModel smo, String strSeriesUid,
            int maxSeriesNo, String strPDFpath, String strDCMpath) {
        if(smo == null) {
            log.trace("pdf2dcm : smo is null");
            return false;
        }
        if(strSeriesUid == null || strSeriesUid.isBlank()) {
            log.trace("pdf2dcm : series uid is empty");
            return false;
        }
        if(strPDFpath == null|| strPDFpath.isBlank()) {
            log.trace("pdf2dcm : pdf file path is empty");
            return false;
        }
        File srcFile = new File(strPDFpath);
        if(srcFile.exists() == false) {
            log.trace("pdf2dcm : pdf file is not exist");
            return false;
        }
        File destFile = new File(strDCMpath);        
        // try-with-resources closes the output stream on success and on failure.
        try (DicomOutputStream dos = new DicomOutputStream(destFile)) {
            Attributes dcm = new Attributes();

            // Declares the character set used by the text values set below.
            dcm.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 192");
            dcm.setString(Tag.PatientID,VR.LO, smo.getPid());
            dcm.setString(Tag.PatientName,VR.PN,smo.getPnm());
            dcm.setString(Tag.PatientBirthDate,VR.DA,smo.getBirthdate());
            dcm.setString(Tag.PatientSex,VR.CS,smo.getSex());
            String sdate=smo.getStddt();
            String stime=smo.getStdtm();
            // The study date arrives as yyyy-MM-dd and is stored as yyyyMMdd; if it cannot be
            // parsed, the raw string is stored unchanged.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat format2 = new SimpleDateFormat("yyyyMMdd");
            try {
                Date date = format.parse(sdate);
                dcm.setString(Tag.StudyDate,VR.DA,format2.format(date));
            }catch(Exception e) {
                e.printStackTrace();
                dcm.setString(Tag.StudyDate,VR.DA,sdate);
            }
            // The study time arrives as HH:mm, so 14:30 becomes 143000.000000 with seconds at
            // zero; text that cannot be parsed is stored as given.
            format = new SimpleDateFormat("HH:mm");
            format2 = new SimpleDateFormat("HHmmss.000000");
            try {
                Date date = format.parse(stime);
                dcm.setString(Tag.StudyTime,VR.TM,format2.format(date));
            }catch(Exception e) {
                e.printStackTrace();
                dcm.setString(Tag.StudyTime,VR.TM,stime);
            }
            dcm.setString(Tag.ReferringPhysicianName,VR.PN,smo.getRefPhysicianName());
            dcm.setString(Tag.AccessionNumber,VR.SH,smo.getAcsno());
            dcm.setString(Tag.StudyInstanceUID,VR.UI, smo.getStdinstuid());
            dcm.setString(Tag.SeriesInstanceUID,VR.UI, strSeriesUid);
            // A new SOP instance UID is generated on each call, so converting the same PDF twice
            // yields two distinct instances.
            String strSopIUid = UIDUtils.createUID();
            dcm.setString(Tag.SOPInstanceUID,VR.UI,strSopIUid);
            // The series number is one above the caller's highest number, with a floor of 1:
            // maxSeriesNo 3 gives 4, and maxSeriesNo -5 gives 1.
            dcm.setString(Tag.SeriesNumber,VR.IS, Integer.toString(  Math.max(maxSeriesNo+1, 1)));
            dcm.setString(Tag.Modality, VR.CS, smo.getModality());
            dcm.setString(Tag.OperatorsName, VR.PN, smo.getOperatorName());
            dcm.setString(Tag.Manufacturer, VR.LO, smo.getManufacturer());
            dcm.setString(Tag.ConversionType, VR.CS, "SD");
            dcm.setString(Tag.MIMETypeOfEncapsulatedDocument, VR.LO, "application/pdf");
            dcm.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.104.1");
            dcm.setString(Tag.InstanceNumber, VR.IS, "1");
            
            // The title carries the time of conversion, not the study time.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String strTitle = "BUS Report " + smo.getPid() +" " + smo.getPnm() + " " + timeStamp;
            dcm.setString(Tag.DocumentTitle, VR.ST, strTitle);
            dcm.setString(Tag.BurnedInAnnotation, VR.CS, "YES");
            // References are written only when the study has a series image list.
            if(smo.getSis() != null && smo.getSis().getSims() != null ) {
                // Sentinel that makes the first image open a new series item, unless that image's
                // UID is literally this text.
                String prevSrsUID = "Undefined";
                Sequence seqRefSrs = dcm.newSequence(Tag.ReferencedSeriesSequence, 0);
                Sequence seqRefImg = dcm.newSequence(Tag.ReferencedImageSequence, 0);
                Attributes attRefSrsItem = new Attributes();
                // Consecutive images with the same series UID share one ReferencedSeriesSequence
                // item, and each item holds its own nested ReferencedImageSequence; order matters,
                // so series A, A, B, A produce three series items.
                for(SeriesImageModel sim : smo.getSis().getSims()) {
                    DcmDataSet ds = sim.getDs();
                    String srsUID = ds.findValue("SeriesInstanceUID","");
                    if(srsUID.equals(prevSrsUID) == false) {
                        prevSrsUID = srsUID;
                        attRefSrsItem = new Attributes();
                        attRefSrsItem.setString(Tag.SeriesInstanceUID, VR.UI, srsUID);
                        seqRefImg = attRefSrsItem.newSequence(Tag.ReferencedImageSequence, 0);
                        seqRefSrs.add(attRefSrsItem);
                    }
                    Attributes attRefImgItem = new Attributes();
                    attRefImgItem.setString(Tag.SOPClassUID, VR.UI, ds.findValue("SOPClassUID",""));
                    attRefImgItem.setString(Tag.SOPInstanceUID, VR.UI, ds.findValue("SOPInstanceUID",""));
                    seqRefImg.add(attRefImgItem);
                }
                //ReferencedImageSequence
                seqRefImg = dcm.newSequence(Tag.ReferencedImageSequence, 0);
                for(SeriesImageModel sim : smo.getSis().getSims()) {
                    DcmDataSet ds = sim.getDs();
                    Attributes attRefImgItem = new Attributes();
                    attRefImgItem.setString(Tag.SOPClassUID, VR.UI, ds.findValue("SOPClassUID",""));
                    attRefImgItem.setString(Tag.SOPInstanceUID, VR.UI, ds.findValue("SOPInstanceUID",""));
                    seqRefImg.add(attRefImgItem);
                }
            }
            // The whole PDF is read into memory and stored as the encapsulated document value.
            byte[] data = Files.readAllBytes(srcFile.toPath());
	        dcm.setBytes(Tag.EncapsulatedDocument, VR.OB, data);
            // File meta information is derived from the dataset, with explicit VR little endian as
            // the transfer syntax, and written ahead of the dataset.
            dos.writeDataset(dcm.createFileMetaInformation(UID.ExplicitVRLittleEndian), dcm);
        }catch(Exception e) {
            e.printStackTrace();
            log.warn("pdf2dcm : DicomOutputStream erro. {}", e);
            return false;
        }
        return true;
    }
}
