package elbelor.etc;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AES-256 (AES/CBC/PKCS5Padding) 복호화.
 * 키 : key 문자열의 UTF-8 바이트를 32 바이트로 맞춤 (모자라면 0 으로 채우고 넘치면 자름)
 * IV : 키의 앞 16 바이트
 * 암호문 : Base64 문자열, 평문 : UTF-8 문자열
 */
public class AES256Util {
	protected static Logger log = LoggerFactory.getLogger(AES256Util.class);

	private final SecretKeySpec keySpec;
	private final IvParameterSpec ivSpec;

	public AES256Util(String key) {
		// Length is counted in UTF-8 bytes, not chars: a key of 16 Hangul syllables is 48 bytes
		// and is cut to 32.
		byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 32);
		keySpec = new SecretKeySpec(keyBytes, "AES");
		ivSpec = new IvParameterSpec(Arrays.copyOf(keyBytes, 16));
	}

	/**
	 * Base64 로 된 AES-256 암호문을 풀어 평문을 돌려준다.
	 */
	public String aesDecode(String str) throws GeneralSecurityException {
		// A new Cipher is made on each call. Bad Base64 throws IllegalArgumentException, not
		// GeneralSecurityException.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
		byte[] plain = cipher.doFinal(Base64.getDecoder().decode(str));
		return new String(plain, StandardCharsets.UTF_8);
	}
}
