/*
 * Handles the server check of a Google Play purchase. It opens a loading screen when the request
 * starts. When the check succeeds, it logs an "af_purchase" analytics event and then starts
 * consuming the purchase. On failure it reopens the loading screen, and on error it shows a toast.
 */
package com.dordanor.oversea

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.android.billingclient.api.Purchase
import com.dordanor.oversea.http.bean.ResponeBaseBean
import com.dordanor.oversea.http.HttpCallback
import com.dordanor.oversea.ui.activity.LoadingActivity
import com.dordanor.oversea.utils.ActivityRouter
import com.dordanor.oversea.utils.AnalyticsTracker
import com.dordanor.oversea.utils.ToastUtils
import com.lzy.okgo.request.base.Request

internal class PurchaseValidationCallback(
    private val activity: Activity?,
    private val purchase: Purchase,
    private val receiptId: String?,
) : HttpCallback<ResponeBaseBean>() {

    override fun onStart() {
        super.onStart()
        // The loading screen is opened through ActivityRouter by the class's simple name, so no
        // Activity instance is needed here.
        ActivityRouter.open(LoadingActivity::class.java.simpleName)
    }

    override fun onSuccess(data: ResponeBaseBean) {
        Log.d(
            "LOG_ARCTIC_OVERSEA_SDK", "isPurchaseValid->onCallBackSuccess->验证成功，订单状态：${data.code}"
        )
        // Both keys are written into the shared WolfSdk.payEventValue map, so the event also
        // carries any values put there earlier. A null receipt id is stored as an empty string.
        WolfSdk.payEventValue.put("order_id", purchase.orderId)
        WolfSdk.payEventValue.put("af_receipt_id", receiptId ?: "")
        AnalyticsTracker.logEvent(WolfSdk.app, "af_purchase", WolfSdk.payEventValue)

        // Consumption starts only after the server has accepted the purchase.
        WolfSdk.handleConsumablePurchaseAsync(purchase)
    }

    override fun onFailure(request: Request<ResponeBaseBean, out Request<Any, Request<*, *>>>) {
        activity?.startActivity(Intent(activity, LoadingActivity::class.java))
    }

    override fun onError(msg: String?, code: Int) {
        Log.d("LOG_ARCTIC_OVERSEA_SDK", "isPurchaseValid->onCallBackError->${msg}#${code}")
        // With no activity, the error is only logged.
        if (activity != null) {
            ToastUtils.show(activity, msg)
        }
    }
}
