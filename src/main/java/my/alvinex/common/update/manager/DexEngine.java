/*
 * Keeps a downloadable dex patch in step with a target version, and does so only on devices at or
 * below AndroidInfo.dexLimitApiLevel. At start-up, initLocalDex loads every dex file already in
 * the local dex folder when the stored dex version is ahead of the installed app version. update
 * records the URL, target and progress flag, and checkUpdate then clears the native resource
 * folder and calls startDownServerUpdate, which fetches and unpacks the archive on an
 * HttpUnzipThread. The thread's callbacks either write the new version to
 * WZPatcherHelper.vbVersionManager and send Dex_Success to HotUpdateMgr, or set dex_Load_Failed
 * and report an error code.
 */
package my.alvinex.common.update.manager;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;

import my.alvinex.common.def.AndroidInfo;
import my.alvinex.common.def.ErrorCode;
import my.alvinex.common.def.Paths;
import my.alvinex.common.define.CSUpdateState;
import my.alvinex.common.ui.ProgressType;
import my.alvinex.common.update.HotUpdateMgr;
import my.alvinex.common.update.WZPatcherHelper;
import my.alvinex.common.update.manager.base.HotEngine;
import my.alvinex.common.update.patcher.DexPatcher;
import my.alvinex.common.utility.WZDebug;
import my.alvinex.common.utility.WZUtils;
import my.alvinex.common.utility.file.FileUtils;
import my.alvinex.common.utility.thread.HttpUnzipThread;
import my.alvinex.common.utility.thread.HttpUnzipThreadCallback;
import my.alvinex.common.utility.thread.UpdateThreads;

public class DexEngine extends HotEngine{
    public DexEngine(){}

    /**
     * These fields are set by update and read by checkUpdate, so a direct call to checkUpdate uses
     * whatever the last update stored.
     */
    public String httpUrl;
    public String targetVersion;
    private boolean isShowProcess = false;

    public void init(Context context) {
        this.context = context;
    }

    /**
     * 如果本地dex版本比apk版本新则加载本地dex
     */
    public void initLocalDex()
    {
        // Every entry point repeats this guard, so on newer API levels the engine does nothing and
        // sends no message at all.
        if(Build.VERSION.SDK_INT > AndroidInfo.dexLimitApiLevel)
            return;

        // Only a result of -1 loads the local dex; any other result leaves the local dex folder
        // unloaded.
        if(WZUtils.ParseVersion(WZUtils.getVersionName(context), WZPatcherHelper.vbVersionManager.DexVersionInfo.localVersion) == -1)
        {
            loadLocalDex(Paths.getDexLocalPath(context));
        }
    }

    private void loadLocalDex(String spath)
    {
        if(Build.VERSION.SDK_INT > AndroidInfo.dexLimitApiLevel)
            return;

        File f = new File(spath);
        if (f.exists())
        {
            for (File file : f.listFiles())
            {
                // The suffix test matches any path ending in dex, with or without a dot, and each
                // match goes to DexPatcher.loadDex in listing order.
                if (file.getAbsolutePath().endsWith("dex"))
                {
                    DexPatcher.loadDex(context, file);
                }
            }
        }
    }

    public void update(String url, String targetVersion, boolean isShowProcess)
    {
        if(Build.VERSION.SDK_INT > AndroidInfo.dexLimitApiLevel)
            return;


        this.httpUrl = url;
        this.targetVersion = targetVersion;
        this.isShowProcess = isShowProcess;
        checkUpdate();
    }


    public void checkUpdate()
    {
        if(Build.VERSION.SDK_INT > AndroidInfo.dexLimitApiLevel)
            return;


        // Any result other than -1 returns silently without Dex_Success; startDownServerUpdate
        // repeats this check but does send the message.
        if(WZUtils.ParseVersion(WZPatcherHelper.vbVersionManager.DexVersionInfo.localVersion, targetVersion) != -1) {
            return;
        }

        //清空本地native资源文件
        FileUtils.RecursionDeleteFile(new File(Paths.getOriginalResBinFolder(context)),true);

        startDownServerUpdate(httpUrl, targetVersion, isShowProcess);
    }



    void startDownServerUpdate(String downloadUrl, final String targetVersion, final boolean showProgress)
    {
        if(Build.VERSION.SDK_INT > AndroidInfo.dexLimitApiLevel)
            return;


        // A missing context, URL or target is treated as nothing to do and reported as
        // Dex_Success, so the update flow moves on rather than waiting.
        if (context == null || targetVersion == null || targetVersion.isEmpty() || downloadUrl == null || downloadUrl.isEmpty()) {
            HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.Dex_Success);
            return;
        }

        if(WZUtils.ParseVersion(WZPatcherHelper.vbVersionManager.DexVersionInfo.localVersion, targetVersion) != -1)
        {
            HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.Dex_Success);
            return;
        }

        String saveFilePath = Paths.getDexLocalPath(context);

        // Progress is shown as 0 of 1 before the thread starts and 1 of 1 on success; intermediate
        // process callbacks are ignored.
        if(showProgress)
            WZUtils.sendUpdateProgress(context, ProgressType.DownAndUnzipDex, 0, 1, "soft_update_dex");
        HttpUnzipThread thread = new HttpUnzipThread(downloadUrl, saveFilePath,
                new HttpUnzipThreadCallback() {
                    @Override
                    public void success() {
                        if(showProgress)
                            WZUtils.sendUpdateProgress(context, ProgressType.DownAndUnzipDex, 1, 1, "soft_update_dex");

                        // The version is stored and saved only after the archive is fully
                        // downloaded and unpacked, so a failed run keeps the old version and the
                        // next check downloads again.
                        WZPatcherHelper.vbVersionManager.DexVersionInfo.localVersion = targetVersion;
                        WZPatcherHelper.vbVersionManager.saveVersion();

                        HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.Dex_Success);
                    }

                    @Override
                    public void process(int current, int count) {

                    }

                    @Override
                    public void loadError(Exception e) {
                        AndroidInfo.mUpdateState = CSUpdateState.UpdateState.dex_Load_Failed;
                        WZDebug.LogReport("dex_Load_Failed   "+e.getMessage());

                        // Socket, unknown-host and protocol failures get the network error code,
                        // which keeps them apart from other download failures.
                        if (e instanceof SocketException || e instanceof UnknownHostException ||e instanceof ProtocolException )
                        {
                            WZUtils.onExceptionCaugt(ErrorCode.NETERROR_UPDATE_DEX, null);
                            return;
                        }

                        WZUtils.onExceptionCaugt(ErrorCode.ERROR_UPDATE_DEX, null);
                    }

                    @Override
                    public void unzipError(Exception e) {
                        AndroidInfo.mUpdateState = CSUpdateState.UpdateState.dex_Load_Failed;

                        WZUtils.onExceptionCaugt(ErrorCode.ERROR_UNZIP_DEX, null);
                    }

                    @Override
                    public void wrongFile(String localName) {
                        AndroidInfo.mUpdateState = CSUpdateState.UpdateState.dex_Load_Failed;
                        WZDebug.LogError("Dex压缩包文件校验失败" + localName);
                        WZUtils.onExceptionCaugt(ErrorCode.ERROR_FILE_DEX, localName);
                    }

                    @Override
                    public void responseError(int responseCode) {
                        AndroidInfo.mUpdateState = CSUpdateState.UpdateState.dex_Load_Failed;
                        // The HTTP status is folded into the code, so a 404 response reports
                        // 4001000 + 404 = 4001404.
                        WZUtils.onExceptionCaugt(4001000 + responseCode,
                                null);
                    }
                });
        UpdateThreads.addThread(thread);
        thread.start();
    }
}
