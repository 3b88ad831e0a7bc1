/*
 * Loads the local APK version record, VersionFile.json in the external version folder, and detects
 * a newer installed APK. It then fetches the server config on an HttpLoadThread and picks the
 * VersionList entry for this APK into serverVersion. LoadClientVersion must set localVersion
 * before checkCoverInstallation runs and before the server load starts, because ParseServerVersion
 * checks the server data against it. The outcome goes to HotUpdateMgr as VERSION_DOWNLOAD_FINISH
 * or VERSION_DOWNLOAD_FAILED. The is*, check* and open* methods read serverVersion, so they only
 * work after the finish message.
 */
package my.alvinex.common.data.version;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import my.alvinex.common.data.version.base.CSVersionManagerBase;
import my.alvinex.common.data.version.base.VersionConfig;
import my.alvinex.common.def.AndroidInfo;
import my.alvinex.common.def.ErrorCode;
import my.alvinex.common.define.CSUpdateState;
import my.alvinex.common.encrypt.Encrypt;
import my.alvinex.common.ui.UpdateWndMgr;
import my.alvinex.common.update.HotUpdateMgr;
import my.alvinex.common.update.WZPatcherHelper;
import my.alvinex.common.update.manager.UpdateApkManager;
import my.alvinex.common.update.manager.base.HotEngine;
import my.alvinex.common.utility.WZDebug;
import my.alvinex.common.utility.WZUtils;
import my.alvinex.common.utility.file.FileUtils;
import my.alvinex.common.utility.thread.HttpLoadThread;
import my.alvinex.common.utility.thread.HttpLoadThreadCallback;
import my.alvinex.common.utility.thread.UpdateThreads;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkVersionManager extends CSVersionManagerBase
{
	/**
	 * Set by LoadClientVersion or replaced by SetLocalVersionConfig, so it is non-null once
	 * LoadClientVersion has returned.
	 */
	public VersionConfig localVersion;
	/**
	 * Assigned only in ParseServerVersion and null until a server config has been parsed.
	 */
	public VersionConfig serverVersion;

	/**
	 * Computed from serverVersion by WZPatcherHelper.collectUpdateSize just before the finish
	 * message is sent.
	 */
	public int updateSize = 0;

	/**
	 * Filled from the server "AvoidSo" value and never cleared here, so each parse appends to
	 * entries from earlier parses.
	 */
	public ArrayList<String> AvoidSoList = new ArrayList<String>();	// 需要剔除的so文件列表
	/**
	 * Kept so the no-argument LoadVersion can repeat the load; if it is null, LoadServerVersion
	 * reports a missing config instead of downloading.
	 */
	String serverConfigUrl;

	public ApkVersionManager(Context con)
	{
		super(con, "VersionFile.json", WZUtils.getExternalVersionFolder(con));
	}

	public void setDefaultVersionData()
	{
	}

	/**
	 * Reuses the URL from the last LoadVersion(String) call; before any such call it passes null.
	 */
	public void LoadVersion()
	{
		LoadVersion(serverConfigUrl);
	}

	public void LoadVersion(String serverConfigUrl)
	{
		this.serverConfigUrl = serverConfigUrl;
		LoadClientVersion();
	}

	public void LoadClientVersion()
	{
		if (versionFile.exists())	//判断是否存在客户端配置
		{
			JSONObject object = FileUtils.loadJson(versionFile);

			try
			{
				localVersion = new VersionConfig(object);
			}
			catch (JSONException e)
			{
				WZDebug.LogError(versionFile.getAbsolutePath() + "转换json异常", e);
				// read as an unreadable file: no apkVersion, so checkCoverInstallation resets it
				localVersion = new VersionConfig();
			}

			// When the installed APK's version name is newer than the stored patch assets version
			// (ParseVersion returns 1), the patch version is raised to it, e.g. APK 1.2.0 over
			// stored 1.1.5 gives 1.2.0.
			String apkVer = WZUtils.getVersionName(context);

			if (WZUtils.ParseVersion(apkVer, localVersion.patchAssest_version) == 1)
			{
				localVersion.patchAssest_version = apkVer;
			}
		}
		else
		{
			// No local file means a first run: SetFirstData flags it and rebuilds localVersion.
			SetFirstData();
		}

		// Runs after localVersion exists on both branches, and may replace it through
		// ResetAllConfig.
		checkCoverInstallation();

		// Created before the server load because isNeedUpdateHotApk reads its DexVersionInfo;
		// after a reset its file has been deleted, so it starts from defaults.
		WZPatcherHelper.vbVersionManager = new VBVersionManager(context);

		LoadServerVersion(serverConfigUrl);
	}

	/**
	 * A null URL shows the missing-config window and returns without sending any HotUpdateMgr
	 * message.
	 */
	void LoadServerVersion(String url)
	{
		if (url == null)
		{
			UpdateWndMgr.getInstance().PropConfigFileNoExitError();
			return;
		}

		HttpLoadThread loadThread = new HttpLoadThread(url, new HttpLoadThreadCallback()
		{
			@Override
			public void success(InputStream is)
			{
				ParseServerVersion(is);
			}

			@Override
			public void responseError(int responseCode)
			{
				// Before the splash has finished, only the HTTP code is stored for later;
				// afterwards it is reported at once as 1001000 plus the code, e.g. 404 gives
				// 1001404.
				AndroidInfo.mUpdateState = CSUpdateState.UpdateState.Versoin_Download_Failed;

				if (!AndroidInfo.splashFinished)
				{
					ErrorCode.Download_RspErrorCode = responseCode;
				}
				else
				{
					WZUtils.onExceptionCaugt(1001000 + responseCode, null);
				}

				HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.VERSION_DOWNLOAD_FAILED);
			}

			@Override
			public void loadError(Exception e)
			{
				AndroidInfo.mUpdateState = CSUpdateState.UpdateState.Versoin_Download_Failed;

				WZDebug.LogReport("Versoin_Download_Failed   " + e.getMessage());

				// Connection, DNS and protocol exceptions map to the network error code, and
				// anything else maps to the generic read-config code.
				if (e instanceof SocketException || e instanceof UnknownHostException || e instanceof ProtocolException)
				{
					WZUtils.onExceptionCaugt(ErrorCode.NETERROR_READCONFIG, null);
				}
				else
				{
					WZUtils.onExceptionCaugt(ErrorCode.ERROR_READCONFIG, null);
				}

				HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.VERSION_DOWNLOAD_FAILED);
			}

			@Override
			public void process(float progress, float total)
			{
			}
		});
		// The thread is registered with UpdateThreads before it starts.
		UpdateThreads.addThread(loadThread);
		loadThread.start();
	}

	/**
	 * Reads the whole response, decodes it with Encrypt.DeCode and keeps the plain text in
	 * AndroidInfo.ServerConfig before parsing it. "AvoidSo" and "BackUrl" are optional and used
	 * only when non-empty. A missing "VersionList" throws JSONException and is handled as a parse
	 * failure.
	 */
	public void ParseServerVersion(InputStream is)
	{
		try
		{
			BufferedReader buffreader = new BufferedReader(new InputStreamReader(is));
			String RemoteAssetsVersionConfig = FileUtils.loadContent(buffreader);

			AndroidInfo.ServerConfig = Encrypt.DeCode(RemoteAssetsVersionConfig);

			try
			{
				JSONObject setttingObj = new JSONObject(AndroidInfo.ServerConfig);

				if (setttingObj.has("AvoidSo") && !setttingObj.getString("AvoidSo").isEmpty())
				{
					InitAvoidSoList(setttingObj.getString("AvoidSo"));
				}

				if (setttingObj.has("BackUrl") && !setttingObj.getString("BackUrl").isEmpty())
				{
					AndroidInfo.BackUrl = setttingObj.getString("BackUrl");
				}

				//获取对应versionList 数组 中指定的versioon的json
				JSONArray versionListObj = setttingObj.getJSONArray("VersionList");
				// If no entry matches, null is passed on to VersionConfig.
				JSONObject versionData = getDesignatedVersionData(AndroidInfo.APKVersion, versionListObj);

				serverVersion = new VersionConfig(versionData);

				serverVersion.Check(localVersion);

				updateSize = WZPatcherHelper.collectUpdateSize(serverVersion);

				// Sent only after serverVersion and updateSize are set, so listeners can read
				// both.
				HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.VERSION_DOWNLOAD_FINISH);
			}
			catch (JSONException e)
			{
				WZDebug.LogError("服务器配置文件加载错误,请检查配置文件格式与内容", e);

				// Same splash rule as responseError: before the splash finishes, only the state is
				// set; afterwards the error is reported.
				if (!AndroidInfo.splashFinished)
				{
					AndroidInfo.mUpdateState = CSUpdateState.UpdateState.Versoin_Parse_Failed;
				}
				else
				{
					WZUtils.onExceptionCaugt(ErrorCode.ERROR_PARSEONFIG, null);
				}

				HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.VERSION_DOWNLOAD_FAILED);
			}
			finally
			{
				// Each stream is closed in its own try, so a failure closing the reader does not
				// skip closing the stream, whether parsing succeeded or not.
				try
				{
					buffreader.close();
				}
				catch (IOException e)
				{
					WZDebug.LogError("加载服务器配置文件，关闭缓冲区异常", e);
				}

				try
				{
					is.close();
				}
				catch (IOException e)
				{
					WZDebug.LogError("加载服务器配置文件，关闭输入流常", e);
				}
			}
		}
		catch (Exception e)
		{
			// Any non-JSON exception (e.g. a response that does not decode) is reported as a parse
			// failure too.
			WZDebug.LogError("加载服务器配置文件异常", e);

			if (!AndroidInfo.splashFinished)
			{
				AndroidInfo.mUpdateState = CSUpdateState.UpdateState.Versoin_Parse_Failed;
			}
			else
			{
				WZUtils.onExceptionCaugt(ErrorCode.ERROR_PARSEONFIG, null);
			}

			HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.VERSION_DOWNLOAD_FAILED);
		}
	}

	/**
	 * Splits on ';', e.g. "a.so;b.so" adds two names. String.split drops trailing empty pieces, so
	 * "a.so;" adds one, but ";a.so" also adds an empty string.
	 */
	void InitAvoidSoList(String avoidSo)
	{
		if (avoidSo == null || avoidSo.isEmpty())
		{
			return;
		}

		String[] soNames = avoidSo.split("\\;");

		if (soNames == null)
		{
			return;
		}

		for (int i = 0; i < soNames.length; i++)
		{
			AvoidSoList.add(soNames[i]);	//加入到AvoidSoList
		}
	}

	/**
	 * Builds a map keyed by each item's "version", where a later item with the same key overwrites
	 * an earlier one. Lookup order is the exact version, then its WZUtils.GetApkShortVersion form,
	 * then "default". The method returns null when nothing matches or the array is null. An item
	 * without "version" throws JSONException.
	 */
	public JSONObject getDesignatedVersionData(String version, JSONArray versionList) throws JSONException
	{
		//参数为空，返回null
		if (versionList == null)
		{
			return null;
		}

		HashMap<String, String> versionMap = new HashMap<>();
		//json数组转换为map
		for (int i = 0; i < versionList.length(); i++)
		{
			JSONObject item = versionList.getJSONObject(i);
			versionMap.put(item.getString("version"), item.toString());
		}

		JSONObject actVersionData = null;
		String shortVersion = WZUtils.GetApkShortVersion(version);
		if (versionMap.containsKey(version))
		{
			actVersionData = new JSONObject(versionMap.get(version));
		}
		else if (versionMap.containsKey(shortVersion))
		{
			actVersionData = new JSONObject(versionMap.get(shortVersion));
		}
		else if (versionMap.containsKey("default")) //使用默认配置
		{
			actVersionData = new JSONObject(versionMap.get("default"));
		}
		else
		{
			Log.e("错误", "未找到对应配置信息");
		}
		return actVersionData;
	}

	// 检测覆盖安装，重新解压接口
	public void checkCoverInstallation()
	{
		// Returns 1 when the installed APK is newer than the apkVersion recorded locally; that is
		// treated as an install over an older build, so all local version data is wiped.
		if (WZUtils.ParseVersion(AndroidInfo.APKVersion, localVersion.apkVersion) == 1)
		{
			//如果包体配置的版本大于本地配置

			//标注为覆盖重新安装
			AndroidInfo.CoverInstallation = true;

			ResetAllConfig();
		}
	}

	/**
	 * True only when the server patch assets version is newer than the local one and either a
	 * cover install happened or the original APK has not been unzipped yet.
	 */
	public boolean checkNeedUnzipRealSource()
	{
		if (WZUtils.ParseVersion(localVersion.patchAssest_version, serverVersion.patchAssest_version) == -1)
		{
			if (AndroidInfo.CoverInstallation || (!localVersion.isOriginalAPKUnziped))
			{
				return true;
			}
		}

		return false;
	}

	//是否使用本地必要资源
	public int isUseLocalNecessaryRes()
	{
		// Returns the raw ParseVersion result of the APK version against the server's
		// necessary-resource version; callers decide what the sign means.
		return WZUtils.ParseVersion(AndroidInfo.APKVersion, serverVersion.unityNecessaryResVersion);
	}


	//是否更新必要资源
	public int isUpdateNecessaryRes()
	{
		return WZUtils.ParseVersion(localVersion.unityNecessaryResVersion, serverVersion.unityNecessaryResVersion);
	}

	public boolean isNeedUpdateAPK()
	{
		// An APK update is needed when the short form of the installed version is older than the
		// server's newVersion.
		String strApkShort = WZUtils.GetApkShortVersion(AndroidInfo.APKVersion);
		return (WZUtils.ParseVersion(strApkShort, serverVersion.newVersion) == -1);
	}

	public boolean isNeedUpdateHotApk()
	{
		String hotShortVersion = AndroidInfo.APKVersion;

		String[] parts = hotShortVersion.split("\\.");
		if (parts.length > 3)
		{
			hotShortVersion = parts[0] + "." + parts[1] + "." + parts[2];      // 比较服务器热apk版本号,去掉第四位
		}
		else
		{
			hotShortVersion = AndroidInfo.APKVersion;
		}

		boolean hasUpdateDex = false;

		// 是否开启android的热更新功能, 并且 API >= dexLimitApiLevel
		if (WZUtils.ParseVersion(WZPatcherHelper.vbVersionManager.DexVersionInfo.newVersion, serverVersion.dex_version) == -1 && Build.VERSION.SDK_INT >= AndroidInfo.dexLimitApiLevel && serverVersion.isOpenAndroidUpdate)
		{
			hasUpdateDex = true;
		}

		return (WZUtils.ParseVersion(hotShortVersion, serverVersion.hotApkVersion) == -1) || hasUpdateDex;
	}

	public void openApkUpdateWnd()
	{
		// Appends the target version after '#', e.g. "base/" + "game.apk" + "#" + "2.0" gives
		// "base/game.apk#2.0".
		String url = serverVersion.resUrl + serverVersion.newApk + "#" + serverVersion.newVersion;
		HotEngine.getInstance(UpdateApkManager.class).checkUpdate(url);
	}

	public void openHotApkUpdateWnd()
	{
		// Same '#version' format, but with the hot APK address.
		String url = serverVersion.hotAPKUrl + "#" + serverVersion.hotApkVersion;
		HotEngine.getInstance(UpdateApkManager.class).checkUpdate(url);
	}

	/**
	 * 首次进入游戏
	 */
	public void SetFirstData()
	{
		AndroidInfo.firstGame = true;

		ResetAllConfig();
	}

	/**
	 * 重置本地版本配置
	 */
	public void ResetAllConfig()
	{
		SetLocalVersionConfig();
	}

	/**
	 * Deletes the version record, ResourceList.txt and CacheList.txt from the external files
	 * folder, then the whole external version folder. That folder also holds the files of the
	 * other version managers built on it. The method then rebuilds localVersion from the APK
	 * version and writes it.
	 */
	private void SetLocalVersionConfig()
	{
		File versionConfigFile = new File(WZUtils.getExternalFileFolder(context), "VersionFile.json");
		if (versionConfigFile.exists())
		{
			FileUtils.RecursionDeleteFile(versionConfigFile, true);
		}

		File resListFile = new File(WZUtils.getExternalFileFolder(context), "ResourceList.txt");
		if (resListFile.exists())
		{
			FileUtils.RecursionDeleteFile(resListFile, true);
		}

		File cacheListFile = new File(WZUtils.getExternalFileFolder(context), "CacheList.txt");
		if (cacheListFile.exists())
		{
			FileUtils.RecursionDeleteFile(cacheListFile, true);
		}

		File versionFolder = new File(WZUtils.getExternalVersionFolder(context));
		if (versionFolder.exists())
		{
			FileUtils.RecursionDeleteFile(versionFolder, true);
		}

		//强制重置版本
		localVersion = new VersionConfig();
		localVersion.apkVersion = AndroidInfo.APKVersion;
		localVersion.patchAssest_version = AndroidInfo.APKVersion;
		// Resets the necessary-resource version so that isUpdateNecessaryRes compares the server
		// value against "0".
		localVersion.unityNecessaryResVersion = "0";

		saveVersion();
	}

	@Override
	public void loadLocalVersion()
	{

	}

	@Override
	public void saveVersion()
	{
		JSONObject object = new JSONObject();

		try
		{
			object.put("apkVersion", AndroidInfo.APKVersion);
			object.put("patchAssest_version", localVersion.patchAssest_version);
			object.put("unityNecessaryResVersion", localVersion.unityNecessaryResVersion);
			object.put("unzipcount", localVersion.unzipcount);
			object.put("isOriginalAPKUnziped", localVersion.isOriginalAPKUnziped);
		}
		catch (JSONException e)
		{
			WZDebug.LogError("本地资源版本配置存储失败", e);
		}

		FileUtils.writeContent(object.toString(), versionFile);
	}
}
