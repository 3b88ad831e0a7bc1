/*
 * Builds an HTTP load thread for the given URL with a callback whose response-error, success,
 * progress and load-error methods all have empty bodies. The thread is not kept in a field.
 * LoadFile has an empty body.
 */
package my.alvinex.common.unity;

import java.io.InputStream;

import my.alvinex.common.utility.thread.HttpLoadThread;
import my.alvinex.common.utility.thread.HttpLoadThreadCallback;

public class ServerResourcesDic {
    public ServerResourcesDic(String url) {
        new HttpLoadThread(url, new HttpLoadThreadCallback() {
            @Override
            public void responseError(int responseCode) {

            }

            @Override
            public void success(InputStream in) {

            }

            @Override
            public void process(float now, float size) {

            }

            @Override
            public void loadError(Exception e) {

            }
        });
    }

    public void LoadFile() {


    }
}
