/*
 * Runs after Google Play is checked for existing purchases, before a new purchase is made. If any
 * purchases come back, each paid one goes to WolfSdk to be completed and the internal pay call is
 * made, but no new order is created. If the list is empty, it asks the server to create a pay
 * order. On success it reports the product and price, saves the token, and starts the Google Play
 * purchase with skuDetails and the returned order number. It then makes the same internal pay
 * call. The constructor fields carry the game's order details into both paths.
 */
package com.dordanor.oversea

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.SkuDetails
import com.dordanor.oversea.http.HttpApi
import com.dordanor.oversea.http.bean.PayOrderBean
import com.dordanor.oversea.http.bean.ProductBean
import com.dordanor.oversea.http.HttpCallback
import com.dordanor.oversea.ui.activity.LoadingActivity
import com.dordanor.oversea.utils.ActivityStack
import com.dordanor.oversea.utils.AnalyticsTracker
import com.dordanor.oversea.utils.ProductReporter
import com.dordanor.oversea.utils.SessionStore
import com.dordanor.oversea.utils.ToastUtils
import com.lzy.okgo.request.base.Request

/**
 *
 * @desc: google 查询
 */
internal class PurchaseQueryListener(
    private val roleName: String,
    private val server: String,
    private val gamePrice: String,
    private val productName: String,
    private val gameProductId: String,
    private val gameOrderId: String,
    private val gamePriceCurrencyCode: String,
    private val callbackUrl: String,
    private val extend: String,
    private val skuDetails: SkuDetails?,
    private val activity: Activity?
) : PurchasesResponseListener {
    override fun onQueryPurchasesResponse(
        billingResult: BillingResult,
        purchasesList: MutableList<Purchase>
    ) {
        Log.d("LOG_ARCTIC_OVERSEA_SDK", "queryPurchases-orderNumber:${purchasesList.size}")
        // A non-empty list with no PURCHASED entry, such as one holding only pending purchases,
        // still takes this branch, so no new order is created for that call.
        if (purchasesList.size > 0) {
            purchasesList.forEach {
                if (it.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    Log.d("LOG_ARCTIC_OVERSEA_SDK", "queryPurchases-orderNumber:去补单")
                    //如果查询出来有就去补单
                    WolfSdk.handleConsumablePurchaseAsync(it)
                }
            }
            // Called once per response in this branch, no matter how many purchases were handed
            // over.
            WolfSdk.calltoPayInternal(
                roleName, server, WolfSdk.serverIdCache,
                WolfSdk.roleIdCache,
                gamePrice, productName, gameProductId
            )
        } else {
            // The Google product id sent to the server is skuDetails?.sku, which is null when no
            // SkuDetails were given.
            HttpApi.createPayOrder(
                gameOrderId, gamePrice, gamePriceCurrencyCode, roleName, server, productName,
                callbackUrl, extend, skuDetails?.sku,
                object : HttpCallback<PayOrderBean>() {
                    override fun onStart() {
                        super.onStart()
                        ActivityStack.finish(LoadingActivity::class.java.simpleName)
                    }

                    override fun onSuccess(data: PayOrderBean) {
                        // Product reporting runs only when SkuDetails are present. Token saving,
                        // startPay and calltoPayInternal run either way.
                        skuDetails?.let {
                            // priceAmountMicros counts millionths of the currency unit; for
                            // example, 4990000 micros gives 4.99.
                            val priceAmount: Float = it.priceAmountMicros.toFloat() / 1000000
                            //上报开始
                            val productBean = ProductBean(
                                gameProductId,
                                it.sku,
                                data.data.fs_number,
                                priceAmount.toString(),
                                it.priceCurrencyCode,
                                false
                            )
                            // Two events are logged: the formatted price string from Google Play
                            // and the computed float amount.
                            AnalyticsTracker.logEvent("价格${skuDetails.price}")
                            AnalyticsTracker.logEvent("价格${priceAmount.toString()}")
                            ProductReporter.report(productBean)
                        }
                        SessionStore.save(WolfSdk.preferences.token)
                        data.data.fs_number
                        WolfSdk.startPay(skuDetails, data.data.fs_number)
                        WolfSdk.calltoPayInternal(
                            roleName, server, WolfSdk.serverIdCache,
                            WolfSdk.roleIdCache,
                            gamePrice, productName, gameProductId
                        )
                    }

                    override fun onFailure(request: Request<PayOrderBean, out Request<Any, Request<*, *>>>) {
                        if (activity != null)
                            activity.startActivity(Intent(activity, LoadingActivity::class.java))
                    }

                    override fun onError(message: String?, code: Int) {
                        if (activity != null)
                            ToastUtils.show(activity, message)
                    }

                })
        }
    }
}
