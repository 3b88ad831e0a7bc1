/*
 * Fetches a URL on its own thread into a byte buffer and reports through HttpLoadThreadCallback,
 * calling at most one result method, or none when interrupted mid-copy. The byte loop, progress
 * forwarding and interrupt check come from UnzipThread.copy, which the unzip threads share.
 */
package my.alvinex.common.utility.thread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Loads a small file (version config, resource list, md5 map) into memory and hands it to
 * success as a stream. An HTTP code other than 200 goes to responseError, an IO failure to
 * loadError. An interrupt stops the load without a callback.
 */
public class HttpLoadThread extends Thread {
    private final String url;
    private final HttpLoadThreadCallback callback;

    public HttpLoadThread(String url, HttpLoadThreadCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void interrupt() {
        // UnityUpdateManager interrupts before start(). On Android that does nothing; the JVM
        // would keep the flag and the load would stop at once, so it is only passed on once running.
        if (isAlive()) {
            super.interrupt();
        }
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = HttpDownload.open(url);
            // getResponseCode sends the request; a non-200 answer returns here, and the finally
            // block still disconnects.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                callback.responseError(code);
                return;
            }
            // getContentLength is -1 when the server sends no length, and copy hands that value to
            // process unchanged, so progress then reports a total of -1.
            int total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            boolean whole = UnzipThread.copy(in, out, total, new UnzipThread.Progress() {
                @Override
                public void process(long done, int total) {
                    callback.process(done, total);
                }
            });
            in.close();
            // copy returns false only when this thread was interrupted between reads; the partial
            // buffer is dropped and no callback follows.
            if (!whole) {
                return;
            }
            // The whole body sits in memory before success is called, so memory use grows with the
            // file's size.
            callback.success(new ByteArrayInputStream(out.toByteArray()));
        } catch (IOException e) {
            callback.loadError(e);
        } finally {
            // connection stays null if open threw, so only a connection that was opened is
            // disconnected.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
