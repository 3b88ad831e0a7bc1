/*
 * Holds the installed and target version strings plus a fallback flag, read from and written to a
 * JSON object with the same three keys. The JSON constructor keeps the field defaults for missing
 * keys and logs parse errors instead of throwing. useBackdownFile is kept in JSON as the string
 * "true" or "false", and ToData writes it back that way so its output can be read again by that
 * constructor.
 */
package my.alvinex.common.data;

import my.alvinex.common.utility.WZDebug;
import my.alvinex.common.utility.WZUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionInfo {
	public String localVersion = "";
	public String newVersion = "";
	public boolean useBackdownFile = false;

	public void SetDefault(String version)
	{
		localVersion = version;
		newVersion = version;
		useBackdownFile = false;
	}

	public VersionInfo(String jsonStr)
	{
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			String keyName = "localVersion";
			if (jsonObj.has(keyName)) {
				localVersion = jsonObj.getString(keyName);
			}
			keyName = "newVersion";
			if (jsonObj.has(keyName)) {
				newVersion = jsonObj.getString(keyName);
			}
			keyName = "useBackdownFile";
			if (jsonObj.has(keyName)) {
				String value = jsonObj.getString(keyName);
				// An empty string leaves the flag unchanged, and any value other than "true" sets
				// it to false.
				if (!value.isEmpty())
					useBackdownFile = value.equals("true");
			}
		} catch (JSONException e) {
			WZDebug.LogError("\u52a0\u8f7djson\u5f02\u5e38\n" + jsonStr,e);
		}
	}

	public VersionInfo(){}

	public String ToData()
	{
		JSONObject json = new JSONObject();
		try {
			json.put("localVersion", localVersion);
			json.put("newVersion", newVersion);
			json.put("useBackdownFile", useBackdownFile ? "true" : "false");
		} catch (JSONException e) {
			WZDebug.LogError("json\u8f6cstring\u5f02\u5e38",e);
		}
		return json.toString();
	}
	@Override//from  Class Object
	public String toString() {
		return "localVersion:" + localVersion + " newVersion" + newVersion;
	}

	public boolean hasUpdateFinished()
	{
		return WZUtils.ParseVersion(localVersion, newVersion) != -1;
	}

}
