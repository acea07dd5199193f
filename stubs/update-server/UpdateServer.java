// Stands in for the mView update server (https://<update host>/mview_release/...), which the updater
// drarovex.ModernizerController reads: a static HTTPS file server on localhost serving a release folder.
// Its self-signed certificate (CN=localhost) is made with keytool at each start; no key is kept. The certificate
// is also written to a trust store that the updater's JVM is given with -Djavax.net.ssl.trustStore=<file>.
//
//   java UpdateServer.java <release root> [port, 0 = free port] [trust store file to write]
//
// The root holds mview_release/ as PublishRelease.java lays it out. Prints "serving https://localhost:<port>/".
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java UpdateServer.java <release root> [port] [trust store file]");
			System.exit(2);
		}
		Path root = Paths.get(args[0]).toAbsolutePath().normalize();
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
		Path trustStore = Paths.get(args.length > 2 ? args[2] : "update-server-truststore.jks").toAbsolutePath();

		// self-signed key made now, in a folder removed at exit
		Path keyDir = Files.createTempDirectory("update-server-key");
		Path keyStore = keyDir.resolve("server.p12");
		Path cert = keyDir.resolve("server.cer");
		String pass = UUID.randomUUID().toString();
		keytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", pass);
		keytool("-exportcert", "-alias", "localhost", "-keystore", keyStore.toString(), "-storepass", pass, "-file", cert.toString());
		Files.deleteIfExists(trustStore);
		// JKS: the updater reads the certificate without a store password
		keytool("-importcert", "-noprompt", "-alias", "update-server", "-file", cert.toString(),
				"-storetype", "JKS", "-keystore", trustStore.toString(), "-storepass", pass);

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore.toFile())) {
			ks.load(in, pass.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		deleteTree(keyDir);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", ex -> serve(root, ex));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));

		System.out.println("trust store " + trustStore);
		System.out.println("serving https://localhost:" + server.getAddress().getPort() + "/ from " + root);
		System.out.flush();
	}

	static void serve(Path root, HttpExchange ex) throws java.io.IOException {
		try (ex) {
			String method = ex.getRequestMethod();
			Path file = root.resolve(URI.create(ex.getRequestURI().getRawPath()).getPath().substring(1)).normalize();
			if (!method.equals("GET") && !method.equals("HEAD")) {
				ex.sendResponseHeaders(405, -1);
			} else if (!file.startsWith(root) || !Files.isRegularFile(file)) {
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.getResponseHeaders().set("Content-Type", file.toString().endsWith(".xml") ? "application/xml" : "application/octet-stream");
				if (method.equals("HEAD")) {
					ex.sendResponseHeaders(200, -1);
				} else {
					ex.sendResponseHeaders(200, Files.size(file));
					try (OutputStream out = ex.getResponseBody()) {
						Files.copy(file, out);
					}
				}
			}
			System.out.println(method + " " + ex.getRequestURI() + " " + ex.getResponseCode());
		}
	}

	static void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0)
			throw new IllegalStateException("keytool failed: " + out);
	}

	static void deleteTree(Path dir) throws java.io.IOException {
		try (var s = Files.walk(dir)) {
			s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}
}
