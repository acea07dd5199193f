/*
 * Reads printed text through OCR_Selvas batch calls to a ReportServer run with tesseract on a free
 * port. Two images are sent under apiversion 0, which expects plain strings, and under apiversion
 * 1, which expects each string in brackets. After the server stops, the same call must return an
 * empty list rather than throw. The Config singleton keeps the last apiversion set for anything
 * that reads it later.
 */
package test;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

import elbelor.cmn.Config;
import elbelor.mod.OCR_Selvas;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import reportserver.ReportServer;

/** C2: batch OCR on the AI/OCR server stand-in (tesseract), legacy and v1 API */
class OcrSelvasTest {

	/**
	 * Black 36-point sans-serif text on a white 360x80 image, baseline at y 55 and starting at x
	 * 10.
	 */
	static BufferedImage printed(String text) {
		BufferedImage bi = new BufferedImage(360, 80, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 36));
		g.drawString(text, 10, 55);
		g.dispose();
		return bi;
	}

	@Test
	void readsPrintedText() throws Exception {
		ReportServer srv = new ReportServer("tesseract").start(0, -1);
		try {
			List<BufferedImage> images = List.of(printed("AB1234"), printed("PID 20241117"));
			Config.getInstance().setString("bus/ocr/apiversion", "0");
			Assertions.assertEquals(List.of("AB1234", "PID 20241117"), OCR_Selvas.getStrByBatchedSelvyOcr("reader1", images, srv.httpUrl()));
			Config.getInstance().setString("bus/ocr/apiversion", "1");
			Assertions.assertEquals(List.of("[AB1234]", "[PID 20241117]"), OCR_Selvas.getStrByBatchedSelvyOcr("reader1", images, srv.httpUrl()));
			// the server stopped: no text
			srv.stop();
			Config.getInstance().setString("bus/ocr/apiversion", "0");
			Assertions.assertEquals(List.of(), OCR_Selvas.getStrByBatchedSelvyOcr("reader1", images, srv.httpUrl()));
		} finally {
			// Runs even if an assertion fails, so the server is stopped in every case, and a
			// second time after the stop in the try.
			srv.stop();
		}
	}
}
