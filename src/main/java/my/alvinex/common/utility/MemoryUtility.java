/*
 * Reads device and process memory through ActivityManager, with one figure taken from
 * /proc/meminfo. Each instance keeps the ActivityManager it got at construction. Every
 * system-memory getter asks for a fresh MemoryInfo snapshot, so separate calls can see different
 * moments. GetProcessPid with a name and app list maps a label to a package name and then looks
 * for a running process of that name. Its result can be fed to GetProcessMemoryInfo.
 */
package my.alvinex.common.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.List;

/**
 * Memory figures from ActivityManager, all in bytes.
 */
public class MemoryUtility {
    /**
     * Looked up once from the constructor's context and used by every instance method except the
     * two pid-free static or process helpers.
     */
    private final ActivityManager activityManager;

    public MemoryUtility(Context context) {
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * A new MemoryInfo is filled on each call, so no value is cached between getters.
     */
    private ActivityManager.MemoryInfo memoryInfo() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(info);
        return info;
    }

    public int GetProcessPid() {
        return android.os.Process.myPid();
    }

    /**
     * Pid of the running process of the app whose label or package name is processName (apps maps
     * labels to package names), or 0 when it does not run.
     */
    public int GetProcessPid(String processName, List<MyAppInfo> apps) {
        // When no app has processName as its label, processName itself is taken as the package
        // name. Only the first matching label counts.
        String packageName = processName;
        for (MyAppInfo app : apps) {
            if (processName.equals(app.appName)) {
                packageName = app.packageName;
                break;
            }
        }
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null, and that case falls through to 0.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (packageName.equals(process.processName)) {
                    return process.pid;
                }
            }
        }
        return 0;
    }

    /**
     * Total RAM from /proc/meminfo's MemTotal line (given in kB), or 0 when it cannot be read.
     */
    public static long SystemeMemoryTotalSize() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // Every non-digit run is removed, so "MemTotal:  3809036 kB" gives 3809036,
                    // times 1024 is 3900452864 bytes. Any parse failure is caught below and gives
                    // 0.
                    return Long.parseLong(line.replaceAll("\\D+", "")) * 1024;
                }
            }
        } catch (Exception e) {
            WZDebug.LogError("MemTotal not read", e);
        }
        return 0;
    }

    public long getSystemAvaialbeMemorySize() {
        return memoryInfo().availMem;
    }

    /**
     * The process's total PSS (reported in kB), or 0 when the system gives no figures.
     */
    public long GetProcessMemoryInfo(int pid) {
        Debug.MemoryInfo[] infos = activityManager.getProcessMemoryInfo(new int[]{pid});
        // getTotalPss is an int in kB; multiplying by 1024L keeps the product long, because
        // 3,000,000 kB would overflow an int.
        return infos == null || infos.length == 0 ? 0 : infos[0].getTotalPss() * 1024L;
    }

    /**
     * Available memory below which the system counts as low on memory.
     */
    public long getMemoryThreshold() {
        return memoryInfo().threshold;
    }

    public boolean isLowMemory() {
        return memoryInfo().lowMemory;
    }

    /**
     * Memory left before the low-memory threshold is reached.
     */
    public long getMemoryLimitResidue() {
        ActivityManager.MemoryInfo info = memoryInfo();
        // Both values come from one snapshot. The result goes negative once available memory is
        // below the threshold, for example 200 MB available against a 256 MB threshold gives -56
        // MB.
        return info.availMem - info.threshold;
    }
}
