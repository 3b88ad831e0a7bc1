/*
 * Adapts OkGo's AbsCallback to the SDK server's reply envelope. OkGo calls onStart(request), which
 * keeps the request for a later onFailure. convertResponse then either returns T or throws
 * ServerError. OkGo routes that result into onSuccess(Response) or onError(Response), which unwrap
 * into the abstract two-argument methods that subclasses implement.
 */
package com.dordanor.oversea.http;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Callback of the SDK server's requests. The server answers {"code":int,"msg":string,"data":...};
 * the body is converted with Gson into T, the type argument the subclass gives.
 * Code 200 ends in onSuccess(T); another code in onError(msg, code). When no answer came at all,
 * onFailure(request) runs and then onError(message, -1).
 */
public abstract class HttpCallback<T> extends AbsCallback<T> {

    /**
     * Kept from onStart so onError can pass it to onFailure; null if onStart never ran.
     */
    private Request<T, ? extends Request> request;

    public abstract void onSuccess(T data);

    public abstract void onError(String msg, int code);

    /**
     * Called on the main thread when the request starts.
     */
    public void onStart() {
    }

    /**
     * Called when the request got no answer (no connection, time-out, cancelled), before onError.
     */
    public void onFailure(Request<T, ? extends Request> request) {
    }

    @Override
    public void onStart(Request<T, ? extends Request> request) {
        this.request = request;
        onStart();
    }

    @Override
    public T convertResponse(okhttp3.Response response) throws Throwable {
        JsonObject json;
        try {
            // An unparsable body and a body that is not a JSON object both throw a
            // RuntimeException. An HTML error page, for example, becomes a ServerError with the
            // HTTP status text and code.
            json = JsonParser.parseString(response.body().string()).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ServerError(response.message(), response.code());
        }
        JsonElement code = json.get("code");
        JsonElement msg = json.get("msg");
        // E.g. {"code":401,"msg":"bad token"} ends in onError("bad token", 401). With no code the
        // HTTP code is used, and with a missing or null msg the HTTP status text.
        if (code == null || code.getAsInt() != 200) {
            throw new ServerError(msg == null || msg.isJsonNull() ? response.message() : msg.getAsString(),
                    code == null ? response.code() : code.getAsInt());
        }
        // The whole envelope, code and msg included, is mapped onto T, so T reads data as one of
        // its own fields.
        return new Gson().fromJson(json, dataType());
    }

    @Override
    public void onSuccess(Response<T> response) {
        onSuccess(response.body());
    }

    @Override
    public void onError(Response<T> response) {
        Throwable e = response.getException();
        if (e instanceof ServerError) {
            onError(e.getMessage(), ((ServerError) e).code);
        } else if (response.getRawResponse() == null) {
            onFailure(request);
            onError(e.getMessage() != null ? e.getMessage() : e.toString(), -1);
        } else {
            onError(e.toString(), response.getRawResponse().code());
        }
    }

    /**
     * T as the subclass (a Kotlin object too) names it in its supertype HttpCallback<T>.
     */
    private Type dataType() {
        Class<?> c = getClass();
        while (c.getSuperclass() != HttpCallback.class) c = c.getSuperclass();
        return ((ParameterizedType) c.getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /** An answer that is not the server's JSON, or one whose code is not 200. */
    private static final class ServerError extends Exception {
        final int code;

        ServerError(String msg, int code) {
            super(msg);
            this.code = code;
        }
    }
}
