/*
 * Probes the login/report server, the PACS and the AI server, and checks whether a user's session
 * is still known to the login server. Each check returns a Pair of a success flag and a reason
 * text, and also sets a matching static JavaFX BooleanProperty so UI code can bind to the last
 * result. Server URLs come from Config; an http: or https: prefix picks HttpPostMessenger or
 * HttpsPostMessenger, each given 3000 ms connect and read timeouts. checSession relies on
 * searchSession, which, like deleteSession, posts JSON to the login server and turns every failure
 * into an empty or false result instead of throwing.
 */
package elbelor.mod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import elbelor.cmn.Config;
import elbelor.dcm.CEchoSCU;
import elbelor.etc.Pair;
import elbelor.util.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerChecker {
	protected static Logger log = LoggerFactory.getLogger(ServerChecker.class);
	
	// 서버 상태를 나타내는 프로퍼티 변수
    public static BooleanProperty isLoginServerAlive = new SimpleBooleanProperty(false);
    /**
     * Each flag starts false and is changed in this class only by its own check method, so false
     * means either not yet checked or the last check failed.
     */
    public static BooleanProperty isMPACSServerAlive = new SimpleBooleanProperty(false);
    public static BooleanProperty isAIServerAlive = new SimpleBooleanProperty(false);
        
    // 세션 상태를 나타내는 프로퍼티 변수
    public static BooleanProperty isSessionExist = new SimpleBooleanProperty(false);
    
    /* 
     * Login Server의 /alive 에 JSON POST 요청을 보내 연결을 확인한다.
     * TIME-OUT은 Connect=3000ms, Read=3000ms로 설정한다.
     * 응답 JSON의 status가 OK 이면 정상이다.
     */
	public static Pair<Boolean,String> checkLoginServerAlive() {
	    String strErrorReason = "OK";
	    try {
	        String strUrl = Config.getInstance().convertUrl(Config.getInstance().getString("common/server/Login_Report/connect"));
            // Only http: and https: prefixes, in any case, create a messenger. Any other scheme
            // leaves it null, so setTimeout throws and the catch reports the failure with the
            // exception message.
            IPostMessenger aliveCon = null;
            if (strUrl.toLowerCase().startsWith("http:") == true)
                aliveCon = new HttpPostMessenger(strUrl, "/alive");
            else if (strUrl.toLowerCase().startsWith("https:") == true)
                aliveCon = new HttpsPostMessenger(strUrl, "/alive");
            aliveCon.setTimeout(3000, 3000);
            
            JsonObject jsonReq = new JsonObject();
            jsonReq.addProperty("AreYouAlive", "Check");
            
            JsonObject jsonResp = JsonUtil.jse2json_array_or_object(aliveCon.requestPost(jsonReq));
            // Stays false unless the response carries a status equal to OK ignoring case, so ok
            // also passes; a null response or a missing status counts as failure.
            boolean bSuccess = false;
                        
            // 응답의 status가 OK 이면 정상 응답이다.
            if (jsonResp != null && jsonResp.has("status") == true) {
                bSuccess = jsonResp.get("status").getAsString().equalsIgnoreCase("OK");
            }
            // 정상 응답이 아니면 Login Server가 죽어있는 것으로 보고 에러 처리한다.
            if (bSuccess == false) {
                strErrorReason = new StringBuilder("check (Login Server) server failed. : ")
                        .append("connect - ").append(strUrl).toString();
                isLoginServerAlive.set(false);
                return new Pair<Boolean,String>(false, strErrorReason);
            }            
        } catch (Exception e) {
            strErrorReason = new StringBuilder("check (Login Server) server failed. ")
                    .append(e.getLocalizedMessage()).toString();
            isLoginServerAlive.set(false);
	        return new Pair<Boolean,String>(false, strErrorReason);
	    }
	    // Reached only when status was OK, so the reason returned is still OK.
	    isLoginServerAlive.set(true);
	    return new Pair<Boolean,String>(true, strErrorReason);
    }
        
	/* 
	 * MPACS에 C-Echo를 전송하여 연결을 확인한다.
	 * 
	 * - calling AE Title: mView/qrservice/localaet 설정 (기본값 MVIEW)
	 * - called AE Title: common/server/PACS/aetitle 설정
	 * - IP, Port: common/server/PACS/connect 설정의 "host:port" 부분
	 */        
	public static Pair<Boolean,String> checkMPACSServerAlive() {
	    String strErrorReason = "OK";
	    // Fresh single-thread executors are created on every call and handed to the echo client.
	    // The finally block shuts both down on every exit, including the early return and the
	    // exception path, so no executor outlives the call.
	    ExecutorService executor = Executors.newFixedThreadPool(1);
        ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(1);

        try {
            String callingAET = Config.getInstance().getString("mView/qrservice/localaet", "MVIEW");
            CEchoSCU scu = new CEchoSCU(callingAET);
            scu.setExecutor(executor);
            scu.setScheduledExecutor(scheduledExecutor);
            
            String strAETitle = Config.getInstance().getString("common/server/PACS/aetitle");
            String strConnect = Config.getInstance().getString("common/server/PACS/connect").toLowerCase(); 
            strConnect = strConnect.replace("http:", "");
            strConnect = strConnect.replace("https:", "");
            if(strConnect.startsWith("//"))
                strConnect = strConnect.substring(2);
            String[] strConnects = strConnect.split(":");
            if (strConnects.length != 2) {
                strErrorReason = new StringBuilder("check (MPACS) server failed. connect string is ")
                        .append(strConnect).toString();
                isMPACSServerAlive.set(false);
                return new Pair<Boolean,String>(false, strErrorReason);
            }

            // The result of echo is not used; success means only that echo returned without
            // throwing.
            scu.echo(strAETitle, strConnects[0], Integer.parseInt(strConnects[1]));
        } catch (Exception e) {
            strErrorReason = new StringBuilder("check (MPACS) server failed. ")
                    .append(e.getLocalizedMessage()).toString();
            isMPACSServerAlive.set(false);
            return new Pair<Boolean,String>(false, strErrorReason);
        }
        finally {
	        executor.shutdown();
	        scheduledExecutor.shutdown();
	    }
	    isMPACSServerAlive.set(true);
	    return new Pair<Boolean,String>(true, strErrorReason);
	}
	    	
	/* 
     * AI 서버에는 request 메쎄지를 보내지 않고 접속만 하여 연결을 확인한다.
     * TIME-OUT은 Connect=3000ms, Read=3000ms로 설정한다.
	 */
	public static Pair<Boolean,String> checAIServerAlive() {
	    String strErrorReason = "OK";    	    
	    try {
            String strUrl = Config.getInstance().convertUrl(Config.getInstance().getString("common/server/AI_OCR/connect"));
            // As in checkLoginServerAlive, an unknown scheme leaves the messenger null, so
            // setTimeout throws and the catch reports the failure.
            IPostMessenger aliveCon = null;
            if (strUrl.toLowerCase().startsWith("http:") == true)
                aliveCon = new HttpPostMessenger(strUrl, "/reqDiag");
            else if (strUrl.toLowerCase().startsWith("https:") == true)
                aliveCon = new HttpsPostMessenger(strUrl, "/reqDiag");
            aliveCon.setTimeout(3000, 3000);
                        
            if (aliveCon.checkConnection() == false) {
                strErrorReason = new StringBuilder("Connect to AI Server failed. ")
                        .append(" connect string is ").append(strUrl).toString();
                isAIServerAlive.set(false);
                return new Pair<Boolean,String>(false, strErrorReason);
            }
                        
        } catch (Exception e) {
            strErrorReason = new StringBuilder("check (AI Server) server failed. ")
                    .append(e.getLocalizedMessage()).toString();
            isAIServerAlive.set(false);
            return new Pair<Boolean,String>(false, strErrorReason);
        }
	    isAIServerAlive.set(true);
	    // Unlike the other checks, success here returns an empty reason instead of OK.
	    return new Pair<Boolean,String>(true, "");
	}
			
	// client의 session id를 확인한다.
	public static Pair<Boolean,String> checSession(UserModel user) {
	    String strErrorReason = "OK";
	    // Checking is opt-in: unless mView/checkServer is true, the session is reported valid with
	    // the reason No check, and isSessionExist is left unchanged.
	    if(Config.getInstance().getBoolean("mView/checkServer", false) == false) {
	        return new Pair<Boolean,String>(true, "No check");
	    }
	            
	    if(user == null) {
	        strErrorReason = "Login user is empty";
	        isSessionExist.set(false);
	        log.trace("checSession failed : {}", strErrorReason);
	        return new Pair<Boolean,String>(false, strErrorReason);
	    }
	            
	    String id = user.getId();
	    if(id == null || id.isBlank()) {
	        strErrorReason = "Login user ID is empty";
            isSessionExist.set(false);
            log.trace("checSession failed : {}", strErrorReason);
            return new Pair<Boolean,String>(false, strErrorReason);
	    }
	    
	    String strCurSessionID = user.getSessionId();
	    // searchSession needs a non-null id because it calls equalsIgnoreCase before its try
	    // block; the checks above guarantee that. For the id administrator it returns an empty
	    // list without contacting the server, so that user always fails below with Server has no
	    // user session when checking is enabled.
	    List<Map<String, String>> sessions = searchSession(id);
	    
	    log.trace("Current logged user({}) count : {}", id, sessions.size());
        if (sessions.size()==0) {
            strErrorReason = "Server has no user session.";
            isSessionExist.set(false);
            log.trace("checSession failed : {}", strErrorReason);
            return new Pair<Boolean,String>(false, strErrorReason);
        }
        for (Map<String, String> session : sessions) {
            // The user may hold several sessions; one exact match of the sessionId field with the
            // current session id is enough.
            if (session.get("sessionId").equals(strCurSessionID)) {
                isSessionExist.set(true);
                log.trace("checSession success");
                return new Pair<Boolean,String>(true, strErrorReason);
            }
        }
        strErrorReason = "Server has no matched user session.";
        isSessionExist.set(false);
        log.trace("checSession failed : {}", strErrorReason);
        return new Pair<Boolean,String>(false, strErrorReason);
	}
	
	/**
	 * Returns a new list that is never null. A null response, a missing result or a network error
	 * yields an empty list. A non-array result or a non-object item makes Gson throw into the
	 * catch, which returns the sessions collected so far. All failures are only trace-logged, so
	 * callers cannot tell a failure from a user with no sessions.
	 */
	public static List<Map<String, String>> searchSession(String id) {
        List<Map<String, String>> sessions = new ArrayList<>();
        if (id.equalsIgnoreCase("administrator"))
            return sessions;
        try{
            String strUrl = Config.getInstance().convertUrl(Config.getInstance().getString("common/server/Login_Report/connect"));
            IPostMessenger loginCon = null;
            if (strUrl.toLowerCase().startsWith("http:") == true)
                loginCon = new HttpPostMessenger(strUrl, "/v1/oauth/search-session");
            else if (strUrl.toLowerCase().startsWith("https:") == true)
                loginCon = new HttpsPostMessenger(strUrl, "/v1/oauth/search-session");
            loginCon.setTimeout(3000, 3000);
            
            JsonObject jsonReq = new JsonObject();
            jsonReq.addProperty("id", id);
            
            JsonObject jsonResp = JsonUtil.jse2json_array_or_object(loginCon.requestPost(jsonReq));
            
            if (jsonResp == null) {
                log.trace("ServerChecker.searchSession(): Retrieve failure.");
                return sessions;
            }
        
            if (jsonResp.has("result") == false) {
                log.trace("ServerChecker.searchSession(): Retrieve failure. (no result)");
                return sessions;
            }
            
            JsonArray jsonSessionArray = jsonResp.get("result").getAsJsonArray();
            if (jsonSessionArray == null){
                log.trace("ServerChecker.searchSession(): Retrieve failure.");
                return sessions;
            }
            
            for (int n=0;n<jsonSessionArray.size();n++) {
                // Each session object is flattened to its primitive fields as strings; nested
                // objects, arrays and JSON nulls are dropped. For example, {sessionId:abc,
                // count:2, info:{...}} becomes {sessionId=abc, count=2}.
                Map<String, String> session = new HashMap<>();
                JsonObject jsonSessionItem = jsonSessionArray.get(n).getAsJsonObject();
                Set<String> keys = jsonSessionItem.keySet();
                for(String key:keys) {
                    JsonElement item = jsonSessionItem.get(key);
                    if(item.isJsonPrimitive()) {
                        String value = item.getAsString();
                        session.put(key, value);
                    }
                }
                sessions.add(session);
            }
            return sessions;
        } catch (Exception e) {
            log.trace("ServerChecker.searchSession(): Getting JsonElement failure.",e);
            return sessions;
        }
    }
	
	/**
	 * Posts the session id to remove-session and returns true only when the response holds a
	 * result array with at least one element. Any failure, including an unknown URL scheme or a
	 * non-array result, returns false and is only trace-logged.
	 */
	public static boolean deleteSession(String sessionId) {
        try{
            String strUrl = Config.getInstance().convertUrl(Config.getInstance().getString("common/server/Login_Report/connect"));
            IPostMessenger loginCon = null;
            if (strUrl.toLowerCase().startsWith("http:") == true)
                loginCon = new HttpPostMessenger(strUrl, "/v1/oauth/remove-session");
            else if (strUrl.toLowerCase().startsWith("https:") == true)
                loginCon = new HttpsPostMessenger(strUrl, "/v1/oauth/remove-session");
            loginCon.setTimeout(3000, 3000);
            
            JsonObject jsonReq = new JsonObject();
            jsonReq.addProperty("session", sessionId);
            
            JsonObject jsonResp = JsonUtil.jse2json_array_or_object(loginCon.requestPost(jsonReq));
            
            if (jsonResp == null) {
                log.trace("ServerChecker.deleteSession(): Retrieve failure.");
                return false;
            }
            
            if (jsonResp.has("result") == false) {
                log.trace("ServerChecker.deleteSession(): Retrieve failure. (no result)");
                return false;
            }
            
            JsonArray jsonSessionArray = jsonResp.get("result").getAsJsonArray();
            if (jsonSessionArray == null){
                log.trace("ServerChecker.deleteSession(): Retrieve failure.");
                return false;
            }
            
            return jsonSessionArray.size() > 0;
        } catch (Exception e) {
            log.trace("ServerChecker.deleteSession(): Getting JsonElement failure.",e);
            return false;
        }
    }
}
