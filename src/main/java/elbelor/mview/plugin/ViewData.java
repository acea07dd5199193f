/*
 * Holds three values set once by the constructor and exposed only through getters, so an instance
 * never changes after it is created.
 */
package elbelor.mview.plugin;

public class ViewData {

	private String stdinstuid;

	public String getStdinstuid() {
		return stdinstuid;
	}

	private String wkl;

	public String getWkl() {
		return wkl;
	}

	private int ubn = 0;

	public int getUbn() {
		return ubn;
	}

	public ViewData(String stdinstuid, String wkl, int ubn) {
		this.stdinstuid = stdinstuid;
		this.wkl = wkl;
		this.ubn = ubn;
	}

}
