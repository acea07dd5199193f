/*
 * Holds descriptive and launch details for one plugin entry as a plain mutable bean. Every field
 * is private, with a public getter and setter, and no method validates, derives or combines
 * values. The two boolean flags start true, so an entry built with either constructor counts as
 * valid and enabled until a setter clears them. All other fields start null, or zero for the
 * group, until a caller sets them.
 */
package elbelor.mview.plugin;

public class PluginModel {

	private String pnm;
	public String getPnm() {
		return pnm;
	}

	private String dir;
	public String getDir() {
		return dir;
	}

	private String fnm;
	public String getFnm() {
		return fnm;
	}

	private String ttl;
	public String getTtl() {
		return ttl;
	}

	private String modality;
	public String getModality() {
		return modality;
	}

	private String bodypart;
	public String getBodyPart() {
		return bodypart;
	}

	private String icon1;
	public String getIcon1() {
		return icon1;
	}

	private String icon2;
	public String getIcon2() {
		return icon2;
	}

	/**
	 * Reached through getGroup and setGroup, not through accessors named after the field.
	 */
	private int grp;
	public int getGroup() {
		return grp;
	}

	private String uid;
	public String getUid() {
		return uid;
	}

	private String dsc;
	public String getDsc() {
		return dsc;
	}

	private String ver;
	public String getVer() {
		return ver;
	}

	private String date;
	public String getDate() {
		return date;
	}

	private String production;
	public String getProduction() {
		return production;
	}

	private String publisher;
	public String getPublisher() {
		return publisher;
	}

	/**
	 * Both URL fields are kept as raw strings; nothing here checks their format or whether they
	 * are empty.
	 */
	private String info_url;
	public String getInfoUrl() {
		return info_url;
	}

	private String run_url;
	public String getRunUrl() {
		return run_url;
	}

	/**
	 * Starts true, so an entry stays valid unless setValid(false) is called on it.
	 */
	private boolean valid=true;
	public boolean isValid() {
		return valid;
	}

	/**
	 * Starts true as well; this flag and valid are independent, so an entry can be valid but
	 * disabled, or the reverse.
	 */
	private boolean enable=true;
	public boolean isEnable() {
		return enable;
	}

	public void setPnm(String pnm) {
		this.pnm = pnm;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public void setFnm(String fnm) {
		this.fnm = fnm;
	}

	public void setTtl(String ttl) {
		this.ttl = ttl;
	}

	public void setModality(String modality) {
		this.modality = modality;
	}

	public void setBodyPart(String bodypart) {
		this.bodypart = bodypart;
	}

	public void setIcon1(String icon1) {
		this.icon1 = icon1;
	}

	public void setIcon2(String icon2) {
		this.icon2 = icon2;
	}

	public void setGroup(int group) {
		this.grp = group;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setDsc(String dsc) {
		this.dsc = dsc;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setProduction(String production) {
		this.production = production;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public void setInfoUrl(String info_url) {
		this.info_url = info_url;
	}

	public void setRunUrl(String run_url) {
		this.run_url = run_url;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	
	/**
	 * Leaves every string null and the group at zero; callers fill in the fields through the
	 * setters.
	 */
	public PluginModel() {
	}
	
	/**
	 * Sets only pnm and fnm; every other field keeps its default, including both flags at true.
	 */
	public PluginModel(String pnm, String fnm) {
		this.pnm = pnm;
		this.fnm = fnm;
	}

}
