/*
 * Collects the device id, brand, model, OS release and package name into one JSON object string.
 * getDeviceInfoJson calls getUniqueId, so the device_id key is always present, even when the
 * Android id is absent.
 */
package com.dordanor.oversea.utils

import android.app.Application
import android.os.Build
import android.provider.Settings
import org.json.JSONObject

object DeviceUtils {

    /**
     * The device facts sent with every request in the Info header.
     */
    fun getDeviceInfoJson(application: Application): String = JSONObject()
        .put("device_id", getUniqueId(application))
        .put("brand", Build.BRAND)
        .put("model", Build.MODEL)
        .put("os_version", Build.VERSION.RELEASE)
        .put("package_name", application.packageName)
        .toString()

    /**
     * The Android id; empty if the device reports none.
     */
    fun getUniqueId(application: Application): String =
        Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
