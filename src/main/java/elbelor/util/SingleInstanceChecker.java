package elbelor.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 한 프로그램이 한 번만 실행되도록 한다.
 * 첫 실행은 lock 파일을 잡고, 다음 실행은 signal 파일을 만들어 첫 실행에 알린 뒤 false를 받는다.
 * 이름은 실행한 main class (또는 jar) 마다 다르다.
 */
public enum SingleInstanceChecker {
	INSTANCE;

	protected static Logger log = LoggerFactory.getLogger(SingleInstanceChecker.class);

	private static final long POLL_MS = 200;

	private FileLock lock = null;

	/**
	 * @param onOtherInstanceLaunched 다른 실행이 시도되면 첫 실행에서 불린다
	 * @param bOnAwtThread true이면 AWT event thread에서 부른다
	 * @return 첫 실행이면 true
	 */
	public synchronized boolean isOnlyInstance(Runnable onOtherInstanceLaunched, boolean bOnAwtThread) {
		// Once this process holds the lock, later calls return true without starting another
		// watcher.
		if (lock != null) return true;

		// The name is the main class or jar from sun.java.command, with other characters turned
		// into _. It is "app" when the property is absent.
		String name = System.getProperty("sun.java.command", "app").split(" ")[0].replaceAll("[^A-Za-z0-9._-]", "_");
		File dir = new File(System.getProperty("java.io.tmpdir"));
		File lockFile = new File(dir, name + ".single.lock");
		File signalFile = new File(dir, name + ".single.signal");

		try {
			// The file and channel stay open for the whole run, so the lock lasts as long as the
			// process.
			lock = new RandomAccessFile(lockFile, "rw").getChannel().tryLock();
		} catch (Exception e) {
			log.trace("isOnlyInstance : lock failed", e);
			lock = null;
		}

		if (lock == null) {
			try {
				// createNewFile does nothing if the signal already exists, so launches between two
				// polls notify once.
				signalFile.createNewFile();
			} catch (Exception e) {
				log.trace("isOnlyInstance : signal failed", e);
			}
			return false;
		}

		// A signal left from before this run is removed so that it does not fire the callback.
		signalFile.delete();
		Thread watcher = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(POLL_MS);
				} catch (InterruptedException e) {
					return;
				}
				// The check runs every 200 ms, and the callback runs only when this process
				// deleted the file.
				if (signalFile.exists() && signalFile.delete() && onOtherInstanceLaunched != null) {
					if (bOnAwtThread) SwingUtilities.invokeLater(onOtherInstanceLaunched);
					else onOtherInstanceLaunched.run();
				}
			}
		}, "SingleInstanceChecker");
		// A daemon thread, so the watcher does not keep the JVM alive.
		watcher.setDaemon(true);
		watcher.start();
		return true;
	}
}
