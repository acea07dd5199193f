package elbelor.dcm;

import java.util.StringTokenizer;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * @brief TreeView에 적용되기 위한 DICOM 정보의 구조체(단위)
 *
 * Data Element는 DICOM 파일 구조에서 실질적인 정보를 담고 있다
 * [ Tag(Group,Element) | VR(Value Representation) | Value Length | Value Field ]
 * 위의 데이터 필드들을 기반으로 이진 파일과 TreeView에 데이터셋을 전달한다
 *
 */
public class DcmDataElement {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	private StringProperty tg = new SimpleStringProperty("");
	private StringProperty gr = new SimpleStringProperty("0000");
	private StringProperty el = new SimpleStringProperty("0000");
	private StringProperty vr = new SimpleStringProperty("");
	private SimpleIntegerProperty vl = new SimpleIntegerProperty(0);
	private StringProperty va_ellipsis = new SimpleStringProperty("");
	private StringProperty va = new SimpleStringProperty("");

	// Value Field이 충분히 길때, '...'을 통해 Data Element를 식별한다
	private final int STRING_ELLIPSIS = 100; /* ellipsis와 관련된 여타 변수 참고 */
	private final String strEllipsis = " ...";

	/**
	 *
	 * @brief 태그값을 가져온다
	 * @retval 태그값
	 */
	public String getTg() { return tg.get(); };

	/**
	 *
	 * @brief Group 번호를 가져온다
	 * @retval Group word
	 */
	public String getGr() { return gr.get(); };

	/**
	 *
	 * @brief Element 번호를 가져온다
	 * @retval Element word
	 */
	public String getEl() { return el.get(); };

	/**
	 *
	 * @brief 일반적으로 알려진 VR 값을 가져온다
	 * @retval VR 초기 값
	 */
	public String getVr() { return vr.get(); };

	/**
	 *
	 * @brief Value Field의 길이를 가져온다
	 * @retval VL 초기 값
	 */
	public int getVl() { return vl.get(); };

	/**
	 *
	 * @brief Value Field의 값을 가져온다
	 * @retval VA 초기 값
	 */
	public String getVa() { return va.get(); };

	/**
	 *
	 * @brief Value Field를 Ellipsis 문자로 제한 하여 가져온다
	 * @retval VA 초기 값, '...' 포함
	 */
	public String getVa_ellipsis() { return va_ellipsis.get(); };

	/**
	 *
	 * @brief 태그값을 설정한다, 공백이거나 PrivateCreatorID이면 Private Tag로 표시한다
	 * @param s 태그값
	 */
	public void setTg(String s) {
		if (s != null && !s.isEmpty()) {
			// Null or empty input keeps the previous tag. Blank text, or "PrivateCreatorID" in any
			// letter case, becomes "[ Private Tag ]".
			if (s.isBlank() || s.compareToIgnoreCase("PrivateCreatorID") == 0)
				tg.set("[ Private Tag ]");
			else
				tg.set(s);
		}
	}

	/**
	 *
	 * @brief 태그의 Group 번호를 설정한다
	 * @param s 문자열 형태의 Group 번호
	 */
	public void setGr(String s) {
		if (s != null && !s.isEmpty()) {
			try {
				// The text is read as decimal and stored as hex, so "16" becomes "0010", but
				// "0010" is read as 10 and becomes "000A". Text that is not a decimal integer,
				// such as "7FE0", is stored as given.
				int val = Integer.parseInt(s);
				setGr(val);
			} catch (Exception e) {
				gr.set(s);
			}
		}
	};

	public void setGr(int n) {
		// Always four uppercase hex digits: 16 becomes "0010" and 32736 becomes "7FE0".
		gr.set(String.format("%04X", n));
	}

	/**
	 *
	 * @brief 태그의 Element 번호를 설정한다
	 * @param s 문자열 형태의 Element 번호
	 */
	public void setEl(String s) {
		if (s != null && !s.isEmpty()) {
			try {
				// Same rule as the group: "16" becomes "0010", and non-decimal text is kept
				// verbatim.
				int val = Integer.parseInt(s);
				setEl(val);
			} catch (Exception e) {
				el.set(s);
			}
		}
	};

	public void setEl(int n) {
		el.set(String.format("%04X", n));
	}

	/**
	 *
	 * @brief VR 값을 설정한다 "데이터 특징이 변경된다"
	 * @param s 설정할 VR 값
	 */
	public void setVr(String s) {
		if (s != null && !s.isEmpty()) {
			vr.set(s);
		}
	};

	/**
	 *
	 * @brief Value Field의 길이(값)를 설정한다
	 * @param n 설정할 길이
	 */
	public void setVl(int n) { vl.set(n); };

	/**
	 *
	 * @brief Value Field를 Ellipsis 문자로 설정한다
	 * @param s 설정할 Ellipsis 값
	 */
	public void setVa_ellipsis(String s) {
		if (s != null && !s.isEmpty()) {
			va_ellipsis.set(s);
		}
	}

	/**
	 *
	 * @brief Value Field의 중심 VA를 설정하고, Ellipsis 값을 결정한다
	 * @param s 설정할 VA 값
	 */
	public void setVa(String s) {
		// Null or empty input leaves both va and va_ellipsis unchanged.
		if (s != null && !s.isEmpty()) {
			// Values over 100 characters show the first 100 plus " ...", 104 in all. The full text
			// stays in va.
			va.set(s);

			// this value is too long, ellipsis process to handle this
			if (s.length() > STRING_ELLIPSIS)	va_ellipsis.set(s.substring(0, STRING_ELLIPSIS) + strEllipsis);
			else va_ellipsis.set(s);
		}
	};

	// 16진수로 저장된 Group 번호와 Element 번호를 비교하여, 같은 지점에 위치하는지 확인한다
	public Boolean equalGr(String s) {
		if (s != null && !s.isEmpty()) {
			// Both sides are parsed as hex, so "10" and "0010" both match group 0010. Text that is
			// not hex, on either side, throws NumberFormatException.
			int value = Integer.parseInt(s,16);
			if (value != Integer.parseInt(getGr(),16)) return false;
			return true;
		}
		return false;
	}

	public Boolean equalEl(String s) {
		if (s != null && !s.isEmpty()) {
			int value = Integer.parseInt(s,16);
			if (value != Integer.parseInt(getEl(),16)) return false;
			return true;
		}
		return false;
	}

	public DcmDataElement() {
	}

	public DcmDataElement(String tg, String gr, String el, String vr, int vl, String va) {
		super();
		// A null argument skips its setter, so defaults such as "0000" remain.
		if (tg != null) setTg(tg);
		if (gr != null) setGr(gr);
		if (el != null) setEl(el);
		if (vr != null) setVr(vr);
		setVl(vl);
		if (va != null) setVa(va);
	}

	public DcmDataElement(String tg, int gr, int el, String vr, int vl, String va) {
		super();
		if (tg != null) setTg(tg);
		setGr(gr);
		setEl(el);
		if (vr != null) setVr(vr);
		setVl(vl);
		if (va != null) setVa(va);
	}

	/**
	 *
	 * @brief  string 형태의 이진 데이터셋을 이진 파일로 저장 되기 위해 다시 변환한다(unsigned byte)
	 * @return 값 문자열을 이진 배열로 다시 변환한다
	 */
	public byte[] GetBinary() {
		// Only OB elements convert; every other VR returns null.
		if (getVr().compareToIgnoreCase("OB")!=0) return null;

		int cur = 0;
		int size = getVl();
		// The array length comes from VL, not from the token count. Slots with no token stay 0.
		byte[] data = new byte[size];
		StringTokenizer st1 = new StringTokenizer(getVa(), ",");
		while(st1.hasMoreTokens()) {
		    // Tokens are decimal numbers cast to byte, so "255" becomes 0xFF, read in Java as -1.
		    data[cur++] = (byte)(Integer.parseInt(st1.nextToken()));
		}
		return data;
	}

	@Override
	public String toString() {
		// Example: "0010 0010 PN(5) PatientName : ABCD".
		return gr.get() + " " + el.get() + " " + vr.get() + "(" + Integer.toString(vl.get()) + ") " + tg.get() + " : " + va.get();
	}
}
