/*
 * Forwards the server's product id list to WolfSdk, which queries SKU details and existing
 * purchases with it. Errors are only logged as "message # code".
 */
package com.dordanor.oversea

import android.util.Log
import com.dordanor.oversea.http.bean.ProductIdListBean
import com.dordanor.oversea.http.HttpCallback
import com.lzy.okgo.model.Response

internal class ProductIdListCallback : HttpCallback<ProductIdListBean>() {

    override fun onSuccess(data: ProductIdListBean) {
        WolfSdk.querySkuDetailsAndQueryPurchaseByIdList(data.data)
    }

    /**
     * This overload forwards the same list from the response body as the other success method.
     */
    override fun onSuccess(response: Response<ProductIdListBean>) {
        WolfSdk.querySkuDetailsAndQueryPurchaseByIdList(response.body().data)
    }

    override fun onError(msg: String?, code: Int) {
        Log.d("LOG_ARCTIC_OVERSEA_SDK", "$msg # $code")
    }
}
