/*
 * Receives AppsFlyer conversion and attribution callbacks. Only an attribution failure does
 * anything: it logs the error message at debug level. The other three callbacks are empty.
 */
package com.dordanor.oversea

import android.util.Log
import com.appsflyer.AppsFlyerConversionListener

internal class AppsFlyerListener : AppsFlyerConversionListener {
    override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {

    }

    override fun onConversionDataFail(errorMessage: String?) {
    }

    override fun onAppOpenAttribution(conversionData: MutableMap<String, String>) {
    }

    override fun onAttributionFailure(errorMessage: String) {
        Log.d("LOG_TAG", "error onAttributionFailure : $errorMessage")
    }
}
