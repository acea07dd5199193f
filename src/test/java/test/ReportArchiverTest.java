/*
 * Runs ReportArchiver's upload, list, latest, existence and delete calls against a local
 * ReportServer, whose address the archiver reads from Config. A login through HttpPostMessenger
 * yields the session ID the archiver sends. Legacy and v1 reports share one list, while general
 * reports have their own. report builds a v1 body around a comment, and data parses a listed
 * entry's ReportData string back into JSON for comparison.
 */
package test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import elbelor.cmn.Config;
import elbelor.mod.HttpPostMessenger;
import elbelor.mod.ReportArchiver;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import reportserver.ReportServer;

/** S2: reports of a study kept on the Login/Report server stand-in (legacy, v1, general) */
class ReportArchiverTest {

	static JsonObject report(String text) {
		// The comment is placed into the JSON text without escaping, so it must contain no quotes
		// or backslashes.
		return JsonParser.parseString("{\"report_data\": {\"writer\": \"reader1\", \"reportDate\": \"2026-01-02 03:04:05\","
				+ " \"patient\": {\"studyDate\": \"2026-01-01 00:00:00\"}, \"comment\": \"" + text + "\"}}").getAsJsonObject();
	}

	static JsonObject data(Map<String, String> map) {
		// Every listed entry is expected to carry its body as a JSON string under ReportData.
		return JsonParser.parseString(map.get("ReportData")).getAsJsonObject();
	}

	@Test
	void uploadsListsLoadsAndDeletesReports() throws Exception {
		ReportServer srv = new ReportServer("tesseract").start(0, -1);
		try {
			// The archiver takes the server address from this Config key, so the key is set before
			// any archiver request.
			Config.getInstance().setString("common/server/Login_Report/connect", srv.httpUrl());
			JsonObject login = new JsonObject();
			login.addProperty("id", "reader1");
			String sessionId = new HttpPostMessenger(srv.httpUrl(), "/v1/oauth/login").requestPost(login).getAsJsonObject().get("sessionId").getAsString();
			ReportArchiver ra = new ReportArchiver(sessionId);
			String uid = "1.2.410.200.1.1";
			List<String> asked = List.of("1.2.410.200.1.9", uid);

			// legacy and v1 reports: listed together, newest first
			ra.uploadReport_legacy(uid, "{\"comment\": \"legacy 1\"}");
			ra.uploadReport_legacy(uid, "{\"comment\": \"legacy 2\"}");
			ra.uploadReport(uid, report("v1 1"), "sig1", "pem1");
			ra.uploadReport(uid, report("v1 2"), "sig2", "pem2");
			List<HashMap<String, String>> list = ra.downloadReport(uid);
			// v1 bodies wrap the comment in report_data while legacy bodies hold it at the top
			// level, hence the two paths; the expected order is newest first across all four
			// uploads.
			Assertions.assertEquals(List.of("v1 2", "v1 1", "legacy 2", "legacy 1"),
					list.stream().map(m -> m.get("version").equals("v1") ? data(m).getAsJsonObject("report_data").get("comment").getAsString()
							: data(m).get("comment").getAsString()).toList());
			Assertions.assertEquals(report("v1 2"), data(list.get(0)));
			Assertions.assertEquals("sig2", list.get(0).get("certSignature"));
			// The legacy entry at index 2 lists reader1 as writer, even though its body has no
			// writer field.
			Assertions.assertEquals("reader1", list.get(2).get("writer"));
			Assertions.assertEquals(report("v1 2"), data(ra.downloadLastReport_v1(uid)));
			// Of the two UIDs asked, only uid has reports, and that UID is returned.
			Assertions.assertEquals(uid, ra.checkExistReport(asked));
			Assertions.assertEquals(uid, ra.checkExistReport_v1(asked));
			// Deletion is keyed by the entry's created value and getK() must be true; after v1 2
			// is gone, the latest v1 report is v1 1.
			Assertions.assertTrue(ra.deleteReports_v1(uid, list.get(0).get("created")).getK());
			Assertions.assertEquals(report("v1 1"), data(ra.downloadLastReport_v1(uid)));

			// general reports
			ra.uploadGeneralReport(uid, report("general 1"), "", "");
			ra.uploadGeneralReport(uid, report("general 2"), "", "");
			List<HashMap<String, String>> general = ra.downloadGeneralReport(uid);
			// General reports list newest first, and uploading them with empty signature and
			// certificate strings still succeeds.
			Assertions.assertEquals(List.of(report("general 2"), report("general 1")), general.stream().map(ReportArchiverTest::data).toList());
			Assertions.assertEquals(report("general 2"), data(ra.downloadLastGeneralReport_v1(uid)));
			Assertions.assertEquals(uid, ra.checkExistGeneralReport_v1(asked));
			Assertions.assertTrue(ra.deleteGeneralReports_v1(uid, general.get(1).get("created")).getK());
			Assertions.assertEquals(List.of(report("general 2")), ra.downloadGeneralReport(uid).stream().map(ReportArchiverTest::data).toList());

			// no answer: a session the server refuses, then the server stopped
			Assertions.assertNull(new ReportArchiver("no-such-session").uploadReport(uid, report("refused"), "", ""));
			srv.stop();
			// Like the refused session above, a stopped server makes uploadReport return null
			// rather than throw.
			Assertions.assertNull(ra.uploadReport(uid, report("stopped"), "", ""));
		} finally {
			srv.stop();
		}
	}
}
