/*
 * Overlays a splash or update layout on the Unity player when the activity is created, and removes
 * it only after both sides are done. IsFinishAndroid is set by the splash-finish message,
 * hotUpdateSchedule or ForceAndroidLoadingPanel; IsFinishUnity is set by EnterUnity(0) or
 * ForceAndroidLoadingPanel. Whichever side finishes second removes the view and nulls
 * relativeLayout, which turns later removal attempts into no-ops. The static mHandler is handed to
 * UpdateWndMgr.InitWnd together with the window state.
 */
package my.alvinex.common.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import my.alvinex.common.def.AndroidInfo;
import my.alvinex.common.define.CSUpdateState;
import my.alvinex.common.game.UnityGame;
import my.alvinex.common.ui.ProgressType;
import my.alvinex.common.ui.ProgressValueManager;
import my.alvinex.common.ui.UpdateWndMgr;
import my.alvinex.common.update.HotUpdateMgr;
import my.alvinex.common.update.manager.GameResManager;
import my.alvinex.common.update.manager.base.HotEngine;

public class UnityUpdate extends SystemMethod  {
    /**
     * Static, so it holds the handler of the most recently created instance.
     */
    public static Handler mHandler;
    RelativeLayout relativeLayout;
    protected boolean IsFinishAndroid = false;
    protected boolean IsFinishUnity = false;
    protected boolean IsStartUnzipSecond = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityGame.OpenUntiy = true;
        // The handler must exist before showSplash, which passes it to InitWnd.
        initHandler();
        showSplash();

    }
    public void startBackdownIL2CPP(String path){
    }

    public void EnterUnity(int index) {
        if(mUnityPlayer!=null && relativeLayout!=null) {
            if (index == 0) {
                // The second resource check starts only once, however many times Unity reports
                // index 0.
                if(!IsStartUnzipSecond) {
                    IsStartUnzipSecond = true;
                    HotEngine.getInstance(GameResManager.class).gameResource2Check(false);
                }
                IsFinishUnity = true;
                if (IsFinishAndroid) {
                    mUnityPlayer.removeView(relativeLayout);
                    relativeLayout = null;
                } else {
                    // Unity finished first: the view stays until the UnitySplashFinish message
                    // arrives, and UpdateWndMgr is told the Unity splash is done.
                    UpdateWndMgr.getInstance().isUnitySplashFinish = true;
                }
            }
        }
    }

    /**
     * Marks both sides finished, so the overlay goes away at once and no later path tries to
     * remove it again.
     */
    public void ForceAndroidLoadingPanel(){
        IsFinishUnity = true;
        IsFinishAndroid = true;
        if(mUnityPlayer!=null && relativeLayout!=null) {
            mUnityPlayer.removeView(relativeLayout);
            relativeLayout = null;
        }
    }
    boolean isCancel = true;
    boolean isCheck = false;
    /***热更新进度条**/
    public void hotUpdateSchedule(int progress) {
        if (AndroidInfo.IsExitUpdate) {
            // With no Unity resources to download, the splash value is set to 100 and no progress
            // is shown.
            if (ProgressValueManager.UnityResSize == 0.0f) {
                UpdateWndMgr.getInstance().UnitySplashValue = 100;
                return;
            }

            // One-shot: the first real progress call stops the splash thread and marks the Android
            // side finished.
            if (isCancel) {
                IsFinishAndroid = true;
                UpdateWndMgr.getInstance().StopUnitySplashThread();
                isCancel = false;
            }
            // Progress is multiplied by 100 before display; for example, 45 becomes 4500.
            UpdateWndMgr.getInstance().UpdateDownProcess(ProgressType.UnityUpdateContinueProcess, progress * 100, "下载中...");
        }
    }

    public void showSplash() {
        // With no prepared layout nothing is added, and every later removal is skipped because
        // relativeLayout stays null.
        if ((relativeLayout = HotUpdateMgr.relativeLayout) == null) {
            return;
        }
        mUnityPlayer.addView(relativeLayout);
        // Update mode starts a download bar at 0; otherwise an initialisation bar starts at 0.
        if (AndroidInfo.IsExitUpdate) {
            UpdateWndMgr.getInstance().InitWnd(this, mHandler, CSUpdateState.UpdateState.UnityUpdate);
            UpdateWndMgr.getInstance().UpdateDownProcess(ProgressType.UnitySplashUpdateProcess, 0, "下载中...");
        }
        else{
            UpdateWndMgr.getInstance().InitWnd(this, mHandler, CSUpdateState.UpdateState.UnitySplash);
            UpdateWndMgr.getInstance().UpdateDownProcess(ProgressType.UnitySplashNormalProcess, 0, "正在初始化");
        }
    }

    void initHandler(){
        // The no-argument Handler binds to the looper of the calling thread, here the main thread
        // through onCreate.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case ProgressType.UnitySplashFinish: {
                        // The Android side is done; the view is removed now only if Unity has
                        // already reported, otherwise EnterUnity removes it later.
                        IsFinishAndroid = true;
                        if(IsFinishUnity) {
                            if (mUnityPlayer != null && relativeLayout != null) {
                                mUnityPlayer.removeView(relativeLayout);
                                relativeLayout = null;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

}
