/*
 * Boots a host application by hand: attachBaseContext records the shell Application and the real
 * entry class name, derives the app's CPU ABI, reinitialises the hot-update engine by reflection,
 * then creates the real Application by name and attaches it to the shell's context. The static
 * vbVersionManager, which this class never assigns, backs the rest: per-component version checks
 * that start LibSo, Assets or Dex engine downloads, a finished check over all three, and
 * collectUpdateSize, which sums remote download sizes in megabytes.
 */
package my.alvinex.common.update;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;

import my.alvinex.common.data.version.VBVersionManager;
import my.alvinex.common.data.version.base.VersionConfig;
import my.alvinex.common.def.AndroidInfo;
import my.alvinex.common.ui.ProgressValueManager;
import my.alvinex.common.update.manager.AssestEngine;
import my.alvinex.common.update.manager.DexEngine;
import my.alvinex.common.update.manager.LibSoEngine;
import my.alvinex.common.update.manager.base.HotEngine;
import my.alvinex.common.utility.WZDebug;
import my.alvinex.common.utility.WZUtils;
import my.alvinex.common.utility.file.FileUtils;

public class WZPatcherHelper {
    /**
     * Same object as cw once reflectRealApplication succeeds; stays null if it failed.
     */
    static Application realApplication;
    static String realApplicationName;
    public static String realSourceDir;//原始安装包路径

    static String engineHelper = "my.alvinex.common.update.WZEngineHelper";

    public static VBVersionManager vbVersionManager;

    static Context context;
    static ContextWrapper cw;

    public static void onCreate() {
    }

    /**
     * Order matters here. The ABI is set before anything reads AndroidInfo.appCpu, and reinit runs
     * before Class.forName resolves the real application class. The real instance is attached
     * last, once it exists. Failures in the first two reflective steps are only logged, while a
     * failure to attach is rethrown.
     */
    public static void attachBaseContext(Application base, String realEntry) {
        context = base;
        realApplicationName = realEntry;
        realSourceDir = base.getApplicationInfo().sourceDir;
        //Cpu信息
        initCpuInfo();

        reInvokeHotEngine();
        reflectRealApplication();
        invokeApplicationAttachBaseContext();
    }

    /**
     * Takes the ABI from the last path segment of nativeLibraryDir, so ".../lib/arm64" gives
     * "arm64". A trailing slash makes the index equal the length, so Build.CPU_ABI is used instead
     * and the method returns before the ARM check.
     */
    private static void initCpuInfo() {
        try {
            String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
            int apkCpuIndex = nativeLibraryDir.lastIndexOf("/") + 1;
            if (apkCpuIndex < nativeLibraryDir.length()) {
                AndroidInfo.appCpu = nativeLibraryDir.substring(apkCpuIndex);
            } else {
                AndroidInfo.appCpu = Build.CPU_ABI;
                return;
            }
        } catch (Exception e) {
            AndroidInfo.appCpu = Build.CPU_ABI;
        }
        WZDebug.Log("Cpu:" + AndroidInfo.appCpu);

        // A non-ARM result such as "x86" is replaced by the device's preferred ABI:
        // SUPPORTED_ABIS[0] on API 21 and up, otherwise Build.CPU_ABI.
        String currentCpuFilter = AndroidInfo.appCpu.toLowerCase();
        if (!currentCpuFilter.contains("arm") && !currentCpuFilter.contains("arm64")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AndroidInfo.appCpu = Build.SUPPORTED_ABIS[0];
            } else {
                AndroidInfo.appCpu = Build.CPU_ABI;
            }
            WZDebug.Log("AndroidInfo.appCpu:" + AndroidInfo.appCpu);
        }
    }

    /**
     * Reads only the first two lines of /proc/cpuinfo. Element 0 joins the first line's
     * whitespace-split fields from index 2 on, each followed by a space, so "Processor : AArch64
     * rev 4" gives "AArch64 rev 4 ". Element 1 is the second line's third field. An IOException
     * returns whatever was filled so far.
     */
    public static String[] getCpuInfo() {
        String cpuInfo[] = {"", ""};  //1-cpu型号  //2-cpu频率
        String[] fields;
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader reader = new BufferedReader(fr, 8192);
            fields = reader.readLine().split("\\s+");
            for (int i = 2; i < fields.length; i++) {
                cpuInfo[0] = cpuInfo[0] + fields[i] + " ";
            }
            fields = reader.readLine().split("\\s+");
            cpuInfo[1] += fields[2];
            reader.close();
        } catch (IOException e) {
        }
        return cpuInfo;
    }

    private static Application reflectRealApplication() {
        try {
            Class<?> realApplicationClass = Class.forName(realApplicationName);
            cw = (ContextWrapper) realApplicationClass.newInstance();
            realApplication = (Application) cw;
        } catch (Exception e) {
            WZDebug.LogError("反射真实application异常", e);
        }

        return realApplication;
    }

    private static void invokeApplicationAttachBaseContext() {
        try {
            // attachBaseContext is protected on ContextWrapper, so it is looked up there and made
            // accessible before being called on the real instance with the shell's context.
            Method m = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
            m.setAccessible(true);
            m.invoke(cw, context);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reInvokeHotEngine() {
        try {
            // The helper is created from the name in engineHelper, and reinit is reached through
            // getDeclaredMethod and setAccessible, so it can be called whatever its visibility.
            WZEngineHelper engine = (WZEngineHelper) Class.forName(engineHelper).newInstance();
            Method m = WZEngineHelper.class.getDeclaredMethod("reinit", Context.class);
            m.setAccessible(true);
            m.invoke(engine, context);
        } catch (Exception e) {
            WZDebug.LogError("真实application重新初始化异常", e);
        }
    }

    public static Application getRealApplication() {
        return realApplication;
    }

    public static boolean isAndroidUpdateFinish() {
        return vbVersionManager.AssetsVersionInfo.hasUpdateFinished() && vbVersionManager.LibSoVersionInfo.hasUpdateFinished() && vbVersionManager.DexVersionInfo.hasUpdateFinished();
    }

    /**
     * When ParseVersion returns -1 for the recorded new version against the remote one, newVersion
     * takes the remote value, isSoUpdated is cleared and the LibSo download starts. Any other
     * result marks it updated without a download. The asset and dex methods below follow the same
     * pattern.
     */
    static public void initSoUpdateInfo(VersionConfig hot) {
        if (WZUtils.ParseVersion(vbVersionManager.LibSoVersionInfo.newVersion, hot.libSoVersion) == -1) {
            AndroidInfo.isSoUpdated = false;
            vbVersionManager.LibSoVersionInfo.newVersion = hot.libSoVersion;
            HotEngine.getInstance(LibSoEngine.class).update(hot.libSoUrl, hot.libSoVersion, hot.showDownloadingWnd);
        } else {
            AndroidInfo.isSoUpdated = true;
        }
    }

    static public void initAndroidAssetsUpdateInfo(VersionConfig hot) {
        if (WZUtils.ParseVersion(vbVersionManager.AssetsVersionInfo.newVersion, hot.patchAssest_version) == -1) {
            vbVersionManager.AssetsVersionInfo.newVersion = hot.patchAssest_version;
            AndroidInfo.isAndroidAssetUpdated = false;
            HotEngine.getInstance(AssestEngine.class).update(hot.patchAssest_url, hot.patchAssest_version, hot.showDownloadingWnd);
        } else {
            AndroidInfo.isAndroidAssetUpdated = true;
        }
    }

    /**
     * Unlike the other two, a dex download also sets needRestart.
     */
    static public void initDexUpdateInfo(VersionConfig hot) {
        if (WZUtils.ParseVersion(vbVersionManager.DexVersionInfo.newVersion, hot.dex_version) == -1) {
            AndroidInfo.needRestart = true;
            AndroidInfo.isDexUpdated = false;
            vbVersionManager.DexVersionInfo.newVersion = hot.dex_version;
            HotEngine.getInstance(DexEngine.class).update(hot.dex_url, hot.dex_version, hot.showDownloadingWnd);
        } else {
            AndroidInfo.isDexUpdated = true;
        }
    }

    /**
     * 统计所有需要更新的资源大小
     */
    static public int collectUpdateSize(VersionConfig rmtConfig) {
        // Each URL is opened on the calling thread and its Content-Length is converted with
        // bytesToMB. Each size goes into its ProgressValueManager field and into the sum, so dex
        // 12 and so 3 give 15. The APK size only goes to AndroidInfo.apkSize, and a null config
        // returns 0.
        int resSize = 0;

        if (rmtConfig == null)
            return resSize;

        if (HotUpdateMgr.getInstance().apkVersionManager.isNeedUpdateHotApk()) {
            try {
                AndroidInfo.apkSize = FileUtils.bytesToMB(new URL(rmtConfig.hotAPKUrl).openConnection().getContentLength());
            } catch (IOException e) {
                WZDebug.LogError("dexSize获取异常", e);
            }
        }

        //dex
        if (WZUtils.ParseVersion(vbVersionManager.DexVersionInfo.newVersion, rmtConfig.dex_version) == -1) {
            try {
                // An IOException only logs and leaves this part out of the total.
                resSize += (ProgressValueManager.DexResSize = FileUtils.bytesToMB(new URL(rmtConfig.dex_url).openConnection().getContentLength()));
            } catch (IOException e) {
                WZDebug.LogError("dexSize获取异常", e);
            }
        }

        //so
        if (WZUtils.ParseVersion(vbVersionManager.LibSoVersionInfo.newVersion, rmtConfig.libSoVersion) == -1) {
            try {
                resSize += (ProgressValueManager.SoResSize = FileUtils.bytesToMB(new URL(rmtConfig.libSoUrl).openConnection().getContentLength()));
            } catch (IOException e) {
                WZDebug.LogError("SoSize获取异常", e);
            }
        }
        //热更
        if (WZUtils.ParseVersion(vbVersionManager.AssetsVersionInfo.newVersion, rmtConfig.patchAssest_version) == -1) {
            try {
                resSize += (ProgressValueManager.AssestResSize = FileUtils.bytesToMB(new URL(rmtConfig.patchAssest_url).openConnection().getContentLength()));
            } catch (IOException e) {
                WZDebug.LogError("hotres Size获取异常", e);
            }
        }
        //特殊处理版本路单条更新资源
        if (HotUpdateMgr.getInstance().apkVersionManager.isUpdateNecessaryRes() == -1) {
            try {
                // This size comes from the server version's URL rather than rmtConfig, and is
                // counted when isUpdateNecessaryRes returns -1.
                resSize += (ProgressValueManager.NecessaryResSize = FileUtils.bytesToMB(new URL(HotUpdateMgr.getInstance().apkVersionManager.serverVersion.unityNecessaryResPath).openConnection().getContentLength()));
            } catch (IOException e) {
                WZDebug.LogError("specialres Size获取异常", e);
            }
        }
        return resSize;
    }
}
