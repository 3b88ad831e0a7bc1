// Stands in for the OkGo HTTP library (com.lzy.okgo, not served): only what this project calls.
package com.lzy.okgo.request.base;

import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;

/**
 * One request, built by chained calls and sent by execute through the OkHttpClient given to
 * OkGo. Header and parameter values are taken when the chain sets them.
 *
 * @param <T> the body type the callback converts the answer to
 * @param <R> the concrete request type, returned by each chained call
 */
public abstract class Request<T, R extends Request> {

    protected final String url;
    private Object tag;
    private final HttpHeaders headers = new HttpHeaders();
    protected final HttpParams params = new HttpParams();
    private int retryCount = OkGo.getInstance().getRetryCount();
    /**
     * Null stands for OkGo's CacheMode.NO_CACHE, which this enum lacks; then nothing is kept or
     * read back.
     */
    private CacheMode cacheMode;
    /** -1: a kept body never grows too old. */
    private long cacheTime = -1;

    public Request(String url) {
        this.url = url;
    }

    /** Builds okhttp's request for this method from the URL (already pointed at okgo.baseUrl). */
    protected abstract okhttp3.Request.Builder generateRequest(HttpUrl url);

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    public Object getTag() {
        return tag;
    }

    @SuppressWarnings("unchecked")
    public R headers(String key, String value) {
        headers.put(key, value);
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R params(String key, String value, boolean... replace) {
        params.put(key, value, replace);
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R params(HttpParams params) {
        this.params.put(params);
        return (R) this;
    }

    /** How many times a request that got no answer is sent again. */
    @SuppressWarnings("unchecked")
    public R retryCount(int retryCount) {
        this.retryCount = retryCount;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R cacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return (R) this;
    }

    /** The age in milliseconds up to which a kept body may answer for a failed request. */
    @SuppressWarnings("unchecked")
    public R cacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
        return (R) this;
    }

    /**
     * Sends the request. The callback's onStart runs first on the main thread (right away when
     * called there), then the request goes out; convertResponse runs on okhttp's worker thread,
     * and onSuccess or onError, then onFinish, run on the main thread.
     */
    public void execute(final Callback<T> callback) {
        final OkGo okGo = OkGo.getInstance();
        okhttp3.Request.Builder builder = generateRequest(okGo.toBaseUrl(HttpUrl.get(url)));
        HttpHeaders all = new HttpHeaders();
        all.put(okGo.getCommonHeaders());
        all.put(headers);
        all.addTo(builder);
        final Call call = okGo.getOkHttpClient().newCall(builder.tag(tag).build());
        Runnable start = new Runnable() {
            @Override
            public void run() {
                callback.onStart(Request.this);
                call.enqueue(new Answer(callback, retryCount));
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) start.run();
        else okGo.getDelivery().post(start);
    }

    /** Receives okhttp's result on its worker thread and hands it to the main thread. */
    private class Answer implements okhttp3.Callback {

        private final Callback<T> callback;
        private int retriesLeft;

        Answer(Callback<T> callback, int retriesLeft) {
            this.callback = callback;
            this.retriesLeft = retriesLeft;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            if (retriesLeft-- > 0 && !call.isCanceled()) {
                call.clone().enqueue(this);
                return;
            }
            failed(e, null);
        }

        @Override
        public void onResponse(Call call, okhttp3.Response response) {
            T body;
            try {
                // Every status code reaches convertResponse here, while OkGo sends a 404 or 5xx
                // answer to onError before converting.
                body = callback.convertResponse(response);
            } catch (Throwable e) {
                failed(e, response);
                return;
            } finally {
                response.close();
            }
            if (cacheMode != null) OkGo.getInstance().putCache(url, body);
            deliver(Response.success(body, response));
        }

        private void failed(Throwable e, okhttp3.Response raw) {
            if (cacheMode == CacheMode.REQUEST_FAILED_READ_CACHE) {
                T cached = OkGo.getInstance().getCache(url, cacheTime);
                if (cached != null) {
                    deliver(Response.success(cached, null));
                    return;
                }
            }
            deliver(Response.<T>error(e, raw));
        }

        private void deliver(final Response<T> response) {
            OkGo.getInstance().getDelivery().post(new Runnable() {
                @Override
                public void run() {
                    if (response.getException() == null) callback.onSuccess(response);
                    else callback.onError(response);
                    callback.onFinish();
                }
            });
        }
    }
}
