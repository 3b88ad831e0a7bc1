// Stands in for the OkGo HTTP library (com.lzy.okgo, not served): only what this project calls.
package com.lzy.okgo.cache;

/** How a request uses the last good answer kept for its URL. */
public enum CacheMode {
    /** Ask the server; if the request fails, answer with the kept body while it is younger than cacheTime. */
    REQUEST_FAILED_READ_CACHE
}
