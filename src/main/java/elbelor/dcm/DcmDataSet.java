package elbelor.dcm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Keyword;
import org.dcm4che3.util.TagUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dicom의 데이터 구조이다 [ Data Element, Data Element, ... ]
 *
 */
public class DcmDataSet {
	protected static Logger log = LoggerFactory.getLogger(DcmDataSet.class);

	private List<DcmDataElement> des = new ArrayList<DcmDataElement>();

	/**
	 * Returns the live list: adding or removing through it changes this set.
	 */
	public List<DcmDataElement> getDataElements() { return des; }

	public void setDataElements(List<DcmDataElement> des) {
		// A null or empty list is ignored and the current one is kept. Any other list is held by
		// reference, so later changes by the caller show here.
		if (des != null && !des.isEmpty())
			this.des = des;
	}

	public void add(DcmDataElement de) { des.add(de); }

	/*
	 * GR 와 EL 을 입력 받아, 해당하는 Data Element를 검색한다
	 * 실패하면 null이 반환된다
	 *
	 * @brief 특정한 지점의 데이터를 찾는다
	 * @param gr 검색할 Group
	 * @param el 검색할 Element
	 * @retval 찾은 Data Element 또는 실패시 null
	 */
	public DcmDataElement find(String gr, String el) {
		// The first match in list order wins. gr and el are compared as hex numbers, such as
		// "0010".
		DcmDataElement de = null;
		for (DcmDataElement tmp : des) {
			if (tmp.equalGr(gr) && tmp.equalEl(el)) {
				de = tmp;
				break;
			}
		}
		return de;
	}

	/*
	 * Group name을 기반으로 Data Element를 검색한다
	 *
	 * @brief 특정한 지점의 데이터를 찾는다
	 * @param tg 검색할 Group name
	 * @retval 찾은 Data Element 또는 실패시 null
	 */
	public DcmDataElement find(String tg) {
		DcmDataElement de = null;
		log.trace(Integer.toString(des.size()));
		for (DcmDataElement tmp : des) {
			log.trace(tmp.getTg());
			if (tmp.getTg().equals(tg)) {
				de = tmp;
				break;
			}
		}
		return de;
	}

	/********************************************************************
     * EL 과 GR 를 기반으로 Data Element를 검색하고, 발견된 Data Element의 VA 반환
     * 검색에 실패한 경우 default, snull 을 반환한다 
	 * 
	 * @param gr GR
	 * @param el EL
	 * @param snull 실패 케이스 반환값 
	 * @return 검색된 VA 값 또는 snull
     ********************************************************************/
	public String findValue(String gr, String el, String snull) {
		DcmDataElement de = null;
		for (DcmDataElement tmp : des) {
			if (tmp.equalGr(gr) && tmp.equalEl(el)) {
				de = tmp;
				break;
			}
		}
		// An element whose value is empty counts as missing and yields snull.
		if (de != null && de.getVa().length() > 0)
			return de.getVa();
		return snull;
	}

	/********************************************************************
	 * tg string을 이용하여 Data Element를 검색하고, 발견된 Data Element의 VA 반환
	 * 검색에 실패한 경우 default, snull 을 반환한다 
	 * 
	 * @param tg 검색할 tag name
	 * @param snull 실패 케이스 반환값 
	 * @return 검색된 VA 값 또는 snull
	 ********************************************************************/
	public String findValue(String tg, String snull) {
		DcmDataElement de = null;
		for (DcmDataElement tmp : des) {
			if (tmp.getTg().equals(tg)) {
				de = tmp;
				break;
			}
		}
		if (de != null && de.getVa().length() > 0)
			return de.getVa();
		return snull;
	}

	public void setValue(String tg, String strVal) {
		DcmDataElement de = null;
		for (DcmDataElement tmp : des) {
			if (tmp.getTg().equals(tg)) {
				de = tmp;
				break;
			}
		}
		// Only an existing element with a non-empty value is updated. Nothing is added, and a null
		// or empty strVal leaves the value as it was.
		if (de != null && de.getVa().length() > 0) {
			de.setVa(strVal);
		}
	}

	/********************************************************************
	 * 현재 데이터셋들의 일부분으로 bindkey를 생성한다
	 * (BodyPart,ImageLaterality,ViewPosition,SeriesNumber,SeriesInstanceUID,
	 * SeriesDate SeriesTime | StudyDate StudyTime)
	 * 
	 * @retval ','로 연결된 bindkey 문자열
	 ********************************************************************/
	public String getBindKey() {
		// Bind key와 관련된 필드를 얻기 위해 현재 데이터셋에서 검색
		String strBodypart = findValue("BodyPartExamined", "");
		String laterality = findValue("ImageLaterality", "");
		String position = findValue("ViewPosition", "");
		String srsinstuid = findValue("SeriesInstanceUID", "");
		String strseriesno = findValue("SeriesNumber", "");
		// With both series fields missing this is a single space, which isBlank treats as empty,
		// so the study fields are used. If only one series field is present, there is no fallback.
		String srsdatetime = findValue("SeriesDate", "") +  " " + findValue("SeriesTime", "");

		if (srsdatetime.isBlank()) {
			srsdatetime = findValue("StudyDate", "") +  " " + findValue("StudyTime", "");
		}

		// Always six fields in this order, with missing ones left empty. With nothing found the
		// result is ",,,,, ".
		StringJoiner sj = new StringJoiner(",");
		sj.add(strBodypart);
		sj.add(laterality);
		sj.add(position);
		sj.add(strseriesno);
		sj.add(srsinstuid);
		sj.add(srsdatetime);
		return sj.toString();
	}

	/********************************************************************
     * key에 대한 값에 Korean이 포함되며, 대상 key가 한글허용 key인지 확인
	 * 
	 * @param key key
	 * @param val 한글이 포함된 값 
	 * @return 한글허용키대상이면 true,  false
     ********************************************************************/
	protected static boolean checkKorean(String key, String val) {
		boolean result = false;

		// Both conditions are needed: a Hangul jamo or syllable anywhere in val, and a key from
		// this list. val must not be null.
		List<String> enableKeys = Arrays.asList(
				"PatientName",
				"OperatorsName", "InstitutionName",
				"StationName","ReferringPhysicianName",
				"OperatorsName", "PerformingPhysicianName",
				"InstitutionAddress", "ScheduledProcedureStepDescription",
				"BodyPartExamined", "StudyDescription", "SeriesDescription");

		// 한글 문자가 한 개 이상 포함되어 있는지 검사한다
		if (val.matches(".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*"))
			if (enableKeys.contains(key))
				result = true;
		return result;
	}

	/********************************************************************
	 * 
	 * @param attr Dicom Attributes(in)
	 * @param dds DcmDataSet(in/out)
	 * @return null : error
	 ********************************************************************/
	public static DcmDataSet retrieveDataSet(Attributes attr, DcmDataSet dds) {
		// A null attr returns null. A null dds gets a new set, which is filled and returned.
		if (attr == null) return null;
		if (dds == null) {
			dds = new DcmDataSet();
		}
		int[] iArrTag = attr.tags();
		for (int i=0; i<iArrTag.length; i++) {
			int iTag = iArrTag[i];
			// A tag with a nested dataset is not added itself. Its elements are appended to the
			// same flat dds instead.
			Attributes attrNested = attr.getNestedDataset(iTag);
			if (attrNested == null) {
				// Group and element pass as decimal text, which DcmDataElement stores as hex: 16
				// becomes "0010".
				String strGroup = String.valueOf(TagUtils.groupNumber(iTag));
				String strElement = String.valueOf(TagUtils.elementNumber(iTag));
				String nm = Keyword.valueOf(iTag);

				String vr = attr.getVR(iTag).toString();

				String sval_euc_kr = "";
				try {
					byte[] bytesval = attr.getBytes(iTag);
					if (bytesval != null && bytesval.length>0) {
						// The EUC-KR text is used only if checkKorean accepts it. On a decode
						// failure it stays "" and the joined strings are kept.
						sval_euc_kr = new String(bytesval, "EUC-KR");
					}
				} catch (Exception e) { log.trace("EUC-KR : " + e.getMessage()); e.printStackTrace(); }

				String sval ="";
				String[] svals = attr.getStrings(iTag);
				if (svals != null) {
					sval = String.join(",", svals);
				}

				if (checkKorean(nm, sval_euc_kr)) {
					sval = sval_euc_kr;
				}

				int vl = 0;
				if (sval != null) {
					// VL is taken before '^' is removed, so "AB^CD" gives VL 5 and the value
					// "ABCD".
					vl = sval.length();
					// 값에 포함된 구분자 ^를 제거한다
					sval = sval.replace("^", "");
				}
				DcmDataElement dde = new DcmDataElement(nm, strGroup, strElement, vr, vl, sval);
				dds.add(dde);
			} else {
				retrieveDataSet(attrNested, dds);
			}
		}
		return dds;
	}

	/**
	 * 
	 * @brief 현재 파일의 동영상 파일 여부를 검사한다
	 * @retval true or false
	 */
	public boolean IsVideoDicom() {
		// Exact comparison against four transfer syntax UIDs. An absent UID gives "" and returns
		// false.
		String transferSyntax = findValue("TransferSyntaxUID", "");
		if (transferSyntax.compareTo("1.2.840.10008.1.2.4.100")!=0
				&& transferSyntax.compareTo("1.2.840.10008.1.2.4.101")!=0
				&& transferSyntax.compareTo("1.2.840.10008.1.2.4.102")!=0
				&& transferSyntax.compareTo("1.2.840.10008.1.2.4.103")!=0
				) return false;

		return true;
	}

	/**
	 *
	 * @brief 현재 파일의 PDF 문서 Dicom 파일 여부를 검사한다
	 * @retval true or false
	 */
	public boolean isPDFDicom() {
		String sopClassUid = findValue("SOPClassUID", "");
		// Exact match only; an absent SOPClassUID returns false.
		if (sopClassUid.compareTo("1.2.840.10008.5.1.4.1.1.104.1") != 0) {
			return false;
		}
		return true;
	}

	/**
	 *
	 * @brief 현재 파일의 Multiframe Dicom 파일 여부를 검사한다
	 * @retval true or false
	 */
	public boolean isMultiframeDicom() {
		String sopClassUid = findValue("SOPClassUID", "");
		if (sopClassUid.compareTo("1.2.840.10008.5.1.4.1.1.3.1") == 0) {
			return true;
		}
		return false;
	}
}
