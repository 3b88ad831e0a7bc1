/*
 * Downloads and unpacks native library archives for AndroidInfo.appCpu, and loads them at
 * start-up. update stores the wanted version in AndroidInfo.WriteSoVersion, and checkUpdate either
 * reports LibSo_Success at once or calls startDownServerUpdate. That method runs an
 * HttpUnzipThread into the normal save folder, or into the cache folder when BackdownAssestApk has
 * set IsUsingBackdown. On success, LogSoSuccessUpdate records the version and the backdown flag in
 * WZPatcherHelper.vbVersionManager. loadPatcher runs at most once and hands SoPatcher either the
 * origin folder or the versioned folder, first moving a finished backdown cache into the versioned
 * folder.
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
import my.alvinex.common.game.UnityGame;
import my.alvinex.common.ui.ProgressType;
import my.alvinex.common.ui.UpdateWndMgr;
import my.alvinex.common.update.HotUpdateMgr;
import my.alvinex.common.update.WZPatcherHelper;
import my.alvinex.common.update.manager.base.HotEngine;
import my.alvinex.common.update.patcher.SoPatcher;
import my.alvinex.common.utility.WZDebug;
import my.alvinex.common.utility.WZUtils;
import my.alvinex.common.utility.file.FileUtils;
import my.alvinex.common.utility.thread.HttpUnzipThread;
import my.alvinex.common.utility.thread.HttpUnzipThreadCallback;
import my.alvinex.common.utility.thread.UpdateThreads;

public class LibSoEngine extends HotEngine {
    public LibSoEngine(){}

    public String httpUrl;
    private boolean isShowProcess = false;
    /**
     * The flag is set before loading, so a second call returns even if the first load threw.
     */
    public boolean IsLoadPatcher = false;


    public void init(Context context) {
        this.context = context;
    }

    public void update(String url, String soversion, boolean isShowProcess)
    {
        this.httpUrl = url;
        // The target is kept in AndroidInfo rather than on the engine, so LogSoSuccessUpdate
        // compares against whichever version was stored there last.
        AndroidInfo.WriteSoVersion = soversion;
        this.isShowProcess= isShowProcess;
        checkUpdate();
    }


    public void checkUpdate()
    {
        // Any result but -1 counts as up to date and reports success without a download.
        if(WZUtils.ParseVersion(WZPatcherHelper.vbVersionManager.LibSoVersionInfo.localVersion, AndroidInfo.WriteSoVersion) != -1) {
            HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.LibSo_Success);
            return;
        }

        AndroidInfo.mUpdateState = CSUpdateState.UpdateState.so_Loading;
        startDownServerUpdate(null);
    }


    void startDownServerUpdate(List<String> avoidSoList)
    {
        // In a backdown run isShowProcess is false, so no window opens and no later progress is
        // sent, although the opening 0-of-1 progress below is always sent.
        if(isShowProcess)
            UpdateWndMgr.getInstance().showDownloadingWnd();


        // The cache folder keeps a background download apart from the libraries in use until
        // loadPatcher renames it into place.
        File saveFilePath = IsUsingBackdown ? new File(Paths.getSoVersionCacheSavePath(context, AndroidInfo.appCpu)): new File(Paths.getSoVersionSavePath(context, AndroidInfo.appCpu));

        WZUtils.sendUpdateProgress(context, ProgressType.DownAndUnzipLibSo, 0, 1, "soft_update_libso");
        HttpUnzipThread thread = new HttpUnzipThread(httpUrl,
                saveFilePath.getPath(), new HttpUnzipThreadCallback() {
            @Override
            public void success() {
                if(isShowProcess)
                    WZUtils.sendUpdateProgress(context, ProgressType.DownAndUnzipLibSo, 1, 1, "soft_update_libso");
                LogSoSuccessUpdate();
            }

            @Override
            public void process(int current, int count) {
                if(isShowProcess)
                    WZUtils.sendUpdateProgress(context, ProgressType.DownAndUnzipLibSo, current, count, "soft_update_libso");
            }

            @Override
            public void loadError(Exception e) {
                AndroidInfo.mUpdateState = CSUpdateState.UpdateState.so_Load_Failed;
                WZDebug.LogReport(httpUrl+"  startDownServerUpdate   "+e.getMessage());

                if (e instanceof SocketException || e instanceof UnknownHostException ||e instanceof ProtocolException )
                {
                    WZUtils.onExceptionCaugt(ErrorCode.NETERROR_UPDATE_LibSo, null);
                    return;
                }

                WZUtils.onExceptionCaugt(ErrorCode.ERROR_UPDATE_LibSo, null);
            }

            @Override
            public void unzipError(Exception e) {
                AndroidInfo.mUpdateState = CSUpdateState.UpdateState.so_Load_Failed;
                WZDebug.LogReport(httpUrl+"    "+e.getMessage());

                WZUtils.onExceptionCaugt(ErrorCode.ERROR_UNZIP_LibSo, null);
            }

            @Override
            public void wrongFile(String localName) {
                AndroidInfo.mUpdateState = CSUpdateState.UpdateState.so_Load_Failed;
                WZDebug.LogError("lib压缩包文件校验失败" + localName);
                WZUtils.onExceptionCaugt(ErrorCode.ERROR_FILE_LIB, localName);
            }

            @Override
            public void responseError(int responseCode) {
                AndroidInfo.mUpdateState = CSUpdateState.UpdateState.so_Load_Failed;
                // For example, a 503 response reports 5001000 + 503 = 5001503.
                WZUtils.onExceptionCaugt(5001000+responseCode,
                        null);
            }
        });
        UpdateThreads.addThread(thread);
        thread.start();
    }

    private void LogSoSuccessUpdate(){
        // The stored version is replaced unless ParseVersion returns 1, so a local version
        // reported as ahead of the target is kept.
        if(WZUtils.ParseVersion(WZPatcherHelper.vbVersionManager.LibSoVersionInfo.localVersion, AndroidInfo.WriteSoVersion) != 1) {
            WZPatcherHelper.vbVersionManager.LibSoVersionInfo.localVersion = AndroidInfo.WriteSoVersion;
        }
        WZPatcherHelper.vbVersionManager.LibSoVersionInfo.useBackdownFile = IsUsingBackdown;
        WZPatcherHelper.vbVersionManager.saveVersion();

        // LibSo_Success is sent only when progress is shown; a background backdown instead
        // notifies AssestEngine and Unity below.
        if(isShowProcess)
            HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.LibSo_Success);

        if(IsUsingBackdown){
            HotEngine.getInstance(AssestEngine.class).FinishAndroidAssestSuccess();
            UnityGame.sendCallback("IL2CPPDownloaded", null);
        }
    }


    public void loadPatcher()
    {
        if(IsLoadPatcher)
            return;

        IsLoadPatcher = true;

        // This is the list held by apkVersionManager, so the entry added below stays in it for any
        // later reader.
        ArrayList<String> avoidList = HotUpdateMgr.getInstance().apkVersionManager.AvoidSoList;

        // The origin folder is used only when the result is not -1 and no backdown has finished;
        // otherwise the downloaded libraries in the versioned folder are loaded.
        if(WZUtils.ParseVersion(WZUtils.getVersionName(context), WZPatcherHelper.vbVersionManager.LibSoVersionInfo.localVersion) != -1 && WZPatcherHelper.vbVersionManager.IsFinishBackdownAssestApk() == false)
        {


            try{
                SoPatcher.load(context, Paths.getSoOriginSavePath(context, AndroidInfo.appCpu), avoidList);
            }catch(Throwable e){
                WZDebug.LogError("加载So异常", e);
            }
        }
        else
        {
            try{
                // Depending on the server's IL2CPP flag, the library of the other runtime is
                // excluded from loading: libil2cpp when the flag is false, and mono when it is
                // true.
                if(HotUpdateMgr.getInstance().apkVersionManager.serverVersion.IL2CPP == false) {
                    avoidList.add("libil2cpp");
                }
                else {
                    avoidList.add("mono");
                }

                String soSavePath = Paths.getSoVersionSavePath(context, AndroidInfo.appCpu);
                if(WZPatcherHelper.vbVersionManager.IsFinishBackdownAssestApk())
                {
                    //判断原先备份下载文件是否存在，存在则重命名文件
                    File tmp_soCacheSavePath = new File(Paths.getSoVersionCacheSavePath(context, AndroidInfo.appCpu));
                    // The old versioned folder is deleted first so that the cache folder can take
                    // its name.
                    if(tmp_soCacheSavePath.exists())
                    {
                        File tmp_soSavePath = new File(soSavePath);
                        FileUtils.RecursionDeleteFile(tmp_soSavePath,true);
                        tmp_soCacheSavePath.renameTo(tmp_soSavePath);
                    }
                }

                SoPatcher.load(context, Paths.getSoVersionSavePath(context, AndroidInfo.appCpu), avoidList);
            }catch(Throwable e){
                WZDebug.LogError("加载So异常", e);
            }
        }
    }


    /**
     * When true, downloads go to the cache folder, and success also finishes AssestEngine and
     * notifies Unity.
     */
    public boolean IsUsingBackdown = false;
    /**
     * 从指定地址下载so到备份缓存目录
     * @param context
     */
    public void BackdownAssestApk(Context context, String url)
    {
        this.context = context;
        this.httpUrl = url;
        // Backdown runs without progress UI and calls startDownServerUpdate directly, skipping the
        // version check in checkUpdate.
        this.isShowProcess = false;
        this.IsUsingBackdown = true;

        startDownServerUpdate(null);
    }
}
