/*
 * Forces a single line, marquee ellipsizing and a repeat limit of -1, which means repeat forever.
 * The view reports itself focused, so the marquee runs without real focus.
 */
package com.dordanor.oversea.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView

/**
 * A one-line TextView that scrolls its text endlessly.
 */
class MarqueTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs) {

    init {
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.MARQUEE
        marqueeRepeatLimit = -1
    }

    /**
     * A marquee only runs in a focused view.
     */
    override fun isFocused(): Boolean = true
}
