/*
 * Checks that SysUtil.validFilename turns awkward names, including a full Windows path with
 * special characters, into strings that SysUtil.isValidPath accepts. It also prints machine
 * identifiers from NetUtil and EtcUtil without asserting on them.
 */
package test;

import elbelor.net.NetUtil;
import elbelor.util.EtcUtil;
import elbelor.util.SysUtil;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class UtilTest {

	@Test
	void validfilenametest() {
		String [] strFileNames = {
				"file!1.doc",
				"file1.txt",
				"file1",
				".doc",
				"file1.doc",
				"file 1.pdf",
				"123_abc-AbZ copy.csv",
				"123_abc-AbZ copy.csv",
				"한글파일이름",
				"특수기호:!@#$%^&*()_+-={}[]|\\:;\"'<>,.?/~`",
				"D:\\W*ork\\1. Docum(e#nt\\mView\\202309)20_mView_Re@l+ea~se! |1|한글도 가능 ㅁ.4.4.2\\Sample Data\\20230523_Mam!mouS-N_Data\\MLO-anon\\164400-622O-759P-.?KEJ_GEL+B%LOCKER.RMLO$.1304x55^2.thum&bnail.png"
		};
		
		// In the final check below, ':', '*' and '?' are dropped and '/' becomes
		// File.pathSeparatorChar, so "PID:MV/2025*7731?.png" turns into "PIDMV" + separator +
		// "20257731.png".
		for (String filename : strFileNames) {
			String validfilename = SysUtil.validFilename(filename);
			boolean bValid = SysUtil.isValidPath(validfilename);
			Assertions.assertTrue(bValid);
		}
		// the slash of a capture file name (OCR_Tesseract) is replaced too
		Assertions.assertEquals("PIDMV" + java.io.File.pathSeparatorChar + "20257731.png", SysUtil.validFilename("PID:MV/2025*7731?.png"));
	}

	
	@Test
	void checkPCuniqueID() {
		System.out.println("Mac address : " +NetUtil.getLocalMacAddress());
		System.out.println("Motherboard serial no : " +EtcUtil.getMotherboardSN());
		// The drive is given as a bare letter with no colon; the results are only printed, so this
		// test fails only if one of the calls throws.
		String strDrive = "C";
		System.out.println(strDrive + "drive HDD serial no : " +EtcUtil.getSerialNumber(strDrive));
	}
}
