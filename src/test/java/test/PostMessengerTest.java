/*
 * Exercises HttpPostMessenger and HttpsPostMessenger against a local ReportServer. A login over
 * HTTP yields a session, and a session search over HTTPS finds it again. checkConnection is then
 * tested while the server runs, after it stops, and against a socket that accepts but never
 * replies. The JVM's trust store properties point at the server's own store, so the HTTPS client
 * accepts its certificate.
 */
package test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import elbelor.mod.HttpPostMessenger;
import elbelor.mod.HttpsPostMessenger;
import elbelor.mod.IPostMessenger;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import reportserver.ReportServer;

/** S1: JSON POST over HTTP and HTTPS to the Login/Report server stand-in */
class PostMessengerTest {

	@Test
	void postsJsonAndChecksConnection() throws Exception {
		ReportServer srv = new ReportServer("tesseract").start(0, 0);
		System.setProperty("javax.net.ssl.trustStore", srv.trustStore());
		System.setProperty("javax.net.ssl.trustStorePassword", srv.trustStorePassword());
		try {
			JsonObject login = new JsonObject();
			login.addProperty("id", "reader1");
			// The HTTP call uses a base with a trailing slash and a path without a leading one,
			// while the HTTPS call does the reverse; both must reach their endpoints.
			JsonElement session = new HttpPostMessenger(srv.httpUrl() + "/", "v1/oauth/login").requestPost(login);
			String sessionId = session.getAsJsonObject().get("sessionId").getAsString();

			JsonObject search = new JsonObject();
			search.addProperty("id", "reader1");
			JsonElement found = new HttpsPostMessenger(srv.httpsUrl(), "/v1/oauth/search-session").requestPost(search);
			Assertions.assertEquals(sessionId, found.getAsJsonArray().get(0).getAsJsonObject().get("sessionId").getAsString());

			IPostMessenger http = new HttpPostMessenger(srv.httpUrl(), "/alive");
			IPostMessenger https = new HttpsPostMessenger(srv.httpsUrl(), "/alive");
			Assertions.assertTrue(http.checkConnection());
			Assertions.assertTrue(https.checkConnection());
			srv.stop();
			Assertions.assertFalse(http.checkConnection());
			Assertions.assertFalse(https.checkConnection());

			// a server that takes the connection and never answers: the check gives up after the timeouts set
			try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
				String url = "://localhost:" + silent.getLocalPort();
				for (IPostMessenger con : new IPostMessenger[] { new HttpPostMessenger("http" + url, "/reqDiag"), new HttpsPostMessenger("https" + url, "/reqDiag") }) {
					con.setTimeout(500, 500);
					// assertTimeoutPreemptively aborts after 5 s, well above the two 500 ms
					// timeouts; checkConnection must return false, not throw.
					Assertions.assertFalse(Assertions.assertTimeoutPreemptively(Duration.ofSeconds(5), con::checkConnection));
				}
			}
		} finally {
			// stop is called again here even after a passing run, where it already ran before the
			// offline checks.
			srv.stop();
		}
	}
}
