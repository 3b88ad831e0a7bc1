/*
 * Static helpers used by the hot update flow: version comparison and naming, external folder
 * paths, error text, and reporting. Reporting works by posting Messages to HotUpdateMgr's handler.
 * Errors and progress travel as Message fields, so producers and getErrorDesc share one error code
 * scheme: a request code times 1000 plus an HTTP status. checkVerisonLoad turns errors recorded in
 * ErrorCode and AndroidInfo during the splash into those messages, and ResetFaile clears the HTTP
 * one before a retry.
 */
package my.alvinex.common.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

import my.alvinex.common.def.AndroidInfo;
import my.alvinex.common.def.ErrorCode;
import my.alvinex.common.def.Values;
import my.alvinex.common.define.CSUpdateState;
import my.alvinex.common.update.HotUpdateMgr;

import org.json.JSONException;
import org.json.JSONObject;

public class WZUtils {

    /**
     * Full screen for the activity: status and navigation bars hidden, coming back after a swipe
     * only for a while (immersive sticky).
     */
    public static void fullScene(Context context) {
        // The context must be an Activity; any other context fails this cast with
        // ClassCastException.
        Window window = ((Activity) context).getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Compares dotted versions part by part as numbers: -1 when a is older than b, 0 when equal,
     * 1 when a is newer. Missing parts count as 0 and null as version 0, so ("1.2", "1.2.0")
     * gives 0, ("1.10", "1.9") gives 1 and (null, "1.0") gives -1.
     */
    public static int ParseVersion(String a, String b) {
        // A blank string splits into one empty part, which versionPart reads as 0, so "" compares
        // equal to "0".
        String[] partsA = a == null ? new String[0] : a.trim().split("\\.");
        String[] partsB = b == null ? new String[0] : b.trim().split("\\.");
        int count = Math.max(partsA.length, partsB.length);
        for (int i = 0; i < count; i++) {
            long va = i < partsA.length ? versionPart(partsA[i]) : 0;
            long vb = i < partsB.length ? versionPart(partsB[i]) : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    // The leading digits of one version part, e.g. "3b" gives 3; a part without any gives 0.
    private static long versionPart(String part) {
        int end = 0;
        // At most 18 leading digits are read, so Long.parseLong cannot overflow.
        // "12345678901234567890" is read as 123456789012345678.
        while (end < part.length() && end < 18 && part.charAt(end) >= '0' && part.charAt(end) <= '9') {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }

    /**
     * The installed APK's versionName, e.g. "1.0.2.1", or "" when the package has none.
     */
    public static String getVersionName(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A package with no versionName gives "" rather than null, and callers can rely on
            // that.
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            WZDebug.LogError("getVersionName failed", e);
            return "";
        }
    }

    /**
     * Reports an update error as message 100 to HotUpdateMgr's handler (arg1 = code, obj = arg,
     * e.g. the name of a file that failed its check), which opens the error window.
     */
    public static void onExceptionCaugt(int code, String arg) {
        WZDebug.LogError("update error " + code + (arg == null ? "" : " " + arg));
        // The Message comes from the shared pool, and the handler owns it once it is sent.
        Message msg = Message.obtain();
        msg.what = CSUpdateState.Msg.Error_Occured;
        msg.arg1 = code;
        msg.obj = arg;
        HotUpdateMgr.getInstance().SendMessage(msg);
    }

    /**
     * Sends progress as message 1 to HotUpdateMgr's handler: arg1 = taskType, arg2 = done / total
     * in hundredths of a percent (0..10000) and obj = the label. labelKey names a string
     * resource, e.g. "soft_update_res"; a name without one is shown as it is.
     */
    public static void sendUpdateProgress(Context context, int taskType, long done, long total, String labelKey) {
        Message msg = Message.obtain();
        msg.what = CSUpdateState.Msg.UPDATE_DOWNLOAD_PROCESS;
        msg.arg1 = taskType;
        // The product is computed in long before dividing. For example, 5,242,880 of 10,485,760
        // bytes gives 5000, that is 50.00%. An unknown or zero total gives 0 instead of dividing
        // by zero.
        msg.arg2 = total > 0 ? (int) (done * 10000 / total) : 0;
        int labelId = Values.getValue(context, labelKey, Values.ValueType.string);
        // A result of 0 from Values.getValue is read as no resource with that name, so the key
        // itself becomes the label.
        msg.obj = labelId != 0 ? context.getString(labelId) : labelKey;
        HotUpdateMgr.getInstance().SendMessage(msg);
    }

    /**
     * The app's external files folder, ending with '/': .../Android/data/<package>/files/.
     */
    public static String getExternalFileFolder(Context context) {
        return getExternalFolder(context) + "files/";
    }

    /**
     * The app's external folder, ending with '/': .../Android/data/<package>/, the parent of
     * getExternalFilesDir (a runtime whose getExternalFilesDir is that folder itself, as
     * Robolectric's, gets that folder).
     */
    public static String getExternalFolder(Context context) {
        File files = context.getExternalFilesDir(null);
        // For example, ".../Android/data/pkg/files" gives ".../Android/data/pkg/". A folder not
        // named "files" is kept as it is.
        return ("files".equals(files.getName()) ? files.getParentFile() : files).getAbsolutePath() + "/";
    }

    /**
     * Folder of the version files (VersionFile.json, Version.txt, WBVersion.txt), ending with '/'.
     * It is not created here.
     */
    public static String getExternalVersionFolder(Context context) {
        return getExternalFileFolder(context) + "version/";
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Drops a fourth version part: "1.2.3.4" gives "1.2.3"; shorter versions come back as they are.
     */
    public static String GetApkShortVersion(String version) {
        // A null version throws here. "1.2" comes back unchanged, and "1.2.3.4.5" gives "1.2.3",
        // because every part after the third is dropped.
        String[] parts = version.split("\\.");
        if (parts.length > 3) {
            return parts[0] + "." + parts[1] + "." + parts[2];
        }
        return version;
    }

    /**
     * URL of the server's version config in the folder base: VersionConfig.txt, or
     * VersionConfigTest.txt for a test build.
     */
    public static String getVersionURL(String base, boolean isTest) {
        // A base without a trailing slash gets one, so "cdn/game" and "cdn/game/" both give
        // "cdn/game/VersionConfig.txt".
        if (!base.endsWith("/")) {
            base += "/";
        }
        return base + (isTest ? "VersionConfigTest.txt" : "VersionConfig.txt");
    }

    /**
     * Called when the splash has ended. Reports the version-load errors that ApkVersionManager
     * only recorded while the splash was showing: an HTTP error as 1001000 + status, a config that
     * could not be parsed as 1002.
     */
    public static void checkVerisonLoad() {
        // An HTTP error wins over a parse failure, and only one error is reported. A 404 becomes
        // 1001404, which getErrorDesc splits back into 1001 and 404.
        if (ErrorCode.Download_RspErrorCode > 0) {
            onExceptionCaugt(1001000 + ErrorCode.Download_RspErrorCode, null);
        } else if (AndroidInfo.mUpdateState == CSUpdateState.UpdateState.Versoin_Parse_Failed) {
            onExceptionCaugt(ErrorCode.ERROR_PARSEONFIG, null);
        }
    }

    /**
     * Reports a startup step (e.g. "12": version config loaded) to the game's back end at
     * AndroidInfo.BackUrl, which the server config may set. The post runs on its own thread and
     * a failure is only logged.
     */
    public static void SubmitDataToBack(Context context, String step) {
        WZDebug.Log("SubmitDataToBack step " + step);
        JSONObject data = new JSONObject();
        // When a put fails, the fields already put are still posted.
        try {
            data.put("step", step);
            data.put("package", context.getPackageName());
            data.put("version", AndroidInfo.APKVersion);
            data.put("channel", AndroidInfo.ChannelID);
            data.put("platform", AndroidInfo.PlatformID);
        } catch (JSONException e) {
            WZDebug.LogError("SubmitDataToBack json", e);
        }
        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        WZDebug.doUploadPost(AndroidInfo.BackUrl, data.toString().getBytes());
    }

    /**
     * The error text for a code of ErrorCode, from the string resource "error_<code>", e.g.
     * error_3003. A code made of a request code and an HTTP status (1001000 + status, 3001000 +
     * status, ...) shows the request code's text and the status, e.g. 1001404 gives error_1001's
     * text and "(HTTP 404)". arg, e.g. the name of a file that failed its check, is appended.
     */
    public static String getErrorDesc(Context context, int code, String arg) {
        // Codes below 1,000,000 are looked up as they are, such as 3003. For 1001404, dividing by
        // 1000 gives 1001 and the remainder below gives 404.
        int baseCode = code >= 1000000 ? code / 1000 : code;
        int textId = Values.getValue(context, "error_" + baseCode, Values.ValueType.string);
        if (textId == 0) {
            textId = Values.getValue(context, "error_unknown", Values.ValueType.string);
        }
        String desc = context.getString(textId);
        if (baseCode != code) {
            desc += " (HTTP " + code % 1000 + ")";
        }
        if (arg != null) {
            desc += ": " + arg;
        }
        return desc;
    }

    /**
     * Opens this app's page in the system settings, where permissions can be granted.
     */
    public static void goToAppSetting(Context context) {
        // The "package:<name>" Uri picks this app's details page.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }

    /**
     * Clears the HTTP error of the version download before a retry, so CheckProcess and the
     * loading spinner go on again.
     */
    public static void ResetFaile() {
        ErrorCode.Download_RspErrorCode = 0;
    }
}
