/*
 * Holds one Resources reference, the system's by default. The setter is private, so only init
 * changes it, and init needs WolfSdk.app to be set.
 */
package com.dordanor.oversea.utils

import android.content.res.Resources
import com.dordanor.oversea.WolfSdk

/**
 * The resources whose display metrics and configuration ScreenUtils and DensityUtils read: the
 * system's until init() takes the app's.
 */
object ConfigUtils {

    var resources: Resources = Resources.getSystem()
        private set

    fun init() {
        resources = WolfSdk.app.resources
    }
}
