/*
 * Lists the user-installed apps as label and package name pairs, which MemoryUtility.GetProcessPid
 * later searches to turn a label into a package name.
 */
package my.alvinex.common.utility;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class ApkTool {

    /**
     * The apps the user installed (system apps left out), with their labels.
     */
    public List<MyAppInfo> scanLocalInstallAppList(PackageManager packageManager) {
        List<MyAppInfo> apps = new ArrayList<>();
        // Flags 0 asks for no extra package details. A package whose applicationInfo is null is
        // skipped, along with anything flagged as a system app.
        for (PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            if (appInfo == null || (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            // loadLabel gives the app's label and falls back to the package name when the app has
            // none.
            apps.add(new MyAppInfo(appInfo.loadLabel(packageManager).toString(), packageInfo.packageName));
        }
        return apps;
    }
}
