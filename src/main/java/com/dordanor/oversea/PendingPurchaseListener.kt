/*
 * Handles the result of a purchase query. Each purchase already in the PURCHASED state goes to
 * WolfSdk.handleConsumablePurchaseAsync so the paid order can be completed. The billing result
 * code is never checked, and purchases in other states are skipped.
 */
package com.dordanor.oversea

import android.util.Log
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener

internal object PendingPurchaseListener : PurchasesResponseListener {
    override fun onQueryPurchasesResponse(
        billingResult: BillingResult,
        purchasesList: MutableList<Purchase>
    ) {
        Log.d("LOG_ARCTIC_OVERSEA_SDK", "queryPurchases-orderNumber:${purchasesList.size}")
        if (purchasesList.size > 0) {
            purchasesList.forEach {
                if (it.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    Log.d("LOG_ARCTIC_OVERSEA_SDK", "queryPurchases-orderNumber:去补单")
                    //如果查询出来有就去补单
                    WolfSdk.handleConsumablePurchaseAsync(it)
                }
            }
        }
    }
}
