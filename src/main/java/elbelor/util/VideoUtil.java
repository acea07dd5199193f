/*
 * Bridges Java images and OpenCV video: DICOM frames become BGR Mats written by VideoWriter, and
 * video files and cameras are read through VideoCapture into BufferedImages, with captures and
 * writers released after use. The native OpenCV library is loaded when the class is first used, so
 * a missing library fails there.
 */
package elbelor.util;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.videoio.VideoCapture;
import org.opencv.videoio.VideoWriter;
import org.opencv.videoio.Videoio;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.etc.ProgressListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 동영상 (OpenCV) : DICOM frame으로 동영상 만들기, 동영상 frame 읽기, 카메라 capture
 */
public class VideoUtil {
	protected static Logger log = LoggerFactory.getLogger(VideoUtil.class);

	static {
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	/**
	 * frame들로 동영상 파일을 만든다 (.mpg : MPEG-4 video in MPEG program stream, 그 외 : MJPG)
	 */
	public boolean getCVVideoFromFrames(List<DicomImage> listFrames, double fps, String path) {
		if (listFrames == null || listFrames.isEmpty()) return false;
		BufferedImage first = listFrames.get(0).getBi();
		// The first frame's size sets the size of the whole video.
		int fourcc = path.toLowerCase().endsWith(".mpg") ? VideoWriter.fourcc('m', 'p', '4', 'v') : VideoWriter.fourcc('M', 'J', 'P', 'G');
		// A non-positive fps falls back to 30; the last argument asks for colour frames, matching
		// the three-channel Mats from bi2mat.
		VideoWriter writer = new VideoWriter(path, fourcc, fps > 0 ? fps : 30, new Size(first.getWidth(), first.getHeight()), true);
		if (!writer.isOpened()) {
			log.trace(new StringBuilder("getCVVideoFromFrames : can not open writer ").append(path).toString());
			return false;
		}
		for (DicomImage di : listFrames) {
			writer.write(bi2mat(di.getBi()));
		}
		// release finishes the file; success is then judged only by a non-empty file on disk.
		writer.release();
		return new File(path).length() > 0;
	}

	/**
	 * 동영상 정보 : 크기, frame 수, fps, codec
	 */
	public String getMediaInfo(String path) {
		VideoCapture cap = new VideoCapture(path);
		try {
			if (!cap.isOpened()) return new StringBuilder("can not open ").append(path).toString();
			int fourcc = (int) cap.get(Videoio.CAP_PROP_FOURCC);
			StringBuilder codec = new StringBuilder();
			// The codec code packs four characters with the first in the lowest byte, so the loop
			// reads them low to high.
			for (int i = 0; i < 4; i++) codec.append((char) ((fourcc >> (8 * i)) & 0xFF));
			StringBuilder sb = new StringBuilder(path)
					.append(" : ").append((int) cap.get(Videoio.CAP_PROP_FRAME_WIDTH)).append("x").append((int) cap.get(Videoio.CAP_PROP_FRAME_HEIGHT));
			// Counting with grab reads through the whole file, so this is slow on long videos.
			int frames = 0;	// 컨테이너의 frame 수는 추정값이라 직접 센다
			while (cap.grab()) frames++;
			return sb.append(", frames=").append(frames)
					.append(", fps=").append(cap.get(Videoio.CAP_PROP_FPS))
					.append(", codec=").append(codec.toString().trim()).toString();
		} finally {
			cap.release();
		}
	}

	/**
	 * 동영상 가운데 frame 하나
	 */
	public List<BufferedImage> getCVCenterFrame(String path, ProgressListener listener) {
		List<BufferedImage> frames = getCVVideoFrames(path, null, listener);
		List<BufferedImage> center = new ArrayList<>();
		// Decodes every frame and picks index size/2: 5 frames give index 2, and 4 frames also
		// give index 2.
		if (!frames.isEmpty()) center.add(frames.get(frames.size() / 2));
		return center;
	}

	/**
	 * 동영상의 모든 frame
	 */
	public List<BufferedImage> getCVVideoFrames(String path, Enums.MGViewPosition mgViewPosition, ProgressListener listener) {
		List<BufferedImage> frames = new ArrayList<>();
		VideoCapture cap = new VideoCapture(path);
		if (!cap.isOpened()) {
			log.trace(new StringBuilder("getCVVideoFrames : can not open ").append(path).toString());
			return frames;
		}
		log.trace("getCVVideoFrames : {} {}", path, mgViewPosition);
		// Progress is 100 × frames read / count; when the container gives no count, 0 or less, the
		// listener gets no progress calls. A false return from run stops reading, yet succeeded
		// still receives the frames read so far.
		double count = cap.get(Videoio.CAP_PROP_FRAME_COUNT);
		if (listener != null) listener.beg();
		Mat mat = new Mat();
		while (cap.read(mat)) {
			frames.add(mat2bi(mat));
			if (listener != null && count > 0 && !listener.run(100.0 * frames.size() / count)) {
				listener.cancelled();
				break;
			}
		}
		cap.release();
		if (listener != null) listener.succeeded(frames);
		return frames;
	}

	/**
	 * 카메라 (장치 번호 또는 장치 이름/경로) 에서 한 장 capture. 실패하면 null
	 */
	public BufferedImage captureCamera(String device, ProgressListener listener) {
		// An all-digit string opens a device by index, anything else by name or path.
		VideoCapture cap = device.matches("\\d+") ? new VideoCapture(Integer.parseInt(device)) : new VideoCapture(device);
		try {
			Mat mat = new Mat();
			if (!cap.isOpened() || !cap.read(mat)) {
				if (listener != null) listener.failed(new StringBuilder("can not capture from ").append(device).toString());
				return null;
			}
			BufferedImage bi = mat2bi(mat);
			if (listener != null) listener.succeeded(bi);
			return bi;
		} finally {
			cap.release();
		}
	}

	/**
	 * 연결된 카메라 장치 (OpenCV가 번호로 여는 것: 0, 1, ... 처음 열리지 않는 번호까지)
	 */
	public List<String> getCameraDevices() {
		List<String> devices = new ArrayList<>();
		// Stops at the first index that does not open, so a gap in numbering hides later devices.
		for (int i = 0; ; i++) {
			VideoCapture cap = new VideoCapture(i);
			boolean opened = cap.isOpened();
			cap.release();
			if (!opened) return devices;
			devices.add(String.valueOf(i));
		}
	}

	/**
	 * rect 가운데에 글자를 쓴다 ("\n"으로 줄바꿈)
	 */
	public static void drawCenteredString(Graphics g, String text, Rectangle rect, Font font) {
		g.setFont(font);
		FontMetrics metrics = g.getFontMetrics(font);
		String[] lines = text.split("\n");
		// The block of lines is centred vertically and the ascent moves to the first baseline:
		// rect y 0, height 100, line height 20, ascent 15 and two lines give baselines 45 and 65.
		int y = rect.y + (rect.height - metrics.getHeight() * lines.length) / 2 + metrics.getAscent();
		for (String line : lines) {
			g.drawString(line, rect.x + (rect.width - metrics.stringWidth(line)) / 2, y);
			y += metrics.getHeight();
		}
	}

	private static Mat bi2mat(BufferedImage bi) {
		// Drawing into TYPE_3BYTE_BGR yields bytes in B, G, R order per pixel, the layout of an
		// OpenCV CV_8UC3 Mat, whatever the source image type.
		BufferedImage bgr = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
		bgr.getGraphics().drawImage(bi, 0, 0, null);
		Mat mat = new Mat(bi.getHeight(), bi.getWidth(), CvType.CV_8UC3);
		mat.put(0, 0, ((DataBufferByte) bgr.getRaster().getDataBuffer()).getData());
		return mat;
	}

	private static BufferedImage mat2bi(Mat mat) {
		// One-channel Mats become grey images and the others three-byte BGR, whose byte order
		// matches OpenCV's, so mat.get fills the buffer directly.
		BufferedImage bi = new BufferedImage(mat.cols(), mat.rows(), mat.channels() == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR);
		mat.get(0, 0, ((DataBufferByte) bi.getRaster().getDataBuffer()).getData());
		return bi;
	}
}
