/*
 * Small stateless helpers plus one piece of shared state, the time of the last accepted click,
 * which isFastClick reads and updates.
 */
package com.dordanor.oversea.utils

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.TreeMap

object DensityUtils {

    private var lastClickTime = 0L

    /**
     * True for a click within 500 ms of the last accepted one; only accepted clicks restart the
     * window.
     */
    fun isFastClick(): Boolean {
        val now = System.currentTimeMillis()
        // For example, with clicks at 1000, 1300 and 1600 ms, the first is accepted and 1300
        // counts as fast. 1600 is accepted because it comes 600 ms after 1000.
        if (now - lastClickTime < 500) return true
        lastClickTime = now
        return false
    }

    fun encode(value: String, charset: String): String = URLEncoder.encode(value, charset)

    /**
     * Lower-case hex MD5 of the parameters in key order as "k1=v1&k2=v2".
     */
    @JvmStatic
    fun generateSign(params: TreeMap<String, String>): String {
        // TreeMap iterates in key order, so {b=2, a=1} gives "a=1&b=2". Keys and values are not
        // URL-encoded here.
        val text = params.entries.joinToString("&") { "${it.key}=${it.value}" }
        return MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Adding 0.5 rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
     */
    fun dp2px(dp: Float): Int = (dp * ConfigUtils.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * True when the event lies outside the focused EditText.
     */
    fun isShouldHideInput(view: View?, event: MotionEvent?): Boolean {
        if (view is EditText && event != null) {
            val location = IntArray(2)
            view.getLocationInWindow(location)
            return event.x < location[0] || event.x > location[0] + view.width ||
                    event.y < location[1] || event.y > location[1] + view.height
        }
        return false
    }
}
