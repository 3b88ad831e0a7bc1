/*
 * Runs in the OkHttp chain for each request. It reads the request's own Authorization header and
 * the stored token, then passes on either the original request or a copy that carries the token.
 */
package com.dordanor.oversea.http;

import com.dordanor.oversea.WolfSdk;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Puts the stored login token into a request whose Authorization header is blank (the common
 * header is ""), at the moment the request is sent. A token the request set itself is kept, so
 * a request built before the token changed still carries the old one.
 */
public class HttpInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String authorization = request.header("Authorization");
        String token = WolfSdk.INSTANCE.getPreferences().getToken();
        // Both a blank header and a non-empty token are required. With no stored token the request
        // goes on exactly as it was built.
        if ((authorization == null || authorization.isEmpty()) && token != null && !token.isEmpty()) {
            request = request.newBuilder().header("Authorization", token).build();
        }
        return chain.proceed(request);
    }
}
