/*
 * Holds a remote JSON table, keyed by bare file name, against which local files are checked by
 * size or by MD5. init must run first to set the URL and context; LoadFile then fetches the table
 * on a background thread, decodes and parses it, and messages HotUpdateMgr when it finishes. The
 * compare methods read the shared table and return false until a parse has succeeded, so a check
 * made before loading completes fails instead of waiting.
 */
package my.alvinex.common.utility;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import my.alvinex.common.define.CSUpdateState;
import my.alvinex.common.encrypt.Encrypt;
import my.alvinex.common.update.HotUpdateMgr;
import my.alvinex.common.utility.file.FileUtils;
import my.alvinex.common.utility.thread.HttpLoadThread;
import my.alvinex.common.utility.thread.HttpLoadThreadCallback;
import my.alvinex.common.utility.thread.UpdateThreads;

import org.json.JSONException;
import org.json.JSONObject;

public class MD5Manager {
    private String fileUrl;
    private JSONObject mJsonFile;
    private Context mContext;
    /**
     * Ends true only after the decoded text parses as JSON; every compare method tests it together
     * with mJsonFile.
     */
    private boolean isFileLoaded;
    /**
     * Stops a second download from starting while one is in flight; every terminal callback clears
     * it.
     */
    private boolean isLoading = false;
    private static MD5Manager instance;

    /**
     * Creates the single shared instance on the first call and returns that same object
     * afterwards.
     */
    public static MD5Manager getInstance() {
        if (instance == null) {
            instance = new MD5Manager();
        }
        return instance;
    }

    public void init(Context context, String url) {
        mContext = context;
        fileUrl = url;
    }

    /**
     * Returns at once if a download is already running; the thread is registered with
     * UpdateThreads before it is started.
     */
    public void LoadFile() {
        if (isLoading) {
            return;
        }
        isLoading = true;
        HttpLoadThread md5FileDownload = new HttpLoadThread(fileUrl,
                new HttpLoadThreadCallback() {
                    @Override
                    public void success(InputStream inputStream) {
                        parseFile(inputStream);
                        isLoading = false;
                        HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.MD5_LoadSuccess);
                    }

                    @Override
                    public void responseError(int responseCode) {
                        isLoading = false;
                        // Success, an HTTP error and an exception all send the same message, so a
                        // listener can only tell that a load failed because the compare methods
                        // keep returning false.
                        HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.MD5_LoadSuccess);
                    }

                    @Override
                    public void loadError(Exception e) {
                        isLoading = false;
                        HotUpdateMgr.getInstance().SendMessage(CSUpdateState.Msg.MD5_LoadSuccess);
                    }

                    @Override
                    public void process(float done, float total) {

                    }

                });
        UpdateThreads.addThread(md5FileDownload);
        md5FileDownload.start();

    }

    /**
     * Reads the whole stream as text, decodes it with Encrypt.DeCode, then parses it as JSON. The
     * flag is set before parsing and cleared if parsing throws, so it stays true only on success.
     */
    private void parseFile(InputStream is) {

        String fileCnt = FileUtils.loadContent(new BufferedReader(new InputStreamReader(is)));
        fileCnt = Encrypt.DeCode(fileCnt);
        isFileLoaded = true;
        try {
            mJsonFile = new JSONObject(fileCnt);
        } catch (JSONException e) {
            e.printStackTrace();
            isFileLoaded = false;
        }
    }

    /**
     * Compares a given size with the table entry for the last path segment. For example,
     * "a/b/c.zip" with size 1024 is true only when the entry for "c.zip" parses to the integer
     * 1024.
     */
    public boolean compareSize(String file, int size) {
        if (!isFileLoaded || mJsonFile == null) {
            return false;
        }
        if (file == null || file.isEmpty())
            return false;
        // lastIndexOf gives -1 when there is no slash, so the index becomes 0 and the whole string
        // is used as the name. A trailing slash makes the index equal the length, and that path is
        // rejected.
        int nameIndex = file.lastIndexOf("/") + 1;
        if (nameIndex >= file.length())
            return false;
        // A zero or negative size never matches.
        if (size <= 0) {
            return false;
        }
        String fileName = file.substring(nameIndex);
        String remoteSize = null;
        if (!mJsonFile.has(fileName))
            return false;
        try {
            remoteSize = mJsonFile.getString(fileName).toLowerCase();
        } catch (JSONException e) {
            return false;
        }
        try {
            // An entry that is not a number fails the parse and is treated as a mismatch.
            if(size != Integer.parseInt(remoteSize)){
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Hashes the local file and compares the hash, lowercased on both sides, with the entry for
     * its file name. When the two differ, both values are logged.
     */
    public boolean compareMD5(File file) {
        if (!isFileLoaded || mJsonFile == null) {
            return false;
        }
        if (file == null) {
            return false;
        }
        if (!file.exists()) {
            return false;
        }

        String fileName = file.getAbsolutePath();
        int nameIndex = fileName.lastIndexOf("/") + 1;
        if (nameIndex >= fileName.length())
            return false;
        fileName = fileName.substring(nameIndex);

        // Checking the key before hashing avoids reading files that the table does not list.
        if (!mJsonFile.has(fileName)) {
            return false;
        }
        String fileMD5 = FileUtils.fileToMD5(file.getAbsolutePath()).toLowerCase();
        String remoteMD5 = null;
        try {
            remoteMD5 = mJsonFile.getString(fileName).toLowerCase();
        } catch (JSONException e) {
            return false;
        }

        if (fileMD5 != null && !fileMD5.isEmpty() && fileMD5.equals(remoteMD5)) {
            return true;
        } else {
            WZDebug.LogError("文件MD5校验失败，本地：" + fileMD5 + "远端：" + remoteMD5);
        }
        return false;
    }

    /**
     * Makes the same check as the File overload but takes a path string, and logs nothing on a
     * mismatch.
     */
    public boolean compareMD5(String fileName, InputStream is) {
        if (!isFileLoaded || mJsonFile == null) {
            return false;
        }
        if (fileName == null || fileName.isEmpty())
            return false;
        File file = new File(fileName);
        if (!file.exists())
            return false;
        int nameIndex = fileName.lastIndexOf("/") + 1;
        if (nameIndex >= fileName.length())
            return false;

        String name = fileName.substring(nameIndex);
        if (!mJsonFile.has(name))
            return false;

        String fileMD5 = FileUtils.fileToMD5(fileName).toLowerCase();
        String remoteMD5 = null;
        try {
            remoteMD5 = mJsonFile.getString(name).toLowerCase();
        } catch (JSONException e) {
            return false;
        }

        if (fileMD5 != null && !fileMD5.isEmpty() && fileMD5.equals(remoteMD5)) {
            return true;
        }
        return false;
    }


}
