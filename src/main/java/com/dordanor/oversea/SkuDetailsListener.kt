/*
 * Receives Google Play SKU details and stores them in WolfSdk. On an IO coroutine, it pairs each
 * SKU with its game product id from WolfSdk.productIdList to build WolfSdk.skuChildList.
 */
package com.dordanor.oversea

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.dordanor.oversea.http.bean.ProductIdBean
import com.dordanor.oversea.http.bean.SkuChild
import com.dordanor.oversea.utils.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object SkuDetailsListener : SkuDetailsResponseListener {

    override fun onSkuDetailsResponse(
        billingResult: BillingResult, skuDetailsList: List<SkuDetails>?
    ) {
        // On failure, the toast shows the debug message followed by the numeric response code.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e("LOG_ARCTIC_OVERSEA_SDK", billingResult.debugMessage)
            ToastUtils.show(WolfSdk.app,
                "${billingResult.debugMessage}:${billingResult.responseCode}")
        } else if (!skuDetailsList.isNullOrEmpty()) {
            // This branch is reached only for an OK code with a non-empty list. A null or empty
            // list leaves the earlier details in place.
            WolfSdk.skuDetailsList = skuDetailsList
            GlobalScope.launch(Dispatchers.IO) {
                WolfSdk.skuChildList = skuDetailsList.map {
                    val idBean: ProductIdBean? =
                        WolfSdk.productIdList?.lastOrNull { idBean -> idBean.google_product_id == it.sku }
                    SkuChild(idBean?.game_product_id, it)
                }.toList()
            }
        }
    }
}
