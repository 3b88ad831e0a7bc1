package my.alvinex.common.utility.thread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Downloads the zip at url into a temporary file, then unzips it into destDir. An HTTP code other
 * than 200 goes to responseError, a download failure to loadError, a file that is not a zip to
 * wrongFile, an unzip failure to unzipError. An interrupt stops the work without a callback.
 */
public class HttpUnzipThread extends Thread {
    private final String url;
    private final String destDir;
    private final HttpUnzipThreadCallback callback;

    public HttpUnzipThread(String url, String destDir, HttpUnzipThreadCallback callback) {
        this.url = url;
        this.destDir = destDir;
        this.callback = callback;
    }

    @Override
    public void run() {
        File zipFile = null;
        try {
            zipFile = File.createTempFile("update", ".zip");
            if (!download(zipFile) || isInterrupted()) {
                return;
            }
            ZipFile zip;
            try {
                zip = new ZipFile(zipFile);
            } catch (IOException e) {
                callback.wrongFile(url.substring(url.lastIndexOf('/') + 1));
                return;
            }
            try {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    File file = new File(destDir, entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    file.getParentFile().mkdirs();
                    InputStream in = zip.getInputStream(entry);
                    OutputStream out = new FileOutputStream(file);
                    try {
                        if (!UnzipThread.copy(in, out)) {
                            return;
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                }
            } catch (IOException e) {
                callback.unzipError(e);
                return;
            } finally {
                zip.close();
            }
            callback.success();
        } catch (IOException e) {
            callback.unzipError(e);
        } finally {
            if (zipFile != null) {
                zipFile.delete();
            }
        }
    }

    /** False when the download failed (the callback was told) or was interrupted. */
    private boolean download(File zipFile) {
        HttpURLConnection connection = null;
        try {
            connection = HttpDownload.open(url);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                callback.responseError(code);
                return false;
            }
            final int total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(zipFile);
            try {
                return UnzipThread.copy(in, out, new UnzipThread.Progress() {
                    @Override
                    public void process(long done) {
                        if (total > 0) {
                            callback.process((int) done, total);
                        }
                    }
                });
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            callback.loadError(e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
