/*
 * Updates the app's patched asset APK. update stores the URL, target version and progress flag,
 * then checkUpdate does one of three things: finishes at once, downloads a ready APK, or streams a
 * zip into the folder that realSourceDirUnzip extracted from the installed APK. In the zip case
 * generateNewApk then rezips that folder into the down-cache APK. FinishAndroidAssestSuccess
 * records the version and announces success, and on a later start loadPatcher moves the cached APK
 * to its final path and patches resources from it. BackdownAssestApk runs the same download and
 * rebuild in background mode, where the rebuilt APK goes to LibSoEngine instead. State passes
 * between steps through httpUrl, isShowProcess, IsUsingBackdown and
 * AndroidInfo.WriteAssestVersion.
 */
package my.alvinex.common.update.manager;

import android.content.Context;

import java.io.File;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import my.alvinex.common.def.AndroidInfo;
import my.alvinex.common.def.ErrorCode;
import my.alvinex.common.def.Paths;
import my.alvinex.common.define.CSUpdateState;
import my.alvinex.common.ui.ProgressType;
import my.alvinex.common.ui.UpdateWndMgr;
import my.alvinex.common.update.HotUpdateMgr;
import my.alvinex.common.update.WZPatcherHelper;
import my.alvinex.common.update.manager.base.HotEngine;
import my.alvinex.common.update.patcher.ResourcePatcher;
import my.alvinex.common.utility.WZDebug;
import my.alvinex.common.utility.WZUtils;
import my.alvinex.common.utility.file.FileUtils;
import my.alvinex.common.utility.thread.GenerateZipThread;
import my.alvinex.common.utility.thread.GenerateZipThreadCallback;
import my.alvinex.common.utility.thread.HttpDownload;
import my.alvinex.common.utility.thread.HttpDownloadCallback;
import my.alvinex.common.utility.thread.HttpUnzipThread;
import my.alvinex.common.utility.thread.HttpUnzipThreadCallback;
import my.alvinex.common.utility.thread.UnzipThread;
import my.alvinex.common.utility.thread.UnzipThreadCallback;
import my.alvinex.common.utility.thread.UpdateThreads;

public class AssestEngine extends HotEngine {
    public String httpUrl;

    private boolean isShowProcess = false; //需要显示进度UI
    /**
     * In background mode the rebuilt APK stays at the down-cache path and is passed on together
     * with backdownSoUrl. Only BackdownAssestApk sets this flag.
     */
    private boolean IsUsingBackdown = false;
    private String backdownSoUrl = "";

    HttpUnzipThread httpUnzipThread;

    @Override
    public void init(Context context) {
        this.context = context;
    }

    public void loadPatcher() {
        // Loads when ParseVersion returns -1 for the shell's version name against the recorded
        // asset version, or when a background-built APK is complete. Otherwise the current
        // resources are kept.
        boolean needLoad = false;
        if (WZUtils.ParseVersion(WZUtils.getVersionName(context), WZPatcherHelper.vbVersionManager.AssetsVersionInfo.localVersion) == -1) {
            //壳子比hotapk更新，需要重新copy
            needLoad = true;
        } else if (WZPatcherHelper.vbVersionManager.IsFinishBackdownAssestApk()) {
            needLoad = true;
        }

        if (needLoad) {
            load();
        }
    }

    private void load() {
        String pathSrc = "";
        // A finished background build is taken from the down cache, otherwise the APK comes from
        // the local cache that FinishAndroidAssestSuccess renames into. Either one replaces any
        // file already at the final path.
        if (WZPatcherHelper.vbVersionManager.IsFinishBackdownAssestApk()) {
            pathSrc = Paths.getNewVersionApkLocalDownCache(context);
        } else {
            pathSrc = Paths.getNewVersionApkLocalCache(context);
        }
        String pathDest = Paths.getNewVersionApkLocal(context);
        File file = new File(pathSrc);
        if (file.exists()) {
            File fileDest = new File(pathDest);
            if (fileDest.exists()) {
                fileDest.delete();
            }
            file.renameTo(fileDest);
        }

        // The final path is patched even when nothing was moved, so an APK placed on an earlier
        // start is reused. Any Throwable from patching is logged and startup continues.
        file = new File(pathDest);
        if (file.exists()) {
            try {
                ResourcePatcher.isResourceCanPatch(context);
                ResourcePatcher.monkeyPatchExistingResources(context, file.getAbsolutePath());
            } catch (Throwable e) {
                WZDebug.LogError(e.getMessage());
            }
        }
    }

    /**
     * The parameter shadows the field, so the callbacks below use the caller's flag, not the one
     * set by update. In background mode, an already-extracted original package on a non-cover
     * install goes straight to the download. Otherwise checkNeedUnzipRealSource decides whether
     * extraction is needed.
     */
    public void realSourceDirUnzip(final boolean isShowProcess) {
        if (IsUsingBackdown) {
            //采用后台下载方式
            if (!AndroidInfo.CoverInstallation && HotUpdateMgr.getInstance().apkVersionManager.localVersion.isOriginalAPKUnziped) {
                //原始包已解压,直接下载
                startDownServerUpdate(null);
                return;
            }
        } else {
            if (!HotUpdateMgr.getInstance().apkVersionManager.checkNeedUnzipRealSource()) {
                HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.realSourceDir_Unzip_Success);
                return;
            }
        }

        if (isShowProcess) {
            UpdateWndMgr.getInstance().showDownloadingWnd();
        }

        // A missing installed APK reports ERROR_UNZIP_APKFILENOTEXIST and stops without sending
        // any message.
        if (!new File(WZPatcherHelper.realSourceDir).exists()) {
            WZUtils.onExceptionCaugt(ErrorCode.ERROR_UNZIP_APKFILENOTEXIST, null);
            WZDebug.LogError("完成原始apk未找到");
            return;
        }
        //有些包是不需要解压出来的，比如对大包只是传输时用到的
        UnzipThread unzipThread = new UnzipThread(WZPatcherHelper.realSourceDir, Paths.getOriginalResFolder(context), new UnzipThreadCallback() {
            @Override
            public void success() {
                if (isShowProcess) {
                    WZUtils.sendUpdateProgress(context, ProgressType.UnzipOriginalAPK, 1L, 1L, "soft_update_unzipapkfinish");
                }
                // The extracted flag is saved before continuing, so a later background run can
                // skip extraction.
                HotUpdateMgr.getInstance().apkVersionManager.localVersion.isOriginalAPKUnziped = true;
                HotUpdateMgr.getInstance().apkVersionManager.saveVersion();

                if (IsUsingBackdown) {
                    startDownServerUpdate(null);
                } else {
                    HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.realSourceDir_Unzip_Success);
                }
            }

            @Override
            public void process(int current, int totall) {
                if (isShowProcess) {
                    WZUtils.sendUpdateProgress(context, ProgressType.UnzipOriginalAPK, current, totall, "soft_update_unzipapk");
                }
            }

            @Override
            public void error(Exception e) {
                AndroidInfo.mUpdateState = CSUpdateState.UpdateState.sourceAPK_Unzip_Failed;
                WZUtils.onExceptionCaugt(ErrorCode.ERROR_UNZIP_ORIGINALAPK, null);
            }

            @Override
            public void inputEmpty() {
                AndroidInfo.mUpdateState = CSUpdateState.UpdateState.sourceAPK_Unzip_Failed;
                WZUtils.onExceptionCaugt(ErrorCode.ERROR_UNZIP_ORIGINALAPK, null);
                HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.realSourceDir_Unzip_Error);
            }
        });
        // These names go to setShieldNameList before start(), so the thread has the list when it
        // begins.
        List<String> shieldNameList = new ArrayList<>();
        shieldNameList.add("First.zip");
        shieldNameList.add("Second.zip");
        shieldNameList.add("SpecialRes.zip");
        shieldNameList.add("arm.zip");
        shieldNameList.add("arm64.zip");
        unzipThread.setShieldNameList(shieldNameList);
        UpdateThreads.addThread(unzipThread);
        unzipThread.start();
    }

    public void update(String url, String newVersion, boolean isShowProcess) {
        httpUrl = url;
        AndroidInfo.WriteAssestVersion = newVersion;
        this.isShowProcess = isShowProcess;
        checkUpdate();
    }

    /**
     * Downloads a finished asset APK straight to the down-cache path, skipping extraction and
     * rebuild. Success goes directly to FinishAndroidAssestSuccess.
     */
    private void directUpdateApkAssest() {
        String dest = Paths.getNewVersionApkLocalDownCache(context);
        HttpDownload download = new HttpDownload(httpUrl, dest, new HttpDownloadCallback() {
            @Override
            public void success(File outfile) {
                FinishAndroidAssestSuccess();
            }

            @Override
            public void process(float done, float all) {
                if (isShowProcess) {
                    WZUtils.sendUpdateProgress(context, 40, (int) done, (int) all, "soft_update_res");
                }
            }

            @Override
            public void ResponseError(int code) {
                AndroidInfo.mUpdateState = CSUpdateState.UpdateState.androidAssest_failed;
                // HTTP status codes are offset into the error range, so 404 becomes 3001404.
                WZUtils.onExceptionCaugt(code + 3001000, null);
            }

            @Override
            public void downloadError(Exception e) {
                AndroidInfo.mUpdateState = CSUpdateState.UpdateState.androidAssest_failed;
                WZDebug.LogReport(httpUrl + "   " + e.getMessage());
                // Socket, unknown-host and protocol failures are reported as network errors;
                // anything else is a general hot-resource error.
                if (e instanceof SocketException ||
                        e instanceof UnknownHostException || e instanceof ProtocolException) {
                    WZUtils.onExceptionCaugt(ErrorCode.NETERROR_UPDATE_HOTRES, null);
                } else {
                    WZUtils.onExceptionCaugt(ErrorCode.ERROR_UPDATE_HOTRES, null);
                }
            }
        });
        UpdateThreads.addThread(download);
        download.start();
    }

    public void checkUpdate() {
        // Any ParseVersion result other than -1 for local against target means nothing is
        // downloaded, and success is sent at once.
        if (WZUtils.ParseVersion(WZPatcherHelper.vbVersionManager.AssetsVersionInfo.localVersion, AndroidInfo.WriteAssestVersion) != -1) {
            HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.AndroidAssest_Success);
            return;
        }
        if (HotUpdateMgr.getInstance().apkVersionManager.serverVersion.ApkAssest) {
            directUpdateApkAssest();
        } else {
            // With isDeleteBin, the bin folder under the extracted original resources is deleted
            // recursively before the new zip is applied.
            if (HotUpdateMgr.getInstance().apkVersionManager.serverVersion.isDeleteBin) {
                FileUtils.RecursionDeleteFile(new File(Paths.getOriginalResBinFolder(context)), true);
            }
            startDownServerUpdate(null);
        }
    }

    void startDownServerUpdate(List<String> filterSubFolder) {
        // The zip is unpacked into the same folder realSourceDirUnzip filled, so downloaded files
        // overlay the original ones before generateNewApk zips the folder.
        String localPath = Paths.getOriginalResFolder(context);
        if (isShowProcess) {
            UpdateWndMgr.getInstance().showDownloadingWnd();
        }
        if (isShowProcess) {
            // Progress starts at 0 of 1 and is set to 1 of 1 on success, using the same type 40 as
            // the direct download.
            WZUtils.sendUpdateProgress(context, 40, 0L, 1L, "soft_update_res");
        }
        if (httpUnzipThread != null) {
            httpUnzipThread = null;
        }
        httpUnzipThread = new HttpUnzipThread(httpUrl, localPath, new HttpUnzipThreadCallback() {
            @Override
            public void success() {
                if (isShowProcess) {
                    WZUtils.sendUpdateProgress(context, 40, 1L, 1L, "soft_update_res");
                }
                //重新生成新的APK
                generateNewApk();
            }

            @Override
            public void process(int done, int total) {
                if (isShowProcess) {
                    WZUtils.sendUpdateProgress(context, 40, done, total, "soft_update_res");
                }
            }

            @Override
            public void loadError(Exception e) {
                AndroidInfo.mUpdateState = CSUpdateState.UpdateState.androidAssest_failed;
                WZDebug.LogReport(httpUrl + "   " + e.getMessage());
                if (e instanceof SocketException ||
                        e instanceof UnknownHostException || e instanceof ProtocolException) {
                    WZUtils.onExceptionCaugt(ErrorCode.NETERROR_UPDATE_HOTRES, null);
                } else {
                    WZUtils.onExceptionCaugt(ErrorCode.ERROR_UPDATE_HOTRES, null);
                }
            }

            @Override
            public void unzipError(Exception e) {
                AndroidInfo.mUpdateState = CSUpdateState.UpdateState.androidAssest_failed;
                WZUtils.onExceptionCaugt(ErrorCode.ERROR_UNZIP_HOTRES, null);
            }

            @Override
            public void wrongFile(String fileName) {
                // A file that fails the archive check is reported by name with ERROR_FILE_HOTRES.
                AndroidInfo.mUpdateState = CSUpdateState.UpdateState.androidAssest_failed;
                WZDebug.LogError("hotRes压缩包文件校验失败" + fileName);
                WZUtils.onExceptionCaugt(ErrorCode.ERROR_FILE_HOTRES, fileName);
            }

            @Override
            public void responseError(int errCode) {
                AndroidInfo.mUpdateState = CSUpdateState.UpdateState.androidAssest_failed;
                WZUtils.onExceptionCaugt(errCode + 3001000, null);
            }
        });
        UpdateThreads.addThread(httpUnzipThread);
        httpUnzipThread.start();
    }

    void generateNewApk() {
        // Zips the whole extracted resource folder into the down-cache APK path. IsAvoidSoFile is
        // set before start() so the thread sees it.
        GenerateZipThread generateZipThread = new GenerateZipThread(new File(Paths.getOriginalResFolder(context)), Paths.getNewVersionApkLocalDownCache(context), new GenerateZipThreadCallback() {
            @Override
            public void success() {
                if (!IsUsingBackdown) {
                    //主动刷新时由loadPatcher来执行重命令此回调,自动更新时直接修改资源信息
                    FinishAndroidAssestSuccess();
                } else {
                    //后台下载ASSEST失败,或者APK不需更新的.采用后台下载方式
                    HotEngine.getInstance(LibSoEngine.class).BackdownAssestApk(context, backdownSoUrl);
                }
            }

            @Override
            public void process(long done, long all) {
                if (isShowProcess) {
                    WZUtils.sendUpdateProgress(context, ProgressType.ZipFixedAPK, done, all, "soft_update_zipapk");
                }
            }

            @Override
            public void error() {
                // A failed rebuild only reports ERROR_ZIPAPK; no update state or message is sent.
                WZUtils.onExceptionCaugt(ErrorCode.ERROR_ZIPAPK, null);
            }
        });
        generateZipThread.IsAvoidSoFile = true;
        UpdateThreads.addThread(generateZipThread);
        generateZipThread.start();
    }

    public void FinishAndroidAssestSuccess() {
        // The zip-finished progress is skipped on the direct APK path, where no zip step ran.
        if (isShowProcess) {
            if (!HotUpdateMgr.getInstance().apkVersionManager.serverVersion.ApkAssest) {
                WZUtils.sendUpdateProgress(context, ProgressType.ZipFixedAPK, 1L, 1L, "soft_update_zipapkfinish");
            }
        }
        if (!IsUsingBackdown) {
            //非后台下载,需要重命名操作
            RenameDownCacheApkToLocalCache();
        }

        // The target version goes into the APK version record first. The asset record's
        // localVersion is then raised unless ParseVersion returns 1, and useBackdownFile records
        // which mode produced the APK before both are saved.
        HotUpdateMgr.getInstance().apkVersionManager.localVersion.patchAssest_version = AndroidInfo.WriteAssestVersion;
        HotUpdateMgr.getInstance().apkVersionManager.saveVersion();
        if (WZUtils.ParseVersion(WZPatcherHelper.vbVersionManager.AssetsVersionInfo.localVersion, AndroidInfo.WriteAssestVersion) != 1) {
            //本地APK版本小于当前下载安装包,需要更新
            WZPatcherHelper.vbVersionManager.AssetsVersionInfo.localVersion = AndroidInfo.WriteAssestVersion;
        }
        WZPatcherHelper.vbVersionManager.AssetsVersionInfo.useBackdownFile = IsUsingBackdown;
        WZPatcherHelper.vbVersionManager.saveVersion();

        //AndroidAssest成功,正常走现有逻辑
        HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.AndroidAssest_Success);
    }

    /**
     * Moves the down-cache APK to the local-cache path, replacing any older one. If nothing was
     * built or downloaded, it does nothing.
     */
    public void RenameDownCacheApkToLocalCache() {
        String pathSrc = Paths.getNewVersionApkLocalDownCache(context);
        String pathDest = Paths.getNewVersionApkLocalCache(context);
        File file = new File(pathSrc);
        if (file.exists()) {
            File fileDest = new File(pathDest);
            if (fileDest.exists()) {
                fileDest.delete();
            }
            file.renameTo(fileDest);
        }
    }

    /**
     * Forces background mode with no progress UI and keeps LibSoUrl for the hand-off to
     * LibSoEngine after the rebuild. This class never clears the flag, so later runs on this
     * instance stay in background mode.
     */
    public void BackdownAssestApk(Context context, String url, String LibSoUrl) {
        httpUrl = url;
        backdownSoUrl = LibSoUrl;
        this.context = context;
        isShowProcess = false;
        IsUsingBackdown = true;
        WZDebug.Log("开始后台下载APK文件:" + httpUrl);
        startDownServerUpdate(null);
    }
}
