/*
 * Holds the values of one breast report: free text for each breast and axilla, writer, physician,
 * comment, signature, date, a radius, three enum choices and three display flags. init sets the
 * defaults and both constructors run it; the full constructor then overwrites every field except
 * the physician name. toJson and fromJson move these values to and from a Gson object, and
 * fromJson changes only the fields whose keys are present. The other methods read no fields: they
 * pull a side, a clock direction, a distance or an axilla marker out of a position string, or
 * reformat a study date.
 */
package elbelor.rpt;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import elbelor.cmn.Enums;
import elbelor.cmn.OCRParsingUtil;
import elbelor.util.EtcUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseReportData {
	protected static Logger log = LoggerFactory.getLogger(BaseReportData.class);
	private String rightBreastTextArea = "";
	private String leftBreastTextArea = "";
	private String rightAxillaTextArea = ""; 
	private String leftAxillaTextArea = "";
	private String strReportWriter = "";
	private String comment_textArea = "";
	/**
	 * setBreastRadius accepts only positive values, while the full constructor assigns the radius
	 * without that check.
	 */
	private int breast_radius_value = 6;
	private String signature_textArea = "";
	private String reportDate = "";
	private String strPhysicianName = "";
	private Enums.ProposeOfStudy proposeOfStudy = Enums.ProposeOfStudy.SCREENING;
	private Enums.BreastComposition breastComposition = Enums.BreastComposition.HEREROGENEOUS;
	private Enums.DuctDilatration  ductDilatration =  Enums.DuctDilatration.NONE;
	private boolean diagnosisChkBtnValue = true;
	private boolean showGradCam = true;
	private boolean showSegmentation = true;
	
	public BaseReportData() {
		init();
	}
	/**
	 * Resets every field to the same defaults as the field initializers. Being protected and
	 * non-final, it can be overridden, and both constructors call it before any other assignment.
	 */
	protected void init() {
		rightBreastTextArea = "";
		leftBreastTextArea = "";
		rightAxillaTextArea = ""; 
		leftAxillaTextArea = "";
		strReportWriter = "";
		comment_textArea = "";
		breast_radius_value = 6;
		signature_textArea = "";
		reportDate = ""; 
		strPhysicianName = "";
		proposeOfStudy = Enums.ProposeOfStudy.SCREENING;
		breastComposition = Enums.BreastComposition.HEREROGENEOUS;
		ductDilatration =  Enums.DuctDilatration.NONE;
		diagnosisChkBtnValue = true;
		showGradCam = true;
		showSegmentation = true;
	}

	public BaseReportData(String reportDate, 
			Enums.ProposeOfStudy purposeOfStudy, 
			Enums.BreastComposition breastComposition,
			Enums.DuctDilatration ductDilatration,
			String rightBreast, 
			String leftBreast, 
			String rightAxilla, 
			String leftAxilla, 
			String comment, 
			String signature, 
			int breastRadius, 
			boolean diagnosisChkBtnValue, 
			boolean showGradCam, 
			boolean showSegmentation, 
			String strReportWriter
			) {
		init();
		this.reportDate = reportDate;
		setProposeOfStudy(purposeOfStudy);
		setBreastComposition(breastComposition);
		setDuctDilatration(ductDilatration);
		this.rightBreastTextArea = rightBreast;
		this.leftBreastTextArea = leftBreast;
		this.rightAxillaTextArea = rightAxilla; 
		this.leftAxillaTextArea = leftAxilla;
		this.comment_textArea = comment;
		this.signature_textArea = signature;
		this.breast_radius_value = breastRadius;
		this.diagnosisChkBtnValue = diagnosisChkBtnValue;
		this.showGradCam = showGradCam;
		this.showSegmentation = showSegmentation;
		this.strReportWriter = strReportWriter;
	}
	
	public void setReportDate(String text) {
		reportDate = text;
	}
	public void setRightBreastTextArea(String text) {
		rightBreastTextArea = text;
	}
	public void setLeftBreastTextArea(String text) {
		leftBreastTextArea = text;
	}
	public void setRightAxillaTextArea(String text) {
		rightAxillaTextArea = text;
	}
	public void setLeftAxillaTextArea(String text) {
		leftAxillaTextArea = text;
	}
	
	public String getRightBreastTextArea() {
		return rightBreastTextArea;
	}
	public String getLeftBreastTextArea() {
		return leftBreastTextArea;
	}
	public String getRightAxillaTextArea() {
		return rightAxillaTextArea;
	}
	public String getLeftAxillaTextArea() {
		return leftAxillaTextArea;
	}
	
	public void setDiagnosisChkBtnValue(boolean chk) {
		diagnosisChkBtnValue = chk;	
	}
	public boolean getDiagnosisChkBtnValue() {
		return diagnosisChkBtnValue;
	}
	public void setShowGradcam(boolean show) {
		showGradCam = show;	
	}
	public boolean getShowGradcam() {
		return showGradCam;
	}
	public void setShowSegmentation(boolean show) {
		showSegmentation = show;	
	}
	public boolean getShowSegmentation() {
		return showSegmentation;
	}
	public void setPhysicianName(String text) {
		strPhysicianName = text;
	}
	public String getPhysicianName(){
		return strPhysicianName;
	}
	public void setReportWriter(String text) {
		strReportWriter = text;
	}
	public String getReportWriter() {
		return strReportWriter;
	}
	public void setComment(String text) {
		comment_textArea = text;
	}
	public String getComment() {
		return comment_textArea;
	}
	/**
	 * A zero or negative radius is ignored and the previous value kept; e.g. fromJson with a
	 * breastRadius that casts to 0 leaves the default 6 in place.
	 */
	public void setBreastRadius(int radius) {
		if(radius>0) {
			breast_radius_value = radius;
		}
	}
	public int getBreastRadius() {
		return breast_radius_value;
	}
	public void setSignatureText(String text) {
		signature_textArea = text;
	}
	public String getSignatureText() {
		return signature_textArea;
	}
	public void setProposeOfStudy(Enums.ProposeOfStudy propose) {
		this.proposeOfStudy = propose;
	}
	public Enums.ProposeOfStudy getProposeOfStudy() {
		return this.proposeOfStudy;
	}
	/**
	 * Maps the text through getType. If that throws, the exception is logged and the previous
	 * value stays; the other two string setters below behave the same way.
	 */
	public void setProposeOfStudy(String text) {
		try {
			this.proposeOfStudy = Enums.ProposeOfStudy.getType(text);
		}catch(Exception e) {
			log.trace("setProposeOfStudy  : "+e.getMessage());
			e.printStackTrace();
		}
	}
	public String getProposeOfStudyString() {
		return this.proposeOfStudy.toString();
	}

	public void setBreastComposition(Enums.BreastComposition breastcomposition) {
		this.breastComposition = breastcomposition;
	}
	public void setBreastComposition(String text) {
		try {
			this.breastComposition = Enums.BreastComposition.getType(text);
		}catch(Exception e) {
			log.trace("setBreastComposition  : "+e.getMessage());
			e.printStackTrace();
		}
	}
	public Enums.BreastComposition getBreastComposition() {
		return this.breastComposition;
	}
	public String getBreastCompositionString() {
		return this.breastComposition.toString();
	}

	public void setDuctDilatration(Enums.DuctDilatration ductDilatration) {
		this.ductDilatration = ductDilatration;
	}
	public void setDuctDilatration(String text) {
		try {
			this.ductDilatration = Enums.DuctDilatration.getType(text);
		}catch(Exception e) {
			log.trace("setDuctDilatration  : "+e.getMessage());
			e.printStackTrace();
		}
	}
	public Enums.DuctDilatration getDuctDilatration() {
		return ductDilatration;
	}	
	public String getDuctDilatrationString() {
		return ductDilatration.toString();
	}	

	/**
	 * Reformats a date in the pattern yyyy-MM-dd HHmmss.SSS to yyyy-MM-dd HH:mm, dropping seconds
	 * and milliseconds. Input that fails to parse is returned unchanged. Both formats are created
	 * per call, so no instance is shared between callers.
	 */
	public static String  studyDataFormat(String studyDate){
		SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		SimpleDateFormat oldFormat = new SimpleDateFormat("yyyy-MM-dd HHmmss.SSS");
		String strStudyDateFormat ="";
		try
		{
			Date formatDate = oldFormat.parse(studyDate);
			strStudyDateFormat = format1.format(formatDate);
		}catch(Exception ex){
			try {
				strStudyDateFormat = studyDate;
			}catch(Exception e) {
				log.trace("studyDataFormat  : "+e.getMessage());
				e.printStackTrace();
			}
		}
		return strStudyDateFormat;
	}
	/**
	 * An empty report date yields the current time as yyyy-MM-dd HH:mm on each call without
	 * storing it, so toJson records whatever time it runs at.
	 */
	public String  getReportDate(){
		if(reportDate.equals("")) {
			SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date time = new Date();
			String strTime =  format1.format(time);
			return strTime;
		}else {
			return reportDate;
		}
	}

	/**
	 * Case-insensitive. Returns 1 when the position starts with the left mark, 2 when it starts
	 * with the right mark, and -1 otherwise. The left test runs first, so left wins when both
	 * marks match at the start; e.g. with marks L and R, "r 9" gives 2 and "xr" gives -1.
	 */
	public int leftRightPosition(String position, String leftBreastMark,String rightBreastMark) {
		if(position.toLowerCase().startsWith(leftBreastMark.toLowerCase())) {
			return 1;// left
		}else if(position.toLowerCase().contains(rightBreastMark.toLowerCase()) ) {
			int rightBreastIdx = position.toLowerCase().indexOf(rightBreastMark.toLowerCase());					
			if(rightBreastIdx == 0) {
				return 2;// right
			}else {
				return -1;
			}
		}else {
			return -1;
		}
	}
	
	
	/**
	 * Reads a clock direction from the two characters just before the first occurrence of
	 * directionMark, with spaces removed, and returns it only if it is 1 to 12. For example, "LT 3
	 * O'CLOCK" with mark "O'CLOCK" finds the mark at index 5, takes "3 " and returns 3. A longer
	 * number is cut to its last two characters.
	 */
	public int directionPosition(String position, String directionMark) {
		if(position.contains(directionMark)) {
			int directionIdx = position.indexOf(directionMark);

			// A mark starting at index 0, 1 or 2 is not parsed by the window below.
			if(directionIdx > 2) {
				log.trace( "position direction: "+position.substring(directionIdx -2,directionIdx));
				String direction = position.substring(directionIdx -2,directionIdx);
				direction = direction.replace(" ", "");
				// A parse failure returns -1, e.g. when two spaces leave an empty string or the
				// window holds a letter.
				try {
					int directionNum =  Integer.parseInt(direction);
					if( directionNum >= 1 && directionNum <= 12) {
						return directionNum;
					}else {
						return -1;
					}
				}catch( Exception ex) {
					log.trace("directionPosition  : "+ex.getMessage());
					ex.printStackTrace();
					return -1;
				}
			}else {
				//치우친 위치
				if(directionMark.equals("")) {
					return OCRParsingUtil.PositionDir(position);
				}else {
					return -1;
				}
			}
		}
		else {
			return -1;	
		}
	}

	/**
	 * Uses the same two-character window as directionPosition but with no range check, so any
	 * integer that parses is returned. For example, "LT 3 O'CLOCK 4CM" with mark "CM" finds index
	 * 14, takes " 4" and returns 4. The outer catch turns any other failure, such as a null
	 * position, into -1.
	 */
	public int distancePosition(String position, String distanceMark) {
		try {
			if(position.contains(distanceMark)) {
				int distanceIdx = position.indexOf(distanceMark);
				
				if(distanceIdx > 2) {
					String direction = position.substring(distanceIdx -2,distanceIdx);
					direction = direction.replace(" ", "");
					try {
						int directionNum =  Integer.parseInt(direction);
						return directionNum;
					}catch( Exception ex) {
						log.trace("distancePosition  : "+ex.getMessage());
						ex.printStackTrace();
						return -1;
					}
				}else {
					//치우친 위치
					if(distanceMark.equals("")) {
						return OCRParsingUtil.PositionDistance(position);
					}else {
						return -1;
					}
				}
				
			}
			else {
				return -1;
			}
		}catch(Exception ex) {
			log.trace("distancePosition  : "+ex.getMessage());
			ex.printStackTrace();
			return -1;				
		}
	}

	/**
	 * Spaces are stripped first, and the text must then end with one L or R followed by AX, in any
	 * case. For example, "Rt l ax" becomes "Rtlax", which ends in "lax" and matches, while "AX"
	 * alone does not.
	 */
	public boolean axPosition(String position) {
		String positionText = position.replace(" ","");
		Pattern positionAXPattern = Pattern.compile("(?i)[LR]{1}\\s{0,}(?i)AX$");
		Matcher positionAXMatcher  = positionAXPattern.matcher(positionText);
		if (positionAXMatcher.find()) {
			return true;
		}
		return false;
	}

	
	/**
	 * Writes every field under fixed keys, with enums through toString. The physician name goes
	 * under physician, and the date comes from getReportDate, so an empty date is written as the
	 * current time.
	 */
	public JsonObject toJson() {
		JsonObject object = new JsonObject();
		object.addProperty("rightBreast", getRightBreastTextArea());
		object.addProperty("leftBreast", getLeftBreastTextArea());
		object.addProperty("rightAxilla", getRightAxillaTextArea());
		object.addProperty("leftAxilla", getLeftAxillaTextArea());
		object.addProperty("reportWriter", getReportWriter());
		object.addProperty("comment", getComment());
		object.addProperty("breastRadius", getBreastRadius());
		object.addProperty("signature", getSignatureText());
		object.addProperty("reportDate", getReportDate());
		object.addProperty("physician", getPhysicianName());
		object.addProperty("purposeOfStudy", getProposeOfStudy().toString());
		object.addProperty("breastComposition", getBreastComposition().toString());
		object.addProperty("ductDilatration", getDuctDilatration().toString());
		object.addProperty("diagnosisChkBtnValue", getDiagnosisChkBtnValue());
		object.addProperty("showGradCam", getShowGradcam());
		object.addProperty("showSegmentation", getShowSegmentation());

		return object;
	}
	/**
	 * Returns false only for a null object; otherwise it applies each present key through the
	 * setters and returns true, leaving fields with absent keys as they were. Enum and radius
	 * values pass through the checked setters, so enum text that getType rejects by throwing, or a
	 * non-positive radius, keeps the prior value.
	 */
	public boolean fromJson(JsonObject data) {
    	if(data==null) {
    		log.trace("BaseReportData.fromJson : JsonObject is null");
    		return false;
    	}
 		if(data.has("rightBreast"))
 			setRightBreastTextArea(data.get("rightBreast").getAsString());
		if(data.has("leftBreast"))
			setLeftBreastTextArea(data.get("leftBreast").getAsString());
		if(data.has("rightAxilla"))
			setRightAxillaTextArea(data.get("rightAxilla").getAsString());
		if(data.has("leftAxilla"))
			setLeftAxillaTextArea(data.get("leftAxilla").getAsString());
		if(data.has("reportWriter"))
			setReportWriter(data.get("reportWriter").getAsString());
		if(data.has("comment"))
			setComment(data.get("comment").getAsString());
		if(data.has("breastRadius"))
			setBreastRadius(EtcUtil.safeCastInt(data.get("breastRadius").getAsString()));
		if(data.has("signature"))
			setSignatureText(data.get("signature").getAsString());
		if(data.has("reportDate"))
			setReportDate(data.get("reportDate").getAsString());
		// Both sonographer and physician fill the physician name; physician is read second, so it
		// wins when both are present.
		if(data.has("sonographer"))
			setPhysicianName(data.get("sonographer").getAsString());
		if(data.has("physician"))
			setPhysicianName(data.get("physician").getAsString());
		if(data.has("purposeOfStudy"))
			setProposeOfStudy(data.get("purposeOfStudy").getAsString());
		if(data.has("breastComposition"))
			setBreastComposition(data.get("breastComposition").getAsString());
		if(data.has("ductDilatration"))
			setDuctDilatration(data.get("ductDilatration").getAsString());
		if(data.has("diagnosisChkBtnValue"))
			setDiagnosisChkBtnValue(data.get("diagnosisChkBtnValue").getAsBoolean());
		// The new key takes priority, and the legacy key is read only when it is absent. The same
		// legacy value can therefore set both display flags.
		if(data.has("showGradCam"))
			setShowGradcam(data.get("showGradCam").getAsBoolean());
		else if(data.has("segmentDetailsChkBtnValue")) ///backward compatible
			setShowGradcam(data.get("segmentDetailsChkBtnValue").getAsBoolean());
		
		if(data.has("showSegmentation"))
			setShowSegmentation(data.get("showSegmentation").getAsBoolean());
		else if(data.has("segmentDetailsChkBtnValue")) ///backward compatible
			setShowSegmentation(data.get("segmentDetailsChkBtnValue").getAsBoolean());
		return true;
	}	
}
