/*
 * Reacts to changes in the Play Billing connection. A successful setup starts the product query,
 * and a lost connection makes WolfSdk connect again right away.
 */
package com.dordanor.oversea

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

/**
 * @description 连接内购
 */
internal class BillingStateListener : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        with(billingResult) {
            // A non-OK setup result is ignored, so no product query runs and no retry is made from
            // here.
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                //查询商品
                WolfSdk.queryProductIdsFromServer()
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        //断开了重连
        WolfSdk.connectToPlayBillingService()
    }
}
