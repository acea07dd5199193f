/*
 * Wraps a report server's HTTP API to save, list, fetch the latest, delete and check for reports
 * of a study. It handles two v1 kinds, "report" and "general-report", plus a legacy format. One
 * messenger, chosen by URL scheme in the constructor, carries every request; each method first
 * points it at an endpoint path with setUrlSub, then posts a JSON body holding the session id and
 * the study instance UID. Download paths pass each reply item to an _imp converter that flattens
 * it into a string map (version, writer, ReportData, created, certSignature, certPem), and the
 * list methods sort those maps newest first by created. Because the endpoint path lives in the
 * shared messenger, set-path-then-post pairs on one instance must not interleave.
 */
package elbelor.mod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import elbelor.cmn.Config;
import elbelor.etc.Pair;
import elbelor.util.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance keeps one session id and one messenger reference for its lifetime; only the
 * messenger's endpoint path changes between calls.
 */
public class ReportArchiver {
	
	/**
	 * Named after the runtime class, so a subclass logs under its own name.
	 */
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Shared by every request; methods change only its endpoint path through setUrlSub, so the
	 * path set by one call stays in place until the next call sets another.
	 */
	private IPostMessenger _iPostReport = null; 
	/**
	 * Sent as the sessionId field of every request body this class builds.
	 */
	private String _strSessionId = "";
	
	private void initPostMessenger(String strUrlMain, String strUrlSub) {
		// URL 프로토콜에 따라 http or https 메신저 결정
		String strUrlLeft5 = strUrlMain.substring(0, 5);	// "http:" or "https"
		// The first five characters pick the messenger, "http:" or "https", and lower-casing lets
		// an upper-case scheme match too; strUrlMain must be at least five characters long, as
		// substring(0, 5) throws otherwise.
		strUrlLeft5 = strUrlLeft5.toLowerCase();
		log.trace("strUrlMain: " + strUrlMain);
		// Comparing "http:" with its colon keeps an https URL out of this branch, since its fifth
		// character is "s".
		if( strUrlLeft5.equals("http:") ) {
			_iPostReport = new HttpPostMessenger(strUrlMain, strUrlSub);
		}
		else if( strUrlLeft5.equals("https") )  {
			_iPostReport = new HttpsPostMessenger(strUrlMain, strUrlSub);
		}
		
		ServerChecker.checkLoginServerAlive();		
	}
	
	public ReportArchiver(String strSessionId) {
		_strSessionId = strSessionId;
		Config cfg = Config.getInstance();
		// The second argument is the fallback used when the config key is absent; the result
		// passes through convertUrl before it reaches initPostMessenger.
		String strUrl = cfg.convertUrl(cfg.getString("common/server/Login_Report/connect", "http://192.168.0.202:7393"));
		// The sub path starts empty; every request method sets its own endpoint before posting.
		initPostMessenger(strUrl, "");
	}
	
	/**
	 * Legacy upload to /add: returns null without any request when either argument is null or
	 * empty, and otherwise returns the reply as converted by JsonUtil.jse2json_array_or_object.
	 */
	public JsonObject uploadReport_legacy(String strStdInstUid, String strJsonReport) {
		if( strStdInstUid == null || strStdInstUid.isEmpty() ) {
			log.trace("uploadReport failed. : Study Instaince UID is null or empty");
			return null;
		}
		if( strJsonReport == null || strJsonReport.isEmpty() ) {
			log.trace("uploadReport failed. : Report data is null or empty");
			return null;
		}

		_iPostReport.setUrlSub("/add");
		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", _strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);
		// The report travels as a JSON text string, unlike uploadReport, which embeds a JsonObject
		// under "report".
		jsonReq.addProperty("ReportData", strJsonReport);
		JsonObject jsonResp = JsonUtil.jse2json_array_or_object( _iPostReport.requestPost(jsonReq) );
		return jsonResp;
	}	
	
	// /v1/report/save-report로 통합 리포트 전송
	public JsonObject uploadReport(String strStdInstUid, JsonObject jsoJsonReport, String certSignature, String certPem) {
		// No request is made and null is returned for a null or empty UID or a null report.
		if( strStdInstUid == null || strStdInstUid.isEmpty() ) {
			log.trace("uploadReport failed. : Study Instaince UID is null or empty");
			return null;
		}
		if( jsoJsonReport == null || !jsoJsonReport.isJsonObject()) {
			log.trace("uploadReport failed. : Report data is null or empty");
			return null;
		}
		_iPostReport.setUrlSub("/v1/report/save-report");
		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", _strSessionId);
		// The key here is studyInstanceUID in lower camel case, while the load, delete and exist
		// requests send StudyInstanceUID.
		jsonReq.addProperty("studyInstanceUID", strStdInstUid);
		jsonReq.add("report", jsoJsonReport);
		// Certificate fields are nested under report_certification; Gson's addProperty stores a
		// null certSignature or certPem as JSON null rather than leaving the key out.
		JsonObject jsonCerti = new JsonObject();
		jsonCerti.addProperty("certSignature", certSignature);
		jsonCerti.addProperty("certPem", certPem);
		jsonReq.add("report_certification", jsonCerti);
		JsonObject jsonResp = JsonUtil.jse2json_array_or_object( _iPostReport.requestPost(jsonReq) );
		return jsonResp;
	}
	
	// /v1/general-report/save-report로 general report 전송
	public JsonObject uploadGeneralReport(String strStdInstUid, JsonObject jsoJsonReport, String certSignature, String certPem) {
		// Same guards and request shape as uploadReport, sent to the general-report endpoint; a
		// change to one body shape likely belongs in both.
		if( strStdInstUid == null || strStdInstUid.isEmpty() ) {
			log.trace("uploadGeneralReport failed. : Study Instaince UID is null or empty");
			return null;
		}
		if( jsoJsonReport == null || !jsoJsonReport.isJsonObject()) {
			log.trace("uploadGeneralReport failed. : Report data is null or empty");
			return null;
		}
		_iPostReport.setUrlSub("/v1/general-report/save-report");
		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", _strSessionId);
		jsonReq.addProperty("studyInstanceUID", strStdInstUid);
		jsonReq.add("report", jsoJsonReport);
		JsonObject jsonCerti = new JsonObject();
		jsonCerti.addProperty("certSignature", certSignature);
		jsonCerti.addProperty("certPem", certPem);
		jsonReq.add("report_certification", jsonCerti);
		JsonObject jsonResp = JsonUtil.jse2json_array_or_object( _iPostReport.requestPost(jsonReq) );
		return jsonResp;
	}
	
	/**
	 * Flattens one legacy /get reply item into a string map and returns null when the item is null
	 * or lacks ReportData. Values are read with getAsString, so ReportData and user are expected
	 * as JSON primitives.
	 */
	private HashMap<String, String> downloadReportAsString_imp(JsonObject jsonResp) {
		
		if( jsonResp == null ) return null; 
		
		JsonElement jeReport = jsonResp.get("ReportData");
		JsonElement jeWriter = jsonResp.get("user");

		if( jeReport == null ) return null;
		
		String strWriter = jeWriter == null ? "" : jeWriter.getAsString();
		String strReportData = jeReport == null ? "" : jeReport.getAsString();

		HashMap<String, String> mapUserReport = new HashMap<String, String>();
		// version "legacy" lets callers of downloadReport tell these maps from v1 ones, whose
		// ReportData holds a serialized report object instead of the stored text.
		mapUserReport.put("version", "legacy");
		mapUserReport.put("writer", strWriter);
		mapUserReport.put("ReportData", strReportData);
		// 작성 날짜
		if (jsonResp.has("created")) {
			// The server's created value is used as is when present; otherwise the reportDate
			// inside the ReportData JSON text is used.
			String strDate = jsonResp.get("created").getAsString();
			mapUserReport.put("created", strDate);
		} else {
			try {
				// Any failure here, whether the text does not parse, is not a JSON object or has
				// no reportDate, lands in the catch and leaves created empty, so the key is always
				// present.
				JsonObject jsonobject = (JsonObject) JsonParser.parseString(strReportData);
				String reportDate = jsonobject.get("reportDate").getAsString();
				mapUserReport.put("created", reportDate);
			} catch (Exception e) {
				mapUserReport.put("created", "");
			}
		}

		//cert signature and cert pem
		if (jsonResp.has("certSignature")) {
			// Legacy certificate fields sit at the top level of the reply; both keys are always
			// put, as empty strings when absent, so readers can call get without null checks.
			String certSignature = jsonResp.get("certSignature").getAsString();
			mapUserReport.put("certSignature", certSignature);
		}
		else
			mapUserReport.put("certSignature", "");
		if (jsonResp.has("certPem")) {
			String certPem = jsonResp.get("certPem").getAsString();
			mapUserReport.put("certPem", certPem);
		}
		else
			mapUserReport.put("certPem", "");
		
		return mapUserReport;
	}
	
	/**
	 * Converts one v1 integrated-report reply item and returns null unless it holds a "report"
	 * object. It rewrites report_data.reportDate and report_data.patient.studyDate in place
	 * through JsonUtil.jsondatestr2str, so the caller's JsonObject changes as well as the returned
	 * ReportData text.
	 */
	private HashMap<String, String> downloadReport_v1_imp(JsonObject jsonResp) {
		
		if( jsonResp == null ) return null; 
		
		JsonObject joReport = null;
		
		
		JsonElement jeWriter = null;
		
		if( jsonResp.has("report") && jsonResp.get("report").isJsonObject()) {
			joReport = jsonResp.get("report").getAsJsonObject();
			
			// writer and the date rewrites apply only when report_data is an object; a report
			// without one still yields a map, with writer empty.
			if (joReport.has("report_data") && joReport.get("report_data").isJsonObject()) {
				JsonObject joReportData = joReport.get("report_data").getAsJsonObject();

				if( joReportData.has("writer")) jeWriter = joReportData.get("writer");

				if( joReportData.has("reportDate")) {
					String strDate = joReportData.get("reportDate").getAsString();
					 // addProperty replaces the existing member, so the converted string
					 // overwrites the original date in the same object.
					 joReportData.addProperty("reportDate", JsonUtil.jsondatestr2str(strDate));
					 joReport.add("report_data", joReportData);
					 log.trace("reportDate = {}",joReportData.get("reportDate").getAsString());
				 }
				 // studyDate is converted only when patient exists and contains that key.
				 if( joReportData.has("patient") && joReportData.get("patient").getAsJsonObject().has("studyDate")) {
					 JsonObject joPatient = joReportData.get("patient").getAsJsonObject();
					 String strDate = joPatient.get("studyDate").getAsString();	
					 joPatient.addProperty("studyDate", JsonUtil.jsondatestr2str(strDate));
					 joReportData.add("patient", joPatient);
					 joReport.add("report_data", joReportData);
					 log.trace("studyDate = {}",joPatient.get("studyDate").getAsString());
				 }				
			
			}
		}
		
		// joReport is still null here when "report" is missing or not an object; the list callers
		// drop such items.
		if( joReport == null ) return null; 
		
		String strWriter = jeWriter == null ? "" : jeWriter.getAsString();

		HashMap<String, String> mapUserReport = new HashMap<String, String>();
		
		mapUserReport.put("version", "v1"); // legacy or v1
		mapUserReport.put("writer", strWriter);
		// ReportData is the whole report object serialized after the date rewrites above, not only
		// report_data.
		mapUserReport.put("ReportData", joReport.toString());	// JSON Object
				
		// 작성 날짜
		mapUserReport.put("created", "");
		// created was preset to empty so the key exists when the reply omits it; when present it
		// goes through the same date conversion as reportDate, whereas the legacy path stores
		// created unchanged and falls back to reportDate.
		if (jsonResp.has("created")) {
			String strDate = jsonResp.get("created").getAsString();
			mapUserReport.put("created", JsonUtil.jsondatestr2str(strDate));
		}

		//cert signature and cert pem
		mapUserReport.put("certSignature", "");
		mapUserReport.put("certPem", "");
		// certSignature and certPem default to empty strings above and are overwritten only by
		// fields present in the nested report_certification object.
		if (jsonResp.has("report_certification")) {
			JsonObject jsoCerti = jsonResp.get("report_certification").getAsJsonObject();
			if( jsoCerti.has("certSignature") )	{
				String certSignature = jsoCerti.get("certSignature").getAsString();
				mapUserReport.put("certSignature", certSignature);
			}
			if( jsoCerti.has("certPem")) {
				String certPem = jsoCerti.get("certPem").getAsString();
				mapUserReport.put("certPem", certPem);
			}
		}
		
		return mapUserReport;
	}

	/**
	 * Public entry to the general-report conversion for a reply the caller already holds; the same
	 * null results and in-place date rewrites apply to jsonObj.
	 */
	public HashMap<String, String> convertReport(JsonObject jsonObj) {
		return downloadGeneralReport_v1_imp(jsonObj);
	}
		


	
	/**
	 * Same conversion as downloadReport_v1_imp, plus a fromIView flag read from report_data.
	 */
	private HashMap<String, String> downloadGeneralReport_v1_imp(JsonObject jsonResp) {
		
		if( jsonResp == null ) return null; 
		
		JsonObject joReport = null;
		
		JsonElement jeWriter = null;
		JsonElement jeFromIView = null;
		
		if( jsonResp.has("report") && jsonResp.get("report").isJsonObject()) {
			joReport = jsonResp.get("report").getAsJsonObject();
			
			if (joReport.has("report_data") && joReport.get("report_data").isJsonObject()) {
				JsonObject joReportData = joReport.get("report_data").getAsJsonObject();

				if( joReportData.has("writer")) jeWriter = joReportData.get("writer");
				if( joReportData.has("fromIView")) jeFromIView = joReportData.get("fromIView");

				if( joReportData.has("reportDate")) {
					String strDate = joReportData.get("reportDate").getAsString();
					 joReportData.addProperty("reportDate", JsonUtil.jsondatestr2str(strDate));
					 joReport.add("report_data", joReportData);
					 log.trace("reportDate = {}",joReportData.get("reportDate").getAsString());
				 }
				 if( joReportData.has("patient") && joReportData.get("patient").getAsJsonObject().has("studyDate")) {
					 JsonObject joPatient = joReportData.get("patient").getAsJsonObject();
					 String strDate = joPatient.get("studyDate").getAsString();	
					 joPatient.addProperty("studyDate", JsonUtil.jsondatestr2str(strDate));
					 joReportData.add("patient", joPatient);
					 joReport.add("report_data", joReportData);
					 log.trace("studyDate = {}",joPatient.get("studyDate").getAsString());
				 }				
			
			}
		}
		
		if( joReport == null ) return null; 
		
		String strWriter = jeWriter == null ? "" : jeWriter.getAsString();
		// fromIView defaults to false when absent and is stored in the map as the text "true" or
		// "false".
		boolean bFromIView = jeFromIView == null ? false : jeFromIView.getAsBoolean();

		HashMap<String, String> mapUserReport = new HashMap<String, String>();
		
		mapUserReport.put("version", "v1");
		mapUserReport.put("writer", strWriter);
		mapUserReport.put("fromIView", bFromIView ? "true" : "false");
		mapUserReport.put("ReportData", joReport.toString());	// JSON Object
				
		// 작성 날짜
		mapUserReport.put("created", "");
		if (jsonResp.has("created")) {
			String strDate = jsonResp.get("created").getAsString();
			mapUserReport.put("created", JsonUtil.jsondatestr2str(strDate));
		}

		//cert signature and cert pem
		mapUserReport.put("certSignature", "");
		mapUserReport.put("certPem", "");
		if (jsonResp.has("report_certification")) {
			JsonObject jsoCerti = jsonResp.get("report_certification").getAsJsonObject();
			if( jsoCerti.has("certSignature") )	{
				String certSignature = jsoCerti.get("certSignature").getAsString();
				mapUserReport.put("certSignature", certSignature);
			}
			if( jsoCerti.has("certPem")) {
				String certPem = jsoCerti.get("certPem").getAsString();
				mapUserReport.put("certPem", certPem);
			}
		}
		
		return mapUserReport;
	}


	// 통합리포트와 legacy 리포트를 모두 불러와 created 기준 최신순으로 정렬
	public List<HashMap<String, String>> downloadReport(String strStdInstUid) {
		
		// Merges v1 and legacy reports into one list. A null result from either source is skipped,
		// so the method returns an empty list rather than null when both fail. The two requests
		// run one after the other on the shared messenger, each setting its own endpoint.
		List<HashMap<String, String>> listUserReport = new ArrayList<HashMap<String, String>>();
		List<HashMap<String, String>> listUserReportV1;
		List<HashMap<String, String>> listUserReportLegacy;

		//통합리포트들만 로드
		listUserReportV1 = downloadReport_v1(strStdInstUid);
		
		//legacy 리포트 로드
		listUserReportLegacy = downloadReportAsString(strStdInstUid);

		if( listUserReportV1 != null ) listUserReport.addAll(listUserReportV1);
		if( listUserReportLegacy != null ) listUserReport.addAll(listUserReportLegacy);
		
		// Orders by created descending with a case-insensitive string comparison, so order follows
		// characters, not parsed dates: "2" sorts ahead of "10", and an empty created sorts after
		// every non-empty one. Every map built by the _imp converters has a created key; for maps
		// without one, a map lacking created sorts before one that has it. Equal values keep their
		// merge order, v1 before legacy, because List.sort is stable.
		class ReportComparator implements Comparator<Map<String, String>> {
			@Override
			public int compare(Map<String, String> arg0, Map<String, String> arg1) {
				if ( !arg0.containsKey("created") && !arg1.containsKey("created")) 
					return 0;
				else if (arg0.containsKey("created") && !arg1.containsKey("created")) 
					return 1;
				else if (!arg0.containsKey("created") && arg1.containsKey("created")) 
					return -1;
				
				String date1 = arg0.get("created").toString();
				String date2 = arg1.get("created").toString();
				return -1 * ( date1.compareToIgnoreCase(date2) );
			}
		};
		
		listUserReport.sort(new ReportComparator());
		
		return listUserReport;
	}

	// general report
	public List<HashMap<String, String>> downloadGeneralReport(String strStdInstUid) {
		// legacy 는 없음.
		List<HashMap<String, String>> listGeneralReport = downloadGeneralReport_v1(strStdInstUid);
		// A failed request gives an empty list, never null, so callers can iterate the result
		// directly.
		if( listGeneralReport == null ) return new ArrayList<HashMap<String, String>>();
		
		// Same ordering rules as the comparator in downloadReport; the two should change together.
		class ReportComparator implements Comparator<Map<String, String>> {
			@Override
			public int compare(Map<String, String> arg0, Map<String, String> arg1) {
				if ( !arg0.containsKey("created") && !arg1.containsKey("created")) 
					return 0;
				else if (arg0.containsKey("created") && !arg1.containsKey("created")) 
					return 1;
				else if (!arg0.containsKey("created") && arg1.containsKey("created")) 
					return -1;
				
				String date1 = arg0.get("created").toString();
				String date2 = arg1.get("created").toString();
				return -1 * ( date1.compareToIgnoreCase(date2) );
			}
		};

		listGeneralReport.sort(new ReportComparator());
		return listGeneralReport;
	}
	
	/**
	 * Loads v1 integrated reports; the reply may be one object or an array. Array items that are
	 * not objects, and items the converter rejects, are skipped; no reply, or any other reply
	 * shape, returns null.
	 */
	protected List<HashMap<String, String>> downloadReport_v1(String strStdInstUid) {
		_iPostReport.setUrlSub("/v1/report/load-reports");
		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", _strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);
		
		JsonElement jsonElement = _iPostReport.requestPost(jsonReq);
		if( jsonElement == null ) return null;
		
		if( jsonElement.isJsonObject()) {
			
			List<HashMap<String, String>> listUserReport = new ArrayList<HashMap<String, String>>();
			
			JsonObject jsonResp = jsonElement.getAsJsonObject();
			HashMap<String, String> mapUserReport = downloadReport_v1_imp(jsonResp);
			// An object reply still yields a list, holding zero or one map.
			if( mapUserReport != null ) listUserReport.add(mapUserReport);
			
			return listUserReport;
		} else if( jsonElement.isJsonArray()) {
			
			List<HashMap<String, String>> listUserReport = new ArrayList<HashMap<String, String>>();
			
			JsonArray jsaResp = jsonElement.getAsJsonArray();
			for(int n = 0 ; n < jsaResp.size(); n++) {
				if( jsaResp.get(n).isJsonObject() ) {
					JsonObject jsonResp = jsaResp.get(n).getAsJsonObject();

					HashMap<String, String> mapUserReport = downloadReport_v1_imp(jsonResp);
					if( mapUserReport != null ) listUserReport.add(mapUserReport);					
				}
			}			
			
			return listUserReport;
		} else {
			return null;
		}
	}
	
	/**
	 * Same flow as downloadReport_v1 against the general-report endpoint, using the converter that
	 * also reads fromIView.
	 */
	protected List<HashMap<String, String>> downloadGeneralReport_v1(String strStdInstUid) {
		_iPostReport.setUrlSub("/v1/general-report/load-reports");
		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", _strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);
		
		JsonElement jsonElement = _iPostReport.requestPost(jsonReq);
		if( jsonElement == null ) return null;
		
		if( jsonElement.isJsonObject()) {
			
			List<HashMap<String, String>> listUserReport = new ArrayList<HashMap<String, String>>();
			
			JsonObject jsonResp = jsonElement.getAsJsonObject();
			HashMap<String, String> mapUserReport = downloadGeneralReport_v1_imp(jsonResp);
			if( mapUserReport != null ) listUserReport.add(mapUserReport);
			
			return listUserReport;
		} else if( jsonElement.isJsonArray()) {
			
			List<HashMap<String, String>> listUserReport = new ArrayList<HashMap<String, String>>();
			
			JsonArray jsaResp = jsonElement.getAsJsonArray();
			for(int n = 0 ; n < jsaResp.size(); n++) {
				if( jsaResp.get(n).isJsonObject() ) {
					JsonObject jsonResp = jsaResp.get(n).getAsJsonObject();

					HashMap<String, String> mapUserReport = downloadGeneralReport_v1_imp(jsonResp);
					if( mapUserReport != null ) listUserReport.add(mapUserReport);					
				}
			}			
			
			return listUserReport;
		} else {
			return null;
		}
	}
	
	/**
	 * Legacy load from /get, parsed by the legacy converter; a null reply, or one that is neither
	 * object nor array, gives null.
	 */
	protected List<HashMap<String, String>> downloadReportAsString(String strStdInstUid) {
		_iPostReport.setUrlSub("/get");
		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", _strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);
		
		JsonElement jsonElement = _iPostReport.requestPost(jsonReq);
		if( jsonElement == null ) return null;
		
		if( jsonElement.isJsonObject()) {
			
			List<HashMap<String, String>> listUserReport = new ArrayList<HashMap<String, String>>();
			
			JsonObject jsonResp = jsonElement.getAsJsonObject();
			HashMap<String, String> mapUserReport = downloadReportAsString_imp(jsonResp);
			if( mapUserReport != null ) listUserReport.add(mapUserReport);
			
			return listUserReport;
		} else if( jsonElement.isJsonArray()) {
			
			List<HashMap<String, String>> listUserReport = new ArrayList<HashMap<String, String>>();
			
			JsonArray jsaResp = jsonElement.getAsJsonArray();
			for(int n = 0 ; n < jsaResp.size(); n++) {
				if( jsaResp.get(n).isJsonObject() ) {
					JsonObject jsonResp = jsaResp.get(n).getAsJsonObject();
					HashMap<String, String> mapUserReport = downloadReportAsString_imp(jsonResp);
					if( mapUserReport != null ) listUserReport.add(mapUserReport);					
				}
			}
			
			return listUserReport;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns null with no request when either argument is null or empty. Otherwise it posts the
	 * delete and returns (true, "") for any non-null reply, since the reply body is not inspected;
	 * (false, message) comes only from a null reply.
	 */
	public Pair<Boolean, String> deleteReports_v1(String strStdInstUid, String strCreated) {
		// strStdInstUid
		if( strStdInstUid == null || strStdInstUid.isEmpty() ) {
			log.trace("deleteReports failed. : Study Instaince UID is null or empty");
			return null;
		}
		// strCreated
		if( strCreated == null || strCreated.isEmpty() ) {
			log.trace("deleteReports failed. : created string is null or empty");
			return null;
		}
		
		_iPostReport.setUrlSub("/v1/report/delete-report");

		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", _strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);
		jsonReq.addProperty("created", strCreated);
		
		JsonElement jsonElement = _iPostReport.requestPost(jsonReq);
		if( jsonElement == null ) return new Pair<Boolean, String>(false, "Delete reports failed. respone is null");
		
		return new Pair<Boolean, String>(true, "");
	}

	/**
	 * Same contract as deleteReports_v1, sent to the general-report delete endpoint.
	 */
	public Pair<Boolean, String> deleteGeneralReports_v1(String strStdInstUid, String strCreated) {
		// strStdInstUid
		if( strStdInstUid == null || strStdInstUid.isEmpty() ) {
			log.trace("deleteGeneralReports failed. : Study Instaince UID is null or empty");
			return null;
		}
		// strCreated
		if( strCreated == null || strCreated.isEmpty() ) {
			log.trace("deleteGeneralReports failed. : created string is null or empty");
			return null;
		}
		
		_iPostReport.setUrlSub("/v1/general-report/delete-report");

		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", _strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);
		jsonReq.addProperty("created", strCreated);
		
		JsonElement jsonElement = _iPostReport.requestPost(jsonReq);
		if( jsonElement == null ) return new Pair<Boolean, String>(false, "Delete reports failed. respone is null");
		
		return new Pair<Boolean, String>(true, "");
	}

	/**
	 * Fetches one v1 report: an object reply is converted directly, while an array reply uses only
	 * its first element and gives null when the array is empty or that element is not an object.
	 */
	public Map<String, String> downloadLastReport_v1(String strStdInstUid) {
		
		_iPostReport.setUrlSub("/v1/report/load-lastreport");
		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", _strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);
		
		JsonElement jsonElement = _iPostReport.requestPost(jsonReq);
		if( jsonElement == null ) return null;
		
		if( jsonElement.isJsonObject()) {
			
			JsonObject jsonResp = jsonElement.getAsJsonObject();
			Map<String, String> mapUserReport = downloadReport_v1_imp(jsonResp);

			return mapUserReport;
		} else if( jsonElement.isJsonArray()) {

			Map<String, String> mapUserReport = null;

			JsonArray jsaResp = jsonElement.getAsJsonArray();
			if(jsaResp.size() > 0) {
				if( jsaResp.get(0).isJsonObject() ) {
					JsonObject jsonResp = jsaResp.get(0).getAsJsonObject();
					
					mapUserReport = downloadReport_v1_imp(jsonResp);
				}
			}
			
			return mapUserReport;			
		} else {
			return null;
		}
	}

	//last general report 가져오기
	public Map<String, String> downloadLastGeneralReport_v1(String strStdInstUid) {

		// Same as downloadLastReport_v1 with the general-report endpoint and converter, so the map
		// also carries fromIView.
		_iPostReport.setUrlSub("/v1/general-report/load-lastreport");
		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", _strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);
		
		JsonElement jsonElement = _iPostReport.requestPost(jsonReq);
		if( jsonElement == null ) return null;
		
		if( jsonElement.isJsonObject()) {
			
			JsonObject jsonResp = jsonElement.getAsJsonObject();
			Map<String, String> mapUserReport = downloadGeneralReport_v1_imp(jsonResp);

			return mapUserReport;
		} else if( jsonElement.isJsonArray()) {

			Map<String, String> mapUserReport = null;

			JsonArray jsaResp = jsonElement.getAsJsonArray();
			if(jsaResp.size() > 0) {
				if( jsaResp.get(0).isJsonObject() ) {
					JsonObject jsonResp = jsaResp.get(0).getAsJsonObject();
					
					mapUserReport = downloadGeneralReport_v1_imp(jsonResp);
				}
			}
			
			return mapUserReport;			
		} else {
			return null;
		}		
	}

	/**
	 * Asks /exist2 about the given UIDs. The endpoint is set before the empty-list check, so even
	 * a call that returns null early changes the messenger's path.
	 */
	public String checkExistReport(List<String> listStrStdInstUid) {
		_iPostReport.setUrlSub("/exist2");
		
		if( listStrStdInstUid == null || listStrStdInstUid.isEmpty() ) return null;
		
		JsonObject jsonReq = new JsonObject();
		String strStdInstUidSet = "";
		
		// UIDs are joined with this splitter, so ["a","b","c"] becomes "a,b,c", and the splitter
		// itself is sent as ArraySpliter; a one-element list sends that UID unchanged.
		String strSpliter = ",";
		strStdInstUidSet = listStrStdInstUid.get(0);	// 첫 번째
		for(int i = 1 ; i < listStrStdInstUid.size() ; i++) {
			String strStdInstUid = listStrStdInstUid.get(i);
			strStdInstUidSet += strSpliter;
			strStdInstUidSet += strStdInstUid;
		}
		jsonReq.addProperty("sessionId", _strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUidSet);
		jsonReq.addProperty("ArraySpliter", strSpliter);
				
		log.trace("_iPostReport: " + _iPostReport.getUrl());
		
		JsonObject jsonResp = JsonUtil.jse2json_array_or_object( _iPostReport.requestPost(jsonReq) );

		if( jsonResp == null ) return null;
		
		// A missing _id makes getAsString run on null and throw, and that is caught below like any
		// other failure to read it as a string, returning null.
		JsonElement jeIdSet = jsonResp.get("_id");
		String strIdSet = "";
		try {
			strIdSet = jeIdSet.getAsString();
		}
		catch(Exception e) {
			System.err.println("ReportArchiver.checkExist2(): jeIdSet.getAsString() failed.");
			return null;
		}
		
		return strIdSet;
	}

	
	/**
	 * Same request building and reply handling as checkExistReport, against the v1 report exist
	 * endpoint.
	 */
	public String checkExistReport_v1(List<String> listStrStdInstUid) {
		_iPostReport.setUrlSub("/v1/report/exist-report");
		
		if( listStrStdInstUid == null || listStrStdInstUid.isEmpty() ) return null;
		
		JsonObject jsonReq = new JsonObject();
		String strStdInstUidSet = "";
		
		String strSpliter = ",";
		strStdInstUidSet = listStrStdInstUid.get(0);	// 첫 번째
		for(int i = 1 ; i < listStrStdInstUid.size() ; i++) {
			String strStdInstUid = listStrStdInstUid.get(i);
			strStdInstUidSet += strSpliter;
			strStdInstUidSet += strStdInstUid;
		}
		jsonReq.addProperty("sessionId", _strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUidSet);
		jsonReq.addProperty("ArraySpliter", strSpliter);
				
		log.trace("_iPostReport: " + _iPostReport.getUrl());
		
		JsonObject jsonResp = JsonUtil.jse2json_array_or_object( _iPostReport.requestPost(jsonReq) );

		if( jsonResp == null ) return null;
		
		JsonElement jeIdSet = jsonResp.get("_id");
		String strIdSet = "";
		try {
			strIdSet = jeIdSet.getAsString();
		}
		catch(Exception e) {
			System.err.println("ReportArchiver.checkExistReport(): jeIdSet.getAsString() failed.");
			return null;
		}
		
		return strIdSet;
	}	
	
	// 존재하는 general report 찾기
	public String checkExistGeneralReport_v1(List<String> listStrStdInstUid) {
		// Same as checkExistReport_v1 for general reports.
		_iPostReport.setUrlSub("/v1/general-report/exist-report");
		
		if( listStrStdInstUid == null || listStrStdInstUid.isEmpty() ) return null;
		
		JsonObject jsonReq = new JsonObject();
		String strStdInstUidSet = "";
		
		String strSpliter = ",";
		strStdInstUidSet = listStrStdInstUid.get(0);	// 첫 번째
		for(int i = 1 ; i < listStrStdInstUid.size() ; i++) {
			String strStdInstUid = listStrStdInstUid.get(i);
			strStdInstUidSet += strSpliter;
			strStdInstUidSet += strStdInstUid;
		}
		jsonReq.addProperty("sessionId", _strSessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUidSet);
		jsonReq.addProperty("ArraySpliter", strSpliter);
				
		log.trace("_iPostReport: " + _iPostReport.getUrl());
		
		JsonObject jsonResp = JsonUtil.jse2json_array_or_object( _iPostReport.requestPost(jsonReq) );

		if( jsonResp == null ) return null;
		
		JsonElement jeIdSet = jsonResp.get("_id");
		String strIdSet = "";
		try {
			strIdSet = jeIdSet.getAsString();
		}
		catch(Exception e) {
			System.err.println("ReportArchiver.checkExistGeneralReport(): jeIdSet.getAsString() failed.");
			return null;
		}
		
		return strIdSet;
	}

	/**
	 * Delegates to the shared messenger; since every request goes through it, read this right
	 * after the call it should describe.
	 */
	public int getResponseCode() {
		return _iPostReport.getResponseCode();
	}
	
	/**
	 * Also delegates to the shared messenger, so it reflects whatever the messenger holds when
	 * called.
	 */
	public String getLastError() {
		return _iPostReport.getLastError();
	}
}
