/*
 * Routes Google Play purchase updates by response code. On success, each purchase is passed to
 * WolfSdk.isPurchaseValid. An already-owned item starts a new purchase query through WolfSdk, and
 * a disconnect starts a reconnect. The generic error code and any other code show Play's debug
 * message to the user.
 */
package com.dordanor.oversea

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.dordanor.oversea.utils.ToastUtils

internal object PurchasesUpdateListener : PurchasesUpdatedListener {

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // An OK result with a null purchase list does nothing.
                purchases?.forEach {
                    WolfSdk.isPurchaseValid(it)
                }
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.d("LOG_ARCTIC_OVERSEA_SDK", billingResult.debugMessage)
                WolfSdk.actionQueryPurchases()
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                WolfSdk.connectToPlayBillingService()
            }
            // The generic ERROR code always shows a toast, even with an empty message, while other
            // codes show one only when the message has non-blank text.
            BillingClient.BillingResponseCode.ERROR -> {
                ToastUtils.show(WolfSdk.app, billingResult.debugMessage)
                Log.d(
                    "LOG_ARCTIC_OVERSEA_SDK", "billingResult.responseCode->6 可能是没有连接VPN"
                )
            }
            else -> {
                if (billingResult.debugMessage.isNotBlank()) {
                    ToastUtils.show(WolfSdk.app, billingResult.debugMessage)
                }
                Log.i("LOG_ARCTIC_OVERSEA_SDK", billingResult.debugMessage)
            }
        }
    }
}
