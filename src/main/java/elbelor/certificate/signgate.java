/*
 * Binds a native 64-bit Windows certificate and signing library through JNA and adds Java helpers
 * for passing data to it. Strings cross the boundary as NUL-terminated native memory built by
 * string2Pointer and read back with pointer2String. Byte data held in char arrays is copied to and
 * from native memory by hex2Pointer and pointer2Hex. To load a user certificate, LoadUserKeyCert
 * finds a certificate directory under the user's LocalLow application data folder, base64-encodes
 * four key and certificate files, and passes them with the password to the native LoadUserKeyCert,
 * returning the resulting ID string or an empty string on any failure.
 */
package elbelor.certificate;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.StringJoiner;

import elbelor.util.SysUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface signgate extends StdCallLibrary {

    /**
     * A field in an interface is implicitly static and final, so this logger is shared by every
     * helper below.
     */
    static public final Logger log = LoggerFactory.getLogger(signgate.class);

    /**
     * Mirrors a native structure of three string pointers; the order given in getFieldOrder fixes
     * the memory layout that JNA uses when arrays of it are passed to SavePolicyFile or
     * SaveTSAFile.
     */
    public class EWSDataItem extends Structure {
        public Pointer Section = null;
        public Pointer Key = null;
        public Pointer Value = null;

        public EWSDataItem() {
            super();
        }

        public void setAlign() {
            // In JNA, alignment type 1 means no padding is inserted between fields.
            setAlignType(1);
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("Section", "Key", "Value");
        }

        /**
         * Each setter allocates new native memory holding a NUL-terminated copy of the string and
         * replaces the previous pointer.
         */
        public void setSection(String section) {
            this.Section = signgate.string2Pointer(section);
        }

        public String getSection() {
            return signgate.pointer2String(this.Section);
        }

        public void setKey(String key) {
            this.Key = signgate.string2Pointer(key);
        }

        public String getKey() {
            return signgate.pointer2String(this.Key);
        }

        public void setValue(String value) {
            this.Value = signgate.string2Pointer(value);
        }

        public String getValue() {
            return signgate.pointer2String(this.Value);
        }

        @Override
        public String toString() {
            StringJoiner sj = new StringJoiner(",");
            sj.add(new StringBuilder("Section=").append(getSection()).toString());
            sj.add(new StringBuilder("Key=").append(getKey()).toString());
            sj.add(new StringBuilder("Value=").append(getValue()).toString());
            return sj.toString();
        }
    }

    /**
     * Only the low byte of each char is stored, one byte per element. Example: chars 0x0a and
     * 0x1ff become bytes 0x0a and 0xff.
     */
    static Pointer hex2Pointer(char[] hexdata) {
        if (hexdata == null) {
            return null;
        }
        Pointer pt = new Memory(hexdata.length);
        for (int n = 0; n < hexdata.length; n++) { // need to be unsigned data

            int oneValue = hexdata[n];
            pt.setByte(n, (byte) oneValue);
        }

        return pt;
    }

    /**
     * Returns null for a null pointer or a non-positive size; otherwise reads exactly size bytes
     * starting at offset 0.
     */
    static char[] pointer2Hex(Pointer pt, int size) {
        if (pt == null || size <= 0) {
            return null;
        }
        byte[] data = pt.getByteArray(0, size);
        char[] result = new char[size];
        for (int n = 0; n < size; n++) {
            int oneValue = (int) data[n];
            result[n] = (char) (oneValue);
        }

        return result;
    }

    static String printHex(char[] hexdata) {
        StringBuffer sb = new StringBuffer();
        if (hexdata == null) {
            return "(null)";
        } else if (hexdata.length == 0) {
            return "(empty)";
        }

        // Masking with 0xff prints only the low byte of each char. Example: {0x0a, 0xff} yields
        // "0a ff (2 bytes)".
        for (char hex : hexdata) {
            sb.append(String.format("%02x ", hex & 0x0ff));
        }
        sb.append(String.format("(%d bytes)", hexdata.length));
        return sb.toString();
    }

    /**
     * Reads a NUL-terminated string at offset 0 and maps a null pointer to an empty string.
     */
    static String pointer2String(Pointer pt) {
        if (pt == null || pt.getString(0) == null)
            return "";

        return pt.getString(0);
    }

    static Pointer string2Pointer(String str) {
        // The extra byte holds the terminating zero that setString writes after the string's
        // bytes.
        Pointer pt = new Memory(str.getBytes().length + 1);
        pt.setString(0, str);

        return pt;
    }

    static Pointer string2Pointer(String str, int size) {
        // The caller's size must cover the encoded string plus its terminating zero byte, since
        // setString writes both into this block.
        Pointer pt = new Memory(size);
        pt.setString(0, str);

        return pt;
    }

    /**
     * Compares low bytes only up to the shorter length, so arrays of different lengths match when
     * one is a prefix of the other; a null argument always gives false.
     */
    static boolean isSame(char[] data1, char[] data2) {
        if (data1 == null || data2 == null) {
            return false;
        }

        int nLength = Math.min(data1.length, data2.length);

        for (int n = 0; n < nLength; n++) {
            if ((data1[n] & 0xff) != (data2[n] & 0xff)) {
                log.trace("{} vs {} ({} th)", data1[n], data2[n], n);
                System.out.println(String.format(" %s vs %s (%dth)", data1[n], data2[n], n));
                return false;
            }
        }
        return true;
    }

    /**
     * 파일을 읽어서 base64 인코딩한 string 을 생성한다.
     *
     * @param fileName
     * @return base64 문자열
     */
    private static String encodeFileToBase64Binary(String fileName) {
        // Any read failure is logged at trace level and yields an empty string, which
        // LoadUserKeyCert then passes on unchanged.
        try {
            File file = new File(fileName);
            byte[] fileContent = Files.readAllBytes(file.toPath());
            return Base64.getEncoder().encodeToString(fileContent);
        } catch (Exception e) {
            log.trace("could not read file : " + fileName, e);
        }

        return "";
    }

    /**
     * 현재 PC 에서 인증서가 설치된 경로를 찾는다.
     * 
     * @param cert_dn 사용자의 distingish name
     * @return 인증서가 설치된 경로
     */
    private static String findCertificatePath(String cert_dn) {
        try {
            // find certPath
            String pathAppdata = System.getenv("APPDATA");
            // When APPDATA points to a subfolder such as AppData\Roaming, its parent is used so
            // that LocalLow can be resolved beside it; an unset APPDATA throws here, and the
            // exception is caught below, which returns an empty string.
            if ( ! pathAppdata.endsWith("AppData") )
                pathAppdata = Paths.get(System.getenv("APPDATA")).getParent().toAbsolutePath().toString();
            Path datapath = Paths.get(pathAppdata, "LocalLow", "NPKI");
            if (!datapath.toFile().exists()) {
                log.trace("findCertificatePath failed.  path ({}) is not exist.", datapath.toAbsolutePath().toString()); // NOI18N.
                return "";
            }

            List<String> dirs = SysUtil.listDirs(datapath.toAbsolutePath().toString());
            // Returns the first listed directory whose full path contains the distinguished name,
            // ignoring case; no match gives an empty string.
            for (String dirpath : dirs) {
                if (dirpath.toLowerCase().contains(cert_dn.toLowerCase()))
                    return dirpath;
            }

        } catch (Exception e) {
            log.trace("findCertificatePath failed. ", e); // NOI18N.
        }

        return "";
    }

    /**
     * C dll 을 호출하여 인증서를 로딩한다.
     * 
     * @param cert_dn 인증서 distingish name
     * @param cert_pw 인증서 비밀번호
     * @return CertID 문자열
     */
    static String LoadUserKeyCert(String cert_dn, String cert_pw) {
        // find certPath
        String strCertDirPath = findCertificatePath(cert_dn);
        // Without a certificate directory the native library is never called.
        if (strCertDirPath == null || strCertDirPath.isBlank()) {
            log.trace("LoadUserKeyCert failed. The path where the certificate was installed could not be found."); // NOI18N.
            return "";
        }

        // load base64 data from certificate files
        try {
            // The four file names are fixed, and each file becomes one base64 argument, in the
            // order the native signature expects: signing certificate, signing key, key-management
            // certificate, key-management key.
            String signKey = encodeFileToBase64Binary(Paths.get(strCertDirPath, "signPri.key").toAbsolutePath().toString());
            String signCert = encodeFileToBase64Binary(Paths.get(strCertDirPath, "signCert.der").toAbsolutePath().toString());
            String kmSignKey = encodeFileToBase64Binary(Paths.get(strCertDirPath, "kmPri.key").toAbsolutePath().toString());
            String kmSignCert = encodeFileToBase64Binary(Paths.get(strCertDirPath, "kmCert.der").toAbsolutePath().toString());

            Pointer result = signgate.INSTANCE.LoadUserKeyCert(
                    signgate.string2Pointer(signCert), // 서명 인증서(base64 인코딩)
                    signgate.string2Pointer(signKey), // 서명 인증서 개인키(base64 인코딩)
                    signgate.string2Pointer(kmSignCert), // 암복호화 인증서(base64 인코딩)
                    signgate.string2Pointer(kmSignKey), // 암복호화 인증서 개인키 (base64 인코딩)
                    signgate.string2Pointer(cert_pw) // 공인인증서 및 개인키의 비밀번호
            );

            // The native result is read as a NUL-terminated string; a null result becomes an empty
            // string.
            String strCertID = signgate.pointer2String(result);
            return strCertID;
        } catch (Exception e) {
            log.trace("LoadUserKeyCert failed.", e); // NOI18N.
        }

        return "";
    }


    /**
     * Each declaration below binds by name to a function exported by the library loaded into
     * INSTANCE; Pointer arguments carry native memory such as the strings made by string2Pointer,
     * and Pointer results are read with helpers like pointer2String.
     */
    public int Initialize();
    public void	Destroy();

    public Pointer SetPolicyPath(Pointer policyPath, Pointer aucFilePath);
    public Pointer	SetPolicyDefaultPath(int dwPathType, Pointer PolicyPath);
    /**
     * Passes an array of data items with a count and an int array of per-entry key counts; JNA
     * copies the structure array into contiguous native memory for the call.
     */
    public int     SavePolicyFile(EWSDataItem[] pstItems, int dwItemsNum, int[] dwKeyNums);
    public int	LoadPolicyFile();

    public boolean	IsLoadedCertID(byte[] basCertID);
    public Pointer	GetLoadedCertID();

    public Pointer	LoadUserKeyCertDlg();
    public Pointer	LoadUserKeyCert(
            Pointer	   pemUserSignCert,
            Pointer	   pemUserSignPrivateKey,
            Pointer	   pemUserKMCert,
            Pointer	   pemUserKMPrivateKey,
            Pointer	   pemUserKMPrivateKeyPassword);
    public void	UnloadUserKeyCert();

    public Pointer	GetCertUserSign();
    public Pointer	GetCertUserKM();
    public Pointer	GetCertSubjectDN();
    public Pointer	GetCertUserKeyRNumber();
    public Pointer	GetCertSerialNumber();
    public Pointer	GetCertValidateFrom();
    public Pointer	GetCertValidateTo();

    public int			ValidateCertificate();
    public Pointer		GetCertInfomation(Pointer lpCertURI);

    public int			SetAllowedCert(Pointer lpCertInfor);
    public boolean		IsAllowedCert();

    public Pointer      GenerateDigitalSignature(Pointer data, Pointer policy);
    public int          VerifyDigitalSignature(Pointer data, Pointer signature, Pointer policy);
    public int          VerifyDigitalSignatureEx(Pointer data, Pointer signature, Pointer signerImplicitData, Pointer policy);

    public Pointer		GenerateDigitalSignatureFile(Pointer strFileInPath, Pointer strFileOutPath, Pointer bAppendData, Pointer lpPolicyURI);
    public int          VerifyDigitalSignatureFile(Pointer strSignatureFile, Pointer strOriginFile, Pointer bOpenSignatureFile);

    public Pointer      GeneratePKCS7Signature(Pointer lpInData);
    public int          VerifyPKCS7Signature(Pointer lpInData);

    public Pointer      SetTSAPath(Pointer path, Pointer tsaFilePath);
    public Pointer      SetTSADefaultPath(int TSAPathType, Pointer tsaPath);

    public int          SaveTSAFile(EWSDataItem[] pstItems, int dwItemsNum, int[] dwKeyNums);
    public int          LoadTSAFile();

    public Pointer      GenerateTSA(Pointer lpInTSARequestURI);

    public void			MEMFree(Pointer lpData);

    public int          GetLastErrorCode();
    public Pointer		GetLastErrorMsg();

    /**
     * The output buffer's address and length come back through the PointerByReference and
     * IntByReference arguments, which JNA fills in after the call.
     */
    public int      		SymmetricEncrypt(
            byte[] 		abOriginKey,
            Pointer 	pbIV,						int 	dwIV,
            Pointer 	pbOriginData,				int 	dwOriginData,
            Pointer 	pbEncryptedData,			int 	dwEncryptedData,
            PointerByReference lplpEncryptedData,	IntByReference lpdwEncryptedData);

    public int      		SymmetricDecrypt(
            byte[] 		abOriginKey,
            Pointer 	pbIV,						int 	dwIV,
            Pointer 	pbEncryptedData,			int 	dwEncryptedData,
            Pointer 	pbDecryptedData,			int 	dwDecryptedData,
            PointerByReference    lplpDecryptedData,	IntByReference lpdwDecryptedData);
    
    /**
     * The library is loaded when the interface is first initialized, using the Win32 default
     * options for function and type mapping; if the library cannot be found, loading throws and
     * the interface cannot be used.
     */
    public signgate INSTANCE = Native.load("secukitEWS64", signgate.class, W32APIOptions.DEFAULT_OPTIONS);
}
