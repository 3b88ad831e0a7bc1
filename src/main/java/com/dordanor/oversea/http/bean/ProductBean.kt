package com.dordanor.oversea.http.bean

/**
 * A Google Play order as reported: the game product, the Play sku, the server order number,
 * the price and its currency, and whether the purchase has been consumed.
 */
data class ProductBean(
    val gameProductId: String,
    val sku: String,
    val orderId: String?,
    val price: String,
    val priceCurrencyCode: String,
    var isConsumed: Boolean
)
