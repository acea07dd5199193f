/*
 * Turns a DICOM file into display images: loadImgs reads the data set with dcm4che, and Pixel
 * gathers the image pixel attributes with defaults. Native little endian pixel data is cut into
 * fixed-size frames and mapped through samples and grey, or through colour. JPEG encapsulated data
 * is grouped into frames by frames, and each frame is decoded by Pixel.jpeg, whose grey output
 * goes through the same grey mapping. Any failure drops every frame and returns an empty list.
 */
package elbelor.ext;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.io.DicomInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DICOM pixel decoder of the ext jar (lib/elbelor_extcmd-0.0.0.1.jar), loaded by elbelor.cmn.ExtCmdLoader
 * through its own class loader: it sees only the JDK, the dcm4che jars, slf4j and logback of lib/.
 *
 * loadImgs(File) : one displayable BufferedImage per frame
 *  - grey (MONOCHROME1/2, 8 or 16 bit, signed or unsigned) : rescale (modality) then window (VOI) to 8 bit grey
 *  - colour (RGB, YBR_FULL, 8 bit, planar or interleaved) : 8 bit RGB
 *  - JPEG baseline / extended (8 bit) encapsulated frames : decoded with ImageIO
 *  what can not be decoded gives an empty list.
 */
public class dcmload {
	protected static Logger log = LoggerFactory.getLogger(dcmload.class);

	// tags (dcm4che Tag constants the stand-in does not list)
	private static final int SamplesPerPixel = 0x00280002;
	/**
	 * Attribute tags read through intOf and dblOf; PixelData holds either raw bytes or
	 * encapsulated fragments.
	 */
	private static final int PhotometricInterpretation = 0x00280004;
	private static final int PlanarConfiguration = 0x00280006;
	private static final int NumberOfFrames = 0x00280008;
	private static final int Rows = 0x00280010;
	private static final int Columns = 0x00280011;
	private static final int BitsAllocated = 0x00280100;
	private static final int BitsStored = 0x00280101;
	private static final int HighBit = 0x00280102;
	private static final int PixelRepresentation = 0x00280103;
	private static final int WindowCenter = 0x00281050;
	private static final int WindowWidth = 0x00281051;
	private static final int RescaleIntercept = 0x00281052;
	private static final int RescaleSlope = 0x00281053;
	private static final int PixelData = 0x7FE00010;

	// transfer syntaxes
	private static final String IMPLICIT_VR_LE = "1.2.840.10008.1.2";
	/**
	 * Only these transfer syntaxes are decoded; the two uncompressed ones are little endian, which
	 * samples relies on when it joins two bytes.
	 */
	private static final String EXPLICIT_VR_LE = "1.2.840.10008.1.2.1";
	private static final String JPEG_BASELINE = "1.2.840.10008.1.2.4.50";
	private static final String JPEG_EXTENDED = "1.2.840.10008.1.2.4.51";

	public dcmload() {
	}

	/**
	 * ImageIO plugin 등록 (JDK의 JPEG reader를 쓴다)
	 */
	public void initalize() {
		// Rescans the classpath for ImageIO plugins and logs which JPEG reader comes first, the
		// one Pixel.jpeg picks.
		ImageIO.scanForPlugins();
		Iterator<ImageReader> it = ImageIO.getImageReadersByFormatName("jpeg");
		log.trace(new StringBuilder("initalize : jpeg reader ").append(it.hasNext() ? it.next().getClass().getName() : "none").toString());
	}

	/**
	 * DICOM file의 frame들을 BufferedImage로 : 못 읽으면 빈 list
	 */
	public List<BufferedImage> loadImgs(File file) {
		List<BufferedImage> imgs = new ArrayList<BufferedImage>();
		try {
			Attributes ds;
			String tsuid;
			try (DicomInputStream dis = new DicomInputStream(file)) {
				dis.readFileMetaInformation();
				ds = dis.readDataset();
				tsuid = dis.getTransferSyntax();
			}
			Object pixels = ds.getValue(PixelData);
			if (pixels == null) {
				log.trace(new StringBuilder("loadImgs : no pixel data ").append(file).toString());
				return imgs;
			}
			Pixel p = new Pixel(ds);
			if (pixels instanceof byte[] && (IMPLICIT_VR_LE.equals(tsuid) || EXPLICIT_VR_LE.equals(tsuid))) {
				byte[] data = (byte[]) pixels;
				// Bytes per frame: 512 rows × 512 columns × 1 sample × 2 bytes gives 524,288. A
				// missing Rows or Columns makes it 0, which is rejected below.
				int frameLen = p.rows * p.cols * p.spp * (p.bitsAlloc / 8);
				if ((p.bitsAlloc != 8 && p.bitsAlloc != 16) || (p.spp != 1 && p.spp != 3) || (p.spp == 3 && p.bitsAlloc != 8) || frameLen == 0)
					throw new IllegalArgumentException(new StringBuilder("unsupported pixel format: samples ").append(p.spp).append(", bits ").append(p.bitsAlloc).toString());
				// Frames stop at the declared count or when the data runs short, so a trailing
				// partial frame is skipped.
				for (int n = 0; n < p.frames && (n + 1) * frameLen <= data.length; n++)
					imgs.add(p.spp == 1 ? p.grey(p.samples(data, n * frameLen), p.cols, p.rows) : p.colour(data, n * frameLen));
			}
			else if (pixels instanceof Fragments && (JPEG_BASELINE.equals(tsuid) || JPEG_EXTENDED.equals(tsuid))) {
				for (byte[] frame : frames((Fragments) pixels, p.frames))
					imgs.add(p.jpeg(frame));
			}
			else {
				log.trace(new StringBuilder("loadImgs : transfer syntax not decodable ").append(tsuid).append(" ").append(file).toString());
			}
		} catch (Exception e) {
			log.trace(new StringBuilder("loadImgs : ").append(file).append(" : ").append(e).toString());
			// One failing frame also discards the frames already decoded, so callers get all
			// frames or none.
			imgs.clear();
		}
		return imgs;
	}

	/**
	 * encapsulated fragment들을 frame별로 묶는다 : basic offset table, 한 fragment 한 frame, 또는 JPEG SOI 로 시작하는 fragment
	 */
	private static List<byte[]> frames(Fragments frags, int numFrames) {
		// Fragment 0 is the basic offset table, possibly empty; frame data starts at fragment 1.
		List<byte[]> frames = new ArrayList<byte[]>();
		byte[] bot = frags.isEmpty() ? new byte[0] : (byte[]) frags.get(0);
		ByteArrayOutputStream cur = null;
		long pos = 0;	// offset of the fragment's item from the first fragment item
		// The first frame needs no table entry because it opens when cur is null, so matching
		// starts at entry 1.
		int nextOffset = 1;
		for (int i = 1; i < frags.size(); i++) {
			byte[] frag = frags.get(i) instanceof byte[] ? (byte[]) frags.get(i) : new byte[0];
			boolean start;
			// Boundary rules in order: the first fragment always opens a frame; with one frame
			// everything is concatenated; with an offset table a frame opens where pos equals the
			// next entry; with as many fragments as frames each fragment is a frame; otherwise a
			// fragment starting with the JPEG start marker FF D8 opens one.
			if (cur == null)
				start = true;
			else if (numFrames <= 1)
				start = false;
			else if (bot.length >= 8)
				start = nextOffset * 4 + 4 <= bot.length && pos == (readInt(bot, nextOffset * 4) & 0xFFFFFFFFL);
			else if (frags.size() - 1 == numFrames)
				start = true;
			else
				start = frag.length > 1 && (frag[0] & 0xFF) == 0xFF && (frag[1] & 0xFF) == 0xD8;
			if (start) {
				if (cur != null) {
					frames.add(cur.toByteArray());
					if (bot.length >= 8) nextOffset++;
				}
				cur = new ByteArrayOutputStream();
			}
			cur.write(frag, 0, frag.length);
			// Each item adds its 8-byte header plus its length: for two frames with table entries
			// 0 and 1008 and fragments of 1000, 500 and 800 bytes, the second fragment sits at
			// 1008 and opens frame two, and the third, at 1516, has no entry and joins frame two.
			pos += 8 + frag.length;
		}
		if (cur != null)
			frames.add(cur.toByteArray());
		return frames;
	}

	private static int readInt(byte[] b, int off) {
		// Little-endian 32-bit read; the caller masks the result with 0xFFFFFFFFL so offsets above
		// Integer.MAX_VALUE stay positive.
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
	}

	private static int intOf(Attributes ds, int tag, int def) {
		String s = ds.getString(tag);
		if (s == null || s.isBlank()) return def;
		try {
			// Decimal strings are rounded, so "511.6" gives 512; blank or unparsable values give
			// def.
			return (int) Math.round(Double.parseDouble(s.trim()));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static double dblOf(Attributes ds, int tag, double def) {
		String s = ds.getString(tag);
		if (s == null || s.isBlank()) return def;
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * image pixel module of a data set, and the decoding of its frames
	 */
	private static class Pixel {
		final int rows, cols, spp, bitsAlloc, bitsStored, highBit, frames;
		final boolean signed, planar;
		final String photometric;
		final double slope, intercept, windowCenter, windowWidth;

		Pixel(Attributes ds) {
			// A missing Rows or Columns gives 0 and makes loadImgs reject the data; BitsStored
			// falls back to BitsAllocated and HighBit to BitsStored − 1.
			rows = intOf(ds, Rows, 0);
			cols = intOf(ds, Columns, 0);
			spp = intOf(ds, SamplesPerPixel, 1);
			bitsAlloc = intOf(ds, BitsAllocated, 8);
			bitsStored = intOf(ds, BitsStored, bitsAlloc);
			highBit = intOf(ds, HighBit, bitsStored - 1);
			signed = intOf(ds, PixelRepresentation, 0) == 1;
			planar = intOf(ds, PlanarConfiguration, 0) == 1;
			frames = Math.max(1, intOf(ds, NumberOfFrames, 1));
			String pi = ds.getString(PhotometricInterpretation);
			// Without PhotometricInterpretation, three samples count as RGB and anything else as
			// MONOCHROME2.
			photometric = pi != null ? pi.trim().toUpperCase() : (spp == 3 ? "RGB" : "MONOCHROME2");
			slope = dblOf(ds, RescaleSlope, 1);
			intercept = dblOf(ds, RescaleIntercept, 0);
			windowCenter = dblOf(ds, WindowCenter, Double.NaN);
			windowWidth = dblOf(ds, WindowWidth, Double.NaN);
		}

		// stored values of one grey frame (bits outside BitsStored dropped, sign extended)
		int[] samples(byte[] data, int off) {
			int[] v = new int[rows * cols];
			// Stored bits end at HighBit: with 16 allocated, 12 stored and HighBit 11, shift is 0
			// and mask 0xFFF.
			int shift = highBit + 1 - bitsStored;
			int mask = bitsStored >= 32 ? -1 : (1 << bitsStored) - 1;
			for (int i = 0; i < v.length; i++) {
				int raw = bitsAlloc == 8 ? data[off + i] & 0xFF : (data[off + 2 * i] & 0xFF) | (data[off + 2 * i + 1] & 0xFF) << 8;
				v[i] = storedValue(raw, shift, mask);
			}
			return v;
		}

		int storedValue(int raw, int shift, int mask) {
			int s = (raw >> shift) & mask;
			// Sign extension from bit bitsStored − 1: with 12 stored bits, 0xFFF becomes 4095 −
			// 4096 = −1.
			if (signed && bitsStored < 32 && (s & (1 << (bitsStored - 1))) != 0)
				s -= 1 << bitsStored;
			return s;
		}

		/**
		 * grey : modality (rescale) → VOI (window) → 8 bit, MONOCHROME1 inverted.
		 * without a window : the range the stored bits can hold for 8 bit and less, else the frame's min..max
		 */
		BufferedImage grey(int[] v, int w, int h) {
			double lo, hi;
			if (!Double.isNaN(windowCenter) && !Double.isNaN(windowWidth) && windowWidth >= 1) {
				// The window maps c − 0.5 − (w − 1)/2 .. c − 0.5 + (w − 1)/2 to 0..255: centre 40
				// and width 400 give −160..239, so a value of 40 becomes round(200 / 399 × 255) =
				// 128. A width below 1 falls through to the rules below.
				lo = windowCenter - 0.5 - (windowWidth - 1) / 2;
				hi = windowCenter - 0.5 + (windowWidth - 1) / 2;
			}
			else if (bitsStored <= 8) {
				// With 8 or fewer stored bits the whole stored range is used after rescale:
				// unsigned 8 bit with slope 1 and intercept 0 maps 0..255 unchanged.
				int min = signed ? -(1 << (bitsStored - 1)) : 0;
				int max = signed ? (1 << (bitsStored - 1)) - 1 : (1 << bitsStored) - 1;
				lo = Math.min(min * slope + intercept, max * slope + intercept);
				hi = Math.max(min * slope + intercept, max * slope + intercept);
			}
			else {
				lo = Double.MAX_VALUE;
				hi = -Double.MAX_VALUE;
				for (int s : v) {
					double m = s * slope + intercept;
					lo = Math.min(lo, m);
					hi = Math.max(hi, m);
				}
			}
			boolean invert = "MONOCHROME1".equals(photometric);
			BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
			byte[] out = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
			for (int i = 0; i < v.length; i++) {
				double m = v[i] * slope + intercept;
				int g;
				// A flat range, such as a uniform frame, gives 0 at or below lo and 255 above it
				// instead of dividing by zero.
				if (hi <= lo) g = m <= lo ? 0 : 255;
				else g = (int) Math.round(Math.max(0, Math.min(255, (m - lo) / (hi - lo) * 255)));
				// MONOCHROME1 shows low values as bright, so the grey level is inverted.
				out[i] = (byte) (invert ? 255 - g : g);
			}
			return bi;
		}

		// 8 bit colour, interleaved or planar, RGB or YBR_FULL
		BufferedImage colour(byte[] data, int off) {
			int n = rows * cols;
			// TYPE_3BYTE_BGR stores each pixel as blue, green, red, hence the reversed writes
			// below.
			BufferedImage bi = new BufferedImage(cols, rows, BufferedImage.TYPE_3BYTE_BGR);
			byte[] out = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
			boolean ybr = "YBR_FULL".equals(photometric);	// uncompressed YBR_FULL_422 (subsampled) is not read
			// Any other photometric value throws, which makes loadImgs return an empty list.
			if (!ybr && !"RGB".equals(photometric))
				throw new IllegalArgumentException("unsupported photometric interpretation: " + photometric);
			for (int i = 0; i < n; i++) {
				int a, b, c;
				// Planar data holds three planes of n bytes, one per component; interleaved data
				// keeps the three components of a pixel side by side.
				if (planar) {
					a = data[off + i] & 0xFF;
					b = data[off + n + i] & 0xFF;
					c = data[off + 2 * n + i] & 0xFF;
				} else {
					a = data[off + 3 * i] & 0xFF;
					b = data[off + 3 * i + 1] & 0xFF;
					c = data[off + 3 * i + 2] & 0xFF;
				}
				if (ybr) {
					int y = a, cb = b - 128, cr = c - 128;
					// Full-range YCbCr to RGB: Cb and Cr are centred on 128, and each result is
					// rounded and clamped to 0..255.
					a = clamp(y + 1.402 * cr);
					b = clamp(y - 0.344136 * cb - 0.714136 * cr);
					c = clamp(y + 1.772 * cb);
				}
				out[3 * i] = (byte) c;
				out[3 * i + 1] = (byte) b;
				out[3 * i + 2] = (byte) a;
			}
			return bi;
		}

		static int clamp(double d) {
			return (int) Math.max(0, Math.min(255, Math.round(d)));
		}

		/**
		 * JPEG frame (ImageIO) : grey goes through rescale/window like the uncompressed pixels,
		 * colour photometric RGB is taken as is (no colour transform in the stream), YBR as ImageIO converts it
		 */
		BufferedImage jpeg(byte[] frame) throws Exception {
			Iterator<ImageReader> it = ImageIO.getImageReadersByFormatName("jpeg");
			if (!it.hasNext())
				throw new IllegalStateException("no JPEG reader");
			ImageReader reader = it.next();
			try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(frame))) {
				reader.setInput(iis);
				// Grey JPEG samples get the same masking and sign extension as uncompressed ones,
				// with no shift and at most 16 bits, then the same windowing.
				if (spp == 1) {
					Raster r = reader.readRaster(0, null);
					int[] v = r.getSamples(r.getMinX(), r.getMinY(), r.getWidth(), r.getHeight(), 0, (int[]) null);
					int mask = (1 << Math.min(bitsStored, 16)) - 1;
					for (int i = 0; i < v.length; i++)
						v[i] = storedValue(v[i], 0, mask);
					return grey(v, r.getWidth(), r.getHeight());
				}
				if ("RGB".equals(photometric)) {
					// readRaster skips ImageIO's colour conversion, so samples marked RGB are
					// copied as decoded and only reordered to BGR.
					Raster r = reader.readRaster(0, null);
					BufferedImage bi = new BufferedImage(r.getWidth(), r.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
					byte[] out = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
					int[] px = r.getPixels(r.getMinX(), r.getMinY(), r.getWidth(), r.getHeight(), (int[]) null);
					for (int i = 0; i < px.length / 3; i++) {
						out[3 * i] = (byte) px[3 * i + 2];
						out[3 * i + 1] = (byte) px[3 * i + 1];
						out[3 * i + 2] = (byte) px[3 * i];
					}
					return bi;
				}
				// Other colour frames go through read, which applies ImageIO's conversion; a
				// result of another type is redrawn into a BGR image.
				BufferedImage bi = reader.read(0);
				if (bi.getType() == BufferedImage.TYPE_3BYTE_BGR)
					return bi;
				BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
				rgb.getGraphics().drawImage(bi, 0, 0, null);
				return rgb;
			} finally {
				reader.dispose();
			}
		}
	}
}
