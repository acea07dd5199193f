/*
 * Stand-in for the mView viewer's plugin host: the mView program binds an IRmiStubPduPlugin in an
 * RMI registry (rmi://localhost:32311/MVWPLUGIN1) and its plugins (PluginStubClt) ask it about the
 * study on screen. mView is not in this repository; this host answers from what it was started with:
 * a JSON file naming the running plugin (PluginModel), the selected view (ViewData), the study's
 * DICOM files and the user/OCR/report/MammousN values. DICOM headers are read with dcm4che (DcmDataSet),
 * pixels are rendered by dcmtk's dcmj2pnm.
 *
 * Start: java pluginhost.PluginHost host.json   (port and stub name: "port", "stubName" in host.json)
 */
package pluginhost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.dcm4che3.io.DicomInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import elbelor.cmn.DicomImage;
import elbelor.cmn.SerializableDicomImage;
import elbelor.dcm.DcmDataSet;
import elbelor.geom.Sz;
import elbelor.mview.plugin.IRmiStubPduPlugin;
import elbelor.mview.plugin.PluginModel;
import elbelor.mview.plugin.ViewData;

public class PluginHost extends UnicastRemoteObject implements IRmiStubPduPlugin {
	private static final long serialVersionUID = 1L;
	protected static Logger log = LoggerFactory.getLogger(PluginHost.class);

	private final PluginModel plugin;
	private final ViewData view;
	private final List<String> files = new ArrayList<>();
	private final List<DcmDataSet> dss = new ArrayList<>();
	private final List<SerializableDicomImage> imgs = new ArrayList<>();
	private final List<String> ocrServer;
	private final Map<String, String> user;
	private final List<HashMap<String, String>> reports;
	private final KeyPair signKey;
	private final int mammousN;
	private boolean abusOpened = false;
	private transient Registry registry;

	/** host.json 을 읽고 port 의 registry 에 stubName 으로 bind 한다 */
	public static PluginHost start(Path json) throws Exception {
		if (System.getProperty("java.rmi.server.hostname") == null) {
			System.setProperty("java.rmi.server.hostname", "localhost");	// 플러그인은 localhost 로 찾는다
		}
		JsonObject o = new Gson().fromJson(Files.readString(json, StandardCharsets.UTF_8), JsonObject.class);
		PluginHost host = new PluginHost(o, json.toAbsolutePath().getParent());
		int port = o.has("port") ? o.get("port").getAsInt() : 32311;
		String name = o.has("stubName") ? o.get("stubName").getAsString() : "MVWPLUGIN1";
		host.registry = LocateRegistry.createRegistry(port);
		host.registry.rebind(name, host);
		log.info(new StringBuilder("plugin host bound : rmi://localhost:").append(port).append("/").append(name).toString());
		return host;
	}

	public void stop() throws RemoteException {
		UnicastRemoteObject.unexportObject(this, true);
		if (registry != null) UnicastRemoteObject.unexportObject(registry, true);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: PluginHost host.json");
			System.exit(1);
		}
		start(Path.of(args[0]));
		Thread.currentThread().join();	// RMI 가 요청을 받는 동안 계속
	}

	private PluginHost(JsonObject o, Path base) throws Exception {
		Gson gson = new Gson();
		plugin = o.has("plugin") ? gson.fromJson(o.get("plugin"), PluginModel.class) : new PluginModel();
		JsonObject v = o.has("view") ? o.getAsJsonObject("view") : new JsonObject();
		view = new ViewData(v.has("stdinstuid") ? v.get("stdinstuid").getAsString() : "",
				v.has("wkl") ? v.get("wkl").getAsString() : "", v.has("ubn") ? v.get("ubn").getAsInt() : 0);
		ocrServer = o.has("ocrServer") ? gson.fromJson(o.get("ocrServer"), new TypeToken<List<String>>() {}.getType()) : new ArrayList<>();
		user = o.has("user") ? gson.fromJson(o.get("user"), new TypeToken<HashMap<String, String>>() {}.getType()) : new HashMap<>();
		mammousN = o.has("mammousN") ? o.get("mammousN").getAsInt() : 0;
		reports = o.has("reports") ? gson.fromJson(o.get("reports"), new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType()) : new ArrayList<>();
		if (o.has("files")) {
			for (var f : o.getAsJsonArray("files")) {
				load(base.resolve(f.getAsString()).toFile());
			}
		}
		signKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	private void load(File f) throws Exception {
		DcmDataSet ds;
		try (DicomInputStream dis = new DicomInputStream(f)) {
			ds = DcmDataSet.retrieveDataSet(dis.readDataset(), new DcmDataSet());
		}
		File png = File.createTempFile("pluginhost", ".png");
		try {
			Process p = new ProcessBuilder("dcmj2pnm", "+on", f.getPath(), png.getPath()).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (p.waitFor() != 0) throw new IllegalStateException(new StringBuilder("dcmj2pnm ").append(f).append(" : ").append(out).toString());
			files.add(f.getPath());
			dss.add(ds);
			imgs.add(new SerializableDicomImage(new DicomImage(ImageIO.read(png), ds, f.getPath())));
		} finally {
			png.delete();
		}
	}

	private String study(String keyword) {
		return dss.isEmpty() ? "" : dss.get(0).findValue(keyword, "");
	}

	// ---- study on screen (DICOM header)
	@Override public String plugin_getPatientSex() { return study("PatientSex"); }
	@Override public String plugin_getPatientAge() { return study("PatientAge"); }
	@Override public String plugin_getRefPhysicianName() { return study("ReferringPhysicianName"); }
	@Override public String plugin_getInstitutionName() { return study("InstitutionName"); }
	@Override public String plugin_getManufacturer() { return study("Manufacturer"); }
	@Override public String plugin_getManufacturerModelname() { return study("ManufacturerModelName"); }
	@Override public String plugin_getPatientName() { return study("PatientName"); }
	@Override public String plugin_getPatientId() { return study("PatientID"); }
	@Override public String plugin_getStudyDate() { return study("StudyDate"); }
	@Override public String plugin_getStudyTime() { return study("StudyTime"); }

	@Override
	public Sz plugin_getPixelSpacing() {
		String[] rc = study("PixelSpacing").split(",");	// row spacing, column spacing
		return rc.length == 2 ? new Sz(Double.parseDouble(rc[1]), Double.parseDouble(rc[0])) : null;
	}

	@Override
	public List<String> plugin_getListSrsinstuid() {
		List<String> uids = new ArrayList<>();
		for (DcmDataSet ds : dss) {
			String uid = ds.findValue("SeriesInstanceUID", "");
			if (!uids.contains(uid)) uids.add(uid);
		}
		return uids;
	}

	@Override
	public int plugin_getMaxSeriesNo() {
		int max = 0;
		for (DcmDataSet ds : dss) max = Math.max(max, Integer.parseInt(ds.findValue("SeriesNumber", "0").trim()));
		return max;
	}

	@Override
	public SerializableDicomImage plugin_getDcmImg() {
		for (int i = 0; i < dss.size(); i++) {	// 선택된 view 의 study 영상
			if (dss.get(i).findValue("StudyInstanceUID", "").equals(view.getStdinstuid())) return imgs.get(i);
		}
		return imgs.isEmpty() ? null : imgs.get(0);
	}

	@Override
	public List<SerializableDicomImage> plugin_getDcmImgs(String srsinstuid) {
		List<SerializableDicomImage> l = new ArrayList<>();
		for (int i = 0; i < dss.size(); i++) {
			if (dss.get(i).findValue("SeriesInstanceUID", "").equals(srsinstuid)) l.add(imgs.get(i));
		}
		return l;
	}

	@Override public List<String> plugin_getListFilePath() { return new ArrayList<>(files); }

	@Override
	public List<Map<Object, Object>> plugin_getDicomPathList() {
		List<Map<Object, Object>> l = new ArrayList<>();
		for (int i = 0; i < files.size(); i++) {
			Map<Object, Object> m = new LinkedHashMap<>();
			m.put("filepath", files.get(i));
			m.put("stdinstuid", dss.get(i).findValue("StudyInstanceUID", ""));
			m.put("srsinstuid", dss.get(i).findValue("SeriesInstanceUID", ""));
			m.put("sopinstuid", dss.get(i).findValue("SOPInstanceUID", ""));
			l.add(m);
		}
		return l;
	}

	@Override
	public List<String> plugin_getImagePathsFromMViewToMgAi() {	// 유방촬영(MG) 영상만
		List<String> l = new ArrayList<>();
		for (int i = 0; i < files.size(); i++) {
			if ("MG".equals(dss.get(i).findValue("Modality", ""))) l.add(files.get(i));
		}
		return l;
	}

	// ---- running plugin (PluginModel) and selected view (ViewData)
	@Override public String plugin_getModality() { return plugin.getModality(); }
	@Override public String plugin_getBodyPart() { return plugin.getBodyPart(); }
	@Override public String plugin_getStdinstuid() { return view.getStdinstuid(); }

	@Override
	public Map<String, Object> plugin_getSelectedViewports2() {
		Map<String, Object> m = new HashMap<>();
		m.put("stdinstuid", view.getStdinstuid());
		m.put("wkl", view.getWkl());
		m.put("ubn", view.getUbn());
		return m;
	}

	@Override public int plugin_isMammousN() { return mammousN; }

	// ---- user, servers, reports
	@Override public List<String> plugin_getOcrServerIpPort() { return new ArrayList<>(ocrServer); }
	@Override public Map<String, String> plugin_getUserInfo() { return new HashMap<>(user); }
	@Override public synchronized List<HashMap<String, String>> plugin_getUserReportToShow() { return new ArrayList<>(reports); }
	@Override public synchronized void plugin_clearUserReportToShow() { reports.clear(); }

	@Override
	public synchronized void plugin_isABUSOpened(boolean opened) {
		abusOpened = opened;
		log.info(new StringBuilder("ABUS opened : ").append(abusOpened).toString());
	}

	@Override
	public void plugin_refrehWorklist(String targetServerIP) {
		log.info(new StringBuilder("refresh worklist from ").append(targetServerIP).toString());
	}

	// ---- digital signature : the host's own RSA key (made at start) signs the PDF file (or the text given)
	@Override
	public Map<String, Object> plugin_GenerateDigitalSignature(String pdfobj, String serverip) throws RemoteException {
		Map<String, Object> m = new HashMap<>();
		try {
			File f = new File(pdfobj);
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initSign(signKey.getPrivate());
			s.update(f.isFile() ? Files.readAllBytes(f.toPath()) : pdfobj.getBytes(StandardCharsets.UTF_8));
			m.put("result", true);
			m.put("signature", Base64.getEncoder().encodeToString(s.sign()));
			m.put("publicKey", Base64.getEncoder().encodeToString(signKey.getPublic().getEncoded()));
		} catch (Exception e) {
			m.put("result", false);
			m.put("error", e.toString());
		}
		return m;
	}

	@Override
	public Map<String, Object> plugin_VerifyDigitalSignature(String encfilepath, String originalStringdata, String targetServerIP) throws RemoteException {
		Map<String, Object> m = new HashMap<>();
		try {
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initVerify(signKey.getPublic());
			s.update(originalStringdata.getBytes(StandardCharsets.UTF_8));
			m.put("result", s.verify(Base64.getDecoder().decode(Files.readString(Path.of(encfilepath)).trim())));
		} catch (Exception e) {
			m.put("result", false);
			m.put("error", e.toString());
		}
		return m;
	}
}
