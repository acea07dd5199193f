package elbelor.ol;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Pos;

import elbelor.cmn.Viewport;
import elbelor.util.JsonUtil;
import elbelor.vm.ViewportMpr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Overlay Configulations<br>
 * 
 *
 */
public class OverlayText {

	/**
	 * Overlay Type
	 *
	 */
	public enum OverlayType {
		Tag,
		/**
		 * Configulable KeyWord
		 */
		Key,
		Text
	}

	/**
	 * Logger
	 */
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * Configulable Items Map
	 * <table >
	 * <tr><td valign="top">Key</td><td>Modality</td></tr>
	 * <tr><td valign="top">Value</td><td>OverlayItem[]</td></tr>
	 * </table>
	 */
	Map<String, List<OverlayItem>> overlayset = new HashMap<>();
	/**
	 * Visible
	 */
	boolean bVisible = true;

	static final String DEFAULT = "Default";

	/**
	 * initialize
	 */
	public OverlayText() {
		setDefault();
	}

	/**
	 * Is Visible ?
	 * 
	 * @return visible
	 */
	public boolean isbVisible() {
		return bVisible;
	}

	/**
	 * Visible 
	 * 
	 * @param bVisible
	 */
	public void setbVisible(boolean bVisible) {
		this.bVisible = bVisible;
	}

	/**
	 * Clear all configs
	 */
	void clear() {
		 // Clearing refills the built-in sets, so the map is never left empty.
		 overlayset.clear();
		 setDefault();
	}

	/**
	 * Check Modality
	 * @param modality : Modality Name character
	 * @return contain true : not contain false
	 */
	public boolean contains(String modality) {
		// Blank or null names are never stored keys here, so they report false without a lookup.
		if( modality == null || modality.isBlank() )
			return false;
		return overlayset.containsKey(modality);
	}

	/**
	 * Check OverlayItem
	 * @param modality : Modality Name character
	 * @param itemFind : Check Item
	 * @return if same item, true 
	 */
	public boolean contains(String modality , OverlayItem itemFind){
		if( modality == null || modality.isBlank() )
			return false;
		if( itemFind == null )
			return false;
		// Checking the key first keeps an unknown modality from matching items in the Default
		// list.
		if( !overlayset.containsKey(modality) )
			return false;

		List<OverlayItem> overlays = getOverlays(modality);
		for( OverlayItem item : overlays ) {
			if( itemFind.equals(item) ){
				return true;
			}
		}

		return false;
	}



	/**
	 * Set Default Overlays
	 */
	void setDefault() {
		
		// Each modality gets its own fresh list from defaultOverlays, so editing one modality's
		// items does not change another's.
		List<OverlayItem> defaultItems = defaultOverlays();
		overlayset.put(DEFAULT, defaultItems);
		
		// CT
		List<OverlayItem> ctItems = defaultOverlays();
		ctItems.add( new OverlayItem("Orientation(Left)", OverlayType.Key, "Orientation(Left)", "","", Pos.CENTER_LEFT));
		ctItems.add( new OverlayItem("Orientation(Right)", OverlayType.Key, "Orientation(Right)","","", Pos.CENTER_RIGHT));
		ctItems.add( new OverlayItem("Orientation(Left)", OverlayType.Key, "Orientation(Top)","","", Pos.TOP_CENTER));
		ctItems.add( new OverlayItem("Orientation(Right)", OverlayType.Key, "Orientation(Bottom)","","",Pos.BOTTOM_CENTER));
		 
		overlayset.put("CT", ctItems);
		
		// MR
		List<OverlayItem> mrItems = defaultOverlays();
		mrItems.add( new OverlayItem("Orientation(Left)"  ,  OverlayType.Key, "Orientation(Left)", "","",Pos.CENTER_LEFT));
		mrItems.add( new OverlayItem("Orientation(Right)" , OverlayType.Key, "Orientation(Right)","","",Pos.CENTER_RIGHT));
		mrItems.add( new OverlayItem("Orientation(Left)"  , OverlayType.Key, "Orientation(Top)","","",Pos.TOP_CENTER));
		mrItems.add( new OverlayItem("Orientation(Right)" , OverlayType.Key, "Orientation(Bottom)","","",Pos.BOTTOM_CENTER));

		overlayset.put("MR",mrItems);

		// MPR
		List<OverlayItem> mprItems = defaultOverlays();
		mprItems.add( new OverlayItem("Anatomical Mark(Left)"  ,  OverlayType.Key, "Anatomical Mark(Left)", "","",Pos.CENTER_LEFT));
		mprItems.add( new OverlayItem("Anatomical Mark(Right)" , OverlayType.Key, "Anatomical Mark(Right)","","",Pos.CENTER_RIGHT));
		mprItems.add( new OverlayItem("Anatomical Mark(Top)"  , OverlayType.Key, "Anatomical Mark(Top)","","",Pos.TOP_CENTER));
		mprItems.add( new OverlayItem("Anatomical Mark(Bottom)" , OverlayType.Key, "Anatomical Mark(Bottom)","","",Pos.BOTTOM_CENTER));

		overlayset.put("MPR",mprItems);
		
	}
	
	/**
	 * Default Overlays
	 * @return Default Overlays
	 */
	public List<OverlayItem> defaultOverlays(){
		List<OverlayItem> overlays = new ArrayList<>();
		overlays.add( new OverlayItem("Series No", OverlayType.Key, "Series No",  "Series : ","", Pos.TOP_LEFT));
		overlays.add( new OverlayItem("Instance No", OverlayType.Key, "Instance No" ,"Instance : ","", Pos.TOP_LEFT));

		overlays.add( new OverlayItem("Institution Name",   OverlayType.Key, "Institution Name","","",Pos.TOP_RIGHT));
		overlays.add( new OverlayItem("Manufacturer"     ,   OverlayType.Tag, "Manufacturer","","",Pos.TOP_RIGHT));
		overlays.add( new OverlayItem("Patient ID"        ,  OverlayType.Key, "Patient ID","","",Pos.TOP_RIGHT));
		overlays.add( new OverlayItem("Patient Name"      ,  OverlayType.Key, "Patient Name","","",Pos.TOP_RIGHT));
		overlays.add( new OverlayItem("Patient Gender + Age",   OverlayType.Key, "Patient Gender + Age","","",Pos.TOP_RIGHT));
		

		overlays.add( new OverlayItem("Mammo Position", OverlayType.Key, "Mammo Position", "", "", Pos.BOTTOM_LEFT));

		overlays.add( new OverlayItem("Referring Physician Name", OverlayType.Key, "Referring Physician Name","","",Pos.BOTTOM_LEFT));
		overlays.add( new OverlayItem("Operators Name",  OverlayType.Key, "Operators Name","","",Pos.BOTTOM_LEFT));
		overlays.add( new OverlayItem("Series Description", OverlayType.Key, "Series Description","","",Pos.BOTTOM_LEFT));
		overlays.add( new OverlayItem("Study Date Time",   OverlayType.Key, "Study Date Time","","",Pos.BOTTOM_LEFT));
		overlays.add( new OverlayItem("StudyModality",     OverlayType.Key, "Modality","","",Pos.BOTTOM_LEFT));

		overlays.add( new OverlayItem("Brightness",  OverlayType.Key, "Brightness","Brightness : ", "%",Pos.BOTTOM_RIGHT));
		overlays.add( new OverlayItem("Contrast",   OverlayType.Key, "Contrast","Contrast : ", "%",Pos.BOTTOM_RIGHT));
		overlays.add( new OverlayItem("Zoom Rate",  OverlayType.Key, "Zoom Rate","Zoom Rate : ", "%",Pos.BOTTOM_RIGHT));

		return overlays;
	}
	
	/**
	 * Get Modality list
	 * @return Modality list
	 */
	public String[] getOverlayModalities() {
		// Order follows the HashMap and is not fixed.
		String[] keys = overlayset.keySet().toArray(new String[0]);
		return keys;
	}

	/**
	 * Get Overlay
	 * @param modality : Modality
	 * @return List of Overlay
	 */
	public List<OverlayItem> getOverlays(String modality) {
		// The list returned is the stored one, so callers that edit it change the configuration.
		// An unknown modality gets the Default list itself, and if Default was deleted the result
		// is null.
		List<OverlayItem> overlays = null;
		if( !overlayset.containsKey(modality) ) {
			overlays = overlayset.get(DEFAULT);
		}else {
			overlays = overlayset.get(modality);
		}

		return overlays;
	}

	/**
	 * Set Overlay
	 * @param modality : Modality
	 * @param overlays : List of Overlay
	 */
	public void setOverlays(String modality, List<OverlayItem> overlays) {
		// The given list is stored as is, so later edits to it through getOverlays also reach the
		// caller's list.
		overlayset.put(modality, overlays);
	}


	/**
	 * DeleteOverlay
	 * @param modality : Modality
	 */
	public void deleteOverlays(String modality) {
		// Removing Default makes getOverlays return null for modalities that are not stored.
		if( overlayset.containsKey(modality) )
			overlayset.remove(modality);
	}


	/**
	 * Delete Overlay Setting
	 * @param modality
	 * @param item
	 * @return if success true
	 */
	public boolean deleteOverlay(String modality , OverlayItem item){

		if( modality == null || modality.isBlank() )
			return false;
		if( item == null )
			return false;

		if( !overlayset.containsKey(modality) )
			return false;

		// Only a modality stored under its own name is searched, so an item is never removed from
		// the Default list through another modality's name. Returning right after the removal ends
		// the loop before the iterator is used again on the changed list.
		List<OverlayItem> overlays = getOverlays(modality);
		for( OverlayItem overlay : overlays ){
			if( overlay.equals(item) ){
				overlays.remove(overlay);
				return true;
			}
		}

		return false;
	}

	/**
	 * Set Previous Overlay items
	 * @param modality
	 * @param item
	 * @return if moved true
	 */
	public boolean moveUpOverlay(String modality, OverlayItem item) {
		
		// The modality must be stored under its own name, and item must be non-null because its
		// position is read.
		if( !overlayset.containsKey(modality) )
			return false;

		List<OverlayItem> overlays = getOverlays(modality);
		
		// prev ends as the last earlier item with the same position, so the move skips items
		// placed elsewhere. Example: [A(TOP_LEFT), B(TOP_RIGHT), C(TOP_LEFT)] moving C gives prev
		// 0, find 2, then [C, A, B].
		int prev = -1;
		int find = -1;
		for( int n = 0 ; n < overlays.size() ; n++ ){
			if( overlays.get(n).equals(item) ) {
				find = n;
				break;
			}else{
				if( overlays.get(n).position == item.position )
					prev = n;
			}
		}
		
		if( find == -1 )
			return false;
		
		if( prev == -1 )
			return false;
		
		assert( prev < find );
		
		item = overlays.get(find);
		overlays.remove(find);
		overlays.add(prev, item);
		
		return true;
	}
	
	/**
	 * Set Next Overlay items
	 * @param modality
	 * @param item
	 * @return if moved true
	 */
	public boolean moveDownOverlay(String modality, OverlayItem item) {
		if( !overlayset.containsKey(modality) )
			return false;

		List<OverlayItem> overlays = getOverlays(modality);
		
		// next is the first later item with the same position. Removing find shifts it down by
		// one, so add(next) puts the item just after it. Example: [A(TOP_LEFT), B(TOP_RIGHT),
		// C(TOP_LEFT)] moving A gives find 0, next 2, then [B, C, A].
		int next = -1;
		int find = -1;
		for( int n = 0 ; n < overlays.size() ; n++ ){
			if( find != -1 && overlays.get(n).position == item.position ) {
				next = n;
				break;
			}

			if( overlays.get(n).equals(item) )
				find = n;
		
		}
		
		if( find == -1 )
			return false;
		
		if( next == -1 )
			return false;
		
		assert( find < next );
		
		item = overlays.get(find);
		overlays.remove(find);
		overlays.add(next, item);

		return true;
	}

	
	/**
	 * 
	 * @param modality
	 * @param item
	 * @return If Possible Up, return true
	 */
	public boolean CanMoveUpOverlay(String modality, OverlayItem item) {
		
		// Same search as moveUpOverlay without changing the list, so its answer matches whether
		// moveUpOverlay would move.
		if( !overlayset.containsKey(modality) )
			return false;

		List<OverlayItem> overlays = getOverlays(modality);
		
		int prev = -1;
		int find = -1;
		for( int n = 0 ; n < overlays.size() ; n++ ){
			if( overlays.get(n).equals(item) ) {
				find = n;
				break;
			}else{
				if( overlays.get(n).position == item.position )
					prev = n;
			}
		}
		
		if( find == -1 )
			return false;
		
		if( prev == -1 )
			return false;
		
		assert( prev < find );
		
		return true;
	}
	
	/**
	 * 
	 * @param modality
	 * @param item
	 * @return If Possible Down, return true
	 */
	public boolean CanMoveDownOverlay(String modality, OverlayItem item) {
		// Same search as moveDownOverlay without changing the list.
		if( !overlayset.containsKey(modality) )
			return false;

		List<OverlayItem> overlays = getOverlays(modality);
		
		int next = -1;
		int find = -1;
		for( int n = 0 ; n < overlays.size() ; n++ ){
			if( find != -1 && overlays.get(n).position == item.position ) {
				next = n;
				break;
			}

			if( overlays.get(n).equals(item) )
				find = n;
		
		}
		
		if( find == -1 )
			return false;
		
		if( next == -1 )
			return false;
		
		assert( find < next );
		
		return true;
	}

	/**
	 * Get Overlay String
	 * @param modality
	 * @param vp : Viewport
	 * @param plane : MPRPLANE
	 * @return Overlay String : Map<Position,String>
	 */
	public Map<String,String> getOverlayString(String modality , Viewport vp, ViewportMpr.MPRPLANE plane){

		// Keys are Pos names. Items sharing a position are joined with CRLF in list order, and
		// items with blank text are left out.
		Map<String,String> result = new HashMap<>();

		// When hidden the map is empty, not null.
		if( !isbVisible() )
			return result;

		List<OverlayItem> overlays = getOverlays(modality);
		for( OverlayItem overlay : overlays ){
			
			String overlayText = overlay.getOverlayString(vp,plane);
			if(overlayText == null || overlayText.isBlank() ) 
				continue;
			String strPos = overlay.getPosition().toString();
			if( result.containsKey(strPos) ){
				String resulttext = result.get(strPos);
				if( !resulttext.isBlank() ) {
					resulttext += "\r\n" + overlayText;
					result.put(strPos, resulttext);
				}
			}else {
				result.put(strPos, overlayText);
			}

		}

		return result;
	}
	
	/**
	 * To Json : Json text
	 * @return Json Text ( empty : error)
	 */
	public String toJsonString() {

		Gson gson = JsonUtil.createGson();

		JsonObject jsonObj = toJson();
		if( jsonObj.isJsonNull() ) {
			setDefault();
			jsonObj = toJson();
			if( jsonObj.isJsonNull() ) {
				log.trace("OverlayText.toJsonString : data is empty.");
				return "";
			}		
		}
				

		String strJson = gson.toJson(jsonObj);

		return strJson;
	}

	/**
	 * From Json : Json Text
	 * @param jsonData Json Text
	 * @return true / false
	 */
	public boolean fromJsonString(String jsonData) {
		// Clearing comes before the input check, so blank or unparsable text still leaves the
		// default sets and returns false.
		clear();
		if( jsonData == null || jsonData.isBlank() ){
			log.trace("OverlayText.fromJsonString : data is null or empty.");
			return false;
		}

		JsonObject jsonobject = null;
		try {
			jsonobject = JsonParser.parseString(jsonData).getAsJsonObject();
		}catch(Exception e) {
			log.trace( "response  is not JSON format : " + e.getMessage());
			e.printStackTrace();		
		}

		if( jsonobject == null || jsonobject.isJsonNull() ) {
			log.warn( "OverlayText.fromJsonString : String is not JSON format");
		}

		return fromJson(jsonobject);
	}


	/**
	 * Save Json
	 * @param jsonfile : Json file path
	 * @return true / false
	 */
	public boolean Save( String jsonfile) {

		if( jsonfile == null || jsonfile.isBlank() ){
			log.trace("OverlayText.Save : path is null or empty.");
			return false;
		}

		Gson gson = JsonUtil.createGson();

		JsonObject jsonObj = toJson();
		if( jsonObj.isJsonNull() ) {
			log.trace("OverlayText.Save : data is empty.");
			return false;
		}

		String strJson = gson.toJson(jsonObj);

		File fileJson = new File(jsonfile);
		File parentDir = fileJson.getParentFile();
		if( parentDir != null && !parentDir.exists() )
			parentDir.mkdirs();

		// Any existing file is removed before the new text is written.
		if( fileJson.exists() ) {
			try {
				Files.delete(Paths.get( fileJson.getPath()));
			} catch (IOException e) {
				log.trace("Seg3DSet.Save : " + e.getMessage());
				e.printStackTrace();
				return false;
			}
		}

		try(PrintWriter out = new PrintWriter( new FileWriter(jsonfile, StandardCharsets.UTF_8));){
			out.write(strJson);
		} catch (Exception e) {
			log.trace("Seg3DSet.Save : " + e.getMessage());
			e.printStackTrace();
			return false;
		} 

		return true;

	}


	/**
	 * Load Json
	 * @param jsonfile : json file path
	 * @return if success true
	 */
	public boolean Load( String jsonfile) {

		// On a bad path or unreadable file the defaults are left in place and false is returned.
		clear();

		if( jsonfile == null || jsonfile.isBlank() ){
			log.trace("Seg3DSet.Load : path is null or empty.");
			return false;
		}

		JsonObject jsonobject = new JsonObject();

		try (Reader reader = new FileReader(jsonfile)) {
			// The file is decoded as UTF-8, matching the encoding Save writes.
			String textJson  = new String ( Files.readAllBytes( Paths.get(jsonfile) ) , StandardCharsets.UTF_8 );
			jsonobject = JsonParser.parseString(textJson).getAsJsonObject();
		} catch (Exception e) {
			log.trace("Seg3DSet.Load : " + e.getMessage());
			e.printStackTrace();
					// Get Default
			setDefault();
			return false;
		} 
		if( jsonobject == null || jsonobject.isJsonNull() ) {
			log.warn( "OverlayText.Load :  Loaded string is not JSON format");
		}

		return fromJson( jsonobject );

	}



	/**
	 * To Json Object
	 * @return project object ( empty : error )
	 */
	JsonObject toJson() {
		// Layout: {"OverlaySets":[{"Modality":name,"items":[...]}]}. Set order follows the HashMap
		// and is not fixed.
		JsonObject object = new JsonObject();

		JsonArray array = new JsonArray();
		for( Map.Entry<String, List<OverlayItem>> entry : overlayset.entrySet() ) {
			JsonObject objOverlayset = new JsonObject();
			objOverlayset.addProperty("Modality", entry.getKey());

			JsonArray objOverlayitems = new JsonArray();
			for( OverlayItem item : entry.getValue() ) {
				objOverlayitems.add(item.toJson());
			}

			objOverlayset.add("items", objOverlayitems);

			array.add(objOverlayset);
		}

		object.add("OverlaySets", array);

		return object;
	}

	/**
	 * From Json Object
	 * @param data : Json Object
	 * @return if success true
	 */
	boolean fromJson( JsonObject data ) {
		// Clearing restores the built-in sets first, so modalities missing from the data keep
		// their defaults and loaded sets replace them by name.
		clear();

		if( data == null ) {
			log.trace("OverlayText fromJson : JsonObject is null");
			return false;
		}

		if( data.has("OverlaySets" ) ) {

			
			JsonArray array = data.get("OverlaySets").getAsJsonArray();
			for(int n = 0; n < array.size(); n++ ) {

				JsonObject objOverlayset = null;
				try {
					objOverlayset = array.get(n).getAsJsonObject();
				}catch(Exception e ) {
					// Entries that are not objects are skipped instead of failing the whole load.
					continue;
				}

				// A set without "Modality" is named from its index, for example index 3 becomes
				// "Unknown 03".
				String itemmodality = String.format("Unknown %02d", n);
				List<OverlayItem> items = new ArrayList<OverlayItem>();
				if( objOverlayset.has("Modality") )
					itemmodality = objOverlayset.get("Modality").getAsString();
				
				if( objOverlayset.has("items")) {
					JsonArray itemDatas = objOverlayset.get("items").getAsJsonArray();
					for ( int m = 0 ; m < itemDatas.size() ; m++ ) {

						OverlayItem item = new OverlayItem();
						JsonObject itemData = null;
						try {
							itemData = itemDatas.get(m).getAsJsonObject();
						}catch(Exception e) {
							continue;
						}
						
						
						if( item.fromJson(itemData) ) {
							items.add(item);
						}
					}
				}
				
				// A set with no readable items is not stored, so any default for that modality
				// stays in place.
				if( !items.isEmpty() ) {
					setOverlays( itemmodality , items);
				}
			}

		}


		// Returns true even when "OverlaySets" is absent; the result is then just the defaults.
		return true;
	}
	
}
