/*
 * Matches the whole string against Android's built-in email address pattern.
 */
package com.dordanor.oversea.utils

import android.util.Patterns

object EmailUtils {

    fun isEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
