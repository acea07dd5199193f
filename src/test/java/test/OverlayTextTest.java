/*
 * Checks OverlayText, which keeps lists of OverlayItem entries under string keys. An unknown key
 * falls back to a non-empty default list, and a list stored with setOverlays comes back with all
 * its items. The whole set must also survive a round trip through toJsonString and fromJsonString
 * into a new instance. Each test builds its own OverlayText, so no state is shared between tests.
 */
package test;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;

import elbelor.ol.OverlayItem;
import elbelor.ol.OverlayText;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

@DisplayName("OverlayText 클래스")
public class OverlayTextTest {

	protected OverlayText overlayText = new OverlayText();

	@Test
	@DisplayName("존재하는 Key가 없으면 Default Overlay를 가져옴")
	void testDefault() {
		OverlayText overlayTextLocal = new OverlayText();
		
		// No list was stored under this key, so the returned list is the default one and must be
		// neither null nor empty.
		List<OverlayItem> overlays = overlayTextLocal.getOverlays("NoExistKey");
		Assertions.assertFalse(overlays == null, "Default Overlay가 null");
		Assertions.assertFalse(overlays.isEmpty(), "Default Overlay가 비어 있음");
	}
	
	@Test
	@DisplayName("추가한 Overlays를 잘 가져오는지 확인")
	void setOverlay() {
		OverlayText overlayTextLocal = new OverlayText();
		
		List<OverlayItem> overlays = new ArrayList<OverlayItem>();
		// Each item gets a label, an OverlayType (Key or Tag), a lookup name, two empty strings
		// and a screen position; together the four items cover the four corners.
		overlays.add(new OverlayItem("Instance No", OverlayText.OverlayType.Key, "Instance No", "", "", Pos.TOP_LEFT));
		overlays.add(new OverlayItem("Institution Name", OverlayText.OverlayType.Tag, "InstitutionName", "", "", Pos.TOP_RIGHT));
		overlays.add(new OverlayItem("Mammo Position", OverlayText.OverlayType.Key, "Mammo Position", "", "", Pos.BOTTOM_LEFT));
		overlays.add(new OverlayItem("Brightness", OverlayText.OverlayType.Key, "Brightness", "", "", Pos.BOTTOM_RIGHT));
		
		overlayTextLocal.setOverlays("Custom", overlays);
		
		List<OverlayItem> overlays1 = overlayTextLocal.getOverlays("Custom");
		Assertions.assertFalse(overlays1 == null, "추가한 Overlay가 null");
		Assertions.assertFalse(overlays1.isEmpty(), "추가한 Overlay가 비어 있음");
		// Exactly four items were stored, so the count shows that none were dropped or added.
		Assertions.assertTrue(overlays1.size() == 4, "추가한 Overlay 갯수가 틀림");
	}

	@Test
	@DisplayName("추가한 Overlays를 잘 가져오는지 확인")
	void SaveLoadString() {
		String overlayTextData = "";
		OverlayText overlayTextLocal = new OverlayText();
		
		List<OverlayItem> overlays = new ArrayList<OverlayItem>();
		overlays.add(new OverlayItem("Instance No", OverlayText.OverlayType.Key, "Instance No", "", "", Pos.TOP_LEFT));
		overlays.add(new OverlayItem("Institution Name", OverlayText.OverlayType.Tag, "InstitutionName", "", "", Pos.TOP_RIGHT));
		overlays.add(new OverlayItem("Mammo Position", OverlayText.OverlayType.Key, "Mammo Position", "", "", Pos.BOTTOM_LEFT));
		overlays.add(new OverlayItem("Brightness", OverlayText.OverlayType.Key, "Brightness", "", "", Pos.BOTTOM_RIGHT));
		
		overlayTextLocal.setOverlays("Custom", overlays);
		
		// Serialises every stored overlay list to a JSON string, which is then fed into a second,
		// fresh instance.
		overlayTextData = overlayTextLocal.toJsonString();
		
		System.out.println("Overlay data : " + overlayTextData);
		
		OverlayText overlayTextLocal1 = new OverlayText();
		
		overlayTextLocal1.fromJsonString(overlayTextData);

		// The default list must still be present after fromJsonString, so loading JSON does not
		// remove the built-in default.
		List<OverlayItem> overlaysDefault = overlayTextLocal1.getOverlays("NoExistKey");
		Assertions.assertFalse(overlaysDefault == null, "Default Overlay가 null");
		Assertions.assertFalse(overlaysDefault.isEmpty(), "Default Overlay가 비어 있음");

		List<OverlayItem> overlaysCustom = overlayTextLocal1.getOverlays("Custom");
		Assertions.assertFalse(overlaysCustom == null, "추가한 Overlay가 null");
		Assertions.assertFalse(overlaysCustom.isEmpty(), "추가한 Overlay가 비어 있음");
		System.out.println("추가한 Overlay 갯수 :" + overlaysCustom.size());
		Assertions.assertTrue(overlaysCustom.size() == 4, "추가한 Overlay 갯수가 틀림");
	}
}
