/*
 * Stores the server's product id list in WolfSdk and loads the products saved earlier for those
 * SKUs. It then starts the purchase and SKU-detail queries and logs each stored product that is
 * not yet marked consumed.
 */
package com.dordanor.oversea

import android.util.Log
import com.dordanor.oversea.http.bean.ProductBean
import com.dordanor.oversea.http.bean.ProductIdListBean
import com.dordanor.oversea.utils.ProductReporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveProductIds(list: List<ProductIdListBean.DataBean>) {
    val skuList = list.map { it.google_product_id }
    Log.d("LOG_ARCTIC_OVERSEA_SDK", "save product id list($list)")
    WolfSdk.productIdList = list
    val beans: List<ProductBean>? = ProductReporter.loadProducts(skuList)
    WolfSdk.actionQueryPurchases()
    WolfSdk.querySkuDetailsAsync(skuList)
    // A null result from loadProducts skips the check, but both queries have already been started
    // by this point.
    if (beans == null) return
    for (bean in beans) {
        if (!bean.isConsumed) {
            Log.d("LOG_ARCTIC_OVERSEA_SDK", "有一笔订单未消耗")
            // switch to the main thread for each unconsumed order
            withContext(Dispatchers.Main) {
            }
        }
    }
}
