// Stands in for the OkGo HTTP library (com.lzy.okgo, not served): only what this project calls.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

/**
 * What a request reports, on the main thread in this order: onStart, then onSuccess or onError,
 * then onFinish. convertResponse runs before that on the worker thread that read the answer.
 */
public interface Callback<T> {

    void onStart(Request<T, ? extends Request> request);

    /**
     * A body read from the cache also arrives here; OkGo delivers it through onCacheSuccess
     * instead.
     */
    void onSuccess(Response<T> response);

    void onError(Response<T> response);

    void onFinish();

    /** Turns the server's answer into the body; a throw makes the request end in onError. */
    T convertResponse(okhttp3.Response response) throws Throwable;
}
