/*
 * Receives the outcome of a download into a file: the finished file, byte progress, a non-200 HTTP
 * code, or an exception.
 */
package my.alvinex.common.utility.thread;

import java.io.File;

/** Called on the download thread. */
public interface HttpDownloadCallback {
    void success(File outFile);

    /** Bytes written and the file's size in bytes. */
    void process(float done, float all);

    void ResponseError(int responseCode);

    void downloadError(Exception e);
}
