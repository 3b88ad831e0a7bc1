/*
 * A lazily created singleton that init installs as the default uncaught exception handler,
 * remembering the one it replaces. On a crash it builds one report string, logs the exception,
 * writes the report to a file and then delegates. Writing the file may fail without blocking
 * delegation.
 */
package my.alvinex.common.logTool;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import my.alvinex.common.def.AndroidInfo;
import my.alvinex.common.utility.WZDebug;
import my.alvinex.common.utility.WZUtils;

/**
 * Catches uncaught exceptions: logs the crash, writes it to crash/crash_<time>.txt in the external
 * files folder, then hands it on to the handler that was installed before (which normally ends
 * the process).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;

    public static CrashHandler getInstance() {
        if (instance == null) instance = new CrashHandler();
        return instance;
    }

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    /**
     * A second call only updates the context, so the handler is never chained to itself.
     */
    public void init(Context context) {
        mContext = context;
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        // The report is "APK version: ", the version, "\nThread: ", the thread name and a newline,
        // then the full stack trace, causes included.
        String report = "APK version: " + AndroidInfo.APKVersion + "\nThread: " + thread.getName() + "\n" + trace;
        WZDebug.LogError("crash in thread " + thread.getName(), ex);
        // Any failure while writing, including a missing folder, is caught here so that delegation
        // below still runs.
        try {
            File dir = new File(WZUtils.getExternalFileFolder(mContext), "crash");
            dir.mkdirs();
            // The millisecond timestamp in the name keeps each crash in its own file.
            FileWriter writer = new FileWriter(new File(dir, "crash_" + System.currentTimeMillis() + ".txt"));
            writer.write(report);
            writer.close();
        } catch (Exception e) {
            WZDebug.LogError("crash report not written", e);
        }
        // If no handler was installed before, nothing more happens after the report.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
