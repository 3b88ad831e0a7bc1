/*
 * Tracks the versions of three modules (Assets, Dex and LibSo) in WBVersion.txt in the external
 * version folder. loadLocalVersion writes defaults when the file is absent, reads each module, and
 * falls back in memory to package defaults when a module is missing or older than the package.
 * saveVersion writes only once all three modules report hasUpdateFinished, while SaveVersion
 * writes at once. ApkVersionManager creates this manager and reads its DexVersionInfo.
 */
package my.alvinex.common.data.version;

import android.content.Context;

import my.alvinex.common.data.VersionInfo;
import my.alvinex.common.data.version.base.CSVersionManagerBase;
import my.alvinex.common.utility.WZDebug;
import my.alvinex.common.utility.WZUtils;
import my.alvinex.common.utility.file.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VBVersionManager extends CSVersionManagerBase
{
	public VersionInfo AssetsVersionInfo;		// Assets 模块版本
	public VersionInfo LibSoVersionInfo;		// Libso 模块版本
	public VersionInfo DexVersionInfo;		// Dex 模块版本

	public VBVersionManager(Context con)
	{
		super(con, "WBVersion.txt", WZUtils.getExternalVersionFolder(con));
	}

	public void saveVersion()
	{
		// The file is written only when every module has finished updating; otherwise the call
		// returns without saving.
		if (!AssetsVersionInfo.hasUpdateFinished())
		{
			return;
		}
		if (!DexVersionInfo.hasUpdateFinished())
		{
			return;
		}
		if (!LibSoVersionInfo.hasUpdateFinished())
		{
			return;
		}

		SaveVersion();
	}

	public void loadLocalVersion()
	{
		if (!versionFile.exists()) //判断是否存在客户端配置
		{
			// On a first run, defaults are written at once, so the loadJson just below reads a
			// real file.
			setDefaultVersionData();
			SaveVersion();
		}

		JSONObject object = FileUtils.loadJson(versionFile);

		try
		{
			if (object.has("AssetsVersionInfo"))
			{
				AssetsVersionInfo = new VersionInfo(object.getString("AssetsVersionInfo"));
			}

			if (object.has("DexVersionInfo"))
			{
				DexVersionInfo = new VersionInfo(object.getString("DexVersionInfo"));
			}

			if (object.has("LibSoVersionInfo"))
			{
				LibSoVersionInfo = new VersionInfo(object.getString("LibSoVersionInfo"));
			}
		}
		catch (JSONException e)
		{
			WZDebug.LogError("本地配置解析失败", e);
		}

		// 如果包体配置的版本大于本地任意一个配置版本
		String apkVer = getPackageVersion();
		// If a module is missing from the file (or the file does not parse), or the APK version is
		// newer than any one module's local version, all three are reset to the APK's defaults.
		// This happens in memory only and is not saved here.
		if (AssetsVersionInfo == null || DexVersionInfo == null || LibSoVersionInfo == null || WZUtils.ParseVersion(apkVer, AssetsVersionInfo.localVersion) > 0 || WZUtils.ParseVersion(apkVer, DexVersionInfo.localVersion) > 0 || WZUtils.ParseVersion(apkVer, LibSoVersionInfo.localVersion) > 0)
		{
			setDefaultVersionData();
		}
	}

	/**
	 * Writes all three modules unconditionally, so all must be non-null. If a put fails, the error
	 * is logged and the partial object is still written.
	 */
	public void SaveVersion()
	{
		JSONObject object = new JSONObject();

		try
		{
			object.put("AssetsVersionInfo", AssetsVersionInfo.ToData());
			object.put("DexVersionInfo", DexVersionInfo.ToData());
			object.put("LibSoVersionInfo", LibSoVersionInfo.ToData());
		}
		catch (JSONException e)
		{
			WZDebug.LogError("本地配置存储失败", e);
		}

		context.getExternalCacheDir();

		FileUtils.writeContent(object.toString(), versionFile);
	}

	/**
	 * Each module gets its own default built from getPackageVersion; nothing is saved here.
	 */
	public void setDefaultVersionData()
	{
		AssetsVersionInfo = new VersionInfo();
		AssetsVersionInfo.SetDefault(getPackageVersion());

		DexVersionInfo = new VersionInfo();
		DexVersionInfo.SetDefault(getPackageVersion());

		LibSoVersionInfo = new VersionInfo();
		LibSoVersionInfo.SetDefault(getPackageVersion());
	}

	public boolean IsFinishBackdownAssestApk()
	{
		// Only Assets and LibSo are checked; the Dex module's backdown state is not considered.
		return AssetsVersionInfo.useBackdownFile && LibSoVersionInfo.useBackdownFile;
	}
}
