/*
 * Saves and restores an object's state through a Gson JsonObject, reporting success.
 */
package elbelor.cmn;

import com.google.gson.JsonObject;

public interface IJsonArchive 
{
	public boolean saveJson(JsonObject obj);
	public boolean loadJson(JsonObject obj);
}
