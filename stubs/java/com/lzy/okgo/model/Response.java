// Stands in for the OkGo HTTP library (com.lzy.okgo, not served): only what this project calls.
package com.lzy.okgo.model;

/**
 * The outcome of a request as callbacks see it: the converted body on success, the exception on
 * error, and okhttp's raw response when the server answered at all (null when it did not).
 */
public final class Response<T> {

    private final T body;
    private final Throwable exception;
    private final okhttp3.Response rawResponse;

    private Response(T body, Throwable exception, okhttp3.Response rawResponse) {
        this.body = body;
        this.exception = exception;
        this.rawResponse = rawResponse;
    }

    /**
     * There is no isFromCache flag here; a body from the cache is marked only by a null raw
     * response.
     */
    public static <T> Response<T> success(T body, okhttp3.Response rawResponse) {
        return new Response<>(body, null, rawResponse);
    }

    public static <T> Response<T> error(Throwable exception, okhttp3.Response rawResponse) {
        return new Response<>(null, exception, rawResponse);
    }

    public T body() {
        return body;
    }

    public Throwable getException() {
        return exception;
    }

    public okhttp3.Response getRawResponse() {
        return rawResponse;
    }
}
