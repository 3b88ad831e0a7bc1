/*
 * Adds Unity-facing device and file helpers on top of BaseMethod: a hashed device identifier, an
 * update check handed to the main thread, asset copying with a size report, and static progress
 * callbacks. Results go back to Unity through UnityGame.sendCallback or, for the copy result,
 * directly through UnityPlayer.UnitySendMessage on CALLBACK_GAMEOBJECT_NAME. init is left empty so
 * subclasses can extend it.
 */
package my.alvinex.common.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import my.alvinex.common.game.UnityGame;
import my.alvinex.common.update.manager.UpdateApkManager;
import my.alvinex.common.update.manager.base.HotEngine;
import my.alvinex.common.utility.WZDebug;
import my.alvinex.common.utility.file.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OldMethod extends BaseMethod {
    /**
     * 初始化
     */
    @Override
    public void init() {
    }
    //调用设备唯一识别码
    public String getAndroidID(){
        // Any exception while building the id leaves this empty string as the result.
        String result = "";
        try
        {
            TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
            String phoneId="";
            // The phone id joins the hashed input only when READ_PHONE_STATE is granted; otherwise
            // it stays empty.
            if (ActivityCompat.checkSelfPermission(OldMethod.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    phoneId = tm.getDeviceId();
                } catch (SecurityException e) {
                    // Android 10 and later refuse it to ordinary apps: the id is made without it.
                }
            }
            // Because the expression starts with the string "35", each length % 10 is appended as
            // one digit rather than added. For example, a BOARD of length 12 contributes "2", so
            // the result is "35" plus 13 digits, 15 characters in all.
            String myid = "35" + Build.BOARD.length()%10 + Build.BRAND.length()%10
                    +Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10
                    +Build.DISPLAY.length()%10 + Build.HOST.length()%10
                    +Build.ID.length()%10 + Build.MANUFACTURER.length()%10
                    +Build.MODEL.length()%10 + Build.PRODUCT.length()%10
                    +Build.TAGS.length()%10 + Build.TYPE.length()%10
                    +Build.USER.length()%10;
            // The hashed input is the phone id, then the 15 build digits, then the ANDROID_ID
            // setting.
            myid = phoneId + myid;
            myid += Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            MessageDigest md5 = null;
            try
            {
                md5 = MessageDigest.getInstance("MD5");
            }
            catch (NoSuchAlgorithmException e)
            {
                WZDebug.LogError("没有转换md5方法异常",e);
            }
            md5.update(myid.getBytes(),0,myid.length());
            byte[] mdbytes = md5.digest();
            StringBuilder sbmd5 = new StringBuilder();
            for (int i = 0; i < mdbytes.length; i++)
            {
                // Masking with 0xFF turns the signed byte into 0..255; for example, byte -1
                // becomes 255 and prints as "ff".
                int v = mdbytes[i] & 0xFF;
                if (v <= 0xF)//小于等于15，补0
                {
                    sbmd5.append("0");
                }
                sbmd5.append(Integer.toHexString(v));
            }
            // 16 digest bytes give 32 hex characters, which are then uppercased.
            result = sbmd5.toString().toUpperCase();
        } catch (Exception e) {

        }
        return  result;
    }


    /**
     * 检测更新
     * ****/
    public void onUpdateClick(String AirpushNumber, String AirpushInfo) {

        // The handler is bound to the main looper, so checkUpdate runs on the UI thread whatever
        // thread calls this method.
        Handler mHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                HotEngine.getInstance(UpdateApkManager.class).checkUpdate(msg.obj.toString());
                super.handleMessage(msg);
            }
        };
        Message msg = new Message();
        // Both arguments travel as one string joined by "#"; for example, "12" and "abc" become
        // "12#abc".
        msg.obj = AirpushNumber + "#" + AirpushInfo;
        mHandler.sendMessage(msg);
    }

    /**
     * pathsJson is a JSON object with SourcePath and TargetPath keys, not a path. If a key is
     * missing, the error is only logged and Unity gets no callback.
     */
    public void copyFile(String pathsJson) {
        try {
            final JSONObject jsonObject = new JSONObject(pathsJson);
            String SourcePath = jsonObject.getString("SourcePath");
            String targetPath = jsonObject.getString("TargetPath");
            FileUtils.getInstance(this).copyAssetsToSD(SourcePath, targetPath).setFileOperateCallback(new FileUtils.FileOperateCallback() {
                @Override
                public void onSuccess() {
                    // On success Unity receives the byte size of the copied target file. On
                    // failure it receives "0" under the same method name, so the value alone tells
                    // the two apart.
                    long totalsize = GetFileSize(targetPath);
                    UnityPlayer.UnitySendMessage(UnityGame.CALLBACK_GAMEOBJECT_NAME, UnityGame.CALLBACK_MOVESUCCESS, String.valueOf(totalsize));

                }
                @Override
                public void onFailed(String error) {
                    UnityPlayer.UnitySendMessage(UnityGame.CALLBACK_GAMEOBJECT_NAME, UnityGame.CALLBACK_MOVESUCCESS, String.valueOf(0));
                }
            });
        } catch (JSONException e) {
            Log.e("ActivityZ","++++++++++++++++++++++进入游戏exception+++++++++++++++++++++++++++" + e.getMessage());
        }

    }

    //计算文件大小
    public long GetFileSize(String path){
        // Stays 0 when the file does not exist or cannot be opened.
        long totalsize = 0;

        File file = new File(path);

        if( file.exists() ){
            FileInputStream fis = null;

            try {
                fis = new FileInputStream(file);
                // On a freshly opened file stream, available() reports the bytes left to read,
                // which here is the whole file length.
                totalsize = fis.available();
            } catch (FileNotFoundException e) {
                WZDebug.LogError(path+"未找到",e);
            }catch (IOException e) {
                WZDebug.LogError("获取文件大小异常"+path,e);
            }finally {
                // The stream is closed whether or not reading the size failed; a close error is
                // ignored.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return totalsize;
    }


    /**
     * Static, so it can be called without an activity instance. The float is sent as its decimal
     * string; for example, 0.5f gives "0.5".
     */
    public static void SendPercentCallback(float percentage) {
        UnityGame.sendCallback(UnityGame.CALLBACK_MOVING,String.valueOf(percentage));
    }


    /**
     * Same pattern as SendPercentCallback, under the download callback name.
     */
    public static void DownLoadingAPK(float percentage){
        UnityGame.sendCallback(UnityGame.CALLBACK_DOWNLOADING,String.valueOf(percentage));
    }

}
