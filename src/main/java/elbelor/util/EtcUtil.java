/*
 * Static helpers: lenient number parsing with defaults, clamping, file and resource handling,
 * deletion of old files, and hardware serial lookups that run OS commands through runCmd and
 * return "" instead of throwing.
 */
package elbelor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EtcUtil {
	public static Logger log = LoggerFactory.getLogger(EtcUtil.class);

	/**
	 * 알림창의 owner : 지금 focus를 가진, 보이는 창 (없으면 null)
	 */
	public static Window getOwner() {
		// Returns the first showing, focused window in Window.getWindows order; null when no
		// window of the application has focus.
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && w.isFocused()) return w;
		}
		return null;
	}

	/**
	 * 실패하면 Double.NaN
	 */
	public static double safeCastDbl(String str) {
		return safeCastDbl(str, Double.NaN);
	}

	public static double safeCastDbl(String str, double def) {
		if (str == null) return def;
		try {
			return Double.parseDouble(str.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static double safeCastDbl(String str, int def) {
		return safeCastDbl(str, (double) def);
	}

	/**
	 * 실패하면 0
	 */
	public static int safeCastInt(String str) {
		if (str == null) return 0;
		try {
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			// Falls back to double parsing and truncates toward zero: "3.7" gives 3, "-3.7" gives
			// -3; values past the int range saturate, so "1e20" gives Integer.MAX_VALUE.
			double d = safeCastDbl(str);
			return Double.isNaN(d) ? 0 : (int) d;
		}
	}

	public static boolean doubleEqual(double a, double b, double epsilon) {
		return Math.abs(a - b) <= epsilon;
	}

	/**
	 * low <= v <= high 로 제한
	 */
	public static double doubleBound(double low, double v, double high) {
		// When low > high the result is low.
		return Math.max(low, Math.min(v, high));
	}

	public static LocalDate date2localdate(Date date) {
		return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

	public static boolean isFileExist(String path) {
		return path != null && new File(path).isFile();
	}

	/**
	 * classpath의 resource를 임시 파일로 꺼낸다 (파일 이름이 필요한 library용)
	 */
	public static File getResourceAsFile(String resourcePath) throws Exception {
		// A leading slash makes getResourceAsStream resolve from the classpath root instead of
		// this class's package.
		String path = resourcePath.startsWith("/") ? resourcePath : "/" + resourcePath;
		try (InputStream in = EtcUtil.class.getResourceAsStream(path)) {
			if (in == null) throw new java.io.FileNotFoundException(path);
			String name = new File(path).getName();
			// The resource's file name is kept as the suffix, so its extension survives; the file
			// is deleted when the JVM exits.
			File tmp = File.createTempFile("res_", "_" + name);
			tmp.deleteOnExit();
			Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return tmp;
		}
	}

	public static void removeOldLog(String dir, int days) {
		removeOldDateFiles(dir, days);
	}

	/**
	 * dir 안에서 days 일보다 오래된 파일 삭제
	 */
	public static void removeOldDateFiles(String dir, int days) {
		File[] files = new File(dir).listFiles(File::isFile);
		if (files == null) return;
		// 24L forces long arithmetic: 30 days is 2,592,000,000 ms, past the int range. With days
		// of 0, every file last modified before now is deleted.
		long limit = System.currentTimeMillis() - days * 24L * 3600L * 1000L;
		for (File f : files) {
			if (f.lastModified() < limit && !f.delete()) {
				log.trace(new StringBuilder("removeOldDateFiles : can not delete ").append(f).toString());
			}
		}
	}

	private static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().contains("win");
	}

	private static String runCmd(String... cmd) {
		StringBuilder sb = new StringBuilder();
		try {
			// Standard error is merged into the output, which is read to its end before waitFor so
			// the process cannot stall on a full pipe; on failure the text read so far is
			// returned.
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				String line;
				while ((line = br.readLine()) != null) sb.append(line).append('\n');
			}
			p.waitFor();
		} catch (Exception e) {
			log.trace(new StringBuilder("runCmd failed : ").append(String.join(" ", cmd)).toString(), e);
		}
		return sb.toString();
	}

	/**
	 * mainboard serial number. 얻지 못하면 ""
	 */
	public static String getMotherboardSN() {
		if (isWindows()) {
			// The command prints a header line, then the value; the last line is taken, and a lone
			// header gives "".
			String[] lines = runCmd("wmic", "baseboard", "get", "serialnumber").trim().split("\\s*\\n\\s*");
			return lines.length > 1 ? lines[lines.length - 1].trim() : "";
		}
		try {
			return Files.readString(Paths.get("/sys/class/dmi/id/board_serial")).trim();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * drive(volume) serial number. 얻지 못하면 ""
	 */
	public static String getSerialNumber(String drive) {
		if (isWindows()) {
			// Takes the last space-separated word of the vol output; on other systems the drive is
			// ignored and the root filesystem UUID is returned.
			String out = runCmd("cmd", "/c", "vol", drive + ":").trim();
			int idx = out.lastIndexOf(' ');
			return idx < 0 ? "" : out.substring(idx).trim();
		}
		return runCmd("findmnt", "-n", "-o", "UUID", "/").trim();
	}
}
