// Stands in for the OkGo HTTP library (com.lzy.okgo, not served): only what this project calls.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

/** A Callback whose start, error and finish steps do nothing unless a subclass overrides them. */
public abstract class AbsCallback<T> implements Callback<T> {

    @Override
    public void onStart(Request<T, ? extends Request> request) {
    }

    /**
     * Empty here, whereas OkGo's AbsCallback prints the exception's stack trace.
     */
    @Override
    public void onError(Response<T> response) {
    }

    @Override
    public void onFinish() {
    }
}
