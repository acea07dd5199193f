/*
 * Exercises the process-wide Config object reached through Config.getInstance(), which stores
 * strings under slash-separated keys and reads them back with a caller-supplied fallback. Every
 * test works on that one shared instance, so values written by one test stay visible to the next.
 * For that reason each test writes the keys it later reads instead of relying on an earlier test.
 * Save and Load round trips go through a fresh temporary file, and ResetToDefault is checked
 * against a default that was registered together with a value.
 */
package test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import elbelor.cmn.Config;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

@DisplayName("XmlUtil 클래스")
class GlobalConfigTest {

	@Test
	@DisplayName("Config에 String 값을 추가하면 추가 되어야 한다. ")
	void testAddStringValue() {
		// The value holds non-ASCII (Korean) text, so this also checks that setString accepts
		// characters outside ASCII and reports success with a true result.
		Assertions.assertTrue(Config.getInstance().setString("Abus3d/Test/StringTest", "StringValue : 한글도 되려나?"),"실패함");
	}
	
	@Test
	@DisplayName("Config에 String 값을 추가하면 추가 되어야 한다. ")
	void testAddStringValue2() {
		Assertions.assertTrue(Config.getInstance().setString("Abus3d/Test/StringTest", "StringValue : 한글도 되려나?"),"실패함");
		// Writes a child key below a path that already holds its own value, so one key is expected
		// to carry both a value and nested keys.
		Assertions.assertTrue(Config.getInstance().setString("Abus3d/Test/StringTest/Subkey", "SubString"),"실패함");
	}

	@Test
	@DisplayName("Config에 없는 String 값을 가져오면 호출시 같이 입력한 default value를 받아 온다")
	void testGetDefaultStringValue() {
		// Neither key was ever written, so getString must hand back its second argument unchanged;
		// the second lookup goes two levels below a missing node.
		Assertions.assertEquals(Config.getInstance().getString("Abus3d/Test/StringTest/NoKey", "_NO_VALUE_"), "_NO_VALUE_","실패함");
		Assertions.assertEquals(Config.getInstance().getString("Abus3d/Test/StringTest/NoKey/NoExist", "ThisIsDEFAULT"), "ThisIsDEFAULT","실패함");
	}
	
	@Test
	@DisplayName("Config에 Default 값이 설정되어 있다면, get에서의 default를 먼저 가져오고, 그렇지 않으면 설정된 default를 가져 와야 함")
	void testGetDefaultStringValue2() {
		
		// The value is null while the third argument supplies a stored default; the fourth string
		// is passed along with the entry as well.
		Assertions.assertTrue(Config.getInstance().setString("Abus3d/Test/DefaultTest/OnlyDefaultValue",null ,"This is Only default", "value is null, only default value has 'This is Only default'"), "String 추가 실패함");
		// With an explicit fallback in the call, the caller's fallback wins over the stored
		// default when no value is set.
		Assertions.assertEquals(Config.getInstance().getString("Abus3d/Test/DefaultTest/OnlyDefaultValue", "_NO_VALUE_"), "_NO_VALUE_","실패함");
		// The one-argument getString falls back to the default stored by setString, here giving
		// "This is Only default".
		Assertions.assertEquals(Config.getInstance().getString("Abus3d/Test/DefaultTest/OnlyDefaultValue"), "This is Only default","실패함");
	}

	@Test
	@DisplayName("Config에 추가한 String 값을 정상적으로 받아 와야 한다")
	void testGetStringValue() {
		Assertions.assertTrue(Config.getInstance().setString("Abus3d/Test/StringTest", "StringValue : 한글도 되려나?"), "String 추가 실패함");
		// The fallback "ThisIsDEFAULT" must not appear, because the key now has a value.
		Assertions.assertEquals(Config.getInstance().getString("Abus3d/Test/StringTest", "ThisIsDEFAULT"), "StringValue : 한글도 되려나?","실패함");
	}

	@Test
	@DisplayName("Config에 추가한 String 값을 정상적으로 받아 와야 한다")
	void testGetStringValue2() {
		Assertions.assertTrue(Config.getInstance().setString("Abus3d/Test/StringTest", "StringValue : 한글도 되려나?"), "String 추가 실패함");
		Assertions.assertTrue(Config.getInstance().setString("Abus3d/Test/StringTest/Subkey", "SubString"), "SubString 추가 실패함");
		// Reading the parent after writing Subkey shows that the child write did not replace the
		// parent's value.
		Assertions.assertEquals(Config.getInstance().getString("Abus3d/Test/StringTest", "ThisIsDEFAULT"), "StringValue : 한글도 되려나?","실패함");
		Assertions.assertEquals(Config.getInstance().getString("Abus3d/Test/StringTest/Subkey", "ThisIsDEFAULT"), "SubString","Substring 실패함");
	}
	
	@Test
	@DisplayName("Config에 추가한 String 값이 정상적으로 Save되는지 확인")
	void testSave() {
		Assertions.assertTrue(Config.getInstance().setString("Abus3d/Test/StringTest", "StringValue : 한글도 되려나?"), "String 추가 실패함");
		Assertions.assertTrue(Config.getInstance().setString("Abus3d/Test/StringTest/Subkey", "SubString"), "SubString 추가 실패함");
		// Declared outside the try block so the path stays usable after it.
		Path temp = null;
		try {
			// createTempFile makes a new empty file with a generated name in the default temporary
			// directory, and Save then writes into it.
			temp = Files.createTempFile("GolbalConfig", ".json");
		} catch (IOException e) {
			// If no temporary file can be made, the test returns here without calling Save.
			Assertions.assertTrue(true, "TempFile 생성 실패");
			return;
		}
		
		// Save takes an absolute path string and reports success as a boolean.
		Assertions.assertTrue(Config.getInstance().Save(temp.toAbsolutePath().toString()), "Save 실패");
	}

	@Test
	@DisplayName("Config에 추가한 String 값이 정상적으로 Save되고 Load되는지 확인")
	void testLoad() {
		Assertions.assertTrue(Config.getInstance().setString("Abus3d/Test/StringTest", "StringValue : 한글도 되려나?"), "String 추가 실패함");
		Assertions.assertTrue(Config.getInstance().setString("Abus3d/Test/StringTest/Subkey", "SubString"), "SubString 추가 실패함");
		Path temp = null;
		try {
			temp = Files.createTempFile("GolbalConfig", ".json");
		} catch (IOException e) {
			Assertions.assertTrue(true, "TempFile 생성 실패");
			return;
		}
		
		Assertions.assertTrue(Config.getInstance().Save(temp.toAbsolutePath().toString()), "Save 실패");		
		// Loading the file that was just saved must give back the same two values, and keys never
		// written must still yield the caller's fallback.
		Assertions.assertTrue(Config.getInstance().Load(temp.toAbsolutePath().toString()), "Load 실패");
		
		String result1 = Config.getInstance().getString("Abus3d/Test/StringTest", "ThisIsDEFAULT");
		Assertions.assertEquals(result1, "StringValue : 한글도 되려나?", "Load후 값 읽기 실패함");
		Assertions.assertEquals(Config.getInstance().getString("Abus3d/Test/StringTest/Subkey", "ThisIsDEFAULT"), "SubString", "Load후 Substring 읽기 실패함");
		Assertions.assertEquals(Config.getInstance().getString("Abus3d/Test/StringTest/NoKey", "_NO_VALUE_"), "_NO_VALUE_", "Config에 없는 String 값을 가져오면 Default string을 받아 옴 실패");
		Assertions.assertEquals(Config.getInstance().getString("Abus3d/Test/StringTest/NoKey/NoExist", "ThisIsDEFAULT"), "ThisIsDEFAULT", "실패함");
	}

	@Test
	@DisplayName("Save 후 변경된 값은 Load 되어도 값이 변경되지 않는지 확인")
	void testLoad2() {
		Assertions.assertTrue(Config.getInstance().setString("Abus3d/Test/StringTest", "StringValue : 한글도 되려나?"), "String 추가 실패함");
		Assertions.assertTrue(Config.getInstance().setString("Abus3d/Test/StringTest/Subkey", "SubString"), "SubString 추가 실패함");
		Path temp = null;
		try {
			temp = Files.createTempFile("GolbalConfig", ".json");
		} catch (IOException e) {
			Assertions.assertTrue(true, "TempFile 생성 실패");
			return;
		}
		
		// Both values are changed after Save, so the file holds the old strings while memory holds
		// the new ones.
		Assertions.assertTrue(Config.getInstance().Save(temp.toAbsolutePath().toString()), "Save 실패");
		Assertions.assertTrue(Config.getInstance().setString("Abus3d/Test/StringTest", "새로운 값으로 변경"), "String 추가 실패함");
		Assertions.assertTrue(Config.getInstance().setString("Abus3d/Test/StringTest/Subkey", "이쪽도 새로운 값으로 변경 changed to new value"), "SubString 추가 실패함");
		
		// The assertions below expect the in-memory values set after Save, not the saved ones, to
		// remain after Load.
		Assertions.assertTrue(Config.getInstance().Load(temp.toAbsolutePath().toString()), "Load 실패");
		
		String result1 = Config.getInstance().getString("Abus3d/Test/StringTest", "ThisIsDEFAULT");
		Assertions.assertEquals(result1, "새로운 값으로 변경", "Load후 값 읽기 실패함");
		Assertions.assertEquals(Config.getInstance().getString("Abus3d/Test/StringTest/Subkey", "ThisIsDEFAULT"), "이쪽도 새로운 값으로 변경 changed to new value", "Load후 Substring 읽기 실패함");
		Assertions.assertEquals(Config.getInstance().getString("Abus3d/Test/StringTest/NoKey", "_NO_VALUE_"), "_NO_VALUE_", "Config에 없는 String 값을 가져오면 Default string을 받아 옴 실패");
		Assertions.assertEquals(Config.getInstance().getString("Abus3d/Test/StringTest/NoKey/NoExist", "ThisIsDEFAULT"), "ThisIsDEFAULT", "실패함");
	}

	@Test
	@DisplayName("Config에 추가한 String 값이 Reset을 통해 default 값으로 변화되는지 확인")
	void testReset() {
		// The three-argument setString stores a value plus a default ("이것은 Default String Value"),
		// and ResetToDefault is expected to restore that default.
		Assertions.assertTrue(Config.getInstance().setString("Abus3d/Test/StringTest", "StringValue : 한글도 되려나?", "이것은 Default String Value"), "String 추가 실패함");
		// Subkey gets no default here, so after the reset nothing is stored for it and the
		// caller's fallback comes back.
		Assertions.assertTrue(Config.getInstance().setString("Abus3d/Test/StringTest/Subkey", "SubString"), "SubString 추가 실패함");
		Assertions.assertTrue(Config.getInstance().ResetToDefault(), "ResetToDefault 실패");
		
		Assertions.assertEquals(Config.getInstance().getString("Abus3d/Test/StringTest", "ThisIsDEFAULT"), "이것은 Default String Value", "Reset후 default 값 읽기 실패함");
		Assertions.assertEquals(Config.getInstance().getString("Abus3d/Test/StringTest/Subkey", "ThisIsDEFAULT"), "ThisIsDEFAULT", "Reset후 Substring default 읽기 실패함");
	}

}
