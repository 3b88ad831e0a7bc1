/*
 * Handles the server reply to a purchase delivery request. When the request starts, the loading
 * screen closes. On success, the registered pay listener is told. On failure, the loading screen
 * opens again. On error, the message is shown and logged.
 */
package com.dordanor.oversea

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.dordanor.oversea.http.bean.ResponeBaseBean
import com.dordanor.oversea.http.HttpCallback
import com.dordanor.oversea.listener.PayListener
import com.dordanor.oversea.ui.activity.LoadingActivity
import com.dordanor.oversea.utils.ActivityStack
import com.dordanor.oversea.utils.ToastUtils
import com.lzy.okgo.request.base.Request

internal class DeliverCallback(private val activity: Activity?) :
    HttpCallback<ResponeBaseBean>() {

    override fun onStart() {
        super.onStart()
        // Closes any open LoadingActivity by its simple class name as soon as the request begins.
        ActivityStack.finish(LoadingActivity::class.java.simpleName)
    }

    override fun onSuccess(data: ResponeBaseBean) {
        // If no pay listener is registered, success does nothing.
        WolfSdk.getPayListener()?.paySuccess()
    }

    override fun onFailure(request: Request<ResponeBaseBean, out Request<Any, Request<*, *>>>) {
        if (activity!=null)
           // With a null activity, the failure is dropped without any screen or message.
           activity.startActivity(Intent(activity,LoadingActivity::class.java))
    }

    override fun onError(message: String?, code: Int) {
        if (activity!=null)
            ToastUtils.show(activity,message)
        // Logged even when activity is null, so the message and code always reach logcat.
        Log.e(
            "LOG_ARCTIC_OVERSEA_SDK", "requestServerDeliver->onCallBackError->$message#$code"
        )
    }

}
