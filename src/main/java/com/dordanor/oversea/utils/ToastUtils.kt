/*
 * Three independent helpers: a toast that moves to the main thread when needed, cancellation of
 * OkGo requests by tag, and a key lookup in a properties asset.
 */
package com.dordanor.oversea.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.lzy.okgo.OkGo
import com.lzy.okgo.request.base.Request
import java.util.Properties

object ToastUtils {

    /**
     * Shown on the main thread; billing listeners call this from the library's own threads.
     */
    fun show(context: Context?, message: String?) {
        if (context != null) {
            val toast = Runnable { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
            // Off the main thread the toast is posted and shown later, so show returns before the
            // toast appears.
            if (Looper.myLooper() == Looper.getMainLooper()) toast.run() else Handler(Looper.getMainLooper()).post(toast)
        }
    }

    /**
     * Cancels the requests that carry this request's tag.
     */
    fun cancelRequest(request: Request<*, *>?) {
        if (request != null) {
            // A null request is ignored. Otherwise every pending request that shares the tag is
            // cancelled, not only this one.
            OkGo.getInstance().cancelTag(request.tag)
        }
    }

    /**
     * The value of key in the asset file (key=value lines); empty if the key is absent.
     */
    fun readConfig(context: Context, file: String, key: String): String =
        context.assets.open(file).use { Properties().apply { load(it) } }.getProperty(key, "")
}
