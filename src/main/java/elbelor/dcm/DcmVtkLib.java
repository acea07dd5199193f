/*
 * Opens DICOM files, checks whether they can be parsed, and turns their content into DicomImage
 * lists. Plain images go through ExtCmdLoader, while encapsulated PDF documents and video streams
 * are first written under a temp directory and then rendered or sampled into frames. A file is set
 * through the constructor or setFile, and the instance load methods read that file, so it has to
 * be set first. Each dump records its output path in a shared field that getExternalPath returns.
 * Static helpers load the native GDCM and VTK libraries and write DICOM files from a BufferedImage
 * and a header copied from an existing file.
 */
package elbelor.dcm;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import elbelor.cmn.Config;
import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.cmn.ExtCmdLoader;
import elbelor.etc.ProgressListener;
import elbelor.etc.TimeSpan;
import elbelor.img.ImgProc;
import elbelor.rpt.PreviewPDFModel;
import elbelor.util.EtcUtil;
import elbelor.util.VideoUtil;
import elbelor.vm.SeriesImageModel;
import elbelor.vtk.vtk3DUtil;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.image.PaletteColorModel;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkNativeLibrary;

public class DcmVtkLib {
	
	protected static Logger log = LoggerFactory.getLogger(DcmVtkLib.class);
	
	/**
	 * Loads the GDCM native libraries by name, then all VTK native libraries, and only after both
	 * groups the vtkgdcm pair. System.loadLibrary throws UnsatisfiedLinkError for a library it
	 * cannot find, while VTK libraries that fail to load are only logged at trace level.
	 */
	public static void vtkgdcmLibInit() {
		System.loadLibrary("gdcmcharls");
		System.loadLibrary("gdcmCommon");
		System.loadLibrary("gdcmDICT");
		System.loadLibrary("gdcmDSED");
		System.loadLibrary("gdcmexpat");
		System.loadLibrary("gdcmgetopt");
		System.loadLibrary("gdcmIOD");
		System.loadLibrary("gdcmjpeg8");
		System.loadLibrary("gdcmjpeg12");
		System.loadLibrary("gdcmjpeg16");
		System.loadLibrary("gdcmMEXD");
		System.loadLibrary("gdcmMSFF");
		System.loadLibrary("gdcmopenjpeg");
		System.loadLibrary("gdcmzlib");
		System.loadLibrary("socketxx");
		System.loadLibrary("gdcmjni");

		if(!vtk.vtkNativeLibrary.LoadAllNativeLibraries()) {
            for(vtkNativeLibrary lib : vtkNativeLibrary.values()) {
                if(!lib.IsLoaded()) {
                    log.trace(lib.GetLibraryName() + " not loaded");
                }
            }
        }
        vtkNativeLibrary.DisableOutputWindow(null);
        
		System.loadLibrary("vtkgdcm");
		System.loadLibrary("vtkgdcmJava");
	}
	
    /**
     * Appends a directory to the class loader's private usr_paths array through reflection. When
     * the directory is already present the array is left as it is; otherwise a copy one element
     * longer replaces it, e.g. three entries become four with the new path at index 3. Reflection
     * failures come back to the caller as exceptions.
     */
    public static void addLibraryPath(String pathToAdd) throws Exception{
	    final Field usrPathsField = ClassLoader.class.getDeclaredField("usr_paths");
	    usrPathsField.setAccessible(true);

	    //get array of paths
	    final String[] paths = (String[])usrPathsField.get(null);

	    //check if the path to add is already present
	    String [] pathsCopy = paths;
            int length = paths.length;
            for (int i = 0; i < length; i++) {
                String path = pathsCopy[i];
                log.trace(path);
                // Matching is an exact string comparison, so the same directory spelled
                // differently is added again.
                if(path.equals(pathToAdd)){
                    return;
                }
            }

	    //add the new path
	    final String[] newPaths = Arrays.copyOf(paths, paths.length + 1);
	    newPaths[newPaths.length-1] = pathToAdd;
	    usrPathsField.set(null, newPaths);
	}
	
	/**
	 * The file that all instance load methods read; it stays null after the no-argument
	 * constructor until setFile is called.
	 */
	private File dcmf = null;
	/**
	 * Set from isDcmFile by the constructor and setFile, and returned by isValid().
	 */
	private boolean fvalid = false;
	/**
	 * Reason for the latest isDcmFile rejection, or "none" after a successful parse.
	 */
	private String errmsg = "none";
	/**
	 * Path of the last PDF or video dumped by a load method; loadImgs resets it to an empty
	 * string.
	 */
	private String pathExternal = "";
	
	public String getLastErrMsg() { return errmsg; }
	
	public DcmVtkLib () {
		
	}
	public DcmVtkLib (File f) {
		dcmf = f;
		fvalid = isDcmFile();
	}
	public void setFile(File f) {
		dcmf = f;
		fvalid = isDcmFile();
	}
	public boolean isDcmFile() {
		return isDcmFile(dcmf);
	}
	/**
	 * Rejects, in order, a missing file, a directory, a name whose extension is on the list below,
	 * and finally a file that DicomInputStream cannot read completely; each rejection stores its
	 * reason in errmsg. A null file throws NullPointerException at the first check.
	 */
	public boolean isDcmFile(File file) {
		if(!file.exists()) {
			errmsg = "not exist file";
			return false;
		}
		if(file.isDirectory()) {
			errmsg = "directory";
			return false;
		}
		
		//굳이 파일 읽어보지 않아도 불가능하거나 떠들어 봐도 무의미한 파일은 일단 걸러내자...
		String filename = file.getName();
		// lastIndexOf returns -1 when there is no dot, so extPos is 0 and the extension test is
		// skipped. For "scan.JPG" extPos is 5 and the lowered extension "jpg" is rejected, while
		// "IM0001" goes on to parsing.
		int extPos = filename.lastIndexOf(".") + 1;
		if( extPos > 0) {
			String ext = filename.substring(extPos).toLowerCase();
			String exts [] = {"ann", "xml", "json", "bmp", "jpg", "png", "gif", "txt", "doc", "docx",
					"xls", "xlsx", "ppt", "pptx", "log", "pdf", "htm", "hrml", "mp4", "mp3", "avi", "csv", "zip"};
			List<String> knownExts = Arrays.asList(exts);
			if( knownExts.contains(ext) == true) {
				errmsg = "known extension";
				return false;
			}
		}
		
		try {
			DicomInputStream dis = new DicomInputStream(file);
			// Reading the whole dataset, pixel data included, is the actual test; any exception
			// here counts as an unreadable file.
			dis.readDataset();
			dis.close();
			errmsg = "none";
			// Success sets fvalid even when the file checked is not dcmf, whereas a failure leaves
			// fvalid as it was.
			fvalid = true;
			return true;
		}
		catch(Exception e) {
			log.trace("unreadable dicom file = " + file + " : " + e.getMessage());
			e.printStackTrace();
			errmsg = "unreadable dicom file";
			return false;
		}
	}
	/**
	 * Runs the full check again on the given file, unlike isValid(), which returns the flag cached
	 * by the constructor or setFile.
	 */
	public boolean isValid(File file) {
		return isDcmFile(file);
	}
	public boolean isValid() {
		return fvalid;
	}
	
	/**
	 * Delegates decoding of dcmf to the shared ExtCmdLoader and clears pathExternal, since nothing
	 * is dumped on this path.
	 */
	public List<DicomImage> loadImgs(DcmDataSet ds) {
		pathExternal = "";
		List<DicomImage> dcmImgs = ExtCmdLoader.getInstance().loadImgs(dcmf, ds);
		return dcmImgs;
	}

	/**
	 * Returns a new array holding a then b; e.g. lengths 3 and 2 give 5 bytes, with b starting at
	 * index 3.
	 */
	private byte [] concatenateByteArrays(byte[] a, byte[] b) {
	    byte[] result = new byte[a.length + b.length]; 
	    System.arraycopy(a, 0, result, 0, a.length); 
	    System.arraycopy(b, 0, result, a.length, b.length); 
	    return result;
	}
	/**
	 * Joins dir and fileName, then requires the normalized absolute target to sit directly inside
	 * dir. Names from the dataset that contain separators or "..", such as "../x.pdf", resolve
	 * elsewhere and raise IOException instead of being written outside dir.
	 */
	private static String dumpFilePath(String dir, String fileName) throws IOException {
		String filePath = dir + File.separator + fileName;
		Path base = Paths.get(dir).toAbsolutePath().normalize();
		Path target = Paths.get(filePath).toAbsolutePath().normalize();
		if (!base.equals(target.getParent())) {
			throw new IOException("invalid file name: " + fileName);
		}
		return filePath;
	}
	/**
	 * Accumulates base-16 digits left to right, each character's index in the digit string being
	 * its value; for "1f" the upper-cased "1F" gives 16*1 + 15 = 31.
	 */
	public static int hex2Int(String hex){
        String digits = "0123456789ABCDEF";
        hex = hex.toUpperCase();
        int val = 0;
        for (int i = 0; i < hex.length(); i++)
        {
            char c = hex.charAt(i);
            int d = digits.indexOf(c);
            val = 16*val + d;
        }
        return val;
    }
	/**
	 * Reads dcmf in full and writes its EncapsulatedDocument bytes to dump\pdf under the temp
	 * directory as <SOPInstanceUID>.pdf. It then renders the pages through PreviewPDFModel into
	 * DicomImages that share ds and the source path. Any failure is logged and the images made so
	 * far are returned, so an empty list means no document or an error.
	 */
	public List<DicomImage> loadPdf(DcmDataSet ds, String tempDir, ProgressListener listener) {
		
		TimeSpan ts = new TimeSpan();
		ts.beg("DcmVtkImpl.loadPdf");
		
		//temp디렉토리 Config에서 가져온다.
		if(tempDir == null || tempDir.isBlank()) {
			// A null or blank tempDir falls back to the configured cache directory.
			tempDir = Config.getInstance().getString("mView/file/cache/dir","c:\\pacsdata");
		}
		
		if(listener != null) {
			listener.information("Extracting pdf from DICOM");
		}
		
		List<DicomImage> dcmImgs = new ArrayList<DicomImage>();
		try {
			DicomInputStream dis = new DicomInputStream(dcmf);
			Attributes dataset = dis.readDataset();
			dis.close();
			
			if(ds == null) {
				// Without a caller-supplied ds, the header is built from the dataset just read.
				ds = DcmDataSet.retrieveDataSet(dataset, null);
			}
			
			//파일명 대신 SOPInstanceUID값으로 변경 처리한다.
			String strInstUID = ds.findValue("SOPInstanceUID", "unknown");
			
			boolean bLoadAllPDF = true;
			
			byte [] pdfdata = (byte []) dataset.getValue(Tag.EncapsulatedDocument);
			
			// Files without an EncapsulatedDocument element yield an empty list and leave
			// pathExternal unchanged.
			if(pdfdata != null) {
				String pdfPath = tempDir + "\\dump\\pdf";
				File theDir = new File(pdfPath);
				if (!theDir.exists()) theDir.mkdirs();
					
				// The name is the SOPInstanceUID, or "unknown" when it is absent, and is checked
				// by dumpFilePath before anything is written.
				pathExternal = dumpFilePath(pdfPath, strInstUID + ".pdf");
				Path path = Paths.get(pathExternal);
				Files.write(path, pdfdata);
	
				PreviewPDFModel pdfModel = new PreviewPDFModel(pathExternal);
				
				if(bLoadAllPDF) {
					for (int n = 0; n < pdfModel.numPages(); n++) {
						dcmImgs.add(new DicomImage(pdfModel.getBufferedImage(n), ds, dcmf.getAbsolutePath().toString()));
					}
				}else {
					dcmImgs.add(new DicomImage(pdfModel.getFirstpageBufferedImage(), ds, dcmf.getAbsolutePath().toString()));
				}
				// The model is closed only after every page has been turned into a BufferedImage.
				pdfModel.close();
				}
		}
		catch(Exception e) {
			log.trace("Error: couldn't read dicom pdf! : " + e.getMessage());
			e.printStackTrace();
		}
		
		ts.elapsed("done");
		
		return dcmImgs;
	}
	/**
	 * Decodes the frames of dcmf through ExtCmdLoader and encodes them into <SOPInstanceUID>.mpg
	 * under dump\video, using the header's frame rate. It then reads the centre frame back from
	 * that video through VideoUtil. Only failures after the frame decoding are caught and logged,
	 * and those return an empty list.
	 */
	public List<DicomImage> loadMultiFrame(DcmDataSet ds, String tempDir, ProgressListener listener) {
		TimeSpan ts = new TimeSpan();
		ts.beg("DcmVtkImpl.loadMultiFrame");
		
		if(listener != null) {
			listener.information("Extracting video from DICOM");
		}
		
		if(tempDir == null || tempDir.isBlank()) {
			tempDir = Config.getInstance().getString("mView/file/cache/dir","c:\\pacsdata");
		}
		
		List<DicomImage> dcmImgs = new ArrayList<DicomImage>();
		
		// This call sits outside the try block, so an exception it throws reaches the caller.
		List<DicomImage> listFrames = ExtCmdLoader.getInstance().loadImgs(dcmf, ds);
		
		try {
			if(ds == null) {
				DicomInputStream dis = new DicomInputStream(dcmf);
				Attributes dataset = dis.readDataset();
				dis.close();
				ds = DcmDataSet.retrieveDataSet(dataset, null);
			}
			
			//파일명 대신 SOPInstanceUID값으로 변경 처리한다.
			String strInstUID = ds.findValue("SOPInstanceUID", "unknown");
			
			// RecommendedDisplayFrameRate sets the encoding frame rate, with "30" and 30 passed as
			// the default values.
			double fps = EtcUtil.safeCastDbl(ds.findValue("RecommendedDisplayFrameRate","30"), 30);
			
			VideoUtil videoUtil = new VideoUtil();
			String videoPath = tempDir + "\\dump\\video";
			File theDir = new File(videoPath);
			if (!theDir.exists()) theDir.mkdirs();
				
			pathExternal = dumpFilePath(videoPath, strInstUID + ".mpg");
			
			// When encoding reports failure no frames are read back and the list stays empty,
			// though pathExternal already names the target file.
			if(videoUtil.getCVVideoFromFrames(listFrames, fps, pathExternal)) {
				log.trace(videoUtil.getMediaInfo(pathExternal));
		
				List<BufferedImage> listImgs = videoUtil.getCVCenterFrame(pathExternal, listener);
				for (BufferedImage img : listImgs) {
					dcmImgs.add(new DicomImage(img, ds, dcmf.getAbsolutePath().toString()));
				}
			}
		}
		catch(Exception e) {
			log.trace("Error: couldn't read dicom video! : " + e.getMessage());
			e.printStackTrace();
		}
		
		ts.elapsed("done");
		return dcmImgs;
	}
	/**
	 * Joins the encapsulated pixel-data fragments of dcmf into one stream and writes it to
	 * <SOPInstanceUID>.mpg under dump\video. When bReadStacked is true it reads back all frames,
	 * passing the view position derived from ImageLaterality and ViewPosition; otherwise it reads
	 * only the centre frame. Errors are logged, and the list built so far is returned.
	 */
	public List<DicomImage> loadVideo(DcmDataSet ds, String tempDir, boolean bReadStacked, ProgressListener listener) {
		
		TimeSpan ts = new TimeSpan();
		ts.beg("DcmVtkImpl.loadVideo");
		
		if(listener != null) {
			listener.information("Extracting video from DICOM");
		}
		
		//temp디렉토리 Config에서 가져온다.
		if(tempDir == null || tempDir.isBlank()) {
			tempDir = Config.getInstance().getString("mView/file/cache/dir","c:\\pacsdata");
		}
		
		List<DicomImage> dcmImgs = new ArrayList<DicomImage>();
		try {
			DicomInputStream dis = new DicomInputStream(dcmf);
			Attributes dataset = dis.readDataset();
			dis.close();
			if(ds == null) {
				ds = DcmDataSet.retrieveDataSet(dataset, null);
			}
			
			//파일명 대신 SOPInstanceUID값으로 변경 처리한다.
			String strInstUID = ds.findValue("SOPInstanceUID", "unknown");
			
			String laterality = ds.findValue("ImageLaterality", "");
			String position = ds.findValue("ViewPosition", "");
			Enums.MGViewPosition mgViewPosition = vtk3DUtil.getmgViewPosition(laterality, position);
			// Pixel data that is not encapsulated is not a Fragments object, so the cast throws
			// and ends in the catch block with an empty list.
			Fragments pixeldatas = (Fragments) dataset.getValue(Tag.PixelData);
			
			if(pixeldatas != null) {
				String videoPath = tempDir + "\\dump\\video";
				File theDir = new File(videoPath);
				if (!theDir.exists()) theDir.mkdirs();
					
				pathExternal = dumpFilePath(videoPath, strInstUID + ".mpg");
				
				// concatenate the encapsulated fragments into one video stream
				byte [] imageData = new byte[0];
				// Fragments are appended in order, and entries that are not byte arrays are
				// skipped.
				for ( int n=0; n<pixeldatas.size(); n++ ){
					if(pixeldatas.get(n) instanceof byte[]) {
						imageData = concatenateByteArrays(imageData, (byte [])pixeldatas.get(n));
					}
				}
				
				Path path = Paths.get(pathExternal);
				Files.write(path, imageData);
				
				VideoUtil videoUtil = new VideoUtil();
				log.trace(videoUtil.getMediaInfo(pathExternal));
	
				List<BufferedImage> listImgs = null;
				// Both VideoUtil calls read the file just written, so the write above must finish
				// first.
				if(bReadStacked) {
					listImgs = videoUtil.getCVVideoFrames(pathExternal, mgViewPosition, listener);
				}
				else
				{
					listImgs = videoUtil.getCVCenterFrame(pathExternal, listener);
				}
				
				for (BufferedImage img : listImgs) {
					dcmImgs.add(new DicomImage(img, ds, dcmf.getAbsolutePath().toString()));
				}
				
			}
		}
		catch(Exception e) {
			log.trace("Error: couldn't read dicom video! : " + e.getMessage());
			e.printStackTrace();
		}
		
		ts.elapsed("done");
		return dcmImgs;
	}
	
	/**
	 * Returns the path recorded by the latest dump, or an empty string if none has run since
	 * loadImgs or construction.
	 */
	public String getExternalPath() {
	    return pathExternal;
	}
	 
	// converts a palette color image to 8-bit RGB; other images are returned unchanged
	private static BufferedImage convertPaletteToRGB(BufferedImage src) {
        ColorModel pcm = src.getColorModel();
        if (!(pcm instanceof PaletteColorModel))
            return src;

        int width = src.getWidth();
        int height = src.getHeight();
        BufferedImage dst = null;
        if (dst == null) {
            // The target is an opaque sRGB image of the same size as src, with three 8-bit byte
            // samples per pixel.
            ColorModel cmodel = new ComponentColorModel(
                    ColorSpace.getInstance(ColorSpace.CS_sRGB),
                    new int[] { 8, 8, 8 },
                    false, false,
                    Transparency.OPAQUE,
                    DataBuffer.TYPE_BYTE);
            SampleModel sampleModel = cmodel.createCompatibleSampleModel(width, height);
            DataBuffer dataBuffer = sampleModel.createDataBuffer();
            WritableRaster rasterDst = Raster.createWritableRaster(sampleModel, dataBuffer, null);
            dst = new BufferedImage(cmodel, rasterDst, false, null);
        }

        WritableRaster rasterDst = dst.getRaster();
        WritableRaster raster = src.getRaster();
        // Each source pixel's data element is resolved through the palette model by ImgProc and
        // written as three bytes at the same (x, y).
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                byte[] b = ImgProc.convertPixel_ColorModelTo3BytesColor(
                        pcm, raster.getDataElements(j, i, null));
                rasterDst.setDataElements(j, i, b);
            }
        }
        return dst;
    }
	
	public DcmDataSet loadDataSet() {
		return loadDataSet(dcmf);
	}
	/**
	 * Reads the file meta information, then the dataset only up to the pixel data, and merges both
	 * into one DcmDataSet so the header is available without loading pixels. On IOException the
	 * partly filled or empty set is returned after logging.
	 */
	public DcmDataSet loadDataSet(File file)
	{
	    DcmDataSet dds = new DcmDataSet();
		try (DicomInputStream dcmInputStream = new DicomInputStream(file)) {
            Attributes attrMeta = dcmInputStream.readFileMetaInformation();
            Attributes attrHead = dcmInputStream.readDatasetUntilPixelData();
            
			DcmDataSet.retrieveDataSet(attrMeta, dds);
			DcmDataSet.retrieveDataSet(attrHead, dds);
		} catch (IOException e) {
			log.trace("loadDataSet : " + e.getMessage());
			e.printStackTrace();
		}
		
		return dds;
	}
	
    /**
     * Writes dcmOutput with the header of dcmHeaderSource and biImgSource as 8-bit grayscale
     * pixels. The transfer syntax is set to uncompressed Explicit VR Little Endian so the raw byte
     * array stored as PixelData matches it. The size and pixel-format tags are overwritten to
     * describe one 8-bit MONOCHROME2 sample. Errors are logged, not thrown.
     */
    public static void saveDcmWithBi(BufferedImage biImgSource, File dcmHeaderSource, File dcmOutput) {

        BufferedImage bi;
        try {
            bi = ImgProc.convert(biImgSource, BufferedImage.TYPE_BYTE_GRAY);

            // A TYPE_BYTE_GRAY image holds one byte per pixel, so a 512 by 400 image gives 204800
            // bytes of pixel data.
            DataBufferByte buff = (DataBufferByte) bi.getData().getDataBuffer();
            byte[] data = buff.getData();
            
            DicomInputStream dis = new DicomInputStream(dcmHeaderSource);
            Attributes meta = dis.readFileMetaInformation();
            Attributes attribs = dis.readDataset();
            dis.close();
            
            meta.setString(Tag.TransferSyntaxUID, VR.UI, UID.ExplicitVRLittleEndian);
            attribs.setInt(Tag.Rows, VR.US, bi.getHeight());
            attribs.setInt(Tag.Columns, VR.US, bi.getWidth());
            attribs.setBytes(Tag.PixelData, VR.OW, data);
            attribs.setInt(Tag.SamplesPerPixel, VR.US, 1);
            attribs.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
            attribs.setInt(Tag.BitsAllocated, VR.US, 8);
            attribs.setInt(Tag.BitsStored, VR.US, 8);
            attribs.setInt(Tag.HighBit, VR.US, 7);
            
            DicomOutputStream dcmo = new DicomOutputStream(dcmOutput);
            dcmo.writeFileMetaInformation(meta);
            attribs.writeTo(dcmo);
            dcmo.close();
        } catch (Exception e) {
            log.trace("Save Dicom : " + e.getMessage());
            e.printStackTrace();
        }
    }
    

    /**
     * Writes one RGB DICOM file to dirTarget, which is used as the output file itself. Pixels come
     * from the model's image after BGR-to-RGB conversion and the header comes from headerSource.
     * SOPInstanceUID and InstanceNumber come from the model's dataset, and the UID is written into
     * both the dataset and the file meta. Only IOException is caught, so other failures, such as a
     * data buffer that is not byte-backed, reach the caller.
     */
    public static void saveDcmWithDataSet(SeriesImageModel seriesImgModel, File headerSource, File dirTarget) {

        BufferedImage biImg;
        try {
            biImg = seriesImgModel.getBi();
            biImg = ImgProc.convertBGR2RGB(biImg);
            
            DataBufferByte buff = (DataBufferByte) biImg.getData().getDataBuffer();
            int sizeBuf = DataBuffer.getDataTypeSize(buff.getDataType());
            byte[] data = buff.getData();
            // getDataTypeSize is in bits, the buffer is sized in bytes
            ByteBuffer byteBuf = ByteBuffer.allocate(sizeBuf / Byte.SIZE * data.length);
            // Copies the bytes one at a time, so for a byte buffer the array ends up equal in
            // length and content to data, e.g. 30000 bytes for 100 by 100 pixels of three bytes
            // each.
            for (int i = 0; data.length > i; i++) {
                byteBuf.put(data[i]);
            }
            DcmDataSet dcmDataSet = seriesImgModel.getDs();
    			DicomInputStream dis = new DicomInputStream(headerSource);
                Attributes meta = dis.readFileMetaInformation();
                Attributes attribs = dis.readDataset();
                dis.close();
                
                attribs.setInt(Tag.Rows, VR.US, biImg.getHeight());
                attribs.setInt(Tag.Columns, VR.US, biImg.getWidth());
                String strSopInst = dcmDataSet.findValue("SOPInstanceUID", "");
                //SOPInstanceUID(0008,0018)
                attribs.setString(Tag.SOPInstanceUID, VR.UI, strSopInst);
                //MediaStorageSOPInstanceUID(0002,0003)
                meta.setString(Tag.MediaStorageSOPInstanceUID,VR.UI,strSopInst);
                // Explicit VR Little Endian is uncompressed, matching the raw interleaved samples
                // stored below.
                meta.setString(Tag.TransferSyntaxUID, VR.UI, UID.ExplicitVRLittleEndian);
                String strInstNum = dcmDataSet.findValue("InstanceNumber", "");
                //InstanceNumber(0020,0013)
                attribs.setString(Tag.InstanceNumber, VR.IS, strInstNum);
                log.trace(Integer.toString(byteBuf.array().length));
                attribs.setBytes(Tag.PixelData, VR.OW, byteBuf.array());
                attribs.setInt(Tag.SamplesPerPixel, VR.US, 3);
                attribs.setInt(Tag.SmallestImagePixelValue, VR.US,0);
                attribs.setInt(Tag.LargestImagePixelValue, VR.US,255);
                attribs.setInt(Tag.SamplesPerPixel, VR.US, 3);
                // PlanarConfiguration 0 declares samples interleaved per pixel (R, G, B, R, G, B
                // and so on), each 8 bits with values from 0 to 255.
                attribs.setInt(Tag.PlanarConfiguration, VR.US, 0);
                attribs.setString(Tag.PhotometricInterpretation, VR.CS,"RGB");
                attribs.setInt(Tag.BitsAllocated, VR.US, 8);
                attribs.setInt(Tag.BitsStored, VR.US, 8);
                attribs.setInt(Tag.HighBit, VR.US, 7);
                
                DicomOutputStream dcmo = new DicomOutputStream(dirTarget);
                dcmo.writeFileMetaInformation(
                    meta);
                attribs.writeTo(dcmo);
                dcmo.close();
        } catch (IOException e) {
            log.trace("Save Dicom : " + e.getMessage());
            e.printStackTrace();
        }
    }
}
