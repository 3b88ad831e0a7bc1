/*
 * Collects device facts such as locale language, OS release, model, brand, phone identifier and
 * status bar height, and decides whether the screen has a cutout. DisplayCutout is the entry point
 * for the cutout check. On API 28 and later it asks the window insets; below that it picks one of
 * four vendor probes by manufacturer name, and each probe uses reflection or a package-manager
 * feature flag. The reflective probes catch their exceptions and return false, so a device they
 * cannot query reads as having no cutout.
 */
package my.alvinex.common.utility;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.Locale;

public class SystemUtil {

    /**
     * These build and locale getters return an empty string instead of throwing.
     */
    public static String getSystemLanguage() {
        try {
            return Locale.getDefault().getLanguage();
        }catch (Exception e){
            return "";
        }
    }
    public static String getSystemVersion() {
        try {
            return Build.VERSION.RELEASE;
        }catch (Exception e){
            return "";
        }

    }

    public static String getSystemModel() {
        try {
            return Build.MODEL;
        }catch (Exception e){
            return "";
        }
    }

    public static String getDeviceBrand() {
        try {
            return Build.BRAND;
        }catch (Exception e){
            return "";
        }
    }

    /**
     * Returns null when no telephony service is available.
     */
    public static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getDeviceId();
        }
        return null;
    }

    /**
     * Calls a static feature query through reflection with a fixed flag argument; any lookup or
     * invoke failure is printed and gives false.
     */
    public static boolean hasNotchVIVO(Activity activity)
    {
        try {
            Class<?> ftFeature = Class.forName("android.util.FtFeature");
            Method get = ftFeature.getMethod("isFeatureSupport", int.class);
            return (boolean) get.invoke(ftFeature, 0x00000020);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    public static boolean hasNotchOPPO(Activity activity)
    {
        return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }
    /**
     * Reads an integer system property through reflection with a default of 0, and counts only the
     * value 1 as a notch.
     */
    public static boolean hasNotchXiaoMi(Activity activity)
    {
        boolean ret = false;
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method getInt = SystemProperties.getMethod("getInt", new Class[]{String.class, Integer.TYPE});
            ret = (((Integer)getInt.invoke(SystemProperties, new Object[]{"ro.miui.notch", Integer.valueOf(0)})).intValue() == 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    /**
     * Loads the vendor class through the activity's class loader; any failure is swallowed without
     * a trace and gives false.
     */
    public static boolean hasNotchHw(Activity activity){
        boolean ret = false;
        try{
            ClassLoader cl = activity.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        }
        catch (Exception e)
        {
        }
        return ret;
    }
    /**
     * Returns false for a null activity. Below API 28 it also returns false when the manufacturer
     * is missing or matches none of the four names checked.
     */
    public static boolean DisplayCutout(Activity activity){
        if (activity == null)
        {
            return false;
        }
        // On these versions the answer is simply whether the window insets report a cutout object.
        if (Build.VERSION.SDK_INT >= 28 )
        {
            return activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout() != null;
        }
        else
        {
            String manufacturer = Build.MANUFACTURER;
            if (manufacturer == null || manufacturer.isEmpty()){
                return false;
            }

            // Manufacturer names are compared ignoring case.
            if (manufacturer.equalsIgnoreCase("HUAWEI")){
                return hasNotchHw(activity);
            }

            if (manufacturer.equalsIgnoreCase("xiaomi")){
                return hasNotchXiaoMi(activity);
            }

            if (manufacturer.equalsIgnoreCase("oppo")){
                return hasNotchOPPO(activity);
            }

            if (manufacturer.equalsIgnoreCase("vivo")){
                return hasNotchVIVO(activity);
            }
        }
        return false;
    }

    /**
     * Looks up the platform status bar dimension by name. If the lookup returns id 0 the result
     * stays 0, the same value a null activity gets.
     */
    public static int getStatusBarHeight(Activity activity) {
        if (activity == null) {
            return 0;
        }

        int result = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
