package drarovex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import elbelor.cmn.Config;

import org.junit.jupiter.api.Test;

class ModernizerAppTest {

	/** M1: the window opens at the stored position with its two tabs; closing it stores the new position. */
	@Test
	@SuppressWarnings("removal")
	void windowRestoresAndSavesItsPosition() throws Exception {
		// The first two fields are the window's x and y, checked below; the third and fourth must
		// come back unchanged after the close.
		Config.getInstance().setString("modernizer/geometry/position", "210.0,150.0,800.0,280.0,,,,Showing,,End");
		// Application.launch blocks until the program ends, so it gets its own thread.
		new Thread(() -> Application.launch(ModernizerApp.class)).start();
		Stage stg = null;
		// Polls up to 200 times at 100 ms, about 20 s, for the titled window; the window list is
		// read on the FX thread.
		for (int i = 0; i < 200 && stg == null; i++) {
			Thread.sleep(100);
			stg = CompletableFuture.supplyAsync(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing()
					&& "mView modernizer".equals(((Stage) w).getTitle())).map(w -> (Stage) w).findFirst().orElse(null), Platform::runLater).get();
		}
		final Stage stage = stg;
		assertEquals(List.of("Update", "Previous"), fx(() -> ((TabPane) stage.getScene().getRoot()).getTabs().stream().map(t -> t.getText()).collect(Collectors.toList())));
		assertEquals(210.0, fx(() -> stage.getX()));
		assertEquals(150.0, fx(() -> stage.getY()));

		// the program ends itself when closed: keep this JVM
		System.setSecurityManager(new SecurityManager() {
			// Everything else is allowed, so only System.exit is refused.
			@Override public void checkPermission(Permission perm) {}
			// The close handler stores the position before it exits; this exception stops the exit
			// and is swallowed where the close event is fired.
			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		fx(() -> { stage.setX(330); stage.setY(240); return null; });
		fx(() -> { try { stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)); } catch (SecurityException e) {} return null; });
		// Removed again so later tests and the JVM can exit normally.
		System.setSecurityManager(null);
		assertTrue(Config.getInstance().getString("modernizer/geometry/position").startsWith("330.0,240.0,800.0,280.0,"));
	}

	/**
	 * Runs the supplier on the FX thread and waits at most 10 s for its result.
	 */
	private static <T> T fx(java.util.function.Supplier<T> s) throws Exception {
		return CompletableFuture.supplyAsync(s, Platform::runLater).get(10, TimeUnit.SECONDS);
	}

	/** M2: a second start ends by itself, and the first copy hears of it. */
	@Test
	void secondStartEndsAndCallsTheFirst() throws Exception {
		// Working folder and java.io.tmpdir for both copies, so they share one temp folder that no
		// other run uses.
		File dir = Files.createTempDirectory("modernizer").toFile();
		Process first = start(dir);
		BufferedReader err = new BufferedReader(new InputStreamReader(first.getErrorStream()));
		CountDownLatch heard = new CountDownLatch(1);
		// Drains stderr on a daemon thread and releases the latch once the first copy logs that it
		// was deiconified.
		Thread reader = new Thread(() -> err.lines().filter(l -> l.contains("Deiconified because other instance tried to start.")).findFirst().ifPresent(l -> heard.countDown()));
		reader.setDaemon(true);
		reader.start();
		BufferedReader out = new BufferedReader(new InputStreamReader(first.getInputStream()));
		// Waits for the first copy's window before the second starts; if its output ends without
		// the line, the assertion fails.
		assertTrue(out.lines().anyMatch(l -> l.contains("setStagePosition")), "first copy started");
		// Keeps draining stdout so the first copy never blocks on a full pipe.
		new Thread(() -> out.lines().count()).start();
		try {
			Process second = start(dir);
			// Reads the second copy's stdout until it closes.
			second.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
			assertTrue(second.waitFor(60, TimeUnit.SECONDS), "second copy ended");
			assertTrue(heard.await(10, TimeUnit.SECONDS));
			assertTrue(first.isAlive());
		} finally {
			first.destroyForcibly();
		}
	}

	private static Process start(File dir) throws Exception {
		String[] cp = System.getProperty("java.class.path").split(File.pathSeparator);
		// JavaFX jars are picked by their name-version-platform file names and go on the module
		// path.
		String fxPath = Stream.of(cp).filter(p -> new File(p).getName().matches("javafx-.*-\\d+\\.\\d+\\.\\d+-.+\\.jar")).collect(Collectors.joining(File.pathSeparator));
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "--module-path", fxPath,
				"--add-modules", "javafx.controls,javafx.fxml,javafx.swing", "-Djava.io.tmpdir=" + dir, "-cp", String.join(File.pathSeparator, cp), "drarovex.ModernizerApp"));
		return new ProcessBuilder(cmd).directory(dir).start();
	}
}
