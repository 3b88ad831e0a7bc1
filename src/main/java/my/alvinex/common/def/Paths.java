/*
 * Builds file paths for the updater inside the app's private storage, each from Context.getDir,
 * which creates the named root directory when it is missing. Only those roots are created;
 * subfolders such as the package-named ones are not. Original resources go under
 * original_resource, dex patches under dex_patch, and downloaded apks and so libraries under
 * assest_patch in subfolders named after the package plus a suffix. Example: for package p,
 * getNewVersionApkLocal gives <assest_patch dir>/p-1/base.apk, its cache twin ends
 * p-1/baseCache.apk, and getSoOriginSavePath gives <assest_patch dir>/p-2/lib.
 */
package my.alvinex.common.def;

import android.content.Context;

import my.alvinex.common.utility.WZUtils;

/**
 * 文件路径管理
 *
 **/
public class Paths {
    public static final String original_resource = "original_resource";
    public static final String DEX_PATCH_PATH = "dex_patch";
    public static final String ASSEST_PATCH_PATH = "assest_patch";

    public static String getOriginalResFolder(Context context) {
        return context.getDir(original_resource, Context.MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * This and the lib folder below end with a separator, so a file name can be appended directly;
     * the patch paths further down do not.
     */
    public static String getOriginalResBinFolder(Context context) {
        return context.getDir(original_resource, Context.MODE_PRIVATE).getAbsolutePath() + "/assets/bin/";
    }

    public static String getOriginalResLibFolder(Context context, String cpu) {
        return context.getDir(original_resource, Context.MODE_PRIVATE).getAbsolutePath() + "/lib/" + cpu + "/";
    }

    //获取dex补丁存放的路径,不需要创建文件夹
    public static String getDexLocalPath(Context context) {
        return context.getDir(DEX_PATCH_PATH, Context.MODE_PRIVATE).getPath();
    }

    //获取补丁存放路径
    public static String getNewVersionApkLocal(Context context) {
        return context.getDir(ASSEST_PATCH_PATH, Context.MODE_PRIVATE).getPath() + "/" + WZUtils.getPackageName(context) + "-1/base.apk";
    }

    public static String getNewVersionApkLocalCache(Context context) {
        return context.getDir(ASSEST_PATCH_PATH, Context.MODE_PRIVATE).getPath() + "/" + WZUtils.getPackageName(context) + "-1/baseCache.apk";
    }

    public static String getNewVersionApkLocalDownCache(Context context) {
        return context.getDir(ASSEST_PATCH_PATH, Context.MODE_PRIVATE).getPath() + "/" + WZUtils.getPackageName(context) + "-1/baseDownCache.apk";
    }

    public static String getSoVersionSavePath(Context context, String cpu) {
        return context.getDir(ASSEST_PATCH_PATH, Context.MODE_PRIVATE).getPath() + "/" + WZUtils.getPackageName(context) + "-1/lib";
    }
    public static String getSoOriginSavePath(Context context, String cpu) {
        return context.getDir(ASSEST_PATCH_PATH, Context.MODE_PRIVATE).getPath() + "/" + WZUtils.getPackageName(context) + "-2/lib";
    }
    public static String getSoVersionCacheSavePath(Context context, String cpu) {
        return context.getDir(ASSEST_PATCH_PATH, Context.MODE_PRIVATE).getPath() + "/" + WZUtils.getPackageName(context) + "-Cache/lib";
    }


}
