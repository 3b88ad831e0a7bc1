/*
 * Launch activity that settles runtime permissions before handing off to the subclass's EnterGame.
 * On API 23 and above, onCreate calls CheckPermissions, which requests whichever
 * PrivacyPermissions are missing under code 321. onRequestPermissionsResult then either enters the
 * game or opens a settings prompt. That prompt's settings round trip (code 123) is rechecked in
 * onActivityResult. The same callback also handles returns from the unknown-app install screens:
 * one code retries installApk, the cancel code sets beginInstallNewApk, and onResume turns that
 * flag into a delayed failure dialog. The dialog field is shared by both prompts, so only the
 * latest one can be dismissed from code.
 */
package my.alvinex.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.LinkedList;
import java.util.List;

import my.alvinex.common.def.DownloadApkStatus;
import my.alvinex.common.ui.UpdateWndMgr;
import my.alvinex.common.update.HotUpdateMgr;
import my.alvinex.common.update.manager.UpdateApkManager;
import my.alvinex.common.update.manager.base.HotEngine;
import my.alvinex.common.utility.WZDebug;
import my.alvinex.common.utility.WZUtils;

/** 启动页用于检测权限
 * 
 */
public abstract class FirstActivityBase extends Activity {
    /**
     * CheckPermissions iterates this array. Because it is protected and not final, a subclass can
     * replace it before onCreate runs the check.
     */
    protected String[] PrivacyPermissions = new String[]{//请求发现设备与广播与连接三个权限
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
    };
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // When this flag is false, fullscreen is instead applied inside CheckPermissions right
        // before EnterGame, but only on the path where nothing needs requesting.
        if(isOnCreateFullScene){
        	//1 立即设置全屏
        	WZUtils.fullScene(this);
        }
        
        //权限检测，入游戏
        CheckPermissions();
    }
    
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
        // Reapplied every time the window regains focus, for example after a permission or alert
        // dialog closes.
        if (hasFocus) {
        	//2 焦点回来设置全屏
        	WZUtils.fullScene(this);
        }
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Ties teardown of the HotUpdateMgr singleton to this activity's destruction.
    	HotUpdateMgr.getInstance().onDestroy();
    }
    
    @Override
    public void onBackPressed() {
    	// super is never called, so Back never finishes this activity; it only reveals the quit
    	// window, and does nothing if that view is null.
    	if(UpdateWndMgr.getInstance().quitGameWnd!=null){
    		UpdateWndMgr.getInstance().quitGameWnd.setVisibility(View.VISIBLE);
    	}
    }
    
    public boolean isOnCreateFullScene = true;
    private List<String> permissionList = null;
	/**
	 * Rebuilds permissionList on every call. For example, if CONNECT is granted but SCAN and
	 * ADVERTISE are not, the list becomes [SCAN, ADVERTISE] and only those two are requested.
	 * EnterGame is then deferred to the result callback.
	 */
	public void CheckPermissions(){
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            permissionList = new LinkedList<String>();
            for(int i=0;i<PrivacyPermissions.length;++i){
            	String neededPermission = PrivacyPermissions[i];
                int permissionState = ContextCompat.checkSelfPermission(this, neededPermission);
                if (permissionState != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(neededPermission);
                }
            }
            
            // if permissionList not empty, request permissions.
            if (permissionList.size() > 0) {
                String[] permissions = new String[permissionList.size()];
                // Request code 321 must match the filter in onRequestPermissionsResult, or the
                // result is ignored and EnterGame never runs.
                ActivityCompat.requestPermissions(this, permissionList.toArray(permissions), 321);
            } else {
                //未在onCreate中全屏时，进游戏前设置全屏
                if(!isOnCreateFullScene){
                	WZUtils.fullScene(this);
                }
                EnterGame();
            }
		}else{
			if(!isOnCreateFullScene){
				WZUtils.fullScene(this);
			}
			// Below API 23 permissions are granted at install time, so the game starts at once.
			EnterGame();
		}
  
	}
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	
	        // requestCode == 321.
	        if (requestCode != 321 || Build.VERSION.SDK_INT < 23) {
	            return;
	        }
	        // A denied storage or phone-state entry shows the matching settings prompt and stops.
	        // Any other denied entry, including the three Bluetooth ones, falls through, so
	        // EnterGame runs.
	        for(int i = 0;i < grantResults.length;i++) {
	            if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
	            	if(permissions[i].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permissions[i].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)){
	            		showDialogTipUserGoToAppSettting("\u5b58\u50a8\u6743\u9650\u4e0d\u53ef\u7528", "\u8bf7\u5f00\u542f\u5b58\u50a8\u6743\u9650");
	            		return;
	            	}else if(permissions[i].equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)){
	            		showDialogTipUserGoToAppSettting("\u65e0\u6cd5\u83b7\u53d6\u8bbe\u5907\u4fe1\u606f", "\u8bf7\u5f00\u542f\u8bbe\u5907\u4fe1\u606f\u6743\u9650");
	            		return;
	            	}
	            }
	        }
	        
	        EnterGame();
    }
    
    private AlertDialog dialog;
    /**
     * The dialog is stored so onActivityResult can dismiss it, and it is not cancelable, so the
     * user must pick a button. The positive button opens app settings; the negative one finishes
     * the activity.
     */
    private void showDialogTipUserGoToAppSettting(String title, String message){
    	
    	dialog = new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton("\u7acb\u5373\u5f00\u542f", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	
                // 跳转到应用设置界面
                goToAppSetting();
            }
        })
        .setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	
            	finish();
            }
        })
        .setCancelable(false)
        .show();
    }
    
    /**
     * Opens this package's details page in system settings. Code 123 routes the return to
     * onActivityResult.
     */
    private void goToAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 123);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){  
       super.onActivityResult(requestCode, resultCode, data);  
       
       if (requestCode == 123) { //从设置页面回来
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				// These checks cover storage and phone state, not the Bluetooth permissions
				// requested in CheckPermissions.
				int WriteExternalStorageGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE); //是否拥有权限
				int ReadExternalStorageGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE); //是否拥有权限
				int ReadPhoneStateGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE); //是否拥有权限
				
				// PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when
				// both are granted. For example, granted plus denied gives -1, which reopens the
				// prompt.
				if((WriteExternalStorageGranted + ReadExternalStorageGranted) != PackageManager.PERMISSION_GRANTED) {
					showDialogTipUserGoToAppSettting("\u5b58\u50a8\u6743\u9650\u4e0d\u53ef\u7528", "\u8bf7\u5f00\u542f\u5b58\u50a8\u6743\u9650");
					return;
				}
				
				if(ReadPhoneStateGranted != PackageManager.PERMISSION_GRANTED) {
					showDialogTipUserGoToAppSettting("\u65e0\u6cd5\u83b7\u53d6\u8bbe\u5907\u4fe1\u606f", "\u8bf7\u5f00\u542f\u8bbe\u5907\u4fe1\u606f\u6743\u9650");
					return;
				}
				
				// Closes a lingering prompt before entering so it does not sit over the game.
				if(dialog!=null && dialog.isShowing()) {
					dialog.dismiss();
				}
				EnterGame();
			}
       }else if (requestCode == DownloadApkStatus.REQUEST_CODE_UNKNOWN_APP) {
    	   // Returning from the unknown-app source screen retries installation, but only when both
    	   // singletons exist.
    	   if(HotUpdateMgr.getInstance()!=null && HotEngine.getInstance(UpdateApkManager.class)!=null){
    		   HotEngine.getInstance(UpdateApkManager.class).installApk();
    	   } 
       }else if (requestCode == DownloadApkStatus.REQUEST_CODE_UNKNOWN_APP_CANCEL) {
    	   WZDebug.LogError("REQUEST_CODE_UNKNOWN_APP_CANCEL");

    	   // Consumed by onResume, which runs after this callback when the activity comes back to
    	   // the foreground.
    	   beginInstallNewApk = true;
       }
    }
    
    
  //安装第三方Apk时从安装界面返回，回到本界面后提示安装失败
    boolean beginInstallNewApk = false;
    @Override
    protected void onResume() {
        super.onResume();    
        
        if(beginInstallNewApk) {
        	// Cleared before posting so each cancel yields one failure dialog. The 2000 ms delay
        	// lets the activity finish resuming first.
        	beginInstallNewApk = false;
        	
        	new Handler().postDelayed(new Runnable() {

        		@Override
        		public void run() {
        			showDialogTipApkInstanllFailed();
        		}
        	}, 2000);
        }
    }
    
    private void showDialogTipApkInstanllFailed() {
    	// Overwrites the shared dialog field. Its only button kills this process.
    	dialog = new AlertDialog.Builder(this)
        .setTitle("\u66f4\u65b0\u5931\u8d25")
        .setMessage("\u5e94\u7528\u5b89\u88c5\u5931\u8d25\uff0c\u8bf7\u624b\u52a8\u91cd\u542f\u5e94\u7528\u540e\u518d\u8bd5")
        .setNegativeButton("\u9000\u51fa", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	
            	android.os.Process.killProcess(android.os.Process.myPid());
            }
        })
        .setCancelable(false)
        .show();
    }
    
	/**
	 * Reached from CheckPermissions, onRequestPermissionsResult and onActivityResult, so
	 * implementations should expect to be called from whichever path settles first.
	 */
	public abstract void EnterGame();
}
