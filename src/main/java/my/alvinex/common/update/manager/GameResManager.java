/*
 * Unpacks the game resource archives listed in AndroidInfo.UnzipRes from the class path into the
 * external files folder, one at a time, and persists how many are done in localVersion.unzipcount.
 * gameResourceCheck starts or resumes the chain, gameResource2Check continues it later, and
 * beginUnzip runs each archive on an UnzipThread. The worker reports back through mHandler, whose
 * messages call gameResourceFileUnzipSuccess or gameResourceFileUnzipError on the handler's
 * thread. Success advances the counter and saves it, while failure retries the same archive. init
 * must run first, because the other methods read localVersion and apkVersionManager without null
 * checks.
 */
package my.alvinex.common.update.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;

import my.alvinex.common.data.version.ApkVersionManager;
import my.alvinex.common.data.version.base.VersionConfig;
import my.alvinex.common.def.AndroidInfo;
import my.alvinex.common.def.ErrorCode;
import my.alvinex.common.define.CSUpdateState;
import my.alvinex.common.game.UnityGame;
import my.alvinex.common.update.HotUpdateMgr;
import my.alvinex.common.update.manager.base.HotEngine;
import my.alvinex.common.utility.WZDebug;
import my.alvinex.common.utility.WZUtils;
import my.alvinex.common.utility.thread.UnzipThread;
import my.alvinex.common.utility.thread.UnzipThreadCallback;
import my.alvinex.common.utility.thread.UpdateThreads;

public class GameResManager extends HotEngine{
    ApkVersionManager apkVersionManager;
    VersionConfig serverVersion,localVersion;
    UnzipThread unZipThread;
    /**
     * Counts consecutive failures of the current archive; it is reset on each success and at the
     * start of each check, and three failures in a row stop the retries.
     */
    int FaileCount = 0;

    boolean showProcess = false;
    /**
     * These are once-only guards for the two check methods; only IsChecked is cleared again, after
     * repeated unzip failures.
     */
    public boolean IsChecked = false;
    public boolean IsChecked2 = false;

    public int getUnzipedResCount()
    {
        // Before init the count reads as all archives done, so doNeedContinueUnzipingRes reports
        // false.
        if(apkVersionManager != null && localVersion != null)
            return this.localVersion.unzipcount;

        return AndroidInfo.UnzipRes.length;
    }

    public boolean doNeedContinueUnzipingRes()
    {
        return getUnzipedResCount() < AndroidInfo.UnzipRes.length;
    }

    public void init(Context context){
        this.context = context;
        apkVersionManager = HotUpdateMgr.getInstance().apkVersionManager;
        localVersion = apkVersionManager.localVersion;
        serverVersion = apkVersionManager.serverVersion;
    }

    public void gameResourceCheck()
    {
        gameResourceCheck(showProcess);
    }

    public void gameResourceCheck(boolean isShow)
    {
        if(IsChecked) return;
        IsChecked = true;

        showProcess = isShow;
        FaileCount = 0;

        if(!AndroidInfo.IsUseFullRes)
        {

            // A first run or a cover installation restarts from the first archive even if an
            // earlier count was saved, so every archive is unpacked again.
            if(CheckNeedUnzip())
            {
                localVersion.unzipcount = 0;
                this.unzipGameResource();
            }
            else
            {
                if(localVersion.unzipcount < AndroidInfo.UnzipRes.length)
                {
                    this.unzipGameResource();
                }
                else
                {
                    // UNZIP_No reaches an empty handler method, so in this branch only
                    // FirstAndSecondUnzipFinish has an effect, and only when progress is shown.
                    mHandler.sendEmptyMessage(CSUpdateState.Msg.UNZIP_No);
                    if(showProcess)
                        HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.FirstAndSecondUnzipFinish);
                }
            }
        }
        else
        {
            mHandler.sendEmptyMessage(CSUpdateState.Msg.UNZIP_No);
            if(showProcess)
                HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.FirstAndSecondUnzipFinish);
        }
    }

    public void gameResource2Check(boolean isShow)
    {
        if(IsChecked2) return;
        IsChecked2 = true;


        showProcess = isShow;
        FaileCount = 0;

        // A count of exactly 2 means the first two archives are done, so the finish message is
        // sent before continuing.
        if(showProcess && localVersion.unzipcount == 2)
        {
            HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.FirstAndSecondUnzipFinish);
        }

        apkVersionManager.saveVersion();
        // The count is saved and Unity is told the current value before any further unpacking
        // starts.
        UnityGame.sendCallback(UnityGame.CALLBACK_UNZIP_FINISH, String.valueOf(localVersion.unzipcount));

        if(localVersion.unzipcount < 0) return;

        if(localVersion.unzipcount < AndroidInfo.UnzipRes.length)
        {
            this.unzipGameResource();
        }
        else
        {
            // A count at or past the end of the list is clamped to the list length.
            localVersion.unzipcount = AndroidInfo.UnzipRes.length;
        }
    }


    public void gameResourceFileUnzipSuccess()
    {
        FaileCount = 0;

        // For example, with three archives the count goes 0, 1, 2, 3: FirstAndSecondUnzipFinish
        // fires at 2, and the count is clamped at 3.
        localVersion.unzipcount ++;

        if(showProcess && localVersion.unzipcount == 2)
        {
            HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.FirstAndSecondUnzipFinish);
        }

        apkVersionManager.saveVersion();
        UnityGame.sendCallback(UnityGame.CALLBACK_UNZIP_FINISH, String.valueOf(localVersion.unzipcount));

        if(localVersion.unzipcount < 0) return;

        // A negative count has already returned above, so only counts from 1 upward reach this
        // test.
        if(localVersion.unzipcount >= AndroidInfo.UnzipRes.length)
        {
            localVersion.unzipcount = AndroidInfo.UnzipRes.length;
        }
        else if(showProcess)
        {
            // the launcher's check (HotUpdateMgr.isHotSmallApk) waits for both packs (message 30)
            this.unzipGameResource();
        }
    }


    public void gameResourceFileUnzipError()
    {
        FaileCount++;
        if(FaileCount>=3)
        {
            int errFlag = ErrorCode.ERROR_UNZIP_FIRST;

            // A count above zero means the first archive was already done, so the failure is
            // reported with the second-stage error code.
            if(localVersion.unzipcount > 0)
                errFlag = ErrorCode.ERROR_UNZIP_SECOND;

            AndroidInfo.mUpdateState = CSUpdateState.UpdateState.unzip_reszip_failed;
            // 解压失败3次后上报异常
            WZUtils.onExceptionCaugt(errFlag, null);
            // the error window's retry runs gameResourceCheck again
            IsChecked = false;
            return;
        }
        this.unzipGameResource();
    }

    void unzipGameResource() {

        // Out-of-range counts start nothing, and a count equal to the length means every archive
        // is done.
        if(localVersion.unzipcount < 0 || localVersion.unzipcount > AndroidInfo.UnzipRes.length) return;

        if(localVersion.unzipcount < AndroidInfo.UnzipRes.length)
        {
            beginUnzip(AndroidInfo.UnzipRes[localVersion.unzipcount]);
        }
    }

    public void beginUnzip(String assetsResourceName) {

        // Any previous worker is interrupted before a new one is created for this archive.
        this.CloseThread();
        InputStream unzipInputStream = this.getClass().getResourceAsStream(assetsResourceName);

        // A missing archive is logged and treated as a success, so the count still advances and
        // the chain skips to the next archive.
        if(unzipInputStream == null){
            WZDebug.LogError("没有获取到文件，跳过解压" + assetsResourceName);
            mHandler.sendEmptyMessage(CSUpdateState.Msg.UNZIP_FINISH);
            return;
        }

        WZDebug.Log("开始解压:" + assetsResourceName);

        unZipThread = new UnzipThread(unzipInputStream, WZUtils.getExternalFileFolder(context), new UnzipThreadCallback() {
            // Worker callbacks only post messages, so the counter and the saves are changed on the
            // handler's thread.
            public void success() {
                mHandler.sendEmptyMessage(CSUpdateState.Msg.UNZIP_FINISH);
                WZDebug.Log("解压完成:");
            }

            public void process(int current, int total) {
            }

            // inputEmpty only logs and posts nothing, so the chain stops there with neither a
            // success nor a retry.
            public void inputEmpty() {

                WZDebug.LogError("没有拿到压缩资源");
            }

            public void error(Exception e) {
                mHandler.sendEmptyMessage(CSUpdateState.Msg.UNZIP_FAILED);

                WZDebug.LogReport("解压GameRes失败" + e.getMessage());
            }
        });

        UpdateThreads.addThread(unZipThread);

        unZipThread.start();
    }

    public void CloseThread()
    {
        if(unZipThread != null)
            unZipThread.interrupt();
    }

    // 返回已解压的资源包数量
    public int CheckAssestUnZiping()
    {
        return localVersion.unzipcount;
    }

    public boolean CheckNeedUnzip()
    {
        if(AndroidInfo.firstGame || AndroidInfo.CoverInstallation)
        {
            return true;
        }
        return false;
    }

    public void UNZIP_No()
    {
    }

    // 6:解压成功 8:解压失败 19:无需解压
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Message codes other than these three are ignored.
            switch (msg.what) {

                case CSUpdateState.Msg.UNZIP_No:
                    UNZIP_No();
                    break;

                case CSUpdateState.Msg.UNZIP_FAILED:
                    gameResourceFileUnzipError();
                    break;

                case CSUpdateState.Msg.UNZIP_FINISH:
                    gameResourceFileUnzipSuccess();
                    break;
            }
        }

    };
}
