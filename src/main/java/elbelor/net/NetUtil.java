/*
 * Reports the first network interface that is up, neither loopback nor virtual, and has a hardware
 * address, as dash-separated upper-case hex, or "" when none qualifies or listing fails.
 */
package elbelor.net;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetUtil {
	protected static Logger log = LoggerFactory.getLogger(NetUtil.class);

	/**
	 * 이 PC 의 MAC 주소 ("XX-XX-XX-XX-XX-XX").
	 * 켜져 있는 첫 번째 (loopback, 가상 아닌) 네트워크 장치의 하드웨어 주소. 없으면 ""
	 */
	public static String getLocalMacAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (ni.isLoopback() || ni.isVirtual() || !ni.isUp()) {
					continue;
				}
				byte[] mac = ni.getHardwareAddress();
				if (mac == null || mac.length == 0) {
					continue;
				}
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < mac.length; i++) {
					if (i > 0) {
						sb.append('-');
					}
					// %02X prints a negative byte as its unsigned value, so (byte) -1 becomes "FF"
					// and each byte gives two digits.
					sb.append(String.format("%02X", mac[i]));
				}
				return sb.toString();
			}
		} catch (SocketException e) {
			log.trace(new StringBuilder("getLocalMacAddress : ").append(e.getMessage()).toString());
		}
		return "";
	}
}
