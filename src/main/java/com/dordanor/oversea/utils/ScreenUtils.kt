/*
 * Reads the screen size class and the pixel width from ConfigUtils.resources, so both follow the
 * app's configuration only after ConfigUtils.init.
 */
package com.dordanor.oversea.utils

import android.content.res.Configuration

object ScreenUtils {

    /**
     * A large or extra-large screen counts as a tablet.
     */
    fun isPad(): Boolean =
        (ConfigUtils.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE

    fun getScreenWidth(): Int = ConfigUtils.resources.displayMetrics.widthPixels
}
