/*
 * Gson setup and lenient conversions of server JSON: parsing returns null instead of throwing,
 * non-object results are wrapped in an object, and ISO-8601 date strings are reformatted to local
 * time.
 */
package elbelor.util;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtil {
	protected static Logger log = LoggerFactory.getLogger(JsonUtil.class);

	public static Gson createGson() {
		// serializeSpecialFloatingPointValues lets NaN and Infinity doubles be written instead of
		// rejected.
		return new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create();
	}

	/**
	 * 문자열을 JsonElement로. 실패하면 null
	 */
	public static JsonElement str2json_element(String str) {
		if (str == null || str.isBlank()) return null;
		try {
			return JsonParser.parseString(str);
		} catch (Exception e) {
			log.trace(new StringBuilder("str2json_element failed : ").append(str).toString(), e);
			return null;
		}
	}

	/**
	 * 응답 JsonElement를 JsonObject로. 객체가 아니면 {"result": ...}로 감싼다. null이면 null
	 */
	public static JsonObject jse2json_array_or_object(JsonElement jse) {
		if (jse == null || jse.isJsonNull()) return null;
		if (jse.isJsonObject()) return jse.getAsJsonObject();
		JsonObject jso = new JsonObject();
		// A non-object such as [1,2] becomes {"result":[1,2]}, so callers receive an object or
		// null.
		jso.add("result", jse);
		return jso;
	}

	/**
	 * 서버의 JSON 날짜(ISO-8601)를 "yyyy-MM-dd HH:mm:ss" (local time)로. 읽을 수 없으면 그대로
	 */
	public static String jsondatestr2str(String strDate) {
		if (strDate == null) return "";
		DateTimeFormatter out = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		try {
			// Strings with an offset are shifted to the system zone; strings without one fall
			// through to LocalDateTime and keep their clock time; anything else is returned
			// unchanged.
			return OffsetDateTime.parse(strDate).atZoneSameInstant(ZoneId.systemDefault()).format(out);
		} catch (DateTimeParseException e) {
		}
		try {
			return LocalDateTime.parse(strDate).format(out);
		} catch (DateTimeParseException e) {
		}
		return strDate;
	}
}
