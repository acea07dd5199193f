/*
 * Static image-processing helpers built on AWT BufferedImage, plus conversions to and from JavaFX
 * colors, Base64 PNG strings and files. Most pixel operations first pass their input through
 * convert(bi, type) to get a known layout, read its raster and write into a newly allocated image
 * of the same size, returning that new image. Two-image operations size their output from the
 * first image and read the second at the same coordinates. The 3×3 and cross-shaped filters skip
 * the one-pixel border, which stays black. The only shared state is the logger, and no call order
 * is required between methods.
 */
package elbelor.img;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImgProc {

	/**
	 * Used only at trace level on the soft-failure paths (short gray map, failed save, null or
	 * blank input to the string codecs).
	 */
	protected static Logger log = LoggerFactory.getLogger(ImgProc.class);

	/**
	 * Image to BufferedImage
	 *
	 * @param im
	 * @return BufferedImage
	 */
	public static BufferedImage convert(Image im) {
		// A null observer means the size must already be known; for an Image that has not finished
		// loading AWT reports -1, which the BufferedImage constructor rejects. TYPE_INT_RGB has no
		// alpha and starts zeroed, so transparent source areas end up over black.
		BufferedImage bi = new BufferedImage(im.getWidth(null), im.getHeight(null), BufferedImage.TYPE_INT_RGB);
		Graphics bg = bi.getGraphics();
		bg.drawImage(im, 0, 0, null);
		bg.dispose();
		return bi;
	}
	/**
	 * JavaFX Color to AWT Color
	 * 
	 * @param color
	 * @return
	 */
	public static java.awt.Color convert(javafx.scene.paint.Color color) {
		// JavaFX components are doubles in 0.0–1.0 and the AWT float constructor expects the same
		// range, throwing IllegalArgumentException outside it; opacity 1.0 becomes alpha 255.
		return new Color((float) color.getRed(), (float) color.getGreen(), (float) color.getBlue(),
				(float) color.getOpacity());
	}
	/**
	 * AWT Color to JavaFX Color
	 * 
	 * @param color
	 * @return
	 */
	public static javafx.scene.paint.Color convert(java.awt.Color color) {
		// Inverse mapping from 0–255 ints to 0.0–1.0 doubles, e.g. a red of 128 becomes about
		// 0.502.
		return new javafx.scene.paint.Color(color.getRed() / 255.0, color.getGreen() / 255.0, color.getBlue() / 255.0,
				color.getAlpha() / 255.0);
	}
	/**
	 * BufferedImage to BufferedImage of type
	 *
	 * @param bi
	 * @param type
	 * @return BufferedImage
	 */
	public static BufferedImage convert(BufferedImage bi, int type) {
		// A null image is passed straight back as null.
		if (bi == null)
			return null;
		int w = bi.getWidth();
		int h = bi.getHeight();
		// When the type already matches, the same instance is returned rather than a copy, so
		// callers that write into the result would change the caller's image; the pixel methods
		// here only read it.
		if (bi.getType() != type) {
			BufferedImage bi2 = new BufferedImage(w, h, type);
			// Drawing through Graphics performs the colour-model conversion, e.g. RGB to luminance
			// for a gray target, and drops alpha for opaque target types.
			bi2.getGraphics().drawImage(bi, 0, 0, null);
			bi2.getGraphics().dispose();
			return bi2;
		}
		return bi;
	}
	/**
	 * pixel to 3 byte color(R,G,B)
	 *
	 * @param cm
	 * @param pixel
	 * @return byte[] color(R,G,B)
	 */
	public static byte[] convertPixel_ColorModelTo3BytesColor(ColorModel cm, Object pixel) {
		// The pixel object is expected to be a byte[] or short[] data element from an indexed or
		// gray colour model; only element 0 is used, and any other array type fails the cast with
		// ClassCastException.
		int pix;
		byte[] b = new byte[3];
		if (pixel instanceof byte[] bytePixel) {
			// ColorModel.getRGB returns a packed default-sRGB ARGB int, which the shifts below
			// split into R, G and B.
			pix = cm.getRGB(bytePixel[0]);
		} else {
			short[] sPixel = (short[]) pixel;
			pix = cm.getRGB(sPixel[0]);
		}
		// Example: pix 0xFF336699 yields {0x33, 0x66, 0x99}, i.e. Java bytes 51, 102, -103,
		// because byte is signed.
		b[0] = (byte) ((pix >> 16) & 0xff);
		b[1] = (byte) ((pix >> 8) & 0xff);
		b[2] = (byte) (pix & 0xff);
		return b;
	}
	/**
	 * BufferedImage to BufferedImage(TYPE_GRAY)
	 * ByteGrayMap to int[] byteGrayMap = new byte[256] { 31, 235, ....}
	 *
	 * @param bi
	 * @param iGrayMap
	 * @return BufferedImage
	 */
	public static BufferedImage applyGrayMapColor(BufferedImage biGrayInput, int[] iGrayMap) {
		// The map is indexed by gray levels 0–255, so it needs at least 256 entries; extra entries
		// are ignored, and a shorter map returns null after a trace log.
		if (iGrayMap.length < 256) {
			log.trace("ImgProc.applyGrayMapColor(): byteGrayMap length must be 256.");
			return null;
		}
		// Converting to TYPE_BYTE_GRAY guarantees one band whose samples are valid indexes into
		// the map.
		biGrayInput = convert(biGrayInput, BufferedImage.TYPE_BYTE_GRAY);
		int w = biGrayInput.getWidth(), h = biGrayInput.getHeight();
		Raster rasterSource = biGrayInput.getRaster();
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		WritableRaster rasterResult = bi.getRaster();
		// One-element buffers are reused for every pixel to avoid allocating in the loop.
		int[] oc1 = new int[1], nc = new int[1];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				oc1 = rasterSource.getPixel(x, y, oc1);
				// Map entries are stored into an 8-bit band without clamping, so they should
				// already lie in 0–255.
				nc[0] = iGrayMap[oc1[0]];
				rasterResult.setPixel(x, y, nc);
			}
		}
		return bi;
	}
	/**
	 * BufferedImage invert
	 *
	 * @param bi
	 * @return BufferedImage
	 */
	public static BufferedImage invert(BufferedImage bi) {
		// After conversion the raster yields three 8-bit bands in R, G, B order and no alpha.
		bi = convert(bi, BufferedImage.TYPE_INT_BGR);
		int w = bi.getWidth(), h = bi.getHeight();
		Raster raster = bi.getRaster();
		BufferedImage bi2 = new BufferedImage(w, h, bi.TYPE_INT_BGR);
		WritableRaster outRaster = bi2.getRaster();
		int[] oc = new int[3], nc = new int[3];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				oc = raster.getPixel(x, y, oc);
				// Each channel v becomes 255 - v, e.g. (10, 200, 255) becomes (245, 55, 0).
				nc[0] = 255 - oc[0];
				nc[1] = 255 - oc[1];
				nc[2] = 255 - oc[2];
				outRaster.setPixel(x, y, nc);
			}
		}
		return bi2;
	}
	/**
	 * BufferedImage invert
	 *
	 * @param bi
	 * @return BufferedImage
	 */
	public static BufferedImage invert_otherfn(BufferedImage bi) {
		// No conversion happens here: the output keeps the input's type, so a TYPE_CUSTOM input
		// makes the constructor throw. The input needs at least three 8-bit bands; any fourth band
		// such as alpha is copied unchanged.
		int w = bi.getWidth(), h = bi.getHeight();
		// Passing null lets the first getPixel allocate an array sized to the band count; that
		// array is then reused for every pixel.
		int[] oc = null;
		Raster rasterR = bi.getRaster();
		BufferedImage bi2 = new BufferedImage(w, h, bi.getType());
		WritableRaster rasterW = bi2.getRaster();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				oc = rasterR.getPixel(x, y, oc);
				oc[0] = 255 - oc[0];
				oc[1] = 255 - oc[1];
				oc[2] = 255 - oc[2];
				rasterW.setPixel(x, y, oc);
			}
		}
		return bi2;
	}
	/**
	 * BufferedImage RGB change
	 *
	 * @param bi
	 * @return BufferedImage
	 */
	public static BufferedImage convertBGR2RGB(BufferedImage bi) {
		// TYPE_3BYTE_BGR rasters still report bands as R, G, B, so the loop below is a plain swap
		// of bands 0 and 2.
		bi = convert(bi, BufferedImage.TYPE_3BYTE_BGR);
		int w = bi.getWidth(), h = bi.getHeight();
		Raster raster = bi.getRaster();
		BufferedImage bi2 = new BufferedImage(w, h, bi.TYPE_3BYTE_BGR);
		WritableRaster outRaster = bi2.getRaster();
		int[] oc = new int[3], nc = new int[3];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				oc = raster.getPixel(x, y, oc);
				// Example: pure red (255, 0, 0) is written as (0, 0, 255), which shows as blue.
				nc[0] = oc[2];
				nc[1] = oc[1];
				nc[2] = oc[0];
				outRaster.setPixel(x, y, nc);
			}
		}
		return bi2;
	}
	/**
	 * BufferedImage(TYPE_BYTE_GRAY) getHistogram8
	 *
	 * @param bi
	 * @return histo
	 */
	public static int[] getHistogram8(BufferedImage bi) {
		// Gray conversion reduces each pixel to one band in 0–255, which is used directly as the
		// histogram index; the counts add up to width × height.
		bi = convert(bi, BufferedImage.TYPE_BYTE_GRAY);
		int w = bi.getWidth(), h = bi.getHeight();
		int[] histo = new int[256];
		for (int i = 0; i < 256; i++) {
			histo[i] = 0;
		}
		Raster raster = bi.getRaster();
		// Only element 0 is filled because the gray raster has one band.
		int[] oc = new int[3];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				oc = raster.getPixel(x, y, oc);
				histo[oc[0]]++;
			}
		}
		return histo;
	}
	/**
	 * BufferedImage(TYPE_INT_BGR) getHistogram24, histo[0]=R,histo[1]=G, histo[2]=B
	 *
	 * @param bi
	 * @return histo[0][],histo[1][],histo[2][]
	 */
	public static int[][] getHistogram24(BufferedImage bi) {
		// Band 0 is red, 1 is green and 2 is blue after conversion, matching the histo[0..2]
		// order; each row adds up to width × height.
		bi = convert(bi, BufferedImage.TYPE_INT_BGR);
		int w = bi.getWidth(), h = bi.getHeight();
		int[][] histo = new int[3][];
		for (int i = 0; i < 3; i++) {
			histo[i] = new int[256];
			for (int j = 0; j < 256; j++) {
				histo[i][j] = 0;
			}
		}
		Raster raster = bi.getRaster();
		int[] oc = new int[3];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				oc = raster.getPixel(x, y, oc);
				histo[0][oc[0]]++;
				histo[1][oc[1]]++;
				histo[2][oc[2]]++;
			}
		}
		return histo;
	}
	/**
	 * BufferedImage histogram equalization
	 *
	 * @param bi
	 * @return bi2
	 */
	public static BufferedImage histogramEqualization(BufferedImage bi) {
		bi = convert(bi, BufferedImage.TYPE_BYTE_GRAY);
		int w = bi.getWidth(), h = bi.getHeight();
		// Pixel count used to scale the cumulative distribution into 0–255.
		int tot = w * h;
		BufferedImage bi2 = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		Raster raster = bi.getRaster();
		WritableRaster raster2 = bi2.getRaster();
		// The image is already gray here, so the convert inside getHistogram8 returns it
		// unchanged.
		int[] histo = getHistogram8(bi);
		// Compute cdf
		int[] cdf = new int[256];
		// Running sum of the histogram; cdf[255] always equals tot.
		cdf[0] = histo[0];
		for (int i = 1; i < 256; i++) {
			cdf[i] = cdf[i - 1] + histo[i];
		}
		// Normalization
		float[] f = new float[256];
		for (int i = 0; i < 256; i++) {
			// Example: four pixels with levels 0, 0, 100, 200 give cdf 2, 3, 4 at those levels and
			// f values 127.5, 191.25 and 255.
			f[i] = (float) (cdf[i] * 255.0 / (float) tot);
		}
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = raster.getSample(x, y, 0);
				// The float is truncated, so 127.5 is written as 127.
				int c2 = (int) f[c];
				raster2.setSample(x, y, 0, c2);
			}
		}
		return bi2;
	}
	/**
	 * BufferedImage to copy BufferedImage
	 *
	 * @param BufferedImage bi
	 * @return the copied BufferedImage
	 */
	public static BufferedImage copyImage(BufferedImage bi) {
		// Deep copy: the pixels go into a freshly created compatible raster, so writes to the copy
		// do not reach the original, while the colour model is shared. Image properties are not
		// carried over, since null is passed.
		ColorModel cm = bi.getColorModel();
		boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
		WritableRaster raster = bi.copyData(bi.getRaster().createCompatibleWritableRaster());
		return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
	}
	/**
	 * BufferedImage to copy BufferedImage of type
	 *
	 * @param BufferedImage bi
	 * @param int width
	 * @param int height
	 * @param Color bgc
	 * @return
	 */
	public static BufferedImage copyImage(BufferedImage orgimg, double w, double h, Color bgc) {
		// Fits the source into a w × h canvas while keeping its aspect ratio, never enlarging it,
		// centred on the background colour.
		double ow = orgimg.getWidth();
		double oh = orgimg.getHeight();
		double ovph = ow / oh;
		double tvph = w / h;
		int tw = (int) w;
		int th = (int) h;
		// A target narrower in ratio than the source limits the width, otherwise the height; e.g.
		// a 400×200 source (ratio 2.0) into 300×300 (ratio 1.0) gives 300×150.
		if (tvph < ovph) {
			th = (int) (tw / ovph);
		} else {
			tw = (int) (th * ovph);
		}
		// Prevents upscaling: a 100×50 source into 300×300 first fits to 300×150, then both sides
		// exceed the source so it is drawn at 100×50.
		if (ow < tw && oh < th) {
			tw = (int) ow;
			th = (int) oh;
		} else if (ow < tw) {
			tw = (int) ow;
		} else if (oh < th) {
			th = (int) oh;
		}
		// The canvas always has the requested size, whatever size the drawn image ends up.
		BufferedImage bi = new BufferedImage((int) w, (int) h, BufferedImage.TYPE_INT_BGR);
		Graphics2D g2d = bi.createGraphics();
		g2d.setBackground(bgc);
		g2d.setPaint(bgc);
		// Paint the whole canvas first so the letterbox margins show bgc instead of black.
		g2d.fillRect(0, 0, (int) w, (int) h);
		// Bilinear interpolation applies to the scaled drawImage below.
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// Centring offsets: for the 300×150 case on 300×300 the image is drawn at (0, 75).
		g2d.drawImage(orgimg, (int) (w / 2 - (tw / 2)), (int) (h / 2 - (th / 2)), tw, th, null);
		g2d.dispose();
		return bi;
	}
	/**
	 * int BufferedImage.(TYPE_INT_BGR) RGB to grayscale conversion
	 *
	 * @param r
	 * @param g
	 * @param b
	 * @return int
	 */
	public static int rgb2grayscale(final double r, final double g, final double b) {
		// 0.299 R + 0.587 G + 0.114 B
		int c = (int) (0.299 * r + 0.587 * g + 0.114 * b);
		// The weights add up to 1.0, so inputs in 0–255 already stay in range; the clamp covers
		// other inputs. The result is truncated, e.g. (255, 0, 0) gives 76.
		return (c > 255) ? 255 : (c < 0) ? 0 : c;
	}
	/**
	 * BufferedImage to grayscale BufferedImage.(TYPE_INT_BGR)
	 *
	 * @param bi
	 * @return BufferedImage
	 */
	public static BufferedImage grayscale(BufferedImage bi) {
		bi = convert(bi, BufferedImage.TYPE_INT_BGR);
		int w = bi.getWidth(), h = bi.getHeight();
		BufferedImage bi2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
		Raster raster = bi.getRaster();
		WritableRaster raster2 = bi2.getRaster();
		int[] oc = new int[3];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				oc = raster.getPixel(x, y, oc);
				// The raster gives R, G, B in that order, matching the parameter order of
				// rgb2grayscale, and the gray value is written to all three bands.
				int nc = rgb2grayscale(oc[0], oc[1], oc[2]);
				raster2.setPixel(x, y, new int[] { nc, nc, nc });
			}
		}
		return bi2;
	}
	/**
	 * double RGB(domain: 0.0 ~ 1.0) to HSI(domain: 0.0 ~ 1.0) conversion
	 *
	 * @param r 0.0 ~ 1.0
	 * @param g 0.0 ~ 1.0
	 * @param b 0.0 ~ 1.0
	 * @return double h, s, i
	 */
	public static double[] rgb2hsi(double r, double g, double b) {
		double h = 0, s = 0.0, i = 0.0;
		// Intensity is the plain mean of the three components.
		i = (r + g + b) / 3;
		// For equal components hue is undefined and saturation zero; this branch also keeps black
		// away from the division by i below.
		if (r == g && g == b) {
			s = 0.0;
			h = 0.0;
		} else {
			double min = 0.0;
			double tmp = 0.0;
			min = Math.min(Math.min(r, g), b);
			// Saturation is 1 - min/mean: pure red (1, 0, 0) has i = 1/3 and min 0, so s = 1.
			s = 1.0 - (min / i);
			// tmp is the cosine of the hue angle; for pure red it is (1 + 1) / (2 · √1) = 1, so
			// the hue is 0°.
			tmp = (r - g + (r - b)) / (2.0 * Math.sqrt((r - g) * (r - g) + (r - b) * (g - b)));
			h = (Math.acos(tmp) * 180) / Math.PI;
			// acos only covers 0–180°, so hues with blue above green are mirrored into 180–360°.
			// Pure blue gives tmp = -0.5, acos = 120°, mirrored to 240°, i.e. h ≈ 0.667.
			if (b > g)
				h = 360 - h;
			h /= 360.0;
		}
		h = (h > 1.0) ? 1.0 : (h < 0.0) ? 0.0 : h;
		s = (s > 1.0) ? 1.0 : (s < 0.0) ? 0.0 : s;
		i = (i > 1.0) ? 1.0 : (i < 0.0) ? 0.0 : i;
		return new double[] { h, s, i };
	}
	/**
	 * double HSI(domain: 0.0 ~ 1.0) to RGB(domain: 0.0 ~ 1.0) conversion
	 *
	 * @param h 0.0 ~ 1.0
	 * @param s 0.0 ~ 1.0
	 * @param i 0.0 ~ 1.0
	 * @return double r, g, b
	 */
	public static double[] hsi2rgb(double h, double s, double i) {
		double r = 0.0, g = 0.0, b = 0.0;
		// i = 0 gives black and s = 0 gives gray at level i; when both are zero the second
		// assignment also yields 0.
		if (i == 0.0)
			r = g = b = 0.0;
		if (s == 0.0)
			r = g = b = i;
		if (i != 0.0 && s != 0) {
			// Hue is split into three 120° sectors (red–green, green–blue, blue–red). In each one
			// the smallest component is i(1 - s), one comes from the cosine ratio, and the last is
			// 3i minus the other two so the mean stays i.
			h = h * 360.0;
			if (h <= 120.0) {
				b = i * (1.0 - s);
				// Example: h = 0, s = 1, i = 1/3 gives b = 0, r = 1/3 · (1 + cos 0°/cos 60°) = 1
				// and g = 1 - 1 = 0, i.e. pure red, matching rgb2hsi.
				r = i * (1.0 + s * Math.cos((h * Math.PI) / 180.0) / Math.cos(((60.0 - h) * Math.PI) / 180.0));
				// Only the ratio-based component is clamped here; the third one is not, and
				// colorChannel clamps all three after scaling.
				r = (r > 1.0) ? 1.0 : (r < 0.0) ? 0.0 : r;
				g = 3.0 * i - (r + b);
			} else if (h > 120.0 && h <= 240.0) {
				h = h - 120.0;
				r = i * (1.0 - s);
				g = i * (1.0 + s * Math.cos((h * Math.PI) / 180.0) / Math.cos(((60.0 - h) * Math.PI) / 180.0));
				g = (g > 1.0) ? 1.0 : (g < 0.0) ? 0.0 : g;
				b = 3.0 * i - (g + r);
			} else {
				h = h - 240;
				g = i * (1.0 - s);
				b = i * (1.0 + s * Math.cos((h * Math.PI) / 180.0) / Math.cos(((60.0 - h) * Math.PI) / 180.0));
				b = (b > 1.0) ? 1.0 : (b < 0.0) ? 0.0 : b;
				r = 3.0 * i - (b + g);
			}
		}
		return new double[] { r, g, b };
	}
	/**
	 * int RGB(domain: 0 ~ 255) to YUV(domain: 0 ~ 255) conversion
	 *
	 * @param r 0 ~ 255
	 * @param g 0 ~ 255
	 * @param b 0 ~ 255
	 * @return int Y, U, V
	 */
	public static int[] rgb2yuv(int r, int g, int b) {
		// Note: the most accurate constants are: kr = 0.299, kg=0.587 and kb=0.114
		int y = (int) (0.299 * r + 0.587 * g + 0.114 * b + 0.5);
		// Chroma is offset by 128 so that neutral colours sit mid-range, and +0.5 rounds
		// non-negative values before truncation. White (255, 255, 255) gives (255, 128, 128)
		// because the u and v weights each add up to zero.
		int u = (int) (-0.169 * r - 0.331 * g + 0.5 * b + 128.0 + 0.5);
		int v = (int) (0.5 * r - 0.419 * g - 0.081 * b + 128.0 + 0.5);
		y = (y > 255) ? 255 : (y < 0.0) ? 0 : y;
		u = (u > 255) ? 255 : (u < 0.0) ? 0 : u;
		v = (v > 255) ? 255 : (v < 0.0) ? 0 : v;
		return new int[] { y, u, v };
	}
	/**
	 * int YUV(domain: 0 ~ 255) to RGB(domain: 0 ~ 255) conversion
	 *
	 * @param y 0 ~ 255
	 * @param u 0 ~ 255
	 * @param v 0 ~ 255
	 * @return int r, g, b
	 */
	public static int[] yuv2rgb(int y, int u, int v) {
		// Inverse of rgb2yuv with chroma re-centred by subtracting 128; mid-gray (128, 128, 128)
		// maps back to (128, 128, 128).
		int r = (int) (y + 1.4075 * (v - 128) + 0.5);
		int g = (int) (y - 0.3455 * (u - 128) - 0.7169 * (v - 128) + 0.5);
		int b = (int) (y + 1.7790 * (u - 128));
		// Clamping is needed because arbitrary Y, U, V triples can decode outside 0–255.
		r = (r > 255) ? 255 : (r < 0.0) ? 0 : r;
		g = (g > 255) ? 255 : (g < 0.0) ? 0 : g;
		b = (b > 255) ? 255 : (b < 0.0) ? 0 : b;
		return new int[] { r, g, b };
	}
	/**
	 * BufferedImage Color Channel(angle of color degree[0 ~ 360]) 0.0 is Red, 120.0
	 * is Green, 240.0 is Blue
	 *
	 * @param bi
	 * @param cdeg 0 ~ 360
	 * @return
	 */
	public static BufferedImage colorChannel(BufferedImage bi, double cdeg) {
		// Each pixel keeps its saturation and intensity but takes the hue cdeg/360, so grays (s =
		// 0) come back unchanged.
		bi = convert(bi, BufferedImage.TYPE_INT_BGR);
		int w = bi.getWidth(), h = bi.getHeight();
		int[] oc = new int[3];
		BufferedImage bi2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
		Raster raster = bi.getRaster();
		WritableRaster raster2 = bi2.getRaster();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				oc = raster.getPixel(x, y, oc);
				double[] hsi = rgb2hsi(oc[0] / 255.0, oc[1] / 255.0, oc[2] / 255.0);
				// Example with cdeg 120: pure red has HSI (0, 1, 1/3); setting h to 1/3 makes
				// hsi2rgb return r = 0, g = 1, b = 0, written as (0, 255, 0).
				hsi[0] = cdeg / 360.0;
				double[] rgb = hsi2rgb(hsi[0], hsi[1], hsi[2]);
				// Scale back to 0–255 with +0.5 rounding; the clamps below cover components
				// hsi2rgb leaves out of range.
				int r = (int) (rgb[0] * 255.0 + 0.5);
				int g = (int) (rgb[1] * 255.0 + 0.5);
				int b = (int) (rgb[2] * 255.0 + 0.5);
				r = (r > 255) ? 255 : (r < 0.0) ? 0 : r;
				g = (g > 255) ? 255 : (g < 0.0) ? 0 : g;
				b = (b > 255) ? 255 : (b < 0.0) ? 0 : b;
				raster2.setPixel(x, y, new int[] { r, g, b });
			}
		}
		return bi2;
	}
	/**
	 * if(input > 255) :: n = 255, BufferedImage RGB addition
	 *
	 * @param bi
	 * @param n
	 * @return BufferedImage
	 */
	public static BufferedImage brightness(BufferedImage bi, int n) {
		bi = convert(bi, BufferedImage.TYPE_INT_BGR);
		// n is clamped to 0–255, so this can only brighten; a negative n becomes 0 and leaves the
		// image unchanged.
		n = (n > 255) ? 255 : (n < 0) ? 0 : n;
		int w = bi.getWidth(), h = bi.getHeight();
		Raster raster = bi.getRaster();
		BufferedImage bi2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
		WritableRaster raster2 = bi2.getRaster();
		int[] oc = new int[3], nc = new int[3];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				oc = raster.getPixel(x, y, oc);
				// Example with n = 20: (250, 100, 0) becomes (255, 120, 20) after the clamps.
				nc[0] = oc[0] + n;
				nc[1] = oc[1] + n;
				nc[2] = oc[2] + n;
				nc[0] = (nc[0] > 255) ? 255 : (nc[0] < 0) ? 0 : nc[0];
				nc[1] = (nc[1] > 255) ? 255 : (nc[1] < 0) ? 0 : nc[1];
				nc[2] = (nc[2] > 255) ? 255 : (nc[2] < 0) ? 0 : nc[2];
				raster2.setPixel(x, y, nc);
			}
		}
		return bi2;
	}
	/**
	 * BufferedImage Contrast Control
	 *
	 * @param bi
	 * @param int[-100, 100] n
	 * @return BufferedImage
	 */
	public static BufferedImage contrast(BufferedImage bi, int n) {
		bi = convert(bi, BufferedImage.TYPE_INT_BGR);
		// n is a percentage in -100–100; each channel moves away from 128 for positive n and
		// toward it for negative n.
		n = (n > 100) ? 100 : (n < -100) ? -100 : n;
		int w = bi.getWidth(), h = bi.getHeight();
		Raster raster = bi.getRaster();
		BufferedImage bi2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
		WritableRaster raster2 = bi2.getRaster();
		int[] oc = new int[3], nc = new int[3];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				oc = raster.getPixel(x, y, oc);
				// Example with n = 50: 200 becomes 200 + (int)(72 · 0.5) = 236 and 50 becomes 50 -
				// 39 = 11; with n = -100 every value collapses to 128.
				nc[0] = oc[0] + (int) ((oc[0] - 128.0) * n / 100.0);
				nc[1] = oc[1] + (int) ((oc[1] - 128.0) * n / 100.0);
				nc[2] = oc[2] + (int) ((oc[2] - 128.0) * n / 100.0);
				nc[0] = (nc[0] > 255) ? 255 : (nc[0] < 0) ? 0 : nc[0];
				nc[1] = (nc[1] > 255) ? 255 : (nc[1] < 0) ? 0 : nc[1];
				nc[2] = (nc[2] > 255) ? 255 : (nc[2] < 0) ? 0 : nc[2];
				raster2.setPixel(x, y, nc);
			}
		}
		return bi2;
	}
	/**
	 * BufferedImage Gamma Correction
	 *
	 * @param bi
	 * @param gamma-value[0.0, 1.0]
	 * @return bi2
	 */
	public static BufferedImage gammaCorrection(BufferedImage bi, double gamma) {
		bi = convert(bi, BufferedImage.TYPE_INT_BGR);
		// The exponent is clamped to 0–1, so the curve only lifts darker values. At 0, Math.pow
		// returns 1 even for a 0 base, turning every channel to 255.
		gamma = (gamma > 1.0) ? 1.0 : (gamma < 0) ? 0 : gamma;
		int w = bi.getWidth(), h = bi.getHeight();
		Raster raster = bi.getRaster();
		BufferedImage bi2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
		WritableRaster raster2 = bi2.getRaster();
		int[] oc = new int[3], nc = new int[3];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				oc = raster.getPixel(x, y, oc);
				// Example with gamma 0.5: 64 gives √(64/255) · 255 + 0.5 ≈ 128.25, written as 128.
				nc[0] = (int) (Math.pow((oc[0] / 255.0), gamma) * 255.0 + 0.5);
				nc[1] = (int) (Math.pow((oc[1] / 255.0), gamma) * 255.0 + 0.5);
				nc[2] = (int) (Math.pow((oc[2] / 255.0), gamma) * 255.0 + 0.5);
				nc[0] = (nc[0] > 255) ? 255 : (nc[0] < 0) ? 0 : nc[0];
				nc[1] = (nc[1] > 255) ? 255 : (nc[1] < 0) ? 0 : nc[1];
				nc[2] = (nc[2] > 255) ? 255 : (nc[2] < 0) ? 0 : nc[2];
				raster2.setPixel(x, y, nc);
			}
		}
		return bi2;
	}
	/**
	 * BufferedImage addition
	 *
	 * @param BufferedImage bi1
	 * @param BufferedImage bi2
	 * @return BufferedImage
	 */
	public static BufferedImage add(BufferedImage bi1, BufferedImage bi2) {
		bi1 = convert(bi1, BufferedImage.TYPE_INT_BGR);
		bi2 = convert(bi2, BufferedImage.TYPE_INT_BGR);
		// Output size comes from bi1; bi2 must be at least as large or getPixel throws
		// ArrayIndexOutOfBoundsException, and any extra area of bi2 is ignored. The same holds for
		// the other two-image operations below.
		int w = bi1.getWidth(), h = bi1.getHeight();
		Raster raster1 = bi1.getRaster();
		Raster raster2 = bi2.getRaster();
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
		WritableRaster raster = bi.getRaster();
		int[] oc1 = new int[3], oc2 = new int[3], nc = new int[3];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				oc1 = raster1.getPixel(x, y, oc1);
				oc2 = raster2.getPixel(x, y, oc2);
				// Saturating sum, e.g. 200 + 100 is clamped to 255.
				nc[0] = oc1[0] + oc2[0];
				nc[1] = oc1[1] + oc2[1];
				nc[2] = oc1[2] + oc2[2];
				nc[0] = (nc[0] > 255) ? 255 : (nc[0] < 0) ? 0 : nc[0];
				nc[1] = (nc[1] > 255) ? 255 : (nc[1] < 0) ? 0 : nc[1];
				nc[2] = (nc[2] > 255) ? 255 : (nc[2] < 0) ? 0 : nc[2];
				raster.setPixel(x, y, nc);
			}
		}
		return bi;
	}
	/**
	 * BufferedImage subtraction
	 *
	 * @param BufferedImage bi1
	 * @param BufferedImage bi2
	 * @return BufferedImage
	 */
	public static BufferedImage sub(BufferedImage bi1, BufferedImage bi2) {
		bi1 = convert(bi1, BufferedImage.TYPE_INT_BGR);
		bi2 = convert(bi2, BufferedImage.TYPE_INT_BGR);
		int w = bi1.getWidth(), h = bi1.getHeight();
		Raster raster1 = bi1.getRaster();
		Raster raster2 = bi2.getRaster();
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
		WritableRaster raster = bi.getRaster();
		int[] oc1 = new int[3], oc2 = new int[3], nc = new int[3];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				oc1 = raster1.getPixel(x, y, oc1);
				oc2 = raster2.getPixel(x, y, oc2);
				// Negative results clamp to 0, e.g. 50 - 80 gives 0; the order of the images
				// matters.
				nc[0] = oc1[0] - oc2[0];
				nc[1] = oc1[1] - oc2[1];
				nc[2] = oc1[2] - oc2[2];
				nc[0] = (nc[0] > 255) ? 255 : (nc[0] < 0) ? 0 : nc[0];
				nc[1] = (nc[1] > 255) ? 255 : (nc[1] < 0) ? 0 : nc[1];
				nc[2] = (nc[2] > 255) ? 255 : (nc[2] < 0) ? 0 : nc[2];
				raster.setPixel(x, y, nc);
			}
		}
		return bi;
	}
	/**
	 * BufferedImage Average
	 *
	 * @param BufferedImage bi1
	 * @param BufferedImage bi2
	 * @return BufferedImage
	 */
	public static BufferedImage avg(BufferedImage bi1, BufferedImage bi2) {
		bi1 = convert(bi1, BufferedImage.TYPE_INT_BGR);
		bi2 = convert(bi2, BufferedImage.TYPE_INT_BGR);
		int w = bi1.getWidth(), h = bi1.getHeight();
		Raster raster1 = bi1.getRaster();
		Raster raster2 = bi2.getRaster();
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
		WritableRaster raster = bi.getRaster();
		int[] oc1 = new int[3], oc2 = new int[3], nc = new int[3];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				oc1 = raster1.getPixel(x, y, oc1);
				oc2 = raster2.getPixel(x, y, oc2);
				// The average is truncated, e.g. (3 + 4) / 2.0 = 3.5 becomes 3.
				nc[0] = (int) ((oc1[0] + oc2[0]) / 2.0);
				nc[1] = (int) ((oc1[1] + oc2[1]) / 2.0);
				nc[2] = (int) ((oc1[2] + oc2[2]) / 2.0);
				nc[0] = (nc[0] > 255) ? 255 : (nc[0] < 0) ? 0 : nc[0];
				nc[1] = (nc[1] > 255) ? 255 : (nc[1] < 0) ? 0 : nc[1];
				nc[2] = (nc[2] > 255) ? 255 : (nc[2] < 0) ? 0 : nc[2];
				raster.setPixel(x, y, nc);
			}
		}
		return bi;
	}
	/**
	 * apply Mask color
	 *
	 * @param bi1
	 * @param bi2
	 * @param Mask color
	 * @return
	 */
	public static BufferedImage applyMask(BufferedImage bi1, BufferedImage bi2, Color transparentColor) {
		// When either image is null the other one is returned as is, unconverted and uncopied.
		if (bi1 == null && bi2 == null)
			return null;
		if (bi1 == null)
			return bi2;
		if (bi2 == null)
			return bi1;
		bi1 = convert(bi1, BufferedImage.TYPE_INT_BGR);
		bi2 = convert(bi2, BufferedImage.TYPE_INT_BGR);
		int w = bi1.getWidth(), h = bi1.getHeight();
		Raster raster1 = bi1.getRaster();
		Raster raster2 = bi2.getRaster();
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
		WritableRaster raster = bi.getRaster();
		int[] oc1 = new int[3], oc2 = new int[3], nc = new int[3], tc = new int[3];
		// raster bands of TYPE_INT_BGR are ordered R, G, B
		tc[0] = transparentColor.getRed();
		tc[1] = transparentColor.getGreen();
		tc[2] = transparentColor.getBlue();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				oc1 = raster1.getPixel(x, y, oc1);
				oc2 = raster2.getPixel(x, y, oc2);
				// Where bi2 exactly matches the key colour, bi1 shows through untouched.
				if (oc2[0] == tc[0] && oc2[1] == tc[1] && oc2[2] == tc[2]) {
					nc[0] = oc1[0];
					nc[1] = oc1[1];
					nc[2] = oc1[2];
				} else {
					// Elsewhere the result is weighted 1:4 toward bi2, e.g. bi1 100 and bi2 200
					// give (100 + 800) / 5 = 180.
					nc[0] = (int) ((oc1[0] + oc2[0] * 4) / 5.0);
					nc[1] = (int) ((oc1[1] + oc2[1] * 4) / 5.0);
					nc[2] = (int) ((oc1[2] + oc2[2] * 4) / 5.0);
					nc[0] = (nc[0] > 255) ? 255 : (nc[0] < 0) ? 0 : nc[0];
					nc[1] = (nc[1] > 255) ? 255 : (nc[1] < 0) ? 0 : nc[1];
					nc[2] = (nc[2] > 255) ? 255 : (nc[2] < 0) ? 0 : nc[2];
				}
				raster.setPixel(x, y, nc);
			}
		}
		return bi;
	}
	/**
	 * BufferedImage Differencing
	 *
	 * @param BufferedImage bi1
	 * @param BufferedImage bi2
	 * @return BufferedImage
	 */
	public static BufferedImage dif(BufferedImage bi1, BufferedImage bi2) {
		bi1 = convert(bi1, BufferedImage.TYPE_INT_BGR);
		bi2 = convert(bi2, BufferedImage.TYPE_INT_BGR);
		int w = bi1.getWidth(), h = bi1.getHeight();
		Raster raster1 = bi1.getRaster();
		Raster raster2 = bi2.getRaster();
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
		WritableRaster raster = bi.getRaster();
		int[] oc1 = new int[3], oc2 = new int[3], nc = new int[3];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				oc1 = raster1.getPixel(x, y, oc1);
				oc2 = raster2.getPixel(x, y, oc2);

				nc[0] = oc1[0] - oc2[0];
				nc[1] = oc1[1] - oc2[1];
				nc[2] = oc1[2] - oc2[2];

				// Absolute difference, so the result does not depend on image order, e.g. 50 and
				// 80 both ways give 30.
				nc[0] = (nc[0] >= 0) ? nc[0] : -nc[0];
				nc[1] = (nc[1] >= 0) ? nc[1] : -nc[1];
				nc[2] = (nc[2] >= 0) ? nc[2] : -nc[2];

				nc[0] = (nc[0] > 255) ? 255 : (nc[0] < 0) ? 0 : nc[0];
				nc[1] = (nc[1] > 255) ? 255 : (nc[1] < 0) ? 0 : nc[1];
				nc[2] = (nc[2] > 255) ? 255 : (nc[2] < 0) ? 0 : nc[2];
				raster.setPixel(x, y, nc);
			}
		}
		return bi;
	}
	/**
	 * BufferedImage the Bitwise AND Operation
	 *
	 * @param BufferedImage bi1
	 * @param BufferedImage bi2
	 * @return BufferedImage
	 */
	public static BufferedImage and(BufferedImage bi1, BufferedImage bi2) {
		bi1 = convert(bi1, BufferedImage.TYPE_INT_BGR);
		bi2 = convert(bi2, BufferedImage.TYPE_INT_BGR);
		int w = bi1.getWidth(), h = bi1.getHeight();
		Raster raster1 = bi1.getRaster();
		Raster raster2 = bi2.getRaster();
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
		WritableRaster raster = bi.getRaster();
		int[] oc1 = new int[3], oc2 = new int[3], nc = new int[3];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				oc1 = raster1.getPixel(x, y, oc1);
				oc2 = raster2.getPixel(x, y, oc2);
				// Per-channel bitwise AND, e.g. 240 & 60 = 48; for 8-bit inputs the result stays
				// in range, so the clamps below have no effect.
				nc[0] = oc1[0] & oc2[0];
				nc[1] = oc1[1] & oc2[1];
				nc[2] = oc1[2] & oc2[2];
				nc[0] = (nc[0] > 255) ? 255 : (nc[0] < 0) ? 0 : nc[0];
				nc[1] = (nc[1] > 255) ? 255 : (nc[1] < 0) ? 0 : nc[1];
				nc[2] = (nc[2] > 255) ? 255 : (nc[2] < 0) ? 0 : nc[2];
				raster.setPixel(x, y, nc);
			}
		}
		return bi;
	}
	/**
	 * the Bitwise OR Operation
	 *
	 * @param BufferedImage bi1
	 * @param BufferedImage bi2
	 * @return BufferedImage
	 */
	public static BufferedImage or(BufferedImage bi1, BufferedImage bi2) {
		bi1 = convert(bi1, BufferedImage.TYPE_INT_BGR);
		bi2 = convert(bi2, BufferedImage.TYPE_INT_BGR);
		int w = bi1.getWidth(), h = bi1.getHeight();
		Raster raster1 = bi1.getRaster();
		Raster raster2 = bi2.getRaster();
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
		WritableRaster raster = bi.getRaster();
		int[] oc1 = new int[3], oc2 = new int[3], nc = new int[3];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				oc1 = raster1.getPixel(x, y, oc1);
				oc2 = raster2.getPixel(x, y, oc2);
				// Per-channel bitwise OR, e.g. 240 | 60 = 252.
				nc[0] = oc1[0] | oc2[0];
				nc[1] = oc1[1] | oc2[1];
				nc[2] = oc1[2] | oc2[2];
				nc[0] = (nc[0] > 255) ? 255 : (nc[0] < 0) ? 0 : nc[0];
				nc[1] = (nc[1] > 255) ? 255 : (nc[1] < 0) ? 0 : nc[1];
				nc[2] = (nc[2] > 255) ? 255 : (nc[2] < 0) ? 0 : nc[2];
				raster.setPixel(x, y, nc);
			}
		}
		return bi;
	}
	/**
	 * BufferedImage mean Filter
	 *
	 * (1/9) * |1, 1, 1| |1, 1, 1| |1, 1, 1|
	 *
	 * @param BufferedImage bi
	 * @return BufferedImage
	 */
	public static BufferedImage mean(BufferedImage bi) {
		bi = convert(bi, BufferedImage.TYPE_INT_BGR);
		int w = bi.getWidth(), h = bi.getHeight();
		Raster raster = bi.getRaster();
		// The new image starts zeroed, and because the loops below skip the outer row and column,
		// those border pixels stay black; images narrower or shorter than 3 pixels come out
		// entirely black.
		BufferedImage bi2 = new BufferedImage(w, h, bi.TYPE_INT_BGR);
		WritableRaster raster2 = bi2.getRaster();
		// Nine reusable buffers, one for each position in the 3×3 window, in row-major order.
		int[][] oc = new int[9][];
		for (int i = 0; i < 9; i++)
			oc[i] = new int[3];
		int[] nc = new int[3];
		for (int y = 1; y < h - 1; y++) {
			for (int x = 1; x < w - 1; x++) {
				// get mask
				oc[0] = raster.getPixel(x - 1, y - 1, oc[0]);
				oc[1] = raster.getPixel(x, y - 1, oc[1]);
				oc[2] = raster.getPixel(x + 1, y - 1, oc[2]);
				oc[3] = raster.getPixel(x - 1, y, oc[3]);
				oc[4] = raster.getPixel(x, y, oc[4]);
				oc[5] = raster.getPixel(x + 1, y, oc[5]);
				oc[6] = raster.getPixel(x - 1, y + 1, oc[6]);
				oc[7] = raster.getPixel(x, y + 1, oc[7]);
				oc[8] = raster.getPixel(x + 1, y + 1, oc[8]);

				nc[0] = 0;
				nc[1] = 0;
				nc[2] = 0;
				for (int i = 0; i < 9; i++) {
					nc[0] += oc[i][0];
				}
				for (int i = 0; i < 9; i++) {
					nc[1] += oc[i][1];
				}
				for (int i = 0; i < 9; i++) {
					nc[2] += oc[i][2];
				}
				// The sum of nine samples is divided and rounded, e.g. 1000 gives 111.1 + 0.5,
				// written as 111.
				nc[0] = (int) (nc[0] / 9.0 + 0.5);
				nc[1] = (int) (nc[1] / 9.0 + 0.5);
				nc[2] = (int) (nc[2] / 9.0 + 0.5);
				nc[0] = (nc[0] > 255) ? 255 : (nc[0] < 0) ? 0 : nc[0];
				nc[1] = (nc[1] > 255) ? 255 : (nc[1] < 0) ? 0 : nc[1];
				nc[2] = (nc[2] > 255) ? 255 : (nc[2] < 0) ? 0 : nc[2];
				raster2.setPixel(x, y, nc);
			}
		}
		return bi2;
	}
	/**
	 * BufferedImage median Filter
	 *
	 * |1, 1, 1| |1, 1, 1| |1, 1, 1|
	 *
	 * @param BufferedImage bi
	 * @return BufferedImage
	 */
	public static BufferedImage median(BufferedImage bi) {
		bi = convert(bi, BufferedImage.TYPE_INT_BGR);
		int w = bi.getWidth(), h = bi.getHeight();
		Raster raster = bi.getRaster();
		// As in mean, the one-pixel border of the output stays black.
		BufferedImage bi2 = new BufferedImage(w, h, bi.TYPE_INT_BGR);
		WritableRaster raster2 = bi2.getRaster();
		int[][] oc = new int[9][];
		for (int i = 0; i < 9; i++)
			oc[i] = new int[3];
		int[] nc = new int[3];
		for (int y = 1; y < h - 1; y++) {
			for (int x = 1; x < w - 1; x++) {
				// get mask
				oc[0] = raster.getPixel(x - 1, y - 1, oc[0]);
				oc[1] = raster.getPixel(x, y - 1, oc[1]);
				oc[2] = raster.getPixel(x + 1, y - 1, oc[2]);
				oc[3] = raster.getPixel(x - 1, y, oc[3]);
				oc[4] = raster.getPixel(x, y, oc[4]);
				oc[5] = raster.getPixel(x + 1, y, oc[5]);
				oc[6] = raster.getPixel(x - 1, y + 1, oc[6]);
				oc[7] = raster.getPixel(x, y + 1, oc[7]);
				oc[8] = raster.getPixel(x + 1, y + 1, oc[8]);

				// Each channel is sorted on its own, so the output colour may not match any single
				// neighbour.
				int[] r = new int[9], g = new int[9], b = new int[9];
				for (int i = 0; i < 9; i++) {
					r[i] = oc[i][0];
					g[i] = oc[i][1];
					b[i] = oc[i][2];
				}
				medianSort(r, 9);
				medianSort(g, 9);
				medianSort(b, 9);
				// Index 4 of nine sorted values is the median.
				nc[0] = r[4];
				nc[1] = g[4];
				nc[2] = b[4];
				nc[0] = (nc[0] > 255) ? 255 : (nc[0] < 0) ? 0 : nc[0];
				nc[1] = (nc[1] > 255) ? 255 : (nc[1] < 0) ? 0 : nc[1];
				nc[2] = (nc[2] > 255) ? 255 : (nc[2] < 0) ? 0 : nc[2];
				raster2.setPixel(x, y, nc);
			}
		}
		return bi2;
	}
	/**
	 * insertion sort of the first n elements, ascending
	 */
	public static void medianSort(int[] d, int n) {
		// Sorts d[0..n-1] in place and is stable; n of 0 or 1 does nothing, and n larger than
		// d.length throws ArrayIndexOutOfBoundsException. Example: {3, 1, 2} with n = 3 becomes
		// {1, 2, 3}.
		int j, i, tmp = 0;
		for (i = 1; i < n; i++) {
			tmp = d[i];
			for (j = i - 1; j > -1 && d[j] > tmp; j--) {
				d[j + 1] = d[j];
			}
			d[j + 1] = tmp;
		}
	}
	/**
	 * add noise to each pixel
	 *
	 * @param BufferedImage bi
	 * @return BufferedImage
	 */
	public static BufferedImage noise(BufferedImage bi) {
		bi = convert(bi, BufferedImage.TYPE_INT_BGR);
		// Salt-and-pepper noise: with amount 0.02, about 1% of pixels turn black, 1% white, and
		// the rest are copied.
		double amount = 0.02; // noise(%)=0.01 ~ 0.05;
		int w = bi.getWidth(), h = bi.getHeight();
		Raster raster = bi.getRaster();
		BufferedImage bi2 = new BufferedImage(w, h, bi.TYPE_INT_BGR);
		WritableRaster raster2 = bi2.getRaster();
		int[] oc = new int[3], nc = new int[3];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				oc = raster.getPixel(x, y, oc);
				// Math.random is drawn per pixel, so two calls on the same image give different
				// results.
				double r = Math.random();
				if (r < amount / 2.0) {
					nc[0] = 0;
					nc[1] = 0;
					nc[2] = 0;
				} else if (r >= amount / 2.0 && r < amount) {
					nc[0] = 255;
					nc[1] = 255;
					nc[2] = 255;
				} else {
					nc[0] = oc[0];
					nc[1] = oc[1];
					nc[2] = oc[2];
				}
				nc[0] = (nc[0] > 255) ? 255 : (nc[0] < 0) ? 0 : nc[0];
				nc[1] = (nc[1] > 255) ? 255 : (nc[1] < 0) ? 0 : nc[1];
				nc[2] = (nc[2] > 255) ? 255 : (nc[2] < 0) ? 0 : nc[2];
				raster2.setPixel(x, y, nc);
			}
		}
		return bi2;
	}
	/**
	 * BufferedImage Sharpen Image
	 *
	 * |0, -1, 0| |-1, 4 + hb, -1| |0, -1, 0|
	 *
	 * @param BufferedImage bi
	 * @return BufferedImage
	 */
	public static BufferedImage sharpen(BufferedImage bi) {
		bi = convert(bi, BufferedImage.TYPE_INT_BGR);
		// The centre weight is 4 + hb against four neighbours at -1, so a flat area of value v
		// becomes hb · v; with hb 1.5, 100 becomes 150.
		double hb = 1.5; // hb={ 1.0 ~ 5.0};
		int w = bi.getWidth(), h = bi.getHeight();
		Raster raster = bi.getRaster();
		BufferedImage bi2 = new BufferedImage(w, h, bi.TYPE_INT_BGR);
		WritableRaster raster2 = bi2.getRaster();
		// Five buffers for the cross-shaped neighbourhood: above, left, centre, right, below. The
		// output border stays black as in mean.
		int[][] oc = new int[5][];
		for (int i = 0; i < 5; i++)
			oc[i] = new int[3];
		int[] nc = new int[3];
		for (int y = 1; y < h - 1; y++) {
			for (int x = 1; x < w - 1; x++) {
				// get mask
				oc[0] = raster.getPixel(x, y - 1, oc[0]);
				oc[1] = raster.getPixel(x - 1, y, oc[1]);
				oc[2] = raster.getPixel(x, y, oc[2]);
				oc[3] = raster.getPixel(x + 1, y, oc[3]);
				oc[4] = raster.getPixel(x, y + 1, oc[4]);

				// (4 + hb).f(x,y) - f(x -1,y) - f(x,y -1) - f(x+1,y) - f(x,y+1)
				nc[0] = (int) ((4.0 + hb) * oc[2][0]) - oc[0][0] - oc[1][0] - oc[3][0] - oc[4][0];
				nc[1] = (int) ((4.0 + hb) * oc[2][1]) - oc[0][1] - oc[1][1] - oc[3][1] - oc[4][1];
				nc[2] = (int) ((4.0 + hb) * oc[2][2]) - oc[0][2] - oc[1][2] - oc[3][2] - oc[4][2];
				nc[0] = (nc[0] > 255) ? 255 : (nc[0] < 0.0) ? 0 : nc[0];
				nc[1] = (nc[1] > 255) ? 255 : (nc[1] < 0.0) ? 0 : nc[1];
				nc[2] = (nc[2] > 255) ? 255 : (nc[2] < 0.0) ? 0 : nc[2];
				raster2.setPixel(x, y, nc);
			}
		}
		return bi2;
	}
	/**
	 * BufferedImage GaussianBlur(X,Y) use 1/(2*PI*sigma^2)*e^(-(x^2+y^2)/2sigma^2)
	 *
	 * @param bi
	 * @param sigma: control smoothness
	 * @return BufferedImage
	 */
	public static BufferedImage gaussianblur(BufferedImage bi, double sigma) {
		// h(x) = 1/(sqrt(2*PI)*sigma) * e^(-(x^2/2*sigma^2));
		bi = convert(bi, BufferedImage.TYPE_INT_BGR);
		int w = bi.getWidth(), h = bi.getHeight();
		// Kernel length is about 8σ + 1 with a minimum of 3, forced odd so there is a centre tap:
		// σ = 1 gives 9, σ = 0.875 gives 8, bumped to 9.
		int dim = (int) Math.max(3, (sigma * 8 + 1));
		int dim2;
		// kernel size must be odd
		if ((dim % 2) == 0)
			dim = dim + 1;
		// dim2 is the half-width, so the taps cover offsets -dim2 to +dim2.
		dim2 = dim / 2;
		double[] mask = new double[dim];
		for (int i = 0; i < dim; i++) {
			int x = i - dim2;
			// One-dimensional Gaussian weights; the constant factor cancels later because each sum
			// is divided by the total of the weights actually used.
			mask[i] = Math.exp(-(x * x) / (2 * sigma * sigma)) / (Math.sqrt(2 * Math.PI) * sigma);
		}
		// Holds the vertical pass as doubles so fractions carry into the horizontal pass without a
		// second rounding.
		double[][][] buf = new double[h][][];
		for (int j = 0; j < h; j++) {
			buf[j] = new double[w][];
			for (int i = 0; i < w; i++) {
				buf[j][i] = new double[3];
				for (int k = 0; k < 3; k++)
					buf[j][i][k] = 0;
			}
		}
		Raster raster = bi.getRaster();
		BufferedImage bi2 = new BufferedImage(w, h, bi.TYPE_INT_BGR);
		WritableRaster raster2 = bi2.getRaster();
		int[] oc = new int[3];
		double sum1 = 0;
		double[] sum2 = new double[3];
		// First pass: blur each column vertically.
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				sum1 = 0.0;
				for (int n = 0; n < 3; n++)
					sum2[n] = 0.0;
				for (int n = 0; n < dim; n++) {
					int j = n - dim2 + y;
					// Taps outside the image are skipped and sum1 collects only the weights used,
					// so edges are renormalised rather than darkened; at y = 0 with dim 9 only 5
					// taps count.
					if (j >= 0 && j < h) {
						oc = raster.getPixel(x, j, oc);
						sum1 = sum1 + mask[n];
						sum2[0] = sum2[0] + mask[n] * oc[0];
						sum2[1] = sum2[1] + mask[n] * oc[1];
						sum2[2] = sum2[2] + mask[n] * oc[2];
					}
				}
				for (int z = 0; z < 3; z++)
					buf[y][x][z] = sum2[z] / sum1;

			}
		}
		// Second pass: blur the buffered rows horizontally, giving the separable 2D blur.
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				sum1 = 0.0;
				for (int n = 0; n < 3; n++)
					sum2[n] = 0.0;
				for (int n = 0; n < dim; n++) {
					int i = (n - dim2) + x;
					if (i >= 0 && i < w) {
						sum1 += mask[n];
						sum2[0] += (mask[n] * buf[y][i][0]);
						sum2[1] += (mask[n] * buf[y][i][1]);
						sum2[2] += (mask[n] * buf[y][i][2]);
					}
				}
				// The final values are truncated, not rounded.
				int r = (int) (sum2[0] / sum1);
				int g = (int) (sum2[1] / sum1);
				int b = (int) (sum2[2] / sum1);
				r = (r > 255) ? 255 : (r < 0) ? 0 : r;
				g = (g > 255) ? 255 : (g < 0) ? 0 : g;
				b = (b > 255) ? 255 : (b < 0) ? 0 : b;
				raster2.setPixel(x, y, new int[] { r, g, b });
			}
		}
		return bi2;
	}
	/**
	 * resize BufferedImage (Bilinear Interpolation) TYPE_BYTE_GRAY
	 *
	 * @param bi1    input BufferedImage
	 * @param rw     resize width
	 * @param rh     resize height
	 * @return BufferedImage
	 */
	public static BufferedImage resizeBilinear_g(BufferedImage bi1, int rw, int rh) {
		// No type conversion happens, so the output keeps the input's type and any number of
		// bands; a TYPE_CUSTOM input makes the constructor throw.
		int w = bi1.getWidth(), h = bi1.getHeight();
		Raster raster1 = bi1.getRaster();
		int numChn = raster1.getNumBands();
		BufferedImage bi2 = new BufferedImage(rw, rh, bi1.getType());
		WritableRaster raster2 = bi2.getRaster();
		// x, y are coordinates in the resized image
		// rx, ry are coordinates in the original image
		// p is ratio
		for (int y = 0; y < rh; ++y) {
			// Maps the output row back to a source row; only rows are interpolated, while columns
			// use the lower neighbour x1 without blending.
			double ry = (h * (double) y) / rh;
			int y1 = (int) ry;
			int y2 = y1 + 1;
			// On the last source row there is no row below, so both samples come from row y1.
			y2 = (y2 == h) ? y1 : y2;
			// Example: h = 4 and rh = 8 give ry = 1.5 for y = 3, so rows 1 and 2 are blended with
			// weight 0.5.
			double p = ry - y1;
			for (int x = 0; x < rw; ++x) {
				double rx = (w * (double) x) / rw;
				int x1 = (int) rx;
				for (int chn = 0; chn < numChn; chn++) {
					// C(x, y) = (1-p)(1-q)C(x1, y1) + p(1-q)C(x2, y1) + (1-p)qC(x1, y2) + pqC(x2, y2);
					int c11 = raster1.getSample(x1, y1, chn);
					int c12 = raster1.getSample(x1, y2, chn);
					int c = (int) (((1.0 - p) * c11) + (p * c12));
					// For 8-bit input the blend stays in 0–255, so the mask leaves it unchanged.
					raster2.setSample(x, y, chn, c & 0xFF);
				}
			}
		}
		return bi2;
	}
	/**
	 * resize BufferedImage (Bilinear Interpolation) TYPE_BYTE_GRAY x->w-1-x ( Horizontal Flip + Resize )
	 *
	 * @param bi1    input BufferedImage
	 * @param rw     resize width
	 * @param rh     resize height
	 * @return BufferedImage
	 */
	public static BufferedImage resizeBilinear_g_x2yz(BufferedImage bi1, int rw, int rh) {
		// Interpolates along x only, with rows picked by truncation, and reads columns mirrored as
		// w - 1 - x, so the output is flipped left-right.
		int w = bi1.getWidth(), h = bi1.getHeight();
		Raster raster1 = bi1.getRaster();
		int numChn = raster1.getNumBands();
		BufferedImage bi2 = new BufferedImage(rw, rh, bi1.getType());
		WritableRaster raster2 = bi2.getRaster();
		// x, y are coordinates in the resized image
		// rx, ry are coordinates in the original image
		// p is ratio
		for (int y = 0; y < rh; ++y) {
			double ry = (h * (double) y) / rh;
			int y1 = (int) ry;
			for (int x = 0; x < rw; ++x) {
				double rx = (w * (double) x) / rw;
				int x1 = (int) rx;
				int x2 = x1 + 1;
				// Past the last source column both samples come from the same column.
				x2 = (x2 == w) ? x1 : x2;
				double p = rx - x1;
				for (int chn = 0; chn < numChn; chn++) {
					// C(x, y) = (1-p)(1-q)C(x1, y1) + p(1-q)C(x2, y1) + (1-p)qC(x1, y2) + pqC(x2, y2);
					int c11 = raster1.getSample(w - 1 - x1, y1, chn);
					int c21 = raster1.getSample(w - 1 - x2, y1, chn);
					int c = (int) ((1.0 - p) * c11 + p * c21);
					raster2.setSample(x, y, chn, c & 0xFF);
				}
			}
		}
		return bi2;
	}
	/**
	 * resize BufferedImage
	 *
	 * @param img  original BufferedImage
	 * @param newW new Image width
	 * @param newH new Image height
	 * @return BufferedImage
	 */
	public static BufferedImage resize(BufferedImage img, int newW, int newH) {
		// TYPE_CUSTOM cannot be passed to the BufferedImage constructor, so TYPE_INT_ARGB is used
		// instead.
		BufferedImage scaledImage = new BufferedImage(newW, newH,
				img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : img.getType());
		// Each axis is scaled on its own, so the aspect ratio is not kept: 200×100 to 100×100 uses
		// factors 0.5 and 1.0.
		double wScale = ((double) newW) / img.getWidth();
		double hScale = ((double) newH) / img.getHeight();
		AffineTransform at = AffineTransform.getScaleInstance(wScale, hScale);
		AffineTransformOp ato = new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);
		ato.filter(img, scaledImage);
		return scaledImage;
	}
	/**
	 * resize BufferedImage Bicubic Interpolation algorithm
	 *
	 * @param img  original BufferedImage
	 * @param newW new Image width
	 * @param newH new Image height
	 * @return BufferedImage
	 */
	public static BufferedImage resize_Bicubic(BufferedImage img, int newW, int newH) {
		int nType = img.getType();
		if (nType == 0) // TYPE_CUSTOM(0) Image Type needs to be converted.
			img = convert(img, BufferedImage.TYPE_3BYTE_BGR);
		// The output takes the (possibly converted) input type; converting TYPE_CUSTOM to
		// TYPE_3BYTE_BGR drops any alpha.
		BufferedImage scaledImage = new BufferedImage(newW, newH, img.getType());
		double wScale = ((double) newW) / img.getWidth();
		double hScale = ((double) newH) / img.getHeight();
		AffineTransform at = AffineTransform.getScaleInstance(wScale, hScale);
		AffineTransformOp ato = new AffineTransformOp(at, AffineTransformOp.TYPE_BICUBIC);
		ato.filter(img, scaledImage);
		return scaledImage;
	}
	/**
	 * Rotate BufferedImage rotate a image 90 degrees clockwise
	 *
	 * @param img BufferedImage
	 * @return rotatedImage BufferedImage
	 */
	public static BufferedImage rotate_90cw(BufferedImage img) {
		// Width and height swap; the input type must not be TYPE_CUSTOM, which the constructor
		// rejects.
		BufferedImage rotatedImage = new BufferedImage(img.getHeight(), img.getWidth(), img.getType());
		AffineTransform transform = new AffineTransform();
		// Rotation about the source centre followed by an offset that moves the result onto the
		// swapped canvas. For 400×200 the offset is 100, and the source top-left corner maps to
		// (200, 0), the new top-right corner.
		transform.rotate(Math.PI / 2, img.getWidth() / 2.0, img.getHeight() / 2.0);
		double offset = (img.getWidth() - img.getHeight()) / 2.0;
		transform.translate(offset, offset);
		AffineTransformOp ato = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		ato.filter(img, rotatedImage);
		return rotatedImage;
	}
	/**
	 * Flip BufferedImage flip a image horizontally
	 *
	 * @param img BufferedImage
	 * @return BufferedImage
	 */
	public static BufferedImage flip_hor(BufferedImage img) {
		BufferedImage flippedImage = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		// Scale then translate maps x to w - x, so x = 0 lands on the right edge; the type must
		// not be TYPE_CUSTOM.
		AffineTransform transform = AffineTransform.getScaleInstance(-1, 1);
		transform.translate(-img.getWidth(), 0);
		AffineTransformOp ato = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		ato.filter(img, flippedImage);
		return flippedImage;
	}
	/**
	 * Flip BufferedImage flip a image vertically
	 *
	 * @param img: BufferedImage
	 * @return BufferedImage
	 */
	public static BufferedImage flip_ver(BufferedImage img) {
		BufferedImage flippedImage = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		// Maps y to h - y, flipping top and bottom.
		AffineTransform transform = AffineTransform.getScaleInstance(1, -1);
		transform.translate(0, -img.getHeight());
		AffineTransformOp ato = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		ato.filter(img, flippedImage);
		return flippedImage;
	}
	/**
	 * Rotate BufferedImage rotate a image 90 degrees counter-clockwise
	 *
	 * @param img: BufferedImage
	 * @return BufferedImage
	 */
	public static BufferedImage rotate_90ccw(BufferedImage img) {
		BufferedImage rotatedImage = new BufferedImage(img.getHeight(), img.getWidth(), img.getType());
		AffineTransform transform = new AffineTransform();
		// Mirror of rotate_90cw with the offset sign reversed; for 400×200 the source top-left
		// corner maps to (0, 400), the new bottom-left corner.
		transform.rotate(-Math.PI / 2, img.getWidth() / 2.0, img.getHeight() / 2.0);
		double offset = (img.getHeight() - img.getWidth()) / 2.0;
		transform.translate(offset, offset);
		AffineTransformOp ato = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		ato.filter(img, rotatedImage);
		return rotatedImage;
	}
	/**
	 * Rotate BufferedImage rotate a image 180 degrees
	 *
	 * @param img: BufferedImage
	 * @return BufferedImage
	 */
	public static BufferedImage rotate_180(BufferedImage img) {
		BufferedImage rotatedImage = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
		AffineTransform transform = new AffineTransform();
		// A 180° turn about the centre maps (x, y) to (w - x, h - y), so the canvas size is
		// unchanged.
		transform.rotate(Math.PI, img.getWidth() / 2.0, img.getHeight() / 2.0);
		AffineTransformOp ato = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		ato.filter(img, rotatedImage);
		return rotatedImage;
	}
	/**
	 * save BufferedImage to File
	 *
	 * @param bi
	 * @param formatName
	 * @param fileName
	 * @return false when no file was written
	 */
	public static boolean saveImgFile(BufferedImage bi, String formatName, String fileName) {
		// A relative fileName resolves against the process working directory.
		File outputfile = new File(fileName);
		try {
			// ImageIO.write returns false when no writer exists for formatName; exceptions such as
			// IO errors are logged and also reported as false.
			return ImageIO.write(bi, formatName, outputfile);
		} catch (Exception e) {
			log.trace("saveImgFile failed : ", e);
			return false;
		}
	}
	/**
	 * make mask image (transparentcolorX+maskcolorO)/2
	 *
	 * @param image
	 * @param transparentcolor
	 * @param maskcolor
	 * @return
	 */
	public static BufferedImage makeMask(BufferedImage bi, //
			final Color transparentcolor, final Color maskcolor) {
		if (bi == null)
			return null;
		// An anonymous RGBImageFilter recolours each pixel as the image is produced.
		ImageFilter filter = new RGBImageFilter() {
			// the color we are looking for... Alpha bits are set to opaque
			public int markerRGB;
			int mr, mg, mb;
			{
				// OR-ing in 0xFF000000 forces the alpha to opaque on both sides, so the comparison
				// looks only at RGB.
				markerRGB = transparentcolor.getRGB() | 0xFF000000;
				mr = (maskcolor.getRGB() & 0x00FF0000) >> 16;
				mg = (maskcolor.getRGB() & 0x0000FF00) >> 8;
				mb = (maskcolor.getRGB() & 0x000000FF);
			}

			@Override
			public final int filterRGB(int x, int y, int rgb) {
				// Pixels matching the key colour keep their RGB but get alpha 0; all others are
				// averaged with the mask colour and keep their alpha.
				if ((rgb | 0xFF000000) == markerRGB) {
					// Mark the alpha bits as zero - transparent
					return 0x00FFFFFF & rgb;
				} else {
					int r = (rgb & 0x00FF0000) >> 16;
					int g = (rgb & 0x0000FF00) >> 8;
					int b = (rgb & 0x000000FF);
					// Example: pixel (200, 100, 0) with mask (0, 0, 255) becomes (100, 50, 127).
					r = (r + mr) / 2;
					g = (g + mg) / 2;
					b = (b + mb) / 2;
					return (rgb & 0xFF000000) | (r << 16) | (g << 8) | b;
				}
			}
		};
		ImageProducer ip = new FilteredImageSource(bi.getSource(), filter);
		// The filtered producer becomes a Toolkit image, which convert(Image) then draws into a
		// TYPE_INT_RGB BufferedImage.
		return convert(Toolkit.getDefaultToolkit().createImage(ip));
	}
	/**
	 * BufferedImage to String
	 *
	 * @param bi
	 * @return String data
	 */
	public static String bi2str(BufferedImage bi) {
		// A null image gives an empty string rather than null.
		if (bi == null) {
			log.trace("ImgProc.bi2str : bi is null.");
			return "";
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		String data = null;
		try {
			// Encodes as PNG, then Base64 with the standard alphabet and padding; str2bi reverses
			// both steps.
			ImageIO.write(bi, "png", os);
			os.flush();
			data = Base64.getEncoder().encodeToString(os.toByteArray());
			return data;
		} catch (IOException ioe) {
			// IOException is wrapped so callers need no checked exception handling.
			throw new UncheckedIOException(ioe);
		}
	}
	/**
	 * String to BufferedImage
	 *
	 * @param String data(base64)
	 * @return BufferedImage
	 */
	public static BufferedImage str2bi(String data) {
		// Null or blank input returns null instead of throwing.
		if (data == null || data.isBlank()) {
			log.trace("ImgProc.str2bi : string data is null.");
			return null;
		}
		BufferedImage biDecoded = null;
		// The standard Base64 decoder throws IllegalArgumentException on characters outside its
		// alphabet.
		byte[] decodeBytes = Base64.getDecoder().decode(data);
		if (decodeBytes.length > 0) {
			ByteArrayInputStream is = new ByteArrayInputStream(decodeBytes);
			try {
				// ImageIO.read returns null when no reader recognises the bytes, so a null result
				// does not always mean empty input.
				biDecoded = ImageIO.read(is);
				return biDecoded;
			} catch (IOException ioe) {
				throw new UncheckedIOException(ioe);
			}
		}
		return biDecoded;
	}
	/**
	 * BufferedImage Bright Pixels Count
	 *
	 * @param bi
	 * @return
	 */
	public static int count(BufferedImage bi) {
		// Counts pixels that are not pure black: the OR of the channels is zero only when all
		// three are zero, so (0, 0, 1) still counts.
		bi = convert(bi, BufferedImage.TYPE_INT_BGR);
		int count = 0;
		int w = bi.getWidth(), h = bi.getHeight();
		Raster raster = bi.getRaster();
		int[] oc = new int[3];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				oc = raster.getPixel(x, y, oc);
				if ((oc[0] | oc[1] | oc[2]) != 0)
					count++;
			}
		}
		return count;
	}
}
