// Stands in for the OkGo HTTP library (com.lzy.okgo, not served): only what this project calls,
// with the real work done by okhttp3.
//
// One setting points every request at this machine: the system property okgo.baseUrl
// (e.g. -Dokgo.baseUrl=http://127.0.0.1:8080). When it is set, the scheme, host and port of each
// request URL are replaced by it; path and query stay. The code's own hosts (*.example) never resolve.
package com.lzy.okgo;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/** The entry point: global client, common headers and retry count, and the request builders. */
public class OkGo {

    private static final OkGo INSTANCE = new OkGo();

    private OkHttpClient okHttpClient = new OkHttpClient();
    private final HttpHeaders commonHeaders = new HttpHeaders();
    /**
     * Starts at 0 here, so requests are not retried unless set; OkGo's own constructor sets 3.
     */
    private int retryCount;
    /** Last good body per URL and the time it came, for CacheMode.REQUEST_FAILED_READ_CACHE. */
    private final Map<String, Object[]> cache = new HashMap<>();

    public static OkGo getInstance() {
        return INSTANCE;
    }

    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<>(url);
    }

    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }

    /** Nothing to set up here: the client comes from setOkHttpClient and the cache is in memory. */
    public OkGo init(Application app) {
        return this;
    }

    public OkGo setOkHttpClient(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
        return this;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /** Headers sent with every request; a request's own header of the same name wins. */
    public OkGo addCommonHeaders(HttpHeaders headers) {
        commonHeaders.put(headers);
        return this;
    }

    public HttpHeaders getCommonHeaders() {
        return commonHeaders;
    }

    /** The retry count of requests that set none. */
    public OkGo setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /** Cancels every queued or running request whose tag equals this one. */
    public void cancelTag(Object tag) {
        if (tag == null) return;
        for (Call call : okHttpClient.dispatcher().queuedCalls())
            if (tag.equals(call.request().tag())) call.cancel();
        for (Call call : okHttpClient.dispatcher().runningCalls())
            if (tag.equals(call.request().tag())) call.cancel();
    }

    /** The main-thread handler callbacks are delivered on. */
    public Handler getDelivery() {
        // Builds a new main-looper handler on each call, where OkGo keeps a single one; posts
        // still run in order on the main thread.
        return new Handler(Looper.getMainLooper());
    }

    /** The URL with scheme, host and port taken from the okgo.baseUrl property, when it is set. */
    public HttpUrl toBaseUrl(HttpUrl url) {
        String baseUrl = System.getProperty("okgo.baseUrl");
        if (baseUrl == null || baseUrl.isEmpty()) return url;
        HttpUrl base = HttpUrl.get(baseUrl);
        return url.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
    }

    public synchronized void putCache(String url, Object body) {
        cache.put(url, new Object[]{body, System.currentTimeMillis()});
    }

    /** The body kept for the URL, or null when there is none or it is older than cacheTime (-1: any age). */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getCache(String url, long cacheTime) {
        Object[] entry = cache.get(url);
        if (entry == null) return null;
        if (cacheTime != -1 && System.currentTimeMillis() - (Long) entry[1] > cacheTime) return null;
        return (T) entry[0];
    }
}
