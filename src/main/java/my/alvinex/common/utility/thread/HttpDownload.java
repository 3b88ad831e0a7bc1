/*
 * Downloads one URL to a file on its own thread and turns the result into one callback: progress
 * while writing, then success, ResponseError or downloadError. The static download and open
 * helpers are package-level, so other threads in this package can reuse the same transfer and
 * time-outs outside this class.
 */
package my.alvinex.common.utility.thread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url into the file destPath. An HTTP code other than 200 goes to ResponseError, an IO
 * failure to downloadError. An interrupt stops the download, removes the partial file and calls
 * nothing.
 */
public class HttpDownload extends Thread {
    private final String url;
    private final String destPath;
    private final HttpDownloadCallback callback;

    public HttpDownload(String url, String destPath, HttpDownloadCallback callback) {
        this.url = url;
        this.destPath = destPath;
        this.callback = callback;
    }

    @Override
    public void run() {
        File outFile = new File(destPath);
        try {
            // Adapts UnzipThread's Progress to this class's callback, with the same done and total
            // values.
            int code = download(url, outFile, new UnzipThread.Progress() {
                @Override
                public void process(long done, int total) {
                    callback.process(done, total);
                }
            });
            if (code != HttpURLConnection.HTTP_OK) {
                callback.ResponseError(code);
                return;
            }
            // The interrupt is checked only after download returns, so a partial file is removed
            // here and not inside download.
            if (isInterrupted()) {
                outFile.delete();
                return;
            }
            callback.success(outFile);
        } catch (IOException e) {
            callback.downloadError(e);
        }
    }

    /**
     * Saves the body of url in outFile, telling progress the bytes written while the size is
     * known, and gives the HTTP code: with another than 200 nothing is written. An interrupt of the
     * running thread stops the copy and leaves the file partial.
     */
    static int download(String url, File outFile, UnzipThread.Progress progress) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return code;
            }
            // getContentLength is -1 when the server sends no length. Progress is then passed as
            // null, and nothing is reported during the copy.
            int total = connection.getContentLength();
            // Only a 200 response creates folders or the file, so an error status leaves the disk
            // untouched.
            outFile.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(outFile);
            try {
                UnzipThread.copy(in, out, total, total > 0 ? progress : null);
            } finally {
                out.close();
                in.close();
            }
            return code;
        } finally {
            // The connection is released on every path, including early returns for a status other
            // than 200.
            connection.disconnect();
        }
    }

    /** Opens url with the update's time-outs: 30 s to connect and 30 s a read. */
    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A stalled connect or a gap of 30 s between reads throws SocketTimeoutException, which
        // run reports as downloadError.
        connection.setConnectTimeout(30 * 1000);
        connection.setReadTimeout(30 * 1000);
        return connection;
    }
}
