/*
 * Handles the server reply to a web-payment order request. On success it Base64-encodes the
 * returned order number into the H5 pay page URL. It then opens that page in PayWebViewActivity
 * with the role and product details, saves the current token, and passes the order details to
 * WolfSdk.calltoPayInternal. Start and failure close and reopen the loading screen, the same way
 * the other request callbacks do.
 */
package com.dordanor.oversea

import android.app.Activity
import android.content.Intent
import android.util.Base64
import com.dordanor.oversea.http.bean.PayOrderBean
import com.dordanor.oversea.http.HttpCallback
import com.dordanor.oversea.ui.activity.LoadingActivity
import com.dordanor.oversea.ui.activity.PayWebViewActivity
import com.dordanor.oversea.utils.ActivityStack
import com.dordanor.oversea.utils.SessionStore
import com.dordanor.oversea.utils.ToastUtils
import com.lzy.okgo.request.base.Request
import java.nio.charset.Charset

internal class PayOrderCallback(
    private val activity: Activity?,
    private val server: String,
    private val roleName: String,
    private val productName: String,
    private val gamePrice: String,
    private val googleProductId: String,
) : HttpCallback<PayOrderBean>() {

    override fun onStart() {
        super.onStart()
        ActivityStack.finish(LoadingActivity::class.java.simpleName)
    }

    override fun onSuccess(data: PayOrderBean) {
        // A null order number skips the whole success path: no page opens, no token is saved and
        // no internal pay call is made.
        val fsNumber = data.data.fs_number
        if (fsNumber != null) {
            val fsNumberBytes: ByteArray = fsNumber.toByteArray(Charset.forName("utf-8"))
            // The order number travels Base64-encoded in the order_num parameter, while the user
            // id is appended as read from preferences.
            val encodedFsNumber = Base64.encodeToString(fsNumberBytes, Base64.DEFAULT)
            PayWebViewActivity.start(
                activity,
                "https://h5.example/#/androd_h5_pay?order_num=" + encodedFsNumber + "&user_id=" + WolfSdk.preferences.userId,
                server,
                roleName,
                productName,
                gamePrice
            )
            // The token is saved only on this success path, after the pay page has been started.
            SessionStore.save(WolfSdk.preferences.token)
            // The server id and role id are read from WolfSdk's caches at this moment rather than
            // taken from this callback's fields.
            WolfSdk.calltoPayInternal(
                roleName, server, WolfSdk.serverIdCache, WolfSdk.roleIdCache,
                gamePrice, productName, googleProductId
            )
        }
    }

    override fun onFailure(request: Request<PayOrderBean, out Request<Any, Request<*, *>>>) {
        if (activity!=null)
            activity.startActivity(Intent(activity,LoadingActivity::class.java))
    }

    override fun onError(message: String?, code: Int) {
        if (activity!=null)
            // Errors are only shown as a toast here, not logged, and nothing is shown when
            // activity is null.
            ToastUtils.show(activity,message)
    }

}
