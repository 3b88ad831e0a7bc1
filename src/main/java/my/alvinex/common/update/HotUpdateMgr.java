/*
 * Runs the startup update sequence on a launch Activity and then hands control to Unity. Init
 * shows the loading layout and splash, installs a Handler that maps CSUpdateState messages onto
 * UpdateListener callbacks, and starts the server version load. Each callback records progress as
 * flags on the static AndroidInfo and re-runs CheckProcess. CheckProcess walks a fixed chain of
 * gates and returns at the first unmet one: splash, version, base resources, full and small APK
 * updates, Unity resource list, size prompt, so/asset/dex patching, and restart. Only a pass that
 * clears every gate posts Enter_Unity. One-shot booleans make each long-running step start only
 * once across the many CheckProcess passes.
 */
package my.alvinex.common.update;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import my.alvinex.common.data.version.ApkVersionManager;
import my.alvinex.common.data.version.UnityResListManager;
import my.alvinex.common.data.version.UnityResVersionManager;
import my.alvinex.common.def.AndroidInfo;
import my.alvinex.common.def.ErrorCode;
import my.alvinex.common.def.Values;
import my.alvinex.common.define.CSUpdateState;
import my.alvinex.common.define.CSUpdateState.UpdateState;
import my.alvinex.common.encrypt.Encrypt;
import my.alvinex.common.game.UnityGame;
import my.alvinex.common.logTool.CrashHandler;
import my.alvinex.common.ui.UpdateWndMgr;
import my.alvinex.common.update.event.UpdateListener;
import my.alvinex.common.update.manager.AssestEngine;
import my.alvinex.common.update.manager.DexEngine;
import my.alvinex.common.update.manager.GameResManager;
import my.alvinex.common.update.manager.LibSoEngine;
import my.alvinex.common.update.manager.NecessaryResManager;
import my.alvinex.common.update.manager.UnityUpdateManager;
import my.alvinex.common.update.manager.UpdateApkManager;
import my.alvinex.common.update.manager.base.HotEngine;
import my.alvinex.common.utility.WZDebug;
import my.alvinex.common.utility.WZUtils;

public class HotUpdateMgr {


    private static HotUpdateMgr instance;

    /**
     * Creates the single instance on first call, with no locking, so every caller shares its
     * fields and flags.
     */
    public static HotUpdateMgr getInstance() {
        if (instance == null) instance = new HotUpdateMgr();
        return instance;
    }

    /**
     * The Activity passed to Init; it is used for the version manager, the update engines, the
     * Wi-Fi check and GoToUnity.
     */
    private Context mContext;
    /**
     * Activity class that UnityGame.GoToUnity is given when leaving the update screen.
     */
    Class<?> unityActivity;

    /**
     * Same as the four-argument Init with isTest false; isTest only selects the URL built by
     * WZUtils.getVersionURL.
     */
    public void Init(Context context, Class<?> unityActivity, String versionUrlBase) {
        Init(context, unityActivity, versionUrlBase, false);
    }


    /**
     * Order matters: the handler must exist before UpdateWndMgr receives it and the splash starts,
     * and the version load comes after the UI is in place.
     */
    public void Init(Context context, Class<?> unityActivity, String versionUrlBase, boolean isTest) {
        // context must be an Activity: it is cast to Activity here and again below. A second,
        // different Activity is sent straight to Unity and the rest of Init is skipped.
        if (repeatOpenActivity(context)) return;

        mContext = context;
        this.unityActivity = unityActivity;
        {
            AndroidInfo.SelfPackname = context.getPackageName();
        }
        // Must precede InitWnd, which receives mHandler. Until this runs, SendMessage silently
        // drops every message.
        SetHandler();
        {
            Encrypt.Init();
        }
        {
            WZUtils.fullScene(context);
        }
        {
            // Resolves the layout id by its resource name through Values.getValue; the same id is
            // also passed to setContentView below.
            LoginWndID = Values.getValue(context, "loadingwnd", Values.ValueType.layout);
            try {
                LayoutInflater inflater = LayoutInflater.from(context);
                // Without an inflater Init stops here, so no splash, version load or view capture
                // happens.
                if (inflater == null) return;
                // This static copy is a separate view tree from the one setContentView inflates
                // for the screen. An exception here is swallowed and leaves relativeLayout as it
                // was, which is null on first use.
                relativeLayout = (RelativeLayout) inflater.inflate(LoginWndID, null);//获得主视图
            } catch (Exception ex) {

            }
            ((Activity) context).setContentView(LoginWndID);
        }
        {
            CrashHandler.getInstance().init(context);
        }
        {
            UpdateWndMgr.getInstance().InitWnd(context, mHandler);
        }

        {
            // The end of the splash comes back as SPLASH_FINISH, which sets splashFinished, the
            // first gate of CheckProcess.
            UpdateWndMgr.getInstance().StartSplash();//开始开场动画
        }

        {
            AndroidInfo.mUpdateState = UpdateState.Version_Loading;
        }
        {

            // Records the installed package's version name in the static AndroidInfo.
            AndroidInfo.APKVersion = WZUtils.getVersionName(context);

        }
        {
            // The result returns through the handler: VERSION_DOWNLOAD_FINISH leads to
            // Version_Loaded_Success, which sets versionLoaded and creates the update managers.
            startVersionCompare(versionUrlBase, isTest);
        }
        {

            // Captured last, after setContentView, so the decor view already holds the loading
            // layout.
            MFirstView = ((Activity) context).getWindow().getDecorView();
        }
    }

    /**
     * 重复打开同一activity的处理
     */
    boolean repeatOpenActivity(Context context) {
        // mActivity is static. Calling again with the same activity continues initialising; a
        // different one (the first may be finished by now) goes on to Unity itself and closes.
        if (mActivity != null && !mActivity.equals(context)) {
            WZDebug.LogError("repeatOpenActivity 重复");
            // unityActivity here is the field set by an earlier Init, because this call has not
            // assigned its own parameter yet.
            UnityGame.GoToUnity(context, unityActivity);
            return true;
        }
        // Being static, mActivity keeps the first Activity for the life of the process, and later
        // Init calls compare against it.
        mActivity = (Activity) context;
        return false;
    }

    /**
     * Each call replaces apkVersionManager. The size checks and the APK update checks read it
     * without a null check, so they depend on this having run first.
     */
    void startVersionCompare(String versionUrlBase, boolean isTest) {
        {
            apkVersionManager = new ApkVersionManager(mContext);
            apkVersionManager.LoadVersion(WZUtils.getVersionURL(versionUrlBase, isTest));
        }

    }

    public void CheckProcess() {
        // Counts every call, including those that stop at the first gate.
        checkProcessTimes++;
        if (!AndroidInfo.splashFinished) return;
        // Shown on each pass after the splash until the version and base-resource gates below
        // pass, then cleared.
        UpdateWndMgr.getInstance().ShowRotateLoading();

        if (!AndroidInfo.versionLoaded) return;
        // Skipping this gate lets a large update proceed without the base resources, but the check
        // before Enter_Unity still waits for necessaryResourceLoaded.
        if (!AndroidInfo.IsExitUpdate && !AndroidInfo.necessaryResourceLoaded) return;//如果超过包体，那就不用判断基础资源loading的状态
        UpdateWndMgr.getInstance().ClearRotateLoading();

        // ErrorCode is static, so a positive download error code blocks the chain on every later
        // pass until something resets it.
        if (ErrorCode.Download_RspErrorCode > 0) return;
        if (isHotApk()) return;
        if (isHotSmallApk()) return;
        // Set by UnityReslistLoaded, either directly after the version load or after the Unity
        // pre-update list check.
        if (!AndroidInfo.unityResourceDataLoaded) return;
        if (isExitHotAndroidAssest()) return;

        // Returns false while a source unzip, so patch or asset patch is still in progress; each
        // completion message re-runs this chain.
        if (!androidPatherCheck()) return;

        if (!WZPatcherHelper.isAndroidUpdateFinish()) return;


        // May set waitRestart, and nothing in this class clears it, so once set the chain stops at
        // the next line on every later pass.
        restartCheck();
        if (waitRestart) return;
        if (!AndroidInfo.necessaryResourceLoaded) return;
        // Posts instead of calling GoToUnity directly, so the handler first loads the so, asset
        // and dex patches and saves the version record.
        getInstance().SendMessage(CSUpdateState.Msg.Enter_Unity);
    }


    /**
     * 是否需要强更大包
     */
    public boolean isHotApk() {
        // Runs on every pass that reaches it, so openApkUpdateWnd is called again each time while
        // a full update is needed.
        if (apkVersionManager.isNeedUpdateAPK()) {
            apkVersionManager.openApkUpdateWnd();
            return true;
        } else
            return false;
    }

    /**
     * Returns true on every path while a small APK update is needed, which holds CheckProcess
     * here. The stages are: a one-time resume check for an interrupted unzip, waiting for
     * FirstAndSecondUnzipFinish, a one-time base-resource check, waiting for
     * necessaryResourceLoaded, and finally the update window.
     */
    public boolean isHotSmallApk() {
        if (apkVersionManager.isNeedUpdateHotApk()) {
            if (!checkResUnzip) {
                checkResUnzip = true;
                // Clearing the flag makes the next line wait until the FirstAndSecondUnzipFinish
                // callback sets it again after gameResourceCheck completes.
                if (HotEngine.getInstance(GameResManager.class).doNeedContinueUnzipingRes()) {
                    AndroidInfo.FirstAndSecondUnzipFinish = false;
                    HotEngine.getInstance(GameResManager.class).gameResourceCheck(true);
                    return true;
                }
            }
            if (!AndroidInfo.FirstAndSecondUnzipFinish) return true;

            if (!checkSpecialRes) {
                checkSpecialRes = true;
                // A second base-resource check after unzipping; NECESSARY success sets
                // necessaryResourceLoaded and re-runs CheckProcess.
                HotEngine.getInstance(NecessaryResManager.class).checkNecessaryResources(false);
                return true;
            }
            if (!AndroidInfo.necessaryResourceLoaded) return true;
            // Reached on every later pass, so the hot APK window is opened again each time.
            apkVersionManager.openHotApkUpdateWnd();
            return true;
        } else
            return false;
    }

    /**
     * 判断是否超过提示更新包体的上限
     */
    public boolean isExitHotAndroidAssest() {
        // Uses the same sum as UnityReslistLoaded. The one-shot flag is only set when the sum is
        // above 0, so a zero total leaves this returning false on every pass.
        float sumOfAndroidUintySize = apkVersionManager.updateSize + HotEngine.getInstance(UnityUpdateManager.class).data.size;
        if (!isCheckExitHotAndroidAssest && sumOfAndroidUintySize > 0) {
            isCheckExitHotAndroidAssest = true;
            Boolean isWifi = isWifiConnect();
            // Only sums in (0, 0.01] are affected here: for example 0.004 is raised to 0.01.
            if (!(sumOfAndroidUintySize > 0.01f)) sumOfAndroidUintySize = 0.01f;
            AndroidInfo.UpdateTargetSize = sumOfAndroidUintySize;
            AndroidInfo.AndroidUpdateSize = apkVersionManager.updateSize;
            AndroidInfo.UntiyUpdateSize = HotEngine.getInstance(UnityUpdateManager.class).data.size;
            // For example, with showUpdateWndSize at 50, an APK size of 30 plus a Unity size of 40
            // gives 70, so IsExitUpdate is set.
            if (sumOfAndroidUintySize > AndroidInfo.showUpdateWndSize) {
                AndroidInfo.IsExitUpdate = true;
                // With the tip turned off and Wi-Fi connected, the window is skipped and the chain
                // continues. Otherwise the window opens and this pass stops. Because the flag is
                // already set, the next pass returns false and moves on. The window gets a fresh
                // isWifiConnect result.
                if (!apkVersionManager.serverVersion.IsOpenAndroidUpdateTip && isWifi)
                    return false;
                else
                    UpdateWndMgr.getInstance().openUpdateWnd(sumOfAndroidUintySize, isWifiConnect());
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Any exception, such as a null NetworkInfo or a failed service lookup, is caught and reported
     * as not connected.
     */
    public boolean isWifiConnect() {
        if (mContext == null) return false;
        try {
            ConnectivityManager conManager = (ConnectivityManager) mContext.getSystemService(
                    Activity.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return wifiNetInfo.isConnected();

        } catch (Exception e) {

        }
        return false;
    }

    /**
     * 重启检查
     */
    private void restartCheck() {
        // needRestart is cleared before restartAfterUpdate is tested, so a value other than 1
        // discards the restart request without showing anything.
        if (!AndroidInfo.needRestart) return;
        AndroidInfo.needRestart = false;
        if (AndroidInfo.restartAfterUpdate == 1) {
            UpdateWndMgr.getInstance().openRestartWnd(true);
            waitRestart = true;
        }
    }

    /**
     * Returns true when no server version is known or Android updating is off. Otherwise it
     * returns false until each stage finishes in turn. It returns true right after
     * initDexUpdateInfo without waiting on isDexUpdated.
     */
    private boolean androidPatherCheck() {
        if (!AndroidInfo.splashFinished) return false;
        if (apkVersionManager != null && apkVersionManager.serverVersion != null) {
            if (apkVersionManager.serverVersion.isOpenAndroidUpdate) {
                if (!apkVersionManager.serverVersion.ApkAssest) {
                    if (!checkRealSourceDirUnzip) {
                        checkRealSourceDirUnzip = true;
                        // Started once; realSourceDir_Unzip_Success then sets
                        // AndroidInfo.realSourceDirUnzip and re-runs CheckProcess.
                        HotEngine.getInstance(AssestEngine.class).realSourceDirUnzip(apkVersionManager.serverVersion.showDownloadingWnd);
                    }
                    if (!AndroidInfo.realSourceDirUnzip) return false;
                }
                // Called again on every pass while isSoUpdated is false. LibSo_Success sets that
                // flag.
                WZPatcherHelper.initSoUpdateInfo(apkVersionManager.serverVersion);
                if (!AndroidInfo.isSoUpdated) return false;
                WZPatcherHelper.initAndroidAssetsUpdateInfo(apkVersionManager.serverVersion);
                if (!AndroidInfo.isAndroidAssetUpdated) return false;
                WZPatcherHelper.initDexUpdateInfo(apkVersionManager.serverVersion);
                return true;
            } else return true;
        } else
            return true;
    }

    /**
     * Forwards to the UpdateApkManager only when HotEngine returns one.
     */
    public void onDestroy() {
        if (HotEngine.getInstance(UpdateApkManager.class) != null)
            HotEngine.getInstance(UpdateApkManager.class).onDestroy();
    }


    /**
     * Each callback runs on the handler's thread. The success callbacks record a flag or state on
     * AndroidInfo and then re-run CheckProcess.
     */
    public void SetHandler() {
        initHandler(new UpdateListener() {
            @Override
            public void SplashEnd() {
                AndroidInfo.splashFinished = true;
                UpdateWndMgr.getInstance().ClearSplash();
                CheckProcess();
                // CheckProcess runs before the version-load check, so the rotate loading shows as
                // soon as the splash ends.
                WZUtils.checkVerisonLoad();
            }

            @Override
            public void Version_Loaded_Success() {
                AndroidInfo.mUpdateState = UpdateState.Version_Load_Success;
                AndroidInfo.versionLoaded = true;

                {
                    // The managers are created only after the version arrives, because their
                    // checks need apkVersionManager.serverVersion.
                    unityResVersionManager = new UnityResVersionManager(mContext);
                    HotEngine.getInstance(GameResManager.class).init(mContext);
                    HotEngine.getInstance(UpdateApkManager.class).init(mContext);
                    HotEngine.getInstance(NecessaryResManager.class).init(mContext);
                    HotEngine.getInstance(UnityUpdateManager.class).init(mContext);
                }
                WZUtils.SubmitDataToBack(mContext, "12");
                // First base-resource check; isHotSmallApk may run a second one later.
                HotEngine.getInstance(NecessaryResManager.class).checkNecessaryResources(false);
                // With no Unity pre-update the list step is finished at once. Otherwise the
                // handler's UnityReslistLoaded case leads back to this same callback.
                if (!HotEngine.getInstance(UnityUpdateManager.class).isExitUnityPreUpdate()) {
                    UnityReslistLoaded();
                } else {
                    if (resListManager == null)
                        resListManager = new UnityResListManager(mContext);
                    // serverVersion must be non-null here, since it is dereferenced without a
                    // check.
                    HotEngine.getInstance(UnityUpdateManager.class).checkUnityPreUpdateList(apkVersionManager.serverVersion.unityResList);
                }
            }

            @Override
            public void Version_Loaded_Error() {
            }


            @Override
            public void NecessaryResource_LOAD_SUCCESS() {
                AndroidInfo.mUpdateState = UpdateState.NecessaryRes_Load_Success;
                AndroidInfo.necessaryResourceLoaded = true;
                CheckProcess();
            }

            @Override
            public void NecessaryResource_Load_Failed() {
                // Only records the state and does not re-run CheckProcess, so the chain stays at
                // the base-resource gate.
                AndroidInfo.mUpdateState = UpdateState.NecessaryRes_Load_Failed;
            }

            @Override
            public void UnityReslistLoaded() {
                AndroidInfo.unityResourceDataLoaded = true;
                // Both sizes are read without null checks. For example, 0 plus 0 is raised to
                // 0.01, so UpdateTargetSize stays positive.
                float sumOfAndroidUintySize = apkVersionManager.updateSize + HotEngine.getInstance(UnityUpdateManager.class).data.size;

                if (!(sumOfAndroidUintySize > 0.01f)) sumOfAndroidUintySize = 0.01f;
                AndroidInfo.UpdateTargetSize = sumOfAndroidUintySize;
                AndroidInfo.AndroidUpdateSize = apkVersionManager.updateSize;
                AndroidInfo.UntiyUpdateSize = HotEngine.getInstance(UnityUpdateManager.class).data.size;
                if (sumOfAndroidUintySize > AndroidInfo.showUpdateWndSize) {
                    // Lets CheckProcess pass the base-resource gate early when the update is
                    // large.
                    AndroidInfo.IsExitUpdate = true;
                }
                CheckProcess();
            }

            @Override
            public void MD5_LoadSuc() {
                AndroidInfo.ismd5FileLoaded = true;
                CheckProcess();
            }

            @Override
            public void UPDATE_DOWNLOAD_PROCESS(int taskType, int progress, Object obj) {
                // msg.obj must be non-null, because toString is called on it.
                UpdateWndMgr.getInstance().AddShowProgressTask(taskType, progress, obj.toString());
            }

            @Override
            public void FirstAndSecondUnzipFinish() {
                // Releases the wait in isHotSmallApk on the next pass.
                AndroidInfo.FirstAndSecondUnzipFinish = true;
                CheckProcess();
            }

            @Override
            public void Toast_Message(Object obj) {
            }

            @Override
            public void realSourceDirUnzip_Success() {
                AndroidInfo.mUpdateState = UpdateState.sourceAPK_Unzip_Success;
                AndroidInfo.realSourceDirUnzip = true;
                CheckProcess();
            }

            @Override
            public void realSourceDirUnzip_Failed() {
                // Records the state only, so androidPatherCheck keeps returning false.
                AndroidInfo.mUpdateState = UpdateState.sourceAPK_Unzip_Failed;
            }

            @Override
            public void LibSo_Success() {
                // Unblocks the next stage of androidPatherCheck, which is the asset patch.
                AndroidInfo.isSoUpdated = true;
                AndroidInfo.mUpdateState = UpdateState.so_Load_Success;
                CheckProcess();
            }

            @Override
            public void LibSo_Failed() {

            }

            @Override
            public void Dex_Success() {
                AndroidInfo.mUpdateState = UpdateState.dex_Load_Success;
                // isDexUpdated is not read by the gates in this class.
                AndroidInfo.isDexUpdated = true;
                CheckProcess();
            }

            @Override
            public void AndroidAssest_Success() {
                AndroidInfo.mUpdateState = UpdateState.androidAssest_Success;
                AndroidInfo.isAndroidAssetUpdated = true;
                CheckProcess();
            }

            @Override
            public void AndroidAssest_Failed() {
                // Records the state only; the asset stage of androidPatherCheck stays blocked.
                AndroidInfo.mUpdateState = UpdateState.androidAssest_failed;
            }

            @Override
            public void Error_Occured(Message msg) {
                // arg1 carries the error code and obj the extra data; both are handed to the error
                // window.
                WZDebug.LogError("捕获到异常，错误码：" + msg.arg1);
                UpdateWndMgr.getInstance().propErrorWnd(msg.arg1, msg.obj);
            }
        });
    }

    /**
     * One-shot guards for the stages of isHotSmallApk and androidPatherCheck; this class never
     * resets them, even on a repeated Init.
     */
    boolean checkResUnzip = false;

    boolean checkSpecialRes = false;
    boolean checkRealSourceDirUnzip = false;
    int checkProcessTimes = 0;
    public boolean isCheckExitHotAndroidAssest = false;
    private boolean waitRestart = false;
    UnityResListManager resListManager = null;
    /**
     * Static and replaced on every SetHandler, so the UI manager and senders use the latest
     * handler.
     */
    public static Handler mHandler;
    private static Activity mActivity;

    /**
     * Drops the message when no handler has been created yet.
     */
    public void SendMessage(int msg) {
        if (mHandler != null) mHandler.sendEmptyMessage(msg);
    }

    public void SendMessage(Message msg) {
        if (mHandler != null) mHandler.sendMessage(msg);
    }

    void initHandler(final UpdateListener listener) {
        // Handler() with no Looper binds to the calling thread's Looper, so Init must run on a
        // Looper thread and every callback runs there.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Once OpenUntiy is true, every message except Enter_Unity is ignored, and
                // Enter_Unity only calls GoToUnity, without loading patches or saving versions
                // again.
                if (UnityGame.OpenUntiy) {
                    switch (msg.what) {
                        case CSUpdateState.Msg.Enter_Unity:
                            UnityGame.GoToUnity(mContext, unityActivity);
                            break;
                    }
                    return;
                }
                switch (msg.what) {
                    case CSUpdateState.Msg.UPDATE_DOWNLOAD_PROCESS://经度过程返回
                        listener.UPDATE_DOWNLOAD_PROCESS(msg.arg1, msg.arg2, msg.obj);
                        break;
                    case CSUpdateState.Msg.VERSION_DOWNLOAD_FINISH://比较本地与服务器版本
                        listener.Version_Loaded_Success();
                        break;
                    case CSUpdateState.Msg.VERSION_DOWNLOAD_FAILED://比较本地与服务器版本
                        listener.Version_Loaded_Error();
                        break;
                    case CSUpdateState.Msg.SPLASH_FINISH://开屏完毕
                        listener.SplashEnd();
                        break;
                    case CSUpdateState.Msg.UnityNecessary_Load_Success://加载必须资源
                        listener.NecessaryResource_LOAD_SUCCESS();
                        break;
                    case CSUpdateState.Msg.UnityNecessary_Load_FAILED://加载异常
                        listener.NecessaryResource_Load_Failed();
                        break;
                    case CSUpdateState.Msg.Enter_Unity:
                        {

                            // The patches and the local dex are loaded before the version record
                            // is saved and Unity starts.
                            HotEngine.getInstance(LibSoEngine.class).loadPatcher();
                            HotEngine.getInstance(AssestEngine.class).loadPatcher();
                            HotEngine.getInstance(DexEngine.class).initLocalDex();

                            // Both useBackdownFile flags are cleared before saveVersion writes the
                            // record.
                            WZPatcherHelper.vbVersionManager.AssetsVersionInfo.useBackdownFile = false;
                            WZPatcherHelper.vbVersionManager.LibSoVersionInfo.useBackdownFile = false;
                        }

                        WZPatcherHelper.vbVersionManager.saveVersion();
                        UnityGame.GoToUnity(mContext, unityActivity);
                        break;
                    case CSUpdateState.Msg.FirstAndSecondUnzipFinish://资源解压完毕
                        listener.FirstAndSecondUnzipFinish();
                        break;
                    case CSUpdateState.Msg.UnityReslistLoaded://客服端计算大小完成回调
                        listener.UnityReslistLoaded();
                        break;
                    case CSUpdateState.Msg.Error_Occured://异常
                        listener.Error_Occured(msg);
                        break;
                    case CSUpdateState.Msg.MD5_LoadSuccess://md5文件加载成功
                        listener.MD5_LoadSuc();
                        break;
                    case CSUpdateState.Msg.Toast_Message://Toast 提示
                        listener.Toast_Message(msg.obj);
                        break;
                    // Lets other code re-run the gate chain after it changes a flag.
                    case CSUpdateState.Msg.ContinueCheckProcess:
                        CheckProcess();
                        break;
                    case CSUpdateState.Msg.realSourceDir_Unzip_Success:
                        listener.realSourceDirUnzip_Success();
                        break;
                    case CSUpdateState.Msg.realSourceDir_Unzip_Error:
                        listener.realSourceDirUnzip_Failed();
                        break;
                    case CSUpdateState.Msg.LibSo_Success:
                        listener.LibSo_Success();
                        break;
                    case CSUpdateState.Msg.LibSo_Error:
                        listener.LibSo_Failed();
                        break;
                    case CSUpdateState.Msg.Dex_Success:
                        listener.Dex_Success();
                        break;
                    case CSUpdateState.Msg.AndroidAssest_Success:
                        listener.AndroidAssest_Success();
                        break;
                    case CSUpdateState.Msg.AndroidAssest_Error:
                        listener.AndroidAssest_Failed();
                        break;
                }
            }
        };
    }

    /**
     * Static, so they outlive the Activity that Init inflated them for.
     */
    public static RelativeLayout relativeLayout;
    public static int LoginWndID;



    public UnityResVersionManager unityResVersionManager;
    /**
     * Set by startVersionCompare; only androidPatherCheck checks it for null.
     */
    public ApkVersionManager apkVersionManager;
    public View MFirstView = null;
}
