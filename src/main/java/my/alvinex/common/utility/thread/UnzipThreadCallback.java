/*
 * Receives an unzip's outcome: success, progress in zip bytes read, an IO failure, or a null
 * source.
 */
package my.alvinex.common.utility.thread;

/** Called on the unzip thread. */
public interface UnzipThreadCallback {
    void success();

    /** Bytes of the zip read so far and its size in bytes. */
    void process(int current, int total);

    void error(Exception e);

    /** The zip to read was null. */
    void inputEmpty();
}
