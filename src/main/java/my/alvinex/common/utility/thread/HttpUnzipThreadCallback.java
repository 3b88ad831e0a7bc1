/*
 * Receives a downloaded zip's outcome: success after every entry is written, byte progress, or the
 * stage that failed (HTTP status, download, zip format or unzip).
 */
package my.alvinex.common.utility.thread;

/** Called on the download thread. */
public interface HttpUnzipThreadCallback {
    void success();

    /** Bytes downloaded and the zip's size in bytes. */
    void process(int done, int total);

    void loadError(Exception e);

    void unzipError(Exception e);

    /** The downloaded file, named as in the URL, is not a zip. */
    void wrongFile(String fileName);

    void responseError(int responseCode);
}
