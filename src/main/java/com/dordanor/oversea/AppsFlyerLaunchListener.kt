/*
 * Logs, under the "AF_Start" tag, whether an AppsFlyer launch request was sent, including the
 * error code and description when it fails.
 */
package com.dordanor.oversea

import android.util.Log
import com.appsflyer.attribution.AppsFlyerRequestListener

internal class AppsFlyerLaunchListener : AppsFlyerRequestListener {

    override fun onError(errorCode: Int, errorDesc: String) {
       Log.d(
            "AF_Start", "Launch failed to be sent:\n" + "Error code: " + errorCode + "\n"
                    + "Error description: " + errorDesc
        )
    }

    override fun onSuccess() {
        Log.d("AF_Start", "Launch sent successfully")
    }
}
