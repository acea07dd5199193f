/*
 * Starts two ReportServer instances and points the shared Config at their URLs for the
 * Login_Report and AI_OCR connections. It then runs ServerChecker through alive checks, a session
 * search, a session check, a session delete and a second session check. Last, it stops the login
 * server and checks that it now reads as down.
 */
package test;

import java.util.Map;

import com.google.gson.JsonObject;

import elbelor.cmn.Config;
import elbelor.mod.HttpPostMessenger;
import elbelor.mod.ServerChecker;
import elbelor.mod.UserModel;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import reportserver.ReportServer;

/** S3: ServerChecker against the Login/Report and AI/OCR server stand-ins */
class ServerCheckerTest {

	@Test
	void checksServersAndSessions() throws Exception {
		ReportServer login = new ReportServer("tesseract").start(0, -1);
		ReportServer ai = new ReportServer("tesseract").start(0, -1);
		try {
			// ServerChecker reads these connect keys, so they must be set before any check is
			// made.
			Config cfg = Config.getInstance();
			cfg.setString("common/server/Login_Report/connect", login.httpUrl());
			cfg.setString("common/server/AI_OCR/connect", ai.httpUrl());
			cfg.setBoolean("mView/checkServer", true);

			Assertions.assertTrue(ServerChecker.checkLoginServerAlive().getK());
			Assertions.assertTrue(ServerChecker.isLoginServerAlive.get());
			Assertions.assertTrue(ServerChecker.checAIServerAlive().getK());

			JsonObject req = new JsonObject();
			req.addProperty("id", "reader1");
			// The session id comes from this login reply. It must come back from searchSession, so
			// both calls have to reach the same login server.
			String sessionId = new HttpPostMessenger(login.httpUrl(), "/v1/oauth/login").requestPost(req).getAsJsonObject().get("sessionId").getAsString();
			UserModel user = new UserModel(sessionId, "reader1", "pw", UserModel.Role.reader, "Reader", "group", Map.of(), 0);
			Assertions.assertEquals(sessionId, ServerChecker.searchSession("reader1").get(0).get("sessionId"));
			Assertions.assertTrue(ServerChecker.checSession(user).getK());
			Assertions.assertTrue(ServerChecker.deleteSession(sessionId));
			// The same user model fails the session check once its session has been deleted.
			Assertions.assertFalse(ServerChecker.checSession(user).getK());

			login.stop();
			Assertions.assertFalse(ServerChecker.checkLoginServerAlive().getK());
			// The shared isLoginServerAlive flag follows the latest check: true after the first
			// check, false here.
			Assertions.assertFalse(ServerChecker.isLoginServerAlive.get());
		} finally {
			// Both servers are stopped again here, so a failed assertion does not leave them
			// running.
			login.stop();
			ai.stop();
		}
	}
}
