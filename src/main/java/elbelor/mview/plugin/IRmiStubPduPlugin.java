/*
 * Declares the remote contract a client reaches through Java RMI to read viewer state and request
 * a few actions. Every method throws RemoteException, so any call can fail in transport or on the
 * remote side, and callers must handle that on each call. Most methods are getters for study,
 * patient, series, image, report and user data. A few push state or ask for work, such as clearing
 * the report list, refreshing a worklist on a target server, or creating and checking a digital
 * signature. Arguments and results that are not remote objects cross the boundary by
 * serialization, so callers receive copies rather than live views.
 */
package elbelor.mview.plugin;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import elbelor.cmn.SerializableDicomImage;
import elbelor.geom.Sz;

/**
 * Extending Remote makes this an RMI remote interface; callers hold a stub, and each call is sent
 * to the object bound in the registry.
 */
public interface IRmiStubPduPlugin extends Remote {

	public abstract List<String> plugin_getOcrServerIpPort() throws RemoteException;

	public abstract String plugin_getStdinstuid() throws RemoteException;

	public abstract String plugin_getPatientSex() throws RemoteException;

	public abstract String plugin_getPatientAge() throws RemoteException;

	public abstract String plugin_getRefPhysicianName() throws RemoteException;

	public abstract String plugin_getInstitutionName() throws RemoteException;

	public abstract String plugin_getManufacturer() throws RemoteException;

	public abstract String plugin_getManufacturerModelname() throws RemoteException;

	public abstract String plugin_getPatientName() throws RemoteException;

	public abstract String plugin_getPatientId() throws RemoteException;

	public abstract String plugin_getModality() throws RemoteException;

	public abstract String plugin_getBodyPart() throws RemoteException;

	public abstract String plugin_getStudyDate() throws RemoteException;

	public abstract String plugin_getStudyTime() throws RemoteException;

	/**
	 * The concrete HashMap type is part of the signature, so every entry arrives as a HashMap of
	 * string keys to string values.
	 */
	public abstract List<HashMap<String, String>> plugin_getUserReportToShow() throws RemoteException;

	public abstract Map<String, String> plugin_getUserInfo() throws RemoteException;

	public abstract Sz plugin_getPixelSpacing() throws RemoteException;

	public abstract List<String> plugin_getListSrsinstuid() throws RemoteException;

	/**
	 * SerializableDicomImage must be serializable to be returned here; this call yields one image,
	 * while plugin_getDcmImgs takes a string argument and returns a list.
	 */
	public abstract SerializableDicomImage plugin_getDcmImg() throws RemoteException;
	
	public abstract List<SerializableDicomImage> plugin_getDcmImgs(String obj) throws RemoteException;

	public abstract List<String> plugin_getListFilePath() throws RemoteException;

	public abstract List<Map<Object, Object>> plugin_getDicomPathList() throws RemoteException;

	/**
	 * Returns an int rather than a boolean, so callers compare the value instead of testing it as
	 * a flag.
	 */
	public abstract int plugin_isMammousN() throws RemoteException;

	/**
	 * Takes a flag and returns nothing, so it sets state on the remote side rather than reading
	 * it.
	 */
	public abstract void plugin_isABUSOpened(boolean obj) throws RemoteException;

	public abstract int plugin_getMaxSeriesNo() throws RemoteException;

	public abstract void plugin_clearUserReportToShow() throws RemoteException;

	public abstract Map<String, Object> plugin_getSelectedViewports2() throws RemoteException;

	public abstract void plugin_refrehWorklist(String TargetServerIP) throws RemoteException;

	/**
	 * Both signature calls return a loosely typed map, so callers must know the keys and cast the
	 * values themselves.
	 */
	public abstract Map<String, Object> plugin_GenerateDigitalSignature(String pdfobj, String serverip) throws RemoteException;

	public abstract Map<String, Object> plugin_VerifyDigitalSignature(String encfilepath, String originalStringdata, String targetServerIP) throws RemoteException;

	public abstract List<String> plugin_getImagePathsFromMViewToMgAi() throws RemoteException;

}
