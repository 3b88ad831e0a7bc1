// Stands in for the OkGo HTTP library (com.lzy.okgo, not served): only what this project calls.
package com.lzy.okgo.interceptor;

import java.io.IOException;
import java.util.logging.Logger;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request and its answer through java.util.logging, under the tag given, at the
 * colour (log) level given. Nothing is printed until a print level is set.
 */
public class HttpLoggingInterceptor implements Interceptor {

    /** BASIC: the request line, and the answer's status line with the time it took. */
    public enum Level { BASIC }

    private final Logger logger;
    private Level printLevel;
    private java.util.logging.Level colorLevel = java.util.logging.Level.INFO;

    public HttpLoggingInterceptor(String tag) {
        logger = Logger.getLogger(tag);
    }

    public void setPrintLevel(Level level) {
        printLevel = level;
    }

    public void setColorLevel(java.util.logging.Level level) {
        colorLevel = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // A null level stands where OkGo has Level.NONE, which this enum lacks; either way,
        // requests pass through unlogged.
        if (printLevel == null) return chain.proceed(request);
        logger.log(colorLevel, "--> " + request.method() + " " + request.url());
        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            logger.log(colorLevel, "<-- HTTP FAILED: " + e);
            throw e;
        }
        logger.log(colorLevel, "<-- " + response.code() + " " + response.message() + " " + request.url()
                + " (" + (System.nanoTime() - start) / 1000000 + "ms)");
        return response;
    }
}
