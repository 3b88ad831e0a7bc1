/*
 * Handles Google Play's reply to a consume request. A failure only logs a warning. A success marks
 * the stored product as consumed, reports it, and asks the server to deliver the purchased item.
 */
package com.dordanor.oversea

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.dordanor.oversea.http.bean.ProductBean
import com.dordanor.oversea.utils.ProductReporter

internal class ConsumeCallback(
    private val bean: ProductBean?, private val purchase: Purchase
) : ConsumeResponseListener {

    override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
        // Any non-OK code leaves the bean's consumed flag untouched, and nothing is sent to the
        // server.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w("LOG_ARCTIC_OVERSEA_SDK", billingResult.debugMessage)
        } else {
            //从Google消耗道具成功，该完成本次交易了
            bean!!.isConsumed = true
            ProductReporter.report(bean)
            WolfSdk.requestServerDeliverProduct(purchase)
        }
    }
}
