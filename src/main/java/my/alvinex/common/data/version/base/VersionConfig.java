/*
 * Builds the server's version configuration from a JSON object. Version strings are read first,
 * then download URLs are formed from resUrl, a file name and cdnVersion, and then feature switches
 * are read, several of them into static AndroidInfo fields shared with the rest of the app. Most
 * version keys are skipped when missing or empty, while most URLs fall back to default file names.
 * Check later reconciles this config with an older one and the current assets version, choosing
 * whether patch assets and necessary resources come from the dm package or the game resource
 * package.
 */
package my.alvinex.common.data.version.base;

import my.alvinex.common.def.AndroidInfo;
import my.alvinex.common.update.WZPatcherHelper;
import my.alvinex.common.utility.WZDebug;
import my.alvinex.common.utility.WZUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器的newVersion此配置文件中的配置数据
 *
 */
public class VersionConfig {

    public String newVersion = "";
    /**
     * Prefix for every derived download URL except md5FileUrl and newApk. It is empty when the key
     * is absent, which leaves those URLs as bare file names plus cdnVersion.
     */
    public String resUrl = "";
    public String newApk = "";//newApk文件名，附加cdnVersion
    public String apkVersion = "";
    public String resVersion = "";
    public String hotApkVersion = "";
    public String hotAPKUrl = "";
    public String md5FileUrl = "";//md5文件的完整路径
    public int unzipcount = 0;//散文件解压数量
    /**
     * Appended with no separator to every URL and to newApk.
     */
    public String cdnVersion = "";//资源的md5对应的版本号
    public boolean isOriginalAPKUnziped = false;
    public boolean IsOpenAndroidUpdateTip = false;
    public boolean ApkAssest = false;//安卓独有，补丁包合并到asset的散文件中
    public boolean IL2CPP = false;//是否使用IL2CPP
    public String libSoVersion = "";
    public String libSoUrl = "";
    public String patchAssest_version = "";
    public String patchAssest_url = "";
    public String dmVersion = "";
	public String dmVersion_url = "";

    public String unityNecessaryResVersion = "";
    public String unityNecessaryResPath = "";

    public String unityNecessaryGameVersion = "";//读取config里的ungv
    public String unityNecessaryGameResPath = "";//读取ungrp

    /**
     * Check sets this to true on its first branch and to false when its second branch switches to
     * the dm package; otherwise it keeps its default of true.
     */
    public boolean isDeleteBin = true;//看是否需要补丁包删除
    public boolean showDownloadingWnd = true;
    
    public String dex_version = "";
    public String dex_url = "";

    public boolean isOpenAndroidUpdate = true;//是否启用安卓自动更新

    /**
     * Holds the full resource-list URL, not the list contents.
     */
    public String unityResList = "";

    /**
     * These default names are used by initUrl when the matching key is missing or empty.
     */
    private String defaultSpecialResName = "unityNecessaryRes.zip";//默认zip包名
    private String defaultunityNecessaryGameResName = "necessaryGameResName.zip";//默认zip包名
    private String defaultPatchAssestName = "assets.zip";
	private String defaultdmVersion_url = "dm.zip";
    private String defaultDexName = "hotdex.zip";             //热修复版本素材名字
    private String defaultResListName = "ResourceList.txt";          //资源列表名字
    public String defaultNewApkName = "new.apk";

    /**
     * Set by the first Check call, so later calls return without applying the overrides again.
     */
    public boolean isInit = false;

    public VersionConfig() {

    }

    /**
     * A null object only logs and returns, leaving every field at its default, including empty
     * URLs and isInit false.
     */
    public VersionConfig(JSONObject versionInfo) throws JSONException {
        if (versionInfo == null) {
            WZDebug.LogError("版本信息传入为空");
            return;
        }

        // The order matters: initVersion sets cdnVersion, which initUrl appends to every URL it
        // builds.
        initVersion(versionInfo);
        initUrl(versionInfo);
        initFunction(versionInfo);
        initOriginData(versionInfo);
    }

    /**
     * Picks the native library archive by CPU: "arm64" gives hotLib_x64.zip, and any other value
     * gives hotLib.zip.
     */
    private String getDefaultLibSoName(){
        if(AndroidInfo.appCpu.equals("arm64")) {
            return "hotLib_x64.zip";
        }
        return "hotLib.zip";
    }

    //如果当前cpu是x86，则选取x86的apk热更版
    private String getDefaultHotApkName(){
        if(AndroidInfo.appCpu.equals("x86")) {
            return "hotApk_x86.apk";
        }
        return "hotApk.apk";
    }

    /** 初始化版本号 */
    private void initVersion(JSONObject versionInfo) throws JSONException {

		// Each check needs the key to be present and non-empty, so an empty string in the JSON
		// keeps the field default instead of clearing it.
		if(versionInfo.has("apkVersion") && !versionInfo.getString("apkVersion").isEmpty()) {
			apkVersion = versionInfo.getString("apkVersion");
		}

		if(versionInfo.has("resVersion") && !versionInfo.getString("resVersion").isEmpty()) {
			this.resVersion = versionInfo.getString("resVersion");
		}

		if(versionInfo.has("newVersion") && !versionInfo.getString("newVersion").isEmpty()) {
			this.newVersion = versionInfo.getString("newVersion");
		}

	    if(versionInfo.has("hotapk_version") && !versionInfo.getString("hotapk_version").isEmpty()) {
		    hotApkVersion = versionInfo.getString("hotapk_version");
	    }

        // Unlike the keys around it, dex_version is copied even when empty.
        if(versionInfo.has("dex_version")) {
            dex_version = versionInfo.getString("dex_version");
        }

	    if(versionInfo.has("patchAssest_version") && !versionInfo.getString("patchAssest_version").isEmpty()) {
		    patchAssest_version = versionInfo.getString("patchAssest_version");
	    }

		if(versionInfo.has("dmVersion") && !versionInfo.getString("dmVersion").isEmpty()) {
			dmVersion = versionInfo.getString("dmVersion");
		}

        if(versionInfo.has("cdnVersion") && !versionInfo.getString("cdnVersion").isEmpty()) {
            cdnVersion = versionInfo.getString("cdnVersion");
        }

	    if(versionInfo.has("unityNecessaryResVersion") && !versionInfo.getString("unityNecessaryResVersion").isEmpty()) {
		    unityNecessaryResVersion = versionInfo.getString("unityNecessaryResVersion");
	    }

		if(versionInfo.has("ungv") && !versionInfo.getString("ungv").isEmpty()) {
			unityNecessaryGameVersion = versionInfo.getString("ungv");
		}

        if(versionInfo.has("libVersion") && !versionInfo.getString("libVersion").isEmpty()) {
            libSoVersion = versionInfo.getString("libVersion");
        }

        if(versionInfo.has("patchAssest_version") && !versionInfo.getString("patchAssest_version").isEmpty()) {
            patchAssest_version = versionInfo.getString("patchAssest_version");
        }

		if(versionInfo.has("ApkAssest") && !versionInfo.getString("ApkAssest").isEmpty()) {
			// Only the exact lowercase string "true" enables this; "TRUE" or "1" leave it false.
			ApkAssest = versionInfo.getString("ApkAssest").equals("true") ? true : false;
		}
    }



    /** 初始化下载源地址 */
	private void initUrl(JSONObject versionInfo) throws JSONException {
        if(versionInfo.has("resUrl") && !versionInfo.getString("resUrl").isEmpty()) {
            resUrl = versionInfo.getString("resUrl");
        }

	    if(versionInfo.has("dex_url") && !versionInfo.getString("dex_url").isEmpty()) {
		    // Example: resUrl "R/", dex_url "d.zip" and cdnVersion "7" give "R/d.zip7".
		    dex_url = resUrl + versionInfo.getString("dex_url") + cdnVersion; //热补丁
	    }
	    else {
		    dex_url = resUrl + defaultDexName + cdnVersion; //热补丁
	    }

        if(versionInfo.has("libSoUrl") && !versionInfo.getString("libSoUrl").isEmpty()) {
            // The key's value is followed by the CPU-specific file name. For example, resUrl "R/",
            // libSoUrl "lib/" on arm64 and cdnVersion "7" give "R/lib/hotLib_x64.zip7".
            libSoUrl = resUrl + versionInfo.getString("libSoUrl") + getDefaultLibSoName() + cdnVersion;
        }
        else {
            libSoUrl = resUrl + getDefaultLibSoName() + cdnVersion;
        }

	    if(versionInfo.has("hotAPKUrl") && !versionInfo.getString("hotAPKUrl").isEmpty()) {
		    // Same pattern as libSoUrl, with the x86 or default hot APK name appended after the
		    // key's value.
		    hotAPKUrl = resUrl + versionInfo.getString("hotAPKUrl") + getDefaultHotApkName() + cdnVersion; //原包补丁
	    }
	    else {
		    hotAPKUrl = resUrl+ getDefaultHotApkName() + cdnVersion; //原包补丁
	    }

	    if(versionInfo.has("resList") && !versionInfo.getString("resList").isEmpty()) {
		    unityResList = resUrl + versionInfo.getString("resList") + cdnVersion; //资源列表
	    }
	    else {
		    unityResList = resUrl + defaultResListName + cdnVersion; //资源列表
	    }

	    if(versionInfo.has("unityNecessaryResPath") && !versionInfo.getString("unityNecessaryResPath").isEmpty()) {
		    unityNecessaryResPath = resUrl + versionInfo.getString("unityNecessaryResPath") + cdnVersion;
	    }
	    else {
		    unityNecessaryResPath = resUrl + defaultSpecialResName + cdnVersion;
	    }

		if(versionInfo.has("ungrp") && !versionInfo.getString("ungrp").isEmpty()) {
			unityNecessaryGameResPath = resUrl + versionInfo.getString("ungrp") + cdnVersion;
		}
		else {
			unityNecessaryGameResPath = resUrl + defaultunityNecessaryGameResName + cdnVersion;
		}

	    if(versionInfo.has("patchAssest_url") && !versionInfo.getString("patchAssest_url").isEmpty()) {
		    patchAssest_url = resUrl + versionInfo.getString("patchAssest_url") + cdnVersion;
	    }
	    else {
		    patchAssest_url = resUrl + defaultPatchAssestName + cdnVersion;
	    }

	    if(versionInfo.has("dmVersion_url") && !versionInfo.getString("dmVersion_url").isEmpty()) {
		    dmVersion_url = resUrl + versionInfo.getString("dmVersion_url") + cdnVersion;
	    }
	    else {
		    dmVersion_url = resUrl + defaultdmVersion_url + cdnVersion;
	    }

	    if(versionInfo.has("md5map")) {
		    // Like newApk, this gets no resUrl prefix, and it is copied even when the value is
		    // empty.
		    md5FileUrl = versionInfo.getString("md5map") + cdnVersion;
	    }

	    if(versionInfo.has("newApk") && !versionInfo.getString("newApk").isEmpty()) {
		    newApk = versionInfo.getString("newApk") + cdnVersion;
	    }
	    else {
		    newApk = defaultNewApkName + cdnVersion;
	    }
    }

    /** 初始化功能 */
    private void initFunction(JSONObject versionInfo) throws JSONException {

		//自动重启开关
		if(versionInfo.has("restartAfterUpdate") && !versionInfo.getString("restartAfterUpdate").isEmpty()) {
			// Not wrapped in a try block, so a value that getInt cannot turn into a number throws
			// JSONException out of the constructor; dexLimitLevel behaves the same way.
			AndroidInfo.restartAfterUpdate = versionInfo.getInt("restartAfterUpdate");
		}

		//代码补丁功能 最大的Dex等级
	    if(versionInfo.has("dexLimitLevel") && !versionInfo.getString("dexLimitLevel").isEmpty()) {
		    AndroidInfo.dexLimitApiLevel = versionInfo.getInt("dexLimitLevel");
	    }
	    else {
		    // A missing key resets the shared static level to 99999 on every parse, overwriting
		    // any earlier value.
		    AndroidInfo.dexLimitApiLevel = 99999;
	    }

		//显示热更新弹框内存大小
		try {
			// Failures here are swallowed, so a non-numeric value leaves the static AndroidInfo
			// field unchanged; the next three switches follow the same rule.
			if(versionInfo.has("showUpdateWndSize") && !versionInfo.getString("showUpdateWndSize").isEmpty()) {
				AndroidInfo.showUpdateWndSize = versionInfo.getInt("showUpdateWndSize");
			}
		} catch (Exception e) {

		}

		//平台ID
		try {
			if(versionInfo.has("PlatformID") && !versionInfo.getString("PlatformID").isEmpty()) {
				AndroidInfo.PlatformID = versionInfo.getInt("PlatformID");
			}
		} catch (Exception e) {

		}

		//启动模拟网速
		try {
			if(versionInfo.has("splashSpeed") && !versionInfo.getString("splashSpeed").isEmpty()) {
				AndroidInfo.splashSpeed = versionInfo.getInt("splashSpeed");
			}
		} catch (Exception e) {

		}

		//游戏内模拟网速
		try {
			if(versionInfo.has("updateSpeed") && !versionInfo.getString("updateSpeed").isEmpty()) {
				AndroidInfo.updateSpeed = versionInfo.getInt("updateSpeed");
			}
		} catch (Exception e) {

		}

		//包内原始资源是否已经解压
		if(versionInfo.has("isOriginalAPKUnziped")) {
	        // getBoolean accepts a JSON boolean or the strings "true" and "false"; any other value
	        // throws JSONException.
	        isOriginalAPKUnziped = versionInfo.getBoolean("isOriginalAPKUnziped");
	    }

		//是否显示安卓更新提示
	    if(versionInfo.has("IsOpenAndroidUpdateTip") && !versionInfo.getString("IsOpenAndroidUpdateTip").isEmpty()) {
			// Only "0" turns this off; any other non-empty value, for example "false", turns it
			// on. The next three flags follow the same rule.
			IsOpenAndroidUpdateTip = !versionInfo.getString("IsOpenAndroidUpdateTip").equals("0");
	    }

		if(versionInfo.has("isOpenAndroidUpdate") && !versionInfo.getString("isOpenAndroidUpdate").isEmpty()) {
            isOpenAndroidUpdate = !versionInfo.getString("isOpenAndroidUpdate").equals("0");
        }

	    if(versionInfo.has("isOpenPush") && !versionInfo.getString("isOpenPush").isEmpty()) {
		    AndroidInfo.isOpenPush = !versionInfo.getString("isOpenPush").equals("0");
	    }

	    if(versionInfo.has("IL2CPP") && !versionInfo.getString("IL2CPP").isEmpty()) {
		    IL2CPP = !versionInfo.getString("IL2CPP").equals("0");
	    }
    }

    /** 初始化原始包信息 */
	private void initOriginData(JSONObject versionInfo) throws JSONException {

		//资源解压数量
	    if(versionInfo.has("unzipcount") && !versionInfo.getString("unzipcount").isEmpty()) {
		    // Uses the same unguarded getInt as restartAfterUpdate, so a non-numeric value aborts
		    // construction.
		    unzipcount = versionInfo.getInt("unzipcount");
	    }
    }

	/**
	 * oldConfig and WZPatcherHelper.vbVersionManager must be non-null, since both are
	 * dereferenced. The overrides run at most once per instance.
	 */
	public void Check(VersionConfig oldConfig){
		if(isInit) {
			return;
		}

		isInit = true;

		//补丁包版本较低 加载assets资源，全量更新
		int newer = WZUtils.ParseVersion(WZPatcherHelper.vbVersionManager.AssetsVersionInfo.newVersion,this.patchAssest_version);
		// On a result of -1, the bin is marked for deletion. The dm version replaces the patch
		// version only when comparing dmVersion with the patch version yields 1.
		if(newer == -1) {

			isDeleteBin = true;

			//尝试用大厅包自带补丁包更新
			if(WZUtils.ParseVersion(dmVersion, this.patchAssest_version) == 1) {
				// Version and URL both switch to the dm package, as on the branch below.
				this.patchAssest_version = dmVersion;
				this.patchAssest_url = dmVersion_url;
			}
		}
		else {
			// Otherwise the current assets version is compared with dmVersion. A result of -1
			// switches to the dm package and clears isDeleteBin; any other result leaves the
			// server's patch settings and isDeleteBin untouched.
			newer = WZUtils.ParseVersion(WZPatcherHelper.vbVersionManager.AssetsVersionInfo.newVersion, dmVersion);
			if(newer == -1) {
				//补丁包合入
				isDeleteBin = false;
				this.patchAssest_version = dmVersion;
				this.patchAssest_url = dmVersion_url;
			}
		}

		//游戏必要资源包
		if(WZUtils.ParseVersion(oldConfig.unityNecessaryResVersion, unityNecessaryGameVersion) == -1) {

			//尝试用大厅包自带资源包更新
			if(WZUtils.ParseVersion(unityNecessaryGameVersion, this.unityNecessaryResVersion) == 1) {
				// Only the version change depends on this comparison; it adopts the game version
				// when the game version compares to the server's necessary version with result 1.
				this.unityNecessaryResVersion = unityNecessaryGameVersion;
			}
			// This is unconditional within the branch, so the path can point to the game package
			// while the version stays at the server's unityNecessaryResVersion.
			unityNecessaryResPath = unityNecessaryGameResPath;

		}
		else {
			//（必须）更新（游戏）资源包
			if(WZUtils.ParseVersion(unityNecessaryGameVersion, this.unityNecessaryResVersion) == 1) {
				// Here the version and the path move together, and only when the game version
				// compares to the server's necessary version with result 1.
				this.unityNecessaryResVersion = unityNecessaryGameVersion;
				unityNecessaryResPath = unityNecessaryGameResPath;
			}
		}

	}


}
