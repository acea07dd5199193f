/*
 * JUnit 4 tests that drive a native certificate and crypto library through the JNA binding
 * `signgate`, with assertions from the Jupiter `Assertions` class. `setUpOnce` initializes the
 * library once for the class and `tearDownOnce` destroys it, so native state such as the policy
 * path or a loaded certificate lasts across tests. Nearly every test calls a native function and
 * then reads `GetLastErrorMsg` straight away, so the message belongs to that call and becomes the
 * assertion text. The tests cover working out policy-file paths, saving and loading the policy
 * file, loading and looking up certificates, and a symmetric encrypt/decrypt round trip.
 */
package test;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;

import elbelor.certificate.signgate;
import elbelor.etc.AES256Util;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DisplayName;
import org.junit.runner.RunWith;
import org.junit.runners.JUnit4;

@RunWith(JUnit4.class)
@DisplayName("인증 - signgate KICA 한국정보인증 dll JNA test")
public class CertificateSignGateTest {
    
	public static boolean dbInit = false;

	/**
	 * Runs before any test; a nonzero result from `Initialize` fails the class setup, so no test
	 * runs against an uninitialized library.
	 */
	@BeforeClass
	public static void setUpOnce() {
		// Initialization code
		int nResult = signgate.INSTANCE.Initialize();
        String errorMsg = signgate.pointer2String(signgate.INSTANCE.GetLastErrorMsg());
        Assertions.assertTrue(nResult == 0, errorMsg);
		System.out.println("Initialize");
	}

	/**
	 * Runs once after every test has finished; the return of `Destroy` is not checked.
	 */
	@AfterClass
	public static void tearDownOnce() {
		// Cleanup code
		signgate.INSTANCE.Destroy();
		System.out.println("Destroy");
	}

	/**
	 * The path is built from the directory plus the site name: an empty site gives
	 * "d:\temp\policy.ini", and "mView_BUS" gives "d:\temp\policy_mView_BUS.ini". `configDir`
	 * already ends in a backslash, so the file name follows it directly.
	 */
	@Test
	@DisplayName("인증서 다이얼로그 - SetPolicyPath")
    public void SetPolicyPath() {
        String configDir = "d:\\temp\\";
        
        String siteName = "";
        String strPath = signgate.pointer2String(signgate.INSTANCE.SetPolicyPath(signgate.string2Pointer(configDir), signgate.string2Pointer(siteName)));
        String errorMsg = signgate.pointer2String(signgate.INSTANCE.GetLastErrorMsg());
        Assertions.assertEquals(strPath, "d:\\temp\\policy.ini", errorMsg);
        
        siteName = "mView_BUS";
        strPath = signgate.pointer2String(signgate.INSTANCE.SetPolicyPath(signgate.string2Pointer(configDir), signgate.string2Pointer(siteName)));
        errorMsg = signgate.pointer2String(signgate.INSTANCE.GetLastErrorMsg());
        Assertions.assertEquals(strPath, "d:\\temp\\policy_mView_BUS.ini", errorMsg);
    }
    
	/**
	 * Uses default location number 0; only the tail of the returned path is asserted, so the
	 * leading directory is not checked.
	 */
	@Test
	@DisplayName("인증서 다이얼로그 - SetPolicyDefaultPath")
    public void SetPolicyDefaultPath() {
        int nDefaultNumber = 0;
        
        String siteName = "";
        String strPath = signgate.pointer2String(signgate.INSTANCE.SetPolicyDefaultPath(nDefaultNumber, signgate.string2Pointer(siteName)));
        String errorMsg = signgate.pointer2String(signgate.INSTANCE.GetLastErrorMsg());
        Assertions.assertTrue(strPath.endsWith("\\AppData\\LocalLow\\KICA\\SecuKitEWS\\policy.ini"), errorMsg);
        
        siteName = "mView_BUS";
        strPath = signgate.pointer2String(signgate.INSTANCE.SetPolicyDefaultPath(nDefaultNumber, signgate.string2Pointer(siteName)));
        errorMsg = signgate.pointer2String(signgate.INSTANCE.GetLastErrorMsg());
        Assertions.assertTrue(strPath.endsWith("\\AppData\\LocalLow\\KICA\\SecuKitEWS\\policy_mView_BUS.ini"), errorMsg);
    }

	/**
	 * Writes three keys under the one section "CERTIFICATE" through `SavePolicyFile`.
	 */
	@Test
	@DisplayName("인증서 다이얼로그 - savePolicyFile")
    public void savePolicyFile() {
        
        // `toArray(3)` on a JNA `Structure` gives three structures in one contiguous block, which
        // the native call needs in order to read them as an array.
        signgate.EWSDataItem[] ewsDataItems = (signgate.EWSDataItem[])new signgate.EWSDataItem().toArray(3);
        ewsDataItems[0].setAlign();
        ewsDataItems[0].setSection("CERTIFICATE");
        ewsDataItems[0].setKey("anyView");
        ewsDataItems[0].setValue("");
        
        ewsDataItems[1].setAlign();
        ewsDataItems[1].setSection("CERTIFICATE");
        ewsDataItems[1].setKey("usePolicy");
        ewsDataItems[1].setValue("");
        
        ewsDataItems[2].setAlign();
        ewsDataItems[2].setSection("CERTIFICATE");
        ewsDataItems[2].setKey("allowExpired");
        ewsDataItems[2].setValue("");
        
        // `keyCounts` holds one count per section; here the single section has all 3 items, so
        // `sectionCount` is 1 and `keyCounts` is {3}.
        int sectionCount = 1;
        int[] keyCounts = {ewsDataItems.length};
        int nResult = signgate.INSTANCE.SavePolicyFile(ewsDataItems, sectionCount, keyCounts);
        String errorMsg = signgate.pointer2String(signgate.INSTANCE.GetLastErrorMsg());
        System.out.println(String.format("SavePolicyFile result : %d, %s", nResult, errorMsg));
        
        Assertions.assertTrue(nResult == 0, errorMsg);
    }

	/**
	 * Sets the default path first, because `LoadPolicyFile` takes no path and depends on the path
	 * set by the `SetPolicyDefaultPath` call before it.
	 */
	@Test
	@DisplayName("인증서 다이얼로그 - loadPolicyFile")
    public void loadPolicyFile() {
        
        int nDefaultNumber = 0;
        
        String siteName = "";
        String strPath = signgate.pointer2String(signgate.INSTANCE.SetPolicyDefaultPath(nDefaultNumber, signgate.string2Pointer(siteName)));
        String errorMsg = signgate.pointer2String(signgate.INSTANCE.GetLastErrorMsg());
        Assertions.assertTrue(strPath.endsWith("\\AppData\\LocalLow\\KICA\\SecuKitEWS\\policy.ini"), errorMsg);
        
        File file = new File(strPath);
        // When no policy file exists yet, `savePolicyFile` is called directly to create one; a
        // failed assertion there also fails this test.
        if (!file.exists()) {
            savePolicyFile();
        }
        
        int nResult = signgate.INSTANCE.LoadPolicyFile();
        errorMsg = signgate.pointer2String(signgate.INSTANCE.GetLastErrorMsg());
        System.out.println(String.format("loadPolicyFile result : %d, %s", nResult, errorMsg));
        
        Assertions.assertTrue(nResult == 0, errorMsg);
    }

	/**
	 * Opens the certificate dialog; the test passes only when the returned certificate ID is
	 * blank.
	 */
	@Test
	@DisplayName("인증서 - LoadUserKeyCertDlg")
    public void LoadUserKeyCertDlg() {
        String strCertID = signgate.pointer2String(signgate.INSTANCE.LoadUserKeyCertDlg());
        String errorMsg = signgate.pointer2String(signgate.INSTANCE.GetLastErrorMsg());
        
        System.out.println(String.format("LoadUserKeyCertDlg result certID : %s, %s", strCertID, errorMsg));
        Assertions.assertTrue(strCertID.isBlank(), errorMsg);
    }

	@Test
	@DisplayName("인증서 - LoadUserKeyCert")
    public void LoadUserKeyCert() {
        // Any exception, from decoding the password or from the native load, is turned into a test
        // failure that carries its message.
        try {
            // 인증서 비밀번호 - 필요시 테스트 용도로 세팅해서 사용
            AES256Util cryptUtil = new AES256Util("");
            String cert_pw = cryptUtil.aesDecode("");
            
            // The Java helper `signgate.LoadUserKeyCert` takes the subject DN and the password as
            // strings; a non-blank ID means the certificate was loaded.
            String strCertID = signgate.LoadUserKeyCert("cn=테스트사용자_0000000000,ou=AccreditedCA,o=TradeSign,c=KR", cert_pw);
            String errorMsg = signgate.pointer2String(signgate.INSTANCE.GetLastErrorMsg());
            System.out.println(String.format("LoadUserKeyCert result certID : %s, %s", strCertID, errorMsg));
            Assertions.assertFalse(strCertID.isBlank(), errorMsg);
        } catch(Exception e) {
            e.printStackTrace();
            Assertions.fail("LoadUserKeyCert exception : " + e.getLocalizedMessage());
        }
    }

	/**
	 * Expects a blank ID. Native state lasts across tests, so the result depends on whether an
	 * earlier test left a certificate loaded.
	 */
	@Test
	@DisplayName("인증서 - GetLoadedCertID")
    public void GetLoadedCertID() {
        String strCertID = signgate.pointer2String(signgate.INSTANCE.GetLoadedCertID());
        String errorMsg = signgate.pointer2String(signgate.INSTANCE.GetLastErrorMsg());
        System.out.println(String.format("GetLoadedCertID result certID : %s, %s", strCertID, errorMsg));
        Assertions.assertTrue(strCertID.isBlank(), errorMsg);
    }

	@Test
	@DisplayName("인증서 - IsLoadedCertID")
    public void IsLoadedCertID() {
        String strCertID = "testCertID";
        // The ID goes in as raw bytes in the platform's default charset; the test only prints
        // "Yes" or an empty string and asserts nothing.
        boolean bResult = signgate.INSTANCE.IsLoadedCertID(strCertID.getBytes());
        String errorMsg = signgate.pointer2String(signgate.INSTANCE.GetLastErrorMsg());
        System.out.println(String.format("IsLoadedCertID result : %s, %s", (bResult ? "Yes" : ""), errorMsg));
    }

	/**
	 * Encrypts `plainData`, compares the output with the expected ciphertext `ctData`, then
	 * decrypts it and compares the result with `plainData`.
	 */
	@Test
	@DisplayName("")
    public void blockcipher() {
        char[] key = new char[] {};
        char[] iv = new char[] {};
        char[] plainData = new char[] {};

        // Expected ciphertext of 48 values in three rows of 16, a whole number of 16-byte blocks.
        char[] ctData = new char[] {
            0x0D, (char)0x8F, 0x5A, 0x1B, 0x41, (char)0x96, (char)0x9A, 0x3F, 0x7C, 0x2E, 0x59, 0x3A, 0x37, (char)0xC0, (char)0xA3, (char)0xC8,
            0x1F, (char)0xA9, (char)0xF8, 0x00, (char)0x9E, 0x24, 0x7E, (char)0xEF, 0x34, (char)0x91, (char)0xE1, (char)0xC9, (char)0xEF, (char)0xF4, 0x39, (char)0xA9,
            0x4D, 0x31, 0x72, (char)0xF0, (char)0xBF, (char)0xFB, (char)0xC1, 0x26, 0x1E, 0x70, 0x42, 0x20, 0x7C, 0x45, 0x0A, 0x5C
        };

        // The algorithm string names the cipher, mode and padding; it is passed as bytes at the
        // native call.
        String strAlg = "SEED/CBC/PADDING";

        System.out.println(String.format("key : %s", signgate.printHex(key)));
        System.out.println(String.format("plainData : %s", signgate.printHex(plainData)));

        byte[] byteAlg = strAlg.getBytes();
        // Each array length is passed beside its pointer, so the native side reads each char as
        // one byte.
        Pointer pointerKey = signgate.hex2Pointer(key);
        Pointer pointerIV = signgate.hex2Pointer(iv);
        Pointer pointerPlainData = signgate.hex2Pointer(plainData);
        // Out-parameters: the native call fills in a pointer to its own output buffer and the
        // length of that buffer.
        PointerByReference encDataRef = new PointerByReference();
        IntByReference encDataLenRef = new IntByReference();
        int nResult = signgate.INSTANCE.SymmetricEncrypt(byteAlg, pointerKey, key.length, pointerIV, iv.length, pointerPlainData, plainData.length, encDataRef, encDataLenRef);
        String errorMsg = signgate.pointer2String(signgate.INSTANCE.GetLastErrorMsg());
        System.out.println(String.format("SymmetricEncrypt : %d, %s", nResult, errorMsg));
        Assertions.assertTrue(nResult == 0, errorMsg);

        // The output is copied into a Java array before `MEMFree`, since the buffer cannot be read
        // once freed; the null check skips freeing when no buffer came back.
        char[] encData = signgate.pointer2Hex(encDataRef.getValue(), encDataLenRef.getValue());
        if (encDataRef.getValue() != null) {
            signgate.INSTANCE.MEMFree(encDataRef.getValue());
        }
        System.out.println(String.format("", signgate.printHex(encData)));
        // The key and IV are fixed, so encryption is deterministic and the output must equal
        // `ctData` exactly.
        Assertions.assertTrue(signgate.isSame(ctData, encData), "encData is MISMATCHED. encrypt failed");


        Pointer pointerEncData = signgate.hex2Pointer(encData);
        PointerByReference decDataRef = new PointerByReference();
        IntByReference decDataLenRef = new IntByReference();
        // Decrypts with the same key and IV, using the ciphertext just produced.
        nResult = signgate.INSTANCE.SymmetricDecrypt(byteAlg, pointerKey, key.length, pointerIV, iv.length, pointerEncData, encData.length, decDataRef, decDataLenRef);
        errorMsg = signgate.pointer2String(signgate.INSTANCE.GetLastErrorMsg());
        System.out.println(String.format("SymmetricDecrypt : %d, %s", nResult, errorMsg));
        Assertions.assertTrue(nResult == 0, errorMsg);

        // Copied out and freed in the same order as the encrypt output above.
        char[] decData = signgate.pointer2Hex(decDataRef.getValue(), decDataLenRef.getValue());
        if (decDataRef.getValue() != null) {
            signgate.INSTANCE.MEMFree(decDataRef.getValue());
        }
        System.out.println(String.format("decData : %s", signgate.printHex(decData)));
        // The round trip succeeds only if decryption gives back the original plaintext.
        Assertions.assertTrue(signgate.isSame(decData, plainData), "decData is MISMATCHED. decrypt failed");
    }

}
