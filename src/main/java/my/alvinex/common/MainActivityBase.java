/*
 * Unity-facing main activity built on UnityUpdate. onCreate sets CommonLibVersion, runs init, goes
 * fullscreen and calls the subclass's initOnCreate, then 100 ms later starts a game resource
 * check. The getters mostly return static AndroidInfo values. Other helpers restart the app via an
 * alarm, copy text to the clipboard, and request RECORD_AUDIO; that request's result goes back
 * through sendCallback. ExcuteInt, ExcuteString and ExcuteVoid map a method name string onto the
 * matching member and return 0, an empty string or nothing for unknown names. Channel-specific
 * work such as login and pay is left abstract.
 */
package my.alvinex.common;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import my.alvinex.common.base.UnityUpdate;
import my.alvinex.common.def.AndroidInfo;
import my.alvinex.common.game.UnityGame;
import my.alvinex.common.ui.UpdateWndMgr;
import my.alvinex.common.update.HotUpdateMgr;
import my.alvinex.common.update.WZPatcherHelper;
import my.alvinex.common.update.manager.AssestEngine;
import my.alvinex.common.update.manager.GameResManager;
import my.alvinex.common.update.manager.base.HotEngine;
import my.alvinex.common.utility.WZUtils;

/**
 * 
 * 主Activity,起Unity作用
 * 
 *
 * 使用方需覆写的以下方法
 * public void initOnCreate();					// 平台/渠道相关的初始化,由onCreate()调用
 * public void login(String info);				// 登录
 * public void pay(String payInfo);				// 支付请求
 * public void submitExtendData(String info);		// 上报数据
 * public void changeAccount();			    	//	切换账号
 * public void logoutAccount();					// 账号注销
 * public void logout();			    		//  退出渠道(不退出游戏)
 * public int getApkChannelID();				// 获取apk的渠道
 * public int getApkPlatformID();				// 获取apk的平台id
 */

public abstract class MainActivityBase extends UnityUpdate{
	
	ImageView splash;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getCommonLibVersion reports this value, so it is set before anything else in onCreate.
		AndroidInfo.CommonLibVersion = 3;
        super.init();
        //1 立即设置全屏
        WZUtils.fullScene(this);	

        //平台/渠道相关的初始化(例如三方的初始化)
    	initOnCreate();

    	// Posted on the main thread's looper, so the resource check runs after onCreate and
    	// initOnCreate have returned.
    	new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				
				//先确保资源的有效性
				HotEngine.getInstance(GameResManager.class).gameResourceCheck(false);
			}
    		
    	}, 100);
	}
	//>====================版本相关==========================>
		
	//取当前游戏的apk版本 例如 1.0.2
	public String getVersionCode()
	{
		// Returns the same version string as getCurAPKVersion, not a numeric code.
		return AndroidInfo.APKVersion;
	}
    public String getCurAPKVersion()
	{
    	return AndroidInfo.APKVersion;
	}
	
	// 获取包名
	public String getApplicationName()
	{
		return getPackageName();
	}
    //获取库包名
	public String getDefaultPackageName()
	{
		return AndroidInfo.DefaultPackname;
	}

	//底包版本
	public int getCommonLibVersion()
	{
		return AndroidInfo.CommonLibVersion;
	}
	//bridge版本号
	@Override
	public int getVoiceVersion()
	{
		return AndroidInfo.VoiceVersion;
	}
	//服务器配置数据
	public String GetServerConfigData()
	{
		return AndroidInfo.ServerConfig;
	}
	public int CheckAssestUnZiping()
	{
		return HotEngine.getInstance(GameResManager.class).CheckAssestUnZiping();
	}
	//<====================版本相关==========================<
	
	//>====================重启相关==========================>
	//作用:通过闹钟重新拉起应用
	public void restartApplication()
	{
		// Builds the launch intent tagged with a REBOOT extra and wraps it in a one-shot
		// PendingIntent (id 0). It schedules that intent 10 ms ahead on the RTC clock, then kills
		// the process so the alarm starts a fresh instance.
		Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
		mStartActivity.putExtra("REBOOT", "reboot");
	    int mPendingIntentId = 0;//id 参数为 PendingIntent 的 id， 用于取消、获取 pendingIntent
	    PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_ONE_SHOT);
	    AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 10, mPendingIntent);
	    //结束进程，由闹钟重新启动应用
	    android.os.Process.killProcess(android.os.Process.myPid());
	}
	//<====================重启相关==========================<
	
	//复制文本到剪贴板并提示
	Toast toast;
	public void copyToClipBoard(String info)
	{	
		// Null or empty text leaves the clipboard untouched and shows no toast.
		if(info==null || info.isEmpty()) {
			return;
		}

		ClipboardManager cmb = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData mClipData = ClipData.newPlainText("text", info);
		cmb.setPrimaryClip(mClipData);

		// One Toast instance is created lazily and reused for every copy.
		if(toast == null) {
			toast = Toast.makeText(this, "\u6587\u672c\u6210\u529f\u590d\u5236\u5230\u7c98\u8d34\u677f", Toast.LENGTH_LONG);
		}
		toast.show();
	}
	//>======================录音权限====================================>
	public boolean checkVoicePermission(boolean doRequest)
	{
		int checkSelfPermission = ContextCompat.checkSelfPermission(MainActivityBase.this, Manifest.permission.RECORD_AUDIO);
		
		Log.e("Unity", "checkVoicePermission :" + checkSelfPermission);
		
		// Returns true only if the permission is already granted. When a request is made it still
		// returns false at once, and the real outcome reaches Unity later through
		// onRequestPermissionsResult.
		if(PackageManager.PERMISSION_GRANTED == checkSelfPermission) {
			return true;
		}else {
			if(doRequest) {
				String [] Permissions = new String [1];
				Permissions[0] = Manifest.permission.RECORD_AUDIO;
				ActivityCompat.requestPermissions(MainActivityBase.this, Permissions, 321);
			}
		}
		
		return false;
	}
	
	//获取当前应用使用的CPU架构
	public String getCurABI()
	{
		return AndroidInfo.appCpu;
	}
	public String GetAppName() {
	    try {
	    	// If the label is a literal string rather than a resource, labelRes is 0, getString
	    	// throws, and the catch returns an empty string.
	    	int labelRes = getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.labelRes;
	        return getResources().getString(labelRes);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	return "";
	    }
	  }
	public int GetUseFrame() {
		return AndroidInfo.UnityUseFrame;
	  }
	//运行指定版本的IL2CPP包，该版本可能没能解压
	public void RunningIL2CPPBackdown(String version)
	{
		if(WZPatcherHelper.vbVersionManager==null) {
			return;
		}
		// Acts when ParseVersion yields -1 for either the so or the assets local version against
		// the requested one. The requested version is recorded for both, then the backdown runs
		// with the server's patch and library URLs.
		if (WZUtils.ParseVersion(WZPatcherHelper.vbVersionManager.LibSoVersionInfo.localVersion, version) == -1
				|| WZUtils.ParseVersion(WZPatcherHelper.vbVersionManager.AssetsVersionInfo.localVersion, version) == -1)
		{	
			//将该版本的回退记忆存储一下
			AndroidInfo.WriteSoVersion = AndroidInfo.WriteAssestVersion= version;
			//切换旧版本（版本可能没解压）
			HotEngine.getInstance(AssestEngine.class).BackdownAssestApk(this,
					HotUpdateMgr.getInstance().apkVersionManager.serverVersion.patchAssest_url, HotUpdateMgr.getInstance().apkVersionManager.serverVersion.libSoUrl
					);
		}
	}
	/**
	 * Empty hook, overridable by subclasses.
	 */
	public void Transferred(){}
	
	//退出游戏进程
	public void killProcess() {
		// Any exception from killing the process is swallowed.
		try
		{
			//杀死进程
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		catch (Exception e)
		{
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The first grant result is forwarded to Unity as a string, for example "0" for granted or
		// "-1" for denied. An interrupted request has no results and counts as denied.
		if (requestCode == 321) {
	        // Other request codes are dropped without calling super.
	        String result = (grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED) + "";
	        sendCallback(UnityGame.CALLBACK_VoicePermision, "" + result);
	    }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//游戏中返回键显示退出窗口
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {  
			// A repeat count of 0 means a held Back key acts once. Whichever branch runs, the
			// event is still passed to super afterwards.
			if(event.getRepeatCount() == 0){
				if (IsFinishAndroid && IsFinishUnity) {
					logout();
				}else{ //显示退出窗口
					if(UpdateWndMgr.getInstance().quitGameWnd!=null){
						UpdateWndMgr.getInstance().quitGameWnd.setVisibility(View.VISIBLE);
		        	}
				} 
			}
		}  
		
		return super.onKeyDown(keyCode, event);
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
        	//2 焦点回来设置全屏
        	WZUtils.fullScene(this);	
        }
    }	
    
    /**
     * Called from onCreate after fullscreen is set and before the delayed resource check.
     */
    public abstract void initOnCreate();

    /**
     * Both login overloads are abstract, so subclasses must implement each.
     */
    public abstract void login();
    public abstract void login(String info);
	public abstract void pay(String payInfo);
	public abstract void submitExtendData(String info);
	public abstract void changeAccount();
	public abstract void logoutAccount();
	public abstract void logout();
	public abstract int getApkChannelID();
	public abstract int getApkPlatformID();   

	public int ExcuteInt(String methodName) {
		switch (methodName) {
			//运行CPU架构
			case "GetUseFrame":
				return GetUseFrame();
			default:
				break;
		}
		// Any unrecognised name returns 0.
		return  0;
	}
	public String ExcuteString(String methodName) {
		switch (methodName) {
			case "GetLastLoginData":
				return GetLastLoginData();
			case "GetAppName":
				return GetAppName();
			case "getAndroidID":
				return getAndroidID();
			default:
				break;
		}
		// Any unrecognised name returns an empty string.
		return "";
	}
	 
	//按方法名分发无返回值的调用
	public void ExcuteVoid(String command)
	{
		// Splits on '#': "RunningIL2CPPBackdown#1.0.2" gives ["RunningIL2CPPBackdown", "1.0.2"].
		// An empty command splits to [""] and returns at the length check.
		String param[] = command.split("\\#"); 	//参数有：方法名; 参数值...
		if(command.length()==0 ) {
			return;
		}
		switch (param[0]) {
		case "RunningIL2CPPBackdown":
			// Without a version argument the call is skipped.
			if(param.length>1) {
				RunningIL2CPPBackdown(param[1]);
			}
			break;
		case "ClearLastLoginData":
			ClearLastLoginData();
			break;
		case "ForceAndroidLoadingPanel":
			ForceAndroidLoadingPanel();
			break;
		default:
			break;
		}
	}
}
