// Stands in for the OkGo HTTP library (com.lzy.okgo, not served): only what this project calls.
package com.lzy.okgo.model;

import java.util.LinkedHashMap;

/** Request headers, one value per name; a later value for a name replaces the earlier one. */
public class HttpHeaders {

    final LinkedHashMap<String, String> headers = new LinkedHashMap<>();

    public HttpHeaders() {
    }

    public HttpHeaders(String key, String value) {
        put(key, value);
    }

    /** A null name or value is left out. */
    public void put(String key, String value) {
        if (key != null && value != null) headers.put(key, value);
    }

    /**
     * A null argument throws NullPointerException here, while OkGo's put(HttpHeaders) skips it.
     */
    public void put(HttpHeaders other) {
        headers.putAll(other.headers);
    }

    public void addTo(okhttp3.Request.Builder builder) {
        for (String key : headers.keySet()) builder.header(key, headers.get(key));
    }
}
