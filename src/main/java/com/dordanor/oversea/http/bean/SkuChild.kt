package com.dordanor.oversea.http.bean

import com.android.billingclient.api.SkuDetails

/**
 * A Play Store product with the game product id it is sold for (null when the server list has none).
 */
class SkuChild(val gameProductId: String?, val skuDetails: SkuDetails)
