/*
 * Abstract base for a store kept in one version file. Each constructor works out where the file
 * lives, in a private app directory or in a given folder, and then calls loadLocalVersion at once.
 * Subclasses read their data during construction and write it back through saveVersion.
 */
package my.alvinex.common.data.version.base;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

import my.alvinex.common.utility.WZDebug;

/**
 *
 * 版本信息的加载与存储
 *
 */
public abstract class CSVersionManagerBase {

    protected Context context;
    protected File versionFile;

    /**
     * Default name only. Each constructor replaces it with its argument before it is used.
     */
    private String VersionFileName = "versionFile";
    private String VersionFolder = "version_folder";


    /**
     * 加载本地文件,未传入文件夹,则默认在应用私有的版本文件夹
     * @param mContext
     * @param versionFileName
     */
    public CSVersionManagerBase(Context mContext, String versionFileName) {
        context = mContext;
        VersionFileName = versionFileName;
        //文件夹位置
        final File dir = context.getDir(VersionFolder, Context.MODE_PRIVATE);
        if (!dir.exists())
            dir.mkdirs();
        versionFile = new File(dir, VersionFileName);
        // This runs inside the base constructor, before any subclass field initializers, so
        // loadLocalVersion must not rely on subclass fields being set.
        loadLocalVersion();
    }

    /**
     * 从指定文件夹加载版本文件
     * @param mContext
     * @param VersionFileName
     * @param folderPath
     */
    public CSVersionManagerBase(Context mContext, String VersionFileName, String folderPath) {
        context = mContext;
        this.VersionFileName = VersionFileName;
        // Unlike the other constructor, this one does not create the folder.
        versionFile = new File(folderPath, VersionFileName);
        loadLocalVersion();
    }

    /**
     * 加载本地版本信息. 在构造时调用
     */
    public abstract void loadLocalVersion();

    /**
     * 保存版本信息
     */
    public abstract void saveVersion();

    public abstract void setDefaultVersionData();


    /**
     * 获取APK版本号，例如3.2.8.1
     */
    public String getPackageVersion() {
        // Stays empty when the package lookup fails, so callers get "" rather than an exception.
        String packageVersion = "";
        try {
            packageVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            WZDebug.LogError("应用内置版本号获取失败", e);
        }
        return packageVersion;
    }

    public String getVersionFileName() {
        return VersionFileName;
    }
}
