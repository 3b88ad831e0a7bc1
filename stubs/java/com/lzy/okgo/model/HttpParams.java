// Stands in for the OkGo HTTP library (com.lzy.okgo, not served): only what this project calls.
package com.lzy.okgo.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Request parameters in the order they were put: form fields of a POST, the query of a GET. */
public class HttpParams {

    final LinkedHashMap<String, List<String>> params = new LinkedHashMap<>();

    /**
     * Puts a value under a key. By default (or with replace true) it replaces the key's values;
     * with replace false it is added beside them. A null key or value is left out.
     */
    public void put(String key, String value, boolean... replace) {
        if (key == null || value == null) return;
        List<String> values = params.get(key);
        if (values == null || replace.length == 0 || replace[0]) {
            values = new ArrayList<>();
            params.put(key, values);
        }
        values.add(value);
    }

    /**
     * Each key's list is replaced by a copy of the other's; a null argument throws here, while
     * OkGo's put(HttpParams) skips it.
     */
    public void put(HttpParams other) {
        for (String key : other.params.keySet()) params.put(key, new ArrayList<>(other.params.get(key)));
    }

    public okhttp3.FormBody toFormBody() {
        okhttp3.FormBody.Builder body = new okhttp3.FormBody.Builder();
        for (String key : params.keySet()) for (String value : params.get(key)) body.add(key, value);
        return body.build();
    }

    public okhttp3.HttpUrl addTo(okhttp3.HttpUrl url) {
        okhttp3.HttpUrl.Builder builder = url.newBuilder();
        for (String key : params.keySet()) for (String value : params.get(key)) builder.addQueryParameter(key, value);
        return builder.build();
    }
}
