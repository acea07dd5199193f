// Stand-in replacement for the dcm4che class org.dcm4che3.data.ElementDictionary,
// written from the project's callers (not from dcm4che sources).
package org.dcm4che3.data;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keyword and VR of the standard DICOM tags. On first use it loads the data
 * dictionary of dcmtk (Debian package libdcmtk*, file dicom.dic); its path can
 * be given by the system property "dcm4che.dictionary". Without that file, only
 * a small built-in table of the tags the project names is known. (The project's
 * CI installs dcmtk from Debian, which brings the file.)
 */
public class ElementDictionary {
	protected static Logger log = LoggerFactory.getLogger(ElementDictionary.class);

	private static final String PROPERTY = "dcm4che.dictionary";

	private static final String[] BUILTIN = {
		"(0002,0000) UL FileMetaInformationGroupLength",
		"(0002,0001) OB FileMetaInformationVersion",
		"(0002,0002) UI MediaStorageSOPClassUID",
		"(0002,0003) UI MediaStorageSOPInstanceUID",
		"(0002,0010) UI TransferSyntaxUID",
		"(0002,0012) UI ImplementationClassUID",
		"(0002,0013) SH ImplementationVersionName",
		"(0008,0005) CS SpecificCharacterSet",
		"(0008,0016) UI SOPClassUID",
		"(0008,0018) UI SOPInstanceUID",
		"(0008,0020) DA StudyDate",
		"(0008,0021) DA SeriesDate",
		"(0008,0030) TM StudyTime",
		"(0008,0031) TM SeriesTime",
		"(0008,0050) SH AccessionNumber",
		"(0008,0060) CS Modality",
		"(0008,0064) CS ConversionType",
		"(0008,0070) LO Manufacturer",
		"(0008,0090) PN ReferringPhysicianName",
		"(0008,1030) LO StudyDescription",
		"(0008,103E) LO SeriesDescription",
		"(0008,1070) PN OperatorsName",
		"(0008,1090) LO ManufacturerModelName",
		"(0008,1115) SQ ReferencedSeriesSequence",
		"(0008,1140) SQ ReferencedImageSequence",
		"(0008,2144) IS RecommendedDisplayFrameRate",
		"(0010,0010) PN PatientName",
		"(0010,0020) LO PatientID",
		"(0010,0030) DA PatientBirthDate",
		"(0010,0040) CS PatientSex",
		"(0018,0015) CS BodyPartExamined",
		"(0018,0050) DS SliceThickness",
		"(0018,0088) DS SpacingBetweenSlices",
		"(0018,5101) CS ViewPosition",
		"(0018,6011) SQ SequenceOfUltrasoundRegions",
		"(0018,6024) US PhysicalUnitsXDirection",
		"(0018,6026) US PhysicalUnitsYDirection",
		"(0018,602C) FD PhysicalDeltaX",
		"(0018,602E) FD PhysicalDeltaY",
		"(0020,000D) UI StudyInstanceUID",
		"(0020,000E) UI SeriesInstanceUID",
		"(0020,0010) SH StudyID",
		"(0020,0011) IS SeriesNumber",
		"(0020,0013) IS InstanceNumber",
		"(0020,0037) DS ImageOrientationPatient",
		"(0020,0062) CS ImageLaterality",
		"(0028,0002) US SamplesPerPixel",
		"(0028,0004) CS PhotometricInterpretation",
		"(0028,0006) US PlanarConfiguration",
		"(0028,0008) IS NumberOfFrames",
		"(0028,0010) US Rows",
		"(0028,0011) US Columns",
		"(0028,0030) DS PixelSpacing",
		"(0028,0100) US BitsAllocated",
		"(0028,0101) US BitsStored",
		"(0028,0102) US HighBit",
		"(0028,0103) US PixelRepresentation",
		"(0028,0106) US SmallestImagePixelValue",
		"(0028,0107) US LargestImagePixelValue",
		"(0028,0301) CS BurnedInAnnotation",
		"(0042,0010) ST DocumentTitle",
		"(0042,0011) OB EncapsulatedDocument",
		"(0042,0012) LO MIMETypeOfEncapsulatedDocument",
		"(7FE0,0010) OW PixelData",
		"(0009-o-FFFF,0010-u-00FF) LO PrivateCreator",
		"(0000-u-FFFF,0000) UL GenericGroupLength",
	};

	private static class Entry {
		int groupLo, groupHi, elementLo, elementHi;
		char groupStep, elementStep; // 'e' even only, 'o' odd only, 'u' all
		VR vr;
		String keyword;

		boolean matches(int group, int element) {
			return in(group, groupLo, groupHi, groupStep) && in(element, elementLo, elementHi, elementStep);
		}

		private static boolean in(int v, int lo, int hi, char step) {
			if (v < lo || v > hi) return false;
			if (step == 'e') return (v & 1) == 0;
			if (step == 'o') return (v & 1) == 1;
			return true;
		}
	}

	private static Map<Integer, Entry> exact;
	private static List<Entry> ranges;

	private ElementDictionary() {}

	/** VR of the tag, UN if not known */
	public static VR vrOf(int tag) {
		Entry e = lookup(tag);
		return e != null ? e.vr : VR.UN;
	}

	/** keyword of the tag, "" if not known */
	public static String keywordOf(int tag) {
		Entry e = lookup(tag);
		return e != null ? e.keyword : "";
	}

	private static Entry lookup(int tag) {
		load();
		Entry e = exact.get(tag);
		if (e != null) return e;
		int group = tag >>> 16, element = tag & 0xFFFF;
		for (Entry r : ranges)
			if (r.matches(group, element))
				return r;
		return null;
	}

	/**
	 * Without a readable dicom.dic only BUILTIN tags are known, unlike dcm4che, whose own
	 * dictionary covers the whole standard.
	 */
	private static synchronized void load() {
		if (exact != null) return;
		Map<Integer, Entry> ex = new HashMap<>();
		List<Entry> rg = new ArrayList<>();
		File file = dictionaryFile();
		boolean loaded = false;
		if (file != null) {
			try (BufferedReader r = Files.newBufferedReader(file.toPath(), StandardCharsets.ISO_8859_1)) {
				String line;
				while ((line = r.readLine()) != null)
					add(line, ex, rg);
				loaded = !ex.isEmpty();
			} catch (IOException | RuntimeException e) {
				log.warn("cannot read DICOM dictionary {}: {}", file, e.toString());
			}
		}
		if (!loaded) {
			log.warn("DICOM dictionary (dcmtk dicom.dic) not found; only built-in tags are known");
			ex.clear();
			rg.clear();
			for (String s : BUILTIN)
				add(s.replace(' ', '\t'), ex, rg);
		}
		ranges = rg;
		exact = ex;
	}

	private static File dictionaryFile() {
		String path = System.getProperty(PROPERTY);
		if (path != null && !path.isBlank())
			return new File(path);
		// /usr/share/libdcmtk17/dicom.dic on Debian 12; other releases ship other versions
		File[] dirs = new File("/usr/share").listFiles((d, n) -> n.startsWith("libdcmtk"));
		if (dirs == null) return null;
		Arrays.sort(dirs);
		for (int i = dirs.length - 1; i >= 0; i--) {
			File f = new File(dirs[i], "dicom.dic");
			if (f.isFile()) return f;
		}
		return null;
	}

	// one line of dcmtk's dictionary: (gggg,eeee) TAB vr TAB keyword TAB vm TAB version;
	// ranges are written gggg-gggg (even), gggg-o-gggg (odd) or gggg-u-gggg (all)
	private static void add(String line, Map<Integer, Entry> ex, List<Entry> rg) {
		line = line.trim();
		if (line.isEmpty() || line.startsWith("#")) return;
		String[] f = line.split("\t+");
		if (f.length < 3 || !f[0].startsWith("(") || !f[0].endsWith(")")) return;
		String[] ge = f[0].substring(1, f[0].length() - 1).split(",");
		if (ge.length != 2 || ge[0].contains("\"") || ge[1].contains("\"")) return;
		Entry e = new Entry();
		e.vr = vrOf(f[1]);
		e.keyword = f[2].startsWith("RETIRED_") ? f[2].substring(8) : f[2];
		if (e.keyword.equals("PrivateCreator"))
			e.keyword = "PrivateCreatorID";
		int[] g = range(ge[0]);
		int[] el = range(ge[1]);
		e.groupLo = g[0]; e.groupHi = g[1]; e.groupStep = (char) g[2];
		e.elementLo = el[0]; e.elementHi = el[1]; e.elementStep = (char) el[2];
		if (e.groupLo == e.groupHi && e.elementLo == e.elementHi)
			ex.put(e.groupLo << 16 | e.elementLo, e); // later entries override
		else
			rg.add(e);
	}

	private static int[] range(String s) {
		String[] p = s.trim().split("-");
		if (p.length == 1) {
			int v = Integer.parseInt(p[0], 16);
			return new int[] { v, v, 'u' };
		}
		if (p.length == 2)
			return new int[] { Integer.parseInt(p[0], 16), Integer.parseInt(p[1], 16), 'e' };
		return new int[] { Integer.parseInt(p[0], 16), Integer.parseInt(p[2], 16), p[1].charAt(0) };
	}

	// dcmtk writes some VRs as choices: ox (OB or OW), xs (US or SS), lt (US, SS or OW),
	// px (pixel data), up (UL offset), na (item delimiters)
	private static VR vrOf(String s) {
		switch (s) {
		case "ox": case "px": case "lt": return VR.OW;
		case "xs": return VR.US;
		case "up": return VR.UL;
		case "na": return VR.UN;
		}
		try {
			return VR.valueOf(s);
		} catch (IllegalArgumentException e) {
			return VR.UN;
		}
	}
}
