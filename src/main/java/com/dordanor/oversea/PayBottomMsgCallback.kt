/*
 * Saves the pay-screen bottom message from a server reply into the SDK preferences. When the
 * request fails, the error message is shown as a toast.
 */
package com.dordanor.oversea

import com.dordanor.oversea.http.bean.PayBottomMsgBean
import com.dordanor.oversea.http.HttpCallback
import com.dordanor.oversea.utils.ToastUtils

internal class PayBottomMsgCallback : HttpCallback<PayBottomMsgBean>() {

    override fun onSuccess(bean: PayBottomMsgBean?) {
        // A missing bean or data field passes null through to savePayBottomMsg.
        WolfSdk.preferences.savePayBottomMsg(bean?.data?.desc)
    }

    override fun onError(msg: String?, code: Int) {
        ToastUtils.show(WolfSdk.app, msg)
    }
}
