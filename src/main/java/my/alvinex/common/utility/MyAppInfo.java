/*
 * A plain pair built by ApkTool and matched by label in MemoryUtility.GetProcessPid.
 */
package my.alvinex.common.utility;

/**
 * An installed app: its label and package name.
 */
public class MyAppInfo {
    public String appName;
    public String packageName;

    public MyAppInfo(String appName, String packageName) {
        this.appName = appName;
        this.packageName = packageName;
    }
}
