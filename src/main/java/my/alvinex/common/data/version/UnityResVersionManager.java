/*
 * Holds the Unity resource version read from Version.txt in the external version folder. The
 * version is the file's "resVersion" value, or the APK version when the file or the key is
 * missing. Saving is a no-op.
 */
package my.alvinex.common.data.version;

import android.content.Context;

import my.alvinex.common.data.version.base.CSVersionManagerBase;
import my.alvinex.common.def.AndroidInfo;
import my.alvinex.common.utility.WZDebug;
import my.alvinex.common.utility.WZUtils;
import my.alvinex.common.utility.file.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityResVersionManager extends CSVersionManagerBase
{
	public String version;	// no initializer: it would run after the super constructor's loadLocalVersion and wipe the value

	public UnityResVersionManager(Context con)
	{
		super(con, "Version.txt", WZUtils.getExternalVersionFolder(con));
	}

	public void saveVersion()
	{
		SaveVersion();
	}

	public void loadLocalVersion()
	{
		// With no file, the installed APK version is used as the resource version.
		if (!versionFile.exists())	//判断Version.txt是否存在
		{
			version = AndroidInfo.APKVersion;
		}
		else
		{
			JSONObject object = FileUtils.loadJson(versionFile);

			try
			{
				if (object.has("resVersion"))
				{
					version = object.getString("resVersion");
				}
				else
				{
					version = AndroidInfo.APKVersion;
				}
			}
			catch (JSONException e)
			{
				// On a JSON error, version keeps whatever value it had, which is null if nothing
				// was loaded before.
				WZDebug.LogError("本地配置解析失败", e);
			}
		}
	}

	public void setDefaultVersionData()
	{
	}

	public void SaveVersion()
	{

	}
}
