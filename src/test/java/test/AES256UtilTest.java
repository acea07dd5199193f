/*
 * Checks that AES256Util.aesDecode reverses AES/CBC/PKCS5Padding encryption. The key is the UTF-8
 * bytes of the key string cut or zero-padded to 32 bytes, and its first 16 bytes also serve as the
 * IV; the ciphertext is Base64-encoded.
 */
package test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import elbelor.etc.AES256Util;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

// K1 : 인증서 비밀번호 복호화 (CertificateSignGateTest.LoadUserKeyCert 와 같은 호출)
class AES256UtilTest {

	@Test
	void aesDecodeGivesBackAes256EncryptedText() throws Exception {
		String key = "mView-certificate-password-key";
		byte[] k = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 32);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(k, 0, 16));
		String enc = Base64.getEncoder().encodeToString(c.doFinal("인증서 비밀번호 Pw#2024".getBytes(StandardCharsets.UTF_8)));

		Assertions.assertEquals("인증서 비밀번호 Pw#2024", new AES256Util(key).aesDecode(enc));
	}
}
