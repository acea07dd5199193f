/*
 * Keeps the application's settings in one shared tree of ConfigItem nodes under rootItem,
 * addressed by keys whose slash- or backslash-separated segments are matched case-insensitively
 * level by level. The private constructor reads version and install-date information, merges the
 * JSON file at the default path into the empty tree, and then registers the built-in keys, so
 * loaded values stay while types, defaults and descriptions come from initDefault. Typed setters
 * encode values as text and go through setValue; typed getters read through getValue or
 * getDefault, check the stored type, and fall back to the caller's value on a sentinel, a type
 * mismatch or a parse failure. Save re-reads and merges the file before writing the whole tree
 * back, and each merge keeps whichever node carries the later timestamp.
 */
package elbelor.cmn;

import static elbelor.cmn.Config.ConfigItemType.*;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.TreeItem;
import javafx.scene.input.KeyCode;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

import elbelor.etc.Pair;
import elbelor.util.EtcUtil;
import elbelor.util.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GlobalConfig class
 */
public class Config
{
  /**
   * GlobalConfig / Treeview에서 원하는 node를 찾아내기 위한 객체
   */
  protected static class KeyMatcher implements Predicate<TreeItem<ConfigItem>>
  {
    /**
     * Segment to look for, trimmed once in the constructor, so only the node key still needs
     * trimming in test.
     */
    private final String key;
    /**
     * 생성자
     * @param key 찾기 위한 key
     */
    public KeyMatcher(String key)
    {
      this.key = key.trim();
    }

    /**
     * Rejects null items and items without a ConfigItem, then compares trimmed keys ignoring case,
     * so a segment " Server " selects a child keyed "server".
     */
    @Override
    public boolean test(TreeItem<ConfigItem> item)
    {
      if (item==null) return false;
      if (item.getValue()==null) return false;
      if (key==null) return false;
      // An empty segment matches every child. String.split yields one for a key such as "a//b"
      // (segments "a", "", "b"), so the middle level resolves to the first child of "a", whatever
      // its key.
      if (key.equals("")) return true;

      return key.equalsIgnoreCase(item.getValue().key.trim());
    }
  }
  /**
   * GlobalConfig / 각 Key의 value 종류에 대한 definition
   */
  public enum ConfigItemType
  {
    /**
     * Type tag stored with each item and written to JSON by constant name. getType returns
     * typeUnknown for unknown keys and the root, and it is assigned when a loaded type name
     * matches no constant.
     */
    typeUnknown,
    typeString,
    typeBoolean,
    
    typeInt,
    typeDouble,
    
    typeFont,
    typeColor
  }
  protected Logger log = LoggerFactory.getLogger(this.getClass());


  /**
   * The version fields are filled by readVersionInfo from the jar manifest or from a properties
   * file. builddate keeps the raw text that was read.
   */
  String version;
  String version_patch;
  String builddate;
  /**
   * Starts as the construction time and is replaced only when readInstallDate parses a matching
   * line from the install file.
   */
  LocalDateTime installdate=LocalDateTime.now();
  String version_description;

  public String getVersion() { return version; }
  public String getVersionPatch() { return version_patch; }
  public String getBuildDate() { return builddate;  }
  public String getBuildDateString()
  {
    try {
      // Expects builddate as a 14-digit yyyyMMddHHmmss stamp and returns LocalDateTime's ISO form,
      // with a 'T' between date and time.
      DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.ENGLISH);
      LocalDateTime dateTime = LocalDateTime.parse(builddate, formatter);

      return dateTime.toString();
    }
    catch (Exception e) {
      log.trace("build date parsing failed.", e);
      // A null or differently shaped build date lands here and is returned unchanged, so callers
      // get either the ISO form or the raw text.
      return getBuildDate();
    }
  }

  public LocalDateTime getInstallDate() { return installdate; }
  public String getInstallDateString() { return installdate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }
  /**
   * Adds a fixed 730 days rather than calendar years, so a span that contains a February 29 ends
   * one calendar day before the same date two years later.
   */
  public LocalDateTime getInstallValidDate() { return installdate.plusDays(730); } // 2 years
  public String getInstallValidDateString() { return getInstallValidDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }

  /**
   * Sentinel meaning "no value" or "no default". A new ConfigItem starts with it as its default,
   * setters without a default argument pass it, and the typed getters turn it into the caller's
   * fallback.
   */
  public static final String NOVALUE="_NO_VALUE_";
  /**
   * Sentinel returned by the string lookups when no node matches the key path. It is an instance
   * field, so only code inside Config compares against it.
   */
  final String NOTFOUND="_NOT_FOUND_";

  /**
   * GlobalConfig / Treeview의 Node 각각의 정보
   */
  public class ConfigItem
  {
    /**
     * key holds a single path segment, not the full path. value, defvalue and description are
     * stored as text whatever the type, and type starts as typeString.
     */
    public String key="";
    ConfigItemType type =ConfigItemType.typeString;
    public String value="";
    public String description="";
    public String defvalue=NOVALUE;
    /**
     * Starts at a fixed early timestamp, so a JSON entry with any later lastupdated stamp
     * overwrites a placeholder node during the merge in fromJson_recursive.
     */
    public LocalDateTime lastUpdated=LocalDateTime.of(2000, 1, 1, 0, 0, 0);

    /**
     * @param key 설정값 key
     */
    ConfigItem(String key)
    {
      this.key=key;
    }
    /**
     * @return 각 관리 값의 key 값
     */
    public String getKey() { return key; }
    /**
     * @param key key value
     */
    public void setKey(String key) { this.key=key; }
    /**
     * @return 각 관리 값
     */
    public String getValue() { return value; }
    /**
     * @param value 값
     */
    public void setValue(String value) { this.value=value; }
    /**
     * @return 각 관리값의 설명
     */
    public String getDescription() { return description; }
    /**
     * @param description 설명 string 값
     */
    public void setDescription(String description) { this.description=description; }
    /**
     * @return 각 관리값의 기본 값
     */
    public String getDefvalue() { return defvalue; }
    /**
     * @param defvalue 기본값
     */
    public void setDefvalue(String defvalue) { this.defvalue=defvalue; }
    /**
     * @return ConfigItemType (string, int, etc..)
     */
    public ConfigItemType getType() { return type; }

    /**
     * @return 각 관리값이 정상값인지 확인을 위하여 사용
     */
    boolean isValid()
    {
      // Only an empty key makes an item invalid. toJson_recursive drops an invalid item together
      // with its whole subtree.
      if (key.compareTo("")==0) return false;

      return true;
    }
    /**
     * @return 값이 비어 있고 기본값도 없는지 여부
     */
    boolean isEmpty()
    {
      // Holds for intermediate path nodes and the root, which keep an empty value and the NOVALUE
      // default. toJson_recursive writes only the key and the children for such nodes.
      if (value.compareTo("")==0 && defvalue.compareTo(NOVALUE)==0) return true;

      return false;
    }
    /**
     * equal 함수
     */
    @Override
    public boolean equals(Object o)
    {
      if (this == o) return true;
      if (!(o instanceof ConfigItem)) return false;
      ConfigItem item = (ConfigItem) o;
      if (key==item.key) return true;
      return false;
    }
    /**
     * @return key 기반의 hash 값
     */
    @Override
    public int hashCode()
    {
      return Objects.hash(key);
    }
    /**
     * 전체 정보
     */
    @Override
    public String toString()
    {
      // Single-line summary for logging: key=value, then type, default, description and
      // last-modified time, separated by commas.
      StringJoiner sj = new StringJoiner(", ");
      sj.add(key+"="+value);
      sj.add("Type:"+type);
      sj.add("Def:"+defvalue);
      sj.add("Desc:"+description);
      sj.add("Modified:"+lastUpdated);

      return sj.toString();
    }
  }

  /**
   * config의 root TreeItem
   */
  protected TreeItem<ConfigItem> rootItem = new TreeItem<>(new ConfigItem("root"));

  /**
   * Created during static initialization of Config, so the constructor's file reads and default
   * registration run once, when the class is first used.
   */
  private static final Config instance = new Config();

  private Config()
  { 
    // Version and install date are read first. Load then merges the saved file into the tree,
    // which still holds only the root.
    readVersionInfo();
    readInstallDate(); 
    Load(getDefaultConfigPath());
    // Runs after Load, so registering defaults adds keys missing from the file and refreshes the
    // type, default and description of loaded keys while keeping their loaded values.
    initDefault();
  }
  /**
   * singleton을 조회
   */
  public static Config getInstance()
  {
    return instance;
  }
  /**
   * default config에 대한 path
   */
  protected String getDefaultConfigPath()
  {
    // Start 폴더 위치 기준
    Path currentPath=Paths.get(System.getProperty("user.dir"));
    // Both checks look at the parent of the working directory. For a working directory
    // X/plugin/tool the parent ends in "plugin", so the config folder becomes X.
    Path parentPath = currentPath.getParent();
    if (parentPath!=null)
    {
      if (parentPath.endsWith("plugin") && parentPath.getParent()!=null)
      {
        currentPath=parentPath.getParent();
      }
    }

    if (parentPath!=null)
    {
      // When the parent folder has the bundle name, the config file is looked for in that folder's
      // "mview" child instead.
      if (parentPath.endsWith("mview_with_plugins_jdk17"))
      {
        currentPath = Paths.get(parentPath.toString(), "mview");
      }
    }

    // The file name is appended with a backslash, so the result is a Windows-style path ending in
    // \config.json.
    String configJsonPath = currentPath.toAbsolutePath().toString()+"\\config.json"; 

    return configJsonPath;
  }
  /**
   * init 함수. 각각의 key에 대한 기본값을 지정
   */
  protected void initDefault()
  {
    // 00.common 
    setDefaultValue("common/server/Login_Report/connect", typeString, "http://192.168.0.202:7393", "Login과 BUS Report를 저장하는 server에 연결하기 위한 connect string");
    // Each call registers one key with its type, default and description. Because this runs at
    // every start after Load, the values here act only as initial values for keys not yet in the
    // file, plus the type and description for all of them.
    setDefaultValue("common/server/AI_OCR/connect", typeString, "http://192.168.10.227:3000", "AI와 OCR api를 호출하는 server에 연결하기 위한 connect string");
    setDefaultValue("common/server/PACS/connect", typeString, "http://192.168.10.227:13486", "mPACS server에 연결하기 위한 connect string");
    setDefaultValue("common/server/PACS/aetitle", typeString, "MVIEW", "mPACS server에 연결하기 위한 AE-Title");

    setDefaultValue("common/dicom/type/modality", typeString, "All,US,MG,CT,MR,OT", "mView studylist search등에서 사용할 modality type ','로 구분. multi-search항목은 '|'로 구분. 끝에도 '|' 추가");
    setDefaultValue("common/dicom/type/bodypart", typeString, "All,breast=breast|mammography|,흉부,thyroid,chest,neck,head",
                    "mView studylist search등에서 사용할 bodypart type ','로 구분. multi-search항목은 '|'로 구분. 끝에도 '|' 추가");
    setDefaultValue("common/sendscu/lastqrn", typeString, "", "DiCOM File Upload시 최근에 선택한 Server");
    setDefaultValue("common/certification/type", typeString, "none", "signgate : KICA 한국정보인증 library, 계속 추가 예정");
    setDefaultValue("common/application/mode", typeString, "Normal", "Normal : 정상 모드, ClinicalTrial : 임상 시험용 모드, Observer : 임상 시험용 모드(평가용) - Image load, 비식별화(상단 가림), 등등 , 계속 추가 예정");
    setDefaultValue("common/application/verbose", typeString, "None", "None : 일반 모드, Debug : 디버그 모드, Dev : 개발자 모드, 계속 추가 예정");

    //b0. 비밀번호 규칙 설정
    setDefaultValue("common/passwordRegex",typeString,"lengthOver8,upperAndLower,number,specialSymbol","비밀번호 변경 정규 표현식. lengthOver8,upperAndLower,number,specialSymbol은 각각 8자 이상, 대소문자포함, 숫자포함, 특수기호 포함을 의미. 각 내용을 삭제/추가함으로써 실제 설정에 반영");

    // 01.login
    setDefaultValue("mView/login/lastuser", typeString, "", "Last login user");
    setDefaultValue("mView/login/lastpassword", typeString, "", "Last login password");

    setDefaultValue("mView/login/usertimeout", typeInt, "0", "이 시간동안 마우스 클릭 이벤트가 없으면 logout. 단위 분, 0일때는 검사하지 않음");
    setDefaultValue("mView/login/checksessiontime", typeInt, "10", "session이 살아 있는지 체크. 단위 분, 0일때는 검사하지 않음");

    // 02.geometry

    setDefaultValue("mView/geometry/dualwndstart", typeBoolean, "FALSE", "Dual window로 시작할지 여부");
    setDefaultValue("mView/geometry/instance1/position", typeString, "", "mView stage position. 종료시마다 저장되는 stage의 위치 및 상태(Full/iconic 등등)");
    setDefaultValue("mView/geometry/instance2/position", typeString, "", "dual instance 등에서 사용하는 mView stage position. 종료시마다 저장되는 stage의 위치 및 상태(Full/iconic 등등)");
  
    // 03.mPACS server db
    setDefaultValue("mView/mviewserver/db/connect", typeString, "jdbc:sqlserver://192.168.0.202:1433;DatabaseName=mView_mPacs", "MPACS server에 연결하기 위한 connect string");
    setDefaultValue("mView/mviewserver/db/user", typeString, "sa", "MPACS server에 연결하기 위한 user id");
    setDefaultValue("mView/mviewserver/db/password", typeString, "CHANGE_ME", "MPACS server에 연결하기 위한 user password");
  
    // 04.iView server db
    setDefaultValue("mView/iviewserver/db/connect", typeString, "jdbc:sqlserver://192.168.0.222:1433;DatabaseName=mView", "iView server에 연결하기 위한 connect string");
    setDefaultValue("mView/iviewserver/db/user", typeString, "sa", "iView server에 연결하기 위한 user id");
    setDefaultValue("mView/iviewserver/db/password", typeString, "CHANGE_ME", "iView server에 연결하기 위한 user password");
  
    // 05.qrservice
    setDefaultValue("mView/qrservice/localaet", typeString, "MVIEW", "StorageServive Local AE Title");
    setDefaultValue("mView/qrservice/localport", typeInt, "13485", "StorageServive Local AE Port");
  
    // 06.smb
    setDefaultValue("mView/iviewserver/smb/enable", typeBoolean, "TRUE", "iview pulling시 smb 사용 여부");
    setDefaultValue("mView/iviewserver/smb/path", typeString, "\\\\192.168.0.222", "iView smb 경로");
  
    // 07.qr scp
    setDefaultValue("mView/qrscp/lastqrn", typeString, "Unknown", "Last Access QR SCP");

    // 07-1. cache
    setDefaultValue("mView/file/cache/dir", typeString, "c:\\pacsdata", "File Cache Repository : image cache directory");
    setDefaultValue("mView/file/cache/shortsave", typeString, "Short_Sav", "File Cache Repository : 최근 data 저장 경로");
    setDefaultValue("mView/file/cache/longsave", typeString, "Long_Sav", "File Cache Repository : 오래된 data 저장 경로");
    setDefaultValue("mView/file/cache/middlesave", typeString, "", "File Cache Repository : short/long 사이 중간 기간 data 저장 경로");
  
    // 08.ocr
    setDefaultValue("mView/ocr/numberonly", typeBoolean, "FALSE", "PatinetID를 OCR 인식 시 숫자로만 인식함.");
    setDefaultValue("mView/ocr/preprocess", typeBoolean, "FALSE", "Captured Image를 pre-processing 처리함");
    setDefaultValue("mView/ocr/storecapture", typeBoolean, "FALSE", "OCR Capture 결과를 file로 저장");
    setDefaultValue("mView/ocr/capture/pid/x", typeInt, "0", "OCR Capture Topleft의 x 값");
    setDefaultValue("mView/ocr/capture/pid/y", typeInt, "0", "OCR Capture Topleft의 y 값");
    setDefaultValue("mView/ocr/capture/pid/w", typeInt, "1920", "OCR Capture width 값");
    setDefaultValue("mView/ocr/capture/pid/h", typeInt, "1080", "OCR Capture height 값");
    setDefaultValue("mView/ocr/capture/pid/targetprogram", typeString, "", "OCR Capture Target Program");
    setDefaultValue("mView/ocr/capture/pid/targetprocess", typeString, "", "OCR Capture Target Progress");

    // 09.search 상태
    setDefaultValue("mView/search/studydate", typeString, "All", "Search : Study date");
    setDefaultValue("mView/search/modality", typeString, "All", "Search : Modality");
    setDefaultValue("mView/search/bodypart", typeString, "All", "Search : Body part");
    setDefaultValue("mView/search/physicianname", typeString, "", "Search : Physician name");
    setDefaultValue("mView/search/patientname", typeString, "", "Search : Patient name");
    setDefaultValue("mView/search/patientid", typeString, "", "Search : Patient ID");
    setDefaultValue("mView/search/operatorname", typeString, "", "Search : Operator name");
    setDefaultValue("mView/search/fromto", typeString, "", "Search : Study date from ~ to");

    // 10.hotkey
    setDefaultValue("mView/hotkey/select", typeString, (new Hotkey(KeyCode.F2)).toString(), "Hotkey : Select");
    // Hotkey defaults are stored as the text that Hotkey.toString produces. Readers must parse
    // that same form back.
    setDefaultValue("mView/hotkey/zoom", typeString, (new Hotkey(KeyCode.F3)).toString(), "Hotkey : Zoom");
    setDefaultValue("mView/hotkey/zoom fit", typeString, (new Hotkey(KeyCode.F3, false,false,true)).toString(), "Hotkey : Pan");
    setDefaultValue("mView/hotkey/pan", typeString, (new Hotkey(KeyCode.F4)).toString(), "Hotkey : Pan");

    // 11.toolbar
    setDefaultValue("mView/toolbar/zoomfit", typeBoolean, "TRUE", "Zoom fit의 여부");

    setDefaultValue("mView/dcm/cell/showruler", typeBoolean, "FALSE", "show/hide ruler");
    setDefaultValue("mView/dcm/cell/mgThumbnail", typeBoolean, "FALSE", "use thumbnail while panning MG");

    setDefaultValue("mView/mpr/3d/defaultcamera", typeString, "", "3d pane의 View position별 default camera view position & up vector");
    setDefaultValue("mView/mpr/cell/showruler", typeBoolean, "TRUE", "show/hide ruler");
  
    // 12.last path
    setDefaultValue("mView/lastpath/dicomattribute", typeString, "", "DicomAttribute dialog에서 가장 마지막에 열었던 Folder 경로");
    setDefaultValue("mView/lastpath/convert", typeString, "", "convert dialog에서 가장 마지막에 열었던 Folder 경로");
    setDefaultValue("mView/lastpath/exportstl", typeString, "", "export to stl operation에서 가장 마지막에 열었던 Folder 경로");
    setDefaultValue("mView/lastpath/seg3d", typeString, "", "seg3d save/load에서 가장 마지막에 열었던 Folder 경로");
    setDefaultValue("mView/lastpath/exportreportpdf", typeString, "", "buss report to pdf에서 가장 마지막에 열었던 Folder 경로");
    setDefaultValue("mView/lastpath/lastopendir", typeString, "", "mView Open Files / Open Dirs에서 가장 마지막에 열었던 Folder 경로");
    setDefaultValue("mView/lastloaded", typeString, "", "mView에서 가장 마지막에 열었던 patient worklist + 경로 문자열");

    // 13.operation
    setDefaultValue("mView/operation/enable/exportsegmentation", typeBoolean, "FALSE", "BUS에서 Segmentation을 그리고 Segmentation png를 Export 하는 기능을 사용할지 여부");
    setDefaultValue("mView/operation/enable/breastextraction", typeBoolean, "FALSE", 
      "Annotation / Measure에서 3D breast model을 위한 polyline3d의 사용과 그려진 polyline3d를 이용하여 breast surface model을 export하는 기능을 사용할지 여부");
    setDefaultValue("mView/operation/enable/segmentation3d", typeBoolean, "TRUE", 
      "MammouS2 data의 loading시 MPR view에 3D를 표시하고, 각 MPR 평면에서 mass를 표시하여 3d Report를 만드는 기능을 사용할지 여부");
      
    // 14.misc:view, etc..
    setDefaultValue("mView/stackanimation/speed", typeInt, "20", "Stack animation speed (20~1500) 단위 ms");
    // Encoded by font2str as family,name,style,size. getFont later requires exactly four
    // comma-separated fields when reading this back.
    setDefaultValue("mView/overlay/font", typeFont, font2str(Font.font("SansSerif", FontWeight.NORMAL, FontPosture.REGULAR, 11)), "Overlay text를 표시하는 폰트");
    // Encoded by color2str as four doubles in the range 0 to 1. White becomes "1.0,1.0,1.0,1.0".
    setDefaultValue("mView/overlay/textcolor", typeColor, color2str(Color.WHITE), "Overlay text의 글자 색상");
    
    setDefaultValue("mView/checkServer", typeBoolean, "FALSE", "PACS server, AI server, Login server, Database, Session 등을 체크하여 상태를 표시한다");

    // 15. Convert Setting
    setDefaultValue("mView/convert", typeString, "", "Convert Setting 값");

    // BUS
    setDefaultValue("bus/diagnosis/leftbreast", typeString, "L", "Position에서 Left breast를 나타내는 기호 ex)L4-2-1");
    setDefaultValue("bus/diagnosis/rightbreast", typeString, "R", "Position에서 Right breast를 나타내는 기호 ex)R4-2-1");
    setDefaultValue("bus/diagnosis/basesplittext", typeString, "-", "Position에서 split을 나타내는 기호 ex)L4-2-1");
    setDefaultValue("bus/diagnosis/ocrparsingmethod", typeString, "medicalpark", "Position parsing 방법. type에 따라 다른 방식으로 ocr position string을 parsing함");
    setDefaultValue("bus/diagnosis/direction", typeString, "", "Position에서 방향을 나타내는 기호 ex)L4-2-1");
    setDefaultValue("bus/diagnosis/distance", typeString, "", "Position에서 거리를 나타내는 기호 ex)L4-2-1");
    setDefaultValue("bus/diagnosis/sizeblank", typeBoolean, "TRUE", "grouping시 size가 비어있는 data는 grouping 정보에서 제외 할 지 여부");
    setDefaultValue("bus/diagnosis/deletePositionPattern", typeString, "E,ASP,OP SCAR", "Position에서 parsing할 때 제외 할 문자열");
    setDefaultValue("bus/diagnosis/autorun", typeBoolean, "FALSE", "자동으로 diagnosis를 수행할 지 여부");
    setDefaultValue("bus/diagnosis/breastradius", typeInt, "6", "breast의 반지름");
    setDefaultValue("bus/diagnosis/autocropnewversion", typeBoolean, "FALSE", "autocrop 함수를 새 버전의 함수로 사용 여부");
    // Stored as the text of the enum constant, so a reader compares against the constant's
    // toString form.
    setDefaultValue("bus/diagnosis/displaymode", typeString, Enums.AIResultDisplayMode.BIRADs.toString(), "Malignancy, BI-RADS, Benign / Malignant");
    setDefaultValue("bus/diagnosis/showairesulttype", typeString, "showBoth", "AI 결과를 보여주는 방식, showBoth/showSegmentation/showGradCam/showNone 중 하나의 값. cf)bus/diagnosis/gradCamVisibility");
    setDefaultValue("bus/diagnosis/gradCamVisibility", typeBoolean, "FALSE", "false일 경우 BUS의 Show Grad-CAM 체크박스 기능 자체를 숨겨 사용 불가능하게 함. cf)bus/diagnosis/showairesulttype");
    setDefaultValue("bus/diagnosis/showlongaxis", typeBoolean, "TRUE", "Segmentation 표시할 때 장축과 길이를 같이 표기할지 여부");
    
    // These thresholds are registered as typeString. getDouble checks for typeDouble and so
    // returns its fallback for them; they have to be read with getString and parsed by the caller.
    setDefaultValue("bus/diagnosis/benignormalignant/malignancy", typeString, "0.02", "");

    setDefaultValue("bus/diagnosis/birads/C5", typeString, "0.95", "");
    setDefaultValue("bus/diagnosis/birads/C4C", typeString, "0.5", "");
    setDefaultValue("bus/diagnosis/birads/C4B", typeString, "0.1", "");
    setDefaultValue("bus/diagnosis/birads/C4A", typeString, "0.02", "");

    setDefaultValue("bus/diagnosis/echopattern/anechoic", typeString, "0.5", "");
    setDefaultValue("bus/diagnosis/echopattern/hypoechoic", typeString, "1.4", "");
    setDefaultValue("bus/diagnosis/echopattern/isoechoic", typeString, "1.5", "");

    setDefaultValue("bus/diagnosis/shape/irregular", typeString, "0.1", "");
    setDefaultValue("bus/diagnosis/shape/ovality", typeString, "0.3", "");

    setDefaultValue("bus/diagnosis/orientation/sizeratio", typeString, "1.2", "");

    setDefaultValue("bus/diagnosis/margin/sharpness", typeString, "25", "");
    setDefaultValue("bus/diagnosis/margin/lobulatecount", typeString, "5", "");
    setDefaultValue("bus/diagnosis/margin/angularcount", typeString, "1", "");
    setDefaultValue("bus/diagnosis/margin/spicularcount", typeString, "2", "");

    setDefaultValue("bus/diagnosis/lesionboundary/halointensity", typeString, "0.1", "");

    setDefaultValue("bus/lastpath/exportpdf", typeString, "", "Report를 PDF로 Export할 때 마지막으로 저장된 path");
    setDefaultValue("bus/lastpath/loadfile", typeString, "", "DICOM load 할 때 마지막으로 저장된 path");

    // Numeric in meaning but registered as typeString, like the AI batch count below, so getInt on
    // these keys returns its fallback.
    setDefaultValue("bus/ocr/batchedcount", typeString, "1", "OCR을 한꺼번에 처리할 갯수");
    setDefaultValue("bus/ocr/apiversion", typeString, "0", "OCR API의 버전. version [n]일때 API(/v[n]/common/ocr/ocr-batch)을 사용함. 0이면 Legacy API(/ocr/batchedSelvyocr)을 사용");

    setDefaultValue("bus/ai/breast/enable", typeBoolean, "TRUE", "AI server를 사용할지 아니면 Local AI Bot을 사용할지의 여부. true이면 AI Server 사용");
    setDefaultValue("bus/ai/breast/enableairesult", typeBoolean, "FALSE", "AI server에서 저장한 결과를 받아올지, 아니면 AI server나 Bot을 통해서 매번 AI diagnosis를 수행할지 여부, true이면 AI diagnosis를 수행하지 않고 AI Server의 DB로부터 저장된 값을 받아옴");
    setDefaultValue("bus/ai/breast/airesultbatchedcount", typeInt, "20", "AI result를 보내거나 받아올 때 한꺼번에 처리할 갯수");

    setDefaultValue("bus/ai/breast/apiversion", typeString, "0", "Breast AI API의 버전. version [n]일때 API(/v[n]/breast/us/classification-batch, segmentation-batch)을 사용함. 0이면 Legacy API(/reqDiag, /v1/segmentation/seg-batch)을 사용");
    setDefaultValue("bus/ai/breast/aimethod", typeString, "both", "AI 기능. classification / segmentation / both 중 하나의 문자열 값 (API 1에서 사용)");

    setDefaultValue("bus/ai/batchedcount", typeString, "8", "AI를 한꺼번에 처리할 갯수");

    setDefaultValue("bus/customsegmentation/enable", typeBoolean, "FALSE", "AI diagnosis를 통한 segmentation 외에 사용자가 직접 segmentation을 그리는 기능을 사용할 지 여부");

    setDefaultValue("bus/exportsegmentation/enable", typeBoolean, "FALSE", "segmentation에 따른 마스크 이미지를 export 하는 기능을 사용할 지 여부");

    setDefaultValue("bus/reportdata/echopatterncolumnscheckall", typeBoolean, "TRUE", "Echo Pattern 열의 checkAll의 상태");
    setDefaultValue("bus/reportdata/shapecolumnscheckall", typeBoolean, "TRUE", "Shape 열의 checkAll의 상태");
    setDefaultValue("bus/reportdata/orientationcolumnscheckall", typeBoolean, "TRUE", "Orientation 열의 checkAll의 상태");
    setDefaultValue("bus/reportdata/margincolumnscheckall", typeBoolean, "FALSE", "Margin 열의 checkAll의 상태");
    setDefaultValue("bus/reportdata/lesionboundarycolumnscheckall", typeBoolean, "FALSE", "Lesion Boundary 열의 checkAll의 상태");
    setDefaultValue("bus/reportdata/acousticposteriorcolumnscheckall", typeBoolean, "FALSE", "Acoustic Posterior 열의 checkAll의 상태");
    setDefaultValue("bus/reportdata/surroundingtissuecolumnscheckall", typeBoolean, "FALSE", "Surrounding Tissue 열의 checkAll의 상태");
    setDefaultValue("bus/reportdata/calcificationscolumnscheckall", typeBoolean, "FALSE", "Calcifications 열의 checkAll의 상태");
    setDefaultValue("bus/reportdata/lymphNodescolumnscheckall", typeBoolean, "FALSE", "LymphNodes 열의 checkAll의 상태");
    setDefaultValue("bus/reportdata/vascularitycolumnscheckall", typeBoolean, "FALSE", "Vascularity 열의 checkAll의 상태");
    setDefaultValue("bus/reportdata/signature", typeString, "", "Signature 의사의 서명");
    setDefaultValue("bus/reportdata/commenttemplete", typeString, "", "미리 등록해 놓은 Comment들 Templete");
    setDefaultValue("bus/reportdata/breasttemplete", typeString, "", "미리 등록해 놓은 Breast Comment들 Templete");
    setDefaultValue("bus/reportdata/axillatemplete", typeString, "", "미리 등록해 놓은 Axilla Comment들 Templete");
    setDefaultValue("bus/reportdata/massListcommentTemplete", typeString, "", "미리 등록해 놓은 MassList의 Comment들 Templete");
    // Registered as typeDouble, so getDouble parses it. The range given in the description is not
    // checked anywhere in this class.
    setDefaultValue("bus/reportdata/zoomratepreviewpdf", typeDouble, "1.0", "Preview PDF의 확대율 0.5 ~ 3.0 사이의 값");

    setDefaultValue("bus/position/screenposition", typeString, "0,0", "Screen의 Left Top 좌표");
    setDefaultValue("bus/position/commentdialogposition", typeString, "815,35", "Comment Dialog의  Left Top 좌표");

    setDefaultValue("bus/clinicaltrial/datapath", typeString, "", "ClinicalTrial / Observer mode일때  data(json)를 읽어오는 directory path");
    setDefaultValue("bus/clinicaltrial/blackcaptionheight", typeInt, "80", "비식별화를 위한 상단의 black caption의 높이");
    setDefaultValue("bus/clinicaltrial/malignancythreshold", typeDouble, "50", "malignancy의 색 변화의 기준이 될 임계값 설정, 50일 경우 50%를 의미함");

    // 22.ABUS 3D : 기본 기능
    setDefaultValue("abus3d/lastpath/lastopendir", typeString, "", "abus3d Open Files / Open Dirs에서 가장 마지막에 열었던 Folder 경로");

    setDefaultValue("abus3d/geometry/position", typeString, "", "abus3d stage position. 종료시마다 저장되는 stage의 위치 및 상태(Full/iconic 등등)");
    setDefaultValue("abus3d/geometry/splitpanedividerposition", typeDouble, "0.85", "abus3d main view와 하단 ViewPosition list중 main view가 차지하는 비율");

    setDefaultValue("abus3d/toolbar/zoomfit", typeBoolean, "TRUE", "Zoom fit의 여부");

    // 12.ABUS 3D : Report Setting  
    setDefaultValue("abus3d/reportdata/echopatterncolumnscheckall", typeBoolean, "TRUE", "Echo Pattern 열의 checkAll의 상태");
    setDefaultValue("abus3d/reportdata/shapecolumnscheckall", typeBoolean, "TRUE", "Shape 열의 checkAll의 상태");
    setDefaultValue("abus3d/reportdata/orientationcolumnscheckall", typeBoolean, "TRUE", "Orientation 열의 checkAll의 상태");
    setDefaultValue("abus3d/reportdata/margincolumnscheckall", typeBoolean, "FALSE", "Margin 열의 checkAll의 상태");
    setDefaultValue("abus3d/reportdata/lesionboundarycolumnscheckall", typeBoolean, "FALSE", "Lesion Boundary 열의 checkAll의 상태");
    setDefaultValue("abus3d/reportdata/acousticposteriorcolumnscheckall", typeBoolean, "FALSE", "Acoustic Posterior 열의 checkAll의 상태");
    setDefaultValue("abus3d/reportdata/surroundingtissuecolumnscheckall", typeBoolean, "FALSE", "Surrounding Tissue 열의 checkAll의 상태");
    setDefaultValue("abus3d/reportdata/calcificationscolumnscheckall", typeBoolean, "FALSE", "Calcifications 열의 checkAll의 상태");
    setDefaultValue("abus3d/reportdata/lymphNodescolumnscheckall", typeBoolean, "FALSE", "LymphNodes 열의 checkAll의 상태");
    setDefaultValue("abus3d/reportdata/vascularitycolumnscheckall", typeBoolean, "FALSE", "Vascularity 열의 checkAll의 상태");
    setDefaultValue("abus3d/reportdata/signature", typeString, "", "Signature 의사의 서명");
    setDefaultValue("abus3d/reportdata/commenttemplete", typeString, "", "미리 등록해 놓은 Comment들 Templete");
    setDefaultValue("abus3d/reportdata/breasttemplete", typeString, "", "미리 등록해 놓은 Breast Comment들 Templete");
    setDefaultValue("abus3d/reportdata/axillatemplete", typeString, "", "미리 등록해 놓은 Axilla Comment들 Templete");
    setDefaultValue("abus3d/reportdata/massListcommentTemplete", typeString, "", "미리 등록해 놓은 MassList의 Comment들 Templete");

    setDefaultValue("abus3d/position/screenposition", typeString, "0,0", "Screen의 Left Top 좌표");
    setDefaultValue("abus3d/position/commentdialogposition", typeString, "815,35", "Comment Dialog의  Left Top 좌표");

    // Breast US Save
    setDefaultValue("breastussave/res/onimagepath", typeString, "src/res/on.png", "On icon image path");
    setDefaultValue("breastussave/res/offimagepath", typeString, "src/res/off.png", "Off icon image path");
    setDefaultValue("breastussave/server", typeString, "http://192.168.10.227:7393", "저장할 서버의 IP,PORT");
    setDefaultValue("breastussave/path/breastcvt", typeString, "/IMAGE/cvtInPainting", "breast cvt path");
    setDefaultValue("breastussave/path/breastcvtsave", typeString, "\\IMAGE\\cvtSave", "breast cvt save path");
    setDefaultValue("breastussave/path/overwritecheck", typeString, "\\IMAGE\\cvtOverwriteChk", "overwrite check path");
  }

  /**
   * @param  key 설정값 key 
   * @param  type 설정값 type
   * @param  defvalue 설정값의 기본값
   * @param  description 설정값의 설명
   * @return 설정값이 성공적으로 등록되었는지 여부 
   */
  protected boolean setDefaultValue(String key, ConfigItemType type, String defvalue, String description)
  {
    // Returns false only for a null or blank key. Otherwise the tree walk and the leaf update
    // follow and the result is true.
    String[] keys = parseKey(key);
    if (keys==null) return false;

    TreeItem<ConfigItem> parent = rootItem;
    int depth=0;
    while (depth<keys.length-1)
    {
      String pathKey = keys[depth];
      // filtered gives a live view of the children. Once a missing segment node has been added,
      // this same view contains it, and found.get(0) yields the new node as the next parent.
      FilteredList<TreeItem<ConfigItem>> found = parent.getChildren().filtered(new KeyMatcher(pathKey));
      if (found==null || found.size()==0)     // key not found
      {
        ConfigItem path = new ConfigItem(pathKey);
        parent.getChildren().add(new TreeItem<>(path));
        parent = parent.getChildren().get(0);
      }
      parent = found.get(0);
      depth++;
    }

    // final key
    String pathKey = keys[keys.length-1];
    // The last segment names the leaf. For "common/server/PACS/aetitle" the loop above resolves
    // common, server and PACS, and this lookup finds or creates aetitle.
    FilteredList<TreeItem<ConfigItem>> found = parent.getChildren().filtered(new KeyMatcher(pathKey));
    if (found==null || found.size()==0)     // key not found
    {
      // A newly registered leaf starts with its value equal to its default and is stamped now.
      ConfigItem item = new ConfigItem(pathKey);
      item.type=type;
      item.value=defvalue;
      item.defvalue=defvalue;
      item.description=description;
      item.lastUpdated=LocalDateTime.now();
      parent.getChildren().add(new TreeItem<>(item));
    }
    else
    {
      // The leaf already exists, typically because it was loaded from the file. Its type, default
      // and description are taken from this registration.
      TreeItem<ConfigItem> treeitem = found.get(0);
      treeitem.getValue().type=type;

      // The loaded value is kept unless it is the NOVALUE sentinel object, so saved user settings
      // survive re-registration.
      if (treeitem.getValue().value==NOVALUE) treeitem.getValue().value=defvalue;
      treeitem.getValue().defvalue=defvalue;
      treeitem.getValue().description=description;
      // Stamped now on every start. The merge inside Save therefore replaces this leaf from the
      // file only if the file entry is stamped after this instance registered it.
      treeitem.getValue().lastUpdated=LocalDateTime.now();
    }

    return true;
  }
  /** 
   * 설정값을 변경
   * @param key : 설정값 key 
   * @param value : 변경할 설정값의 값
   * @param type : 설정값의 type 
   * @param defvalue : 설정값의 새로 등록할 기본값
   * @param description : 설정값의 새로 등록할 설명  
   * @return : 성공적으로 변경 되었는지 여부 
   */
  protected boolean setValue(String key, String value, ConfigItemType type, String defvalue, String description)
  {
    // Returns false only for a null or blank key. Missing intermediate segments are created the
    // same way as in setDefaultValue.
    String[] keys = parseKey(key);
    if (keys==null) return false;

    TreeItem<ConfigItem> parent = rootItem;
    int depth=0;
    while (depth<keys.length-1)
    {
      String pathKey = keys[depth];
      FilteredList<TreeItem<ConfigItem>> found = parent.getChildren().filtered(new KeyMatcher(pathKey));
      if (found==null || found.size()==0)     // key not found
      {
        ConfigItem path = new ConfigItem(pathKey);
        parent.getChildren().add(new TreeItem<>(path));
        parent = parent.getChildren().get(0);
      }
      parent = found.get(0);
      depth++;
    }

    // final key
    String pathKey = keys[keys.length-1];
    FilteredList<TreeItem<ConfigItem>> found = parent.getChildren().filtered(new KeyMatcher(pathKey));
    // A key that initDefault never registered is created here with exactly the given fields. With
    // NOVALUE as its default and an empty value, such an item counts as empty when serialized.
    if (found==null || found.size()==0)     // key not found
    {
      ConfigItem item = new ConfigItem(pathKey);
      item.value=value;
      item.type=type;
      item.defvalue=defvalue;
      item.description=description;
      item.lastUpdated=LocalDateTime.now();
      parent.getChildren().add(new TreeItem<>(item));
    }
    else
    {
      TreeItem<ConfigItem> treeitem = found.get(0);

      boolean bChanged=false;
      // The value comparison ignores case, so changing only the letter case of a stored value, for
      // example "true" to "TRUE", is not recorded.
      if (treeitem.getValue().value.compareToIgnoreCase(value)!=0)
      {
        treeitem.getValue().value=value;
        bChanged=true;
      }

      // A setter of a different kind retypes the key. For example, setInt on a key registered as
      // typeString makes later getString calls return their fallback.
      if (treeitem.getValue().type!=type)
      {
        treeitem.getValue().type=type;
        bChanged=true;
      }

      // A blank default or the NOVALUE sentinel leaves the existing default untouched. This lets
      // the setters without a default argument keep the default registered by initDefault.
      if (!defvalue.isBlank() && defvalue.compareToIgnoreCase(NOVALUE)!=0
          && treeitem.getValue().defvalue.compareToIgnoreCase(defvalue)!=0)
      {
        treeitem.getValue().defvalue=defvalue;
        bChanged=true;
      }

      // A blank description likewise keeps the existing one, so setters that pass "" never erase a
      // description.
      if (!description.isBlank() && treeitem.getValue().description.compareToIgnoreCase(description)!=0)
      {
        treeitem.getValue().description=description;
        bChanged=true;
      }

      // Only a real change moves lastUpdated forward, and that stamp decides whether this leaf or
      // the file's copy wins the next merge.
      if (bChanged) treeitem.getValue().lastUpdated=LocalDateTime.now();
    }

    return true;
  }
  /**
   * 설정값을 반환. 설정값이 존재하지 않으면 기본값을 반환
   * @param key : 설정값 key
   * @return 설정값의 값
   */
  protected String getValueOrDefault(String key)
  {
    // NOTFOUND means no node matched the path. NOVALUE means the key resolved to the root item,
    // which holds no setting.
    ConfigItem val = get(key);
    if (val==null)  return NOTFOUND;

    if (val==rootItem.getValue()) return NOVALUE;

    // A missing value, or one equal to NOVALUE ignoring case, falls back to the stored default,
    // which can itself be NOVALUE.
    if (val.value==null || val.value.compareToIgnoreCase(NOVALUE)==0) return val.defvalue;

    return val.value;
  }
  /**
   * 설정값을 반환. 
   * @param key : 설정값 key
   * @return 설정값의 값
   */
  protected String getValue(String key)
  {
    // Unlike getValueOrDefault this never substitutes the default, and an empty stored value comes
    // back as an empty string.
    ConfigItem val = get(key);
    if (val==null)  return NOTFOUND;
    if (val==rootItem.getValue()) return NOVALUE;
    // Only a null value becomes NOVALUE here. The sentinel text stored as a value is returned
    // unchanged for the caller to test.
    if (val.value==null) return NOVALUE;
    return val.value;
  }
  /**
   * 기본값을 반환
   * @param key : 설정값 key
   * @return 설정값의 기본값
   */
  protected String getDefault(String key)
  {
    // Returns the registered default text, or a sentinel when the key is unknown, resolves to the
    // root, or has a null default.
    ConfigItem val = get(key);
    if (val==null)  return NOTFOUND;
    if (val==rootItem.getValue()) return NOVALUE;
    if (val.defvalue==null) return NOVALUE;
    return val.defvalue;
  }
  /**
   * 설명을 반환
   * @param key : 설정값 key
   * @return 설정값 key에 대한 설명
   */
  protected String getDescription(String key)
  {
    ConfigItem val = get(key);
    if (val==null)  return NOTFOUND;
    if (val==rootItem.getValue()) return NOVALUE;
    // A missing or blank description is normalized to an empty string. The sentinels are used only
    // for an unknown key or the root.
    if (val.description==null || val.description.isBlank()) return "";
    return val.description;
  }
  /**
   * type을 반환
   * @param key : 설정값 key
   * @return 설정값 key에 대한 type ex) String, Int, etc
   */
  protected  ConfigItemType getType(String key)
  {
    // typeUnknown stands for both an unknown key and the root. The typed getters therefore treat
    // either case as a type mismatch and return their fallback.
    ConfigItem val = get(key);
    if (val==null)  return ConfigItemType.typeUnknown;
    if (val==rootItem.getValue()) return ConfigItemType.typeUnknown;
    return val.type;
  }
  /**
   * 설정값을 반환
   * @param key : 설정값 key
   * @return 설정값 key에 대한 ConfigItem. 없으면 null
   */
  private ConfigItem get(String key)
  {
    // Each segment is resolved among the children of the node found for the previous one, taking
    // the first match, and the walk stops with null at the first miss.
    String[] keys = parseKey(key);
    if (keys==null) return null;

    TreeItem<ConfigItem> parent = rootItem;

    // A key of just "/" splits into no segments. The loop is then skipped and the root item is
    // returned, which the callers turn into NOVALUE or typeUnknown.
    for (String pathKey : keys)
    {
      FilteredList<TreeItem<ConfigItem>> found = parent.getChildren().filtered(new KeyMatcher(pathKey));
      if (found==null || found.size()==0)     // key not found
      {
        return null;
      }
      parent = found.get(0);
    }

    if (parent==null) return null;

    return parent.getValue();
  }
  /**
   * key를 분리
   * @param key 설정값 key
   * @return 경로 분리 string
   */
  private String[] parseKey(String key)
  {
    if (key==null || key.isBlank()) return null;

    // Either separator works, so "a\\b/c" and "a/b/c" name the same node. String.split drops
    // trailing empty segments, but leading or doubled separators leave empty segments that
    // KeyMatcher treats as wildcards.
    return key.split("[\\\\/]");
  }
  /**
   * json으로 변환
   * @return 설정값 dump
   */
  private synchronized JsonObject toJson()
  {
    // Locks this instance, like the fromJson methods, so serializing the tree does not interleave
    // with a merge running on another thread through these methods.
    JsonObject object = toJson_recursive(rootItem);
    return object;
  }
   /**
   * json으로 변환
   * @param  item ConfigItem 객체 
   * @return 설정값 dump
   */
  private synchronized JsonObject toJson_recursive(TreeItem<ConfigItem> item)
  {
    // Returns null for a node without an item or with an empty key. The caller skips that node and
    // its subtree.
    if (item==null || item.getValue()==null || !item.getValue().isValid()) return null;

    JsonObject object = new JsonObject();
    object.addProperty("key", item.getValue().key);
    // Path nodes (empty value, NOVALUE default) carry only their key and children. Leaves add
    // value, type name, description, default and a timestamp.
    if (!item.getValue().isEmpty())
    {
      object.addProperty("value", item.getValue().value);
      object.addProperty("type", item.getValue().type.toString());
      object.addProperty("description", item.getValue().description);
      object.addProperty("defvalue", item.getValue().defvalue);
      // The timestamp is written at seconds precision. An in-memory stamp taken with now() is
      // usually later than its own reloaded copy, so an item's saved copy does not overwrite it in
      // the merge.
      object.addProperty("lastupdated", item.getValue().lastUpdated.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
    }

    JsonArray array=new JsonArray();
    for (TreeItem<ConfigItem> child : item.getChildren())
    {
      JsonObject childObj = toJson_recursive(child);    
      if (childObj!=null) array.add(childObj);
    }

    // The children property is written only when at least one child serialized, so a leaf object
    // has no "children" member.
    if (array.size()!=0) 
    {
      object.add("children", array);
    }

    return object;
  }

  /**
   * json object의 정보 persing
   * @param  data json
   * @param  cleanPrevious Parsed 되기 전 이전 정보 제거 여부
   * @return Parsed 결과 (성공 True 실패 False)
   */
  private synchronized boolean fromJson(JsonObject data, boolean cleanPrevious)
  {
    // A null object is refused before anything is cleared, so a failed parse never empties the
    // tree.
    if (data==null)
    {
      log.trace("GlobalConfig fromJson : JsonObject is null");
      return false;
    }

    // With cleanPrevious false, which Load always passes, the file is merged into the existing
    // tree instead of replacing it.
    if (cleanPrevious) rootItem.getChildren().clear();

    return fromJson_recursive(data, rootItem);
  }
  /**
   * JsonObject에 들어온 정보로 config update
   * @param  data json
   * @param  treeitem 갱신할 tree item
   * @return Parsed 결과 (성공 True 실패 False)
   */
  private synchronized boolean fromJson_recursive(JsonObject data, TreeItem<ConfigItem> treeitem)
  {
    // Returns false for a null object, a null tree node, or an object without "key". In that case
    // neither this node nor its children are touched.
    if (data==null)
    {
      log.trace("GlobalConfig fromJson_recursive : JsonObject is null");
      return false;
    }

    if (treeitem==null)
    {
      log.trace("GlobalConfig fromJson_recursive : treeitem is null");
      return false;
    }

    if (!data.has("key"))  
    {
      log.trace("GlobalConfig fromJson_recursive : key propery is not exist");
      return false;
    }
    // A tree node without an item was just created for an unseen child, so it takes every field
    // from the JSON regardless of timestamps.
    boolean bOverwrite = false;
    ConfigItem item = treeitem.getValue();
    if (item==null)
    {
      item = new ConfigItem(data.get("key").getAsString());
      treeitem.setValue(item);
      bOverwrite=true;
    }

    // The stamp must use yyyy-MM-dd HH:mm:ss, the format toJson_recursive writes.
    if (data.has("lastupdated"))
    {
      String dateString = data.get("lastupdated").getAsString();
      LocalDateTime lastUpdated = LocalDateTime.parse(dateString, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) ;
      // An existing item is overwritten only when the file's stamp is strictly later. Equal stamps
      // keep the in-memory fields, and the later stamp is adopted along with the fields.
      if (treeitem.getValue().lastUpdated.compareTo(lastUpdated)<0)  
      {
        bOverwrite=true;
        item.lastUpdated = lastUpdated;
      }
    }

    if (bOverwrite)
    {
      // Each field is copied only if present, so a path-node entry with just key and children
      // leaves value, default, type and description as they were.
      if (data.has("value")) item.value= data.get("value").getAsString();
      if (data.has("defvalue")) item.defvalue= data.get("defvalue").getAsString();
      if (data.has("type"))
      { 
        try {
          // A type name that matches no constant becomes typeUnknown. Every typed getter then
          // returns its fallback for this key until setDefaultValue or a setter assigns a type
          // again.
          item.type= ConfigItemType.valueOf(data.get("type").getAsString());
        } catch (Exception e) {
          item.type = ConfigItemType.typeUnknown;
          e.printStackTrace();
        }
      }
      if (data.has("description")) item.description=data.get("description").getAsString();
    }

    // children parsing
    if (data.has("children")) 
    {
      // Child entries that are not objects, lack a key, or have a blank key are skipped, and the
      // remaining ones are merged in array order.
      JsonArray array = data.get("children").getAsJsonArray();
      for (int n=0; n<array.size(); n++)
      {
        JsonObject childObjTemp=null;
        try {
          childObjTemp = array.get(n).getAsJsonObject();
        } catch (Exception e) {
          continue;
        }
        if (!childObjTemp.has("key")) continue;

        String key = childObjTemp.get("key").getAsString();
        // Children are matched ignoring case but, unlike KeyMatcher, without trimming. A stored "
        // a " and a file key "a" therefore end up as two separate children.
        if (key==null || key.isBlank()) continue;

        // lambda에서 사용할 data object
        JsonObject childObj = childObjTemp;

        // 기존 주어진 treeitem의 children중 key가 있으면 변경, 없다면 새 child를 추가
        treeitem.getChildren().stream()
                .filter(v -> v!=null && v.getValue()!=null && v.getValue().key.compareToIgnoreCase(key)==0)
                .findAny()
                .ifPresentOrElse(v -> 
                {
                  // An existing child with the same key is merged recursively, so the timestamp
                  // rule applies to each node separately.
                  fromJson_recursive(childObj, v);
                },
                () -> {
                  // The empty TreeItem is attached before the recursive call, and that call
                  // creates its ConfigItem from the JSON key.
                  TreeItem<ConfigItem> child = new TreeItem<>();
                  treeitem.getChildren().add(child);
                  fromJson_recursive(childObj, child);
                });
      }

      // Failures in child entries are not propagated. The result reflects only the checks made on
      // this node.
      return true;
    }

    return true;
  }
  /**
   * 들어온 parent값을 default 값으로 초기화
   * @param  parent config의 값
   * @return 초기화 결과
   */
  private boolean ResetToDefault(TreeItem<ConfigItem> parent)
  {
    // Copies each node's default into its value and stamps it now, including the root and path
    // nodes, recursing depth-first over all children.
    if (parent==null)
    {
      log.trace("GlobalConfig ResetToDefault : treeitem is null");
      return false;
    }

    // Nodes with no default end up holding the NOVALUE sentinel as their value. The getters read
    // that as "no value", and serialization then writes these nodes with all their fields.
    parent.getValue().value = parent.getValue().defvalue;
    parent.getValue().lastUpdated=LocalDateTime.now();

    // The fresh stamps make the reset values win the next merge in Save against older entries in
    // the file.
    for (TreeItem<ConfigItem> item: parent.getChildren())
    {
      ResetToDefault(item);
    }
    return true;
  }
  /**
   * @return 정보중 root TreeItem 객체
   */
  public TreeItem<ConfigItem> getRoot()
  {
    // This is the live root, so edits made through the TreeItem, for example by a tree view,
    // change this configuration directly.
    return rootItem;
  }
  /**
   * 설정값중 모두 기본값으로 변경
   */
  public boolean ResetToDefault()
  {
    // Resets the whole tree. The result stays in memory until Save is called.
    return ResetToDefault(rootItem);
  }
  /**
   * Json file save
   * @param  jsonfile 저장할 json file 디렉
   * @return 저장 결과
   */
  public boolean Save(String jsonfile)
  {
    // A null or blank path means the default config path, the same file the constructor loads.
    if (jsonfile ==null||jsonfile.isBlank()) {
      jsonfile =getDefaultConfigPath();
    }
    // 자신보다 최신 내용이 있을 수 도 있으니 기존 내용을 먼저 읽어온다
    Load(jsonfile);

    // After the merge, each leaf holds whichever side was stamped later, and the whole tree is
    // serialized.
    JsonObject json = toJson();

    Gson gson = JsonUtil.createGson();
    String strJson = gson.toJson(json);
    // create directory
    File fileJson = new File(jsonfile);
    // Missing parent directories are created before writing.
    if (!fileJson.getParentFile().exists()) fileJson.getParentFile().mkdirs();

    // The old file is deleted before writing. If the delete fails, the method returns false and
    // the file is left as it was.
    if (fileJson.exists()) {
      try {
        java.nio.file.Files.delete(Paths.get(fileJson.getPath()));
      } catch (IOException e) {
        log.trace("GlobalConfig.Save : " + e.getMessage());
        e.printStackTrace();
        return false;
      }
    }

    try {

      // Writes UTF-8 text, flushes the buffer, and calls sync on the descriptor before closing, so
      // the bytes reach the storage device before true is returned.
      FileOutputStream fos = new FileOutputStream(jsonfile);
      BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8));
      out.write(strJson);
      out.flush();
      fos.getFD().sync();
      out.close();
      return true;
    } catch (Exception e) {
      log.trace("Config.Save : " + e.getMessage());
      e.printStackTrace();
      return false;
    }
  }
  /**
   * json file load
   * @param  jsonfile 읽어올 config json file
   * @return json 파일에 대한 파싱 결과
   */
  public boolean Load(String jsonfile)
  {
    // Returns false for a null or blank path and logs at trace level, without touching the tree.
    if (jsonfile==null || jsonfile.isBlank())
    {
      log.trace("GlobalConfig.Load : path is null or empty.");
      return false;
    }

    JsonObject jsonobject = new JsonObject();
    try {
      // The whole file is read as UTF-8. A missing or unreadable file ends in the catch below and
      // returns false.
      String textJson = new String(Files.readAllBytes(Paths.get(jsonfile)), StandardCharsets.UTF_8);
      // A top-level JSON value that is not an object fails this cast and is handled by the same
      // catch, so the tree stays unchanged.
      jsonobject = (JsonObject) JsonParser.parseString(textJson);
    } catch (Exception e) {
      log.trace("GlobalConfig.Load : " + e.getMessage());
      e.printStackTrace();
      return false;
    }

    // 기존 내용은 유지한 채 읽은 내용을 병합
    return fromJson(jsonobject, false);
  }
// !!!!!! string !!!!!!!!
  /**
   * 설정값 등록 (기본값 없음)
   * @param key 설정값 key
   * @param value 설정값 정보
   * @return 설정값 등록 성공 여부
   */
  public boolean setString(String key, String value)
  {
    // The NOVALUE default and the empty description leave an existing key's default and
    // description unchanged, as setValue's rules define.
    return setValue(key, value, typeString, NOVALUE, "");
  }
  /**
   * 설정값 등록 
   * @param key : 설정값 key
   * @param value : 설정값 값
   * @param defvalue : 설정값 기본값
   * @return 설정값 등록 성공 여부
   */
  public boolean setString(String key, String value, String defvalue)
  {
    // A blank default keeps the registered one, the same as the two-argument form.
    return setValue(key, value, typeString, defvalue, "");
  }
  /**
   * 설정값 등록 
   * @param key : 설정값 key
   * @param value : 설정값 값
   * @param defvalue : 설정값 기본값
   * @param description : 설정값 설명
   * @return 설정값 등록 성공 여부
   */
  public boolean setString(String key, String value, String defvalue, String description)
  {
    return setValue(key, value, typeString, defvalue, description);
  }
  /**
   *  설정값을 반환. 설정값이 없을 경우 기본값 반환
   * @param key : 설정값 key
   * @param defvalue : 설정값이 없을 때 반환할 값
   * @return 설정값
   */
  public String getString(String key, String defvalue)
  {
    // Uses the raw value without default substitution. The fallback is returned for a missing key
    // or a sentinel.
    String value=getValue(key);
    if (value==null || value.equals(NOVALUE) || value.equals(NOTFOUND)) return defvalue;

    // A key stored under another type, such as a boolean, also yields the fallback instead of its
    // text.
    if (getType(key)!=typeString) return defvalue;

    // A blank stored value counts as unset here, unlike in getString(key), which returns it.
    if (value.isBlank()) return defvalue;

    return value;
  }
  /**
   *  설정값을 반환.
   * @param key : 설정값 key
   * @return 설정값
   */
  public String getString(String key)
  {
    // The type is checked first, so an unknown key (typeUnknown) or a key of another type returns
    // null.
    if (getType(key)!=typeString) return null;

    // A NOVALUE value falls back to the stored default. Only the sentinels give null, so an empty
    // value comes back as an empty string.
    String value=getValueOrDefault(key);
    if (value.equals(NOVALUE) || value.equals(NOTFOUND)) return null;

    return value;
  }
  /**
   * 설정값 중 기본값을 출력
   * @param key : 설정값 key
   * @return 설정값 중 기본값을 출력
   */
  public String getStringDefault(String key)
  {
    // Returns the registered default text, or null for an unknown key, a non-string key, or a key
    // without a default.
    if (getType(key)!=typeString) return null;

    String value=getDefault(key);
    if (value.equals(NOVALUE) || value.equals(NOTFOUND)) return null;

    return value;
  }
  /**
   * key 하위 node들의 key와 value를 map으로 반환
   * @param key 설정값 key
   * @return 하위 node의 key, value map. key가 없으면 빈 map
   */
  public Map<String, String> getStringMap(String key)
  {
    // Resolves the path the same way get does, then maps each direct child's key to its raw value.
    // Grandchildren are ignored and no default is substituted.
    Map<String, String> result = new HashMap<>();

    String[] keys = parseKey(key);
    // A null or blank key gives an empty map. An unknown path does as well, through the early
    // return inside the loop.
    if (keys==null) return result;

    TreeItem<ConfigItem> parent = rootItem;
    for (String pathKey : keys)
    {
      FilteredList<TreeItem<ConfigItem>> found = parent.getChildren().filtered(new KeyMatcher(pathKey));
      if (found==null || found.size()==0)     // key not found
      {
        return result;
      }
      parent = found.get(0);
    }

    if (parent==null) return result;

    // not null, not need to check type

    ObservableList<TreeItem<ConfigItem>> children = parent.getChildren();
    for (TreeItem<ConfigItem> child : children)
    {
      ConfigItem ci = child.getValue();
      // Children with an empty key are skipped. If two children share a key, the later one
      // replaces the earlier one in the HashMap.
      if (ci!=null && ci.isValid()) result.put(ci.key, ci.value); 
    }

    return result;
  }

// !!!!!! boolean !!!!!!!!
  /**
   * 설정값 등록 (기본값 없음)
   * @param key 설정값 key
   * @param value 설정값 정보
   * @return 설정값 등록 성공 여부
   */
  public boolean setBoolean(String key, boolean value)
  {
    // Booleans are stored as the upper-case text TRUE or FALSE.
    return setValue(key, value ? "TRUE": "FALSE", typeBoolean, NOVALUE, "");
  }
  /**
   * 설정값 등록
   * @param key 설정값 key
   * @param value 설정값 정보
   * @param defValue 설정값 기본값
   * @return 설정값 등록 성공 여부
   */
  public boolean setBoolean(String key, boolean value, boolean defValue)
  {
    return setValue(key, value ? "TRUE": "FALSE", typeBoolean, defValue ? "TRUE": "FALSE", "");
  }
  /**
   * 설정값 등록
   * @param key 설정값 key
   * @param value 설정값 정보
   * @param defValue 설정값 기본값
   * @param description 설정값 description
   * @return 설정값 등록 성공 여부
   */
  public boolean setBoolean(String key, boolean value, boolean defValue, String description)
  {
    return setValue(key, value ? "TRUE": "FALSE", typeBoolean, defValue ? "TRUE": "FALSE", description);
  }
  /**
   * 설정값 가져오기
   * @param key 설정값 key
   * @param defValue 설정값 기본값
   * @return 설정값 
   */
  public boolean getBoolean(String key, boolean defValue)
  {
    // A missing key or a sentinel value gives the fallback. A key of another type gives the
    // fallback too, through the next check.
    String value=getValue(key);
    if (value.equals(NOVALUE) || value.equals(NOTFOUND)) return defValue;

    if (getType(key)!=typeBoolean) return defValue;

    // Any stored text other than "true" in some letter case reads as false, not as the fallback,
    // so "yes" gives false.
    return value.compareToIgnoreCase("TRUE")==0;
  }

// !!!!!! int !!!!!!!!
  /**
   * 설정값 등록 (기본값 없음)
   * @param key 설정값 key
   * @param value 설정값 정보
   * @return 설정값 등록 성공 여부
   */
  public boolean setInt(String key, int value)
  {
    // Stored as the decimal text from Integer.toString, so -5 becomes "-5".
    return setValue(key, Integer.toString(value), typeInt, NOVALUE, "");
  }
  /**
   * 설정값 등록
   * @param key 설정값 key
   * @param value 설정값 정보
   * @param defValue 설정값 기본값
   * @return 설정값 등록 성공 여부
   */
  public boolean setInt(String key, int value, int defValue)
  {
    return setValue(key, Integer.toString(value), typeInt, Integer.toString(defValue), "");
  }
  /**
   * 설정값 등록
   * @param key 설정값 key
   * @param value 설정값 정보
   * @param defValue 설정값 기본값
   * @param description 설정값 description
   * @return 설정값 등록 성공 여부
   */
  public boolean setInt(String key, int value, int defValue, String description)
  {
    return setValue(key, Integer.toString(value), typeInt, Integer.toString(defValue), description);
  }
  /**
   * 설정값 가져오기
   * @param  key 설정값 key
   * @param  defValue 설정값 기본값
   * @return 설정값 
   */
  public int getInt(String key, int defValue)
  {
    String value=getValue(key);
    if (value.equals(NOVALUE) || value.equals(NOTFOUND)) return defValue;

    if (getType(key)!=typeInt) return defValue;

    try {
      // Text that is not a plain int, such as "12.5" or a number beyond the int range, makes
      // parseInt throw, and the fallback is returned.
      return Integer.parseInt(value);
    } catch (Exception e) {
      return defValue;
    }
  }

// !!!!!! double !!!!!!!!
  /**
   * 설정값 등록 (기본값 없음)
   * @param key 설정값 key
   * @param value 설정값 정보
   * @return 설정값 등록 성공 여부
   */
  public boolean setDouble(String key, double value)
  {
    // Stored as the text from Double.toString, so 0.85 becomes "0.85" and 50 becomes "50.0".
    return setValue(key, Double.toString(value), typeDouble, NOVALUE, "");
  }
  /**
   * 설정값 등록
   * @param key 설정값 key
   * @param value 설정값 정보
   * @param defValue 설정값 기본값
   * @return 설정값 등록 성공 여부
   */
  public boolean setDouble(String key, double value, double defValue)
  {
    return setValue(key, Double.toString(value), typeDouble, Double.toString(defValue), "");
  }
  /**
   * 설정값 등록
   * @param key 설정값 key
   * @param value 설정값 정보
   * @param defValue 설정값 기본값
   * @param description 설정값 description
   * @return 설정값 등록 성공 여부
   */
  public boolean setDouble(String key, double value, double defValue, String description)
  {
    return setValue(key, Double.toString(value), typeDouble, Double.toString(defValue), description);
  }
  /**
   * 설정값 가져오기
   * @param  key 설정값 key
   * @param defValue 설정값 기본값
   * @return 설정값 
   */
  public double getDouble(String key, double defValue)
  {
    String value=getValue(key);
    if (value.equals(NOVALUE) || value.equals(NOTFOUND)) return defValue;

    if (getType(key)!=typeDouble) return defValue;

    try {
      // Conversion goes through EtcUtil.safeCastDbl, and any exception it throws yields the
      // fallback.
      return EtcUtil.safeCastDbl(value);
    } catch (Exception e) {
      return defValue;
    }
  }
// !!!!!! Font !!!!!!!!
  /**
   * Font 객체를 설정값 문자열로 변환 
   * @param value font object
   * @return "family,name,style,size" format string
   */
  private String font2str(Font value)
  {
    // A null font becomes an empty string. setValue stores that as the value, and as a default it
    // is blank, so the existing default is kept.
    if (value==null) return "";

    StringJoiner sj = new StringJoiner(",");
    sj.add(value.getFamily());  // family
    sj.add(value.getName()); // name
    sj.add(value.getStyle()); // style

    // The size is written as a double, so a size of 11 becomes "11.0". str2font splits on commas
    // and needs exactly four fields, so a family or name containing a comma cannot be read back.
    sj.add(Double.toString(value.getSize())); // size

    return sj.toString();
  }
  // "family,name,style,size"
  /**
   * 설정값 문자열을 javafx.scene.text.Font 객체로 변환 
   * @param value font 설정값 문자열
   * @return Font 객체. 실패시 기본 font
   */
  private Font str2font(String value)
  {
    // Any unreadable input returns Font.getDefault() instead of null, so getFont and
    // getFontDefault never hand a null to callers.
    if (value==null || value.isBlank()) 
    {
      log.trace("str2font failed. {}", value);
      return Font.getDefault();
    }

    String[] fontitems = value.split(",");
    if (fontitems.length!=4)
    {
      log.trace("str2font failed. {}", value);
      return Font.getDefault();
    }

    try {
      // Weight and posture are both looked up from the third field, the style text. The family
      // comes from the first field and the size from the fourth.
      FontWeight weight = FontWeight.findByName(fontitems[2]);
      FontPosture posture = FontPosture.findByName(fontitems[2]);
      return Font.font(fontitems[0], weight, posture, EtcUtil.safeCastDbl(fontitems[3]));
    } catch (Exception e) {
      log.trace("str2font failed. {}", value, e);
      return Font.getDefault();
    }
  }
  /**
   * 설정값 등록 
   * @param key 설정값 key
   * @param value 설정값 정보
   * @return 설정값 등록 성공 여부
   */
  public boolean setFont(String key, Font value)
  {
    return setValue(key, font2str(value), typeFont, NOVALUE, "");
  }
  /**
   * 설정값 등록 
   * @param key 설정값 key
   * @param value 설정값 정보
   * @param defValue 설정값 기본값
   * @return 설정값 등록 성공 여부
   */
  public boolean setFont(String key, Font value, Font defValue)
  {
    return setValue(key, font2str(value), typeFont, font2str(defValue), "");
  }
  /**
   * 설정값 등록 
   * @param key 설정값 key
   * @param value 설정값 정보
   * @param defValue 설정값 기본값
   * @param description 설정값 description
   * @return 설정값 등록 성공 여부
   */
  public boolean setFont(String key, Font value, Font defValue, String description)
  {
    return setValue(key, font2str(value), typeFont, font2str(defValue), description);
  }
  /**
   * 설정값 가져오기
   * @param  key 설정값 key
   * @return 설정값 
   */
  public Font getFont(String key)
  {
    // A missing key, a sentinel value, a non-font type, or text str2font cannot read all give
    // Font.getDefault().
    String value=getValue(key);
    if (value.equals(NOVALUE) || value.equals(NOTFOUND)) return Font.getDefault();

    if (getType(key)!=typeFont) return Font.getDefault();

    return str2font(value);
  }
  /**
   * 설정값 의 기본값 가져오기
   * @param  key 설정값 key
   * @return 설정값의 기본값 
   */
  public Font getFontDefault(String key)
  {
    // Same checks as getFont, but applied to the registered default instead of the current value.
    String value=getDefault(key);
    if (value.equals(NOVALUE) || value.equals(NOTFOUND)) return Font.getDefault();

    if (getType(key)!=typeFont) return Font.getDefault();

    return str2font(value);
  }

// !!!!!! Color !!!!!!!!
  /**
   * 색상 객체를 설정값의 형태로 변환 
   * @param value Color color객체
   * @return "red,green,blue,alpha" format string
   */
  private String color2str(Color value)
  {
    // Components are written as doubles in the range 0 to 1, with opacity last.
    if (value==null) return "";

    StringJoiner sj = new StringJoiner(",");
    sj.add(Double.toString(value.getRed()));
    sj.add(Double.toString(value.getGreen()));
    sj.add(Double.toString(value.getBlue()));
    sj.add(Double.toString(value.getOpacity()));

    return sj.toString();
  }
  /**
   * color value를 javafx.scene.paint.Color 객체로 변환 
   * @param value color value
   * @return color 객체. 실패시 null
   */
  private Color str2color(String value)
  {
    if (value==null || value.isBlank()) 
    {
      log.trace("str2color failed. {}", value);
      return null;
    }

    // Exactly four comma-separated numbers are required, and anything else yields null.
    String[] coloritems = value.split(",");
    if (coloritems.length!=4)
    {
      log.trace("str2color failed. {}", value);
      return null;
    }

    try {
      // JavaFX's Color constructor rejects components outside 0 to 1, so "255,255,255,1" throws
      // and null is returned. Callers then use their fallback.
      return new Color(EtcUtil.safeCastDbl(coloritems[0]), EtcUtil.safeCastDbl(coloritems[1]), EtcUtil.safeCastDbl(coloritems[2]), EtcUtil.safeCastDbl(coloritems[3]));
    } catch (Exception e) {
      log.trace("str2color failed. {}", value, e);
      return null;
    }
  }
  /**
   * 설정값 등록
   * @param key 설정값 key
   * @param value 설정값 정보
   * @return 설정값 등록 성공 여부
   */
  public boolean setColor(String key, Color value)
  {
    return setValue(key, color2str(value), typeColor, NOVALUE, "");
  }
  /**
   * 설정값 등록
   * @param key 설정값 key
   * @param value 설정값 정보
   * @param defValue 설정값 기본값
   * @return 설정값 등록 성공 여부
   */
  public boolean setColor(String key, Color value, Color defValue)
  {
    return setValue(key, color2str(value), typeColor, color2str(defValue), "");
  }
  /**
   * 설정값 등록 
   * @param key 설정값 key
   * @param value 설정값 정보
   * @param defValue 설정값 기본값
   * @param description 설정값 description
   * @return 설정값 등록 성공 여부
   */
  public boolean setColor(String key, Color value, Color defValue, String description)
  {
    return setValue(key, color2str(value), typeColor, color2str(defValue), description);
  }
  /**
   * 설정값 가져오기
   * @param  key 설정값 key
   * @param  defValue 설정값 기본값
   * @return 설정값 
   */
  public Color getColor(String key, Color defValue)
  {
    // A missing key, a sentinel, a non-color type, or unreadable text all give defValue. That
    // includes a null from str2color.
    String value=getValue(key);
    if (value.equals(NOVALUE) || value.equals(NOTFOUND)) return defValue;

    if (getType(key)!=typeColor) return defValue;

    try {
      Color col = str2color(value);
      if (col==null) return defValue;
      return col;
    } catch (Exception e) {
      return defValue;
    }
  }
  /**
   * 설정값의 기본값 반환
   * @param key 설정값 key
   * @param defValue 설정값 기본값
   * @return 설정값의 기본값 
   */
  public Color getColorDefault(String key, Color defValue)
  {
    // Same checks as getColor, but applied to the registered default instead of the current value.
    String value=getDefault(key);
    if (value.equals(NOVALUE) || value.equals(NOTFOUND)) return defValue;

    if (getType(key)!=typeColor) return defValue;

    try {
      Color col = str2color(value);
      if (col==null) return defValue;
      return col;
    } catch (Exception e) {
      return defValue;
    }
  }

  // 18. url 주소 check
  public String convertUrl(String input)
  {
    // Null becomes an empty string. Input shorter than five characters is returned unchanged,
    // without any scheme or port being added.
    if (input==null) return "";

    if (input.length()<5) return input;

    // The first five characters are taken before any stripping, so only input that starts with
    // "https" in any case keeps https. Any other scheme, such as ftp, is replaced with http.
    String strUrlLeft5 = input.substring(0,5).toLowerCase();
    // Input starting with a double quote only has all quotes removed. No scheme or port is added
    // in that case.
    if (input.startsWith("\""))
    {
      return input.replaceAll("\"", "");
    }

    if (input.endsWith("/")) input = input.substring(0, input.length()-1);

    if ( input.contains("//")) input = input.substring(input.indexOf("//")+2);

    String urlChk = input.replaceAll("[^0-9.]","");  // 숫자(0~9), '.' 이 아닌 문자들 모두 제거
    if (!input.contains(":") && !urlChk.contains("..")) // port 번호가 입력되어 있지 않고, 남은 문자열에 '..'이 없으면 ip주소로 보고 default port를 붙여줌
    {
      input = input+":7393";
    }

    // Whatever scheme was stripped above, the result carries exactly one scheme prefix, https or
    // http.
    if (strUrlLeft5.equals("https")) {
      input = "https://"+input;
    }
    else {
      input = "http://"+input;
    }

    log.trace("strUrlMain: " + input);
    return input;
  }

  public Rectangle2D getCapturePidRc() {
    // The fallbacks match the defaults registered in initDefault, so a missing key gives the
    // full-size 1920x1080 area at the origin.
    int x = getInt("mView/ocr/capture/pid/x", 0);
    int y = getInt("mView/ocr/capture/pid/y", 0);
    int width = getInt("mView/ocr/capture/pid/w", 1920);
    int height = getInt("mView/ocr/capture/pid/h", 1080);

    log.trace("get PID OCR area : x{},y{} ~ w{},h{}", x, y, width, height);
    return new Rectangle2D(x, y, width, height);
  }
  public void setCapturePidRc(Rectangle2D rc) {
    // Rectangles with zero or negative width or height are ignored entirely.
    if (rc.getWidth() <= 0 || rc.getHeight() <= 0) return;

    // The int casts truncate toward zero, so 10.7 stores 10 and -0.5 stores 0. The values stay in
    // memory until Save is called.
    setInt("mView/ocr/capture/pid/x", (int)rc.getMinX());
    setInt("mView/ocr/capture/pid/y", (int)rc.getMinY());
    setInt("mView/ocr/capture/pid/w", (int)rc.getWidth());
    setInt("mView/ocr/capture/pid/h", (int)rc.getHeight());

    log.trace("set PID OCR area : x{},y{} ~ w{},h{}", (int)rc.getMinX(), (int)rc.getMinY(), (int)rc.getWidth(), (int)rc.getHeight());
  }

  // 19-1. Params ([DIR|FILE|DICOMDIR];... format)
  public boolean isLastOpenDataDir()
  {
    // The stored value must begin with its type token and a semicolon, compared ignoring case, so
    // "dir;..." counts as a directory.
    String lastOpenData = getString("mView/lastloaded");
    if (!lastOpenData.isBlank() && lastOpenData.toUpperCase().startsWith("DIR;")) return true;

    return false;
  }
  public boolean isLastOpenDataFiles()
  {
    // Same test as isLastOpenDataDir, with the FILE; token.
    String lastOpenData = getString("mView/lastloaded");
    if (!lastOpenData.isBlank() && lastOpenData.toUpperCase().startsWith("FILE;")) return true;

    return false;
  }
  public boolean isLastOpenDataDICOMDir()
  {
    // Same test as isLastOpenDataDir, with the DICOMDIR; token.
    String lastOpenData = getString("mView/lastloaded");
    if (!lastOpenData.isBlank() && lastOpenData.toUpperCase().startsWith("DICOMDIR;")) return true;

    return false;
  }

  // 20. study date froms
  public boolean updateStudyDate(LocalDate from, LocalDate to, String duration, boolean bChangeDuration)
  {
    // Compares the request against the current fromto setting. When it differs, writes the new
    // setting and saves the file at once; returns whether anything was stored.
    boolean bchange=false;
    String studyduration=getStudyDateComboString();

    Pair<LocalDate, LocalDate> studydates = getStudyDate();
    log.trace("updateStudyDate - {} -> {}, {}", from, to, studyduration);

    // In duration mode only the duration text matters. It is compared with the current label
    // ignoring case, and from and to are disregarded.
    if (bChangeDuration)
    {
      // A different label is stored as-is into fromto, and then saved. An equal label falls
      // through and returns false with nothing written.
      if (duration.compareToIgnoreCase(studyduration)!=0)
      {
        studyduration = duration;
        from=null;
        to=null;

        setString("mView/search/fromto", studyduration);
        Save(null);

        return true;
      }
    }
    else
    {
      // In date mode each side counts as changed when exactly one of the two is null or the dates
      // differ. If the stored label is "1 Week" and from and to equal the range it currently
      // expands to, nothing changes.
      if (from!=null || studydates.getK()!=null)
      {
        if (from==null || studydates.getK()==null)
        {
          studydates.setK(from);

          studyduration="All";
          duration="All";

          bchange=true;
        }
        else if (from.compareTo(studydates.getK())!=0)
        {
          studydates.setK(from);

          studyduration="All";
          duration="All";

          bchange=true;
        }
      }

      // The end date is checked independently of the start, so a change on either side is enough
      // to store the pair.
      if (to!=null || studydates.getV()!=null)
      {
        if (to==null || studydates.getV()==null)
        {
          studydates.setV(to);

          studyduration="All";
          duration="All";

          bchange=true;
        }
        else if (to.compareTo(studydates.getV())!=0)
        {
          studydates.setV(to);

          studyduration="All";
          duration="All";

          bchange=true;
        }
      }
    }

    log.trace("updateStudyDate  Changed {}  {} - {}", bchange, studydates.getK(), studydates.getV());

    // Only a real change writes the setting and calls Save, which also re-reads and merges the
    // file on disk.
    if (bchange)
    {
      String strFrom="";
      String strTo="";
      if (from!=null) strFrom = from.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
      if (to!=null) strTo = to.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));

      log.trace("setStudyDate from {} - {}", strFrom, strTo);
      // A null side is written as empty text, so a start without an end is stored as
      // "yyyy-MM-dd~", which getStudyDate reads back with a null end.
      setString("mView/search/fromto", strFrom+"~"+strTo);
      Save(null);

      return true;
    }
    else
    {
      return false;
    }
  }

  public String getStudyDateComboString()
  {
        // A stored label that matches one of the fixed durations ignoring case is returned in its
        // canonical spelling.
        String strValue = getString("mView/search/fromto");
        if (strValue.isBlank() || strValue.compareTo(NOTFOUND)==0 || strValue.compareTo(NOVALUE)==0) return "All";  // value가 없다면 All로 생각

        if (strValue.compareToIgnoreCase("Today")==0) return "Today";
        if (strValue.compareToIgnoreCase("1 Week")==0) return "1 Week";
        if (strValue.compareToIgnoreCase("2 Week")==0) return "2 Week";
        if (strValue.compareToIgnoreCase("1 Month")==0) return "1 Month";
        if (strValue.compareToIgnoreCase("3 Month")==0) return "3 Month";
        if (strValue.compareToIgnoreCase("6 Month")==0) return "6 Month";
        if (strValue.compareToIgnoreCase("1 Year")==0) return "1 Year";
        if (strValue.compareToIgnoreCase("2 Year")==0) return "2 Year";
        if (strValue.compareToIgnoreCase("3 Year")==0) return "3 Year";

        // A stored date range or any other text reports "All".
        return "All";
  }

  public Pair<LocalDate, LocalDate> getStudyDate()
  {
        // Returns (null, null) when the setting is blank. Otherwise the setting holds either a
        // duration label or a from~to date range.
        LocalDate from=null;
        LocalDate to=null;

        String strValue = getString("mView/search/fromto");
        if (strValue.isBlank() || strValue.compareTo(NOTFOUND)==0 || strValue.compareTo(NOVALUE)==0) return new Pair<>(from, to);  // value가 없다면 All로 생각

        // The -1 limit keeps empty sides, so "~" gives two empty strings, and both parse to null
        // below.
        String[] strValues = strValue.split("~", -1);
        if (strValues.length!=2)  // "from ~ to" 형식이 아니면 기간 문자열(Today, 1 Week 등)로 처리
        {
          // A duration label resolves against the current date. The start is the current time
          // moved back by the period through Calendar, and the end is today.
          Calendar calsd=Calendar.getInstance();
          LocalDate ldtsd = LocalDate.now();

          if (strValue.compareToIgnoreCase("Today")==0)
          {
            return new Pair<>(ldtsd, ldtsd);
          }
          else if (strValue.compareToIgnoreCase("1 Week")==0)
          {
            calsd.add(Calendar.DAY_OF_MONTH, -7);
            return new Pair<>(EtcUtil.date2localdate(calsd.getTime()), ldtsd);
          }
          else if (strValue.compareToIgnoreCase("2 Week")==0)
          {
            calsd.add(Calendar.DAY_OF_MONTH, -14);
            return new Pair<>(EtcUtil.date2localdate(calsd.getTime()), ldtsd);
          }
          else if (strValue.compareToIgnoreCase("1 Month")==0)
          {
            calsd.add(Calendar.MONTH, -1);
            return new Pair<>(EtcUtil.date2localdate(calsd.getTime()), ldtsd);
          }
          else if (strValue.compareToIgnoreCase("3 Month")==0)
          {
            calsd.add(Calendar.MONTH, -3);
            return new Pair<>(EtcUtil.date2localdate(calsd.getTime()), ldtsd);
          }
          else if (strValue.compareToIgnoreCase("6 Month")==0)
          {
            calsd.add(Calendar.MONTH, -6);
            return new Pair<>(EtcUtil.date2localdate(calsd.getTime()), ldtsd);
          }
          else if (strValue.compareToIgnoreCase("1 Year")==0)
          {
            calsd.add(Calendar.YEAR, -1);
            return new Pair<>(EtcUtil.date2localdate(calsd.getTime()), ldtsd);
          }
          else if (strValue.compareToIgnoreCase("2 Year")==0)
          {
            calsd.add(Calendar.YEAR, -2);
            return new Pair<>(EtcUtil.date2localdate(calsd.getTime()), ldtsd);
          }
          else if (strValue.compareToIgnoreCase("3 Year")==0)
          {
            calsd.add(Calendar.YEAR, -3);
            return new Pair<>(EtcUtil.date2localdate(calsd.getTime()), ldtsd);
          }

          // An unrecognized label gives (null, null), the same as blank text.
          return new Pair<>(from, to);
        }

        try {
            // Each side is parsed independently, so an unparsable start does not prevent the end
            // date from being read.
            from = LocalDate.parse(strValues[0], DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        } catch (Exception e) {
          from=null;
        }
        try {
          to = LocalDate.parse(strValues[1], DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        } catch (Exception e) {
          to=null;
        }
        log.trace("getStudyDate {} - {}", from, to);

        return new Pair<>(from, to);
  }
  /**
   * jar의 manifest로부터 version 정보를 읽어옴. 실패하면 properties 파일에서 읽어옴
   */
  protected void readVersionInfo()
  {
    // Only a class loaded from a jar: URL leads to the manifest. A class in a plain directory goes
    // straight to the properties file.
    log.trace("readVersionInfo");
    Class<Config> clazz = Config.class;
    String className = clazz.getSimpleName() + ".class";
    String classPath = clazz.getResource(className).toString();
    if (!classPath.startsWith("jar")) {
      // Class not from JAR
      readVersionInfo_properties();
      return;
    }
    // The jar URL is cut after its '!' separator and the manifest entry is appended.
    // "jar:file:/app/x.jar!/elbelor/cmn/Config.class" becomes
    // "jar:file:/app/x.jar!/META-INF/MANIFEST.MF".
    String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";
    try {
      Manifest manifest = new Manifest(new URL(manifestPath).openStream());
      Attributes attr = manifest.getMainAttributes();
      // String.format renders a missing attribute as the text "null". A manifest without these
      // entries therefore yields the version "null.null.null.null" rather than the properties
      // fallback.
      version = String.format("%s.%s.%s.%s", attr.getValue("version_major1"), attr.getValue("version_major2"), attr.getValue("version_minor1"), attr.getValue("version_minor2"));
      version_patch = attr.getValue("version_patch");
      builddate = attr.getValue("build_date");
      version_description = attr.getValue("version_description");
      log.info("read version from manifest");
      log.info("Version : {}", version);
      log.info("Patch : {}", version_patch);
      log.info("Build date : {}", builddate);
    } catch (Exception e) {
      log.trace("readVersionInfo : read Manifest failed", e);
      // Any failure opening or reading the manifest falls back to the properties file.
      readVersionInfo_properties();
    }
  }
  /**
   * properties 파일로부터 version 정보를 읽어옴
   * @return 읽기 성공 여부
   */
  protected boolean readVersionInfo_properties()
  {
    // The working directory is tried first, then a relative build-output path.
    String pathProperties = "version_info.properties";
    if (!EtcUtil.isFileExist(pathProperties))
    {
      pathProperties="../mview_build/Release/version_info.properties";
    }
    if (!EtcUtil.isFileExist(pathProperties))
    {
      version = "0.0.0.0";
      builddate = "unknown";
      version_description = "";

      return  false;
    }

    try (InputStream input = new FileInputStream(pathProperties)) {
      Properties prop = new Properties();
      prop.load(input);

      version = String.format("%s.%s.%s.%s",
                              prop.getProperty("version.major1"),
                              prop.getProperty("version.major2"),
                              prop.getProperty("version.minor1"),
                              prop.getProperty("version.minor2"));
      version_patch = prop.getProperty("version.patch");
      builddate = prop.getProperty("build.date");
      version_description = prop.getProperty("version.description");

      log.info("java version : "+System.getProperty("java.version"));
      log.info("read version from properties");
      log.info("Version : {}", version);
      log.info("Patch : {}", version_patch);
      log.info("Build date : {}", builddate);
      log.info("Description : {}", version_description);
    } catch (IOException e){
      log.trace("readVersionInfo failed", e);
      e.printStackTrace();
      version = "0.0.0.0";
      builddate = "unknown";
      version_description = "";

      return false;
    }

    return true;
  }
  /**
   * 설치 date를 읽음. 이 정보는 .hcs 파일에서 Installation Date and Time=yyyy-MM-dd HH:mm:ss 형식의 값
   */
  protected void readInstallDate()
  {
    // The plugin check matches getDefaultConfigPath: a working directory under a "plugin" folder
    // moves up to that folder's parent.
    Path currentPath=Paths.get(System.getProperty("user.dir"));
    Path parentPath = currentPath.getParent();
    if (parentPath!=null)
    {
      if (parentPath.endsWith("plugin") && parentPath.getParent()!=null)
      {
        currentPath=parentPath.getParent();
      }
    }

    // Unlike getDefaultConfigPath, the parent is taken again from the possibly moved path before
    // checking for the bundle folder.
    parentPath = currentPath.getParent();
    if (parentPath!=null)
    {
      if (parentPath.endsWith("mview_with_plugins_jdk17"))
      {
        // In the bundle layout the install file is read from the release output folder under the
        // bundle folder.
        currentPath = Paths.get(parentPath.toString(), "mview_build\\\\Release");
      }
    }

    // The install file is mview.hcs in the resolved folder, and the path is joined with a
    // backslash.
    String strHCSpath = currentPath.toAbsolutePath().toString()+"\\mview.hcs";

    try (BufferedReader br = new BufferedReader(new FileReader(strHCSpath)))
    {
      String line;
      while ((line = br.readLine()) != null)
      {
        // Only lines that start with the installation prefix are considered. When several of them
        // parse, the last one wins.
        if (!line.startsWith("Installation Date and Time=")) continue;

        // Splitting on '=' must give exactly two parts, so a line whose value contains another '='
        // is skipped.
        String[] substr = line.split("=");
        if (substr==null || substr.length!=2) continue;

        String strDate = substr[1];
        try
        {
          // A date that fails to parse is ignored, and the previous install date is kept.
          installdate = LocalDateTime.parse(strDate, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        } catch(Exception e) { }
      }
    } catch (Exception e) {
      log.trace("read HCS file failed. file = {}", strHCSpath, e);
      // If the file cannot be opened or read, the install date becomes the current time, which
      // also restarts the 730-day validity window.
      installdate = LocalDateTime.now();
    }
  }
}
