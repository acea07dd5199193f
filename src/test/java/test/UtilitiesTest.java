/*
 * Tests the utility classes in four groups. The first is folder copy, listing, renaming copy and
 * deletion in a temp folder. The second is CRC values and a listener-driven NIO copy. The third is
 * paging over a tile grid, heap reporting and elapsed-time text. The fourth is port occupancy, MAC
 * address format and hardware serial lookups. Each test builds its own files or sockets and checks
 * results with the same classes, e.g. copies are verified through Crc.getCrc32.
 */
package test;

import java.io.File;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import elbelor.etc.Crc;
import elbelor.etc.HeapSizeTmChk;
import elbelor.etc.NioFileChannelsCopy;
import elbelor.etc.Pair;
import elbelor.etc.TilePaging;
import elbelor.etc.TimeSpan;
import elbelor.net.NetUtil;
import elbelor.net.PortOccupancy;
import elbelor.util.EtcUtil;
import elbelor.util.SysUtil;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// U1 : SysUtil, Crc, NioFileChannelsCopy, TilePaging, HeapSizeTmChk, TimeSpan, PortOccupancy, NetUtil, EtcUtil
class UtilitiesTest {

	@Test
	void sysUtilCopiesListsRenamesAndDeletesFolders(@TempDir Path tmp) throws Exception {
		String src = tmp.resolve("src").toString();
		String dst = tmp.resolve("dst").toString();
		Files.createDirectories(Paths.get(src, "sub"));
		Files.createDirectories(Paths.get(src, "skip"));
		Files.writeString(Paths.get(src, "a.txt"), "A");
		Files.writeString(Paths.get(src, "sub", "b.txt"), "B");
		Files.writeString(Paths.get(src, "skip", "c.txt"), "C");

		// The skip list holds full source paths, so the skip folder is left out and dst has sub as
		// its only subfolder.
		SysUtil.copyDirectory(src, dst, false, List.of(src + File.separator + "skip"));
		// listDirs returns full paths, while listFiles returns bare names.
		Assertions.assertEquals(List.of(Paths.get(dst, "sub").toString()), SysUtil.listDirs(dst));
		Assertions.assertEquals(List.of("b.txt"), SysUtil.listFiles(Paths.get(dst, "sub").toString()));

		// 덮어쓰지 않으면 있는 파일은 그대로
		Files.writeString(Paths.get(dst, "a.txt"), "changed");
		// With no skip list, this second copy adds the skip folder.
		SysUtil.copyDirectory(src, dst, false, null);
		Assertions.assertEquals("changed", Files.readString(Paths.get(dst, "a.txt")));
		Assertions.assertEquals(List.of("c.txt"), SysUtil.listFiles(Paths.get(dst, "skip").toString()));

		// 같은 이름이 있으면 " (1)", " (2)" ...
		Assertions.assertTrue(SysUtil.copyFileExistRename(Paths.get(src, "a.txt").toString(), Paths.get(dst, "a.txt").toString()));
		Assertions.assertTrue(SysUtil.copyFileExistRename(Paths.get(src, "a.txt").toString(), Paths.get(dst, "a.txt").toString()));
		Assertions.assertEquals(List.of("a (1).txt", "a (2).txt", "a.txt"), SysUtil.listFiles(dst));
		// A missing source file gives false.
		Assertions.assertFalse(SysUtil.copyFileExistRename(Paths.get(src, "none.txt").toString(), dst));
		// a name without extension gets " (1)" at its end
		Files.writeString(Paths.get(dst, "README"), "R");
		// The copy carries the source's content under the new name, so README (1) holds A.
		Assertions.assertTrue(SysUtil.copyFileExistRename(Paths.get(src, "a.txt").toString(), Paths.get(dst, "README").toString()));
		Assertions.assertEquals("A", Files.readString(Paths.get(dst, "README (1)")));

		SysUtil.deleteDirectory(new File(dst));
		Assertions.assertFalse(new File(dst).exists());

		// Space is asked for at the temp folder's root. The first value must not exceed the
		// second, and the second must be positive.
		String root = tmp.getRoot().toString();
		Pair<Long, Long> space = SysUtil.getDriveSpace(root);
		Assertions.assertTrue(space.getV() > 0 && space.getK() <= space.getV(), space.toString());
	}

	@Test
	void crcAndNioCopy() throws Exception {
		byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
		// These are the usual CRC-16 and CRC-32 check values for the ASCII digits 123456789, so
		// they pin down each algorithm's polynomial and bit order.
		Assertions.assertEquals(0xBB3D, Crc.getCrc16(check));
		Assertions.assertEquals(0xCBF43926L, Crc.getCrc32(check));

		// 대상 경로는 대문자로 바뀌어 만들어지므로 (Windows 전제) 작업 폴더 안의 대문자 상대 경로를 쓴다
		Path dir = Files.createTempDirectory(Paths.get(""), "NIO");
		Files.createDirectories(dir.resolve("SRC/SUB"));
		Path a = Files.write(dir.resolve("SRC/A.DAT"), check);
		// B.DAT is 100000 zero bytes in a subfolder, so the copy must also create SUB under DST.
		Path b = Files.write(dir.resolve("SRC/SUB/B.DAT"), new byte[100000]);
		Assertions.assertEquals(0xCBF43926L, Crc.getCrc32(a.toString()));
		// an existing longer target is overwritten whole
		Files.createDirectories(dir.resolve("DST"));
		// The target starts at 1000 bytes, so the CRC match below only passes if the copy cuts it
		// down to the 9 source bytes.
		Files.write(dir.resolve("DST/A.DAT"), new byte[1000]);

		CountDownLatch done = new CountDownLatch(1);
		List<Path> ended = Collections.synchronizedList(new java.util.ArrayList<>());
		// Each file keeps its path relative to the SRC base under DST. The third path does not
		// exist, yet err must never be called and end reports two files.
		new NioFileChannelsCopy().copy(List.of(a.toString(), b.toString(), dir.resolve("SRC/NONE.DAT").toString()),
				dir.resolve("SRC").toString(), dir.resolve("DST").toString(), true, new NioFileChannelsCopy.INioFChsCopyListener() {
			public void beg() {}
			public void run(int endCnt, int totCnt, Path fpath) {}
			public void err(String type, Path fpath, Throwable e) { Assertions.fail(type + " " + fpath, e); }
			public void cancel() {}
			public void end(List<Path> endfs) { ended.addAll(endfs); done.countDown(); }
		});
		// end() may be called from another thread, hence the latch with a 10 second wait and the
		// synchronized list.
		Assertions.assertTrue(done.await(10, TimeUnit.SECONDS));
		Assertions.assertEquals(2, ended.size());
		Assertions.assertEquals(Crc.getCrc32(a.toString()), Crc.getCrc32(dir.resolve("DST/A.DAT").toString()));
		Assertions.assertEquals(Crc.getCrc32(b.toString()), Crc.getCrc32(dir.resolve("DST/SUB/B.DAT").toString()));

		// copy_one returns the path of the file it wrote, which is read back and compared byte for
		// byte.
		String one = new NioFileChannelsCopy().copy_one(a.toString(), dir.resolve("SRC").toString(), dir.resolve("ONE").toString(), false);
		Assertions.assertArrayEquals(check, Files.readAllBytes(Paths.get(one)));
		// dir sits under the working folder rather than a TempDir, so it has to be removed here.
		SysUtil.deleteDirectory(dir.toFile());
	}

	@Test
	void tilePagingHeapAndTimeSpan() {
		TilePaging tp = new TilePaging(3, 2);	// 한 페이지 6 칸
		// 14 items in pages of 6 give 3 pages: items 0 to 5, 6 to 11 and 12 to 13.
		tp.setItemCnt(14, 0);
		Assertions.assertEquals(3, tp.getPageCnt());
		tp.pgDn();
		tp.pgDn();
		// Two page-downs move from item 0 to item 12, the start of the last page, which holds 2
		// items.
		Assertions.assertEquals(12, tp.getItemCur());
		Assertions.assertTrue(tp.isLastPage());
		Assertions.assertEquals(2, tp.getPageHasItemCnt());
		tp.pgDn();	// 한 페이지는 못 가고 한 줄도 못 감
		tp.dn();
		Assertions.assertEquals(12, tp.getItemCur());
		tp.setTileCurInPage(4);	// 없는 칸이면 마지막 아이템
		// Cell 4 of the last page would be item 16, past the 14 items, so the cursor goes to item
		// 13.
		Assertions.assertEquals(13, tp.getItemCur());
		tp.up();
		tp.pgUp();
		// From 13, up moves one row of 3 to 10, and pgUp moves 6 to 4. That is on the first page,
		// which getPageCur counts as 1.
		Assertions.assertEquals(4, tp.getItemCur());
		Assertions.assertEquals(1, tp.getPageCur());

		HeapSizeTmChk chk = new HeapSizeTmChk();
		long[] got = new long[3];
		chk.setListener((heap, used, free) -> { got[0] = heap; got[1] = used; got[2] = free; });
		// run() is called directly, so the listener fires once here with heap, used and free,
		// which must add up.
		chk.run();
		Assertions.assertTrue(got[0] > 0 && got[1] + got[2] == got[0]);
		// getUsagePercent is expected as the fraction used over heap, e.g. 0.25 when a quarter is
		// used, not that value times 100.
		Assertions.assertEquals((double) got[1] / got[0], chk.getUsagePercent(), 1e-9);

		TimeSpan ts = new TimeSpan();
		ts.beg("load");
		ts.elapsed("step");
		// Only the prefix is checked, because the elapsed time varies from run to run.
		Assertions.assertTrue(ts.end().startsWith("[elapsed] load end. total elapsed time = "));
	}

	@Test
	void portsMacAndHardwareIds() throws Exception {
		int taken;
		// ServerSocket(0) takes a free port that stays held until the try block ends.
		try (ServerSocket ss = new ServerSocket(0)) {
			taken = ss.getLocalPort();
			Assertions.assertTrue(PortOccupancy.isPortOpen(taken));
			int rest = PortOccupancy.findRestPort(taken);
			// findRestPort must return a higher, free port an even distance away, e.g. 50003 or
			// 50005 for 50001.
			Assertions.assertTrue(rest > taken && (rest - taken) % 2 == 0 && !PortOccupancy.isPortOpen(rest));
		}
		Assertions.assertFalse(PortOccupancy.isPortOpen(taken));
		PortOccupancy po = new PortOccupancy();
		// While one PortOccupancy holds the port, a second open on it fails; close frees it again.
		Assertions.assertTrue(po.open(taken));
		Assertions.assertEquals(taken, po.getPort());
		Assertions.assertFalse(new PortOccupancy().open(taken));
		po.close();
		Assertions.assertFalse(PortOccupancy.isPortOpen(taken));

		String mac = NetUtil.getLocalMacAddress();
		boolean anyNic = false;
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			anyNic |= !ni.isLoopback() && !ni.isVirtual() && ni.isUp() && ni.getHardwareAddress() != null;
		}
		// With an interface that is up, not loopback, not virtual and has a hardware address, the
		// MAC must be six upper-case hex pairs joined by hyphens; with none, it must be empty.
		Assertions.assertTrue(anyNic ? mac.matches("([0-9A-F]{2}-){5}[0-9A-F]{2}") : mac.isEmpty(), mac);

		// Only non-null is required because the values depend on the machine.
		Assertions.assertNotNull(EtcUtil.getMotherboardSN());
		Assertions.assertNotNull(EtcUtil.getSerialNumber("C"));
	}
}
