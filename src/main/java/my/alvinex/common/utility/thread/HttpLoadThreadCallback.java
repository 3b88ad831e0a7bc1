/*
 * Receives a buffered load's outcome: the body as a stream, a non-200 code, an IO failure, or byte
 * progress.
 */
package my.alvinex.common.utility.thread;

import java.io.InputStream;

/** Called on the loading thread. */
public interface HttpLoadThreadCallback {
    void success(InputStream inputStream);

    void responseError(int responseCode);

    void loadError(Exception e);

    void process(float done, float total);
}
