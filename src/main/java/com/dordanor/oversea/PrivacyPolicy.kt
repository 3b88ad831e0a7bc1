/*
 * Gives out a fixed privacy policy URL through a read-only property.
 */
package com.dordanor.oversea

object PrivacyPolicy {

    val privacyUrl: String
        get() = url


    private val url = "https://site.example/privacy.html"

}
