/*
 * Defines the fixed value sets the program chooses from: lesion descriptors, report and content
 * kinds, capture options and mammography view positions. Each value set is a nested enum. Most of
 * them pair each constant with an integer code and a display string, and build a static
 * LinkedHashMap keyed by that display string when the enum class initializes. The getType(String)
 * lookups read that map and throw RuntimeException on a miss, and the getType(int) lookups scan
 * the map's values, so a constant left out of the map cannot be found by either lookup. The
 * capture enums instead scan values() ignoring case and return a default constant on a miss. The
 * outer class converts SurroundingTissue sets to and from comma-separated strings, and several
 * enums encode an EnumSet as a string.
 */
package elbelor.cmn;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringJoiner;

import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members: the shared logger, the empty-label constant, the SurroundingTissue
 * set converters and the nested enums.
 */
public class Enums
{
	/**
	 * Written to only by convertSurroundingTissue(String[]), at trace level, when one token of the
	 * input cannot be resolved.
	 */
	protected static Logger log = LoggerFactory.getLogger(Enums.class);

	/**
	 * Read as the display string and map key of every EMPTY constant below, so "(Empty)" is what
	 * getType(String) must receive to return those constants. Each enum copies the value when that
	 * enum initializes.
	 */
	public static String EMPTYSTRING = "(Empty)";

	/**
	 * Splits on commas without trimming, so "Edema,DC" gives {EDEMA, DUCT_CHANGES} while "Edema,
	 * DC" keeps only EDEMA, because " DC" is not a key. An empty input splits into one empty
	 * token, which matches EMPTY's empty short key and gives {EMPTY}. A null input throws
	 * NullPointerException from split, outside the try below.
	 */
	public static EnumSet<SurroundingTissue> convertSurroundingTissue(String strvalue)
	{
		String[] strvalues = strvalue.split(",");
		return convertSurroundingTissue(strvalues);
	}

	public static EnumSet<SurroundingTissue> convertSurroundingTissue(String[] strvalues)

	{
		// Starts empty. EnumSet ignores repeats, so "E,Edema" yields a single EDEMA entry.
		EnumSet<SurroundingTissue> tissue_flags = EnumSet.noneOf(SurroundingTissue.class);

		SurroundingTissue onetissue;
		for (int j = 0; j < strvalues.length; j++)
		{
			try
			{
				// Only the literal word "empty", in any case, is skipped. "(Empty)" is not
				// skipped: it resolves through the map to EMPTY and is added.
				if (0 != strvalues[j].compareToIgnoreCase("empty"))
				{
					// Accepts either the long display form or the short code, because both are
					// keys in SurroundingTissue.typeMapping. The match is case-sensitive.
					onetissue = SurroundingTissue.getType(strvalues[j]);
					tissue_flags.add(onetissue);
				}
			}
			catch (Exception e)
			{
				// A token that has no mapping makes getType throw. The token is logged and its
				// stack trace printed, then the loop continues, so one bad token does not drop the
				// tokens around it.
				log.trace("convertSurroundingTissue : " + e.getMessage());
				e.printStackTrace();
			}
		} // for

		return tissue_flags;
	} // convertSurroundingTissue()

	/**
	 * Joins the long display strings in EnumSet iteration order, which is declaration order. For
	 * example, {EDEMA, DUCT_CHANGES} becomes "Duct Changes,Edema". None of the long strings
	 * contain a comma, so the String overload reads the result back to the same set. An empty set
	 * gives "", which that overload reads back as {EMPTY}, not as an empty set. A null set throws
	 * NullPointerException.
	 */
	public static String convertSurroundingTissue(EnumSet<SurroundingTissue> values)
	{
		var sj = new StringJoiner(",");

		for (SurroundingTissue tissue : values)
		{
			sj.add(tissue.toString());
		}

		return sj.toString();
	}

	//////////////////////
	// Enums

	public static enum SegType
	{
		/**
		 * The integer codes follow declaration order. getType(int) matches against them, not
		 * against ordinal().
		 */
		AI(0, "AI"), // 0
		CUSTOM(1, "Custom"), // 1

		/**
		 * Both of these carry an empty display string and are left out of typeMapping. Neither
		 * getType overload can return them: getType(2), getType(3) and getType("") all throw.
		 */
		_ALL_(2, ""), // 2
		_NONE_(3, ""); // 3

		private final int value;
		private final String strvalue;

		SegType(int i, String strval)
		{
			this.value = i;
			this.strvalue = strval;
		}

		public int getValue()
		{
			return value;
		}

		@Override
		public String toString()
		{
			return strvalue;
		}

		/**
		 * Public and mutable, shared by every caller. It is filled once by the static block below
		 * with the two selectable constants.
		 */
		public static LinkedHashMap<String, SegType> typeMapping = new LinkedHashMap<>();

		static
		{
			typeMapping.put(AI.toString(), AI);
			typeMapping.put(CUSTOM.toString(), CUSTOM);
		}

		/**
		 * Exact, case-sensitive lookup: "AI" returns AI and "ai" throws. A null name finds
		 * nothing, and the exception message shows "(null)".
		 */
		public static SegType getType(String typeName)
		{
			if (SegType.typeMapping.get(typeName) == null)
				throw new RuntimeException(String.format("There is no Type mapping with name (%s)", typeName));
			return SegType.typeMapping.get(typeName);
		}

		/**
		 * Linear scan of the mapped constants only. getType(1) returns CUSTOM.
		 */
		public static SegType getType(int value)
		{
			for (SegType enumvalue : SegType.typeMapping.values())
			{
				if (enumvalue.getValue() == value)
					return enumvalue;
			}
			throw new RuntimeException(String.format("There is no Type mapping with value (%d)", value));
		}
	}

	/**
	 * Each tissue finding has a long label, a short code and a lowercase description. Both the
	 * label and the code resolve back to the constant, which lets stored strings use either form.
	 */
	public static enum SurroundingTissue
	{
		/**
		 * The short code is empty, so the empty string becomes a key for EMPTY once the short
		 * forms are added below.
		 */
		EMPTY(0, EMPTYSTRING, "", ""),
		DUCT_CHANGES(1, "Duct Changes", "DC", "duct Changes"),
		COOPERS_LIGAMENT_CHANGES(2, "Cooper's Ligament Changes", "CLC", "cooper's ligament changes"),
		EDEMA(3, "Edema", "E", "edema"),
		ARCHITECTURAL_DISTORTION(4, "Architectural Distortion", "AD", "architectural distortion"),
		SKIN_THICKENING(5, "Skin Thickening", "ST", "skin thickening"),
		SKIN_RETRACTION_IRREGULARITY(6, "Skin Retraction/Irregularity", "SRI", "skin retraction/irregularity");

		private final String _strValue;
		private final String _strValueShort;
		private final String _strDesc;
		private final int _value;

		SurroundingTissue(int value, String strValue, String strValueShort, String strDesc)
		{
			_value = value;
			_strValue = strValue;
			_strValueShort = strValueShort;
			_strDesc = strDesc;
		}

		@Override
		public String toString()
		{
			return _strValue;
		}

		public String toStringShort()
		{
			return _strValueShort;
		}

		public String getDescription()
		{
			return _strDesc;
		}

		public int getValue()
		{
			return _value;
		}

		/**
		 * Ends up with 14 entries: the seven long labels followed by the seven short codes, so
		 * every constant appears twice in values().
		 */
		public static LinkedHashMap<String, SurroundingTissue> typeMapping = new LinkedHashMap<>();
		static
		{
			typeMapping.put(EMPTY.toString(), EMPTY);
			typeMapping.put(DUCT_CHANGES.toString(), DUCT_CHANGES);
			typeMapping.put(COOPERS_LIGAMENT_CHANGES.toString(), COOPERS_LIGAMENT_CHANGES);
			typeMapping.put(EDEMA.toString(), EDEMA);
			typeMapping.put(ARCHITECTURAL_DISTORTION.toString(), ARCHITECTURAL_DISTORTION);
			typeMapping.put(SKIN_THICKENING.toString(), SKIN_THICKENING);
			typeMapping.put(SKIN_RETRACTION_IRREGULARITY.toString(), SKIN_RETRACTION_IRREGULARITY);

			// Adding short codes after long labels keeps the long-form entries first in iteration
			// order. The empty-string key added here is what lets getType("") return EMPTY.
			typeMapping.put(EMPTY.toStringShort(), EMPTY);
			typeMapping.put(DUCT_CHANGES.toStringShort(), DUCT_CHANGES);
			typeMapping.put(COOPERS_LIGAMENT_CHANGES.toStringShort(), COOPERS_LIGAMENT_CHANGES);
			typeMapping.put(EDEMA.toStringShort(), EDEMA);
			typeMapping.put(ARCHITECTURAL_DISTORTION.toStringShort(), ARCHITECTURAL_DISTORTION);
			typeMapping.put(SKIN_THICKENING.toStringShort(), SKIN_THICKENING);
			typeMapping.put(SKIN_RETRACTION_IRREGULARITY.toStringShort(), SKIN_RETRACTION_IRREGULARITY);
		}

		/**
		 * "Edema" and "E" both return EDEMA. The lowercase description "edema" is not a key and
		 * throws RuntimeException.
		 */
		public static SurroundingTissue getType(String typeName)
		{
			if (SurroundingTissue.typeMapping.get(typeName) == null)
				throw new RuntimeException(String.format("There is no Type mapping with name (%s)", typeName));
			return SurroundingTissue.typeMapping.get(typeName);
		}

		/**
		 * values() lists each constant twice, but the first match is the long-form entry. Either
		 * entry holds the same constant, so getType(3) returns EDEMA.
		 */
		public static SurroundingTissue getType(int value)
		{
			for (SurroundingTissue enumvalue : SurroundingTissue.typeMapping.values())
			{
				if (enumvalue.getValue() == value)
					return enumvalue;
			}
			throw new RuntimeException(String.format("There is no Type mapping with value (%d)", value));
		}

		/**
		 * Sized from values() rather than from typeMapping, which holds twice as many entries. The
		 * result has seven long labels in declaration order, starting with "(Empty)".
		 */
		public static String[] getStrings()
		{
			String[] strings = new String[values().length];
			int idx = 0;
			for (SurroundingTissue enumvalue : values())
			{
				strings[idx++] = enumvalue.toString();
			}

			return strings;
		}

		/**
		 * Same order and length as getStrings(). The first element is the empty string from EMPTY.
		 */
		public static String[] getShortStrings()
		{
			String[] strings = new String[values().length];
			int idx = 0;
			for (SurroundingTissue enumvalue : values())
			{
				strings[idx++] = enumvalue.toStringShort();
			}

			return strings;
		}
	}

	/**
	 * Carries no code or label, so callers can only use the constant name or ordinal.
	 */
	public static enum ShowAIResultType
	{
		showBoth,
		showSegmentation,
		showGradCam,
		showNone;
	}

	/**
	 * Its map order matches declaration order. getStrings() and getType(int) both follow it, with
	 * "(Empty)" first.
	 */
	public static enum Shape
	{
		/**
		 * Code 0 and the "(Empty)" label. The empty description lets text built from
		 * getDescription() add nothing for an unset shape.
		 */
		EMPTY(0, EMPTYSTRING, ""),
		OVAL(1, "Oval", "oval"),
		ROUND(2, "Round", "round"),
		IRREGULAR(3, "Irregular", "irregular");

		private final int _value;
		private final String _strValue;
		private final String _strDesc;

		Shape(int value, String strValue, String strDesc)
		{
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
		}

		@Override
		public String toString()
		{
			return _strValue;
		}

		public String getDescription()
		{
			return _strDesc;
		}

		public int getValue()
		{
			return _value;
		}

		/**
		 * Keyed by display label. Four distinct labels give four entries.
		 */
		public static LinkedHashMap<String, Shape> typeMapping = new LinkedHashMap<>();
		static
		{
			typeMapping.put(EMPTY.toString(), EMPTY);
			typeMapping.put(OVAL.toString(), OVAL);
			typeMapping.put(ROUND.toString(), ROUND);
			typeMapping.put(IRREGULAR.toString(), IRREGULAR);
		}

		/**
		 * Requires the exact label, for example "Oval". The description "oval" throws.
		 */
		public static Shape getType(String typeName)
		{
			if (Shape.typeMapping.get(typeName) == null)
				throw new RuntimeException(String.format("There is no Type mapping with name (%s)", typeName));
			return Shape.typeMapping.get(typeName);
		}

		/**
		 * getType(2) returns ROUND. Any code above 3 or below 0 throws.
		 */
		public static Shape getType(int value)
		{
			for (Shape enumvalue : Shape.typeMapping.values())
			{
				if (enumvalue.getValue() == value)
					return enumvalue;
			}
			throw new RuntimeException(String.format("There is no Type mapping with value (%d)", value));
		}

		/**
		 * Sized from the map, so each mapped constant appears once. The result is {"(Empty)",
		 * "Oval", "Round", "Irregular"}.
		 */
		public static String[] getStrings()
		{
			String[] strings = new String[typeMapping.size()];
			int idx = 0;
			for (Shape enumvalue : Shape.typeMapping.values())
			{
				strings[idx++] = enumvalue.toString();
			}

			return strings;
		}
	} // enum

	/**
	 * Each report kind carries a code, a label and a classpath icon path. None has an empty label
	 * and an empty icon path.
	 */
	public static enum ReportType
	{
		None(0, "", ""),

		BusReportCert(1, "Bus Report (certificated)", "/ico/busreport_cert_16.png"),
		BusReportNoCert(2, "Bus Report (not certificated)", "/ico/busreport_nocert_16.png"),
		BusReport(3, "Bus Report (legacy)", "/ico/busreport_16.png"),

		ReportCert(4, "Report (certificated)", "/ico/report_cert_16.png"),
		ReportNoCert(5, "Report (not certificated)", "/ico/report_nocert_16.png"),

		Abus3dReport(6, "ABus3D Report", "/ico/abus_report_16.png");

		private final int _value;
		private final String _strValue;
		private final String _iconResource;

		ReportType(int value, String strValue, String icon)
		{
			_value = value;
			_strValue = strValue;
			_iconResource = icon;
		}

		@Override
		public String toString()
		{
			return _strValue;
		}

		public int getValue()
		{
			return _value;
		}

		public String getIconResource()
		{
			return _iconResource;
		}

		public static LinkedHashMap<String, ReportType> typeMapping = new LinkedHashMap<>();
		/**
		 * Insertion order here differs from declaration order: BusReport is added after
		 * ReportNoCert. The map's iteration order therefore fixes the character positions produced
		 * by EnumSet2String.
		 */
		static
		{
			typeMapping.put(None.toString(), None);
			typeMapping.put(BusReportCert.toString(), BusReportCert);
			typeMapping.put(BusReportNoCert.toString(), BusReportNoCert);
			typeMapping.put(ReportCert.toString(), ReportCert);
			typeMapping.put(ReportNoCert.toString(), ReportNoCert);
			typeMapping.put(BusReport.toString(), BusReport);
			typeMapping.put(Abus3dReport.toString(), Abus3dReport);
		}

		/**
		 * Exact label lookup, for example "Report (certificated)". The empty string returns None.
		 */
		public static ReportType getType(String typeName)
		{
			if (typeMapping.get(typeName) == null)
				throw new RuntimeException(String.format("There is no Type mapping with name (%s)", typeName));
			return typeMapping.get(typeName);
		}

		/**
		 * Scans in map order. Each code is unique, so getType(3) still returns BusReport.
		 */
		public static ReportType getType(int value)
		{
			for (ReportType enumvalue : typeMapping.values())
			{
				if (enumvalue.getValue() == value)
					return enumvalue;
			}
			throw new RuntimeException(String.format("There is no Type mapping with value (%d)", value));
		}

		/**
		 * Emits one character per map entry in map order, "O" for a member and "X" otherwise.
		 * {BusReportCert, BusReport} gives "XOXXXOX", and a null set gives "XXXXXXX". Changing the
		 * map order or adding a constant changes what existing strings mean.
		 */
		public static String EnumSet2String(EnumSet<ReportType> arg)
		{
			StringBuilder sb = new StringBuilder();

			for (ReportType enumvalue : typeMapping.values())
			{
				if (arg != null && arg.contains(enumvalue))
					sb.append("O");
				else
					sb.append("X");
			}

			return sb.toString();
		}
	}

	/**
	 * Has no integer code, so only the label lookup exists.
	 */
	public static enum QRProtocol
	{
		Move("C-Move"),
		Get("C-Get");

		private final String _strValue;

		QRProtocol(String strValue)
		{
			_strValue = strValue;
		}

		@Override
		public String toString()
		{
			return _strValue;
		}

		public static LinkedHashMap<String, QRProtocol> typeMapping = new LinkedHashMap<>();

		static
		{
			typeMapping.put(Move.toString(), Move);
			typeMapping.put(Get.toString(), Get);
		}

		/**
		 * Keys are the labels "C-Move" and "C-Get", not the constant names. getType("Move")
		 * throws.
		 */
		public static QRProtocol getType(String typeName)
		{
			if (QRProtocol.typeMapping.get(typeName) == null)
				throw new RuntimeException(String.format("There is no Type mapping with name (%s)", typeName));
			return QRProtocol.typeMapping.get(typeName);
		}
	}

	/**
	 * Codes 0 and 1 are the selectable study purposes. The third constant is a sentinel.
	 */
	public static enum ProposeOfStudy
	{
		TARGET(0, "Target"),
		SCREENING(1, "Screening"),
		/**
		 * Left out of typeMapping, so getType(2) and getType("") both throw.
		 */
		_MAX_PROPOSE_OF_STUDY_(2, "");

		private final int value;
		private final String strvalue;

		ProposeOfStudy(int i, String strval)
		{
			this.value = i;
			this.strvalue = strval;
		}

		public int getValue()
		{
			return value;
		}

		@Override
		public String toString()
		{
			return strvalue;
		}

		public static LinkedHashMap<String, ProposeOfStudy> typeMapping = new LinkedHashMap<>();
		static
		{
			typeMapping.put(TARGET.toString(), TARGET);
			typeMapping.put(SCREENING.toString(), SCREENING);
		}

		/**
		 * Matches "Target" or "Screening" exactly, with case.
		 */
		public static ProposeOfStudy getType(String typeName)
		{
			if (ProposeOfStudy.typeMapping.get(typeName) == null)
				throw new RuntimeException(String.format("There is no Type mapping with name (%s)", typeName));
			return ProposeOfStudy.typeMapping.get(typeName);
		}

		/**
		 * Only codes 0 and 1 resolve.
		 */
		public static ProposeOfStudy getType(int value)
		{
			for (ProposeOfStudy enumvalue : ProposeOfStudy.typeMapping.values())
			{
				if (enumvalue.getValue() == value)
					return enumvalue;
			}
			throw new RuntimeException(String.format("There is no Type mapping with value (%d)", value));
		}
	}

	/**
	 * Descriptions are full sentences, and EMPTY's description is empty.
	 */
	public static enum Orientation
	{
		EMPTY(0, EMPTYSTRING, ""),
		PARALLEL(1, "Parallel", "It's long axis is parallel to the skin surface."),
		NOT_PARALLEL(2, "Not parallel", "It's long axis is not parallel to the skin surface.");

		private final int _value;
		private final String _strValue;
		private final String _strDesc;

		Orientation(int value, String strValue, String strDesc)
		{
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
		}

		@Override
		public String toString()
		{
			return _strValue;
		}

		public String getDescription()
		{
			return _strDesc;
		}

		public int getValue()
		{
			return _value;
		}

		public static LinkedHashMap<String, Orientation> typeMapping = new LinkedHashMap<>();
		static
		{
			typeMapping.put(EMPTY.toString(), EMPTY);
			typeMapping.put(PARALLEL.toString(), PARALLEL);
			typeMapping.put(NOT_PARALLEL.toString(), NOT_PARALLEL);
		}

		/**
		 * "Not parallel" must match with its space and lowercase p.
		 */
		public static Orientation getType(String typeName)
		{
			if (Orientation.typeMapping.get(typeName) == null)
				throw new RuntimeException(String.format("There is no Type mapping with name (%s)", typeName));
			return Orientation.typeMapping.get(typeName);
		}

		/**
		 * getType(2) returns NOT_PARALLEL.
		 */
		public static Orientation getType(int value)
		{
			for (Orientation enumvalue : Orientation.typeMapping.values())
			{
				if (enumvalue.getValue() == value)
					return enumvalue;
			}
			throw new RuntimeException(String.format("There is no Type mapping with value (%d)", value));
		}

		/**
		 * Returns the three labels in map order, starting with "(Empty)".
		 */
		public static String[] getStrings()
		{
			String[] strings = new String[typeMapping.size()];
			int idx = 0;
			for (Orientation enumvalue : Orientation.typeMapping.values())
			{
				strings[idx++] = enumvalue.toString();
			}

			return strings;
		}
	} // enum

	/**
	 * Unlike most descriptor enums here, it has no EMPTY constant. Code 0 is MASS, and
	 * getStrings() starts with "Mass".
	 */
	public static enum Nature
	{
		MASS(0, "Mass", "mass"),
		CYST(1, "Cyst", "cyst"),
		COMPLICATED_CYST(2, "Complicated cyst", "complicated cyst"),
		DUCT_DILATATION(3, "Duct dilatation", "duct dilatation"),
		CALCIFICATION(4, "Calcification", "calcification"),
		FOREIGN_BODY(5, "Foreign body", "foreign body"),
		VESSEL(6, "Vessel", "vessel"),
		LYMPH_NODE(7, "Lymph node", "lymph node");

		private final int _value;
		private final String _strValue;
		private final String _strDesc;

		Nature(int value, String strValue, String strDesc)
		{
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
		}

		@Override
		public String toString()
		{
			return _strValue;
		}

		public String getDescription()
		{
			return _strDesc;
		}

		public int getValue()
		{
			return _value;
		}

		public static LinkedHashMap<String, Nature> typeMapping = new LinkedHashMap<>();
		static
		{
			typeMapping.put(MASS.toString(), MASS);
			typeMapping.put(CYST.toString(), CYST);
			typeMapping.put(COMPLICATED_CYST.toString(), COMPLICATED_CYST);
			typeMapping.put(DUCT_DILATATION.toString(), DUCT_DILATATION);
			typeMapping.put(CALCIFICATION.toString(), CALCIFICATION);
			typeMapping.put(FOREIGN_BODY.toString(), FOREIGN_BODY);
			typeMapping.put(VESSEL.toString(), VESSEL);
			typeMapping.put(LYMPH_NODE.toString(), LYMPH_NODE);
		}

		/**
		 * Case-sensitive label lookup. "Lymph node" resolves and "Lymph Node" throws.
		 */
		public static Nature getType(String typeName)
		{
			if (Nature.typeMapping.get(typeName) == null)
				throw new RuntimeException(String.format("There is no Type mapping with name (%s)", typeName));
			return Nature.typeMapping.get(typeName);
		}

		/**
		 * Codes 0 to 7 resolve. Any other code throws.
		 */
		public static Nature getType(int value)
		{
			for (Nature enumvalue : Nature.typeMapping.values())
			{
				if (enumvalue.getValue() == value)
					return enumvalue;
			}
			throw new RuntimeException(String.format("There is no Type mapping with value (%d)", value));
		}

		/**
		 * Eight labels in declaration order, which is also map order here.
		 */
		public static String[] getStrings()
		{
			String[] strings = new String[typeMapping.size()];
			int idx = 0;
			for (Nature enumvalue : Nature.typeMapping.values())
			{
				strings[idx++] = enumvalue.toString();
			}

			return strings;
		}
	} // enum

	/**
	 * A plain enum with no code or label, used only by name or ordinal.
	 */
	public static enum MgLaterality
	{
		DEFAULT,
		MGLEFT,
		MGRIGHT;
	}

	/**
	 * Each description carries its article, such as "a circumscribed", so getDescription() can be
	 * placed straight into a phrase.
	 */
	public static enum Margin
	{
		EMPTY(0, EMPTYSTRING, ""),
		CIRCUMSCRIBED(1, "Circumscribed", "a circumscribed"),
		INDISTINCT(2, "Indistinct", "an indistinct"),
		ANGULATED(3, "Angulated", "an angulated"),
		SPICULATED(4, "Spiculated", "a spiculated"),
		MICROLOBULATED(5, "Microlubulated", "a microlubulated");

		private final int _value;
		private final String _strValue;
		private final String _strDesc;

		Margin(int value, String strValue, String strDesc)
		{
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
		}

		@Override
		public String toString()
		{
			return _strValue;
		}

		public String getDescription()
		{
			return _strDesc;
		}

		public int getValue()
		{
			return _value;
		}

		public static LinkedHashMap<String, Margin> typeMapping = new LinkedHashMap<>();
		static
		{
			// Six distinct labels give six map entries, in declaration order.
			typeMapping.put(EMPTY.toString(), EMPTY);
			typeMapping.put(CIRCUMSCRIBED.toString(), CIRCUMSCRIBED);
			typeMapping.put(INDISTINCT.toString(), INDISTINCT);
			typeMapping.put(ANGULATED.toString(), ANGULATED);
			typeMapping.put(SPICULATED.toString(), SPICULATED);
			typeMapping.put(MICROLOBULATED.toString(), MICROLOBULATED);
		}

		/**
		 * Lookup is by label, so the stored label text is what must be passed back.
		 */
		public static Margin getType(String typeName)
		{
			if (Margin.typeMapping.get(typeName) == null)
				throw new RuntimeException(String.format("There is no Type mapping with name (%s)", typeName));
			return Margin.typeMapping.get(typeName);
		}

		/**
		 * getType(4) returns SPICULATED.
		 */
		public static Margin getType(int value)
		{
			for (Margin enumvalue : Margin.typeMapping.values())
			{
				if (enumvalue.getValue() == value)
					return enumvalue;
			}
			throw new RuntimeException(String.format("There is no Type mapping with value (%d)", value));
		}

		/**
		 * Lists the six labels with "(Empty)" first.
		 */
		public static String[] getStrings()
		{
			String[] strings = new String[typeMapping.size()];
			int idx = 0;
			for (Margin enumvalue : Margin.typeMapping.values())
			{
				strings[idx++] = enumvalue.toString();
			}

			return strings;
		}
	} // enum Margin

	/**
	 * Each named view carries a side and a projection in its name. The methods below test both.
	 */
	public static enum MGViewPosition
	{
		Undefined,
		LCC,
		RCC,
		LMLO,
		RMLO,
		LAP,
		RAP;

		/**
		 * Every view except Undefined answers true to exactly one of isLeft/isRight and exactly
		 * one of isCC/isMLO/isAP. Undefined answers false to all five.
		 */
		public boolean isLeft()
		{
			if (this == LCC || this == LMLO || this == LAP)
				return true;
			return false;
		}

		public boolean isRight()
		{
			if (this == RCC || this == RMLO || this == RAP)
				return true;
			return false;
		}

		public boolean isCC()
		{
			if (this == LCC || this == RCC)
				return true;
			return false;
		}

		public boolean isMLO()
		{
			if (this == LMLO || this == RMLO)
				return true;
			return false;
		}

		public boolean isAP()
		{
			if (this == LAP || this == RAP)
				return true;
			return false;
		}
	}

	/**
	 * Descriptions are complete sentences. EMPTY's description is empty.
	 */
	public static enum LymphNode
	{
		EMPTY(0, EMPTYSTRING, ""),
		INTRAMAMMARY(1, "Intramammary", "There are intramammary lymph nodes within the breast tissue."),
		AXILLARY(2, "Axillary", "There are axillary lymph nodes within the breast tissue.");

		private final int _value;
		private final String _strValue;
		private final String _strDesc;

		LymphNode(int value, String strValue, String strDesc)
		{
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
		}

		@Override
		public String toString()
		{
			return _strValue;
		}

		public String getDescription()
		{
			return _strDesc;
		}

		public int getValue()
		{
			return _value;
		}

		public static LinkedHashMap<String, LymphNode> typeMapping = new LinkedHashMap<>();
		static
		{
			typeMapping.put(EMPTY.toString(), EMPTY);
			typeMapping.put(INTRAMAMMARY.toString(), INTRAMAMMARY);
			typeMapping.put(AXILLARY.toString(), AXILLARY);
		}

		/**
		 * Matches "Intramammary" or "Axillary" exactly, or "(Empty)".
		 */
		public static LymphNode getType(String typeName)
		{
			if (LymphNode.typeMapping.get(typeName) == null)
				throw new RuntimeException(String.format("There is no Type mapping with name (%s)", typeName));
			return LymphNode.typeMapping.get(typeName);
		}

		/**
		 * getType(1) returns INTRAMAMMARY.
		 */
		public static LymphNode getType(int value)
		{
			for (LymphNode enumvalue : LymphNode.typeMapping.values())
			{
				if (enumvalue.getValue() == value)
					return enumvalue;
			}
			throw new RuntimeException(String.format("There is no Type mapping with value (%d)", value));
		}

		/**
		 * Three labels in map order.
		 */
		public static String[] getStrings()
		{
			String[] strings = new String[typeMapping.size()];
			int idx = 0;
			for (LymphNode enumvalue : LymphNode.typeMapping.values())
			{
				strings[idx++] = enumvalue.toString();
			}

			return strings;
		}
	} // enum LymphNode

	/**
	 * ABRUPT_INTERFACE has an empty description, like EMPTY. Only ECHOGENIC_HALO contributes
	 * description text.
	 */
	public static enum LesionBoundary
	{
		EMPTY(0, EMPTYSTRING, ""),
		ABRUPT_INTERFACE(1, "Abrupt interface", ""),
		ECHOGENIC_HALO(2, "Echogenic halo",
				"The lesion boundary between the mass and surrounding tissue is bridged by an echogenic halo.");

		private final int _value;
		private final String _strValue;
		private final String _strDesc;

		LesionBoundary(int value, String strValue, String strDesc)
		{
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
		}

		@Override
		public String toString()
		{
			return _strValue;
		}

		public String getDescription()
		{
			return _strDesc;
		}

		public int getValue()
		{
			return _value;
		}

		public static LinkedHashMap<String, LesionBoundary> typeMapping = new LinkedHashMap<>();
		static
		{
			typeMapping.put(EMPTY.toString(), EMPTY);
			typeMapping.put(ABRUPT_INTERFACE.toString(), ABRUPT_INTERFACE);
			typeMapping.put(ECHOGENIC_HALO.toString(), ECHOGENIC_HALO);
		}

		/**
		 * Label lookup, for example "Echogenic halo".
		 */
		public static LesionBoundary getType(String typeName)
		{
			if (LesionBoundary.typeMapping.get(typeName) == null)
				throw new RuntimeException(String.format("There is no Type mapping with name (%s)", typeName));
			return LesionBoundary.typeMapping.get(typeName);
		}

		/**
		 * Codes 0 to 2 resolve. Others throw.
		 */
		public static LesionBoundary getType(int value)
		{
			for (LesionBoundary enumvalue : LesionBoundary.typeMapping.values())
			{
				if (enumvalue.getValue() == value)
					return enumvalue;
			}
			throw new RuntimeException(String.format("There is no Type mapping with value (%d)", value));
		}

		/**
		 * Returns "(Empty)", "Abrupt interface" and "Echogenic halo" in that order.
		 */
		public static String[] getStrings()
		{
			String[] strings = new String[typeMapping.size()];
			int idx = 0;
			for (LesionBoundary enumvalue : LesionBoundary.typeMapping.values())
			{
				strings[idx++] = enumvalue.toString();
			}

			return strings;
		}
	} // enum LesionBoundary

	/**
	 * Descriptions are lowercase adjectives, EMPTY's is empty.
	 */
	public static enum EchoPattern
	{
		EMPTY(0, EMPTYSTRING, ""),
		ANECHOIC(1, "Anechoic", "anechoic"),
		HYPOECHOIC(2, "Hypoechoic", "hypoechoic"),
		ISOECHOIC(3, "Isoechoic", "isoechoic"),
		HYPERECHOIC(4, "Hyperechoic", "hyperechoic"),
		COMPLEX(5, "Complex", "complex");

		private final int _value;
		private final String _strValue;
		private final String _strDesc;

		EchoPattern(int value, String strValue, String strDesc)
		{
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
		}

		@Override
		public String toString()
		{
			return _strValue;
		}

		public String getDescription()
		{
			return _strDesc;
		}

		public int getValue()
		{
			return _value;
		}

		public static LinkedHashMap<String, EchoPattern> typeMapping = new LinkedHashMap<>();
		static
		{
			typeMapping.put(EMPTY.toString(), EMPTY);
			typeMapping.put(ANECHOIC.toString(), ANECHOIC);
			typeMapping.put(HYPOECHOIC.toString(), HYPOECHOIC);
			typeMapping.put(ISOECHOIC.toString(), ISOECHOIC);
			typeMapping.put(HYPERECHOIC.toString(), HYPERECHOIC);
			typeMapping.put(COMPLEX.toString(), COMPLEX);
		}

		/**
		 * "Hypoechoic" resolves. The lowercase description "hypoechoic" throws.
		 */
		public static EchoPattern getType(String typeName)
		{
			if (EchoPattern.typeMapping.get(typeName) == null)
				throw new RuntimeException(String.format("There is no Type mapping with name (%s)", typeName));
			return EchoPattern.typeMapping.get(typeName);
		}

		/**
		 * getType(5) returns COMPLEX.
		 */
		public static EchoPattern getType(int value)
		{
			for (EchoPattern enumvalue : EchoPattern.typeMapping.values())
			{
				if (enumvalue.getValue() == value)
					return enumvalue;
			}
			throw new RuntimeException(String.format("There is no Type mapping with value (%d)", value));
		}

		/**
		 * Six labels, "(Empty)" first.
		 */
		public static String[] getStrings()
		{
			String[] strings = new String[typeMapping.size()];
			int idx = 0;
			for (EchoPattern enumvalue : EchoPattern.typeMapping.values())
			{
				strings[idx++] = enumvalue.toString();
			}

			return strings;
		}
	} // enum EchoPattern

	/**
	 * Codes 0 to 3 are selectable. The last constant is a sentinel.
	 */
	public static enum DuctDilatration
	{
		LEFT(0, "Left"), // 0
		RIGHT(1, "Right"), // 1
		BILATERAL(2, "Bilateral"), // 2
		NONE(3, "None"),

		/**
		 * Left out of typeMapping, so getType(4) throws.
		 */
		_MAX_DUCT_DILATRATION_(4, ""); // 4

		private final int value;
		private final String strvalue;

		DuctDilatration(int i, String strval)
		{
			this.value = i;
			this.strvalue = strval;
		}

		public int getValue()
		{
			return value;
		}

		@Override
		public String toString()
		{
			return strvalue;
		}

		public static LinkedHashMap<String, DuctDilatration> typeMapping = new LinkedHashMap<>();
		static
		{
			typeMapping.put(LEFT.toString(), LEFT);
			typeMapping.put(RIGHT.toString(), RIGHT);
			typeMapping.put(BILATERAL.toString(), BILATERAL);
			typeMapping.put(NONE.toString(), NONE);
		}

		/**
		 * "None" returns the NONE constant. It is an ordinary mapped value, not a failure result.
		 */
		public static DuctDilatration getType(String typeName)
		{
			if (DuctDilatration.typeMapping.get(typeName) == null)
				throw new RuntimeException(String.format("There is no Type mapping with name (%s)", typeName));

			return DuctDilatration.typeMapping.get(typeName);
		}

		/**
		 * Scans only the four mapped constants.
		 */
		public static DuctDilatration getType(int value)
		{
			for (DuctDilatration enumvalue : DuctDilatration.typeMapping.values())
			{
				if (enumvalue.getValue() == value)
					return enumvalue;
			}
			throw new RuntimeException(String.format("There is no Type mapping with value (%d)", value));
		}
	}

	/**
	 * A plain enum with no code or label.
	 */
	public static enum DigitalCertification
	{
		verified,
		doctored,
		uncertified;
	}

	//////////////////////
	// Content nature or type

	public static enum ContentType
	{
		/**
		 * Empty label and icon path. Its label is still a map key, so getType("") returns None.
		 */
		None(0, "", "", false),
		Memo(1, "Memo", "/ico/memo_16.png", true),

		iViewMemo(2, "iView Memo", "/ico/ivew_memo_16.png", false),
		Annotation(3, "Annotation", "/ico/ams_16.png", true),
		iViewAnnotation(4, "iView Annotation", "/ico/iview_ams_16.png", false),
		iViewReport(5, "iView Report", "/ico/iview_report_16.png", false),
		MammousN(6, "MammousN Data", "/ico/MammousN_16.png", false),
		BUSAIResult(7, "Antecedent BUS AI result", "/ico/ai_16.png", false);

		private final int _value;
		private final String _strValue;
		private final String _iconResource;
		/**
		 * Set only from the constructor argument. Memo and Annotation are the two constants
		 * constructed with true.
		 */
		private boolean _iconInverse = false;

		ContentType(int value, String strValue, String icon, boolean bInverse)
		{
			_value = value;
			_strValue = strValue;
			_iconResource = icon;
			_iconInverse = bInverse;
		}

		@Override
		public String toString()
		{
			return _strValue;
		}

		public int getValue()
		{
			return _value;
		}

		public String getIconResource()
		{
			return _iconResource;
		}

		public boolean isIconInverse()
		{
			return _iconInverse;
		}

		public static LinkedHashMap<String, ContentType> typeMapping = new LinkedHashMap<>();
		/**
		 * Inserted in declaration order, and all eight labels are distinct, so the map has eight
		 * entries.
		 */
		static
		{
			typeMapping.put(None.toString(), None);
			typeMapping.put(Memo.toString(), Memo);
			typeMapping.put(iViewMemo.toString(), iViewMemo);
			typeMapping.put(Annotation.toString(), Annotation);
			typeMapping.put(iViewAnnotation.toString(), iViewAnnotation);
			typeMapping.put(iViewReport.toString(), iViewReport);
			typeMapping.put(MammousN.toString(), MammousN);
			typeMapping.put(BUSAIResult.toString(), BUSAIResult);
		}

		/**
		 * Exact label lookup, for example "iView Memo" with its space and casing.
		 */
		public static ContentType getType(String typeName)
		{
			if (typeMapping.get(typeName) == null)
				throw new RuntimeException(String.format("There is no Type mapping with name (%s)", typeName));

			return typeMapping.get(typeName);
		}

		/**
		 * Codes 0 to 7 resolve, each to a single constant.
		 */
		public static ContentType getType(int value)
		{
			for (ContentType enumvalue : typeMapping.values())
			{
				if (enumvalue.getValue() == value)
					return enumvalue;
			}
			throw new RuntimeException(String.format("There is no Type mapping with value (%d)", value));
		}

		/**
		 * One character per constant in declaration order, "O" for a member and "X" otherwise.
		 * {Memo, Annotation} gives "XOXOXXXX", and a null set gives eight "X".
		 */
		public static String EnumSet2String(EnumSet<ContentType> arg)
		{
			StringBuilder sb = new StringBuilder();

			for (ContentType enumvalue : typeMapping.values())
			{
				if (arg != null && arg.contains(enumvalue))
					sb.append("O");
				else
					sb.append("X");
			}

			return sb.toString();
		}
	} // Content Type

	/**
	 * Each category has a code, a label, a description and a display colour. The codes are
	 * sequential, while the labels include letter suffixes.
	 */
	public static enum Category
	{
		/**
		 * Its colour is null, so getColor() returns null for C0 and callers must allow for that.
		 */
		C0(0, "0", "", null), // 0
		C1(1, "1", "", Color.WHITE), // 1
		C2(2, "2", "category 2", Color.YELLOW), // 2
		C3(3, "3", "category 3", Color.LIGHTGREEN), // 3
		C4(4, "4", "category 4", Color.ORANGE), // 4
		C4A(5, "4A", "category 4A", Color.ORANGE), // 5
		C4B(6, "4B", "category 4B", Color.CHOCOLATE), // 6
		C4C(7, "4C", "category 4C", Color.BROWN), // 7
		C5(8, "5", "category 5", Color.RED), // 8
		C6(9, "6", "category 6", Color.RED); // 9

		private final int _value;
		private final String _strValue;
		private final String _strDesc;
		private final Color _color;

		Category(int value, String strValue, String strDesc, Color color)
		{
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
			_color = color;
		}

		@Override
		public String toString()
		{
			return _strValue;
		}

		public String getDescription()
		{
			return _strDesc;
		}

		public int getValue()
		{
			return _value;
		}

		public Color getColor()
		{
			return _color;
		}

		public static LinkedHashMap<String, Category> typeMapping = new LinkedHashMap<>();
		static
		{
			// Keys are the labels "0" to "6", "4A", "4B" and "4C". Ten distinct labels give ten
			// entries.
			typeMapping.put(C0.toString(), C0);
			typeMapping.put(C1.toString(), C1);
			typeMapping.put(C2.toString(), C2);
			typeMapping.put(C3.toString(), C3);
			typeMapping.put(C4.toString(), C4);
			typeMapping.put(C4A.toString(), C4A);
			typeMapping.put(C4B.toString(), C4B);
			typeMapping.put(C4C.toString(), C4C);
			typeMapping.put(C5.toString(), C5);
			typeMapping.put(C6.toString(), C6);
		}

		/**
		 * Trims and uppercases before the lookup, so " 4a " returns C4A. The error message shows
		 * the name as given. A null name throws NullPointerException from trim, not the
		 * RuntimeException.
		 */
		public static Category getType(String typeName)
		{
			if (Category.typeMapping.get(typeName.trim().toUpperCase()) == null)
				throw new RuntimeException(String.format("There is no Type mapping with name (%s)", typeName));

			return Category.typeMapping.get(typeName.trim().toUpperCase());
		}

		/**
		 * Matches the integer code, not the label, so getType(5) returns C4A while getType("5")
		 * returns C5.
		 */
		public static Category getType(int value)
		{
			for (Category enumvalue : Category.typeMapping.values())
			{
				if (enumvalue.getValue() == value)
					return enumvalue;
			}
			throw new RuntimeException(String.format("There is no Type mapping with value (%d)", value));
		}

		/**
		 * Ten labels in declaration order.
		 */
		public static String[] getStrings()
		{
			String[] strings = new String[typeMapping.size()];
			int idx = 0;
			for (Category enumvalue : Category.typeMapping.values())
			{
				strings[idx++] = enumvalue.toString();
			}

			return strings;
		}
	} // enum category

	/**
	 * Descriptions give the capture source: convert from pixel data, or capture of the displayed
	 * cell. Lookup never throws.
	 */
	public static enum CaptureType
	{
		undefined(0, "undefined", "undefined"),
		currentRaw(1, "currentRaw", "[convert] 현재 선택된 cell에 해당하는 DICOM pixel data로 부터 얻어온 이미지"),
		allRaw(2, "allRaw", "[convert] series에 해당하는 모든 DICOM pixel data로 부터 얻어온 이미지들"),
		currentCell(3, "currentCell", "[capture] 현재 선택된 cell에 현재 표시되고 있는 이미지 (Zoom / Pan 등 적용)"),
		allCell(4, "allCell", "[capture] scroll되는 cell까지 포함한 모든 cell에 현재 표시되고 있는 이미지 (Zoom / Pan 등 적용)들");

		private final int _value;
		private final String _strValue;
		private final String _strDesc;

		CaptureType(int value, String strValue, String strDesc)
		{
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
		}

		@Override
		public String toString()
		{
			return _strValue;
		}

		public int getValue()
		{
			return _value;
		}

		public String getDescription()
		{
			return _strDesc;
		}

		/**
		 * Compares labels ignoring case, so "CURRENTRAW" returns currentRaw. An unknown name or a
		 * null name returns undefined, because equalsIgnoreCase(null) is false.
		 */
		public static CaptureType getType(String typeName)
		{
			for (CaptureType type : values())
			{
				if (type.toString().equalsIgnoreCase(typeName))
					return type;
			}

			return undefined;
		}
	}

	/**
	 * Like CaptureType, a miss in lookup falls back to undefined rather than throwing.
	 */
	public static enum CaptureSize
	{
		undefined(0, "undefined", "undefined"),
		image(1, "image", "image의 본래 크기로 capture"),
		cell(2, "cell", "cell 크기로 capture");

		private final int _value;
		private final String _strValue;
		private final String _strDesc;

		CaptureSize(int value, String strValue, String strDesc)
		{
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
		}

		@Override
		public String toString()
		{
			return _strValue;
		}

		public int getValue()
		{
			return _value;
		}

		public String getDescription()
		{
			return _strDesc;
		}

		/**
		 * Same case-insensitive scan. For example, "Cell" returns cell.
		 */
		public static CaptureSize getType(String typeName)
		{
			for (CaptureSize type : values())
			{
				if (type.toString().equalsIgnoreCase(typeName))
					return type;
			}

			return undefined;
		}
	}

	/**
	 * Each constant names an output target, and its label doubles as the parse key.
	 */
	public static enum CaptureOutput
	{
		undefined(0, "undefined", "undefined"),
		png(1, "png", "png imgae file"),
		jpeg(2, "jpeg", "jpeg imgae file"),
		dicom(3, "dicom", "dicom file"),
		upload(4, "upload", "upload with dicom file"),
		clipboard(5, "clipboard", "copy image to clipboard");

		private final int _value;
		private final String _strValue;
		private final String _strDesc;

		CaptureOutput(int value, String strValue, String strDesc)
		{
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
		}

		@Override
		public String toString()
		{
			return _strValue;
		}

		public int getValue()
		{
			return _value;
		}

		public String getDescription()
		{
			return _strDesc;
		}

		/**
		 * "JPEG" returns jpeg. Anything unmatched returns undefined.
		 */
		public static CaptureOutput getType(String typeName)
		{
			for (CaptureOutput type : values())
			{
				if (type.toString().equalsIgnoreCase(typeName))
					return type;
			}

			return undefined;
		}
	}

	/**
	 * Sets of these are stored as "#"-joined labels by the two helpers below. none stands for the
	 * absence of an include.
	 */
	public static enum CaptureInclude
	{
		none(0, "none", "none"),
		annotation(1, "annotation", "annotation & measure"),
		overlay(2, "overlay", "overlay text"),
		ruler(3, "ruler", "horz/vert ruler");

		private final int _value;
		private final String _strValue;
		private final String _strDesc;

		CaptureInclude(int value, String strValue, String strDesc)
		{
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
		}

		@Override
		public String toString()
		{
			return _strValue;
		}

		public int getValue()
		{
			return _value;
		}

		public String getDescription()
		{
			return _strDesc;
		}

		/**
		 * Returns none on a miss, so fromEnumSetString drops unknown tokens instead of failing.
		 */
		public static CaptureInclude getType(String typeName)
		{
			for (CaptureInclude type : values())
			{
				if (type.toString().equalsIgnoreCase(typeName))
					return type;
			}

			return none;
		}

		/**
		 * Joins in EnumSet order and drops none. {annotation, ruler} gives "annotation#ruler", and
		 * {none} or an empty set gives "". A null set throws NullPointerException.
		 */
		public static String toEnumSetString(EnumSet<CaptureInclude> includes)
		{
			var sj = new StringJoiner("#");
			includes.forEach(include -> {
				if (include != none)
					sj.add(include.toString());
			});

			return sj.toString();
		}

		// [none] entries are skipped
		public static EnumSet<CaptureInclude> fromEnumSetString(String data)
		{
			// An empty set is returned both for blank input and when every token is unknown or
			// "none".
			var includes = EnumSet.<CaptureInclude>noneOf(CaptureInclude.class);
			// A blank string, including whitespace only, returns the empty set. A null string
			// throws NullPointerException.
			if (data.isBlank() == false)
			{
				// Tokens are not trimmed, and the lookup ignores case. "annotation#Ruler" gives
				// {annotation, ruler}, while "annotation# ruler" drops the second token.
				String datas[] = data.split("#");
				for (String split : datas)
				{
					CaptureInclude oneInclude = CaptureInclude.getType(split);
					if (oneInclude != none)
						includes.add(oneInclude);
				}

				return includes;
			}
			else
			{
				return includes;
			}
		} // fromEnumSetString()
	}

	/**
	 * Descriptions are full sentences, and EMPTY's is empty.
	 */
	public static enum Calcification
	{
		EMPTY(0, EMPTYSTRING, ""),
		MICROCALCIFICATIONS_IN_MASS(1, "Microcalcifications in mass", "There are microcalcifications in the lesion."),
		MACROCALCIFICATION_IN_MASS(2, "Macrocalcification in mass", "There are macrocalcification in the lesion.");

		private final int _value;
		private final String _strValue;
		private final String _strDesc;

		Calcification(int value, String strValue, String strDesc)
		{
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
		}

		@Override
		public String toString()
		{
			return _strValue;
		}

		public String getDescription()
		{
			return _strDesc;
		}

		public int getValue()
		{
			return _value;
		}

		public static LinkedHashMap<String, Calcification> typeMapping = new LinkedHashMap<>();
		static
		{
			typeMapping.put(EMPTY.toString(), EMPTY);
			typeMapping.put(MICROCALCIFICATIONS_IN_MASS.toString(), MICROCALCIFICATIONS_IN_MASS);
			typeMapping.put(MACROCALCIFICATION_IN_MASS.toString(), MACROCALCIFICATION_IN_MASS);
		}

		/**
		 * Label lookup, for example "Microcalcifications in mass".
		 */
		public static Calcification getType(String typeName)
		{
			if (Calcification.typeMapping.get(typeName) == null)
				throw new RuntimeException(String.format("There is no Type mapping with name (%s)", typeName));

			return Calcification.typeMapping.get(typeName);
		}

		/**
		 * Codes 0 to 2 resolve.
		 */
		public static Calcification getType(int value)
		{
			for (Calcification enumvalue : Calcification.typeMapping.values())
			{
				if (enumvalue.getValue() == value)
					return enumvalue;
			}
			throw new RuntimeException(String.format("There is no Type mapping with value (%d)", value));
		}

		/**
		 * Three labels, "(Empty)" first.
		 */
		public static String[] getStrings()
		{
			String[] strings = new String[typeMapping.size()];
			int idx = 0;
			for (Calcification enumvalue : Calcification.typeMapping.values())
			{
				strings[idx++] = enumvalue.toString();
			}

			return strings;
		}
	} // Calcification

	/**
	 * Codes 0 to 2 are selectable. The last constant is a sentinel.
	 */
	public static enum BreastComposition
	{
		HOMOGENEOUS_FAT(0, "Homogeneous-fat"), // 0
		HOMOGENEOUS_FIBROGLANDULAR(1, "Homogeneous-Fibroglandular"), // 1
		HEREROGENEOUS(2, "Heterogeneous"), // 2
		/**
		 * Left out of typeMapping, so getType(3) and getType("") throw.
		 */
		_MAX_BREAST_COMPOSITION_(3, ""); // 3

		private final int value;
		private final String strvalue;

		BreastComposition(int i, String strval)
		{
			this.value = i;
			this.strvalue = strval;
		}

		public int getValue()
		{
			return value;
		}

		@Override
		public String toString()
		{
			return strvalue;
		}

		public static LinkedHashMap<String, BreastComposition> typeMapping = new LinkedHashMap<>();
		static
		{
			typeMapping.put(HOMOGENEOUS_FAT.toString(), HOMOGENEOUS_FAT);
			typeMapping.put(HOMOGENEOUS_FIBROGLANDULAR.toString(), HOMOGENEOUS_FIBROGLANDULAR);
			typeMapping.put(HEREROGENEOUS.toString(), HEREROGENEOUS);
		}

		/**
		 * Note the exact label casing: "Homogeneous-Fibroglandular" resolves,
		 * "Homogeneous-fibroglandular" throws.
		 */
		public static BreastComposition getType(String typeName)
		{
			if (BreastComposition.typeMapping.get(typeName) == null)
				throw new RuntimeException(String.format("There is no Type mapping with name (%s)", typeName));
			return BreastComposition.typeMapping.get(typeName);
		}

		/**
		 * getType(2) returns HEREROGENEOUS.
		 */
		public static BreastComposition getType(int value)
		{
			for (BreastComposition enumvalue : BreastComposition.typeMapping.values())
			{
				if (enumvalue.getValue() == value)
					return enumvalue;
			}
			throw new RuntimeException(String.format("There is no Type mapping with value (%d)", value));
		}
	}

	/**
	 * Does not override toString(), so toString() returns the constant name and the label is read
	 * through getString().
	 */
	public static enum BMCategory
	{
		N(0, "Negative", "Negative", Color.WHITE),
		B(1, "Benign", "Benign", Color.YELLOW),
		M(2, "Malignant", "Malignant", Color.RED);

		private final int _value;
		private final String _strValue;
		private final String _strDesc;
		private final Color _color;

		BMCategory(int value, String strValue, String strDesc, Color color)
		{
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
			_color = color;
		}

		public static LinkedHashMap<String, BMCategory> typeMapping = new LinkedHashMap<>();
		static
		{
			// Because toString() is the default here, the keys are "N", "B" and "M", not the
			// labels. getType("N") returns N, while getType("Negative") throws.
			typeMapping.put(N.toString(), N);
			typeMapping.put(B.toString(), B);
			typeMapping.put(M.toString(), M);
		}

		/**
		 * Has no integer overload. getOrder() exposes the code instead.
		 */
		public static BMCategory getType(String typeName)
		{
			if (BMCategory.typeMapping.get(typeName) == null)
				throw new RuntimeException(String.format("There is no Type mapping with name (%s)", typeName));

			return BMCategory.typeMapping.get(typeName);
		}

		/**
		 * Returns the integer code, 0 for N up to 2 for M.
		 */
		public int getOrder()
		{
			return _value;
		}

		public String getString()
		{
			return _strValue;
		}

		public String getDescription()
		{
			return _strDesc;
		}

		/**
		 * Every constant has a non-null colour, unlike Category.C0.
		 */
		public Color getColor()
		{
			return _color;
		}

	} // BMCategory

	/**
	 * Codes 0 and 1 with labels "Axial" and "Sagittal".
	 */
	public static enum AnatomicalPlane
	{
		AXIAL(0, "Axial"), // 0
		SAGITTAL(1, "Sagittal"); // 1

		private final int _value;
		private final String _strValue;

		AnatomicalPlane(int value, String strValue)
		{
			_value = value;
			_strValue = strValue;
		}

		@Override
		public String toString()
		{
			return _strValue;
		}

		public int getValue()
		{
			return _value;
		}

		public static LinkedHashMap<String, AnatomicalPlane> typeMapping = new LinkedHashMap<>();
		static
		{
			typeMapping.put(AXIAL.toString(), AXIAL);
			typeMapping.put(SAGITTAL.toString(), SAGITTAL);
		}

		/**
		 * Exact label lookup.
		 */
		public static AnatomicalPlane getType(String typeName)
		{
			if (AnatomicalPlane.typeMapping.get(typeName) == null)
				throw new RuntimeException(String.format("There is no Type mapping with name (%s)", typeName));
			return AnatomicalPlane.typeMapping.get(typeName);
		}

		/**
		 * getType(1) returns SAGITTAL.
		 */
		public static AnatomicalPlane getType(int value)
		{
			for (AnatomicalPlane enumvalue : AnatomicalPlane.typeMapping.values())
			{
				if (enumvalue.getValue() == value)
					return enumvalue;
			}
			throw new RuntimeException(String.format("There is no Type mapping with value (%d)", value));
		}
	}

	/**
	 * Descriptions are full sentences, and EMPTY's is empty.
	 */
	public static enum AcousticPosterior
	{
		EMPTY(0, EMPTYSTRING, ""),

		ENHANCEMENT(1, "Enhancement", "It's associated with enhancement."), // 1
		SHADOWING(2, "Shadowing", "It's associated with shadowing."), // 2
		COMBINED(3, "Combined pattern", "It's associated with combined pattern."); // 3

		private final int _value;
		private final String _strValue;
		private final String _strDesc;

		AcousticPosterior(int value, String strValue, String strDesc)
		{
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
		}

		@Override
		public String toString()
		{
			return _strValue;
		}

		public int getValue()
		{
			return _value;
		}

		public String getDescription()
		{
			return _strDesc;
		}

		public static LinkedHashMap<String, AcousticPosterior> typeMapping = new LinkedHashMap<>();

		static
		{
			typeMapping.put(EMPTY.toString(), EMPTY);
			typeMapping.put(ENHANCEMENT.toString(), ENHANCEMENT);
			typeMapping.put(SHADOWING.toString(), SHADOWING);
			typeMapping.put(COMBINED.toString(), COMBINED);
		}

		/**
		 * "Combined pattern" is the key for COMBINED, so "Combined" throws.
		 */
		public static AcousticPosterior getType(String typeName)
		{
			if (AcousticPosterior.typeMapping.get(typeName) == null)
				throw new RuntimeException(String.format("There is no Type mapping with name (%s)", typeName));
			return AcousticPosterior.typeMapping.get(typeName);
		}

		/**
		 * getType(3) returns COMBINED.
		 */
		public static AcousticPosterior getType(int value)
		{
			for (AcousticPosterior enumvalue : AcousticPosterior.typeMapping.values())
			{
				if (enumvalue.getValue() == value)
					return enumvalue;
			}
			throw new RuntimeException(String.format("There is no Type mapping with value (%d)", value));
		}

		/**
		 * Four labels, "(Empty)" first.
		 */
		public static String[] getStrings()
		{
			String[] strings = new String[typeMapping.size()];
			int idx = 0;
			for (AcousticPosterior enumvalue : AcousticPosterior.typeMapping.values())
			{
				strings[idx++] = enumvalue.toString();
			}

			return strings;
		}
	}

	/**
	 * Codes 0 to 2 select how AI results are labelled.
	 */
	public static enum AIResultDisplayMode
	{
		Malignancy(0, "Malignancy"), // 0
		BIRADs(1, "BI-RADS"), // 1
		BenignMalignant(2, "Benign / Malignant"); // 2

		private final int _value;
		private final String _strValue;

		AIResultDisplayMode(int value, String strValue)
		{
			_value = value;
			_strValue = strValue;
		}

		@Override
		public String toString()
		{
			return _strValue;
		}

		public int getValue()
		{
			return _value;
		}

		public static LinkedHashMap<String, AIResultDisplayMode> typeMapping = new LinkedHashMap<>();
		static
		{
			typeMapping.put(Malignancy.toString(), Malignancy);
			typeMapping.put(BIRADs.toString(), BIRADs);
			typeMapping.put(BenignMalignant.toString(), BenignMalignant);
		}

		/**
		 * Keys are the labels, so "BI-RADS" resolves while the constant name "BIRADs" throws.
		 */
		public static AIResultDisplayMode getType(String typeName)
		{
			if (AIResultDisplayMode.typeMapping.get(typeName) == null)
				throw new RuntimeException(String.format("There is no Type mapping with name (%s)", typeName));
			return AIResultDisplayMode.typeMapping.get(typeName);
		}

		/**
		 * getType(1) returns BIRADs.
		 */
		public static AIResultDisplayMode getType(int value)
		{
			for (AIResultDisplayMode enumvalue : AIResultDisplayMode.typeMapping.values())
			{
				if (enumvalue.getValue() == value)
					return enumvalue;
			}
			throw new RuntimeException(String.format("There is no Type mapping with value (%d)", value));
		}

		/**
		 * Three labels in declaration order.
		 */
		public static String[] getStrings()
		{
			String[] strings = new String[typeMapping.size()];
			int idx = 0;
			for (AIResultDisplayMode enumvalue : AIResultDisplayMode.typeMapping.values())
			{
				strings[idx++] = enumvalue.toString();
			}

			return strings;
		}
	}

	/**
	 * Only a lowercase label, with no integer code. The label is the only lookup key.
	 */
	public static enum ocrParsingMethod
	{
		methodMedicalPark("medicalpark"),
		methodSeverance("severance");

		private final String _strValue;

		ocrParsingMethod(String strValue)
		{
			_strValue = strValue;
		}

		@Override
		public String toString()
		{
			return _strValue;
		}

		public static LinkedHashMap<String, ocrParsingMethod> typeMapping = new LinkedHashMap<>();

		static
		{
			typeMapping.put(methodMedicalPark.toString(), methodMedicalPark);
			typeMapping.put(methodSeverance.toString(), methodSeverance);
		}

		/**
		 * Case-sensitive: "severance" resolves and "Severance" throws.
		 */
		public static ocrParsingMethod getType(String typeName)
		{
			if (ocrParsingMethod.typeMapping.get(typeName) == null)
				throw new RuntimeException(String.format("There is no Type mapping with name (%s)", typeName));
			return ocrParsingMethod.typeMapping.get(typeName);
		}
	}

	/**
	 * Two states: EMPTY for unset and PRESENT_IN_LESION. The second carries a full sentence
	 * description.
	 */
	public static enum Vascularity
	{
		EMPTY(0, EMPTYSTRING, ""),

		PRESENT_IN_LESION(1, "Present in lesion", "Color Doppler demostrates the presence of vascularity in the mass."); // 1

		private final int _value;
		private final String _strValue;
		private final String _strDesc;

		Vascularity(int value, String strValue, String strDesc)
		{
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
		}

		@Override
		public String toString()
		{
			return _strValue;
		}

		public String getDescription()
		{
			return _strDesc;
		}

		public int getValue()
		{
			return _value;
		}

		public static LinkedHashMap<String, Vascularity> typeMapping = new LinkedHashMap<>();
		static
		{
			typeMapping.put(EMPTY.toString(), EMPTY);
			typeMapping.put(PRESENT_IN_LESION.toString(), PRESENT_IN_LESION);
		}

		/**
		 * "Present in lesion" resolves, as does "(Empty)".
		 */
		public static Vascularity getType(String typeName)
		{
			if (Vascularity.typeMapping.get(typeName) == null)
				throw new RuntimeException(String.format("There is no Type mapping with name (%s)", typeName));
			return Vascularity.typeMapping.get(typeName);
		}

		/**
		 * Codes 0 and 1 resolve.
		 */
		public static Vascularity getType(int value)
		{
			for (Vascularity enumvalue : Vascularity.typeMapping.values())
			{
				if (enumvalue.getValue() == value)
					return enumvalue;
			}
			throw new RuntimeException(String.format("There is no Type mapping with value (%d)", value));
		}

		/**
		 * Two labels, "(Empty)" first, sized from the map like the other getStrings methods.
		 */
		public static String[] getStrings()
		{
			String[] strings = new String[typeMapping.size()];

			int idx = 0;
			for (Vascularity enumvalue : Vascularity.typeMapping.values())
				strings[idx++] = enumvalue.toString();

			return strings;

		} // getStrings()
	} // Vascularity

}
