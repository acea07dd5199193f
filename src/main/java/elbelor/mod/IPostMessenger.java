/*
 * Contract for JSON POST clients: a separately set base URL and path, timeouts, a post returning
 * text or parsed JSON, a reachability check, and the last status and error.
 */
package elbelor.mod;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * request post 전송
 *
 */
public interface IPostMessenger {
	/**
	 * Default timeouts in milliseconds, used until setTimeout changes them.
	 */
	public static final int CONNECT_TIMEOUT_MS = 3000;
	public static final int READ_TIMEOUT_MS = 3000;
	
	void setUrl(String strUrlMain, String strUrlSub);
	String getUrl();

	void setUrlMain(String strUrl);
	String getUrlMain();
	
	void setUrlSub(String strUrl);
	String getUrlSub();
	
	void setTimeout(int _connectTimeout, int _readTimeout);
	
	JsonElement requestPost(JsonObject jsoObj);
	String getStrRequestPost(JsonObject jsoObj);
	
	boolean checkConnection();
	
	int getResponseCode();
	String getLastError();
	
}
