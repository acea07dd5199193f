import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import elbelor.cmn.DicomImage;
import elbelor.dcm.DcmDataSet;
import elbelor.dcm.DcmVtkLib;

/**
 * Example of the elbelor library (README, "Example"): reads a DICOM file's header, prints a few values by keyword,
 * decodes its pixels through lib/ of the working folder and writes the first image as PNG.
 * java -cp ... examples/ReadDicom.java <DICOM file> <PNG file>
 */
public class ReadDicom {
	public static void main(String[] args) throws Exception {
		// Stop here when the file is not usable; getLastErrMsg gives the reason and no PNG is
		// written.
		DcmVtkLib dcm = new DcmVtkLib(new File(args[0]));
		if (!dcm.isValid()) {
			System.out.println(new StringBuilder("not a DICOM file: ").append(dcm.getLastErrMsg()).toString());
			return;
		}
		DcmDataSet ds = dcm.loadDataSet();
		for (String keyword : new String[] { "PatientName", "Modality", "Rows", "Columns" })
			System.out.println(new StringBuilder(keyword).append(" : ").append(ds.findValue(keyword, "")).toString());

		List<DicomImage> imgs = dcm.loadImgs(ds);
		// Null and an empty list both mean nothing was decoded, so the PNG is written only when at
		// least one image exists.
		if (imgs == null || imgs.isEmpty()) {
			System.out.println("no image decoded (lib/ of the working folder, or an unsupported transfer syntax)");
			return;
		}
		// Only the first image is written, even for a multi-frame file, and an existing args[1] is
		// replaced.
		ImageIO.write(imgs.get(0).getBi(), "png", new File(args[1]));
		System.out.println(new StringBuilder().append(imgs.size()).append(" image(s), the first written to ").append(args[1]).toString());
	}
}
