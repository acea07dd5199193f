/*
 * Sends a batch of images to an OCR HTTP service and turns its JSON reply into one string per
 * image. The public entry point reads the config key "bus/ocr/apiversion" to pick a protocol.
 * Version "0" posts a bare array of grayscale images encoded with ImgProc.bi2str and reads a flat
 * "result" string array. Any other value goes through SelvyOcrV1: it builds a request carrying
 * user and client version metadata, posts it, and flattens the nested per-image results.
 * SelvyOcrV1.checkResponse reads the same v1 reply shape as response, but draws the reported boxes
 * onto the source images instead of returning text.
 */
package elbelor.mod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import elbelor.cmn.Config;
import elbelor.img.ImgProc;
import elbelor.util.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCR_Selvas {
	/**
	 * Builds v1 request bodies and reads v1 replies. The reply's outer "results" array is read by
	 * position, so entry n is treated as the result for image n of the list that was sent.
	 */
	static class SelvyOcrV1 {
		static JsonObject request(String user_id, List<BufferedImage> list) {
			// These assertions run only when the JVM has assertions enabled; otherwise a null or
			// blank user_id goes into the request unchecked.
			assert(user_id != null);
			assert(!user_id.isBlank());

			JsonObject jsoRequest = new JsonObject();

			jsoRequest.addProperty("user_id", user_id);

			String client_version = Config.getInstance().getVersion();
			jsoRequest.addProperty("client_version", client_version);
			
			//	image_count
			int image_count = list.size();
			// image_count is taken from the list size, so it always equals the number of entries
			// the loop below adds to image_list.
			jsoRequest.addProperty("image_count", image_count);
			
			//	image_list
			JsonArray jsaImageList = new JsonArray();
			jsoRequest.add("image_list", jsaImageList);
			
			for(int n = 0; n < list.size(); n++) {
				BufferedImage bi = list.get(n);
				// The image is converted before its size is read, so the reported dimensions are
				// those of the grayscale copy; "columns" receives the height and "rows" the width.
				bi = ImgProc.convert(bi, BufferedImage.TYPE_BYTE_GRAY);
				String bistr = ImgProc.bi2str(bi);
				
				JsonObject jsoImageItem = new JsonObject();
				
				//	image item - check_character
				jsoImageItem.addProperty("check_character", false);
				
				//	image item - index
				jsoImageItem.addProperty("index", n);
				
				//	image item - columns
				jsoImageItem.addProperty("columns", bi.getHeight());
								
				//	image item - rows
				jsoImageItem.addProperty("rows", bi.getWidth());
								
				//	image item - image_type
				jsoImageItem.addProperty("image_type", "ConvertToGray");
								
				//	image item - image_data
				jsoImageItem.addProperty("image_data", bistr);
				
				jsaImageList.add(jsoImageItem);
			}
			
			return jsoRequest;
		}
		
		// Draws the recognized text and character boxes onto the source images
		static void checkResponse(List<BufferedImage> list, JsonObject jsoResponse) {
			// With no "results" in the reply, nothing is drawn and the method just returns.
			if(jsoResponse == null || !jsoResponse.has("results")) {
				OCR_Tesseract.log.trace("SelvyOcrV1.checkResponse : response is null");
				return;
			}
			
			JsonArray jsaResultList = jsoResponse.get("results").getAsJsonArray();
			
			for(int n = 0; n < jsaResultList.size(); n++) {
				JsonObject jsoResultOne = jsaResultList.get(n).getAsJsonObject();
				if(jsoResultOne == null || !jsoResultOne.has("results")) {
					OCR_Tesseract.log.trace("SelvyOcrV1.checkResponse : response(index:{}) is null", n);
					continue;
				}
				
				JsonElement jseResult = jsoResultOne.get("results");
				// Entries whose "results" is not an array, or is an empty array, are skipped, so
				// their image is left untouched.
				if(jseResult.isJsonArray() == false || jsoResultOne.get("results").getAsJsonArray().isJsonNull() || 
						jsoResultOne.get("results").getAsJsonArray().size() == 0) {
					OCR_Tesseract.log.trace("SelvyOcrV1.checkResponse : response(index:{}) has no results", n);
					continue;
				}
				
				if(jsoResultOne.has("index")) {
					assert(n == jsoResultOne.get("index").getAsInt());
				}

				// Drawing goes straight onto the caller's image through its Graphics2D, so the
				// list passed in is modified; the reply must not hold more entries than the list.
				BufferedImage bi = list.get(n);
				Graphics2D g = (Graphics2D)bi.getGraphics();

				JsonArray jsaResultValue = jsoResultOne.get("results").getAsJsonArray();
				StringBuilder sb = new StringBuilder();
				for(int m = 0; m < jsaResultValue.size(); m++) {
					JsonObject jsoOcrOne = jsaResultValue.get(m).getAsJsonObject();
					if(jsoOcrOne.has("ocr_index")) {
						assert(m == jsoOcrOne.get("ocr_index").getAsInt());
					}

					if(jsoOcrOne.has("result")) {
						JsonObject jsoOcrResult = jsoOcrOne.get("result").getAsJsonObject();
						
						if(jsoOcrResult.has("txt")) {
							String strOcrResult = jsoOcrResult.get("txt").getAsString();
							sb.append("[" + strOcrResult + "]");
							
							// The whole-text box is drawn in translucent green (alpha 80), with
							// width x1-x0 and height y1-y0, e.g. x0=10, x1=50 gives a width of 40.
							if(jsoOcrResult.has("x0") && jsoOcrResult.has("y0") && jsoOcrResult.has("x1") && jsoOcrResult.has("y1")) {
								int x0 = jsoOcrResult.get("x0").getAsInt();
								int y0 = jsoOcrResult.get("y0").getAsInt();
								int x1 = jsoOcrResult.get("x1").getAsInt();
								int y1 = jsoOcrResult.get("y1").getAsInt();

 								g.setStroke(new BasicStroke(0.1f));
								g.setColor(new Color(0, 255, 0, 80));
								g.drawRect(x0, y0, x1 - x0, y1 - y0);

								OCR_Tesseract.log.trace("Total text : {}, area : l{},t{} r{},b{}", strOcrResult, x0, y0, x1, y1);
							}
						}
						
						if(jsoOcrResult.has("char")) {
							JsonArray jsaChars = jsoOcrResult.get("char").getAsJsonArray();
							for(int i = 0; i < jsaChars.size(); i++) {
								JsonObject jsoChar = jsaChars.get(i).getAsJsonObject();
								
								if(jsoChar.has("result")){
									JsonObject jsoCharResult = jsoChar.get("result").getAsJsonObject();
									// A character box missing any of its four corner values is
									// skipped; complete ones are drawn in translucent red.
									if(!jsoCharResult.has("x0") || !jsoCharResult.has("y0") || !jsoCharResult.has("x1") || !jsoCharResult.has("y1")) {
										continue;
									};
									
									int x0 = jsoCharResult.get("x0").getAsInt();
									int y0 = jsoCharResult.get("y0").getAsInt();
									int x1 = jsoCharResult.get("x1").getAsInt();
									int y1 = jsoCharResult.get("y1").getAsInt();

 									g.setStroke(new BasicStroke(0.1f));
									g.setColor(new Color(255, 0, 0, 80));
									g.drawRect(x0, y0, x1 - x0, y1 - y0);

									String strChar = "";
									if(jsoCharResult.has("txt")) {
										strChar = jsoCharResult.get("txt").getAsString();
									}
									OCR_Tesseract.log.trace("text : {}, area : l{},t{} r{},b{}", strChar, x0, y0, x1, y1);
								}
								
							}
						}
					}
				}
			}
		}
		
		static List<String> response(JsonObject jsoResponse) {
			List<String> result = new ArrayList<String>();
		
			// A null reply, or one without "results", yields an empty list rather than one empty
			// string per image, so the size may not match the input.
			if(jsoResponse == null || !jsoResponse.has("results")) {
				return result;
			}
			
			JsonArray jsaResultList = jsoResponse.get("results").getAsJsonArray();
			
			for(int n = 0; n < jsaResultList.size(); n++) {
				JsonObject jsoResultOne = jsaResultList.get(n).getAsJsonObject();
				if(jsoResultOne == null || !jsoResultOne.has("results")) {
					// Missing or empty per-image results still add "" so that each later string
					// keeps the position of its image.
					result.add("");
					continue;
				}
				
				JsonElement jseResult = jsoResultOne.get("results");
				if(jseResult.isJsonArray() == false || jsoResultOne.get("results").getAsJsonArray().isJsonNull() || 
						jsoResultOne.get("results").getAsJsonArray().size() == 0) {
					result.add("");
					continue;
				}
				
				if(jsoResultOne.has("index")) {
					assert(n == jsoResultOne.get("index").getAsInt());
				}

				JsonArray jsaResultValue = jsoResultOne.get("results").getAsJsonArray();
				StringBuilder sb = new StringBuilder();
				for(int m = 0; m < jsaResultValue.size(); m++) {
					JsonObject jsoOcrOne = jsaResultValue.get(m).getAsJsonObject();
					if(jsoOcrOne.has("ocr_index")) {
						assert(m == jsoOcrOne.get("ocr_index").getAsInt());
					}

					if(jsoOcrOne.has("result")) {
						JsonObject jsoOcrResult = jsoOcrOne.get("result").getAsJsonObject();
						
						if(jsoOcrResult.has("txt")) {
							String strOcrResult = jsoOcrResult.get("txt").getAsString();
							// Each recognized text is wrapped in brackets and appended, e.g. texts
							// "AB" and "12" produce "[AB][12]".
							sb.append("[" + strOcrResult + "]");
						}
					}
				}
				
				result.add(sb.toString());
			}
			
			assert(jsaResultList.size() == result.size());
			
			return result;
		}
	}	
		
	protected static Logger log = LoggerFactory.getLogger(OCR_Selvas.class);	
		
	public static List<String> getStrByBatchedSelvyOcr(String user_id, List<BufferedImage> list, String address) {
		// Only the exact string "0" selects the legacy protocol; the default "1" and any other
		// value use v1.
		String ocrapiVersion = Config.getInstance().getString("bus/ocr/apiversion", "1");
		if(ocrapiVersion.compareTo("0") == 0) {
			return getStrByBatchedSelvyOcr_v0(list, address);
		}
		else {
			return getStrByBatchedSelvyOcr_v1(user_id, list, address);
		}
	}

	protected static List<String> getStrByBatchedSelvyOcr_v0(List<BufferedImage> list, String address) {

		// A new messenger is created on every call, aimed at the legacy batch path on the given
		// address.
		IPostMessenger _iPostOcr = new HttpPostMessenger(address, "/ocr/batchedSelvyocr");
		
		JsonArray base64List = new JsonArray();

		for(int i = 0; i < list.size(); i++) {
			BufferedImage bi = list.get(i);
			bi = ImgProc.convert(bi, BufferedImage.TYPE_BYTE_GRAY);

			base64List.add(ImgProc.bi2str(bi));
		}

		JsonObject jsoRequest = new JsonObject();
		jsoRequest.add("imgData", base64List);
		
		// A null parsed reply gives an empty list below.
		JsonObject strResponse = JsonUtil.jse2json_array_or_object(_iPostOcr.requestPost(jsoRequest));

		OCR_Tesseract.log.trace("batchedSelvyocr response : {}", strResponse);

		List<String> ret2 = new ArrayList<String>();
		if(strResponse == null) {
			return ret2;
		}

		// The reply is expected to carry a "result" array of strings, copied here in order; a
		// reply lacking "result" is not checked for.
		JsonArray ret = strResponse.get("result").getAsJsonArray();
		for(int i = 0; i < ret.size(); i++) {
			String str1 = ret.get(i).getAsString();
			ret2.add(str1);
		}

		return ret2;
	}
		
	
	
	
	protected static List<String> getStrByBatchedSelvyOcr_v1(String user_id, List<BufferedImage> list, String address) {
				
		// A new messenger is created on every call, aimed at the v1 batch path on the given
		// address.
		IPostMessenger _iPostOcr = new HttpPostMessenger(address, "/v1/common/ocr/ocr-batch");
		
		// Building the request needs a non-blank user_id and reads the client version from Config.
		JsonObject jsoRequest = SelvyOcrV1.request(user_id, list);

		JsonObject jsoResponse = JsonUtil.jse2json_array_or_object(_iPostOcr.requestPost(jsoRequest));
		
		// The returned list has one bracketed string per entry of the reply's "results", or is
		// empty if the reply was null or had none.
		return SelvyOcrV1.response(jsoResponse);
	}	
		
}
