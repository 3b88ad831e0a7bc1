/*
 * Bridges Android code to the Unity player: sendCallback forwards a method name and a string to
 * one Unity GameObject, and GoToUnity hands control from the current Activity to the Unity
 * Activity. The callback method names are public static fields and not final, so other code can
 * change them before calls are made.
 */
package my.alvinex.common.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.example.commonlib.R;
import com.unity3d.player.UnityPlayer;

import my.alvinex.common.def.AndroidInfo;
import my.alvinex.common.ui.UpdateWndMgr;
import my.alvinex.common.utility.WZDebug;
import my.alvinex.common.utility.thread.UpdateThreads;

public class UnityGame {

	/**
	 * Gate for sendCallback: while false, every callback is dropped silently, so it must be set
	 * before Unity messages are expected.
	 */
	public static boolean OpenUntiy;
	
	public static String CALLBACK_GAMEOBJECT_NAME = "(Android_Callback)";
	
	public static String CALLBACK_INIT = "";
	public static String CALLBACK_UNZIP_FINISH = "";
	public static String CALLBACK_LOGIN = "OnAndroidLoginSuccess";
	public static String CALLBACK_LOGOUT = "OnLogoutAccount";
	public static String CALLBACK_PAY = "OnPaySuccess";
	public static String CALLBACK_PAYError = "OnPayError";
	public static String CALLBACK_BINDPHONE = "BindPhone";
	
	public static String CALLBACK_OPENQUITWND = "QuitGame";
	
	public static String CALLBACK_VoicePermision = "OnVoicePermesionSuc";
	
	public static String CALLBACK_MOVING = "OnMovingFile";
	public static String CALLBACK_TOTALSIZE = "GetFileTotalSize";
	public static String CALLBACK_MOVESUCCESS = "CopyFileComplete";
			
	public static String CALLBACK_DOWNLOADING = "DownLoading";
	public static String CALLBACK_BATTERY = "ACTION_BATTERY_CHANGED";
	/**
	 * 向Unity发信息
	 * @param methodName
	 * @param message
	 */
	public static void sendCallback(String methodName , String message)
	{
		if(!OpenUntiy) return;
		try
		{
			if (message == null)
			{
				message = "";
			}
			// Each message goes to the GameObject named by CALLBACK_GAMEOBJECT_NAME, and Unity
			// calls the method with that name on its components, passing the string.
			UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJECT_NAME, methodName, message);
		}
		catch (Exception e)
		{
			// Failures are only logged, so callers never see an exception from a callback.
			WZDebug.LogError("sendCallback " + methodName + " error : " + message);
		}
	}

	/**
	 * 跳转到Unity界面
	 * @param context 上下文
	 * @param gameActivity Unity界面
	 */
	public static void GoToUnity(Context context, Class<?> gameActivity){
		if(!AndroidInfo.IsExitUpdate)
			UpdateWndMgr.getInstance().InitViewState_GOUNITY();
		// 停止所有线程
		UpdateThreads.interruptAllThreads();
		Intent intent = new Intent(context, gameActivity);//进入unity
		context.startActivity(intent);
		// The cast requires the context to be an Activity; any other Context throws
		// ClassCastException after the new Activity has already been started.
		Activity activity = (Activity)context;
		activity.finish();
		// This applies to the start and finish just requested, so it must come after them.
		activity.overridePendingTransition(R.anim.normal, R.anim.normal);
	}

}
