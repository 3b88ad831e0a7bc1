/*
 * Drives the start-up update screen of an Android activity. One shared instance binds its views in
 * InitWnd, which must run before any other method because every view field is null until then. It
 * shows or hides the overlay panels: update prompt, restart prompt, quit prompt, error tip and
 * spinner. All progress paths write the overall whole percent CurAllProcess and push a bar that
 * only moves forward. Two timers run on their own threads: one turns CurAllProcess and elapsed
 * time into a speed label each second. The other ticks every 50 ms, posting to
 * SplashScheduleHandler until CurAllProcess reaches UnitySplashTarget, then sending
 * UnitySplashFinish to the handler given to InitWnd.
 */
package my.alvinex.common.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.commonlib.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import my.alvinex.common.data.version.ApkVersionManager;
import my.alvinex.common.def.AndroidInfo;
import my.alvinex.common.def.ErrorCode;
import my.alvinex.common.def.Values;
import my.alvinex.common.define.CSUpdateState;
import my.alvinex.common.update.HotUpdateMgr;
import my.alvinex.common.update.manager.AssestEngine;
import my.alvinex.common.update.manager.DexEngine;
import my.alvinex.common.update.manager.GameResManager;
import my.alvinex.common.update.manager.LibSoEngine;
import my.alvinex.common.update.manager.NecessaryResManager;
import my.alvinex.common.update.manager.UpdateApkManager;
import my.alvinex.common.update.manager.base.HotEngine;
import my.alvinex.common.utility.WZDebug;
import my.alvinex.common.utility.WZUtils;
import my.alvinex.common.utility.thread.UpdateThreads;

public class UpdateWndMgr {
    public ProgressBar mProgress;
    public TextView mProcessLabel;
    public ImageView splashIcon;
    public ImageView loading_rotate;
    public RelativeLayout FirstActivityWnd;
    
    public RelativeLayout updateloadingWnd;
    public RelativeLayout restartTipWnd;
    public RelativeLayout quitGameWnd;
    public RelativeLayout updateTipWnd;
    public RelativeLayout errorTipWnd;
    public Button mbtnReStart;
    public Button mbtnReStartLater;
    public Button btnQuit;
    public Button btnCancelQuit;
    public Button btnupdateCancel;
    public Button updateBtn;
    public TextView updateDesc;
    
    public TextView errorCode;
    public TextView errorDesc;
    public Button             errorFinishBtn;

    /**
     * Queue of task type ids in arrival order, used by AddShowProgressTask; when the current task
     * finishes, the head of this list becomes current.
     */
    private List<Integer> progressTasks=new LinkedList<>();
    /**
     * Task type currently allowed to draw on the bar; -1 (set by AddShowProgressTask) and 0 (set
     * by ResetDownProgress) both count as no current task.
     */
    private Integer curProgressTask = -1;

    /**
     * Holds the action judgeRetryOrQuit chose for the error panel's single button: RETRY, QUITAPP
     * or GoToAppSetting.
     */
    private int updateErrorBtnFunc;
    protected final int RETRY=0, QUITAPP=1, GoToAppSetting=2;
    /**
     * Highest percent drawn through SetProcessBar; any lower value passed there is ignored, which
     * keeps the bar from stepping back.
     */
    private float lastBarProgress;
    private static UpdateWndMgr instance;
    Activity mActivity;
    Context mContext;
    Handler mHandler;

    private Timer timer;
    /**
     * Start time for the speed estimate; it is static and set only while still 0, so speed is
     * averaged from the first InitWnd call onward.
     */
    private static long lastTimeStamp = 0;
    private long lastProcess = 0;

    /**
     * Runs on the Timer's own thread, not the UI thread, once InitWnd has scheduled it.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            showNetSpeed();
        }
    };
    private float NetSpeed = 0.0f;
    /**
     * Last formatted speed, appended to the label by the three-argument UpdateDownProcess; it
     * keeps its previous text whenever the computed speed is 0.
     */
    private String NetSpeedLabel = "0KB/s";

    /**
     * Creates the instance lazily on first call, with no locking.
     */
    public static UpdateWndMgr getInstance() {
        if (instance == null) {
			instance = new UpdateWndMgr();
		}
        return instance;
    }

    /**
     * Same as the three-argument form with the Normal start state, which hides every panel.
     */
    public void InitWnd(Context cContext
            , Handler cHandler) {
        InitWnd(cContext, cHandler, CSUpdateState.UpdateState.Normal);
    }

    /**
     * Binds every view by resource name through Values.getValue, wires the prompt buttons, picks
     * the first panel state from updateType and starts the speed timer. The restart, quit and
     * update-cancel buttons end the process at once; restart-later sends Enter_Unity; the update
     * button sends ContinueCheckProcess; cancel-quit only hides quitGameWnd.
     */
    public void InitWnd(Context cContext
            , Handler cHandler, CSUpdateState.UpdateState updateType) {
        mContext = cContext;
        mHandler = cHandler;
        // The context passed in must be an Activity, or this cast throws ClassCastException.
        mActivity = (Activity) mContext;
        LayoutWindowAdapt.InitUIAdapt(mActivity);

        splashIcon = (ImageView) mActivity.findViewById(Values.getValue(cContext, "logo", Values.ValueType.id));
        FirstActivityWnd = (RelativeLayout) mActivity.findViewById(Values.getValue(cContext, "FirstActivityWnd", Values.ValueType.id));
        updateloadingWnd = (RelativeLayout) mActivity.findViewById(Values.getValue(cContext, "updateloadingWnd", Values.ValueType.id));
        mProgress = (ProgressBar) mActivity.findViewById(Values.getValue(cContext, "downProgressBar", Values.ValueType.id));
        mProcessLabel = (TextView) mActivity.findViewById(Values.getValue(cContext, "downProgressLabel", Values.ValueType.id));
        loading_rotate = (ImageView) mActivity.findViewById(Values.getValue(cContext, "loading_rotate", Values.ValueType.id));
        updateTipWnd = (RelativeLayout) mActivity.findViewById(Values.getValue(cContext, "updateTipWnd", Values.ValueType.id));
        restartTipWnd = (RelativeLayout) mActivity.findViewById(Values.getValue(cContext, "restartTipWnd", Values.ValueType.id));
        quitGameWnd = (RelativeLayout) mActivity.findViewById(Values.getValue(cContext, "quitGameWnd", Values.ValueType.id));
        mbtnReStart = (Button) mActivity.findViewById(Values.getValue(cContext, "btnrestart", Values.ValueType.id));
        mbtnReStartLater = (Button) mActivity.findViewById(Values.getValue(cContext, "btnrestartlater", Values.ValueType.id));
        btnQuit = (Button) mActivity.findViewById(Values.getValue(cContext, "btnQuit", Values.ValueType.id));
        btnCancelQuit = (Button) mActivity.findViewById(Values.getValue(cContext, "btnCancelQuit", Values.ValueType.id));
        updateDesc = (TextView) mActivity.findViewById(Values.getValue(cContext, "updateDesc", Values.ValueType.id));

        errorTipWnd = (RelativeLayout) mActivity.findViewById(Values.getValue(cContext, "errorTipWnd", Values.ValueType.id));
        errorCode = (TextView) mActivity.findViewById(Values.getValue(cContext, "errorTip_code", Values.ValueType.id));
        errorDesc = (TextView) mActivity.findViewById(Values.getValue(cContext, "errorTip_txt", Values.ValueType.id));
        errorFinishBtn = (Button) mActivity.findViewById(Values.getValue(cContext, "errorTip_btn", Values.ValueType.id));
        updateBtn = (Button) mActivity.findViewById(Values.getValue(cContext, "btnupdate", Values.ValueType.id));
        // Listeners are set without null checks, so every named button must exist in the current
        // layout, or InitWnd throws NullPointerException.
        mbtnReStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Killing this process's own pid ends the app immediately, with no activity
                // lifecycle callbacks.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        mbtnReStartLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.Enter_Unity);
            }
        });
        btnCancelQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (quitGameWnd != null) {
                    quitGameWnd.setVisibility(View.INVISIBLE);
                }
            }
        });
        btnQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.ContinueCheckProcess);
            }
        });
        btnupdateCancel = (Button) mActivity.findViewById(Values.getValue(cContext, "btnupdateCancel", Values.ValueType.id));
        btnupdateCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        // Any other updateType leaves the panels as the layout declares them and starts no splash
        // ticking.
        if (updateType == CSUpdateState.UpdateState.Normal) {
            InitViewState();
        } else if (updateType == CSUpdateState.UpdateState.UnitySplash) {
            InitViewState_GOUNITY();
        } else if (updateType == CSUpdateState.UpdateState.UnityUpdate) {
            InitViewState_UnityUpdate();
        }
        if (lastTimeStamp == 0) {
            lastTimeStamp = System.currentTimeMillis();
        }
        // A second InitWnd does not schedule the task twice; Clear cancels the timer but keeps the
        // reference, so InitWnd after Clear does not restart speed reporting.
        if (timer == null) {
            timer = new Timer();
            // First speed sample after 1.5 s, then one every second.
            timer.schedule(task, 1500L, 1000L);
        }
    }

    public UpdateWndMgr() {
    }

    /**
     * Stops only the speed timer; the splash tick timer is stopped separately by
     * StopUnitySplashThread.
     */
    public void Clear() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Treats CurAllProcess percent of (UpdateTargetSize + SplashShowSize) MB as downloaded so far,
     * converts it to KB and divides by the seconds since lastTimeStamp. Example: 50% of 40 MB
     * after 10000 ms gives 0.5 × 40 × 1024 × 1000 / 10000 = 2048 KB/s, which is over 1000, so the
     * label shows "2.00M/s".
     */
    private void showNetSpeed() {
        long nowTime = System.currentTimeMillis();
        float process = (float) CurAllProcess / 100.0f;
        float total = AndroidInfo.UpdateTargetSize + AndroidInfo.SplashShowSize;
        float speedKB = process * total * 1024.0f * 1000 / (nowTime - lastTimeStamp);

        float speedMB;
        if (speedKB > 1000) {
            speedMB = speedKB / 1024.0f;
            NetSpeedLabel = String.format("%.2fM/s", speedMB);
        } else if (speedKB != 0) {
            NetSpeedLabel = String.format("%.2fKB/s", speedKB);
        }
        // Once overall progress reaches 100 the timer cancels itself from inside its own task,
        // ending speed updates.
        if (CurAllProcess >= 100) {
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    /**
     * Normal start: every panel is hidden until a later call shows one.
     */
    public void InitViewState() {
        FirstActivityWnd.setVisibility(View.INVISIBLE);
        updateTipWnd.setVisibility(View.INVISIBLE);
        updateloadingWnd.setVisibility(View.INVISIBLE);
        loading_rotate.setVisibility(View.INVISIBLE);
        restartTipWnd.setVisibility(View.INVISIBLE);
        errorTipWnd.setVisibility(View.INVISIBLE);
        quitGameWnd.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the start window with the logo scaled to 0, so it keeps its layout space but draws
     * nothing, then starts splash progress from zero.
     */
    public void InitViewState_GOUNITY() {
        FirstActivityWnd.setVisibility(View.VISIBLE);
        splashIcon.setScaleX(0);
        splashIcon.setScaleY(0);
        updateTipWnd.setVisibility(View.INVISIBLE);
        updateloadingWnd.setVisibility(View.INVISIBLE);
        loading_rotate.setVisibility(View.INVISIBLE);
        restartTipWnd.setVisibility(View.INVISIBLE);
        errorTipWnd.setVisibility(View.INVISIBLE);
        quitGameWnd.setVisibility(View.INVISIBLE);
        SetNormalStateUnitySplashScheduleProcess();
    }

    /**
     * Like the splash state, but ticks with the update speed and keeps the existing SplahProcess
     * instead of restarting it from zero.
     */
    public void InitViewState_UnityUpdate() {
        FirstActivityWnd.setVisibility(View.VISIBLE);
        updateloadingWnd.setVisibility(View.VISIBLE);
        splashIcon.setScaleX(0);
        splashIcon.setScaleY(0);
        updateTipWnd.setVisibility(View.INVISIBLE);
        updateloadingWnd.setVisibility(View.INVISIBLE);
        loading_rotate.setVisibility(View.INVISIBLE);
        restartTipWnd.setVisibility(View.INVISIBLE);
        errorTipWnd.setVisibility(View.INVISIBLE);
        quitGameWnd.setVisibility(View.INVISIBLE);
        SetUpdateStateUnitySplashScheduleProcess();
    }

    Timer UnitySplashScheduleTimer;
    TimerTask UnitySplashScheduleTask;
    /**
     * Splash progress in hundredths of a percent: 10000 means 100%, the same scale the bar uses.
     */
    private int SplahProcess;

    /**
     * Each 50 ms tick adds UnitySplashValue (AndroidInfo.updateSpeed) to SplahProcess. It passes
     * the total to UpdateDownProcess as UnitySplashUpdateProcess, which maps it into that task's
     * slice of the bar. The int += float truncates the sum, so a value of 20.7 adds 20 per tick.
     */
    private void SetUpdateStateUnitySplashScheduleProcess() {
        UnitySplashValue = AndroidInfo.updateSpeed;
        SplashScheduleHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                SplahProcess += UnitySplashValue;
                UpdateDownProcess(ProgressType.UnitySplashUpdateProcess, SplahProcess, "下载中...");
            }
        };
        // Cancels any running tick timer first, so only one tick stream feeds
        // SplashScheduleHandler.
        StopUnitySplashThread();
        if (CurAllProcess < 100) {
            CurAllProcess++;
        }
        UnitySplashScheduleTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread and reads CurAllProcess without locking. While below
                // target it posts to the handler; at or above target it sends UnitySplashFinish on
                // every tick until StopUnitySplashThread is called.
                float curValue = CurAllProcess;
                if (curValue < UnitySplashTarget) {
                    Message message = new Message();
                    message.what = 1;
                    SplashScheduleHandler.sendMessage(message);
                    return;
                } else {
                    mHandler.sendEmptyMessage(ProgressType.UnitySplashFinish);
                }
            }
        };
        // Assigned before scheduling, so the first tick (delay 0) already compares against the
        // splash target.
        UnitySplashTarget = ProgressValueManager.GetSplashProgress();
        UnitySplashScheduleTimer = new Timer();
        UnitySplashScheduleTimer.schedule(UnitySplashScheduleTask, 0, 50);
    }

    /**
     * Cancels and drops both task and timer; does nothing when none is running.
     */
    public void StopUnitySplashThread() {
        if (UnitySplashScheduleTask != null) {
            UnitySplashScheduleTask.cancel();
            UnitySplashScheduleTask = null;
        }
        if (UnitySplashScheduleTimer != null) {
            UnitySplashScheduleTimer.cancel();
            UnitySplashScheduleTimer = null;
        }
    }

    /**
     * Whole percent returned by the previous UpdateUnitySplashProcess call; it picks the easing
     * regime in ContinueSplashScheduleProcess.
     */
    int lastProgress = 0;
    float UnitySplashTarget = 100.0f;
    /**
     * Amount added to SplahProcess per 50 ms tick, in hundredths of a percent: 20 gives 400 per
     * second, or 4% per second.
     */
    public float UnitySplashValue = 30;
    /**
     * Once set true from outside, the tick handler speeds up instead of slowing down.
     */
    public boolean isUnitySplashFinish = false;

    public void ContinueSplashScheduleProcess() {
        ContinueSplashScheduleProcess(10);
    }

    /**
     * Eases the splash bar toward 100% in three regimes. Past 80% and not finished, each tick cuts
     * the step by 0.5, down to a floor of 10. Below that and not finished, each tick cuts it by
     * 0.02 × seconds since this call, capped at 0.2, down to a floor of 20. After
     * isUnitySplashFinish is set, each tick adds 5, up to 100. Example: 5 s in, the step shrinks
     * by 0.1 per tick.
     */
    public void ContinueSplashScheduleProcess(int MinSpeed) {
        UnitySplashValue = AndroidInfo.splashSpeed;
        lastProgress = 0;
        isUnitySplashFinish = false;
        // Captured once here, so the slow-down grows with time since this call, not since the
        // previous tick.
        long lastTime = System.currentTimeMillis();
        final float UnitySplashValueSub = 0.02f;
        final float UnitySplashValueAdd = 5f;
        final float MaxDownSpeed = 0.2f;
        SplashScheduleHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                SplahProcess += UnitySplashValue;
                if (lastProgress > 80 && !isUnitySplashFinish) {
                    UnitySplashValue -= 0.5;
                    if (UnitySplashValue < 10) {
                        UnitySplashValue = 10;
                    }
                } else if (!isUnitySplashFinish) {
                    long nowTime = System.currentTimeMillis();
                    float subTime = (float) (nowTime - lastTime) / 1000;
                    float DownSpeed = UnitySplashValueSub * subTime;
                    if (DownSpeed > MaxDownSpeed) {
                        DownSpeed = MaxDownSpeed;
                    }
                    UnitySplashValue -= DownSpeed;
                    if (UnitySplashValue < 20) {
                        UnitySplashValue = 20;
                    }
                } else {
                    UnitySplashValue += UnitySplashValueAdd;
                    if (UnitySplashValue > 100) {
                        UnitySplashValue = 100;
                    }
                }
                // UpdateUnitySplashProcess gets the raw hundredths and returns the whole percent,
                // capped at 100, for the next tick's regime check.
                lastProgress = UpdateUnitySplashProcess(ProgressType.UnitySplashNormalProcess, SplahProcess, "正在初始化");
                // Integer division: 8050 becomes 80. The tick task ends the splash once
                // SplahProcess reaches 10000, since the target here is 100.
                CurAllProcess = SplahProcess / 100;
            }
        };
        StopUnitySplashThread();
        UnitySplashScheduleTask = new TimerTask() {
            @Override
            public void run() {
                float curValue = CurAllProcess;
                if (curValue < UnitySplashTarget) {
                    Message message = new Message();
                    message.what = 1;
                    SplashScheduleHandler.sendMessage(message);
                    return;
                } else {
                    mHandler.sendEmptyMessage(ProgressType.UnitySplashFinish);
                }
            }
        };
        UnitySplashTarget = 100;
        UnitySplashScheduleTimer = new Timer();
        UnitySplashScheduleTimer.schedule(UnitySplashScheduleTask, 0, 50);
    }

    private void SetNormalStateUnitySplashScheduleProcess() {
        // Starts the normal splash from an empty bar before the eased ticking begins.
        SplahProcess = 0;
        ContinueSplashScheduleProcess();
    }

    Handler SplashScheduleHandler;

    /**
     * Shows the error panel once; while it is visible, later errors are ignored, so the first
     * error's text and button action stay. It stops the spinner, fills the text via
     * WZUtils.getErrorDesc, sets the button action from judgeRetryOrQuit, then pops the panel in
     * from its centre with a 300 ms scale and fade.
     */
    public void propErrorWnd(int code, Object arg) {
        if (errorTipWnd.getVisibility() == View.VISIBLE) {
            return;
        }
        ClearRotateLoading();
        errorTipWnd.setVisibility(View.VISIBLE);
        if (arg == null) {
            errorDesc.setText(WZUtils.getErrorDesc(mContext, code, null));
        } else {
            errorDesc.setText(WZUtils.getErrorDesc(mContext, code, arg.toString()));
        }
        int SourceStringId = R.string.error_code;
        // Example: code 7003 shows as "<error_code string> (7003)".
        errorCode.setText(String.format("%s (%d)", mContext.getResources().getString(SourceStringId), code));
        updateErrorBtnFunc = judgeRetryOrQuit(code);
        // The listener is replaced on every call, so the button runs only the action chosen for
        // the current code.
        if (updateErrorBtnFunc == RETRY) {
            errorFinishBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dealRetryBtn();
                }
            });
        } else if (updateErrorBtnFunc == GoToAppSetting) {
            errorFinishBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WZUtils.goToAppSetting(mContext);
                }
            });
        } else {
            errorFinishBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    System.exit(0);
                }
            });
        }
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        AnimationSet aniSet = new AnimationSet(true);
        aniSet.addAnimation(scaleAnimation);
        aniSet.addAnimation(alphaAnimation);
        aniSet.setDuration(300);
        errorTipWnd.startAnimation(aniSet);
    }

    /**
     * Hides the panel and clears the failure state. Without a version manager it returns with
     * nothing restarted. Otherwise it interrupts the update worker threads and resets progress
     * before restarting the step that matches AndroidInfo.mUpdateState. Any state not listed exits
     * the app.
     */
    private void dealRetryBtn() {
        errorTipWnd.setVisibility(View.INVISIBLE);
        WZUtils.ResetFaile();
        ApkVersionManager manager = HotUpdateMgr.getInstance().apkVersionManager;
        if(manager == null){
            return;
        }
        UpdateThreads.interruptAllThreads();
        ResetDownProgress();
        if (AndroidInfo.mUpdateState == CSUpdateState.UpdateState.Versoin_Download_Failed) {
            WZDebug.LogError("配置文件下载失败，重新下载");
            manager.LoadVersion();
        } else if (AndroidInfo.mUpdateState == CSUpdateState.UpdateState.sourceAPK_Unzip_Failed) {
            HotEngine.getInstance(AssestEngine.class).realSourceDirUnzip(manager.serverVersion.showDownloadingWnd);
        } else if (AndroidInfo.mUpdateState == CSUpdateState.UpdateState.so_Load_Failed) {
            HotEngine.getInstance(LibSoEngine.class).checkUpdate();
        } else if (AndroidInfo.mUpdateState == CSUpdateState.UpdateState.androidAssest_failed) {
            HotEngine.getInstance(AssestEngine.class).checkUpdate();
        } else if (AndroidInfo.mUpdateState == CSUpdateState.UpdateState.dex_Load_Failed) {
            HotEngine.getInstance(DexEngine.class).checkUpdate();
        } else if (AndroidInfo.mUpdateState == CSUpdateState.UpdateState.NecessaryRes_Load_Failed) {
            HotEngine.getInstance(NecessaryResManager.class).checkNecessaryResources();
        } else if (AndroidInfo.mUpdateState == CSUpdateState.UpdateState.apkInstallFailed) {
            HotEngine.getInstance(UpdateApkManager.class).reTryUpdate();
        } else if (AndroidInfo.mUpdateState == CSUpdateState.UpdateState.unzip_reszip_failed) {
            HotEngine.getInstance(GameResManager.class).gameResourceCheck();
        } else {
            System.exit(0);
        }
    }

    /**
     * Sets the button text as a side effect: 7003 selects QUITAPP, 9001 and 9002 select
     * GoToAppSetting, and every other code selects RETRY.
     */
    public int judgeRetryOrQuit(int code) {
        if (code == 7003) {
            errorFinishBtn.setText("退   出");
            return QUITAPP;

        } else if (code == 9001 || code == 9002) {
            errorFinishBtn.setText("立即开启");
            return GoToAppSetting;

        } else {
            errorFinishBtn.setText("重   试");
            return RETRY;
        }
    }

    /**
     * Fades the logo in over 3 s and posts SPLASH_FINISH to the handler 3.5 s after the call, 0.5
     * s after the fade ends. The new Handler binds to the calling thread's Looper, so this must
     * run on a thread that has one.
     */
    public void StartSplash() {
        splashIcon.setVisibility(View.VISIBLE);
        final AlphaAnimation logoAnimation = new AlphaAnimation(0, 1);
        final AnimationSet aniSet = new AnimationSet(true);
        aniSet.addAnimation(logoAnimation);
        aniSet.setDuration(3000);
        splashIcon.startAnimation(aniSet);
        Handler handler = new Handler();
        Runnable run = new Runnable() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(CSUpdateState.Msg.SPLASH_FINISH);
            }
        };
        handler.postDelayed(run, 3500);
    }

    public void ClearSplash() {
        splashIcon.setVisibility(View.INVISIBLE);
        FirstActivityWnd.setVisibility(View.VISIBLE);
    }

    /**
     * Returns when the views are not bound yet. Otherwise it fills the prompt as HTML with the
     * server patch version, the size to two decimals (12.345 shows as 12.35) and the network type,
     * then pops the panel in over 300 ms.
     */
    public 	void openUpdateWnd(float size,boolean isWifi) {
    	if (loading_rotate == null) {
			Log.e("Android","界面未加载");
			return;
		}
        loading_rotate.setVisibility(View.INVISIBLE);
        updateTipWnd.setVisibility(View.VISIBLE);
        String descFormat = "游戏版本已更新至%s，更新包大小为<font color=\"#11ca60\">%.2fMB</>，检测到您当前为<font color=\"#11ca60\">%s网络</>，是否立刻更新?";
    	String desc="";
    	String netType= "非wifi";
    	// Reads apkVersionManager.serverVersion with no null check, so version data must be loaded
    	// before this is called.
    	String ver=""+HotUpdateMgr.getInstance().apkVersionManager.serverVersion.patchAssest_version;
    	if (!HotUpdateMgr.getInstance().isWifiConnect()) {
			netType= "非wifi";
		} else {
			netType= "wifi";
		}
    	desc=String.format(descFormat,ver,size,netType);
    	updateDesc.setText(Html.fromHtml(desc));
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        AnimationSet aniSet = new AnimationSet(true);
        aniSet.addAnimation(scaleAnimation);
        aniSet.addAnimation(alphaAnimation);
        aniSet.setDuration(300);
        updateTipWnd.startAnimation(aniSet);
    }

    /**
     * With centerRestart true, hides the restart-later button and swaps the restart button's
     * ALIGN_PARENT_RIGHT rule for CENTER_HORIZONTAL. That rule change stays on the shared
     * LayoutParams for later calls.
     */
    public void openRestartWnd(boolean centerRestart) {
    	if (restartTipWnd == null) {
			Log.e("Android","界面未加载");
		}
        loading_rotate.setVisibility(View.INVISIBLE);
        restartTipWnd.setVisibility(View.VISIBLE);
        int uvisible = centerRestart ? View.INVISIBLE : View.VISIBLE;
        mbtnReStartLater.setVisibility(uvisible);
        if (centerRestart) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mbtnReStart.getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mbtnReStart.setLayoutParams(params);
        }
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        AnimationSet aniSet = new AnimationSet(true);
        aniSet.addAnimation(scaleAnimation);
        aniSet.addAnimation(alphaAnimation);
        aniSet.setDuration(300);
        restartTipWnd.startAnimation(aniSet);
    }

    /**
     * Shows the spinner only after the splash has finished and while Download_RspErrorCode is not
     * positive. The spin is a 1 s linear, endless turn around the view centre.
     */
    public void ShowRotateLoading() {
        if (AndroidInfo.splashFinished && ErrorCode.Download_RspErrorCode <= 0) {
            loading_rotate.setVisibility(View.VISIBLE);
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setRepeatMode(Animation.RESTART);
            rotateAnimation.setDuration(1000);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setFillAfter(true);
            loading_rotate.startAnimation(rotateAnimation);
        }
    }

    /**
     * The animation is cleared before hiding, so the endless rotation does not keep running on the
     * hidden view.
     */
    public void ClearRotateLoading() {
        loading_rotate.clearAnimation();
        loading_rotate.setVisibility(View.INVISIBLE);
    }

    /**
     * Acts only on the first switch; per-tick calls while the panel is already visible change
     * nothing else, including the other panels.
     */
    public void showDownloadingWnd() {
    	if (updateloadingWnd.getVisibility() !=View.VISIBLE) {
        	loading_rotate.setVisibility(View.INVISIBLE);
        	updateTipWnd.setVisibility(View.INVISIBLE);
        	updateloadingWnd.setVisibility(View.VISIBLE);
			
		}
    }
    private void showDownloadingProcess(){
    	if (mProgress.getVisibility()!=View.VISIBLE) {
			mProgress.setVisibility(View.VISIBLE);
		}
    }
    private void hideDownloadingProcess(){
    	if (mProgress.getVisibility()!=View.INVISIBLE) {
			mProgress.setVisibility(View.INVISIBLE);
		}
    }
	/**
	 * Only one task drives the bar at a time. ProgressParam is in hundredths of a percent, so
	 * ProgressParam / 100 == 100 means done (10000 to 10099). A finished task draws its final
	 * value, then it is dropped from the queue and the head of the queue is current, or -1 when
	 * none is left. A new task is queued on first sight and draws only if nothing is current:
	 * curProgressTask <= 0 covers both the -1 and the 0 idle values.
	 */
	public void AddShowProgressTask(int taskType,int ProgressParam,String label){
        if(ProgressParam/100==100){
            UpdateDownProcess(taskType,ProgressParam,label);
            // A final value for a task never queued is still drawn, but the queue and current task
            // stay as they were.
            if(progressTasks.contains(taskType)){
                // The Integer overload drops the finished task itself, not the entry at that index.
                progressTasks.remove((Integer) taskType);
                if(progressTasks.size()>0){
                    curProgressTask=progressTasks.get(0);
                }
                else{
                    curProgressTask=-1;
                }
            }
        }
        else{
            // Only the current task's updates move the bar; updates from a queued task that is not
            // current are dropped until it reaches the head of the queue.
            if(curProgressTask ==taskType){
                UpdateDownProcess(taskType,ProgressParam,label);
            }
            else if(!progressTasks.contains(taskType)){
                progressTasks.add(taskType);
                if(curProgressTask <=0){
                    curProgressTask =taskType;
                    UpdateDownProcess(taskType,ProgressParam, label);
                }
            }
        }
    }
	private void SetCutAllProcess(int p){
		if(CurAllProcess ==p) return;
		CurAllProcess =p;
	}
	/**
	 * Takes a percent from 0 to 100 and writes hundredths to the bar, e.g. 37.5 becomes 3750;
	 * values below lastBarProgress are skipped.
	 */
	private void SetProcessBar(float v){
		if(mProgress!=null){
			if(v<lastBarProgress) return;
			 lastBarProgress=v;
			 mProgress.setProgress((int) (v*100));
		}
	}
	/**
	 * Writes raw bar units, bypassing the forward-only check and leaving lastBarProgress
	 * unchanged.
	 */
	private void SetProcessBarOrginValue(int v){
		if(mProgress!=null){
			 mProgress.setProgress(v);
		}
	}
	
	
    /**
     * pro is in hundredths of a percent and goes straight to the bar. The label and return value
     * are the whole percent capped at 100, e.g. 10230 gives 100. It leaves CurAllProcess to the
     * caller.
     */
    public int UpdateUnitySplashProcess(int taskType, int pro, String name) {
    	showDownloadingProcess();
    	showDownloadingWnd();
    	SetProcessBarOrginValue(pro);
        int progress = pro/100;
        if(progress>100)progress=100;
        mProcessLabel.setText(name
    			+ "  "
    			+ progress + "%");
        return	progress;
    }

	/**
	 * percent is an overall percent from 0 to 100. The label shows CurAllProcess * totalsize / 100,
	 * e.g. 25% of 40 MB gives "10.00MB/40.00MB".
	 */
	public void UpdateDownProcess(int taskType,float percent,float totalsize,String name)
	 {
        // DownAndUnzipDex updates never reach the bar through either overload.
        if(taskType== ProgressType.DownAndUnzipDex) return;
        showDownloadingProcess();
        showDownloadingWnd();
        // getProgress()/100 turns bar hundredths back into a percent, so a percent below what is
        // already drawn is dropped.
        if(percent<(float)mProgress.getProgress()/100){
        	return;
        }
        SetCutAllProcess((int) percent);
        // A percent above 100 still updates CurAllProcess but leaves the bar and label unchanged.
        if(percent<=100){
            SetProcessBar(percent);
            mProcessLabel.setText(name
                    + "  "
                    + String.format("%.2fMB/%.2fMB", ((float)CurAllProcess*totalsize)/(float)100, totalsize));
        }
	}
	/**
	 * Overall whole percent read by both timer threads and written by every progress path;
	 * lastTaskType is the last task type seen by the three-argument UpdateDownProcess, -1 before
	 * any.
	 */
	public int CurAllProcess = 0,lastTaskType=-1;
    /**
     * Value of CurAllProcess when the current task type started; the low end of that task's slice
     * of the bar.
     */
    public int CurTaskMinProcess = 0;

    /**
     * pro is the task's own progress in hundredths (0 to 10000), mapped into the slice from
     * CurTaskMinProcess to ProgressValueManager.GetMaxProcess. Example: slice 20 to 60 with pro
     * 5000 gives 20 + 40 × 0.5 = 40%. The label shows that share of UpdateTargetSize MB and the
     * speed.
     */
    public void UpdateDownProcess(int taskType, float pro, String name) {
        if(taskType== ProgressType.DownAndUnzipDex) return;
        // Once UnityUpdateContinueProcess has driven the bar, splash update ticks are ignored so
        // they cannot overwrite it.
        if(lastTaskType== ProgressType.UnityUpdateContinueProcess && taskType== ProgressType.UnitySplashUpdateProcess) return;
        // A new task type starts its slice at the current overall percent.
        if(lastTaskType!=taskType){
            CurTaskMinProcess = CurAllProcess;
            lastTaskType=taskType;
        }
        showDownloadingProcess();
        showDownloadingWnd();
        float progress =0;
        float maxProgress = ProgressValueManager.GetMaxProcess(CurAllProcess,taskType);
        progress=(float)CurTaskMinProcess+(maxProgress-CurTaskMinProcess)*pro/10000.0f;
        if(progress<(float)mProgress.getProgress()/100){
            return;
        }
        SetCutAllProcess((int) progress);
        if(CurAllProcess<=100){
            SetProcessBar(progress);
            mProcessLabel.setText(name
                    + "  "
                    + String.format("%.2fMB/%.2fMB", ((float)CurAllProcess*AndroidInfo.UpdateTargetSize)/(float)100, AndroidInfo.UpdateTargetSize)
                    + "   "+NetSpeedLabel);
        }
    }

	/**
	 * Passing task type 0 with pro 0 makes 0 the last task type and redraws CurAllProcess
	 * unchanged, so the next real task starts a fresh slice from there. The queue is then emptied,
	 * and curProgressTask 0 counts as idle for AddShowProgressTask.
	 */
	void ResetDownProgress() {
		UpdateDownProcess(0,0,"");
        progressTasks.clear();
        curProgressTask = null;
        curProgressTask=0;
    }

    /**
     * Non-cancelable dialog whose only button exits the app. Strings are looked up by resource
     * name; this method has no try block, unlike the two below.
     */
    public void PropError() {
        loading_rotate.setVisibility(View.INVISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(mContext.getString(mContext.getResources().getIdentifier("error_iodata", "string", mContext.getPackageName())));
        builder.setPositiveButton(mContext.getString(mContext.getResources().getIdentifier("soft_update_cancel", "string", mContext.getPackageName())), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                System.exit(0);
            }
        });
        Dialog noticeDialog = builder.create();
        noticeDialog.setCancelable(false);
        noticeDialog.show();
    }

    /**
     * Message and retry action both follow AndroidInfo.mUpdateState, and only four states retry;
     * any other state exits on confirm. Any exception while building or showing the dialog is
     * swallowed, so no dialog appears.
     */
    public void PropVersionError() {
        try {
            loading_rotate.setVisibility(View.INVISIBLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            if (AndroidInfo.mUpdateState == CSUpdateState.UpdateState.Versoin_Download_Failed) {
                builder.setMessage(Values.getValue(mContext, "versoin_load_failed", Values.ValueType.string));
            } else if (AndroidInfo.mUpdateState == CSUpdateState.UpdateState.NecessaryRes_Load_Failed) {
                builder.setMessage(Values.getValue(mContext, "necessaryRes_load_failed", Values.ValueType.string));
            } else if (AndroidInfo.mUpdateState == CSUpdateState.UpdateState.androidAssest_failed) {
                builder.setMessage(Values.getValue(mContext, "patcherassest_error", Values.ValueType.string));
            } else if (AndroidInfo.mUpdateState == CSUpdateState.UpdateState.sourceAPK_Unzip_Failed) {
                builder.setMessage(Values.getValue(mContext, "realsourcedir_unzip_error", Values.ValueType.string));
            } else {
                builder.setMessage(Values.getValue(mContext, "network_error", Values.ValueType.string));
            }
            builder.setPositiveButton(mContext.getString(mContext.getResources().getIdentifier("confirm", "string", mContext.getPackageName())), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    WZUtils.ResetFaile();
                    if (AndroidInfo.mUpdateState == CSUpdateState.UpdateState.Versoin_Download_Failed) {
                        if (HotUpdateMgr.getInstance().apkVersionManager != null) {
                            HotUpdateMgr.getInstance().apkVersionManager.LoadVersion();
                        }
                    } else if (AndroidInfo.mUpdateState == CSUpdateState.UpdateState.NecessaryRes_Load_Failed) {
                        HotEngine.getInstance(NecessaryResManager.class).checkNecessaryResources();
                    } else if (AndroidInfo.mUpdateState == CSUpdateState.UpdateState.androidAssest_failed) {
                        HotEngine.getInstance(AssestEngine.class).checkUpdate();
                    } else if (AndroidInfo.mUpdateState == CSUpdateState.UpdateState.sourceAPK_Unzip_Failed) {
                        HotUpdateMgr manager = HotUpdateMgr.getInstance();
                        HotEngine.getInstance(AssestEngine.class).realSourceDirUnzip(manager.apkVersionManager.serverVersion.showDownloadingWnd);
                    } else {
                        System.exit(0);
                    }
                }
            });
            Dialog noticeDialog = builder.create();
            noticeDialog.setCancelable(false);
            noticeDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Non-cancelable dialog whose confirm button exits the app; any exception while showing it is
     * swallowed.
     */
    public void PropConfigFileNoExitError() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(mContext.getString(mContext.getResources().getIdentifier("config_file_no_exit", "string", mContext.getPackageName())));
            builder.setPositiveButton(mContext.getString(mContext.getResources().getIdentifier("confirm", "string", mContext.getPackageName())), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    System.exit(0);
                }
            });
            Dialog noticeDialog = builder.create();
            noticeDialog.setCancelable(false);
            noticeDialog.show();
        } catch (Exception e) {
        }
    }
}
