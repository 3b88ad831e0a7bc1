/*
 * Wraps Android logging under one tag and can send an error report to a remote endpoint. Log obeys
 * the isOpenLog switch, while the warning and error variants always write. LogReport logs the
 * message, prefixes it with the default package name and posts the bytes through doUploadPost,
 * which runs on a new thread so the caller never waits on the network.
 */
package my.alvinex.common.utility;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import my.alvinex.common.def.AndroidInfo;

public class WZDebug {

    private static String TAG = "SH";
    /**
     * A public switch read on every Log call; it has no effect on LogError or LogWarning.
     */
    public static boolean isOpenLog = true;

    /**
     * Writes at error level even though it is the general-purpose log call.
     */
    public static void Log(String msg) {
        if (isOpenLog) {
            Log.e(TAG, msg);
        }
    }

    public static void LogWarning(String msg, Throwable e) {

        Log.w(TAG, msg, e);
    }

    public static void LogError(String msg) {

        Log.e(TAG, msg);
    }

    public static void LogError(String msg, Throwable e) {

        Log.e(TAG, msg, e);
    }

    public static void LogReport(String msg) {
        String report = "Android Error -- PackageName:" + AndroidInfo.DefaultPackname + "   Error:" +  msg;
        LogError(msg);
        String url = "http://logs.example:3001";
        // getBytes encodes the report with the platform default charset.
        byte[] bytes = report.getBytes();
        doUploadPost(url, bytes);
    }


    /**
     * Each call starts its own thread. The response code is read so the request completes, every
     * failure is logged under a separate tag, and the connection is disconnected in all cases.
     */
    public static void doUploadPost(final String httpUrl, final byte[] byteToUpload) {
        Runnable uploadTask = new Runnable() {
            @Override
            public void run() {
                if (byteToUpload == null || byteToUpload.length < 0) {
                    return;
                }

                HttpURLConnection connection = null;
                try {
                    URL url = new URL(httpUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    // Connecting and reading each time out after 30 seconds.
                    connection.setConnectTimeout(30 * 1000);
                    connection.setReadTimeout(30 * 1000);
                    connection.setUseCaches(false);
                    OutputStream out = connection.getOutputStream();
                    out.write(byteToUpload);
                    out.flush();
                    out.close();
                    connection.getResponseCode();

                } catch (MalformedURLException e) {
                    Log.e("HttpUtility", "MalformedURLException doUploadPost", e);
                } catch (IOException e) {
                    Log.e("HttpUtility", "IOException doUploadPost", e);
                } catch (Exception e) {
                    Log.e("HttpUtility", "Exception doUploadPost", e);
                } finally {

                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        };
        new Thread(uploadTask).start();
    }
}
