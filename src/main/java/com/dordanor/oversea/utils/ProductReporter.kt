/*
 * Stores each bean as Gson JSON in a private preferences file, keyed by its sku, and parses it
 * back on read. The preferences handle is fetched from WolfSdk.app on every access.
 */
package com.dordanor.oversea.utils

import android.content.Context
import android.content.SharedPreferences
import com.dordanor.oversea.WolfSdk
import com.dordanor.oversea.http.bean.ProductBean
import com.google.gson.Gson

/**
 * Keeps each Google Play order's product bean by its Google product id, so the order can be
 * found again when the purchase is consumed.
 */
object ProductReporter {

    private val gson = Gson()

    private val store: SharedPreferences
        get() = WolfSdk.app.getSharedPreferences("com_dordanor_oversea_products", Context.MODE_PRIVATE)

    /**
     * Records the bean, replacing the earlier one for the same product.
     */
    fun report(bean: ProductBean) {
        store.edit().putString(bean.sku, gson.toJson(bean)).apply()
    }

    /**
     * Returns null when nothing is stored for this id. loadProducts drops such ids, so its result
     * can be shorter than its input.
     */
    fun getProductBean(productId: String): ProductBean? =
        store.getString(productId, null)?.let { gson.fromJson(it, ProductBean::class.java) }

    /**
     * The recorded beans of these products.
     */
    fun loadProducts(skuList: List<String>): List<ProductBean> = skuList.mapNotNull { getProductBean(it) }
}
