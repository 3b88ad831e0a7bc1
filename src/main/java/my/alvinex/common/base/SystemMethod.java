/*
 * Extends the device layer with sensor, battery, memory, network, screen and permission queries
 * that Unity calls by name. init must run before the memory getters return real values: it fetches
 * the TelephonyManager, creates memoryUtility and records Pid. It then registers a battery
 * broadcast receiver and an ambient-temperature listener, which write into the fields read by
 * getBattery, getTemperature and the scaled temperature getters. An OrientationEventListener,
 * created on demand in onStart, reports landscape changes through sendCallback. onDestroy
 * unregisters the sensor listener and the receiver.
 */
package my.alvinex.common.base;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.LinkedList;
import java.util.List;

import my.alvinex.common.def.AndroidInfo;
import my.alvinex.common.game.UnityGame;
import my.alvinex.common.utility.ApkTool;
import my.alvinex.common.utility.MemoryUtility;
import my.alvinex.common.utility.MyAppInfo;
import my.alvinex.common.utility.SystemUtil;
import my.alvinex.common.utility.WZDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemMethod extends OldMethod
{

    OrientationEventListener mOrEventListener;
    public RotationSwitch LastSwitch = RotationSwitch.None;
    public RotationSwitch CurSwitch = RotationSwitch.None;
    /**
     * 初始化
     */
    @Override
    public void init() {
        super.init();
        // These three assignments sit outside the try, so a failure here reaches the caller
        // instead of being swallowed.
        tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        memoryUtility = new MemoryUtility(this);
        Pid = memoryUtility.GetProcessPid();
        try {
            // Keeps the screen on while this activity's window is visible.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current
            // battery state right after registering, not only on the next change.
            registerReceiver(mBatInfoReveiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED),Context.RECEIVER_EXPORTED);
            SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
            sensorManager.getSensorList(Sensor.TYPE_ALL);
            // Devices without an ambient temperature sensor return null here, and temperatureC
            // then keeps its default of 0.
            Sensor temp = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
            if (temp != null) {
                sensorManager.registerListener(mSensorEventListener, temp, SensorManager.SENSOR_DELAY_GAME);

            }
        } catch (Exception ex) {

        }
    }

    public void InitOrientationListener() {

        // The angle passed in is ignored; each callback just re-reads the requested orientation.
        mOrEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                isScreenPortrait();
            }
        };
    }

    public void InitPhoneOrientation() {
            isScreenPortrait();
    }


    public enum RotationSwitch {
        None,
        Left,
        Right
    }

    /**
     * Starts at -1, so the first call treats any orientation as a change except
     * SCREEN_ORIENTATION_UNSPECIFIED, whose value is also -1.
     */
    private float LastScreenOrientation = -1.0f;
    public void isScreenPortrait() {

            // Reads the orientation the activity has requested, not the physical angle of the
            // device.
            int CurScreenOrientation = getRequestedOrientation();
            // Sends only on a change, so frequent sensor callbacks do not flood Unity with
            // repeats.
            if (LastScreenOrientation == CurScreenOrientation) {

                return;
            } else {
                LastScreenOrientation = CurScreenOrientation;
            }

            // Landscape is reported as "1" and reverse landscape as "2". Any other value is stored
            // as the last one but sends nothing. Because this name is not the login callback,
            // sendCallback leaves the cached login data alone.
            if (CurScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                sendCallback("onOrientationChanged", "1");
            } else if (CurScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                sendCallback("onOrientationChanged", "2");
            }
    }

    private BroadcastReceiver mBatInfoReveiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Read before the action check and -1 if absent. Android reports battery temperature
            // in tenths of a degree Celsius, so 315 means 31.5.
            temperature = intent.getIntExtra("temperature", -1);
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {

                // Missing extras default to level 0 and scale 100; level 45 with scale 100 means
                // 45 percent.
                intLevel = intent.getIntExtra("level", 0);
                intScale = intent.getIntExtra("scale", 100);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("intLevel", intLevel);
                    jsonObject.put("intScale", intScale);
                    jsonObject.put("temperature", temperature);

                    UnityGame.sendCallback(UnityGame.CALLBACK_BATTERY, jsonObject.toString());
                } catch (JSONException e) {
                    WZDebug.LogError("通知电量json数据格式异常",e);
                }
            }
        }
    };


    //----------------------------温度感应器-------------
    private final SensorEventListener mSensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event)
        {
            if (Build.VERSION.SDK_INT>=20)// Sensor.getStringType() requires API 20
            {
                // Matches a sensor type string containing "TEMP" after its first character, such
                // as "android.sensor.ambient_temperature". values[0] is then the reading in
                // degrees Celsius.
                if (event.sensor.getStringType().toUpperCase().indexOf("TEMP") > 0) {
                    setTemperatureC(event.values[0]);
                }
            }
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }
    };

    /**
     * Set in init from memoryUtility; GetProcessMemoryInfo uses it to query this process.
     */
    public int Pid;
    int intScale ;
    public void InitTemperatureListener() {
    }


    /**
     * Null until init runs; in that case every memory getter below returns 0 or false.
     */
    MemoryUtility memoryUtility;

    /**
     * Scans the installed package list on every call and passes it, with the name, to
     * memoryUtility. Returns 0 before init.
     */
    public int CheckProgress(String processName)
    {
        int result = 0;
        ApkTool apkTool = new ApkTool();
        List<MyAppInfo> installedApps = apkTool.scanLocalInstallAppList(this.getPackageManager());
        if (this.memoryUtility != null)
        {
            result = this.memoryUtility.GetProcessPid(processName, installedApps);
        }
        return result;
    }

    private int temperature;
    private float temperatureC;
    public int getTemperature(){return temperature;}
    /**
     * Converts to Fahrenheit, rounds to one decimal, then multiplies by 100 and truncates to an
     * int; for example, 25.0 °C gives 77.0 °F and returns 7700. The return type is float, but the
     * cast makes the value a whole number.
     */
    public float getTemperatureF(){return (int)(getFloatOne(temperatureC * 9.0f/5+32) *100);}
    /**
     * Same scaling in Celsius: 25.04 rounds to 25.0 and returns 2500.
     */
    public int getTemperatureC(){return (int)(getFloatOne(temperatureC)*100);}
    private float getFloatOne(float value)
    {
        // Math.round on value * 10 keeps one decimal; for example, 25.04 gives 25.0 and 25.06
        // gives 25.1.
        return Math.round(value * 10) / 10.0f;
    }
    private void setTemperatureC(float temperatureC) {
        this.temperatureC = temperatureC;


    }

    TelephonyManager tm;
    /**
     * Stays -1 until the first battery broadcast arrives.
     */
    int intLevel = -1;
    public int getBattery(){
        return intLevel;
    }

    /**
     * Creates the TelephonyManager itself if init has not run. A refused call, or an id that does
     * not parse as an int (such as a 15-digit number or one with letters), returns 0.
     */
    @Override
    public int getDeviceId(){
        try {
            if (tm == null) {
                tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            }
		    return Integer.parseInt(tm.getDeviceId());
        }catch (Exception e){
            return 0;
        }
    }

	public String getSystemLanguage(){
        return SystemUtil.getSystemLanguage();
    }

    public String getSystemVersion(){
        return SystemUtil.getSystemVersion();
    }

    public String getSystemModel(){
        return SystemUtil.getSystemModel();
    }

    //手机品牌：
    public  String getDeviceBrand(){
        return SystemUtil.getDeviceBrand();
    }

    /**
     * reqGlEsVersion packs the major version in the upper 16 bits and the minor in the lower 16;
     * for example, 0x30002 means OpenGL ES 3.2. Returns 0 when no configuration is available.
     */
    public int GetDeviceConfigurationInfo(){
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        int version = 0;
        if (configurationInfo != null) {
            version = configurationInfo.reqGlEsVersion;
            return version;
        }
        return version;
    }

    /**
     * Static, so the value is shared by every instance and can be set before any activity exists.
     */
    public static boolean IsSupportGLES3Value = true;
    public int IsSupportGLES3(){
        // Maps the flag to 0 for supported and -1 for not supported.
        return  IsSupportGLES3Value?0:-1;
    }


    public long GetSystemeMemoryTotalSize(){
        if (memoryUtility == null)
        {
            return 0;
        }
        // The total comes from a static call, but the null check above still ties a non-zero
        // answer to init having run.
        return MemoryUtility.SystemeMemoryTotalSize();

    }

    public long SystemAvaialbeMemorySize(){
        if (memoryUtility == null)
        {
            return 0;
        }
        return memoryUtility.getSystemAvaialbeMemorySize();
    }

    //获取当前运行程序的总内存
    public long GetProcessMemoryInfo()
    {
        if (memoryUtility == null)
        {
            return 0;
        }
        // Uses the Pid recorded in init.
        return memoryUtility.GetProcessMemoryInfo(Pid);
    }


    public long getMemoryThreshold()
    {
        if (memoryUtility == null)
        {
            return 0;
        }
        return memoryUtility.getMemoryThreshold();
    }

    //当前运行的程序是否内存不足
    public boolean isLowMemory()
    {
        if (memoryUtility == null)
        {
            return false;
        }
        return memoryUtility.isLowMemory();
    }


    public long getMemoryLimitResidue()
    {
        if (memoryUtility == null)
        {
            return 0;
        }
        return memoryUtility.getMemoryLimitResidue();
    }




    // 是否连接wifi
    public int isWifiConnect() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getNetworkInfo returns null when the Wi-Fi type is not supported; the resulting
            // exception, like any other, yields 0.
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo.isConnected()) {
                return 1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean DisplayCutout(){
        return SystemUtil.DisplayCutout(this);
    }

    public int getStatusBarHeight(){
      return   SystemUtil.getStatusBarHeight(this);
    }


    public int getVoiceVersion(){
        return AndroidInfo.VoiceVersion;
    }


    public int getSelfAPI(){
        return Build.VERSION.SDK_INT;
    }


    public void requestSHPermissions(String permission) {
        List<String> permissionList = new LinkedList<String>();
        permissionList.add(permission);
        // Wraps the single permission in an array; request code 321 identifies this request in the
        // activity's permission result callback.
        ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 321);

    }

    public int checkSHSelfPermission(String permission) {
        // Returns PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1).
        return ContextCompat.checkSelfPermission(this, permission);
    }



    @Override
    protected void onStart() {
        super.onStart();
        // The listener is created lazily on the first start and enabled on every start, so
        // orientation is tracked only while the activity is visible.
        if(mOrEventListener!=null) {
            mOrEventListener.enable();
        }
        else {
            InitOrientationListener();
            mOrEventListener.enable();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disables tracking while stopped. If no listener exists yet, one is created but left
        // disabled until the next onStart.
        if(mOrEventListener!=null)
        {
            mOrEventListener.disable();
        }
        else
        {
            InitOrientationListener();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases what init registered. The receiver is missing when init failed before it.
        ((SensorManager)getSystemService(Context.SENSOR_SERVICE)).unregisterListener(mSensorEventListener);
        try {
            unregisterReceiver(mBatInfoReveiver);
        } catch (IllegalArgumentException ex) {
        }
        super.onDestroy();
    }
}
