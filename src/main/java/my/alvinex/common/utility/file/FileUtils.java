/*
 * Copies assets out to storage on a background thread and offers static helpers for deleting
 * folders, checking an APK, reading and writing text or JSON, and computing MD5. Each copy runs on
 * its own instance. The worker thread records its outcome, and the caller sets a callback. Both
 * paths go through report under the instance lock, so the result is delivered exactly once by
 * whichever of finish or setFileOperateCallback runs second. Failures in the static helpers are
 * logged and turned into an empty or false result instead of being thrown.
 */
package my.alvinex.common.utility.file;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipFile;

import my.alvinex.common.utility.WZDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {

    public interface FileOperateCallback {
        void onSuccess();

        void onFailed(String error);
    }

    /**
     * callback, finished and error are shared between the copy thread and the caller, and are only
     * touched inside the synchronized methods.
     */
    private final Context context;
    private FileOperateCallback callback;
    private boolean finished;
    private String error;

    private FileUtils(Context context) {
        this.context = context;
    }

    /** A new instance each call, so two copies running at once keep their own callback. */
    public static FileUtils getInstance(Context context) {
        return new FileUtils(context);
    }

    /**
     * Copies the asset file or folder src to the path dst on a background thread. The result goes
     * to the callback set with setFileOperateCallback, whichever of the two comes first.
     */
    public FileUtils copyAssetsToSD(final String src, final String dst) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    copyAssets(context.getAssets(), src, new File(dst));
                    finish(null);
                } catch (IOException e) {
                    WZDebug.LogError("拷贝assets文件失败 " + src, e);
                    // Some exceptions carry no message, so toString is used to keep onFailed from
                    // getting null.
                    finish(e.getMessage() == null ? e.toString() : e.getMessage());
                }
            }
        }).start();
        return this;
    }

    public synchronized void setFileOperateCallback(FileOperateCallback callback) {
        this.callback = callback;
        // Setting the callback after the copy has finished delivers the result at once, on the
        // caller's thread. Otherwise finish delivers it later on the copy thread.
        report();
    }

    private synchronized void finish(String error) {
        this.finished = true;
        this.error = error;
        report();
    }

    private void report() {
        if (!finished || callback == null) {
            return;
        }
        if (error == null) {
            callback.onSuccess();
        } else {
            callback.onFailed(error);
        }
        // Clearing the callback makes a second report call do nothing, so the result is never sent
        // twice.
        callback = null;
    }

    private static void copyAssets(AssetManager assets, String src, File dst) throws IOException {
        // list returns the entries of a folder and an empty array for a file. A path that is
        // neither is treated as a file, and open then throws.
        String[] names = assets.list(src);
        if (names != null && names.length > 0) {
            dst.mkdirs();
            for (String name : names) {
                copyAssets(assets, src + "/" + name, new File(dst, name));
            }
            return;
        }
        // The parent folders are created, so a single asset copied to a deep path still works.
        dst.getParentFile().mkdirs();
        InputStream in = assets.open(src);
        OutputStream out = new FileOutputStream(dst);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            out.close();
            in.close();
        }
    }

    public static float bytesToMB(long bytes) {
        // For example, 1,572,864 bytes gives 1.5.
        return bytes / 1024f / 1024f;
    }

    /** Deletes everything under file, and file itself when deleteSelf is set. */
    public static void RecursionDeleteFile(File file, boolean deleteSelf) {
        // For a plain file listFiles is null, so only the file itself is handled. With deleteSelf
        // false a folder is emptied but kept.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                RecursionDeleteFile(child, true);
            }
        }
        if (deleteSelf) {
            file.delete();
        }
    }

    /** The external storage root, or the app's files folder when no storage is mounted. */
    public static String GetSDPath(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return context.getFilesDir().getAbsolutePath();
    }

    /** An APK is a zip holding AndroidManifest.xml. */
    public static boolean checkApkValid(File apk) {
        try {
            ZipFile zip = new ZipFile(apk);
            try {
                // A file that is not a zip throws ZipException, an IOException, and so counts as
                // invalid.
                return zip.getEntry("AndroidManifest.xml") != null;
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            WZDebug.LogError("安装包无效 " + apk, e);
            return false;
        }
    }

    /** The file's JSON; an empty object when it cannot be read or parsed. */
    public static JSONObject loadJson(File file) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                // An empty file gives "", which JSONObject rejects, so the caller gets an empty
                // object.
                return new JSONObject(loadContent(reader));
            } finally {
                reader.close();
            }
        } catch (IOException | JSONException e) {
            WZDebug.LogError("读取json文件失败 " + file, e);
            return new JSONObject();
        }
    }

    /** Reads every line, joined by '\n'. The caller closes the reader. */
    public static String loadContent(BufferedReader reader) {
        StringBuilder content = new StringBuilder();
        try {
            String line;
            // Lines are joined without a trailing newline, so "a\nb\n" reads as "a\nb".
            while ((line = reader.readLine()) != null) {
                if (content.length() > 0) {
                    content.append('\n');
                }
                content.append(line);
            }
        } catch (IOException e) {
            WZDebug.LogError("读取内容失败", e);
        }
        return content.toString();
    }

    public static void writeContent(String content, File file) {
        file.getParentFile().mkdirs();
        try {
            // An existing file is overwritten, and a failure is only logged.
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(content.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            WZDebug.LogError("写入文件失败 " + file, e);
        }
    }

    /** Lowercase hex MD5 of the file; "" when it cannot be read. */
    public static String fileToMD5(String path) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(path);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    md5.update(buffer, 0, len);
                }
            } finally {
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                // Masking with 0xff prints a negative byte such as -1 as "ff", so the result is
                // always 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            WZDebug.LogError("计算文件MD5失败 " + path, e);
            return "";
        }
    }
}
