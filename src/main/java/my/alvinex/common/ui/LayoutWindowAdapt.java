/*
 * Scales the update, loading, error, restart, logo and quit windows to the device screen height,
 * using a 1334x750 design size. InitUIAdapt computes one scale factor from the screen height and
 * stores the resulting window size and font sizes in static fields. It then applies them to each
 * listed view, found by its resource name. SetAdapt, SetTextAdapt and SetButtonTextAdapt read
 * those static fields, so calling them before InitUIAdapt uses the 1334x750 and 18 px defaults.
 */
package my.alvinex.common.ui;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import my.alvinex.common.def.Values;
import my.alvinex.common.utility.WZDebug;

public class LayoutWindowAdapt {
	/**
	 * Design size the layouts were drawn for; only the height drives the scale, and the width is
	 * derived from it to keep the 1334:750 shape.
	 */
	private static float NormalSizeWidhth = 1334;
	private static float NormalSizeHeight = 750;
	
	private static float NormalSizeProportion = 1;
	
	private static int TargetSizeWidth = 1334;
	private static int TargetSizeHeight = 750;
	
	private static int FontSize 			= 18;
	private static int TargetFontSize = 18;
	
	private static int ButtonFontSize 		= 18;
	private static int TargetButtonFontSize = 18;
	
	Activity activity;
	
	/**
	 * Must run after the activity's content view is set; views that are not found come back null
	 * and are skipped by the setters, so a missing id fails silently.
	 */
	public static void InitUIAdapt(Activity activity)
	{	
		if (activity == null){
			WZDebug.LogError("LayoutWindowAdapt 初始化失败,传入的activity为空");
			return;
		}
		
		// 获取屏幕的高
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		int screenHeight = windowManager.getDefaultDisplay().getHeight();	//应用程序的屏幕区域高度
		// 屏幕高的比例
		NormalSizeProportion = screenHeight / NormalSizeHeight;
		// 当前屏幕的宽高
		TargetSizeHeight = screenHeight;
		// Width follows the design aspect, not the real screen width: 1334 * 1.44 = 1920.96, which
		// is truncated to 1920.
		TargetSizeWidth  = (int) (NormalSizeWidhth * NormalSizeProportion);
		
		// 字体按照比例缩放
		TargetFontSize 		= (int) (FontSize * NormalSizeProportion);
		TargetButtonFontSize = (int) (ButtonFontSize * NormalSizeProportion);
		
		// 设置适配
		SetAdapt((RelativeLayout)activity.findViewById(Values.getValue(activity, "errorTipWnd_layout", Values.ValueType.id)));
		SetAdapt((RelativeLayout)activity.findViewById(Values.getValue(activity, "loading_rotate_layout", Values.ValueType.id)));
		SetAdapt((RelativeLayout)activity.findViewById(Values.getValue(activity, "restartTipWnd_layout", Values.ValueType.id)));
		SetAdapt((RelativeLayout)activity.findViewById(Values.getValue(activity, "updateloadingWnd", Values.ValueType.id)));
		SetAdapt((RelativeLayout)activity.findViewById(Values.getValue(activity, "updateTipWnd_layout", Values.ValueType.id)));
		SetAdapt((RelativeLayout)activity.findViewById(Values.getValue(activity, "logo_layout", Values.ValueType.id)));
		
		SetAdapt((RelativeLayout)activity.findViewById(Values.getValue(activity, "quitGameWnd_layout", Values.ValueType.id)));
		
		// 设置字体适配
		SetTextAdapt((TextView)activity.findViewById(Values.getValue(activity, "downProgressLabel", Values.ValueType.id)));
		SetTextAdapt((TextView)activity.findViewById(Values.getValue(activity, "updateDesc", Values.ValueType.id)));
		SetTextAdapt((TextView)activity.findViewById(Values.getValue(activity, "errorTip_txt", Values.ValueType.id)));
		SetTextAdapt((TextView)activity.findViewById(Values.getValue(activity, "errorTip_code", Values.ValueType.id)));
		SetTextAdapt((TextView)activity.findViewById(Values.getValue(activity, "restartDesc", Values.ValueType.id)));
			
		SetTextAdapt((TextView)activity.findViewById(Values.getValue(activity, "quitDesc", Values.ValueType.id)));
		SetTextAdapt((TextView)activity.findViewById(Values.getValue(activity, "quitTitle", Values.ValueType.id)));
		
		// 开始、取消升级按钮
		{
			Button btn = (Button)activity.findViewById(Values.getValue(activity, "btnupdate", Values.ValueType.id));
			SetButonClickEffect(btn);
			SetButtonTextAdapt(btn);
		}
		{
			Button btn = (Button)activity.findViewById(Values.getValue(activity, "btnupdateCancel", Values.ValueType.id));
			SetButonClickEffect(btn);
			SetButtonTextAdapt(btn);
		}
		// 重启、稍后重启
		{
			Button btn = (Button)activity.findViewById(Values.getValue(activity, "btnrestart", Values.ValueType.id));
			SetButonClickEffect(btn);
			SetButtonTextAdapt(btn);
		}
		{
			Button btn = (Button)activity.findViewById(Values.getValue(activity, "btnrestartlater", Values.ValueType.id));
			SetButonClickEffect(btn);
			SetButtonTextAdapt(btn);
		}
		// 确定
		{
			Button btn = (Button)activity.findViewById(Values.getValue(activity, "errorTip_btn", Values.ValueType.id));
			SetButonClickEffect(btn);
			SetButtonTextAdapt(btn);
		}
		
		{
			Button btn = (Button)activity.findViewById(Values.getValue(activity, "btnQuit", Values.ValueType.id));
			SetButonClickEffect(btn);
			SetButtonTextAdapt(btn);
		}
		{
			Button btn = (Button)activity.findViewById(Values.getValue(activity, "btnCancelQuit", Values.ValueType.id));
			SetButonClickEffect(btn);
			SetButtonTextAdapt(btn);
		}
	}
	
	/**
	 * 设置适配
	 * @param layout
	 */
	public static void SetAdapt(RelativeLayout layout){
		if (layout == null){
			return;
		}
		// The cast assumes the layout sits inside a RelativeLayout parent; its params are then set
		// to the full target width and height.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)layout.getLayoutParams();
		layoutParams.height = TargetSizeHeight;
		layoutParams.width = TargetSizeWidth;
		// Setting the params again is what makes the view request a new layout with the changed
		// size.
		layout.setLayoutParams(layoutParams);
	}
	
	/**
	 * 设置字体适配
	 * @param textview
	 */
	public static void SetTextAdapt(TextView textview){
		if (textview == null){
			return;
		}
		// 设置字体大小
		textview.setTextSize(TypedValue.COMPLEX_UNIT_PX,  TargetFontSize);
	}
	/**
	 * 设置按钮上字体适配
	 * @param button
	 */
	public static void SetButtonTextAdapt(Button button){
		if (button == null){
			return;
		}
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX,  TargetButtonFontSize);
	}
	public static void SetButonClickEffect(Button btn){
		
		
	}
}
