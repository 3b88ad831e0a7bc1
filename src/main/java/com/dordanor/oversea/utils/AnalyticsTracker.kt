/*
 * The map form forwards the name and values to the AppsFlyer instance unchanged. The string forms
 * write to Logcat under one shared tag, at info, debug and error level.
 */
package com.dordanor.oversea.utils

import android.content.Context
import android.util.Log
import com.appsflyer.AppsFlyerLib

/**
 * Events go to AppsFlyer; the one-string forms only write the SDK's log.
 */
object AnalyticsTracker {

    private const val TAG = "LOG_ARCTIC_OVERSEA_SDK"

    fun logEvent(context: Context?, name: String, values: Map<String, Any?>?) {
        AppsFlyerLib.getInstance().logEvent(context, name, values)
    }

    fun logEvent(message: String) {
        Log.i(TAG, message)
    }

    fun debugLog(message: String) {
        Log.d(TAG, message)
    }

    fun logError(message: String) {
        Log.e(TAG, message)
    }
}
