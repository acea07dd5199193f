/*
 * Runs end-to-end tests of the updater. Each test starts the update server script from
 * stubs/update-server as a child process, publishes two releases to it, and launches the program
 * in another child JVM whose main class is Driver. App sends one text command per line on that
 * JVM's stdin and waits for the matching "> " reply, which a reader thread queues while it also
 * records every output line. On Linux the check_exe step throws, so Driver catches it and moves
 * the state on itself. The server process, its port and the trust store path are per-test fields
 * set in startServer and ended in stopServer.
 */
package drarovex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * M3-M6: the updater against the update server stand-in (stubs/update-server), each run of the program a child JVM
 * (it ends with Runtime.exit) driven through its window by {@link Driver}. check_exe (user32) fails on Linux; the
 * jobs go on from the state that follows it, as doState does.
 */
class ModernizerUpdaterTest {

	/**
	 * The basedir property points at the project root; without it the root is taken as two levels
	 * above the working directory, and the scripts under stubs are resolved from it.
	 */
	static final Path BASE = Paths.get(System.getProperty("basedir", "../..")).toAbsolutePath();
	/**
	 * Both child JVMs run with the same java binary as the test JVM.
	 */
	static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	/**
	 * The second timestamp is the later one, so 1.1.0 is the newest release and is listed first in
	 * the program's release list.
	 */
	static final String V1 = "20240101120000", V2 = "20240301093000";

	@TempDir
	Path tmp;
	/**
	 * trust is passed to the server script as its third argument and to the program as
	 * javax.net.ssl.trustStore, so the program can connect to the server over HTTPS on localhost.
	 */
	Path root, trust;
	Process server;
	/**
	 * port stays 0 until the server's log line has been parsed; JUnit's default per-method
	 * instances give each test a fresh value.
	 */
	int port;

	@BeforeEach
	void startServer() throws Exception {
		root = Files.createDirectories(tmp.resolve("server"));
		trust = tmp.resolve("trust.jks");
		Path log = tmp.resolve("server.log");
		// Port argument "0" lets the server choose a free port; its combined output goes to
		// server.log, which the loop below reads.
		server = new ProcessBuilder(JAVA, BASE.resolve("stubs/update-server/UpdateServer.java").toString(), root.toString(), "0", trust.toString())
				.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		Pattern p = Pattern.compile("serving https://localhost:(\\d+)/");
		// Polls up to 300 times at 100 ms, about 30 s, re-reading the whole log each time; the log
		// may not exist yet on the first passes.
		for (int i = 0; i < 300 && port == 0; i++) {
			Thread.sleep(100);
			Matcher m = p.matcher(Files.exists(log) ? Files.readString(log) : "");
			if (m.find())
				port = Integer.parseInt(m.group(1));
		}
		assertTrue(port > 0, "update server stand-in did not start");
		// Both releases hold the same two files with different contents; installed() writes the
		// 1.0.0 contents, so a fresh folder starts one release behind.
		publish("1.0.0", V1, "mview.dll", "viewer 1.0.0", "lib/plugin.dat", "plugin 1");
		publish("1.1.0", V2, "mview.dll", "viewer 1.1.0 - newer", "lib/plugin.dat", "plugin 2");
	}

	@AfterEach
	void stopServer() throws Exception {
		// m3 and m6 also call this mid-test, so it can run a second time on a process that has
		// already ended.
		server.destroy();
		server.waitFor(10, TimeUnit.SECONDS);
	}

	/** a release made of name/content pairs, published with the stand-in's PublishRelease (update4j's builder) */
	void publish(String version, String date, String... files) throws Exception {
		Path dir = tmp.resolve("files-" + version);
		write(dir, files);
		// PublishRelease runs on the test classpath and receives the server root, the release
		// files, the version, the base URL with the live port and the release timestamp; a
		// non-zero exit fails the test.
		Process p = new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path"), BASE.resolve("stubs/update-server/PublishRelease.java").toString(),
				root.toString(), dir.toString(), version, "https://localhost:" + port, date).inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	static void write(Path dir, String... files) throws Exception {
		// files alternates relative name and content: ("mview.dll", "x", "lib/plugin.dat", "y")
		// writes two files, creating lib first; an odd-length array throws on its last name.
		for (int i = 0; i < files.length; i += 2) {
			Path f = dir.resolve(files[i]);
			Files.createDirectories(f.getParent());
			Files.writeString(f, files[i + 1]);
		}
	}

	/** a working folder with release 1.0.0 installed */
	Path installed(String name) throws Exception {
		Path dir = Files.createDirectories(tmp.resolve(name));
		write(dir, "mview.dll", "viewer 1.0.0", "lib/plugin.dat", "plugin 1");
		return dir;
	}

	/** the program builds its paths the Windows way: <folder>\name, on Linux a file of that name beside the folder */
	static Path winPath(Path dir, String name) {
		// Example: dir /tmp/t/run with name needupdate.flag gives /tmp/t/run\needupdate.flag, one
		// file beside run whose name contains a backslash.
		return dir.resolveSibling(dir.getFileName() + "\\" + name);
	}

	@Test
	void m3CheckForUpdate() throws Exception {
		Path dir = installed("run");
		try (App app = new App(dir)) {
			// An available update creates needupdate.flag; once the folder matches the newest
			// release, the flag is removed.
			assertEquals("You need to update this software.", app.send("await UpdateAvailable"));
			assertTrue(Files.exists(winPath(dir, "needupdate.flag")));
			assertEquals("2024-03-01 09:30 - v 1.1.0; 2024-01-01 12:00 - v 1.0.0", app.send("previous"));

			// Rewriting the folder with the 1.1.0 contents means the next check finds nothing
			// newer.
			write(dir, "mview.dll", "viewer 1.1.0 - newer", "lib/plugin.dat", "plugin 2");
			app.send("refresh");
			assertEquals("The software is the latest version.", app.send("await NoNeedUpdate"));
			assertFalse(Files.exists(winPath(dir, "needupdate.flag")));

			// With the server gone, the refresh must end in FailedCheckUpdate.
			stopServer();
			app.send("refresh");
			assertEquals("Could not connect to update server", app.send("await FailedCheckUpdate"));
		}
	}

	@Test
	void m4UpdateStaysOpenUnchecked() throws Exception {
		Path dir = installed("run");
		try (App app = new App(dir)) {
			app.send("await UpdateAvailable");
			app.send("uncheck");
			// The Update click reaches check_exe and throws; Driver then moves the state on to
			// what follows DoDownload.
			assertTrue(app.send("update").startsWith("check_exe failed"));
			assertEquals("Update complete", app.send("await UpdateComplete"));
			// While downloading, the progress label names each file, and every label change is
			// echoed as a "msg:" line.
			assertTrue(app.lines.stream().anyMatch(l -> l.startsWith("msg: mview.dll (")), app.lines.toString());
			assertEquals("viewer 1.1.0 - newer", Files.readString(dir.resolve("mview.dll")));
			assertEquals("plugin 2", Files.readString(dir.resolve("lib/plugin.dat")));
			// With "run after update" unticked, the program must still be running a second after
			// the update completes.
			Thread.sleep(1000);
			assertTrue(app.proc.isAlive());
		}
	}

	@Test
	void m5RestoreThenRunMview() throws Exception {
		Path dir = installed("run");
		write(dir, "mview.dll", "viewer 1.1.0 - newer", "lib/plugin.dat", "plugin 2");
		// The program opens mview.exe by its Windows-style path, which on Linux is this copied
		// script beside the folder; the test later expects mview-started.log to end with the
		// Check_Update argument.
		Path mview = winPath(dir, "mview.exe");
		Files.copy(BASE.resolve("stubs/mview/mview.sh"), mview);
		mview.toFile().setExecutable(true);
		try (App app = new App(dir)) {
			assertEquals("The software is the latest version.", app.send("await NoNeedUpdate"));
			app.send("restore");
			// Restore with no row selected only shows this dialog and changes nothing.
			assertEquals("Select the version you want to restore first", app.send("dialog"));
			// Row 1 is release 1.0.0, because rows run newest first.
			assertTrue(app.send("restore 1").startsWith("check_exe failed"));
			app.send("await DoUpdate");	// the selected version's check found it differs; check_exe failed again
			// Driver applies the state following DoDownload, where the program would go after its
			// own check_exe.
			app.send("state DoDownload");
			assertTrue(app.exits(), "updater did not close after the update");
			assertEquals(0, app.proc.exitValue());
		}
		// After the program exits, the folder holds release 1.0.0's files again.
		assertEquals("viewer 1.0.0", Files.readString(dir.resolve("mview.dll")));
		assertEquals("plugin 1", Files.readString(dir.resolve("lib/plugin.dat")));
		assertTrue(Files.readString(dir.resolve("mview-started.log")).trim().endsWith(" Check_Update"));
	}

	@Test
	void m6CheckUpdateMode() throws Exception {
		Path dir = installed("run");
		// With the Check_Update argument the program checks, writes or removes the flag, and exits
		// without showing its window.
		try (App app = new App(dir, "Check_Update")) {
			assertTrue(app.exits());
			assertTrue(Files.exists(winPath(dir, "needupdate.flag")));
			assertFalse(app.lines.contains("window showing true"));
		}
		// A second run that cannot reach the server must leave no flag file behind.
		stopServer();
		try (App app = new App(dir, "Check_Update")) {
			assertTrue(app.exits());
			assertFalse(Files.exists(winPath(dir, "needupdate.flag")));
		}
	}

	/** the program in a child JVM, working in dir, pointed at the stand-in */
	class App implements AutoCloseable {
		final Process proc;
		final PrintWriter in;
		/**
		 * Holds only the "> " replies, with the prefix removed; send takes them in the order the
		 * commands were written.
		 */
		final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
		/**
		 * Holds every output line, including "msg:" and "window showing" lines; a copy-on-write
		 * list lets the test read it while the reader thread appends.
		 */
		final List<String> lines = new CopyOnWriteArrayList<>();
		final Thread reader;

		App(Path dir, String... args) throws Exception {
			String cp = System.getProperty("java.class.path");
			// The JavaFX jars are picked out of the classpath by name and also placed on the
			// module path, because the child loads JavaFX as modules through --add-modules.
			String fx = Arrays.stream(cp.split(File.pathSeparator)).filter(s -> s.contains("javafx")).collect(Collectors.joining(File.pathSeparator));
			// The child's temp directory lives under the test's tmp folder, and
			// modernizer.update.host sends the program to the local server's port.
			List<String> cmd = new ArrayList<>(List.of(JAVA, "-Djava.io.tmpdir=" + Files.createDirectories(tmp.resolve("jtmp")),
					"-Djavax.net.ssl.trustStore=" + trust, "-Dmodernizer.update.host=localhost:" + port,
					"--module-path", fx, "--add-modules", "javafx.controls,javafx.fxml,javafx.swing", "-cp", cp, Driver.class.getName()));
			cmd.addAll(List.of(args));
			// The working directory is the installed folder, so the program's relative file paths
			// resolve there; stderr goes to app-err.log.
			proc = new ProcessBuilder(cmd).directory(dir.toFile()).redirectError(tmp.resolve("app-err.log").toFile()).start();
			in = new PrintWriter(proc.getOutputStream(), true);
			// The reader ends at end of stream when the child exits and ignores any read error; as
			// a daemon thread it cannot keep the test JVM alive.
			reader = new Thread(() -> {
				try (BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
					for (String l; (l = r.readLine()) != null;) {
						lines.add(l);
						if (l.startsWith("> "))
							replies.add(l.substring(2));
					}
				} catch (Exception e) {
				}
			});
			reader.setDaemon(true);
			reader.start();
		}

		/** the program ended by itself (its output read to the end) */
		boolean exits() throws Exception {
			// Returns false if the child is still running after 60 s; the join then waits up to 5
			// s for the reader to drain the last output into lines.
			boolean b = proc.waitFor(60, TimeUnit.SECONDS);
			reader.join(5000);
			return b;
		}

		String send(String command) throws Exception {
			in.println(command);
			// drive prints one reply for each line it reads, so replies arrive in command order;
			// no reply within 90 s fails the test with the command named.
			String r = replies.poll(90, TimeUnit.SECONDS);
			assertTrue(r != null, "no answer to " + command);
			return r;
		}

		@Override
		public void close() throws Exception {
			proc.destroy();
			// Waits up to 10 s for the child to end; a child still running after that is not
			// reported.
			proc.waitFor(10, TimeUnit.SECONDS);
		}
	}

	/**
	 * Child JVM: starts ModernizerApp with the given arguments, then does what a user does in its window, one
	 * command a line from stdin, answering with a line "> ...". Prints "msg: " for each progress message.
	 */
	public static class Driver extends ModernizerApp {
		/**
		 * Written on the FX thread in start and read from the driving thread; volatile makes the
		 * assignment visible across the two.
		 */
		static volatile ModernizerApp app;

		public static void main(String[] args) {
			// The driving thread starts first because launch blocks until the application exits;
			// until the window is up, the first command waits inside controller().
			Thread t = new Thread(Driver::drive);
			t.setDaemon(true);
			t.start();
			Application.launch(Driver.class, args);
		}

		@Override
		public void start(Stage stg) throws Exception {
			app = this;
			// Echoes each change in the window's visibility so m6 can check that the window never
			// appeared.
			stg.showingProperty().addListener((o, a, b) -> System.out.println("window showing " + b));
			super.start(stg);
		}

		static void drive() {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				ModernizerController c = null;
				for (String line; (line = in.readLine()) != null;) {
					if (c == null)
						c = controller();
					// "restore 1" splits into command "restore" and argument "1"; a bare command
					// gets an empty argument.
					String[] cmd = line.split(" ", 2);
					String reply;
					try {
						reply = run(c, cmd[0], cmd.length > 1 ? cmd[1] : "");
					} catch (Throwable e) {
						reply = "error " + e;
					}
					System.out.println("> " + reply);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		static ModernizerController controller() throws Exception {
			// Reads ModernizerApp's private modernizerCtr field by reflection. The loop waits,
			// with no limit of its own, until start has run, the field is set and its stage is
			// showing; send's 90 s poll limits it from the test side.
			java.lang.reflect.Field f = ModernizerApp.class.getDeclaredField("modernizerCtr");
			f.setAccessible(true);
			while (app == null || f.get(app) == null || !((ModernizerController) f.get(app)).getStage().isShowing())
				Thread.sleep(50);
			ModernizerController c = (ModernizerController) f.get(app);
			fx(() -> {
				((Label) c.getScene().lookup("#lbUpdateProgressMsg")).textProperty().addListener((o, a, b) -> System.out.println("msg: " + b));
				return null;
			});
			return c;
		}

		static String run(ModernizerController c, String cmd, String arg) throws Exception {
			Parent root = c.getScene().getRoot();
			switch (cmd) {
				case "await": { // the state, then the label the user reads
					State s = State.valueOf(arg);
					// Waits up to 600 × 100 ms = 60 s for the state.
					for (int i = 0; i < 600 && c.state.get() != s; i++)
						Thread.sleep(100);
					Thread.sleep(200);	// the state's listener puts the label change on the FX thread after the state is set
					// An empty task queued on the FX thread completes only after every task queued
					// before it, including the label update.
					fx(() -> null);
					// If the state was never reached, the reply "still X" puts the actual state
					// into the failed assertion.
					return fx(() -> c.state.get() == s ? ((Label) root.lookup("#lbUpdateAvailable")).getText() : "still " + c.state.get());
				}
				case "refresh":
					return fx(() -> { ((Button) root.lookup("#btnCheckUpdate")).fire(); return "ok"; });
				case "uncheck":
					return fx(() -> { ((ButtonBase) root.lookup("#ckRunAfterUpdate")).fire(); return "ok"; });
				case "previous": {
					// The scene root is a TabPane, and index 1 is the tab holding the release
					// list.
					fx(() -> { ((TabPane) root).getSelectionModel().select(1); return null; });
					String shown = "";
					// lookupAll also returns empty or reused virtual cells, so only visible cells
					// with text count. A TreeMap keyed by cell index puts them in row order and
					// keeps the first text for a repeated index. The result is retried up to 50
					// times at 100 ms.
					for (int i = 0; i < 50 && shown.isEmpty(); i++) { // the cells come with the next layout pass
						Thread.sleep(100);
						shown = fx(() -> root.lookupAll(".list-cell").stream().map(n -> (ListCell<?>) n)
								.filter(l -> l.isVisible() && l.getText() != null && !l.getText().isBlank())
								.collect(Collectors.toMap(ListCell::getIndex, ListCell::getText, (a, b) -> a, TreeMap::new)).values().stream().collect(Collectors.joining("; ")));
					}
					return shown;
				}
				case "update": // Update button; after check_exe, on to the state that follows it
					return fx(() -> {
						String r = fire(((Button) root.lookup("#btnUpdate")));
						// Read and set inside the same FX task, so no state change can come
						// between the click and the advance.
						c.state.set(c.state.get().nextState(State.DoDownload));
						return r;
					});
				case "restore": // Previous tab: choose a release (by its row) or none, Restore
					return fx(() -> {
						((TabPane) root).getSelectionModel().select(1);
						@SuppressWarnings("unchecked")
						ListView<String> lv = (ListView<String>) root.lookup("#lvPrevious");
						if (!arg.isEmpty())
							lv.getSelectionModel().select(Integer.parseInt(arg));
						// The Restore button is found by its text; get() throws if no button
						// matches, and drive turns that into an "error" reply.
						Node restore = root.lookupAll(".button").stream().filter(n -> "Restore".equals(((Button) n).getText())).findFirst().get();
						String r = fire((Button) restore);
						// With no row selected the program stops at its dialog, so the state is
						// left alone.
						if (!arg.isEmpty()) { // what onRestoreVersion does after check_exe
							((TabPane) root).getSelectionModel().select(0);
							c.state.set(c.state.get().nextState(State.CheckUpdate));
						}
						return r;
					});
				case "dialog":
					// Gives the dialog time to open; the reply joins the content text of every
					// showing DialogPane window, and is empty if there is none.
					Thread.sleep(300);
					return fx(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
							.map(w -> ((DialogPane) w.getScene().getRoot()).getContentText()).collect(Collectors.joining("; ")));
				case "state": // as doState does
					return fx(() -> { c.state.set(c.state.get().nextState(State.valueOf(arg))); return c.state.get().toString(); });
				default:
					return "unknown " + cmd;
			}
		}

		/**
		 * Called inside fx, so the button's handlers run on the FX thread; catching Throwable also
		 * covers errors from loading native libraries.
		 */
		static String fire(ButtonBase b) {
			try {
				b.fire();
				return "ok";
			} catch (Throwable e) { // check_exe: user32 through JNA, Windows only
				return "check_exe failed: " + e;
			}
		}

		static <T> T fx(Callable<T> task) throws Exception {
			// The FutureTask lets the calling thread wait for the result from the FX thread, with
			// task exceptions surfacing as ExecutionException. Calling fx from the FX thread
			// itself would wait on its own queue until the 30 s timeout.
			FutureTask<T> f = new FutureTask<>(task);
			Platform.runLater(f);
			return f.get(30, TimeUnit.SECONDS);
		}
	}
}
