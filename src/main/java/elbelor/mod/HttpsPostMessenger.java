/*
 * Posts a JSON object over HTTPS to a URL joined from a base part, with at most one trailing slash
 * removed, and a path part, which gains a leading slash if it lacks one. requestPost delegates to
 * getStrRequestPost and turns a non-blank reply into a JsonElement. getStrRequestPost opens a
 * fresh connection per call, sends the Gson-serialised body, reads the reply only for 200 or 201,
 * and stores the status and an error string. checkConnection sends HEAD to the same URL. Because
 * the connection is cast to HttpsURLConnection, a plain http URL makes the cast throw, which both
 * methods catch.
 */
package elbelor.mod;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.StringJoiner;

import javax.net.ssl.HttpsURLConnection;

import elbelor.util.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Json형식으로 post request요청 수행 (HTTPS)
 *
 */
public class HttpsPostMessenger implements IPostMessenger  {
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	
	private String _runUrlMain = "";
	private String _runUrlSub = "";
	/**
	 * Replaced on every checkConnection or getStrRequestPost call; it refers to the most recent
	 * connection opened.
	 */
	private HttpsURLConnection _conn = null;

	@Override
	public void setUrl(String strUrlMain, String strUrlSub) {
		setUrlMain(strUrlMain);
		setUrlSub(strUrlSub);
	}

	@Override
	public String getUrl() {
		return getUrlMain() + getUrlSub();
	}

	@Override
	public void setUrlMain(String strUrl) {
		int iLastIndex = strUrl.length() - 1;

		if (strUrl.lastIndexOf("/") == iLastIndex) {
			_runUrlMain = strUrl.substring(0, iLastIndex);
		} else {
			_runUrlMain = strUrl;
		}
	}

	@Override
	public String getUrlMain() {
		return _runUrlMain;
	}

	@Override
	public void setUrlSub(String strUrl) {
		// indexOf returning 0 means the path already begins with "/", so "v1/send" becomes
		// "/v1/send" while "/v1/send" is kept.
		if (strUrl.indexOf("/") == 0) {
			_runUrlSub = strUrl;
		} else {
			_runUrlSub = "/" + strUrl;
		}

	}

	@Override
	public String getUrlSub() {
		return _runUrlSub;
	}

	public HttpsPostMessenger(String strUrlMain, String strUrlSub) {
		setUrl(strUrlMain, strUrlSub);
	}

	/**
	 * Defaults of 3000 ms; a 0 given to setTimeout leaves that timeout unset on the connection.
	 */
	private int _connectTimeout = CONNECT_TIMEOUT_MS;
	private int _readTimeout = READ_TIMEOUT_MS;
	
	@Override
	public void setTimeout(int _connectTimeout, int _readTimeout) {
		this._connectTimeout = _connectTimeout;
		this._readTimeout = _readTimeout;
	}
		
	@Override
	public JsonElement requestPost(JsonObject jsoObj) {			
		String strResponse = getStrRequestPost(jsoObj);		

		// Blank means the post failed or returned a status other than 200 or 201; in both cases
		// null is returned without parsing.
		if(null == strResponse || strResponse.isBlank()) {
			log.warn("response is blank (URL : {}, request : {})", getUrl(), jsoObj);
			return null;
		}
		JsonElement jseResponse = JsonUtil.str2json_element(strResponse);
		// An unparseable reply is logged, and its null result is still returned.
		if(null == jseResponse) {
			log.warn("response is not JSON format (URL : {}) : response({}) is null", getUrl(), strResponse);
		}
		log.debug("{} response: {}, str={}", getUrl(), jseResponse, strResponse);
		return jseResponse;
	}
	
	@Override
	public String toString() {
		StringJoiner sj = new StringJoiner(", "); 
		
		sj.add(_runUrlMain);
		sj.add(_runUrlSub);
		sj.add("_connectTimeout:" + _connectTimeout );
		sj.add("_readTimeout:" + _readTimeout );
		
		return sj.toString();
	}
	
	@Override
	public boolean checkConnection() {
		try {			
			URL url = new URL(getUrl());			
			// A non-https URL makes this cast throw, and the catch below then reports the URL as
			// unreachable.
			_conn = (HttpsURLConnection) url.openConnection();
			if( _connectTimeout != 0) {
				_conn.setConnectTimeout(_connectTimeout);
			}
			if( _readTimeout != 0) {
				_conn.setReadTimeout(_readTimeout);
			}
			
			_conn.setRequestMethod("HEAD");
			
			// 405 is accepted because it shows that the server replied but does not support HEAD.
			if (_conn.getResponseCode() == 200 || _conn.getResponseCode()== 405) { //HttpURLConnection.HTTP_BAD_METHOD, HEAD 지원하지 않을 경우			
				log.trace( "checkConnection (URL : {}) OK : responseCode = {}", getUrl(), _conn.getResponseCode()  );
				return true;
			}
			else {
				log.trace( "checkConnection (URL : {}) failed :  responseCode = {}", getUrl(), _conn.getResponseCode()   );
			}
		} catch (Exception e) {			
			log.trace( "checkConnection (URL : {}) failed : ", getUrl(), e );
		}
		return false;
	}
	
	@Override
	public synchronized  String getStrRequestPost(JsonObject jsoObj) {
		String strResponse = "";
		try {			
			URL url = new URL(getUrl());
			_conn = (HttpsURLConnection) url.openConnection();

			_conn.setRequestProperty("Content-Type", "application/json");
			_conn.setRequestProperty("Accept", "application/json");

			_conn.setDoOutput(true);
			_conn.setDoInput(true);			
			_conn.setRequestMethod("POST");
			
			if( _connectTimeout != 0) {
				_conn.setConnectTimeout(_connectTimeout);
			}
			if( _readTimeout != 0) {
				_conn.setReadTimeout(_readTimeout);
			}
			
			_conn.connect();

			//JSON 보내는 Stream
			OutputStreamWriter osw = new OutputStreamWriter(_conn.getOutputStream(), "UTF-8");
			Gson gson = JsonUtil.createGson();
			String reqJson = gson.toJson(jsoObj);
			osw.write(reqJson);
			osw.flush();
			// The body must be complete and closed before getResponseCode waits for the server's
			// reply.
			osw.close();

			StringBuilder sbRes = new StringBuilder();
			_responseCode = _conn.getResponseCode();
			//Response 값 200,201 두가지 모두 성공 
			if (_responseCode == HttpURLConnection.HTTP_OK || _responseCode == HttpURLConnection.HTTP_CREATED) {
				//Response 읽어오는 부분
				BufferedReader br = new BufferedReader(new InputStreamReader(_conn.getInputStream(), "UTF-8"));
				int len = 0;
				char[] crbuf = new char[1024];
				while ((len = br.read(crbuf)) != -1) {
					// substring(0, len) keeps only the characters filled by this read; for
					// example, a 10-char read appends 10 characters even though the buffer holds
					// 1024.
					sbRes.append(String.valueOf(crbuf).substring(0, len));
				}						
				br.close();
				// A successful post clears any earlier error.
				_lastError = "";
			} else {					
				// No body is read on failure, so the result stays ""; the message joins the status
				// code, reason phrase and URL.
				String errMessage = "Http Post Code : " + _responseCode + " / " + _conn.getResponseMessage() + " / ";
				errMessage += getUrl();
				_lastError = errMessage;
				log.warn(errMessage);
			}
			strResponse = sbRes.toString();
			_conn.disconnect();
		} catch (Exception e) {			
			// The status field is not reset here, so a failure before the status is read leaves
			// the previous call's code.
			log.trace( "request (URL : {}) post : ", getUrl(), e  );
			if (_conn != null) {
				_conn.disconnect();
			}
			_lastError = String.format( "request post (URL : %s), error = %s ", getUrl(), e.getMessage() );			
		}
		return strResponse;
	}

	/**
	 * 0 until a post first obtains a status.
	 */
	private int _responseCode = 0;
	private String _lastError = "";
	
	@Override
	public int getResponseCode() {		
		return _responseCode;	
	}
	
	@Override
	public String getLastError() {
		return _lastError;
	}

}
