/*
 * Receives GenerateZipThread's per-file progress and its outcome.
 */
package my.alvinex.common.utility.thread;

/** Called on the zipping thread. */
public interface GenerateZipThreadCallback {
    void success();

    /** Bytes of the source files zipped so far and their total in bytes. */
    void process(long done, long all);

    void error();
}
