// Stand-in replacement for the dcm4che class org.dcm4che3.tool.storescu.StoreSCU,
// written from the project's callers (not from dcm4che sources).
// The DICOM upper layer is handed on to Debian's dcmtk: its storescu (C-STORE) and
// echoscu (C-ECHO) programs, found on the PATH, each carry one association.
package org.dcm4che3.tool.storescu;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Storage SCU of an ApplicationEntity: scanFiles collects the DICOM files to send
 * (files and folders; files without SOP Class/Instance UID are skipped), open checks
 * the remote connection and the device's executor, sendFiles sends them with dcmtk
 * storescu (each merged with the attributes set by setAttributes), echo sends a C-ECHO
 * with dcmtk echoscu, close stops a running transfer. The calling AE title is the
 * AAssociateRQ's, else the application entity's.
 */
public class StoreSCU {
	private static final Logger LOG = LoggerFactory.getLogger(StoreSCU.class);

	private final ApplicationEntity ae;
	private final Connection remote = new Connection();
	private final AAssociateRQ rq = new AAssociateRQ();
	private Attributes attrs = new Attributes();
	private final List<File> files = new ArrayList<>();
	private boolean opened;
	private volatile Process process;

	public StoreSCU(ApplicationEntity ae) {
		this.ae = ae;
	}

	public AAssociateRQ getAAssociateRQ() {
		return rq;
	}

	public Connection getRemoteConnection() {
		return remote;
	}

	/** attributes that replace those of each file sent */
	public void setAttributes(Attributes attrs) {
		this.attrs = attrs != null ? attrs : new Attributes();
	}

	public void scanFiles(List<String> fnames) throws IOException {
		for (String fname : fnames)
			scan(new File(fname));
	}

	private void scan(File f) {
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null)
				for (File c : children)
					scan(c);
			return;
		}
		try (DicomInputStream in = new DicomInputStream(f)) {
			Attributes fmi = in.readFileMetaInformation();
			String cuid = fmi != null ? fmi.getString(Tag.MediaStorageSOPClassUID) : null;
			String iuid = fmi != null ? fmi.getString(Tag.MediaStorageSOPInstanceUID) : null;
			if (cuid == null || iuid == null) {
				Attributes ds = in.readDatasetUntilPixelData();
				cuid = ds.getString(Tag.SOPClassUID);
				iuid = ds.getString(Tag.SOPInstanceUID);
			}
			if (cuid == null || iuid == null) {
				LOG.info("skip {}: missing SOP Class or Instance UID", f);
				return;
			}
			files.add(f);
		} catch (IOException | RuntimeException e) {
			LOG.info("skip {}: {}", f, e.getMessage());
		}
	}

	/**
	 * Unlike dcm4che's StoreSCU, no association is made here: only the settings are checked, so a
	 * peer that cannot be reached first fails in echo or sendFiles.
	 */
	public void open() throws IOException, InterruptedException {
		if (remote.getHostname() == null || remote.getPort() <= 0)
			throw new IOException("no remote connection: " + remote);
		if (ae.getDevice() == null || ae.getDevice().getExecutor() == null)
			throw new IllegalStateException("executor not initialized");
		opened = true;
	}

	public void echo() throws IOException, InterruptedException {
		checkOpened();
		run(command("echoscu"));
	}

	public void sendFiles() throws IOException {
		checkOpened();
		if (files.isEmpty())
			return;
		File tmpDir = null;
		List<String> cmd = command("storescu");
		cmd.add(1, "-R");	// propose the SOP classes and transfer syntaxes of the files
		cmd.add(2, "-nh");	// go on after a failed store
		try {
			if (attrs.tags().length > 0)
				tmpDir = Files.createTempDirectory("storescu").toFile();
			for (int i = 0; i < files.size(); i++)
				cmd.add(tmpDir != null ? merged(files.get(i), new File(tmpDir, i + ".dcm")) : files.get(i).getPath());
			int filesSent = 0;
			for (String line : run(cmd))
				if (line.contains("Received Store Response (Success)"))
					filesSent++;
			LOG.info("{} of {} files stored", filesSent, files.size());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("storescu interrupted");
		} finally {
			if (tmpDir != null)
				try (Stream<java.nio.file.Path> s = Files.walk(tmpDir.toPath())) {
					s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
		}
	}

	/** stops a running transfer */
	public void close() throws IOException, InterruptedException {
		opened = false;
		Process p = process;
		if (p != null && p.isAlive())
			p.destroy();
	}

	private void checkOpened() throws IOException {
		if (!opened)
			throw new IOException("association not open");
	}

	private String merged(File f, File dst) throws IOException {
		try (DicomInputStream in = new DicomInputStream(f)) {
			Attributes ds = in.readDataset();
			ds.addAll(attrs);
			try (DicomOutputStream out = new DicomOutputStream(dst)) {
				out.writeDataset(ds.createFileMetaInformation(in.getTransferSyntax()), ds);
			}
		}
		return dst.getPath();
	}

	private List<String> command(String program) {
		String calling = rq.getCallingAET() != null ? rq.getCallingAET() : ae.getAETitle();
		List<String> cmd = new ArrayList<>();
		cmd.add(program);
		cmd.add("-v");
		cmd.add("-aet");
		cmd.add(calling);
		if (rq.getCalledAET() != null) {
			cmd.add("-aec");
			cmd.add(rq.getCalledAET());
		}
		cmd.add(remote.getHostname());
		cmd.add(String.valueOf(remote.getPort()));
		return cmd;
	}

	/** runs the dcmtk program, its output read on the device's executor; fails on a non-zero exit */
	private List<String> run(List<String> cmd) throws IOException, InterruptedException {
		LOG.debug("{}", cmd);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		process = p;
		List<String> out = new ArrayList<>();
		CompletableFuture<Void> reader = new CompletableFuture<>();
		try {
			ae.getDevice().execute(() -> {
				try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
					for (String line; (line = r.readLine()) != null;) {
						LOG.debug("{}: {}", cmd.get(0), line);
						synchronized (out) {
							out.add(line);
						}
					}
					reader.complete(null);
				} catch (IOException e) {
					reader.completeExceptionally(e);
				}
			});
			int rc = p.waitFor();
			reader.join();
			if (rc != 0) {
				String last = out.isEmpty() ? "" : out.get(out.size() - 1);
				for (String line : out)
					if (line.startsWith("F:") || line.startsWith("E:"))
						last = line;
				throw new IOException(cmd.get(0) + " failed (exit " + rc + "): " + last);
			}
			return out;
		} finally {
			if (p.isAlive())
				p.destroyForcibly();
			process = null;
		}
	}
}
