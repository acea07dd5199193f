/*
 * Stand-in for the product's Login/Report server and AI/OCR server (JSON over HTTP and HTTPS),
 * which cannot be had here. It answers the calls the elbelor library makes:
 *   /alive, /v1/oauth/search-session, /v1/oauth/remove-session       (ServerChecker)
 *   /add, /get, /exist2, /v1/report/*, /v1/general-report/*             (ReportArchiver)
 *   /v1/annotation/save-annotation, /v1/annotation/load-annotation      (AmGlobal)
 *   HEAD /reqDiag                                                       (ServerChecker, AI server)
 *   /ocr/batchedSelvyocr, /v1/common/ocr/ocr-batch                      (OCR_Selvas; handed on to Debian's tesseract)
 * and /v1/oauth/login, the stand-in's own way to open a session (the login call is made by the
 * mView program, which is not in this repository; any id is let in, the password is not checked).
 * What is saved is kept in memory and answered from there.
 * HTTPS uses a self-signed certificate for localhost made with keytool at start, in a temporary
 * folder; clients trust it through -Djavax.net.ssl.trustStore/-Djavax.net.ssl.trustStorePassword.
 *
 * Run: java -cp <gson.jar> ReportServer.java [--port N] [--https-port N] [--tesseract PATH]
 *      (port 0 = a free port, -1 = off; defaults 7393 and off)
 */
package reportserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ReportServer {

	/** a reply: HTTP status and JSON body */
	record Reply(int status, JsonElement body) {
		static Reply ok(JsonElement body) { return new Reply(200, body); }
		static Reply error(int status, String message) {
			JsonObject jso = new JsonObject();
			jso.addProperty("result", false);
			jso.addProperty("error", message);
			return new Reply(status, jso);
		}
	}

	/** reports of one kind, by StudyInstanceUID */
	static class ReportStore {
		final Map<String, List<JsonObject>> byStudy = new LinkedHashMap<>();

		synchronized void add(String uid, JsonObject report) {
			byStudy.computeIfAbsent(uid, k -> new ArrayList<>()).add(report);
		}
		synchronized JsonArray list(String uid) {
			JsonArray jsa = new JsonArray();
			for (JsonObject r : byStudy.getOrDefault(uid, List.of())) jsa.add(r.deepCopy());
			return jsa;
		}
		synchronized JsonObject last(String uid) {
			return byStudy.getOrDefault(uid, List.of()).stream()
					.max(Comparator.comparing(r -> parseCreated(r.get("created").getAsString())))
					.map(JsonObject::deepCopy).orElse(null);
		}
		synchronized int delete(String uid, Instant created) {
			List<JsonObject> list = byStudy.getOrDefault(uid, new ArrayList<>());
			int before = list.size();
			list.removeIf(r -> created.equals(parseCreated(r.get("created").getAsString())));
			return before - list.size();
		}
		synchronized boolean has(String uid) {
			return !byStudy.getOrDefault(uid, List.of()).isEmpty();
		}
	}

	private Instant lastCreated = Instant.EPOCH;

	/** "created" of a new report: clients name a report by it at second precision, so no two reports share one */
	synchronized Instant nextCreated() {
		Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
		lastCreated = now.isAfter(lastCreated) ? now : lastCreated.plusSeconds(1);
		return lastCreated;
	}

	static final DateTimeFormatter PLAIN_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** "created" as the server writes it (ISO-8601) or as the client shows it (yyyy-MM-dd HH:mm:ss, local time) */
	static Instant parseCreated(String str) {
		try { return OffsetDateTime.parse(str).toInstant(); }
		catch (Exception e) { }
		try { return LocalDateTime.parse(str, PLAIN_DATE).atZone(ZoneId.systemDefault()).toInstant(); }
		catch (Exception e) { return null; }
	}

	private final Map<String, Function<JsonObject, Reply>> routes = new HashMap<>();
	private final Map<String, JsonObject> sessions = new LinkedHashMap<>();
	private final ReportStore legacyReports = new ReportStore();
	private final ReportStore v1Reports = new ReportStore();
	private final ReportStore generalReports = new ReportStore();
	private final Map<String, JsonObject> annotations = new HashMap<>();
	private final String tesseract;
	private final Gson gson = new Gson();

	private HttpServer http;
	private HttpsServer https;
	private ExecutorService executor;
	private Path certDir;
	private String storePass;

	public ReportServer(String tesseract) {
		this.tesseract = tesseract;

		routes.put("/alive", req -> {
			JsonObject jso = new JsonObject();
			jso.addProperty("status", "OK");
			return Reply.ok(jso);
		});
		routes.put("/reqDiag", req -> Reply.error(501, "AI diagnosis is not served by the stand-in"));

		routes.put("/v1/oauth/login", this::login);
		routes.put("/v1/oauth/search-session", this::searchSession);
		routes.put("/v1/oauth/remove-session", this::removeSession);

		routes.put("/add", req -> withSession(req, user -> saveLegacy(req, user)));
		routes.put("/get", req -> withSession(req, user -> Reply.ok(legacyReports.list(str(req, "StudyInstanceUID")))));
		routes.put("/exist2", req -> withSession(req, user -> exist(req, legacyReports)));

		for (String kind : new String[] { "report", "general-report" }) {
			ReportStore store = kind.equals("report") ? v1Reports : generalReports;
			String base = "/v1/" + kind;
			routes.put(base + "/save-report", req -> withSession(req, user -> saveV1(req, user, store)));
			routes.put(base + "/load-reports", req -> withSession(req, user -> Reply.ok(store.list(str(req, "StudyInstanceUID")))));
			routes.put(base + "/load-lastreport", req -> withSession(req, user -> {
				JsonObject last = store.last(str(req, "StudyInstanceUID"));
				return Reply.ok(last == null ? new JsonArray() : last);
			}));
			routes.put(base + "/delete-report", req -> withSession(req, user -> deleteV1(req, store)));
			routes.put(base + "/exist-report", req -> withSession(req, user -> exist(req, store)));
		}

		routes.put("/v1/annotation/save-annotation", req -> withSession(req, user -> saveAnnotation(req)));
		routes.put("/v1/annotation/load-annotation", req -> withSession(req, user -> loadAnnotation(req)));

		routes.put("/ocr/batchedSelvyocr", this::ocrBatchV0);
		routes.put("/v1/common/ocr/ocr-batch", this::ocrBatchV1);
	}

	static String str(JsonObject req, String key) {
		JsonElement jse = req.get(key);
		return jse == null || jse.isJsonNull() ? "" : jse.getAsString();
	}

	//------------------------------------------------------------------ sessions
	private Reply login(JsonObject req) {
		String id = str(req, "id");
		if (id.isBlank()) return Reply.error(400, "id is empty");
		JsonObject session = new JsonObject();
		session.addProperty("sessionId", UUID.randomUUID().toString());
		session.addProperty("id", id);
		session.addProperty("created", OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).toString());
		synchronized (sessions) { sessions.put(session.get("sessionId").getAsString(), session); }
		return Reply.ok(session.deepCopy());
	}

	private Reply searchSession(JsonObject req) {
		String id = str(req, "id");
		JsonArray jsa = new JsonArray();
		synchronized (sessions) {
			for (JsonObject s : sessions.values()) if (s.get("id").getAsString().equals(id)) jsa.add(s.deepCopy());
		}
		return Reply.ok(jsa);
	}

	private Reply removeSession(JsonObject req) {
		JsonArray jsa = new JsonArray();
		synchronized (sessions) {
			JsonObject s = sessions.remove(str(req, "session"));
			if (s != null) jsa.add(s);
		}
		return Reply.ok(jsa);
	}

	/** runs the call for the user of the request's sessionId; 401 for an unknown session */
	private Reply withSession(JsonObject req, Function<String, Reply> call) {
		JsonObject session;
		synchronized (sessions) { session = sessions.get(str(req, "sessionId")); }
		if (session == null) return Reply.error(401, "unknown session");
		return call.apply(session.get("id").getAsString());
	}

	//------------------------------------------------------------------ reports
	private Reply saveLegacy(JsonObject req, String user) {
		String uid = str(req, "StudyInstanceUID");
		if (uid.isBlank() || !req.has("ReportData")) return Reply.error(400, "StudyInstanceUID or ReportData missing");
		JsonObject report = new JsonObject();
		report.addProperty("StudyInstanceUID", uid);
		report.addProperty("user", user);
		report.addProperty("ReportData", str(req, "ReportData"));
		report.addProperty("created", nextCreated().atZone(ZoneId.systemDefault()).format(PLAIN_DATE));
		legacyReports.add(uid, report);
		return saved(report);
	}

	private Reply saveV1(JsonObject req, String user, ReportStore store) {
		// save-report names the study "studyInstanceUID", the other calls "StudyInstanceUID"
		String uid = req.has("studyInstanceUID") ? str(req, "studyInstanceUID") : str(req, "StudyInstanceUID");
		if (uid.isBlank() || !req.has("report") || !req.get("report").isJsonObject()) return Reply.error(400, "studyInstanceUID or report missing");
		JsonObject report = new JsonObject();
		report.addProperty("StudyInstanceUID", uid);
		report.addProperty("user", user);
		report.add("report", req.get("report").deepCopy());
		report.add("report_certification", req.has("report_certification") ? req.get("report_certification").deepCopy() : new JsonObject());
		report.addProperty("created", nextCreated().atOffset(ZoneOffset.UTC).toString());
		store.add(uid, report);
		return saved(report);
	}

	private static Reply saved(JsonObject report) {
		JsonObject jso = new JsonObject();
		jso.addProperty("result", true);
		jso.addProperty("StudyInstanceUID", report.get("StudyInstanceUID").getAsString());
		jso.addProperty("created", report.get("created").getAsString());
		return Reply.ok(jso);
	}

	private Reply deleteV1(JsonObject req, ReportStore store) {
		Instant created = parseCreated(str(req, "created"));
		if (created == null) return Reply.error(400, "created is not a date");
		int n = store.delete(str(req, "StudyInstanceUID"), created);
		if (n == 0) return Reply.error(404, "no report of that study and created time");
		JsonObject jso = new JsonObject();
		jso.addProperty("result", true);
		jso.addProperty("deleted", n);
		return Reply.ok(jso);
	}

	/** of the studies asked for (joined by ArraySpliter), those having a report, joined the same way */
	private Reply exist(JsonObject req, ReportStore store) {
		String spliter = req.has("ArraySpliter") ? str(req, "ArraySpliter") : ",";
		List<String> found = new ArrayList<>();
		for (String uid : str(req, "StudyInstanceUID").split(Pattern.quote(spliter)))
			if (!uid.isEmpty() && store.has(uid)) found.add(uid);
		JsonObject jso = new JsonObject();
		jso.addProperty("_id", String.join(spliter, found));
		return Reply.ok(jso);
	}

	//------------------------------------------------------------------ annotations
	private Reply saveAnnotation(JsonObject req) {
		JsonObject data = new JsonObject();
		data.addProperty("StudyInstanceUID", str(req, "StudyInstanceUID"));
		data.addProperty("worklist", str(req, "worklist"));
		data.add("Image", req.has("Image") ? req.get("Image").deepCopy() : new JsonArray());
		synchronized (annotations) { annotations.put(str(req, "StudyInstanceUID") + "\n" + str(req, "worklist"), data); }
		JsonObject jso = new JsonObject();
		jso.addProperty("result", true);
		return Reply.ok(jso);
	}

	private Reply loadAnnotation(JsonObject req) {
		JsonObject data;
		synchronized (annotations) { data = annotations.get(str(req, "StudyInstanceUID") + "\n" + str(req, "worklist")); }
		if (data == null) return Reply.ok(new JsonArray());
		JsonObject jso = new JsonObject();
		jso.add("result", data.deepCopy());
		return Reply.ok(jso);
	}

	//------------------------------------------------------------------ OCR (tesseract)
	/** {imgData: [base64 image, ...]} -> [text, ...] */
	private Reply ocrBatchV0(JsonObject req) {
		if (!req.has("imgData") || !req.get("imgData").isJsonArray()) return Reply.error(400, "imgData missing");
		JsonArray result = new JsonArray();
		try {
			for (JsonElement img : req.get("imgData").getAsJsonArray()) {
				byte[] png = Base64.getDecoder().decode(img.getAsString());
				result.add(runTesseract(png, null).strip());
			}
		} catch (Exception e) {
			return Reply.error(500, "ocr failed: " + e.getMessage());
		}
		return Reply.ok(result);
	}

	/** {image_list: [{index, image_data, check_character}, ...]} -> {results: [{index, results: [{ocr_index, result: {txt, x0,y0,x1,y1, char}}]}]} */
	private Reply ocrBatchV1(JsonObject req) {
		if (!req.has("image_list") || !req.get("image_list").isJsonArray()) return Reply.error(400, "image_list missing");
		JsonArray results = new JsonArray();
		try {
			for (JsonElement jse : req.get("image_list").getAsJsonArray()) {
				JsonObject item = jse.getAsJsonObject();
				byte[] png = Base64.getDecoder().decode(str(item, "image_data"));
				boolean chars = item.has("check_character") && item.get("check_character").getAsBoolean();
				JsonObject one = new JsonObject();
				one.add("index", item.has("index") ? item.get("index") : new JsonPrimitive(results.size()));
				one.add("results", ocrLines(png, chars));
				results.add(one);
			}
		} catch (Exception e) {
			return Reply.error(500, "ocr failed: " + e.getMessage());
		}
		JsonObject jso = new JsonObject();
		jso.add("results", results);
		return Reply.ok(jso);
	}

	/** the text lines of an image with their boxes (and the boxes of their characters) from tesseract's tsv and makebox output */
	private JsonArray ocrLines(byte[] png, boolean withChars) throws IOException, InterruptedException {
		Map<String, JsonObject> lines = new LinkedHashMap<>();
		for (String row : runTesseract(png, "tsv").split("\n")) {
			String[] c = row.split("\t", -1);
			if (c.length < 12 || !c[0].equals("5") || c[11].isBlank()) continue;	// level 5 = word
			int x0 = Integer.parseInt(c[6]), y0 = Integer.parseInt(c[7]);
			int x1 = x0 + Integer.parseInt(c[8]), y1 = y0 + Integer.parseInt(c[9]);
			String key = c[2] + "." + c[3] + "." + c[4];	// block.paragraph.line
			JsonObject line = lines.get(key);
			if (line == null) {
				line = new JsonObject();
				line.addProperty("txt", c[11]);
				line.addProperty("x0", x0); line.addProperty("y0", y0);
				line.addProperty("x1", x1); line.addProperty("y1", y1);
				lines.put(key, line);
			} else {
				line.addProperty("txt", line.get("txt").getAsString() + " " + c[11]);
				line.addProperty("x0", Math.min(x0, line.get("x0").getAsInt()));
				line.addProperty("y0", Math.min(y0, line.get("y0").getAsInt()));
				line.addProperty("x1", Math.max(x1, line.get("x1").getAsInt()));
				line.addProperty("y1", Math.max(y1, line.get("y1").getAsInt()));
			}
		}
		if (withChars) {
			int height = ImageIO.read(new ByteArrayInputStream(png)).getHeight();
			for (JsonObject line : lines.values()) line.add("char", new JsonArray());
			for (String row : runTesseract(png, "makebox").split("\n")) {
				String[] c = row.split(" ");	// char left bottom right top page (origin bottom left)
				if (c.length < 6) continue;
				JsonObject ch = new JsonObject();
				ch.addProperty("txt", c[0]);
				ch.addProperty("x0", Integer.parseInt(c[1])); ch.addProperty("y0", height - Integer.parseInt(c[4]));
				ch.addProperty("x1", Integer.parseInt(c[3])); ch.addProperty("y1", height - Integer.parseInt(c[2]));
				int cx = (ch.get("x0").getAsInt() + ch.get("x1").getAsInt()) / 2, cy = (ch.get("y0").getAsInt() + ch.get("y1").getAsInt()) / 2;
				for (JsonObject line : lines.values()) {
					if (cx >= line.get("x0").getAsInt() && cx <= line.get("x1").getAsInt() && cy >= line.get("y0").getAsInt() && cy <= line.get("y1").getAsInt()) {
						JsonObject wrap = new JsonObject();
						wrap.add("result", ch);
						line.getAsJsonArray("char").add(wrap);
						break;
					}
				}
			}
		}
		JsonArray jsa = new JsonArray();
		for (JsonObject line : lines.values()) {
			JsonObject one = new JsonObject();
			one.addProperty("ocr_index", jsa.size());
			one.add("result", line);
			jsa.add(one);
		}
		return jsa;
	}

	/** tesseract <image> stdout [config]; its standard output */
	private String runTesseract(byte[] image, String config) throws IOException, InterruptedException {
		Path img = Files.createTempFile("ocr", ".png");
		try {
			Files.write(img, image);
			List<String> cmd = new ArrayList<>(List.of(tesseract, img.toString(), "stdout"));
			if (config != null) cmd.add(config);
			ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD);
			pb.environment().put("OMP_THREAD_LIMIT", "1");	// one thread: tesseract's OpenMP threads are slow on a loaded machine
			Process p = pb.start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (p.waitFor() != 0) throw new IOException("tesseract exited with " + p.exitValue());
			return out;
		} finally {
			Files.deleteIfExists(img);
		}
	}

	//------------------------------------------------------------------ HTTP
	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath();
			Function<JsonObject, Reply> route = routes.get(path);
			if (route == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			String method = ex.getRequestMethod();
			if (method.equals("HEAD")) {
				ex.sendResponseHeaders(200, -1);
				return;
			}
			if (!method.equals("POST")) {
				ex.getResponseHeaders().add("Allow", "POST, HEAD");
				ex.sendResponseHeaders(405, -1);
				return;
			}
			Reply reply;
			try (InputStream in = ex.getRequestBody()) {
				JsonElement req = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				reply = req.isJsonObject() ? route.apply(req.getAsJsonObject()) : Reply.error(400, "request is not a JSON object");
			} catch (Exception e) {
				reply = Reply.error(400, "bad request: " + e.getMessage());
			}
			byte[] body = gson.toJson(reply.body() == null ? JsonNull.INSTANCE : reply.body()).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(reply.status(), body.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(body); }
		}
	}

	/** starts serving on localhost; a port of 0 takes a free one, -1 leaves that protocol off */
	public ReportServer start(int httpPort, int httpsPort) throws Exception {
		executor = Executors.newCachedThreadPool();
		InetAddress lo = InetAddress.getLoopbackAddress();
		if (httpPort >= 0) {
			http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
			http.createContext("/", this::handle);
			http.setExecutor(executor);
			http.start();
			this.httpPort = http.getAddress().getPort();
		}
		if (httpsPort >= 0) {
			https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(makeSslContext()));
			https.createContext("/", this::handle);
			https.setExecutor(executor);
			https.start();
			this.httpsPort = https.getAddress().getPort();
		}
		return this;
	}

	public synchronized void stop() {
		if (http != null) http.stop(0);
		if (https != null) https.stop(0);
		if (executor != null) executor.shutdownNow();
		if (certDir != null) {
			File[] files = certDir.toFile().listFiles();
			if (files != null) for (File f : files) f.delete();
			certDir.toFile().delete();
		}
		http = null;
		https = null;
		executor = null;
		certDir = null;
	}

	private int httpPort, httpsPort;
	public String httpUrl() { return "http://localhost:" + httpPort; }
	public String httpsUrl() { return "https://localhost:" + httpsPort; }
	/** trust store holding the certificate made at start, for -Djavax.net.ssl.trustStore */
	public String trustStore() { return certDir.resolve("truststore.p12").toString(); }
	public String trustStorePassword() { return storePass; }

	/** a self-signed certificate for localhost made with keytool, and a trust store holding it */
	private SSLContext makeSslContext() throws Exception {
		certDir = Files.createTempDirectory("report-server-cert");
		storePass = UUID.randomUUID().toString();
		String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		String ks = certDir.resolve("server.p12").toString(), cer = certDir.resolve("server.cer").toString();
		keytool(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
				"-keystore", ks, "-storetype", "PKCS12", "-storepass", storePass, "-keypass", storePass);
		keytool(keytool, "-exportcert", "-alias", "server", "-keystore", ks, "-storepass", storePass, "-file", cer);
		keytool(keytool, "-importcert", "-noprompt", "-alias", "server", "-file", cer,
				"-keystore", trustStore(), "-storetype", "PKCS12", "-storepass", storePass);

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of(ks))) { keyStore.load(in, storePass.toCharArray()); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, storePass.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private static void keytool(String... cmd) throws IOException, InterruptedException {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
	}

	public static void main(String[] args) throws Exception {
		int port = 7393, httpsPort = -1;
		String tesseract = "tesseract";
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "--port": port = Integer.parseInt(args[i + 1]); break;
				case "--https-port": httpsPort = Integer.parseInt(args[i + 1]); break;
				case "--tesseract": tesseract = args[i + 1]; break;
				default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		ReportServer srv = new ReportServer(tesseract).start(port, httpsPort);
		Runtime.getRuntime().addShutdownHook(new Thread(srv::stop));
		if (srv.http != null) System.out.println("serving " + srv.httpUrl());
		if (srv.https != null) {
			System.out.println("serving " + srv.httpsUrl());
			System.out.println("clients trust it with -Djavax.net.ssl.trustStore=" + srv.trustStore()
					+ " -Djavax.net.ssl.trustStorePassword=" + srv.trustStorePassword());
		}
	}
}
