package test;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntBinaryOperator;

import javafx.application.Platform;

import elbelor.cmn.DicomImage;
import elbelor.dcm.DcmDataSet;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;

/** Synthetic images and DICOM data sets for the viewer tests, and running code on the JavaFX thread. */
class Synth {

	/** a data set as the viewer reads it from a file: tag, value, tag, value... put in dcm4che Attributes and retrieved */
	static DcmDataSet dataSet(Object... tagsAndValues) {
		Attributes attrs = new Attributes();
		for (int i = 0; i < tagsAndValues.length; i += 2) {
			int tag = (Integer) tagsAndValues[i];
			// The VR comes from the dictionary by tag, so every tag given must be a string VR;
			// setString throws otherwise.
			attrs.setString(tag, ElementDictionary.vrOf(tag), (String) tagsAndValues[i + 1]);
		}
		return DcmDataSet.retrieveDataSet(attrs, null);
	}

	/** 8-bit gray image whose pixel (x, y) is f(x, y) */
	static BufferedImage gray(int w, int h, IntBinaryOperator f) {
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				bi.getRaster().setSample(x, y, 0, f.applyAsInt(x, y));
		return bi;
	}

	static DicomImage dicomImage(BufferedImage bi, DcmDataSet ds) {
		return new DicomImage(bi, ds, null);
	}

	static void startFx() throws InterruptedException {
		CountDownLatch started = new CountDownLatch(1);
		try {
			// startup throws IllegalStateException when the toolkit is already running from an
			// earlier test in this JVM. The latch is then released directly.
			Platform.startup(started::countDown);
		} catch (IllegalStateException alreadyStarted) {
			started.countDown();
		}
		started.await();
		// Without this, closing the last Stage would shut the platform down, and later runLater
		// calls would never run.
		Platform.setImplicitExit(false);
	}

	static <T> T fx(Callable<T> c) throws Exception {
		CompletableFuture<T> f = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				f.complete(c.call());
			} catch (Throwable t) {
				f.completeExceptionally(t);
			}
		});
		// Waits at most 20 s instead of hanging. A failure inside the callable comes out wrapped
		// in an ExecutionException.
		return f.get(20, TimeUnit.SECONDS);
	}

	/** lets the JavaFX thread run what is queued (runLater redraws) */
	static void settle() throws Exception {
		fx(() -> null);
		// The second round trip runs after anything the first one queued.
		fx(() -> null);
	}
}
