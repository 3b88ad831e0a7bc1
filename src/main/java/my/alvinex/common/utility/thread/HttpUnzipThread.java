/*
 * Fetches a zip into a temporary file through HttpDownload.download, then walks it with ZipFile
 * and writes each entry through UnzipThread.extract. download reports its own failures and returns
 * false, so run goes on only after a 200. At most one failure callback or success is sent, and the
 * outer finally deletes the temporary file in every outcome, including an interrupt.
 */
package my.alvinex.common.utility.thread;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
            // A failure to create the temporary file lands in the outer catch and is reported as
            // unzipError, not loadError.
            zipFile = File.createTempFile("update", ".zip");
            // An interrupt that arrives after the download has returned true stops the run here,
            // before any entry is written.
            if (!download(zipFile) || isInterrupted()) {
                return;
            }
            ZipFile zip;
            try {
                zip = new ZipFile(zipFile);
            } catch (IOException e) {
                // Only the last path segment is reported, for example "pack.zip" from a URL ending
                // in "/res/pack.zip"; with no slash, lastIndexOf gives -1 and the whole url is
                // used.
                callback.wrongFile(url.substring(url.lastIndexOf('/') + 1));
                return;
            }
            try {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    InputStream in = zip.getInputStream(entry);
                    try {
                        // extract returns false when copy saw an interrupt; returning skips
                        // success, while the finally blocks still close the entry stream and the
                        // zip and delete the temporary file.
                        if (!UnzipThread.extract(entry, in, destDir)) {
                            return;
                        }
                    } finally {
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

    /** False when the download failed (the callback was told); run checks for an interrupt. */
    private boolean download(File zipFile) {
        try {
            // The returned value is the HTTP code; the anonymous Progress forwards each step of
            // the copy to the callback.
            int code = HttpDownload.download(url, zipFile, new UnzipThread.Progress() {
                @Override
                public void process(long done, int total) {
                    callback.process((int) done, total);
                }
            });
            if (code != HttpURLConnection.HTTP_OK) {
                callback.responseError(code);
                return false;
            }
            return true;
        } catch (IOException e) {
            callback.loadError(e);
            return false;
        }
    }
}
